/*
 * Shows a list of Gradle modules or tasks passed in the fragment arguments and acts on a tap. A
 * module tap opens a GradleTaskFragment with that module's tasks, and a task tap launches
 * OutputActivity with the Gradle command to run. onCreateView reads three arguments: the items
 * under bundle_args, an optional Module under bundle_args1 and the current module name under
 * bundle_args2. All three go to setupList and are captured by the click listener.
 */
package ui.gradle;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.binding.FragmentToolsModuleBinding;
import app.ui.DividerDecoration;

import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.tools.PageManager;
import com.zennotor.igneous.fragments.tools.ToolFragment;
import com.zennotor.igneous.gradle.project.Task;
import com.zennotor.igneous.gradle.project.Module;

import java.io.Serializable;
import java.util.List;

import viewmodels.MessageViewModel;

public class GradleModulesFragment extends ToolFragment {

    /**
     * Created in setupList and dropped in onDestroyView so it does not outlive the view.
     */
    public ItemAdapter<ItemAdapter.ListItem> adapter;

    public GradleModulesFragment() {
    }

    private void onItemClicked(String currentModuleName, MessageViewModel vm,
                               @Nullable Module currentModule, View view) {
        if (getActivity() == null) {
            return;
        }
        // The adapter tags each row with its ListItem, so the tag tells module rows from task
        // rows.
        ItemAdapter.ListItem tag = (ItemAdapter.ListItem) view.getTag();
        if (tag instanceof Module module) {
            var fragment = new GradleTaskFragment();
            Bundle args = new Bundle();
            args.putSerializable(getString(R.string.bundle_args), (Serializable) module.tasks);
            // The module is passed on only when its name differs from the current one. For
            // example, with project demo and modules demo and app, tapping demo passes no module,
            // so its tasks run unqualified. Tapping app passes the module, and its tasks get an
            // app: prefix.
            if (!currentModuleName.equals(module.name)) {
                args.putSerializable(getString(R.string.bundle_args1), (Serializable) tag);
            }
            fragment.setArguments(args);
            getParentFragmentManager().beginTransaction().
                    remove(this).
                    add(R.id.fragmentContainer, fragment).
                    addToBackStack(fragment.getFragmentClassName()).
                    commit();
            PageManager.setCurrentPage(backStack.push(fragment.getPage()));
            // The title becomes the page title followed by the module title in brackets.
            vm.getMessage().setValue(fragment.getTitle() + " (" +
                    ((Module) tag).getTitle() + ")");
        } else {
            Task task = (Task) tag;
            // The command is module:task, e.g. app:assembleDebug, or the bare task name when no
            // module was passed.
            var intent = new Intent(requireActivity(), OutputActivity.class).putExtra(
                    getString(R.string.bundle_gradle), true
            ).putExtra(
                    getString(R.string.bundle_args),
                    (currentModule == null ? "" :
                            (currentModule.name + ":")) + task.name
            ).putExtra(
                    getString(R.string.bundle_args2), true
            );
            OutputActivity.launchOutput(requireActivity(), intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentToolsModuleBinding binding = FragmentToolsModuleBinding.inflate(inflater, container, false);
        var vm = new ViewModelProvider(
                requireActivity()
        ).get(MessageViewModel.class);
        // requireArguments throws if the fragment was created without arguments.
        setupList(binding, (List<ItemAdapter.ListItem>) requireArguments().
                        getSerializable(getString(R.string.bundle_args)),
                vm,
                (Module) requireArguments().getSerializable(getString(R.string.bundle_args1)),
                requireArguments().getString(getString(R.string.bundle_args2))
        );
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    public final void setupList(FragmentToolsModuleBinding binding, List<ItemAdapter.ListItem> mainItems,
                             MessageViewModel vm, @Nullable Module module, String currentModuleName) {
        adapter = new ItemAdapter<>(requireContext(), mainItems, (v) -> onItemClicked(currentModuleName, vm, module, v));
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The divider color comes from the theme attribute lineDividerColor, so it follows the
        // active theme, and it tints the divider drawable.
        TypedValue borderColor = new TypedValue();
        requireContext().getTheme().resolveAttribute(R.attr.lineDividerColor, borderColor, true);
        Drawable dividerDrawable = getResources().getDrawable(R.drawable.divider);
        DrawableCompat.setTint(dividerDrawable, borderColor.data);
        binding.recyclerView.addItemDecoration(new DividerDecoration(dividerDrawable));
    }

    @Override
    public PageManager.Page getPage() {
        // The base class has no page of its own; the subclasses supply one.
        return null;
    }
}
