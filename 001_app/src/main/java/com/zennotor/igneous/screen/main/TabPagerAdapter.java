/*
 * Feeds ViewPager2 with one CodeEditorFragment per open file. Open paths live in the static
 * tabPaths list and page data in the static pageManager, and every adapter instance shares both.
 * Positions index tabPaths while getItemCount reads pageManager.size(), so the two must keep the
 * same length and order. Item ids are path hash codes, which lets containsItem tell the pager
 * which fragments still belong to an open tab.
 */
package com.zennotor.igneous.screen.main;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import classmodel.KeyedLocks;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.CodePageManager;
import com.zennotor.igneous.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import logging.Logger;

public class TabPagerAdapter
extends FragmentStateAdapter {
    public static final CodePageManager pageManager = new CodePageManager();
    public static final ArrayList<String> tabPaths = new ArrayList<>();
    /**
     * Extra fragment arguments per path, merged into each fragment's bundle in createFragment.
     */
    public final Map<String, Bundle> tabArguments;
    /**
     * Hash of the fragment created at each position; it is cleared whenever a tab is discarded.
     */
    public ArrayList<Integer> fragmentHashes;

    public TabPagerAdapter(FragmentActivity activity) {
        super(activity);
        this.tabArguments = new HashMap<String, Bundle>();
        this.fragmentHashes = new ArrayList<>();
        Logger.getInstance().log("tab_pager_adapter_init");
        activity.getSupportFragmentManager();
        // A new adapter drops the shared page manager's modified marks; its pages stay.
        pageManager.clearPages(false);
    }

    private void updateTitle(String path, CharSequence title) {
        CharSequence current = pageManager.getPageContent(path);
        // Updates and notifies only when the stored value differs, so setting the same title again
        // causes no rebind.
        if (current == null || !current.equals(title)) {
            pageManager.updatePage(path, title, true);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean containsItem(long itemId) {
        // Returns true when any open path's hashCode equals itemId, which matches the ids that
        // getItemId produces.
        Iterator<String> iterator = tabPaths.iterator();
        do {
            if (!iterator.hasNext()) return false;
        } while (iterator.next().hashCode() != itemId);
        return true;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new CodeEditorFragment();
        fragment.setRetainInstance(false);
        Bundle bundle = new Bundle();
        String path = tabPaths.get(position);
        if (this.tabArguments.containsKey(path)) {
            bundle.putAll(this.tabArguments.get(path));
        }
        // The path key is written after the stored bundle, so it wins if that bundle holds the
        // same key.
        bundle.putString(BaseActivity.appContext.getString(R.string.bundle_path), path);
        fragment.setArguments(bundle);
        if (position < this.fragmentHashes.size()) {
            this.fragmentHashes.set(position, fragment.hashCode());
            return fragment;
        }
        this.fragmentHashes.add(fragment.hashCode());
        return fragment;
    }

    public boolean addPage(File file, CharSequence content, Bundle bundle) {
        String path = file.getAbsolutePath();
        // Always returns true. An open path that has a page is left as it is, a new path gets a
        // page and a tab, and an open tab without a page only gets its page back.
        if (pageManager.containsPage(path) && tabPaths.contains(path)) {
            return true;
        }
        if (!tabPaths.contains(path)) {
            pageManager.addPage(file, content);
            tabPaths.add(path);
            if (bundle == null) return true;
            this.tabArguments.put(file.getAbsolutePath(), bundle);
            return true;
        }
        pageManager.addPage(file, content);
        if (bundle == null) return true;
        this.tabArguments.put(file.getAbsolutePath(), bundle);
        return true;
    }

    public void clearAll() {
        pageManager.clearPages(true);
        this.tabArguments.clear();
        tabPaths.clear();
    }

    public boolean isValidPosition(int position) {
        if (position >= tabPaths.size()) return false;
        return true;
    }

    public ArrayList<String> getTabPaths() {
        return tabPaths;
    }

    public int indexOfPath(String path) {
        int index = 0;
        // Returns -1 when the path is not open, for example when no tabs exist.
        while (index < pageManager.size()) {
            if (tabPaths.get(index).equals(path)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    public String getPath(int position) {
        return tabPaths.get(position);
    }

    public CharSequence getTitle(int position) {
        return pageManager.getPageName(tabPaths.get(position));
    }

    public void setTitle(String path, CharSequence title) {
        KeyedLocks.runLocked(pageManager, () -> this.updateTitle(path, title));
    }

    @Override
    public int getItemCount() {
        return pageManager.size();
    }

    public void notifyTabsChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return this.getPath(position).hashCode();
    }

    public void removeTab(int position) {
        String path = tabPaths.remove(position);
        this.discardTab(path);
    }

    public void removePath(String path) {
        tabPaths.indexOf(path);
        // Only a path that was open has its page and arguments discarded.
        if (tabPaths.remove(path)) {
            this.discardTab(path);
        }
    }

    public final void discardTab(String path) {
        pageManager.removePage(path);
        this.tabArguments.remove(path);
        this.fragmentHashes.clear();
    }

}
