/*
 * Shows a list of running entries, with names taken from the bundle_list argument, from which the
 * user picks ones to stop. Stop passes the adapter's selection flags to the host DialogListener.
 * While the dialog is open, a ProcessService listener removes each ended process's name from the
 * list and closes the dialog once the list is empty. The listener is added at once if the
 * activity's service is bound, or through the activity's service callback otherwise, and it is
 * detached in onDestroy.
 */
package com.zennotor.igneous.fragments.dialog;

import static app.io.DebugLog.logInfo;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.screen.main.MainActivity;

import dialogs.DialogOwner;

import java.util.ArrayList;

import app.ui.KeyAdapter;

import app.process.ProcessEntry;

public class StopThreadDialogFragment extends DialogOwner {
    /**
     * Set when Stop is pressed; after that, removal events no longer change the list.
     */
    public boolean stopRequested;
    public ProcessService.ProcessListener mReceivedProcessListener;

    /**
     * The listener receives the adapter's selection flags. dialogListener is set in onAttach.
     */
    private void onStopClicked(KeyAdapter listAdapter, DialogInterface dialog, int which) {
        // dialogListener is assigned in onAttach, so this needs the fragment to be attached.
        stopRequested = true;
        dialogListener.onDialogResult(StopThreadDialogFragment.this, listAdapter.getSelectedItems());
    }

    private void onServiceConnected(Service service) {
        ((ProcessService)service).addListener(mReceivedProcessListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            dialogListener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + getString(R.string.message_exception_dialog_listener));
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setServiceCallback(null);
            if (((MainActivity) getActivity()).mService != null)
                ((MainActivity) getActivity()).mService.removeListener(mReceivedProcessListener);
        }
        super.onDestroy();
        logInfo(getClass().toString(), ("DESTROY\t" + getActivity()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = createBuilder(getActivity());
        final View dialogView = inflateView(getActivity(), R.layout.dialog_stop_thread);

        RecyclerView recyclerView = dialogView.findViewById(R.id.list_thread);
        // The argument must be an ArrayList of names, since it is cast directly.
        ArrayList<String> list = (ArrayList<String>) getArguments().getSerializable(getString(R.string.bundle_list));
        final KeyAdapter listAdapter = new KeyAdapter(getContext(), list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(listAdapter);

        builder.setView(dialogView)
                .setPositiveButton(getString(R.string.button_stop), (dialog, which) -> StopThreadDialogFragment.this.onStopClicked(listAdapter, dialog, which))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null);

        final AlertDialog alertDialog = builder.create();

        mReceivedProcessListener = new ProcessService.ProcessListener() {
            @Override
            public void onProcessRemoved(ProcessEntry processEvent) {
                if (!stopRequested) {
                    // The adapter change is posted to the RecyclerView, so it runs on the UI
                    // thread instead of the thread delivering the event.
                    synchronized (listAdapter) {
                        final String threadName = processEvent.getName();
                        recyclerView.post(() -> updateThreadList(listAdapter, threadName, alertDialog));
                    }
                }
            }

            @Override
            public void onProcessAdded(ProcessEntry processEvent) {}

            private void updateThreadList(KeyAdapter listAdapter, String threadName, AlertDialog alertDialog) {
                listAdapter.removeItem(threadName);
                listAdapter.notifyDataSetChanged();

                // Closes the dialog once the last listed name has been removed.
                if (listAdapter.getItemCount()==0)
                    alertDialog.dismiss();
            }
        };

        // The host activity must be a MainActivity. If its service is not bound yet, the listener
        // is added from the callback once it connects.
        if (((MainActivity) getActivity()).mService == null)
            ((MainActivity) getActivity()).setServiceCallback((service) -> StopThreadDialogFragment.this.onServiceConnected(service));
        else
            ((MainActivity) getActivity()).mService.addListener(mReceivedProcessListener);

        alertDialog.setOnShowListener(StopThreadDialogFragment::disablePositiveButton);

        // Each selection change re-evaluates whether Stop is enabled.
        listAdapter.setSelectionListener((selectedItems) -> updatePositiveButton(alertDialog, selectedItems));

        return alertDialog;
    }

    public static void disablePositiveButton(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Enables the positive button if any flag is true. For example, [false, true] enables it,
     * while [false, false] or an empty array leaves it disabled.
     */
    public static void updatePositiveButton(AlertDialog alertDialog, boolean[] selectedItems) {
        boolean checked = false;
        for(boolean item:selectedItems)
            if (item) {
                checked = true;
                break;
            }
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked);
    }
}
