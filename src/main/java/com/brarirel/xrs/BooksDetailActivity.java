/*
 * Shows the books of one book set in a grid and decides whether they may be downloaded freely or
 * must be paid for with points. onCreate reads the set id from the launching intent and treats the
 * set as owned if it is free, the user is VIP, the id is in the user's comma-separated owned list,
 * or the intent allows download; ownership sets allowDownload and hides the purchase area.
 * Download requests arrive as broadcasts, registered in onCreate and unregistered in onDestroy.
 * The receiver either downloads at once or goes through showBuyDialog, which checks set ownership
 * locally or on the server and falls back to buying the single book for 5 points. Network
 * callbacks hop to the UI thread, dismiss the progress dialog through handler, and keep
 * current_points and the points menu title in step.
 */
package com.brarirel.xrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarirel.database.BookSet;
import com.brarirel.database.DatabaseHandler;
import com.brarirel.login.AccountActivity;
import com.brarirel.login.LoginActivity;
import com.brarirel.login.LoginConst;
import com.brarirel.pdf.reader.Utils;
import com.brarirel.pdf.reader.XmlParser;
import com.brarirel.xrs.service.services.BookDownloader;
import com.brarirel.xrs.service.utils.NetworkUtils;

import java.util.List;

@SuppressLint("HandlerLeak") public class BooksDetailActivity extends Activity {

	/**
	 * Read from the "BOOKSETID" extra (0 if absent) and compared as text against comma-separated
	 * owned-set lists.
	 */
	private int					bookSetId;
	private String				bookSetName;
	private GridView			bookGrid;
	private Context				mContext;
	private BaseBroadcastReceiver		receiver;

	/**
	 * Actions handled by the receiver; PARAMETER_PDF carries the book as XML for ACTION_DOWNLOAD
	 * and a download URL for ACTION_DOWNLOAD_BEGIN.
	 */
	public static final String	ACTION_DOWNLOAD			= "downloadPdf";
	public static final String	ACTION_DOWNLOAD_BEGIN	= "downloadStart";
	public static final String	PARAMETER_PDF			= "pdfParam";
	public static final String	DOWNLOAD_QUEUE_FULL		= "DOWNLOAD_QUEUE_FULL";

	private List<PdfBook>		mList;
	private ResourceAdapter		adapter;
	/**
	 * Guards the scan-and-mark in setDownloadStatus.
	 */
	private Object				lock						= new Object();
	/**
	 * Set true only by changeUIToBuyed; once true the receiver downloads without any per-book
	 * purchase check.
	 */
	private boolean				allowDownload;
	private TextView			buyinformation;
	private LinearLayout		container;
	private Button				buyAll;

