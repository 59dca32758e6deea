/*
 * An activity whose onCreate only calls through to AppCompatActivity and sets no content view.
 */
package com.zennotor.igneous;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ExplorerActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }


}
