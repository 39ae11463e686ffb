/*
 * Shared constants; coverUrl and downloadUrl pass through server only once, at class load.
 */
package com.brarirel.pdf.reader;

public class AppConst {
	/** 编号大于此值的图书集为最新上架 */
	public static final int NEW_BOOKSET_RANGE_ID = 100;

	public static final String QQ_LOGIN_APPID = "YOUR_QQ_APPID";

	public static final String coverUrl = server("http://books-api.example/app/cover/");

	public static final String downloadUrl = server("http://books-api.example/app/books/");

	/**
	 * 系统属性 xrs.server (如 http://127.0.0.1:8080) 设置时替换地址的协议和主机
	 */
	public static String server(String url) {
		String server = System.getProperty("xrs.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}
}
