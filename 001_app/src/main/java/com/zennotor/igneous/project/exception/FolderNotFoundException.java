/*
 * Checked exception whose message names the folder that could not be found.
 */
package com.zennotor.igneous.project.exception;

public class FolderNotFoundException extends Exception
{
    public FolderNotFoundException(String folderName)
    {
        super("Folder " + folderName + " doesn't exist.");
    }
}
