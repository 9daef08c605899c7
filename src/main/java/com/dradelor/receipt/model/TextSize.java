package com.dradelor.receipt.model;

/**
 * Text size.
 */
public enum TextSize { NORMAL, DOUBLE }
