/*
 * Extends the Universal Image Loader downloader so that each HTTP connection it opens also carries
 * request headers taken from the extra map.
 */
package com.brarirel.pdf.reader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 下载封面时带上 Utils 通过 extraForDownloader 传入的请求头
 */
public class CustomImageDownaloder extends BaseImageDownloader {

	public CustomImageDownaloder(Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection conn = super.createConnection(url, extra);
		// Any other extra, including null, leaves the connection as the base class built it; keys
		// and values are turned into strings by String.valueOf.
		if (extra instanceof Map) {
			for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
				conn.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			}
		}
		return conn;
	}
}
