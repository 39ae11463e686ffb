/*
 * Small UI and network helpers: a blocking image fetch, an alert with a single dismiss button, and
 * a toast that can be requested from any thread.
 */
package com.brarirel.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

public class Util {

	/**
	 * Blocks on the network, so call it off the main thread; any failure, or data BitmapFactory
	 * can't decode, gives null.
	 */
	public static Bitmap getbitmap(String imageUri) {
		try {
			InputStream is = new URL(imageUri).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	public static void showResultDialog(Context context, String msg, String title) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setNegativeButton("知道了", null).create().show();
	}

	/**
	 * Posting through runOnUiThread lets a background callback show the toast.
	 */
	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
