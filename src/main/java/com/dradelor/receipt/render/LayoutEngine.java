package com.dradelor.receipt.render;

import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.Block;
import com.dradelor.receipt.model.Overflow;
import com.dradelor.receipt.model.ReceiptTemplate;
import com.dradelor.receipt.model.TextSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Walks the template's blocks in order and emits rendered lines to a
 * RenderTarget. The template owns the ORDER; this class decides
 * placement heuristics (label alignment, fixed-column geometry).
 *
 * Every emitted line is flattened to a single line, and text is fitted to
 * the paper width under the block's overflow policy.
 */
public final class LayoutEngine {

    private LayoutEngine() {}

    public static void render(ReceiptTemplate t, ReceiptData d, RenderTarget out) {
        int w = out.width();
        // The customer line's position depends on this template's block order.
        CustomerLine customer = CustomerLine.place(t.blocks, d.sale.customerName);
        for (int i = 0; i < t.blocks.size(); i++) {
            Block b = t.blocks.get(i);
            // The before check runs ahead of the block and the after check runs behind it. place()
            // sets only one of the two, so the customer line is drawn at most once.
            if (customer != null && customer.before == i) renderCustomer(customer, w, out);
            if (b instanceof Block.Logo) renderLogo((Block.Logo) b, out);
            else if (b instanceof Block.Text) renderText((Block.Text) b, d, w, out);
            else if (b instanceof Block.Divider) renderDivider((Block.Divider) b, w, out);
            else if (b instanceof Block.Kv) renderKv((Block.Kv) b, d, w, out);
            else if (b instanceof Block.ItemTable) renderTable((Block.ItemTable) b, d, w, out);
            else if (b instanceof Block.Totals) renderTotals((Block.Totals) b, d, w, out);
            else if (b instanceof Block.Footer) renderFooter((Block.Footer) b, d, w, out);
            else if (b instanceof Block.Feed) out.feed(((Block.Feed) b).lines);
            else if (b instanceof Block.Cut) out.cut();
            else if (b instanceof Block.ZraFiscal) renderFiscal((Block.ZraFiscal) b, d, w, out);
            if (customer != null && customer.after == i) renderCustomer(customer, w, out);
        }
    }

    private static void renderCustomer(CustomerLine c, int w, RenderTarget out) {
        kvLine(CustomerLine.LABEL, c.name, c.labelWidth, c.overflow, w, out);
    }

    private static void emit(RenderTarget out, String text, Align a, TextSize s, boolean bold) {
        out.line(new ReceiptLine(oneLine(text), a, s, bold));
    }

    /** Flatten text to a single line: runs of newlines become one space;
     *  null becomes "".
     *  <p>Package-visible for {@link CustomerLine}. */
    static String oneLine(String s) {
        if (s == null) return "";
        // Strings without line breaks are returned as they are. A "\r\n" pair collapses into a
        // single space.
        return s.indexOf('\n') < 0 && s.indexOf('\r') < 0
                ? s : s.replaceAll("[\\r\\n]+", " ");
    }

    private static void renderLogo(Block.Logo b, RenderTarget out) {
        if (b.enabled) out.logo(b.maxWidth, b.align);
    }

    private static void renderText(Block.Text b, ReceiptData d, int w, RenderTarget out) {
        // A limit of -1 keeps trailing empty pieces, so a value ending in "\n" still prints a
        // blank line.
        for (String piece : Placeholders.resolve(b.value, d, null).split("\n", -1)) {
            emitFitted(out, piece, b.align, b.size, b.bold, w, b.overflow);
        }
    }

    private static void renderFooter(Block.Footer b, ReceiptData d, int w, RenderTarget out) {
        // Render every line, policy-fitted like Text, at normal size.
        for (String piece : Placeholders.resolve(b.value, d, null).split("\n", -1)) {
            emitFitted(out, piece, b.align, TextSize.NORMAL, false, w, b.overflow);
        }
    }

