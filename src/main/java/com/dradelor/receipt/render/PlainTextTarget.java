package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.TextSize;

/**
 * Renders the receipt to a monospace text mirror. Logo calls print nothing
 * and are only counted; a QR prints a "[QR]" marker line and its data is
 * captured for tests.
 */
public final class PlainTextTarget implements RenderTarget {

    private final StringBuilder out = new StringBuilder();
    private final int width;
    private boolean cut = false;
    private int logos = 0;
    private Align lastLogoAlign = null;
    private int qrs = 0;
    private String lastQrData = null;

    public PlainTextTarget(int columns) { this.width = columns; }

    @Override public int width() { return width; }

    @Override
    public void line(ReceiptLine l) {
        String text = l.text;
        // DOUBLE text takes two columns per character, so it aligns within half the width.
        int room = l.size == TextSize.DOUBLE ? width / 2 : width;
        if (l.align == Align.CENTER) {
            // An odd leftover column stays unused on the right. Text wider than the room is
            // printed unshifted and uncut.
            int pad = (room - text.length()) / 2;
            if (pad > 0) text = repeat(' ', pad) + text;
        } else if (l.align == Align.RIGHT) {
            int pad = room - text.length();
            if (pad > 0) text = repeat(' ', pad) + text;
        }
        // Lines are never padded on the right.
        out.append(text).append('\n');
    }

    @Override
    public void logo(int maxWidth, Align align) {
        // Nothing is printed; the call and its align are recorded for tests.
        logos++;
        lastLogoAlign = align;
    }

    /** Test-side accessor: how many logos were drawn. */
    public int logoCount() { return logos; }
    public String lastQrData() { return lastQrData; }
    public Align lastLogoAlign() { return lastLogoAlign; }

    @Override
    public void qr(QrMatrix matrix, int maxWidth, Align align) {
        qrs++;
        lastQrData = matrix.data();
        // Marker line so the QR position shows in the text output.
        line(new ReceiptLine("[QR]", align, TextSize.NORMAL, false));
    }

    /** Test-side accessor: how many QR blocks were drawn. */
    public int qrCount() { return qrs; }

    @Override public void feed(int lines) {
        // Each fed line shows as an empty line in the mirror.
        for (int i = 0; i < lines; i++) out.append('\n');
    }

    /**
     * Only recorded. Later output still goes into the same text.
     */
    @Override public void cut() { this.cut = true; }
    public boolean wasCut() { return cut; }

    @Override public String toString() { return out.toString(); }

    private static String repeat(char c, int n) {
        // Callers pass only positive counts.
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }
}
