/*
 * Shows a dialog with one file's name, last-modified date and time, size and absolute path, each
 * inserted into a localized format string. The constructor only stores the context and the file.
 * onCreate, which runs when the dialog is first shown, reads them to fill the layout's text views,
 * and the close button dismisses the dialog.
 */
package com.brarirel.bookshelves;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarirel.pdf.reader.Utils;
import com.brarirel.xrs.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileInfoDialog extends Dialog {

	private Context mContext;
	/**
	 * Read in onCreate, so it must be non-null by the time the dialog is shown.
	 */
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_info_layout);
		setTitle(R.string.file_info);

		TextView file_name_textView = (TextView) findViewById(R.id.textView_fileName);
		TextView file_time_textView = (TextView) findViewById(R.id.textView_fileTime);
		TextView file_date_textView = (TextView) findViewById(R.id.textView_fileDate);
		TextView file_size_textView = (TextView) findViewById(R.id.textView_fileSize);
		TextView file_path_textView = (TextView) findViewById(R.id.textView_filePath);

		String fileName = String.format(mContext
				.getString(R.string.file_dlg_filename), file.getName());
		file_name_textView.setText(fileName);

		// lastModified returns 0 for a missing or unreadable file, so the date and time then show
		// the epoch in the device's time zone.
		long _time = file.lastModified();
		Date date = new Date(_time);
		// Date and time come from the same timestamp but use separate formatters, so each fills
		// its own view with zero-padded fields.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String fileDate = String.format(mContext
				.getString(R.string.file_dlg_filedate), sdf.format(date));

		SimpleDateFormat _sdf = new SimpleDateFormat("HH:mm:ss");
		String fileTime = String.format(mContext
				.getString(R.string.file_dlg_filetime), _sdf.format(date));

		file_time_textView.setText(fileTime);
		file_date_textView.setText(fileDate);

		// The raw byte count goes through Utils.getFileSize before formatting, and length() is 0
		// for a missing file.
		String fileSize = String.format(mContext
				.getString(R.string.file_dlg_filesize), Utils
				.getFileSize(file.length()));

		file_size_textView.setText(fileSize);

		String filePath = String.format(mContext
				.getString(R.string.file_dlg_filepath), file.getAbsolutePath());

		file_path_textView.setText(filePath);

		Button buttonClose = (Button) findViewById(R.id.button1);
		buttonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	/**
	 * No views are touched here; they exist only once onCreate has set the content view.
	 */
	public FileInfoDialog(Context _context, File mFile) {
		super(_context);
		mContext = _context;
		file = mFile;
	}
}
