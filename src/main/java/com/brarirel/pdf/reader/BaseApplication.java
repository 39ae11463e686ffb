/*
 * Runs once per process before any activity starts. It keeps the application context in a static
 * field, so getContext returns null until onCreate has run.
 */
package com.brarirel.pdf.reader;

import android.app.Application;
import android.content.Context;

import com.brarirel.login.LoginConst;
import com.brarirel.xrs.service.services.BookDownloader;

public class BaseApplication extends Application {
	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// 恢复已登录的用户
		LoginConst.init(context);
		// 下载请求由 BookDownloader 接收
		BookDownloader.register(context);
	}
}
