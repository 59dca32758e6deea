/*
 * Shows code-completion suggestions in a RecyclerView, turning each encoded suggestion string into
 * a main label, a secondary label and an icon. Suggestions arrive through setSuggestions as a list
 * of strings plus an int array; onBindViewHolder uses AutoCompletePresenter.findSection on that
 * array to get each row's kind and takes slot 3 as a member-list flag. Class rows are looked up
 * through AutoCompleteCodeAnalyzer, and the class, interface or enum result is cached per position
 * in kindCache, which setSuggestions reallocates. Row clicks and key presses are passed to an
 * ItemEventListener that each holder keeps through a weak reference.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.io.DebugLog;
import app.io.LocalizedStrings;
import app.io.ToastUtils;

import classmodel.ClassInfo;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.CustomImageView;
import com.zennotor.igneous.R;

import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AutoCompleteListAdapter extends RecyclerView.Adapter<AutoCompleteListAdapter.AutoCompleteViewHolder> {
    public final String defaultLabel;
    public final Drawable classIcon;
    public final Drawable interfaceIcon;
    public final Drawable enumIcon;
    public final Drawable packageIcon;
    public final Drawable fieldIcon;
    public final Drawable methodIcon;
    /**
     * Starts as an empty list with an empty index array so getItemCount returns 0 before any
     * suggestions are set.
     */
    public Pair<? extends List<String>, int[]> suggestions = new Pair<>(new ArrayList<String>(), new int[0]);
    public ItemEventListener listener;
    // Per-position icon kind: 1 class, 2 interface, 3 enum, 0 not resolved yet.
    public byte[] kindCache;
    public AutoCompleteView autoCompleteView;
    public int createdCount;

    /**
     * Holds one row's views; the weak listener reference keeps a view that is cached or recycled
     * from holding the listener alive.
     */
    public static class AutoCompleteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnKeyListener {
        public TextView primaryText, secondaryText;
        public RelativeLayout itemLayout;

        public WeakReference<ItemEventListener> listenerRef;
        /**
         * True only while a finger-up touch event is being processed, so the focus listener can
         * tell a tap that moved focus from focus arriving by other means.
         */
        public boolean pressed;

        public AutoCompleteViewHolder(RelativeLayout itemView, ItemEventListener listener) {
            super(itemView);
            itemLayout = itemView;
            itemLayout.setOnClickListener(this);
            itemLayout.setOnKeyListener(this);
            primaryText = itemLayout.findViewById(R.id.text);
            secondaryText = itemLayout.findViewById(R.id.text1);
            listenerRef = new WeakReference<>(listener);
            itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // In touch mode a tap on a focusable row can be used up giving it focus, so a
                    // focus gain during that tap performs the click itself.
                    if (hasFocus) {
                        if (pressed)
                            view.performClick();

                        pressed = false;
                    }
                }
            });
            itemLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The flag is set before the view handles the event and cleared right after,
                    // so it is only seen by focus changes caused by that event.
                    pressed = event.getAction() == MotionEvent.ACTION_UP;
                    boolean handled = v.onTouchEvent(event);
                    pressed = false;
                    return handled;
                }
            });
        }

        public static boolean isPressed(AutoCompleteViewHolder holder) {
            return holder.pressed;
        }

        public static boolean setPressed(AutoCompleteViewHolder holder, boolean pressed) {
            holder.pressed = pressed;
            return pressed;
        }

        @Override
        public void onClick(View v) {
            // The layout position is what the listener receives, so it matches the row as drawn
            // even while adapter updates are still pending.
            int pos=getLayoutPosition();

            ToastUtils.showToast(v.getContext(), ""+pos, 0);

            if (listenerRef.get() != null)
                listenerRef.get().onItemClick(pos);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Returns false when the listener is gone so the key event keeps going through normal
            // view handling.
            if (listenerRef.get() != null)
                return listenerRef.get().onItemKey(keyCode);

            return false;
        }
    }

    public AutoCompleteListAdapter (AutoCompleteView v) {
        autoCompleteView = v;
        // Icons are resolved from theme attributes of the view's context, so they follow the
        // current theme.
        defaultLabel = BaseActivity.appContext.getString(R.string.autocomplete_default);
        Context c = v.getContext();
        classIcon = CustomImageView.loadDrawable(c, R.attr.classSmallDrawable);
        interfaceIcon = CustomImageView.loadDrawable(c, R.attr.interfaceSmallDrawable);
        enumIcon = CustomImageView.loadDrawable(c, R.attr.enumSmallDrawable);
        packageIcon = CustomImageView.loadDrawable(c, R.attr.packageDrawable);
        fieldIcon = CustomImageView.loadDrawable(c, R.attr.fieldDrawable);
        methodIcon = CustomImageView.loadDrawable(c, R.attr.methodDrawable);

    }

    public ItemEventListener getListener() {
        return listener;
    }

    @Override
    public void onBindViewHolder(final AutoCompleteViewHolder holder, int position) {
        // Positions beyond the list are skipped and the holder keeps whatever it showed before.
        if (position >= suggestions.first.size())
            return;

        int kind = AutoCompletePresenter.findSection(suggestions.second, position);
        String suggestion = suggestions.first.get(position);

        // Slot 3 equal to 1 sends every row down the member branch whatever its kind.
        final boolean isField = suggestions.second[3] == 1;
        final boolean isDefaultItem = kind == 0;
        final boolean isMember = isDefaultItem && suggestion.indexOf('(') != -1;

        boolean isPackage = false;
        boolean useHint = false;

        String primaryLabel, secondaryLabel = defaultLabel;

        // Type rows encode parts with '^', '.' and '%': the last '%' marks a package, the last '^'
        // a class, and with no '.' or '^' the row shows only the default label.
        if (!isField && !isDefaultItem) {
            final int s0 = suggestion.lastIndexOf('^');
            final int s1 = suggestion.lastIndexOf('.');
            final int s2 = suggestion.lastIndexOf('%');

            final boolean isClass = s0 != -1;
            final boolean isStaticClass = kind == 1;
            final boolean usePrimaryLabelOnly = isClass && s1 == -1;
            final boolean useSecondaryLabelOnly = !isClass && s1 == -1;

            isPackage = s2!=-1;
            useHint = useSecondaryLabelOnly;

            // A package row shows the text after its last '%', e.g. "java%util" gives "util"; a
            // non-static row shows its simple name plus any pending array suffix, which applies
            // only to the first pendingArrayDims.second positions.
            primaryLabel = isPackage ? suggestion.substring(s2+1) : isStaticClass ? suggestion : AutoCompletePresenter.simpleNameOf(suggestion) + (AutoCompleteCodeAnalyzer.pendingArrayDims != null && position < AutoCompleteCodeAnalyzer.pendingArrayDims.second ? AutoCompleteCodeAnalyzer.pendingArrayDims.first : "") ;

            holder.primaryText.setText(primaryLabel);

            if (isStaticClass) {
                holder.secondaryText.setVisibility(View.GONE);
            } else {
                if (holder.secondaryText.getVisibility() == View.GONE) {
                    holder.secondaryText.setVisibility(View.VISIBLE);
                }
                // The first character is skipped and '^' becomes '.': for "Ajava^util^Map" with no
                // '.', s0 is 10, so the label is "java.util" wrapped in the localized parentheses;
                // a package row "java%util" gives "java".
                secondaryLabel = isPackage ? suggestion.substring(0,s2).replaceAll("%","."): useSecondaryLabelOnly ? defaultLabel : usePrimaryLabelOnly ?
                        LocalizedStrings.leftParen + suggestion.substring(1, s0).replaceAll("\\^",".") + LocalizedStrings.rightParen:
                        isClass ? suggestion.substring(1, s0).replaceAll("\\^",".") : suggestion.substring(1, s1).replaceAll("\\^",".");

                holder.secondaryText.setText(secondaryLabel);
            }

        } else {

            // Member rows look like "Foo#bar:int": the part before '#' plus a point becomes a
            // prefix, the name runs to ':', and the text after ':' goes on the second line.
            int atPos = suggestion.indexOf('#');
            int colonPos = suggestion.indexOf(':');

            primaryLabel = (atPos != -1 ? suggestion.substring(0, atPos) + LocalizedStrings.point : "");

            // A member with '(' keeps everything before ':', including any owner prefix; with no
            // ':' the name is empty.
            if (colonPos != -1)
                secondaryLabel = suggestion.substring(isMember ? 0 : atPos + 1, colonPos);
            else
                secondaryLabel = "";

            // With no ':' colonPos is -1, so the whole suggestion becomes the second line.
            String tertiaryLabel = suggestion.substring(colonPos + 1);

            SpannableString ss = new SpannableString(primaryLabel + secondaryLabel);
            if (atPos != -1)
                ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(), 0);

            holder.primaryText.setText(ss);
            if (holder.secondaryText.getVisibility() == View.GONE) {
                holder.secondaryText.setVisibility(View.VISIBLE);
            }
            holder.secondaryText.setText(tertiaryLabel.replaceAll("\\^","."));

            // A second line with no '^' or '.' counts as a hint and is not selected later.
            useHint = tertiaryLabel.lastIndexOf('^') == -1 && tertiaryLabel.lastIndexOf('.') == -1;
        }

        // Selection is cleared first so a recycled holder does not show the previous row's
        // selected state while rebinding.
        holder.primaryText.setSelected(false);

        holder.primaryText.setTypeface(!isPackage && !isField && kind>0 ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

        final boolean useHintF = useHint;
        AppCompatImageView imageView = holder.itemLayout.findViewById(R.id.item_icon);

        // Package rows return here, so they skip the deferred selection and the press reset at the
        // end.
        if (isPackage) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(packageIcon);
            return;
        } else if (isField) {
            if (suggestion.contains("("))
                imageView.setImageDrawable(methodIcon);
            else
                imageView.setImageDrawable(fieldIcon);

            imageView.setVisibility(View.VISIBLE);
        } else if(kind==1) {
            imageView.setVisibility(View.INVISIBLE);
        } else {

            if (kind==0 && !isMember) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(fieldIcon);
            } else {
                imageView.setVisibility(View.VISIBLE);

                if (suggestion.contains("(")) {
                    imageView.setImageDrawable(methodIcon);
                } else {
                    // For a kind 0 row, the text after the last '^' is replaced by the localized
                    // semicolon before the class lookup.
                    if (kind == 0 && suggestion.indexOf('^') != -1) {
                        suggestion = suggestion.substring(0, suggestion.lastIndexOf('^')) + LocalizedStrings.semicolon;
                    }

                    Pair<Boolean, ClassInfo> t = AutoCompleteCodeAnalyzer.lookupClass(suggestion);
                    ClassInfo ci = t.second;
                    if (ci == null) {

                        Logger.getInstance().logException(new Exception(suggestion));
                    }

                    DebugLog.logInfo("RR1", suggestion);
                    // A failed lookup gives flags of 0, which lands in the class case below.
                    short accessFlags = ci != null ? ci.accessFlags : 0;

                    // The kind is worked out once per position and reused on later binds;
                    // interface is tested before enum, using the class-file ACC_INTERFACE (0x200)
                    // and ACC_ENUM (0x4000) bits.
                    if (kindCache[position] == 0) {
                        if ((accessFlags & 0x200) != 0)
                            kindCache[position] = 2;
                        else if ((accessFlags & 0x4000) != 0)
                            kindCache[position] = 3;
                        else
                            kindCache[position] = 1;
                    }

                    switch (kindCache[position]) {
                        case 1:
                            imageView.setImageDrawable(classIcon);
                            break;
                        case 2:
                            imageView.setImageDrawable(interfaceIcon);
                            break;
                        case 3:
                            imageView.setImageDrawable(enumIcon);
                            break;
                    }
                }
            }
        }

        // Selection is applied once the view is idle, keyed by the holder's hash code so a later
        // bind of the same holder can stand in for a pending one.
        autoCompleteView.runWhenIdle(new Runnable() {
            @Override
            public void run() {
                holder.primaryText.setSelected(true);
                if (!useHintF)
                    holder.secondaryText.setSelected(true);
            }
        }, holder.hashCode());

        // Resets the flag so a recycled holder does not carry an earlier touch into its next row.
        AutoCompleteViewHolder.setPressed(holder, false);
    }

    @Override
    public AutoCompleteListAdapter.AutoCompleteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Counts how many holders have been created, for debug logging.
        DebugLog.logInfo("AUTO", ""+(createdCount++));

        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_complete_list_item, parent, false);
        // Odd positions get view type 1 and start with the class icon; onBindViewHolder may
        // replace or hide it.
        if (viewType == 1) {
            AppCompatImageView imageView = v.findViewById(R.id.item_icon);
            imageView.setImageDrawable(classIcon);
        }
        TextView text = v.findViewById(R.id.text);
        TextView text1 = v.findViewById(R.id.text1);

        text.setSingleLine(true);
        text1.setSingleLine(true);

        // Each holder keeps the listener set at creation time, so setListener should be called
        // before rows are created.
        return new AutoCompleteViewHolder(v, this.listener);
    }

    /**
     * kindCache is sized from the last of slots 2, 1, 0 that is not -1, plus one; an empty array
     * gives a size of 1, and the cache is cleared on every call.
     */
    public void setSuggestions(Pair<List<String>, int[]> suggestions) {
        this.suggestions = suggestions;
        int[] idxs = suggestions.second;
        int sp = 0;
        if (idxs.length > 0) {
            for (int i = 2; i >= 0; i--) {
                sp = idxs[i];
                if (sp!=-1)
                    break;
            }
        }

        kindCache = new byte[sp+1];
    }

    public void setListener(ItemEventListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return suggestions.first.size();
    }

    public interface ItemEventListener {
        void onItemClick(int position);
        boolean onItemKey(int keyCode);
    }

    @Override
    public int getItemViewType(int position) {
        // Alternates types by position parity, so odd and even rows are recycled in separate
        // pools.
        return position%2==0 ? 0 : 1;
    }
}