    /** Emit one line under the page's overflow policy. DOUBLE size halves
     *  the column budget. */
    private static void emitFitted(RenderTarget out, String text, Align a, TextSize s,
                                   boolean bold, int w, Overflow o) {
        if (o == Overflow.NONE) {
            emit(out, text, a, s, bold);
            return;
        }
        // DOUBLE glyphs take two columns, so a width of 32 gives a budget of 16.
        int cap = s == TextSize.DOUBLE ? w / 2 : w;
        // With no budget (e.g. DOUBLE on a 1-column page) the text goes out unfitted rather than
        // being cut to nothing.
        if (cap < 1) { emit(out, text, a, s, bold); return; }
        String line = oneLine(text);
        if (o == Overflow.TRUNCATE) {
            emit(out, Placeholders.truncate(line, cap), a, s, bold);
            return;
        }
        // WRAP: split on spaces to fit the budget.
        for (String part : wrap(line, cap)) emit(out, part, a, s, bold);
    }

    private static void renderDivider(Block.Divider b, int w, RenderTarget out) {
        emit(out, repeat(b.ch, w), Align.LEFT, TextSize.NORMAL, false);
    }

    private static void renderKv(Block.Kv b, ReceiptData d, int w, RenderTarget out) {
        kvLine(b.label, oneLine(Placeholders.resolve(b.value, d, null)), b.labelWidth, b.overflow, w, out);
    }

    /** "label: value" with a fixed-width label column. A value too long for
     *  the rest of the line is truncated, or wrapped with continuation lines
     *  indented under the value. */
    private static void kvLine(String label, String value, int labelWidth, Overflow o,
                               int w, RenderTarget out) {
        // A label longer than labelWidth is not cut, which pushes the value right. E.g. "Customer"
        // in width 9 gives "Customer : " (11 chars), leaving 21 of 32 columns.
        String prefix = pad(label, labelWidth, Align.LEFT) + ": ";
        int room = w - prefix.length();
        // A value that fits, a page with no room after the prefix, and the NONE policy all print
        // the row as one unfitted line.
        if (room >= 1 && value.length() > room && o != Overflow.NONE) {
            if (o == Overflow.TRUNCATE) {
                emit(out, prefix + Placeholders.truncate(value, room), Align.LEFT, TextSize.NORMAL, false);
                return;
            }
            List<String> parts = wrap(value, room);
            emit(out, prefix + parts.get(0), Align.LEFT, TextSize.NORMAL, false);
            // Continuation lines start under the first character of the value.
            String indent = repeat(' ', prefix.length());
            for (int i = 1; i < parts.size(); i++) {
                emit(out, indent + parts.get(i), Align.LEFT, TextSize.NORMAL, false);
            }
            return;
        }
        emit(out, prefix + value, Align.LEFT, TextSize.NORMAL, false);
    }

