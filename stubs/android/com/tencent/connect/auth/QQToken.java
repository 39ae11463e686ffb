// Stand-in for the QQ (Tencent) SDK's token (sign-in, not served by any reachable registry).
package com.tencent.connect.auth;

public class QQToken {
	private String accessToken;
	private String openId;

	public QQToken(String accessToken, String openId) {
		this.accessToken = accessToken;
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}
}
