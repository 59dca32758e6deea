/*
 * Validates a package name in two modes. With create set, the name must be a single legal,
 * non-keyword identifier with no element of that name under currentPath. Without it, an empty name
 * is accepted, and any other dotted name must map to an existing directory under the project's
 * source directory. An empty message means valid.
 */
package com.zennotor.igneous.service;

import validation.ValidationResult;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.Directory;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.Project;

import javax.lang.model.SourceVersion;

// Performs error checking specifically for a new or existing package
public class PackageErrorCheckService implements ErrorCheckService
{
    public Project project;
    public String currentPath;
    public boolean create;

    public PackageErrorCheckService(Project project, String currentPath, boolean create)
    {
        this.project = project;
        this.currentPath = currentPath;
        this.create = create;
    }

    @Override
    public ValidationResult check(String name)
    {
        StringBuilder extra = new StringBuilder();
        // Dots become LocalizedStrings.backslash separators, so com.example maps to the source
        // directory, a separator, com, a separator, then example. An empty name leaves the source
        // directory path itself.
        if(!name.isEmpty()) extra.append(LocalizedStrings.backslash).append(name.replaceAll("\\.", LocalizedStrings.backslash));
        else extra.append("");

        StringBuilder projectPath = new StringBuilder().append(project.getSourceDirectory().getPath())
                .append(extra);

        // This runs before any lookup, so an empty name in select mode never reaches the project
        // tree.
        if(!create && name.isEmpty()) return new ValidationResult("");

        // isIdentifier rejects dots, so in create mode com.example fails here and only one segment
        // can be added at a time.
        if(create && (!SourceVersion.isIdentifier(name) || SourceVersion.isKeyword(name)))
            return new ValidationResult(BaseActivity.appContext.getString(R.string.message_package_name_invalid));

        if(create && name.contains("/"))
        {
            return new ValidationResult(BaseActivity.appContext.getString(R.string.message_package_invalid));
        }

        if(create)
        {
            StringBuilder path = new StringBuilder().append(currentPath)
                    .append(LocalizedStrings.backslash)
                    .append(name);
            if(project.findDescendant(Element.class, path.toString()) != null)
                return new ValidationResult(BaseActivity.appContext.getString(R.string.word_package) + LocalizedStrings.space
                        + BaseActivity.appContext.getString(R.string.misc_quotation) + name + BaseActivity.appContext.getString(R.string.misc_quotation)
                        + LocalizedStrings.space + BaseActivity.appContext.getString(R.string.message_already_exist));
        }

        // The lookup is restricted to Directory elements at the mapped source path.
        if(!create && project.findDescendant(Directory.class, projectPath.toString()) == null)
        {
            return new ValidationResult(BaseActivity.appContext.getString(R.string.word_package) + LocalizedStrings.space
                    + BaseActivity.appContext.getString(R.string.misc_quotation) + name + BaseActivity.appContext.getString(R.string.misc_quotation)
                    + LocalizedStrings.space + BaseActivity.appContext.getString(R.string.message_exception_does_not_exist));
        }

        return new ValidationResult("");
    }
}
