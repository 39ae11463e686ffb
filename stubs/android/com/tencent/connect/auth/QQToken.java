// Stand-in for the QQ (Tencent) SDK's token (sign-in, not served by any reachable registry).
package com.tencent.connect.auth;

public class QQToken {
	private String openId;

	/**
	 * Takes the openid; the Tencent SDK's constructor takes the app id.
	 */
	public QQToken(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
