/*
 * Plain mutable bean for one book set: its id, name, category id, the number of books it holds and
 * a downloadable flag, each with a getter and setter and no validation.
 */
package com.brarirel.database;

public class BookSet {
	private int booksetId;
	private String booksetName;
	/**
	 * DatabaseHandler.getFreeBookSet sets this to -1, the free pseudo-category id, instead of the
	 * stored category.
	 */
	private int categoryId;
	private int bookCount;
	private boolean isDownloadAble;

	public int getBooksetId() {
		return booksetId;
	}

	public void setBooksetId(int booksetId) {
		this.booksetId = booksetId;
	}

	public String getBooksetName() {
		return booksetName;
	}

	public void setBooksetName(String booksetName) {
		this.booksetName = booksetName;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getBookCount() {
		return bookCount;
	}

	public void setBookCount(int bookCount) {
		this.bookCount = bookCount;
	}

	public boolean isDownloadAble() {
		return isDownloadAble;
	}

	public void setDownloadAble(boolean isDownloadAble) {
		this.isDownloadAble = isDownloadAble;
	}

}