    private static void renderTable(Block.ItemTable b, ReceiptData d, int w, RenderTarget out) {
        if (b.columns.isEmpty()) return;
        int[] widths = solveWidths(b.columns, w);
        StringBuilder hdr = new StringBuilder();
        for (int i = 0; i < b.columns.size(); i++) {
            // Single-space gaps, matching the gaps counted in solveWidths.
            if (i > 0) hdr.append(' ');
            hdr.append(pad(b.columns.get(i).header, widths[i], b.columns.get(i).align));
        }
        // Headers are padded but not truncated, so an overlong header shifts the columns after it.
        emit(out, rstrip(hdr.toString()), Align.LEFT, TextSize.NORMAL, false);

        for (ReceiptData.Item it : d.sale.items) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < b.columns.size(); i++) {
                if (i > 0) row.append(' ');
                Block.Column c = b.columns.get(i);
                String v = oneLine(fieldValue(c.field, it, d));
                // Truncate before padding so every cell is exactly its column width and the
                // columns line up.
                row.append(pad(Placeholders.truncate(v, widths[i]), widths[i], c.align));
            }
            emit(out, rstrip(row.toString()), Align.LEFT, TextSize.NORMAL, false);
            // The detail row prints for every item, or only when qty > 1 if detailWhenQtyOverOne
            // is set.
            if (b.detailRowValue != null && (!b.detailWhenQtyOverOne || it.qty > 1)) {
                emit(out, oneLine(Placeholders.resolve(b.detailRowValue, d, it)),
                        Align.LEFT, TextSize.NORMAL, false);
            }
        }
    }

    /**
     * Fixed columns keep their width; flex columns split what remains of the
     * paper (after the one-space gaps and the fixed columns) equally, each
     * getting at least 1. Any remainder of that division is left unused.
     */
    static int[] solveWidths(List<Block.Column> cols, int w) {
        int gaps = cols.size() - 1;
        int fixed = 0, flex = 0;
        for (Block.Column c : cols) {
            if (c.flex) flex++;
            else fixed += c.width;
        }
        int[] widths = new int[cols.size()];
        // Example: paper 32 with columns name (flex), qty (4) and total (10) gives gaps 2, fixed
        // 14 and flex width 16. Two flex columns sharing 15 get 7 each, leaving 1 unused. At 0,
        // flex columns still get 1, so the row can run past the paper.
        int remaining = Math.max(w - gaps - fixed, 0);
        for (int i = 0; i < cols.size(); i++) {
            Block.Column c = cols.get(i);
            if (!c.flex) {
                widths[i] = c.width;
            } else {
                int share = flex == 0 ? 0 : remaining / flex;
                widths[i] = Math.max(share, 1);
            }
        }
        return widths;
    }

    private static String fieldValue(String field, ReceiptData.Item it, ReceiptData d) {
        if ("name".equals(field)) return it.name == null ? "" : it.name;
        if ("qty".equals(field)) return Placeholders.trim(it.qty);
        if ("price".equals(field)) return moneyOf(it.price, d);
        if ("discount".equals(field)) return moneyOf(it.discount, d);
        if ("total".equals(field)) return moneyOf(it.total, d);
        return "";
    }

    private static void renderTotals(Block.Totals b, ReceiptData d, int w, RenderTarget out) {
        emitTotal(out, b.totalLabel, moneyOf(d.sale.total(), d), w);
        // Compare in whole cents so float noise cannot flip the branch: 0.1 + 0.2 and 0.3 both
        // round to 30 cents.
        long totalCents = cents(d.sale.total());
        long paidCents  = cents(d.sale.amountPaid);
        if (paidCents < totalCents) {
            emitTotal(out, b.paidNowLabel, moneyOf(d.sale.amountPaid, d), w);
            // The on-account amount comes from the cents difference rather than a double
            // subtraction, so it stays exact to the cent.
            emitTotal(out, b.onAccountLabel, moneyOf((totalCents - paidCents) / 100.0, d), w);
            if (d.sale.customerOwes != null) {
                emitTotal(out, b.owesLabel, moneyOf(d.sale.customerOwes, d), w);
            }
        } else {
            emitTotal(out, b.paidLabel, moneyOf(d.sale.amountPaid, d), w);
            double change = d.sale.change();
            // With showChangeIfPositive set, a change of zero is not printed.
            if (!b.showChangeIfPositive || change > 0) {
                emitTotal(out, b.changeLabel, moneyOf(change, d), w);
            }
        }
    }

    private static void emitTotal(RenderTarget out, String label, String value, int w) {
        // At least one space, so label and value never touch. A long pair can run past the paper
        // width.
        int pad = Math.max(w - label.length() - value.length(), 1);
        emit(out, label + repeat(' ', pad) + value, Align.LEFT, TextSize.NORMAL, false);
    }

    private static long cents(double v) { return Math.round(v * 100); }

    private static String moneyOf(double v, ReceiptData d) {
        String cur = d.store.currency == null ? "" : d.store.currency;
        return cur + String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Split on spaces and greedy-fill — but never lose a character: a word
     * that cannot fit on a line of its own is hard-split into width-sized
     * chunks rather than dropped.
     */
    static List<String> wrap(String s, int width) {
        List<String> out = new ArrayList<>();
        // A non-positive width returns the text whole, as one line.
        if (width < 1) { out.add(s); return out; }
        StringBuilder cur = new StringBuilder();
        for (String w : s.split(" ")) {
            String word = w;
            // Hard-split a word longer than the page so nothing is lost.
            while (word.length() > width) {
                // Flush the pending line first so a hard-split word starts a line of its own. At
                // width 5, "abcdefghij k" gives "abcde", "fghij", "k".
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                out.add(word.substring(0, width));
                word = word.substring(width);
            }
            if (cur.length() == 0) {
                cur.append(word);
            } else if (cur.length() + 1 + word.length() <= width) {
                cur.append(' ').append(word);
            } else {
                out.add(cur.toString());
                cur.setLength(0);
                cur.append(word);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        // Empty input still yields one empty line, so callers may read element 0.
        if (out.isEmpty()) out.add("");
        return out;
    }

    private static String pad(String s, int w, Align a) {
        if (s.length() >= w) return s;
        int pad = w - s.length();
        if (a == Align.RIGHT) return repeat(' ', pad) + s;
        if (a == Align.CENTER) {
            // Odd padding puts the extra space on the right: 3 spaces give 1 left and 2 right.
            int left = pad / 2;
            return repeat(' ', left) + s + repeat(' ', pad - left);
        }
        return s + repeat(' ', pad);
    }

    private static String rstrip(String s) {
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ') e--;
        return s.substring(0, e);
    }

    /**
     * ZRA fiscal section: a separator, then for a fiscalised sale the heading
     * and the invoice rows (Invoice, SDC ID, MRC No, Date, Int.Data,
     * Signature), or for a pending one the pending heading and text; then the
     * QR of the fiscal link, and the caption for a fiscalised sale. Nothing is
     * drawn without a fiscal link. Every text line is width-wrapped.
     */
    private static void renderFiscal(Block.ZraFiscal b, ReceiptData d, int w, RenderTarget out) {
        ReceiptData.Fiscal f = d.fiscal;
        // Without a fiscal link not even the separator is drawn.
        if (f == null || f.link == null || f.link.isEmpty()) return;

        // Goes straight to the target, skipping emit's flattening. The dash run is always a single
        // line.
        out.line(new ReceiptLine(repeat('-', w), Align.LEFT, TextSize.NORMAL, false));
        if (f.fiscalised) {
            fiscalText(out, f.label != null && !f.label.isEmpty() ? f.label : "TAX INVOICE", b.align, true, w);
            fiscalRow("Invoice", f.invoiceNo, d, w, out);
            fiscalRow("SDC ID", f.sdcId, d, w, out);
            fiscalRow("MRC No", f.mrcNo, d, w, out);
            fiscalRow("Date", vsdcDate(f.vsdcDate), d, w, out);
            fiscalRow("Int.Data", f.internalData, d, w, out);
            fiscalRow("Signature", f.signature, d, w, out);
        } else {
            fiscalText(out, b.pendingHeading, b.align, true, w);
            fiscalText(out, b.pendingText, b.align, false, w);
        }
        out.qr(QrMatrix.encode(f.link), b.qrMaxWidth, b.align);
        if (f.fiscalised) fiscalText(out, b.caption, b.align, false, w);
    }

    private static void fiscalText(RenderTarget out, String value, Align a, boolean bold, int w) {
        if (value == null || value.isEmpty()) return;
        for (String line : wrap(oneLine(value), w)) out.line(new ReceiptLine(line, a, TextSize.NORMAL, bold));
    }

    private static void fiscalRow(String label, String value, ReceiptData d, int w, RenderTarget out) {
        if (value == null || value.trim().isEmpty()) return;
        // Reuse the key/value row renderer: fixed label column, long values
        // wrap with a hanging indent. Fiscal values are external data, so
        // placeholder openers are stripped to keep them from being resolved.
        String safe = value.trim().replace("{{", "");
        // Width 9 fits the longest label, "Signature", so every value starts in the same column.
        renderKv(new Block.Kv(label, safe, 9, Overflow.WRAP), d, w, out);
    }

    static String vsdcDate(String raw) {
        // Only exactly 14 digits are reformatted, e.g. "12345678901234" becomes "1234-56-78
        // 90:12:34". Anything else, including null, passes through unchanged.
        if (raw == null || !raw.matches("\\d{14}")) return raw;
        return raw.substring(0,4) + "-" + raw.substring(4,6) + "-" + raw.substring(6,8)
                + " " + raw.substring(8,10) + ":" + raw.substring(10,12)
                + ":" + raw.substring(12,14);
    }

    private static String repeat(char c, int n) {
        if (n <= 0) return "";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }
}
