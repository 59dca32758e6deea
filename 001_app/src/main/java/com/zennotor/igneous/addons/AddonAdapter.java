/*
 * Fills a RecyclerView with one row per addon. Product rows come first, one for each entry of
 * BillingManager.productsByAddonId, followed by one text row for each entry of the addons string
 * array. positionsById records each addon id's row index so the id can be turned back into a row.
 * onBindViewHolder draws a product row with its price, and for the bundle also a struck-through
 * original price and a savings percentage; a text row shows a two-line title. Tapping a row or its
 * checkbox asks AddonManager to install or uninstall the addon, and the OnSuccessListener passes
 * the outcome on to AddonDialogFragment.updateAddon.
 */
package com.zennotor.igneous.addons;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingManager;
import app.io.StyledText;

import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.billingclient.api.ProductDetails;

public class AddonAdapter extends RecyclerView.Adapter<AddonAdapter.AddonViewHolder> {

    /**
     * Row data. A product row has product, shortName, icon and prices set and leaves title null. A
     * text row has title set and product null, and onBindViewHolder uses that null product to tell
     * the two kinds apart.
     */
    public static class AddonItem {

        public String title;

        public int addonId;

        public String shortName;

        public ProductDetails product;

        public int iconRes;

        public boolean checked;

        public boolean owned;

        public String originalPrice;

        public double savingsBase;
        public AddonItem(int addonId, ProductDetails product, int iconRes, String originalPrice, double savingsBase, boolean checked, boolean owned) {

            this.product = product;
            // Cuts the title just before its first '(' and drops the space in front of it. For
            // "Bundle (Igneous)", '(' is at index 7, so substring(0, 6) gives "Bundle". A title
            // without " (" is kept whole.
            this.shortName = product.getTitle().contains(" (") ? product.getTitle().substring(0, product.getTitle().indexOf('(') - 1) : product.getTitle();
            this.iconRes = iconRes;
            this.originalPrice = originalPrice;
            this.savingsBase = savingsBase;
            this.addonId = addonId;
            this.checked = checked;
            this.owned = owned;
        }

        /**
         * Text-row constructor. The title needs a newline: onBindViewHolder shows the part before
         * it as the name and the part after it as the description.
         */
        public AddonItem(int addonId, String title, boolean checked, boolean owned) {
            this.title = title;
            this.addonId = addonId;
            this.checked = checked;
            this.owned = owned;
        }

        public static ProductDetails getProduct(AddonItem item) {
            return item.product;
        }

        public static String getTitle(AddonItem item) {
            return item.title;
        }

        public static int getIconRes(AddonItem item) {
            return item.iconRes;
        }

        public static String getShortName(AddonItem item) {
            return item.shortName;
        }

        public static boolean isOwned(AddonItem item) {
            return item.owned;
        }

        public static boolean isChecked(AddonItem item) {
            return item.checked;
        }

        /**
         * Stores the flag and returns the same value it was given.
         */
        public static boolean setChecked(AddonItem item, boolean checked) {
            item.checked = checked;
            return checked;
        }

        public static String getOriginalPrice(AddonItem item) {
            return item.originalPrice;
        }

        public static double getSavingsBase(AddonItem item) {
            return item.savingsBase;
        }

        public static int getAddonId(AddonItem item) {
            return item.addonId;
        }
    }

    public static class CurrencyHelper {
        /**
         * Resolves the ISO 4217 code through java.util.Currency, which throws
         * IllegalArgumentException for a code it does not know. The symbol returned is the one for
         * the default locale.
         */
        public static String getCurrencySymbol(String currencyCode) {
            Currency currency = Currency.getInstance(currencyCode);
            return currency.getSymbol();
        }
    }

    /**
     * Holds one row's views and the addon id set by onBindViewHolder. Clicks on the row and clicks
     * on its checkbox both go to onClick.
     */
    public static class AddonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{


