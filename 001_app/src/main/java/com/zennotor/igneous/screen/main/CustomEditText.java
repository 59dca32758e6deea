/*
 * Turns an edit field into a code editor that colors each line, records undo history, tracks the
 * identifier being typed to drive a completion popup, pairs brackets, auto-indents new lines and
 * keeps the line-number column in step with the text. A text watcher installed by setupEditor is
 * the main path: it records undo edits, updates completionPrefix and completionStart under
 * syncLock, debounces a line count on the secondary executor and posts a completion check that
 * runs on the primary executor. Recolor work for changed lines is queued in pendingDrawTasks and
 * run at the start of draw(). After typing pauses for typingDelayMs, idleCheckTask refreshes the
 * diagnostics overlay and may ask for completion once a project build finishes. The inner
 * EditInputConnection routes keyboard commits through completion, newline-indent and bracket-pair
 * rules. setupEditor has to run before the user edits, because it sets the binding, the range
 * lists, the watcher and the document id that the other methods read.
 */
package com.zennotor.igneous.screen.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import app.binding.CodeEditorFragmentBinding;
import app.format.CodeFormatter;
import app.io.DebugLog;
import app.io.LocalizedStrings;
import app.io.SafeRunner;
import app.io.TextUtils2;

import classmodel.TaskRunner;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.CustomOutputEditText;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.project.Project;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

import app.ui.KeyListenerHolder;

import logging.Logger;

import settings.Prefs;

