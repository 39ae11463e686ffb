/*
 * Intent extra key under which the CartItem is passed.
 */
package com.brarirel.pay;

public class PayConst {


	public static final String ORDER_INFO = "orderInfo";
}
