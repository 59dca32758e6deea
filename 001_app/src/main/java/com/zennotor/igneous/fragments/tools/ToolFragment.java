package com.zennotor.igneous.fragments.tools;

import androidx.fragment.app.Fragment;

import java.util.Stack;

/**
 * Base Fragment for tool pages shown in the bottom sheet.
 *
 * Provides a shared back-stack and convenience helpers to obtain the fragment
 * title and fully-qualified class name used by FragmentManager transactions.
 */
public abstract class ToolFragment extends Fragment {
    /**
     * Global back stack used to keep track of pages visited in the tools UI.
     */
    public static final Stack<PageManager.Page> backStack = new Stack<>();

    /**
     * Returns the fully-qualified class name of the concrete fragment type.
     * Used as the back stack entry name when committing fragments.
     *
     * @return fully-qualified fragment class name
     */
    public String getFragmentClassName() {
        // Uses the runtime class, so subclasses need no override. This matches Page.cls only while
        // getPage() returns the constant built from this same class.
        return this.getClass().getName();
    }

    /**
     * Title helper that delegates to the Page enum for display strings used by
     * the top navigation bar.
     *
     * @return human-friendly title for the page represented by the fragment
     */
    public String getTitle() {
        // Throws NullPointerException if a subclass returns null from getPage().
        return getPage().title;
    }

    /**
     * Subclasses must return the corresponding {@link PageManager.Page} constant.
     *
     * @return PageManager.Page constant associated with the fragment
     */
    public abstract PageManager.Page getPage();
}
