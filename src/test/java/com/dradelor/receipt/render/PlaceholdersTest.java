/*
 * Checks Placeholders.resolve, which swaps {{scope.field}} tokens, with optional |filters, for
 * values from the receipt data and, when one is passed, from the current item. at() builds a
 * one-item sale with a chosen creation time and store name, and the currency code K.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.data.ReceiptData;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static com.dradelor.receipt.render.TestReceipts.BREAD;
import static com.dradelor.receipt.render.TestReceipts.sale;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PlaceholdersTest {

    private static ReceiptData at(String createdAt, String storeName) {
        ReceiptData.Store store = new ReceiptData.Store(storeName, null, null, null, "K", null, null);
        return new ReceiptData(store, new ReceiptData.Sale("S-7", createdAt, "Card", 5, "Mary",
                Collections.singletonList(BREAD)));
    }

    @Test
    void resolvesStoreSaleAndItemFields() {
        // Without a filter, values print raw: item.price is 18.5, and sale.total is the sum of the
        // item totals, 37 + 24.75.
        assertEquals("Corner Shop (1002003004) sale S-1042 by Mary: 2 x Bread at 18.5 = 61.75",
                Placeholders.resolve("{{store.name}} ({{store.tpin}}) sale {{sale.id}} by"
                        + " {{sale.madeBy}}: {{item.qty}} x {{item.name}} at {{item.price}}"
                        + " = {{sale.total}}", sale(), BREAD));
    }

    @Test
    void appliesCaseAndMoneyFilters() {
        // money prefixes the store's currency code and keeps two decimals.
        assertEquals("CORNER SHOP cash ZMW61.75 ZMW37.00",
                Placeholders.resolve("{{store.name|upper}} {{sale.paymentMethod|lower}}"
                        + " {{sale.total|money}} {{item.total|money}}", sale(), BREAD));
        // 0.1 + 0.2 paid with 0.3 leaves no change, not a negative zero.
        assertEquals("0 ZMW0.00", Placeholders.resolve("{{sale.change}} {{sale.change|money}}",
                sale(0.3, null, null, null, new ReceiptData.Item("A", 1, 0.1, 0, 0.1),
                        new ReceiptData.Item("B", 1, 0.2, 0, 0.2)), null));
    }

    @Test
    void formatsBothDateFormsAndKeepsAnUnparseableValue() {
        // Both a 'T' and a space between date and time parse, and an hour of 21 prints as 09 PM; a
        // value that parses as neither comes back as it was.
        assertEquals("Mar 14, 2026 09:26 PM",
                Placeholders.resolve("{{sale.createdAt|date}}", at("2026-03-14T21:26:53", ""), null));
        assertEquals("Jan 02, 2026 08:05 AM",
                Placeholders.resolve("{{sale.createdAt|date}}", at("2026-01-02 08:05:00", ""), null));
        assertEquals("yesterday",
                Placeholders.resolve("{{sale.createdAt|date}}", at("yesterday", ""), null));
    }

    @Test
    void truncatesWithAnEllipsisOrHardCutsAtThreeOrLess() {
        ReceiptData d = at("", "Chocolate");
        // truncate:6 keeps 3 characters plus '...', a limit of 3 or less cuts with no ellipsis,
        // and a limit equal to the length leaves the name whole.
        assertEquals("Cho... Cho Chocolate", Placeholders.resolve(
                "{{store.name|truncate:6}} {{store.name|truncate:3}} {{store.name|truncate:9}}",
                d, null));
    }

    @Test
    void unknownTokensAreEmptyAndValuesStayLiteral() {
        ReceiptData d = at("", "Jo $1 \\2");
        // store.phone and the till scope resolve to nothing, as does item.name when no item is
        // passed; the $1 and the backslash in the name come out literally.
        assertEquals("[] [] [] Jo $1 \\2", Placeholders.resolve(
                "[{{store.phone}}] [{{till.id}}] [{{item.name}}] {{store.name}}", d, null));
    }
}
