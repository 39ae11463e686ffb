/*
 * Reads books, book sets and categories from the main database and checks purchase records in the
 * history database, copying result rows into PdfBook, BookSet and BookCategory objects. Each query
 * opens its file by the path DbFactory gives, runs one raw SQL statement, then closes the cursor
 * and connection, so no connection outlives a call. The methods that use the static db field
 * synchronize on the one instance getInstance hands out. Category ids -1 and -2 are
 * pseudo-categories that getCategory prepends and getBookSet turns into the free-set list and the
 * newest-sets query.
 */
package com.brarirel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brarirel.pdf.reader.AppConst;
import com.brarirel.xrs.PdfBook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler {

	private static final String TABLE_BOOKSET = "T_BOOKSET";
	private static final String TABLE_BOOK = "T_BOOK";
	private static final String TABLE_CATEGORY = "T_CATEGORY";
	// shared by every query, so they are synchronized: the book lists are loaded off the main thread
	private static SQLiteDatabase db;

	/**
	 * Created lazily; getInstance is static synchronized, so concurrent first calls still share
	 * one instance.
	 */
	private static DatabaseHandler helper = null;
	/**
	 * Set names that getFreeBookSet looks up; each is quoted and spliced into the SQL text, so it
	 * must equal a bookset_name exactly.
	 */
	public static String[] freeBooks = { "乱世佳人(海南版)", "红旗谱", "简爱", "少帅传奇", "东陵盗宝",
			"蔷薇花案件", "川岛芳子", "茉莉花传奇", "罗成", "碧血剑", "红岩(高清)", "飞龙传",
			"葫芦兄弟", "金陵大盗", "狄公传奇", "茶花女(海南版)", "昨天的战争", "金鞭传" };

	public static synchronized DatabaseHandler getInstance() {
		if (helper == null) {
			helper = new DatabaseHandler();
		}
		return helper;
	}

	/**
	 * True only when the history file exists and has at least one order row with the fixed success
	 * status and an orderMoney of 5 or more; a missing file gives false without opening anything.
	 * Exceptions are swallowed, leaving result at its last value.
	 */
	public synchronized boolean checkBuyed() {
		boolean result = false;

		File mFile = new File(DbFactory.getHistoryDbPath());
		if (mFile.exists()) {
			try {
				db = SQLiteDatabase.openDatabase(
						DbFactory.getHistoryDbPath(), null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS);

				int count = 0;

				String selectQuery = "select count(*) from history where orderStatus='支付成功' and orderMoney>=5";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.moveToFirst()) {

					count = cursor.getInt(0);
					if (count > 0) {
						result = true;
					} else {
						result = false;
					}

				} else {
					result = false;
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				if (db != null && db.isOpen()) {
					db.close();
				}
			} catch (Exception e) {

			}
		}

		return result;
	}

	/**
	 * Counts every row of the book table, giving 0 if no result row comes back.
	 */
	public synchronized int getBooksCount() {

		db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		int count = 0;

		String selectQuery = "SELECT COUNT(*) FROM " + TABLE_BOOK;
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {

			count = cursor.getInt(0);
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}

		return count;

	}

	/**
	 * Returns the cover URL of one book with exactly this name, or an empty string with no match;
	 * String.valueOf turns a NULL cover column into the text "null".
	 */
	public synchronized String getCoverUrl(String bookName) {
		db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String cover = "";
		String selectQuery = "SELECT cover_url FROM " + TABLE_BOOK
				+ " WHERE book_name=? limit 1";
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(bookName) });
		if (cursor.moveToFirst()) {
			cover = String.valueOf(cursor.getString(0));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
		return cover;
	}

	public synchronized PdfBook getFirstBookByBookSetId(int book_set_id) {
		PdfBook _book = null;
		db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		// limit 1 without ORDER BY returns whichever matching row SQLite yields first, and no row
		// leaves the result null. The column order fixes the indexes read below: cover_url is 2
		// and download_url is 3.
		String selectQuery = "SELECT book_id,book_name,cover_url,download_url,bookset_id"
				+ " FROM "
				+ TABLE_BOOK
				+ " WHERE bookset_id="
				+ String.valueOf(book_set_id) + " limit 1";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			_book = new PdfBook();
			_book.setBookId(String.valueOf(cursor.getInt(0)));
			_book.setBookName(cursor.getString(1));
			_book.setDownloadUrl(cursor.getString(3));
			_book.setCoverUrl(cursor.getString(2));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
		return _book;
	}

	/**
	 * Returns all books of the set sorted by name, or an empty list; the int id becomes the String
	 * id that PdfBook holds.
	 */
	public synchronized List<PdfBook> getBooksByBookSetId(int book_set_id) {

		List<PdfBook> mList = new ArrayList<PdfBook>();

		db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		// book_id,book_name,cover_url,download_url,bookset_id
		String selectQuery = "SELECT book_id,book_name,cover_url,download_url,bookset_id"
				+ " FROM "
				+ TABLE_BOOK
				+ " WHERE bookset_id="
				+ String.valueOf(book_set_id) + " ORDER BY book_name asc";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {

				PdfBook _book = new PdfBook();
				_book.setBookId(String.valueOf(cursor.getInt(0)));
				_book.setBookName(cursor.getString(1));
				_book.setDownloadUrl(cursor.getString(3));
				_book.setCoverUrl(cursor.getString(2));

				mList.add(_book);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
		return mList;
	}

	public synchronized List<BookSet> search(Context mContext, String keywords) {

		List<BookSet> mList = new ArrayList<BookSet>();

		db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		// A set matches when the keyword occurs in its name or in any of its books' names, with
		// the one keyword bound to both placeholders; SQLite's LIKE ignores case only for ASCII
		// letters.
		String selectQuery = "SELECT bookset_id,bookset_name,category_id,book_count FROM "
				+ TABLE_BOOKSET
				+ " WHERE bookset_name like '%' || ? || '%'"
				+ "  or (bookset_id in (select bookset_id from t_book where book_name like '%' || ? || '%'))";

		// An empty keyword yields '%%' and matches every set; a null one is searched as the text
		// "null".
		String keywordArg = String.valueOf(keywords);
		Cursor cursor = db.rawQuery(selectQuery, new String[] { keywordArg,
				keywordArg });
		if (cursor.moveToFirst()) {
			do {
				BookSet bookset = new BookSet();
				bookset.setBooksetId(cursor.getInt(0));
				bookset.setBooksetName(cursor.getString(1));
				bookset.setCategoryId(cursor.getInt(2));
				bookset.setBookCount(cursor.getInt(3));
				mList.add(bookset);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
		return mList;

	}

	/**
	 * Quotes each free name and joins them with commas, none after the last: names A and B give
	 * 'A','B'.
	 */
	public String getFreeBooksStringList() {
		String list = "";
		for (int i = 0; i < freeBooks.length; i++) {

			list += ("'" + freeBooks[i] + "'");
			if (i != freeBooks.length - 1) {
				list += ",";
			}
		}

		return list;
	}

	public synchronized List<BookSet> getFreeBookSet() {

		List<BookSet> mList = new ArrayList<BookSet>();

		db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		// Rows come in database order, not array order, and names absent from the table just
		// return no row.
		String selectQuery = "SELECT bookset_id,bookset_name,category_id,book_count FROM "
				+ TABLE_BOOKSET
				+ " WHERE bookset_name in("
				+ getFreeBooksStringList() + ")";

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				BookSet bookset = new BookSet();
				bookset.setBooksetId(cursor.getInt(0));
				bookset.setBooksetName(cursor.getString(1));
				// Free sets get -1, the free pseudo-category id, instead of their stored category.
				bookset.setCategoryId(-1);
				bookset.setBookCount(cursor.getInt(3));
				mList.add(bookset);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}

		return mList;

	}

	/**
	 * bookset_str goes into the IN clause unchanged, so it must be comma-separated numeric ids,
	 * optionally wrapped in commas on both ends.
	 */
	public synchronized List<BookSet> getMyBookSet(String bookset_str) {

		List<BookSet> mList = new ArrayList<BookSet>();

		db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		String selectQuery = "SELECT bookset_id,bookset_name,category_id,book_count FROM "
				+ TABLE_BOOKSET;

		selectQuery += (" WHERE bookset_id in(" + bookset_str + ")");

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				BookSet bookset = new BookSet();
				bookset.setBooksetId(cursor.getInt(0));
				bookset.setBooksetName(cursor.getString(1));
				bookset.setCategoryId(cursor.getInt(2));
				bookset.setBookCount(cursor.getInt(3));
				mList.add(bookset);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}

		List<BookSet> mBooks = mList;

		try {

			String ids = bookset_str;
			// A leading comma is taken to mean a trailing one too, so both ends are cut: ",3,7,5,"
			// becomes "3,7,5".
			if (bookset_str.startsWith(",")) {
				ids = bookset_str.substring(1, bookset_str.length() - 1);

			}

			mBooks = new ArrayList<BookSet>();

			// Reorder to the id list, last id first
			String[] idArr = ids.split(",");
			// Each match is inserted at index 0, so "3,7,5" yields [5, 7, 3]; ids without a row
			// are skipped, and an id listed twice adds its set twice.
			for (int j = 0; j < idArr.length; j++) {
				String mId = idArr[j].trim();
				for (int i = 0; i < mList.size(); i++) {
					String curId = String.valueOf(mList.get(i).getBooksetId());

					if (mId.equals(curId)) {
						mBooks.add(0, mList.get(i));
						break;
					}
				}
			}

		} catch (Exception e) {
			// Any parse or reorder failure falls back to the query's order.
			mBooks = mList;
		}

		return mBooks;
	}

	/**
	 * -1 delegates to getFreeBookSet, reusing the lock this thread already holds. A positive id
	 * filters by category, -2 keeps sets with ids above AppConst.NEW_BOOKSET_RANGE_ID, and any
	 * other value such as 0 applies no filter. Results outside the -1 case are sorted highest id
	 * first.
	 */
	public synchronized List<BookSet> getBookSet(int book_category_id) {
		if (book_category_id == -1) {
			List<BookSet> list = getFreeBookSet();
			return list;
		} else {
			Log.i("xrs", "query:" + String.valueOf(book_category_id));
			List<BookSet> mList = new ArrayList<BookSet>();

			db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			String selectQuery = "SELECT bookset_id,bookset_name,category_id,book_count FROM "
					+ TABLE_BOOKSET;

			if (book_category_id > 0) {
				selectQuery += (" WHERE category_id="
						+ String.valueOf(book_category_id));
			} else if (book_category_id == -2) {
				selectQuery += (" WHERE bookset_id>" + AppConst.NEW_BOOKSET_RANGE_ID);
			}
			selectQuery += (" ORDER BY bookset_id desc");

			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					BookSet bookset = new BookSet();
					bookset.setBooksetId(cursor.getInt(0));
					bookset.setBooksetName(cursor.getString(1));
					bookset.setCategoryId(cursor.getInt(2));
					bookset.setBookCount(cursor.getInt(3));
					mList.add(bookset);
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
			return mList;

		}

	}

	/**
	 * Prepends two pseudo-categories, id -1 at index 0 and id -2 at index 1, so stored rows [A, B]
	 * return as [-1, -2, A, B]; these are the ids getBookSet branches on.
	 */
	public synchronized List<BookCategory> getCategory() {
		List<BookCategory> mList = new ArrayList<BookCategory>();

		db = SQLiteDatabase.openDatabase(DbFactory.getDbPath(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		String selectQuery = "SELECT category_id,category_name FROM "
				+ TABLE_CATEGORY;
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				BookCategory category = new BookCategory();
				category.setCategoryId(cursor.getInt(0));
				category.setCategoryName(cursor.getString(1));
				mList.add(category);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}

		BookCategory _category = new BookCategory();
		_category.setCategoryId(-1);
		_category.setCategoryName("免费图书");
		mList.add(0, _category);

		BookCategory n_category = new BookCategory();
		n_category.setCategoryId(-2);
		n_category.setCategoryName("最新上架");
		mList.add(1, n_category);

		return mList;
	}

}
