/*
 * Supplies ascending and reversed comparators over files, by name or by modification time, plus
 * BookItem versions that compare the wrapped files. It also stores the chosen sort key and the
 * book-name display flag in shared preferences.
 */
package com.brarirel.pdf.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;

/**
 * 排序方式与书名显示的设置
 */
public class SortEntity {
	private static final String SORT_PREFS = "sortPrefs";

	/** 按文件名升序 */
	public static final Comparator<File> FileNameComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			// Case is ignored, so "b.pdf" sorts after "A.pdf".
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};
	/**
	 * reverseOrder gives the descending variant; every Ex comparator here is built this way.
	 */
	public static final Comparator<File> FileNameComparatorEx = Collections.reverseOrder(FileNameComparator);

	/** 按修改日期升序 */
	public static final Comparator<File> FileDateComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			// Long.compare keeps the sign right, where subtracting the times and casting to int
			// could overflow.
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	};
	public static final Comparator<File> FileDateComparatorEx = Collections.reverseOrder(FileDateComparator);

	/**
	 * Delegates to FileNameComparator, so items sort exactly as their files would.
	 */
	public static final Comparator<BookItem> NameComparator = new Comparator<BookItem>() {
		@Override
		public int compare(BookItem b1, BookItem b2) {
			return FileNameComparator.compare(b1.getFile(), b2.getFile());
		}
	};
	public static final Comparator<BookItem> NameComparatorEx = Collections.reverseOrder(NameComparator);

	public static final Comparator<BookItem> DateComparator = new Comparator<BookItem>() {
		@Override
		public int compare(BookItem b1, BookItem b2) {
			return FileDateComparator.compare(b1.getFile(), b2.getFile());
		}
	};
	public static final Comparator<BookItem> DateComparatorEx = Collections.reverseOrder(DateComparator);

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(SORT_PREFS, Context.MODE_PRIVATE);
	}

	/** 0 按名称, 1 按日期 */
	public static int getSortParam(Context context) {
		// Defaults to 0, which sorts by name, until a value is saved.
		return getPrefs(context).getInt("sortParam", 0);
	}

	public static void setSortParam(int sortParam, Context context) {
		getPrefs(context).edit().putInt("sortParam", sortParam).commit();
	}

	/** 1 在书架上显示书名 */
	public static int getDisplayName(Context context) {
		// Defaults to 1, so names show until the setting is turned off.
		return getPrefs(context).getInt("displayName", 1);
	}

	public static void setDisplayName(int displayName, Context context) {
		getPrefs(context).edit().putInt("displayName", displayName).commit();
	}
}
