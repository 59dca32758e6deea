/*
 * Shows a speech-bubble popup with an upward arrow that holds text inside a vertical scroller
 * wrapping a horizontal scroller wrapping a TextView. show() splits the given sequences into lines
 * and wraps lines wider than the limit at whitespace, optionally rendering them with
 * MarkupRenderer. It then joins the sections with blank lines, measures the TextView, and builds
 * the bubble and arrow paths plus divider offsets. The background child paints those paths and
 * dividers through drawOverlay, which also moves the scroller onto the bubble on every draw.
 * setParent must run first, since the size limits come from the parent's measured size; clear()
 * hides everything and SavedState carries the computed fields across save and restore.
 */
package com.zennotor.igneous.screen.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.io.DebugLog;
import app.io.FileUtils;

import com.zennotor.igneous.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import markup.MarkupRenderer;
import androidx.core.view.ViewCompat;

/**
 * Children are added as background, outlineView, scrollView, and onDraw paints the background
 * before the scroller, so the text sits on top of the bubble.
 */
public class InfoOverlayView extends ViewGroup {

    public final static String TAG = InfoOverlayView.class.getSimpleName();
    /**
     * 20dp rounded to the nearest pixel: at density 2.0 this is (int) 40.5 = 40 px.
     */
    public final int arrowHeight = (int) (20.0f * getResources().getDisplayMetrics().density + 0.5f);
    public final Handler handler = new Handler();
    public final Paint fillPaint;
    public final Paint borderPaint;
    public final Paint dividerPaint;
    public final Paint textPaint;
    /**
     * Top-left corner of the bubble rectangle in this view's coordinates, used to place the
     * scroller and the dividers.
     */
    public int bubbleX;
    public int bubbleY;
    public Path bubblePath;
    public Path arrowPath;
    public int padding;
    /**
     * True only while show() measures the text unconstrained, so extraWidth adds nothing and
     * textWidth is the text's own width.
     */
    public boolean measuring;
    /**
     * Bubble width and height including padding, capped by getMaxWidth/getMaxHeight; the scrollers
     * force these as their measured size.
     */
    public int contentWidth;
    public int contentHeight;
    public int textWidth;
    public int dividerWidth;
    public View parentView;
    public View background;
    public View outlineView;
    public ScrollView scrollView;
    public HorizontalScrollView horizontalScrollView;
    public SpannableStringBuilder text;
    public TextView textView;
    /**
     * One single-element row per section separator; the value starts as the separator's line index
     * and show() later overwrites it with the divider's y offset in text coordinates.
     */
    public int[][] lineIndices;
    /**
     * One row per non-null input sequence, one Spannable per output line after wrapping.
     */
    public Spannable[][] sections;
    public boolean formatted;

    public InfoOverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        new Runnable() {
            @Override
            public void run() {
                FileUtils.copyToClipboard(text.toString(), handler);
            }
        };
        // Paints the bubble and arrow with fillPaint before its own content, so the shape is
        // redrawn whenever this child is invalidated.
        background = new View(context, attrs) {
            @Override
            public void onDraw(Canvas canvas) {
                InfoOverlayView.this.drawOverlay(canvas, fillPaint);
                super.onDraw(canvas);
            }
        };
        // 8dp rounded to whole pixels; e.g. density 2.0 gives 16 px.
        padding = (int) (8.0f * getResources().getDisplayMetrics().density + 0.5f);

        final float density = getResources().getDisplayMetrics().density;
        final int width_pixels = getResources().getDisplayMetrics().widthPixels;

        // Vertical scroller that claims each gesture from its parent and hands interception back
        // once it cannot scroll further in the drag direction, so an outer scrolling container can
        // take over at either end.
        scrollView = new ScrollView(context, attrs) {

            public float lastY = 0;
            public float curY;
            // -1 when the finger last moved down and 1 when it moved up, matching the sign
            // convention of canScrollVertically.
            public int direction;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                final boolean b = super.onInterceptTouchEvent(ev);
                trackTouch(ev);
                // Asks the parent not to intercept on every intercepted event; onTouchEvent
                // releases this again at a scroll edge.
                getParent().requestDisallowInterceptTouchEvent(true);
                DebugLog.logInfo(TAG, "onInterceptTouchEvent " + b + "\t" + ev.getAction());
                return b;
            }

