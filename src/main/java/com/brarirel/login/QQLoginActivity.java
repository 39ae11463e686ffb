/*
 * Runs a QQ sign-in screen. It reuses a valid QQ session or starts a new one, fetches the QQ
 * profile, and then binds or logs in that QQ account on the app's own server. Control goes from
 * onCreate to doLogin, which picks SSOLogin or ServerSideLogin; the SDK replies through
 * onActivityResult into loginListener, whose doComplete stores the token, asks for the profile and
 * redraws the screen via changeUI. SDK and HTTP callbacks post numbered messages to handler, which
 * updates views, shows toasts and saves the nickname and avatar. The static mTencent and
 * isServerSideLogin are shared by every instance of this screen and by initOpenidAndToken.
 */
package com.brarirel.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirel.pdf.reader.AppConst;
import com.brarirel.pdf.reader.Utils;
import com.brarirel.pdf.reader.XmlParser;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.R;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginActivity extends Activity
{

	private Button logoutButton, exitButton;
	private TextView profile_waitting, profile_nickname;
	private ImageView profile_image;
	/**
	 * File name under which message 1 saves the avatar; onCreate reads it back on the next launch
	 * when the session is still valid.
	 */
	private String profile_image_name = "qq_profile.png";

	/**
	 * Created once and kept static, so a later visit to this screen sees the session left by an
	 * earlier one; initOpenidAndToken writes its token and open id.
	 */
	public static Tencent mTencent;
	private UserInfo mInfo;
	/**
	 * Records whether the current session came from the server-side flow; SSOLogin and
	 * ServerSideLogin read it to decide whether an existing session must be redone with their own
	 * flow.
	 */
	private static boolean isServerSideLogin = false;
	private static String appRequire = "get_simple_userinfo";
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.social_login);
		profile_waitting = (TextView) findViewById(R.id.profile_waiting);
		profile_nickname = (TextView) findViewById(R.id.profile_nickname);
		profile_image = (ImageView) findViewById(R.id.profile_image);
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
		// Reuse the shared instance; changeUI and the session test below both need it set.
		if (mTencent == null)
			mTencent = Tencent.createInstance(AppConst.QQ_LOGIN_APPID, this);
		changeUI();
		// With a live session the cached nickname and avatar are shown without any network call;
		// otherwise a login starts.
		if (mTencent != null && mTencent.isSessionValid())
		{
			String profile_nickname_name = getQQNickName();
			if (profile_nickname_name != null)
				profile_nickname.setText(profile_nickname_name);
			String profile_image_path = Utils.getProfileImage(profile_image_name);
			if (profile_image_path != null)
			{
				Bitmap bm = BitmapFactory.decodeFile(profile_image_path);
				profile_image.setImageBitmap(bm);
			}
		}
		else
		{
			doLogin();
		}
	}

	/**
	 * Switches between a waiting layout and a profile layout based only on whether the shared
	 * session is valid, so it must be called again after any login or logout to stay in step.
	 */
	private void changeUI()
	{
		if (mTencent != null && mTencent.isSessionValid())
		{
			setTitle("登录信息");
			profile_waitting.setVisibility(View.GONE);
			profile_nickname.setVisibility(View.VISIBLE);
			profile_image.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			exitButton.setVisibility(View.VISIBLE);
		}
		else
		{
			setTitle("用户登录");
			profile_waitting.setVisibility(View.VISIBLE);
			profile_nickname.setVisibility(View.GONE);
			profile_image.setVisibility(View.GONE);
			logoutButton.setVisibility(View.GONE);
			exitButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Receives every result as a what-code: 111, 112, 102 and 101 show errors, 100 broadcasts a
	 * refresh, 0 carries the profile JSON and 1 carries the avatar bitmap. Each message first
	 * dismisses the current progress dialog, because updateUserInfo and updateRemoteDatabase both
	 * open one.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progressDialog != null)
				progressDialog.dismiss();
			if (msg.what == 111)
				Toast.makeText(QQLoginActivity.this, "登录失败:获取账户信息失败!", Toast.LENGTH_LONG).show();

			else if (msg.what == 112)
				Toast.makeText(QQLoginActivity.this, "账号绑定失败!", Toast.LENGTH_LONG).show();

			else if (msg.what == 102)
				Toast.makeText(QQLoginActivity.this, "登录失败:网络连接失败!", Toast.LENGTH_LONG).show();
			else if (msg.what == 100)
			{
				Intent intent = new Intent("REFERSH");
				sendBroadcast(intent);
			}
			else if (msg.what == 101)
			{
				Toast.makeText(QQLoginActivity.this, "初始化用户信息失败", Toast.LENGTH_LONG).show();
			}
			else if (msg.what == 0)
			{
				// Sent by updateUserInfo's listener. The nickname is stored in preferences, shown,
				// and passed with the open id to updateRemoteDatabase, which opens a new progress
				// dialog. If reading the nickname throws, the server is still called with the open
				// id and an empty nickname.
				final JSONObject response = (JSONObject) msg.obj;
				if (response.has("nickname"))
				{

					try
					{
						String nickName = response.getString("nickname");
						if (nickName != null)
						{
							setQQNickName(nickName);
							profile_nickname.setText(nickName);
						}
						changeUI();
						updateRemoteDatabase(mTencent.getOpenId(), nickName);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						updateRemoteDatabase(mTencent.getOpenId(), "");
					}
				}

				// The avatar is fetched off the UI thread and handed back as message 1. A message
				// is sent only when the response has figureurl; if reading figureurl_qq_2 throws,
				// the message carries a null bitmap.
				new Thread()
				{
					@Override
					public void run()
					{
						Bitmap bitmap = null;
						if (response.has("figureurl"))
						{
							try
							{
								bitmap = Util.getbitmap(response.getString("figureurl_qq_2"));
							}
							catch (JSONException e)
							{
							}
							Message msg = new Message();
							msg.obj = bitmap;
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}

				}.start();
			}
			else if (msg.what == 1)
			{
				// Shows the avatar and writes it under profile_image_name, which onCreate reads on
				// the next valid session; a failed write is only logged.
				Bitmap bitmap = (Bitmap) msg.obj;
				profile_image.setImageBitmap(bitmap);
				try
				{
					Utils.saveProfileImage(bitmap, profile_image_name);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 开始登录
	 */
	private void doLogin()
	{
		// 支持SSO时使用SSO登录，否则使用ServerSide登录
		if (mTencent.isSupportSSOLogin(this))
		{
			SSOLogin();
		}
		else
		{
			ServerSideLogin();
		}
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

	/**
	 * 获取用户信息
	 */
	private void updateUserInfo()
	{
		// Does nothing without a valid session, so initOpenidAndToken must have set the token
		// first. An error becomes message 101 and success becomes message 0; a cancel sends
		// nothing, so the cancelable dialog stays until the user closes it.
		if (mTencent != null && mTencent.isSessionValid())
		{
			IUiListener listener = new IUiListener()
			{

				@Override
				public void onError(UiError e)
				{
					handler.sendEmptyMessage(101);
				}

				@Override
				public void onComplete(final Object response)
				{
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					handler.sendMessage(msg);
				}

				@Override
				public void onCancel()
				{
				}
			};
			progressDialog = ProgressDialog.show(this, "正在获取账户信息", "请稍候...", true, false);
			progressDialog.setCancelable(true);
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}

	/**
	 * Picks the server call by the current app user. A user signed in with login type 0 gets the
	 * QQ open id bound to their login name; anyone else is logged in with the open id and
	 * nickname. Each reply is handled on the UI thread: a parsed user is marked login type 1, made
	 * current and written as XML through LocalStorage.writeToken, giving message 100 when the
	 * write succeeds and 101 when it does not.
	 */
	private void updateRemoteDatabase(String openId, String nickName)
	{
		progressDialog = ProgressDialog.show(this, "正在获取账户信息", "请稍候...", true, false);
		progressDialog.setCancelable(true);
		if (LoginConst.isLogin() && LoginConst.getCurrentUser().getLoginType() == 0)
		{
			String loginName = LoginConst.getCurrentUser().getLoginName();
			HttpFactory.getInstance().boundSocialAccount(openId, loginName, new HttpFactory.HttpHandler()
			{

				@Override
				public void onComplete(final String _result)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String result = _result;
							// The server answers with this fixed string on failure; any other
							// reply must parse as a user, or message 111 is sent.
							if (result.equals("SOCIAL_BOUND_FAILED"))
								handler.sendEmptyMessage(112);
							else
								try
								{
									UserEntity entity = LoginDataProcess.process(result);
									entity.setLoginType(1);
									LoginConst.setCurrentUser(entity);
									boolean writeSuccess = LocalStorage.writeToken(XmlParser
											.GenerateXML(entity));
									if (writeSuccess)
									{
										handler.sendEmptyMessage(100);
									}
									else
										handler.sendEmptyMessage(101);
								}
								catch (Exception e)
								{
									handler.sendEmptyMessage(111);
								}
						}
					});

				}

				@Override
				public void onHttpError(String err)
				{
					handler.sendEmptyMessage(102);
				}
			});
		}
		else
		{
			HttpFactory.getInstance().loginWithSocialAccount(openId, nickName, new HttpFactory.HttpHandler()
			{
				@Override
				public void onComplete(final String _result)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String result = _result;
							if (result.equals("SOCIAL_LOGIN_FAILED"))
								handler.sendEmptyMessage(111);
							else
								try
								{
									UserEntity entity = LoginDataProcess.process(result);
									entity.setLoginType(1);
									LoginConst.setCurrentUser(entity);
									boolean writeSuccess = LocalStorage.writeToken(XmlParser
											.GenerateXML(entity));
									if (writeSuccess)
									{
										handler.sendEmptyMessage(100);
									}
									else
										handler.sendEmptyMessage(101);
								}
								catch (Exception e)
								{
									handler.sendEmptyMessage(111);
								}
						}
					});

				}

				@Override
				public void onHttpError(String err)
				{
					handler.sendEmptyMessage(102);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only these two request codes are passed to the SDK, which reports the login result to
		// loginListener.
		if (requestCode == 11101 || requestCode == 10102)
		{
			Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs after BaseUiListener accepts the response. The token must be stored before
	 * updateUserInfo, which needs a valid session.
	 */
	IUiListener loginListener = new BaseUiListener()
	{
		@Override
		protected void doComplete(JSONObject values)
		{
			initOpenidAndToken(values);
			updateUserInfo();
			changeUI();
		}
	};

	/**
	 * Filters SDK login replies: a null or empty JSON response shows a failure dialog and stops,
	 * and anything else is passed on to doComplete. A cancelled login closes the screen.
	 */
	private class BaseUiListener implements IUiListener
	{

		@Override
		public void onComplete(Object response)
		{
			if (null == response)
			{
				Util.showResultDialog(QQLoginActivity.this, "返回值错误", "登录失败");
				return;
			}
			JSONObject jsonResponse = null;
			jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0)
			{
				Util.showResultDialog(QQLoginActivity.this, "返回值错误", "登录失败");
				return;
			}
			Util.toastMessage(QQLoginActivity.this, "登录成功");
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values)
		{

		}

		@Override
		public void onError(UiError e)
		{
			Util.toastMessage(QQLoginActivity.this, "错误:\n" + e.errorDetail);
		}

		@Override
		public void onCancel()
		{
			Util.toastMessage(QQLoginActivity.this, "登录已取消");
			QQLoginActivity.this.finish();
		}

	}

	/**
	 * Applies the token, expiry and open id to mTencent only when all three are non-empty; a
	 * missing key throws and is ignored, leaving the session as it was.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject)
	{
		try
		{
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId))
			{
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 注销
	 */
	private void logout()
	{
		// Without a valid session nothing is cleared, but the screen still closes.
		if (mTencent.isSessionValid())
		{
			mTencent.logout(this);
			isServerSideLogin = false;
			LoginConst.logout();
			// Message 100 broadcasts the refresh so other screens see the logout.
			handler.sendEmptyMessage(100);
		}
		finish();
	}

	/**
	 * With no session it starts an SSO login. With a session that came from the server-side flow
	 * it logs out and redoes the login by SSO; otherwise it logs out and then asks for the
	 * profile.
	 */
	private void SSOLogin()
	{
		if (!mTencent.isSessionValid())
		{
			mTencent.login(this, appRequire, loginListener);
			isServerSideLogin = false;
		}
		else
		{
			if (isServerSideLogin)
			{
				mTencent.logout(this);
				mTencent.login(this, appRequire, loginListener);
				isServerSideLogin = false;
				Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
			}
			else
			{
				mTencent.logout(this);
				updateUserInfo();
				changeUI();
			}
		}
	}

	/**
	 * 使用ServerSide方式登录
	 */
	private void ServerSideLogin()
	{
		// Mirrors SSOLogin: an existing SSO session is redone by the server-side flow, while an
		// existing server-side session is logged out, the flag is cleared and the profile is
		// requested.
		if (!mTencent.isSessionValid())
		{
			mTencent.loginServerSide(this, appRequire, loginListener);
			isServerSideLogin = true;
		}
		else
		{
			if (!isServerSideLogin)
			{
				mTencent.logout(this);
				mTencent.loginServerSide(this, appRequire, loginListener);
				isServerSideLogin = true;
			}
			else
			{
				mTencent.logout(this);
				isServerSideLogin = false;
				updateUserInfo();
				changeUI();
			}
		}
	}

	/**
	 * Reads the nickname saved by setQQNickName from the QQ preferences file; a value never saved
	 * comes back as an empty string.
	 */
	private String getQQNickName()
	{
		SharedPreferences sp = getSharedPreferences("QQ", Context.MODE_PRIVATE);
		return sp.getString("NickName", "");
	}

	private boolean setQQNickName(String nickName)
	{
		SharedPreferences sp = getSharedPreferences("QQ", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("NickName", nickName);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
}
