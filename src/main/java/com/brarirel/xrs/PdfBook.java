/*
 * A serializable record for a downloadable PDF book: its name, download and cover URLs, selection
 * and downloading flags, an id, and an optional list of child books.
 */
package com.brarirel.xrs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PdfBook implements Serializable {

	/**
	 * A fixed version id keeps previously serialized instances readable for as long as the fields
	 * stay compatible.
	 */
	static final long serialVersionUID = 9L;

	private boolean downloading;

	private String bookName;

	private String downloadUrl;

	private String coverUrl;

	private boolean selected;

	/**
	 * Each new instance gets a random UUID unless setBookId replaces it. Deserialization restores
	 * the stored id instead of running this initializer.
	 */
	private String bookId = UUID.randomUUID().toString();

	private List<PdfBook> childList;

	/**
	 * The child list is created on the first add, so getChildList returns null for a book that has
	 * no children.
	 */
	public void addChild(PdfBook book) {
		if (childList == null) {
			childList = new ArrayList<PdfBook>();
		}
		childList.add(book);
	}

	public String getCoverUrl() {
		return coverUrl;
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

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public List<PdfBook> getChildList() {
		return childList;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
