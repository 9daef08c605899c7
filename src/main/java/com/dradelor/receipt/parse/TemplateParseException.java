package com.dradelor.receipt.parse;

/** Thrown when a template JSON document cannot be parsed into a template. */
public class TemplateParseException extends RuntimeException {

    /**
     * Unchecked, so {@link TemplateParser#parse} throws it without declaring it.
     */
    private static final long serialVersionUID = 1L;

    public TemplateParseException(String message) {
        super(message);
    }

    public TemplateParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
