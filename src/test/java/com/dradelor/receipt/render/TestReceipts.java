package com.dradelor.receipt.render;

import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.parse.TemplateParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

/** Test helpers: a sale to render, and a template rendered the way the library joins it. */
public final class TestReceipts {

    static final ReceiptData.Item BREAD = new ReceiptData.Item("Bread", 2, 18.5, 0, 37);
    static final ReceiptData.Item MILK = new ReceiptData.Item("Milk 1L", 1, 24.75, 0, 24.75);

    private TestReceipts() {}

    /** The example's sample template, which holds every block type. */
    public static String sampleTemplate() {
        InputStream in = TestReceipts.class.getResourceAsStream("/sample-template.json");
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").next();
        }
    }

    static ReceiptData sale(double paid, Double owes, String customer, ReceiptData.Fiscal fiscal,
                            ReceiptData.Item... items) {
        ReceiptData.Store store = new ReceiptData.Store("Corner Shop", null, null, "Zambia",
                "ZMW", "1002003004", null);
        return new ReceiptData(store, new ReceiptData.Sale("S-1042", "2026-03-14T09:26:53",
                "CASH", paid, "Mary", Arrays.asList(items), owes, customer), fiscal);
    }

    /** A plain sale of bread and milk (61.75), paid 100, with no customer or fiscal data. */
    static ReceiptData sale() {
        return sale(100, null, null, null, BREAD, MILK);
    }

    /** Parses {@code blocks} (JSON objects, comma-separated) and renders them at {@code width}. */
    static PlainTextTarget render(String blocks, ReceiptData data, int width) {
        PlainTextTarget target = new PlainTextTarget(width);
        LayoutEngine.render(TemplateParser.parse("{\"blocks\": [" + blocks + "]}"), data, target);
        return target;
    }

    static String text(String blocks, ReceiptData data, int width) {
        return render(blocks, data, width).toString();
    }

    /** The lines joined, each ending with a newline, as PlainTextTarget prints them. */
    static String lines(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString();
    }
}
