/*
 * Collects a new account's login name, nickname and password, checks them locally, and posts them
 * to the server through HttpFactory.register. When the screen was opened with an open_id extra,
 * that id is sent along, and a successful registration is followed by queryUser, which stores the
 * returned user as login type 1. Without the extra, the user is sent to LoginActivity with the new
 * name and password. HTTP callbacks report through handler as what-codes, and handler re-enables
 * the form before acting on each one.
 */
package com.brarirel.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.brarirel.pdf.reader.XmlParser;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.R;

public class RegisterActivity extends Activity
{
	private Button buttonRegister;
	private Button buttonCancel;
	private String loginName, loginPwd, nickName;
	private EditText loginNameEdit, nickNameEdit;
	private EditText loginPasswordEdit;

	/**
	 * Extra keys under which the new login name and password are passed to LoginActivity after a
	 * plain registration.
	 */
	public static final String REG_LOGIN_NAME = "REG_NAME";
	public static final String REG_LOGIN_PWD = "REG_PWD";
	private EditText loginRePassword;
	private CheckBox checkBox1;
	/**
	 * Set only from the open_id intent extra; it stays null for a plain registration and decides
	 * the path taken after success.
	 */
	private String open_id;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.register);
		Intent mIntent = getIntent();
		if (mIntent != null)
		{
			String transfer_openId = mIntent.getStringExtra("open_id");
			if (transfer_openId != null)
			{
				open_id = transfer_openId;
			}
		}
		nickNameEdit = (EditText) findViewById(R.id.editText_LoginName);
		loginNameEdit = (EditText) findViewById(R.id.editText_OldPwd);
		loginPasswordEdit = (EditText) findViewById(R.id.editText_password);
		loginRePassword = (EditText) findViewById(R.id.editText_repassword);

		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		// Switches both password boxes between visible and masked text together, so the two
		// entries always look alike.
		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					loginPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					loginRePassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

				}
				else
				{
					loginPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					loginRePassword.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});

		buttonRegister = (Button) findViewById(R.id.button_submit);
		buttonRegister.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doRegister();
			}
		});

		buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		setTitle("用户注册");
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Codes are 0 server failure, 1 request error, 2 success, 4 name taken, -5 binding failure, -1
	 * network error and 200 binding success. changeUi(true) runs first for every code, undoing the
	 * locked state set before the request.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			changeUi(true);
			if (msg.what == 0)
				showMessage("注册失败:服务器错误");
			else if (msg.what == 1)
				showMessage("注册失败:请求失败");
			else if (msg.what == 2)
			{
				// After a successful registration with an open id, the account is loaded by open
				// id and stored instead of going to the login screen.
				if (open_id != null)
					queryUser(open_id);
				else
				{
					Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
					intent.putExtra(REG_LOGIN_NAME, loginName);
					intent.putExtra(REG_LOGIN_PWD, loginPwd);
					startActivity(intent);
					finish();
				}
			}
			else if (msg.what == 4)
			{
				showMessage("注册失败:\n登录名已被使用,请重新填写。");
			}
			else if (msg.what == -5)
			{
				showMessage("账号绑定失败");
			}
			else if (msg.what == -1)
			{
				showMessage("网络连接失败");
			}
			else if (msg.what == 200)
			{
				showMessage("恭喜您,账号绑定成功!\n您可以使用您注册的账号登录,也可以使用QQ号码登录。");
			}
		}
	};

	/**
	 * Passing false locks both buttons, relabels submit and shows the title-bar spinner while a
	 * request runs; requestWindowFeature in onCreate is what lets that spinner appear.
	 */
	private void changeUi(boolean enable)
	{
		buttonRegister.setEnabled(enable);
		buttonRegister.setText(enable ? "提交" : "正在注册...");
		buttonCancel.setEnabled(enable);
		setProgressBarIndeterminateVisibility(!enable);
	}

	/**
	 * Every field is trimmed first, so input made only of spaces counts as empty. The password
	 * must match its repeat exactly; only then is the form locked and the request sent.
	 */
	private void doRegister()
	{
		loginName = loginNameEdit.getText().toString().trim();
		nickName = nickNameEdit.getText().toString().trim();
		loginPwd = loginPasswordEdit.getText().toString().trim();
		String rePwd = loginRePassword.getText().toString().trim();
		if (loginName.length() == 0 || nickName.length() == 0 || loginPwd.length() == 0 || rePwd.length() == 0)
			showMessage("请填写完整!");
		else
		{
			if (!loginPwd.equals(rePwd))
				showMessage("两次输入的密码不一致!");
			else
			{
				changeUi(false);
				HttpFactory.getInstance().register(loginName, loginPwd, nickName, open_id,
						new HttpFactory.HttpHandler()
						{

							@Override
							public void onComplete(String result)
							{
								// Only these three replies are mapped; any other string sends no
								// message, and the form stays locked.
								if (result.equals("REGISTER_FAILED"))
									handler.sendEmptyMessage(0);
								else if (result.equals("REGISTER_SUCCESS"))
									handler.sendEmptyMessage(2);
								else if (result.equals("LOGIN_ID_EXSIST"))
									handler.sendEmptyMessage(4);
							}

							@Override
							public void onHttpError(String err)
							{
								handler.sendEmptyMessage(1);
							}
						});
			}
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

	private void queryUser(String open_id)
	{
		// Any exception while parsing or storing the reply is reported as a binding failure (-5).
		// On success the token is written before LoginConst.init runs, and then message 200 is
		// sent.
		HttpFactory.getInstance().queryUser(open_id, new HttpFactory.HttpHandler()
		{

			@Override
			public void onComplete(String result)
			{
				try
				{
					UserEntity entity = LoginDataProcess.process(result);
					entity.setLoginType(1);
					LocalStorage.writeToken(XmlParser.GenerateXML(entity));
					LoginConst.init(RegisterActivity.this);
					handler.sendEmptyMessage(200);
				}
				catch (Exception e)
				{
					handler.sendEmptyMessage(-5);
				}

			}

			@Override
			public void onHttpError(String err)
			{
				handler.sendEmptyMessage(-1);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				bResult = true;
				break;
			default:
				bResult = super.onOptionsItemSelected(item);
				break;
		}
		return bResult;
	}
}
