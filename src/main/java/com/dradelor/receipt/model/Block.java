package com.dradelor.receipt.model;

import java.util.List;

/**
 * One typed block of a receipt template.
 */
public abstract class Block {

    /** The block type string, for logging / {@link Unknown}. */
    public abstract String type();

    /** Logo slot; this block only carries layout. */
    public static final class Logo extends Block {
        public final boolean enabled;
        public final Align align;
        /**
         * In dots. The parser caps it at TemplateParser.MAX_DOTS, so a template value of 2000
         * becomes 1024.
         */
        public final int maxWidth;
        public Logo(boolean enabled, Align align, int maxWidth) {
            this.enabled = enabled;
            this.align = align;
            this.maxWidth = maxWidth;
        }
        @Override public String type() { return "logo"; }
    }

    /** A text line. {@code overflow} controls what happens when the value is
     *  wider than the printable width. */
    public static final class Text extends Block {
        public final String value;
        public final Align align;
        public final TextSize size;
        public final boolean bold;
        /**
         * The parser defaults this to NONE for text and footer blocks, and to WRAP for kv.
         */
        public final Overflow overflow;
        public Text(String value, Align align, TextSize size, boolean bold, Overflow overflow) {
            this.value = value;
            this.align = align;
            this.size = size;
            this.bold = bold;
            this.overflow = overflow;
        }
        @Override public String type() { return "text"; }
    }

    /** A full-width rule of a repeated {@code char}. */
    public static final class Divider extends Block {
        /**
         * The parser keeps only the first character of the template's string and falls back to '-'
         * when it is empty.
         */
        public final char ch;
        public Divider(char ch) { this.ch = ch; }
        @Override public String type() { return "divider"; }
    }

    /** A label column of {@code labelWidth} and a value. */
    public static final class Kv extends Block {
        public final String label;
        public final String value;
        /**
         * In characters. The parser caps it at TemplateParser.MAX_CHARS (128) and defaults it to
         * 10.
         */
        public final int labelWidth;
        public final Overflow overflow;
        public Kv(String label, String value, int labelWidth, Overflow overflow) {
            this.label = label;
            this.value = value;
            this.labelWidth = labelWidth;
            this.overflow = overflow;
        }
        @Override public String type() { return "kv"; }
    }

    /** One column of an {@link ItemTable}. {@code field} is the item field key
     *  the column shows. */
    public static final class Column {
        public final String header;
        /**
         * Defaults to "name" when the template column omits it.
         */
        public final String field;
        /**
         * In characters, capped at MAX_CHARS by the parser; 0 when the template gives no width.
         */
        public final int width;
        public final boolean flex;
        public final Align align;
        public Column(String header, String field, int width, boolean flex, Align align) {
            this.header = header;
            this.field = field;
            this.width = width;
            this.flex = flex;
            this.align = align;
        }
    }

    /** The list of sale items, with an optional detail row. */
    public static final class ItemTable extends Block {
        public final List<Column> columns;
        public final String detailRowValue;   // null => no detail row
        /**
         * The parser sets this true whenever a detailRow object is present, even when
         * detailRowValue ends up null because its value was empty.
         */
        public final boolean detailWhenQtyOverOne;
        public ItemTable(List<Column> columns, String detailRowValue, boolean detailWhenQtyOverOne) {
            this.columns = columns;
            this.detailRowValue = detailRowValue;
            this.detailWhenQtyOverOne = detailWhenQtyOverOne;
        }
        @Override public String type() { return "itemTable"; }
    }

    /** The total / paid / change breakdown. The row labels are template-driven
     *  so a host can localise them (the defaults are English). */
    public static final class Totals extends Block {
        /**
         * Defaults to true in the parser when the template omits it.
         */
        public final boolean showChangeIfPositive;
        public final String totalLabel;       // e.g. "TOTAL:"
        public final String paidLabel;        // e.g. "PAID:"
        public final String changeLabel;      // e.g. "CHANGE:"

        /** Credit-sale labels. */
        public final String paidNowLabel;     // e.g. "PAID NOW:"
        public final String onAccountLabel;   // e.g. "ON ACCOUNT:"
        public final String owesLabel;        // e.g. "OWES IN ALL:"

        public Totals(boolean showChangeIfPositive, String totalLabel,
                      String paidLabel, String changeLabel) {
            this(showChangeIfPositive, totalLabel, paidLabel, changeLabel,
                    DEFAULT_PAID_NOW_LABEL, DEFAULT_ON_ACCOUNT_LABEL, DEFAULT_OWES_LABEL);
        }

        public Totals(boolean showChangeIfPositive, String totalLabel,
                      String paidLabel, String changeLabel,
                      String paidNowLabel, String onAccountLabel, String owesLabel) {
            this.showChangeIfPositive = showChangeIfPositive;
            this.totalLabel = totalLabel;
            this.paidLabel = paidLabel;
            this.changeLabel = changeLabel;
            this.paidNowLabel = paidNowLabel;
            this.onAccountLabel = onAccountLabel;
            this.owesLabel = owesLabel;
        }

        /** Default English credit-row labels. */
        public static final String DEFAULT_PAID_NOW_LABEL = "PAID NOW:";
        public static final String DEFAULT_ON_ACCOUNT_LABEL = "ON ACCOUNT:";
        public static final String DEFAULT_OWES_LABEL = "OWES IN ALL:";
        @Override public String type() { return "totals"; }
    }

    /** The closing footer line. */
    public static final class Footer extends Block {
        public final String value;
        public final Align align;
        public final Overflow overflow;
        public Footer(String value, Align align, Overflow overflow) {
            this.value = value;
            this.align = align;
            this.overflow = overflow;
        }
        @Override public String type() { return "footer"; }
    }

    /** Drives the paper forward without printing. */
    public static final class Feed extends Block {
        /**
         * The parser caps this at MAX_FEED_LINES, so 50 becomes 20; the default is 1.
         */
        public final int lines;
        public Feed(int lines) { this.lines = lines; }
        @Override public String type() { return "feed"; }
    }

    /** A paper cut. */
    public static final class Cut extends Block {
        @Override public String type() { return "cut"; }
    }

    /** ZRA fiscalisation block: a QR code with a caption, or a pending banner. */
    public static final class ZraFiscal extends Block {
        public final Align align;
        /**
         * In dots, capped at MAX_DOTS by the parser; defaults to 240.
         */
        public final int qrMaxWidth;
        public final String caption;          // ZRA-mode caption
        public final String pendingHeading;   // no-link: banner heading
        public final String pendingText;      // no-link: banner body
        public ZraFiscal(Align align, int qrMaxWidth, String caption,
                         String pendingHeading, String pendingText) {
            this.align = align;
            this.qrMaxWidth = qrMaxWidth;
            this.caption = caption;
            this.pendingHeading = pendingHeading;
            this.pendingText = pendingText;
        }
        @Override public String type() { return "zraFiscal"; }
    }

    /** A block type this build doesn't recognise; keeps the raw type string. */
    public static final class Unknown extends Block {
        private final String raw;
        public Unknown(String raw) { this.raw = raw; }
        /**
         * Returns the raw string unchanged, which is empty when the template block had no type.
         */
        @Override public String type() { return raw; }
    }
}
