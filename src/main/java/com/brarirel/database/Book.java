/*
 * Holds one book's data as a plain mutable bean: its own id, the id of the set it belongs to, a
 * display name and two URL strings, each with a getter and setter and no checks on any value.
 */
package com.brarirel.database;

public class Book {
	private int bookId;
	private int booksetId;
	private String bookName;
	private String downloadUrl;
	private String coverUrl;

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public int getBooksetId() {
		return booksetId;
	}

	public void setBooksetId(int booksetId) {
		this.booksetId = booksetId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

}
