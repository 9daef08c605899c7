package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Align;

/**
 * Something for a document to paint itself onto.
 */
public interface RenderTarget {

    /** Printable width of one line. */
    int width();

    /** Paint one text line. */
    void line(ReceiptLine line);

    /**
     * Paint a logo.
     *
     * @param maxWidth the widest the logo may print.
     */
    void logo(int maxWidth, Align align);

    /**
     * Paint a QR code.
     *
     * @param maxWidth the widest the symbol may print.
     */
    void qr(QrMatrix qr, int maxWidth, Align align);

    /** Advance the medium by {@code lines} lines. */
    void feed(int lines);

    /** Finish the job by cutting the medium. */
    void cut();
}
