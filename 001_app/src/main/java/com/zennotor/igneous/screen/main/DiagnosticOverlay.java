/*
 * Converts javac diagnostics for one file into underlines on the editor overlay, marks on the lint
 * scroll bar, and offset spans whose messages pop up when the cursor enters one. With no span
 * there, it asks JdtManager for hover text and shows the reply only if the cursor has not moved. A
 * finished project build recomputes diagnostics on this instance's executor if the overlay is
 * selecting, and otherwise sets deferredSync for setSelecting. isReady is false during a pass;
 * onPreDrawDone, posted to the main thread, restores it, redraws and runs queued work. Text edits
 * are forwarded to TextDocumentHelper, and release unregisters both listeners.
 */
package com.zennotor.igneous.screen.main;

import app.binding.CodeEditorFragmentBinding;

import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;

import app.hover.HoverResponse;
import app.io.DebugLog;
import app.io.FileUtils;
import app.io.SafeRunner;
import app.io.TextUtils2;

import app.jdt.JdtManager;

import app.pelranor.ResponseHandler;

import zallevia.ResponseMethod;

import app.ui.EmptyTextWatcher;
import app.ui.JavacSession;

import classmodel.TaskRunner;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.CustomOutputEditText;
import com.zennotor.igneous.builder.JavacTask;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.helper.jdt.TextDocumentHelper;
import com.zennotor.igneous.jdt.response.ResultResponseKind;
import com.zennotor.igneous.project.Project;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * Serves one editor as its text watcher, selection listener and JDT response handler.
 */
public class DiagnosticOverlay extends EmptyTextWatcher implements CustomOutputEditText.InputSelectionListener, ResponseHandler {

    public static final String TAG = DiagnosticOverlay.class.getSimpleName();
    public final String fileName;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by every overlay: the selecting overlay stores its file name and full text here as a
     * two-element array, in setSelecting and refreshOverlay.
     */
    public static String[] lastSnapshot;
    /**
     * One executor for all overlays, used only to record text changes; diagnostic passes run on
     * the per-instance executor below.
     */
    public final static ThreadPoolExecutor EXECUTOR = TaskRunner.createExecutor();
    public final ThreadPoolExecutor executor;

    /**
     * True only for the overlay whose file is shown, as set by select through setSelecting.
     */
    public boolean selectionActive;
    /**
     * Overlay left padding, read once the constructor's posted task runs; added to cursor x when
     * placing popups.
     */
    public int gutterWidth;
    /**
     * Overlay left padding, read in the constructor; added to both x and y of every diagnostic
     * position.
     */
    public int basePadding;
    /**
     * Each entry is {start offset, end offset, x, y}. Its index matches messages, and a
     * blanked entry is an empty array with a null message.
     */
    public int[][] errorSpans;
    public CharSequence[] messages;
    /**
     * Latest hover-popup runnable; it is removed from the handler before a new one is posted, so
     * only the newest reply shows.
     */
    public Runnable pendingCallback;
    /**
     * Selection start from the last selection change; a hover reply is shown only if its recorded
     * offset still equals this.
     */
    public int cursorPos;
    /**
     * False while computeDiagnostics runs. onInputSelectionChanged ignores the cursor and
     * refreshOverlay defers itself until it is true again.
     */
    public volatile boolean isReady = true;
    /**
     * Set when refreshOverlay is called during a pass; runPending runs it once after the pass
     * ends.
     */
    public Runnable pendingRedraw;
    /**
     * Run in order on the main thread by onPreDrawDone, then emptied.
     */
    public Runnable[] pendingTasks;
    public Runnable refreshTask;
    /**
     * Offsets {start, end} of the span whose popup is shown; cursor moves inside it leave the
     * popup in place.
     */
    public int[] selectionRange;
    /**
     * Incremented for each hover request; requestIds maps each id to the cursor offset at request
     * time.
     */
    public int nextRequestId = 100;
    public final Map<Integer, Integer> requestIds = new HashMap<>();
    /**
     * Popup position computed when a hover request is sent and used when its reply arrives.
     */
    public int popupX, popupY;
    /**
     * Set when a build finishes while this overlay is not selecting; setSelecting(true) then
     * schedules a refresh.
     */
    public boolean deferredSync;
    public CodeEditorFragmentBinding editorView;
    /**
     * canUpdate goes false on each text change and back to true 1000 ms after the last one;
     * allowOverlay copies it on every selection change and gates hover requests.
     */
    public boolean canUpdate = true;
    public boolean allowOverlay = true;
    public final Runnable resetTask = this::allowUpdates;
    /**
     * Kept so release can unregister the same instance.
     */
    public final ProjectBuilder.BuildListener builderListener;

