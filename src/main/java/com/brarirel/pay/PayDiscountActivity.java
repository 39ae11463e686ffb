/*
 * Lets a signed-in user buy book currency: the screen shows an editable amount, and on submit the
 * code first asks the server whether it is reachable and the session is alive, then starts a
 * PayConnect payment, and after a successful payment asks the server to credit points to the
 * account. Network callbacks post message codes to the handler, which runs dialogs and the order
 * step on the thread that built the activity. The progress dialog opened in updatePoints is closed
 * only through handler message 0, so every outcome of that request must send it.
 */
package com.brarirel.pay;

import android.app.ActionBar;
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
import com.brarirel.pdf.reader.XmlParser;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.R;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PayDiscountActivity extends Activity {

	private EditText amountView;

	String orderId = "";
	String userId = "";
	String goodsName = "书币";
	float price = (float) 0.0;
	String time = "";
	String goodsDesc = "";
	String notifyUrl = "";// 设置通知地址

	private ProgressDialog progressDialog;

	/**
	 * Points credited for any payment of VIP_MONEY or more; updatePoints also compares the
	 * credited points against this value to decide the account has become VIP.
	 */
	private int VIP_POINTS = 1000000;

	private int VIP_MONEY = 100;

	/**
	 * Message codes: 0 closes the account-update progress dialog, 100 means the server is ready so
	 * the order can be sent, 1 means the session has expired, and 2 means the status request
	 * failed.
	 */
	private Handler handler = new Handler() {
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

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("购买书币");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_main);
		int payMoney = 5;
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Intent intent = this.getIntent();
		if (intent != null) {
			// Prefills the amount field, with 5 when the extra is missing; the user can still edit
			// it before paying.
			payMoney = intent.getIntExtra("orderInfo", 5);
		}
		TextView goodsNameView = (TextView) findViewById(R.id.goodsName);
		goodsNameView.setText(goodsName);

		amountView = (EditText) findViewById(R.id.amount);
		amountView.setText(String.valueOf(payMoney));

		TextView timeView = (TextView) findViewById(R.id.time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currDate = new Date();
		// The formatted time is both stored in the field and shown on screen.
		time = sdf.format(currDate);
		timeView.setText(time);

		TextView detailsView = (TextView) findViewById(R.id.details);
		goodsDesc = goodsName;
		detailsView.setText(goodsDesc);

		// The payment library's device id serves as the payer id passed with each order.
		userId = PayConnect.getInstance(this).getDeviceId(this);

		Button submitBtn = (Button) findViewById(R.id.submitBtn);

		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Logged-out users only get a notice; logged-in users go through the server check
				// before any payment starts.
				if (!LoginConst.isLogin()) {
					showLoginAlert();
				} else {
					requestServerStatus();

				}

			}

		});

	}

	private void sendOrders() {

		try {
			// The order id is the current time in milliseconds, written as decimal digits.
			orderId = new StringBuilder(String.valueOf(System
					.currentTimeMillis())).toString();

			String s = amountView.getText().toString();

			// A blank field sends a price of 0; text that is not a number throws
			// NumberFormatException, which is caught below, so no payment starts.
			if ((s != null) && (!"".equals(s))) {
				price = Float.valueOf(s);
			} else {
				price = (float) 0.0;
			}
			PayConnect.getInstance(this).pay(this, orderId, userId, price,
					goodsName, goodsDesc, notifyUrl,
					new MyPayResultListener());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	/** 回调接口附带有通知信息：结果状态、支付类型、交易流水号、订单号、订单金额、详细说明信息、商品名称 **/
	private class MyPayResultListener implements PayResultListener {
		public void onPayFinish(Context payViewContext, String orderId,
				int resultCode, String resultString, int payType,
				float amount, String goodsName) {
			// resultCode 0 means success; points are the paid amount times 1000, truncated to int,
			// e.g. 5.0 gives 5000 and 12.5 gives 12500.
			if (resultCode == 0) {
				float f = amount * 1000;
				final int awardpoints = (int) f;
				final float _amount = amount;
				final String _orderId = orderId;
				final Context _payViewContext = payViewContext;
				final int _payType = payType;
				// The payment view is closed and the order confirmed with the library before the
				// server is asked to credit points.
				PayConnect.getInstance(PayDiscountActivity.this).closePayView(
						payViewContext);
				// 确认支付成功
				PayConnect.getInstance(PayDiscountActivity.this).confirm(
						orderId, payType);

				// updatePoints opens dialogs, so it is moved from the payment callback onto the UI
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Only the whole-yuan part decides VIP: 100.0 or more credits VIP_POINTS
						// instead of amount*1000, while 99.5 truncates to 99 and credits 99500
						// points.
						if ((int) _amount >= VIP_MONEY) {
							updatePoints(VIP_POINTS, _orderId,
									String.valueOf(_payType), (int) _amount);
						} else {
							updatePoints(awardpoints, _orderId,
									String.valueOf(_payType), (int) _amount);
						}

					}
				});

			} else {// 支付失败
				// Any nonzero code shows the library's message text and credits nothing.
				Toast.makeText(PayDiscountActivity.this.getApplicationContext(),
						resultString, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void requestServerStatus() {
		HttpFactory.getInstance().requestServerStatus(
				new HttpFactory.HttpHandler() {

					@Override
					public void onComplete(String result) {
						// Only these two replies are acted on; any other reply sends no message,
						// so the tap has no visible effect.
						if (result.equals("SERVER_OK")) {
							handler.sendEmptyMessage(100);
						} else if (result.equals("LOGIN_EXPIRED")) {
							handler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onHttpError(String err) {
						handler.sendEmptyMessage(2);
					}

				});
	}

	private void showLoginAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示").setCancelable(true)
				.setMessage("您没有登录,请先登录")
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
	 * Releases the payment library's resources before the activity is torn down.
	 */
	protected void onDestroy() {
		// 释放本地资源
		PayConnect.getInstance(this).close();
		super.onDestroy();
	}

	private void updatePoints(final int points, final String orderId,
			final String order_type, final int money) {
		// The dialog is indeterminate and not cancelable, so the user waits until message 0 closes
		// it.
		progressDialog = ProgressDialog.show(this, "账户充值", "正在更新您的账户,请耐心等待...",
				true, false);
		UserEntity u = LoginConst.getCurrentUser();
		String loginName = u.getLoginName();

		HttpFactory.getInstance().addPointsEx(loginName, points, money,
				orderId, order_type, new HttpFactory.HttpHandler() {
					@Override
					public void onComplete(final String _result) {
						final String result = _result;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// On failure, the retry button calls updatePoints again with the
								// same points, order id, pay type and money, which opens a new
								// progress dialog.
								if (result.equals("ADD_POINTS_FAILED")) {
									handler.sendEmptyMessage(0);
									AlertDialog.Builder builder = new AlertDialog.Builder(
											PayDiscountActivity.this);
									builder.setTitle("失败")
											.setNegativeButton("取消", null)
											.setCancelable(false)
											.setMessage("发生错误:书币未能到账,请重试!")
											.setPositiveButton(
													"重试",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															updatePoints(points,
																	orderId,
																	order_type,
																	money);
															dialog.dismiss();

														}
													});

									AlertDialog dlg = builder.create();
									dlg.show();

								} else if (result
										.equals("UPDATE_POINTS_SUCCESS")) {
									handler.sendEmptyMessage(0);
									UserEntity u = LoginConst.getCurrentUser();
									// After a successful credit, the cached user gets ads set to
									// 0, and vip set to 1 when the VIP point amount was credited.
									u.setAds(0);
									if (points == VIP_POINTS) {
										u.setVip(1);
										showDialogAndClose("充值成功",
												"您的账户已升级为VIP账户!");
									} else {
										showDialogAndClose("充值成功",
												"您购买的" + points
														+ "书币已到账\n请刷新您的账户余额");
									}
									try {
										// The updated user is saved locally as XML; any exception
										// here is swallowed, so the success dialog still stands.
										LocalStorage.writeToken(XmlParser
												.GenerateXML(u));
									} catch (Exception e) {

									}
								}

							}
						});

					}

					@Override
					public void onHttpError(String err) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A network error is handled like ADD_POINTS_FAILED: the progress
								// dialog closes and a retry dialog offers the same request again.
								handler.sendEmptyMessage(0);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										PayDiscountActivity.this);
								builder.setTitle("失败")
										.setNegativeButton("取消", null)
										.setCancelable(false)
										.setMessage("发生错误:书币未能到账,请重试!")
										.setPositiveButton("重试",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														updatePoints(points,
																orderId,
																order_type,
																money);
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

	/**
	 * The OK button finishes the activity; cancelling the dialog with back leaves the activity
	 * open.
	 */
	private void showDialogAndClose(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setCancelable(true).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PayDiscountActivity.this.finish();
						dialog.dismiss();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setCancelable(true).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up arrow, enabled in onCreate, simply closes this screen.
		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
