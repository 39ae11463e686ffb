/*
 * Screen that sells either VIP service or book currency for the CartItem passed in its Intent,
 * pays through PayConnect, then credits the account on the server. Pressing submit checks login
 * and asks the server for its status. Only a ready reply leads to recording the order locally and
 * opening the payment view. After a successful payment, the order's stored points and VIP flag are
 * looked up by order id, and updatePoints sends them to the server, offering retries on failure.
 * Callbacks reach the UI through the handler or runOnUiThread.
 */
package com.brarirel.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirel.login.LoginConst;
import com.brarirel.login.UserEntity;
import com.brarirel.pdf.reader.Utils;
import com.brarirel.pdf.reader.XmlParser;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.R;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PayActivity extends Activity {
	private EditText amountView;
	private ProgressDialog progressDialog;
	/**
	 * Set in sendOrders to the current time in milliseconds as a decimal string; the same id keys
	 * the locally stored order info.
	 */
	String orderId = "";
	/**
	 * Device id from PayConnect, not the login name; it is passed to pay() as the payer id.
	 */
	String userId = "";
	String goodsName = "书币";
	/**
	 * Parsed from the amount field when an order is sent; an empty field gives 0.
	 */
	float price = 0.0f;
	String time = "";
	String goodsDesc = "";
	String notifyUrl = "";
	private CartItem buyItem;

	// 0: hide progress, 100: server ready, 1: login expired, 2: server unreachable
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressDialog.dismiss();
			} else if (msg.what == 100) {
				sendOrders();
			} else if (msg.what == 1) {
				LoginConst.logout();
				showDialogAndClose("错误", "登录已过期,请重新登录!");
			} else if (msg.what == 2) {
				showDialog("错误:", "连接服务器失败,请稍后再试!");
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_main);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		if (intent != null) {
			buyItem = (CartItem) intent.getSerializableExtra(PayConst.ORDER_INFO);
		}
		
		// The VIP flag picks both the title and the goods name sent to the payment view; goodsDesc
		// copies that name below.
		if (buyItem.isCart_vip()) {
			setTitle("购买VIP服务");
			goodsName = "VIP服务";
		} else {
			setTitle("购买书币");
			goodsName = "书币";
		}

		TextView goodsNameView = (TextView) findViewById(R.id.goodsName);
		goodsNameView.setText(this.goodsName);

		amountView = (EditText) findViewById(R.id.amount);
		amountView.setText(String.valueOf(buyItem.getCart_money()));
		
		TextView timeView = (TextView) findViewById(R.id.time);
		// The order time is fixed when the screen opens, not when payment starts.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date curDate = new Date();
		time = formatter.format(curDate);
		timeView.setText(this.time);

		TextView detailsView = (TextView) findViewById(R.id.details);
		goodsDesc = goodsName;
		detailsView.setText(goodsDesc);

		userId = PayConnect.getInstance(PayActivity.this).getDeviceId(this);

        Button submitButton = (Button) findViewById(R.id.submitBtn);
        submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logged-out users only see a notice; otherwise the server status check decides
				// whether the order is sent.
				if (!LoginConst.isLogin()) {
					showLoginAlert();
				} else {
					requestServerStatus();
				}
			}
		});

	}

	/**
	 * Records the order locally and opens the payment view.
	 */
	private void sendOrders() {

		try {
			// Each send makes a new id, so pressing submit again starts a separate order.
			orderId = "" + System.currentTimeMillis();
			String amount = amountView.getText().toString();

			// Example: "30" gives 30.0f and "" gives 0f; text that is not a number throws
			// NumberFormatException, caught below, so no order is stored and the payment view is
			// not opened.
			if (!"".equals(amount)) {
				price = Float.valueOf(amount);
			} else {
				price = 0f;
			}

			// Stored before paying so that onPayFinish can recover the points and VIP flag from
			// the order id alone.
			Utils.writeOrderInfo(orderId, buyItem.isCart_vip(), buyItem.getCart_total_points(), this);
			
			PayConnect.getInstance(PayActivity.this).pay(PayActivity.this,
					orderId, userId, price, goodsName, goodsDesc, notifyUrl,
					new MyPayResultListener());

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void requestServerStatus() {
		// The callbacks only post messages to the handler, which then acts on the UI thread.
		HttpFactory.getInstance().requestServerStatus(
				new HttpFactory.HttpHandler() {

					public void onComplete(String result) {
						// Any reply other than these two strings is ignored, leaving the screen
						// unchanged.
						if (result.equals("SERVER_OK")) {
							handler.sendEmptyMessage(100);
						} else if (result.equals("LOGIN_EXPIRED")) {
							handler.sendEmptyMessage(1);
						}

					}

					public void onHttpError(String err) {
						handler.sendEmptyMessage(2);
					}

				});
	}
	
	private void showLoginAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setCancelable(true)
        		.setMessage("您没有登录,请先登录")
               .setPositiveButton("确定",
                       new DialogInterface.OnClickListener() {
                           public void onClick(
                                   DialogInterface dialog,
                                   int id
                                   ) {
                        	   dialog.dismiss();
                           }
                       });
        AlertDialog dlg = builder.create();
        dlg.show();
	}

	private class MyPayResultListener implements PayResultListener {

		@Override
		public void onPayFinish(final Context payViewContext, final String orderId,
				int resultCode, String resultString, final int payType, final float amount,
				String goodsName) {
			// A result code of 0 is success: the payment view is closed and the order confirmed
			// with PayConnect before the account is credited.
			if (resultCode == 0) {
				PayConnect.getInstance(PayActivity.this).closePayView(
						payViewContext);
				PayConnect.getInstance(PayActivity.this)
						.confirm(orderId, payType);
				
				// Moved to the UI thread because updatePoints shows a progress dialog and later
				// alerts.
				runOnUiThread(new Runnable() {
					public void run() {
						int _points = Utils.getOrderPoints(orderId, PayActivity.this);
						// The amount is truncated to int, so 9.9 becomes 9.
						updatePoints(_points, orderId, String.valueOf(payType), (int)amount);
					}
				});

			} else {
				Toast.makeText(getApplicationContext(), resultString,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Releases PayConnect before the activity's own teardown.
		PayConnect.getInstance(this).close();

		super.onDestroy();
	}
	
	private void updatePoints(final int points, final String orderId, final String order_type, final int money) {
		
		// Indeterminate and not cancelable, so the user waits for the server; message 0 to the
		// handler dismisses it.
		progressDialog = ProgressDialog.show(PayActivity.this, "账户充值",
				"正在更新您的账户,请耐心等待...", true, false);
		final String loginName = LoginConst.getCurrentUser().getLoginName();
		HttpFactory.getInstance().addPointsNew(loginName,
				points, money, orderId, order_type, new HttpFactory.HttpHandler() {

					@Override
					public void onComplete(String _result) {
						
						final String result = _result;
						runOnUiThread(new Runnable() {
							public void run() {
								if (result.equals("ADD_POINTS_FAILED")) {
									handler.sendEmptyMessage(0);
									AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
									builder.setTitle("失败").
										setNegativeButton("取消", null).
										setCancelable(false)
										.setMessage("发生错误:未能更新账户,请重试!")
										.setPositiveButton("重试",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id
															) {
														// Retry repeats the request with the same order id,
														// points, type and money, and shows a new progress
														// dialog.
														updatePoints(points, orderId, order_type, money);
														dialog.dismiss();
													}
												});
									AlertDialog dlg = builder.create();
									dlg.show();
								} else if (result.equals("UPDATE_POINTS_SUCCESS")) {
									handler.sendEmptyMessage(0);

									final UserEntity u = LoginConst.getCurrentUser();
									// The ads flag is cleared after every successful top-up; VIP
									// is set only when the stored order was a VIP purchase.
									u.setAds(0);
									boolean isVip = Utils.orderIsVip(orderId, PayActivity.this);
									if (isVip) {
										u.setVip(1);
										showDialogAndClose("充值成功", "您的账户已升级为VIP账户!");
									} else {
										showDialogAndClose("充值成功", points + "书币已到账"
												+ "\n请刷新您的账户余额");
									}
									try {
										// Saves the updated user as XML through LocalStorage; any
										// exception is ignored, so the success dialog already
										// shown still stands.
										LocalStorage.writeToken(XmlParser.GenerateXML(u));
									} catch (Exception e) {
										
									}
									
								}
							}
						});

					}

					@Override
					public void onHttpError(String err) {
						runOnUiThread(new Runnable() {
							public void run() {
								// HTTP errors get the same retry dialog as a failed server reply.
								handler.sendEmptyMessage(0);
								AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
								builder.setTitle("失败").
									setNegativeButton("取消", null).
									setCancelable(false)
									.setMessage("发生错误:未能更新账户,请重试!")
									.setPositiveButton("重试",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id
														) {
													updatePoints(points, orderId, order_type, money);
													dialog.dismiss();
												}
											});
								AlertDialog dlg = builder.create();
								dlg.show();
							}
						});
					}

				});

	}

	
	private void showDialogAndClose(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setCancelable(true)
        		.setMessage(message)
               .setPositiveButton("确定",
                       new DialogInterface.OnClickListener() {
                           public void onClick(
                                   DialogInterface dialog,
                                   int id
                                   ) {
                        	   // Closes the whole payment screen; used after success and after
                        	   // login expiry.
                        	   PayActivity.this.finish();
                        	   dialog.dismiss();
                           }
                       });
        AlertDialog dlg = builder.create();
        dlg.show();
	}
	
	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setCancelable(true)
        		.setMessage(message)
               .setPositiveButton("确定",
                       new DialogInterface.OnClickListener() {
                           public void onClick(
                                   DialogInterface dialog,
                                   int id
                                   ) {
                        	   dialog.dismiss();
                           }
                       });
        AlertDialog dlg = builder.create();
        dlg.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // The Up button ends the activity, like Back.
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}

}
