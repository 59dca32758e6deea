/*
 * Holds four fixed byte tables, grouped as keyword, operator, number and comment codes, as public
 * static arrays that other code reads directly.
 */
package com.zennotor.igneous.screen.main;

public class CodeTokens {

    public static final byte[] KEYWORD_CODES = new byte[]{
            4, 36, 25, 27, 19, 12, 7, 2
    };

    public static final byte[] OPERATOR_CODES = new byte[]{
            0, 17, 28, 37, 38, 41,
            45, 48, 49
    };

    public static final byte[] NUMBER_CODES = new byte[]{
            34, 32, 33
    };

    public static final byte[] COMMENT_CODES = new byte[]{
            8, 26, 14
    };
}
