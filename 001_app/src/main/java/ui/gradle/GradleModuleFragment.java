/*
 * Module-list page: reuses GradleModulesFragment unchanged and only reports GRADLE_MODULE as its
 * page.
 */
package ui.gradle;

import com.zennotor.igneous.fragments.tools.PageManager;

public class GradleModuleFragment extends GradleModulesFragment {

    public GradleModuleFragment() {
    }

    @Override
    public PageManager.Page getPage() {
        return PageManager.Page.GRADLE_MODULE;
    }
}
