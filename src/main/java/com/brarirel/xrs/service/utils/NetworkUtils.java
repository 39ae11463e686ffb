/*
 * Cuts the file name off a download address, taking what follows the last slash once the address
 * is decoded.
 */
package com.brarirel.xrs.service.utils;

import java.net.URLDecoder;

public class NetworkUtils {

	/**
	 * 下载地址最后的文件名;地址按 GB2312 编码(斜杠也已编码),先解码
	 */
	public static String getFileNameFromUrl(String url) {
		try {
			url = URLDecoder.decode(url, "GB2312");
		} catch (Exception e) {
		}
		// If decoding throws, the undecoded address is cut instead; with no slash, lastIndexOf
		// gives -1 and the whole string comes back.
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
