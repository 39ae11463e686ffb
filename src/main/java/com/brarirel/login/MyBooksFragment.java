/*
 * Shows the books the logged-in user owns in a grid and opens a detail screen for the tapped one.
 * bindList asks HttpFactory.queryMyBooks for an id list, trims it and passes it to query. query
 * reads the matching BookSet rows from DatabaseHandler on a new thread and stores them in the
 * static bookSetList. Results reach the main thread through handler, which installs the adapter on
 * code 1, logs out on 4 and resets the refresh label on 0 and 3.
 */
package com.brarirel.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.brarirel.database.BookSet;
import com.brarirel.database.DatabaseHandler;
import com.brarirel.xrs.BooksDetailActivity;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.PadBookSetAdapter;
import com.brarirel.xrs.R;

import java.util.List;

public class MyBooksFragment extends Fragment {

	private View mainView;
	private Button buttonRefresh;

	private GridView bookGridView;
	/**
	 * Static, so every instance of this fragment shares it. It is written by the worker thread in
	 * query and read by the grid click listener, whose positions index into it.
	 */
	private static List<BookSet> bookSetList;
	private PadBookSetAdapter adapter;

	/**
	 * Set in bindList and cleared by any message handler receives, including the code 0 sent as
	 * soon as the HTTP reply arrives; it therefore guards only the network stage, not the database
	 * read.
	 */
	private boolean isLoading = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isLoading = false;
			if (msg.what == 1) {
				adapter = new PadBookSetAdapter(getActivity(), bookSetList);
				bookGridView.setAdapter(adapter);
			} else if (msg.what == 4) {
				LoginConst.logout();
				showMessage("登录已失效:您需要重新登录!");
			} else if (msg.what == 0) {
				buttonRefresh.setText("刷新");
			} else if (msg.what == 3) {
				buttonRefresh.setText("刷新");
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.bookset_layout_mybooks, null);

		buttonRefresh = (Button) mainView.findViewById(R.id.button1);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					bindList();
				}
			}
		});

		bookGridView = (GridView) mainView.findViewById(R.id.gridView1);
		bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position matches bookSetList because handler built the adapter from that same
				// list.
				BookSet bookSet = bookSetList.get(position);
				showBooks(true, bookSet);
			}
		});
		return mainView;
	}

	private void showBooks(boolean isMyBooks, BookSet selectedBookSet) {
		Intent intent = new Intent(getActivity(), BooksDetailActivity.class);
		intent.putExtra("BOOKSETID", selectedBookSet.getBooksetId());
		intent.putExtra("BOOKSETNAME", selectedBookSet.getBooksetName());
		// ALLOWDOWNLOAD is always passed as true here.
		intent.putExtra("ALLOWDOWNLOAD", true);
		getActivity().startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts here, after onCreateView, so buttonRefresh is already inflated when
		// bindList writes to it.
		bindList();
	}

	public void bindList() {
		boolean userIsValid = LoginConst.isLogin();
		// With no login nothing happens: the label stays as it is and no request is made.
		if (userIsValid) {
			buttonRefresh.setText("正在查询数据...");
			String loginName = LoginConst.getCurrentUser().getLoginName();
			isLoading = true;

			HttpFactory.getInstance().queryMyBooks(loginName,
					new HttpFactory.HttpHandler() {
						@Override
						public void onComplete(String result) {
							// Code 0 is sent before the reply is examined, so the label and
							// isLoading reset on every completed request, whatever it contains.
							handler.sendEmptyMessage(0);
							if (result != null) {
								if (result.equals("LOGIN_EXPIRED")) {
									handler.sendEmptyMessage(4);
								} else {
									if (!(result.equals("QUERY_BOOKS_FAILED")
											|| result.equals("NO_BOOKS") || result
											.length() <= 0)) {
										// Drop the leading character and a trailing comma
										String booksetIdList = result.substring(
												1, result.length());
										if (booksetIdList.endsWith(",")) {
											booksetIdList = booksetIdList
													.substring(0, booksetIdList.length() - 1);
										}
										query(booksetIdList);                          
									}
								}
							}
						}

						@Override
						public void onHttpError(String err) {
							handler.sendEmptyMessage(3);
						}
					});
		}
	}

	private void showMessage(String message) {
		// the screen was left before the answer came
		if (getActivity() == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示")
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	public void query(
			final String booksetIdList) { 
		// The database read runs off the main thread. bookSetList is assigned before code 1 is
		// sent, so handler builds the adapter from the new list.
		new Thread() {                            
			@Override
			public void run() {
				bookSetList = DatabaseHandler.getInstance().getMyBookSet(                        
						booksetIdList);                                            
				handler.sendEmptyMessage(1);                                      
			}                                                                    
		}.start();                                                                
	} 

}
