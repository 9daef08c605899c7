/*
 * Reads a template JSON file named by the first argument, renders one fixed sale with it onto a
 * plain-text target as wide as the second argument, and prints the text to standard output. sale()
 * is also the data that the sample-receipt test renders, so changing its values changes that
 * test's expected lines.
 */
package com.dradelor.receipt;

import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.model.ReceiptTemplate;
import com.dradelor.receipt.parse.TemplateParser;
import com.dradelor.receipt.render.LayoutEngine;
import com.dradelor.receipt.render.PlainTextTarget;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Prints one sale as a plain-text receipt.
 * Usage: {@code ReceiptExample <template.json> <width>}.
 */
public final class ReceiptExample {

    private ReceiptExample() {}

    public static void main(String[] args) throws Exception {
        // A missing argument throws ArrayIndexOutOfBoundsException; the file is read whole and
        // decoded as UTF-8.
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        ReceiptTemplate template = TemplateParser.parse(json);
        PlainTextTarget target = new PlainTextTarget(Integer.parseInt(args[1]));
        LayoutEngine.render(template, sale(), target);
        // print, not println, because the target's text already ends every line with a newline.
        System.out.print(target);
    }

    /** The sale the example prints; the tests render it too. */
    public static ReceiptData sale() {
        ReceiptData.Store store = new ReceiptData.Store("Dradelor Corner Shop", "Groceries",
                "Plot 12, Cairo Road, Lusaka", "Zambia", "ZMW", "1002003004", null);
        // The item totals 37 and 24.75 add to 61.75, so a payment of 100 leaves 38.25 in change.
        ReceiptData.Sale sale = new ReceiptData.Sale("S-1042", "2026-03-14T09:26:53", "CASH",
                100, "Mary", Arrays.asList(
                        new ReceiptData.Item("Bread", 2, 18.5, 0, 37),
                        new ReceiptData.Item("Milk 1L", 1, 24.75, 0, 24.75)),
                null, "John Banda");
        // With the second argument true, the full fiscal rows print instead of the pending banner.
        ReceiptData.Fiscal fiscal = new ReceiptData.Fiscal("https://verify.example/inv/1042",
                true, null, "INV-000123", "SDC0001", "MRC-77", "20260314092653",
                "AB12CD34", "SIG9876543210");
        return new ReceiptData(store, sale, fiscal);
    }
}