    static {
        lastSnapshot = new String[]{"", ""};
    }

    public DiagnosticOverlay(String fileName, CodeEditorFragmentBinding editorView) {
        this.executor = TaskRunner.createExecutor();
        // JDT listener registration runs on its own thread, so it may complete after the
        // constructor returns.
        new Thread(this::registerListener).start();
        this.editorView = editorView;
        // Posted rather than read at once like basePadding below, so gutterWidth is set later on
        // the view's thread.
        editorView.line.post(() -> updatePadding(editorView));
        this.fileName = fileName;
        basePadding = editorView.overlay.getPaddingLeft();
        pendingTasks = new Runnable[]{};
        // One runnable shared by the build listener and scheduleRefresh.
        refreshTask = () -> computeDiagnostics(editorView);
        builderListener = new ProjectBuilder.BuildListener() {
            @Override
            public void onUpdate(Project project, int d, int total) {
            }

            @Override
            public void onFinished(Project project) {
                try {
                    // Only the selecting overlay recomputes at once; the others recompute when
                    // setSelecting(true) sees deferredSync.
                    if (selectionActive) {
                        executor.submit(refreshTask);
                    } else {
                        deferredSync = true;
                    }
                } catch (Exception e) {
                    // If submitting fails, isReady is forced back to true so cursor handling and
                    // refreshOverlay are not left blocked.
                    isReady = true;
                }
            }

            @Override
            public void onProgress(Project project, int module, int per) {

            }

        };
        ProjectBuilder.registerListener(builderListener);
    }

    /**
     * Grows the array by one; the task runs at the end of the next diagnostic pass.
     */
    public void addPending(Runnable task) {
        pendingTasks = Arrays.copyOf(pendingTasks, pendingTasks.length + 1);
        pendingTasks[pendingTasks.length - 1] = task;
    }

    /**
     * Runs on the main thread after each pass. isReady is restored before the queued tasks and the
     * deferred refresh run, so a refreshOverlay call from runPending proceeds instead of deferring
     * again.
     */
    private void onPreDrawDone(CodeEditorFragmentBinding editorView) {
        isReady = true;
        editorView.overlay.invalidate();
        editorView.lintScrollBar.invalidate();
        if (pendingTasks.length > 0) {
            for (Runnable task : pendingTasks) {
                task.run();
            }
            pendingTasks = new Runnable[]{};
        }
        try {
            // runPending runs on a new thread rather than the main one; if creating that thread
            // throws OutOfMemoryError, the error is reported.
            new Thread(this::runPending).start();
        } catch (OutOfMemoryError e) {
            SafeRunner.reportError(e);
        }
    }

