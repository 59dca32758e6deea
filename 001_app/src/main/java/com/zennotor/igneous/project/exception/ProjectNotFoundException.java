/*
 * Checked exception whose message reports that the named project was not found.
 */
package com.zennotor.igneous.project.exception;

public class ProjectNotFoundException extends Exception
{
    public ProjectNotFoundException(String name)
    {
        super("Project "+name+" not found.");
    }
}
