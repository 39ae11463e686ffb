/*
 * Fragment that shows each entry of UrlManager's download list as one line: name, percent or
 * failure, and size. A self-reposting runnable refreshes the list every second while the fragment
 * is resumed, and the button clears the list.
 */
package com.brarirel.xrs.service.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.brarirel.database.UrlManager;
import com.brarirel.pdf.reader.Utils;
import com.brarirel.xrs.R;
import com.brarirel.xrs.service.services.DownloadUrlItem;
import com.brarirel.xrs.service.utils.NetworkUtils;

import java.util.List;

/**
 * 下载任务:列出正在下载的图书,下载时每秒刷新
 */
public class DownloadServicePanel extends Fragment {
	private ArrayAdapter<String> adapter;
	private Handler handler = new Handler();
	private Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refresh();
			// Reposting itself makes the loop; onPause removes it, so no refresh runs while the
			// fragment is paused.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.download_panel, null);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		((ListView) mainView.findViewById(R.id.listView1)).setAdapter(adapter);
		Button buttonClear = (Button) mainView.findViewById(R.id.button1);
		buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refreshes at once instead of waiting up to a second for the next tick.
				UrlManager.clearUrls();
				refresh();
			}
		});
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.post(refresher);
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(refresher);
		super.onPause();
	}

	public void refresh() {
		List<DownloadUrlItem> items = UrlManager.getUrlList();
		adapter.clear();
		for (DownloadUrlItem item : items) {
			String url = item.getUrl();
			// An entry with no recorded size shows as 0; a recorded size string is parsed as a
			// double.
			String size = UrlManager.getFileSize(url);
			// Failed entries show a failure label instead of a percentage.
			String state = item.getStatus() == DownloadUrlItem.STATUS_FAILED ? "下载失败"
					: UrlManager.getProgress(url) + "%";
			adapter.add(NetworkUtils.getFileNameFromUrl(url) + "  " + state + "  "
					+ Utils.getFileSize(size == null ? 0 : Double.parseDouble(size)));
		}
		adapter.notifyDataSetChanged();
	}
}
