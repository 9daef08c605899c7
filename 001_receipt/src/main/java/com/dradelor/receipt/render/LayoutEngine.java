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
 * Walks the template blocks in order and draws them, using placeholder resolution,
 * column solving and word-wrap, into a RenderTarget sized to the paper.
 *
 * Note: column cells are HARD-truncated to their solved width (never wrapped),
 * so a long name can't shove a price off the end of a line.
 */
public final class LayoutEngine {
    private LayoutEngine() {}

    public static void render(ReceiptTemplate tpl, ReceiptData data, RenderTarget target) {
        int w = target.width();
        // Blocks print in template order; a block of any other type is skipped without output.
        for (Block b : tpl.blocks) {
            if (b instanceof Block.Logo)            renderLogo((Block.Logo) b, target);
            else if (b instanceof Block.Text)       renderText((Block.Text) b, data, w, target);
            else if (b instanceof Block.Divider)    renderDivider((Block.Divider) b, w, target);
            else if (b instanceof Block.Kv)         renderKv((Block.Kv) b, data, w, target);
            else if (b instanceof Block.ItemTable)  renderTable((Block.ItemTable) b, data, w, target);
            else if (b instanceof Block.Totals)     renderTotals((Block.Totals) b, data, w, target);
            else if (b instanceof Block.Footer)     renderFooter((Block.Footer) b, data, w, target);
            else if (b instanceof Block.Feed)       target.feed(((Block.Feed) b).lines);
            else if (b instanceof Block.Cut)        target.cut();
            else if (b instanceof Block.ZraFiscal)  renderFiscal((Block.ZraFiscal) b, data, w, target);
        }
    }

    private static void emit(RenderTarget t, String text, Align a, TextSize s, boolean bold) {
        t.line(new ReceiptLine(oneLine(text), a, s, bold));
    }

    /**
     * A ReceiptLine is ONE physical line, so flatten any line breaks to a space before the
     * line is emitted (null becomes an empty line).
     */
    static String oneLine(String s) {
        if (s == null) return "";
        // Strings without line breaks skip the regex.
        if (s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
        // A "\r\n" pair, or any run of breaks, collapses to a single space.
        return s.replaceAll("[\\r\\n]+", " ");
    }

    private static void renderLogo(Block.Logo b, RenderTarget t) {
        if (!b.enabled) return;
        t.logo(b.maxWidth, b.align);
    }

    private static void renderText(Block.Text b, ReceiptData d, int w, RenderTarget t) {
        String resolved = Placeholders.resolve(b.value, d, null);
        // The -1 limit keeps trailing empty strings, so blank lines in the template, including
        // trailing ones, still print.
        for (String ln : resolved.split("\n", -1)) {
            emitFitted(t, ln, b.align, b.size, b.bold, w, b.overflow);
        }
    }

    private static void renderFooter(Block.Footer b, ReceiptData d, int w, RenderTarget t) {
        String resolved = Placeholders.resolve(b.value, d, null);
        for (String ln : resolved.split("\n", -1)) {
            emitFitted(t, ln, b.align, TextSize.NORMAL, false, w, b.overflow);
        }
    }

    /**
     * Render a governed (Text / Footer) line: if {@code overflow} is NONE it is emitted verbatim.
     * Only a WRAP/TRUNCATE line is fitted to the paper.
     *
     * Fit budget accounts for character width: a DOUBLE line prints double-wide on the paper,
     * so it only gets half the columns.
     */
    private static void emitFitted(RenderTarget t, String text, Align a, TextSize s, boolean bold,
                                   int w, Overflow overflow) {
        if (overflow == Overflow.NONE) { emit(t, text, a, s, bold); return; }
        // A DOUBLE line on 32-column paper gets a 16-character budget.
        int budget = (s == TextSize.DOUBLE) ? Math.max(w / 2, 0) : w;
        // With no usable budget the text is emitted unfitted rather than wrapped to nothing.
        if (budget < 1) { emit(t, text, a, s, bold); return; }
        String flat = oneLine(text);
        if (overflow == Overflow.TRUNCATE) {
            emit(t, Placeholders.truncate(flat, budget), a, s, bold);
        } else {
            for (String part : wrap(flat, budget)) emit(t, part, a, s, bold);
        }
    }

    private static void renderDivider(Block.Divider b, int w, RenderTarget t) {
        emit(t, repeat(b.ch, w), Align.LEFT, TextSize.NORMAL, false);
    }

    private static void renderKv(Block.Kv b, ReceiptData d, int w, RenderTarget t) {
        String label = pad(b.label, b.labelWidth, Align.LEFT) + ": ";
        String val = oneLine(Placeholders.resolve(b.value, d, null));
        int avail = w - label.length();
        // If the label alone fills the paper, or the value already fits, the row goes out as one
        // line.
        if (avail < 1 || val.length() <= avail || b.overflow == Overflow.NONE) {
            emit(t, label + val, Align.LEFT, TextSize.NORMAL, false);
            return;
        }
        if (b.overflow == Overflow.TRUNCATE) {
            emit(t, label + Placeholders.truncate(val, avail), Align.LEFT, TextSize.NORMAL, false);
            return;
        }
        // WRAP: break the value onto continuation lines aligned under the value column, instead of
        // pushing the rest of the line off the paper edge.
        List<String> parts = wrap(val, avail);
        // wrap always returns at least one element, so get(0) is safe.
        emit(t, label + parts.get(0), Align.LEFT, TextSize.NORMAL, false);
        String indent = repeat(' ', label.length());
        for (int i = 1; i < parts.size(); i++) {
            emit(t, indent + parts.get(i), Align.LEFT, TextSize.NORMAL, false);
        }
    }

    private static void renderTable(Block.ItemTable b, ReceiptData d, int w, RenderTarget t) {
        List<Block.Column> cols = b.columns;
        // An empty column list prints nothing, not even a header.
        if (cols.isEmpty()) return;
        int[] widths = solveWidths(cols, w);

        // header row
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) h.append(' ');
            h.append(pad(cols.get(i).header, widths[i], cols.get(i).align));
        }
        emit(t, rstrip(h.toString()), Align.LEFT, TextSize.NORMAL, false);