    /**
     * Rebuilds every underline, scroll bar mark and span from scratch on the executor. Errors and
     * warnings are collected separately. After drawing, only spans with a drawn range are kept,
     * with warnings appended after errors, and both arrays are published together. Every exit path
     * posts onPreDrawDone.
     */
    private void computeDiagnostics(CodeEditorFragmentBinding editorView) {
        try {
            isReady = false;
            int totalLines = editorView.core.getLineCount();
            editorView.lintScrollBar.clearMarks();
            // The scroll bar covers the text lines plus the blank space past the last line, in
            // line units; e.g. 100 lines, height after edge -400 and line height 40 give 110.
            editorView.lintScrollBar.attach(
                    editorView.getRootView(),
                    editorView.core,
                    totalLines + Math.abs(editorView.core.getHeightAfterEdge()) / editorView.core.getLineHeight());
            editorView.overlay.clearRanges();
            int[][] warningSpans = new int[0][4];
            CharSequence[] warningMessages = new CharSequence[0];
            // Cleared under the lock that onInputSelectionChanged holds, so it never sees one
            // array replaced without the other.
            synchronized (this) {
                errorSpans = new int[0][4];
                messages = new CharSequence[0];
            }
            int[][] spans = new int[0][4];
            CharSequence[] spanMessages = new CharSequence[0];

            // Read lazily and only once, and only when a diagnostic for this file has a source.
            String editorText = null;

            // Each line gets one scroll bar mark, and the first diagnostic on that line decides
            // whether it is an error or a warning.
            Set<Integer> linesProcessed = new HashSet<>();

            synchronized (JavacSession.diagnosticLock) {
                for (Map.Entry<String, List<Diagnostic<? extends JavaFileObject>>> entry :
                        JavacSession.getDiagnostics().entrySet()) {
                    if (entry.getKey() == null) continue;
                    // Only diagnostics whose key resolves to this overlay's file path are used.
                    if (!FileUtils.absolutePathOf(entry.getKey()).equals(fileName)) continue;

                    for (Diagnostic<?> d : entry.getValue()) {
                        if (d.getSource() == null) continue;
                        if (editorText == null)
                            editorText = editorView.core.getText().toString();

                        int start = (int) d.getStartPosition();
                        int end = (int) d.getEndPosition();
                        // -1 is Diagnostic.NOPOS. With both positions missing the diagnostic is
                        // skipped; with one missing it becomes a point, e.g. start -1 and end 42
                        // give 42..42.
                        if (start == -1 && end == -1) continue;
                        if (start == -1) start = end;
                        if (end == -1) end = start;
                        // A start past the text means the diagnostics belong to older text. The
                        // pass stops here and finishes through onPreDrawDone.
                        if (start > editorView.core.length()) {
                            uiHandler.post(() -> onPreDrawDone(editorView));
                            return;
                        }
                        int lineH = editorView.core.getLineHeight();
                        boolean isError = d.getKind() == Diagnostic.Kind.ERROR;
                        Layout layout = editorView.core.getLayout();
                        Paint paint = editorView.core.getPaint();
                        if (layout != null) {
                            int line = layout.getLineForOffset(start);
                            // The offset is clamped to the last character index of the layout's
                            // text.
                            int xOffset = (int) (layout.getPrimaryHorizontal(Math.min(layout.getText().length() - 1, start))
                                    + basePadding);

                            // Lines without a cached layout do not account for tab width, so add it here
                            if (line >= editorView.core.lineLayouts.length ||
                                    editorView.core.lineLayouts[line] == null) {
                                int tabs = 0;
                                // Counts tabs back to the previous newline; e.g. two tabs with
                                // tabWidthPx 32 add 64 px.
                                for (int i = start - 1; i >= 0; i--) {
                                    char ch = editorText.charAt(i);
                                    if (ch == '\t') tabs++;
                                    else if (ch == '\n') break;
                                }
                                xOffset += tabs * editorView.core.tabWidthPx;
                            }
                            // Ascent is negative, so baseline plus ascent is the line's top, and
                            // adding a line height puts the underline below it; e.g. baseline 80,
                            // ascent -30, line height 40 and padding 10 give 100.
                            int yOffset = layout.getLineBaseline(line)
                                    + layout.getLineAscent(line)
                                    + lineH
                                    + basePadding;

                            // Length from start to the next newline, or to the end of the text.
                            int firstLineend = editorText.substring(start).indexOf('\n');
                            if (firstLineend == -1) {
                                firstLineend = editorText.substring(start).length();
                            }
                            int underlineWidth = 0;
                            // A point diagnostic keeps width 0 and is drawn below with width 5 ×
                            // BaseActivity.density.
                            if (start != end) {
                                // An end past the text also means stale diagnostics. The pass
                                // stops here and finishes through onPreDrawDone.
                                if (end > editorText.length()) {
                                    uiHandler.post(() -> onPreDrawDone(editorView));
                                    return;
                                }
                                underlineWidth = (int) paint.measureText(
                                        editorText.subSequence(start, end).toString());
                                // The underline never extends past the end of the first line
                                if (start + firstLineend > start) {
                                    int firstLineWidth = (int) paint.measureText(
                                            editorText.subSequence(start, start + firstLineend).toString());
                                    if (underlineWidth > firstLineWidth) {
                                        underlineWidth = firstLineWidth;
                                    }
                                }
                                // Each tab in the first-line part adds tabWidthPx to the width.
                                int tabCount = TextUtils2.countChar(
                                        editorText.subSequence(start, start + firstLineend), '\t');
                                if (tabCount > 0) {
                                    underlineWidth += tabCount * editorView.core.tabWidthPx;
                                }
                            }
                            if (!linesProcessed.contains(line)) {
                                if (isError) {
                                    editorView.lintScrollBar.addErrorMark(line);
                                } else {
                                    editorView.lintScrollBar.addWarningMark(line);
                                }
                            }
                            linesProcessed.add(line);

                            // Width 0 becomes 5 × density, e.g. 10 px at density 2, so a point
                            // diagnostic still gets a visible mark.
                            editorView.overlay.addRange(xOffset, yOffset,
                                    underlineWidth == 0
                                            ? (int) (BaseActivity.density * 5) : underlineWidth,
                                    isError);

                            if (isError) {
                                int i = spans.length;
                                spans = Arrays.copyOf(spans, i + 1);
                                spans[i] = new int[4];
                                spans[i][0] = start;
                                // The span's end is the offset under the underline's right edge,
                                // so cursor hit tests follow the drawn extent on the start line
                                // rather than the diagnostic's end offset.
                                spans[i][1] = layout.getOffsetForHorizontal(line, xOffset + underlineWidth);
                                spans[i][2] = xOffset;
                                spans[i][3] = yOffset;
                                spanMessages = Arrays.copyOf(spanMessages, spanMessages.length + 1);
                                spanMessages[spanMessages.length - 1] = d.getMessage(java.util.Locale.ENGLISH);
                            } else {
                                int i = warningSpans.length;
                                warningSpans = Arrays.copyOf(warningSpans, i + 1);
                                warningSpans[i] = new int[4];
                                warningSpans[i][0] = start;
                                warningSpans[i][1] = layout.getOffsetForHorizontal(line, xOffset + underlineWidth);
                                warningSpans[i][2] = xOffset;
                                warningSpans[i][3] = yOffset;
                                warningMessages = Arrays.copyOf(warningMessages, warningMessages.length + 1);
                                warningMessages[warningMessages.length - 1] = d.getMessage(java.util.Locale.ENGLISH);
                            }
                        }
                    }
                }
            }

            // The overlay merges ranges, so a span is looked up by its x and y. A span with no
            // drawn range is blanked, keeping the index so the two arrays stay aligned.
            for (int a = 0; a < spans.length; a++) {
                if (!isDrawn(editorView.overlay.errorRanges, spans[a])) {
                    spans[a] = new int[0];
                    spanMessages[a] = null;
                }
            }

            for (int a = 0; a < warningSpans.length; a++) {
                // Drawn warnings are appended after all errors, so both kinds
                // share one lookup in onInputSelectionChanged.
                if (!isDrawn(editorView.overlay.warningRanges, warningSpans[a])) continue;
                spans = Arrays.copyOf(spans, spans.length + 1);
                spans[spans.length - 1] = warningSpans[a];
                spanMessages = Arrays.copyOf(spanMessages, spanMessages.length + 1);
                spanMessages[spanMessages.length - 1] = warningMessages[a];
            }
            // Both arrays are swapped in together under the same lock.
            synchronized (this) {
                errorSpans = spans;
                messages = spanMessages;
            }
            DebugLog.logInfo(TAG, "preDraw Called");
            editorView.lintScrollBar.updateMarks(true, false);
            uiHandler.post(() -> onPreDrawDone(editorView));
        } catch (Throwable e) {
            // Any failure is reported, and the pass finishes through onPreDrawDone, which
            // re-enables refreshes and runs the deferred one.
            SafeRunner.reportError(e);
            uiHandler.post(() -> onPreDrawDone(editorView));
        }
    }

