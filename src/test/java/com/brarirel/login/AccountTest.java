/*
 * Drives the account screens in Robolectric against the book server the base class starts:
 * registering, logging in and out, the account centre for logged-out, logged-in and VIP users,
 * account info, password change, and the about screen's update check and cancellable download.
 * Screens are built with setup, their views are clicked, and server replies are awaited through
 * the base class's waitFor and waitForAlert, which keep the main looper running. Login state is
 * read through LoginConst and the stored token, so each test relies on the base class clearing the
 * current user before it starts. Account names come from unique, so each run registers fresh
 * names.
 */
package com.brarirel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brarirel.database.DbFactory;
import com.brarirel.pdf.reader.BaseApplication;
import com.brarirel.xrs.AboutActivity;
import com.brarirel.xrs.AppTestCase;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.R;
import com.brarirel.update.HttpProgressDownloader;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends AppTestCase {

	/**
	 * Sets the text of the EditText with that id, as if it were typed.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Opens a fresh register screen, fills the four fields in the order nick name, login name,
	 * password and repeated password, then submits. It returns at once, so callers wait for the
	 * outcome themselves.
	 */
	private static RegisterActivity register(String nickName, String loginName, String pwd, String rePwd) {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(activity, R.id.editText_LoginName, nickName);
		type(activity, R.id.editText_OldPwd, loginName);
		type(activity, R.id.editText_password, pwd);
		type(activity, R.id.editText_repassword, rePwd);
		activity.findViewById(R.id.button_submit).performClick();
		return activity;
	}

	/** The addresses of the requests that the app sends, as the network sees them. */
	private static List<String> requestAddresses() throws Exception {
		// The app's AsyncHttpClient sits in HttpFactory's private static field client, so it is
		// read by reflection with a null receiver, after getInstance has run.
		Field field = HttpFactory.class.getDeclaredField("client");
		field.setAccessible(true);
		HttpFactory.getInstance();
		// The interceptor records each request's URI as it appears in the request line, which is
		// the path and query but not the body, and only for requests sent after this call. A
		// copy-on-write list lets the client's worker threads add entries while the test thread
		// streams over the list.
		List<String> addresses = new CopyOnWriteArrayList<String>();
		((DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient())
				.addRequestInterceptor((request, context) -> addresses.add(request.getRequestLine().getUri()));
		return addresses;
	}

	/**
	 * Follows one account from registration to login, across a simulated restart, and then to
	 * logout. The address checks show that a request went to Login.php and that the password never
	 * appeared in any request line.
	 */
	@Test
	public void registeringLeadsToLoginAndTheLoginSurvivesARestart() throws Exception {
		List<String> addresses = requestAddresses();
		String name = unique("reader");
		RegisterActivity activity = register("小读者", name, "secret", "secret");
		waitFor(() -> activity.isFinishing());
		// Registration hands over to the login screen through an intent. That same intent is given
		// to the login activity, which must show the new login name already filled in.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertEquals(name, ((EditText) login.findViewById(R.id.editText_LoginName)).getText().toString());
		// No password is typed here, yet the login succeeds, while the second test shows a blank
		// password is refused; so the intent from registration must fill the password as well.
		login.findViewById(R.id.button_submit).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(name, LoginConst.getCurrentUser().getLoginName());
		assertEquals("小读者", LoginConst.getCurrentUser().getNickName());
		// Type 0 is what a name-and-password login sets; the social tests expect 1 for QQ and 2
		// for Weibo.
		assertEquals(0, LoginConst.getCurrentUser().getLoginType());
		assertTrue(addresses.stream().anyMatch(address -> address.contains("Login.php")));
		assertFalse(addresses.stream().anyMatch(address -> address.contains("secret")));

		// the app starts again: the stored token brings the user back
		LoginConst.setCurrentUser(null);
		// init rebuilds the current user from the token that the successful login stored.
		LoginConst.init(BaseApplication.getContext());
		assertEquals(name, LoginConst.getCurrentUser().getLoginName());
		// The stored account preference must not hold the login name as plain text.
		assertFalse(BaseApplication.getContext().getSharedPreferences(LocalStorage.MY_PREFERENCES, 0)
				.getString(LocalStorage.MY_ACCOUNT, "").contains(name));

		// After logout the token is gone, so the next init finds nobody to restore.
		LoginConst.logout();
		assertNull(LocalStorage.getToken());
		LoginConst.init(BaseApplication.getContext());
		assertFalse(LoginConst.isLogin());
	}

	/**
	 * Each refusal is checked through its alert: a taken login name, an empty nick name, passwords
	 * that differ, a missing password on login, and a wrong password. waitForAlert only ends once
	 * a showing alert contains the given text, so each step waits for its own message.
	 */
	@Test
	public void registerAndLoginRefuseWhatTheyCannotTake() throws Exception {
		String name = unique("taken");
		RegisterActivity first = register("甲", name, "pw", "pw");
		waitFor(() -> first.isFinishing());
		// This uses the same login name as the completed first registration, so the server refuses
		// it.
		register("乙", name, "pw", "pw");
		waitForAlert("登录名已被使用");
		register("", name, "pw", "pw");
		waitForAlert("请填写完整");
		// A fresh login name keeps this case from hitting the taken-name refusal before the
		// password check.
		register("丙", unique("x"), "pw", "other");
		waitForAlert("两次输入的密码不一致");

		// This login screen is built without an intent, so only the typed fields count, and the
		// password is left empty at first.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editText_LoginName, name);
		login.findViewById(R.id.button_submit).performClick();
		waitForAlert("请填写完整");
		type(login, R.id.editText_password, "wrong");
		login.findViewById(R.id.button_submit).performClick();
		waitForAlert("登录名或密码错误");
		assertFalse(LoginConst.isLogin());

		// The server's refusal code is not JSON, so parsing it as a user answer throws
		// JSONException instead of returning a user.
		assertThrows(JSONException.class, () -> LoginDataProcess.process("LOGIN_ID_PWD_INVALID"));
	}

	/**
	 * Builds the options menu the way the framework would show it: the PopupMenu, which has no
	 * anchor, only supplies an empty menu. Create and then prepare run in the framework's order,
	 * so visibility set in either callback is reflected.
	 */
	private static Menu accountMenu(AccountActivity activity) {
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * With nobody logged in, the centre offers login, hides logout, explains why no balance is
	 * shown, still loads the three-entry cart, and refuses a top-up.
	 */
	@Test
	public void accountCenterShowsMenuCartAndHistoryForALoggedOutUser() {
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		Menu menu = accountMenu(activity);
		assertTrue(menu.findItem(R.id.menu_login).isVisible());
		assertFalse(menu.findItem(R.id.menu_logout).isVisible());
		TextView money = (TextView) activity.findViewById(R.id.textView2);
		assertEquals("登录后显示书币余额", money.getText().toString());
		GridView cart = (GridView) activity.findViewById(R.id.gridView1);
		// The cart adapter only arrives after the server answers, so the count is read once the
		// wait is over.
		waitFor(() -> cart.getAdapter() != null);
		assertEquals(3, cart.getAdapter().getCount());
		// A click on the first cart entry, with a null view and id 0, reaches the grid's item
		// click listener, which asks for a login.
		cart.performItemClick(null, 0, 0);
		waitForAlert("请先登录再充值");
		assertEquals("没有记录", ((TextView) activity.findViewById(R.id.tv1)).getText().toString());

		// onOptionsItemSelected is called directly with items taken from the prepared menu, not
		// through a real menu click.
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_help));
		assertEquals("使用帮助", shadowOf(latestAlert()).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_login));
		assertEquals(LoginActivity.class.getName(), startedActivity(activity));
	}

	@Test
	public void accountCenterForALoggedInUserShowsBalanceAndLogsOut() throws Exception {
		UserEntity user = login(unique("center"), "pw");
		String[] answer = new String[1];
		// Gives the new account 30 coins through the server before the centre opens, so the centre
		// shows a balance of 30 and one history record.
		HttpFactory.getInstance().addPointsNew(user.getLoginName(), 30, 3, "order-1", "2", handler(answer));
		waitFor(() -> answer[0] != null);

		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		Menu menu = accountMenu(activity);
		assertFalse(menu.findItem(R.id.menu_login).isVisible());
		assertEquals(user.getNickName(), menu.findItem(R.id.menu_nickName).getTitle().toString());
		TextView money = (TextView) activity.findViewById(R.id.textView2);
		// Balance and history load asynchronously, so their texts are polled instead of being read
		// once.
		waitFor(() -> money.getText().toString().equals("书币余额:30"));
		TextView history = (TextView) activity.findViewById(R.id.tv1);
		waitFor(() -> history.getText().toString().equals("共有1条记录"));

		activity.onOptionsItemSelected(menu.findItem(R.id.menu_nickName));
		assertEquals(AccountInfoActivity.class.getName(), startedActivity(activity));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_modify_pwd));
		assertEquals(ModifyPwdActivity.class.getName(), startedActivity(activity));
		// Logging out asks for confirmation first; only the positive button logs out and closes
		// the centre.
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
		clickPositive(waitForAlert("真的要注销您的登录吗"));
		assertFalse(LoginConst.isLogin());
		assertTrue(activity.isFinishing());
	}

	/**
	 * The centre is recreated while nobody is logged in. After the login, the refresh broadcast
	 * must reach the recreated instance and make it load the balance, which is 0 for a fresh
	 * account.
	 */
	@Test
	public void accountCenterRestoredAfterARotationRefreshesWhatItShows() throws Exception {
		ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
		controller.recreate();
		login(unique("turn"), "pw");
		controller.get().sendBroadcast(new Intent(AccountActivity.ACTION_REFRESH));
		TextView money = (TextView) controller.get().findViewById(R.id.textView2);
		waitFor(() -> money.getText().toString().equals("书币余额:0"));
	}

	/**
	 * The VIP user is set directly, without the server. The centre then shows no action-bar tabs,
	 * and its button1 closes it.
	 */
	@Test
	public void accountCenterOfAVipShowsTheVipView() {
		UserEntity vip = new UserEntity();
		vip.setLoginName(unique("vip"));
		vip.setVip(1);
		LoginConst.setCurrentUser(vip);
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals(0, activity.getActionBar().getTabCount());
		activity.findViewById(R.id.button1).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Each button is tried on a freshly built info screen. The two bind buttons open the QQ and
	 * Weibo login screens, and the logout button ends the session and closes the screen.
	 */
	@Test
	public void accountInfoShowsTheNamesBindsAndLogsOut() throws Exception {
		UserEntity user = login(unique("info"), "pw");
		AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
		assertEquals(user.getLoginName(), ((TextView) activity.findViewById(R.id.textView_loginname)).getText().toString());
		assertEquals(user.getNickName(), ((TextView) activity.findViewById(R.id.textView_nickname)).getText().toString());
		activity.findViewById(R.id.button_bound_qq).performClick();
		assertEquals(QQLoginActivity.class.getName(), startedActivity(activity));
		activity = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
		activity.findViewById(R.id.button_bound_weibo).performClick();
		assertEquals(WeiboLoginActivity.class.getName(), startedActivity(activity));
		activity = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
		activity.findViewById(R.id.button__logout).performClick();
		assertFalse(LoginConst.isLogin());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Opens the change-password screen for the current user, types the old password and the new
	 * one twice, and submits without waiting.
	 */
	private static ModifyPwdActivity modify(String oldPwd, String newPwd) {
		ModifyPwdActivity activity = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
		type(activity, R.id.editText_OldPwd, oldPwd);
		type(activity, R.id.editText_password, newPwd);
		type(activity, R.id.editText_repassword, newPwd);
		activity.findViewById(R.id.button_submit).performClick();
		return activity;
	}

	/**
	 * A wrong old password is refused and the right one is accepted. A later server login with the
	 * new password then answers with a JSON object, which starts with a brace, unlike refusal
	 * codes such as the one parsed in the previous test.
	 */
	@Test
	public void changingThePasswordNeedsTheOldOne() throws Exception {
		UserEntity user = login(unique("pwd"), "old");
		modify("wrong", "new");
		waitForAlert("原密码输入错误");
		modify("old", "new");
		waitForAlert("密码修改成功");
		String[] answer = new String[1];
		HttpFactory.getInstance().login(user.getLoginName(), "new", handler(answer));
		waitFor(() -> answer[0] != null);
		assertTrue(answer[0].startsWith("{"));
	}

	/**
	 * The about screen reads its book count from the local database, so the database is
	 * initialised first. The check button then finds version 1.1 on the server.
	 */
	@Test
	public void aboutShowsTheVersionAndFindsANewerOne() throws Exception {
		DbFactory.initDatabase(BaseApplication.getContext());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("版本号:1.0", ((TextView) about.findViewById(R.id.textView3)).getText().toString());
		assertEquals("书库图书总量:11册", ((TextView) about.findViewById(R.id.textView4)).getText().toString());
		about.findViewById(R.id.button1).performClick();
		assertNotNull(waitForAlert("发现新版本1.1,当前版本1.0"));

		// the new version's download stops once it is cancelled
		File apk = File.createTempFile("xrs", ".apk");
		// The download source is a 64 KiB file of zero bytes on disk, reached through a file URI.
		Files.write(apk.toPath(), new byte[64 * 1024]);
		File folder = Files.createTempDirectory("update").toFile();
		// A one-slot array lets the anonymous handler reach its own downloader, which is only
		// assigned after the handler has been created.
		HttpProgressDownloader[] download = new HttpProgressDownloader[1];
		download[0] = new HttpProgressDownloader(apk.toURI().toString(), folder.getPath(),
				new HttpProgressDownloader.HttpDownloadHandler() {
					public void onStart(int maxSize) {
						// The download is cancelled as soon as its size is known. With false the
						// running thread is not interrupted, so the downloader has to notice the
						// cancellation itself.
						download[0].cancel(false);
					}

					public void onProgress(int progressSize) {
					}

					public void onError(String message) {
					}

					public void onComplete(String file) {
					}
				});
		download[0].execute();
		// An AsyncTask's status becomes FINISHED through work on the main looper, which waitFor
		// keeps running.
		waitFor(() -> download[0].getStatus() == AsyncTask.Status.FINISHED);
		// The copy is named after the source file; a copy shorter than the source shows that the
		// download stopped early.
		assertTrue(new File(folder, apk.getName()).length() < apk.length());
	}
}
