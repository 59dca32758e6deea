/*
 * Keeps one validator and one error flag per dialog input. check runs only the validator at
 * selectedIndex and records whether its message was non-empty. hasError reports whether any flag
 * is still set. Callers set the index of the focused input before each check.
 */
package com.zennotor.igneous.service;

import validation.ValidationResult;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Manages error checking when a dialog opts to use multiple text inputs
public class GroupErrorCheckService implements ErrorCheckService
{
    private final List<ErrorCheckService> checkServiceList = new ArrayList<>();
    public boolean[] error;
    public int selectedIndex;

    public GroupErrorCheckService(ErrorCheckService... checkServices)
    {
        addServices(checkServices);
    }

    /**
     * Button -1 is the dialog's positive button; it is enabled only when no input has an error.
     */
    public static void updateDialogButton(AlertDialog dialog, GroupErrorCheckService service)
    {
        if(dialog == null) return;
        if(service.hasError()) dialog.getButton(-1).setEnabled(false);
        else dialog.getButton(-1).setEnabled(true);
    }

    public void addServices(ErrorCheckService... checkServices)
    {
        checkServiceList.addAll(Arrays.asList(checkServices));
        error = new boolean[checkServices.length];
        // Flags start true, so the positive button stays disabled until every input has passed a
        // check.
        for(int i = 0; i < error.length; i++) error[i] = true;
    }

    public boolean hasError()
    {
        for(boolean errorChecker : error) if(errorChecker) return true;
        return false;
    }

    public void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    @Override
    public ValidationResult check(String name)
    {
        ErrorCheckService service = checkServiceList.get(selectedIndex);
        ValidationResult checkResult = service.check(name);
        if(checkResult.getMessage().length() > 0) error[selectedIndex] = true;
        else error[selectedIndex] = false;
        return checkResult;
    }
}
