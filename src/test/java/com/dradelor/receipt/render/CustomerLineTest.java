/*
 * Checks the customer row that the renderer adds by itself when the sale names a customer. In
 * these cases the row follows the receipt-number row above the item table, or, when there is no
 * such row, goes just before the table. Nothing prints when the name is missing or blank, or when
 * the template has neither place for it.
 */
package com.dradelor.receipt.render;

import org.junit.jupiter.api.Test;

import static com.dradelor.receipt.render.TestReceipts.BREAD;
import static com.dradelor.receipt.render.TestReceipts.lines;
import static com.dradelor.receipt.render.TestReceipts.sale;
import static com.dradelor.receipt.render.TestReceipts.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CustomerLineTest {

    /**
     * A receipt-number row; when it sits above the table, the customer row is placed after it.
     */
    private static final String RECEIPT_ROW =
            "{'type': 'kv', 'label': 'Receipt', 'value': '{{sale.id}}', 'labelWidth': 8}";

    @Test
    void followsTheLaterSaleRowInItsLabelWidth() {
        // The customer row takes width 12, like the rows after the Date row, not the Date row's 5.
        assertEquals(lines(
                "Date : 2026-03-14T09:26:53",
                "Receipt     : S-1042",
                "Customer    : John Banda",
                "Cashier     : Mary"), text(
                "{'type': 'kv', 'label': 'Date', 'value': '{{sale.createdAt}}', 'labelWidth': 5},"
                        + " {'type': 'kv', 'label': 'Receipt', 'value': '{{sale.id}}', 'labelWidth': 12},"
                        + " {'type': 'kv', 'label': 'Cashier', 'value': '{{sale.madeBy}}', 'labelWidth': 12}",
                sale(100, null, "John Banda", null, BREAD), 40));
    }

    @Test
    void withoutAnAnchorAboveGoesBeforeTheItemTable() {
        // The sale row below the table is no anchor.
        assertEquals(lines(
                "Cashier : Mary",
                "Customer: John Banda",
                "Item",
                "Bread",
                "Receipt : S-1042"), text(
                "{'type': 'kv', 'label': 'Cashier', 'value': '{{sale.madeBy}}', 'labelWidth': 8},"
                        + " {'type': 'itemTable', 'columns': [{'header': 'Item', 'flex': true}]}, "
                        + RECEIPT_ROW, sale(100, null, "John Banda", null, BREAD), 32));
    }

    @Test
    void noNameOrNoPlaceGivesNoLine() {
        assertEquals(lines("Receipt : S-1042"),
                text(RECEIPT_ROW, sale(100, null, null, null, BREAD), 32));
        // A name made only of spaces and a line break counts as blank.
        assertEquals(lines("Receipt : S-1042"),
                text(RECEIPT_ROW, sale(100, null, " \n ", null, BREAD), 32));
        // With a customer but no kv row or item table, there is nowhere to put the row.
        assertEquals(lines("Hi"), text("{'type': 'text', 'value': 'Hi'}",
                sale(100, null, "John Banda", null, BREAD), 32));
    }
}
