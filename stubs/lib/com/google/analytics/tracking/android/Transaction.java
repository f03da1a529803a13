/*
 * Stand-in for Google Analytics v2's e-commerce Transaction (not served): holds the order and its
 * items so the stand-in Tracker can log them; nothing is sent.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    private final String orderId;
    private final long totalCostInMicros;
    private final String affiliation;
    private final List<Item> items = new ArrayList<Item>();

    private Transaction(Builder builder) {
        this.orderId = builder.orderId;
        this.totalCostInMicros = builder.totalCostInMicros;
        this.affiliation = builder.affiliation;
    }

    public void addItem(Item item) {
        this.items.add(item);
    }

    @Override
    public String toString() {
        return this.orderId + " (" + this.affiliation + ") " + this.totalCostInMicros + " micros, items " + this.items;
    }

    /**
     * This builder takes only the order id, the total and the affiliation. The Google Analytics v2
     * builder also sets tax, shipping cost and currency code, and this stub has no setters for
     * them.
     */
    public static class Builder {
        private final String orderId;
        private final long totalCostInMicros;
        private String affiliation;

        public Builder(String orderId, long totalCostInMicros) {
            this.orderId = orderId;
            this.totalCostInMicros = totalCostInMicros;
        }

        public Builder setAffiliation(String affiliation) {
            this.affiliation = affiliation;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }

    public static class Item {
        private final String sku;
        private final String name;
        private final long priceInMicros;
        private final long quantity;

        private Item(Builder builder) {
            this.sku = builder.sku;
            this.name = builder.name;
            this.priceInMicros = builder.priceInMicros;
            this.quantity = builder.quantity;
        }

        @Override
        public String toString() {
            return this.quantity + " x " + this.sku + " (" + this.name + ") " + this.priceInMicros + " micros";
        }

        public static class Builder {
            private final String sku;
            private final String name;
            private final long priceInMicros;
            private final long quantity;

            public Builder(String sku, String name, long priceInMicros, long quantity) {
                this.sku = sku;
                this.name = name;
                this.priceInMicros = priceInMicros;
                this.quantity = quantity;
            }

            public Item build() {
                return new Item(this);
            }
        }
    }
}
