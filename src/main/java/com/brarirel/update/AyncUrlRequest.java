/*
 * Fetches a URL's text body on a background thread with Utils.getContent, decoding it as GB2312,
 * and passes the text to a RequestHandler on the UI thread.
 */
package com.brarirel.update;

import android.os.AsyncTask;

import com.brarirel.pdf.reader.Utils;

public class AyncUrlRequest extends AsyncTask<Void, Integer, String> {
	private String httpUrl;
	private RequestHandler handler;
	
	public interface RequestHandler {
		public void onResult(String content);
	}
	
	public AyncUrlRequest(String url, RequestHandler _handler) {
		super();
		httpUrl = url;
		handler = _handler;
	}

	@Override
	protected String doInBackground(Void... params) {
		String content;
		try {
			content = Utils.getContent(httpUrl, "GB2312");
		} catch (Exception e) {
			e.printStackTrace();			
			// Any exception becomes null, so callers must treat null as a failed fetch.
			content = null;
		}
		
		return content;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		handler.onResult(result);
	}
}
