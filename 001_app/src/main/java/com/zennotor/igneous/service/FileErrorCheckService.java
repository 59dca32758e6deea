/*
 * Validates a name for a new file, folder or package inside currentPath. check first rejects names
 * by the character and dot rules. It then reports a clash with any existing element at that path,
 * labelled by what it finds, and only last rejects an empty name. The constructor turns the type
 * byte into a localized label for messages, while typeByte keeps the raw value for the dot rules.
 */
package com.zennotor.igneous.service;

import validation.ValidationResult;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.File;
import com.zennotor.igneous.project.Project;

// Performs error checking specifically for a new file, folder or package
public class FileErrorCheckService implements ErrorCheckService
{
    public Project project;
    public String currentPath;
    public String type;
    public byte typeByte;
    public boolean forceExtension;

    public FileErrorCheckService(Project project, String currentPath, byte type)
    {
        this(project, currentPath, type, false);
    }

    public FileErrorCheckService(Project project, String currentPath, byte type, boolean forceExtension)
    {
        this.project = project;
        this.currentPath = currentPath;
        // A value of 0 gives the file label, 1 the folder label, and any other value the package
        // label.
        this.type = type == 0 ? BaseActivity.appContext.getString(R.string.word_file) : type == 1 ? BaseActivity.appContext.getString(R.string.word_folder) : BaseActivity.appContext.getString(R.string.word_package);
        this.typeByte = type;
        this.forceExtension = forceExtension;
    }

    /**
     * Counts occurrences of token in one scan; an empty string gives 0.
     */
    public final int countChar(String string, char token)
    {
        int count = 0;
        for(int i = 0; i < string.length(); i++) if(string.charAt(i) == token) count++;
        return count;
    }

    @Override
    public ValidationResult check(String name)
    {
        // Rejects any character other than letters, digits and dot, more than one dot, a dot as
        // the first character, no dot when forceExtension is set, and any dot for a folder or
        // package. For example, Main.java passes as a file, while .gitignore and a.b.java fail. An
        // empty name passes all of these unless forceExtension is set.
        if(ProjectErrorCheckService.hasInvalidChars(name, "\\.") || countChar(name, '.') > 1 || name.lastIndexOf('.') == 0
                || (forceExtension && name.indexOf('.') == -1) || (typeByte != 0 && name.indexOf('.') != -1))
        {
            return new ValidationResult(BaseActivity.appContext.getString(R.string.word_invalid) + LocalizedStrings.space + type.toLowerCase() + LocalizedStrings.space
                    + BaseActivity.appContext.getString(R.string.message_name));
        }

        StringBuilder path = new StringBuilder().append(currentPath)
                .append(LocalizedStrings.backslash)
                .append(name);
        Element file;
        if((file = project.findDescendant(Element.class, path.toString())) != null)
        {
            StringBuilder message = new StringBuilder();
            // The label comes from the element found, not the requested type: a File is labelled
            // as a file, an element for which isInSourceTree is true as a package, and anything
            // else as a folder.
            message.append((file instanceof File) ? BaseActivity.appContext.getString(R.string.word_file) :
                    (project.isInSourceTree(file)) ? BaseActivity.appContext.getString(R.string.word_package) : BaseActivity.appContext.getString(R.string.word_folder))
                    .append(LocalizedStrings.space)
                    .append(BaseActivity.appContext.getString(R.string.misc_quotation))
                    .append(name)
                    .append(BaseActivity.appContext.getString(R.string.misc_quotation))
                    .append(LocalizedStrings.space)
                    .append(BaseActivity.appContext.getString(R.string.message_already_exist));

            return new ValidationResult(message.toString());
        }

        if(name.isEmpty()) return new ValidationResult(type + BaseActivity.appContext.getString(R.string.message_name_empty));

        return new ValidationResult("");
    }
}
