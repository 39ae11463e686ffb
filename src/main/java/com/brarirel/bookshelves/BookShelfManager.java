/*
 * Keeps a shelf of book files in a private preferences store, keyed by each file's lower-cased
 * name with its full path as the value. All methods share one lazily cached preferences instance,
 * and getPrefs must have run before removeAll. Listing books prunes entries whose file is gone,
 * and removeOpenedBooks drops entries that already have a cover thumbnail.
 */
package com.brarirel.bookshelves;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarirel.xrs.LocalStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookShelfManager {
	private static final String BOOK_SHELF_PREFS = "bookShelfPrefs";
	/**
	 * Set from the first Context passed to getPrefs and reused for all later calls.
	 */
	private static SharedPreferences prefs;

	public static SharedPreferences getPrefs(Context context) {

		if (prefs == null) {
			prefs = context.getSharedPreferences(BOOK_SHELF_PREFS,
					Context.MODE_PRIVATE);
		}

		return prefs;
	}

	public static boolean removeAll() {
		// Reads the cached field directly, so prefs is still null unless getPrefs was called
		// first.
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		return editor.commit();
	}

	public static boolean addBookShelf(File file, Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Because the name is lower-cased, Book.PDF and book.pdf in different folders share one
		// key, and the later add overwrites the earlier path.
		return editor.putString(file.getName().toLowerCase(), file.getPath())
				.commit();
	}

	public static boolean removeFromBookShelf(File file, Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		return editor.remove(file.getName().toLowerCase()).commit();
	}

	public static void removeOpenedBooks(Context context) {
		SharedPreferences prefs = getPrefs(context);

		Map<String, ?> allKeyValues = prefs.getAll();

		Iterator<String> mIterator = allKeyValues.keySet().iterator();

		while (mIterator.hasNext()) {
			String keyName = mIterator.next().toString();

			// For example, the key report.pdf maps to the thumbnail name report.thumbnails.
			String thumbnailName = keyName.replace("pdf", "thumbnails");
			String pdfName = allKeyValues.get(keyName).toString();

			File _file = new File(pdfName);
			File _previewDir = LocalStorage.getBookCoverDir();
			if (!_previewDir.exists()) {
				_previewDir.mkdirs();
			}

			File f = new File(_previewDir, thumbnailName);

			if (f.exists()) {
				removeFromBookShelf(_file, context);
			}
		}
	}

	public static List<File> getBooks(Context context) {
		List<File> pdfFiles = new ArrayList<File>();

		SharedPreferences prefs = getPrefs(context);
		Map<String, ?> allKeyValues = prefs.getAll();

		Iterator<String> mIterator = allKeyValues.keySet().iterator();

		while (mIterator.hasNext()) {
			String keyName = mIterator.next().toString();
			String pdfName = allKeyValues.get(keyName).toString();

			File _file = new File(pdfName);

			// Missing files are deleted from the store as a side effect, so the returned list
			// holds only files present on disk.
			if (!_file.exists()) {
				removeFromBookShelf(_file, context);
			} else {
				pdfFiles.add(_file);
			}
		}

		return pdfFiles;
	}
}
