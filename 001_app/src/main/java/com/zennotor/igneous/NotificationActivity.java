/*
 * A notification tap target that shows nothing itself: it forwards its intent's extras to
 * OutputActivity, brought to the front if already running, adds the MAIN back type's ordinal, then
 * finishes.
 */
package com.zennotor.igneous;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OutputActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(getIntent());
        intent.putExtra(getString(R.string.base_back_type),BaseActivity.BackType.MAIN.ordinal());
        startActivity(intent);
        finish();

    }
}
