/*
 * Supplies a fixed number of pages to a ViewPager2. Each page is a new PreviewFragment that
 * receives its page index under the argument key key_position.
 */
package ui.pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.gallery.PreviewFragment;

/**
 * Adapter class for preview view pager fragments.
 */
public class PageAdapter extends FragmentStateAdapter {

    /**
     * Set once in the constructor, and getItemCount returns it unchanged.
     */
    public final int pageCount;

    public PageAdapter(androidx.fragment.app.FragmentActivity fa, int pageCount) {

        super(fa);

        this.pageCount = pageCount;
    }

    @Override
    public Fragment createFragment(int position) {

        Fragment fragment = new PreviewFragment();

        Bundle args = new Bundle();

        args.putInt("key_position", position);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getItemCount() {

        return pageCount;
    }
}
