package com.dradelor.receipt.render;

/** Thrown when a {@link RenderTarget} cannot carry out one of its instructions. */
public class RenderTargetException extends RuntimeException {

    /**
     * Unchecked, so any RenderTarget method may throw it without declaring it.
     */
    private static final long serialVersionUID = 1L;

    public RenderTargetException(String message) {
        super(message);
    }

    public RenderTargetException(String message, Throwable cause) {
        super(message, cause);
    }
}
