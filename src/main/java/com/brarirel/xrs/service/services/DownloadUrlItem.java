/*
 * One download address and its state, which is one of the three status constants; a status never
 * set reads 0, which is STATUS_WAITING.
 */
package com.brarirel.xrs.service.services;

public class DownloadUrlItem {
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_FAILED = 2;

	private String url;
	private int status;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
