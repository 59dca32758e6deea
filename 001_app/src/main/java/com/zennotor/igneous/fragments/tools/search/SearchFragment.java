/*
 * Runs a project-wide search from a search box and lists the hits, filtered by ALL, TEXT, CLASSES
 * or FILES. Submitting a query or picking a filter goes through search. search cancels the
 * previous job, clears the results and starts a background scan of the project directory, whose
 * update receives file paths. Depending on the filter, each file's contents are read for text
 * matches, its name is checked, or both. Hits are posted through a Handler, so the adapters are
 * only touched on the thread that created it. The query and filterType fields hold the last
 * submitted query and the chosen filter, so that a filter change can repeat the search. Clicking a
 * result opens the file in a dialog at the match.
 */
package com.zennotor.igneous.fragments.tools.search;

import app.binding.FragmentToolsSearchBinding;
import app.io.BaseJob;
import app.io.CancellableJob;
import app.io.FileUtils;
import app.io.SafeRunner;
import classmodel.ProjectSession;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.ViewClassDialogFragment;
import com.zennotor.igneous.fragments.tools.PageManager;
import com.zennotor.igneous.fragments.tools.ToolFragment;
import com.zennotor.igneous.fragments.tools.search.SearchResultAdapter.SearchResult;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends ToolFragment {

    private Handler handler;
    private Project project;
    private SearchResultAdapter resultAdapter;
    private SearchFilterAdapter filterAdapter;
    private CancellableJob currentSearch;
    private SearchFilterAdapter.SearchFilterItem.Type filterType;
    private String query;
    /**
     * The extension is shared by all instances and loaded from resources once, on the first view
     * creation.
     */
    private static String javaExtension;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        if(javaExtension == null) {
            javaExtension = getResources().getString(R.string.compiler_java_extension);
        }
        // The Handler is created here, in a fragment callback on the main thread, so runnables
        // posted from the background scan run on the main thread.
        handler = new Handler();

        FragmentToolsSearchBinding binding = FragmentToolsSearchBinding.inflate(inflater, parent, false);
        binding.searchView.onActionViewExpanded();
        // Posting defers the keyboard request until the view is attached.
        binding.searchView.post(this::showKeyboard);
        setupLists(binding);

        // Each new view starts with ALL and an empty query, so filter clicks do nothing until a
        // search has been submitted.
        filterType = SearchFilterAdapter.SearchFilterItem.Type.ALL;
        query = "";

        // Without a current project no listener is attached, so submitting does nothing and
        // project stays null.
        if(ProjectSession.getManager() != null && ProjectSession.getManager().getCurrentProject() != null) {
            project = ProjectSession.getManager().getCurrentProject();

            binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    SafeRunner.execute(() -> search(query, filterType));
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves the default handling, so typing alone never starts a
                    // search.
                    return false;
                }

            });
        }

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the job and dropping queued posts keeps results from reaching the adapters
        // after they are set to null below.
        if(currentSearch != null) {
            currentSearch.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;
        resultAdapter = null;
        filterAdapter = null;
    }

    @Override
    public PageManager.Page getPage() {
        return PageManager.Page.SEARCH;
    }

    private void setupLists(FragmentToolsSearchBinding binding) {
        resultAdapter = new SearchResultAdapter(requireContext(), this::onResultClicked);
        binding.recyclerView.setAdapter(resultAdapter);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        filterAdapter = new SearchFilterAdapter(requireContext(), this::onFilterClicked);
        binding.recyclerViewFilter.setAdapter(filterAdapter);
        binding.recyclerViewFilter.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Labels appear in this order, and ALL is created selected to match the initial
        // filterType.
        filterAdapter.setItems(Arrays.asList(
                new SearchFilterAdapter.SearchFilterItem(SearchFilterAdapter.SearchFilterItem.Type.ALL, true),
                new SearchFilterAdapter.SearchFilterItem(SearchFilterAdapter.SearchFilterItem.Type.TEXT),
                new SearchFilterAdapter.SearchFilterItem(SearchFilterAdapter.SearchFilterItem.Type.CLASSES),
                new SearchFilterAdapter.SearchFilterItem(SearchFilterAdapter.SearchFilterItem.Type.FILES)
        ));
    }

    private void onResultClicked(View resultView) {
        if(getActivity() == null) {
            return;
        }
        // The tag was set by SearchResultAdapter when binding. For file name hits offset is -1, so
        // the dialog receives -1 in that case.
        SearchResult result = (SearchResult) resultView.getTag();
        ViewClassDialogFragment f = new ViewClassDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.bundle_path), result.filePath);
        bundle.putInt(getString(R.string.bundle_args1), result.offset);
        bundle.putInt(getString(R.string.bundle_args2), result.length);
        f.setArguments(bundle);
        f.showDialog(null, getActivity().getSupportFragmentManager(), getString(R.string.tag_view_class));
    }

    private void onFilterClicked(View filterView) {
        // This runs only when the selection actually changed, because SearchFilterAdapter skips
        // clicks on the selected item.
        filterType = ((SearchFilterAdapter.SearchFilterItem) filterView.getTag()).type;
        // An empty query means nothing has been searched yet or the last submit was empty, so only
        // the filter is stored.
        if(!query.isEmpty()) {
            search(query, filterType);
        }
    }

    private void showKeyboard() {
        if (!isAdded()) {
            return;
        }
        if(getContext() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void search(String query, SearchFilterAdapter.SearchFilterItem.Type filterType) {
        // Stopping the running scan and dropping result posts still queued from it means old hits
        // cannot be appended after the clear.
        if(currentSearch != null) {
            currentSearch.cancel();
        }
        handler.removeCallbacksAndMessages(null);

        resultAdapter.clearResults();
        // The query is stored even when it is empty, so a later filter click knows there is
        // nothing to run again.
        this.query = query;
        if (query.isEmpty()) {
            return;
        }

        try {
            // Called for every file of the project; text matches come from the file contents, name matches from the file name
            currentSearch = new BaseJob() {
                @Override
                public void update(String currentFile) {
                    // The name is the part after the last '/'. With no '/' at all, lastIndexOf
                    // gives -1 and the whole path is used.
                    String currentFileName = currentFile.substring(currentFile.lastIndexOf('/') + 1);
                    // CLASSES skips any file whose name lacks the Java extension, and then matches
                    // names only, below.
                    if(filterType == SearchFilterAdapter.SearchFilterItem.Type.CLASSES && !currentFileName.endsWith(javaExtension)) {
                        return;
                    }
                    // The contents are read on the scanning thread and the list is posted as one
                    // batch, even when it is empty.
                    if(filterType == SearchFilterAdapter.SearchFilterItem.Type.TEXT || filterType == SearchFilterAdapter.SearchFilterItem.Type.ALL) {
                        List<SearchResult> results = findMatchesInFile(currentFile, query);
                        handler.post(() -> publishResults(results));
                        // TEXT stops after the contents, while ALL goes on to the name check as
                        // well.
                        if (filterType == SearchFilterAdapter.SearchFilterItem.Type.TEXT) {
                            return;
                        }
                    }

                    // This is a case-sensitive search, and index is the column of the first match
                    // in the name.
                    int index = currentFileName.indexOf(query);
                    if(index != -1 && (filterType == SearchFilterAdapter.SearchFilterItem.Type.FILES || filterType == SearchFilterAdapter.SearchFilterItem.Type.CLASSES || filterType == SearchFilterAdapter.SearchFilterItem.Type.ALL)) {
                        // The project path is stripped, then the file name. Project "/p" and file
                        // "/p/src/Main.java" give "/src/Main.java", then "/src".
                        String displayPath = currentFile.substring(project.getPath().length());
                        displayPath = displayPath.substring(0, displayPath.lastIndexOf('/'));
                        String finalDisplayPath = displayPath;
                        int finalIndex = index;
                        handler.post(() -> publishResult(currentFileName, currentFile, finalDisplayPath, finalIndex, query));
                    }
                }

                private void publishResults(List<SearchResult> results) {
                    resultAdapter.addResults(results);
                }

                private void publishResult(String name, String filePath, String displayPath, int column, String query) {
                    // Name hits use the file name as the row text, the column as the highlight
                    // start and -1 as the offset.
                    resultAdapter.addResult(new SearchResult(name, filePath, displayPath, column, -1, query.length()));
                }
            };
            // currentSearch is assigned before the scan starts, so a later search or onDestroyView
            // can cancel it.
            FileUtils.scanInBackground(project.getPath(), currentSearch);
        } catch (StoragePermissionNotGrantedException e) {
        }

    }

    /**
     * Reads the file line by line as UTF-8 and returns one result per occurrence, overlapping ones
     * included. On an IOException the hits found so far are returned.
     */
    private static List<SearchResult> findMatchesInFile(String file, String query) {
        List<SearchResult> results = new ArrayList<>();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            // Characters before the current line, counting one per line break
            int lineOffset = 0;
            String line;
            while((line = bufferedReader.readLine()) != null) {
                int index = -1;
                while(index+1 < line.length()) {
                    // After the first hit, the search continues in the rest of the line past the
                    // previous hit, so indices in buffer are relative to index+1.
                    String buffer = index == -1 ? line : line.substring(index+1);
                    int found = buffer.indexOf(query);
                    if(found == -1 || found >= line.length()) {
                        break;
                    }

                    // This converts the hit back to a line column. For line "aaa" and query "aa",
                    // the first pass finds 0. Then buffer "aa" finds 0, giving index 0+0+1=1. Then
                    // buffer "a" has no match, so the columns are 0 and 1.
                    index = found + (index == -1 ? 0 : index + 1);
                    // The file path also serves as the display path. The column places the
                    // highlight within the line, and index+lineOffset is the offset in the file.
                    results.add(new SearchResult(line, file, file, index, index + lineOffset, query.length()));
                }
                // For example, lines "ab" and "cd" put the start of "cd" at offset 3.
                lineOffset += line.length() + 1;
            }
        }
        catch (IOException ignored) {}
        return results;
    }


}
