/*
 * Weibo sign-in screen. If a stored token is still valid, it shows the profile with logout and
 * exit buttons; otherwise it starts Weibo authorization and waits. On success, AuthListener stores
 * the token and updateRemoteDatabase tells the server, which either binds the Weibo uid to the
 * current site account or logs in with it. The server's reply reaches handler as a code.
 */
package com.brarirel.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboLoginActivity extends Activity
{
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	private static final String SCOPE = "all";

	private Button logoutButton, exitButton;
	private TextView profile_waitting, profile_nickname;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_login);
		profile_waitting = (TextView) findViewById(R.id.profile_waiting);
		profile_nickname = (TextView) findViewById(R.id.profile_nickname);
		findViewById(R.id.profile_image).setVisibility(View.GONE);
		exitButton = (Button) findViewById(R.id.button_exit);
		exitButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		logoutButton = (Button) findViewById(R.id.button_logout);
		logoutButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logout();
			}
		});
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The stored token decides the layout: a valid token shows the profile, and an invalid one
		// shows the waiting text and starts authorization.
		boolean valid = AccessTokenKeeper.readAccessToken(this).isSessionValid();
		changeUI(valid);
		if (valid)
		{
			// The nickname shown comes from LoginConst's current user, not from Weibo, and is left
			// unset when nobody is logged in.
			if (LoginConst.isLogin())
				profile_nickname.setText(LoginConst.getCurrentUser().getNickName());
		}
		else
		{
			new WeiboAuth(this, APP_KEY, REDIRECT_URL, SCOPE).authorize(new AuthListener());
		}
	}

	private void changeUI(boolean valid)
	{
		setTitle(valid ? "登录信息" : "用户登录");
		profile_waitting.setVisibility(valid ? View.GONE : View.VISIBLE);
		profile_nickname.setVisibility(valid ? View.VISIBLE : View.GONE);
		logoutButton.setVisibility(valid ? View.VISIBLE : View.GONE);
		exitButton.setVisibility(valid ? View.VISIBLE : View.GONE);
	}

	private class AuthListener implements WeiboAuthListener
	{
		@Override
		public void onComplete(Bundle values)
		{
			Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
			if (token.isSessionValid())
			{
				// Saved before the server call, so a failed server step has to clear it again,
				// which handler does.
				AccessTokenKeeper.writeAccessToken(WeiboLoginActivity.this, token);
				// The nickname comes from the userName entry of the authorization bundle, and is
				// empty when that entry is absent.
				String nickName = values.getString("userName", "");
				profile_nickname.setText(nickName);
				changeUI(true);
				updateRemoteDatabase(token.getUid(), nickName);
			}
			else
			{
				// An invalid token ends the screen without contacting the server.
				Toast.makeText(WeiboLoginActivity.this, "登录失败:授权无效", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		@Override
		public void onCancel()
		{
			Toast.makeText(WeiboLoginActivity.this, "登录已取消", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Codes: 100 means success or logout, 102 a network failure, 111 an unreadable server reply,
	 * and 112 a refused binding; only 100 broadcasts a refresh.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// the server login failed: the next visit authorizes again
			if (msg.what != 100)
				AccessTokenKeeper.clear(WeiboLoginActivity.this);
			if (msg.what == 111)
				Toast.makeText(WeiboLoginActivity.this, "登录失败:获取账户信息失败!", Toast.LENGTH_LONG).show();
			else if (msg.what == 112)
				Toast.makeText(WeiboLoginActivity.this, "账号绑定失败!", Toast.LENGTH_LONG).show();
			else if (msg.what == 102)
				Toast.makeText(WeiboLoginActivity.this, "登录失败:网络连接失败!", Toast.LENGTH_LONG).show();
			else if (msg.what == 100)
				sendBroadcast(new Intent(AccountActivity.ACTION_REFRESH));
		}
	};

	/**
	 * A logged-in site account (type 0) gets the Weibo uid bound to its login name; otherwise the
	 * uid and nickname log in directly. Either reply is parsed by LoginConst.login with type 2, so
	 * a successful bind makes the current user a Weibo-type user.
	 */
	private void updateRemoteDatabase(String uid, String nickName)
	{
		HttpFactory.HttpHandler httpHandler = new HttpFactory.HttpHandler()
		{
			@Override
			public void onComplete(String result)
			{
				if (result.equals("SOCIAL_BOUND_FAILED"))
					handler.sendEmptyMessage(112);
				else
					try
					{
						LoginConst.login(result, 2);
						handler.sendEmptyMessage(100);
					}
					catch (Exception e)
					{
						handler.sendEmptyMessage(111);
					}
			}

			@Override
			public void onHttpError(String err)
			{
				handler.sendEmptyMessage(102);
			}
		};
		if (LoginConst.isLogin() && LoginConst.getCurrentUser().getLoginType() == 0)
			HttpFactory.getInstance().boundSocialAccount(uid, LoginConst.getCurrentUser().getLoginName(), httpHandler);
		else
			HttpFactory.getInstance().loginWithSocialAccount(uid, nickName, httpHandler);
	}

	/**
	 * Clears both the Weibo token and the app login. Message 100 is still handled after finish, so
	 * account screens still get the refresh broadcast.
	 */
	private void logout()
	{
		AccessTokenKeeper.clear(this);
		LoginConst.logout();
		handler.sendEmptyMessage(100);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
