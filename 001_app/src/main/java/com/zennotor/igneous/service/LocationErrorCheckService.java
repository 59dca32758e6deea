package com.zennotor.igneous.service;

import validation.ValidationResult;

import app.io.FileUtils;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

// Performs error checking specifically for a location that must exist
public class LocationErrorCheckService implements ErrorCheckService
{
    @Override
    public ValidationResult check(String path)
    {
        try
        {
            // A path that does not exist fails.
            if(!FileUtils.fileOf(path).exists()) return new ValidationResult(BaseActivity.appContext.getString(R.string.message_location_invalid));
            return new ValidationResult("");
        }
        catch (StoragePermissionNotGrantedException e)
        {
            // A storage permission failure means the location cannot be checked, so it fails.
            return new ValidationResult(BaseActivity.appContext.getString(R.string.message_location_invalid));
        }
    }
}
