package com.zennotor.igneous.screen.main;

import android.util.Pair;
import app.io.LocalizedStrings;

public class BracketPairer {

    /**
     * For an inserted pair, cursorOffset is 1, the index between the two characters. For a
     * step-over, insertText is empty and cursorOffset is cursorPosition + 1.
     */
    public static class PairResult {
        public final CharSequence insertText;
        public final int cursorOffset;
        public final Placement placement;

        public PairResult(CharSequence insertText, int cursorOffset) {
            // Without an explicit placement the mode is 1.
            this(insertText, cursorOffset, 1);
        }

        public PairResult(CharSequence insertText, int cursorOffset, int mode){
            this(insertText, cursorOffset, new Placement(mode));
        }

        public PairResult(CharSequence insertText, int cursorOffset, Placement placement){
            this.cursorOffset = cursorOffset;
            this.insertText = insertText;
            this.placement = placement;
        }
        public static class Placement{
            public final int mode;
            public final int offset;
            public Placement(int mode) {
                // Offset defaults to 0.
                this(mode, 0);
            }
            public Placement(int mode, int offset) {
                this.mode = mode;
                this.offset = offset;
            }
        }
    }

    /**
     * Try to produce a pairing insertion for a newly typed character.
     * Returns null if no pairing action applies.
     *
     * @param typed the typed text; only a single character is handled
     * @param after the text that is checked for the matching character
     * @param cursorPosition index in after to check from
     */
    public static PairResult findPair(CharSequence typed, CharSequence after, int cursorPosition){
        return findPairWithMode(typed, after, cursorPosition, 1);
    }
    /**
     * @param mode 2 only steps over a matching closing character, any other value inserts a pair or steps over a typed closing character
     */
    public static PairResult findPairWithMode(CharSequence typed, CharSequence after, int cursorPosition, int mode) {
        // A cursor at or past the end of after reads no character (0), so nothing is stepped
        // over there: after "ab)" with cursor 3 or 5 reads 0.
        char ch = cursorPosition < after.length() ? after.charAt(cursorPosition) : 0;
        if (typed.length() == 1) {
            // In mode 2 only an opener typed directly before its own closer does anything. The
            // result carries placement mode 2.
            if(mode == 2){
                switch (typed.charAt(0)) {
                    case '(':
                        if (ch == ')') {
                            return new PairResult("", cursorPosition + 1, 2);
                        }
                        break;
                    case '{':
                        if (ch == '}') {
                            return new PairResult("", cursorPosition + 1, 2);
                        }
                        break;
                    case '[':
                        if (ch == ']') {
                            return new PairResult("", cursorPosition + 1, 2);
                        }
                        break;
                    case '"':
                        if (ch == '"') {
                            return new PairResult("", cursorPosition + 1, 2);
                        }
                        break;
                    case '\'':
                        if (ch == '\'') {
                            return new PairResult("", cursorPosition + 1, 2);
                        }
                        break;
                }
            }
            else {
                switch (typed.charAt(0)) {
                    case '(':
                        // nextNonSpace skips spaces, so "(" before "  )" inserts nothing. The
                        // closer cases below check only the char at the cursor.
                        if (nextNonSpace(after, cursorPosition) != ')') {
                            return new PairResult("()", 1);
                        }
                        break;
                    case ')':
                        if (ch == ')') {
                            // A step-over over a typed closer carries placement mode 0.
                            return new PairResult("", cursorPosition + 1, 0);
                        }
                        break;
                    case '{':
                        if (nextNonSpace(after, cursorPosition) != '}') {
                            return new PairResult("{}", 1);
                        }
                        break;
                    case '}':
                        if (ch == '}') {
                            return new PairResult("", cursorPosition + 1, 0);
                        }
                        break;
                    case '[':
                        if (nextNonSpace(after, cursorPosition) != ']') {
                            return new PairResult("[]", 1);
                        }
                        break;
                    case ']':
                        if (ch == ']') {
                            return new PairResult("", cursorPosition + 1, 0);
                        }
                        break;
                    case '"':
                        // Quotes have no step-over case here. If the next non-space char is
                        // already the same quote, null is returned.
                        if (nextNonSpace(after, cursorPosition) != '"') {
                            return new PairResult("\"\"", 1);
                        }
                        break;
                    case '\'':
                        if (nextNonSpace(after, cursorPosition) != '\'') {
                            return new PairResult("''", 1);
                        }
                        break;
                }
            }
        }
        // Also reached when typed is not exactly one character.
        return null;
    }

    /**
     * The Pair pairs the text to insert with a position: -1 for keywords and plain terms, 1
     * for callables. The PairResult's own cursorOffset is always -1. remove must lie within
     * 0..buffer.length(), or substring throws.
     */
    public static Pair<PairResult, Integer> closeRest(String buffer, int remove){
        PairResult pair;
        int position = -1;
        // The keyword test runs first, so a buffer that passes both tests gets only the trailing
        // space.
        if (AutoCompletePresenter.isExpressionKeyword(buffer)) {
            return new Pair<>(new PairResult(buffer.substring(remove) + LocalizedStrings.space, -1), position);
        }else if(AutoCompletePresenter.isDeclKeyword(buffer)){
            pair = new PairResult(buffer.substring(remove) + LocalizedStrings.space + LocalizedStrings.leftParen + LocalizedStrings.rightParen, position);
            position = 1;
        }else{
            pair = new PairResult(buffer.substring(remove), position);
        }
        return new Pair<>(pair, position);
    }
    /**
     * Return the first non-space char at or after index, a space if only spaces follow, or 0 if index is at the end.
     */
    public static char nextNonSpace(CharSequence s, int index) {
        // Starting at 0 makes an index at or past the end return 0.
        char ch = 0;
        for (int i = index; i < s.length(); i++) {
            ch = s.charAt(i);
            if (ch != ' ') {
                break;
            }
        }
        return ch;
    }
}
