/*
 * Puts the two SQLite database files under LocalStorage's database directory, copying each from
 * the app's assets when it is missing. initDatabase copies the main file first and the history
 * file only if that succeeded, returning false if either copy fails. The two path getters just
 * join that directory with a fixed file name.
 */
package com.brarirel.database;

import android.content.Context;

import com.brarirel.xrs.LocalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DbFactory {

	public static final String DB_MAIN = "xrs2018_0305.db";
	public static final String DB_HISTORY_NAME = "user_profile.db";
	public static final String TAG = "DbFactory";

	public static boolean initDatabase(Context mContext) {
		boolean result = true;
		result = exportFile(mContext, DbFactory.getDbPath(), DB_MAIN);

		if (result) {
			result = exportFile(mContext, DbFactory.getHistoryDbPath(),
					DB_HISTORY_NAME);
		}
		return result;
	}

	public static String getHistoryDbPath() {
		String DB_PATH = LocalStorage.getDbDir() + "/";
		DB_PATH = DB_PATH + DB_HISTORY_NAME;
		return DB_PATH;
	}

	public static String getDbPath() {
		String DB_PATH = LocalStorage.getDbDir() + "/";
		DB_PATH = DB_PATH + DB_MAIN;
		return DB_PATH;
	}

	// Copies the bundled asset to the target path if it does not exist yet
	private static boolean exportFile(Context mContext, String file_dest,
			String asset_name) {
		boolean result = true;
		File mFile = new File(file_dest);

		// An existing file is never replaced, so a changed asset reaches only installs where the
		// file is absent.
		if (!mFile.exists()) {
			File mParentFile = new File(file_dest).getParentFile();
			if (!mParentFile.exists()) {
				mParentFile.mkdirs();
			}

			// copied to a temporary file first, so that a failed copy leaves no partial database behind
			File mTempFile = new File(file_dest + ".tmp");
			try (InputStream myInput = mContext.getAssets().open(asset_name);
					OutputStream myOutput = new FileOutputStream(mTempFile)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) != -1) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
				myOutput.close();
				myInput.close();
				// The streams are closed before the rename so every byte is written first;
				// renameTo signals failure by returning false, which becomes the result.
				result = mTempFile.renameTo(mFile);

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}

		return result;
	}

}
