/*
 * Keeps numeric badges on bottom navigation tabs and remembers each tab's text so the badges can
 * be shown again after the activity is re-created. A single static instance holds a weak activity
 * reference and a SparseArray from tab index to badge text plus an animate flag. Every other
 * method reads that instance, so initBadges must run first. Increment and decrement read the count
 * from the badge view, or from the stored text when the view shows a capped value. They then call
 * setBadge, which stores the full text and shows it capped through showBadge.
 */
package app.ui;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import java.lang.ref.WeakReference;

public class BadgeManager {

    public static BadgeManager instance;
    public WeakReference<BaseActivity> activityRef;
    /**
     * Keyed by tab index. It holds the full, uncapped text passed to setBadge, so counts above 999
     * survive while the view shows 999+.
     */
    public final SparseArray<Pair<CharSequence, Boolean>> badges = new SparseArray<>();

    public static void incrementBadge(final int tabIndex, final boolean animate) {
        incrementBadgeBy(tabIndex, 1, animate);
    }

    /**
     * With no badge view, counting starts at amount. A text containing '+' adds to the stored
     * count, and is left as is when that is capped too. Any other text must parse as an int.
     */
    public static void incrementBadgeBy(final int tabIndex, final int amount, final boolean animate) {
        final ViewGroup bottomMenu = getTabView(tabIndex);
        final TextView badgeView = bottomMenu.findViewById(R.id.notifications_badge);
        String textInteger;
        if (badgeView == null)
            textInteger = String.valueOf(amount);
        else {
            final String text = badgeView.getText().toString();
            if (text.contains("+")) {
                final Pair<CharSequence, Boolean> stored = instance.badges.get(tabIndex);
                // Example: the view shows 999+ and the stored text is 1200. Adding 5 gives 1205,
                // which setBadge stores while the view keeps showing 999+.
                textInteger = stored == null || stored.first.toString().contains("+") ? text
                        : String.valueOf(Integer.parseInt(stored.first.toString()) + amount);
            } else {
                final int incrementedAmount = Integer.parseInt(text) + amount;
                textInteger = String.valueOf(incrementedAmount);
            }
        }
        setBadge(tabIndex, textInteger, animate);
    }

    public static void decrementBadge(final int tabIndex) {
        decrementBadgeBy(tabIndex, 1);
    }

    public static void decrementBadgeBy(final int tabIndex, final int amount) {
        final ViewGroup bottomMenu = getTabView(tabIndex);
        final TextView badgeView = bottomMenu.findViewById(R.id.notifications_badge);
        // A tab with no badge has nothing to decrement.
        if (badgeView == null)
            return;
        // A capped "+" text uses the stored count, or 999 when that is also capped, so decrementing
        // a stored "999+" by 1 gives 998.
        final int integer;
        if (badgeView.getText().toString().contains("+")) {
            final Pair<CharSequence, Boolean> stored = instance.badges.get(tabIndex);
            final String storedText = stored == null ? "999+" : stored.first.toString();
            integer = (storedText.contains("+") ? 999 : Integer.parseInt(storedText)) - amount;
        } else
            integer = Integer.parseInt(badgeView.getText().toString()) - amount;
        // A count of zero or below removes the badge, so 3 decremented by 5 gives -2 and clears
        // it. Otherwise the new count is shown with animate set to true.
        if (integer <= 0)
            clearBadge(tabIndex);
        else
            setBadge(tabIndex, String.valueOf(integer), true);
    }

    public static ViewGroup getTabView(final int tabIndex) {
        // The tab is found by position, since the first child of nav_bottom holds one child per
        // tab. The referenced activity must still be alive and must contain a nav_bottom view.
        final ViewGroup navigationMenuView = instance.activityRef.get().findViewById(R.id.nav_bottom);
        final ViewGroup bottomNavigationMenuView = (ViewGroup) navigationMenuView.getChildAt(0);
        return (ViewGroup) bottomNavigationMenuView.getChildAt(tabIndex);
    }

    /* Only a weak reference to the activity is kept, so a re-created activity
    must be registered again; its saved badges are then shown again. */
    public static void initBadges(final BaseActivity activityReference) {
        if (instance == null) {
            instance = new BadgeManager();
            instance.activityRef = new WeakReference<>(activityReference);
        } else
            restoreBadges(activityReference);
    }

    public static void clearBadge(final int tabIndex) {
        final ViewGroup bottomMenu = getTabView(tabIndex);
        final View badge = bottomMenu.findViewById(R.id.notifications_badge);
        if (badge != null)
            bottomMenu.removeView(badge);
        // Dropping the stored entry keeps restoreBadges from showing this badge again.
        instance.badges.remove(tabIndex);
    }

    public static void setBadge(final int tabIndex, final CharSequence integer, final boolean animate) {
        // The full text is stored before capping, so later increments and decrements keep counting
        // past 999.
        instance.badges.put(tabIndex, new Pair<>(integer, animate));
        showBadge(tabIndex, capBadgeText(integer), animate);
    }

    public static CharSequence capBadgeText(final CharSequence text) {
        CharSequence cappedText = text;
        // Text ending in '+' is taken as already capped; any other text must be non-empty and
        // parse as an int. Example: 1000 becomes 999+, while 999 stays as it is.
        if (text.charAt(text.length() - 1) != '+' && Integer.parseInt(text.toString()) > 999)
            cappedText = "999+";
        return cappedText;
    }

    public static void showBadge(final int tabIndex, final CharSequence text, final boolean animate) {
        final ViewGroup bottomMenu = getTabView(tabIndex);
        TextView badgeView;
        badgeView = bottomMenu.findViewById(R.id.notifications_badge);
        // The badge layout is inflated and attached to the tab only when the tab has none, so each
        // tab holds at most one badge view.
        if (badgeView == null) {
            instance.activityRef.get().getLayoutInflater().inflate(R.layout.bottom_navigation_badge, bottomMenu, true);
            badgeView = bottomMenu.findViewById(R.id.notifications_badge);
        }
        badgeView.setText(text);
    }

    public static void restoreBadges(final BaseActivity activityReference) {
        // The reference is replaced first because getTabView and showBadge both read it.
        instance.activityRef = new WeakReference<>(activityReference);
        // Only tabs 0 to 2 are restored. A tab without a stored entry loses any badge view left in
        // its layout, and a tab with one is shown again with capped text.
        for (int index = 0; index < 3; ++index) {
            final boolean empty = instance.badges.indexOfKey(index) < 0;
            if (empty) {
                final ViewGroup bottomMenu = getTabView(index);
                final View badge = bottomMenu.findViewById(R.id.notifications_badge);
                if (badge != null)
                    bottomMenu.removeView(badge);
            }
            if (!empty) {
                final int key = index;
                final Pair<CharSequence, Boolean> data = instance.badges.get(index);
                showBadge(key, capBadgeText(data.first), data.second);
            }
        }
    }
}
