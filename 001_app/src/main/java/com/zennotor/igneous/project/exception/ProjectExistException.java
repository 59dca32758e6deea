/*
 * Checked exception whose message reports that the named project already exists.
 */
package com.zennotor.igneous.project.exception;

public class ProjectExistException extends Exception
{
    public ProjectExistException(String name)
    {
        super("Project "+name+" already exists.");
    }
}
