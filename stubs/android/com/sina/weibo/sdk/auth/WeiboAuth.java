// Stand-in for the Weibo SDK's authorize call (sign-in, not served by any reachable registry).
// No one can log in with it: authorize answers onCancel, unless a test's own call to
// setTestAccount sets an account, and then it answers that account's token.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class WeiboAuth {
	private static Bundle testAccount;

	/** For tests only: the account that authorize answers; null for none. */
	public static void setTestAccount(String uid, String token, String userName) {
		if (uid == null) {
			testAccount = null;
			return;
		}
		testAccount = new Bundle();
		testAccount.putString("uid", uid);
		testAccount.putString("access_token", token);
		testAccount.putString("expires_in", "7776000");
		testAccount.putString("userName", userName);
	}

	/**
	 * The arguments are ignored; the Weibo SDK builds its authorize request from them.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final Bundle account = testAccount == null ? null : new Bundle(testAccount);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (account == null) {
					listener.onCancel();
				} else {
					listener.onComplete(account);
				}
			}
		});
	}
}
