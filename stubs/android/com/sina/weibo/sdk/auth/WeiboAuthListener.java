// Stand-in for the Weibo SDK's authorize callback (sign-in, not served by any reachable registry).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * No onWeiboException, unlike the Weibo SDK's listener.
 */
public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onCancel();
}
