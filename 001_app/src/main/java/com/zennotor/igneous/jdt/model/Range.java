package com.zennotor.igneous.jdt.model;

/**
 * The end position is exclusive.
 */
public class Range {

    public Position start;
    public Position end;

    public Range(Position start, Position end) {
        this.start = start;
        this.end = end;
    }
}
