/*
 * Validates a two-input import dialog. Index 0 is the source (a project, or a jar or zip when
 * library is set) and index 1 is the destination folder. Each input's validator also stores its
 * text in path or destinationPath, so the outer check can compare both after either one changes.
 * When they are equal, the current input is flagged and identicalIndex records which one, so that
 * a later edit of the other input can clear that flag.
 */
package com.zennotor.igneous.service;

import validation.ValidationResult;

import androidx.fragment.app.FragmentActivity;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import classmodel.ProjectManager;

// Performs error checking specifically for importing a project or library
public class ImportErrorCheckService extends GroupErrorCheckService
{
    public String destinationPath = "";
    public String path = "";
    public boolean library;
    /**
     * Holds -1 when no input currently carries the identical-path error.
     */
    private int identicalIndex = -1;

    public ImportErrorCheckService(FragmentActivity contextFragment)
    {
        // super() registers no validators; addServices then adds the two inputs and a two-element
        // error array.
        super();
        addServices(new LocationErrorCheckService()
        {
            @Override
            public ValidationResult check(String path)
            {
                ImportErrorCheckService.this.path = path;
                if(library)
                {
                    try
                    {
                        if(FileUtils.fileOf(path).isFile() && (path.endsWith(BaseActivity.appContext.getString(R.string.compiler_jar_extension))
                                || path.endsWith(BaseActivity.appContext.getString(R.string.compiler_zip_extension)))) return new ValidationResult("");
                        else return new ValidationResult(BaseActivity.appContext.getString(R.string.message_library_invalid));
                    }
                    catch (StoragePermissionNotGrantedException e)
                    {
                        return new ValidationResult(BaseActivity.appContext.getString(R.string.message_error_occured) + LocalizedStrings.colon + "\t" + e.getMessage());
                    }
                }

                if(!ProjectManager.projectExists(path))
                    return new ValidationResult(BaseActivity.appContext.getString(R.string.message_project_invalid));

                if(!destinationPath.isEmpty())
                {
                    // Compares the source's parent folder with the destination, so importing
                    // /ws/Demo into /ws is reported as an existing project.
                    String packagePath = path.substring(0, path.lastIndexOf('/'));
                    if(packagePath.equals(destinationPath))
                        return new ValidationResult(BaseActivity.appContext.getString(R.string.word_project) + LocalizedStrings.space + BaseActivity.appContext.getString(R.string.message_already_exist));
                }

                return new ValidationResult("");
            }
        }, new LocationErrorCheckService()
        {
            @Override
            public ValidationResult check(String location)
            {
                ImportErrorCheckService.this.destinationPath = location;
                return super.check(location);
            }
        });
    }

    @Override
    public boolean hasError()
    {
        // In library mode only the source flag decides, so the destination input is ignored.
        return library ? error[0] : super.hasError();
    }

    @Override
    public ValidationResult check(String name)
    {
        ValidationResult result = super.check(name);
        // An identical-path flag left on the other input is cleared once the paths differ.
        if(identicalIndex != -1 && (identicalIndex == selectedIndex || !path.equals(destinationPath)))
        {
            // Example: setting the destination equal to the path at index 1 flags error[1].
            // Editing the source at index 0 to a different path then clears error[1], because
            // super.check only updated error[0].
            if(identicalIndex != selectedIndex) error[identicalIndex] = false;
            identicalIndex = -1;
        }
        if(!result.getMessage().isEmpty()) return result;

        if(!path.isEmpty() && !destinationPath.isEmpty() && path.equals(destinationPath))
        {
            error[selectedIndex] = true;
            identicalIndex = selectedIndex;
            return new ValidationResult(BaseActivity.appContext.getString(R.string.message_identical_path));
        }

        return new ValidationResult("");
    }
}
