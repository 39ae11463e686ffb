/*
 * Base class for the main screens. It sets the title the subclass gives, loads the category-list
 * and recent-files fragments into the sliding menu, and routes action-bar items. currentViewIndex
 * decides whether the search item appears.
 */
package com.brarirel.xrs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.brarirel.login.AccountActivity;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * 带侧滑菜单(分类和最近阅读)的主界面基类
 */
public class BaseActivity extends SlidingFragmentActivity {
	private int mTitleRes;
	private int currentViewIndex = 0;

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		setBehindContentView(R.layout.menu_frame);
		// After recreation, the fragment manager restores both fragments itself, so adding them
		// again would stack duplicates.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new CategoryListFragment())
					.replace(R.id.recent_frame, new PdfFilesFragment())
					.commit();
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void setCurrentViewIndex(int index) {
		currentViewIndex = index;
		// Invalidating makes the system call onPrepareOptionsMenu again, so the search item
		// updates at once.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Search is shown only while index 0 is current.
		menu.findItem(R.id.menu_search).setVisible(currentViewIndex == 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens or closes the sliding menu instead of going up.
			toggle();
			return true;
		case R.id.menu_search:
			showSearchDialog();
			return true;
		case R.id.menu_account:
			startActivity(new Intent(this, AccountActivity.class));
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showSearchDialog() {
		final EditText keywordEdit = new EditText(this);
		new AlertDialog.Builder(this).setTitle("搜索").setView(keywordEdit)
				.setNegativeButton("取消", null)
				.setPositiveButton("搜索", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BaseActivity.this, SearchActivity.class);
						// The keyword is passed untrimmed, and an empty entry still opens
						// SearchActivity.
						intent.putExtra("KEY_WORD", keywordEdit.getText().toString());
						startActivity(intent);
					}
				}).create().show();
	}
}
