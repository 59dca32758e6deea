/*
 * Feeds a RecyclerView gutter: itemCount numbered rows followed by extraCount blank padding rows.
 * The row width comes from measuring the digits of itemCount with paint at textSize. addItem,
 * removeItem, setItemCount and setTextSize recompute that width without notifying the
 * RecyclerView, so it is only applied when rows are created or rebound. setExtraCount always
 * triggers a full rebind, and setBottomMargin does so when its value changes. Binding styles each
 * row by position: the first row is taller and bottom-aligned, the last numbered row carries
 * lastBottomMargin, and padding rows are invisible.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.io.DebugLog;
import app.io.LocalizedStrings;
import app.io.ToastUtils;

import com.zennotor.igneous.LineView;
import com.zennotor.igneous.R;

import java.util.ArrayList;

import settings.Prefs;

public class LineNumberAdapter extends RecyclerView.Adapter<LineNumberAdapter.LineNumberViewHolder> {
    public static final String TAG = "u2";
    public int itemCount;
    public final Paint paint;
    public int itemHeight, itemWidth;
    public float textSize;
    public final int minWidth;
    /**
     * Blank rows after the last line. getItemCount counts them, but they show no number.
     */
    public int extraCount;
    public int lastBottomMargin;
    public LineView lastBoundView;
    public Context context;
    public final ColorStateList textColors;
    /**
     * -1 means no row is selected. setSelectedPosition does not notify, so the change appears on
     * the next bind.
     */
    public int selectedPosition = -1;


    public LineNumberAdapter(int itemCount, Context context) {
        this.itemCount = itemCount;
        this.context = context;
        new ArrayList<>();
        minWidth = (int) context.getResources().getDimension(R.dimen.line_number_key_width_min);
        // The preference is in sp and is converted to pixels with rounding bias. For example, 13 ×
        // scaledDensity 2.0 + 0.5 = 26.5 px.
        textSize = Prefs.getPreferences().getInt(context.getString(R.string.pref_text_size), 13) * context.getResources().getDisplayMetrics().scaledDensity + 0.5f;
        paint = new Paint();
        paint.setTextSize(textSize);
        context.getResources().getDimension(R.dimen.line_number_key_padding_min);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.lineNumberTextColor, typedValue, true);
        int lineNumberTextColor = typedValue.data;
        context.getTheme().resolveAttribute(R.attr.lineNumberTextSelectedColor, typedValue, true);
        int lineNumberTextSelectedColor = typedValue.data;
        // The first matching state wins. Selected, pressed, hovered and focused rows use the
        // selected colour, and other enabled rows use the normal colour.
        textColors = new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_selected},
                        new int[] {android.R.attr.state_pressed},
                        new int[] {android.R.attr.state_hovered},
                        new int[] {android.R.attr.state_focused},
                        new int[] {android.R.attr.state_enabled}
                },
                new int[] {
                        lineNumberTextSelectedColor,
                        lineNumberTextSelectedColor,
                        lineNumberTextSelectedColor,
                        lineNumberTextSelectedColor,
                        lineNumberTextColor
                }
        );
    }
    public void addItem() {
        DebugLog.logInfo(TAG, "addItem");
        itemCount++;
        updateWidth(itemCount);
    }
    public int getLineCount() {
        return  itemCount;
    }
    @Override
    public void onBindViewHolder(final LineNumberViewHolder holder, final int position) {
        DebugLog.logInfo(TAG, "onBindViewHolder");
        lastBoundView = holder.lineView;
        // Padding rows. A recycled first-row view is recognised by its bottom gravity and reset to
        // normal height and centred text.
        if (position >= itemCount) {
            lastBoundView.setVisibility(View.INVISIBLE);
            if  ((lastBoundView.getGravity() & Gravity.BOTTOM) != 0)  {
                lastBoundView.getLayoutParams().height = itemHeight;
                lastBoundView.setGravity(Gravity.CENTER);
            }
            ((RecyclerView.LayoutParams) lastBoundView.getLayoutParams()).bottomMargin = 0;
        }
        else {
            lastBoundView.setVisibility(View.VISIBLE);
            if (position == 0) {
                // The first row is 8 dp taller. At density 3 that is (int) 24.5 = 24 px added to
                // itemHeight.
                int margin = (int) ((8 * context.getResources().getDisplayMetrics().density) + 0.5f);
                lastBoundView.getLayoutParams().height = margin + itemHeight;
                lastBoundView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                ((RecyclerView.LayoutParams) lastBoundView.getLayoutParams()).bottomMargin = 0;
            }
            else {
                // Views are recycled, so a former first row must be reset here too.
                if  ((lastBoundView.getGravity() & Gravity.BOTTOM) != 0)  {
                    lastBoundView.getLayoutParams().height = itemHeight;
                    lastBoundView.setGravity(Gravity.CENTER);
                }
                // Only the last numbered row keeps the extra bottom margin. Every other row is
                // reset to 0.
                if (position == this.itemCount - 1) {
                    ((RecyclerView.LayoutParams) lastBoundView.getLayoutParams()).bottomMargin = lastBottomMargin;
                }
                else {
                    ((RecyclerView.LayoutParams) lastBoundView.getLayoutParams()).bottomMargin = 0;
                }

            }
            if (position == selectedPosition) {
                lastBoundView.setStateSelected(true);
            }
            else {
                lastBoundView.setStateSelected(false);
            }
            // Rows show 1-based line numbers.
            lastBoundView.setText(String.valueOf(position + 1));
            // Text size and width are only set when they differ, which avoids a relayout on every
            // bind.
            if  ((lastBoundView.getLayoutParams().width != itemWidth) || (lastBoundView.getTextSize() != textSize))  {
                lastBoundView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                lastBoundView.getLayoutParams().width = itemWidth;
            }
            lastBoundView.setContentDescription(this.context.getResources().getString(R.string.bundle_line) + LocalizedStrings.space + (position + 1));
            // A new delegate is set on each bind to label the click action for accessibility
            // services.
            lastBoundView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId(),
                                context.getResources().getString(R.string.misc_insert_undo_breakpoint)));
                    }
                }
            });
        }
    }

    @Override
    public LineNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DebugLog.logInfo(TAG, "onCreateViewHolder");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LineView lineView = (LineView) inflater.inflate(R.layout.line_number_key, parent, false);
        lineView.setTextColor(textColors);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) lineView.getLayoutParams();
        if (itemHeight != 0) {
            layoutParams.height = itemHeight;
        }
        // At creation, the width adds the view's padding to itemWidth and is at least minWidth.
        // Until a width has been measured, minWidth is used.
        layoutParams.width = Math.max(minWidth, itemWidth != 0 ? lineView.getPaddingStart() + itemWidth + lineView.getPaddingEnd() : 0);
        return new LineNumberViewHolder(lineView);
    }

    public void removeItem() {
        DebugLog.logInfo(TAG, "removeItem");
        itemCount--;
        updateWidth(itemCount);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setExtraCount(int extraCount) {
        this.extraCount = extraCount;
        // Rebinds every row because the total count has changed.
        notifyDataSetChanged();
    }

    public void setBottomMargin(int height) {
        // Skips the rebind when the margin is unchanged.
        if (lastBottomMargin != height) {
            lastBottomMargin = height;
            notifyDataSetChanged();
        }
    }

    public void setItemCount(int count){
        itemCount = count;
        updateWidth(itemCount);
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
        updateWidth(itemCount);
    }


    public final void updateWidth(int itemCount) {
        // Measures the digits of the line count, the widest number shown, and allows 1.5 times
        // that width. For example, "120" measuring 30 px gives 45 px unless minWidth is larger.
        int verticalWidth = (int) (paint.measureText((String.valueOf(itemCount))) + 0);
        itemWidth = (int) Math.max(minWidth, verticalWidth * 1.5);
    }

    @Override
    public int getItemCount() {
        // Includes the blank padding rows.
        return itemCount + extraCount;
    }


    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, so any holder can be recycled for any position.
        return 1;
    }


    public static class LineNumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LineView lineView;
        public LineNumberViewHolder(LineView lineView) {
            super(lineView);
            this.lineView = lineView;
            lineView.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // The toast shows the 0-based layout position, one less than the number displayed on
            // the row.
            int position = getLayoutPosition();
            ToastUtils.showToast(v.getContext(), position + "", Toast.LENGTH_SHORT);
        }
    }

}
