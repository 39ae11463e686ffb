/*
 * Shows the logged-in user's nickname and login name, with buttons to log out, bind QQ or Weibo,
 * or close. It finishes at once when no user is logged in.
 */
package com.brarirel.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarirel.xrs.R;

/**
 * 主页帐号信息
 * 
 * 
 */
public class AccountInfoActivity extends Activity {
	private Button buttonlogout;
	private Button buttonBoundQQ;
	private Button buttonBoundWeibo;
	private Button buttonExit;
	private TextView loginNameText;
	private TextView nickNameText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("登录信息");

		setContentView(R.layout.login_info);

		// Checked before any view or user lookup, so a start while logged out closes without
		// calling getCurrentUser.
		if (!LoginConst.isLogin()) {
			finish();
			return;
		}

		buttonlogout = (Button) findViewById(R.id.button__logout);
		buttonlogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginConst.logout();
				// Lets AccountActivity refresh its menu and pages after the logout.
				Intent _intent = new Intent(AccountActivity.ACTION_REFRESH);
				AccountInfoActivity.this.sendBroadcast(_intent);
				finish();
			}
		});

		buttonBoundQQ = (Button) findViewById(R.id.button_bound_qq);
		buttonBoundQQ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the QQ login screen and finishes this one, so going back skips this
				// screen.
				startActivity(new Intent(AccountInfoActivity.this,
						QQLoginActivity.class));
				finish();
			}
		});
		buttonBoundWeibo = (Button) findViewById(R.id.button_bound_weibo);
		buttonBoundWeibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AccountInfoActivity.this,
						WeiboLoginActivity.class));
				finish();

			}
		});
		buttonExit = (Button) findViewById(R.id.button_close);
		buttonExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nickNameText = (TextView) findViewById(R.id.textView_nickname);
		loginNameText = (TextView) findViewById(R.id.textView_loginname);

		// Depends on getCurrentUser being set, which the login check above requires.
		nickNameText
				.setText(LoginConst.getCurrentUser().getNickName());
		loginNameText
				.setText(LoginConst.getCurrentUser().getLoginName());

	}

}
