package com.zennotor.igneous;

import android.os.Bundle;

import compat.ActivityContract;

/**
 * Activity whose onCreate sets up no content.
 */
public class ExplorerActivity extends ActivityContract
{
    @Override
    public void onCreate(Bundle b)
    {
    }


}
