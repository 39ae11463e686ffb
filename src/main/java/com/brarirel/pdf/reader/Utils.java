/*
 * Static helpers for a PDF reader. They cache and decode cover bitmaps from assets and local
 * storage, and build framed thumbnails that are written to the cover directory. They fetch text
 * over HTTP, request book downloads by broadcast, and open files in MuPDFActivity while tracking
 * the current and most recently read file in static fields. They also keep purchase, message and
 * order flags in SharedPreferences. All state is static and unsynchronized, and the image loader
 * is configured lazily on the first displayImage call.
 */
package com.brarirel.pdf.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.PdfBook;
import com.brarirel.xrs.R;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {
	/**
	 * Set together with currentFileName by read and readRecentFile; setCurrentFileName alone
	 * changes only the name.
	 */
	private static File currentFile;
	private static String currentFileName;
	/**
	 * Assigned only by read, so readRecentFile reopens the last file passed to read during this
	 * process.
	 */
	public static File recentFile;
	private static final int KB = 1024;
	private static final int MG = KB * KB;
	/**
	 * 1024^3 = 1073741824, which still fits in an int.
	 */
	private static final int GB = MG * KB;
	/**
	 * One-entry cache: holds the last decoded asset bitmap, keyed by coverFileName.
	 */
	private static Bitmap coverBitmap = null;
	private static String coverFileName;

	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		// Decodes only on a cache miss or a different name. The name is stored before decoding, so
		// if opening fails, the previous bitmap is returned and kept for the new name. A null
		// decode result makes the next call try again.
		if (coverBitmap == null || !fileName.equals(coverFileName)) {
			coverFileName = fileName;
			AssetManager am = context.getResources().getAssets();
			try {
				InputStream is = am.open(fileName);
				coverBitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return coverBitmap;
	}

	public static boolean deletePreviewImage(File file, Context mContext) {
		boolean deleted = false;
		File previewDir = LocalStorage.getBookCoverDir();
		if (previewDir.exists()) {
			String bitmapFileName = file.getName();
			// The name is derived the same way as in getPreviewBitmap, e.g. "book.pdf" becomes
			// "book.thumbnails" and "a.b.pdf" becomes "a.b.thumbnails". A name without a dot just
			// gets the suffix.
			int index = bitmapFileName.lastIndexOf(".");
			if (index > -1)
				bitmapFileName = bitmapFileName.substring(0, index);
			bitmapFileName = bitmapFileName + ".thumbnails";
			File f = new File(previewDir, bitmapFileName);
			if (f.exists())
				deleted = f.delete();
		}
		// Returns false when the directory or the thumbnail is missing, or when the delete fails.
		return deleted;
	}

	public static Bitmap getPreviewBitmap(File file, Context mContext) {
		String bitmapFileName = file.getName();
		int index = bitmapFileName.lastIndexOf(".");
		if (index > -1)
			bitmapFileName = bitmapFileName.substring(0, index);
		bitmapFileName = bitmapFileName + ".thumbnails";
		File previewDir = LocalStorage.getBookCoverDir();
		// Returns null instead of failing when the cover directory or thumbnail is missing or
		// unreadable, or when decoding fails inside getLoacalBitmap.
		if (previewDir != null && previewDir.exists() && previewDir.canRead()) {
			File f = new File(previewDir, bitmapFileName);
			if (f.exists() && f.canRead()) {
				return getLoacalBitmap(f.getAbsolutePath());
			}
		}
		return null;
	}

	/**
	 * The argument is a file system path, not a URL. Returns null when the file cannot be opened
	 * or decoded.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Adds a 15 px strip on the left and a 10 px strip on the top, e.g. a 200x150 image becomes
	 * 215x160. The corner fills 15x10 at the origin, the top and left strips stretch along their
	 * edges, and the image is drawn at offset (15,10) at its own size.
	 */
	private static Bitmap paintFit(Bitmap image, Context mContext) {
		Bitmap bmp = null;
		int width = image.getWidth() + 15;
		int height = image.getHeight() + 10;
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (bmp == null)
			bmp = null;
		else {
			// Starts fully transparent before the frame pieces are drawn.
			bmp.eraseColor(0);
			Canvas c = new Canvas(bmp);
			Bitmap cornerBmp = BitmapFactory.decodeResource(
					mContext.getResources(),
					R.drawable.components_thumbnail_corner);
			Bitmap leftBmp = BitmapFactory.decodeResource(

			mContext.getResources(), R.drawable.components_thumbnail_left);
			Bitmap topBmp = BitmapFactory.decodeResource(

			mContext.getResources(), R.drawable.components_thumbnail_top);
			c.drawBitmap(cornerBmp, null, new Rect(0, 0, 15, 10), null);
			c.drawBitmap(topBmp, null, new Rect(15, 0, width, 10), null);
			c.drawBitmap(leftBmp, null, new Rect(0, 10, 15, height), null);
			c.drawBitmap(image, null, new Rect(15, 10, width, height), null);
		}
		return bmp;
	}

	public static void setScreen(Context mContext, int imageWidth,
			int imageHeight) {
		try {
			int requestOritation = ((Activity) mContext)
					.getRequestedOrientation();
			// Wider than tall selects landscape. Square or taller selects portrait. The
			// orientation is requested only when it differs, so a repeated call does not
			// re-trigger a configuration change.
			if (imageWidth > imageHeight) {
				if (requestOritation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					((Activity) mContext)
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				if (requestOritation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					((Activity) mContext)
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Network and decoding errors propagate to the caller. A response without an entity yields an
	 * empty string.
	 */
	public static String getContent(String url, String encode) throws Exception {
		StringBuilder sb = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Referer", "reader-host.example");
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, encode), 8192);
				String line = null;
				// Each line gets "\n" appended, so CRLF line endings come out as LF and non-empty
				// content always ends with a newline.
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				reader.close();
			}
		} finally {
			// also closes the response's stream when reading it failed
			client.getConnectionManager().shutdown();
		}
		return sb.toString();
	}

	// 这个函数返回的是实时信息，有可能在返回为false之后，一下个调用又成为了true，所以谨慎使用。
	public static boolean isNetworksActive(Context inContext) {
		// Uses the application context so that the system service lookup does not hold on to an
		// Activity.
		Context context = inContext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				// True as soon as any network reports connected. The scan does not check the
				// network type.
				for (int i = 0; i < info.length; i++) {
					if (info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Resource messages are shown briefly, while the String overload uses the long duration.
	 */
	public static void showToast(Context mContext, int messageResourceId) {
		Toast.makeText(mContext, messageResourceId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context mContext, String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	public static boolean sdcardCanRead() {
		String storageState = Environment.getExternalStorageState();
		// Read-only media counts as readable, unlike sdcardCanReadAndWrite, which needs a full
		// mount.
		return Environment.MEDIA_MOUNTED.equals(storageState)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
	}

	public static boolean sdcardCanReadAndWrite() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	public static void download(String saveAsFileName, String url,
			Context mContext) {
		
		// Only broadcasts the request. The download is done by whatever receiver listens for this
		// action, with the URL in the BOOK_DOWNLOAD_URL extra.
		Intent intent = new Intent("BOOK_DOWNLOAD_REQUEST");
		intent.putExtra("BOOK_DOWNLOAD_URL", url);
		mContext.sendBroadcast(intent);
	}

	public static String getFileSize(double size) {
		String display_size;
		// e.g. 1536 is at least KB and below MG, so it gives "1.5K ". Sizes below 1024 use the
		// byte suffix with no trailing space. Formatting uses the default locale, so the decimal
		// separator may vary.
		if (size >= GB) {
			display_size = String.format("%.1fG ", size / GB);
		} else if (size < GB && size >= MG) {
			display_size = String.format("%.1fM ", size / MG);
		} else if (size < MG && size >= KB) {
			display_size = String.format("%.1fK ", size / KB);
		} else {
			display_size = String.format("%.1f字节", size);
		}
		return display_size;
	}

	public static boolean copyFileTo(File srcFile, File destFile)
			throws IOException {
		// Returns false without touching either file when either path is a directory. I/O errors
		// propagate, and try-with-resources closes both streams.
		if (srcFile.isDirectory() || destFile.isDirectory())
			return false;// 判断是否是文件
		try (FileInputStream fis = new FileInputStream(srcFile);
				FileOutputStream fos = new FileOutputStream(destFile)) {
			int readLen = 0;
			// Copies in 1 KB chunks, writing only the bytes actually read.
			byte[] buf = new byte[1024];
			while ((readLen = fis.read(buf)) != -1) {
				fos.write(buf, 0, readLen);
			}
			fos.flush();
			fos.close();
			fis.close();
		}
		return true;

	}

	public static boolean delFile(File file) {
		if (file.isDirectory()) {
			return false;
		}
		return file.delete();

	}

	public static boolean moveFile(File srcFile, File destFile)
			throws IOException {
		// A move is a copy followed by a delete. It returns true once the copy succeeds, whatever
		// the delete returns.
		boolean iscopy = copyFileTo(srcFile, destFile);
		if (!iscopy)
			return false;
		delFile(srcFile);
		return true;

	}

	public static String getCurrentFileName() {
		return currentFileName;
	}

	public static void setCurrentFileName(String currentFileName) {
		Utils.currentFileName = currentFileName;
	}

	public static File getCurrentFile() {
		return currentFile;
	}

	public static void readRecentFile(Context mContext) {
		if (recentFile != null) {
			setCurrentFileName(recentFile.getName());
			currentFile = recentFile;
			// The plain absolute path is parsed as the Uri, with no file scheme, just as in read.
			Uri uri = Uri.parse(recentFile.getAbsolutePath());

			Intent intent = new Intent(mContext, MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			// Unlike read, this relaunch sets showAds to false and does not add the file to the
			// recent list again.
			intent.putExtra("showAds", false);
			mContext.startActivity(intent);
		}
	}

	public static void read(File file, Context mContext) {
		// Records the file as recent, then updates the static current and recent fields before
		// starting the viewer activity.
		RecentReadManager.addRecent(file, mContext);
		recentFile = file;
		setCurrentFileName(file.getName());
		currentFile = file;
		Uri uri = Uri.parse(file.getAbsolutePath());

		Intent intent = new Intent(mContext, MuPDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		mContext.startActivity(intent);
	}

	/**
	 * Created and configured once, by the first displayImage call, using that call's context.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;

	public static void displayImage(Context mContext, ImageView imageView,
			String imageUrl) {

		// Later calls skip configuration and reuse the same options, so changes to headers or
		// options here apply only at the first initialization.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Referer", "reader-host.example");
			headers.put("Cache-Control", "max-age");
			ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
					mContext).threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCacheSize(50 * 1024 * 1024) // 50 Mb
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.imageDownloader(new CustomImageDownaloder(mContext))
					.build();

			// Initialize ImageLoader with configuration.
			imageLoader.init(configuration);

			// Create options which will be used for every
			// displayImage(...) call below
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.stub)
					.showImageForEmptyUri(R.drawable.stub)
					.showImageOnFail(R.drawable.stub).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.extraForDownloader(headers).build();
		}

		// The cover name is GB2312-URL-encoded before being appended to the fixed cover base URL.
		String imageFullUrl = AppConst.coverUrl + getEncodedString(imageUrl);
		imageLoader.displayImage(imageFullUrl, imageView, options);
	}

	public static String getEncodedString(String source) {
		try {
			// If encoding throws, the source string is returned unchanged. Spaces become "+", as
			// with any URLEncoder form encoding.
			source = URLEncoder.encode(source, "GB2312");
		} catch (Exception ex) {

		}

		return source;
	}

	/**
	 * Looks for the book by its name in the default download directory, the same location getFile
	 * and downloadFile use.
	 */
	public static boolean fileExist(PdfBook book) {
		String fileName = book.getBookName();
		File mDirectory = LocalStorage.getDefaultDownloadDir();
		File file = new File(mDirectory, fileName);
		return file.exists();
	}

	public static File getFile(PdfBook book) {
		String fileName = book.getBookName();
		File mDirectory = LocalStorage.getDefaultDownloadDir();
		return new File(mDirectory, fileName);
	}

	/**
	 * Does nothing when the book has no download URL. An existing local copy is replaced only
	 * after confirmation, and only if deleting it succeeds.
	 */
	public static void downloadFile(final PdfBook book, final Context mContext) {
		if (book.getDownloadUrl() != null) {
			final String fileName = book.getBookName();
			File mDirectory = LocalStorage.getDefaultDownloadDir();
			final File localFile = new File(mDirectory, fileName);
			if (localFile.exists()) {
				String message = mContext
						.getString(R.string.download_confirm);
				// The confirmation text is a format string that receives the file name.
				message = String.format(message, fileName);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.common_dlg_title)
						.setCancelable(true).setMessage(message)
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The old file must be deleted before the new download is
								// requested. If the delete fails, a toast is shown and no download
								// is sent.
								if (localFile.delete()) {
									Utils.download(
											fileName,
											AppConst.downloadUrl
													+ Utils.getEncodedString(book
															.getDownloadUrl()),
											mContext);
								} else {
									Utils.showToast(mContext,
											R.string.delete_file_failed);
								}
								dialog.dismiss();
							}
						});
				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				Utils.download(
						fileName,
						AppConst.downloadUrl
								+ Utils.getEncodedString(book.getDownloadUrl()),
						mContext);
			}
		}
	}

	public static void checkDownloadDir(Context mContext) {
		File dir = LocalStorage.getDefaultDownloadDir();
		// The mkdirs result is not checked, so callers cannot tell whether creating the directory
		// failed.
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static File getCacheDir(Context mContext) {
		File cacheDir = LocalStorage.getImageCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;

	}

	/**
	  * 放大缩小图片
	  */
	private static Bitmap scaleBitmap(Bitmap bitmap) {
		// Scales to exactly 200x150 whatever the aspect ratio: a 400x300 input gets factors 0.5
		// and 0.5, while a 100x300 input gets 2.0 and 0.5 and is stretched. Filtering is enabled
		// for smoother results.
		Bitmap BitmapOrg = bitmap;
		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();
		int newWidth = 200;
		int newHeight = 150;

		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
	}
	
	/**
	 * Copies the image into a new ARGB_8888 bitmap of the same size on a transparent background,
	 * with no frame, unlike paintFit.
	 */
	private static Bitmap paintFitEX(Bitmap image, Context mContext) {
		Bitmap bmp = null;
		int width = image.getWidth();
		int height = image.getHeight();
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (bmp == null)
			bmp = null;
		else {
			bmp.eraseColor(0);
			Canvas c = new Canvas(bmp);
			c.drawBitmap(image, null, new Rect(0, 0, width, height), null);
		}
		return bmp;
	}
	public static String getProfileImage(String fileName) {
		
	    // Builds the path string from the profile directory and the file name, without checking
	    // that the file exists.
	    return LocalStorage.getProfileDir() + "/" + fileName;
	}
	public static void saveProfileImage(Bitmap mBitmap, String bitmapFileName) throws IOException {
		File profileDir = LocalStorage.getProfileDir();
		
		File f = new File(profileDir, bitmapFileName);
		// An existing file is left untouched, so a new image under the same name is not saved. The
		// PNG quality argument has no effect because PNG is lossless.
		if (!f.exists()) {
			f.createNewFile();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			mBitmap.compress(Bitmap.CompressFormat.PNG, 95, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static void createCoverImage(Bitmap sourceBitmap, String bitmapFileName,
			Context mContext) throws IOException {
		// The caller keeps ownership of sourceBitmap. Only the scaled copy and the copied bitmap
		// are recycled, after flushing.
		Bitmap mScaleBitmap = scaleBitmap(sourceBitmap);
		Bitmap mBitmap = paintFitEX(mScaleBitmap, mContext);
		File previewDir = LocalStorage.getBookCoverDir();
		if (!previewDir.exists()) {
			previewDir.mkdirs();
		}
		File f = new File(previewDir, bitmapFileName);
		// The image is written only when no file with this name exists yet. Covers are JPEG at
		// quality 95 and have no frame.
		if (!f.exists()) {
			f.createNewFile();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				// Recycling happens in finally, so it runs even if the flush fails. close is then
				// called on the already written stream.
				if (!mScaleBitmap.isRecycled()) {
					mScaleBitmap.recycle();
				}
				if (!mBitmap.isRecycled()) {
					mBitmap.recycle();
				}
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void createPreviewImage(Bitmap sourceBitmap,
			String bitmapFileName, Context mContext) throws IOException {
		Bitmap mScaleBitmap = scaleBitmap(sourceBitmap);
		// Like createCoverImage, but the scaled 200x150 image gets the paintFit frame (215x160)
		// and is saved as PNG to the same cover directory.
		Bitmap mBitmap = paintFit(mScaleBitmap, mContext);
		File previewDir = LocalStorage.getBookCoverDir();
		if (!previewDir.exists()) {
			previewDir.mkdirs();
		}
		File f = new File(previewDir, bitmapFileName);
		if (!f.exists()) {
			f.createNewFile();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				if (!mScaleBitmap.isRecycled()) {
					mScaleBitmap.recycle();
				}
				if (!mBitmap.isRecycled()) {
					mBitmap.recycle();
				}
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	// 检测自增ID的限免书是否下载过  
    public static boolean bookIsBuyed(String bookId,Context ctx) {  
		// A book counts as bought when any value exists under its ID in the BUYED preferences.
		SharedPreferences spf = ctx.getSharedPreferences("BUYED", Context.MODE_PRIVATE);  
		String value = spf.getString(bookId, null);  
		return value != null ? true:false;
          
    }  
      
     // 记录已下载的限免书的自增ID  
     public static void writeBuyedBook(String bookId,Context ctx) {     
		SharedPreferences spf = ctx.getSharedPreferences("BUYED", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = spf.edit();  
		// The ID is stored as both key and value, and commit writes synchronously.
		editor.putString(bookId, bookId);  
		editor.commit();  
          
    }  
    // 获取历史消息的ID  
    public static int getOldMessageId(Context ctx) {  
        SharedPreferences spf = ctx.getSharedPreferences("NotificationMessage", Context.MODE_PRIVATE);  
        // Returns 0 until saveMessageInfo has stored an ID.
        int messageId = spf.getInt("messageId", 0);  
        return messageId;  
    }  
      
    // 本地存储消息的ID  
    public static void saveMessageInfo(int messageId,Context ctx) {  
        SharedPreferences spf = ctx.getSharedPreferences("NotificationMessage", Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = spf.edit();  
        editor.putInt("messageId", messageId);  
        editor.commit();  
    }  
      
    // 获取订单所剩点数  
    public static int getOrderPoints(String orderId,Context ctx) {  
        // Each order has its own preferences file named by its ID. The result is 0 until
        // writeOrderInfo runs for that order.
        SharedPreferences spf = ctx.getSharedPreferences(orderId, Context.MODE_PRIVATE);  
        int count = spf.getInt("orderPoints", 0);  
        return count;  
    }  
      
    // 判断自增ID订单是否为包年付费  
    public static boolean orderIsVip(String orderId,Context ctx) {  
          
        SharedPreferences spf = ctx.getSharedPreferences(orderId, Context.MODE_PRIVATE);  
        // False for unknown orders, because the flag defaults to false.
        boolean isVip = spf.getBoolean("isVip", false);  
        return isVip;  
    }  
      
    // 存储订单的包年付费信息及点数  
    public static void writeOrderInfo(String orderId,boolean isVip,  
            int orderPoints,Context ctx) {  
        // 包年付费 isVip:true,次数付费 isVip:false  
        SharedPreferences spf = ctx.getSharedPreferences(orderId, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = spf.edit();  
        editor.putInt("orderPoints", orderPoints);      // 订单每次下载需要扣除的点数  
        editor.putBoolean("isVip", isVip);              // 是否为单本包年付费 true:是  
        // commit writes both values together, so points and VIP flag are stored as one update.
        editor.commit();  
          
    }  	
}
