// Stand-in for the QQ (Tencent) SDK's user info call (sign-in, not served by any reachable
// registry): answers the nickname (and avatar urls) of the account a test set on Tencent.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
	private QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final JSONObject account = Tencent.getTestAccount();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (account == null || !account.optString("openid").equals(token.getOpenId())) {
					listener.onError(new UiError("token invalid"));
					return;
				}
				try {
					JSONObject info = new JSONObject().put("nickname", account.getString("nickname"));
					if (!account.isNull("figureurl")) {
						info.put("figureurl", account.getString("figureurl")).put("figureurl_qq_2", account.getString("figureurl_qq_2"));
					}
					listener.onComplete(info);
				} catch (Exception e) {
					listener.onError(new UiError(e.getMessage()));
				}
			}
		});
	}
}
