/*
 * Checks the QQ and Weibo login screens against test accounts set on the Tencent and WeiboAuth
 * classes. A first social login creates an account and logs it in, a QQ login made while logged in
 * binds to that account, and with no test account each screen closes without logging in. A second
 * screen built while logged in shows the profile and logs out. The base class clears both test
 * accounts before every test.
 */
package com.brarirel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brarirel.xrs.AppTestCase;
import com.brarirel.xrs.R;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SocialLoginTest extends AppTestCase {

	@Test
	public void qqLoginMakesAnAccountAndLogsOut() {
		String openId = unique("qq");
		// The test account gets the open id, a token and a nick name; the last argument is left
		// null.
		Tencent.setTestAccount(openId, "token", "小明", null);
		QQLoginActivity activity = Robolectric.buildActivity(QQLoginActivity.class).setup().get();
		waitFor(() -> LoginConst.isLogin());
		// Type 1 marks a QQ login, and the open id becomes the login name.
		assertEquals(1, LoginConst.getCurrentUser().getLoginType());
		assertEquals(openId, LoginConst.getCurrentUser().getLoginName());
		assertEquals("小明", LoginConst.getCurrentUser().getNickName());
		assertEquals("小明", ((TextView) activity.findViewById(R.id.profile_nickname)).getText().toString());

		// A second screen opened while logged in offers the logout button instead of starting
		// another login.
		QQLoginActivity again = Robolectric.buildActivity(QQLoginActivity.class).setup().get();
		again.findViewById(R.id.button_logout).performClick();
		assertFalse(LoginConst.isLogin());
		assertTrue(again.isFinishing());
	}

	@Test
	public void qqLoginBindsToTheLoggedInAccount() throws Exception {
		UserEntity own = login(unique("own"), "pw");
		Tencent.setTestAccount(unique("qq"), "token", "小红", null);
		Robolectric.buildActivity(QQLoginActivity.class).setup();
		// Binding is done once the current user's type becomes 1; the login name stays the
		// account's own and does not become the QQ open id.
		waitFor(() -> LoginConst.getCurrentUser().getLoginType() == 1);
		assertEquals(own.getLoginName(), LoginConst.getCurrentUser().getLoginName());
	}

	@Test
	public void qqLoginWithoutAnAccountCloses() {
		QQLoginActivity activity = Robolectric.buildActivity(QQLoginActivity.class).setup().get();
		waitFor(() -> activity.isFinishing());
		assertFalse(LoginConst.isLogin());
	}

	@Test
	public void weiboLoginLogsInAndOut() {
		String uid = unique("wb");
		WeiboAuth.setTestAccount(uid, "token", "微博读者");
		WeiboLoginActivity activity = Robolectric.buildActivity(WeiboLoginActivity.class).setup().get();
		waitFor(() -> LoginConst.isLogin());
		assertEquals(2, LoginConst.getCurrentUser().getLoginType());
		assertEquals("微博读者", LoginConst.getCurrentUser().getNickName());
		// The session built from the Weibo token counts as valid.
		assertTrue(SessionCheck.checkSessionValid(LoginConst.getCurrentUser()));

		WeiboLoginActivity again = Robolectric.buildActivity(WeiboLoginActivity.class).setup().get();
		assertEquals("微博读者", ((TextView) again.findViewById(R.id.profile_nickname)).getText().toString());
		again.findViewById(R.id.button_logout).performClick();
		assertFalse(LoginConst.isLogin());
		// Logout also clears the stored Weibo token, so the token read back is no longer valid.
		assertFalse(AccessTokenKeeper.readAccessToken(again).isSessionValid());
	}

	@Test
	public void weiboLoginWithoutAnAccountCloses() {
		WeiboLoginActivity activity = Robolectric.buildActivity(WeiboLoginActivity.class).setup().get();
		waitFor(() -> activity.isFinishing());
		assertFalse(LoginConst.isLogin());
	}
}