            public final void trackTouch(MotionEvent ev) {
                if(ev.getAction() == MotionEvent.ACTION_CANCEL) {
                }
                else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    lastY = ev.getY();
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    curY = ev.getY();
                    // E.g. lastY 100 and curY 120 is a downward drag, so direction is -1 and the
                    // check becomes whether the content can still scroll toward its top.
                    direction = ((curY - lastY) > 0) ? -1 : 1;

                    lastY = curY;
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {

                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                trackTouch(ev);
                // A down event always reaches super so the scroller records the start of the
                // gesture.
                if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                    return super.onTouchEvent(ev);
                }
                if(canScrollVertically(direction)) {
                    return super.onTouchEvent(ev);
                }
                else {
                    // At the edge in the drag direction the parent may intercept the rest of the
                    // gesture; the event still reaches super below.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                return super.onTouchEvent(ev);
            }

            @Override
            public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // The dividers are drawn by the background translated by this scroller's scrollY,
                // so it must redraw when the scroll offset changes.
                background.invalidate();
            }

            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
            }

            @Override
            public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // The viewport always takes the bubble's content size, whatever specs the parent
                // passes.
                setMeasuredDimension(contentWidth, contentHeight);
            }
        };
        // Horizontal scroller that tracks both axes and lets the parent intercept when the last
        // move was mostly vertical or when it cannot scroll further sideways.
        horizontalScrollView = new HorizontalScrollView(context, attrs) {

            public float lastX = 0;
            public float lastY = 0;
            public float curX;
            public float curY;
            public float dx;
            public float dy;
            public int direction;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                final boolean b = super.onInterceptTouchEvent(ev);
                trackTouch(ev);
                getParent().requestDisallowInterceptTouchEvent(true);
                return b;
            }

            public final void trackTouch(MotionEvent ev) {
                if(ev.getAction() == MotionEvent.ACTION_CANCEL) {
                }
                else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    lastX = ev.getX();
                    lastY = ev.getY();
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    curX = ev.getX();
                    curY = ev.getY();
                    dx = curX - lastX;
                    dy = curY - lastY;

                    // A rightward drag (dx > 0) gives -1, so canScrollHorizontally checks whether
                    // the content can still scroll toward its left edge.
                    direction = (dx > 0) ? -1 : 1;

                    lastX = curX;
                    lastY = curY;
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {

                }
            }

            // Compares only the deltas of the latest move; equal deltas count as vertical.
            public final boolean isMostlyHorizontal() {
                return (Math.abs(dx) > Math.abs(dy));
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                trackTouch(ev);
                // The event counts as horizontal when no movement delta is recorded, when the
                // latest move is mostly horizontal, or when it is the down event itself.
                if((dx == 0 && dy == 0) || isMostlyHorizontal() || (ev.getAction() == MotionEvent.ACTION_DOWN)) {
                    if(ev.getAction() == MotionEvent.ACTION_DOWN || canScrollHorizontally(direction)) {
                        return super.onTouchEvent(ev);
                    }
                    else {
                        super.onTouchEvent(ev);
                        DebugLog.logInfo(TAG, "horizontalScrollView onTouchEvent 2 " + canScrollHorizontally(direction) + "\t" + ev.getAction());
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                else {
                    super.onTouchEvent(ev);
                    horizontalScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                }

                return false;
            }

            @Override
            public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // Width is the bubble width less one padding; height follows the TextView, so
                // vertical overflow is left to the outer scroller.
                setMeasuredDimension(contentWidth - padding, textView.getMeasuredHeight());
            }
        };

        scrollView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setScrollBarFadeDuration(0);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setFillViewport(true);
        scrollView.setNestedScrollingEnabled(true);
        horizontalScrollView.setVerticalFadingEdgeEnabled(false);
        horizontalScrollView.setScrollBarFadeDuration(0);
        horizontalScrollView.setFillViewport(true);
        horizontalScrollView.setNestedScrollingEnabled(true);

        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        horizontalScrollView.setLayoutParams(params);
        textView = new TextView(context, attrs) {

            // Extra room below the text when it is wider than the horizontal scroller
            public final int extraWidth() {
                return (!measuring && textWidth + padding > horizontalScrollView.getMeasuredWidth()) ? padding * 2 : 0;
            }

            @Override
            public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // Adds padding on both sides of the text horizontally, and below it the extra room
                // from extraWidth; e.g. with 16 px padding a 300 px line measures 332 px wide.
                setMeasuredDimension(getMeasuredWidth() + padding * 2, textView.getMeasuredHeight() + extraWidth());
            }
        };

        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Adds 1 px to each line's height and then scales it by 1.25.
        textView.setLineSpacing(1, 1.25f);

        horizontalScrollView.addView(textView);
        scrollView.addView(horizontalScrollView);

        addView(background);
        addView(outlineView = new View(context, attrs));
        addView(scrollView);

        // Both children get the same elevation so the bubble outline and the arrow outline cast
        // matching shadows.
        ViewCompat.setElevation(background, getResources().getDimension(R.dimen.elevation_info_overlay));
        ViewCompat.setElevation(outlineView, getResources().getDimension(R.dimen.elevation_info_overlay));

        // View outlines exist only from API 21; setConvexPath needs a convex path, so a non-convex
        // bubble leaves the outline untouched.
        if(Build.VERSION.SDK_INT >= 21) {

            background.setOutlineProvider(new ViewOutlineProvider() {

                @SuppressLint("NewApi")
                @Override
                public void getOutline(View view, Outline outline) {
                    if (bubblePath != null && bubblePath.isConvex()) {
                        outline.setConvexPath(bubblePath);
                    }
                }

            });
        }

        if(Build.VERSION.SDK_INT >= 21) {
            outlineView.setOutlineProvider(new ViewOutlineProvider() {

                @SuppressLint("NewApi")
                @Override
                public void getOutline(View view, Outline outline) {
                    if (arrowPath != null && arrowPath.isConvex()) {
                        outline.setConvexPath(arrowPath);
                    }
                }

            });
        }

        final Canvas canvas = new Canvas();
        fillPaint = new Paint();
        TypedValue tv = new TypedValue();
        // The same TypedValue is reused for each attribute, and every resolve overwrites its data.
        context.getTheme().resolveAttribute(R.attr.infoOverlayBackground, tv, true);
        fillPaint.setColor(tv.data);
        borderPaint = new Paint();
        context.getTheme().resolveAttribute(R.attr.infoBorderColor, tv, true);
        borderPaint.setColor(tv.data);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.MITER);
        borderPaint.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
        dividerPaint = new Paint();
        context.getTheme().resolveAttribute(R.attr.infoDividerColor, tv, true);
        dividerPaint.setColor(tv.data);
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeJoin(Paint.Join.MITER);
        dividerPaint.setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);
        textPaint = new Paint();
        // This last resolved colour stays in tv and is reused for the TextView colour below, so
        // the resolve order matters.
        context.getTheme().resolveAttribute(R.attr.editorTextColor, tv, true);
        textPaint.setColor(tv.data);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);
        textPaint.setTypeface(Typeface.DEFAULT);
        // textPaint measures lines for wrapping and the TextView renders them, so both use 12sp in
        // the default typeface to keep measured and drawn widths in step.
        final int size = 12;
        textPaint.setTextSize(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics())
        );
        textView.setTextColor(tv.data);
        textView.setTypeface(Typeface.DEFAULT);
        textView.setIncludeFontPadding(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * getMaxWidth and getMaxHeight read this view's measured size; until it is set both return 0.
     */
    public void setParent(View parent) {
        parentView = parent;
    }

    @Override
    public synchronized void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is frozen or thawed; its children's state is not saved on its
        // own, and the text is rebuilt from SavedState instead.
        dispatchThawSelfOnly(container);
    }

    @Override
    public synchronized void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    /**
     * x is the arrow tip's horizontal position and y is the bubble's top edge, with the arrow
     * pointing up from y. Null sequences are skipped, and with format set the first sequence is
     * rendered as a title and the rest as markup.
     */
    public synchronized void show(final CharSequence[] sequences, int x, final int y, final boolean format) {
        formatted = format;
        final Rect bounds = new Rect();
        // New content always starts scrolled to the top-left corner.
        scrollView.setScrollY(0);
        horizontalScrollView.setScrollX(0);
        sections = new Spannable[0][0];
        // Zero rows: an array of length 0 whose rows would have one element each.
        lineIndices = new int[0][1];
        text = new SpannableStringBuilder();
        // E.g. a parent 1080 px wide gives getMaxWidth 720 and, with 16 px padding, max_width 704.
        int max_width = getMaxWidth() - padding;
        int line_width = 0;
        // Split every sequence into lines; lines wider than the maximum are wrapped at whitespace
        for(int i = 0, sectionNum = 0; i < sequences.length; i++) {
            final CharSequence ch = sequences[i];
            // A null sequence does not advance sectionNum, so sections only gets rows for non-null
            // input.
            if(ch == null) continue;
            final String string = ch.toString();
            // split drops trailing empty strings, so a sequence made only of newlines yields no
            // lines and an empty row.
            final String[] lines = string.split("\n");
            sections = Arrays.copyOf(sections, sections.length + 1);
            sections[sectionNum] = new Spannable[lines.length];
            for (int j = 0, k = 0; j < lines.length; j++) {
                final String line = lines[j];
                textPaint.getTextBounds(line, 0, line.length(), bounds);
                // line_width is the width of the current line, so a wide line does not cause a
                // later narrow line to be wrapped.
                line_width = bounds.right;
                // Lines that fit are kept whole, and so are every title line and every line
                // starting with ">" when formatting, however wide they are.
                if(line_width <= max_width || ((format && (line.startsWith(">") || sectionNum == 0)))) {
                    sections[sectionNum][k++] = format ? (sectionNum == 0 ? MarkupRenderer.renderTitle(line) : MarkupRenderer.render(line)) : new SpannableString(line);
                    continue;
                }
                SpannableStringBuilder sb = new SpannableStringBuilder();
                // The alternation tries the longest run first, so one to four whitespace
                // characters form one separator; longer runs leave empty groups, e.g. five spaces
                // split as four plus one.
                final String[] groups = line.split("(\\s{4}|\\s{3}|\\s{2}|\\s{1})");
                // No groups remain only for a whitespace-only line, because all of its pieces are
                // empty trailing strings that split discards.
                if(groups.length == 0) {
                    sections[sectionNum][k++] = format ? MarkupRenderer.render(line) : new SpannableString(line);
                    line_width = max_width;
                    continue;
                }
                List<String> strings;
                if(format && (line.contains("*") || line.contains("#") || line.contains("`"))) {
                    // Keep words enclosed in the same markup character together
                    strings = new ArrayList<>();
                    boolean isCode = false;
                    // A word containing '*', '`' or '#' that does not both start and end with that
                    // character is joined with the following words up to the first one containing
                    // the same character. E.g. "**a", "b", "c**" become "**a b c**" and l skips
                    // past the two words that were joined. '*' takes priority over '`', and '`'
                    // over '#'.
                    for (int l = 0; l < groups.length; l++) {
                        boolean isBold = groups[l].contains("*");
                        if (!isBold && !(isCode = groups[l].contains("`")) && !groups[l].contains("#")) {
                            strings.add(groups[l]);
                            continue;
                        }
                        String group = groups[l];
                        char c = (isBold) ? '*' : isCode ? '`' : '#';
                        if (group.startsWith(String.valueOf(c)) && group.endsWith(String.valueOf(c))) {
                            strings.add(group);
                            continue;
                        }
                        for (int m = l + 1; m < groups.length; m++) {
                            group += " " + groups[m];
                            ++l;
                            if (isBold) {
                                if (groups[m].contains("*")) break;
                            }
                            else if (isCode ? groups[m].contains("`") : groups[m].contains("#")) break;
                        }
                        strings.add(group);
                    }
                }
                else strings = Arrays.asList(groups);
                // ssb always points at the builder of the line being filled; sb and ssb are
                // reassigned together.
                SpannableStringBuilder ssb = sb;
                int n = 0;
                for(int m = 0; m < strings.size(); m++) {
                    // Length before the word is appended, used to cut the line back to the last
                    // state that fit.
                    int line_index = sb.length();
                    sb.append(((m == 0) ? "" : " ")).append(strings.get(m));
                    textPaint.getTextBounds(sb.toString(), 0, sb.length(), bounds);
                    // Adding this word made the line too wide, so the text before it is emitted
                    // and the word starts the next line; a single word wider than the limit still
                    // stays on its own line.
                    if(bounds.width() > max_width) {
                        // The row was sized for one slot per source line, so each further wrapped
                        // line adds a slot; n counts the lines emitted so far for this source
                        // line.
                        if (n >= 1) {
                            sections[sectionNum] = Arrays.copyOf(sections[sectionNum], sections[sectionNum].length + 1);
                        }
                        final SpannableStringBuilder ssb2 = new SpannableStringBuilder(sb.subSequence(0 , line_index));
                        sections[sectionNum][k++] = format ? MarkupRenderer.render(ssb2) : ssb2;
                        textPaint.getTextBounds(ssb2.toString(), 0, ssb2.length(), bounds);
                        sb = new SpannableStringBuilder(strings.get(m));
                        ssb = sb;
                        ++n;
                    }
                    else if(m == strings.size() - 1) {
                        if(n >= 1) {
                            sections[sectionNum] = Arrays.copyOf(sections[sectionNum], sections[sectionNum].length + 1);
                        }
                        textPaint.getTextBounds(sb.toString(), 0, sb.length(), bounds);
                        sections[sectionNum][k++] = (format ? MarkupRenderer.render(ssb) : ssb);
                        sb = new SpannableStringBuilder();
                        ssb = sb;
                        ++n;
                    }
                }
                // The tail is non-empty when the last word overflowed and started a new line that
                // was not yet emitted. E.g. with a 100 px limit and words of 60, 30 and 50 px, "A
                // B" is emitted on overflow and "C" here, so the row grows by one.
                if(ssb.length() > 0) {
                    if(n >= 1) {
                        sections[sectionNum] = Arrays.copyOf(sections[sectionNum], sections[sectionNum].length + 1);
                    }
                    sections[sectionNum][k++] = (format ? MarkupRenderer.render(ssb) : ssb);
                    textPaint.getTextBounds(sb.toString(), 0, sb.length(), bounds);
                }
                line_width = max_width;
            }
            ++sectionNum;
            if(sectionNum == sequences.length) break;
        }

        // Each section becomes one Spannable with its lines joined by newlines; a single-line
        // section is used as is, and any unfilled slot becomes an empty line.
        final List<Spannable> ssb = new ArrayList<>();
        for(int i = 0; i < sections.length; i++) {
            final Spannable[] ch = sections[i];
            if(ch.length == 1) {
                ssb.add(ch[0]);
            }
            else {
                final SpannableStringBuilder sb = new SpannableStringBuilder();
                for(CharSequence s : ch) {
                    if(s == null) s = "";
                    sb.append(s).append("\n");
                }
                // Removes the trailing newline; a row with no slots yields an empty entry.
                ssb.add(sb.length() > 0 ? sb.delete(sb.length() - 1, sb.length()) : sb);
            }
        }

        // Sections are separated by a blank line; remember the line index of each separator
        int line_index = 0;
        for(Spannable s : ssb) {
            final String[] lines = s.toString().split("\n");
            if(text.length() > 0) {
                text.append("\n\n");
                lineIndices = Arrays.copyOf(lineIndices, lineIndices.length + 1);
                lineIndices[lineIndices.length - 1] = new int[] { line_index++ };
            }
            line_index += lines.length;
            text.append(s);
        }

        textView.setText(text, TextView.BufferType.SPANNABLE);
        // Measured with unspecified width, so the TextView adds no wraps of its own and the line
        // counts above match its layout lines.
        measuring = true;
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measuring = false;
        textWidth = textView.getMeasuredWidth();
        {
            // E.g. text 500 px wide with max 720 and 16 px padding gives contentWidth 532.
            contentWidth = Math.min(textView.getMeasuredWidth(), getMaxWidth());
            contentWidth += padding * 2;
        }
        {
            // Only one padding is added vertically because drawOverlay places the scroller half a
            // padding below the bubble's top.
            contentHeight = Math.min(textView.getMeasuredHeight(), getMaxHeight());
            contentHeight += padding;
        }
        if(lineIndices.length > 0) {
            dividerWidth = contentWidth - padding * 2;
            // Turn separator line indices into the y offsets of the dividers
            for (int i = 0; i < lineIndices.length; i++) {
                // Offset = line ascent (negative) + 1.75 × descent + baseline of the blank
                // separator line. E.g. ascent -20, descent 5 and baseline 100 give (int) 88.75 =
                // 88.
                lineIndices[i][0] = (int) (
                        textView.getLayout().getLineAscent(lineIndices[i][0]) +
                        textView.getLayout().getLineDescent(lineIndices[i][0]) * 1.75f +
                        textView.getLayout().getLineBaseline(lineIndices[i][0])
                );
            }
        }
        final int half_width = contentWidth / 2;
        // Half the arrow's base width: the smaller of 1/24 of the max width and 1/16 of the
        // content width. E.g. max 720 and content 400 give min(30, 25) = 25.
        final int arrow_width = Math.min(getMaxWidth() / 24, half_width / 8);
        int left = x - half_width;
        int right = x + half_width;
        // A bubble that would cross the left edge is shifted right by the overflow while keeping
        // its width.
        if(left < 0) {
            int offset = Math.abs(left);
            right += offset;
            left = 0;
        }
        bubblePath = new Path();
        final RectF rect = new RectF(left, y, right, y + contentHeight);
        if(Build.VERSION.SDK_INT >= 21) {
            bubblePath.addRoundRect(rect, 4.0f, 4.0f, Path.Direction.CW);
        }
        else {
            bubblePath.addRect(rect, Path.Direction.CW);
        }
        arrowPath = new Path();
        // Triangle from (x - w, y) up to the tip (x, y - arrowHeight) and down to (x + w, y);
        // filling closes the open contour implicitly.
        arrowPath.moveTo(x - arrow_width, y);
        arrowPath.lineTo(x, y - this.arrowHeight);
        arrowPath.lineTo(x + arrow_width, y);

        bubbleX = left;
        bubbleY = y;

        background.setVisibility(VISIBLE);
        outlineView.setVisibility(VISIBLE);
        scrollView.setVisibility(VISIBLE);
    }

    /**
     * Nulling the paths and sections makes drawOverlay draw nothing and hasBubblePath report
     * false; text and lineIndices keep their values.
     */
    public synchronized void clear() {
        bubblePath = arrowPath = null;
        sections = null;
        bubbleX = bubbleY = 0;
        textView.setText("");
        background.setVisibility(INVISIBLE);
        outlineView.setVisibility(INVISIBLE);
        scrollView.setVisibility(INVISIBLE);
    }

    public synchronized boolean isFormatted() {
        return formatted;
    }

    @Override
    public synchronized void onRestoreInstanceState(Parcelable state) {
        // Any state that is not a SavedState is passed to the superclass untouched.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState ss = (SavedState)state;
        bubblePath = ss.bubblePath;
        arrowPath = ss.arrowPath;
        bubbleX = ss.bubbleX;
        bubbleY = ss.bubbleY;
        sections = ss.sections;
        text = ss.text;
        lineIndices = ss.lineIndices;
        contentWidth = ss.contentWidth;
        contentHeight = ss.contentHeight;
        textWidth = ss.textWidth;
        dividerWidth = ss.dividerWidth;
        formatted = ss.formatted;
        // Text is shown only when a bubble path was saved, but all three children are made visible
        // either way.
        textView.setText(bubblePath != null ? text : "", TextView.BufferType.SPANNABLE);
        background.setVisibility(VISIBLE);
        outlineView.setVisibility(VISIBLE);
        scrollView.setVisibility(VISIBLE);
        invalidate();
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    public synchronized Parcelable onSaveInstanceState() {
        // The fields are stored by reference in the SavedState object.
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.bubblePath = bubblePath;
        ss.arrowPath = arrowPath;
        ss.bubbleX = bubbleX;
        ss.bubbleY = bubbleY;
        ss.sections = sections;
        ss.text = text;
        ss.lineIndices = lineIndices;
        ss.contentWidth = contentWidth;
        ss.contentHeight = contentHeight;
        ss.textWidth = textWidth;
        ss.dividerWidth = dividerWidth;
        ss.formatted = formatted;
        return ss;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Called from the background child's onDraw with fillPaint. Each path gets its border stroke
     * first and its fill second, so the fill covers the inner half of the stroke. The arrow's fill
     * also covers the outer half of the bubble's border where the arrow meets the top edge.
     */
    public final synchronized void drawOverlay(Canvas canvas, Paint paint) {
        if(bubblePath == null || arrowPath == null || sections == null) return;
        canvas.drawPath(bubblePath, borderPaint);
        canvas.drawPath(bubblePath, paint);
        canvas.drawPath(arrowPath, borderPaint);
        canvas.drawPath(arrowPath, paint);
        if(Build.VERSION.SDK_INT >= 21) {
            outlineView.invalidateOutline();
            background.invalidateOutline();
            scrollView.invalidateOutline();
        }
        // Keeps the scroller above the background and moves it onto the bubble on every draw,
        // since onLayout places it at the origin.
        if(scrollView.getZ() < background.getZ()) scrollView.setZ(background.getZ() + 1);
        scrollView.setX(bubbleX + padding);
        scrollView.setY(bubbleY + (float)padding / 2);
        canvas.save();
        int scrollY = scrollView.getScrollY();
        // Dividers are in text coordinates, so shifting by the scroll offset makes them move with
        // the text.
        canvas.translate(0, -scrollY);

        if(lineIndices != null && textView.getLayout() != null) {
            // Draw only the dividers inside the visible part of the bubble
            for(int i = 0; i < lineIndices.length; i++) {
                // A divider is drawn only if its offset lies strictly between scrollY and scrollY
                // + contentHeight; e.g. with scrollY 50 and contentHeight 300 that is offsets 51
                // to 349.
                if (
                        (scrollY < lineIndices[i][0]) &&
                        (scrollY > lineIndices[i][0] - contentHeight)
                ) {
                    canvas.drawLine(bubbleX + padding, bubbleY + lineIndices[i][0], bubbleX + padding + dividerWidth, bubbleY + lineIndices[i][0], dividerPaint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the scroller is measured explicitly, and its own onMeasure replaces the specs with
        // the content size.
        scrollView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The background and outline children cover the whole view, while the scroller's right and
        // bottom edges come from the content size; drawOverlay then moves it onto the bubble.
        background.layout(l, t, r, b);
        outlineView.layout(l, t, r, b);
        scrollView.layout(l, t, contentWidth - padding, contentHeight - padding);
    }

    public final int getMaxHeight() {
        // Two thirds of the parent's measured size, e.g. 1920 px gives 1280; it is 0 without a
        // parent or before the parent is measured.
        return parentView == null ? 0 : (int) (parentView.getMeasuredHeight() / 1.5f);
    }

    public final int getMaxWidth() {
        return parentView == null ? 0 : (int)(parentView.getMeasuredWidth() / 1.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Paints the bubble before the scroller so the text lies above the fill.
        background.draw(canvas);
        scrollView.draw(canvas);
    }

    @Override
    public synchronized void invalidate() {
        // Also invalidates the background and the scroller so the bubble, its dividers and the
        // text redraw together.
        super.invalidate();
        background.invalidate();
        scrollView.invalidate();
    }

    public synchronized boolean hasBubblePath() {
        return (bubblePath != null);
    }

    /**
     * Holds references to the computed bubble state; it defines no parcel writing of its own, so
     * these fields exist only in this object instance.
     */
    public static class SavedState extends BaseSavedState {

        public Path bubblePath;
        public Path arrowPath;
        public Spannable[][] sections;
        public int bubbleX;
        public int bubbleY;
        public SpannableStringBuilder text;
        public int[][] lineIndices;
        public int contentWidth;
        public int contentHeight;
        public int textWidth;
        public int dividerWidth;
        public boolean formatted;

        public SavedState(Parcelable superState) {
            super(superState);
        }
    }

}
