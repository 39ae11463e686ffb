// Stand-in for the Wanpu pay SDK (billing, not served by any reachable registry). It takes no
// money: every payment answers unpaid, unless a test's own call to setTestPaid says otherwise.
package com.wanpu.pay;

import android.content.Context;
import android.provider.Settings;

public class PayConnect {
	private static PayConnect instance;
	private static int testPayType = 0;

	public static PayConnect getInstance(String appId, String channelId, Context context) {
		return getInstance(context);
	}

	public static PayConnect getInstance(Context context) {
		if (instance == null) {
			instance = new PayConnect();
		}
		return instance;
	}

	/** For tests only: payments answer paid with this pay type (0: unpaid again). */
	public static void setTestPaid(int payType) {
		testPayType = payType;
	}

	public String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void pay(Context context, String orderId, String userId, float price, String goodsName,
			String goodsDesc, String notifyUrl, PayResultListener listener) {
		if (testPayType != 0) {
			listener.onPayFinish(context, orderId, 0, "支付成功", testPayType, price, goodsName);
		} else {
			listener.onPayFinish(context, orderId, -1, "支付未完成", 0, price, goodsName);
		}
	}

	public void closePayView(Context context) {
	}

	public void confirm(String orderId, int payType) {
	}

	public void close() {
	}
}
