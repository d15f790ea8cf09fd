/*
 * Stand-in for the in-app billing helper's inventory: the purchases that the billing stand-in holds.
 */
package com.lanvavel.utils;

import java.util.List;

public class Inventory {

	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = purchases;
	}

	public boolean hasPurchase(String sku) {
		for (Purchase purchase : purchases) {
			if (purchase.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}
}