        public TextView nameView;
        public TextView descriptionView;
        public CheckBox checkBox;
        public TextView priceView;
        public TextView saveView;

        /**
         * Set on every bind, so a recycled holder acts on the addon it now shows, not on the one
         * it showed before.
         */
        public int addonId;


        public AddonViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            descriptionView = (TextView) v.findViewById(R.id.description);
            checkBox = v.findViewById(R.id.checkbox);

            priceView = v.findViewById(R.id.price);
            saveView = v.findViewById(R.id.save);
            v.setOnClickListener(this);
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            checkBox.isChecked();
            // A CheckBox has already flipped itself before its click listener runs, so this flips
            // it back. A row click leaves the box untouched. Either way, the branch below sees the
            // state from before the tap.
            if (view instanceof CheckBox) {
                checkBox.setChecked(!checkBox.isChecked());
            }
            try {
                getLayoutPosition();

                // Unchecked means the addon is not active, so the tap requests it; checked means
                // it is active, so the tap removes it. The listener's invert flag is false for a
                // request and true for a removal.
                if (!checkBox.isChecked()) {
                    AddonManager.requestAddonDefault(addonId,new OnSuccessListener(addonId, false), false);
                } else {
                   AddonManager.uninstallAddon(addonId,new OnSuccessListener(addonId, true));
                }
            } catch (Exception e) {

            }
        }


    }
    /**
     * Turns the result of an install or uninstall into the addon's new checked state.
     */
    public static class OnSuccessListener implements AddonManager.OnSuccessListener {

        public int addon;
        private boolean invert;
        public OnSuccessListener(int addon, boolean invert) {
            this.addon = addon;
            this.invert = invert;
        }
        @Override
        public void onComplete(boolean success) {
            // Computes invert != success. A successful request (false, true) gives true, and a
            // successful removal (true, true) gives false. A failure gives back the state from
            // before the tap: a failed removal (true, false) gives true.
            AddonDialogFragment.updateAddon(addon, invert != success);
        }
    }

    /**
     * Theme color for the struck-through original price, read once in the constructor.
     */
    public int secondaryColor;
    public AddonView addonView;
    public final List<AddonItem> items = new ArrayList<>();

    /**
     * Maps addon id to row index. When an id is added more than once, as 5 is for every string
     * entry after the first, the last put wins.
     */
    public final Map<Integer, Integer> positionsById = new HashMap<>();
    public AddonAdapter(AddonView addonView) {
         // Rows follow the map's iteration order. Only the "product_bundle" product gets an icon,
         // an original price made of its currency symbol plus BillingManager.totalPrice, and
         // totalPrice as the savings base; every other product gets 0, null and 0.
         for(Map.Entry<Integer, ProductDetails> e : BillingManager.productsByAddonId.entrySet()) {

             items.add(new AddonItem(e.getKey(), e.getValue(),
                     e.getValue().getProductId().equals("product_bundle") ? R.drawable.ic__45_new_3 : 0,
                     e.getValue().getProductId().equals("product_bundle") ? CurrencyHelper.getCurrencySymbol(e.getValue().getOneTimePurchaseOfferDetails().getPriceCurrencyCode()) + BillingManager.totalPrice : null,
                     e.getValue().getProductId().equals("product_bundle") ? BillingManager.totalPrice : 0D,
                     AddonManager.isAddonActive(e.getKey()), AddonManager.isRewardAddon(e.getKey())));
             positionsById.put(e.getKey(), items.size() - 1);
         }

         // The first string entry is addon 3, all following ones are addon 5
         int i = 0;
         // With three string entries, the rows get ids 3, 5 and 5.
         for(String s : addonView.getResources().getStringArray(R.array.addons)) {
             items.add(new AddonItem(i == 0 ? 3 : 5, s, AddonManager.isAddonActive(i == 0 ? 3 : 5),
                     AddonManager.isRewardAddon(i == 0 ? 3 : 5)));
             positionsById.put(i == 0 ? 3 : 5, items.size() - 1);
             ++i;
         }
         this.addonView = addonView;
         TypedValue value = new TypedValue();
         // resolveRefs true follows references down to the final value. For a color attribute,
         // data then holds the ARGB int.
         addonView.getContext().getTheme().resolveAttribute( R.attr.secondary, value, true);
         secondaryColor = value.data;

    }


    @Override
    public void onBindViewHolder(AddonViewHolder holder, int i) {

        AddonItem item = items.get(i);
        if (AddonItem.getProduct(item) == null) {
            // Index 1 throws ArrayIndexOutOfBoundsException if the title has no newline. Any text
            // after a second newline is not shown.
            holder.nameView.setText(AddonItem.getTitle(item).split("\n")[0]);
            holder.descriptionView.setText(AddonItem.getTitle(item).split("\n")[1]);
            holder.priceView.setVisibility(View.GONE);
            holder.saveView.setVisibility(View.GONE);
        } else {
            // An icon resource of 0 means no drawable. Otherwise the icon is drawn at the start of
            // the name.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(AddonItem.getIconRes(item) == 0 ? null : ResourcesCompat.getDrawable(
                    holder.itemView.getResources(), AddonItem.getIconRes(item), holder.itemView.getContext().getTheme()), null, null, null);
            holder.nameView.setText(AddonItem.getShortName(item));

            holder.descriptionView.setText(StyledText.styleLines(AddonItem.getProduct(item).getDescription(), 2));
            holder.priceView.setVisibility(View.VISIBLE);

            // The price is shown unless the addon is both owned and checked. In that case the row
            // reads Purchased instead, and both the row and its checkbox are disabled.
            if (!AddonItem.isOwned(item) || !AddonItem.isChecked(item)) {

                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append("Price: ").append(AddonItem.getProduct(item).getOneTimePurchaseOfferDetails().getFormattedPrice());
                // Only the bundle has an original price, so only its row gets the struck-through
                // old price and the savings line.
                if (AddonItem.getOriginalPrice(item) != null) {
                    SpannableString spannableString = new SpannableString(AddonItem.getOriginalPrice(item));
                    spannableString.setSpan(new ForegroundColorSpan(secondaryColor), 0, spannableString.length(), 0);
                    spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);

                    holder.saveView.setVisibility(View.VISIBLE);
                    // Converts micros to units and takes them as a percent of savingsBase,
                    // truncated by the cast. For example, 4.99 (4990000 micros) against 9.99 is
                    // about 49.95, so percent is 49 and the text reads Save 51%.
                    int percent = (int)(((AddonItem.getProduct(item).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/1e6)*100.0) / AddonItem.getSavingsBase(item));

                    holder.saveView.setText("Save " + (100 - percent ) + "%");

                    spannable.append((" ")).append(spannableString);

                } else {
                    holder.saveView.setVisibility(View.GONE);
                }


                holder.priceView.setText(spannable);
            } else {


                holder.itemView.setEnabled(false);
                holder.checkBox.setEnabled(false);
                holder.priceView.setText("Purchased");


                holder.saveView.setVisibility(View.GONE);
            }

        }

        // The checkbox state and addonId are set for both row kinds, after the branches.
        holder.checkBox.setChecked(AddonItem.isChecked(item));
        holder.addonId = AddonItem.getAddonId(item);
    }

    @Override
    public AddonViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // The inflated layout's root must be a RelativeLayout, or this cast throws.
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.key_addon_item, parent, false);
        return new AddonViewHolder(v);
    }


    /**
     * addonId must have a row. Otherwise get returns null and unboxing it throws
     * NullPointerException. The redraw is posted to the view, so this can be called off the UI
     * thread.
     */
    public void setAddonChecked(int addonId, boolean isChecked) {
        AddonItem it = items.get(positionsById.get(addonId));
        AddonItem.setChecked(it, isChecked);
        addonView.post(this::notifyDataSetChanged);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
