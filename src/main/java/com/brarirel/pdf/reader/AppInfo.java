/*
 * Lazy singleton that holds the application context rather than the caller's, so no activity is
 * kept alive; getAppVerName reads the package's version name and returns an empty string on any
 * failure.
 */
package com.brarirel.pdf.reader;

import android.content.Context;

public class AppInfo {
	private static AppInfo instance;
	private Context context;

	private AppInfo(Context context) {
		this.context = context;
	}

	public static AppInfo getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfo(context.getApplicationContext());
		}
		return instance;
	}

	public String getAppVerName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
