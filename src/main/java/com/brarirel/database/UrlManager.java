/*
 * Keeps a table of download URLs with a status, progress and size in the history database, with
 * methods to add, update, list and remove rows. Each method takes the static lock, opens the
 * database into the shared static db field, runs one statement and closes it, so calls from
 * different threads run one at a time. The lock is reentrant, which lets addUrl call getUrlCount
 * and hasUrl while holding it. Their connections are closed before addUrl opens its own, since all
 * of them reuse the one field.
 */
package com.brarirel.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brarirel.xrs.service.services.BookDownloader;
import com.brarirel.xrs.service.services.DownloadUrlItem;

import java.util.ArrayList;
import java.util.List;

public class UrlManager {

	private static SQLiteDatabase db;
	private static Object lock = new Object();

	/**
	 * True when at least one row already has exactly this URL.
	 */
	private static boolean hasUrl(String url) {

		synchronized (lock) {
			db = SQLiteDatabase.openDatabase(DbFactory.getHistoryDbPath(),
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String selectQuery = "SELECT COUNT(*) FROM urltable WHERE url=?";
			int count = 0;
			Cursor cursor = db.rawQuery(selectQuery,
					new String[] { String.valueOf(url) });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}

			return count > 0 ? true : false;
		}
	}

	/**
	 * Deletes every row, whatever its status.
	 */
	public static void clearUrls() {
		synchronized (lock) {
			db = SQLiteDatabase.openDatabase(DbFactory.getHistoryDbPath(),
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String deleteStr = "delete from urltable";
			db.execSQL(deleteStr);
			Log.i("brarirel", "remove all urls from database!");
			if (db != null && db.isOpen()) {
				db.close();
			}

		}

	}

	public static int getUrlCount() {
		synchronized (lock) {
			db = SQLiteDatabase.openDatabase(DbFactory.getHistoryDbPath(),
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String selectQuery = "SELECT COUNT(*) FROM urltable";
			int count = 0;
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
			return count;
		}
	}

	public static void addUrl(String url, int status) {
		synchronized (lock) {
			// The row is added only while fewer than BookDownloader.MAX_TASKS rows exist and the
			// URL is not yet stored; a full table or a duplicate URL is dropped silently. Only url
			// and status are set here, not progress or size.
			if (getUrlCount() < BookDownloader.MAX_TASKS && !hasUrl(url)) {
				try {
					db = SQLiteDatabase.openDatabase(
							DbFactory.getHistoryDbPath(), null,
							SQLiteDatabase.NO_LOCALIZED_COLLATORS);

					ContentValues values = new ContentValues();
					values.put("url", url);
					values.put("status", status);

					db.insert("urltable", null, values);
					Log.i("brarirel", "add url to database!");
					if (db != null && db.isOpen()) {
						db.close();
					}
				} catch (Exception er) {
					// A failed insert is only logged; the caller gets no result either way.
					if (er != null) {
						Log.i("addurl", er.getLocalizedMessage());
					}
				}

			}

		}

	}

	/**
	 * True when at least one row with this URL was deleted, false when none matched.
	 */
	public static boolean removeUrl(String url) {
		boolean result = false;
		synchronized (lock) {

			db = SQLiteDatabase.openDatabase(DbFactory.getHistoryDbPath(),
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			String where = "url=?";
			String[] whereValue = { url };

			int count = db.delete("urltable", where, whereValue);

			if (db != null && db.isOpen()) {
				db.close();
			}
			result = count > 0 ? true : false;

		}

		return result;
	}

	/**
	 * Returns the stored size text of the URL's row, or "0" when no row exists.
	 */
	public static String getFileSize(String url) {
		synchronized (lock) {

			db = SQLiteDatabase.openDatabase(DbFactory.getHistoryDbPath(),
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String selectQuery = "SELECT size FROM urltable  where url=?";
			String size = "0";
			Cursor cursor = db.rawQuery(selectQuery,
					new String[] { String.valueOf(url) });
			if (cursor.moveToFirst()) {
				size = cursor.getString(0);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
			return size;

		}

	}

	/**
	 * Returns the stored progress, or 0 when the URL has no row.
	 */
	public static int getProgress(String url) {
		synchronized (lock) {

			db = SQLiteDatabase.openDatabase(DbFactory.getHistoryDbPath(),
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String selectQuery = "SELECT progress FROM urltable  where url=?";
			int progress = 0;
			Cursor cursor = db.rawQuery(selectQuery,
					new String[] { String.valueOf(url) });
			if (cursor.moveToFirst()) {
				progress = cursor.getInt(0);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
			return progress;
		}
	}

	/**
	 * Status is always written, while a downloadProgress of -1 or below and a null size leave
	 * those columns as stored, so updateStatus(url, 2, -1, null) changes only the status. Returns
	 * true only if a row with this URL was updated; any exception is printed and yields false, and
	 * finally closes the connection either way.
	 */
	public static boolean updateStatus(String url, int newStatus,
			int downloadProgress, String size) {

		synchronized (lock) {
			boolean result = false;
			try {
				db = SQLiteDatabase.openDatabase(DbFactory.getHistoryDbPath(),
						null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

				ContentValues values = new ContentValues();
				values.put("status", newStatus);

				if (downloadProgress > -1) {
					values.put("progress", downloadProgress);
				}
				if (size != null) {
					values.put("size", size);
				}

				String where = "url=?";
				String[] whereValue = { url };

				int count = db.update("urltable", values, where, whereValue);

				result = count > 0 ? true : false;
			} catch (Exception er) {
				er.printStackTrace();
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}

			return result;
		}
	}

	public static List<DownloadUrlItem> getUrlList() {

		synchronized (lock) {
			List<DownloadUrlItem> mList = new ArrayList<DownloadUrlItem>();

			db = SQLiteDatabase.openDatabase(DbFactory.getHistoryDbPath(),
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			// Rows come back in ascending urlid order, and each item carries only the URL and its
			// status.
			String selectQuery = "SELECT urlid,url,status FROM urltable order by urlid asc";
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {

					DownloadUrlItem _item = new DownloadUrlItem();
					_item.setStatus(cursor.getInt(2));
					_item.setUrl(cursor.getString(1));

					mList.add(_item);

				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
			return mList;

		}
	}

}
