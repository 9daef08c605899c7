/*
 * Immutable receipt data handed to rendering: a store header, one sale with its line items, and an
 * optional fiscal status. Sale derives its total from the items' stored totals and its change from
 * the amount paid. It recomputes both on each call rather than caching them. All fields are public
 * finals set once in constructors, so readers access them directly.
 */
package com.dradelor.receipt.data;

import java.util.Collections;
import java.util.List;

/** The domain data to render. */
public final class ReceiptData {

    /** Store header; every field optional. */
    public final Store store;
    public final Sale sale;
    /** ZRA fiscal status; may be {@code null}. */
    public final Fiscal fiscal;

    public ReceiptData(Store store, Sale sale) {
        // Leaves fiscal null, so anything reading this data must treat a null fiscal as having no
        // fiscal data.
        this(store, sale, null);
    }

    public ReceiptData(Store store, Sale sale, Fiscal fiscal) {
        this.store = store;
        this.sale = sale;
        this.fiscal = fiscal;
    }

    /**
     * Store header; every field optional.
     */
    public static final class Store {
        public final String name, description, address, country, currency, tpin, website;
        public Store(String name, String description, String address, String country,
                     String currency, String tpin, String website) {
            this.name = name; this.description = description; this.address = address;
            this.country = country; this.currency = currency; this.tpin = tpin; this.website = website;
        }
    }

    public static final class Sale {
        public final String id, createdAt, paymentMethod, madeBy;
        public final double amountPaid;
        public final List<Item> items;

        public Sale(String id, String createdAt, String paymentMethod, double amountPaid,
                    String madeBy, List<Item> items) {
            this.id = id; this.createdAt = createdAt; this.paymentMethod = paymentMethod;
            this.amountPaid = amountPaid; this.madeBy = madeBy;
            // The unmodifiable view blocks writes through items but is not a copy, so later
            // changes to the caller's list still show here; a null list throws
            // NullPointerException.
            this.items = Collections.unmodifiableList(items);
        }

        public double total() {
            // Sums each item's stored total rather than qty times price less discount; an empty
            // list yields 0.
            double t = 0;
            for (Item i : items) t += i.total;
            return t;
        }

        /**
         * Negative when underpaid: paying 100 against items totalling 120.5 gives -20.5.
         */
        public double change() { return amountPaid - total(); }
    }

    public static final class Item {
        public final String name;
        /**
         * total is stored as passed and is not checked against qty, price or discount.
         */
        public final double qty, price, discount, total;
        public Item(String name, double qty, double price, double discount, double total) {
            this.name = name; this.qty = qty; this.price = price;
            this.discount = discount; this.total = total;
        }
    }

    /** ZRA fiscal status: the data behind the {@code zraFiscal} block. */
    public static final class Fiscal {
        public final String link;
        public final boolean fiscalised;
        public final String label, invoiceNo, sdcId, mrcNo, vsdcDate, internalData, signature;

        public Fiscal(String link, boolean fiscalised, String label, String invoiceNo,
                      String sdcId, String mrcNo, String vsdcDate, String internalData,
                      String signature) {
            this.link = link; this.fiscalised = fiscalised; this.label = label;
            this.invoiceNo = invoiceNo; this.sdcId = sdcId; this.mrcNo = mrcNo;
            this.vsdcDate = vsdcDate; this.internalData = internalData; this.signature = signature;
        }
    }
}
