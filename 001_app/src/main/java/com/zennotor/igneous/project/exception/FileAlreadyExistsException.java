/*
 * Checked exception; the message says Folder unless file.isFile(), so a missing path also reads as
 * Folder.
 */
package com.zennotor.igneous.project.exception;

import java.io.File;

public class FileAlreadyExistsException extends Exception
{
    public FileAlreadyExistsException(File file)
    {
        super((file.isFile()?"File ":"Folder ")+file.getName()+" already exists.");
    }
}
