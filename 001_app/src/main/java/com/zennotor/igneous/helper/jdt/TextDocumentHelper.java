/*
 * Turns editor change events into edit notifications for the JDT manager. applyChange does nothing
 * unless the manager is running, and otherwise routes by ChangeType to one of three builders. Each
 * builder picks out the changed text and a single-line Range from the given offsets, or falls back
 * to sending the whole text with no range. All of them funnel into dispatchEdit, which sends
 * version 0 every time.
 */
package com.zennotor.igneous.helper.jdt;

import com.zennotor.igneous.jdt.model.Position;
import com.zennotor.igneous.jdt.model.Range;

import app.jdt.JdtManager;

public class TextDocumentHelper {

    public enum ChangeType {
        INSERT,
        DELETE,
        REPLACE
    }

    public static void applyChange(String path, String newText, int rangeStart, int rangeEnd, int rangeLength, int startLine, int startColumn, ChangeType type) {

        if (JdtManager.getInstance().isRunning()) {

            switch (type) {
                case INSERT:
                    applyInsertion(path, newText, rangeStart, rangeEnd, startLine, startColumn, rangeLength);
                    break;

                case DELETE:
                    applyDeletion(path, newText, rangeStart, rangeEnd, startLine, startColumn, rangeLength);
                    break;

                case REPLACE:
                    applyReplacement(path, newText, rangeStart, rangeEnd, startLine, startColumn, rangeLength);
                    break;
            }
        }
    }

    public static void dispatchEdit(String path, int version, String text, Range range, Integer rangeLength) {
        JdtManager.getInstance().notifyProblemsAsync(path, version, text, range, rangeLength);
    }

    public static void applyReplacement(String path, String newText, int rangeStart, int rangeEnd, int startLine, int startColumn, int rangeLength) {

        Range range;
        String text;
        Integer length = 0;

        if ((rangeStart > 0) && (rangeLength > 0) && (rangeEnd > 0)) {
            // subSequence throws if rangeStart plus rangeLength runs past the end of newText.
            text = newText.subSequence(rangeStart, rangeStart + rangeLength).toString();
            Position start = new Position(startLine, startColumn);
            Position end = new Position(startLine, startColumn + rangeEnd);
            range = new Range(start, end);
            length = rangeLength;
        } else {
            // Otherwise the whole newText is sent with a null range and a length of 0.
            text = newText;
            range = null;
        }

        dispatchEdit(path, 0, text, range, length);
    }

    public static void applyDeletion(String path, String newText, int rangeStart, int rangeEnd, int startLine, int startColumn, int rangeLength) {
        Range range;
        int size;
        String text;

        // A deletion is recognised by rangeEnd being 0. It sends an empty text over a zero-width
        // range at the start position, with rangeLength as the number of characters removed.
        if ((rangeStart > 0) && (rangeLength > 0) && (rangeEnd == 0)) {
            range = new Range(new Position(startLine, startColumn), new Position(startLine, startColumn));
            size = rangeLength;
            text = "";
        } else {
            range = null;
            size = 0;
            text = newText;
        }

        // Input that fails the test above sends nothing at all.
        if(range != null) {
            dispatchEdit(path, 0, text, range, size);
        }
    }

    public static void applyInsertion(String path, String newText, int rangeStart, int rangeEnd, int startLine, int startColumn, int rangeLength) {
        Range range = null;
        String str = newText;
        // This uses the same test as deletion: rangeEnd must be 0 while start and length are
        // positive.
        if ((rangeStart > 0) && (rangeLength > 0) && (rangeEnd == 0)) {
            String text = newText.substring(rangeStart, rangeStart + rangeLength);
            range = new Range(new Position(startLine, startColumn), new Position(startLine, startColumn));

            // Ranges built here stay on one line, so inserted text that contains a newline drops
            // the range, and the whole newText is sent instead.
            if (text.indexOf('\n') == -1) {
                str = text;
            } else {
                range = null;
            }
        }

        dispatchEdit(path, 0, str, range, 0);
    }

}
