/*
 * Wraps a TabPagerAdapter to open, select and close editor tabs and to report selections to a
 * TabSelectionListener. Opening goes through insertOrFail, which refuses files flagged as missing,
 * and then through the adapter's addPage. A successful add selects the tab and notifies the
 * adapter. Construction also raises the touch slop of the pager's inner RecyclerView by
 * reflection.
 */
package com.zennotor.igneous.screen.main;

import android.os.Bundle;
import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zennotor.igneous.project.Project;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

public class TabPagerHelper {
    public TabSelectionListener listener;
    public final TabPagerAdapter adapter;

    public TabPagerHelper(ViewPager2 viewPager2, TabPagerAdapter tabPagerAdapter) {
        this.adapter = tabPagerAdapter;
        try {
            // If the reflection fails, the error is swallowed and the default touch slop stays.
            this.enlargeCacheSize(viewPager2);
        }
        catch (NoSuchFieldException | IllegalAccessException reflectiveOperationException) {
            // the reflective tweak is optional
        }
    }

    public void addFile(File file, CharSequence content, boolean exists) {
        this.insertFile(file, content, exists, null);
    }

    public void insertFile(File file, CharSequence content, boolean exists, Bundle bundle) {
        // A path that is already open is neither added again nor selected again.
        if (TabPagerAdapter.tabPaths.contains(file.getAbsolutePath())) {
            return;
        }
        try {
            boolean inserted = this.tryInsert(file, content, exists, bundle);
            if (inserted) {
                this.selectTab(file.getAbsolutePath(), false);
                this.adapter.notifyTabsChanged();
            }
        }
        catch (Exception exception) {
            // Any failure, including a file flagged as not existing, leaves the tabs unchanged and
            // reports no error.
            return;
        }
    }

    public final boolean tryInsert(File file, CharSequence content, boolean exists, Bundle bundle) throws FileNotFoundException {
        return this.insertOrFail(file, content, exists, bundle);
    }

    public final boolean insertOrFail(File file, CharSequence content, boolean exists, Bundle bundle) throws FileNotFoundException {
        if (!exists) {
            throw new FileNotFoundException();
        }
        return this.adapter.addPage(file, content, bundle);
    }

    public final boolean selectTab(String path, boolean batch) {
        if (this.listener != null) {
            // indexOfPath gives -1 for a path that is not open, and the listener receives that
            // value unchanged.
            this.listener.onSelected(this.adapter.indexOfPath(path), batch);
        }
        return true;
    }

    public int findTabIndex(String path) {
        return this.adapter.indexOfPath(path);
    }

    public void enlargeCacheSize(ViewPager2 viewPager2) throws IllegalAccessException, NoSuchFieldException {
        Field field = ViewPager2.class.getDeclaredField("mRecyclerView");
        field.setAccessible(true);
        RecyclerView recyclerView = (RecyclerView)field.get(viewPager2);
        Field field2 = RecyclerView.class.getDeclaredField("mTouchSlop");
        field2.setAccessible(true);
        Integer value = (Integer)field2.get(recyclerView);
        if (value != null) {
            // Multiplies the touch slop by 1.5 and truncates, so 16 becomes 24 and 15 becomes 22,
            // and a longer drag is needed before the pager starts to swipe.
            field2.set(recyclerView, (int)(value.intValue() * 1.5));
        }
    }

    public void clearTabs() {
        this.adapter.clearAll();
        this.adapter.notifyTabsChanged();
    }

    public void removeTabAt(int position) {
        this.adapter.removeTab(position);
        this.adapter.notifyTabsChanged();
    }

    public void removeTabByPath(String path) {
        // Unlike removeTabAt, this does not call notifyTabsChanged.
        this.adapter.removePath(path);
    }

    public void addFiles(Project project, Map<Pair<File, Boolean>, String> map) {
        if (map.isEmpty()) {
            return;
        }
        // Collects the paths of files that failed to open, and then removes them from the
        // project's saved page list.
        String[] missingPaths = new String[]{};
        for (Map.Entry<Pair<File, Boolean>, String> entry : map.entrySet()) {
            try {
                String path = entry.getKey().first.getAbsolutePath();
                boolean inserted = this.insertOrFail(entry.getKey().first, entry.getValue(), entry.getKey().second.booleanValue(), null);
                if (!inserted) continue;
                // Each opened file is selected with batch set to true, and the adapter is notified
                // only once, after the loop.
                this.selectTab(path, true);
            }
            catch (Exception exception) {
                missingPaths = Arrays.copyOf(missingPaths, missingPaths.length + 1);
                missingPaths[missingPaths.length - 1] = entry.getKey().first.getAbsolutePath();
            }
        }
        for (String path : missingPaths) {
            project.getProperties().removePage(path);
        }
        this.adapter.notifyTabsChanged();
    }

    public void setSelectionListener(TabSelectionListener tabSelectionListener) {
        this.listener = tabSelectionListener;
    }

    public interface TabSelectionListener {
        void onSelected(int position, boolean batch);
    }

}
