/*
 * A list fragment that shows recently read files from RecentReadManager through PadRecentAdapter.
 * Tapping a row opens that file with Utils.read when the SD card can be read and written, and
 * otherwise shows a toast.
 */
package com.brarirel.xrs;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brarirel.pdf.reader.RecentReadManager;
import com.brarirel.pdf.reader.Utils;

import java.io.File;
import java.util.List;

public class PdfFilesFragment extends ListFragment {
	/**
	 * This list is static, so it is shared by every instance of the fragment. The click handler
	 * indexes into it, so the most recent bindList call decides which file each position opens.
	 */
	private static List<File> mFiles;

	private PadRecentAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recent_pad, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is bound here because bindList needs both the activity and the fragment's list
		// view to exist.
		bindList();
	}
	
	public void bindList() {
		// Each call reloads the recent list and installs a new adapter, so calling it again
		// refreshes the rows.
		mFiles = RecentReadManager.getRecent(getActivity());
		adapter = new PadRecentAdapter(getActivity(), mFiles);
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(Utils.sdcardCanReadAndWrite()){
					Utils.read(mFiles.get(position), getActivity());
				}else{
					Utils.showToast(getActivity(), R.string.sdcard_invalid);
				}
			}
		});
	}
}