public class CustomEditText extends ReadOnlyEditText implements UndoRedo.EditApplier, View.OnKeyListener,
        AutoCompletePresenter.CompletionListener, EditorScrollController.PreLayoutListener {
    /**
     * Spaces per tab, stored by updateTabWidths; both setTextSize overloads pass it back in so the
     * tab widths follow a new text size.
     */
    public int tabSize = 4;
    public int tabWidthPx;
    /**
     * Cleared by afterTextChangedInternal when textChangeSkipped is false; when textChangeSkipped
     * is true, that flag is cleared instead.
     */
    public boolean skipNextTextChange;
    /**
     * While false, onTextChanged schedules the debounced line count and notifies codeUpdater;
     * while true it skips both.
     */
    public boolean textChangeSkipped;
    /**
     * True only while toggleGuardFlag flips toggleGuard; onTextChanged returns before any undo or
     * completion work while it is set.
     */
    public boolean isGuarded;
    public boolean toggleGuard;
    /**
     * Set for the length of onRestoreInstanceState so restored text is not recorded in undo
     * history, does not change the completion prefix and does not reach codeUpdater.
     */
    public boolean suppressTextWatch;
    /**
     * Set when a '.' starts or restarts the completion prefix; once typing goes idle,
     * idleCheckTask asks for completion after the next build and clears it, or clears it at once
     * if the idle time has not been reached.
     */
    public boolean dotPending;
    /**
     * Set by afterTextChanged; while set, checkCompletionAt does not move the prefix for the
     * caret, and it clears the flag after that check.
     */
    public boolean textChangedPending;
    /**
     * Set by clearCompletion and cleared by idleCheckTask; while set, applyPendingText reschedules
     * the idle check instead of showing the popup.
     */
    public boolean completionCancelled;
    /**
     * True from scheduleAutoComplete posting its idle tasks until idleCheckTask runs or the next
     * onTextChanged cancels them.
     */
    public boolean completionScheduled;
    /**
     * Records a scheduleAutoComplete call that came while one was already pending; the next typed
     * '.' copies it into dotPending.
     */
    public boolean completionRequestQueued;
    /**
     * Set by onTextChanged for edits not made by the view itself, so the selection move that
     * follows the edit is not reported to selectionListener.
     */
    public boolean selectionFromInput;
    /**
     * Set by clearCompletion; the next idle check then reports the current selection to
     * selectionListener through the diagnostics overlay.
     */
    public boolean refreshNeeded;
    public boolean autoIndent;
    /**
     * When true, the next auto-indented newline first recomputes the formatter regions over the
     * whole text, then the flag is cleared.
     */
    public boolean autoIndentPending;
    /**
     * True when the last change removed characters and inserted none; deleteSurroundingText reads
     * it to lengthen typingDelayMs.
     */
    public boolean isMultiCharInsert;
    public boolean autoClosePairs;
    /**
     * When false, colorizeLine also puts bold keyword spans on the editable text itself, not only
     * on the per-line layout text.
     */
    public boolean isMonospace;
    /**
     * Token ranges found in the line being colored, as start and end offsets within that line;
     * colorizeLine clears them on each call.
     */
    public ArrayList<Pair<Integer, Integer>> keywordRanges;
    public ArrayList<Pair<Integer, Integer>> numberRanges;
    public ArrayList<Pair<Integer, Integer>> stringRanges;
    public ArrayList<Pair<Integer, Integer>> escapeRanges;
    public ArrayList<Pair<Integer, Integer>> commentRanges;
    public ArrayList<Pair<Integer, Integer>> todoRanges;
    /**
     * Working copies of the line being colored or given tab stops; they are overwritten by each
     * call.
     */
    public SpannableString currentLineText;
    public SpannableStringBuilder editableText;
    public String currentLineString;
    /**
     * Comment, keyword, number, string and escape alternatives combined into one regex; the group
     * indices below say which alternative a match took.
     */
    public Pattern syntaxPattern;
    public float displayDensity = getResources().getDisplayMetrics().density;
    public int screenWidth = getResources().getDisplayMetrics().widthPixels;
    public int selectionStart;
    /**
     * Eight density-independent pixels rounded to the nearest pixel; for example density 2.75
     * gives 22.5, which truncates to 22.
     */
    public int paddingPx = (int) (displayDensity * 8.0F + 0.5F); // content padding
    /**
     * Offset in the text where completionPrefix starts, or -1 when there is no prefix.
     */
    public int completionStart;
    /**
     * Delay in milliseconds for delayed line recolors: 1000 in rapid-typing mode and 50 otherwise.
     */
    public int completionDelay;
    public final int keywordColor;
    public final int stringColor;
    public final int numberColor;
    public final int commentColor;
    public final int todoColor;
    /**
     * Runs completion checks and completion requests so they do not block the UI thread; the
     * secondary executor runs line counting.
     */
    public final ThreadPoolExecutor primaryExecutorRef;
    public final ThreadPoolExecutor secondaryExecutorRef;
    public DiagnosticOverlay editorCallbacks;
    public CodeEditorFragmentBinding editorLayout;
    public CodeUpdater codeUpdater;
    public AutoCompletePresenter completionEngine;
    public String completionPrefix;
    public String documentId;
    public CustomOutputEditText.InputSelectionListener selectionListener;
    public TextWatcher userTextWatcher;
    public UndoRedo undoRedo;
    /**
     * Guards completionPrefix, completionStart and the completion engine calls shared between the
     * UI thread, the text watcher and the primary executor.
     */
    public final Object syncLock = new Object();
    public final Handler uiHandler = new Handler();
    /**
     * The latest debounced line-count task; it is removed before each new one is posted, so a
     * burst of edits counts lines only once.
     */
    public Runnable pendingCharRunnable;
    /**
     * Number of keyword alternatives plus one; numberGroup and the keyword check in colorizeLine
     * are offset by it.
     */
    public int extraGroupCount;
    public int lineCommentGroup;
    public int blockCommentGroup;
    public int keywordGroup;
    public int todoGroup;
    public int commentGroup;
    public int numberGroup;
    public int stringGroup;
    public int escapeGroup;
    /**
     * Line recolor tasks queued by text changes and run at the start of draw(); the list's own
     * monitor guards it.
     */
    public final List<Runnable> pendingDrawTasks = new ArrayList<>();
    public final AtomicBoolean isDrawing = new AtomicBoolean();
    /**
     * How long typing must pause before idleCheckTask acts; setDelay picks 1000, 500, 250 or 100
     * ms and deleteSurroundingText can raise it to 1000.
     */
    public long typingDelayMs = 500L;
    /**
     * Time of the last edit, pushed forward by the gap since the previous keystroke; idle checks
     * compare the clock against it.
     */
    public long lastEditTime;
    public long lastEditTimeAdjusted;
    public long lastKeystrokeTime;
    /**
     * Correction added to the idle threshold; resetAndRecover sets it so that an idle check run
     * right after it passes.
     */
    public long idleTimeOffset;
    /**
     * Posted by scheduleAutoComplete; acts only when the clock has passed lastEditTime +
     * typingDelayMs + idleTimeOffset, for example after 10500 ms when lastEditTime is 10000, the
     * delay 500 and the offset 0.
     */
    public Runnable idleCheckTask = new Runnable() {
        @Override
        public void run() {
            DebugLog.logInfo("WWWW", System.currentTimeMillis() + "\t" + lastEditTime + "\t" + typingDelayMs + "\t" + idleTimeOffset);
            if (System.currentTimeMillis() > lastEditTime + typingDelayMs + idleTimeOffset) {
                DebugLog.logInfo("CC", "FINISH");
                if (editorCallbacks != null) {
                    // The worker thread only posts back to the UI thread, so overlay and listener
                    // calls still run on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CustomEditText.this.post(() -> {
                                editorCallbacks.refreshOverlay();
                                // The selection report is queued on the overlay so it runs after
                                // the overlay has refreshed.
                                if (refreshNeeded && selectionListener != null) {
                                    editorCallbacks.addPending(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectionListener.onInputSelectionChanged(getSelectionStart(),
                                                    getSelectionEnd(), false);
                                        }
                                    });
                                }
                                refreshNeeded = false;
                                completionCancelled = false;

                                // A typed '.' waits for the running build so completion sees the
                                // newest project state; the listener removes itself after the
                                // first finish.
                                if (dotPending) {
                                    // Request completion once the running build is done.
                                    ProjectBuilder.registerListener(new ProjectBuilder.BuildListener() {
                                        @Override
                                        public void onFinished(Project project) {
                                            requestCompletion(CustomEditText.this, null);
                                            dotPending = false;
                                            ProjectBuilder.removeListenerAsync(this);
                                        }

                                        @Override
                                        public void onProgress(Project project, int classNumber, int count) {

                                        }

                                        @Override
                                        public void onUpdate(Project project, int classNumber, int count) {

                                        }
                                    });
                                }
                            });
                        }
                    }).start();
                }
            } else if (dotPending) {
                // Typing had not paused long enough, so the pending dot request is dropped instead
                // of carried forward.
                dotPending = false;
            }
            // Lets the next scheduleAutoComplete post a new pair of idle tasks.
            completionScheduled = false;
        }
    };
    /**
     * Posted with the same delay as idleCheckTask and before it, so it runs first and moves the
     * threshold so that idleCheckTask passes.
     */
    public Runnable updateIdleTimeTask = this::resetAndRecover;
    public Runnable noOpTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Runs applyPendingText; afterTextChangedInternal submits it to the primary executor, or runs
     * it from a build listener once the build finishes.
     */
    public Runnable autoCompleteTask = this::applyPendingText;
    /**
     * True during replaceText; applyEdit includes it in the report when an undo range lies past
     * the end of the text.
     */
    public boolean isSettingText;
    /**
     * When false, the next onRestoreInstanceState restores nothing; the flag is then set back to
     * true, so only one restore is skipped.
     */
    public boolean shouldRestoreState = true;
    public int lastAutoIndentPos = 0;
    public int screenHeight;
    /**
     * Both shifts are minus a third of the screen size, for example 1080 / 6 - 1080 / 2 = -360, so
     * scrollToCursor leaves the cursor about a third of the way in from the top or left.
     */
    public int horizontalScrollShift;
    public int verticalScrollShift;
    public String debugPrefix;
    public Runnable scrollResetTask = this::resetScrollState;
    /**
     * Copied from layoutDirty by applyTabSizeFor; while set, onScrolled keeps scrolling limited to
     * programmatic edits.
     */
    public boolean pendingScrollUpdate;
    public boolean touchEnded;
    /**
     * Gates bringPointIntoView; applyTabSizeFor and onScrolled set it from isProgrammaticEdit, and
     * scrollResetTask sets it back to true after 100 ms.
     */
    public boolean allowScroll = true;
    public boolean layoutDirty;
    /**
     * True while the view inserts text itself, such as during undo, redo, pairing or indent
     * commits, so automatic scrolling is allowed for those edits.
     */
    public boolean isProgrammaticEdit;
    public boolean isCommittingCompletion;
    /**
     * Milliseconds scheduleCompletion waits before it submits a completion request; the preference
     * default is 100.
     */
    public int autoCompleteDelay;
    public Runnable pendingCompletionTask;
    public boolean hasIndentLevel;
    /**
     * Maps the first and last line of a block comment to its start offset within the first line
     * and its end offset in the whole text; keys are compared by array identity.
     */
    public final HashMap<int[], int[]> blockRanges = new HashMap<>();
    public Runnable pendingBlockTask;
    public boolean recoloringRange;
    public int lineSpanStart;
    /**
     * Scratch map that removeBlockAt fills with blocks to drop and clears before it returns.
     */
    public final HashMap<int[], int[]> expiredBlocks = new HashMap<int[], int[]>() {

        // Compares keys by content instead of by array identity.
        @Override
        public boolean containsKey(Object value) {
            int[] v = (int[]) value;
            for (Map.Entry<int[], int[]> entry : entrySet()) {
                if (entry.getKey()[0] == v[0] && entry.getKey()[1] == v[1]) {
                    return true;
                }
            }

            return false;
        }
    };
    public TabStopSpan[] tabStopSpans;
    public TabStopSpan currentTabStop;
    /**
     * Character indexes of the tabs in the line applyTabSizeFor is working on.
     */
    public ArrayList<Integer> tabPositions = new ArrayList<>();
    public int lastSpanStart;
    public int lastSpanEnd;
    /**
     * Set when the keyboard connects; processKeyEvent does nothing until it is set.
     */
    public EditInputConnection inputConnection;

    /**
     * Reads the five syntax colors from the current theme once, so a theme change needs a new
     * view, and creates the two executors used for completion and line counting.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ArrayList<>();
        new ArrayList<>(2);
        textPaint.setColor(getCurrentTextColor());
        Resources.Theme theme = getContext().getTheme();
        TypedValue typedValue = new TypedValue();
        // One TypedValue is reused for every attribute; each color is copied out before the next
        // resolve overwrites it.
        theme.resolveAttribute(R.attr.editorKeywordColor, typedValue, true);
        keywordColor = typedValue.data;

        theme.resolveAttribute(R.attr.editorStringColor, typedValue, true);
        stringColor = typedValue.data;

        theme.resolveAttribute(R.attr.editorNumberColor, typedValue, true);
        numberColor = typedValue.data;

        theme.resolveAttribute(R.attr.editorCommentColor, typedValue, true);
        commentColor = typedValue.data;

        theme.resolveAttribute(R.attr.editorTodoColor, typedValue, true);
        todoColor = typedValue.data;
        primaryExecutorRef = TaskRunner.createExecutor();
        secondaryExecutorRef = TaskRunner.createExecutor();
    }

    /**
     * These static accessors give the anonymous watcher, build listeners and the inner connection
     * class access to the editor's state and methods.
     */
    public static Object getSyncLock(CustomEditText customEditText) {
        return customEditText.syncLock;
    }

    public static void triggerAutoComplete(CustomEditText customEditText) {
        customEditText.scheduleAutoComplete();
    }

    public static boolean handleKeyEvent(CustomEditText customEditText, KeyEvent event, boolean fromKeyDown) {
        return customEditText.processKeyEvent(event, fromKeyDown);
    }

    public static void clearCompletionFor(CustomEditText customEditText) {
        customEditText.clearCompletion();
    }

    public static Runnable getPendingRunnable(CustomEditText customEditText) {
        return customEditText.pendingCharRunnable;
    }

    public static Runnable setPendingRunnable(CustomEditText customEditText, Runnable runnable) {
        customEditText.pendingCharRunnable = runnable;
        return runnable;
    }

    public static Handler getUiHandler(CustomEditText customEditText) {
        return customEditText.uiHandler;
    }

    public static ThreadPoolExecutor getSecondaryExecutor(CustomEditText customEditText) {
        return customEditText.secondaryExecutorRef;
    }

    public static ThreadPoolExecutor getPrimaryExecutor(CustomEditText customEditText) {
        return customEditText.primaryExecutorRef;
    }

    public static void requestCompletion(CustomEditText customEditText, AutoCompletePresenter.CompletionCallback callback) {
        customEditText.scheduleCompletion(callback);
    }

    /**
     * Counts newline bytes plus one: an empty string gives 1 and "a\nb" gives 2. The first loop
     * handles full 1024-byte reads and the second the shorter remainder, so 1500 bytes are scanned
     * as 1024 and then 476.
     */
    public static int countLines(String str) throws IOException {
        InputStream inputStream = new ByteArrayInputStream(str.getBytes());
        try {
            byte[] buffer = new byte[1024];
            int read = inputStream.read(buffer);
            int lines = 1;
            if (read == -1) {
                return 1;
            }
            while (read == 1024) {
                for (int i = 0; i < 1024; i++) {
                    if (buffer[i] == 10) {
                        lines++;
                    }
                }
                read = inputStream.read(buffer);
            }
            for (; read != -1; read = inputStream.read(buffer)) {
                for (int i = 0; i < read; i++) {
                    if (buffer[i] == 10) {
                        lines++;
                    }
                }
            }
            return lines;
        } finally {
            inputStream.close();
        }
    }

    /**
     * Records this fragment's id on the activity and registers the view as the key listener, so
     * onKey receives keys from the on-screen key bar.
     */
    private void handleFocusChange(Activity activity, int mainFragmentId, View view, boolean hasFocus) {
        ((MainActivity) activity).id = mainFragmentId;
        KeyListenerHolder.setListener(this);
    }

    private void queueTextChangeNow(int start, int count) {
        queueTextChange(start, count);
    }

    /**
     * While draw() runs its queued tasks, a text change is queued from a new thread, which waits
     * for draw to release the task list instead of adding to the list while draw is iterating it.
     */
    private void onTextChangedPosted(int start, int count, int after) {
        if (isDrawing.get()) {
            new Thread(() -> queueTextChangeNow(count, after)).start();
        } else {
            queueTextChange(count, after);
        }
    }

    /**
     * Posted 100 ms after edits and touch-ups; turns automatic scrolling back on once no further
     * edit has reposted it.
     */
    private void resetScrollState() {
        allowScroll = true;
        layoutDirty = false;
        pendingScrollUpdate = false;
    }

    /**
     * Completion engine callback; when it reports false, the prompt is closed and a new idle check
     * is scheduled.
     */
    private void applyCompletionGuard(boolean autoClose) {
        if (!autoClose) {
            clearCompletion();
            scheduleAutoComplete();
        }
    }

    private void submitCompletionGroup(List results, int index) {
        EditInputConnection.commitCompletionList(inputConnection, results, index);
    }

    /**
     * The bottom margin of the line-number list is the unused height under the last line plus
     * twice the padding, for example 2000 - 30 × 50 = 500, plus 44 gives 544; the first term never
     * goes below zero.
     */
    private void updateContentHeight() {
        editorLayout.lineNumber.adapter.setBottomMargin(Math.max(0, getHeight() - lineLayouts.length * lineHeight) + paddingPx * 2);
    }

    private void highlightLine(int selectionStart) {
        editorLayout.lineNumber.setSelectedLine(lineOf(selectionStart));
    }

    /**
     * Runs on the primary executor after each selection change. A caret inside the typed prefix
     * narrows the prompt to the text before it, for example prefix "Str" at 10 with the caret at
     * 12 becomes "St". A caret elsewhere asks the engine to update for the new position and closes
     * the prompt if it cannot. A selected range always closes it.
     */
    private void checkCompletionAt(int viewStart, int viewEnd) {
        synchronized (this.syncLock) {
            AutoCompletePresenter engine = this.completionEngine;
            if (engine != null && engine.isOverlayShown()) {
                String prefix = this.completionPrefix;
                if (prefix != null && !textChangedPending) {
                    boolean committed;
                    if (viewStart == viewEnd && completionStart <= viewStart && completionStart + prefix.length() > viewStart) {
                        committed = completionStart == viewStart ? completionEngine.updateRange("", viewStart, completionStart) : completionEngine.update(this.completionPrefix.substring(0, viewStart - completionStart), completionStart);
                    } else {
                        committed = false;
                    }
                    // Reached only when the caret is not inside the prefix; a failed narrowing
                    // inside the prefix leaves the prompt as it is.
                    if (!(committed || (viewStart == viewEnd && completionStart <= viewStart && completionStart + completionPrefix.length() > viewStart))) {
                        if (viewStart == viewEnd) {
                            int i = this.completionStart;
                            String str = null;
                            if (viewStart >= i) {
                                str = this.completionPrefix;
                            }
                            if (!this.completionEngine.updateRange(str, viewStart, i)) {
                                clearCompletion();
                            }
                        } else {
                            clearCompletion();
                        }
                    }
                }
            }
            // The pending flag only suppresses the first selection check after a text change.
            if (this.textChangedPending) {
                this.textChangedPending = false;
            }
        }
    }

    /**
     * Recolors every visible line; the length argument is passed as the limit for each line.
     */
    private void refreshLines(int length) {
        for (int i = this.visibleRange[0]; i <= this.visibleRange[1]; i++) {
            refreshLineRange(i, length, false);
        }
    }

    private void refreshLine(int lineIndex, int viewCount) {
        refreshLineRange(lineIndex, viewCount, false);
    }

    /**
     * Targets the line bottom plus verticalScrollShift, capped at the view height; for example a
     * 2400 px screen gives a shift of -800, so a line bottom at 3000 scrolls to 2200.
     */
    private void scrollToCursor(int lineBottom, float primaryHorizontal) {
        scrollView.smoothScrollTo(0, Math.min(lineBottom + verticalScrollShift, getMeasuredHeight()));
        editorLayout.Sc3.smoothScrollTo((int) Math.min(primaryHorizontal + horizontalScrollShift, getMeasuredWidth()), 0);
    }

    /**
     * The line numbers use the text size minus scaledDensity + 0.5, for example 42 - 3.5 = 38.5
     * px, so they draw slightly smaller than the code.
     */
    private void updateTextMetrics() {
        editorLayout.lineNumber.setItemHeight(getLineHeight());
        editorLayout.lineNumber.adapter.setTextSize(getTextSize() - (getResources().getDisplayMetrics().scaledDensity + 0.5F));
    }

    private void applyTabSizeLater(int spacesPerTab) {
        updateTabWidths(spacesPerTab);
    }

    /**
     * Shows the popup only if the prefix is still the one captured when the request was scheduled;
     * requests that typing has overtaken are dropped.
     */
    private void applyCompletionResult(String targetPrefix, AutoCompletePresenter.CompletionCallback callback) {
        synchronized (this.syncLock) {
            if (targetPrefix != null && targetPrefix.equals(this.completionPrefix)) {
                showCompletionPopup(callback);
            }
        }
    }

    private void submitCompletionTask(String targetPrefix, AutoCompletePresenter.CompletionCallback callback) {
        primaryExecutorRef.submit(() -> {
            applyCompletionResult(targetPrefix, callback);
        });
    }

    /**
     * Errors are ignored because the line may no longer exist once the delay has passed.
     */
    private void recolorLineDelayed(int start, int count) {
        try {
            colorizeLine(start, count);
            applyTabSizeFor(start);
        } catch (Exception ignored) {

        }
    }

    /**
     * Sets the offset so the idle threshold is ten milliseconds before now; for example
     * lastEditTime 10000, delay 500 and a run at 10300 give -210, a threshold of 10290.
     */
    private void resetAndRecover() {
        idleTimeOffset = System.currentTimeMillis() - lastEditTime - typingDelayMs - 10L;
    }

    /**
     * Follow-up recorded when a line ends a known block comment; it drops that block and recolors
     * the lines it covered.
     */
    private void resolveBlockEntry(Map.Entry<int[], int[]> entry) {
        pendingBlockTask = null;
        removeBlockAt(entry.getValue()[0], true);
    }

    /**
     * Follow-up recorded when a line opens a block comment; it recolors the lines after it through
     * the block's last line.
     */
    private void resolveBlockEnd(int currentLine, int[] blockRange) {
        pendingBlockTask = null;
        recolorLater(currentLine + 1, blockRange[1]);
    }

    /**
     * Runs on the primary executor under syncLock. With no prefix, or while an undo or redo is
     * applied with the popup open, the prompt is closed. With no dot pending and no cancel, it
     * schedules a popup or updates the open one and closes it if the update fails. Otherwise
     * another idle check is scheduled.
     */
    private void applyPendingText() {
        synchronized (syncLock) {
            AutoCompletePresenter engine = this.completionEngine;
            if (engine != null) {
                if (completionPrefix == null && completionStart == -1) {
                    clearCompletion();
                } else if (undoRedo.isApplying && engine.isOverlayShown()) {
                    clearCompletion();
                } else if (!dotPending && !completionCancelled) {
                    if (!this.completionEngine.isOverlayShown()) {
                        this.completionEngine.setCallback(state -> applyCompletionGuard(state));
                        scheduleCompletion(null);
                    } else if (!this.completionEngine.update(completionPrefix, completionStart)) {
                        clearCompletion();
                    }
                } else {
                    scheduleAutoComplete();
                }
            }
        }
    }

    /**
     * Recolors lines start to end only when start is on screen, stops at the last layout and skips
     * lines without one. recoloringRange makes colorizeLine style the last line of a block
     * directly instead of scheduling another removal.
     */
    private void recolorRange(int start, int end) {
        recoloringRange = true;
        int[] visible = this.visibleRange;
        if (start >= visible[0] && start <= visible[1]) {
            for (; start <= end; start++) {
                StaticLayout[] layouts = this.lineLayouts;
                if (start >= layouts.length) {
                    break;
                }
                if (layouts[start] != null) {
                    colorizeLine(start, 5);
                }
            }
        }
        recoloringRange = false;
    }

    /**
     * Measures a tab with the current paint, so it has to rerun after a font or size change.
     */
    private void updateTabWidths(int spacesPerTab) {
        int tabCharWidth = measureTextWidth("\t");
        this.tabSize = spacesPerTab;
        // tabWidth is the space a tab takes beyond one char width. Example: 4 spaces with a
        // tab char width of 10 px give tabWidthPx 40 and tabExtraWidth 30.
        tabWidthPx = spacesPerTab * tabCharWidth;
        tabWidth = (spacesPerTab - 1) * tabCharWidth;
    }

    /**
     * Coloring touches the layouts and spans, so it is moved to the main thread.
     */
    public final void recolorLater(int start, int end) {
        runOnMain(() -> recolorRange(start, end));
    }

    public void setRapidTyping(boolean state) {
        completionDelay = state ? 1000 : 50;
    }

    /**
     * Applies an undo or redo step: INSERT puts the snapshot at start, REPLACE puts the snapshot
     * in place of start to end, and any other operation only scrolls. A REPLACE that ends past the
     * text is reported and skipped. isProgrammaticEdit stays true during the change so the editor
     * scrolls to it.
     */
    public final void applyEdit(CharSequence snapshot, int start, int end, UndoRedo.Operation type) {
        isProgrammaticEdit = true;
        try {
            switch (type) {
                case INSERT:
                    getText().insert(start, snapshot, 0, snapshot.length());
                    break;
                case REPLACE:
                    if (end > length()) {
                        Logger.getInstance().report(new Exception("" + isSettingText));
                        isProgrammaticEdit = false;
                        return;
                    }
                    getText().replace(start, end, snapshot);
                    break;
                default:
                    break;
            }
            bringPointIntoView(start);
        } catch (Throwable e) {
            SafeRunner.reportError(e);
        }
        isProgrammaticEdit = false;
    }

    public void setOutputListener(CustomOutputEditText.InputSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Moves every block whose stored range, widened by two at the end, contains the offset out of
     * blockRanges. With recolor set, the first moved block picks the lines to recolor; the
     * findBlockRange call in that check also stores the block in blockRanges again.
     */
    public final void removeBlockAt(int offset, boolean recolor) {
        for (Map.Entry<int[], int[]> entry : blockRanges.entrySet()) {
            if (offset >= entry.getValue()[0] && offset <= entry.getValue()[1] + 2) {
                expiredBlocks.put(entry.getKey(), entry.getValue());
            }
        }
        if (!expiredBlocks.isEmpty()) {
            for (Map.Entry<int[], int[]> entry : expiredBlocks.entrySet()) {
                blockRanges.remove(entry.getKey());
            }
            Map.Entry<int[], int[]> entry = expiredBlocks.entrySet().iterator().next();
            if (recolor) {
                if (findLineForOffset(offset) != entry.getKey()[0]
                        && findBlockRange(entry.getValue()[0], entry.getKey()[0]) == null) {
                    expiredBlocks.clear();
                    return;
                }
                recolorLater(entry.getKey()[0] + 1, entry.getKey()[1]);
            }
            expiredBlocks.clear();
        }
    }

    public final void clearSpans(Spannable spannable) {
        clearSpansInRange(spannable, 0, spannable.length());
    }

    /**
     * Removes only color and style spans; tab stop spans in the range are kept.
     */
    public final void clearSpansInRange(Spannable spannable, int start, int end) {
        ForegroundColorSpan[] colorSpans = spannable.getSpans(start, end, ForegroundColorSpan.class);
        for (ForegroundColorSpan span : colorSpans) {
            spannable.removeSpan(span);
        }
        StyleSpan[] styleSpans = spannable.getSpans(start, end, StyleSpan.class);
        for (StyleSpan span : styleSpans) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Returns -1 for offset -1 or when no layout exists yet.
     */
    public int lineOf(int offset) {
        Layout layout = getLayout();
        if (offset != -1 && layout != null) {
            return layout.getLineForOffset(offset);
        }
        return -1;
    }

    public int measureTextWidth(String text) {
        return (int) getPaint().measureText(text);
    }

    /**
     * Called from onKeyDown and from sendKeyEvent. Checks run in this order: '.' or ';' with the
     * popup open, bracket pairing, Enter, Tab, Escape and Down with the popup open. It returns
     * false when nothing matched, the action is not a key-down or no input connection exists, so
     * default handling still runs.
     */
    public final boolean processKeyEvent(KeyEvent event, boolean fromKeyDown) {
        EditInputConnection connection = this.inputConnection;
        if (connection != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            char typed = (char) event.getUnicodeChar();
            boolean handled = true;
            // The first suggestion is committed before the typed character, so '.' or ';' both
            // accepts it and is inserted after it.
            if ((typed == '.' || typed == ';') && this.completionEngine.isOverlayShown()) {
                Pair pair = this.completionEngine.buildSuggestion(0);
                EditInputConnection.commitCompletionList(this.inputConnection, (List) pair.first, (Integer) pair.second);
                EditInputConnection.commitComposing(this.inputConnection, String.valueOf(typed), 1);
                return true;
            }
            // Pairing is only checked when the text is not empty.
            if (length() > 0) {
                BracketPairer.PairResult result;
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    // Delete looks at the char before the cursor, and at none when the cursor is
                    // at the start.
                    result = getSelectionStart() > 0 ? BracketPairer.findPairWithMode(String.valueOf(getText()
                            .charAt(getSelectionStart() - 1)), getText(), getSelectionStart(), 2) : null;
                } else if (autoClosePairs) {
                    result = BracketPairer.findPair(String.valueOf(typed), getText(), getSelectionStart());
                } else {
                    result = null;
                }
                // Mode 2 deletes the pair around the cursor, mode 1 inserts text and moves the
                // cursor back by cursorOffset, and any other mode moves the cursor to
                // cursorOffset. For example mode 1 with "()" and offset 1 at position 5 leaves the
                // cursor at 6.
                if (result != null) {
                    int type = result.placement.mode;
                    if (type == 2) {
                        // Delete the whole pair around the cursor.
                        handled = this.inputConnection.setComposingRegion(getSelectionStart() - 1, getSelectionEnd() + 1)
                                && EditInputConnection.commitComposing(this.inputConnection, "", 1);
                    } else if (type == 1) {
                        handled = EditInputConnection.commitComposing(this.inputConnection, result.insertText, 1);
                        int position = getSelectionStart() - result.cursorOffset;
                        lastAutoIndentPos = position;
                        setSelection(position, position);
                    } else {
                        int position = result.cursorOffset;
                        setSelection(position, position);
                    }
                    return handled;
                }
            }
            // Enter goes through the newline path for completion and auto-indent; a false result
            // lets super insert a plain newline.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                boolean committed = EditInputConnection.commitNewline(this.inputConnection, "\n");
                isProgrammaticEdit = false;
                return committed;
            }
            // Tab is inserted directly so the key does not move focus.
            if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
                getText().insert(getSelectionStart(), "\t");
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                clearCompletion();
                if (editorLayout.overlayInfo.isShown()) {
                    editorLayout.overlayInfo.clear();
                }
                return true;
            }
            AutoCompletePresenter engine = this.completionEngine;
            if (engine != null && engine.isOverlayShown() && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                return this.completionEngine.requestFocus();
            }
        }
        return false;
    }

    /**
     * Hides the popup, resets the prefix and marks the completion as cancelled; the idle check it
     * schedules clears that mark later.
     */
    public final void clearCompletion() {
        synchronized (syncLock) {
            completionEngine.hide(Prefs.getCompletionStyle());
            completionPrefix = null;
            completionStart = -1;
            refreshNeeded = true;
            completionCancelled = true;
            scheduleAutoComplete();
        }
    }

    /**
     * Rebuilds the tab stops for one line and drops stops more than ten lines outside the visible
     * window. For each tab the stop sits at tabWidthPx × (index + 1) plus the width of the text
     * before it, for example with 40 px and "\ta\tb" the stops are 40 and 80 + width("\ta").
     */
    public void applyTabSizeFor(int line) {
        // Scrolling is limited to programmatic edits until scrollResetTask runs; each call pushes
        // that reset 100 ms further out.
        pendingScrollUpdate = layoutDirty;
        allowScroll = isProgrammaticEdit;
        removeCallbacks(scrollResetTask);
        postDelayed(scrollResetTask, 100L);
        StaticLayout[] layouts = this.lineLayouts;
        if (line < layouts.length && layouts[line] != null) {
            editableText = (SpannableStringBuilder) getText();
            currentLineText = (SpannableString) this.lineLayouts[line].getText();
            currentLineString = currentLineText.toString();
            int lineStart = line == 0 ? 0 : this.lineEnds[line - 1];
            int lineEnd = this.lineEnds[line];
            tabPositions.clear();
            for (int i = 0; i < currentLineString.length(); i++) {
                if (currentLineString.charAt(i) == '\t') {
                    tabPositions.add(Integer.valueOf(i));
                }
            }
            // Old stops for this line are removed from both the whole text and the line text
            // before new ones are added.
            TabStopSpan[] lineSpans = editableText.getSpans(line == 0 ? 0 : this.lineEnds[line - 1], this.lineEnds[line], TabStopSpan.class);
            tabStopSpans = lineSpans;
            for (TabStopSpan span : lineSpans) {
                editableText.removeSpan(span);
                currentLineText.removeSpan(span);
            }
            TabStopSpan[] allSpans = editableText.getSpans(0, length(), TabStopSpan.class);
            tabStopSpans = allSpans;
            // Drop tab stops that lie outside the visible window (with a margin of 10 lines).
            for (TabStopSpan span : allSpans) {
                if (this.visibleRange[0] - 10 < this.lineEnds.length) {
                    int spanStart = editableText.getSpanStart(span);
                    lastSpanStart = spanStart;
                    if (spanStart != -1) {
                        int[] visible = this.visibleRange;
                        if (spanStart >= (visible[0] - 10 <= 0 ? 0 : this.lineEnds[visible[0] - 10])) {
                            int[] ends = this.lineEnds;
                            int windowEnd = ends[Math.min(visible[1] + 10, ends.length - 1)];
                            lastSpanEnd = windowEnd;
                            if (windowEnd == 0 && this.lineEnds.length != 1 || lastSpanStart <= windowEnd) {
                                continue;
                            }
                        }
                        editableText.removeSpan(span);
                        currentLineText.removeSpan(span);
                    }
                }
            }
            for (int i = 0; i < tabPositions.size(); i++) {
                int tabIndex = tabPositions.get(i).intValue();
                if (i != 0) {
                    tabPositions.get(i - 1).intValue();
                }
                currentLineText.setSpan(currentTabStop = new TabStopSpan.Standard(tabWidthPx + Math.max(0, i) * tabWidthPx
                        + measureTextWidth(currentLineString.substring(0, tabIndex))), 0, currentLineString.length(), 0);
                // The same span object is set on the line text and on the editable text from just
                // after the line start to the line end.
                editableText.setSpan(currentTabStop, lineStart + 1, lineEnd, 0);
            }
        }
    }

    /**
     * Wires the editor to its views, history, diagnostics and completion engine and reads the
     * editor preferences. With undo enabled the history reports back to this view. With
     * highlighting on it builds syntaxPattern from the keywords and sets the group indices. It
     * then installs the text watcher and the input filter.
     */
    public void setupEditor(Activity activity, CodeEditorFragmentBinding binding, boolean undoEnabled, boolean scrollLocked,
            String docId, boolean highlightSyntax, String[] keywords, UndoRedo history, DiagnosticOverlay diagnostics,
            AutoCompletePresenter engine, int fragmentId) {
        if (undoEnabled) {
            undoRedo = history;
            history.listener = this;
        }
        editorLayout = binding;
        CustomScrollView scrollView = binding.Sc2;
        scrollView.scrollOnFocus = scrollLocked;
        scrollView.attach(this, binding.lineNumber);
        binding.Sc3.setLineView(binding.line);
        keywordRanges = new ArrayList<>();
        numberRanges = new ArrayList<>();
        stringRanges = new ArrayList<>();
        commentRanges = new ArrayList<>();
        todoRanges = new ArrayList<>();
        if (highlightSyntax) {
            StringBuilder builder = new StringBuilder();
            // Each keyword is wrapped in word boundaries between the separator and bracket
            // strings, so only whole words match.
            extraGroupCount = keywords.length + 1;
            for (String keyword : keywords) {
                builder.append(LocalizedStrings.listSeparator);
                builder.append(LocalizedStrings.leftParen).append("\\b");
                builder.append(keyword);
                builder.append("\\b");
                builder.append(LocalizedStrings.rightParen);
            }
            syntaxPattern = Pattern.compile(new StringBuilder(getResources()
                    .getString(R.string.regex_span_comment)).append(builder)
                    .append(getContext().getString(R.string.regex_span)).toString());
            // For example three keywords give extraGroupCount 4, numberGroup 11, stringGroup 13
            // and escapeGroup 17.
            lineCommentGroup = 1;
            blockCommentGroup = 2;
            keywordGroup = 3;
            todoGroup = 4;
            commentGroup = 5;
            numberGroup = 5 + extraGroupCount + 2;
            stringGroup = numberGroup + 2;
            escapeGroup = stringGroup + 4;
        }
        setAutoCompleteDelay(Prefs.getPreferences()
                .getInt(getResources().getString(R.string.pref_autocomplete_delay), 100));
        setRapidTyping(Prefs.getPreferences().getBoolean(LocalizedStrings.performanceModePref, false));
        autoIndent = Prefs.getPreferences().getBoolean(LocalizedStrings.formatterPref, false);
        autoClosePairs = Prefs.getPreferences().getBoolean(getResources().getString(R.string.pref_complete_pair), false);
        this.completionEngine = engine;
        if (engine != null) {
            engine.setCompletionListener(this);
        }
        escapeRanges = new ArrayList<>();
        this.editorCallbacks = diagnostics;
        setOnFocusChangeListener((view, hasFocus) -> handleFocusChange(activity, fragmentId, view, hasFocus));
        documentId = docId;
        DebugLog.logInfo("E", "" + getLineHeight());
        // Runs after the view is attached and laid out.
        post(() -> onEditorReady());
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        screenHeight = heightPixels;
        int widthPixels = screenWidth;
        horizontalScrollShift = (int) (widthPixels / 6.0F - widthPixels / 2.0F);
        verticalScrollShift = (int) (heightPixels / 6.0F - heightPixels / 2.0F);
        binding.lineNumber.setItemHeight(getLineHeight());
        binding.lineNumber.adapter.setTextSize(getTextSize() - (getResources().getDisplayMetrics().scaledDensity + 0.5F));
        // Recolor hooks are only installed when highlighting is on; without them no line coloring
        // is queued.
        if (highlightSyntax) {
            setOnTextChangedListener((start, count, after) -> onTextChangedPosted(start, count, after));
            setPreLayoutTextWatcher(this);
        }
        // Holds the editor's reaction to each change: undo recording before and after, completion
        // prefix tracking, formatter regions, line counting and the idle completion check.
        addTextChangedListener(new TextWatcher() {
            private CharSequence text;
            private boolean waitingForBuild;
            private char repeatChar;
            private int lineCount;

            // Runs on the UI thread after each change. It stamps the edit time, then under the
            // build lock either waits for a deferred build before running the completion check or
            // submits the check at once. waitingForBuild also stops afterTextChanged from posting
            // again, so only one build listener is registered.
            private void afterTextChangedInternal(boolean highlight) {
                if (!suppressTextWatch && highlight) {
                    text = "";
                    if (!textChangeSkipped) {
                        skipNextTextChange = false;
                    } else {
                        textChangeSkipped = false;
                    }
                    lastEditTime = System.currentTimeMillis();
                    long now = lastEditTime;
                    // The edit time is pushed forward by the gap since the last keystroke, for
                    // example now 10000 and last keystroke 9990 give 10010.
                    lastEditTimeAdjusted = lastEditTime = now + (now - lastKeystrokeTime);
                    DebugLog.logInfo("RRRR", ProjectBuilder.buildDeferred + "\tR\t" + completionScheduled);
                    synchronized (ProjectBuilder.LOCK) {
                        if (ProjectBuilder.buildDeferred) {
                            waitingForBuild = true;
                            // Run the completion check once the deferred build is done.
                            ProjectBuilder.registerListener(new ProjectBuilder.BuildListener() {
                                private void runDeferred() {
                                    synchronized (getSyncLock(CustomEditText.this)) {
                                        autoCompleteTask.run();
                                        waitingForBuild = false;
                                        ProjectBuilder.removeListenerAsync(this);
                                    }
                                }

                                @Override
                                public void onFinished(Project project) {
                                    getPrimaryExecutor(CustomEditText.this).submit(() -> {
                                        runDeferred();
                                    });
                                }

                                @Override
                                public void onProgress(Project project, int classNumber, int count) {

                                }

                                @Override
                                public void onUpdate(Project project, int classNumber, int count) {

                                }
                            });
                        } else {
                            getPrimaryExecutor(CustomEditText.this).submit(autoCompleteTask);
                        }
                    }
                }
            }

            // Updates formatter regions from the new text and the replaced text kept in text;
            // index errors are ignored and other errors reported.
            private void formatRegions(String id, CharSequence s, int start, int count) {
                try {
                    CodeFormatter.getInstance(id).computeRegions(s, text, start, count);
                } catch (Throwable e) {
                    if (!(e instanceof ArrayIndexOutOfBoundsException)) {
                        Logger.getInstance().report(e);
                    }
                }
            }

            private void formatInBackground(String id, CharSequence s, int start, int count) throws Exception {
                if (id != null && CodeFormatter.getInstance(id) != null) {
                    formatRegions(id, s, start, count);
                }
            }

            private void toggleGuardFlag() {
                isGuarded = true;
                toggleGuard = !toggleGuard;
                isGuarded = false;
            }

            // Used after a change at the start that inserted more than one character, such as a
            // full replacement: the line list is reset to the new count instead of scrolled.
            private void updateNumbersWide(CodeEditorFragmentBinding editorBinding) {
                editorBinding.lineNumber.forceLayout();
                editorBinding.lineNumber.requestLayout();
                editorBinding.lineNumber.resetToLine(lineCount);
            }

            private void updateNumbersNarrow(CodeEditorFragmentBinding editorBinding) {
                editorBinding.lineNumber.forceLayout();
                editorBinding.lineNumber.requestLayout();
                editorBinding.lineNumber.scrollToLine(lineCount);
            }

            // Runs on the secondary executor on a snapshot of the text, then posts the line-number
            // update to the UI thread.
            private void computeLineCount(int start, int count, String newText, CodeEditorFragmentBinding editorBinding) {
                try {
                    if (start == 0 && count > 1) {
                        lineCount = countLines(newText);
                        CustomEditText.this.post(() -> updateNumbersWide(editorBinding));
                    } else {
                        lineCount = countLines(newText);
                        CustomEditText.this.post(() -> updateNumbersNarrow(editorBinding));
                    }
                } catch (IOException ignored) {

                }
            }

            private void scheduleLineCount(int start, int count, String newText, CodeEditorFragmentBinding editorBinding) {
                getSecondaryExecutor(CustomEditText.this).submit(() -> {
                    computeLineCount(start, count, newText, editorBinding);
                });
            }

            // Records the old text before it is replaced. An insertion or replacement is stored as
            // REPLACE over where the new text will go, and a deletion as INSERT of the removed
            // text. For example typing "x" at 5 records ("", 5, 6, REPLACE) and deleting "ab" at 3
            // records ("ab", 3, 5, INSERT), which applyEdit can reverse.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (userTextWatcher != null && !isSelfChanging()) {
                    if (!suppressTextWatch) {
                        userTextWatcher.beforeTextChanged(s, start, count, after);
                    }
                }

                synchronized (getSyncLock(CustomEditText.this)) {
                    if (suppressTextWatch) {
                        return;
                    }
                    // The replaced text is kept so the formatter can compare it with the new text.
                    text = s.subSequence(start, start + count);
                    if (undoEnabled && !history.isApplying && !isSelfChanging()) {
                        DebugLog.logInfo("UNDO", s.length() + "\t" + start + "\t" + count + "\t" + after);
                        CharSequence changedText = s.subSequence(start, start + count);
                        boolean isReplacement = count == 0 || after > 0;
                        history.recordEdit(changedText,
                                start,
                                isReplacement ? start + after : start + count,
                                isReplacement ? UndoRedo.Operation.REPLACE : UndoRedo.Operation.INSERT);

                        ((MainActivity) activity).invalidateOptionsMenuLater();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only marks the change and posts the completion step when no build wait is
                // active.
                synchronized (getSyncLock(CustomEditText.this)) {
                    textChangedPending = true;
                    if (!waitingForBuild) {
                        CustomEditText.this.post(() -> afterTextChangedInternal(highlightSyntax));
                    }
                }
            }

            // For user edits, forwards to the external watcher, updates formatter regions, records
            // the redo half of the change, updates the completion prefix, debounces line counting,
            // notifies codeUpdater and cancels pending idle tasks.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (userTextWatcher != null && !isSelfChanging()) {
                    userTextWatcher.onTextChanged(s, start, before, count);
                }
                synchronized (getSyncLock(CustomEditText.this)) {
                    // True for a pure deletion: characters were removed and none inserted.
                    isMultiCharInsert = before > 0 && count == 0;
                    DebugLog.logInfo("WWWWWW", completionPrefix + "\tR");
                    SafeRunner.runSafely(() -> formatInBackground(docId, s, start, count));
                    binding.overlayInfo.clear();
                    binding.overlayInfo.clear();
                    selectionFromInput = !isSelfChanging();
                    if (isGuarded) {
                        return;
                    }
                    CustomEditText.this.post(() -> toggleGuardFlag());
                    // Pairs the new text with the range it replaced, for example typing "x" at 5
                    // chains ("x", 5, 5, INSERT).
                    if (!suppressTextWatch && undoEnabled && !history.isApplying && !isSelfChanging()) {
                        DebugLog.logInfo("UNDO", s.length() + "\t" + start + "\t" + before + "\t" + count);
                        CharSequence insertedText = s.subSequence(start, start + count);
                        history.chainEdit(insertedText, start, start + before,
                                before > 0 ? UndoRedo.Operation.REPLACE : UndoRedo.Operation.INSERT);
                    }
                    // Only a single typed identifier character or '.' extends the prefix. For
                    // example prefix "ab" at 10 and "c" typed at 12 gives "abc"; a character at 11
                    // takes the text from 10 to 12; a character at 8 starts a new prefix there.
                    if (!suppressTextWatch && undoEnabled && highlightSyntax) {
                        if (!history.isApplying) {
                            if (count == 1) {
                                char insertedChar = s.charAt(start);
                                repeatChar = insertedChar;
                                if (insertedChar == '.' || TextUtils2.isLetter(insertedChar) || SourceVersion.isIdentifier(String.valueOf(repeatChar))) {
                                    String prefix = completionPrefix;
                                    if (prefix == null) {
                                        completionPrefix = "" + repeatChar;
                                        completionStart = start;
                                        if (repeatChar == '.') {
                                            dotPending = true;
                                            completionRequestQueued = false;
                                        }
                                    } else if (repeatChar == '.') {
                                        // A dot starts a new member prefix; dotPending follows
                                        // whether an idle check was requested while one was
                                        // pending.
                                        completionPrefix = ".";
                                        completionStart = start;
                                        dotPending = completionRequestQueued;
                                        if (dotPending) {
                                            triggerAutoComplete(CustomEditText.this);
                                        }
                                        completionRequestQueued = false;
                                    } else {
                                        int prefixStart = completionStart;
                                        if (start >= prefixStart) {
                                            if (start - prefixStart == prefix.length()) {
                                                completionPrefix = completionPrefix + repeatChar;
                                            } else {
                                                completionPrefix = s.subSequence(completionStart, start + 1).toString();
                                            }
                                        } else {
                                            completionPrefix = "" + s.charAt(start);
                                            completionStart = start;
                                        }
                                    }
                                } else {
                                    // Any other character, a multi-character change or an undo or
                                    // redo step drops the prefix.
                                    completionPrefix = null;
                                    completionStart = -1;
                                }
                            } else {
                                completionPrefix = null;
                                completionStart = -1;
                            }
                        } else {
                            completionPrefix = null;
                            completionStart = -1;
                        }
                    }

                    DebugLog.logInfo("RRRR", "" + completionPrefix);
                    if (!textChangeSkipped) {
                        DebugLog.logInfo("K", "" + s + start + "P" + before + "P" + count);
                        if (undoEnabled && !suppressTextWatch && count == 1) {
                            s.charAt(start);
                        }
                        String newText = s.toString();
                        // Replaces any pending count, so a burst of edits counts lines once, 100
                        // ms after the last edit.
                        getUiHandler(CustomEditText.this).removeCallbacks(getPendingRunnable(CustomEditText.this));
                        getUiHandler(CustomEditText.this).postDelayed(setPendingRunnable(CustomEditText.this,
                                () -> scheduleLineCount(start, count, newText, binding)), 100L);
                        if (codeUpdater != null && !isSelfChanging()) {
                            if (!suppressTextWatch && undoEnabled) {
                                codeUpdater.onCodeChanged(newText);
                            }
                        }
                    }

                    // New typing cancels the pending idle tasks, so completion waits until the
                    // next pause.
                    removeCallbacks(idleCheckTask);
                    removeCallbacks(noOpTask);
                    removeCallbacks(updateIdleTimeTask);
                    completionScheduled = false;
                    lastKeystrokeTime = System.currentTimeMillis();
                }
            }
        });
        // Rejects user input, by returning an empty string, while external storage is unavailable
        // or not writable; changes made by the view itself and all other input pass unchanged.
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!isSelfChanging()) {
                    MainActivity mainActivity = (MainActivity) activity;
                    if (!mainActivity.mExternalStorageWriteable || !mainActivity.mExternalStorageAvailable) {
                        return "";
                    }
                }
                return null;
            }
        }});
    }

    @Override
    public void applyUndo(CharSequence snapshot, int start, int end, UndoRedo.Operation type) {
        applyEdit(snapshot, start, end, type);
    }

    /**
     * Posted because suggestions may arrive off the UI thread.
     */
    @Override
    public void onSuggestions(List<BracketPairer.PairResult> results, int delimiterIndex) {
        post(() -> submitCompletionGroup(results, delimiterIndex));
    }

    /**
     * Scrolls only while allowScroll is set; when it scrolls and the popup is open, the popup is
     * placed again three lines below the cursor.
     */
    @Override
    public boolean bringPointIntoView(int i) {
        if (completionEngine != null) {
            DebugLog.logInfo("EDIT", i + "T" + allowScroll);
        }
        boolean changed = allowScroll && super.bringPointIntoView(i);
        Layout layout = getLayout();
        if (allowScroll && layout != null) {
            AutoCompletePresenter engine = this.completionEngine;
            if (engine != null && engine.isOverlayShown()) {
                this.completionEngine.focusAt(getLineHeight() * 3, false);
            }
        }
        return changed;
    }

    @Override
    public int getInstanceId() {
        // Needs the document id set by setupEditor.
        return documentId.hashCode();
    }

    @Override
    public void applyRedo(CharSequence snapshot, int start, int end, UndoRedo.Operation type) {
        applyEdit(snapshot, start, end, type);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Queued recolor and tab tasks run before the frame is drawn so their spans show in it;
     * isDrawing sends text changes made during them to a separate thread.
     */
    @Override
    public void draw(Canvas canvas) {
        DebugLog.logInfo(CustomEditText.class.getSimpleName(), "draw " + pendingDrawTasks.size());

        isDrawing.set(true); // Mark drawing start
        synchronized (pendingDrawTasks) {
            for (Runnable task : pendingDrawTasks) {
                task.run();
            }
            pendingDrawTasks.clear();
        }

        isDrawing.set(false); // Mark drawing end
        super.draw(canvas);
    }

    /**
     * Passes the line index to removeBlockAt as its offset before the line is laid out again.
     */
    @Override
    public void onLinePreLayout(int lineIndex) {
        removeBlockAt(lineIndex, true);
    }

    /**
     * A scroll marks the layout dirty. With no scroll update pending, the user may scroll freely;
     * otherwise only programmatic edits scroll, and after the finger lifts the reset is pushed 100
     * ms out.
     */
    @Override
    public void onScrolled(View view, int dx, int dy, int hScrollOffset, int vScrollOffset) {
        super.onScrolled(view, dx, dy, hScrollOffset, vScrollOffset);
        layoutDirty = true;
        if (!pendingScrollUpdate) {
            allowScroll = true;
        } else {
            if (touchEnded) {
                removeCallbacks(scrollResetTask);
                postDelayed(scrollResetTask, 100L);
            }
            allowScroll = isProgrammaticEdit;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Turns off the full-screen extract UI and wraps the keyboard connection so commits pass
        // through EditInputConnection.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return this.inputConnection = new EditInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // 'u' undoes and 'r' redoes. Any other code is committed as the char with that value, and
        // '/' commits "//".
        if (keyCode == 'u') {
            if (undoRedo != null) {
                undoRedo.undo();
            }
        } else if (keyCode == 'r') {
            if (undoRedo != null) {
                undoRedo.redo();
            }
        } else {
            String input = keyCode == '/' ? "//" : String.valueOf((char) keyCode);
            // Commits through the input connection so completion and pairing rules apply; it
            // requires a connected keyboard.
            inputConnection.commitText(input, 1);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.logInfo("EDIT", "KEYDOWN\t" + getSelectionStart() + "\t" + getSelectionEnd());
        // Left and right arrows are reported as handled even when nothing consumed them.
        return processKeyEvent(event, false)
                || super.onKeyDown(keyCode, event)
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Posted so the margin uses the height set by this measure pass.
        this.post(this::updateContentHeight);
    }

    @Override
    public boolean onPreDraw() {
        boolean result = super.onPreDraw();
        AutoCompletePresenter engine = this.completionEngine;
        if (engine != null && completionPrefix != null) {
            engine.isOverlayShown();
        }
        return result;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        suppressTextWatch = true;
        // suppressTextWatch keeps restored text out of undo history and completion tracking.
        super.onRestoreInstanceState(!shouldRestoreState ? null : state);
        shouldRestoreState = true;
        suppressTextWatch = false;
    }

    /**
     * Highlights the cursor line, runs the completion check on the primary executor and reports
     * the selection to the listener unless the move came from a text edit.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        DebugLog.logInfo("EDIT", debugPrefix + getLayout() + "T" + getLineCount());
        if (getLayout() != null) {
            post(() -> highlightLine(selStart));
        }
        ThreadPoolExecutor executor = this.primaryExecutorRef;
        if (executor != null) {
            executor.submit(() -> {
                checkCompletionAt(selStart, selEnd);
            });
        }
        this.selectionStart = selStart;
        CustomOutputEditText.InputSelectionListener listener = this.selectionListener;
        if (listener != null && !selectionFromInput) {
            listener.onInputSelectionChanged(selStart, selEnd, false);
        }
        selectionFromInput = false;
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            boolean result = super.onTouchEvent(event);
            // Remembered so onScrolled knows whether a fling follows a lifted finger.
            touchEnded = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
            return result;
        } catch (Exception e) {
            SafeRunner.reportError(e);
            return false;
        }
    }

    /**
     * A change with more than one inserted character refreshes the single line given as before;
     * otherwise every visible line is refreshed. onTextChangedPosted passes the change's removed
     * and inserted counts here.
     */
    public final void queueTextChange(int before, int count) {
        synchronized (pendingDrawTasks) {
            DebugLog.logInfo(CustomEditText.class.getSimpleName(), "onTextChanged " + before + "\t" + count);
            if (count > 1) {
                pendingDrawTasks.add(() -> refreshLine(before, count));
            } else {
                pendingDrawTasks.add(() -> refreshLines(count));
            }
        }
    }

    public final int[] findBlockRange(int start, int line) {
        int pos = (line == 0 ? 0 : lineEnds[line - 1]) + start;
        CharSequence text = this.getText();

        // Look for the closing "*/" of the block comment.
        for (; pos < this.length(); pos++) {
            if (pos + 1 >= this.length() || text.charAt(pos) == '*' && text.charAt(pos + 1) == '/') {
                break;
            }
        }

        // Includes the two closing characters but not past the end of the text.
        int closeEnd = Math.min(pos + 2, this.length());
        int nextLine = line + 1;

        while (nextLine < lineEnds.length && (closeEnd > lineEnds[nextLine] || closeEnd > lineEnds[Math.max(0, nextLine - 1)])) {
            nextLine++;
        }

        int[] range = {line, Math.max(0, nextLine - 1)};
        blockRanges.put(range, new int[]{start, closeEnd});
        return range;
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Posts the offset update and the idle check with the same delay, the update first, so the
     * check passes when no edit cancels them; a call while they are pending only records a queued
     * request.
     */
    public final void scheduleAutoComplete() {
        DebugLog.logInfo("R1", completionRequestQueued + "\t" + completionScheduled + "\t" + "R");

        if (!completionScheduled) {
            postDelayed(updateIdleTimeTask, typingDelayMs);
            postDelayed(idleCheckTask, typingDelayMs);
            completionScheduled = true;
        } else {
            completionRequestQueued = true;
        }
    }

    public void setAutoCompleteDelay(int delayMs) {
        this.autoCompleteDelay = delayMs;
    }

    public void setCodeUpdater(CodeUpdater updater) {
        this.codeUpdater = updater;
    }

    /**
     * An unknown checkpoint name leaves typingDelayMs unchanged.
     */
    public void setDelay(String checkpoint) {
        if (checkpoint.equals(getResources().getString(R.string.type_diagnose_slow))) {
            typingDelayMs = 1000L;
        } else if (checkpoint.equals(getResources().getString(R.string.type_diagnose_normal))) {
            typingDelayMs = 500L;
        } else if (checkpoint.equals(getResources().getString(R.string.type_diagnose_fast))) {
            typingDelayMs = 250L;
        } else if (checkpoint.equals(getResources().getString(R.string.type_diagnose_instant))) {
            typingDelayMs = 100L;
        }
    }

    /**
     * Monospace, serif and sans-serif are matched by their resource names; any other name uses the
     * default typeface. Line-number metrics are updated after layout.
     */
    public void setFont(String fontName) {
        isMonospace = fontName.equals(BaseActivity.appContext.getString(R.string.font_monospace));
        Typeface typeface = isMonospace ? Typeface.MONOSPACE :
                fontName.equals(BaseActivity.appContext.getString(R.string.font_serif)) ?
                        Typeface.create(Typeface.SERIF, Typeface.NORMAL) :
                        fontName.equals(BaseActivity.appContext.getString(R.string.font_sans_serif)) ?
                                Typeface.SANS_SERIF : Typeface.DEFAULT;
        setTypeface(typeface);
        postMetricsUpdate();
    }

    @Override
    public void setSelection(int index) {
        super.setSelection(index);
    }

    public void setTabSize(int spacesPerTab) {
        // Tab widths are measured after the post, once the view has a paint in its current state.
        post(() -> applyTabSizeLater(spacesPerTab));
        resetText();
    }

    /**
     * Block comment records and undo history belong to the old text, so both are cleared;
     * isSettingText marks the replacement for applyEdit's error report.
     */
    @Override
    public void replaceText(CharSequence text) {
        isSettingText = true;
        blockRanges.clear();
        super.replaceText(text);
        if (undoRedo != null) {
            undoRedo.clear();
        }
        isSettingText = false;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        postMetricsUpdate();
        updateTabWidths(tabSize);
    }

    public void setTextWatcher(TextWatcher watcher) {
        this.userTextWatcher = watcher;
    }

    public void setUndoRedoLimit(int maxSize) {
        if (undoRedo != null) {
            undoRedo.setMaxHistory(maxSize);
        }
    }

    /**
     * Ignores empty text and offsets past the end. Without a layout it only moves the cursor.
     * Otherwise it reads the line bottom and x position first, then scrolls after the selection
     * has been applied.
     */
    public void moveCursorTo(int offset) {
        if (length() == 0 || offset > length()) {
            return;
        }

        Layout layout = getLayout();
        if (layout == null) {
            setSelection(offset);
            return;
        }

        int cursorLine = layout.getLineBottom(layout.getLineForOffset(offset));
        float horizontalOffset = layout.getPrimaryHorizontal(offset);
        // A negative or NaN x position is treated as 0.
        if (!(horizontalOffset > 0.0f)) {
            horizontalOffset = 0.0f;
        }
        setSelection(offset);

        float finalHorizontalOffset = horizontalOffset;
        post(() -> scrollToCursor(cursorLine, finalHorizontalOffset));
    }

    public final void postMetricsUpdate() {
        post(this::updateTextMetrics);
    }

    /**
     * Keeps one pending request; the prefix is captured now and compared again when the request
     * runs, so typing in between cancels the popup.
     */
    public final void scheduleCompletion(AutoCompletePresenter.CompletionCallback callback) {
        final String targetPrefix = this.completionPrefix;
        removeCallbacks(this.pendingCompletionTask);
        postDelayed(this.pendingCompletionTask = () -> submitCompletionTask(targetPrefix, callback), this.autoCompleteDelay);
    }

    /**
     * Opens the popup below the character before the cursor unless it is shown or animating. The
     * callback gets true only when tryShow succeeds; an error dismisses the popup and reports
     * false.
     */
    public final void showCompletionPopup(AutoCompletePresenter.CompletionCallback callback) {
        if (!this.completionEngine.isOverlayShown() && !this.completionEngine.isShowAnimating()) {
            Layout layout = getLayout();
            int offset = getSelectionStart() - 1;
            if (layout != null) {
                try {
                    int lineIndex = layout.getLineForOffset(offset);
                    int itemHeight = getLineHeight();
                    int baseline = layout.getLineBaseline(lineIndex);
                    int ascent = layout.getLineAscent(lineIndex);
                    float primaryHorizontal = layout.getPrimaryHorizontal(offset);
                    int padding = this.paddingPx;
                    float startX = primaryHorizontal - padding * 2;
                    // For example baseline 500, ascent -40, line height 50 and padding 22 give
                    // 548.
                    float startY = baseline + ascent + itemHeight + padding + 16;
                    int popupWidth = this.completionEngine.getPopupWidth();
                    int right = getRight();
                    // Keep the popup inside the editor's right edge.
                    float popupX = startX > 0.0F ? popupWidth + startX > right ? right - popupWidth : startX : 0.0F;
                    boolean opened = this.completionEngine.tryShow(this.editorLayout.overlayInfo, this.completionPrefix,
                            this.completionStart, popupX, startY, itemHeight * 3, Prefs.getCompletionStyle());
                    if (callback != null) {
                        callback.onFinished(opened);
                    }
                    return;
                } catch (Exception ignored) {
                    this.completionEngine.dismiss();
                }
            }
            if (callback != null) {
                callback.onFinished(false);
            }
            return;
        }
        if (callback != null) {
            callback.onFinished(false);
        }
    }

    /**
     * Does nothing on empty text; the delayed path waits completionDelay before coloring, and
     * errors are ignored.
     */
    public final void refreshLineRange(int start, int count, boolean delayed) {
        if (length() == 0) {
            return;
        }

        try {
            if (delayed) {
                postDelayed(() -> recolorLineDelayed(start, count), completionDelay);
            } else {
                colorizeLine(start, count);
                applyTabSizeFor(start);
            }
        } catch (Throwable ignored) {}
    }

    public final void applyCommentStyle(SpannableString spannable, int start, int end) {
        try {
            // Clamps the end to the line length so a block end beyond the line still styles to its
            // end.
            if (end > spannable.length()) {
                end = Math.min(end, spannable.length());
            }
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(commentColor), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Throwable e) {
            SafeRunner.reportError(e);
        }
    }

    /**
     * Colors one line's layout text: lines inside a known block comment are styled whole or up to
     * the block end; other lines are matched with syntaxPattern and each match is sorted by the
     * first group that took part. Spans are then applied by kind and any recorded block follow-up
     * runs.
     */
    public void colorizeLine(int lineIndex, int limit) {
        StaticLayout[] layouts = this.lineLayouts;
        if (lineIndex < layouts.length && layouts[lineIndex] != null) {
            DebugLog.logInfo("SPAN", skipNextTextChange + "\t" + textChangeSkipped);
            currentLineText = (SpannableString) this.lineLayouts[lineIndex].getText();

            keywordRanges.clear();
            numberRanges.clear();
            stringRanges.clear();
            commentRanges.clear();
            todoRanges.clear();
            clearSpans(currentLineText);

            for (int r = 0; r < 1; r++) {

                boolean insideBlock = false;
                Pair range = new Pair<>(0, currentLineText.length());

                // Lines inside a known block comment are styled as a whole.
                if (!commentRanges.contains(range)) {
                    for (Map.Entry<int[], int[]> entry : blockRanges.entrySet()) {

                        // Lines after a block's first line through its last line belong to it; the
                        // last line either schedules removal of the block or, during recolorRange,
                        // is commented up to the block end.
                        if (lineIndex > entry.getKey()[0] && lineIndex <= entry.getKey()[1]) {
                            if (lineIndex == entry.getKey()[1]) {

                                if (!recoloringRange) {
                                    pendingBlockTask = () -> resolveBlockEntry(entry);
                                } else {
                                    commentRanges.add(new Pair<>(0, entry.getValue()[1] - (lineIndex == 0 ? 0 : lineEnds[lineIndex - 1])));
                                }
                            } else {
                                commentRanges.add(range);
                            }
                            insideBlock = true;
                            break;
                        }
                    }
                }

                if (!insideBlock) {
                    Matcher matcher = syntaxPattern.matcher(currentLineText);
                    matcher.reset();
                    while (matcher.find()) {
                        // A match where none of the listed groups took part came from the keyword
                        // alternatives and is colored as a keyword.
                        if (matcher.start(commentGroup + extraGroupCount) == -1 && matcher.start(numberGroup)
                                == -1 && matcher.start(stringGroup) == -1 && matcher.start(escapeGroup)
                                == -1 && matcher.start(lineCommentGroup)
                                == -1 && matcher.start(blockCommentGroup) == -1 && matcher.start(keywordGroup)
                                == -1 && matcher.start(todoGroup) == -1 && matcher.start(commentGroup) == -1) {
                            keywordRanges.add(new Pair<>(matcher.start(), matcher.end()));
                        } else if (matcher.start(numberGroup) != -1) {
                            numberRanges.add(new Pair<>(matcher.start(), matcher.end()));
                        } else if (matcher.start(stringGroup) != -1 || matcher.start(escapeGroup) != -1) {
                            stringRanges.add(new Pair<>(matcher.start(), matcher.end()));
                        } else if (matcher.start(lineCommentGroup) != -1) {
                            commentRanges.add(new Pair<>(matcher.start(), matcher.end()));
                        } else if (matcher.start(blockCommentGroup) != -1) {
                            commentRanges.add(new Pair<>(matcher.start(), matcher.end()));
                            // Any older block at this point is dropped before the comment's extent
                            // is recorded again.
                            removeBlockAt(matcher.start(), false);

                            // Remember the lines the block comment spans and recolor them afterwards.
                            int[] blockRange = findBlockRange(matcher.start(), lineIndex);
                            if (blockRange != null) {
                                pendingBlockTask = () -> resolveBlockEnd(lineIndex, blockRange);
                            }
                        } else if (matcher.start(todoGroup) != -1) {
                            todoRanges.add(new Pair<>(matcher.start(), matcher.end()));
                        } else if (matcher.start(commentGroup) != -1) {
                            commentRanges.add(new Pair<>(matcher.start(), matcher.end()));
                        }
                    }
                }
            }

            // Non-monospace text gets bold keywords on the editable text too; old color and style
            // spans in the line's range are removed first.
            if (!isMonospace) {
                editableText = (SpannableStringBuilder) getText();
                this.lineSpanStart = lineIndex == 0 ? 0 : lineEnds[lineIndex - 1];
                clearSpansInRange(editableText, this.lineSpanStart, lineEnds[lineIndex]);
            }
            for (int i = 0; i < keywordRanges.size(); i++) {

                currentLineText.setSpan(new ForegroundColorSpan(keywordColor),
                        keywordRanges.get(i).first, keywordRanges.get(i).second,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                currentLineText.setSpan(new StyleSpan(Typeface.BOLD),
                        keywordRanges.get(i).first, keywordRanges.get(i).second,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (!isMonospace) {
                    editableText.setSpan(new StyleSpan(Typeface.BOLD),
                            this.lineSpanStart + keywordRanges.get(i).first, this.lineSpanStart + keywordRanges.get(i).second,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            for (int i = 0; i < numberRanges.size(); i++) {
                currentLineText.setSpan(new ForegroundColorSpan(numberColor),
                        numberRanges.get(i).first, numberRanges.get(i).second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            for (int i = 0; i < stringRanges.size(); i++) {
                currentLineText.setSpan(new ForegroundColorSpan(stringColor),
                        stringRanges.get(i).first, stringRanges.get(i).second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            for (int i = 0; i < escapeRanges.size(); i++) {
            }
            for (int i = 0; i < commentRanges.size(); i++) {
                applyCommentStyle(currentLineText, commentRanges.get(i).first, commentRanges.get(i).second);
            }
            for (int i = 0; i < todoRanges.size(); i++) {
                int todoStart = todoStartIn(currentLineText.toString(), todoRanges.get(i).first, todoRanges.get(i).second);
                currentLineText.setSpan(new StyleSpan(Typeface.ITALIC),
                        todoRanges.get(i).first, todoRanges.get(i).second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentLineText.setSpan(new ForegroundColorSpan(commentColor),
                        todoRanges.get(i).first, todoStart,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentLineText.setSpan(new StyleSpan(Typeface.BOLD),
                        todoStart, todoRanges.get(i).second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentLineText.setSpan(new ForegroundColorSpan(todoColor),
                        todoStart, todoRanges.get(i).second,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            DebugLog.logVerbose("INFO", "Coloring..");
            // Each follow-up sets pendingBlockTask back to null when it runs.
            Runnable blockTask = this.pendingBlockTask;
            if (blockTask != null) {
                blockTask.run();
            }
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        postMetricsUpdate();
        updateTabWidths(tabSize);
    }

    private void onEditorReady() {}

    private int todoStartIn(String line, int from, int to) {
        for (int i = from; i + 4 <= to; i++) {
            if (line.regionMatches(true, i, "todo", 0, 4)) {
                return i;
            }
        }
        return from;
    }

    /**
     * Wraps the keyboard connection: commits pass through completion, newline-indent and
     * bracket-pair rules, deletions can lengthen the typing delay, and key events go to
     * processKeyEvent first. All of it refuses input while the editor is not editable.
     */
    public class EditInputConnection extends InputConnectionWrapper {
        /**
         * Cursor position set after a pair insertion.
         */
        public int pendingCursorOffset;
        /**
         * Set after an auto-indented newline so the next commit, the keyboard's own newline, is
         * dropped; other paths clear it.
         */
        public boolean skipNextCommit;

        public EditInputConnection(InputConnection connection, boolean mutable) {
            super(connection, mutable);
        }

        public static void commitCompletionList(EditInputConnection wrapper, List results, int delimiterIndex) {
            wrapper.applyCompletions(results, delimiterIndex);
        }

        public static boolean commitComposing(EditInputConnection wrapper, CharSequence text, int newCursorPosition) {
            return wrapper.commitTextRaw(text, newCursorPosition);
        }

        public static boolean commitNewline(EditInputConnection wrapper, CharSequence text) {
            return wrapper.handleNewlineCommit(text);
        }

        private void refreshAllText() throws Exception {
            // Recomputes formatter regions over the whole text, with an empty old text.
            CodeFormatter.getInstance(documentId).computeRegions(getText(), "", 0, getText().length());
        }

        // Appends one tab per indent level at the cursor.
        private void appendIndent(StringBuilder builder) throws Exception {
            int level = CodeFormatter.getInstance(documentId).computeIndent(getText(), getSelectionStart(), getSelectionStart());
            // Records whether the new line got any indent.
            hasIndentLevel = level > 0;
            while (level-- > 0) {
                builder.append("\t");
            }
        }

        /**
         * Checks run in order: '.' or ';' with the popup open accepts the first suggestion, a
         * pending skip drops the commit, a newline goes to the indent path, then bracket pairing,
         * and finally a plain commit.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (!editable) {
                return false;
            }
            boolean handled = true;
            isProgrammaticEdit = true;
            if (text.length() == 1 && (text.charAt(0) == '.' || text.charAt(0) == ';') &&
                    completionEngine.isOverlayShown()) {
                try {
                    isCommittingCompletion = true;
                    Pair pair = completionEngine.buildSuggestion(0);
                    applyCompletions((List) pair.first, (Integer) pair.second);
                } catch (Throwable e) {
                    Logger.getInstance().report(e);
                } finally {
                    skipNextCommit = false;
                    isCommittingCompletion = false;
                    isProgrammaticEdit = false;
                }
                return super.commitText(text, newCursorPosition);
            }
            // Returns false so the dropped commit is not reported as applied.
            if (skipNextCommit) {
                skipNextCommit = false;
                return false;
            }

            boolean handledNewline = handleNewlineCommit(text);
            if (handledNewline) {
                skipNextCommit = false;
                return handledNewline;
            }

            BracketPairer.PairResult result = null;
            if (length() != 0 && autoClosePairs) {
                result = BracketPairer.findPair(text, getText(), getSelectionStart());
            }
            if (result != null) {
                if (result.placement.mode == 1) {
                    handled = super.commitText(result.insertText, 1);
                    int i = getSelectionStart() - result.cursorOffset;
                    pendingCursorOffset = i;
                    setSelection(i, i);
                } else {
                    int i = result.cursorOffset;
                    setSelection(i, i);
                }

                isProgrammaticEdit = false;
                return handled;
            }
            handled = super.commitText(text, newCursorPosition);
            isProgrammaticEdit = false;
            return handled;
        }

        /**
         * When the last change was a pure deletion and more than 250 ms passed since the adjusted
         * edit time, the idle delay becomes 1000 ms; for example 300 ms after an edit with offset
         * 0 raises it.
         */
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (!editable) {
                return false;
            }
            DebugLog.logInfo("WWWWW", lastEditTime + "\t" + System.currentTimeMillis() + "\t" +
                    (System.currentTimeMillis() - lastEditTime) + "\t" + typingDelayMs + "\t" + idleTimeOffset);
            if (lastEditTimeAdjusted != 0L && isMultiCharInsert) {
                if (System.currentTimeMillis() - lastEditTime - idleTimeOffset > 250L) {
                    typingDelayMs = 1000L;
                }
            }
            DebugLog.logInfo("W1", "" + typingDelayMs);

            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        /**
         * Commits without the completion, indent and pairing rules of commitText.
         */
        public final boolean commitTextRaw(CharSequence text, int newCursorPosition) {
            return super.commitText(text, newCursorPosition);
        }

        /**
         * For each result, -1 inserts at the cursor and -3 or below first replaces the typed
         * prefix stored for this document, for example cursor 20 and prefix "Str" delete 17 to 20.
         * A missing prefix stops the rest. The final cursor then depends on delimiterIndex or the
         * tracked selection.
         */
        public final void applyCompletions(List<BracketPairer.PairResult> results, int delimiterIndex) {
            int selection = getSelectionStart();
            for (BracketPairer.PairResult result : results) {
                int i = result.cursorOffset;
                if (i == -1) {
                    i = selection;
                } else if (i <= -3) {
                    HashMap<String, String> map = AutoCompletePresenter.prefixes;
                    if (map.get(documentId) == null) {
                        i = Integer.MIN_VALUE;
                    } else {
                        i = map.get(documentId).length();
                    }
                }
                if (i == Integer.MIN_VALUE) {
                    return;
                }
                if (result.cursorOffset <= -3) {
                    // Replace the already typed text before the cursor.
                    int start = selection - i;
                    setComposingRegion(start, selection);
                    commitText("", 1);
                    selection = start;
                }
                selection += result.insertText.length();
                if (result.cursorOffset > -3) {
                    BracketPairer.PairResult.Placement info = result.placement;
                    // Mode 3 selects offset characters before i so the commit replaces them.
                    setSelection(info.mode == 3 ? i - info.offset : i, i);
                } else {
                    setSelection(getSelectionStart(), getSelectionStart());
                }
                commitText(result.insertText, 1);

                if (result.cursorOffset > -3) {
                    BracketPairer.PairResult.Placement info = result.placement;
                    if (info.mode == 3) {
                        selection -= info.offset;
                    }
                }
            }
            if (delimiterIndex > -2 && !isCommittingCompletion) {
                if (delimiterIndex != -1) {
                    setSelection(getSelectionStart() - delimiterIndex, getSelectionStart() - delimiterIndex);
                }
            } else {
                setSelection(selection, selection);
            }

            // Clear the completion without the typing delay.
            long before = typingDelayMs;
            typingDelayMs = 0L;
            clearCompletionFor(CustomEditText.this);
            completionEngine.getPopupView().post(CustomEditText.this::requestFocus);
            typingDelayMs = before;
        }

        /**
         * A newline first accepts an open suggestion; otherwise with auto-indent it commits the
         * newline plus one tab per indent level and drops the keyboard's next commit. It returns
         * false when neither applies.
         */
        public final boolean handleNewlineCommit(CharSequence text) {
            isProgrammaticEdit = true;
            if (text.length() == 1 && text.charAt(0) == '\n') {
                AutoCompletePresenter engine = completionEngine;
                if (engine != null && engine.isOverlayShown()) {
                    Pair pair = completionEngine.buildSuggestion(0);
                    applyCompletions((List) pair.first, (Integer) pair.second);
                    isProgrammaticEdit = false;
                    return true;
                }
                if (autoIndent) {
                    if (autoIndentPending) {
                        SafeRunner.runSafely(() -> refreshAllText());
                        autoIndentPending = false;
                    }
                    StringBuilder builder = new StringBuilder("\n");
                    SafeRunner.runSafely(() -> appendIndent(builder));
                    boolean indented = super.commitText(builder.toString(), 1);
                    isProgrammaticEdit = false;
                    skipNextCommit = true;
                    return indented;
                }
            }
            return false;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (!editable) {
                return false;
            }

            // A key event ends any skip left by a previous newline before it is handled.
            this.skipNextCommit = false;
            return CustomEditText.handleKeyEvent(CustomEditText.this, event, true) || super.sendKeyEvent(event);
        }
    }

    /**
     * Receives the whole text after each user edit when undo is enabled.
     */
    public interface CodeUpdater {
        void onCodeChanged(CharSequence newCode);
    }
}
