package com.dradelor.receipt.data;

import java.util.Collections;
import java.util.List;

/**
 * The data a {@link com.dradelor.receipt.model.ReceiptTemplate} is rendered
 * against: the store, the sale and, optionally, its fiscal identifiers.
 */
public final class ReceiptData {

    public final Store store;
    public final Sale sale;
    /** Null for a non-fiscal render. */
    public final Fiscal fiscal;

    public ReceiptData(Store store, Sale sale) {
        this(store, sale, null);
    }

    /**
     * No argument is null-checked; fiscal may be null, and the others are stored as passed.
     */
    public ReceiptData(Store store, Sale sale, Fiscal fiscal) {
        this.store = store;
        this.sale = sale;
        this.fiscal = fiscal;
    }

    /** Shop/tenant identity block. */
    public static final class Store {
        public final String name;
        public final String description;
        public final String address;
        /** Country label, e.g. "Zambia". */
        public final String country;
        /** Currency code, e.g. "ZMW". */
        public final String currency;
        public final String tpin;
        public final String website;

        public Store(String name, String description, String address,
                     String country, String currency, String tpin, String website) {
            this.name = name;
            this.description = description;
            this.address = address;
            this.country = country;
            this.currency = currency;
            this.tpin = tpin;
            this.website = website;
        }
    }

    /** A sale with its line items and payment details. */
    public static final class Sale {
        public final String id;
        public final String createdAt;
        public final String paymentMethod;
        public final String madeBy;
        public final double amountPaid;
        public final List<Item> items;
        /**
         * Boxed so that null means no amount owed was supplied; the shorter constructors pass
         * null.
         */
        public final Double customerOwes;
        public final String customerName;

        public Sale(String id, String createdAt, String paymentMethod,
                    double amountPaid, String madeBy, List<Item> items) {
            // Delegates with no amount owed and no customer name.
            this(id, createdAt, paymentMethod, amountPaid, madeBy, items, null, null);
        }

        public Sale(String id, String createdAt, String paymentMethod,
                    double amountPaid, String madeBy, List<Item> items, Double customerOwes) {
            this(id, createdAt, paymentMethod, amountPaid, madeBy, items, customerOwes, null);
        }

        public Sale(String id, String createdAt, String paymentMethod,
                    double amountPaid, String madeBy, List<Item> items, Double customerOwes,
                    String customerName) {
            this.id = id;
            this.createdAt = createdAt;
            this.paymentMethod = paymentMethod;
            this.amountPaid = amountPaid;
            this.madeBy = madeBy;
            // Wraps the caller's list as a read-only view rather than copying it. A null list
            // throws here, and later changes to the caller's list still show through.
            this.items = Collections.unmodifiableList(items);
            this.customerOwes = customerOwes;
            this.customerName = customerName;
        }

        /** Sum of line totals. */
        public double total() {
            double t = 0;
            // Sums each item's stored total as given, without re-applying qty, price or discount.
            // A sale with no items totals 0.
            for (Item i : items) t += i.total;
            return t;
        }

        /** Amount paid minus the total, in whole cents. */
        public double change() {
            // Not clamped: paying 50 against a total of 65.5 gives -15.5, so callers decide
            // whether a negative result is shown. Taken in cents so float noise (0.8 paid for
            // 0.7 + 0.1) gives 0 rather than a tiny non-zero change.
            return (Math.round(amountPaid * 100) - Math.round(total() * 100)) / 100.0;
        }
    }

    /** One line item. */
    public static final class Item {
        public final String name;
        public final double qty;
        public final double price;
        public final double discount;
        /**
         * Taken as given by the constructor and not checked against qty, price and discount.
         */
        public final double total;

        public Item(String name, double qty, double price, double discount, double total) {
            this.name = name;
            this.qty = qty;
            this.price = price;
            this.discount = discount;
            this.total = total;
        }
    }

    /** ZRA fiscalisation identifiers. */
    public static final class Fiscal {
        /** Verification URL. */
        public final String link;
        public final boolean fiscalised;
        public final String label;
        public final String invoiceNo;
        public final String sdcId;
        public final String mrcNo;
        public final String vsdcDate;
        public final String internalData;
        public final String signature;

        public Fiscal(String link, boolean fiscalised, String label, String invoiceNo,
                      String sdcId, String mrcNo, String vsdcDate, String internalData,
                      String signature) {
            this.link = link;
            this.fiscalised = fiscalised;
            this.label = label;
            this.invoiceNo = invoiceNo;
            this.sdcId = sdcId;
            this.mrcNo = mrcNo;
            this.vsdcDate = vsdcDate;
            this.internalData = internalData;
            this.signature = signature;
        }
    }
}
