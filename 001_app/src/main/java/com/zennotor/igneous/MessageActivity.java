/*
 * Message screen with a KeyMessageAdapter list, a page spinner and bottom navigation. onCreate
 * builds the adapter through MessageRecyclerView, stores it in the static currentAdapter so the
 * static refreshAdapter can reach it, and registers it with StatusHub; onDestroy undoes both. Row
 * events arrive in handleEvent, which either opens the editor or selects an item, and the back key
 * resets the selection before leaving.
 */
package com.zennotor.igneous;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.DialogFragment;

import app.ui.AdActivity;

import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.screen.main.MainActivity;

import app.binding.MessageBinding;

public class MessageActivity extends AdActivity implements DialogListener
{
    private int index;
    public int scroll;
    private KeyMessageAdapter.ItemEventListener listener;

    /**
     * While getSelectedPosition() returns -2, id 0 events are dropped; otherwise id 0 opens the
     * editor with args[0] as a String and args[1] as an int, and any other id selects that item.
     */
    private void handleEvent(int action, int id, Object[] args)
    {
        if(id == 0 && binding.list.adapter.getSelectedPosition() == -2){
            return;
        }
        if(id==0)
        {
            navigateTo(R.id.action_editor, (String)args[0], (int)args[1]);
            return;
        }
        // The scroll offset is saved before selectItem changes the list, so it holds the position
        // the user was at.
        scroll = binding.list.computeVerticalScrollOffset();
        binding.list.adapter.selectItem(id,action);
    }
    public static com.zennotor.igneous.KeyMessageAdapter currentAdapter;
    private MessageBinding binding;
    @Override
    public View getMainContentView()
    {
        return this.root;
    }

    @Override
    public void onBackPressed(){
        // Back is consumed by selectItem(1, -2) whenever the selected position is not -2; the
        // activity handles back normally only once it is -2.
        if(binding.list.adapter.getSelectedPosition() != -2) {
            currentAdapter.selectItem(1, -2);
            return;
        }
        super.onBackPressed();
    }

    public final void showPage(int position)
    {
        currentAdapter.setMode(position);
    }



    @Override
    public int getNavigationItemId()
    {
        return R.id.action_message;
    }

    @Override
    public void onDialogResult(DialogFragment dialog, Object... args)
    {

    }

    @Override
    public void onDialogDismissed(DialogFragment dialog)
    {

    }

    public static void selectPageInActivity(MessageActivity activity, int page)
    {
        activity.showPage(page);
    }

    public static void refreshAdapter()
    {
        if(currentAdapter != null)
        {
            currentAdapter.selectItem(1,-2);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onKeyboardShow(int height)
    {
    }

    @Override
    public void onKeyboardHide()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        binding = MessageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootView());


        root = binding.root;
        // header stuff
        BaseActivity.setViewElevation(binding.toolbar, getResources().getDimension(R.dimen.elevation));
        listener = (i, i2, args) -> handleEvent(i,i2, args);
        // The adapter is created by this call, so currentAdapter can only be read from the list
        // afterwards.
        binding.list.setupAdapter(this, getSupportFragmentManager(), listener);
        currentAdapter = (KeyMessageAdapter) binding.list.getAdapter();
        StatusHub.ensureInstance();
        StatusHub.setListener(currentAdapter);
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.titleColor, value, true);
        // The same TypedValue is reused; each color is copied out of data before the next resolve
        // overwrites it.
        int defColor = value.data;
        getTheme().resolveAttribute(R.attr.titleClickedColor, value, true);
        int activatedColor = value.data;
        SpinnerItemAdapter spinnerItemAdapter = new SpinnerItemAdapter(this,R.layout.spinner_dropdown_item,defColor,activatedColor);

        // Spinner positions 0 and 1 are passed unchanged to showPage, which hands them to the
        // adapter's setMode.
        spinnerItemAdapter.addItem(0,getString(R.string.word_overview));
        spinnerItemAdapter.addItem(1,getString(R.string.word_project));
        binding.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                selectPageInActivity(MessageActivity.this, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        binding.spinner.setAdapter(spinnerItemAdapter);
        setupBottomNavigation();
        attachKeyboardListener(root);
        onSetupComplete();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clearing the static adapter and the hub listener keeps them from pointing at a destroyed
        // activity's list.
        StatusHub.clearListener();
        listener = null;
        currentAdapter = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission and result are checked; a write storage grant sets the shared
        // MainActivity flag and removes StatusHub's code 2 entry.
        if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                MainActivity.storagePermissionGranted = true;
                StatusHub.removeByCode(2);
            }
        }
    }



}
