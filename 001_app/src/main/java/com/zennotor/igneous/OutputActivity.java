/*
 * Shows the output of processes that run in a bound process service, one thread at a time, picked
 * from a spinner. On connect, the static maps `outputs` and `runStates` are replaced by the
 * service's maps, and the service is given callbacks that feed new entries in. Those entries are
 * appended to the view on the UI thread through posted runnables. `outputIndex` marks how much of
 * the selected thread's entry list is already in the view, and `lock1` guards it. The class also
 * hides and restores the toolbar and bottom navigation as the soft keyboard shows and hides, and
 * it offers stop and export actions from the spinner's context menu.
 */
package com.zennotor.igneous;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.DialogFragment;

import app.binding.OutputBinding;
import app.io.DebugLog;
import app.io.SafeRunner;
import app.io.ViewAnimations;
import app.process.ProcessEntry;
import app.theme.DarkThemeCheck;
import app.theme.ThemeAddon;
import app.ui.AdActivity;
import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;
import core.ListenerRegistry;
import settings.Prefs;

import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.fragments.dialog.ExportDialogFragment;
import com.zennotor.igneous.fragments.dialog.InstallDialogFragment;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.process.ProcessOutputManager;
import com.zennotor.igneous.process.ProcessService;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bootstrap.AppBootstrap;
import logging.Logger;

/**
 * This class is responsible for the console output screen.
 */
