/*
 * Base for the app tests. Before each test it starts the book server once, mounts external
 * storage, clears the current user, empties the bookshelf, and resets the social and payment test
 * settings. Its helpers wait for asynchronous work by polling a condition while running the main
 * looper, and they find views, dialogs, toasts and started activities through Robolectric shadows.
 * They also register and log in accounts on the server the way the app does, with answers
 * delivered through handler into a one-element array that waitFor polls.
 */
package com.brarirel.xrs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brarirel.bookshelves.BookShelfManager;
import com.brarirel.login.LoginConst;
import com.brarirel.login.UserEntity;
import com.brarirel.pdf.reader.BaseApplication;
import com.brarirel.pdf.reader.XmlParser;
import com.wanpu.pay.PayConnect;
import com.tencent.tauth.Tencent;
import com.sina.weibo.sdk.auth.WeiboAuth;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.net.URI;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as the host starts it: external storage mounted, the book server stand-in on loopback
 * (xrs.server), nobody logged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Set after the first start attempt, so the server is started only once while this class stays
	 * loaded.
	 */
	private static boolean serverStarted;

	@Before
	public void startApp() throws Exception {
		if (!serverStarted) {
			try {
				// The port comes from the xrs.server property, and BookServer is looked up by name
				// in the default package and started through reflection.
				int port = URI.create(System.getProperty("xrs.server")).getPort();
				Class.forName("BookServer").getMethod("start", int.class).invoke(null, port);
			} catch (java.lang.reflect.InvocationTargetException e) {
				// A BindException means the port is already taken; the tests then run against
				// whatever is listening there.
				if (!(e.getCause() instanceof BindException)) {
					throw e;
				}
			}
			serverStarted = true;
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginConst.setCurrentUser(null);
		BookShelfManager.getPrefs(BaseApplication.getContext());
		BookShelfManager.removeAll();
		// Logs out of Tencent and clears both social test accounts, so a social screen opened
		// without a new test account closes. setTestPaid(0) leaves every payment incomplete.
		Tencent.createInstance(null, null).logout(null);
		Tencent.setTestAccount(null, null, null, null);
		WeiboAuth.setTestAccount(null, null, null);
		PayConnect.setTestPaid(0);
	}

	/** Runs the main looper until the condition holds (the server and the downloads answer on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 15 seconds of real time. The condition is checked first, so one that is
		// already true returns without running the looper.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Each round advances the main looper by 10 ms of simulated time, running whatever
			// other threads have posted, then sleeps 10 ms so those threads can make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the server and other threads a moment to answer what a negative check waits on. */
	protected static void settle() {
		// There is no condition here: the looper runs every 20 ms for a fixed 1.5 seconds, for
		// checks that something did not happen.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The views of a type below root, in order. */
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		// Depth-first, with the root before its children, so the list follows the order of the
		// layout tree.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The context menu that view's listener builds for the item at position, as a long click does. */
	protected static ContextMenu contextMenu(AdapterView<?> view, int position) {
		// The long click listener runs first, with the position also used as the id, so whatever
		// it records for that item is in place before the menu is built.
		if (view.getOnItemLongClickListener() != null) {
			view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
		}
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		// The menu comes from the context menu listener that the shadow holds, called with no menu
		// info.
		shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
		return menu;
	}

	protected static void choose(Menu menu, int itemId) {
		menu.performIdentifierAction(itemId, 0);
		// Idling runs whatever the chosen action posted to the main looper.
		idle();
	}

	/**
	 * Puts a short file into the download folder, as if it had been downloaded; it starts with a
	 * PDF header followed by the name.
	 */
	protected static File downloaded(String name) throws Exception {
		File file = new File(LocalStorage.getDefaultDownloadDir(), name);
		Files.write(file.toPath(), ("%PDF-1.4 " + name).getBytes());
		return file;
	}

	protected static String unique(String prefix) {
		// Appends the first 8 characters of a random UUID, which are hex digits, so "reader"
		// becomes something like reader1a2b3c4d.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for a new alert whose message contains the text. */
	protected static AlertDialog waitForAlert(String text) {
		// Only a showing alert counts, so an earlier alert that was dismissed with the same text
		// does not end the wait. The latest dialog must be an AlertDialog.
		waitFor(() -> latestAlert() != null && latestAlert().isShowing() && message(latestAlert()).contains(text));
		return latestAlert();
	}

	protected static String message(AlertDialog dialog) {
		TextView view = (TextView) dialog.findViewById(android.R.id.message);
		// An alert without a message view reads as an empty string.
		return view == null ? "" : view.getText().toString();
	}

	protected static void clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles afterwards so the work the button posted to the main looper has run before the
		// caller checks anything.
		idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String startedActivity(Activity activity) {
		// Takes the next started intent off the shadow's queue, so each call sees a later start;
		// the result is null when nothing was started.
		android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Registers an account on the book server stand-in and logs it in as the app does. */
	protected static UserEntity login(String loginName, String password) throws Exception {
		final String[] answer = new String[1];
		// The nick name is 昵称 followed by the login name. The register answer is only waited for
		// and never checked.
		HttpFactory.getInstance().register(loginName, password, "昵称" + loginName, null, handler(answer));
		waitFor(() -> answer[0] != null);
		// Cleared so the next wait ends on the login answer and not on the register answer.
		answer[0] = null;
		HttpFactory.getInstance().login(loginName, password, handler(answer));
		waitFor(() -> answer[0] != null);
		UserEntity user = com.brarirel.login.LoginDataProcess.process(answer[0]);
		LoginConst.setCurrentUser(user);
		// The stored token is the user written as XML, from which LoginConst.init restores this
		// user, as the VIP restart check relies on.
		LocalStorage.writeToken(XmlParser.GenerateXML(user));
		return user;
	}

	protected static HttpFactory.HttpHandler handler(final String[] answer) {
		return new HttpFactory.HttpHandler() {
			@Override
			public void onComplete(String result) {
				answer[0] = result;
			}

			@Override
			public void onHttpError(String msg) {
				// Any HTTP error becomes the text HTTP_ERROR, so waits also end when a request
				// fails.
				answer[0] = "HTTP_ERROR";
			}
		};
	}
}
