/*
 * Downloads one URL into a directory on a background thread and reports through
 * HttpDownloadHandler. doInBackground writes 1 KB chunks to a file named after the URL's last path
 * segment and publishes the running byte count. AsyncTask forwards those counts to onProgress and
 * the result to onComplete on the UI thread. The result is the saved path, or null after an error.
 * onStart and onError are called from the background thread, and cancelling the task ends the copy
 * loop.
 */
package com.brarirel.update;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpProgressDownloader extends AsyncTask<Void, Integer, String> {
	
	private String url;
	private int downLoadFileSize;
	private boolean running = true;  
	private int fileSize = 0;
	private HttpDownloadHandler handler;
	private String tempPath;
	
	public interface HttpDownloadHandler {
		public void onStart(int maxSize);
		public void onProgress(int progressSize);
		public void onError(String message);
		public void onComplete(String file);
	}
	
	public HttpProgressDownloader(String _url, String _tempPath, HttpDownloadHandler _handler){
		super();
		url = _url;
		handler = _handler;
		tempPath = _tempPath;
		
		// Makes the directory end with a slash so file names can be appended to it.
		if(!tempPath.endsWith("/"))
			tempPath += "/";
	}
		
	@Override
	protected String doInBackground(Void... params) {						
		InputStream inputStream = null;
		FileOutputStream fos = null;
		
		try {				
			// Takes everything after the last slash, e.g. ".../app-2.apk" gives "app-2.apk".
			String filename = url.substring(url.lastIndexOf("/") + 1);
			String savePath = tempPath + "/" + filename;
									
			URL myURL = new URL(url);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			inputStream = conn.getInputStream();
			// getContentLength returns -1 when the size is unknown, and then onStart is skipped.
			fileSize = conn.getContentLength();//根据响应获取文件大小
			if (fileSize > 0) {
				handler.onStart(fileSize);						
			}
			
			File tempDir = new File(tempPath); 
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			
			fos = new FileOutputStream(savePath); 
																								
			byte buf[] = new byte[1024]; 
			downLoadFileSize = 0;  
			do{   
				int numread = inputStream.read(buf); 
				if(numread == -1){  
					break;   
				}  
				
				fos.write(buf, 0, numread);
				downLoadFileSize += numread;			    
		    	// Publishes the total number of bytes so far, not a percentage, to match the
		    	// maximum given to onStart.
		    	publishProgress(downLoadFileSize);
			}
			while(running && !isCancelled());  
			
			try {
				fos.flush();
			}catch (Exception ex) {
				handler.onError("ex message:" + ex.getMessage());
				return null;
			}
			 			
			finally{			    
				fos.close();
				inputStream.close();						
			}
				
			return savePath;
		}
		catch(Exception ex) {
			handler.onError("download exception:" + ex.getMessage());			
		}
		finally {
			// closes the streams also when the download or the file fails
			try {
				if (fos != null) fos.close();
				if (inputStream != null) inputStream.close();
			} catch (Exception ex) {
			}
		}
		
		return null;			
	}	

	@Override    
	protected void onProgressUpdate(Integer... progress) {
        handler.onProgress(progress[0]);
    }

	@Override
	protected void onCancelled() { 
		// AsyncTask runs onCancelled instead of onPostExecute after cancel, and clearing running
		// keeps onComplete from firing.
		running = false; 
    } 
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (running) {
			handler.onComplete(result);
		}						
	}		
}
