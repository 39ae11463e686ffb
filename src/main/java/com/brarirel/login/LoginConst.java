/*
 * Holds the logged-in user in one static field shared across the app and mirrors it into
 * LocalStorage as XStream XML. init restores the user at startup, login and logout replace or drop
 * it, and updateBuyBookIds edits the stored purchase list.
 */
package com.brarirel.login;

import android.content.Context;

import com.brarirel.pdf.reader.XmlParser;
import com.brarirel.xrs.LocalStorage;

public class LoginConst {
	private static UserEntity currentUser;

	/**
	 * 从本地保存的登录信息恢复用户,登录已失效时不恢复
	 */
	public static void init(Context context) {
		try {
			String token = LocalStorage.getToken();
			if (token != null) {
				// A stored value that won't parse or isn't a UserEntity lands in the catch and
				// leaves no user.
				UserEntity user = (UserEntity) XmlParser.fromXML(token);
				if (SessionCheck.checkSessionValid(user)) {
					currentUser = user;
				}
			}
		} catch (Exception e) {
			currentUser = null;
		}
	}

	public static boolean isLogin() {
		return currentUser != null;
	}

	public static boolean isVIP() {
		return currentUser != null && currentUser.getVip() == 1;
	}

	public static UserEntity getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(UserEntity user) {
		currentUser = user;
	}

	/**
	 * 服务器的登录应答:用户成为当前用户并保存登录信息
	 */
	public static void login(String result, int loginType) throws Exception {
		UserEntity user = LoginDataProcess.process(result);
		user.setLoginType(loginType);
		setCurrentUser(user);
		LocalStorage.writeToken(XmlParser.GenerateXML(user));
	}

	public static void logout() {
		currentUser = null;
		LocalStorage.clearToken();
	}

	public static void updateBuyBookIds(int bookSetId) {
		if (currentUser == null) {
			return;
		}
		String list = currentUser.getBuyedBookSetList();
		// Keeps the ,id, form: ",3,5" becomes ",3,5," and adding 7 gives ",3,5,7,"; an empty list
		// gives ",7,".
		if (!list.endsWith(",")) {
			list += ",";
		}
		currentUser.setBuyedBookSetList(list + bookSetId + ",");
		try {
			LocalStorage.writeToken(XmlParser.GenerateXML(currentUser));
		} catch (Exception e) {
		}
	}
}
