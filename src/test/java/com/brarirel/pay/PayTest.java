/*
 * Checks coin and VIP purchases, and spending coins on paid books, against the book server, with
 * PayConnect.setTestPaid choosing the payment outcome. The base class resets that setting to 0
 * before each test, and with 0 no payment completes. Balances are read back from the server as raw
 * answer strings.
 */
package com.brarirel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.brarirel.database.DbFactory;
import com.brarirel.login.LoginConst;
import com.brarirel.login.UserEntity;
import com.brarirel.pdf.reader.BaseApplication;
import com.brarirel.xrs.AppTestCase;
import com.brarirel.xrs.BooksDetailActivity;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.R;
import com.wanpu.pay.PayConnect;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PayTest extends AppTestCase {

	/**
	 * Returns the server's raw answer to a balance query, for example "500" after the 500-coin
	 * top-up.
	 */
	private static String points(UserEntity user) {
		String[] answer = new String[1];
		HttpFactory.getInstance().queryPoints(user.getLoginName(), handler(answer));
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/**
	 * Reads the cart from the server and copies the money, the VIP flag and the total points of
	 * the entry at cartIndex into a CartItem. It then opens the pay screen with that item and
	 * presses submit. Here index 0 buys 500 coins and index 2 buys VIP.
	 */
	private static PayActivity pay(int cartIndex) throws Exception {
		String[] answer = new String[1];
		HttpFactory.getInstance().queryCart(handler(answer));
		waitFor(() -> answer[0] != null);
		org.json.JSONObject obj = new org.json.JSONArray(answer[0]).getJSONObject(cartIndex);
		CartItem item = new CartItem();
		item.setCart_money(obj.getInt("cart_money"));
		// The server sends the VIP flag as an integer, where 1 marks a VIP entry.
		item.setCart_vip(obj.getInt("cart_vip") == 1);
		item.setCart_total_points(obj.getInt("cart_total_points"));
		Intent intent = new Intent(BaseApplication.getContext(), PayActivity.class).putExtra(PayConst.ORDER_INFO, item);
		PayActivity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		activity.findViewById(R.id.submitBtn).performClick();
		return activity;
	}

	@Test
	public void payingForCoinsNeedsALoginAndAPayment() throws Exception {
		pay(0);
		waitForAlert("您没有登录,请先登录");

		UserEntity user = login(unique("payer"), "pw");
		pay(0);
		// Without a completed payment, only a toast appears and the balance stays at 0.
		waitFor(() -> "支付未完成".equals(toast()));
		assertEquals("0", points(user));

		PayConnect.setTestPaid(2);
		pay(0);
		waitForAlert("500书币已到账");
		assertEquals("500", points(user));
		assertTrue(!LoginConst.isVIP());
	}

	@Test
	public void payingForVipMakesTheAccountVip() throws Exception {
		login(unique("vip"), "pw");
		PayConnect.setTestPaid(1);
		pay(2);
		waitForAlert("VIP账户");
		assertTrue(LoginConst.isVIP());
		// A restart from the stored token must keep the VIP state, since init rebuilds the user
		// from that token.
		LoginConst.setCurrentUser(null);
		LoginConst.init(BaseApplication.getContext());
		assertTrue(LoginConst.isVIP());
	}

	@Test
	public void discountPaymentAddsPointsForTheAmount() throws Exception {
		// The discount screen takes an int under orderInfo; the value 5 used here yields 5000
		// coins.
		Intent intent = new Intent(BaseApplication.getContext(), PayDiscountActivity.class).putExtra("orderInfo", 5);
		PayDiscountActivity activity = Robolectric.buildActivity(PayDiscountActivity.class, intent).setup().get();
		activity.findViewById(R.id.submitBtn).performClick();
		waitForAlert("您没有登录,请先登录");

		UserEntity user = login(unique("discount"), "pw");
		// The same screen is reused after logging in, so the login check happens on each submit
		// and not when the screen opens.
		activity.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> "支付未完成".equals(toast()));
		PayConnect.setTestPaid(2);
		activity.findViewById(R.id.submitBtn).performClick();
		waitForAlert("5000书币已到账");
		assertEquals("5000", points(user));
	}

	/**
	 * Book set 3 is a paid set in the local database, so the database is initialised before its
	 * detail screen opens.
	 */
	private static BooksDetailActivity paidSet() {
		DbFactory.initDatabase(BaseApplication.getContext());
		Intent intent = new Intent(BaseApplication.getContext(), BooksDetailActivity.class).putExtra("BOOKSETID", 3);
		return Robolectric.buildActivity(BooksDetailActivity.class, intent).setup().get();
	}

	private static void addPoints(UserEntity user, int points) {
		String[] answer = new String[1];
		// Each top-up gets its own unique order id.
		HttpFactory.getInstance().addPointsNew(user.getLoginName(), points, 1, unique("order"), "1", handler(answer));
		waitFor(() -> answer[0] != null);
	}

	/**
	 * One book of set 3 costs exactly 5 coins: 5 go in, the file downloads, 0 are left, and the
	 * second book is refused.
	 */
	@Test
	public void buyingOneBookSpendsFiveCoins() throws Exception {
		UserEntity user = login(unique("buyer"), "pw");
		addPoints(user, 5);
		BooksDetailActivity detail = paidSet();
		com.brarirel.xrs.DownloadTest.clickDownload(detail, 0);
		File file = new File(LocalStorage.getDefaultDownloadDir(), "三国演义1.pdf");
		waitFor(() -> file.exists());
		assertEquals("0", points(user));

		com.brarirel.xrs.DownloadTest.clickDownload(detail, 1);
		waitForAlert("您账户的书币不足");
	}

	@Test
	public void unlockingAWholeSet() throws Exception {
		UserEntity user = login(unique("set"), "pw");
		BooksDetailActivity detail = paidSet();
		detail.findViewById(R.id.button_buyAll).performClick();
		waitForAlert("您账户的书币不足");

		// The whole set costs 10 coins here: with 0 the purchase is refused, and 10 unlocks the
		// set and leaves 0.
		addPoints(user, 10);
		detail.findViewById(R.id.button_buyAll).performClick();
		waitForAlert("全部解锁成功");
		assertEquals(View.GONE, detail.findViewById(R.id.container).getVisibility());
		// Bought sets are kept as a comma-wrapped id list, which here holds only set 3.
		assertEquals(",3,", LoginConst.getCurrentUser().getBuyedBookSetList());
		assertEquals("0", points(user));
		// the set stays unlocked on the next visit
		assertEquals(View.GONE, paidSet().findViewById(R.id.container).getVisibility());
	}
}
