/*
 * Checks a proposed class name in three steps, in order: empty, then not a legal Java identifier
 * or a reserved keyword, then clash with an existing source file in the current folder. The first
 * step that fails returns its localized message. An empty message means the name is accepted.
 */
package com.zennotor.igneous.service;

import validation.ValidationResult;

import android.content.Context;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.File;
import com.zennotor.igneous.project.Project;

import javax.lang.model.SourceVersion;

// Performs error checking specifically for a new class file
public class ClassErrorCheckService implements ErrorCheckService {
    public Project project;
    public String currentPath;
    /**
     * Transient fields come back null after deserialization, so check reloads this from
     * BaseActivity.appContext before using it.
     */
    private transient Context context;

    public ClassErrorCheckService(Project project, String currentPath) {
        context = BaseActivity.appContext;
        this.project = project;
        this.currentPath = currentPath;
    }

    @Override
    public ValidationResult check(String name) {
        if(context == null) context = BaseActivity.appContext;
        // An empty name is not an identifier either, so it is told apart first.
        if(name.isEmpty()) return new ValidationResult(context.getString(R.string.word_class) + context.getString(R.string.message_name_empty));

        // A name rejected here never reaches the path lookup below.
        if(!SourceVersion.isIdentifier(name) || SourceVersion.isKeyword(name)) {
            return new ValidationResult(context.getString(R.string.message_class_name_invalid));
        }

        // The candidate path is currentPath, the misc_backslash separator, the name and the
        // compiler_java_extension suffix. It is looked up among the project's File descendants.
        StringBuilder path = new StringBuilder().append(currentPath)
                .append(context.getString(R.string.misc_backslash))
                .append(name)
                .append(context.getString(R.string.compiler_java_extension));
        if(project.findDescendant(File.class, path.toString()) != null) {
            return new ValidationResult(context.getString(R.string.message_class) + context.getString(R.string.misc_space)
                    + context.getString(R.string.misc_quotation) + name + context.getString(R.string.misc_quotation)
                    + context.getString(R.string.misc_space) + context.getString(R.string.message_already_exist));
        }

        return new ValidationResult("");
    }
}
