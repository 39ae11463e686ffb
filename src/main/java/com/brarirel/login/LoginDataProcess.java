/*
 * Parses a JSON login reply into a UserEntity. login_name is required, and a missing one throws
 * JSONException; the other fields fall back to empty or 0.
 */
package com.brarirel.login;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDataProcess {

	/**
	 * 服务器登录应答 {"login_name","nick_name","vip","ads","books"} 转为用户,其它应答抛出异常
	 */
	public static UserEntity process(String result) throws JSONException {
		JSONObject obj = new JSONObject(result);
		UserEntity user = new UserEntity();
		user.setLoginName(obj.getString("login_name"));
		user.setNickName(obj.optString("nick_name", ""));
		user.setVip(obj.optInt("vip", 0));
		user.setAds(obj.optInt("ads", 0));
		user.setBuyedBookSetList(obj.optString("books", ""));
		return user;
	}
}
