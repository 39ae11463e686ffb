/*
 * Login screen for a site account. doLogin sends the trimmed name and password through
 * HttpFactory, and the callback hands handler a code. Handler turns that code into an error dialog
 * or, on success, into a refresh broadcast followed by finish. While a request runs, changeUi
 * disables the button and shows the title-bar spinner, and every handler message turns them back.
 * The other buttons start the register, QQ or Weibo screen and close this one.
 */
package com.brarirel.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.R;

public class LoginActivity extends Activity
{
	private Button buttonLogin;
	private EditText loginNameEdit;
	private EditText loginPasswordEdit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set; it enables the spinner that changeUi toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.login);
		loginNameEdit = (EditText) findViewById(R.id.editText_LoginName);
		loginPasswordEdit = (EditText) findViewById(R.id.editText_password);
		Intent mIntent = getIntent();
		// The fields are filled only when the starting intent carries a login name from
		// RegisterActivity; the password extra is copied along with it.
		if (mIntent != null && mIntent.getStringExtra(RegisterActivity.REG_LOGIN_NAME) != null)
		{
			loginNameEdit.setText(mIntent.getStringExtra(RegisterActivity.REG_LOGIN_NAME));
			loginPasswordEdit.setText(mIntent.getStringExtra(RegisterActivity.REG_LOGIN_PWD));
		}

		buttonLogin = (Button) findViewById(R.id.button_submit);
		buttonLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doLogin();
			}
		});
		findViewById(R.id.button_register).setOnClickListener(new StartListener(RegisterActivity.class));
		findViewById(R.id.button_qq).setOnClickListener(new StartListener(QQLoginActivity.class));
		findViewById(R.id.button_weibo).setOnClickListener(new StartListener(WeiboLoginActivity.class));
		setTitle("用户登录");
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Opens the given activity and finishes this one, so Back from the new screen skips the login
	 * screen.
	 */
	private class StartListener implements View.OnClickListener
	{
		private Class<?> target;

		StartListener(Class<?> target)
		{
			this.target = target;
		}

		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(LoginActivity.this, target));
			finish();
		}
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs first for every code, so the button is re-enabled whether the login failed or
			// succeeded.
			changeUi(true);
			if (msg.what == 0)
				showMessage("登录失败:服务器错误");
			else if (msg.what == 1)
				showMessage("登录失败:网络连接失败");
			else if (msg.what == 2)
				showMessage("登录失败:登录名或密码错误");
			else if (msg.what == 100)
			{
				sendBroadcast(new Intent(AccountActivity.ACTION_REFRESH));
				finish();
			}
		}
	};

	private void changeUi(boolean enable)
	{
		buttonLogin.setEnabled(enable);
		buttonLogin.setText(enable ? "登录" : "正在登录...");
		setProgressBarIndeterminateVisibility(!enable);
	}

	private void doLogin()
	{
		String loginName = loginNameEdit.getText().toString().trim();
		String loginPwd = loginPasswordEdit.getText().toString().trim();
		// Fields holding only spaces count as empty, because both values are trimmed first.
		if (loginName.length() == 0 || loginPwd.length() == 0)
			showMessage("请填写完整!");
		else
		{
			changeUi(false);
			// The callback only posts a code to handler, which keeps dialog and view work on the
			// thread that owns handler.
			HttpFactory.getInstance().login(loginName, loginPwd, new HttpFactory.HttpHandler()
			{
				@Override
				public void onComplete(String result)
				{
					if (result.equals("LOGIN_ID_PWD_INVALID"))
						handler.sendEmptyMessage(2);
					else
						try
						{
							// Any reply other than the invalid-credentials string is parsed as the
							// user, with login type 0 marking a site account; a parse failure
							// reports code 0.
							LoginConst.login(result, 0);
							handler.sendEmptyMessage(100);
						}
						catch (Exception e)
						{
							handler.sendEmptyMessage(0);
						}
				}

				@Override
				public void onHttpError(String err)
				{
					handler.sendEmptyMessage(1);
				}
			});
		}
	}

	private void showMessage(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登录").setCancelable(true).setMessage(message).setPositiveButton("确定",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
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
