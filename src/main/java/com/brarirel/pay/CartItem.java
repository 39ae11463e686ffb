/*
 * Serializable value object describing one purchase option, so it can travel as an Intent extra
 * and be read back with getSerializableExtra. It holds plain fields with getters and setters, with
 * no checks and no defaults beyond Java's zero, false and null.
 */
package com.brarirel.pay;

import java.io.Serializable;

public class CartItem implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable after the class changes, as long
	 * as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1320922721808384223L;

	private int cart_id;
	/**
	 * Whole-number amount that PayActivity copies into its editable amount field as the starting
	 * price.
	 */
	private int cart_money;
	private int cart_money_points;
	private int cart_award_points; 
	private String cart_desc; 
	private boolean cart_vip;
	private int cart_total_points;
	private String cart_info;
	
	public int getCart_id() {
		return cart_id;
	}
	public void setCart_id(int cart_id) {
		this.cart_id = cart_id;
	}
	public int getCart_money() {
		return cart_money;
	}
	public void setCart_money(int cart_money) {
		this.cart_money = cart_money;
	}
	public int getCart_money_points() {
		return cart_money_points;
	}
	public void setCart_money_points(int cart_money_points) {
		this.cart_money_points = cart_money_points;
	}
	public int getCart_award_points() {
		return cart_award_points;
	}
	public void setCart_award_points(int cart_award_points) {
		this.cart_award_points = cart_award_points;
	}
	public String getCart_desc() {
		return cart_desc;
	}
	public void setCart_desc(String cart_desc) {
		this.cart_desc = cart_desc;
	}
	public boolean isCart_vip() {
		return cart_vip;
	}
	public void setCart_vip(boolean cart_vip) {
		this.cart_vip = cart_vip;
	}
	public int getCart_total_points() {
		return cart_total_points;
	}
	public void setCart_total_points(int cart_total_points) {
		this.cart_total_points = cart_total_points;
	}

	public String getCart_info() {
		return cart_info;
	}
	public void setCart_info(String cart_info) {
		this.cart_info = cart_info;
	}
	
}
