package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.TextSize;

/**
 * One styled line of a receipt or label.
 */
public final class ReceiptLine {

    /** The text of the line. */
    public final String text;

    /** Horizontal alignment. */
    public final Align align;

    /** Output size. */
    public final TextSize size;

    /** Bold weight. */
    public final boolean bold;

    /**
     * Values are stored as given, without checks, so a null text, align or size is kept as is.
     */
    public ReceiptLine(String text, Align align, TextSize size, boolean bold) {
        this.text = text;
        this.align = align;
        this.size = size;
        this.bold = bold;
    }
}
