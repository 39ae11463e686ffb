// Stand-in for the QQ (Tencent) SDK's callback (sign-in, not served by any reachable registry).
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
