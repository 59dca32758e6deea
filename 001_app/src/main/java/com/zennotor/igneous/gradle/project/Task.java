/*
 * Serializable task entry shown as an ItemAdapter row, with the title taken from name, the
 * description from description, and a fixed settings icon.
 */
package com.zennotor.igneous.gradle.project;

import com.zennotor.igneous.R;

import ui.gradle.ItemAdapter;

import java.io.Serializable;

public class Task implements Serializable, ItemAdapter.ListItem {

    private static final long serialVersionUID = 8687521410215169563L;

    public String name;
    public String description;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_settings;
    }

    /**
     * Prints only the name; the description is left out.
     */
    @Override
    public String toString() {
        return "Task{" +
                "name='" + name + '\'' +
                '}';
    }
}
