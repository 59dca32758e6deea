package com.zennotor.igneous.jdt.model;

/**
 * Replaces the text of range with newText; an empty range inserts.
 */
public class TextEdit {

    public Range range;
    public String newText;
}
