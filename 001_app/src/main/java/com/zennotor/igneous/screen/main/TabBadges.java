/*
 * Static badge counters for tabs, keyed by tab path. increment counts only paths present in the
 * bound adapter's tabPaths and drops the rest. refresh writes each tab's badge by index and
 * removes its count, so badges show the counts since the last refresh.
 */
package com.zennotor.igneous.screen.main;

import com.ixdavan.badgedtablayout.BadgedTabLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class TabBadges{
    public static WeakReference<BadgedTabLayout> tabLayout;
    public static WeakReference<TabPagerAdapter> holder;
    public static final HashMap<String, Integer> counts = new HashMap<>();
    public static void increment(String text){
        int c = 1;
        if(counts.get(text) != null){
            c += counts.get(text);
        }
        if(isBound()) {
            List<String> list = holder.get().tabPaths;
            for (String path : list) {
                if (path.equals(text)) {
                    counts.put(text, c);
                    break;
                }
            }
        }
    }
    public static void refresh(){
        if(isBound()) {
            int i = 0;
            List<String> list = holder.get().tabPaths;
            for (String path : list) {
                // Removing consumes the count: after two increment("a") calls, refresh shows "2"
                // on tab a, and the next refresh clears that badge unless more increments came in
                // between.
                Integer count = counts.remove(path);
                if(count != null){
                    tabLayout.get().setBadge(i, String.valueOf(count));
                }
                else tabLayout.get().setBadge(i, null);
                i++;
            }
        }
    }
    public static boolean isBound(){return tabLayout != null && tabLayout.get() != null;}
    public static void clearCounts(){counts.clear();}
    public static void unbind(){tabLayout = null; holder = null;}
    public static void bind(BadgedTabLayout l, TabPagerAdapter h){
        tabLayout = new WeakReference<>(l); holder = new WeakReference<>(h);
    }
}
