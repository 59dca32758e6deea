/*
 * Checked exception whose message reports that creating the named project failed.
 */
package com.zennotor.igneous.project.exception;

public class ProjectCreationFailedException extends Exception
{
    public ProjectCreationFailedException(String name)
    {
        super("Project "+name+" creation failed.");
    }
}
