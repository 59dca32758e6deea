/*
 * Feeds a RecyclerView from StatusHub message lists, driven by two static values shared by every
 * adapter instance: mode and selectedPosition. setMode takes the list for a mode from
 * StatusHub.getMessages(), and selectItem switches between a list of reports and the diagnostics
 * of one report. getItemViewType, onCreateViewHolder and bindItem each read those statics to
 * choose the layout, holder class and binding, so they must not change between those calls except
 * under StatusHub.lock. When a report is selected, messageContainer shows it as a header, bound by
 * the same bindElement used for report rows. Row clicks go to the ItemEventListener, with role 0
 * from message rows and role 1 from report rows.
 */
package com.zennotor.igneous;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.StatusHub.StatusMessages.BuildReport;
import com.zennotor.igneous.StatusHub.StatusMessages.StatusMessage;
import com.zennotor.igneous.fragments.dialog.SetupDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.tools.Diagnostic;

import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.io.SafeRunner;
import app.io.ToastUtils;

/**
 * Lists status messages for the current mode. Mode 0 is the overview; any other mode lists
 * BuildReports. When selectedPosition is set, it lists the diagnostics of that one report instead.
 * All access to items is guarded by StatusHub.lock.
 */
@SuppressWarnings("all")
public class KeyMessageAdapter extends RecyclerView.Adapter<KeyMessageAdapter.BaseViewHolder> {
    public final BaseActivity activity;
    /**
     * Header above the list that shows the selected report, bound through a temporary
     * ElementViewHolder.
     */
    public final RelativeLayout messageContainer;
    /**
     * Shown only when items is empty.
     */
    public final View labelView;
    /**
     * Replaced by setMode with the list for the current mode, and edited in place by
     * removeItemsByKind.
     */
    public ArrayList<? extends StatusMessage> items;
    public FragmentManager fragmentManager;
    public final Drawable classIcon;
    public final Drawable interfaceIcon;
    public final Drawable enumIcon;
    public final int primaryColor;
    public final int errorColor;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static int mode;
    /**
     * -2 means no report is selected. getItemViewType returns -3 while a report is selected.
     */
    public static int selectedPosition = -2;
    public ItemEventListener itemListener;
    /**
     * Bottom padding of messageContainer before the header is first shown. -1 until then.
     */
    private int containerBottomPadding = -1;
    
