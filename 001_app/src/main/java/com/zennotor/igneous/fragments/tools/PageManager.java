package com.zennotor.igneous.fragments.tools;

import com.zennotor.igneous.fragments.tools.search.SearchFragment;

import git.CloneFragment;
import git.GitFragment;

import ui.gradle.GradleFragment;
import ui.gradle.GradleModuleFragment;
import ui.gradle.GradleTaskFragment;

/**
 * Small utility that centralizes knowledge about pages (fragments) used by the
 * tools UI and provides a simple listener hook for page changes.
 *
 * No synchronization is provided. It stores the current bottom-sheet state
 * (collapsed/expanded) so it can be queried and restored later.
 */
    public class PageManager {
        /**
         * Enum of application pages used by the tools fragment. Each entry links
         * the concrete Fragment class name and a display title used in the top bar.
         *
         * The class name is also used as the fragment back stack entry name.
         */
        public enum Page {
            /**
             * Titles are not unique: GIT and CLONE both show "Git", and GRADLE_MODULE and
             * GRADLE_TASK both show "Tasks". Use the constant, not the title, to identify a page.
             */
            MAIN(ToolsFragment.class, "Tools"),
            GIT(GitFragment.class, "Git"),
            CLONE(CloneFragment.class, "Git"),
            GRADLE(GradleFragment.class, "Gradle"),
            SEARCH(SearchFragment.class, "Find"),
            GRADLE_MODULE(GradleModuleFragment.class, "Tasks"),
            GRADLE_TASK(GradleTaskFragment.class, "Tasks");
            public final String cls;
            public final String title;

            Page(Class<?> cls, String title) {
                // This is the fully qualified name, the same string
                // ToolFragment.getFragmentClassName() returns. That lets popPage pop by Page.cls
                // with the name the open methods committed under.
                this.cls = cls.getName();
                this.title = title;
            }
        }
        /**
         * Listener interface which fires whenever the manager changes the
         * currently active page.
         */
        public interface PageListener {
            void onPageChanged(Page page);
        }

    /**
     * These statics outlive any activity instance for the life of the process. The controller
     * relies on this to restore the page and sheet state when isNewSession is false.
     */
    public static PageListener pageListener;
    public static Page currentPage;
    /**
     * Starts true, so a fresh process assumes a collapsed sheet.
     */
    public static boolean sheetCollapsed = true;

    /**
     * Return the most recently selected page.
     *
     * @return the current Page instance or null if none has been set
     */
    public static Page getCurrentPage() {
        return currentPage;
    }

    /**
     * Query whether the bottom sheet containing fragments is currently collapsed.
     *
     * @return true if the sheet is collapsed, false otherwise
     */
    public static boolean isSheetCollapsed() {
        return sheetCollapsed;
    }

    /**
     * Persist the bottom sheet collapsed state so it can be restored later.
     *
     * @param collapsed true to mark the sheet as collapsed, false otherwise
     */
    public static void setSheetCollapsed(boolean collapsed) {
        PageManager.sheetCollapsed = collapsed;
    }

    /**
     * Register a listener that will be notified when the current page changes.
     *
     * @param pageListener listener instance (may be null to clear)
     */
    public static void setPageListener(PageManager.PageListener pageListener) {
        PageManager.pageListener = pageListener;
    }

    /**
     * Set the page that should be considered current and notify any registered
     * listener. This stores the page but does not perform fragment transactions.
     *
     * @param page the Page that has become the active page
     */
    public static void setCurrentPage(Page page) {
        // The listener runs before the field is assigned, so getCurrentPage() still returns the
        // previous page during the callback. A null page is passed through unchanged.
        if (pageListener != null) pageListener.onPageChanged(page);
        PageManager.currentPage = page;
    }
}
