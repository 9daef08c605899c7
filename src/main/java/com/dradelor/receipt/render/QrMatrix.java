package com.dradelor.receipt.render;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * A square module matrix for a QR code, encoded with error correction
 * {@code M}.
 */
public final class QrMatrix {

    /** Quiet-zone width, in modules, on each side of the symbol. */
    public static final int QUIET_ZONE = 4;

    private final String data;
    private final int size;
    private final boolean[] dark;

    private QrMatrix(String data, int size, boolean[] dark) {
        this.data = data;
        this.size = size;
        this.dark = dark;
    }

    /**
     * Encode {@code data} into a QR module matrix.
     *
     * @throws IllegalArgumentException when the payload is null, empty or
     *     cannot be encoded.
     */
    public static QrMatrix encode(String data) {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("A QR code needs something to encode");
        }
        try {
            ByteMatrix matrix = Encoder.encode(data, ErrorCorrectionLevel.M).getMatrix();
            int n = matrix.getWidth();
            // Cells are stored row-major: module (x, y) sits at index y * n + x, the layout isDark
            // reads back.
            boolean[] cells = new boolean[n * n];
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    // Only a cell equal to one counts as dark; any other value reads as light.
                    cells[y * n + x] = matrix.get(x, y) == 1;
                }
            }
            return new QrMatrix(data, n, cells);
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot encode as a QR code: " + e.getMessage(), e);
        }
    }

    /** The symbol's width in modules, quiet zone excluded. */
    public int size() {
        return size;
    }

    /**
     * Whether the module at column {@code x}, row {@code y} is dark. Positions
     * are taken relative to the symbol, without the quiet zone.
     */
    public boolean isDark(int x, int y) {
        // Both coordinates must lie between 0 and size - 1.
        return dark[y * size + x];
    }

    /** The encoded payload. */
    public String data() {
        return data;
    }

    /**
     * A scale that fits this symbol, quiet zone included, into
     * {@code maxWidth}, never less than one.
     *
     * @param maxWidth the widest the symbol may be.
     */
    public int scaleFor(int maxWidth) {
        // A 21-module symbol spans 29 modules with the quiet zone, so a maxWidth of 384 gives 384
        // / 29 = 13. Below 29 the result stays 1, and the symbol is then wider than maxWidth.
        return Math.max(1, maxWidth / (size + 2 * QUIET_ZONE));
    }
}
