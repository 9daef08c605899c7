/*
 * Renders parsed templates onto a PlainTextTarget and compares the whole printed text line by
 * line. The cases cover the sample receipt, credit and cash totals, the fiscal section with its QR
 * code or pending banner, and text and kv overflow. They also cover how item-table columns share
 * width and how money is rounded to whole cents. Most cases go through TestReceipts.text, whose
 * store uses the currency code ZMW. A QR code prints as a [QR] marker, and lastQrData returns its
 * payload.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.ReceiptExample;
import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.parse.TemplateParser;
import org.junit.jupiter.api.Test;

import static com.dradelor.receipt.render.TestReceipts.BREAD;
import static com.dradelor.receipt.render.TestReceipts.MILK;
import static com.dradelor.receipt.render.TestReceipts.lines;
import static com.dradelor.receipt.render.TestReceipts.render;
import static com.dradelor.receipt.render.TestReceipts.sale;
import static com.dradelor.receipt.render.TestReceipts.sampleTemplate;
import static com.dradelor.receipt.render.TestReceipts.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LayoutEngineTest {

    /**
     * The fiscal tests expect this string back unchanged as the QR payload.
     */
    private static final String LINK = "https://zra.zm/v/1";

    /**
     * The bread-and-milk sale, total 61.75 and paid 100, carrying the given fiscal data and no
     * customer.
     */
    private static ReceiptData fiscal(ReceiptData.Fiscal f) {
        return sale(100, null, null, f, BREAD, MILK);
    }

    @Test
    void printsTheSampleReceipt() {
        PlainTextTarget out = new PlainTextTarget(32);
        LayoutEngine.render(TemplateParser.parse(sampleTemplate()), ReceiptExample.sale(), out);
        // The store name at double size gets 16 of the 32 columns, so 13 characters and '...' fit.
        // Only the qty-2 bread line gets a detail row, and the change is 100 - 61.75 = 38.25. The
        // three trailing newlines are the feed block's blank lines.
        assertEquals(lines(
                "DRADELOR CORN...",
                "  Plot 12, Cairo Road, Lusaka",
                "        TPIN 1002003004",
                "================================",
                "Receipt  : S-1042",
                "Date     : Mar 14, 2026 09:26 AM",
                "Customer : John Banda",
                "Cashier  : Mary",
                "--------------------------------",
                "Item              Qty      Total",
                "Bread               2   ZMW37.00",
                "  2 x ZMW18.50",
                "Milk 1L             1   ZMW24.75",
                "--------------------------------",
                "TOTAL:                  ZMW61.75",
                "PAID:                  ZMW100.00",
                "CHANGE:                 ZMW38.25",
                "Paid by  : cash",
                "--------------------------------",
                "          TAX INVOICE",
                "Invoice  : INV-000123",
                "SDC ID   : SDC0001",
                "MRC No   : MRC-77",
                "Date     : 2026-03-14 09:26:53",
                "Int.Data : AB12CD34",
                "Signature: SIG9876543210",
                "              [QR]",
                "    Scan to verify with ZRA",
                "   Thank you for shopping at",
                "         Dradelor ...!") + "\n\n\n", out.toString());
        // Logo and cut print no text; the target records them instead.
        assertEquals(1, out.logoCount());
        assertTrue(out.wasCut());
    }

    @Test
    void creditSaleShowsWhatIsOwed() {
        // Paying 50 against 61.75 switches the labels to PAID NOW and ON ACCOUNT (61.75 - 50 =
        // 11.75); the OWES IN ALL row shows the owes value 80.50 and prints only when that value
        // is given.
        assertEquals(lines(
                "TOTAL:                  ZMW61.75",
                "PAID NOW:               ZMW50.00",
                "ON ACCOUNT:             ZMW11.75",
                "OWES IN ALL:            ZMW80.50"),
                text("{'type': 'totals'}", sale(50, 80.5, null, null, BREAD, MILK), 32));
        assertEquals(lines(
                "TOTAL:                  ZMW61.75",
                "PAID NOW:               ZMW50.00",
                "ON ACCOUNT:             ZMW11.75"),
                text("{'type': 'totals'}", sale(50, null, null, null, BREAD, MILK), 32));
    }

    @Test
    void printsTheFiscalSectionWithItsQr() {
        // Labels are padded to 9 columns, the length of 'Signature', and [QR] is centred with (32
        // - 4) / 2 = 14 spaces.
        PlainTextTarget out = render("{'type': 'zraFiscal'}", fiscal(new ReceiptData.Fiscal(LINK,
                true, null, "INV-1", "SDC1", "MRC1", "20260314092653", "AB12", "SIG99")), 32);
        assertEquals(lines(
                "--------------------------------",
                "          TAX INVOICE",
                "Invoice  : INV-1",
                "SDC ID   : SDC1",
                "MRC No   : MRC1",
                "Date     : 2026-03-14 09:26:53",
                "Int.Data : AB12",
                "Signature: SIG99",
                "              [QR]",
                "    Scan to verify with ZRA"), out.toString());
        assertEquals(LINK, out.lastQrData());
    }

    @Test
    void textOverflowWrapsTruncatesOrRunsOver() {
        // At width 10, wrap breaks at the space after 'beta', truncate keeps 7 characters plus
        // '...', and with no overflow given the line prints whole past the width.
        assertEquals(lines("alpha beta", "gamma", "alpha b...", "alpha beta gamma"), text(
                "{'type': 'text', 'value': 'alpha beta gamma', 'overflow': 'wrap'},"
                        + " {'type': 'text', 'value': 'alpha beta gamma', 'overflow': 'truncate'},"
                        + " {'type': 'text', 'value': 'alpha beta gamma'}", sale(), 10));
        // A DOUBLE line has half the width to fill.
        assertEquals(lines("alpha b..."), text("{'type': 'text', 'value': 'alpha beta gamma',"
                + " 'size': 'double', 'overflow': 'truncate'}", sale(), 20));
        // A word longer than the line is split, and nothing is lost.
        assertEquals(lines("abcde", "fghij", "k"), text(
                "{'type': 'footer', 'value': 'abcdefghij k', 'align': 'left', 'overflow': 'wrap'}",
                sale(), 5));
    }

    @Test
    void kvRowWrapsUnderTheValueOrTruncatesIt() {
        // The label's 4 characters plus ': ' leave 8 of the 14 columns, so 'one two' fits, 'three'
        // wraps under the value at column 6, and truncate gives 'one t...'.
        assertEquals(lines("Note: one two", "      three", "Note: one t..."), text(
                "{'type': 'kv', 'label': 'Note', 'value': 'one two three', 'labelWidth': 4},"
                        + " {'type': 'kv', 'label': 'Note', 'value': 'one two three',"
                        + " 'labelWidth': 4, 'overflow': 'truncate'}", sale(), 14));
    }

    @Test
    void itemTableSharesFlexWidthCutsCellsAndShowsDetailsForQtyOverOne() {
        // At width 21, the fixed Qty column takes 3 and two single-space gaps take 2, so each flex
        // column gets 8; the name becomes 'Choco...' and ZMW12.50 just fits.
        ReceiptData d = sale(100, null, null, null,
                new ReceiptData.Item("Chocolate bar", 2, 12.5, 0, 25), MILK);
        assertEquals(lines(
                "Item     Each     Qty",
                "Choco... ZMW12.50   2",
                "2 x Chocolate bar",
                "Milk 1L  ZMW24.75   1"), text("{'type': 'itemTable', 'columns': ["
                + "{'header': 'Item', 'field': 'name', 'flex': true},"
                + " {'header': 'Each', 'field': 'price', 'flex': true},"
                + " {'header': 'Qty', 'field': 'qty', 'width': 3, 'align': 'right'}],"
                + " 'detailRow': {'value': '{{item.qty}} x {{item.name}}'}}", d, 21));
        // With no columns the table prints nothing, not even a header line.
        assertEquals("", text("{'type': 'itemTable', 'columns': []}", d, 21));
    }

    @Test
    void changeRowShowsWhenPositiveOrWhenAlwaysAsked() {
        // At width 20 the amounts are right-aligned; paying 70 leaves 8.25 in change, paying
        // exactly 61.75 hides the zero change, and showChangeIfPositive false prints it as
        // ZMW0.00.
        assertEquals(lines("TOTAL:      ZMW61.75", "PAID:       ZMW70.00", "CHANGE:      ZMW8.25"),
                text("{'type': 'totals'}", sale(70, null, null, null, BREAD, MILK), 20));
        assertEquals(lines("TOTAL:      ZMW61.75", "PAID:       ZMW61.75"),
                text("{'type': 'totals'}", sale(61.75, null, null, null, BREAD, MILK), 20));
        assertEquals(lines("TOTAL:      ZMW61.75", "PAID:       ZMW61.75", "CHANGE:      ZMW0.00"),
                text("{'type': 'totals', 'showChangeIfPositive': false}",
                        sale(61.75, null, null, null, BREAD, MILK), 20));
    }

    @Test
    void totalsCompareWholeCents() {
        // 0.1 + 0.2 is a little over 0.3 as a double, yet the sale is paid in full.
        assertEquals(lines("TOTAL:       ZMW0.30", "PAID:        ZMW0.30"), text("{'type': 'totals'}",
                sale(0.3, null, null, null, new ReceiptData.Item("A", 1, 0.1, 0, 0.1),
                        new ReceiptData.Item("B", 1, 0.2, 0, 0.2)), 20));
        // 0.7 + 0.1 is a little under 0.8, yet the change is zero, so no change row prints.
        assertEquals(lines("TOTAL:       ZMW0.80", "PAID:        ZMW0.80"), text("{'type': 'totals'}",
                sale(0.8, null, null, null, new ReceiptData.Item("A", 1, 0.7, 0, 0.7),
                        new ReceiptData.Item("B", 1, 0.1, 0, 0.1)), 20));
    }

    @Test
    void pendingFiscalSaleShowsTheBannerAndQrWithoutCaption() {
        // With the second Fiscal argument false, the section prints the pending heading, the
        // wrapped text and the QR code, but no fiscal rows and no caption.
        PlainTextTarget out = render("{'type': 'zraFiscal'}", fiscal(new ReceiptData.Fiscal(LINK,
                false, null, null, null, null, null, null, null)), 32);
        assertEquals(lines(
                "--------------------------------",
                "     FISCAL RECEIPT PENDING",
                "  Scan the code to check this",
                "       receipt with ZRA.",
                "              [QR]"), out.toString());
        assertEquals(LINK, out.lastQrData());
        // A line break in the pending text or the fiscal label is flattened, not passed on.
        String left = "{'type': 'zraFiscal', 'align': 'left', ";
        // An empty pendingText prints no lines, and left alignment puts [QR] at column 0.
        assertEquals(lines("----------", "A B", "[QR]"), text(left
                + "'pendingHeading': 'A\\nB', 'pendingText': ''}", fiscal(new ReceiptData.Fiscal(
                LINK, false, null, null, null, null, null, null, null)), 10));
        // The flattened label 'TAX INVOICE' is 11 characters long, so at width 10 it wraps; an
        // empty caption prints nothing.
        assertEquals(lines("----------", "TAX", "INVOICE", "[QR]"), text(left + "'caption': ''}",
                fiscal(new ReceiptData.Fiscal(LINK, true, "TAX\r\nINVOICE", null, null, null,
                        null, null, null)), 10));
    }

    @Test
    void fiscalSectionNeedsALink() {
        // No fiscal data, or an empty link, drops the whole section, divider included.
        assertEquals("", text("{'type': 'zraFiscal'}", fiscal(null), 32));
        assertEquals("", text("{'type': 'zraFiscal'}", fiscal(new ReceiptData.Fiscal("",
                true, null, "INV-1", null, null, null, null, null)), 32));
    }

    @Test
    void fiscalRowsSkipBlanksKeepOtherDatesAndStripPlaceholders() {
        // 'COPY' replaces the default heading, and the blank SDC value and the null rows are
        // skipped. An 8-digit date prints as given, not reformatted. The invoice value is not
        // resolved as a placeholder; the test expects only its opening braces removed.
        assertEquals(lines(
                "--------------------------------",
                "              COPY",
                "Invoice  : sale.id}}",
                "Date     : 20260314",
                "              [QR]",
                "    Scan to verify with ZRA"), text("{'type': 'zraFiscal'}",
                fiscal(new ReceiptData.Fiscal(LINK, true, "COPY", "{{sale.id}}", "  ", null,
                        "20260314", null, null)), 32));
    }
}
