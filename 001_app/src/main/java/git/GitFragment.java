/*
 * Shows the git page of the tools sheet; its Clone tile puts the clone page on top of it.
 */
package git;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import app.binding.FragmentToolsGitBinding;

import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.tools.PageManager;
import com.zennotor.igneous.fragments.tools.ToolFragment;

import viewmodels.MessageViewModel;

/**
 * Git page of the tools sheet; its Clone tile opens the clone page.
 */
public class GitFragment extends ToolFragment {

    private void openClonePage(MessageViewModel model, View view) {
        CloneFragment cloneFragment = new CloneFragment();
        // Hides this page instead of replacing it and adds the clone page to the back stack, so
        // Back removes the clone page and shows this one again with its views intact.
        getParentFragmentManager().beginTransaction().hide(this).add(R.id.fragmentContainer, cloneFragment).addToBackStack(cloneFragment.getFragmentClassName()).commit();
        // Pushes the clone page onto backStack and makes it the current page, so PageManager
        // follows the fragment transaction.
        PageManager.setCurrentPage(backStack.push(cloneFragment.getPage()));
        // Publishes the clone page's title through the activity-scoped MessageViewModel.
        model.getMessage().setValue(cloneFragment.getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentToolsGitBinding binding = FragmentToolsGitBinding.inflate(inflater, container, false);
        MessageViewModel messageViewModel = new ViewModelProvider(requireActivity()).get(MessageViewModel.class);
        binding.clone.setOnClickListener(v -> openClonePage(messageViewModel, v));
        return binding.getRoot();
    }

    @Override
    public PageManager.Page getPage() {
        return PageManager.Page.GIT;
    }
}
