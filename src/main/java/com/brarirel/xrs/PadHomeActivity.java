/*
 * Hosts four fragments in a ViewPager that is kept in step with four action-bar tabs. Choosing a
 * tab moves the pager and records the index through BaseActivity. Swiping to a page selects the
 * matching tab and sets the sliding menu's touch mode. onCreate initialises PayConnect and the
 * database, then builds the pager, the action bar and the tabs, in that order. Last, it asks
 * HttpFactory for the newest message and shows it once in a dialog. The public helpers broadcast
 * bookshelf and file-list changes as "UPDATEGRID" or "fileDeleted" intents for receivers elsewhere
 * in the app.
 */
package com.brarirel.xrs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.brarirel.bookshelves.MyBookShelvesFragment;
import com.brarirel.database.DbFactory;
import com.brarirel.login.LoginConst;
import com.brarirel.pdf.reader.Utils;
import com.brarirel.xrs.service.activities.DownloadServicePanel;
import com.wanpu.pay.PayConnect;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PadHomeActivity extends BaseActivity implements ActionBar.TabListener {
	private ViewPager vp;
	private CustomPagerAdapter cAdapter;

	public PadHomeActivity() {
		super(R.string.app_name);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Any exception thrown while restoring saved state is swallowed, so the activity starts
		// with defaults instead of crashing.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayConnect.getInstance("YOUR_WANPU_APP_ID", "YOUR_WANPU_CHANNEL_ID", PadHomeActivity.this);
		DbFactory.initDatabase(this);
		vp = new ViewPager(this);
		// A limit of 4 with four pages keeps every fragment alive, so swiping never destroys and
		// rebuilds a page's views.
		vp.setOffscreenPageLimit(4);
		
		// FragmentPagerAdapter tags its fragments with the container's id. Hashing a fixed string
		// gives the same id every time the activity is recreated, so restored fragments are found
		// again.
		vp.setId("VP".hashCode());
		
		cAdapter = new CustomPagerAdapter(getSupportFragmentManager());
		vp.setAdapter(cAdapter);
		setContentView(vp);
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Selecting the tab calls onTabSelected, which sets the pager to the page it is
				// already on, so the two listeners do not loop.
				ActionBar actionBar = getActionBar();
				actionBar.setSelectedNavigationItem(position);
				
				// the sliding menu can be swiped open from anywhere only on the first page
				switch (position) {
				case 0:
					getSlidingMenu().setTouchModeAbove(1);
					break;
				default:
					getSlidingMenu().setTouchModeAbove(0);
					break;
				}
			}
		});
		
		vp.setCurrentItem(0);
		// The touch mode is set directly because setCurrentItem(0) on a pager that is already at 0
		// does not fire onPageSelected.
		getSlidingMenu().setTouchModeAbove(1);
		setUpActionBar();
		// This must follow setUpActionBar, because tabs need tab navigation mode. Adding the first
		// tab selects it, which calls onTabSelected with position 0.
		setUpTabs();
		this.setSlidingActionBarEnabled(false);
		checkNewMessage();
	}
	
	private void checkNewMessage() {
		HttpFactory.getInstance().queryMessage(new HttpFactory.HttpHandler() {
			@Override
			public void onHttpError(String err) {
			}

			@Override
			public void onComplete(String result) {
				// Only the first element of the array is considered. Malformed JSON or a missing
				// key is ignored silently, and no dialog appears.
				try {
					JSONArray jsonArray = new JSONArray(result);
					int count = jsonArray.length();
					if (count > 0) {
						JSONObject obj = jsonArray.getJSONObject(0);
						int message_Id = obj.getInt("message_id");
						String message_title = obj.getString("message_title");
						String message_body = obj.getString("message_body");
						int message_to_vip = obj.getInt("message_to_vip");
						
						// Messages marked 0 in message_to_vip are skipped for VIP users.
						if (message_to_vip == 0 && LoginConst.isVIP()) {
							return;
						}
						
						int oldMessageId = Utils.getOldMessageId(PadHomeActivity.this);
						// For example, with a stored id of 5, a server id of 6 shows the dialog,
						// while 5 does not. The stored id changes only when the user taps the
						// button.
						if (message_Id > oldMessageId) {
							showMessage(message_Id, message_title, message_body);
						}
					}
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void showMessage(final int message_id, String title, String message) {
		// The dialog cannot be cancelled, so the only way to close it is the positive button. That
		// button saves the message id, so the same message is not shown again.
		AlertDialog.Builder _builder = new AlertDialog.Builder(this).setTitle(title)
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.saveMessageInfo(message_id, PadHomeActivity.this);
						dialog.dismiss();
					}
				});
		AlertDialog _dlg = _builder.create();
		_dlg.show();
	}
 
	public void onDesroy() {
		super.onDestroy();
	}
	
	public void switchToBookList() {
		// The pager is moved only if it is not already on the book list page.
		if (vp.getCurrentItem() != 0) {
			vp.setCurrentItem(0);
		}
	}
	
	public void addFileToBookshelves(File mFile) {
		// Receivers of "UPDATEGRID" read ACTION_TYPE to choose an add, refresh or delete. The file
		// is passed by its absolute path under "FILEPATH".
		Intent msgIntent = new Intent("UPDATEGRID");
		msgIntent.putExtra(MyBookShelvesFragment.ACTION_TYPE, MyBookShelvesFragment.ACTION_ADD_FILE);
		msgIntent.putExtra("FILEPATH", mFile.getAbsolutePath());
		sendBroadcast(msgIntent);
	}
	
	// 刷新bookshelves
	public void refreshBookShelves() {
		Intent msgIntent = new Intent("UPDATEGRID");
		msgIntent.putExtra(MyBookShelvesFragment.ACTION_TYPE, MyBookShelvesFragment.ACTION_REFRESH);
		sendBroadcast(msgIntent);
	}
	
	public void removeFileFromList(File mFile) {
		// This uses a separate "fileDeleted" action with the key "deleteFileName", not the
		// bookshelf grid action.
		Intent msgIntent = new Intent("fileDeleted"); 
		msgIntent.putExtra("deleteFileName", mFile.getAbsolutePath());
		sendBroadcast(msgIntent);
	}
	
	public void removeFileFromBookshelves(File mFile) {
		Intent msgIntent = new Intent("UPDATEGRID");
		msgIntent.putExtra(MyBookShelvesFragment.ACTION_TYPE, MyBookShelvesFragment.ACTION_DELETE_FILE);
		msgIntent.putExtra("FILEPATH", mFile.getAbsolutePath());
		sendBroadcast(msgIntent);
	}
	
	private void setUpActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	private void setUpTabs() {
		final ActionBar actionBar = getActionBar();
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.vp_books)).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.act_my_bookshelf)).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.vp_downloaded)).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.vp_download_task)).setTabListener(this));
	}

	public void saveViewIndex(int pos) {
		super.setCurrentViewIndex(pos);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// A tab's position equals its page index, because setUpTabs adds the tabs in the same
		// order as the adapter's fragments.
		vp.setCurrentItem(tab.getPosition());
		saveViewIndex(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public class CustomPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Each fragment is created once, when the adapter is created, and getItem returns that
		 * same instance. This list's order must match the tab order.
		 */
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		public CustomPagerAdapter(FragmentManager fm) {
			super(fm);
			
			mFragments.add(new BooksListFragment());
			mFragments.add(new MyBookShelvesFragment());
			mFragments.add(new PdfListPad());
			mFragments.add(new DownloadServicePanel());
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}
	}
}
