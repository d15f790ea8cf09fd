/*
 * Stand-in for the Google Analytics v2 SDK's Transaction and its builders: a plain value that the
 * Tracker stand-in logs.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

	private final Builder details;
	private final List<Item> items = new ArrayList<Item>();

	private Transaction(Builder details) {
		this.details = details;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	@Override
	public String toString() {
		return "order " + details.orderId + ", total " + details.totalCostInMicros + ", affiliation " + details.affiliation
				+ ", tax " + details.totalTaxInMicros + ", shipping " + details.shippingCostInMicros + ", items " + items;
	}

	public static class Builder {
		private final String orderId;
		private final long totalCostInMicros;
		private String affiliation;
		private long totalTaxInMicros;
		private long shippingCostInMicros;

		public Builder(String orderId, long totalCostInMicros) {
			this.orderId = orderId;
			this.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			this.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			this.totalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			this.shippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}

	public static class Item {
		private final Builder details;

		private Item(Builder details) {
			this.details = details;
		}

		@Override
		public String toString() {
			return details.sku + " (" + details.name + ", " + details.productCategory + ") " + details.quantity + " x "
					+ details.priceInMicros;
		}

		public static class Builder {
			private final String sku;
			private final String name;
			private final long priceInMicros;
			private final long quantity;
			private String productCategory;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				this.sku = sku;
				this.name = name;
				this.priceInMicros = priceInMicros;
				this.quantity = quantity;
			}

			public Builder setProductCategory(String productCategory) {
				this.productCategory = productCategory;
				return this;
			}

			public Item build() {
				return new Item(this);
			}
		}
	}
}
