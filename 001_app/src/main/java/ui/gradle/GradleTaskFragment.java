/*
 * Task-list page: reuses GradleModulesFragment unchanged and only reports GRADLE_TASK as its page.
 */
package ui.gradle;

import com.zennotor.igneous.fragments.tools.PageManager;

public class GradleTaskFragment extends GradleModulesFragment {

    public GradleTaskFragment() {
    }

    @Override
    public PageManager.Page getPage() {
        return PageManager.Page.GRADLE_TASK;
    }
}
