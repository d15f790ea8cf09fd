/*
 * Stand-in for the in-app billing helper's purchase: SKU, order id, purchase time and package name.
 */
package com.lanvavel.utils;

public class Purchase {

	private final String sku;
	private final String orderId;
	private final long purchaseTime;
	private final String packageName;

	Purchase(String sku, String orderId, long purchaseTime, String packageName) {
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.packageName = packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getPackageName() {
		return packageName;
	}
}
