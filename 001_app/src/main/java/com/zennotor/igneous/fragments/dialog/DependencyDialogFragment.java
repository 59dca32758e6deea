/*
 * A dialog for adding a dependency. The user types group, artifact and version and picks a scope,
 * or types a query into the search field. After a 500 ms pause in typing, a background task
 * fetches JSON from a URL built from a preference template. It keeps only entries whose package
 * field matches a configured value and posts them as "group artifact version" strings into the
 * list adapter's own item list on the UI thread. Tapping a result splits it back into the three
 * fields. The Add button hands group, artifact, version and scope to the hosting context, which
 * onAttach requires to be a DialogListener.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.ui.ProjectSearchAdapter;

import classmodel.TaskRunner;

import com.zennotor.igneous.DependencySearchView;
import com.zennotor.igneous.DialogEditText;
import com.zennotor.igneous.InfoTextView;
import com.zennotor.igneous.R;
import com.zennotor.igneous.SpinnerItemAdapter;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.GroupErrorCheckService;

import dialogs.DialogOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.Prefs;

import validation.ValidationResult;

public class DependencyDialogFragment extends DialogOwner {
    private final ThreadPoolExecutor executor = TaskRunner.createExecutor();

    /**
     * Expects at least three whitespace-separated tokens, in the order searchDependencies builds
     * them, e.g. "g a 1.0" fills group "g", artifact "a" and version "1.0"; fewer tokens would
     * throw ArrayIndexOutOfBoundsException.
     */
    private void fillFromSelection(final List results, final DialogEditText group, final DialogEditText artifact,
                                   final EditText version, final int position) {
        String[] values = ((String) results.get(position)).split("\\s");
        group.setText(values[0]);
        artifact.setText(values[1]);
        version.setText(values[2]);
    }

    /**
     * Debounces typing in the search field, then runs the query off the UI thread and publishes
     * the results through the shared list and adapter it was given.
     */
    private class SearchWatcher implements TextWatcher {
        private final View view;
        private final EditText text;
        private final TextView countView;
        private int count;
        private final List results;
        private final String header;
        private final SearchTask searchTask;
        private final ProjectSearchAdapter adapter;
        private JSONObject response;
        private JSONArray docs;
        private JSONObject doc;
        private final int paddingPx;

        SearchWatcher(final View viewDialog, final EditText input, final TextView countTextView, final String countHeader,
                      final List resultList, final ProjectSearchAdapter projectSearchAdapter) {
            this.view = viewDialog;
            this.text = input;
            this.countView = countTextView;
            this.header = countHeader;
            this.results = resultList;
            this.adapter = projectSearchAdapter;
            this.searchTask = new SearchTask();
            // 16dp converted to pixels
            this.paddingPx = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * Runs on the UI thread via postDelayed. An empty field clears the list and count at once;
         * any other text hands the network work to the executor so the UI thread never blocks on
         * it.
         */
        final class SearchTask implements Runnable {
            @Override
            public void run() {
                if (SearchWatcher.this.text.length() == 0) {
                    SearchWatcher.this.countView.setText(SearchWatcher.this.header + 0);
                    SearchWatcher.this.results.clear();
                    SearchWatcher.this.adapter.notifyDataSetChanged();
                } else {
                    executor.execute(() -> searchDependencies(SearchWatcher.this.results, SearchWatcher.this.view,
                            SearchWatcher.this.countView, SearchWatcher.this.header, SearchWatcher.this.adapter,
                            SearchWatcher.this.text));
                }
            }
        }

        /**
         * Runs on an executor thread and touches views only through view.post. Any exception from
         * the fetch or the JSON reading ends the loop early, but the final post still runs, so the
         * list shows whatever was collected, possibly nothing.
         */
        private void searchDependencies(final List results, final View view, final TextView countText, final String countHeader,
                                        final ProjectSearchAdapter projectSearchAdapter, final EditText input) {
            String query;
            final List found = new ArrayList();
            JSONObject response;
            JSONArray docs;
            JSONObject doc;
            count = 0;
            try {
                // The first post empties the list and zeroes the count while the request is in
                // flight.
                view.post(() -> {
                    results.clear();
                    countText.setText(countHeader + 0);
                    projectSearchAdapter.notifyDataSetChanged(); });
                // Every occurrence of the percentage-plus-"q" placeholder in the template becomes
                // the user's text, with whitespace replaced by the misc_js_space string.
                // quoteReplacement keeps any "$" or "\" the user typed literal in replaceAll.
                query = Prefs.get().getString(getString(R.string.pref_maven_search), getString(R.string.misc_link_maven_search)).replaceAll(LocalizedStrings.percentage + "q", Matcher.quoteReplacement(input.getText().toString().
                        replaceAll("\\s", getString(R.string.misc_js_space))));
                response = FileUtils.fetchJson(query);
                docs = response.getJSONObject(getString(R.string.misc_dependency_json_response)).
                        getJSONArray(getString(R.string.misc_dependency_json_docs));
                count = 0;
                // Only docs whose package field equals the configured value are kept; the others
                // are skipped without being counted.
                for (int i = 0, length = docs.length(); i < length; i++) {
                    doc = (JSONObject) docs.get(i);
                    if (doc.getString(getString(R.string.misc_dependency_json_package)).equals(getString(R.string.misc_dependency_json_jar))) {
                        found.add(doc.getString(getString(R.string.misc_dependency_json_group)) + LocalizedStrings.space + doc.getString(getString(R.string.misc_dependency_json_artifact)) +
                                LocalizedStrings.space + doc.getString(getString(R.string.misc_dependency_json_latest_version)));
                        count = (this.count + 1);
                    }
                }
            } catch (Throwable ignored) { }
            // found is local to this run, but overlapping searches each post their own list, so
            // whichever posts last decides what is shown.
            view.post(() -> {
                results.clear();
                results.addAll(found);
                countText.setText(countHeader + found.size());
                projectSearchAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Scrolls the dialog so the search field sits paddingPx below the top while the user
            // types.
            view.scrollTo(0, (int) (text.getY() - paddingPx));
            // Search only once typing has paused for 500 ms
            text.removeCallbacks(searchTask);
            text.postDelayed(searchTask, 500L);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) { }
    }

    /**
     * An empty string result means valid; the non-empty message is what the checker shows.
     * validateArtifact follows the same rule for the artifact field.
     */
    private ValidationResult validateGroup(final String text) {
        return text.isEmpty() ? new ValidationResult(getString(R.string.message_maven_empty_group)) :
                new ValidationResult("");
    }

    private ValidationResult validateArtifact(final String text) {
        return text.isEmpty() ? new ValidationResult(getString(R.string.message_maven_empty_artifact)) :
                new ValidationResult("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails fast if the host activity cannot receive the dialog result, rather
            // than failing later on the Add click.
            dialogListener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + getString(R.string.message_exception_dialog_listener));
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        final AlertDialog.Builder builder = createBuilder(getActivity());
        final View view = inflateView(getActivity(), R.layout.dialog_add_dependency);
        final DialogEditText group = view.findViewById(R.id.input_group);
        final DialogEditText artifact = view.findViewById(R.id.input_artifact);
        final EditText version = view.findViewById(R.id.input_version);
        final EditText search = view.findViewById(R.id.input_search);
        final TextView count = view.findViewById(R.id.count);
        final String countHeader = getString(R.string.dialog_title_dependency_result);
        count.setText(countHeader + 0);
        final InfoTextView groupInfo = view.findViewById(R.id.group_info);
        final InfoTextView artifactInfo = view.findViewById(R.id.artifact_info);
        final AppCompatSpinner spinner = view.findViewById(R.id.spinner);
        final SpinnerItemAdapter spinnerAdapter = new SpinnerItemAdapter(getContext(), R.layout.spinner_dialog_item);
        final String[] scope = getResources().getStringArray(R.array.maven_scope);
        // Each scope item gets its array index as its id, so the id matches the spinner position.
        int j = 0;
        for (String aScope : scope) {
            spinnerAdapter.addItemObject(new SpinnerItemAdapter.Item(j++, aScope, false));
        }
        spinner.setAdapter(spinnerAdapter);
        final DependencySearchView resultsView = view.findViewById(R.id.list);
        final ProjectSearchAdapter adapter = (ProjectSearchAdapter) resultsView.getAdapter();
        // This is the adapter's own item list, so the clear/add each search posts changes what it
        // shows after each refresh.
        final List results = adapter.items;
        // The adapter reports the tapped position, which indexes the same results list the search
        // fills.
        adapter.itemListener = result -> fillFromSelection(results, group, artifact, version, result);
        ErrorCheckService groupChecker = this::validateGroup;
        ErrorCheckService artifactChecker = this::validateArtifact;
        // Indices 0 and 1 passed to watchInput and updateButtonState select the group and artifact
        // checkers, in that order.
        GroupErrorCheckService checker = new GroupErrorCheckService(groupChecker, artifactChecker);
        group.watchInput(this, groupInfo, checker, 0);
        artifact.watchInput(this, artifactInfo, checker, 1);
        search.addTextChangedListener(new SearchWatcher(view, search, count, countHeader, results, adapter));
        builder.setView(view).setPositiveButton(getString(R.string.dialog_button_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String groupText = group.getText().toString();
                String artifactText = artifact.getText().toString();
                String versionText = version.getText().toString();
                // A position of -1 means nothing is selected, so the first scope in the array is
                // used.
                String scopeText = spinner.getSelectedItemPosition() == -1 ? spinnerAdapter.getText(0).toString() :
                        spinnerAdapter.getText(spinner.getSelectedItemPosition()).toString();
                dialogListener.onDialogResult(DependencyDialogFragment.this, groupText, artifactText, versionText,
                        scopeText);
            } }).setNegativeButton(getString(R.string.dialog_button_cancel), null);
        final Dialog dialog = builder.create();
        dialog.setOnShowListener((dlg) -> {
            // Runs the first check with an empty string once the dialog is shown and its buttons
            // exist, before any typing.
            group.updateButtonState(this, "", groupInfo, checker, 0);
            artifact.updateButtonState(this, "", artifactInfo, checker, 1);
            if (getDialog() != null) {
                // Move the dialog up by a fifth of the screen height
                int buttonOffset = getResources().getDisplayMetrics().heightPixels / 5;
                Window w = getDialog().getWindow();
                if (w != null) {
                    WindowManager.LayoutParams p = w.getAttributes();
                    // A negative y moves the window up, e.g. heightPixels 2000 gives an offset of
                    // 400 and y = -400.
                    p.y = - buttonOffset;
                    w.setAttributes(p);
                }
            }
        });
        return dialog;
    }
}
