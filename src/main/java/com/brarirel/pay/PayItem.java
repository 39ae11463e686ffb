/*
 * Plain holder for one payment record: order id, order time, amount and pay type, each kept as the
 * string it was set to, with a getter and setter each.
 */
package com.brarirel.pay;

public class PayItem {
	private String orderId;
	private String orderTime;
	private String money;
	private String payType;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}
}
