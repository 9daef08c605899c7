/*
 * Typed, immutable building blocks of a receipt template, each subclass holding the public final
 * settings for one kind of output section. TemplateParser.parseBlock builds them from JSON,
 * picking the subclass by the JSON type string and filling defaults and width caps. type() returns
 * that same string so consumers can dispatch on it. Types the parser does not recognise become
 * Unknown, which keeps the raw string instead of failing the template.
 */
package com.dradelor.receipt.model;

import java.util.List;

/**
 * A typed block of a receipt {@link ReceiptTemplate}. {@link #type()} is the block's
 * discriminator.
 */
public abstract class Block {

    /**
     * Each known subclass returns a constant equal to the string parseBlock matches, for example
     * itemTable; Unknown returns whatever the JSON held.
     */
    public abstract String type();

    public static final class Logo extends Block {
        public final boolean enabled;
        public final Align align;
        /** Pixel ceiling for the logo image. */
        public final int maxWidth;
        /**
         * The parser defaults maxWidth to 120 and applies only an upper cap of 1024, so a value of
         * 5000 arrives as 1024.
         */
        public Logo(boolean enabled, Align align, int maxWidth) {
            this.enabled = enabled; this.align = align; this.maxWidth = maxWidth;
        }
        @Override public String type() { return "logo"; }
    }

    public static final class Text extends Block {
        public final String value;
        public final Align align;
        public final TextSize size;
        public final boolean bold;
        public final Overflow overflow;
        /**
         * From the parser, size is DOUBLE only for a case-insensitive double, otherwise NORMAL;
         * overflow defaults to NONE.
         */
        public Text(String value, Align align, TextSize size, boolean bold, Overflow overflow) {
            this.value = value; this.align = align; this.size = size;
            this.bold = bold; this.overflow = overflow;
        }
        @Override public String type() { return "text"; }
    }

    public static final class Divider extends Block {
        /** Single character repeated across the line, e.g. {@code '-'} or {@code '='}. */
        public final char ch;
        /**
         * The parser keeps just the first character of the JSON string and falls back to a dash
         * when it is empty.
         */
        public Divider(char ch) { this.ch = ch; }
        @Override public String type() { return "divider"; }
    }

    public static final class Kv extends Block {
        public final String label;
        public final String value;
        public final int labelWidth;
        public final Overflow overflow;
        /**
         * labelWidth defaults to 10 and is capped at 128; unlike Text and Footer, overflow
         * defaults to WRAP.
         */
        public Kv(String label, String value, int labelWidth, Overflow overflow) {
            this.label = label; this.value = value; this.labelWidth = labelWidth;
            this.overflow = overflow;
        }
        @Override public String type() { return "kv"; }
    }

    /** One column of an {@link ItemTable}. */
    public static final class Column {
        public final String header;
        /** Item field this column shows. */
        public final String field;
        /** Character width of the column. */
        public final int width;
        public final boolean flex;
        public final Align align;
        /**
         * The parser defaults field to name and width to 0, capping width at 128.
         */
        public Column(String header, String field, int width, boolean flex, Align align) {
            this.header = header; this.field = field; this.width = width;
            this.flex = flex; this.align = align;
        }
    }

    public static final class ItemTable extends Block {
        /**
         * Stored as passed, without the unmodifiable wrapping that Sale.items gets.
         */
        public final List<Column> columns;
        /** Sub-line template printed under the row, or null for none. */
        public final String detailRowValue;
        /** True whenever a detailRow is present. */
        public final boolean detailWhenQtyOverOne;
        /**
         * detailRowValue arrives null both when detailRow is absent and when its value is missing
         * or empty.
         */
        public ItemTable(List<Column> columns, String detailRowValue, boolean detailWhenQtyOverOne) {
            this.columns = columns; this.detailRowValue = detailRowValue;
            this.detailWhenQtyOverOne = detailWhenQtyOverOne;
        }
        @Override public String type() { return "itemTable"; }
    }

    public static final class Totals extends Block {
        public final boolean showChangeIfPositive;
        public final String totalLabel, paidLabel, changeLabel;
        /**
         * The parser defaults showChangeIfPositive to true and the labels to TOTAL:, PAID: and
         * CHANGE:.
         */
        public Totals(boolean showChangeIfPositive, String totalLabel, String paidLabel, String changeLabel) {
            this.showChangeIfPositive = showChangeIfPositive;
            this.totalLabel = totalLabel; this.paidLabel = paidLabel; this.changeLabel = changeLabel;
        }
        @Override public String type() { return "totals"; }
    }

    public static final class Footer extends Block {
        public final String value;
        public final Align align;
        public final Overflow overflow;
        public Footer(String value, Align align, Overflow overflow) {
            this.value = value; this.align = align; this.overflow = overflow;
        }
        @Override public String type() { return "footer"; }
    }

    public static final class Feed extends Block {
        public final int lines;
        /**
         * The parser defaults lines to 1 and caps it at 20.
         */
        public Feed(int lines) { this.lines = lines; }
        @Override public String type() { return "feed"; }
    }

    public static final class Cut extends Block {
        @Override public String type() { return "cut"; }
    }

    /**
     * ZRA fiscal status: a QR code, or a pending placeholder with a heading and text.
     */
    public static final class ZraFiscal extends Block {
        public final Align align;
        public final int qrMaxWidth;
        public final String caption;
        public final String pendingHeading;
        public final String pendingText;
        /**
         * qrMaxWidth defaults to 240 and is capped at 1024 by the parser.
         */
        public ZraFiscal(Align align, int qrMaxWidth, String caption,
                         String pendingHeading, String pendingText) {
            this.align = align; this.qrMaxWidth = qrMaxWidth; this.caption = caption;
            this.pendingHeading = pendingHeading; this.pendingText = pendingText;
        }
        @Override public String type() { return "zraFiscal"; }
    }

    /**
     * A block {@code type} this version does not know; {@link #type()} returns the raw type.
     */
    public static final class Unknown extends Block {
        private final String raw;
        /**
         * A block whose JSON lacks a type gets the parser's empty default here.
         */
        public Unknown(String raw) { this.raw = raw; }
        @Override public String type() { return raw; }
    }
}
