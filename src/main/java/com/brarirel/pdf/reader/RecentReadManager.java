/*
 * Keeps the recent-files list as one newline-separated string in shared preferences. addRecent
 * moves a file to the front, and getRecent returns, in that order, only the files that still
 * exist.
 */
package com.brarirel.pdf.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 最近阅读的文件,最近打开的在前
 */
public class RecentReadManager {
	private static final String RECENT_PREFS = "recentReadPrefs";
	private static final String KEY_FILES = "files";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE);
	}

	private static List<String> getPaths(Context context) {
		List<String> paths = new ArrayList<String>();
		String value = getPrefs(context).getString(KEY_FILES, "");
		// Empty pieces, such as the one after the trailing newline or the whole of an unset value,
		// are skipped, so an unset key gives an empty list.
		for (String path : value.split("\n")) {
			if (path.length() > 0) {
				paths.add(path);
			}
		}
		return paths;
	}

	public static void addRecent(File file, Context context) {
		List<String> paths = getPaths(context);
		// Removing first keeps each path only once: adding b to [a, b, c] gives [b, a, c].
		paths.remove(file.getAbsolutePath());
		paths.add(0, file.getAbsolutePath());
		StringBuilder value = new StringBuilder();
		for (String path : paths) {
			value.append(path).append('\n');
		}
		getPrefs(context).edit().putString(KEY_FILES, value.toString()).commit();
	}

	public static List<File> getRecent(Context context) {
		List<File> files = new ArrayList<File>();
		for (String path : getPaths(context)) {
			File file = new File(path);
			if (file.exists()) {
				files.add(file);
			}
		}
		return files;
	}
}