public class OutputActivity extends AdActivity implements CustomOutputEditText.OutputUpdateListener, ProcessService.OutputCallback,
        DialogListener, ProcessService.ProcessListener {
    /**
     * Maps each thread ID to its title and its list of output entries. It is static and is
     * replaced by the service's map in onServiceConnected. A null entry in a list is removed, not
     * shown, when takeOutputText rebuilds the view.
     */
    public static HashMap<Integer, Pair<String, List<SpannableString>>> outputs;
    /**
     * Maps each thread ID to the flag whose `enabled` field tells whether that thread is still
     * running; a missing ID counts as not running in isThreadRunning.
     */
    public static HashMap<Integer, ProcessOutputManager.ProcessFlag> runStates;
    /**
     * Count of entries in the selected thread's list already in the view. selectThread resets it,
     * and buildPendingText, takeOutputText and appendOutput advance it; it is saved and restored
     * across recreation.
     */
    public static int outputIndex = 0;
    /**
     * True after a restore from a saved bundle. While set, updateOutput drops appends and the next
     * selectThread keeps the restored `current`; selectThread or applyPendingOutput clears it.
     */
    private boolean savedState = false;
    /**
     * Set only in onServiceConnected and cleared on disconnect or onStop; onResume and onStop
     * check it before using mService.
     */
    private boolean mBound = false;
    private ProcessService mService;
    /**
     * Toolbar height captured in onKeyboardShow; it drives the collapse animation and is restored
     * in onKeyboardHide.
     */
    private int height;
    private OutputBinding binding;
    /**
     * Set from the intent's run extra in onResume. While true, updateOutput ignores updates until
     * addThreadItem clears it for the new thread.
     */
    private boolean run = false;
    private boolean isCmd = false;
    /**
     * Mirrored to the output view; the selection listener sets it when the selection reaches the
     * end or leaves it, and the scroll button toggles it.
     */
    private boolean autoScroll = true;
    private SpinnerItemAdapter adapter;
    private Drawable scrollEndDrawable, scrollEndClickedDrawable;
    private boolean showingPanel, navHiding, navShowing;
    private int color;
    /**
     * Only ever set to false, in selectThread.
     */
    private boolean lock;
    /**
     * Becomes true in attachBaseContext; before that, loadStatusIcon skips tinting.
     */
    private boolean attach;
    /**
     * Set only for a gradle run in onResume; when the finished process is removed,
     * onProcessRemoved switches to the editor tab.
     */
    private boolean returnToEditor;
    /**
     * Holds the entry list of the thread last shown by selectThread.
     */
    public List<SpannableString> update;
    /**
     * Guards the entry lists, outputIndex and the adapter work in selectThread, appendOutput,
     * addThreadItem and applyPendingOutput.
     */
    private final Object lock1 = new Object();

    /**
     * Collapses the toolbar from `height`; clearing showingPanel at the end lets onKeyboardShow
     * start it again.
     */
    private final Animation panelAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewAnimations.collapse(binding.toolbar, height, interpolatedTime, true);
            if (interpolatedTime == 1 && showingPanel) {
                showingPanel = false;
            }
        }
    };

    /**
     * Bottom navigation height captured in onKeyboardShow before hiding, used to animate or set it
     * back.
     */
    private int height1;

    /**
     * Collapses the bottom navigation; navHiding blocks overlapping starts until the animation
     * ends.
     */
    private final Animation navHideAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewAnimations.collapse(bottomNavigationView, height1, interpolatedTime, true);
            if (interpolatedTime == 1 && navHiding) {
                navHiding = false;
            }
        }
    };
    /**
     * Set once per keyboard show so the root is relaid out a single time; cleared when the
     * keyboard hides.
     */
    private boolean frameShown;
    /**
     * Marks the onKeyboardShow call that just started hiding the navigation, so that call skips
     * the relayout.
     */
    private boolean navJustHidden;

    /**
     * Grows the bottom navigation back to height1; navShowing blocks overlapping starts until the
     * animation ends.
     */
    private final Animation navShowAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewAnimations.scaleHeight(bottomNavigationView, height1, interpolatedTime);
            if (interpolatedTime == 1 && navShowing) {
                navShowing = false;
            }
        }
    };

    /**
     * ID of the selected thread, used as the key into outputs and runStates; onResume sets it to
     * -1 when a new run starts, until the new thread is added.
     */
    private int current;

    /**
     * On connect, registers this activity as the service's callback and listener and shares its
     * maps. Unbinding in onStop does not call onServiceDisconnected, so onStop clears mBound
     * itself.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            DebugLog.logInfo("OUTPUT", "SERVICE CONNECTED");

            ProcessService.LocalBinder binder = (ProcessService.LocalBinder) service;
            mService = binder.getService();
            mService.setOutputCallback(OutputActivity.this);
            // The output view is handed to the service as its stream provider; onStop sets it back
            // to null.
            mService.setStreamProvider(binding.core);
            mService.addListener(OutputActivity.this);

            // From here on, the activity reads the very maps the service writes.
            outputs = mService.getOutputManager().getOutputs();
            runStates = mService.getOutputManager().getFlags();

            // Output typed or echoed in the view comes back through onOutputUpdated.
            binding.core.setOutputUpdateListener(OutputActivity.this);

            // A close request carried by the intent stops the service using the start ID in the
            // bundle_id extra.
            if (getIntent().getBooleanExtra(getString(R.string.bundle_close), false)) {
                stopServiceById(getIntent().getIntExtra(getString(R.string.bundle_id), 0));
            }

            // Called after any close request so the service can end if nothing is left to run.
            mService.stopIfIdle();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            DebugLog.logInfo("OUTPUT", "SERVICE DISCONNECTED");
            mBound = false;
        }
    };

    @Override
    public View getMainContentView() {
        return root;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        attach = true;
    }

    @Override
    public void onOutputUpdated(SpannableString str) {
        synchronized (lock1) {
            if (outputs.get(current) != null) {
                (outputs.get(current)).second.add(str);
                ++outputIndex;
            }
        }
    }

    /**
     * Marks the selected process as finished when the finished process is the selected one.
     */
    @Override
    public void onFinished(int index, String output, ArrayList<SpannableString> outs) {
        if (current == index) {
            // Posted so the view changes run on the UI thread.
            binding.core.post(this::onThreadTerminated);
        }
    }

    /**
     * Adds the thread with the given ID to the spinner, or refreshes its item if it is already
     * there.
     *
     * @param index the ID of the thread.
     */
    @Override
    public void onError(int index) {
        final int finalIndex = index;
        // Posted so the spinner and view are changed on the UI thread.
        binding.core.post(() -> addThreadItem(finalIndex));
    }

    @Override
    public void onProcessRemoved(ProcessEntry process) {
        // Switches tabs only when the removed process's target is done and the run that started it
        // asked to return to the editor.
        if (process != null) {
            if (process.getTarget().done) {
                if (returnToEditor) {
                    runOnUiThread(this::showEditorTab);
                }
            }
        }

    }

    @Override
    public void onProcessAdded(ProcessEntry process) {
    }

    /**
     * Appends the new output of a thread to the view when that thread is the selected one.
     *
     * @param index  the id of the output stream we're trying to append to
     * @param output the full output of the thread
     * @param outs   the received data
     */
    @Override
    public synchronized void updateOutput(
            final int index, String output, final ArrayList<SpannableString> outs) {
        // Skipped while a new run waits for its thread or while a restored state has not been
        // applied yet; appendOutput checks the index again once it runs.
        if (index == current && !run && !savedState) {
            binding.core.post(() -> appendOutput(index, outs));
        }
    }

    /**
     * Stops the process service for the given start ID.
     *
     * @param id the start ID of the service
     */
    public final void stopServiceById(int id) {
        // Leaves the foreground state, removing its notification, then stops the service only if
        // `id` is its latest start ID.
        mService.stopForeground(true);
        mService.stopSelfResult(id);
    }

    /**
     * {@link Activity} lifecycle method. We initialize the Spinner here with any running threads and
     * restore the state of the {@link Activity}
     *
     * @param savedInstanceState the saved state of the activity
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        DebugLog.logInfo("OUTPUT", "CREATE");
        super.onCreate(savedInstanceState);

        binding = OutputBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRootView());
        this.root = binding.root;
        // A non-null bundle means recreation; the restored current and scroll setting win over
        // later automatic selection.
        savedState = savedInstanceState != null;
        if(savedState) {
            current = savedInstanceState.getInt(getString(R.string.bundle_current));
            Logger.getInstance().log("set_current_onCreate_savedState=\t" + current);
            autoScroll = savedInstanceState.getBoolean(getString(R.string.bundle_scroll));
        }
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        panelAnimation.setDuration(shortAnimTime);
        navHideAnimation.setDuration(shortAnimTime);
        navShowAnimation.setDuration(shortAnimTime);
        // Restored so applyPendingOutput in onResume only adds entries that arrived after the
        // save.
        outputIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt(getString(R.string.bundle_index));
        binding.indicatorThread.setImageDrawable(loadStatusIcon(false));

        BaseActivity.setViewElevation(binding.toolbar, getResources().getDimension(R.dimen.elevation));
        scrollEndDrawable = CustomImageView.loadDrawable(this, R.attr.scrollEndDrawable);
        scrollEndClickedDrawable =
                CustomImageView.loadDrawable(this, R.attr.scrollEndClickedDrawable);
        binding.scroll.attach(binding.core, null);
        TypedValue value = new TypedValue();
        // The error color is used when the intent's error extra is set; otherwise the view's own
        // text color is set again.
        BaseActivity.appContext.getTheme().resolveAttribute(R.attr.errorColor, value, true);
        color = binding.core.getCurrentTextColor();
        if (getIntent().getBooleanExtra(getString(R.string.bundle_error), false)) {
            binding.core.setTextColor(value.data);
        } else {
            binding.core.setTextColor(color);
        }

        // Starts from an empty view; text comes from selectThread or applyPendingOutput.
        binding.core.replaceText("");

        // Set up bottom navigation
        setupBottomNavigation();

        // Empty maps stand in until the service connects, so lookups before that find nothing
        // instead of failing.
        if (outputs == null) {
            outputs = new HashMap<>();
        }
        if (runStates == null) {
            runStates = new HashMap<>();
        }

        // Spinner
        binding.titleThread.setOnFocusChangeListener(this::onSpinnerFocusChanged);

        binding.titleThread.setOnLongClickListener(OutputActivity::onSpinnerLongClick);

        binding.titleThread.setOnKeyListener(OutputActivity::onSpinnerKey);

        binding.titleThread.setOnCreateContextMenuListener(this);

        getTheme().resolveAttribute(R.attr.titleColor, value, true);
        int titleColor = value.data;
        getTheme().resolveAttribute(R.attr.titleClickedColor, value, true);
        int titleClickedColor = value.data;

        adapter = new SpinnerItemAdapter(this, R.layout.spinner_dropdown_item, titleColor,
                titleClickedColor);
        adapter.setItemAddedListener((itemAdapter, index) -> onItemChanged(itemAdapter, index));
        binding.titleThread.setAdapter(adapter);
        synchronized (adapter) {
            // Fills the spinner with every known thread; a title containing "Command Line" marks
            // the item as a command thread, which enables command mode when it is selected.
            for (Map.Entry<Integer, Pair<String, List<SpannableString>>> entry : outputs.entrySet()) {
                adapter.insertItem(
                        new SpinnerItemAdapter.Item(
                                entry.getKey(),
                                entry.getValue().first,
                                entry.getValue().first.contains("Command Line")),
                        false);
            }
        }

        // One refresh after the batch, since each item is inserted with false.
        adapter.notifyDataSetChanged();

        // Set before the selection below, so a restored or reopened Console shows its thread.
        binding.titleThread.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> arg0, View arg1, int position, long id) {
                        SpinnerItemAdapter.Item item = adapter.getItem(position);
                        binding.core.setCommandMode(item.enabled);
                        selectThread(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // Selecting here fires onItemSelected, which loads the thread. clampIndex caps the
        // restored position, so with 3 items a saved 5 becomes 2.
        if (!outputs.isEmpty()) {
            binding.titleThread.setSelection(current = clampIndex(current), true);
            Logger.getInstance().log("set_current_threadmap=\t" + current);
        }
        binding.core.setAutoScroll(autoScroll);

        binding.scrollEndThread.setOnClickListener(this::onScrollToggle);
        TooltipCompat.setTooltipText(binding.scrollEndThread, getString(R.string.other_tooltip));
        binding.core.setOnSelectionEndListener(
                new CustomOutputEditText.SelectionEndListener() {
                    @Override
                    public void onSelectionNotEnd() {
                        binding.scrollEndThread.setImageDrawable(scrollEndDrawable);
                        autoScroll = false;
                    }

                    @Override
                    public void onSelectionEnd() {
                        binding.scrollEndThread.setImageDrawable(scrollEndClickedDrawable);
                        autoScroll = true;
                    }
                });
        binding.core.requestFocus();
        // Keyboard show and hide arrive through onKeyboardShow and onKeyboardHide.
        attachKeyboardListener(root);
        onSetupComplete();
        // The output view reacts to preference changes; onDestroy unregisters it.
        Prefs.getPreferences().registerOnSharedPreferenceChangeListener(binding.core);

    }

    /**
     * Swaps the spinner background between two colors as it gains or loses focus.
     */
    private void onSpinnerFocusChanged(View view, boolean b) {
        DebugLog.logInfo("SPINNER", b + "");
        if (!b) {
            binding.titleThread.setBackgroundColor(
                    ResourcesCompat.getColor(
                            getResources(), R.color.background, view.getContext().getTheme()));
        } else {
            binding.titleThread.setBackgroundColor(
                    ResourcesCompat.getColor(
                            getResources(), R.color.e, view.getContext().getTheme()));
        }
    }

    /**
     * A long click opens the thread context menu, and returning true consumes the click.
     */
    public static boolean onSpinnerLongClick(View view) {
        view.showContextMenu();
        return true;
    }

    /**
     * Only logs the key; returning false leaves the key to normal handling.
     */
    public static boolean onSpinnerKey(View v, int keyCode, KeyEvent event) {
        DebugLog.logInfo("SPINNER", event.toString());
        return false;
    }

    /**
     * Only while the adapter holds fewer than 2 items, and not after a restore, does an added item
     * become current, so the first thread added is selected.
     */
    private void onItemChanged(BaseAdapter adapter, int index) {
        if (this.adapter.getCount() < 2) {
            if (!savedState) {
                current = index;
                Logger.getInstance().log("set_current_onitemchange=\t" + current);

            }
        }
    }

    /**
     * Flips auto scroll and updates the button icon and the view to match.
     */
    private void onScrollToggle(View v) {
        autoScroll = !autoScroll;
        binding.scrollEndThread.setImageDrawable(autoScroll ? scrollEndClickedDrawable : scrollEndDrawable);
        binding.core.setAutoScroll(autoScroll);
    }

    /**
     * Builds the text of the output entries that are not shown yet, starting at
     * {@link #outputIndex}.
     *
     * @param threadId the ID of the thread
     * @param threads  the thread's output entries
     */
    public final SpannableStringBuilder buildPendingText(int threadId, List<SpannableString> threads) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Example: with outputIndex 3 and 5 entries, entries 3 and 4 are appended, null ones
        // skipped, and outputIndex becomes 5; an empty list leaves outputIndex as it was.
        for (int i = outputIndex; i < threads.size(); i++) {
            SpannableString str = threads.get(i);
            if (str != null) {
                builder.append(str);
            }
        }

        if (!threads.isEmpty()) {
            outputIndex = threads.size();
        }

        return builder;
    }

    /**
     * Toggles the user input to disabled.
     */
    private void onThreadTerminated() {
        binding.indicatorThread.setImageDrawable(loadStatusIcon(false));
        binding.indicatorThread.setContentDescription(getString(R.string.content_description_thread_terminated));
        binding.core.disableInput();
    }

    /**
     * Switches to the editor tab.
     */
    private void showEditorTab() {
        // Selecting the editor item hands control to the bottom navigation's own listener.
        bottomNavigationView.setSelectedItemId(R.id.action_editor);
    }

    private void startServiceForeground(Intent intent) {
        // Used on Oreo and later, where a service started in the background must be started as a
        // foreground service.
        startForegroundService(intent);
    }

    /**
     * Reorders an existing console to the front and marks the intent with the run extra, so
     * onResume starts the process service; the back type is set to MAIN.
     */
    public static void launchOutput(Activity activity,
                                    Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(activity.getString(R.string.bundle_run), true);
        intent.putExtra(
                activity.getString(R.string.base_back_type), BaseActivity.BackType.MAIN.ordinal());
        activity.startActivity(intent);
        if (Prefs.animationsEnabled()) {
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    /**
     * Appends the entries that arrived while the activity was away, on the UI thread, and clears
     * savedState so live updates resume.
     */
    private void applyPendingOutput(Pair<String, List<SpannableString>> m) {
        synchronized (lock1) {
            SpannableStringBuilder pendingText = buildPendingText(current, m.second);
            if (pendingText.length() > 0) {
                char[] chars = new char[pendingText.length()];
                pendingText.getChars(0, pendingText.length(), chars, 0);
                binding.core.appendAndGetOutput(chars);
            }
            savedState = false;
        }
    }

    /**
     * A thread without a flag counts as not running.
     */
    public final boolean isThreadRunning(int index) {
        ProcessOutputManager.ProcessFlag threadRunning = runStates.get(index);
        return threadRunning != null && threadRunning.enabled;
    }

    /**
     * Collapses the toolbar, animated when animations are on, otherwise by setting it to GONE at
     * once.
     */
    private void showScrollBar() {
        if (Prefs.animationsEnabled()) {
            binding.toolbar.startAnimation(panelAnimation);
            showingPanel = true;
        } else {
            binding.toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Only the upper bound is checked: with 3 items, 7 becomes 2, and an empty adapter gives -1. A
     * too-high index is also reported as an exception.
     */
    public final int clampIndex(int index) {
        if (index >= adapter.getCount()) {
            // Report the out-of-range index and fall back to the last item.
            Logger.getInstance().recordException(new RuntimeException());
            index = adapter.getCount() - 1;
        }

        return index;
    }

    /**
     * Returns null if loading or tinting throws, after reporting the error; callers pass it
     * straight to setImageDrawable.
     */
    public final Drawable loadStatusIcon(boolean running) {
        try {
            Drawable statusIcon =
                    getResources().getDrawable(running ? R.drawable.ic_running : R.drawable.ic_finished);
            if (attach && DarkThemeCheck.isDarkThemeEnabled()) {
                tintStatusIcon(statusIcon, running);
            }

            return statusIcon;
        } catch (Throwable e) {
            SafeRunner.reportError(e);
            return null;
        }
    }

    @Override
    public void onKeyboardHide() {
        // Brings the navigation back only if it is GONE and no navigation animation is running,
        // then restores the toolbar at its saved height.
        DebugLog.logInfo("FRAME", "HIDE");
        frameShown = false;
        if (!navHiding && !navShowing && bottomNavigationView.getVisibility() == View.GONE) {
            bottomNavigationView.setVisibility(View.VISIBLE);
            if (Prefs.animationsEnabled()) {
                bottomNavigationView.startAnimation(navShowAnimation);
                navShowing = true;
            } else {
                // Without animation, the saved height is set back because the collapse may have
                // left the layout height changed.
                bottomNavigationView.getLayoutParams().height = height1;
                bottomNavigationView.requestLayout();
            }
        }
        if (binding.toolbar.getVisibility() == View.GONE) {
            binding.toolbar.getLayoutParams().height = height;
            binding.toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running tint comes from the first installed addon. If its color is not found, the
     * bootstrap is installed again and the lookup retried once; a second failure propagates, and
     * when the call comes from loadStatusIcon it is caught there.
     */
    public final void tintStatusIcon(Drawable statusIcon, boolean running) {
        int tint;
        try {
            tint = BaseActivity.appContext.getResources().getColor(((ThemeAddon) AddonManager.getInstalledAddon(0)).getMinVersion());
        } catch (Resources.NotFoundException e) {
            // Reinitialize with the app context and try again.
            Logger.getInstance().recordException(e);
            AppBootstrap.install(BaseActivity.appContext);
            tint = BaseActivity.appContext.getResources().getColor(((ThemeAddon) AddonManager.getInstalledAddon(0)).getMinVersion());
        }
        // Finished threads use the addon's getSortOrder color, running ones the tint loaded above.
        androidx.core.graphics.drawable.DrawableCompat.setTint(statusIcon, !running
                ? BaseActivity.appContext.getResources().getColor(((ThemeAddon) AddonManager.getInstalledAddon(0)).getSortOrder())
                : tint);
    }

    /**
     * Sets the selected item as the process we want to interact with.
     *
     * @param selection the index of the item that was selected
     */
    public final void selectThread(final int selection) {
        synchronized (lock1) {
            boolean prevScrollSetting = autoScroll;
            // After a restore, the restored current is kept instead of the spinner's position, and
            // the flag is cleared once.
            if (!savedState) {
                // The position is clamped into the adapter range before its ID is looked up; with
                // 3 items, position 5 reads the item at 2.
                int idForPosition =
                        adapter.getIdForPosition(Math.max(0, Math.min(adapter.getCount() - 1, selection)));
                SpinnerItemAdapter.Item item = adapter.getItem(selection);
                if (idForPosition != -1) {
                    // Current is set to the item's ID, capped at count minus one, and the view's
                    // stream is switched with the item's enabled flag.
                    binding.core.selectStream(
                            current = Math.min(adapter.getCount() - 1, idForPosition), item.enabled);
                    Logger.getInstance().log("set_current_selectProcess=\t" + current);

                }
            } else {
                savedState = false;
            }
            DebugLog.logInfo("SPINNER", current + "");
            Pair<String, List<SpannableString>> m = outputs.get(current);
            // With no entry for current, an analytics event records the item and thread counts,
            // and the view is left unchanged.
            if (m == null) {
                // Report the missing output entry.
                Bundle bundle = new Bundle();
                bundle.putString(getString(R.string.firebase_key_name), getString(R.string.firebase_spinner));
                bundle.putInt(getString(R.string.firebase_key_count_item), adapter.getCount());
                bundle.putInt(getString(R.string.firebase_key_count_thread), outputs.size());
                BaseActivity.logAnalyticsEventWithBundle(getString(R.string.firebase_event_bug), bundle);
                return;
            }
            update = m.second;
            DebugLog.logInfo("OUPUT", current + "\t" + m.first + "\t" + m.second.size());
            // Reset before takeOutputText, which sets it to the list size after rebuilding the
            // text.
            outputIndex = 0;
            binding.core.replaceText(takeOutputText(m.second));
            // takeOutputText or replaceText may change scrolling, so the setting from before the
            // switch is put back.
            autoScroll = prevScrollSetting;
            // Don't scroll to the end if auto scroll is off
            if (autoScroll) {
                binding.core.setAutoScroll(true);
            }

            // Assumes every thread in outputs also has a flag in runStates.
            boolean running = runStates.get(current).enabled;

            if (running) {
                binding.core.enableInput();
            } else {
                binding.core.disableInput();
            }
            binding.indicatorThread.setImageDrawable(loadStatusIcon(running));
            binding.indicatorThread.setContentDescription(
                    running
                            ? getString(R.string.content_description_thread_running)
                            : getString(R.string.content_description_thread_terminated));
            // Wakes any thread waiting on this activity's monitor once the selection is done.
            lock = false;
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * Rebuilds the full text from the list and removes null entries from it in place; i-- rechecks
     * the index after a removal. The flag reports only whether the last entry examined was null.
     * Example: [a, null, b] gives "ab", the list [a, b], false, and outputIndex 2.
     */
    public final Pair<SpannableStringBuilder, Boolean> takeOutputText(List<SpannableString> items) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean termSignal = false;

        for (int i = 0; i < items.size(); i++) {
            SpannableString item = items.get(i);
            termSignal = item == null;

            if (termSignal) {
                items.remove(i--);
            } else {
                builder.append(item);
            }
        }
        DebugLog.logInfo("OUPUT", builder.length() + "\t" + items.size() + "\tEE");
        if (!items.isEmpty()) {
            outputIndex = items.size();
        }

        return new Pair<>(builder, termSignal);
    }

    @Override
    public void onKeyboardShow(int keyboardHeight) {
        DebugLog.logInfo("FRAME", "SHOW" + "\t" + navHiding);
        // Captures the navigation height and hides it only when no navigation animation is running
        // and it is laid out.
        if (!navHiding && !navShowing && bottomNavigationView.getHeight() != 0) {
            height1 = bottomNavigationView.getHeight();
            if (Prefs.animationsEnabled()) {
                bottomNavigationView.startAnimation(navHideAnimation);
                navHiding = true;
            } else {
                bottomNavigationView.setVisibility(View.GONE);
            }
            navJustHidden = true;

        }
        // The toolbar is hidden only when the output area is short. At density 2, the limit is 320
        // + 110.5 = 430.5 px.
        if (!showingPanel
                && binding.toolbar.getHeight() != 0
                && (binding.scroll.getHeight()
                < 160 * getResources().getDisplayMetrics().density + 100 * 1.105f)) {
            height = binding.toolbar.getHeight();
            // Posted so the collapse starts after the current layout pass.
            root.post(this::showScrollBar);
        }
        // Relays out the root once per keyboard show, but not on the call that just started hiding
        // the navigation.
        if (!navHiding && !navShowing && !frameShown && !navJustHidden) {
            DebugLog.logInfo("FRAME", "SHOW1");
            frameShown = true;
            root.requestLayout();
        }
        navJustHidden = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Prefs.getPreferences().unregisterOnSharedPreferenceChangeListener(binding.core);
        // mService is null if the service never connected.
        if (mService != null) {
            mService.removeListener(OutputActivity.this);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.thread_context_menu, menu);
        MenuItem stopThread = menu.findItem(R.id.item_stop);
        // Stop is enabled only while the selected thread's flag reports it running.
        stopThread.setEnabled(isThreadRunning(current));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Pair<String, List<SpannableString>> m = outputs.get(current);

        // Both actions fail with a message when there is no service, no entry for current, or a
        // new run has not produced its thread yet.
        boolean invalid = mService == null || m == null || current == -1;

        int itemId = item.getItemId();
        if (itemId == R.id.item_export) {
            return showExportDialog(invalid);
        } else if (itemId == R.id.item_stop) {
            return stopProcess(invalid, m);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Destroys every process whose name equals the thread's title, holding the process
     * collection's lock so it cannot change during the loop.
     */
    private boolean stopProcess(boolean invalid, Pair<String, List<SpannableString>> output) {
        if (invalid) {
            SnackbarHelper.postSnackbar(getString(R.string.message_other_process_failed_stop), Snackbar.LENGTH_SHORT);
            return false;
        }

        synchronized (mService.getProcesses()) {
            Iterator<ProcessEntry> it = mService.getProcesses().iterator();
            while (it.hasNext()) {
                ProcessEntry process = it.next();
                if (process.getName().equals(output.first)) {
                    ProcessService.destroyProcess(process.getProcess());
                }
            }
            return true;
        }
    }

    private boolean showExportDialog(boolean invalid) {
        if (invalid) {
            SnackbarHelper.postSnackbar(getString(R.string.message_other_export_failed), Snackbar.LENGTH_SHORT);
            return false;
        }
        // The chosen file name comes back through onDialogResult.
        ExportDialogFragment dialog = new ExportDialogFragment();
        dialog.show(getSupportFragmentManager(), getString(R.string.tag_export));
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 is treated as a failed export.
        if (resultCode == 1) {
            SnackbarHelper.postSnackbar(getString(R.string.message_other_export_failed), Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public int getNavigationItemId() {
        return R.id.action_console;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so onResume reads its run and close extras.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        DebugLog.logInfo("OUTPUT", "RESUME" + getIntent().getBooleanExtra("notification", false));
        super.onResume();
        // Handles a close request only when already bound; otherwise onServiceConnected handles it
        // after binding.
        if (mBound && getIntent().getBooleanExtra(getString(R.string.bundle_close), false)) {
            stopServiceById(getIntent().getIntExtra(getString(R.string.bundle_id), 0));
        }

        // A run intent starts the process service in command, gradle or maven mode, depending on
        // the extras passed through.
        run = getIntent().getBooleanExtra(getString(R.string.bundle_run), false);
        if (run) {
            boolean gradle = getIntent().getBooleanExtra(getString(R.string.bundle_gradle), false);
            isCmd = getIntent().getBooleanExtra(getString(R.string.bundle_cmd), false);
            Intent serv = new Intent(this, ProcessService.class);
            returnToEditor = false;
            if (isCmd) {
                serv.putExtra(getString(R.string.bundle_cmd), true);
            } else {
                if (gradle) {
                    returnToEditor = getIntent().getBooleanExtra(getString(R.string.bundle_return), false);
                    serv.putExtra(getString(R.string.bundle_gradle), true);
                    serv.putExtra(
                            getString(R.string.bundle_args), getIntent().getStringExtra(getString(R.string.bundle_args)));
                    serv.putExtra(
                            getString(R.string.bundle_args1),
                            getIntent().getStringExtra(getString(R.string.bundle_args1)));
                    serv.putExtra(getString(R.string.bundle_args2), getIntent().getBooleanExtra(getString(R.string.bundle_args2), false));
                } else {
                    serv.putExtra(getString(R.string.misc_maven), getIntent().getBooleanExtra(getString(R.string.misc_maven), false));
                }
            }

            DebugLog.logInfo("OUTPUT", "START SERV");
            serv.putExtra(getString(R.string.bundle_extra), getIntent().getBooleanExtra(getString(R.string.bundle_extra), false))
                    .putExtra(getString(R.string.bundle_run), true);
            // The run extras are cleared on the activity's intent so a later resume does not start
            // the process again.
            getIntent()
                    .putExtra(getString(R.string.bundle_run), false)
                    .putExtra(getString(R.string.bundle_cmd), false)
                    .putExtra(getString(R.string.bundle_gradle), false)
                    .putExtra(getString(R.string.bundle_args1), (String) null)
                    .putExtra(getString(R.string.bundle_args2), false);
            // No thread is selected until the service adds the new one through onError.
            current = -1;
            Logger.getInstance().log("set_current_onresume=\t" + current);

            if (BaseActivity.isOreoOrLater) {
                // Posted to the main thread's queue instead of being started inline.
                new Handler().post(() -> startServiceForeground(serv));
            } else {
                startService(serv);
            }
        } else {
            // Without a new run, entries that arrived while away are appended and the input state
            // and indicator are brought up to date.
            if (outputs.containsKey(current)) {
                Pair<String, List<SpannableString>> m = outputs.get(current);
                binding.core.post(() -> applyPendingOutput(m));
                boolean running = runStates.get(current).enabled;
                if (running) {
                    binding.core.enableInput();
                } else {
                    binding.core.disableInput();
                }
                binding.indicatorThread.setImageDrawable(loadStatusIcon(running));
                binding.indicatorThread.setContentDescription(
                        running
                                ? getString(R.string.content_description_thread_running)
                                : getString(R.string.content_description_thread_terminated));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        DebugLog.logInfo(getClass().getSimpleName(), "SAVESTATE");
        super.onSaveInstanceState(savedInstanceState);
        // These three values let onCreate restore the selected thread, scroll setting and position
        // in its list.
        savedInstanceState.putInt(getString(R.string.bundle_current), current);
        savedInstanceState.putBoolean(getString(R.string.bundle_scroll), autoScroll);
        savedInstanceState.putInt(getString(R.string.bundle_index), outputIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent serv = new Intent(this, ProcessService.class);
        // Bind to the process service
        bindService(serv, mConnection, 0);
    }

    @Override
    public void onStop() {
        DebugLog.logInfo("OUTPUT", "STOP");
        super.onStop();
        // Unbind from the service
        if (mBound) {
            // The service's callbacks are cleared before unbinding so it stops writing to this
            // activity's view.
            mService.setOutputCallback(null);
            mService.setStreamProvider(null);
        }
        unbindService(mConnection);
        mBound = false;
    }

    @Override
    public void onSelectThread(int index) {
        // Posted so the spinner selection changes on the UI thread.
        binding.core.post(() -> scrollToThread(index));
    }

    /**
     * For an ID already present whose item is replaced, the view is cleared if that thread is
     * selected and the thread is selected again. Otherwise a new item is added, and the last
     * position is selected. Clearing run lets updateOutput append again.
     */
    private void addThreadItem(int id) {
        synchronized (lock1) {
            run = false;
            String title = outputs.get(id).first;
            if (adapter.hasId(id)
                    && adapter.replaceItem(new SpinnerItemAdapter.Item(id, title, title.contains("Command Line")))) {
                int position = adapter.getPositionForId(id);
                if (id == current) {
                    binding.core.replaceText("");
                }
                onSelectThread(id);
                selectThread(position);
                return;
            }
            adapter.addItemObject(new SpinnerItemAdapter.Item(id, title, title.contains("Command Line")));
            onSelectThread(adapter.getCount() - 1);
        }
    }

    /**
     * Setting the spinner selection fires onItemSelected, which runs selectThread and loads the
     * thread's text.
     */
    private void scrollToThread(int index) {
        current = index;
        current = clampIndex(current);
        Logger.getInstance().log("set_current_select=\t" + current);
        binding.titleThread.setSelection(current);
    }

    private void appendOutput(int index, ArrayList<SpannableString> outs) {
        synchronized (lock1) {
            if (index != current) {
                return;
            }
            // i is the last index before any insert below; the returned text is inserted at that
            // position.
            int i = outs.size() - 1;
            int next = outputIndex;
            DebugLog.logInfo("UUUUU", next + "\t" +outs.size());
            char[] out = new char[0];
            List<SpannableString> sps = new ArrayList<>();
            // Example: with outputIndex 2 and entries [x, y, "ab", null], only "ab" is copied;
            // next ends at 4, and the null entry is skipped but counted.
            while (next < outs.size()) {
                SpannableString s = outs.get(next++);
                if (s != null) {
                    int l = out.length;
                    out = Arrays.copyOf(out, l + s.length());
                    for (int j = l, k = 0; j < out.length; j++, k++) {
                        out[j] = s.charAt(k);
                    }
                    sps.add(s);
                }
            }
            outputIndex = next;
            DebugLog.logInfo("UUUUU",next + "\t" +outs.size() + "\t" + outputIndex);
            // The view length before the append is the offset where the first copied entry starts,
            // used to place its color spans.
            int l = binding.core.length();
            String r = binding.core.appendAndGetOutput(out);
            for (SpannableString str: sps) {
                Object[] spans = str.getSpans(0, str.length(), Object.class);
                if (spans != null) {
                    for (Object span : spans) {
                        try {
                            // Only foreground color spans are copied onto the view, each across
                            // the whole length of its own entry.
                            if (span instanceof ForegroundColorSpan) {
                                ForegroundColorSpan colorSpan = new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
                                binding.core.applySpanAcross(l, colorSpan, str.length());
                            }
                        } catch (Throwable e) {
                            SafeRunner.reportError(e);
                        }
                    }
                }
                // Moves the offset to the start of the next copied entry.
                l += str.length();
            }
            DebugLog.logInfo("OUTPUT", outs.get(i) + "\t" + i + "\t" + r + "\t" + r.isEmpty());
            // Text returned by the view is stored as a new entry before index i and counted as
            // already shown.
            if (!r.isEmpty()) {
                DebugLog.logInfo("S1", r + "\t" + i);
                SpannableString s1 = new SpannableString(r);
                outs.add(i, s1);
                outputIndex++;
            }
        }
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog) {

    }

    @Override
    public void onDialogResult(DialogFragment dialog, Object... result) {
        if (dialog instanceof ExportDialogFragment) {
            Pair<String, List<SpannableString>> m = outputs.get(current);
            boolean invalid = mService == null || m == null || current == -1;
            if (invalid) {
                return;
            }
            InstallDialogFragment installDialog = new InstallDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(
                    getString(R.string.bundle_title), getString(R.string.dialog_title_export_output));

            bundle.putInt(
                    getString(R.string.bundle_task),
                    ListenerRegistry.register(
                            new ExportDialogFragment.Task((String) result[0], m.second)));

            installDialog.setArguments(bundle);
            installDialog.show(getSupportFragmentManager(), getString(R.string.tag_export));
        }
    }

}
