// Stand-in for the QQ (Tencent) SDK's error (sign-in, not served by any reachable registry).
package com.tencent.tauth;

public class UiError {
	public String errorDetail;

	/**
	 * Only errorDetail; the Tencent SDK's UiError also has errorCode and errorMessage.
	 */
	public UiError(String errorDetail) {
		this.errorDetail = errorDetail;
	}
}
