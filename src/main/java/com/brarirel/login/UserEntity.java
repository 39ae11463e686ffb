/*
 * Mutable profile of the logged-in user. LoginConst stores whole instances as XStream XML, which
 * records field names, so renaming a field changes what stored logins read back into.
 */
package com.brarirel.login;

public class UserEntity {
	private String loginName;
	private String nickName;
	/** 0 本站账号, 1 QQ, 2 微博 */
	private int loginType;
	/** 1 VIP */
	private int vip;
	private int ads;
	/** 已购买的图书集编号,如 ,3,5, */
	private String buyedBookSetList = "";

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getAds() {
		return ads;
	}

	public void setAds(int ads) {
		this.ads = ads;
	}

	public String getBuyedBookSetList() {
		return buyedBookSetList;
	}

	/**
	 * Keep this non-null, because LoginConst.updateBuyBookIds calls endsWith on it.
	 */
	public void setBuyedBookSetList(String buyedBookSetList) {
		this.buyedBookSetList = buyedBookSetList;
	}
}
