/*
 * Checks that a typed folder path already exists in the project. A missing folder gets the
 * does-not-exist message, an empty path the empty-name message, and anything else an empty
 * message.
 */
package com.zennotor.igneous.service;

import validation.ValidationResult;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.Project;

// Performs error checking specifically for an existing folder
public class FolderErrorCheckService implements ErrorCheckService
{
    public Project project;
    public String currentPath;

    public FolderErrorCheckService(Project project, String currentPath)
    {
        this.project = project;
        this.currentPath = currentPath;
    }

    @Override
    public ValidationResult check(String path)
    {
        // The input is resolved against the project's parent: the project path is cut just before
        // the last occurrence of the project name. For project Demo at /ws/Demo, the input
        // Demo/src becomes /ws/Demo/src. This relies on the project path containing its own name.
        String actualPath = project.getPath().substring(0, project.getPath().lastIndexOf(project.getName())) + path;
        if(!path.isEmpty() && project.getElementByPath(actualPath) == null)
        {
            StringBuilder message = new StringBuilder();
            message.append(BaseActivity.appContext.getString(R.string.word_folder))
                    .append(LocalizedStrings.space)
                    .append(BaseActivity.appContext.getString(R.string.misc_quotation))
                    .append(path)
                    .append(BaseActivity.appContext.getString(R.string.misc_quotation))
                    .append(LocalizedStrings.space)
                    .append(BaseActivity.appContext.getString(R.string.message_exception_does_not_exist));

            return new ValidationResult(message.toString());
        }

        if(path.isEmpty()) return new ValidationResult(BaseActivity.appContext.getString(R.string.word_folder) + BaseActivity.appContext.getString(R.string.message_name_empty));

        return new ValidationResult("");
    }
}
