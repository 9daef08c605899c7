/*
 * Expands {{ns.field|filter}} tokens in a template string using the receipt data and, for item
 * detail rows, one item. resolve finds each token with TOKEN, lookup maps the namespace and field
 * to a string, and applyFilter applies the optional filter to that value before it replaces the
 * token. The class keeps no state. truncate and trim are also called by the layout engine for
 * column fitting and quantities.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.data.ReceiptData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code {{domain.field|filter}}} resolver shared by Text, Kv, Footer,
 * and item detail rows. Unknown tokens resolve to empty string.
 */
public final class Placeholders {

    private Placeholders() {}

    /**
     * Group 1 is the namespace, group 2 the field, and group 3 the optional filter with its
     * leading pipe and an optional ":digits" argument. Text shaped any other way, such as a name
     * with digits or spaces, does not match and stays literal.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\{\\{([a-zA-Z]+)\\.([a-zA-Z]+)(\\|[a-zA-Z]+(?::\\d+)?)?\\}\\}");

    public static String resolve(String template, ReceiptData d, ReceiptData.Item item) {
        if (template == null) return "";
        Matcher m = TOKEN.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = lookup(m.group(1), m.group(2), d, item);
            // Dropping the pipe turns "|truncate:8" into "truncate:8", the form applyFilter
            // compares against.
            String filter = m.group(3) == null ? null : m.group(3).substring(1);
            value = applyFilter(value, filter, d);
            // quoteReplacement is needed because a value containing '$' or '\' would otherwise be
            // read as a group reference or escape by appendReplacement.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String lookup(String ns, String field, ReceiptData d,
                                 ReceiptData.Item item) {
        if ("store".equals(ns)) {
            if ("name".equals(field)) return nz(d.store.name);
            if ("description".equals(field)) return nz(d.store.description);
            if ("address".equals(field)) return nz(d.store.address);
            if ("country".equals(field)) return nz(d.store.country);
            if ("currency".equals(field)) return nz(d.store.currency);
            if ("tpin".equals(field)) return nz(d.store.tpin);
            if ("website".equals(field)) return nz(d.store.website);
            return "";
        }
        if ("sale".equals(ns)) {
            if ("id".equals(field)) return nz(d.sale.id);
            if ("createdAt".equals(field)) return nz(d.sale.createdAt);
            if ("paymentMethod".equals(field)) return nz(d.sale.paymentMethod);
            if ("madeBy".equals(field)) return nz(d.sale.madeBy);
            if ("amountPaid".equals(field)) return trim(d.sale.amountPaid);
            if ("total".equals(field)) return trim(d.sale.total());
            if ("change".equals(field)) return trim(d.sale.change());
            return "";
        }
        if ("item".equals(ns)) {
            // Item tokens resolve empty wherever no item is passed, which is every caller except
            // item detail rows.
            if (item == null) return "";
            if ("name".equals(field)) return nz(item.name);
            if ("qty".equals(field)) return trim(item.qty);
            if ("price".equals(field)) return trim(item.price);
            if ("discount".equals(field)) return trim(item.discount);
            if ("total".equals(field)) return trim(item.total);
            return "";
        }
        return "";
    }

    private static String applyFilter(String value, String filter, ReceiptData d) {
        // An empty value is returned as is, so no filter runs on a missing field.
        if (filter == null || value.isEmpty()) return value;
        if ("upper".equals(filter)) return value.toUpperCase(Locale.ROOT);
        if ("lower".equals(filter)) return value.toLowerCase(Locale.ROOT);
        if ("date".equals(filter)) return formatDate(value);
        if ("money".equals(filter)) return money(value, d.store.currency);
        // Unknown filters fall through and leave the value unchanged.
        if (filter.startsWith("truncate:")) {
            int max;
            // The regex allows only digits here, but a number too large for an int still throws,
            // and the value is then left untouched.
            try { max = Integer.parseInt(filter.substring("truncate:".length())); }
            catch (NumberFormatException e) { return value; }
            return truncate(value, max);
        }
        return value;
    }

    /**
     * Cap a string at {@code max} characters, appending "..." when it does
     * not fit. Shared by the {@code truncate:N} filter and the
     * {@code Overflow.TRUNCATE} page policy in the layout engine.
     */
    static String truncate(String s, int max) {
        if (s.length() <= max) return s;
        // With three or fewer columns there is no room for the ellipsis, so ("abcdef", 2) gives
        // "ab". ("abcdefgh", 6) gives "abc...".
        if (max <= 3) return s.substring(0, max);
        return s.substring(0, max - 3) + "...";
    }

    private static String money(String raw, String currency) {
        try {
            double v = Double.parseDouble(raw);
            return nz(currency) + String.format(Locale.ROOT, "%.2f", v);
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    private static String formatDate(String raw) {
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};
        for (String p : patterns) {
            try {
                // The patterns are tried in order and the first that parses wins. Output is an
                // abbreviated month, day, year and 12-hour time.
                Date d = new SimpleDateFormat(p, Locale.ENGLISH).parse(raw);
                return new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH).format(d);
            } catch (Exception ignored) {
                // try next pattern
            }
        }
        return raw; // unparseable -> show the raw value
    }

    /** Render a double the way a human expects: whole numbers drop the ".00". */
    static String trim(double v) {
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            return String.valueOf((long) v);
        }
        String s = String.format(Locale.ROOT, "%.2f", v);
        // strip trailing zeros after the decimal point: 2.50 -> 2.5
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        // Rounding can leave only zeros: 2.999 formats to "3.00", the loop strips it to "3.", and
        // this drops the dot to give "3".
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
