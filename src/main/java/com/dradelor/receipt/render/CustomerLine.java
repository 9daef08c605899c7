package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Block;
import com.dradelor.receipt.model.Overflow;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds where the "Customer" line belongs on the receipt.
 *
 * Only blocks above the first item table or totals block are considered. If
 * one of them prints the sale code or sale date placeholder, the customer
 * line goes right after it (the later of the two when both are present).
 * Otherwise it goes right before the first item table or totals block. With
 * neither, no customer line is placed.
 */
final class CustomerLine {

    static final String LABEL = "Customer";
    private static final int DEFAULT_LABEL_WIDTH = 9;
    private static final Overflow DEFAULT_OVERFLOW = Overflow.TRUNCATE;

    // The sale code / date placeholders the anchor hangs off. Matches whatever
    // filter the token happens to carry (or none) — only the field matters.
    private static final Pattern SALE_CODE = placeholder("id");
    private static final Pattern SALE_DATE = placeholder("createdAt");

    private static Pattern placeholder(String field) {
        // Same token shape as the resolver's TOKEN, with the domain fixed to "sale". So
        // "{{sale.id}}" and "{{sale.id|truncate:8}}" both count, but a token with spaces inside
        // the braces does not.
        return Pattern.compile("\\{\\{sale\\." + field + "(\\|[a-zA-Z]+(?::\\d+)?)?\\}\\}");
    }

    final String name;
    final int after;    // block index to draw right after; -1 for none
    final int before;   // block index to draw right before; -1 for none
    final int labelWidth;
    final Overflow overflow;

    private CustomerLine(String name, int after, int before, Block.Kv style) {
        this.name = name;
        this.after = after;
        this.before = before;
        // Borrow the label layout of a nearby key/value row so the line
        // reads like the rows around it.
        this.labelWidth = style != null ? style.labelWidth : DEFAULT_LABEL_WIDTH;
        this.overflow = style != null ? style.overflow : DEFAULT_OVERFLOW;
    }

    /** Returns where to show the customer, or null when there is no name or no place for it. */
    static CustomerLine place(List<Block> blocks, String customerName) {
        if (customerName == null) return null;
        // Newlines are flattened before the emptiness check, so a name made only of line breaks
        // and spaces places nothing.
        String name = LayoutEngine.oneLine(customerName).trim();
        if (name.isEmpty()) return null; // no customer — nothing to show

        // Only blocks above the first item table / totals block are searched.
        int tail = blocks.size();
        for (int i = 0; i < blocks.size(); i++) {
            Block b = blocks.get(i);
            if (b instanceof Block.ItemTable || b instanceof Block.Totals) { tail = i; break; }
        }

        // Anchor on the later of the blocks printing the sale code and the
        // sale date. If that block is a key/value row, take its style.
        int code = firstPrinting(blocks, tail, SALE_CODE);
        int date = firstPrinting(blocks, tail, SALE_DATE);
        // -1 means not found, so max picks whichever one was found, or the later index when both
        // were. E.g. code at 2 and date at 4 give anchor 4.
        int anchor = Math.max(code, date);
        if (anchor >= 0) {
            Block a = blocks.get(anchor);
            // Falls back to the first key/value row above the tail. A null style means the
            // defaults: width 9 and truncate.
            Block.Kv style = a instanceof Block.Kv ? (Block.Kv) a : firstKv(blocks, tail);
            return new CustomerLine(name, anchor, -1, style);
        }

        // No sale code / date above the items — put it right before the
        // item table / totals block.
        if (tail < blocks.size()) {
            return new CustomerLine(name, -1, tail, firstKv(blocks, tail));
        }
        // No anchor at all — the customer is not shown.
        return null;
    }

    /** First block index below {@code tail} whose value contains the placeholder; -1. */
    private static int firstPrinting(List<Block> blocks, int tail, Pattern field) {
        for (int i = 0; i < tail; i++) {
            Block b = blocks.get(i);
            // Only Kv and Text values are searched, so other block kinds never anchor the line.
            String value = b instanceof Block.Kv ? ((Block.Kv) b).value
                    : b instanceof Block.Text ? ((Block.Text) b).value : null;
            if (value != null && field.matcher(value).find()) return i;
        }
        return -1;
    }

    private static Block.Kv firstKv(List<Block> blocks, int tail) {
        for (int i = 0; i < tail; i++) {
            if (blocks.get(i) instanceof Block.Kv) return (Block.Kv) blocks.get(i);
        }
        return null;
    }
}
