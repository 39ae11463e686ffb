/*
 * Builds the personal-center screen. When LoginConst.isVIP() is true it shows a single vip_view
 * layout with a close button. Otherwise it shows a ViewPager of three fragments linked to three
 * action-bar tabs, and each side moves the other. A receiver registered in onCreate and
 * unregistered in onDestroy listens for ACTION_REFRESH, then updates the menu and asks each pager
 * fragment to reload. The menu is cached in onCreateOptionsMenu and its items are looked up in
 * onPrepareOptionsMenu, and setupMenu needs both before it can toggle item visibility by login
 * state and login type.
 */
package com.brarirel.login;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.brarirel.pay.PayHistoryFragment;
import com.brarirel.xrs.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 个人中心入口UI
 * 
 * 
 */
public class AccountActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Action that AccountInfoActivity broadcasts after logout; the receiver below matches it
	 * exactly.
	 */
	public static final String ACTION_REFRESH = "REFERSH";

	private BaseBroadcastReceiver _receiver;

	/**
	 * Stays null on the VIP path, and reloadData uses that to skip the page refresh.
	 */
	private CustomPagerAdapter pageAdapter;
	private ViewPager vp;
	/**
	 * Set on each onPrepareOptionsMenu; setupMenu returns early until the nickname item has been
	 * found.
	 */
	private MenuItem menuItemModfiPwd;

	private MenuItem menuItemName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("个人中心");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		initReceiver();

		// VIP path: no pager and no tabs are built, so vp and pageAdapter stay null.
		if (LoginConst.isVIP()) {
			setVIPUI();
		} else {

			vp = new ViewPager(AccountActivity.this);
			// A limit of 3 keeps up to three pages alive on each side, so with only three pages
			// every fragment stays attached.
			vp.setOffscreenPageLimit(3);
			// FragmentPagerAdapter tags its fragments with the container's id, so the pager needs
			// an id that is the same on every run for restored fragments to be matched again.
			vp.setId("VPS".hashCode());

			pageAdapter = new CustomPagerAdapter(getSupportFragmentManager());

			vp.setAdapter(pageAdapter);
			setContentView(vp);

			vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int state) {
				}

				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				// Swiping selects the matching tab, and selecting a tab moves the pager in
				// onTabSelected, so tabs and pages stay in step both ways.
				public void onPageSelected(int position) {
					ActionBar actionBar = getActionBar();
					actionBar.setSelectedNavigationItem(position);
					switch (position) {
					default:
						break;
					}
				}
			});

			vp.setCurrentItem(0);

			setUpActionBar();
			// Tabs are added in the same order as the adapter's fragments, so a tab's position
			// equals its page index.
			setUpTabs();
			// 强制为所有设备显示 Overflow 菜单（物理按键菜单）：
			getOverflowMenu();
		}

	}

	/**
	 * 强制显示 Overflow 菜单
	 */
	private void getOverflowMenu() {

		// Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false on this
		// config, so the action bar shows an overflow button even on devices with a hardware menu
		// key. If the field is absent or cannot be accessed, the exception is printed and the menu
		// keeps its default behaviour.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);

			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onCreate and again on every onResume while VIP, so the layout is inflated again
	 * each time.
	 */
	private void setVIPUI() {

		View layout = getLayoutInflater().inflate(R.layout.vip_view, null);

		Button btnQuit = (Button) layout.findViewById(R.id.button1);
		btnQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// If VIP status became true after the pager was built, onResume lands here, drops the tabs
		// and replaces the pager as the content view.
		this.getActionBar().removeAllTabs();

		setContentView(layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LoginConst.isVIP()) {
			setVIPUI();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_receiver != null) {
			unregisterReceiver(_receiver);
		}
	}

	private void setUpActionBar() {
		ActionBar actionBar = getActionBar();
		// Tab navigation mode must be set for the tabs added in setUpTabs to appear.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	private void setUpTabs() {
		final ActionBar actionBar = getActionBar();

		actionBar.addTab(actionBar.newTab().setText("我的账户")
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("充值记录")
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("我的图书")
				.setTabListener(this));

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		vp.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account_menu, menu);
		// Cached so that setupMenu can toggle groups when the refresh broadcast arrives, outside
		// the menu callbacks.
		mainMenu = menu;
		return true;
	}

	private Menu mainMenu;

	/**
	 * When a user is logged in, group1 is shown and group2 hidden, the nickname item shows the
	 * user's nickname, and change-password is visible only for login type 0. When no user is
	 * logged in the groups are reversed.
	 */
	private void setupMenu() {
		if (mainMenu == null) {
			return;
		}
		if (menuItemName == null) {
			return;
		}
		if (LoginConst.isLogin()) {
			mainMenu.setGroupVisible(R.id.group1, true);
			mainMenu.setGroupVisible(R.id.group2, false);
			menuItemName.setTitle(LoginConst.getCurrentUser().getNickName());
			if (LoginConst.getCurrentUser().getLoginType() == 0) {
				menuItemModfiPwd.setVisible(true);
			} else {
				menuItemModfiPwd.setVisible(false);
			}
		} else {
			mainMenu.setGroupVisible(R.id.group1, false);
			mainMenu.setGroupVisible(R.id.group2, true);
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Looked up on each preparation so the fields refer to the items of the menu about to be
		// shown.
		menuItemName = menu.findItem(R.id.menu_nickName);
		menuItemModfiPwd = menu.findItem(R.id.menu_modify_pwd);
		setupMenu();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		UserEntity user = LoginConst.getCurrentUser();

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_login:
			// 登录
			startActivity(new Intent(AccountActivity.this, LoginActivity.class));
			return true;
		case R.id.menu_register:
			// 注册
			startActivity(new Intent(AccountActivity.this,
					RegisterActivity.class));
			return true;
		case R.id.menu_help:
			// 帮助
			showHTML();
			return true;
		case R.id.menu_quit:
			// 退出
			finish();
			return true;
		case R.id.menu_modify_pwd:
			// 修改密码
			if (user == null) {
				return true;
			}
			if (user.getLoginType() != 0) {
				return true;
			}
			Intent newActivity = new Intent(AccountActivity.this,
					ModifyPwdActivity.class);
			startActivity(newActivity);
			return true;
		case R.id.menu_logout:
			// 注销
			if (user == null) {
				return true;
			}
			// For types 1 and 2 this opens the matching login screen instead of logging out here.
			// Only type 0 gets the confirm dialog, and any other type falls through to the default
			// handling.
			if (user.getLoginType() == 1) {
				// QQ登录,跳转到QQLoginActivity
				startActivity(new Intent(AccountActivity.this,
						QQLoginActivity.class));
				return true;
			} else if (user.getLoginType() == 2) {
				// 微博登录,跳转到WeiboLoginActivity
				startActivity(new Intent(AccountActivity.this,
						WeiboLoginActivity.class));
				return true;
			} else if (user.getLoginType() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("退出登录").setNegativeButton("取消", null)
						.setCancelable(true).setMessage("真的要注销您的登录吗?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								LoginConst.logout();
								dialog.dismiss();
								finish();
							}
						});

				AlertDialog dlg = builder.create();
				dlg.show();

				return true;
			}
			return super.onOptionsItemSelected(item);
		case R.id.menu_nickName:
			// 昵称
			if (user == null) {
				return true;
			}
			if (user.getLoginType() == 1) {
				// QQ登录,跳转到QQLoginActivity
				startActivity(new Intent(AccountActivity.this,
						QQLoginActivity.class));
				return true;
			} else if (user.getLoginType() == 2) {
				// 微博登录,跳转到WeiboLoginActivity
				startActivity(new Intent(AccountActivity.this,
						WeiboLoginActivity.class));
				return true;
			} else if (user.getLoginType() == 0) {
				// 非QQ非weibo登录, 显示account信息
				startActivity(new Intent(AccountActivity.this,
						AccountInfoActivity.class));
				return true;
			}
			// 其他登录类型: 关闭页面
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Holds the three pager fragments in tab order: index 0 points, 1 pay history, 2 books.
	 */
	public class CustomPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments;

		public CustomPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			mFragments = new ArrayList<Fragment>();
			// fragments are instantiated in advance and retrieved by the
			// Activity as needed
			mFragments.add(new MyPointsFragment());
			mFragments.add(new PayHistoryFragment());
			mFragments.add(new MyBooksFragment());
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		// after a restore the pager shows the fragments that the FragmentManager kept, not those made here
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns the fragment the FragmentManager already holds under this position's
			// tag, or calls getItem and adds that one. Storing the result back makes getItem, and
			// so reloadData, use the fragment actually on screen.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			mFragments.set(position, fragment);
			return fragment;
		}
	}

	private void showHTML() {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.html_layout,
				(ViewGroup) findViewById(R.id.dialog));

		WebView webview = (WebView) layout.findViewById(R.id.webView1);
		String _html = this.getResources().getString(R.string.no_login_tips);
		// The help HTML from no_login_tips is loaded as given, with no base URL.
		webview.loadDataWithBaseURL(null, _html, "text/html", "utf-8", null);

		AlertDialog.Builder _builder = new AlertDialog.Builder(this)
				.setTitle("使用帮助").setView(layout).setCancelable(true)
				.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog _dlg = _builder.create();
		_dlg.show();
	}

	private void reloadData() {
		// VIP 界面没有分页
		if (pageAdapter == null) {
			return;
		}
		// These casts depend on the adapter's order. Reordering the fragments in
		// CustomPagerAdapter would make them throw ClassCastException.
		MyPointsFragment _fragment1 = (MyPointsFragment) pageAdapter.getItem(0);
		_fragment1.query();

		PayHistoryFragment _fragment2 = (PayHistoryFragment) pageAdapter
				.getItem(1);
		_fragment2.refresh();

		MyBooksFragment _fragment3 = (MyBooksFragment) pageAdapter.getItem(2);
		_fragment3.bindList();

	}

	/**
	 * Registered before either UI branch, so the VIP screen also receives refresh broadcasts for
	 * its menu.
	 */
	private void initReceiver() {
		_receiver = new BaseBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH);
		registerReceiver(_receiver, filter);
	}

	private class BaseBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The menu is refreshed first, then the pages. On the VIP path reloadData returns at
			// once.
			if (intent.getAction().equals(ACTION_REFRESH)) {
				setupMenu();
				reloadData();
			}
		}
	}

}