        // item rows
        for (ReceiptData.Item it : d.sale.items) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cols.size(); i++) {
                if (i > 0) row.append(' ');
                Block.Column c = cols.get(i);
                String cell = oneLine(fieldValue(c.field, it, d));
                // Truncating before padding keeps each cell at exactly its solved width, because
                // pad never shortens a string.
                row.append(pad(Placeholders.truncate(cell, widths[i]), widths[i], c.align));
            }
            emit(t, rstrip(row.toString()), Align.LEFT, TextSize.NORMAL, false);
            // With detailWhenQtyOverOne set, the detail row appears only for items with qty above
            // 1; otherwise it appears for every item.
            if (b.detailRowValue != null && (!b.detailWhenQtyOverOne || it.qty > 1)) {
                emit(t, oneLine(Placeholders.resolve(b.detailRowValue, d, it)), Align.LEFT, TextSize.NORMAL, false);
            }
        }
    }

    /** flex columns split whatever paper width remains after fixed columns and gaps. */
    static int[] solveWidths(List<Block.Column> cols, int paperWidth) {
        int gaps = cols.size() - 1;
        int fixed = 0, flexCount = 0;
        for (Block.Column c : cols) {
            if (c.flex) flexCount++; else fixed += c.width;
        }
        int[] out = new int[cols.size()];
        int remaining = paperWidth - gaps - fixed;
        // When fixed columns and gaps already exceed the paper, flex columns still get width 1
        // below, so the row can run past the paper edge.
        if (remaining < 0) remaining = 0;
        for (int i = 0; i < cols.size(); i++) {
            Block.Column c = cols.get(i);
            if (!c.flex) { out[i] = c.width; continue; }
            // Integer division drops the remainder: 17 spare columns over 2 flex columns gives 8
            // each, leaving one unused.
            int each = (flexCount == 0) ? 0 : remaining / flexCount;
            out[i] = Math.max(each, 1);
        }
        return out;
    }

    private static String fieldValue(String field, ReceiptData.Item it, ReceiptData d) {
        if ("name".equals(field))     return it.name == null ? "" : it.name;
        if ("qty".equals(field))      return Placeholders.trim(it.qty);
        if ("price".equals(field))    return moneyOf(it.price, d);
        if ("discount".equals(field)) return moneyOf(it.discount, d);
        if ("total".equals(field))    return moneyOf(it.total, d);
        return "";
    }

    private static void renderTotals(Block.Totals b, ReceiptData d, int w, RenderTarget t) {
        emitTotal(t, b.totalLabel, moneyOf(d.sale.total(), d), w);
        emitTotal(t, b.paidLabel, moneyOf(d.sale.amountPaid, d), w);
        double change = d.sale.change();
        // Change is always shown unless showChangeIfPositive is set, in which case zero or
        // negative change is hidden.
        if (!b.showChangeIfPositive || change > 0) {
            emitTotal(t, b.changeLabel, moneyOf(change, d), w);
        }
    }

    private static void emitTotal(RenderTarget t, String label, String money, int w) {
        int space = w - label.length() - money.length();
        // At least one space always separates label and amount, even if the line then overflows.
        if (space < 1) space = 1;
        emit(t, label + repeat(' ', space) + money, Align.LEFT, TextSize.NORMAL, false);
    }

    private static String moneyOf(double v, ReceiptData d) {
        String cur = d.store.currency == null ? "" : d.store.currency;
        // Locale.ROOT keeps "." as the decimal separator on any device locale; 12.5 formats as
        // "12.50" after the currency prefix.
        return cur + String.format(Locale.ROOT, "%.2f", v);
    }

    /** word-wrap a string onto lines no wider than `width` */
    static List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        // A non-positive width returns the text unsplit.
        if (width < 1) { out.add(text); return out; }
        // Consecutive spaces give empty words, which still contribute a separating space where
        // they fit.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String wrd : words) {
            // With width 5, "ABCDEFGHIJKL" emits "ABCDE" and "FGHIJ", and "KL" then joins the line
            // being built.
            while (wrd.length() > width) { // hard-split an over-long token
                if (line.length() > 0) { out.add(line.toString()); line.setLength(0); }
                out.add(wrd.substring(0, width));
                wrd = wrd.substring(width);
            }
            if (line.length() == 0) {
                line.append(wrd);
            } else if (line.length() + 1 + wrd.length() <= width) {
                line.append(' ').append(wrd);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(wrd);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        // Empty input still yields one empty line so callers can always read the first element.
        if (out.isEmpty()) out.add("");
        return out;
    }

    // ---------- helpers ----------

    private static String pad(String s, int width, Align a) {
        // Strings already at or over the width are returned whole, never cut.
        if (s.length() >= width) return s;
        int pad = width - s.length();
        if (a == Align.RIGHT)  return repeat(' ', pad) + s;
        if (a == Align.CENTER) {
            // An odd padding puts the extra space on the right: 5 spaces become 2 left and 3
            // right.
            int l = pad / 2, ri = pad - l;
            return repeat(' ', l) + s + repeat(' ', ri);
        }
        return s + repeat(' ', pad);
    }

    private static String rstrip(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') end--;
        return s.substring(0, end);
    }

    /**
     * Printable ZRA fiscal block: Invoice · SDC ID · MRC No · Date · Int.Data · Signature,
     * then the machine QR and the verify caption. A sale that is not fiscalised yet prints the
     * pending heading and text instead of the rows. Nothing is printed when there is no link.
     */
    private static void renderFiscal(Block.ZraFiscal b, ReceiptData d, int w, RenderTarget t) {
        ReceiptData.Fiscal f = d.fiscal;
        // Without a link the whole block is skipped, including the divider and the pending
        // message.
        if (f == null || f.link == null || f.link.isEmpty()) return;
        t.line(new ReceiptLine(repeat('-', w), Align.LEFT, TextSize.NORMAL, false));
        if (f.fiscalised) {
            String heading = (f.label != null && !f.label.isEmpty()) ? f.label : "TAX INVOICE";
            fiscalText(t, heading, b.align, true, w);
            fiscalRow("Invoice", f.invoiceNo, d, w, t);
            fiscalRow("SDC ID", f.sdcId, d, w, t);
            fiscalRow("MRC No", f.mrcNo, d, w, t);
            fiscalRow("Date", vsdcDate(f.vsdcDate), d, w, t);
            fiscalRow("Int.Data", f.internalData, d, w, t);
            fiscalRow("Signature", f.signature, d, w, t);
        } else {
            // Not fiscalised: print the pending message instead of blank invoice/SDC/MRC rows.
            fiscalText(t, b.pendingHeading, b.align, true, w);
            fiscalText(t, b.pendingText, b.align, false, w);
        }
        // The QR is printed whether or not the sale is fiscalised; only the caption below depends
        // on it.
        t.qr(QrMatrix.encode(f.link), b.qrMaxWidth, b.align);
        if (f.fiscalised) fiscalText(t, b.caption, b.align, false, w);
    }

    /** Word-wrap a full-width block of text (heading / caption / pending message) to the paper. */
    private static void fiscalText(RenderTarget t, String text, Align align, boolean bold, int w) {
        if (text == null || text.isEmpty()) return;
        for (String ln : wrap(text, w)) {
            t.line(new ReceiptLine(ln, align, TextSize.NORMAL, bold));
        }
    }

    /**
     * One "Label: value" row of the fiscal block, through the same width/overflow path as an
     * ordinary Kv row. Blank values are skipped; "{{" is stripped from the value so it is not
     * taken as a placeholder when the row is resolved.
     */
    private static void fiscalRow(String label, String value, ReceiptData d, int w, RenderTarget t) {
        if (value == null || value.trim().isEmpty()) return;
        // renderKv runs the value through Placeholders.resolve, so "{{" is removed to keep fiscal
        // data from being read as a placeholder.
        String clean = value.trim().replace("{{", "");
        // A label width of 9 fits "Signature", the longest label, so every value starts in the
        // same column (9 plus ": " makes 11).
        renderKv(new Block.Kv(label, clean, 9, Overflow.WRAP), d, w, t);
    }

    /** "20260301161758" → "2026-03-01 16:17:58"; anything unrecognised is shown verbatim. */
    static String vsdcDate(String raw) {
        // Only exactly 14 digits are reformatted; null and any other form come back unchanged.
        if (raw == null || !raw.matches("\\d{14}")) return raw;
        return raw.substring(0, 4) + "-" + raw.substring(4, 6) + "-" + raw.substring(6, 8) + " "
                + raw.substring(8, 10) + ":" + raw.substring(10, 12) + ":" + raw.substring(12, 14);
    }

    private static String repeat(char c, int n) {
        // Zero or negative counts give an empty string, so negative widths need no checks at call
        // sites.
        if (n <= 0) return "";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }
}