    /**
     * With no selection, position indexes items. With a selection, items is always read at
     * selectedPosition and position indexes that report's diagnostics. A diagnostic of any kind
     * other than ERROR is tinted primaryColor, and errors keep the default text color. The title
     * reads line, colon, column.
     */
    private void bindItem(int position, @NonNull final BaseViewHolder holder) {
        StatusMessage messages =
                items.get(selectedPosition == -2 ? position : selectedPosition);
        
        BuildReport report;
        if (mode == 0) {
            ((MessageViewHolder) holder).titleText.setText(StatusHub.StatusMessages.describe(messages));
        } else {
            report =
                    (BuildReport) messages;
            if (selectedPosition != -2) {
                MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                Diagnostic entry = report.getDiagnostic(position);
                boolean warning = entry.getKind() != Diagnostic.Kind.ERROR;
                SpannableString span = new SpannableString(entry.getMessage(Locale.ENGLISH));
                if (warning) {
                    span.setSpan(new ForegroundColorSpan(primaryColor), 0, span.length(), 0);
                }
                messageViewHolder.tag = report.source;
                MessageViewHolder.setIndex(messageViewHolder, getDiagnosticPosition(entry));
                messageViewHolder.titleText.setText(entry.getLineNumber() + LocalizedStrings.colon + entry.getColumnNumber());
                messageViewHolder.messageText.setText(span);
            } else {
                bindElement(report, (ElementViewHolder) holder);
            }
        }
        if (position == 0) {
            // The first row gets 8dp top padding, rounded to the nearest pixel: density 2.75 gives
            // 22.5, which becomes 22. Other rows get back their inflated padding.
            holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
                    (int) (BaseActivity.appContext.getResources().getDisplayMetrics().density * 8 + 0.5f),
                    holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());
        } else {
            holder.itemView.setPadding(holder.itemView.getPaddingLeft(), holder.initialTopPadding,
                    holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());
        }
        // The last row gets a bottom margin of 2.5 screen heights' worth of fraction, so a 2000 px
        // screen gives 800 px and the last row can scroll up to mid-screen. Other rows are reset
        // to 0 because holders are recycled.
        if (position == getItemCount() - 1) {
            ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).bottomMargin =
                    (int) (BaseActivity.appContext.getResources().getDisplayMetrics().heightPixels / 2.5f);
        } else {
            ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).bottomMargin = 0;
        }
    }
    
    /**
     * Uses getPosition when the start position is -1, which is Diagnostic.NOPOS.
     */
    public static long getDiagnosticPosition(@NonNull final Diagnostic entry) {
        return entry.getStartPosition() == -1 ? entry.getPosition() : entry.getStartPosition();
    }
    
    /**
     * Picks the icon by comparing the label case-insensitively with the localized words for class
     * and interface, and uses the enum icon for anything else. The name shown is the text after
     * the last LocalizedStrings.point in report.message. The package line shows the text before
     * it, or the default compiler text when there is no point.
     */
    public final void bindElement(@NonNull final BuildReport report, final ElementViewHolder elementHolder) {
        elementHolder.nameText.setSelected(true);
        String clsLabel = report.label;
        if (clsLabel.toLowerCase().equals(BaseActivity.appContext.getString(R.string.word_class)
                .toLowerCase())) {
            elementHolder.icon.setImageDrawable(classIcon);
        } else if (clsLabel.toLowerCase().equals(BaseActivity.appContext.getString(R.string.word_interface)
                .toLowerCase())) {
            elementHolder.icon.setImageDrawable(interfaceIcon);
        } else {
            elementHolder.icon.setImageDrawable(enumIcon);
        }
        boolean errors = report.errorCount > 0;
        String warnings = report.warningCount > 0
                ? BaseActivity.appContext.getString(R.string.word_warning) + LocalizedStrings.colon + LocalizedStrings.space +
                report.warningCount
                : "";
        String errorMessages = errors
                ? BaseActivity.appContext.getString(R.string.word_error)
                + LocalizedStrings.colon + LocalizedStrings.space +
                report.errorCount
                : "";
        String misc = BaseActivity.appContext.getString(R.string.misc_package);
        String packageName =
                report.message;
        if (packageName.contains(LocalizedStrings.point)) {
            packageName = (packageName.substring(packageName.lastIndexOf(LocalizedStrings.point) + 1));
        }
        // The comma separator appears only when both errors and warnings are present. If either
        // count is 0, its part is an empty string.
        String details = errorMessages +
                (!warnings.isEmpty()
                        &&
                        errors
                        ? LocalizedStrings.comma + LocalizedStrings.space : "") + warnings;
        
        SpannableString metrics = new SpannableString(details);
        if (errors) {
            // Tints only the digits of the error count. With errorCount 12, that is the last 2
            // characters of errorMessages.
            metrics.setSpan(new ForegroundColorSpan(errorColor), errorMessages.length()
                    - String.valueOf(report.errorCount).length(), errorMessages.length(), 0);
        }
        if (!warnings.isEmpty()) {
            // Warnings come last in details, so their count digits are the final characters of
            // metrics.
            metrics.setSpan(new ForegroundColorSpan(primaryColor),
                    metrics.length() - String.valueOf(report.warningCount).length(), metrics.length(), 0);
        }
        elementHolder.nameText.setText(packageName);
        elementHolder.detailsText.setText(metrics);
        
        elementHolder.fullName = report.source;
        
        SpannableString packageValue;
        if (report.message.contains(LocalizedStrings.point)) {
            packageValue = new SpannableString(misc
                    + LocalizedStrings.tab
                    + report.message.substring(0,
                    report.message.lastIndexOf(LocalizedStrings.point)));
        } else {
            packageValue = new SpannableString(misc
                    + LocalizedStrings.tab + BaseActivity.appContext.getString(R.string.compiler_default)
            );
        }
        // Tints only the text after misc and the tab.
        packageValue.setSpan(new ForegroundColorSpan(primaryColor), misc.length() + LocalizedStrings.tab.length(), packageValue.length(), 0);
        elementHolder.packageText.setText(packageValue);
    }
    
    public void updateLabelVisibility() {
        synchronized (StatusHub.lock) {
            labelView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
    
    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    /**
     * Chooses the layout from the static state, not from viewType. Only the report list uses
     * ElementViewHolder. A diagnostic row passes -2 so its holder binds messageText. Other message
     * rows pass the overview code.
     */
    @NonNull
    @Override
    public KeyMessageAdapter.BaseViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                              final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        KeyMessageAdapter.BaseViewHolder viewHolder;
        int viewId;
        if (mode == 0) {
            viewId = R.layout.key_message_overview;
        } else if (selectedPosition != -2) {
            viewId = R.layout.key_message_project_element;
        } else {
            viewId = R.layout.key_message_project;
        }
        View view = inflater.inflate(viewId, parent, false);
        if (mode != 0 && selectedPosition == -2) {
            viewHolder = new ElementViewHolder
                    ((RelativeLayout) view,
                            itemListener, primaryColor);
        } else {
            viewHolder = new MessageViewHolder
                    (activity, mainHandler,
                            (LinearLayout) view, itemListener, selectedPosition != -2 ?
                            -2 : viewType, fragmentManager);
        }
        return viewHolder;
    }
    
    /**
     * Removes every item whose code equals kind while holding the lock, then refreshes the empty
     * label.
     */
    public void removeItemsByKind(int kind) {
        synchronized (StatusHub.lock) {
            Iterator<? extends StatusMessage> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().code == kind) {
                    iterator.remove();
                }
            }
            updateLabelVisibility();
        }
    }
    
    /**
     * A call for a mode other than the current one is ignored. The original bottom padding is
     * captured only once, so repeated selections do not stack the extra 4dp. At density 2 with 10
     * px original padding, the header gets 16 px top and 18 px bottom.
     */
    public void selectItem(final int mode, final int position) {
        synchronized (StatusHub.lock) {
            if (KeyMessageAdapter
                    .mode != mode) {
                return;
            }
            selectedPosition = position;
            if (position != -2 &&
                    position < items.size()) {
                messageContainer.setVisibility(View.VISIBLE);
                bindElement((BuildReport) items.get(selectedPosition),
                        (new ElementViewHolder(messageContainer, null, primaryColor)));
                if (containerBottomPadding < 0) {
                    containerBottomPadding = messageContainer.getPaddingBottom();
                }
                messageContainer.setPadding(messageContainer.getPaddingLeft(),
                        (int) (BaseActivity.appContext.getResources().getDisplayMetrics().density * 8 + 0.5f),
                        messageContainer.getPaddingRight(),
                        (int) (BaseActivity.appContext.getResources().getDisplayMetrics().density * 4 + 0.5f) +
                                containerBottomPadding);
            } else {
                messageContainer.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }
    }
    
    /**
     * Swaps the list for the new mode and refreshes both the rows and the empty label under the
     * lock.
     */
    public void setMode(final int mode) {
        synchronized (StatusHub.lock) {
            KeyMessageAdapter.mode = mode;
            items = StatusHub.getMessages()[KeyMessageAdapter.mode];
            notifyDataSetChanged();
            updateLabelVisibility();
        }
    }
    
    /**
     * Looks up views on the activity, so it must run after the activity's content view is set. One
     * TypedValue is reused for each theme attribute, and each color is read before the next
     * resolve overwrites it.
     */
    public KeyMessageAdapter(final BaseActivity activity,
                             FragmentManager fragmentManager,
                             final ItemEventListener view) {
        this.activity = activity;
        this.messageContainer =
                activity.findViewById(R.id.view);
        this.labelView = activity.findViewById(R.id.labelMessages);
        this.items = new ArrayList<>();
        this.fragmentManager = fragmentManager;
        this.itemListener = view;
        classIcon = CustomImageView.loadDrawable(activity, R.attr.classDrawable);
        interfaceIcon = CustomImageView.loadDrawable(activity, R.attr.interfaceDrawable);
        enumIcon = CustomImageView.loadDrawable(activity, R.attr.enumDrawable);
        
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(R.attr.errorColor, typedValue, true);
        errorColor = typedValue.data;
        activity.getTheme().resolveAttribute(R.attr.primary, typedValue, true);
        primaryColor = typedValue.data;
        activity.getTheme().resolveAttribute(R.attr.secondary, typedValue, true);
    }
    
    /**
     * In mode 0 the view type is the item's code. In other modes it only marks whether a report is
     * selected.
     */
    @Override
    public int getItemViewType(final int position) {
        synchronized (StatusHub.lock) {
            if (mode == 0) {
                return items.get(position).code;
            } else if (selectedPosition != -2) {
                return -3;
            } else {
                return -2;
            }
        }
    }
    
    /**
     * Binds while holding StatusHub.lock, so items cannot change during a bind.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int i) {
        synchronized (StatusHub.lock) {
            SafeRunner.runSafely(() -> bindItem(i, holder));
        }
    }
    
    /**
     * With a selection, the count is that report's diagnostic count. Any Throwable, such as a
     * stale selectedPosition, is reported and the count becomes 0.
     */
    @Override
    public int getItemCount() {
        synchronized (StatusHub.lock) {
            try {
                if (mode != 0 && selectedPosition != -2) {
                    return ((BuildReport) items
                            .get(selectedPosition)).getDiagnosticCount();
                }
                return items.size();
            } catch (Throwable e) {
                SafeRunner.reportError(e);
                return 0;
            }
        }
    }
    
    public interface ItemEventListener {
        /**
         * role is 0 from a message row, with tag and index as data, and 1 from a report row, with
         * fullName as data.
         */
        void onEvent(int position, int role, Object... data);
    }
    
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ItemEventListener callback;
        /**
         * The padding from the inflated layout, which bindItem restores on rows that are no longer
         * first.
         */
        private final int initialTopPadding;
        
        public BaseViewHolder(final View itemView, final ItemEventListener controller) {
            super(itemView);
            this.callback = controller;
            this.initialTopPadding = itemView.getPaddingTop();
            // Rows without a listener, such as the header, get no click handling.
            if (callback != null) {
                itemView.setOnClickListener(this);
            }
        }
    }
    
    public static class MessageViewHolder extends BaseViewHolder implements View.OnLongClickListener {
        public final TextView titleText;
        public long index;
        public String tag;
        public final Handler handler;
        public final TextView messageText;
        
        public MessageViewHolder(final BaseActivity activity,
                                 final Handler handler, final LinearLayout view,
                                 final ItemEventListener listener, final int mode,
                                 final FragmentManager fm) {
            super(view, listener);
            this.handler = handler;
            view.setOnLongClickListener(this);
            titleText = view.findViewById(R.id.text);
            
            // -2 marks a diagnostic row, which has a second text view. For overview codes 0 and 1,
            // the later setOnClickListener replaces this holder as the click listener, so those
            // rows open the setup dialog instead of calling onClick.
            if (mode == -2) {
                messageText = view.findViewById(R.id.text1);
            } else {
                if (mode == 0 || mode == 1) {
                    view.setOnClickListener(e -> openSetupDialog(fm, e));
                }
                messageText = null;
            }
        }
        
        public static long setIndex(final MessageViewHolder holder, final long index) {
            holder.index = index;
            return index;
        }
        
        public static void openSetupDialog(final FragmentManager fm, final View e) {
            SetupDialogFragment setupDialog =
                    new SetupDialogFragment();
            setupDialog.showDialog(null, fm, BaseActivity.appContext.getString(R.string.tag_setup));
        }
        
        @Override
        public void onClick(final View view) {
            int position = getLayoutPosition();
            ToastUtils.showToast(view.getContext(), "" + position, Toast.LENGTH_SHORT);
            ItemEventListener callback = this.callback;
            if (callback != null) {
                // index is the diagnostic's source position, narrowed to int.
                callback.onEvent(position, 0, tag, (int) index);
            }
        }
        
        @Override
        public boolean onLongClick(final View v) {
            // Copies the message text when the row has it, otherwise the title. Returning true
            // consumes the long click, so no click follows.
            FileUtils.copyToClipboard((messageText != null ? messageText : titleText).getText().toString(), handler);
            return true;
        }
    }
    
    public static class ElementViewHolder extends BaseViewHolder {
        
        public RelativeLayout root;
        public String fullName;
        public AppCompatImageView icon;
        public TextView nameText;
        public TextView detailsText;
        public TextView packageText;
        
        /**
         * nameColor colors the name text of every element row and of the header.
         */
        public ElementViewHolder(final RelativeLayout root, final ItemEventListener listener,
                                 final int nameColor) {
            super(root, listener);
            this.root = root;
            icon = root.findViewById(R.id.type);
            nameText = this.root.findViewById(R.id.text);
            packageText = this.root.findViewById(R.id.text1);
            detailsText = this.root.findViewById(R.id.text2);
            nameText.setTextColor(nameColor);
        }
        
        @Override
        public void onClick(final View view) {
            int position = getLayoutPosition();
            ToastUtils.showToast(view.getContext(), "" + position, Toast.LENGTH_SHORT);
            ItemEventListener callback = this.callback;
            if (callback != null) {
                // fullName is the report's source, set in bindElement.
                callback.onEvent(position, 1, fullName);
            }
        }
    }
}
