/*
 * Shows process output and takes typed input in one editable view, split at outputEnd: text up to
 * that index is output, text after it is the user's pending line. New output goes through
 * appendAndGetOutput with appending set, so filterInput passes it and sends any pending input
 * found after the boundary to activeStream. Otherwise filterInput only lets edits land after
 * outputEnd, and a typed newline sends the line to activeStream and to outputUpdateListener. One
 * ConsoleStream per index lives in the static streamCache, and selectStream saves each index's
 * boundary and cursor in savedSelections, which is also written to the instance state. The
 * appending, resetting and redrawing flags are set around replaceText and appendChars to change
 * what filterInput and bringPointIntoView do during those calls.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import app.io.DebugLog;
import app.io.SafeRunner;

import app.ui.TrimmingTextView;

import com.zennotor.igneous.process.ProcessService;

import androidx.core.content.res.ResourcesCompat;

import java.io.InputStream;
import java.util.HashMap;

import logging.Logger;

import settings.Prefs;

public class CustomOutputEditText extends TrimmingTextView implements ProcessService.OutputStreamProvider,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so all instances share it; a stream is created on the first openStream for an index
     * and reused after that.
     */
    public static HashMap<Integer, ConsoleStream> streamCache = new HashMap<>();
    /**
     * Static target for typed lines; filterInput skips the write or reports an error when it is
     * null.
     */
    public static ConsoleStream activeStream;
    public boolean appending;
    /**
     * Index of the last output character, so input starts at outputEnd + 1; for example, after
     * output "ab\n" into empty text it is 3 + 0 - 1 = 2.
     */
    public int outputEnd;
    /**
     * -1 means no stream has been chosen yet, so selectStream has no outgoing selection to save.
     */
    public int currentIndex = -1;
    /**
     * Maps a stream index to {outputEnd, cursor position}, restored by restoreSavedSelection.
     */
    public HashMap<Integer, int[]> savedSelections;
    public boolean inputEnabled;
    /**
     * Set while filterInput re-appends characters itself, so the nested filter call accepts them
     * unchanged.
     */
    public boolean suppressInput;
    /**
     * Input found after the boundary when output arrived; appendAndGetOutput returns it.
     */
    public String lastOutput;
    public boolean resetting;
    public boolean selectionChanged;
    public boolean atLineStart;
    /**
     * Stays true from an output update until the next onPreDraw, and blocks bringPointIntoView
     * meanwhile.
     */
    public boolean redrawing;
    public OutputUpdateListener outputUpdateListener;
    public int[] lastSelection = new int[]{0, 0};
    public InputSelectionListener inputListener;
    public SelectionEndListener selectionEndListener;

    public CustomOutputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();

        keepLineCache = true;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.get().getInt(getResources().getString(R.string.pref_text_size_console), 12));
        // Line limit for trimming, updated live in onSharedPreferenceChanged.
        maxLines = Prefs.get().getInt(getResources().getString(R.string.pref_console_limit), 500);
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.jet_brains_mono_variable_font_wght));
    }

    /**
     * Static entry used by OutputInputConnection so keyboard key events get the same Del/Enter
     * checks as hardware keys.
     */
    public static boolean forwardKeyEvent(CustomOutputEditText eventTarget, KeyEvent event) {
        return eventTarget.processKeyEvent(event);
    }

    /**
     * A click with no selection change since the last one re-applies the current selection spans;
     * the flag is then cleared for the next click.
     */
    private synchronized void handleClick(View v) {
        DebugLog.logInfo("FRAME", "CLICK");
        if (!selectionChanged) {
            markSelection(getSelectionStart(), getSelectionEnd());
        }
        selectionChanged = false;
    }

    /**
     * On gaining focus, replays onSelectionChanged so the listeners see the current cursor.
     */
    private synchronized void handleFocusChange(View v, boolean hasFocus) {
        DebugLog.logInfo("FRAME", "FOCUS" + "\t" + hasFocus);
        if (hasFocus) {
            onSelectionChanged(getSelectionStart(), getSelectionEnd());
        }
    }

    // Lets output through while appending and keeps user input after the output boundary
    private synchronized CharSequence filterInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        DebugLog.logInfo("INPUT", source + "\t" + start + "\t" + end + "\t" + dstart + "\t" + dend);

        String str = source.toString();
        // Returning null accepts source as it is; this is the nested call made by appendChars
        // further down.
        if (suppressInput) {
            return null;
        }
        // With input disabled and no output being appended, every edit is replaced by nothing.
        if (!appending && !inputEnabled) {
            return "";
        }
        DebugLog.logInfo("S1111", "INPUT" + "\t" + resetting + "\t" + appending + "\t" + str + "\t!\t" + dest + "\t" + outputEnd);
        // The whole text is being replaced, so the boundary becomes the last index of the new
        // text: replacing with "abc" gives 2.
        if (resetting) {
            outputEnd = str.length() - 1;
            atLineStart = false;
            return null;
        }
        if (appending) {
            // Captures what the user typed after the boundary before this output came; with dest
            // "out\nls" and outputEnd 3 it is "ls", and it is written to the stream.
            if (dest.length() > 0) {
                lastOutput = dest.toString().substring(Math.min(dest.length(), outputEnd + 1));

                if (!lastOutput.isEmpty()) {
                    if (activeStream != null) {
                        activeStream.writeString(lastOutput);
                    } else {
                        SafeRunner.reportError(new RuntimeException());
                    }
                    DebugLog.logInfo("S11", outputEnd + "\t" + lastOutput);
                }
            }
            // Moves the boundary to the last character after the chunk: dest length 6 plus chunk
            // "x\n" gives 7.
            outputEnd = str.length() + dest.length() - 1;
            DebugLog.logInfo("S111", outputEnd + "");
            return null;
        } else {
            // A multi-character chunk holding a newline, such as a paste, is rejected.
            if (str.indexOf('\n') != -1 && str.length() > 1) {
                return "";
            }

            // While the active stream reports written, typing is refused.
            if (activeStream != null) {
                if (activeStream.written.get()) {
                    return "";
                }
            }

            // The line is the text after the boundary plus "\n"; the listener gets it with the
            // prefix, the stream without. outputUpdateListener is used with no null check, so it
            // must be set before a newline is typed.
            if (str.equals("\n")) {
                DebugLog.logInfo("APPEND", str + "V");

                String prefix = getPrefixOnNewLine();
                String line = dest.toString().substring(Math.min(dest.length(), outputEnd + 1)) + "\n";
                String typed = line;
                line += prefix;
                // Recorded before the process gets the line, so its answer is listed after it.
                outputUpdateListener.onOutputUpdated(new SpannableString(line));
                if (activeStream != null) {
                    activeStream.writeString(typed);
                }
                // length() is still the pre-insert length, so with an empty prefix the boundary
                // lands on the new "\n" and the sent line becomes output.
                outputEnd = length() + prefix.length();

                return "\n" + prefix;
            }
            // First character into an empty view is accepted and marks the line start.
            if (getText().toString().isEmpty()) {
                atLineStart = true;
                return null;
            }

            // An edit at or before the boundary is not allowed there: the characters are appended
            // at the end instead, the cursor is moved to the end, and the original edit is
            // dropped.
            if (outputEnd >= dstart) {
                suppressInput = true;
                appendChars(str.toCharArray());
                suppressInput = false;
                setSelection(length());
                return "";
            }

            return null;
        }
    }

    private void restoreText(CharSequence currentText) {
        replaceText(currentText);
    }

    /**
     * Empties the text, changes the size, then puts the held text back on a later posted step.
     */
    private synchronized void reapplyTextSize(SharedPreferences prefs, String key) {
        CharSequence text = getText();
        replaceText("");
        setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getInt(key, 12));
        post(() -> restoreText(text));
    }

    /**
     * Saves the outgoing index's boundary and cursor before switching; reset only takes effect if
     * the stream for index is created now.
     */
    public synchronized void selectStream(int index, boolean reset) {
        DebugLog.logInfo("OUPUT", index + "\t" + getSelectionStart() + "\t" + length() + "\t" + "SET");
        if (currentIndex != -1) {
            savedSelections.put(currentIndex, new int[]{outputEnd, getSelectionStart()});
        }
        currentIndex = index;
        activeStream = (ConsoleStream) openStream(index, reset);
    }

    /**
     * SPAN_INTERMEDIATE on the start span holds back change notifications until the end span is
     * set, so one selection change is reported.
     */
    public synchronized void markSelection(int start, int end) {
        Editable editable = getText();
        editable.setSpan(Selection.SELECTION_START, start, start, Spanned.SPAN_POINT_POINT | Spanned.SPAN_INTERMEDIATE);
        editable.setSpan(Selection.SELECTION_END, end, end, Spanned.SPAN_POINT_POINT);
    }

    @Override
    public void updateAllText() {
        super.updateAllText();
    }

    @Override
    public synchronized void append(CharSequence text, int start, int end) {
        super.append(text, start, end);
    }

    /**
     * Output updates and text replacement leave the view where it is until the next draw clears
     * redrawing.
     */
    @Override
    public synchronized boolean bringPointIntoView(int offset) {
        DebugLog.logInfo("OUTPUT", offset + "\t" + "OFFSET");
        return !redrawing && super.bringPointIntoView(offset);
    }

    @Override
    public synchronized InputStream openStream(int index, boolean reset) {
        activeStream = streamCache.get(index);
        if (activeStream == null) {
            activeStream = new ConsoleStream(reset);
            streamCache.put(index, activeStream);
        }
        return activeStream;
    }

    @Override
    public synchronized int getInstanceId() {
        return -1;
    }

    /**
     * Trimming removes characters from the front, so the boundary moves back by the same amount:
     * outputEnd 120 with 40 removed gives 80.
     */
    public synchronized String appendAndGetOutput(char[] data) {
        redrawing = true;
        appending = true;
        super.appendChars(data);
        if (trimmed) {
            outputEnd -= removedChars;
        }
        appending = false;
        return lastOutput;
    }

    public final synchronized void markLineStart() {
        if (!atLineStart || outputEnd > length() - 1) {
            atLineStart = true;
        }
    }

    /**
     * Returns true when deleting is allowed. With no selection, the character before the cursor
     * must be input: with outputEnd 9, a cursor at 11 passes (9 < 10) and a cursor at 10 fails and
     * jumps to the end. A refused range collapses to its start.
     */
    public synchronized boolean handleBackspace() {
        if (!inputEnabled) {
            return false;
        }
        boolean selected = getSelectionStart() != getSelectionEnd();
        boolean beforeBoundary = outputEnd < getSelectionStart() - (selected ? 0 : 1);
        if (!beforeBoundary) {
            setSelection(selected ? getSelectionStart() : length());
        }
        return beforeBoundary;
    }

    /**
     * A cursor at or before the boundary is moved to the end so the newline follows the input; the
     * key is allowed whenever input is enabled.
     */
    public synchronized boolean handleEnter() {
        if (!inputEnabled) {
            return false;
        }
        boolean results = !(outputEnd < getSelectionStart());
        if (results) {
            setSelection(length());
        }
        return true;
    }

    /**
     * Wraps the keyboard connection so soft-keyboard commits, deletions and keys go through the
     * same boundary checks.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new OutputInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    /**
     * With a range selected only its start is checked; otherwise processKeyEvent applies the
     * Del/Enter rules.
     */
    @Override
    public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (start != end) {
            return guardSelectionStart() && super.onKeyDown(keyCode, event);
        }

        return processKeyEvent(event) && super.onKeyDown(keyCode, event);
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DebugLog.logInfo("OUTPUT", "MEASURE" + "\t" + redrawing);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int getDesiredHeight() {
        if (getLayout() == null) {
            return 0;
        }

        return getLayout().getHeight();
    }

    /**
     * Any filter call made during pre-draw is treated as output; clearing redrawing lets scrolling
     * work again.
     */
    @Override
    public synchronized boolean onPreDraw() {
        DebugLog.logInfo("OUTPUT", "PREDRAW" + "\t" + redrawing);
        appending = true;
        var result = super.onPreDraw();
        DebugLog.logInfo("OUTPUT", "PREDRAW1" + "\t" + redrawing);
        appending = false;
        redrawing = false;
        return result;
    }

    /**
     * Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast.
     */
    @Override
    public synchronized void onRestoreInstanceState(Parcelable state) {
        DebugLog.logInfo("CC", "RESTORE");
        Bundle bundle = (Bundle) state;
        savedSelections = (HashMap<Integer, int[]>) bundle.getSerializable(getContext().getString(R.string.bundle_index));
        currentIndex = bundle.getInt(getContext().getString(R.string.bundle_current));
        Parcelable superState = bundle.getParcelable((getContext().getString(R.string.bundle_superState)));
        super.onRestoreInstanceState(superState);
    }

    /**
     * Stores the current stream's boundary and cursor too, so a restore can put them back for
     * currentIndex.
     */
    @Override
    public synchronized Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable(getContext().getString(R.string.bundle_superState), superState);
        savedSelections.put(currentIndex, new int[]{outputEnd, getSelectionStart()});
        bundle.putSerializable(getContext().getString(R.string.bundle_index), savedSelections);
        bundle.putInt(getContext().getString(R.string.bundle_current), currentIndex);
        return bundle;
    }

    /**
     * The input listener hears of a change only at the end of the text or outside output updates;
     * moved is true when the start differs from the last one seen.
     */
    @Override
    synchronized public void onSelectionChanged(int start, int end) {
        DebugLog.logInfo("FRAME", start + "\t" + end);
        boolean atEnd = start == getText().length();
        if (inputListener != null && (atEnd || !appending)) {
            inputListener.onInputSelectionChanged(start, end, start != lastSelection[0]);
        }
        selectionChanged = true;
        // Can be null if this runs during superclass construction, before field initializers.
        if (lastSelection != null) {
            lastSelection[0] = start;
            lastSelection[1] = end;
        }
        if (selectionEndListener != null) {
            if (atEnd) {
                selectionEndListener.onSelectionEnd();
            } else {
                selectionEndListener.onSelectionNotEnd();
            }
        }
        super.onSelectionChanged(start, end);
    }

    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        if (key.equals(getResources().getString(R.string.pref_console_limit))) {
            maxLines = prefs.getInt(key, 500);
        } else if (key.equals(getResources().getString(R.string.pref_text_size_console))) {
            post(() -> reapplyTextSize(prefs, key));
        }
    }

    /**
     * Errors from touch handling are logged, and the event is reported as not handled.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Throwable e) {
            Logger.instance().error(e);
        }
        return false;
    }

    /**
     * True when the selection start is past the boundary; otherwise the selection collapses to its
     * start and the action is refused.
     */
    public synchronized boolean guardSelectionStart() {
        if (!inputEnabled) {
            return false;
        }
        int start = getSelectionStart();
        boolean aboveBoundary = outputEnd < start;
        if (!aboveBoundary) {
            setSelection(start);
        }
        return aboveBoundary;
    }

    @Override
    public boolean performClick() {
        DebugLog.logInfo("SC", "CLICK");
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        DebugLog.logInfo("SC", "CLICK LONG");
        return super.performLongClick();
    }

    public synchronized void disableInput() {
        inputEnabled = false;
        applyEditable(false, false);
        atLineStart = false;
    }

    public synchronized void enableInput() {
        inputEnabled = true;
        applyEditable(true, false);
        markLineStart();
    }

    /**
     * Called from the constructor, so savedSelections and lastOutput exist before any save or
     * filter call.
     */
    public final synchronized void initListeners() {
        setOnClickListener(this::handleClick);
        setOnFocusChangeListener(this::handleFocusChange);
        setFilters(new InputFilter[]{this::filterInput});
        savedSelections = new HashMap<>();
        lastOutput = "";
    }

    /**
     * True moves the cursor to the end, following new output; false moves it to the start of the
     * line above the current one, so it leaves the end.
     */
    public synchronized void setAutoScroll(boolean autoScroll) {
        int pos = autoScroll ? getText().length() : 0;
        if (autoScroll && pos > 0) {
            setSelection(pos);
        }
        if (!autoScroll && getLayout() != null) {
            int currentLine = getLayout().getLineForOffset(getSelectionStart());
            int prevLine = currentLine > 0 ? currentLine - 1 : currentLine;
            pos = getLayout().getLineStart(prevLine);
            setSelection(pos);
        }
    }

    public void setInputListener(InputSelectionListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setOnSelectionEndListener(SelectionEndListener selectionEndListener) {
        this.selectionEndListener = selectionEndListener;
    }

    public synchronized void setOutputUpdateListener(OutputUpdateListener outputUpdateListener) {
        this.outputUpdateListener = outputUpdateListener;
    }

    @Override
    public synchronized void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    /**
     * first is the new text and second says whether to reset the saved boundary; the flags are
     * cleared before the cursor is restored, so that move is an ordinary selection change.
     */
    public synchronized void replaceText(Pair<? extends CharSequence, Boolean> result) {
        resetting = true;
        redrawing = true;
        appending = true;
        DebugLog.logInfo("CC", "SET");
        replaceText(result.first);
        resetting = false;
        appending = false;
        restoreSavedSelection(result.second);
    }

    /**
     * Only Del and Enter key-down events are checked; any other event passes.
     */
    public final boolean processKeyEvent(KeyEvent event) {
        DebugLog.logInfo("INPUT", "sendKeyEvent" + "\t" + event.toString());
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return event.getKeyCode() == KeyEvent.KEYCODE_DEL ? handleBackspace() : handleEnter();
            }
        }
        return true;
    }

    /**
     * With reset, the whole restored text counts as output; the saved cursor is applied only if it
     * still falls inside the text.
     */
    public final synchronized void restoreSavedSelection(boolean reset) {
        if (savedSelections.containsKey(currentIndex)) {
            DebugLog.logInfo("OUPUT", savedSelections.get(currentIndex)[1] + "\t" + "RESTORE");
            int[] selection = savedSelections.get(currentIndex);
            if (reset) {
                outputEnd = length() - 1;
                savedSelections.put(currentIndex, new int[]{outputEnd, selection[1]});
            }

            if (selection[1] < length()) {
                setSelection(selection[1]);
            }
        }
    }

    /**
     * resetting makes filterInput recompute outputEnd from the new text; redrawing stays set until
     * the next pre-draw.
     */
    @Override
    public synchronized void replaceText(CharSequence text) {
        resetting = true;
        redrawing = true;
        appending = true;
        super.replaceText(text);
        resetting = false;
        appending = false;
    }

    /**
     * Text added after each typed newline; empty here, so the boundary sits right on the newline.
     */
    public String getPrefixOnNewLine() {
        return "";
    }

    public interface OutputUpdateListener {
        void onOutputUpdated(SpannableString spannableString);
    }

    public interface InputSelectionListener {
        void onInputSelectionChanged(int start, int end, boolean moved);
    }

    public interface SelectionEndListener {
        void onSelectionEnd();

        void onSelectionNotEnd();
    }

    /**
     * Pushes typed characters into the character stream read as the process's input.
     */
    public static class ConsoleStream extends ProcessService.CharInputStream {
        public ConsoleStream(boolean reset) {
            super(reset);
        }

        public void writeString(String string) {
            append(string.toCharArray(), 0, string.length());
        }
    }

    public class OutputInputConnection extends InputConnectionWrapper {
        public OutputInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            DebugLog.logInfo("INPUT", "commitText" + text);
            // With a range selected, text replaces it only if its start is past the boundary.
            if (getSelectionStart() != getSelectionEnd()) {
                return guardSelectionStart() && super.commitText(text, newCursorPosition);
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            DebugLog.logInfo("INPUT", "C" + beforeLength);
            // Keyboard deletions follow the same boundary rule as the Del key.
            return handleBackspace() && super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Tab is committed as a "\t" character, not sent as a key, but only while input is
            // enabled.
            if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && event.getAction() == KeyEvent.ACTION_DOWN
                    && inputEnabled) {
                return commitText("\t", 1);
            } else {
                return forwardKeyEvent(CustomOutputEditText.this, event) && super.sendKeyEvent(event);
            }
        }
    }


}
