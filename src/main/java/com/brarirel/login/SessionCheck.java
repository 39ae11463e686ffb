/*
 * Decides whether a user's stored session is still valid, according to login type: 2 reads the
 * saved Weibo token, 1 asks a QQ SDK instance, and 0 asks whether the HTTP cookie has expired.
 */
package com.brarirel.login;

import com.brarirel.pdf.reader.AppConst;
import com.brarirel.pdf.reader.BaseApplication;
import com.brarirel.xrs.HttpFactory;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.Tencent;

public class SessionCheck
{
	/**
	 * 校验用户session是否有效，支持所有登录方式
	 *
	 * @return true 有效，false无效
	 */
	public static boolean checkSessionValid(UserEntity user)
	{
		// Any other login type leaves the result false.
		boolean valid = false;
		int loginType = user.getLoginType();
		if (loginType == 2)
		{
			Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(BaseApplication
					.getContext());
			valid = mAccessToken.isSessionValid();
		}
		else if (loginType == 1)
		{
			Tencent mTencent = Tencent
					.createInstance(AppConst.QQ_LOGIN_APPID, BaseApplication.getContext());
			if (mTencent != null && mTencent.isSessionValid())
				valid = true;
		}
		else if (loginType == 0)
			valid = !HttpFactory.getInstance().cookieExpired();
		return valid;
	}
}
