// Stand-in for the MuPDF reader (com.artifex.mupdfdemo), a renderer that is not rebuilt here:
// it shows the name of the file it is asked to open and leaves the page thumbnail that the
// reader makes of an opened book (a blank page). No PDF rendering.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.brarirel.pdf.reader.Utils;

import java.io.File;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = new File(getIntent().getData().getPath());
		// Only the file name is shown; MuPDF renders the pages.
		TextView view = new TextView(this);
		view.setText(file.getName());
		setContentView(view);
		setTitle(file.getName());

		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index > -1) {
			name = name.substring(0, index);
		}
		Bitmap page = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.WHITE);
		try {
			Utils.createPreviewImage(page, name + ".thumbnails", this);
		} catch (Exception e) {
		}
	}
}
