/*
 * Shows the signed-in user's payment history: refresh asks the server, turns the JSON reply into
 * PayItem objects and sends a message code to the handler, which updates the list and the status
 * text on the thread that created the fragment. refresh runs once when the view is built and again
 * from the refresh button. A login-expired reply logs the user out and shows a notice.
 */
package com.brarirel.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brarirel.login.LoginConst;
import com.brarirel.login.UserEntity;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayHistoryFragment extends Fragment {

	private List<PayItem> mList;

	private PayHistoryAdapter adapter;

	private ListView listView1;

	private TextView tv1;

	private View mainView;

	private Button buttonRefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.pay_history_activity, null);
		listView1 = (ListView) mainView.findViewById(R.id.listView1);
		tv1 = (TextView) mainView.findViewById(R.id.tv1);
		buttonRefresh = (Button) mainView.findViewById(R.id.button_refresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();

			}
		});
		refresh();
		return mainView;

	}

	private void showMessage(String message) {
		// the screen was left before the answer came
		if (getActivity() == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示").setCancelable(true).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Message codes: 0 means the list was loaded, 1 the query failed, 2 the reply was empty, 3
	 * there was no data or the reply could not be read, and 4 the login expired.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// A new adapter is built around the freshly parsed mList on each load, so the list
				// shows the latest query; an empty JSON array shows a count of 0.
				adapter = new PayHistoryAdapter(getActivity(), mList);
				listView1.setAdapter(adapter);
				tv1.setText("共有" + mList.size() + "条记录");
			} else if (msg.what == 2) {
				tv1.setText("没有记录");

			} else if (msg.what == 1) {
				tv1.setText("查询失败");
			} else if (msg.what == 3) {
				tv1.setText("没有记录");
			} else if (msg.what == 4) {
				tv1.setText("查询失败");
				LoginConst.logout();
				showMessage("登录已失效:您需要重新登录!");
			}

		}
	};

	public void refresh() {
		// Logged-out users get the no-records text, and no request is made.
		if (!LoginConst.isLogin()) {
			tv1.setText("没有记录");

		} else {
			tv1.setText("正在查询");

			UserEntity user = LoginConst.getCurrentUser();
			String loginName = user.getLoginName();

			HttpFactory.getInstance().queryPayHistory(loginName,
					new HttpFactory.HttpHandler() {

						@Override
						public void onComplete(String result) {
							// Known status strings are checked before parsing, so they never reach
							// the JSON parser.
							if (result != null) {
								if (result.equals("QUERY_PAY_FAILED")) {
									handler.sendEmptyMessage(1);
								} else if (result.equals("LOGIN_EXPIRED")) {
									handler.sendEmptyMessage(4);
								} else if (result.equals("NO_DATA")) {
									handler.sendEmptyMessage(3);

								} else if (result.length() > 0) {

									try {
										// The reply must be a JSON array of objects, each carrying
										// ORDER_ID, UPDATE_TIME, MONEY and PAY_TYPE; a missing key
										// throws JSONException and the whole result is shown as no
										// records.
										JSONArray jsonArray = new JSONArray(
												result);
										int count = jsonArray.length();
										// mList is replaced before message 0 is sent, so the
										// handler reads the complete list.
										mList = new ArrayList<PayItem>();

										for (int i = 0; i < count; i++) {
											PayItem item = new PayItem();
											JSONObject obj = jsonArray
													.getJSONObject(i);
											item.setOrderId(obj
													.getString("ORDER_ID"));
											item.setOrderTime(obj
													.getString("UPDATE_TIME"));

											item.setMoney(obj
													.getString("MONEY"));
											item.setPayType(obj
													.getString("PAY_TYPE"));

											mList.add(item);
										}
										handler.sendEmptyMessage(0);
									} catch (JSONException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(3);
									}

								} else {
									handler.sendEmptyMessage(2);
								}

							} else {
								// A null reply is treated like NO_DATA.
								handler.sendEmptyMessage(3);
							}

						}

						@Override
						public void onHttpError(String err) {
							// A transport error shows the same text as QUERY_PAY_FAILED.
							handler.sendEmptyMessage(1);
						}
					});
		}
	}

}
