/*
 * Checks a server-side JSON description of the latest build, compares it with the installed
 * package, and offers to download and install the newer APK. checkNewVersion starts an
 * AyncUrlRequest whose callback stores the response in jsonContent and runs checkNow. checkNow
 * parses the server fields with getServerVer, reads the installed version with getCurrentVersion,
 * and then shows either a result message or the update dialog. Accepting that dialog runs
 * downloadTheFile, which streams the APK to external storage through HttpProgressDownloader. The
 * installer opens only when the file's package name and signatures match the installed app. The
 * constructor's Context must be an Activity, because each UI step casts it and does nothing once
 * it is finishing.
 */
package com.brarirel.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;

import com.brarirel.pdf.reader.AppConst;
import com.brarirel.xrs.R;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdate {
	
	/**
	 * Log tag used by getServerVer and hasSameSignature.
	 */
	private static final String TAG = "AutoUpdate";
	
	public interface ApkDownloadHandler {
		public void onResult(String content);
	}
	
	// 当前版本 Code 和版本 Name
	public int versionCode = 0;
	public String versionName = "";
	
	// 服务器版本代码和名字
	private int serverVerCode = 0;
	private String serverVerName = "";
	/**
	 * details is appended under the version line in the update dialog, and strURL is the APK
	 * address that the dialog's positive button downloads.
	 */
	private String details = "";
	private String strURL = "";	
	/**
	 * Copy of the flag from the latest checkNewVersion call, read by checkNow to decide whether to
	 * report that the app is already current.
	 */
	private boolean _showMessage;
	
	/**
	 * Raw response text from the last check, or null when the request failed, in which case
	 * getServerVer returns false.
	 */
	private String jsonContent;	
	/**
	 * progressDialog is the indeterminate spinner shown while checking, and progressdialog below
	 * is the horizontal bar shown while downloading.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog progressdialog; 
				
	/**
	 * Bound to the Looper of the thread that builds this object. Any message dismisses the check
	 * spinner, and messages are only sent when the spinner was shown, so progressDialog is set by
	 * then.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};
	
	int m_count = 0;	
	
	
	/**
	 * Held as a Context but cast to Activity wherever finishing state is checked.
	 */
	private Context activity;

	public AppUpdate(Context activity) {		
		this.activity = activity;
	}
				
	/**
	 * 从服务器上检查更新
	 */
	public void checkNewVersion(final boolean showMessage) {
		_showMessage = showMessage;
		
		String url = AppConst.server("http://update-server.example/app/update.json");
		Log.i("update:", url);
		
		// URLUtil.isNetworkUrl accepts only http and https addresses, so anything else gets an
		// error dialog and no request is made.
		if (url == null || !URLUtil.isNetworkUrl(url)) {
			showMessage(R.string.update_invalid_url);
			return;
		}			
		
		// On a finishing activity nothing is shown and no request starts.
		if (!((Activity) activity).isFinishing()) {
			if (showMessage)
				progressDialog = ProgressDialog.show(activity, "提示", activity.getString(R.string.update_checking), true, false);
			
			//下载网页内容
			AyncUrlRequest request = new AyncUrlRequest(url, 
					new AyncUrlRequest.RequestHandler() {					
						@Override
						public void onResult(String content) {
							if (showMessage)
								handler.sendEmptyMessage(0);
							
							jsonContent = content;							
							checkNow(showMessage);
						}
					});
			
			request.execute();			
		}
	}
	
	/**
	 * 读取服务器返回版本
	 */
	private boolean getServerVer() {
		
		// Expects a JSON array whose first object has string fields verCode, details, verName and
		// apkUrl; for example [{"verCode":"12",...}] gives serverVerCode 12.
		if (jsonContent != null) {
			try {
				JSONArray json_array = new JSONArray(jsonContent);
				
				if (json_array.length() > 0) {
					JSONObject obj = json_array.getJSONObject(0);
					
					// A missing field or a non-numeric verCode resets the code to -1 and the name
					// to empty and reports failure; fields read before the failing one keep their
					// new values.
					try 
					{
						serverVerCode = Integer.parseInt(obj.getString("verCode"));
						details = obj.getString("details");
						serverVerName = obj.getString("verName");
						System.out.println("<--------new verName:" + serverVerName);
						strURL = obj.getString("apkUrl");
					} 
					catch (Exception e) 
					{
						serverVerCode = -1;
						serverVerName = ""; 
						return false;
					}						
				}				
				
				return true;
							
			} catch (Exception e) {
				// Malformed JSON is logged and falls through to return false.
				Log.e(TAG, e.getMessage());
			}
		}	
		
		return false;
	}

	/**
	 * 获得当前应用版本
	 */
	private boolean getCurrentVersion() {
		try {
			if (!((Activity) activity).isFinishing()) {
				// Flags 0 fetch only the basic package info, enough for versionCode and
				// versionName.
				PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				
				versionCode = info.versionCode;
				versionName = info.versionName;
				return true;	
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * 检查最新版本
	 */
	private void checkNow(boolean showResult) {
		// Both lookups always run, and each failure gets its own message when showResult is true,
		// so one check can raise two dialogs.
		boolean getServerVerOk = getServerVer();
				
		if (!getServerVerOk && showResult) {
			showMessage(R.string.update_server_version_get_failed);
		}
		
		boolean getLocalVerOk = getCurrentVersion();
		if (!getLocalVerOk && showResult) {
			showMessage(R.string.update_parse_local_version_failed);
		}
		
		if (!getServerVerOk || !getLocalVerOk) {
			return;
		}
		
		//升级
		if (serverVerCode > versionCode) {
			showUpdateDialog();
		}
		else {
			if (_showMessage)
				showMessage(R.string.update_current_is_new);
		}
	}

	/**
	 * 显示提示信息
	 */
	private void showMessage(int resId) {		
		// A dialog is built only while the activity is still alive; otherwise the message is
		// dropped.
		if (!((Activity) activity).isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.common_dlg_title)
			.setCancelable(true)
			.setMessage(resId)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				}
			});
			
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}
	
	/**
	 * 判断网络是否可用
	 */
	private static boolean isNetworkAvailable(Context ctx) {
		// Reports true only when an active network exists and says it is connected; any exception
		// counts as offline.
		boolean isConnected = false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
			if (networkinfo != null
					&& networkinfo.isConnected()) {
				isConnected = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isConnected;
	}

	/**
	 * 显示更新信息
	 */
	private void showUpdateDialog() {
		String tipsFormat = activity.getString(R.string.update_new_app_version_found);

		// The format string receives the server version name first and the installed version name
		// second.
		String tips = String.format(tipsFormat, serverVerName, versionName);
		
		if (details != null) {
			tips += ("\n" + details);
		}		
		
		if (!((Activity) activity).isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.common_dlg_title)
			.setCancelable(true)
			.setMessage(tips)
			.setNegativeButton(R.string.update_ignore_update, null)
			.setPositiveButton(R.string.update_do_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {					
						// The APK address comes from the server JSON, so it is checked again
						// before downloading, and a non-http value gets an error message.
						if (URLUtil.isNetworkUrl(strURL)) {
							//下载安装新应用
							downloadTheFile(strURL);								
						}
						else {
							showMessage(R.string.update_invalid_download_url);
						}
					}
			});
			
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}
	
	/**
	 * Root of external storage; the downloader creates the directory if needed and saves under the
	 * URL's last path segment.
	 */
	private String getUpdatePath() {
		File file = Environment.getExternalStorageDirectory();
		return file.getPath();
	}
	
	private void downloadTheFile(String strPath) {
		String currentTempFilePath = getUpdatePath();
		
		if(currentTempFilePath != null) {			
			m_count = 0;						
			
			// The bar's maximum is set later by onStart, and progress arrives as cumulative byte
			// counts.
			progressdialog = new ProgressDialog(activity);    
			progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
			progressdialog.setTitle("提示");   
			progressdialog.setMessage("正在下载,请稍等");   
			progressdialog.setProgress(100);  
			progressdialog.setIndeterminate(false);  
			progressdialog.setCancelable(true);  
			progressdialog.show();  
			
			HttpProgressDownloader loaded = new HttpProgressDownloader(strPath, currentTempFilePath,
					new HttpProgressDownloader.HttpDownloadHandler() {
				
				@Override
				public void onStart(int maxSize) {
					progressdialog.setMax(maxSize);
				}
				
				@Override
				public void onProgress(int progress) {
					progressdialog.setProgress(progress);
				}
				
				@Override
				public void onError(String message) {						
				}

				@Override
				public void onComplete(String file) {														
					if (file != null) {
						// Snaps the bar to full in case the last progress update did not reach the
						// maximum.
						if (progressdialog.getProgress() != progressdialog.getMax()) {
							progressdialog.setProgress(progressdialog.getMax());
						}							
						
						File f = new File(file);        
						// The downloaded file is opened only if it passes the signature check;
						// otherwise it is deleted and a failure message shown.
						if (hasSameSignature(f)) {
							openFile(f);
						}
						else {
							f.delete();
							showMessage(R.string.update_download_failed);
						}
					}
					else
						showMessage(R.string.update_download_failed);
					
					// The bar is closed on success and on failure alike.
					progressdialog.dismiss();	
				}
			});
			
			loaded.execute();
		}
	}
	
	/**
	 * Returns false when the archive cannot be parsed, carries no signatures, names a different
	 * package, or when any exception occurs. Arrays.equals compares element by element in order,
	 * so the two signature arrays must match in length, order and content.
	 */
	private boolean hasSameSignature(File f) {
		try {
			PackageManager pm = activity.getPackageManager();
			String packageName = activity.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !packageName.equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] current = installed.signatures;
			return current != null && Arrays.equals(current, archive.signatures);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			return false;
		}
	}
	
	private void openFile(File f) {
		Intent intent = new Intent();			
		// NEW_TASK lets startActivity work even when the Context is not used as an activity stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = "application/vnd.android.package-archive"; 
		
		// ACTION_VIEW with the APK MIME type and a file URI hands the download to the system
		// package installer.
		intent.setDataAndType(Uri.fromFile(f),type);
		activity.startActivity(intent);
	}
}
