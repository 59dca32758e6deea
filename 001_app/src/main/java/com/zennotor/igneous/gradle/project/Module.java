/*
 * Serializable module entry that also serves as an ItemAdapter list row: the title is the module
 * name, there is no description, and every module shows the same gradle icon.
 */
package com.zennotor.igneous.gradle.project;

import com.zennotor.igneous.R;

import ui.gradle.ItemAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class Module implements Serializable, ItemAdapter.ListItem {

    private static final long serialVersionUID = 9084205831358868375L;

    public String name;
    public List<Task> tasks;
    public List<Dependency> dependencies;
    public List<SourceDirectory> sourceDirectories;
    /**
     * The module's build file; none of the list item methods read it.
     */
    public File build;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        // Always null for modules, unlike Task, which returns its description field.
        return null;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_file_type_light_gradle_icon_130462;
    }

    @Override
    public String toString() {
        return "Module{" +
                "name='" + name + '\'' +
                '}';
    }
}
