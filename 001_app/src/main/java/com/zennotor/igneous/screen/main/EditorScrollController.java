package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import app.io.DebugLog;
import app.io.SafeRunner;
import app.io.TextUtils2;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logging.Logger;

import core.ListenerRegistry;
import settings.Prefs;

import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

/**
 * Abstract: a subclass supplies getInstanceId; onScrolled, the CustomScrollView.ScrollListener
 * callback, schedules window updates as the scroll view moves.
 */
public abstract class EditorScrollController extends EditText implements
        CustomScrollView.ScrollListener {
    /**
     * Appended to the bundle keys in onSaveInstanceState and onRestoreInstanceState so that
     * several editors can store their state side by side in one Bundle.
     */
    public abstract int getInstanceId();

    /**
     * Set by onMeasure and onSelectionChanged and cleared once cursorPath or the selection paths
     * are rebuilt, so getUpdatedHighlightPath and getFocusedRect reuse the previous path until
     * layout or selection changes.
     */
    public boolean needsPathRebuild = true;
    /**
     * Found by findScrollView by walking up the parents; null until then, which makes replaceText
     * hold text back and scheduleInit, updateLayoutRange and onScrolled return early.
     */
    public CustomScrollView scrollView;
    /**
     * Last seen measured height of scrollView; 0 means not measured yet, in which case initLayout
     * stops early and replaceText stores its text in pendingSequence.
     */
    public int viewHeight;
    /**
     * True when the last replaceText call could not apply its text; checkHeightChanged then calls
     * recoverNow, whose initLayout applies pendingSequence through applyPendingText.
     */
    public boolean pendingText;
    public CharSequence pendingSequence;
    public static final String LOG_TAG = EditorScrollController.class.getSimpleName();
    /**
     * Static, so shared by all instances; getFocusedRect locks on it while filling it from
     * cursorPath.
     */
    public static final RectF scratchRect = new RectF();

    public Path cursorPath;
    /**
     * Inclusive pair of line indexes [first, last] that onDraw paints; updateLayoutRange,
     * makeLayout and trimVisibleRange move it, and a first index of -1 makes onDraw paint nothing.
     */
    public int[] visibleRange;
    /**
     * lineChars[i] becomes null once line i leaves the window and keepLineCache is false;
     * updateLine re-reads it from the text by lineEnds. Example: "ab\ncd" gives {'a','b'} and
     * {'\0','c','d'}, so the lengths add up to text offsets.
     */
    public char[][] lineChars;
    /**
     * lineEnds[i] is the text offset of the newline that ends line i, or the text length for the
     * last line; for "ab\ncd" it is {2, 5}. Offsets inside line i's layout are counted from
     * lineEnds[i - 1].
     */
    public int[] lineEnds;

    public boolean fullRelayout;

    public int initialHeight;

    /**
     * Parallel to lineChars; an entry is null while its line is outside the laid-out window.
     */
    public StaticLayout[] lineLayouts;
    /**
     * maxLineWidth is the widest measured line plus tabWidth per tab, reset to 0 by makeLayout's
     * multi-line modes and otherwise only grown; totalHeight is the content height used by
     * onMeasure; currentLine is the line at the viewport bottom, (viewHeight + scrollY -
     * edgePaddingPx) / lineHeight. Example: (1000 + 2000 - 16) / 40 gives 74.
     */
    public int availableWidth, maxLineWidth, tabWidth, totalHeight,
            currentLine;

    /**
     * currentLine minus visibleLineCount, floored at 0; with currentLine 74 and 25 visible lines
     * it is 49. updateLayoutRange compares it with the new top to decide whether the window moved
     * far enough to relay lines.
     */
    public int scrollTopLine;

    /**
     * While a range selection exists, updateLayoutRange clears no layouts, so the selection paths
     * can reach lines outside the window.
     */
    public boolean hasRangeSelection;

    /**
     * Notified after makeLayout calls with the offset where the line starts, the line index and
     * the makeLayout mode.
     */
    public OnLineChangedListener textChangeListener;
    public PreLayoutListener preLayoutListener;
    /**
     * Set when the buffers are found out of step with the text; afterChange and checkHeightChanged
     * then run recoverRunnable, and onChange skips incremental work while it is set.
     */
    public boolean needsRecovery;

    /**
     * One Path per line of a selection that spans several lines, index 0 belonging to line
     * selectionLayoutStart; null when the selection fits one line and cursorPath is used instead.
     */
    public Path[] selectionPaths;

    /**
     * When false, SafeInputConnection turns every surrounding-text delete from the keyboard into a
     * single-character delete before the cursor.
     */
    public boolean allowDeleteSurrounding;

    /**
     * When true, makeLines reads the whole text instead of stopping after a screenful and
     * updateLayoutRange keeps lineChars of the lines whose layouts it clears.
     */
    public boolean keepLineCache;

    /**
     * Scroll distances in pixels, chosen in onScrolled by document size (under 50 lines, under
     * 500, under 1000, larger); a scroll step beyond the chosen value cancels any pending update
     * before a new one is posted.
     */
    public static final int[] scrollDistanceThresholds = new int[]{100, 90, 75,
            50};
    /**
     * Delays in milliseconds before updateRunnable runs: the row is chosen by line count (under
     * 50, 250, 500, 1000, or more) and the column by scroll distance in 50-pixel steps. Example:
     * 600 lines scrolled 120 px gives row 3, column 2, so 75 ms.
     */
    public static final int[][] scrollDelays = new int[][]{
            new int[]{1, 1, 1, 1, 1, 1},
            new int[]{1, 5, 7, 10, 12, 15},
            new int[]{5, 10, 15, 25, 35, 50},
            new int[]{25, 50, 75, 100, 200, 300},
            new int[]{25, 50, 75, 100, 300, 450}};
    public int prevScrollX;
    /**
     * 8 dp rounded to whole pixels; e.g. density 2 gives 16. It is subtracted from the viewport
     * bottom when computing currentLine and added on both sides of the measured width.
     */
    public int edgePaddingPx = (int) (8
            * getResources().getDisplayMetrics().density + 0.5f);

    public int prevScrollY;

    /**
     * Milliseconds onMeasure waits before running measureSuper; onGlobalLayout sets it to 0 and
     * resetDelayRunnable puts back 1000 once 500 ms pass without another layout.
     */
    public int updateDelay = 1000;
    /**
     * Kept from the latest onMeasure so measureSuper, which may run later from delayHandler,
     * measures with current specs.
     */
    public int heightMeasureSpec;
    public int widthMeasureSpec;
    /**
     * Unrounded counterpart of edgePaddingPx, used in one of onMeasure's height comparisons.
     */
    public final float edgePadding = 8f * getResources().getDisplayMetrics().density
            + 0.5f;

    /**
     * Thread count read from preferences, defaulting to the number of available processors.
     */
    public int workerCount = Prefs.getDefault().getInt(BaseActivity.appContext.getString(R.string.pref_cpu), Runtime.getRuntime().availableProcessors());

    /**
     * Picks a text color, installs the TextWatcher that feeds edits into the line buffers, finds
     * the scroll view after attachment, listens for global layouts, and starts with empty buffers
     * so onDraw and the update paths see arrays of length zero rather than null.
     */
    public EditorScrollController(final Context context,
                                  final AttributeSet attrs) {
        super(context, attrs);
        new ThreadPoolExecutor(workerCount, workerCount, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets the single worker thread of layoutExecutor end after one idle second; a new one
        // starts on the next queued task.
        layoutExecutor.allowCoreThreadTimeOut(true);

        // Minimum layout width for every line; e.g. a 1080 px wide screen with 16 px padding gives
        // 1064.
        availableWidth = getResources().getDisplayMetrics().widthPixels - edgePaddingPx;
        // The view's own paint, so size and typeface changes made through TextView reach the
        // StaticLayouts built here.
        textPaint = getPaint();

        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textColor});
        // With no textColor attribute the default WHITE is returned, so unset and explicitly white
        // colors both fall back to the theme's primary attribute.
        if (a.getColor(0, Color.WHITE) == Color.WHITE) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.primary, typedValue,
                    true);
            setTextColor(typedValue.data);
            textPaint.setColor(typedValue.data);
        }

        // A TypedArray must be recycled once it has been read.
        a.recycle();

        this.setId(R.id.core);
        // Each callback copies the text to a String on the calling thread before queuing, so the
        // worker reads a snapshot that later edits cannot change under it.
        addTextChangedListener(new TextWatcher() {
            // Whether the range about to be replaced held a newline; written by beforeChange and
            // read by the following onChange, which stay paired because the single worker thread
            // runs them in queue order.
            boolean hasNewline;
            boolean skipNextChange = false;

            // Runs a pending recovery after an edit not made by this class.
            private void afterChange() {
                try {
                    synchronized (EditorScrollController.this) {
                        if (skipNextChange) {
                            skipNextChange = false;
                            return;
                        }
                        if (!isSelfChanging() && needsRecovery) {
                            recoverRunnable.run();
                        }
                    }
                } catch (Throwable e) {
                    SafeRunner.reportError(e);
                }
            }

            // Called with the before-count as count, so it inspects the characters about to be
            // removed. Example: deleting the "\n" at 2 in "ab\ncd" gives start 2, count 1 and
            // hasNewline true.
            private void beforeChange(final String s, final int start,
                                      final int count) {
                try {
                    synchronized (EditorScrollController.this) {
                        hasNewline = s.subSequence(start, count + start)
                                .toString().contains("\n");
                    }
                } catch (Throwable e) {
                    SafeRunner.reportError(e);
                }
            }

            // Patches the line buffers for one edit where count new characters replace before old
            // ones at start, picking the narrowest rebuild that keeps lineChars, lineEnds and
            // lineLayouts consistent with s.
            private void onChange(final int start, final int before,
                                  final int count, final String s) {
                try {
                    synchronized (EditorScrollController.this) {
                        if (skipNextChange) return;
                        // Changes made by this class (replaceText, appendChars, onPreDraw) set
                        // selfChangingFlag and are not reprocessed here. While needsRecovery is
                        // set, the buffers will be rebuilt from scratch anyway.
                        if (isSelfChanging() || needsRecovery) {
                            DebugLog.logInfo(
                                    LOG_TAG,
                                    "onTextChanged: "
                                            + (isSelfChanging() ? "isSelfTextChanged"
                                            : "crash"));
                            return;
                        }
                        try {
                            DebugLog.logInfo(LOG_TAG, "onTextChanged Start: "
                                    + start
                                    + "\t"
                                    + before
                                    + "\t"
                                    + count
                                    + "\t"
                                    + hasNewline);
                            // Keeps onDraw idle while the buffers are patched; makeLayout and
                            // removeLine clear it again.
                            updatingText = true;
                            // Pure insertions notify the pre-layout listener before the rebuild,
                            // deletions and replacements after it.
                            if (preLayoutListener != null && before == 0) {
                                preLayoutListener.onLinePreLayout(start);
                            }
                            // Whether the inserted text itself holds a newline; hasNewline covers
                            // the removed text.
                            final boolean insertedNewline = TextUtils2.countChar(s.subSequence(start, start + count).toString(),
                                    '\n') > 0;

                            // A multi-character paste containing a newline, or a deletion of more
                            // than one character or a replacement that removed a newline, changes the line count in
                            // ways the single-line paths below cannot follow. So every line from
                            // the changed one onward is rebuilt.
                            if (((count > 1 && insertedNewline))
                                    || ((before > 1 || count > 0) && hasNewline)) {

                                int line = 0;
                                for (final int i : lineEnds) {
                                    if (start > i) {
                                        line++;
                                    } else {
                                        break;
                                    }
                                }

                                // Starting at the first visible line when that is earlier keeps
                                // the visible lines rebuilt; makeLines mode 0 keeps the lines
                                // before this one and rereads the text from there, and makeLayout
                                // mode 0 lays out a window starting at it.
                                line = Math.min(line, visibleRange[0]);
                                makeLines(s, line, 0);
                                makeLayout(s, line, 0);
                                updateFrom(s, 2);
                                if (preLayoutListener != null && before > 0) {
                                    preLayoutListener.onLinePreLayout(start);
                                }
                            } else {
                                // Here the line is found from the end of the removed range, start
                                // + before, so a deletion is placed on the line where it ended.
                                int line = 0;
                                for (final int i : lineEnds) {
                                    if (start + before > i) {
                                        line++;
                                    } else {
                                        break;
                                    }
                                }
                                // Offsets past the last known line end fall on the last line.
                                line = Math.min(line, lineEnds.length - 1);
                                if (line != 0 && start == lineEnds[line - 1] && count == 0) {
                                    // a line break was deleted: merge the line into the previous one
                                    final boolean hasContent = lineChars[line].length > 1;
                                    DebugLog.logInfo(LOG_TAG, "remove "
                                            + start + "\t" + line
                                            + "\t"
                                            + hasContent);
                                    removeLine(line);
                                    // A length above 1 means the merged line had text after its
                                    // '\0' slot, so the previous line is reread with it; mode 4
                                    // also rescans lineEnds from there.
                                    if (hasContent) {
                                        makeLines(s, line - 1, 4);
                                        makeLayout(s, line - 1, 4);
                                    }
                                    updateFrom(s, 3);
                                    if (preLayoutListener != null && before > 0) {
                                        preLayoutListener.onLinePreLayout(start);
                                    }
                                } else if (count > 0 && s.charAt(start) == '\n') {
                                    if (start != lineEnds[line]) {
                                        makeLines(s, line, 4);
                                        makeLayout(s, line, 4);
                                    }
                                    makeLines(s, line, 2);
                                    makeLayout(s, line, 2);
                                    updateFrom(s, 4);
                                    if (preLayoutListener != null && before > 0) {
                                        preLayoutListener.onLinePreLayout(start);
                                    }
                                } else {
                                    // An edit inside one line: mode 4 rereads that line's
                                    // characters, rescans lineEnds from it and replaces its
                                    // layout, adjusting totalHeight by the height difference.
                                    makeLines(s, line, 4);
                                    makeLayout(s, line, 4);
                                    updateFrom(s, 5);
                                }
                            }
                        } catch (Exception e) {
                            // A failure while patching leaves the buffers untrusted, so the whole
                            // state is rebuilt through recoverRunnable.
                            SafeRunner.reportError(e);
                            recoverRunnable.run();
                        } finally {
                            DebugLog.logInfo(LOG_TAG, "onTextChanged End");
                        }
                    }
                } catch (Throwable e) {
                    SafeRunner.reportError(e);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                executeOrRun(new Runnable() {
                    @Override
                    public void run() {
                        afterChange();
                    }
                });

            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start, final int before, final int count) {
                final String c = s.toString();
                executeOrRun(new Runnable() {
                    @Override
                    public void run() {
                        beforeChange(c, start, before);
                    }
                });
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                final String c = s.toString();
                // Read on the main thread at callback time, because replaceText and appendChars
                // clear selfChangingFlag before the queued runnable gets to run.
                final boolean selfChange = isSelfChanging();
                executeOrRun(new Runnable() {
                    @Override
                    public void run() {
                        if (selfChange) return;
                        onChange(start, before, count, c);
                    }
                });

            }
        });

        // Posted so the view is attached and its parents exist before findScrollView walks up
        // them.
        post(new Runnable() {
            @Override
            public void run() {
                findScrollView();
            }

        });

        // Debounces layout passes: a height check runs 1500 ms after the last pass, measurement
        // becomes immediate during a burst of passes, and a change in the scroll view's height
        // forces a window update 500 ms later.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    int lastHeight;
                    // The pending delayed check; removed on every layout pass so only the last
                    // pass in a burst schedules checkHeightChanged.
                    Runnable pr;

                    // Runs on layoutExecutor after layouts settle. A changed scroll-view height
                    // recomputes the window; otherwise it applies text held back by replaceText or
                    // runs a pending recovery.
                    private void checkHeightChanged() {
                        synchronized (EditorScrollController.this) {
                            // lineHeight must already be set by initLayout because it divides
                            // below; a height of 0 means the scroll view is not measured yet.
                            if (scrollView != null
                                    && scrollView.getMeasuredHeight() > 0
                                    && lineHeight > 0
                                    && viewHeight != scrollView
                                    .getMeasuredHeight()) {

                                DebugLog.logInfo(LOG_TAG,
                                        "onGlobalLayout: " + viewHeight
                                                + "\t"
                                                + scrollView.getMeasuredHeight());
                                viewHeight = scrollView.getMeasuredHeight();
                                updateVisibleLines();
                                currentLine = (viewHeight + scrollView.getClampedScrollY() - edgePaddingPx)
                                        / lineHeight;
                                scrollTopLine = Math.max(currentLine
                                        - visibleLineCount, 0);
                                updatingText = true;
                                updateFrom((getText()), 6);
                                updatingText = false;
                            } else {
                                // With an unchanged height, text held back by replaceText is
                                // applied first; otherwise a pending recovery runs.
                                if (pendingText) {
                                    recoverNow();
                                } else if (needsRecovery) {
                                    recoverRunnable.run();
                                }
                            }
                        }
                    }

                    private void scheduleHeightCheck() {
                        executeOrRun(new Runnable() {
                            @Override
                            public void run() {
                                checkHeightChanged();
                            }
                        });
                    }

                    @Override
                    public void onGlobalLayout() {
                        removeCallbacks(pr);
                        DebugLog.logInfo(LOG_TAG, "onGlobalLayout");
                        postDelayed(pr = new Runnable() {
                            @Override
                            public void run() {
                                scheduleHeightCheck();
                            }
                        }, 1500);
                        updateDelay = 0;
                        delayHandler.removeCallbacks(resetDelayRunnable);
                        delayHandler.postDelayed(resetDelayRunnable, 500);
                        // Only a real height change forces an update, which repositions the whole
                        // window even when the scroll position did not move far enough for
                        // updateLayoutRange's own test.
                        if (scrollView != null
                                && scrollView.getMeasuredHeight() != lastHeight) {
                            DebugLog.logInfo(LOG_TAG,
                                    "onGlobalLayout update");
                            mainHandler.removeCallbacks(forceUpdateRunnable);
                            mainHandler
                                    .postDelayed(forceUpdateRunnable, 500);
                        }
                        if (scrollView != null) {
                            lastHeight = scrollView.getMeasuredHeight();
                        }
                    }

                });
        // Shared by the caret and selection highlight; getUpdatedHighlightPath sets its color and
        // style before each use.
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorBlinkColor = Color.parseColor("#080808");
        cursorDrawableRes = R.drawable.color_cursor;
        // Empty arrays rather than null let onDraw's length check and the update loops run before
        // any text is loaded.
        if (visibleRange == null) {
            visibleRange = new int[2];
        }
        lineEnds = new int[0];
        lineChars = new char[0][0];
        lineLayouts = new StaticLayout[0];
    }

    /**
     * One worker thread, so queued edits, window updates and rebuilds run one at a time in the
     * order they were queued.
     */
    public final ThreadPoolExecutor layoutExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    public boolean updatingText;

    /**
     * Both handlers use the looper of the thread that constructs the view; mainHandler carries
     * scroll and height-driven updates, delayHandler the deferred measurement and the delay reset.
     */
    public final Handler mainHandler = new Handler();
    public final Handler delayHandler = new Handler();

    public final Runnable measureRunnable = new Runnable() {
        @Override
        public void run() {
            measureSuper();
        }
    };

    public final Runnable resetDelayRunnable = EditorScrollController.this::resetDelay;
    public final Runnable updateRunnable = EditorScrollController.this::requestUpdate;
    public final Runnable forceUpdateRunnable = EditorScrollController.this::requestForcedUpdate;

    /**
     * Runs TextView's own measurement with the specs saved by the latest onMeasure.
     */
    private void measureSuper() {
        DebugLog.logInfo(LOG_TAG, "onMeasure " + (getLayout() == null ? "" : (getLayout().getHeight() + " " + (getMeasuredHeight() - heightAfterEdge))));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void resetDelay() {
        updateDelay = 1000;
    }

    public final Runnable recoverRunnable = EditorScrollController.this::scheduleRecover;
    public final Runnable initRunnable = EditorScrollController.this::initLayout;

    /**
     * A null sequence makes updateWithSequence read getText().
     */
    private void requestUpdate() {
        updateFrom(null, 1);
    }

    private void requestForcedUpdate() {
        updateWithSequence(null, true);
    }

    /**
     * The view must sit inside a CustomScrollView somewhere above it; the loop climbs parents
     * until it meets a ScrollView and casts it.
     */
    private void findScrollView() {

        synchronized (EditorScrollController.this) {
            ViewParent p = getParent();
            if (!(p instanceof ScrollView)) {
                do {
                    p = p.getParent();
                } while (!(p instanceof ScrollView));
            }
            scrollView = (CustomScrollView) p;

            scheduleInit();
        }
    }

    /**
     * Clears the buffers, reinitialises the window metrics, reloads the current text through
     * replaceText and tells the user with a snackbar; needsRecovery is also cleared here for the
     * case where replaceText had to defer the text.
     */
    private void resetAndRecover() {
        synchronized (EditorScrollController.this) {
            resetBuffers();
            scheduleInit();
            replaceText(getText());
            SnackbarHelper.postSnackbar(getResources().getString(R.string.message_other_editor_recover), Snackbar.LENGTH_LONG);
            needsRecovery = false;
        }
    }

    /**
     * Hides drawing through updatingText, records an exception carrying the text length with the
     * logger, and runs resetAndRecover on the main thread 250 ms later.
     */
    private void scheduleRecover() {
        synchronized (EditorScrollController.this) {

            DebugLog.logInfo(LOG_TAG, "recover");
            updatingText = true;
            Logger.getInstance().recordException(
                    new Exception("Length: " + length()));
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetAndRecover();
                }
            }, 250);
        }
    }

    /**
     * requestLayout first so the view is measured with the current metrics; then text stored by an
     * earlier replaceText is loaded.
     */
    private void applyPendingText() {
        requestLayout();
        if (pendingText) {
            replaceText(pendingSequence);
        }
    }

    /**
     * Reads the scroll view's height and derives what depends on it: lineHeight, visibleLineCount,
     * heightAfterEdge as 20% of the screen height, sideMargin as 25% of its width, and the
     * starting currentLine and scrollTopLine.
     */
    private void initLayout() {
        synchronized (EditorScrollController.this) {
            this.viewHeight = this.initialHeight = this.scrollView.getMeasuredHeight();
            DebugLog.logInfo(LOG_TAG, "init\t" + initialHeight);
            // An unmeasured scroll view ends the attempt; scheduleInit posts another one.
            if (this.viewHeight == 0) {
                return;
            }

            lineHeight = getLineHeight();

            updateVisibleLines();

            // Example: a 2340 by 1080 screen gives heightAfterEdge 468 and sideMargin 270.
            heightAfterEdge = (int) (getResources().getDisplayMetrics().heightPixels * 0.2);
            sideMargin = (int) (getResources().getDisplayMetrics().widthPixels * 0.25);
            // When text was loaded earlier, its height is recomputed for the new lineHeight and
            // the window end is capped at the number of lines.
            if (totalHeight > 0 && lineChars != null) {
                totalHeight = lineChars.length * lineHeight;
                if (visibleLineCount > visibleRange[1] - visibleRange[0]) {
                    DebugLog.logInfo("P1", "TT1\t" + visibleRange[1] + "\t" + Math.min(currentLine + 10, lineChars.length - 1));
                    visibleRange[1] = Math.min(lineChars.length, visibleRange[1]);

                }

            }
            currentLine = (this.viewHeight + this.scrollView.getClampedScrollY() - edgePaddingPx) / lineHeight;
            scrollTopLine = Math.max(this.currentLine - this.visibleLineCount, 0);
            // Text given to replaceText before the view was measured is applied here, on the main
            // thread.
            runOnMain(EditorScrollController.this::applyPendingText);
        }
    }

    /**
     * Lets TextView's own Layout grow to Integer.MAX_VALUE width.
     */
    private void expandLayoutWidth() {
        synchronized (EditorScrollController.this) {
            if (getLayout() != null) {
                getLayout().increaseWidthTo(Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Full rebuild of all buffers from getText(). visibleLineCount is raised for the duration so
     * makeLinesFull reads every line instead of stopping after a screenful, and restored
     * afterwards.
     */
    private void remakeLines() {
        synchronized (EditorScrollController.this) {
            visibleRange[0] = 0;
            visibleRange[1] = getLineCount();
            int tm = visibleLineCount;
            visibleLineCount = 10000000;
            Editable editable = getText();
            makeLinesFull(editable);
            makeLayoutFull(editable);
            // fullRelayout makes the clearing passes of the next updateLayoutRange walk through
            // null layouts too instead of stopping at the first one.
            fullRelayout = true;
            visibleLineCount = tm;
        }
    }

    private void setTextDeferred(CharSequence text) {
        replaceText(text);
    }

    private void onLayoutDone() {
        DebugLog.logInfo("DDDD", "E2");
        if (getLayout() != null) {
            getLayout().getHeight();
        }
        if (!needsRecover) {
            getMeasuredHeight();
        } else {
            needsRecover = false;
        }
    }

    /**
     * Wraps the keyboard connection. Example: with allowDeleteSurrounding false,
     * deleteSurroundingText(3, 2) becomes deleteSurroundingText(1, 0).
     */
    public class SafeInputConnection extends InputConnectionWrapper {

        public SafeInputConnection(final InputConnection target,
                                   final boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(final int beforeLength,
                                             final int afterLength) {
            synchronized (EditorScrollController.this) {
                return allowDeleteSurrounding ? super
                        .deleteSurroundingText(beforeLength, afterLength)
                        : super.deleteSurroundingText(1, 0);
            }
        }
    }

    private void updateInternal(CharSequence s, boolean forced) {
        updateSync(s, forced);
    }

    /**
     * Empty buffers and a [0, 0] window; callers rebuild them with makeLinesFull and
     * makeLayoutFull.
     */
    private synchronized void resetBuffers() {
        this.lineChars = new char[0][0];
        this.lineEnds = new int[0];
        this.lineLayouts = new StaticLayout[0];
        this.visibleRange = new int[2];
    }

    public final Paint highlightPaint;

    /**
     * Returns the path to paint on the caret's line: the caret outline while the blink is in its
     * on phase, a selection path, or null when the view is neither focused nor pressed or the
     * caret is off. Global offsets become offsets in the line's own layout by subtracting the
     * previous line's end.
     */
    private synchronized Path getUpdatedHighlightPath() {
        Paint highlightPaint = this.highlightPaint;

        Path selectPath = null;

        int editorStart = getSelectionStart();
        int editorEnd = getSelectionEnd();
        int line = findLineForOffset(editorStart);
        int lineOffset = (line == 0 ? 0 : lineEnds[line - 1]);
        int start = editorStart - lineOffset;
        int end = editorEnd - lineOffset;

        StaticLayout staticLayout = lineLayouts[line];
        if (isFocused() || isPressed()) {
            if (editorStart >= 0) {
                if (editorStart == editorEnd) {
                    if (getEditableText() != null) {
                        // The caret shows for the first 500 ms of every 1000 ms counted from
                        // cursorBlinkStart.
                        boolean showCursor = (SystemClock.uptimeMillis() - cursorBlinkStart)
                                % (2 * 500) < 500;
                        if (showCursor) {

                            if (needsPathRebuild) {
                                if (cursorPath == null) {
                                    cursorPath = new Path();
                                }

                                cursorPath.reset();
                                DebugLog.logInfo("TTTT", start + "\t"
                                        + (lineEnds[line]) + "\t"
                                        + staticLayout.getText());

                                // An offset past the line's layout text means the buffers no
                                // longer match the text, so recovery is flagged and an empty path
                                // returned.
                                if (start > 0 && start > staticLayout.getText().length()) {
                                    needsRecovery = true;
                                    return new Path();
                                }
                                // An empty first line (end 0) passes "" as the editing buffer.
                                staticLayout.getCursorPath(start,
                                        cursorPath,
                                        lineEnds[line] == 0 ? "" : staticLayout
                                                .getText());
                                updateCursorPosition();
                                needsPathRebuild = false;
                            }

                            selectPath = cursorPath;
                            highlightPaint.setColor(cursorBlinkColor);
                            highlightPaint.setStyle(Paint.Style.STROKE);
                        }
                    }
                } else {
                    // A selection ending within this line takes one path from this layout; a
                    // longer one is split into selectionPaths by computeSelectionPaths, leaving
                    // cursorPath empty.
                    if (needsPathRebuild) {
                        if (cursorPath == null) {
                            cursorPath = new Path();
                        }
                        cursorPath.reset();
                        if (editorEnd <= lineEnds[line]) {
                            staticLayout.getSelectionPath(start, end,
                                    cursorPath);
                        } else {
                            computeSelectionPaths(line, editorStart, editorEnd);
                        }
                        needsPathRebuild = false;
                    }
                    selectPath = cursorPath;
                    // Paint this selection with the view's selection
                    // highlight color.
                    highlightPaint.setColor(selectionColor);
                    highlightPaint.setStyle(Paint.Style.FILL);
                }
            }
        }
        return selectPath;
    }


    private void notifyTextChanged(int line, int mode) {
        OnLineChangedListener listener = this.textChangeListener;
        if (listener != null) {
            listener.onLineChanged(line == 0 ? 0 : lineEnds[line - 1], line, mode);
        }
    }


    /**
     * Reused to receive the cursor drawable's padding, filled by computeCursorX and read by
     * drawCursor.
     */
    public Rect paddingRect;

    public int cursorDrawableRes;

    /**
     * Slot 0 holds the main caret drawable and slot 1 the second one used when cursorCount is 2;
     * both are loaded on first use by drawCursor.
     */
    public final Drawable[] cursorDrawables = new Drawable[2];
    public int cursorCount;

    /**
     * Places the caret drawables at the selection start. With a range selection the row is split
     * in two halves, the top using the primary and the bottom the secondary horizontal position.
     */
    public synchronized void updateCursorPosition() {
        int s = getSelectionStart();
        int line = findLineForOffset(s);
        int lineOffset = (line == 0 ? 0 : lineEnds[line - 1]);

        int start = s - lineOffset;

        StaticLayout staticLayout = lineLayouts[line];
        int lineNumber = staticLayout.getLineForOffset(start);
        int lineTop = staticLayout.getLineTop(lineNumber);
        int lineBottom = staticLayout.getLineTop(lineNumber + 1);
        cursorCount = getSelectionStart() == getSelectionEnd() ? 1 : 2;
        // + binds tighter than >>, so this is the midpoint: a row from 40 to 80 splits at 60.
        int middle = cursorCount == 2 ? lineBottom + lineTop >> 1 : lineBottom;
        drawCursor(0, lineTop, middle,
                staticLayout.getPrimaryHorizontal(start));
        if (cursorCount == 2) {
            drawCursor(1, middle, lineBottom,
                    staticLayout.getSecondaryHorizontal(start));
        }
    }


    /**
     * Appends one line read from the text just past the last known line end. With no line end
     * known it resets to a single empty line; otherwise a '\0' line is added when justAppended.
     * makeLayout mode 5 then lays it out and sets its lineEnds entry.
     */
    public final synchronized void addCompleteLine(int line, boolean justAppended) {

        final int pl = this.lineEnds.length == 0 ? 0 : lineEnds[lineEnds.length - 1];
        CharSequence s = getText();
        DebugLog.logInfo(LOG_TAG, "addCompleteLine " + pl + "\t" + length() + "\t" + line + "\t" + justAppended);
        if (pl > 0) {

            if (justAppended) addLine();
        } else {
            lineChars = Arrays.copyOf(lineChars, 1);
            lineChars[0] = new char[0];

        }

        if (pl < s.length()) {
            DebugLog.logInfo(LOG_TAG, "addCompleteLine " + pl + "\t" + length());
            // Skips the newline at the last known end, except while only the first line exists; an
            // index equal to the text length steps back one so charAt stays in range.
            int index = pl + (lineChars.length == 1 ? 0 : 1);
            if (index == length()) index--;
            char next = (s.charAt(index));
            while (index < s.length() && next != '\n') {
                appendCharToLine(next, -1);
                index++;

                if (index >= s.length()) break;
                next = s.charAt(index);
            }
        }
        makeLayout(null, line, 5);


    }


    /**
     * Any throwable from the window update flags needsRecovery instead of propagating, so the next
     * afterChange or layout check rebuilds everything.
     */
    public void updateSync(CharSequence s, boolean forced) {
        synchronized (this) {
                try {
                    DebugLog.logInfo(LOG_TAG, "update Start");

                    updateLayoutRange(s, forced);
                    DebugLog.logInfo(LOG_TAG, "update End");
                } catch (Throwable e) {
                    needsRecovery = true;
                    Logger.getInstance().recordException(e);
                }

        }
    }


    /**
     * Grows the line's array by one slot per character; index -1 means the last line, which must
     * be non-null.
     */
    public final void appendCharToLine(char c, int index) {

        if (index == -1) {
            index = lineChars.length - 1;
        }
        final char[] oldLine = lineChars[index];
        final int len = lineChars[index].length;
        lineChars[index] = Arrays.copyOf(oldLine, len + 1);
        lineChars[index][len] = c;
    }

    /**
     * The first line starts empty and every later line starts with '\0', which stands for the
     * newline before it so line lengths sum to text offsets.
     */
    public final synchronized void addLine() {
        lineChars = Arrays.copyOf(lineChars, lineChars.length + 1);
        lineChars[lineChars.length - 1] = lineChars.length == 1 ? new char[0] : new char[]{'\0'};


    }

    public boolean needsRecover;

    /**
     * Makes line i drawable: indexes beyond the known lines are appended with addCompleteLine, a
     * missing layout is rebuilt (rereading the characters first if they were dropped), and an
     * existing layout is only repainted. Returns true in each case.
     */
    public final synchronized boolean updateLine(CharSequence s, int i) {
        DebugLog.logInfo(LOG_TAG, "updateLine Start " + s.length() + "\t" + i);
        if (i >= lineChars.length) {

            addCompleteLine(i, true);

        } else {

            int start = 0;


            if (lineLayouts[i] == null) {


                if (lineChars[i] == null) {
                    final boolean isFirstLine = i == 0;
                    start = isFirstLine ? 0 : Math
                            .min(s.length(), lineEnds[i - 1] + 1);

                    final char[] line = s
                            .subSequence(
                                    start,
                                    Math.min(s.length(),
                                            lineEnds[i]))
                            .toString()
                            .toCharArray();
                    lineChars[i] = isFirstLine ? line
                            : new char[line.length + 1];
                    // A newline inside the slice means lineEnds no longer fits the text, so a full
                    // rebuild is queued.
                    if (new String(line).contains("\n")) {
                        remakeLayout();
                    }
                    if (!isFirstLine) {
                        lineChars[i][0] = '\0';
                        for (int j = 0, k = 1; j < line.length; j++, k++) {
                            lineChars[i][k] = line[j];
                        }
                    }

                }


                makeLayout(null, i, 5);
            } else {
                invalidateLine(i);
            }
        }

        DebugLog.logInfo(LOG_TAG, "updateLine End");
        return true;
    }

    /**
     * Appends text at the end while extending the buffers directly, without the TextWatcher's
     * rebuild; selfChangingFlag makes the watcher skip this append. While recovery is pending only
     * the text is appended, since everything is rebuilt anyway.
     */
    public synchronized void appendChars(char[] c) {
        if (needsRecovery) {
            selfChangingFlag = true;
            append(new String(c));
            selfChangingFlag = false;
        } else {
            selfChangingFlag = true;
            final int start = lineChars.length == 0 ? 0
                    : lineChars.length - 1;
            int end = start;

            for (int i = 0; i < c.length; i++) {
                if (c[i] == '\n') {
                    addLine();
                    end++;
                    totalHeight += lineHeight;
                } else {
                    if (lineChars.length == 0) {
                        lineChars = new char[1][0];
                        lineChars[0] = new char[0];
                    }
                    appendChar(c[i]);
                }
            }
            // lineLayouts must cover the lines added above before makeLayout writes to them.
            if (lineChars.length > lineLayouts.length) {
                lineLayouts = Arrays.copyOf(lineLayouts, lineChars.length);
            }
            // The old last line and every line added after it get a layout and a lineEnds entry
            // through mode 5.
            for (int i = start; i <= end; i++) {
                makeLayout(null, Math.min(i, lineChars.length - 1), 5);
            }
            // The text is appended only after the buffers already reflect it.
            append(new String(c));
            trimVisibleRange();
            // Removes the pre-draw listener that onMeasure registers.
            getViewTreeObserver().removeOnPreDrawListener(this);
            selfChangingFlag = false;
        }
    }

    public final void appendChar(char c) {
        appendCharToLine(c, -1);
    }

    public boolean selfChangingFlag;

    /**
     * Returns the left edge for a cursor drawable at horizontal position x. At the right edge of
     * the visible width the drawable's right side is placed against it, within 1 px of the left
     * scroll position its left padding is taken off the scroll offset, and otherwise it is x minus
     * the left padding. Example: x 120, no scroll, left padding 10 gives 109.
     */
    public final synchronized int computeCursorX(Drawable actualDrawable, float x) {
        float left = Math.max(0.5f, x - 0.5f);

        if (this.paddingRect == null) {
            this.paddingRect = new Rect();
        }
        Rect paddingRect = this.paddingRect;
        int drawableWidth = 0;
        if (actualDrawable != null) {
            actualDrawable.getPadding(paddingRect);
            drawableWidth = actualDrawable.getIntrinsicWidth();
        } else {
            paddingRect.setEmpty();
        }

        int scrollX = getScrollX();
        float horizontal = left - scrollX;
        int viewClippedWidth = getWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
        if (horizontal >= viewClippedWidth - 1.0f) {
            scrollX += viewClippedWidth - (drawableWidth - paddingRect.right);
        } else if (Math.abs(horizontal) <= 1.0f
                || (TextUtils.isEmpty(getText()) && (1048576 - scrollX) <= viewClippedWidth + 1.0f
                && left <= 1.0f)) {
            scrollX += (-paddingRect.left);
        } else {
            scrollX = (int) left - paddingRect.left;
        }
        return scrollX;
    }

    /**
     * Builds one selection Path per line for a selection that starts on line and ends past it. The
     * first path runs from the start offset to the end of that line, later ones from 0 to end
     * minus the previous line's end. The walk stops at a line without a layout.
     */
    public final synchronized void computeSelectionPaths(int line, int start, int end) {
        int logicalSelectionStart = start;

        int endLine = line + 1;
        if (line != 0) {
            logicalSelectionStart -= lineEnds[line - 1];
        }
        selectionPaths = new Path[0];

        // endLine ends one past the line holding end, so the loop below covers line through
        // endLine - 1.
        while (endLine + 1 < lineEnds.length && lineLayouts[endLine + 1] != null) {
            boolean reached = end <= lineEnds[endLine];
            endLine++;
            if (reached) {
                break;
            }
        }
        int index = 0;
        for (int n = line; n <= endLine - 1; n++, index++) {
            int logicalSelectionEnd = index == 0 ? lineEnds[n] - (n == 0 ? 0 : lineEnds[n - 1]) : end - lineEnds[n - 1];

            StaticLayout staticLayout = lineLayouts[n];
            Path currentSelectionPath = new Path();
            selectionPaths = Arrays.copyOf(selectionPaths,
                    selectionPaths.length + 1);
            selectionPaths[selectionPaths.length - 1] = currentSelectionPath;
            staticLayout.getSelectionPath(index == 0 ? logicalSelectionStart
                    : 0, logicalSelectionEnd, currentSelectionPath);

        }

        // onDraw reads selectionPaths from this line on.
        selectionLayoutStart = line;
    }

    public int selectionLayoutStart;

    /**
     * updatingText keeps onDraw from painting while TextView inserts.
     */
    @Override
    public synchronized void append(CharSequence text, int start, int end) {
        updatingText = true;
        super.append(text, start, end);
        updatingText = false;
    }

    public synchronized void updateAllText() {
        updateFrom(getText(), -1);
    }

    /**
     * from only tags the log message; every caller gets the same unforced update.
     */
    public synchronized void updateFrom(CharSequence s, int from) {
        DebugLog.logInfo(LOG_TAG, "update from " + from);
        updateWithSequence(s, false);
    }


    /**
     * The text is copied to a String on the calling thread before updateLayoutRange is queued, so
     * the worker reads a fixed snapshot.
     */
    public synchronized void updateWithSequence(CharSequence s, final boolean forced) {
        DebugLog.logInfo(LOG_TAG, "update from " + forced);
        if (s == null) s = getText();
        final CharSequence text = s != null ? s.toString() : s;
        executeOrRun(new Runnable() {
            @Override
            public void run() {
                updateInternal(text, forced);
            }
        });
    }

    /**
     * Lines kept laid out beyond each end of the window, and the distance in lines that makes
     * updateLayoutRange relay the window; updateVisibleLines sets it to 5.
     */
    public int extraLines;

    /**
     * Moves the laid-out window to the scroll position. It lays out missing lines between the old
     * end and the viewport bottom, up to extraLines lines above the new top, the window itself and
     * up to extraLines lines past it, then records the new end in visibleRange[1] and, unless a
     * range selection exists, drops layouts outside the window.
     */
    public final synchronized void updateLayoutRange(CharSequence s, boolean forced) {

        if (scrollView == null || lineLayouts.length == 0) {
            return;
        }
        // Line index at the viewport bottom, and the window top one screen above it.
        int currentTop = (this.viewHeight + this.scrollView.getClampedScrollY() - edgePaddingPx) / lineHeight;
        int newTopLine = Math.max(
                currentTop - visibleLineCount, 0);


        DebugLog.logInfo(LOG_TAG, "update " + visibleRange[0] + "\t" + visibleRange[1] + "\t" + currentTop + "\t" + newTopLine + "\t" + visibleLineCount);
        int oldVisibleLine = -1;
        // The whole window is relaid when forced or when the view moved more than extraLines lines
        // since the last recorded position: with extraLines 5, a top moving from 49 to 40 (9 lines
        // up) qualifies.
        final boolean moveReq = forced || scrollTopLine - newTopLine > extraLines || currentLine > 0 && currentTop - currentLine > extraLines;
        if (moveReq) {
            oldVisibleLine = visibleRange[0];
        }
        DebugLog.logInfo("CC", newTopLine + "\t" + currentTop + "\t" + (scrollTopLine - newTopLine) + "\t" + (currentTop - currentLine) + "\t" + visibleRange[0] + "\t" + visibleRange[1] + "\t" + moveReq);

        // Lines between the old end and the viewport bottom that have no layout yet are created,
        // stopping at the first one that already has a layout, and skipped entirely once lineEnds
        // reaches the end of the text.
        final int visibleRangeStart = visibleRange[1] + 1;
        for (int i = visibleRangeStart; i < currentTop; i++) {
            if (lineEnds[lineEnds.length - 1] >= s.length()) break;
            if (i >= lineLayouts.length || lineLayouts[i] == null) updateLine(s, i);
            else break;
        }
        visibleRange = new int[]{newTopLine, Math.min(lineChars.length, currentTop)};
        int i = visibleRange[0];

        while (i >= 0 && (i < (lineChars.length)) && i >= (visibleRange[0]) - extraLines) {
            updateLine(s, i);
            i--;
        }
        i = visibleRange[0];
        // Then each line of the window from its top up to just before visibleRange[1].
        while (i >= 0 && i < (visibleRange[1])) {
            updateLine(s, (i));
            i++;
        }

        visibleRange[0] = Math.min(newTopLine, i + 1 <= 0 ? 0 : i + 1);

        if (moveReq) {
            updateLineRange(s, newTopLine, newTopLine + visibleLineCount);
        }
        i = visibleRange[1];

        // Extends past the end by up to extraLines lines while lines are known or the text goes
        // beyond the last line end; otherwise the end is set to the last known line, which is laid
        // out.
        while (i > 0 && i <= (visibleRange[1]) + extraLines) {
            if (i < lineEnds.length || lineEnds[lineEnds.length - 1] < s.length()) {
                updateLine(s, i);
                i++;
                continue;
            }
            DebugLog.logInfo("P1", "TT4\t" + visibleRange[1] + "\t" + (lineEnds.length - 1));
            visibleRange[1] = (lineEnds.length - 1);
            updateLine(s, (visibleRange[1]));
            break;
        }

        final int loggedEnd;
        // A forward walk that ended where the window starts sets visibleRange[0] to -1, which
        // stops both onDraw's loop and the clearing pass above the window.
        if (i == visibleRange[0]) {
            visibleRange[0] = -1;
            loggedEnd = -1;
        } else {
            loggedEnd = i - 1 <= 0 ? 0 : i - 1;
        }
        DebugLog.logInfo("P1", "TT5\t" + visibleRange[1] + "\t" + loggedEnd);
        int newEnd = -1;
        if (i == visibleRange[0]) {
            visibleRange[0] = -1;
        } else {
            newEnd = i - 1 <= 0 ? 0 : i - 1;
        }
        visibleRange[1] = newEnd;


        DebugLog.logInfo("CC", visibleRange[0] + "\t" + visibleRange[1]);

        // Clearing is skipped while a range selection exists or the window's ends are equal. Lines
        // above the window are cleared walking up, lines below walking down, each pass stopping at
        // the first line already without a layout unless fullRelayout is set.
        if (!hasRangeSelection && visibleRange[0] != visibleRange[1]) {
            for (i = visibleRange[0] - 1; i >= 0 && i < lineChars.length && (lineLayouts[i] != null || fullRelayout); i--) {


                lineLayouts[i] = null;

                // Dropped characters are reread by updateLine from the text when the line comes
                // back into the window.
                if (!keepLineCache) lineChars[i] = null;
                DebugLog.logInfo("CC", "CLEAR\t" + 1 + "\t" + i);
            }

            for (i = visibleRange[1] + 1; i > 0 && i < lineChars.length && (lineLayouts[i] != null || fullRelayout); i++) {
                lineLayouts[i] = null;
                DebugLog.logInfo("CC", "CLEAR\t" + 2
                        + "\t" + i);
                if (!keepLineCache) lineChars[i] = null;
            }


            // If the window moved above its previous start, lines from that old start downward are
            // cleared as well.
            for (i = oldVisibleLine <= visibleRange[1] ? visibleRange[1] + 1 : oldVisibleLine; i >= 0 && i < lineLayouts.length && (lineLayouts[i] != null || fullRelayout); i++) {
                lineLayouts[i] = null;
                DebugLog.logInfo("CC", "CLEAR\t" + 3
                        + "\t" + i);
                if (!keepLineCache) lineChars[i] = null;
            }


            fullRelayout = false;
            // The position is recorded only when clearing ran, so moveReq keeps measuring from the
            // last cleared position.
            scrollTopLine = newTopLine;
            currentLine = currentTop;


        }

    }

    /**
     * Lays out lines from start up to but not including end, bounded by the known lines.
     */
    public final synchronized void updateLineRange(CharSequence charSequence, int visibleRangeStart, int visibleRangeEnd) {
        int i = visibleRangeStart;
        for (; i >= 0 && i < (lineChars.length) && i < visibleRangeEnd; i++) {
            updateLine(charSequence, i);
        }
    }

    /**
     * Extra height below the last line added to the measured height; set in initLayout.
     */
    public int heightAfterEdge;

    public int getHeightAfterEdge() {
        return heightAfterEdge;
    }

    public int getHeightAfterEdgeInternal() {
        return heightAfterEdge;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Runs r inline on the main thread, otherwise posts it to this view's queue.
     */
    public void runOnMain(final Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }

    /**
     * Submits callable to layoutExecutor when isAsyncAllowed returns true, otherwise runs it
     * inline in a FutureTask and returns that finished task.
     */
    public synchronized <V> Future<V> submitOrCall(Callable<V> callable) {
        if (Looper.getMainLooper() == Looper.getMainLooper() && isAsyncAllowed()) {
            return submitTask(callable, null, null);
        }
        try {
            FutureTask<V> task = new FutureTask<>(callable);
            task.run();
            return task;
        } catch (Exception e) {
            return new FutureTask<>((Callable<V>) null);
        }
    }

    /**
     * Listeners run on the calling thread immediately before and after the task is queued, not
     * when it executes.
     */
    public synchronized <V> Future<V> submitTask(Callable<V> callable, BeforeSubmitListener beforeListener,
                                                 AfterSubmitListener afterListener) {
        if (beforeListener != null) {
            beforeListener.onBeforeSubmit();
        }
        Future<V> future = layoutExecutor.submit(callable);
        if (afterListener != null) {
            afterListener.onAfterSubmit();
        }
        return future;
    }

    /**
     * Queues on layoutExecutor when isAsyncAllowed returns true, otherwise runs inline. The lock
     * is held only while queuing; the queued work takes it again where its target methods are
     * synchronized.
     */
    public synchronized void executeOrRun(Runnable runnable) {
        if (Looper.getMainLooper() == Looper.getMainLooper() && isAsyncAllowed()) {
            layoutExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Every keyboard connection is wrapped so the deleteSurroundingText rule applies.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new SafeInputConnection(super.onCreateInputConnection(outAttrs),
                true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Loads the drawable for slot index on first use and sets its bounds from top to bottom,
     * stretched by the drawable's vertical padding.
     */
    public final synchronized void drawCursor(int index, int top, int bottom, float x) {
        if (cursorDrawables[index] == null) {
            cursorDrawables[index] = ContextCompat.getDrawable(getContext(), cursorDrawableRes);
        }
        Drawable cursor = cursorDrawables[index];
        int left = computeCursorX(cursor, x);
        // paddingRect was filled by computeCursorX just above, so that call must come first.
        cursor.setBounds(left, top - paddingRect.top, left
                + cursor.getIntrinsicWidth(), bottom + paddingRect.bottom);
    }

    public final int cursorBlinkColor;

    public long cursorBlinkStart;

    public TextPaint textPaint;

    public int visibleLineCount;

    @Override
    public synchronized void onDraw(Canvas canvas) {
        try {
            // Nothing is drawn before text is loaded or while an update is patching the buffers.
            if (lineLayouts.length == 0 || updatingText)
                return;
            int compoundPaddingLeft = getCompoundPaddingLeft();
            int compoundPaddingTop = getCompoundPaddingTop();
            int compoundPaddingBottom = getCompoundPaddingBottom();
            canvas.save();
            int extendedPaddingTop = getExtendedPaddingTop();
            int extendedPaddingBottom = getExtendedPaddingBottom();
            int vspace = getBottom() - getTop() - compoundPaddingBottom
                    - compoundPaddingTop;
            // At the maximum scroll the bottom padding is not clipped away.
            int maxScrollY = totalHeight - vspace;
            float clipLeft = compoundPaddingLeft + getScrollX();
            float clipTop = (getScrollY() == 0) ? 0 : extendedPaddingTop
                    + getScrollY();
            float clipRight = getRight() - getLeft() - getCompoundPaddingRight()
                    + getScrollX();
            float clipBottom = getBottom() - getTop() + getScrollY()
                    - (getScrollY() == maxScrollY ? 0 : extendedPaddingBottom);
            if (getShadowRadius() != 0) {
                clipLeft += Math.min(0, getShadowDx() - getShadowRadius());
                clipRight += Math.max(0, getShadowDx() + getShadowRadius());

                clipTop += Math.min(0, getShadowDy() - getShadowRadius());
                clipBottom += Math.max(0, getShadowDy() + getShadowRadius());
            }
            canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
            canvas.translate(compoundPaddingLeft, extendedPaddingTop);

            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();

            int defaultLine = visibleRange[0];
            StaticLayout currentLayout = lineLayouts[findLineForOffset(selStart)];
            Path highlightPath = currentLayout == null ? null
                    : this.getUpdatedHighlightPath();
            DebugLog.logInfo(LOG_TAG, "onDraw Start" + " " + lineLayouts.length + "\t" + visibleRange[0] + "\t" + visibleRange[1]);
            if (defaultLine > 0) {
                canvas.translate(0, (lineHeight) * (defaultLine));
            }
            int i = defaultLine;
            while (i >= 0 && i <= visibleRange[1]) {
                StaticLayout staticLayout = lineLayouts[i];
                if (staticLayout != null) {
                    // Lines other than the caret's line and before any multi-line selection are
                    // drawn plainly; the rest are drawn with their highlight path.
                    if (!staticLayout.equals(currentLayout)
                            && (selectionPaths == null || i < selectionLayoutStart)) {
                        staticLayout.draw(canvas);
                    } else {
                        // The caret drawables are drawn once, on the caret's line, and the path is
                        // dropped so later lines get no caret outline.
                        if (highlightPath != null && selStart == selEnd
                                && cursorCount > 0) {
                            drawCursors(canvas);
                            highlightPath = null;
                        }
                        // Lines covered by selectionPaths use their own path; the others fall back
                        // to the caret or single-line selection path.
                        Path selectionPathLocal = selectionPaths != null
                                && i - selectionLayoutStart < selectionPaths.length ? selectionPaths[i
                                - selectionLayoutStart]
                                : highlightPath;
                        staticLayout.draw(canvas, selectionPathLocal,
                                highlightPaint, 0);
                    }
                }
                canvas.translate(0, (lineHeight));
                i++;
            }

            DebugLog.logInfo(LOG_TAG, "onDraw End");

            canvas.restore();
        } catch (Throwable e) {
            remakeLayout();
        }


    }

    public final void drawCursors(Canvas c) {
        for (int i = 0; i < this.cursorCount; i++) {
            Drawable cursor = this.cursorDrawables[i];
            cursor.draw(c);
        }
    }

    /**
     * Restarts the blink phase, so the caret is shown first after a focus change.
     */
    @Override
    public synchronized void onFocusChanged(boolean focused, int direction,
                                            Rect previouslyFocusedRect) {
        cursorBlinkStart = SystemClock.uptimeMillis();
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Sizes the view from the line buffers; TextView's own measurement runs only when its layout
     * height matches none of the expected heights. Width is max(availableWidth, maxLineWidth) +
     * sideMargin + 2 * edgePaddingPx, height max(initialHeight, totalHeight) + heightAfterEdge.
     * Example: 1064, 1500, 270 and 16 give 1802; 1800, 4000 and 468 give 4468.
     */
    @Override
    public synchronized void onMeasure(final int widthMeasureSpec,

                                       final int heightMeasureSpec) {
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        // && binds tighter than ||: remeasure when there is no layout, or when its height differs
        // from all four expected values.
        if (getLayout() == null
                || getLayout().getHeight() != getMeasuredHeight()
                - getHeightAfterEdgeInternal() && getLayout().getHeight() != totalHeight && getLayout().getHeight() != getMeasuredHeight() - edgePaddingPx && getLayout().getHeight() != getMeasuredHeight() - heightAfterEdge + (edgePadding * 2)) {

            // During layout bursts updateDelay is 0 and TextView measures at once; otherwise it
            // runs once after updateDelay milliseconds without another measure.
            if (updateDelay == 0) {
                measureRunnable.run();
            } else {
                delayHandler.removeCallbacks(measureRunnable);
                delayHandler.postDelayed(measureRunnable, updateDelay);
            }
        }


        setMeasuredDimension(getLayout() == null ? MeasureSpec
                        .getSize(widthMeasureSpec) : Math.max(availableWidth,
                maxLineWidth)
                        + sideMargin + edgePaddingPx * 2,
                Math.max(initialHeight, totalHeight) + getHeightAfterEdgeInternal());
        // Registered here so onPreDraw can run a pending text reload; appendChars removes it.
        getViewTreeObserver().addOnPreDrawListener(this);
        needsPathRebuild = true;
    }

    /**
     * When needsRecover is set and TextView has a layout, reloads the text by emptying the view
     * and setting the saved text again, with TextView's layout widened in a posted step.
     */
    @Override
    public synchronized boolean onPreDraw() {
        boolean result = super.onPreDraw();
        if (needsRecover && getLayout() != null) {
            DebugLog.logInfo(LOG_TAG, "recover");
            updatingText = true;
            selfChangingFlag = true;
            needsRecover = false;
            String text = getText().toString();
            replaceText("");
            post(new Runnable() {
                @Override
                public void run() {
                    expandLayoutWidth();
                }
            });
            replaceText(text);
            updatingText = false;
            selfChangingFlag = false;
        }
        return result;
    }

    /**
     * Schedules a window update after a delay that grows with document size and scroll step; big
     * steps cancel the update already pending, small ones leave it queued. Example: 300 lines
     * scrolled 120 px exceed the 90 px threshold, so the pending update is cancelled and a new one
     * posted after 15 ms.
     */
    @Override
    public synchronized void onScrolled(View who, int l, int t, int oldL,
                                        int oldT) {
        if (scrollView == null) {
            return;
        }

        int scrollY = Math.abs(t - oldT);

        DebugLog.logInfo(LOG_TAG, "scroll delta " + scrollY + "\t" + scrollView.getClampedScrollY() + "\t" + prevScrollY + "\t" + prevScrollX);

        int[] scrollDelayRange = lineLayouts.length < 50 ? scrollDelays[0] : lineLayouts.length < 250 ?
                scrollDelays[1] : lineLayouts.length < 500 ? scrollDelays[2] : lineLayouts.length < 1000 ? scrollDelays[3] : scrollDelays[4];

        if (scrollY > (lineLayouts.length < 50 ? scrollDistanceThresholds[0] : lineLayouts.length < 500 ?
                scrollDistanceThresholds[1] : lineLayouts.length < 1000 ? scrollDistanceThresholds[2]
                : scrollDistanceThresholds[3])) {
            mainHandler.removeCallbacks(updateRunnable);
        }

        mainHandler.postDelayed(updateRunnable, scrollY < 50 ? scrollDelayRange[0] :
                scrollY < 100 ? scrollDelayRange[1] : scrollY < 150 ?
                        scrollDelayRange[2] : scrollY < 200 ? scrollDelayRange[3] : scrollY < 250 ? scrollDelayRange[4] : scrollDelayRange[5]);

    }


    /**
     * Subclasses can override this to make executeOrRun and submitOrCall run work inline on the
     * caller's thread.
     */
    public synchronized boolean isAsyncAllowed() {
        return true;
    }

    public synchronized boolean isSelfChanging() {
        return selfChangingFlag;
    }

    /**
     * A failure inside TextView while computing the padding counts as 0, so onDraw's clip math
     * still gets a value.
     */
    @Override
    public int getExtendedPaddingBottom() {
        try {
            return super.getExtendedPaddingBottom();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getExtendedPaddingTop() {
        try {
            return super.getExtendedPaddingTop();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Starts from TextView's rectangle; for a selection whose start and end fall on different rows
     * of the caret line's layout, left and right are taken from the bounds of the selection path,
     * widened by 1 px on each side.
     */
    @Override
    public synchronized void getFocusedRect(Rect r) {

        super.getFocusedRect(r);
        try {
            final int selEnd = this.getSelectionEnd();
            if (lineLayouts.length == 0 || selEnd < 0) {
                return;
            }

            final int selStart = this.getSelectionStart();
            final int line = findLineForOffset(selStart);

            final int lineOffset = line <= 0 ? 0 : lineEnds[line - 1];
            final int start = selStart - lineOffset;
            final int end = selEnd - lineOffset;
            StaticLayout layout = lineLayouts[line];
            if (layout == null) return;
            if (selStart >= 0 && selStart < selEnd
                    && layout.getLineForOffset(start) != layout
                    .getLineForOffset(selEnd)) {

                if (needsPathRebuild) {
                    if (cursorPath == null) {
                        this.cursorPath = new Path();
                    }
                    cursorPath.reset();
                    if (selEnd <= lineEnds[line]) {
                        layout.getSelectionPath(start, end, cursorPath);
                    } else {
                        computeSelectionPaths(line, selStart, selEnd);
                    }
                    needsPathRebuild = false;
                }

                // The static rectangle is shared across instances, hence the lock on it.
                synchronized (scratchRect) {
                    final RectF scratchRect = EditorScrollController.scratchRect;
                    cursorPath.computeBounds(scratchRect, true);
                    r.left = ((int) scratchRect.left) - 1;
                    r.right = ((int) scratchRect.right) + 1;
                }
            }
        } catch (Exception e) {
            Logger.getInstance().recordException(e);
        }
    }

    /**
     * Restores window position and metrics saved by onSaveInstanceState under keys suffixed with
     * getInstanceId(), with updatingText set so onDraw waits for an update. The text is not in the
     * bundle: the int saved under bundle_text is passed to ListenerRegistry.lookupText.
     */
    @Override
    public synchronized void onRestoreInstanceState(Parcelable parcelable) {
        Bundle bundle = (Bundle) parcelable;
        if (bundle == null) {
            super.onRestoreInstanceState(parcelable);
            return;
        }

        updatingText = true;
        Resources resources = this.getResources();
        int id = getInstanceId();
        visibleRange = bundle.getIntArray(resources
                .getString(R.string.bundle_pointer) + id);
        totalHeight = bundle.getInt(resources
                .getString(R.string.bundle_max_height) + id);
        maxLineWidth = bundle.getInt(resources
                .getString(R.string.bundle_max_width) + id);
        scrollTopLine = bundle.getInt(resources
                .getString(R.string.bundle_top) + id);
        currentLine = bundle.getInt(resources
                .getString(R.string.bundle_current) + id);
        int scroll = bundle.getInt(
                resources.getString(R.string.bundle_scroll), 0);

        CharSequence charSequence = ListenerRegistry.lookupText(bundle
                .getInt(getResources()
                        .getString(R.string.bundle_text) + id));
        if (charSequence != null) {
            Bundle b = new Bundle();
            b.putInt(resources.getString(R.string.bundle_text) + id,
                    ListenerRegistry.registerText(charSequence));
            b.putInt(
                    resources.getString(R.string.bundle_scroll) + id, scroll);

        }
        // The TextView.SavedState stored under bundle_superState is unwrapped and only its inner
        // state is passed up.
        super.onRestoreInstanceState(((TextView.SavedState) bundle
                .getParcelable(resources
                        .getString(R.string.bundle_superState)))
                .getSuperState());
    }

    /**
     * The scroll position is stored under bundle_scroll without the instance suffix, and the text
     * as the int returned by ListenerRegistry.registerText.
     */
    @Override
    public synchronized Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Resources resources = this.getResources();
        Bundle bundle = new Bundle();
        int id = getInstanceId();
        bundle.putParcelable(
                resources.getString(R.string.bundle_superState),
                superState);
        bundle.putIntArray(
                resources.getString(R.string.bundle_pointer) + id,
                this.visibleRange);
        bundle.putInt(resources.getString(R.string.bundle_max_height) + id,
                totalHeight);
        bundle.putInt(resources.getString(R.string.bundle_max_width) + id,
                maxLineWidth);
        bundle.putInt(resources.getString(R.string.bundle_top) + id,
                scrollTopLine);
        bundle.putInt(resources.getString(R.string.bundle_current) + id,
                currentLine);
        if (scrollView != null) {
            bundle.putInt(resources.getString(R.string.bundle_scroll), scrollView
                    .getClampedScrollY());
        }
        bundle.putInt(resources.getString(R.string.bundle_text) + id,
                ListenerRegistry.registerText(getText()));

        return bundle;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
    }

    /**
     * Any selection change invalidates the cached highlight paths; hasRangeSelection follows
     * whether the selection is non-empty.
     */
    @Override
    public synchronized void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        this.getLayout();
        selectionPaths = null;
        needsPathRebuild = true;

        if (selStart != selEnd) {
            hasRangeSelection = true;
        } else if (hasRangeSelection) {
            hasRangeSelection = false;
        }

    }

    @Override
    public synchronized void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void setOnTextChangedListener(OnLineChangedListener textWatcher) {
        textChangeListener = textWatcher;
    }

    public void setPreLayoutTextWatcher(PreLayoutListener textWatcher) {
        preLayoutListener = textWatcher;
    }

    /**
     * A class-wide lock serializes selection changes across all editors, and failures such as an
     * out-of-range index are reported rather than thrown.
     */
    @Override
    public synchronized void setSelection(int start, int stop) {
        try {
            synchronized (EditorScrollController.class) {
                super.setSelection(start, stop);
            }
        } catch (Throwable e) {
            SafeRunner.reportError(e);
        }
    }

    @Override
    public synchronized void setSelection(int index) {
        try {
            synchronized (EditorScrollController.class) {
                super.setSelection(index);
            }
        } catch (Throwable e) {
            SafeRunner.reportError(e);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    /**
     * Empties the view at once and posts setting the old text back, so the buffers are rebuilt
     * with the current paint; does nothing before the scroll view is found.
     */
    public synchronized void resetText() {
        if (scrollView == null) {
            return;
        }
        final CharSequence text = getText();
        DebugLog.logInfo(LOG_TAG, "reset");
        replaceText("");
        post(new Runnable() {
            @Override
            public void run() {
                setTextDeferred(text);
            }
        });
    }


    /**
     * Loads new text. Without a scroll view or a measured height it only stores the text in
     * pendingSequence for initLayout; otherwise it sets the text with selfChangingFlag raised so
     * the TextWatcher ignores it, rebuilds all buffers, and refreshes the window if the view is
     * scrolled. Null counts as empty; failures start recovery.
     */
    public void replaceText(CharSequence text) {
        synchronized (this) {
                if (text == null) text = "";
                try {
                    pendingText = scrollView == null || viewHeight == 0;
                    if (!pendingText) {
                        DebugLog.logInfo(LOG_TAG, "replaceText " + text.length());
                        // The view is widened to Integer.MAX_VALUE before setText.
                        setRight(Integer.MAX_VALUE);
                        setMeasuredDimension(Integer.MAX_VALUE, getMeasuredHeight());

                        updatingText = true;
                        selfChangingFlag = true;
                        super.setText(text, BufferType.EDITABLE);

                        // The buffers are rebuilt from scratch below, so a pending recovery is no
                        // longer needed.
                        needsRecovery = false;
                        resetBuffers();
                        makeLinesFull(text);
                        makeLayoutFull(text);
                        DebugLog.logInfo("DDDD", "E1");
                        selfChangingFlag = false;
                        pendingSequence = null;
                        post(new Runnable() {
                                 @Override
                                 public void run() {
                                     onLayoutDone();
                                 }
                             }
                        );
                        if (scrollView != null && scrollView.getClampedScrollY() != 0) {
                            updateFrom(EditorScrollController.this.getText(), 7);
                        }
                    } else {
                        pendingSequence = text;
                    }
                } catch (Throwable e) {
                    Logger.getInstance().recordException(e);
                    recoverRunnable.run();
                }
        }
    }


    /**
     * Line height depends on the size, so scheduleInit runs again once the change has been
     * applied.
     */
    @Override
    public synchronized void setTextSize(float size) {
        super.setTextSize(size);
        post(new Runnable() {
            @Override
            public void run() {
                scheduleInit();
            }
        });
        textPaint.setTextSize(size);
    }

    /**
     * Converts the size to pixels for textPaint, then resets the text so every line is laid out
     * again. Example: 14 sp with a scaled density of 2 gives 28.5 px; an unknown unit gives 0 and
     * leaves textPaint unchanged.
     */
    @Override
    public synchronized void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        post(new Runnable() {
            @Override
            public void run() {
                scheduleInit();
            }
        });
        float newTextSize = size;
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_PX:
                break;
            case TypedValue.COMPLEX_UNIT_DIP:
                newTextSize = getResources().getDisplayMetrics().density * size + 0.5f;
                break;
            case TypedValue.COMPLEX_UNIT_SP:
                newTextSize = getResources().getDisplayMetrics().scaledDensity * size + 0.5f;
                break;
            default:
                newTextSize = 0f;
                break;
        }

        if (newTextSize > 0f) {
            textPaint.setTextSize(newTextSize);
        }
        resetText();
    }

    /**
     * Re-derives the line height and lays all lines out again with the new typeface.
     */
    @Override
    public synchronized void setTypeface(Typeface tf) {

        super.setTypeface(tf);
        post(new Runnable() {
            @Override
            public void run() {
                scheduleInit();
            }
        });

        resetText();
    }

    public int sideMargin;

    /**
     * Runs the line listener through SafeRunner.runSafelySingle.
     */
    public final synchronized void runSafely(final int line, final int mode) {
        SafeRunner.runSafelySingle(new Runnable() {
            @Override
            public void run() {
                notifyTextChanged(line, mode);
            }
        });
    }


    public final synchronized void makeLayoutFull(final CharSequence s) {
        makeLayout(s, 0, 1);
    }

    /**
     * Line -1 with mode 1 reads from the start of the text.
     */
    public final synchronized void makeLinesFull(final CharSequence s) {
        makeLines(s, -1, 1);
    }

    public interface OnLineChangedListener {
        void onLineChanged(int lineStartOffset, int line, int mode);

    }

    public interface AfterSubmitListener {
        void onAfterSubmit();
    }

    public interface BeforeSubmitListener {
        void onBeforeSubmit();
    }

    /**
     * offset is the start of the edit in the text.
     */
    public interface PreLayoutListener {
        void onLinePreLayout(int offset);

    }

    /**
     * Rebuilds the character buffers. Modes above 1 touch a single line (2 inserts a
     * line after the given one); the other modes rebuild the lines from the given one.
     */
    public final synchronized void makeLines(CharSequence s, int currentLine,
                                             int offsetCorrection) {
        DebugLog.logInfo(LOG_TAG, "makeText Start" + this.length());
        boolean newlineAdd = false;

        int index;
        // Single-line modes reread currentLine's characters from s and rewrite lineEnds from that
        // line onward by scanning for newlines.
        if (offsetCorrection > 1) {
            if (offsetCorrection == 2) {
                lineChars = Arrays.copyOf(lineChars, lineChars.length + 1);
                lineEnds = Arrays.copyOf(lineEnds, lineEnds.length + 1);
                for (int j = lineChars.length - 2, k = lineChars.length - 1; k > currentLine + 1; j--, k--) {
                    lineChars[k] = lineChars[j];
                }
                currentLine = currentLine + 1;
            }

            final boolean isAppend = currentLine == 0;

            // Except on the first line, the characters start with the '\0' slot and reading starts
            // just past the previous newline.
            char[] added = isAppend ? new char[0] : new char[]{'\0'};
            index = isAppend ? 0 : lineEnds[currentLine - 1];
            int i = isAppend ? 0 : index + 1;
            int increment = isAppend ? 0 : 1;
            int endLine = currentLine;
            // Characters are collected only up to the first newline, but the scan goes on writing
            // each newline's offset into the next lineEnds entry until the array is full or the
            // text ends.
            for (; endLine < lineEnds.length && i < s.length(); i++) {
                final char next = s.charAt(i);

                if (next == '\n') {
                    newlineAdd = true;
                    DebugLog.logInfo(LOG_TAG, "E1 " + (endLine + 1) + " " + i);
                    lineEnds[endLine++] = i;

                }
                if (!newlineAdd) {
                    added = Arrays.copyOf(added, added.length + 1);
                    added[increment++] = next;
                }
            }
            // Fixes the last entry: the text length when the scan reached the end of s, otherwise
            // i - 1.
            if (lineEnds[lineEnds.length - 1] != i) {
                lineEnds[lineEnds.length - 1] = i < s.length() ? i - 1 : i;
                DebugLog.logInfo(LOG_TAG, "E2 " + (lineEnds.length - 1) + " " + (lineEnds[lineEnds.length - 1]));
            }
            lineChars[currentLine] = added;
        } else {
            // Mode 1 rereads from the start; the other modes here keep the lines before
            // currentLine and reread from the newline ending the previous line, whose addLine call
            // starts currentLine. Unless keepLineCache is set, mode 1 stops at a newline once more
            // than visibleLineCount lines exist; with 25 visible lines it keeps 26.
            boolean justOne = offsetCorrection == 1;
            getLineHeight();
            int lines = this.visibleLineCount;
            lineChars = justOne || currentLine == 0 ? new char[1][0]
                    : Arrays.copyOf(lineChars, currentLine);

            index = justOne || currentLine == 0 ? 0 : lineEnds[currentLine - 1];
            int i = justOne ? 0 : currentLine;

            while (index < s.length()) {

                final char next = s.charAt(index);
                if (next == '\n') {
                    if (!keepLineCache && (justOne ? lineChars.length > lines : i >= (currentLine + lines))) {
                        break;
                    }
                    addLine();

                } else {
                    appendCharToLine(next, -1);
                }
                index++;
            }
        }
        DebugLog.logInfo(LOG_TAG, "makeText End " + this.length());
    }

    /**
     * Builds the line layouts. Modes 2 to 5 touch a single line (2 inserts a layout
     * after the given line, 4 rebuilds an existing one, 5 also fixes the line end);
     * the other modes rebuild the layouts from the given line.
     */
    public final synchronized void makeLayout(CharSequence s, int line, int mode) {
        DebugLog.logInfo(LOG_TAG, "makeLayout Start" + length());
        int target;
        // Modes 2 to 5 handle the single line target; every other mode rebuilds a window of
        // layouts starting at line.
        if (mode > 1 && mode < 6) {
            if (mode == 2) {
                lineLayouts = Arrays.copyOf(lineLayouts, lineLayouts.length + 1);
                for (int j = lineLayouts.length - 2, k = lineLayouts.length - 1; k > line + 1; j--, k--) {
                    lineLayouts[k] = lineLayouts[j];
                }
                target = line + 1;
            } else {
                target = line;
            }
            final boolean singleLine = mode == 5;
            // Mode 5 on a line past the known ones grows lineEnds and lineLayouts by one.
            if (singleLine && target >= lineEnds.length) {
                lineEnds = Arrays.copyOf(lineEnds, lineEnds.length + 1);
                lineLayouts = Arrays.copyOf(lineLayouts, lineLayouts.length + 1);
            }
            // Mode 4 takes the old layout's height out of totalHeight and adds the new one back
            // below; a line without a layout is only reported to the listener.
            if (mode == 4) {
                if (lineLayouts[target] == null) {
                    runSafely(target, mode);
                    return;
                }
                totalHeight -= lineLayouts[target].getHeight();
            }
            DebugLog.logInfo(LOG_TAG,
                    "upto " + lineChars.length + "\t" + lineLayouts.length + "\t" + lineEnds.length + "\t" + length() + "\t"
                            + visibleRange[0] + "\t" + visibleRange[1] + "\t" + needsRecovery + "\t" + needsRecover);
            String text = new String(lineChars[target]);
            int width = (int) textPaint.measureText(text);
            // Each tab adds tabWidth to the measured width; the widest line seen, plus sideMargin,
            // sets the layout width.
            int widest = maxLineWidth = Math.max(maxLineWidth, width + TextUtils2.countChar(text, '\t') * tabWidth);
            int layoutWidth = Math.max(availableWidth, widest) + sideMargin;
            if (singleLine) {
                // When lineEnds is too short it is grown to the line count and its zero entries
                // are filled from the previous entry plus this line's length.
                if (target >= lineEnds.length) {
                    lineEnds = Arrays.copyOf(lineEnds, lineChars.length);
                    for (int k = 0; k < lineEnds.length; k++) {
                        if (lineEnds[k] == 0) {
                            lineEnds[k] = lineEnds[Math.max(0, k - 1)] + lineChars[target].length;
                            DebugLog.logInfo(LOG_TAG, "E3 " + k + " " + lineEnds[k]);
                        }
                    }
                }
                // Example: lineEnds[0] 2 and "\0cd" of length 3 give lineEnds[1] = 5.
                lineEnds[target] = (target == 0 ? 0 : lineEnds[target - 1]) + lineChars[target].length;
                DebugLog.logInfo(LOG_TAG, "E4 " + target + " " + lineEnds[target]);
            }
            lineLayouts[target] = new StaticLayout(new SpannableString(text), textPaint, layoutWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            // TextView's own layout is widened to the widest line layout.
            if (getLayout() != null && layoutWidth > getLayout().getWidth()) {
                getLayout().increaseWidthTo(layoutWidth);
            }
            if (mode == 4 || mode == 2) {
                totalHeight += lineLayouts[target].getHeight();
            }
        } else {
            final boolean full = mode == 1;
            final boolean heightChange = mode == 6;
            maxLineWidth = 0;
            int end;
            if (heightChange) {
                end = visibleRange[1] == 0 ? 1 : visibleRange[1];
            } else {
                // Window end: visibleLineCount plus extraLines lines after the first visible line,
                // capped by the known lines.
                end = Math.min(lineChars.length, visibleRange[0] + visibleLineCount + extraLines);
            }
            // After a height change that leaves lines below the old end, the window is reset to
            // the first screenful plus extraLines.
            if (heightChange && end < lineChars.length) {
                end = Math.min(visibleLineCount + extraLines, lineChars.length);
                int newEnd = end - 1;
                DebugLog.logInfo("P1", "TT2\t" + visibleRange[1] + "\t" + newEnd);
                visibleRange[1] = newEnd;
            }
            // Lines past end stay without a layout until updateLayoutRange reaches them.
            lineLayouts = new StaticLayout[lineChars.length];
            if (!heightChange) {
                // In mode 1 lineEnds holds only the laid-out lines; later entries are added as
                // lines are reached.
                lineEnds = full ? new int[end] : Arrays.copyOf(lineEnds, lineChars.length);
            }
            int offset = !full && line != 0 ? lineEnds[line - 1] : 0;
            DebugLog.logInfo("RESTORE", lineChars.length + "\t" + end);
            if (full) {
                totalHeight = 0;
            }
            int i;
            for (i = line; i < end; i++) {
                String text = new String(lineChars[i]);
                int width = (int) textPaint.measureText(text);
                if (!heightChange) {
                    maxLineWidth = Math.max(maxLineWidth, width + TextUtils2.countChar(text, '\t') * tabWidth);
                }
                // Layout width is the minimum or widest line, plus an eighth of initialHeight.
                StaticLayout layout = new StaticLayout(new SpannableString(text), textPaint,
                        Math.max(availableWidth, maxLineWidth) + initialHeight / 8, Layout.Alignment.ALIGN_NORMAL,
                        1.0F, 0.0F, false);
                if (full) {
                    totalHeight += layout.getHeight();
                }
                if (!heightChange) {
                    offset += lineChars[i].length;
                    lineEnds[i] = offset;
                    DebugLog.logInfo(LOG_TAG, "E5 " + i + " " + lineEnds[i]);
                }
                lineLayouts[i] = layout;
            }
            // Mode 0 estimates the height as one lineHeight per laid-out line; the loop below adds
            // the rest.
            if (mode == 0) {
                totalHeight = lineHeight * end;
            }
            DebugLog.logInfo("P1", "TT3\t" + visibleRange[1] + "\t"
                    + (full ? end - 1 : heightChange ? visibleRange[1] : end));
            if (full) {
                end--;
            } else if (heightChange) {
                end = visibleRange[1];
            }
            visibleRange[1] = end;
            if (!heightChange) {
                // account for the width and height of the lines that were not laid out
                int last = i - 1;
                int pos = last <= 0 ? 0 : lineEnds[last] + 1;
                int segmentStart = pos;
                for (; pos < s.length(); pos++) {
                    // A newline after the first position, or the last character of a non-empty
                    // segment, closes a segment; it is measured with a '\0' prefix like stored
                    // lines, may raise maxLineWidth and adds one lineHeight, but no layout is
                    // built for it.
                    if (s.charAt(pos) == '\n' && pos > 0 || pos != segmentStart && pos + 1 == s.length()) {
                        StringBuilder builder = new StringBuilder().append("\0");
                        if (segmentStart != lineEnds[last] + 1) {
                            segmentStart++;
                        }
                        String segment = builder.append((Object) s.subSequence(segmentStart, pos)).toString();
                        int segmentWidth = (int) textPaint.measureText(segment);
                        maxLineWidth = Math.max(maxLineWidth, segmentWidth + TextUtils2.countChar(segment, '\t') * tabWidth);
                        totalHeight += lineHeight;
                        segmentStart = pos;
                    }
                }
            }
            target = line;
        }
        // Reports the change, re-enables drawing and repaints the target line.
        runSafely(target, mode);
        updatingText = false;
        invalidateLine(target);
        DebugLog.logInfo(LOG_TAG, "makeLayout End" + length());
    }

    /**
     * Resets the window to 10 lines above scrollTopLine and 10 past currentLine, floored at 0 and
     * capped at the last line, for each end that lies within lineChars. Example: scrollTopLine 49
     * and currentLine 74 in a 200-line text give [39, 84].
     */
    public final synchronized void trimVisibleRange() {

        if ((visibleRange[0] < (scrollTopLine - 10)) || (visibleRange[0] >= (scrollTopLine - 10))) {
            if (visibleRange[0] < lineChars.length) {
                visibleRange[0] = Math.max(scrollTopLine - 10, 0);
            }

        }

        if ((visibleRange[1] >= (currentLine + 10)) || (visibleRange[1] < (currentLine + 10))) {
            if (visibleRange[1] < lineChars.length) {
                DebugLog.logInfo("P1", "TT7\t" + visibleRange[1] + "\t" + Math.min(currentLine + 10, lineChars.length - 1));
                visibleRange[1] = Math.min(currentLine + 10, lineChars.length - 1);
            }

        }
    }

    public final synchronized void invalidateAll() {
        postInvalidate();
    }

    public final synchronized void invalidateLine(int line) {
        int top = this.lineHeight * line;
        int width = lineLayouts[line].getWidth();
        postInvalidate(0, top, width, line * lineHeight + lineHeight);
    }

    public final synchronized void recoverNow() {

        DebugLog.logInfo(LOG_TAG, "recover");
        scheduleInit();
    }


    /**
     * Queues remakeLines on layoutExecutor.
     */
    public final void remakeLayout() {
        DebugLog.logInfo(LOG_TAG, "remake");
        executeOrRun(new Runnable() {
            @Override
            public void run() {
                remakeLines();
            }
        });

    }


    public final synchronized void removeLine(int position) {
        totalHeight -= lineLayouts[position].getHeight();
        for (int i = position + 1; i < lineLayouts.length; i++, position++) {
            lineLayouts[position] = lineLayouts[i];
            lineChars[position] = lineChars[i];
            lineEnds[position] = lineEnds[i] - 1;
            DebugLog.logInfo(LOG_TAG, "E6 " + position + " " + lineEnds[position]);
        }
        lineLayouts = Arrays.copyOf(lineLayouts, lineLayouts.length - 1);
        lineChars = Arrays.copyOf(lineChars, lineChars.length - 1);

        lineEnds = Arrays.copyOf(lineEnds, lineEnds.length - 1);
        updatingText = false;
        invalidateAll();
    }


    public synchronized int findLineIndex(int offset) {
        int counter = 0;
        while (counter < lineEnds.length
                && (offset > lineEnds[counter] || offset > lineEnds[Math.max(0, counter - 1)])) {
            counter++;
        }
        return counter;
    }

    /**
     * Returns the first line whose end is at or after offset, clamped to the last line, so a
     * newline's own offset belongs to the line it ends. Example: with {2, 5, 9}, offsets 2, 3 and
     * 20 give 0, 1 and 2. An empty lineEnds gives -1.
     */
    public final synchronized int findLineForOffset(int offset) {
        int counter = 0;
        for (int end : lineEnds) {
            if (offset > end) {
                counter++;
            } else {
                break;
            }
        }
        return counter == lineEnds.length ? counter - 1 : counter;
    }

    /**
     * lineHeight must be non-zero; e.g. a 1000 px viewport with 40 px lines shows 25 lines.
     */
    public final synchronized void updateVisibleLines() {
        visibleLineCount = viewHeight / lineHeight;
        extraLines = 5;
        DebugLog.logInfo(LOG_TAG, "VisibleLinesCount=" + visibleLineCount + "\tExtra=" + extraLines);
    }

    @Override
    public synchronized boolean bringPointIntoView(int offset) {
        return super.bringPointIntoView(offset);
    }

    /**
     * Set from getLineHeight by initLayout; 0 until then, which checkHeightChanged tests before
     * dividing by it.
     */
    public int lineHeight;

    /**
     * Runs initLayout now and, if the scroll view still has no height, once more from the scroll
     * view's queue.
     */
    public final synchronized void scheduleInit() {
        if (scrollView == null) {
            return;
        }
        initRunnable.run();
        if (viewHeight == 0) {
            scrollView.post(initRunnable);
        }

    }

    /**
     * ARGB fill color for selection highlights.
     */
    public int selectionColor = 0x6633B5E5;
}
