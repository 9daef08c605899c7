/*
 * Checks that TemplateParser turns template JSON into typed Block objects. It covers every block
 * kind in the sample template with its fields, the defaults and upper caps on numbers, divider
 * characters, and unknown or misspelled types. It also covers the skipping of non-object entries
 * and the exact messages of TemplateParseException. The blocks helper wraps a fragment in a blocks
 * array, so each test states only the blocks it needs.
 */
package com.dradelor.receipt.parse;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.Block;
import com.dradelor.receipt.model.Overflow;
import com.dradelor.receipt.model.ReceiptTemplate;
import com.dradelor.receipt.model.TextSize;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dradelor.receipt.render.TestReceipts.sampleTemplate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TemplateParserTest {

    /**
     * Fragments may use single quotes, which the parser accepts, as these tests show.
     */
    private static List<Block> blocks(String blocksJson) {
        return TemplateParser.parse("{\"blocks\": [" + blocksJson + "]}").blocks;
    }

    @Test
    void parsesEveryBlockTypeWithItsValues() {
        ReceiptTemplate t = TemplateParser.parse(sampleTemplate());
        assertEquals(1, t.templateFormatVersion);
        StringBuilder types = new StringBuilder();
        // Each type is followed by a space, hence the trailing space in the expected string; the
        // indexes cast below follow this order.
        for (Block b : t.blocks) types.append(b.type()).append(' ');
        assertEquals("logo text text text divider kv kv kv divider itemTable divider totals kv"
                + " zraFiscal footer feed cut ", types.toString());

        Block.Logo logo = (Block.Logo) t.blocks.get(0);
        assertTrue(logo.enabled);
        assertEquals(Align.CENTER, logo.align);
        assertEquals(200, logo.maxWidth);
        Block.Text name = (Block.Text) t.blocks.get(1);
        assertEquals("{{store.name|upper}}", name.value);
        assertEquals(TextSize.DOUBLE, name.size);
        assertTrue(name.bold);
        assertEquals(Overflow.TRUNCATE, name.overflow);
        assertEquals('=', ((Block.Divider) t.blocks.get(4)).ch);
        Block.Kv cashier = (Block.Kv) t.blocks.get(7);
        assertEquals("Cashier", cashier.label);
        assertEquals("{{sale.madeBy}}", cashier.value);
        assertEquals(9, cashier.labelWidth);
        assertEquals(Overflow.TRUNCATE, cashier.overflow);

        Block.ItemTable table = (Block.ItemTable) t.blocks.get(9);
        assertEquals(3, table.columns.size());
        assertTrue(table.columns.get(0).flex);
        Block.Column qty = table.columns.get(1);
        assertEquals("Qty", qty.header);
        assertEquals("qty", qty.field);
        assertEquals(3, qty.width);
        assertEquals(Align.RIGHT, qty.align);
        // The placeholders stay as raw text after parsing and are resolved only when the table
        // renders.
        assertEquals("  {{item.qty}} x {{item.price|money}}", table.detailRowValue);
        assertTrue(table.detailWhenQtyOverOne);

        Block.Totals totals = (Block.Totals) t.blocks.get(11);
        assertTrue(totals.showChangeIfPositive);
        assertEquals("TOTAL:", totals.totalLabel);
        assertEquals("OWES IN ALL:", totals.owesLabel);
        Block.ZraFiscal fiscal = (Block.ZraFiscal) t.blocks.get(13);
        assertEquals(240, fiscal.qrMaxWidth);
        assertEquals("Scan to verify with ZRA", fiscal.caption);
        assertEquals(Overflow.WRAP, ((Block.Footer) t.blocks.get(14)).overflow);
        assertEquals(3, ((Block.Feed) t.blocks.get(15)).lines);
    }

    @Test
    void appliesDefaultsAndCapsNumbers() {
        // Trace: a feed with no lines gets 1, and 50 is capped to 20; a labelWidth of 500 and a
        // column width of 200 both cap to 128, and a missing labelWidth becomes 10; maxWidth 2000
        // and qrMaxWidth 5000 cap to 1024; a column with no field reads name.
        List<Block> b = blocks("{'type': 'feed'}, {'type': 'feed', 'lines': 50},"
                + " {'type': 'kv', 'labelWidth': 500}, {'type': 'kv'},"
                + " {'type': 'itemTable', 'columns': [{'width': 200}]},"
                + " {'type': 'logo', 'maxWidth': 2000}, {'type': 'zraFiscal', 'qrMaxWidth': 5000},"
                + " {'type': 'itemTable', 'detailRow': {'value': ''}}");
        assertEquals(1, ((Block.Feed) b.get(0)).lines);
        assertEquals(20, ((Block.Feed) b.get(1)).lines);
        assertEquals(128, ((Block.Kv) b.get(2)).labelWidth);
        assertEquals(10, ((Block.Kv) b.get(3)).labelWidth);
        assertEquals(Overflow.WRAP, ((Block.Kv) b.get(3)).overflow);
        Block.Column col = ((Block.ItemTable) b.get(4)).columns.get(0);
        assertEquals(128, col.width);
        assertEquals("name", col.field);
        // With no detailRow object the detail flag stays false.
        assertFalse(((Block.ItemTable) b.get(4)).detailWhenQtyOverOne);
        assertEquals(1024, ((Block.Logo) b.get(5)).maxWidth);
        assertEquals(1024, ((Block.ZraFiscal) b.get(6)).qrMaxWidth);
        // An empty detail value gives no detail row.
        assertNull(((Block.ItemTable) b.get(7)).detailRowValue);
    }

    @Test
    void dividerKeepsOnlyTheFirstCharAndDefaultsToDash() {
        // A longer string is not an error; '*#' keeps only '*', and an empty char falls back to
        // '-'.
        List<Block> b = blocks("{'type': 'divider', 'char': '*#'}, {'type': 'divider', 'char': ''}");
        assertEquals('*', ((Block.Divider) b.get(0)).ch);
        assertEquals('-', ((Block.Divider) b.get(1)).ch);
    }

    @Test
    void unknownMissingAndWrongCaseTypesBecomeUnknown() {
        // Type matching is case-sensitive, so 'Text' is not a text block; unknown entries stay in
        // the list with their raw type, and a missing type reads as an empty string.
        List<Block> b = blocks("{'type': 'barcode'}, {}, {'type': 'Text'}");
        assertEquals(3, b.size());
        for (Block block : b) assertInstanceOf(Block.Unknown.class, block);
        assertEquals("barcode", b.get(0).type());
        assertEquals("", b.get(1).type());
        assertEquals("Text", b.get(2).type());
    }

    @Test
    void skipsNonObjectBlocks() {
        // A number, a string and an array in the blocks array are dropped without error, which
        // leaves only the cut block.
        List<Block> b = blocks("1, 'cut', [], {'type': 'cut'}");
        assertEquals(1, b.size());
        assertInstanceOf(Block.Cut.class, b.get(0));
    }

    @Test
    void rejectsBadTemplatesWithTheirMessages() {
        // Truncated JSON and a top-level array both count as malformed; blocks given as an object
        // has its own message; a string where a number or a column object belongs is a bad field
        // value.
        assertParseError("Template JSON is malformed", "{\"blocks\": [");
        assertParseError("Template JSON is malformed", "[{\"type\": \"cut\"}]");
        assertParseError("Template has no 'blocks' array", "{\"blocks\": {}}");
        assertParseError("Template has a bad field value",
                "{\"blocks\": [{\"type\": \"feed\", \"lines\": \"many\"}]}");
        assertParseError("Template has a bad field value",
                "{\"blocks\": [{\"type\": \"itemTable\", \"columns\": [\"name\"]}]}");
    }

    private static void assertParseError(String message, String json) {
        TemplateParseException e = assertThrows(TemplateParseException.class,
                () -> TemplateParser.parse(json));
        // The message must match exactly, so rewording one in the parser fails these tests.
        assertEquals(message, e.getMessage());
    }
}
