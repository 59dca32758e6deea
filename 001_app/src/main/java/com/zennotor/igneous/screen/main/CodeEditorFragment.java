/*
 * Hosts the editor page for one file. onCreateView reads the path and initial selection from the
 * fragment arguments and binds the editor to state kept per path: the editable flag, the undo
 * history, the completion presenter and, for Java files in the project source tree, a diagnostics
 * overlay. It also applies the saved preferences to the editor. Edits reach AutoSaveTask, which
 * debounces them on the main thread, writes the text on a background executor and hands it back to
 * the page manager. Text pushed by the page manager is copied into the editor by onPageUpdated.
 * Listeners added in onCreateView and onResume are removed in onPause and onDestroyView.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import app.binding.CodeEditorFragmentBinding;
import app.format.CodeFormatter;
import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.io.SafeRunner;
import app.jdt.JdtManager;

import classmodel.ProjectSession;
import classmodel.TaskRunner;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.CodePageManager;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.JavacTask;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import settings.Prefs;

public class CodeEditorFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, CodePageManager.PageListener {

    public MainActivity activity;
    /**
     * Static counter that gives each created root view its own id, which is also passed to
     * setupEditor. It is read and then incremented in onCreateView.
     */
    public static int nextViewId;
    public CodeEditorFragmentBinding binding;
    public String filePath;
    public UndoRedo undoRedo;
    public AutoSaveTask saveHandler;
    /**
     * Selection requested by the fragment arguments. A value of -1 means none was given, and
     * restoreCursor applies it only when there is no saved instance state.
     */
    public int cursorStart, cursorLength;
    /**
     * Editable state per file path. It is static, so it outlives any one fragment, and a path
     * with no entry counts as editable.
     */
    public static final HashMap<String, Boolean> editableStates = new HashMap<>();

    /**
     * Lookup uses the exact path string. Stored values come from setEditable, which takes a
     * primitive, so the unboxing below never meets a null value.
     */
    public static boolean isEditable(String filePath) {
        // Default is editable;
        if (!editableStates.containsKey(filePath)) {
            return true;
        }
        return editableStates.get(filePath);
    }

    /**
     * Kept in a field so onDestroyView can remove the same instance it added.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null for other hosts, so onLockClick checks it before invalidating the
        // menu.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = CodeEditorFragmentBinding.inflate(getLayoutInflater(), container, false);
        Bundle args = getArguments();
        // Missing int arguments fall back to -1, meaning no initial selection.
        filePath = args.getString(getString(R.string.bundle_path));
        cursorStart = args.getInt(getString(R.string.bundle_args1), -1);
        cursorLength = args.getInt(getString(R.string.bundle_args2), -1);
        CodePageManager pageManager = TabPagerAdapter.pageManager;
        pageManager.addPageListener(this);
        SharedPreferences prefs = Prefs.getPreferences();
        boolean enableReadOnly = prefs.getBoolean(getString(R.string.pref_read_only), false);
        binding.visibility.setOnClickListener(v -> {
            onLockClick(v);
        });
        // The lock button is hidden unless the read-only preference is on.
        // onSharedPreferenceChanged can show it again.
        if (!enableReadOnly) {
            binding.visibility.setVisibility(View.GONE);
        }
        binding.visibility.setShowWhenDisabled(enableReadOnly);
        // The lock's enabled state means locked, so it is the inverse of the file being editable.
        binding.visibility.setEnabledState(!isEditable(filePath));
        binding.overlayInfo.setParent(binding.Sc2);
        boolean editable =  isEditable(filePath);
        binding.getRootView().setTag(filePath);
        binding.contentAssist.setScrollView(binding.Sc2);
        binding.contentAssist.setHorizontalScrollView(binding.Sc3);
        // The Gradle test runs only when the path is not Java. Any other file gets no global
        // keywords and an empty array.
        boolean isJava = filePath != null && filePath.endsWith(BaseActivity.appContext.getString(R.string.compiler_java_extension));
        boolean isGradle = !isJava && filePath != null && filePath.endsWith(BaseActivity.appContext.getString(R.string.compiler_gradle_extension));
        boolean hasGlobalKeywords = isJava || isGradle;
        String[] globalKeywords = isJava ? getResources().getStringArray(R.array.java_keywords) : isGradle ? getResources().getStringArray(R.array.groovy_keywords) : new String[]{};
        Project project = ProjectSession.getProject();
        Element element = project == null ? null : project
                .findDescendant(Element.class, filePath);
        // element is only non-null when project is non-null, so the project call cannot be reached
        // with a null project. This flag chooses the diagnostics overlay and a 250 ms save delay
        // instead of 1500 ms.
        boolean verifyBuild = isJava && (element != null) && project.isInSourceTree(element);
        saveHandler = new AutoSaveTask(pageManager, filePath, verifyBuild);
        DiagnosticOverlay diagnosticOverlay = null;
        if (verifyBuild) {
            diagnosticOverlay = EditorSessions.open(filePath, binding);
            // If the pending Java compilation names this file and the overlay has no selection
            // yet, the overlay is switched into selecting mode.
            if (JavacTask.pendingFileName.equals(filePath) && !diagnosticOverlay.hasSelection()) {
                diagnosticOverlay.setSelecting(true);
            }
        }
        // diagnosticOverlay is null for files that are not verified and is passed as-is.
        binding.core.setOutputListener(diagnosticOverlay);
        binding.core.setTextWatcher(diagnosticOverlay);
        binding.core.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getInt(LocalizedStrings.textSizePref, 14));
        binding.core.setFont(prefs.getString(LocalizedStrings.fontTypePref, ""));
        binding.core.setDelay(prefs.getString(LocalizedStrings.diagnosePref, ""));
        binding.core.setTabSize(prefs.getInt(LocalizedStrings.tabSizePref, 4));
        binding.core.setEditable(editable);
        // The view keeps no state of its own. restoreCursor takes the text from the page manager
        // and the caret from the "intt" bundle entry.
        binding.core.setSaveEnabled(false);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // The history comes from a registry keyed by path, so it outlives this fragment and is
        // shared when the page is recreated.
        undoRedo = MainActivity.undoRedoRegistry
                .getOrCreate(filePath);
        AutoCompleteView autoComplete = binding.contentAssist;
        BaseActivity.setViewElevation(autoComplete, BaseActivity.appContext.getResources()
                .getDimension(R.dimen.elevation_auto_complete));
        AutoCompletePresenter completionEngine;
        // If construction fails with InstantiationException, the editor is set up with a null
        // completion engine.
        try {
             completionEngine = AutoCompletePresenter.register(filePath, new AutoCompletePresenter(filePath, autoComplete));
        } catch (java.lang.InstantiationException ignored) {
            completionEngine = null;
        }
        boolean useAlphabetical = prefs.getBoolean(getString(R.string.pref_auto_complete_scroll), false);
        binding.getRootView().setId(nextViewId++);
        binding.core.setupEditor(getActivity(), binding, true, useAlphabetical, filePath, hasGlobalKeywords, globalKeywords, undoRedo, diagnosticOverlay, completionEngine, binding.getRootView().getId());
        binding.core.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight;
            @Override
            public void onGlobalLayout() {
                if ((binding != null)) {
                    if (lastHeight != binding.core.getHeightAfterEdge() && binding.core.getHeightAfterEdge() != 0 && binding.core.getLineHeight() != 0 && binding.lineNumber.adapter.getItemCount() != 0) {
                        // Pads the line-number gutter with blank rows that fill the space below
                        // the last line. For example, heightAfterEdge 300, paddingBottom 10 and
                        // lineHeight 40 give (300 + 20) / 40 = 8 extra rows. The guards skip
                        // unchanged heights and avoid dividing by a zero line height.
                        int numExtraLines = (binding.core.getHeightAfterEdge() + binding.core.getPaddingBottom() * 2) / binding.core.getLineHeight();
                        binding.lineNumber.adapter.setExtraCount(numExtraLines);
                        lastHeight = binding.core.getHeightAfterEdge();
                    }
                }
            }
        });
        // When clearModified returns true, the editor state is not restored and the shared undo
        // history is wiped.
        boolean restoreState = !pageManager.clearModified(filePath);
        binding.core.shouldRestoreState = restoreState;
        if (!restoreState) {
            undoRedo.clear();
        }
        // Edits in the editor are routed to AutoSaveTask.onCodeChanged.
        binding.core.codeUpdater = saveHandler;
        return binding.getRootView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Prefs.getPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        TabPagerAdapter.pageManager.removePageListener(this);
        // The listener is removed before binding is set to null, because the observer is reached
        // through binding.
        binding.core.getViewTreeObserver().
                removeOnGlobalLayoutListener(layoutListener);
        binding = null;
        saveHandler = null;
        // undoRedo lives on in the registry after this view is gone, so its listener is detached
        // here.
        if (undoRedo != null) {
            undoRedo.listener = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment stops receiving onPageUpdated while paused. onResume registers it again.
        TabPagerAdapter.pageManager.removePageListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        TabPagerAdapter.pageManager.addPageListener(this);
        // The resumed page is the one shown, so the menu's reformat works on its file.
        SafeRunner.runSafely(() -> CodeFormatter.select(filePath));
        DiagnosticOverlay.select(filePath);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (binding != null) {
            // Only the selection start is saved, so a restored selection becomes a plain caret.
            outState.putInt("intt", binding.core.getSelectionStart());
        }
    }

    @Override
    public void onStop() {
        // binding and saveHandler are set to null together, so the binding check also guards
        // saveHandler. Text that is still waiting for the timer is submitted now instead of after
        // the delay.
        if ((binding != null) && (saveHandler.pendingText != null)) {
            saveHandler.handler.removeCallbacks(saveHandler.saveRunnable);
            saveHandler.saveRunnable.run();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The restore is posted so that it runs after the editor's queued work. binding may be
        // null by then, which restoreCursor checks.
        binding.core.post(() -> {
            restoreCursor(savedInstanceState);
        });
    }
    private void restoreCursor(Bundle savedInstanceState) {
        if (binding == null) {
            return;
        }
        // The page manager's copy of the text replaces the editor content when one exists.
        CharSequence offScreen = TabPagerAdapter.pageManager.getPageContent(filePath);
        DebugLog.logInfo("YYY", offScreen + "");
        if (offScreen != null) {
            binding.core.replaceText(offScreen);
        }
        // A saved selection takes precedence over the one from the arguments. For example,
        // cursorStart 10 and cursorLength 5 select 10..15.
        if (savedInstanceState != null) {
            binding.core.setSelection(savedInstanceState.getInt("intt", 0));
        } else {
            if (cursorStart != -1) {
                binding.core.requestFocus();
                binding.core.setSelection(cursorStart, cursorStart + cursorLength);
            }
        }
    }

    public static void setEditable(String filePath, boolean editable) {
        editableStates.put(filePath, editable);
    }

    /**
     * Toggles the lock. An editable file becomes read-only, the new flag is stored per path, and
     * the lock button is enabled, which means locked.
     */
    private void onLockClick(View v) {
        boolean editable = isEditable(filePath);
        binding.core.setEditable(!editable);
        setEditable(filePath, !editable); // save state
        binding.visibility.setEnabledState(editable);
        if (activity != null) {
            activity.invalidateOptionsMenuLater();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The text size only changes when the editor's pixel size differs from the preference
        // converted as sp × scaledDensity + 0.5.
        if (key.equals(LocalizedStrings.textSizePref) && (binding.core.getTextSize() != sharedPreferences.getInt(key, -1) * getResources().getDisplayMetrics().scaledDensity + 0.5f)) {
            binding.core.setTextSize(TypedValue.COMPLEX_UNIT_SP, sharedPreferences.getInt(key, 12));
            binding.overlay.setTextSize(sharedPreferences.getInt(key, 12));
        } else if (key.equals(LocalizedStrings.fontTypePref)) {
            binding.core.setFont(sharedPreferences.getString(LocalizedStrings.fontTypePref, ""));
        } else if (key.equals(LocalizedStrings.diagnosePref)) {
            binding.core.setDelay(sharedPreferences.getString(LocalizedStrings.diagnosePref, ""));
        } else if (key.equals(LocalizedStrings.tabSizePref)) {
            binding.core.setTabSize(sharedPreferences.getInt(LocalizedStrings.tabSizePref, 4));
        } else if (key.equals(LocalizedStrings.autocompleteDelayPref)) {
            binding.core.setAutoCompleteDelay(sharedPreferences.getInt(LocalizedStrings.autocompleteDelayPref, 100));
        } else if (key.equals(BaseActivity.appContext.getString(R.string.pref_undo_limit))) {
            binding.core.setUndoRedoLimit(sharedPreferences.getInt(BaseActivity.appContext.getString(R.string.pref_undo_limit), 60));
        } else if (key.equals(LocalizedStrings.formatterPref)) {
            // Turning auto-indent on also marks it pending. Turning it off leaves
            // autoIndentPending as it was.
            binding.core.autoIndent = sharedPreferences.getBoolean(LocalizedStrings.formatterPref, false);
            if (binding.core.autoIndent) {
                binding.core.autoIndentPending = true;
            }
        } else if (key.equals(LocalizedStrings.fastDeletePref)) {
            binding.core.allowDeleteSurrounding = sharedPreferences.getBoolean(LocalizedStrings.fastDeletePref, false);
        } else if (key.equals(BaseActivity.appContext.getString(R.string.pref_read_only))) {
            boolean enableReadOnly = sharedPreferences.getBoolean(getString(R.string.pref_read_only), false);
            // A button that is enabled (file locked) stays visible even with the preference off,
            // so the file can still be unlocked.
            binding.visibility.setVisibility((enableReadOnly || binding.visibility.isEnabled()) ? View.VISIBLE : View.GONE);
            binding.visibility.setShowWhenDisabled(enableReadOnly);
        } else if (key.equals(LocalizedStrings.performanceModePref)) {
            binding.core.setRapidTyping(sharedPreferences.getBoolean(LocalizedStrings.performanceModePref, false));
        } else if (key.equals(BaseActivity.appContext.getString(R.string.pref_complete_pair))) {
            binding.core.autoClosePairs = sharedPreferences.getBoolean(BaseActivity.appContext.getString(R.string.pref_complete_pair), false);
        } else if (key.equals(BaseActivity.appContext.getString(R.string.pref_auto_complete_scroll))) {
            binding.Sc2.scrollOnFocus = sharedPreferences.getBoolean(BaseActivity.appContext.getString(R.string.pref_auto_complete_scroll), false);
        }
    }

    @Override
    public void onPageUpdated(String filePath, CharSequence charSequence) {
        // One listener is registered per page, so updates for other paths are ignored.
        if (!filePath.equals(this.filePath)) {
            return;
        }
        // The replacement is wrapped in the same markPendingWrite and recordWrite pair that
        // scheduleSave puts around a disk write.
        ProjectWatcher.markPendingWrite(filePath);
        binding.core.replaceText(charSequence);
        ProjectWatcher.recordWrite(filePath);
    }

    /**
     * Debounces edits: each change restarts a main-thread timer, and when it fires the latest text
     * is written on a shared executor.
     */
    public static class AutoSaveTask implements CustomEditText.CodeUpdater{
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final int delayMillis;
        /**
         * Static, so saves from every editor page share this one executor.
         */
        public static final ThreadPoolExecutor executor = TaskRunner.createExecutor();
        public final Runnable saveRunnable;
        public CharSequence pendingText;
        /**
         * A queued save returns without writing while this is true. A completed write sets it back
         * to false.
         */
        public volatile boolean dirty;
        public final CodePageManager manager;

        public AutoSaveTask(CodePageManager manager, String filePath, boolean p) {
            this.manager = manager;
            // 250 ms for Java files that are verified in the source tree, 1500 ms for all others.
            delayMillis = p ? 250 : 1500;
            saveRunnable = () -> {
                scheduleSave(filePath);
            };
        }

        private void scheduleSave(String filePath) {
            // The text is captured when the task is submitted, so later edits do not change what
            // this task writes.
            final CharSequence text = pendingText;
            executor.submit(() -> {
                if (dirty) {
                    return;
                }
                ProjectWatcher.markPendingWrite(filePath);
                try {
                    FileUtils.writeFile(FileUtils.fileOf(filePath), text.toString());
                } catch (StoragePermissionNotGrantedException e) {
                    ProjectWatcher.recordWrite(filePath);
                    return;
                }
                // The language server is told about the save on the diagnostics executor, off this
                // thread.
                DiagnosticOverlay.EXECUTOR.submit(() -> pushToCloud(filePath));
                ProjectWatcher.recordWrite(filePath);
                dirty = false;
                manager.updatePage(filePath, text, false);
                // Cleared last, and only if no newer text arrived. onStop treats non-null pendingText
                // as text not yet saved.
                if (pendingText == text) {
                    pendingText = null;
                }
            });
        }

        public static void pushToCloud(String filePath) {
            // Does nothing unless the JDT manager is running.
            if (JdtManager.getInstance().isRunning()) {
                JdtManager.getInstance().notifyCompletedAsync(filePath);
            }
        }

        public static void writeFile(String filePath, String content) {
            // A missing storage permission is swallowed, and nothing is written.
            try {
                FileUtils.writeFile(FileUtils.fileOf(filePath), content);
            } catch (StoragePermissionNotGrantedException ignored) {}
        }

        @Override
        public void onCodeChanged(CharSequence cs) {
            // Each change cancels the pending run and starts the timer again. With a 1500 ms
            // delay, edits at 0 ms and 1000 ms lead to a single save at 2500 ms.
            pendingText = cs;
            handler.removeCallbacks(saveRunnable);
            handler.postDelayed(saveRunnable, delayMillis);
        }
    }
}
