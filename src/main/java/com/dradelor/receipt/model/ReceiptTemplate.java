package com.dradelor.receipt.model;

import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link Block}s plus the template format version.
 * Immutable once built; see
 * {@link com.dradelor.receipt.parse.TemplateParser}.
 */
public final class ReceiptTemplate {
    /** The template's {@code templateFormatVersion}. */
    public final int templateFormatVersion;
    public final List<Block> blocks;

    public ReceiptTemplate(int templateFormatVersion, List<Block> blocks) {
        this.templateFormatVersion = templateFormatVersion;
        // Read-only view of the given list; a null list throws here. The parser passes a fresh
        // list that nothing else holds.
        this.blocks = Collections.unmodifiableList(blocks);
    }
}