	/**
	 * Assigned by buy and buyBookSet just before their request; handler dismisses it whenever any
	 * message arrives, so every network callback sends one empty message.
	 */
	private ProgressDialog		progressDialog;
	private Handler				handler						= new Handler() {
																@Override public void handleMessage(Message msg) {
																	progressDialog.dismiss();
																}
															};

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books);
		mContext = this;
		initReceiver();
		bookGrid = (GridView) findViewById(R.id.gridView1);
		container = (LinearLayout) findViewById(R.id.container);
		buyinformation = (TextView) findViewById(R.id.buyinformation);
		buyAll = (Button) findViewById(R.id.button_buyAll);
		buyAll.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// Price of the whole set is 5 points per book discounted by getOffMoney, e.g. 10
				// books gives 50, then 35.
				int points = getOffMoney(mList.size() * 5);
				buyBookSet(bookSetId, points);
			}
		});
		Intent mIntent = getIntent();
		if (mIntent != null) {
			bookSetId = mIntent.getIntExtra("BOOKSETID", 0);
			bookSetName = mIntent.getStringExtra("BOOKSETNAME");
			setTitle(bookSetName);
			boolean buyed = false;
			// Ownership checks run in order: free set, then VIP, then the user's owned-set list,
			// then the ALLOWDOWNLOAD extra as the last fallback.
			boolean isFreeBookSet = isFreeBookSet(bookSetId);
			if (isFreeBookSet) {
				buyed = true;
			} else {
				if (LoginConst.isVIP()) {
					buyed = true;
				} else {
					if (!buyed) {
						if (LoginConst.isLogin()) {
							String idList = LoginConst.getCurrentUser().getBuyedBookSetList();
							if (idList != null) {
								// Ids are matched as whole strings, so set 12 is not treated as
								// owned when the list holds only 123.
								String[] arrList = idList.split(",");
								String idText = String.valueOf(bookSetId);
								for (int i = 0; i < arrList.length; i++) {
									if (arrList[i].equals(idText)) {
										buyed = true;
										break;
									}
								}
							}
						} else {
							buyed = false;
						}
					}
					if (buyed == false) {
						buyed = mIntent.getBooleanExtra("ALLOWDOWNLOAD", false);
					}
				}
			}
			// The list is loaded and bound before changeUIToBuyed, so the grid shows even when the
			// purchase area is hidden.
			mList = DatabaseHandler.getInstance().getBooksByBookSetId(bookSetId);
			adapter = new ResourceAdapter(this, mList);
			bookGrid.setAdapter(adapter);
			if (buyed) {
				changeUIToBuyed();// 用户已经购买或者有权限阅读该图书，不显示购买和订阅按钮
			}
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Worked example for 3 books: needPoints 15, actualPoints (int) 10.5 = 10, savePoints 5.
		int needPoints = mList.size() * 5;
		int actualPoints = getOffMoney(needPoints);
		int savePoints = needPoints - actualPoints;
		buyinformation.setText("共" + mList.size() + "册。\n" + "单独下载每册需消耗5书币。\n" + "一次性解锁全部" + mList.size() + "册需消耗" + actualPoints + "书币，比单独下载" + mList.size()
				+ "册节省" + savePoints + "书币。");
	}

	/**
	 * Linear scan of the free sets stored in the database; a null list counts as not free.
	 */
	private boolean isFreeBookSet(int bookSetId) {
		boolean result = false;
		List<BookSet> mlist = DatabaseHandler.getInstance().getFreeBookSet();
		if (mlist != null) {
			for (BookSet bookSet : mlist) {
				if (bookSet.getBooksetId() == bookSetId) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar up arrow, enabled in onCreate, just closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Same dialog as showMessage but takes an already formatted string instead of a resource id.
	 */
	private void showMessageEX(int titleId, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dlg;
		builder.setTitle(titleId).setCancelable(true).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg = builder.create();
		dlg.show();
	}

	private void showMessage(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dlg;
		builder.setTitle(titleId).setCancelable(true).setMessage(messageId).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg = builder.create();
		dlg.show();
	}

	/**
	 * Shows the no-network dialog as a side effect and returns false when offline.
	 */
	private boolean checkNetworkConnection(Context context) {
		boolean result = false;
		boolean networkIsOk = Utils.isNetworksActive(context);
		if (networkIsOk == false) {
			showMessage(R.string.common_dlg_title, R.string.no_networks);
		} else {
			result = true;
		}
		return result;
	}

	private class BaseBroadcastReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			// Broadcasts without an action are ignored.
			if (null == intent || null == intent.getAction()) {
				return;
			}
			if (intent.getAction().equals(ACTION_DOWNLOAD)) {
				String xmlObj = intent.getStringExtra(PARAMETER_PDF);
				if (xmlObj != null) {
					PdfBook book;
					try {
						// A payload that fails to parse as a book is dropped silently.
						book = (PdfBook) XmlParser.fromXML(xmlObj);
					} catch (Exception e) {
						return;
					}
					if (checkNetworkConnection(mContext)) {
						boolean buyedBook = Utils.bookIsBuyed(book.getBookId(), BooksDetailActivity.this);
						// Either a set-wide unlock or a per-book purchase record is enough to
						// download; otherwise the purchase path starts.
						if (!(allowDownload) && !(buyedBook)) {
							showBuyDialog(book);
						} else {
							Utils.downloadFile(book, mContext);
							// Marks the grid item after the download is handed off so the adapter
							// can show its downloading state.
							setDownloadStatus(book.getBookId());
						}
					}
				}
			} else if (intent.getAction().equals(DOWNLOAD_QUEUE_FULL)) {
				String msg = mContext.getString(R.string.download_busy);
				// The busy message is a format string filled with the downloader's task limit.
				msg = String.format(msg, BookDownloader.MAX_TASKS);
				showMessageEX(R.string.common_dlg_title, msg);
			} else if (intent.getAction().equals(ACTION_DOWNLOAD_BEGIN)) {
				String pdfUrl = intent.getStringExtra(PARAMETER_PDF);
				// Only the file name part of the URL is shown in the toast.
				pdfUrl = NetworkUtils.getFileNameFromUrl(pdfUrl);
				String msg = mContext.getString(R.string.download_begin);
				msg = String.format(msg, pdfUrl);
				Utils.showToast(mContext, msg);
			}
		}
	}

	/**
	 * Marks the first book whose id matches and refreshes the grid; an id not in mList changes
	 * nothing.
	 */
	private void setDownloadStatus(String bookId) {
		synchronized (lock) {
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).getBookId().equals(bookId)) {
					mList.get(i).setDownloading(true);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * result is a comma-separated list of owned set ids; if it holds this set the whole set is
	 * unlocked and the book downloads, otherwise the single book is bought for 5 points.
	 */
	private void parseData(String result, PdfBook book) {
		boolean buyed = false;
		String[] idList = result.split(",");
		if ((idList != null) && (idList.length > 0)) {
			for (int i = 0; i < idList.length; i++) {
				Log.i("xrs_pad", String.valueOf(bookSetId));
				if (idList[i].equals(String.valueOf(bookSetId))) {
					buyed = true;
					break;
				}
			}
		}
		if (buyed) {
			changeUIToBuyed();
			Utils.downloadFile(book, mContext);
			setDownloadStatus(book.getBookId());
		} else {
			buy(book, 5);
		}
	}

	/**
	 * VIP status is re-checked on every resume; the menu first shows the cached balance, then
	 * queryPoints refreshes it from the server.
	 */
	@Override public void onResume() {
		super.onResume();
		boolean isVIP = LoginConst.isVIP();
		if (isVIP) {
			changeUIToBuyed();
		}
		setMenuVisible();
		queryPoints();
	}

	private void showBuyDialog(final PdfBook book) {
		boolean login = LoginConst.isLogin();
		if (login) {
			// A cached owned list is used directly; only when it is null is the server asked, and
			// any failure there falls back to buying the single book.
			if ((LoginConst.getCurrentUser().getBuyedBookSetList() != null)) {
				parseData(LoginConst.getCurrentUser().getBuyedBookSetList(), book);
			} else {
				String loginName = LoginConst.getCurrentUser().getLoginName();
				HttpFactory.getInstance().queryMyBooks(loginName, new HttpFactory.HttpHandler() {

					@Override public void onComplete(String result) {
						if (result.equals("QUERY_BOOKS_FAILED")) {
							buy(book, 5);
						} else {
							parseData(result, book);
						}
					}

					@Override public void onHttpError(String err) {
						buy(book, 5);
					}
				});
			}
		} else {
			// Code 0 makes the dialog's OK button open LoginActivity.
			showDialog("您没有登录,请先登录", 0);
		}
	}

	private void showMoneyDialog(String message, final int code) {
		// Posted to the UI thread so it can be called from network callbacks; its only button
		// opens AccountActivity to get more points.
		runOnUiThread(new Runnable() {

			@Override public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BooksDetailActivity.this);
				AlertDialog dlg;
				builder.setTitle("提示").setCancelable(true).setMessage(message).setNegativeButton("获取书币", new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(BooksDetailActivity.this, AccountActivity.class));
					}
				});
				dlg = builder.create();
				dlg.show();
			}
		});
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Clearing the field after unregistering keeps a second onDestroy from unregistering
		// twice.
		if (receiver != null) {
			// 注销广播接收者
			mContext.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private int getOffMoney(int sourceMoney) {
		// Keeps 70% and truncates toward zero, e.g. 25 becomes 17.5, then 17.
		return (int) (sourceMoney * 0.7);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_detail_page_menu, menu);
		return true;
	}

	private MenuItem	pointsMenuItem;

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// pointsMenuItem stays null until the menu is prepared; until then setMenuTitle only
		// updates current_points.
		pointsMenuItem = menu.findItem(R.id.menu_points);
		setMenuVisible();
		return true;
	}

	private void setMenuVisible() {
		// VIP users get no points item; others see the cached balance.
		if (LoginConst.isVIP()) {
			if (pointsMenuItem != null) {
				pointsMenuItem.setVisible(false);
			}
		} else {
			setMenuTitle(current_points);
		}
	}

	/**
	 * Cached balance; -1 means the last query failed, and purchases then skip the local deduction.
	 */
	private int	current_points	= 0;

	private void queryPoints() {
		// Only queried for a logged-in user; both failure strings and HTTP errors map to -1.
		if (LoginConst.isLogin()) {
			String loginName = LoginConst.getCurrentUser().getLoginName();
			HttpFactory.getInstance().queryPoints(loginName, new HttpFactory.HttpHandler() {

				@Override public void onComplete(String response) {
					final String result = response;
					runOnUiThread(new Runnable() {

						@Override public void run() {
							if (result.equals("QUERY_POINTS_FAILED")) {
								setMenuTitle(-1);
							} else if (result.equals("LOGIN_EXPIRED")) {
								setMenuTitle(-1);
							} else {
								// Any other response must be a decimal integer, since
								// Integer.parseInt throws on anything else.
								setMenuTitle(Integer.parseInt(result));
							}
						}
					});
				}

				@Override public void onHttpError(String err) {
					runOnUiThread(new Runnable() {

						@Override public void run() {
							setMenuTitle(-1);
						}
					});
				}
			});
		}
	}

	/**
	 * Also stores points as the cached balance, so -1 is cached too.
	 */
	private void setMenuTitle(int points) {
		if (pointsMenuItem != null) {
			if (points == -1) {
				pointsMenuItem.setTitle("书币余额:查询失败");
			} else {
				pointsMenuItem.setTitle("书币余额:" + points);
			}
			
		}
		current_points=points;
	}

	/**
	 * Unlocks every book of the set for this screen and hides the purchase area.
	 */
	private void changeUIToBuyed() {
		allowDownload = true;
		container.setVisibility(View.GONE);
	}

	private void buyBookSet(final int bookSetId, final int requirePoints) {
		boolean login = LoginConst.isLogin();
		if (!login) {
			showDialog("错误:您没有登录,请先登录", 0);
		} else {
			// The progress dialog is cancelable, yet the request still completes and its callback
			// still runs.
			progressDialog = ProgressDialog.show(this, "请稍候", "正在提交请求,请稍候", true, true);
			String loginName = LoginConst.getCurrentUser().getLoginName();
			// The amount charged is computed here from mList, e.g. 4 books give 20, then 14.
			final int money = getOffMoney(mList.size() * 5);
			HttpFactory.getInstance().buyBookSet(loginName, bookSetId, money, new HttpFactory.HttpHandler() {

				@Override public void onComplete(String response) {
					final String result = response;
					runOnUiThread(new Runnable() {

						@Override public void run() {
							handler.sendEmptyMessage(0);
							if (result.equals("BUY_BOOK_FAILED")) {
								showDialog("错误:网络请求失败", 3);
							} else if (result.equals("POINTS_NOT_ENOUGH")) {
								showMoneyDialog("您账户的书币不足", 0);
							} else if (result.equals("BUY_BOOK_SUCCESS")) {
								// The set id is added to the login state so later checks in this
								// session see the set as owned.
								LoginConst.updateBuyBookIds(bookSetId);
								changeUIToBuyed();
								if (current_points != -1) {
									// Deducts locally rather than re-querying; e.g. a balance of
									// 50 minus 14 shows 36.
									current_points = current_points - money;
									setMenuTitle(current_points);
								}
								showDialog("全部解锁成功!\n" + "您现在可以下载图书了。", 3);
							}
						}
					});
				}

				@Override public void onHttpError(String err) {
					runOnUiThread(new Runnable() {

						@Override public void run() {
							handler.sendEmptyMessage(0);
							showDialog("请求失败:网络连接错误", 3);
						}
					});
				}
			});
		}
	}

	private void buy(final PdfBook book, final int requirePoints) {
		boolean login = LoginConst.isLogin();
		if (!login) {
			showDialog("您没有登录,请先登录!", 0);
		} else {
			progressDialog = ProgressDialog.show(this, "请稍候", "正在提交请求,请稍候", true, true);
			String loginName = LoginConst.getCurrentUser().getLoginName();
			String bookId = book.getBookId();
			// Always charges 5 points for one book.
			HttpFactory.getInstance().buy(loginName, bookId, 5, new HttpFactory.HttpHandler() {

				@Override public void onComplete(String response) {
					final String result = response;
					runOnUiThread(new Runnable() {

						@Override public void run() {
							handler.sendEmptyMessage(0);
							if (result.equals("BUY_BOOK_FAILED")) {
								showDialog("错误:网络请求失败", 3);
							} else if (result.equals("POINTS_NOT_ENOUGH")) {
								showMoneyDialog("您账户的书币不足", 0);
							} else if (result.equals("BUY_BOOK_SUCCESS")) {
								Utils.writeBuyedBook(book.getBookId(), BooksDetailActivity.this);
								if (current_points != -1) {
									current_points = current_points - 5;
									setMenuTitle(current_points);
								}
								Utils.downloadFile(book, mContext);
								setDownloadStatus(book.getBookId());
							}
						}
					});
				}

				@Override public void onHttpError(String err) {
					runOnUiThread(new Runnable() {

						@Override public void run() {
							handler.sendEmptyMessage(0);
							showDialog("请求失败:网络连接错误", 3);
						}
					});
				}
			});
		}
	}

	/**
	 * OK opens LoginActivity for codes 0 and -2, AccountActivity for 1, and only closes the dialog
	 * for any other code such as 3.
	 */
	private void showDialog(String message, final int code) {
		runOnUiThread(new Runnable() {

			@Override public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BooksDetailActivity.this);
				AlertDialog dlg;
				builder.setTitle("提示").setCancelable(true).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {
						if (code == 1) {
							startActivity(new Intent(BooksDetailActivity.this, AccountActivity.class));
						} else if (code == -2) {
							startActivity(new Intent(BooksDetailActivity.this, LoginActivity.class));
						} else if (code == 0) {
							startActivity(new Intent(BooksDetailActivity.this, LoginActivity.class));
						}
						dialog.dismiss();
					}
				});
				dlg = builder.create();
				dlg.show();
			}
		});
	}

	private void initReceiver() {
		// Registered on the activity context for all three actions before the layout is filled
		// with data.
		receiver = new BaseBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DOWNLOAD);
		filter.addAction(DOWNLOAD_QUEUE_FULL);
		filter.addAction(ACTION_DOWNLOAD_BEGIN);
		// 注册广播接收者
		mContext.registerReceiver(receiver, filter);
	}
}
