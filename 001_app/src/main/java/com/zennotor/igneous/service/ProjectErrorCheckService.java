/*
 * Validates a new project name against the character rule and the existing folders in
 * ProjectProperties.workspace. It returns the first failure as a localized message, or an empty
 * one when the name is valid. FileErrorCheckService reuses the static hasInvalidChars test, with
 * an escaped dot allowed.
 */
package com.zennotor.igneous.service;

import validation.ValidationResult;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Performs error checking specifically for a new project
public class ProjectErrorCheckService implements ErrorCheckService
{
    public static boolean isInvalidName(String name)
    {
        return hasInvalidChars(name, "");
    }

    public static boolean hasInvalidChars(String string, String trailing)
    {
        // trailing is spliced into the negated character class, so a true result means some
        // character falls outside letters, digits and those extras. For example, my-app is
        // rejected for its hyphen, and an empty string never matches.
        Pattern patternChar = Pattern.compile("[^a-z" + "0-9" + trailing + "]", Pattern.CASE_INSENSITIVE);
        Matcher m = patternChar.matcher(string);
        return m.find();
    }

    @Override
    public ValidationResult check(String name)
    {
        String workspace = ProjectProperties.workspace;

        try
        {
            if(isInvalidName(name))
            {
                return new ValidationResult(BaseActivity.appContext.getString(R.string.message_project_name_invalid));
            }

            // This is skipped for an empty name, which falls through to the empty-name message
            // below. A storage permission failure returns the exception's message instead.
            if(!name.isEmpty() && FileUtils.fileOf(workspace + LocalizedStrings.backslash + name).exists())
            {
                return new ValidationResult(BaseActivity.appContext.getString(R.string.word_project) + LocalizedStrings.space
                        + BaseActivity.appContext.getString(R.string.misc_quotation)
                        + name + BaseActivity.appContext.getString(R.string.misc_quotation)
                        + BaseActivity.appContext.getString(R.string.misc_space)
                        + BaseActivity.appContext.getString(R.string.message_already_exist));
            }

            if(name.isEmpty()) return new ValidationResult(BaseActivity.appContext.getString(R.string.word_project) + BaseActivity.appContext.getString(R.string.message_name_empty));

            return new ValidationResult("");
        }
        catch (StoragePermissionNotGrantedException e)
        {
            return new ValidationResult(e.getMessage());
        }
    }
}
