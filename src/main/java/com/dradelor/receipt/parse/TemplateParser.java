package com.dradelor.receipt.parse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.Block;
import com.dradelor.receipt.model.Overflow;
import com.dradelor.receipt.model.ReceiptTemplate;
import com.dradelor.receipt.model.TextSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a template JSON payload into a {@link ReceiptTemplate}.
 *
 * <p>An unknown block {@code type} never throws: it becomes
 * {@link Block.Unknown} rather than failing the whole receipt.
 *
 * <p>Optional fields missing from a block parse to the defaults below.
 */
public final class TemplateParser {

    // Upper bounds applied to numeric block fields.
    public static final int MAX_FEED_LINES = 20;
    public static final int MAX_CHARS = 128;          // labelWidth / column width
    public static final int MAX_DOTS = 1024;          // maxWidth / qrMaxWidth

    private TemplateParser() {}

    /**
     * @param json a template JSON document
     * @throws TemplateParseException if the document is malformed or carries no
     *         {@code blocks} array, so the caller can fall back cleanly.
     */
    public static ReceiptTemplate parse(String json) {
        JsonObject root;
        try {
            // getAsJsonObject throws when the root is an array, a primitive or JSON null, so those
            // inputs are reported as malformed too.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new TemplateParseException("Template JSON is malformed", e);
        }
        // Checked outside the second try so a missing array keeps its own message instead of being
        // reported as a bad field value.
        if (!root.has("blocks") || !root.get("blocks").isJsonArray()) {
            throw new TemplateParseException("Template has no 'blocks' array");
        }
        try {
            // Defaults to 1 when absent; a non-integer value is rethrown below as a bad field
            // value.
            int version = num(root, "templateFormatVersion", 1);
            List<Block> blocks = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray("blocks")) {
                // Non-object entries are dropped silently, so the template can hold fewer blocks
                // than the array has entries.
                if (!el.isJsonObject()) continue;
                blocks.add(parseBlock(el.getAsJsonObject()));
            }
            return new ReceiptTemplate(version, blocks);
        } catch (RuntimeException e) {
            // A block carries a value of the wrong shape (string where a number
            // belongs, etc.). Normalise to the documented exception.
            throw new TemplateParseException("Template has a bad field value", e);
        }
    }

    private static Block parseBlock(JsonObject o) {
        // A missing or null type becomes the empty string, which falls to the default branch and
        // yields Unknown("").
        String type = str(o, "type", "");
        switch (type) {
            case "logo":
                return new Block.Logo(
                        bool(o, "enabled", true),
                        align(o, "align", Align.CENTER),
                        Math.min(num(o, "maxWidth", 120), MAX_DOTS));

            case "text":
                return new Block.Text(
                        str(o, "value", ""),
                        align(o, "align", Align.LEFT),
                        "double".equalsIgnoreCase(str(o, "size", "normal"))
                                ? TextSize.DOUBLE : TextSize.NORMAL,
                        bool(o, "bold", false),
                        overflow(o, Overflow.NONE));

            case "divider": {
                String ch = str(o, "char", "-");
                return new Block.Divider(ch.isEmpty() ? '-' : ch.charAt(0));
            }

            case "kv":
                return new Block.Kv(
                        str(o, "label", ""),
                        str(o, "value", ""),
                        Math.min(num(o, "labelWidth", 10), MAX_CHARS),
                        overflow(o, Overflow.WRAP));

            case "itemTable":
                return parseItemTable(o);

            case "totals":
                // showChangeIfPositive defaults to true; labels default to the
                // English strings below. A host localises by setting these
                // values in its template.
                return new Block.Totals(
                        bool(o, "showChangeIfPositive", true),
                        str(o, "totalLabel", "TOTAL:"),
                        str(o, "paidLabel", "PAID:"),
                        str(o, "changeLabel", "CHANGE:"),
                        str(o, "paidNowLabel", Block.Totals.DEFAULT_PAID_NOW_LABEL),
                        str(o, "onAccountLabel", Block.Totals.DEFAULT_ON_ACCOUNT_LABEL),
                        str(o, "owesLabel", Block.Totals.DEFAULT_OWES_LABEL));

            case "footer":
                return new Block.Footer(
                        str(o, "value", ""),
                        align(o, "align", Align.CENTER),
                        overflow(o, Overflow.NONE));

            case "feed":
                // Capped at 20, so one feed block never advances more lines than that.
                return new Block.Feed(Math.min(num(o, "lines", 1), MAX_FEED_LINES));

            case "cut":
                return new Block.Cut();

            case "zraFiscal":
                return new Block.ZraFiscal(
                        align(o, "align", Align.CENTER),
                        Math.min(num(o, "qrMaxWidth", 240), MAX_DOTS),
                        str(o, "caption", "Scan to verify with ZRA"),
                        str(o, "pendingHeading", "FISCAL RECEIPT PENDING"),
                        str(o, "pendingText", "Scan the code to check this receipt with ZRA."));

            default:
                // Unknown / future type: never throw.
                return new Block.Unknown(type);
        }
    }

    private static Block parseItemTable(JsonObject o) {
        List<Block.Column> cols = new ArrayList<>();
        if (o.has("columns") && o.get("columns").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("columns")) {
                // Unlike top-level blocks, a non-object column is not skipped: this throws and the
                // whole template fails as a bad field value.
                JsonObject c = e.getAsJsonObject();
                cols.add(new Block.Column(
                        str(c, "header", ""),
                        str(c, "field", "name"),
                        Math.min(num(c, "width", 0), MAX_CHARS),
                        bool(c, "flex", false),
                        align(c, "align", Align.LEFT)));
            }
        }
        String detailValue = null;
        boolean detailWhenQtyOverOne = false;
        // A detailRow that is not an object is ignored, leaving no detail row.
        if (o.has("detailRow") && o.get("detailRow").isJsonObject()) {
            JsonObject d = o.getAsJsonObject("detailRow");
            String v = str(d, "value", null);
            // An empty value counts as no detail row value, but the flag below is still set.
            detailValue = (v == null || v.isEmpty()) ? null : v;
            detailWhenQtyOverOne = true;
        }
        return new Block.ItemTable(cols, detailValue, detailWhenQtyOverOne);
    }

    // --- JsonObject helpers (a missing or JSON-null key -> default).
    // has() is true for a key explicitly set to null, so every getter checks for
    // JsonNull, whose getAs* accessors would throw.

    private static String str(JsonObject o, String k, String dflt) {
        // A value of the wrong shape makes the getAs* call throw; parse() rethrows that as
        // TemplateParseException.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : dflt;
    }

    private static int num(JsonObject o, String k, int dflt) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : dflt;
    }

    private static boolean bool(JsonObject o, String k, boolean dflt) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : dflt;
    }

    private static Overflow overflow(JsonObject o, Overflow dflt) {
        // Matching is case-insensitive; a missing, null or unrecognised value gives the block's
        // own default.
        String v = str(o, "overflow", "");
        if ("truncate".equalsIgnoreCase(v)) return Overflow.TRUNCATE;
        if ("wrap".equalsIgnoreCase(v)) return Overflow.WRAP;
        if ("none".equalsIgnoreCase(v)) return Overflow.NONE;
        return dflt;
    }

    private static Align align(JsonObject o, String k, Align dflt) {
        // Same fallback rule as overflow(): matching is case-insensitive, and anything
        // unrecognised gives dflt.
        String v = str(o, k, "");
        if ("center".equalsIgnoreCase(v)) return Align.CENTER;
        if ("right".equalsIgnoreCase(v)) return Align.RIGHT;
        if ("left".equalsIgnoreCase(v)) return Align.LEFT;
        return dflt;
    }
}
