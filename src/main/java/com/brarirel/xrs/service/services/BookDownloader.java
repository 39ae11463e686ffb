/*
 * Receives download-request broadcasts that carry a URL, records each URL in UrlManager and
 * downloads it on its own thread. A request already listed is dropped unless its entry failed, and
 * when the list is full a queue-full broadcast goes out instead. Each download writes to a .tmp
 * file, renames it when done and broadcasts completion; any failure marks the entry failed.
 */
package com.brarirel.xrs.service.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarirel.database.UrlManager;
import com.brarirel.xrs.BooksDetailActivity;
import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.PdfListPad;
import com.brarirel.xrs.service.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 接收 Utils.download 的下载请求,在后台线程下载图书,最多同时 10 个
 */
public class BookDownloader extends BroadcastReceiver {
	public static final String BOOK_DOWNLOAD_REQUEST = "BOOK_DOWNLOAD_REQUEST";
	public static final String BOOK_DOWNLOAD_URL = "BOOK_DOWNLOAD_URL";
	public static final int MAX_TASKS = 10;

	public static void register(Context context) {
		// Registered on the given context, so it receives requests only while that context lives;
		// the application registers it at startup.
		context.registerReceiver(new BookDownloader(), new IntentFilter(BOOK_DOWNLOAD_REQUEST));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getStringExtra(BOOK_DOWNLOAD_URL);
		if (url == null) {
			return;
		}
		for (DownloadUrlItem item : UrlManager.getUrlList()) {
			if (item.getUrl().equals(url)) {
				if (item.getStatus() != DownloadUrlItem.STATUS_FAILED) {
					return;
				}
				// asked again after it failed: it starts anew
				UrlManager.removeUrl(url);
			}
		}
		if (UrlManager.getUrlCount() >= MAX_TASKS) {
			context.sendBroadcast(new Intent(BooksDetailActivity.DOWNLOAD_QUEUE_FULL));
			return;
		}
		UrlManager.addUrl(url, DownloadUrlItem.STATUS_WAITING);
		Intent begin = new Intent(BooksDetailActivity.ACTION_DOWNLOAD_BEGIN);
		begin.putExtra(BooksDetailActivity.PARAMETER_PDF, url);
		context.sendBroadcast(begin);
		// The application context is handed to the thread because it outlives this onReceive call.
		start(context.getApplicationContext(), url);
	}

	private void start(final Context context, final String url) {
		new Thread() {
			@Override
			public void run() {
				String fileName = NetworkUtils.getFileNameFromUrl(url);
				File dir = LocalStorage.getDefaultDownloadDir();
				// Writing under a .tmp name means a partial file never appears under the book's
				// own name.
				File temp = new File(dir, fileName + ".tmp");
				HttpURLConnection conn = null;
				OutputStream out = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + conn.getResponseCode());
					}
					// This is -1 when the server sends no length; the size > 0 check below then
					// skips progress updates.
					int size = conn.getContentLength();
					UrlManager.updateStatus(url, DownloadUrlItem.STATUS_DOWNLOADING, 0, String.valueOf(size));
					InputStream in = conn.getInputStream();
					out = new FileOutputStream(temp);
					byte[] buffer = new byte[8192];
					int read, total = 0, progress = 0;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						total += read;
						// 100L keeps the product in long, since 30,000,000 bytes times 100 would
						// overflow an int. An update happens only when the whole percent changes,
						// so at most once per percent.
						if (size > 0 && total * 100L / size != progress) {
							progress = (int) (total * 100L / size);
							UrlManager.updateStatus(url, DownloadUrlItem.STATUS_DOWNLOADING, progress, null);
						}
					}
					out.close();
					in.close();
					if (!temp.renameTo(new File(dir, fileName))) {
						throw new Exception("rename failed");
					}
					UrlManager.removeUrl(url);
					Intent done = new Intent(PdfListPad.DOWNLOAD_COMPLETE_ACTION);
					// Only the file name is sent, not the full path.
					done.putExtra(PdfListPad.DOWNLOAD_SUCCESS_FILE_PATH, fileName);
					context.sendBroadcast(done);
				} catch (Exception e) {
					try {
						if (out != null) {
							out.close();
						}
					} catch (Exception closing) {
					}
					if (conn != null) {
						conn.disconnect();
					}
					temp.delete();
					UrlManager.updateStatus(url, DownloadUrlItem.STATUS_FAILED, -1, null);
				}
			}
		}.start();
	}
}
