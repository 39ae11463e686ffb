// Stand-in for the QQ (Tencent) SDK (sign-in, not served by any reachable registry). No one can
// log in with it: login answers onCancel, unless a test's own call to setTestAccount sets an
// account, and then it answers that account's token as the SDK does.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {
	private static Tencent instance;
	private static JSONObject testAccount;

	private String accessToken;
	private String openId;
	private long expiresAt;

	/** For tests only: the account that login answers; null for none. */
	public static void setTestAccount(String openId, String token, String nickName, String avatarUrl) {
		try {
			testAccount = openId == null ? null : new JSONObject().put("openid", openId).put("access_token", token)
					.put("nickname", nickName).put("figureurl", avatarUrl).put("figureurl_qq_2", avatarUrl);
		} catch (Exception e) {
			testAccount = null;
		}
	}

	public static JSONObject getTestAccount() {
		return testAccount;
	}

	public static Tencent createInstance(String appId, Context context) {
		if (instance == null) {
			instance = new Tencent();
		}
		return instance;
	}

	/**
	 * Always false and never calls the listener; the Tencent SDK passes the login result to it.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	/**
	 * Always true, whether or not the QQ app is installed.
	 */
	public boolean isSupportSSOLogin(Activity activity) {
		return true;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		answer(listener);
		return 0;
	}

	public int loginServerSide(Activity activity, String scope, IUiListener listener) {
		answer(listener);
		return 0;
	}

	private void answer(final IUiListener listener) {
		final JSONObject account = testAccount;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (account == null) {
					listener.onCancel();
					return;
				}
				try {
					listener.onComplete(new JSONObject().put("access_token", account.getString("access_token"))
							.put("expires_in", "7776000").put("openid", account.getString("openid")));
				} catch (Exception e) {
					listener.onError(new UiError(e.getMessage()));
				}
			}
		});
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}

	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}

	public QQToken getQQToken() {
		return new QQToken(openId);
	}

	public void logout(Context context) {
		accessToken = null;
		openId = null;
	}
}
