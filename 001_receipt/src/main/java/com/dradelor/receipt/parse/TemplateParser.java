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
 * Parses a template JSON document into a ReceiptTemplate. Unknown block types reduce to
 * Block.Unknown. Throws TemplateParseException on malformed JSON, a missing blocks array or a
 * bad field value.
 *
 * The parser also clamps values: feed lines at MAX_FEED_LINES, kv labelWidth and column width
 * at MAX_CHARS, and image maxWidth (logo, zraFiscal qrMaxWidth) at MAX_DOTS.
 */
public final class TemplateParser {

	/**
	 * Maximum consecutive feed lines accepted per block.
	 */
	public static final int MAX_FEED_LINES = 20;

	/**
	 * Maximum character width accepted for kv labelWidth and column width.
	 */
	public static final int MAX_CHARS = 128;

	/**
	 * Maximum pixel width of any image (logo, zraFiscal qrMaxWidth) accepted.
	 */
	public static final int MAX_DOTS = 1024;

	private TemplateParser() {}

	public static ReceiptTemplate parse(String json) {
		JsonObject root;
		try {
			// getAsJsonObject throws for a top-level array or primitive, so such input is reported
			// as malformed too.
			root = JsonParser.parseString(json).getAsJsonObject();
		} catch (Exception e) {
			throw new TemplateParseException("Template JSON is malformed", e);
		}
		// Checked outside the second try block, so this case keeps its own message instead of the
		// generic bad-field one.
		if (!root.has("blocks") || !root.get("blocks").isJsonArray()) {
			throw new TemplateParseException("Template has no 'blocks' array");
		}
		try {
			// A missing or null version is treated as 1.
			int version = num(root, "templateFormatVersion", 1);
			List<Block> blocks = new ArrayList<>();
			for (JsonElement el : root.getAsJsonArray("blocks")) {
				// Non-object entries are skipped silently, unlike non-object columns, which fail
				// the whole template.
				if (!el.isJsonObject()) continue;
				blocks.add(parseBlock(el.getAsJsonObject()));
			}
			return new ReceiptTemplate(version, blocks);
		} catch (RuntimeException e) {
			// A malformed field value (non-numeric size, a block object where a string is
			// expected) -- reject the whole template.
			throw new TemplateParseException("Template has a bad field value", e);
		}
	}

	private static Block parseBlock(JsonObject o) {
		// Type names are compared case-sensitively. A missing type becomes "" and so an Unknown
		// block.
		String type = str(o, "type", "");
		if ("logo".equals(type)) {
			return new Block.Logo(bool(o, "enabled", true), align(o, "align", Align.CENTER),
					capped(o, "maxWidth", 120, MAX_DOTS));
		} else if ("text".equals(type)) {
			return new Block.Text(str(o, "value", ""), align(o, "align", Align.LEFT),
					"double".equalsIgnoreCase(str(o, "size", "normal")) ? TextSize.DOUBLE : TextSize.NORMAL,
					bool(o, "bold", false), overflow(o, Overflow.NONE));
		} else if ("divider".equals(type)) {
			String c = str(o, "char", "-");
			// Only the first character counts, e.g. "=-" gives '='.
			return new Block.Divider(c.isEmpty() ? '-' : c.charAt(0));
		} else if ("kv".equals(type)) {
			return new Block.Kv(str(o, "label", ""), str(o, "value", ""), capped(o, "labelWidth", 10, MAX_CHARS),
					overflow(o, Overflow.WRAP));
		} else if ("itemTable".equals(type)) {
			return parseItemTable(o);
		} else if ("totals".equals(type)) {
			return new Block.Totals(bool(o, "showChangeIfPositive", true), str(o, "totalLabel", "TOTAL:"),
					str(o, "paidLabel", "PAID:"), str(o, "changeLabel", "CHANGE:"));
		} else if ("footer".equals(type)) {
			return new Block.Footer(str(o, "value", ""), align(o, "align", Align.CENTER),
					overflow(o, Overflow.NONE));
		} else if ("feed".equals(type)) {
			return new Block.Feed(capped(o, "lines", 1, MAX_FEED_LINES));
		} else if ("cut".equals(type)) {
			return new Block.Cut();
		} else if ("zraFiscal".equals(type)) {
			return new Block.ZraFiscal(align(o, "align", Align.CENTER),
					capped(o, "qrMaxWidth", 240, MAX_DOTS), str(o, "caption", "Scan to verify with ZRA"),
					str(o, "pendingHeading", "FISCAL RECEIPT PENDING"),
					str(o, "pendingText", "Scan the code to check this receipt with ZRA."));
		} else {
			return new Block.Unknown(type);
		}
	}

	private static Block parseItemTable(JsonObject o) {
		List<Block.Column> cols = new ArrayList<>();
		if (o.has("columns") && o.get("columns").isJsonArray()) {
			for (JsonElement e : o.getAsJsonArray("columns")) {
				// Throws for a non-object entry; parse reports that as a bad field value.
				JsonObject c = e.getAsJsonObject();
				cols.add(new Block.Column(str(c, "header", ""), str(c, "field", "name"),
						capped(c, "width", 0, MAX_CHARS), bool(c, "flex", false),
						align(c, "align", Align.LEFT)));
			}
		}
		String detailValue = null;
		boolean detailWhenQtyOverOne = false;
		if (o.has("detailRow") && o.get("detailRow").isJsonObject()) {
			JsonObject d = o.getAsJsonObject("detailRow");
			String v = str(d, "value", null);
			// Empty and absent values both become null, so the block carries a single "no detail"
			// form.
			detailValue = (v == null || v.isEmpty()) ? null : v;
			detailWhenQtyOverOne = true; // Detail rows only print when quantity > 1.
		}
		return new Block.ItemTable(cols, detailValue, detailWhenQtyOverOne);
	}

	private static String str(JsonObject o, String k, String dflt) {
		// JSON null counts as absent. A number or boolean comes back as its text, while an object
		// value throws.
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : dflt;
	}
	private static int num(JsonObject o, String k, int dflt) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : dflt;
	}
	/** {@link #num} clamped to at most {@code max}. */
	private static int capped(JsonObject o, String k, int dflt, int max) {
		// Only the upper bound is applied, e.g. a maxWidth of 5000 becomes 1024. The default also
		// passes through the cap.
		return Math.min(num(o, k, dflt), max);
	}
	private static boolean bool(JsonObject o, String k, boolean dflt) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : dflt;
	}
	private static Overflow overflow(JsonObject o, Overflow dflt) {
		String v = str(o, "overflow", "");
		// Matched case-insensitively. An unknown or missing value falls back to the block's
		// default instead of failing.
		return "truncate".equalsIgnoreCase(v) ? Overflow.TRUNCATE
				: "wrap".equalsIgnoreCase(v) ? Overflow.WRAP
				: "none".equalsIgnoreCase(v) ? Overflow.NONE : dflt;
	}
	private static Align align(JsonObject o, String k, Align dflt) {
		String v = str(o, k, "");
		return "center".equalsIgnoreCase(v) ? Align.CENTER
				: "right".equalsIgnoreCase(v) ? Align.RIGHT
				: "left".equalsIgnoreCase(v) ? Align.LEFT : dflt;
	}
}
