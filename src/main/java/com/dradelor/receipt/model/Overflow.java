package com.dradelor.receipt.model;

/**
 * What the renderer does with text that's wider than the printable width.
 * {@link #NONE} overflows the right edge; {@link #WRAP} folds the text across
 * lines; {@link #TRUNCATE} clips the rendered value.
 */
public enum Overflow { NONE, WRAP, TRUNCATE }
