package com.zennotor.igneous.jdt.model;

/**
 * Zero-based line and character offset in a document.
 */
public class Position {

    public int line;
    public int character;

    public Position(int line, int character) {
        this.line = line;
        this.character = character;
    }
}
