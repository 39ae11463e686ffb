/*
 * Wraps a book file with a selection flag and a random UUID made per instance, so two items for
 * the same file still get different guids.
 */
package com.brarirel.pdf.reader;

import java.io.File;
import java.util.UUID;

public class BookItem {
	private File file;
	private boolean selected;
	private String guid = UUID.randomUUID().toString();

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getGuid() {
		return guid;
	}
}