    /**
     * Whether a range of the overlay at the span's y, with a length above 0, covers the span's x.
     */
    private static boolean isDrawn(int[][] ranges, int[] span) {
        for (int[] range : ranges) {
            // A range is {x, y, length}; e.g. range {50, 100, 30} covers a span at y 100 whose x
            // is from 50 to 80 inclusive.
            if (range[1] == span[3] && range[2] > 0 && span[2] >= range[0] && span[2] <= range[0] + range[2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main thread from the posted pendingCallback; the popup shows the hover text,
     * plus the response's detail as a second line when it has one.
     */
    private void showHoverInfo(ResponseMethod method, String info) {
        synchronized (this) {
            editorView.overlayInfo.show(
                    ((HoverResponse) method).hasDetail() ?
                            new CharSequence[]{
                                    info,
                                    ((HoverResponse) method).getDetail()} :
                            new CharSequence[]{
                                    info},
                    popupX, popupY, true);
            editorView.overlayInfo.invalidate();
        }
    }

    /**
     * Target of resetTask, posted 1000 ms after the last text change.
     */
    private void allowUpdates() {
        this.canUpdate = true;
    }

    private void registerListener() {
        JdtManager.getInstance().addListener(this);
    }

    private void updatePadding(CodeEditorFragmentBinding editorView) {
        this.gutterWidth = editorView.overlay.getPaddingLeft();
    }

    /**
     * Runs the deferred refreshOverlay once, then clears it.
     */
    private void runPending() {
        if (pendingRedraw != null) {
            pendingRedraw.run();
            pendingRedraw = null;
        }
    }

    /**
     * Called for every overlay on a page change. When selected, a build that finished while hidden
     * triggers a refresh, and the current text becomes the shared snapshot.
     */
    public void setSelecting(boolean selecting) {
        selectionActive = selecting;
        if (selecting) {
            if (deferredSync) {
                uiHandler.post(this::scheduleRefresh);
            }
            lastSnapshot = new String[]{fileName, editorView.core.getText().toString()};
        }
    }

    /**
     * The shown page's overlay is the selecting one: javac compiles its file from the editor's
     * text, and a finished build refreshes it at once. The others refresh when shown again.
     */
    public static void select(String fileName) {
        // At most one overlay matches, as sessions maps each path to the overlay constructed with
        // it.
        for (DiagnosticOverlay overlay : EditorSessions.instance.sessions.values()) {
            overlay.setSelecting(overlay.fileName.equals(fileName));
        }
        if (EditorSessions.get(fileName) != null) {
            // javac's target file is set only when the file has an open session.
            JavacTask.pendingFileName = fileName;
        }
    }

    private void scheduleRefresh() {
        executor.execute(refreshTask);
    }

    /**
     * Runs on cursor moves. While a pass runs or a completion popup is up, it only records state.
     * Otherwise it shows the messages of every span containing the cursor, or, with none and hover
     * allowed, sends a hover request to JdtManager.
     */
    @Override
    public synchronized void onInputSelectionChanged(int selStart, int selEnd, boolean isSelection) {
        allowOverlay = canUpdate;
        cursorPos = selStart;
        if (!isReady || (editorView.core.completionEngine != null &&
                editorView.core.completionEngine.isOverlayShown()))
            return;
        CharSequence[] info = new CharSequence[]{};
        // With a plain popup showing, a text selection closes it and resets selectionRange to {0,
        // 0}, and a cursor still inside the current span keeps the popup.
        if (editorView.overlayInfo.hasBubblePath() && !editorView.overlayInfo.isFormatted()) {
            if (selStart != selEnd) {
                selectionRange = new int[2];
                editorView.overlayInfo.clear();
                return;
            }
            if (selectionRange != null && selStart >= selectionRange[0] && selStart <= selectionRange[1]) {
                return;
            }
        } else {
            if (selStart != selEnd) return;
        }
        editorView.overlayInfo.clear();
        int verticalOffset = 0;
        boolean isInMarkupIndex = false;
        // m counts every entry, blanked ones included, so it stays aligned with messages. Both
        // bounds are inclusive, and overlapping spans each contribute their message.
        if (errorSpans != null) {
            int m = 0;
            for (int[] span : errorSpans) {
                if (span != null && span.length > 0 && selStart >= span[0] && selStart <= span[1]) {
                    verticalOffset = span[3];
                    info = Arrays.copyOf(info, info.length + 1);
                    info[info.length - 1] = messages[m];
                    // The first matching span always sets selectionRange.
                    if (!isInMarkupIndex ||
                            selectionRange[0] <= span[0] || selectionRange[1] >= span[1]) {
                        selectionRange = new int[]{span[0], span[1]};
                    }
                    isInMarkupIndex = true;
                }
                m += 1;
            }
        }

        Layout layout = editorView.core.getLayout();
        int cursorX = 0;
        if (layout != null) cursorX = getCursorX(layout);

        // The popup sits at the cursor's x, below the last matching span's line, and lower by the
        // arrow height.
        if (info.length > 0) {
            editorView.overlayInfo.show(info,
                    cursorX,
                    verticalOffset + 0 + editorView.overlayInfo.arrowHeight, false);
        } else if (allowOverlay && layout != null && selStart != 0) {
            if (JdtManager.getInstance().isRunning()) {
                int line = layout.getLineForOffset(selStart);
                requestIds.put(nextRequestId, selStart);
                // Sends the zero-based line and the column; e.g. cursor 127 on a line starting at
                // 120 gives column 7.
                JdtManager.getInstance().notifyCounts(
                        fileName,
                        line,
                        selStart - layout.getLineStart(line), nextRequestId++);
                popupX = getCursorX(layout);
                popupY = layout.getLineBaseline(line)
                        + layout.getLineAscent(line)
                        + editorView.core.getLineHeight()
                        + basePadding
                        + editorView.overlayInfo.arrowHeight;
            }
        }
        editorView.overlayInfo.postInvalidate();
    }

    /**
     * Reports a deletion with the text as it was before the change; beforeTextChanged passes its
     * own fourth and third arguments as before and count.
     */
    private void recordDelete(String content, int start, int before, int count, int lineIndex, int offset) {
        TextDocumentHelper.applyChange(
                fileName,
                content,
                start,
                before,
                count,
                lineIndex,
                offset,
                TextDocumentHelper.ChangeType.DELETE);
    }

    /**
     * before 0 means nothing was removed, so the change is an INSERT, e.g. typing one character;
     * replacing 3 selected characters gives a REPLACE.
     */
    private void recordReplace(String content, int start, int before, int count, int lineIndex, int offset) {
        TextDocumentHelper.applyChange(
                fileName,
                content,
                start,
                before,
                count,
                lineIndex,
                offset,
                before == 0 ?
                        TextDocumentHelper.ChangeType.INSERT : TextDocumentHelper.ChangeType.REPLACE);
    }

    /**
     * Accepts only hover replies whose id maps to the current cursor offset and whose text is
     * non-null. Accepting one clears all ids, so replies to older requests are dropped.
     */
    @Override
    public synchronized void onResult(ResponseMethod method, ResultResponseKind kind) {
        if (method instanceof HoverResponse) {
            Integer val = requestIds.get(((HoverResponse) method).id);
            if (val == null || cursorPos != val) return;
            String maybeResult = ((HoverResponse) method).getText();
            if (maybeResult == null) return;
            requestIds.clear();
            Layout layout = editorView.core.getLayout();
            if (layout != null) {
                uiHandler.removeCallbacks(pendingCallback);
                uiHandler.post(pendingCallback = () -> showHoverInfo(method, maybeResult));
            }
        }
    }

    /**
     * Line and column are taken from the layout now, before the task runs on EXECUTOR, so they
     * match this change.
     */
    @Override
    public synchronized void onTextChanged(CharSequence s, int start, int before, int lengthAdded) {
        String content = s.toString();
        Layout layout = editorView.core.getLayout();
        if (layout != null) {
            int lineIndex = layout.getLineForOffset(start);
            int lineOffset = start - layout.getLineStart(lineIndex);
            EXECUTOR.submit(()
                    -> recordReplace(
                    content,
                    start,
                    before,
                    lengthAdded,
                    lineIndex,
                    lineOffset));
        }
        // Hover is paused and its reset restarted on every keystroke, so it resumes 1000 ms after
        // the last one; e.g. keys at 0 and 400 ms let it resume at 1400 ms.
        allowOverlay = false;
        canUpdate = false;
        uiHandler.removeCallbacks(resetTask);
        uiHandler.postDelayed(resetTask, 1000);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int lengthDeleted) {
        super.beforeTextChanged(s, start, count, lengthDeleted);
        s.toString();
        String contentAfter = s.toString();
        Layout layout = editorView.core.getLayout();
        if (layout != null) {
            int line = layout.getLineForOffset(start);
            int offset = start - layout.getLineStart(line);
            EXECUTOR.submit(() -> recordDelete(contentAfter, start, lengthDeleted, count, line, offset));
        }
    }

    /**
     * Uses cursorPos, not an offset from the caller, and adds the gutter padding.
     */
    public final int getCursorX(Layout layout) {
        return (int) layout.getPrimaryHorizontal(cursorPos) + gutterWidth;
    }

    /**
     * Returns the selecting flag, not whether text is selected.
     */
    public boolean hasSelection() {
        return selectionActive;
    }

    /**
     * While a pass runs, it stores itself once in pendingRedraw and returns. Otherwise the
     * selecting overlay snapshots its text and a quiet build starts.
     */
    public void refreshOverlay() {
        try {
            if (!isReady) {
                if (pendingRedraw == null) {
                    pendingRedraw = this::refreshOverlay;
                }
                return;
            }
            long start = System.nanoTime();
            if (selectionActive) {
                lastSnapshot = new String[]{fileName, editorView.core.getText().toString()};
            }
            ProjectBuilder.startQuietBuild(false);
            long end = System.nanoTime();
            // Logs the elapsed time in milliseconds.
            DebugLog.logInfo("CC", "V\t" + ((end - start) / 1000000L));
        } catch (Exception e) {
            isReady = true;
        }
    }

    /**
     * Unregisters the build and JDT listeners; EditorSessions calls this when it replaces or
     * closes an overlay.
     */
    public void release() {
        ProjectBuilder.removeListenerAsync(builderListener);
        JdtManager.getInstance().removeListenerAsync(this);
    }
}
