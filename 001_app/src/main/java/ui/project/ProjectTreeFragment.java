/*
 * Shows the current project's files as an expandable tree and keeps it in step with the project
 * builder and project loader, with a shared progress panel in narrow layouts. onCreateView builds
 * the tree from the session's current project, finds or inflates the panel, and registers
 * listeners with ExploreCoordinator, TaskRunner, ProjectBuilder and the preferences. onViewCreated
 * adds a ProjectLoader listener; onDestroyView and onDestroy remove the listeners, and onDestroy
 * also nulls the view fields that later callbacks test. Builder and loader events go through
 * refreshProject, which rebuilds the tree and keeps its expansion state, and through
 * updateProgress, which drives the panel. FileTreeController lets other code add or remove nodes
 * on the main thread and remembers the path last clicked.
 */
package ui.project;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.treeview.ArrowNodeHolder;
import app.treeview.FileTreeView;
import app.treeview.IconNodeHolder;
import app.treeview.NodeHolder;
import app.ui.ProjectLoader;

import classmodel.ExploreCoordinator;
import classmodel.ProjectManager;
import classmodel.ProjectSession;
import classmodel.TaskRunner;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.fragments.dialog.ConfirmDialogFragment;
import com.zennotor.igneous.fragments.dialog.ViewClassDialogFragment;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.TreeBuilder;
import com.zennotor.igneous.screen.main.ExplorerCallbacks;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;
import com.unnamed.b.atv.IconTreeItem;

import java.io.File;

import settings.Prefs;

import logging.Logger;

import com.unnamed.b.atv.model.TreeNode;

public class ProjectTreeFragment extends Fragment implements TreeNode.TreeNodeClickListener, TreeNode.TreeNodeLongClickListener, ArrowNodeHolder.ArrowClickListener, DialogInterface.OnDismissListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreateView only when a current project exists, and nulled in onDestroy;
     * refreshProject, postToTree and onSaveInstanceState return early while it is null.
     */
    public FileTreeView treeView;
    public ProjectBuilder.BuildListener builderListener;
    public ExploreCoordinator.ClassListener classListener;
    public TaskRunner.ResultListener resultListener;
    /**
     * The tree's own view, returned from onCreateView, registered for the context menu and used by
     * postToTree.
     */
    public View scrollView;
    /**
     * The activity's shared progress panel; null in wide layouts and after onDestroy, which the
     * fade animations check before each frame.
     */
    public View progressContainer;
    public ProgressBar progressBar;
    public TextView progressText;
    public ProjectLoader.ProjectListener projectListener;
    /**
     * Created once in onCreateView when absent; its currentPath is written on every click and long
     * click and is saved with the instance state.
     */
    public FileTreeController treeController;
    /**
     * Main-looper handler created at the start of onCreateView; showLoading and hideLoading do
     * nothing once onDestroy has set it to null.
     */
    public Handler handler;
    /**
     * Root whose value is the project path; refreshProject deletes and rebuilds all of its
     * children.
     */
    public TreeNode rootNode;
    /**
     * Taken from the fragment arguments, replaced by the saved value when one exists, and
     * overwritten by every refreshProject call.
     */
    public boolean showHidden;
    /**
     * True once the tree has been built from a ready builder; onFinished uses it to skip redundant
     * refreshes and to expand the source folder only on the first load.
     */
    public boolean projectLoaded;
    /**
     * Copied from MainActivity.wide; when true there is no progress panel, and every progress path
     * returns early.
     */
    public boolean wideLayout;


    /**
     * ExplorerCallbacks backed by the tree: navigateTo and addNode post their work through the
     * handler, which the fragment creates on the main looper, so the tree is changed on the main
     * thread whichever thread calls them.
     */
    public static class FileTreeController implements ExplorerCallbacks
    {
        public final Handler handler;
        public final ProjectTreeFragment fragment;
        public final FileTreeView treeView;
        public final Context context;
        /**
         * Value of the node last clicked or long clicked; getTree resolves it with findNode, and
         * it may be null until the first click or a restore.
         */
        public String currentPath;

        public FileTreeController(Handler handler, ProjectTreeFragment fragment,
                           FileTreeView treeView, Context context)
        {
            this.handler = handler;
            this.fragment = fragment;
            this.treeView = treeView;
            this.context = context;
        }

        /**
         * The new node is attached under the node that findNode returns for the file's parent
         * path; directories get an ArrowNodeHolder so they can be toggled, plain files an
         * IconNodeHolder.
         */
        private void addFileItem(File file, boolean directory, IconTreeItem.Type itemType)
        {
            Logger.getInstance().log(file.getParent() + "\t" + file.getAbsolutePath());
            if(directory)
                treeView.addNode(treeView.findNode(file.getParent()),
                        new TreeNode(new IconTreeItem(itemType, file.getAbsolutePath())).setViewHolder(new ArrowNodeHolder(context, treeView)));
            else
                treeView.addNode(treeView.findNode(file.getParent()),
                        new TreeNode(new IconTreeItem(itemType, file.getAbsolutePath())).setViewHolder(new IconNodeHolder(context, treeView)));
            // Right after the single insert, the whole tree is rebuilt from the current project
            // with the fragment's hidden-files flag, with the expansion state kept.
            fragment.refreshProject(ProjectSession.getManager().getCurrentProject(), fragment.showHidden);
            DebugLog.logInfo("E", "REFRESH");
        }

        /**
         * Removes the node that findNode returns for the path; navigateTo posts this call through
         * the handler.
         */
        private void selectPath(String path)
        {

            treeView.removeNode(treeView.findNode(path));
        }

        @Override
        public TreeNode getTree() {
            return treeView.findNode(currentPath);
        }

        @Override
        public void navigateTo(String path) {
            handler.post(() -> selectPath(path));
        }

        @Override
        public void addNode(File file, IconTreeItem.Type itemType) {
            // The directory check runs on the caller's thread at call time, so only the boolean
            // result is carried into the posted task.
            final boolean directory = file.isDirectory();
            handler.post(() -> addFileItem(file, directory, itemType));
        }

        public void setCurrentPath(String path)
        {
            this.currentPath = path;
        }
    }


    /**
     * Swaps the panel to its indeterminate state: the percentage text and the determinate bar are
     * hidden, the loading bar is shown, and the container is made fully opaque and visible.
     */
    private void showLoading()
    {
        // The handler is cleared in onDestroy, so this does nothing once the view is gone.
        if(handler == null)
            return;
        progressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // This local shadows the progressBar field: it is the indeterminate loading bar, while the
        // field is the percentage bar hidden just above.
        ProgressBar progressBar = progressContainer.findViewById(R.id.main_progress_bar_loading);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setAlpha(1.0f);
        progressContainer.setVisibility(View.VISIBLE);
        progressContainer.setAlpha(1.0f);
    }

    /**
     * Class listener from ExploreCoordinator: the panel is shown only for ExploreCoordinator
     * itself, in a narrow layout, with a ready builder and a live handler. When requireInstance
     * throws, the catch falls through and the panel is still posted.
     */
    private void showLoadingIfNeeded(Class clazz)
    {
        try
        {
            if (wideLayout || !clazz.equals(ExploreCoordinator.class)
                    || !ProjectBuilder.requireInstance().isReady() || handler == null)
                return;
        } catch (java.lang.InstantiationException ignored)
        {
        }
        // Posted rather than run directly, so the views are touched on the main thread even when
        // the listener fires elsewhere.
        if (handler != null)
            handler.post(this::showLoading);
    }

    /**
     * Reverses showLoading: text and determinate bar back, loading bar and container hidden and
     * made transparent.
     */
    private void hideLoading()
    {
        if(handler == null)
            return;
        progressText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressContainer.findViewById(R.id.main_progress_bar_loading).setVisibility(View.GONE);
        progressContainer.findViewById(R.id.main_progress_bar_loading).setAlpha(0.0f);
        progressContainer.setVisibility(View.GONE);
        progressContainer.setAlpha(0.0f);
    }

    /**
     * TaskRunner result listener with the same guards as showLoadingIfNeeded; the result itself is
     * not used.
     */
    private void hideLoadingIfNeeded(Class clazz, Object result)
    {
        try
        {
            if(wideLayout || !clazz.equals(ExploreCoordinator.class)
                    || !ProjectBuilder.requireInstance().isReady() || handler == null)
                return;
        } catch (java.lang.InstantiationException ignored)
        {
        }
        if (handler != null)
            handler.post(this::hideLoading);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 0 opens a view, and the file path is read from the returned
        // intent's action.
        if (resultCode == 0)
            showClassView(data.getAction());
    }

    /**
     * The extension is the substring from the last dot, dot included; for example, "/p/Main.java"
     * yields ".java", and the dialog opens unless that equals the compiler_jar_extension string. A
     * path without a dot always opens.
     */
    public final void showClassView(String path)
    {
        int index = path.lastIndexOf('.');
        if (index == -1 || !path.substring(index).equals(getString(R.string.compiler_jar_extension))) {
            ViewClassDialogFragment fragment = new ViewClassDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString(getString(R.string.bundle_path), path);
            fragment.setArguments(arguments);
            fragment.showDialog(null, getActivity().getSupportFragmentManager(), getString(R.string.tag_view_class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProjectBuilder builder = null;
        Project project;
        // Created first so that the controller, the listeners and the loading helpers all have a
        // main-thread handler to post to.
        handler = new Handler(Looper.getMainLooper());
        // The fragment must be created with arguments holding the bundle_show flag.
        showHidden = getArguments().getBoolean(getString(R.string.bundle_show));
        ProjectManager collection = ProjectSession.getManager();
        // Without a project manager, a blank tree view is returned and no listeners are
        // registered, so every field stays null.
        if (collection != null)
            project = collection.getCurrentProject();
        else
            return (new com.unnamed.b.atv.view.AndroidTreeView(getActivity(), TreeNode.root())).getView();
        if (project != null)
        {
            // The root's value is the project path, so child paths are built by appending to it.
            rootNode = new TreeNode(project.getPath());
            treeView = new FileTreeView(getActivity(), rootNode);
            treeView.setDefaultAnimation(Prefs.isAnimationEnabled());
            treeView.setUse2dScroll(true);
            treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            treeView.setDefaultNodeClickListener(this);
            treeView.setDefaultNodeLongClickListener(this);
            treeView.arrowListener = this;
            scrollView = treeView.getView();
            // A row's long press opens the activity's project menu through the tree's view.
            registerForContextMenu(scrollView);
            // The hosting activity must be a MainActivity.
            wideLayout = ((MainActivity) getActivity()).wide;
            try
            {
                // If requireInstance throws, builder stays null, projectLoaded keeps its previous
                // value, and the tree is not built here but later by a builder or loader callback.
                builder = ProjectBuilder.requireInstance();
            } catch (java.lang.InstantiationException ignored) {
            }
            // The saved flag overrides the argument before the tree is built, so a recreated
            // fragment keeps the user's choice.
            if (savedInstanceState != null)
                showHidden = savedInstanceState.getBoolean(getString(R.string.bundle_show));
            if (builder != null) {
                // With a ready builder the tree is filled now; otherwise the root stays empty
                // until onFinished rebuilds it and expands the source folder.
                if (builder.isReady()) {
                    projectLoaded = true;
                    ProjectManager.resolveProject(treeView)
                            .build(rootNode, project, getActivity(), showHidden);
                } else
                    projectLoaded = false;
            }
            if (!wideLayout) {
                // The panel lives in the activity: the first fragment inflates the stub and gives
                // the result the id progress_navigation, so a later fragment, finding the stub
                // already replaced, looks the panel up by that id.
                View progressStub = getActivity().findViewById(R.id.progress_stub);
                if (progressStub instanceof ViewStub) {
                    progressContainer = ((ViewStub) progressStub).inflate();
                    progressContainer.setId(R.id.progress_navigation);
                } else
                    progressContainer = getActivity().findViewById(R.id.progress_navigation);
                progressBar = progressContainer.findViewById(R.id.main_progress_bar);
                progressText = progressContainer.findViewById(R.id.main_progress_percentage);
                progressContainer.findViewById(R.id.main_progress_title).setVisibility(View.GONE);
            } else {
                // In wide layouts all three panel fields are null, and every progress path checks
                // wideLayout before touching them.
                progressBar = null;
                progressContainer = null;
                progressText = null;
            }
            // Listeners are kept in fields so that onDestroy removes the same instances. A second method
            // reference would be a different object.
            classListener = this::showLoadingIfNeeded;
            ExploreCoordinator.addClassListener(classListener);
            resultListener = this::hideLoadingIfNeeded;
            TaskRunner.addListener(resultListener);
            ProjectBuilder.registerListener(builderListener = new ProjectBuilder.BuildListener() {
                @Override
                public void onUpdate(Project project, int current, int work) {
                    // Progress is shown only when a rebuild was requested; if requireInstance
                    // throws, the check is skipped and the update proceeds.
                    try {
                        if (!ProjectBuilder.requireInstance().isRebuildRequested())
                            return;
                    } catch (java.lang.InstantiationException ignored) {
                    }
                    if (wideLayout)
                        return;
                    // A fragment already destroyed (its listener is removed later) has no panel.
                    if (progressText == null) return;
                    progressText.setText(work + LocalizedStrings.percentage);
                    progressBar.setProgress(current);
                }

                @Override
                public void onFinished(Project project) {
                    // The main menu's project items wait for the builder, so they are brought up to date.
                    if (getActivity() != null) ((MainActivity) getActivity()).invalidateOptionsMenuLater();
                    if (project != null) {
                        try {
                            // A tree already built in onCreateView, with no rebuild requested,
                            // needs nothing more; a fragment created before the builder was ready
                            // has projectLoaded false, so it refreshes here.
                            if (projectLoaded && !ProjectBuilder.requireInstance().isRebuildRequested())
                                return;
                        } catch (java.lang.InstantiationException ignored) {
                        }
                        refreshProject(project, showHidden);
                        if (!projectLoaded) {
                            // The source folder's node path is the project path,
                            // LocalizedStrings.backslash and the project_src string; it is
                            // expanded only on the first load.
                            TreeNode srcNode = treeView.findNode(project.getPath() + LocalizedStrings.backslash + getString(R.string.project_src));
                            if (srcNode != null)
                                treeView.expandNode(srcNode);
                            projectLoaded = true;
                        }
                        if (!wideLayout && progressContainer != null && progressContainer.getVisibility() == View.VISIBLE) {
                            if (progressContainer == null)
                                return;
                            // Fades the panel out over the platform's medium animation time, or
                            // hides it at once when animations are off.
                            if (Prefs.isAnimationEnabled()) {
                                Animation animation = new Animation() {
                                    @Override
                                    public void applyTransformation(float interpolatedTime, Transformation t) {
                                        // The panel can be nulled by onDestroy while the fade is
                                        // still running.
                                        if (progressContainer == null)
                                            return;
                                        progressContainer.setAlpha(1.0f - interpolatedTime);
                                        progressContainer.invalidate();
                                        // Setting GONE at the last frame lets the next
                                        // updateProgress see GONE and fade the panel in again.
                                        if (interpolatedTime == 1.0f && progressContainer.getVisibility() == View.VISIBLE)
                                            progressContainer.setVisibility(View.GONE);
                                    }
                                };
                                animation.setDuration(progressContainer.getResources().getInteger(android.R.integer.config_mediumAnimTime));
                                progressContainer.startAnimation(animation);
                            } else
                                progressContainer.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onProgress(Project project, int work, int current) {
                    // The arguments are reordered: this callback's current becomes
                    // updateProgress's current, shown as text, and its work becomes progress, the
                    // bar value.
                    updateProgress(project, current, work, false);
                }
            });

            // Paired with the unregister in onDestroy.
            Prefs.getPreferences().registerOnSharedPreferenceChangeListener(this);

            // Created only when absent, so a controller already present is reused.
            if(treeController == null)
                treeController = new FileTreeController(handler, this, treeView, getActivity());
            // The source folder is expanded only when the root has children, that is, when the
            // tree was built above.
            treeView.expandNode(rootNode);
            if (!rootNode.getChildren().isEmpty()) {
                TreeNode srcNode = treeView.findNode(project.getPath() + LocalizedStrings.backslash + getString(R.string.project_src));
                if (srcNode != null)
                    treeView.expandNode(srcNode);
            }
            // Restores the tree state, selection flag and current path that onSaveInstanceState saved under the
            // same keys.
            if (savedInstanceState != null)
            {
                String tState = savedInstanceState.getString(getString(R.string.bundle_tState));
                String cPath = savedInstanceState.getString(getString(R.string.bundle_nPath));
                treeView.setSelectionModeEnabled(savedInstanceState.getBoolean(getString(R.string.bundle_select)));
                // An empty or missing tree state is skipped, leaving the freshly built expansion;
                // the saved path may be null.
                if(!TextUtils.isEmpty(tState))
                    treeView.restoreState(tState);
                treeController.setCurrentPath(cPath);
            }
            return scrollView;
        }
        // Reached when the manager has no current project: a blank tree is shown and nothing is
        // registered.
        return new com.unnamed.b.atv.view.AndroidTreeView(getActivity(), TreeNode.root()).getView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Every listener is removed again even though onDestroyView already did so, and the view
        // fields are then nulled so that callbacks still arriving find null and return early.
        ProjectBuilder.removeListenerAsync(builderListener);
        ExploreCoordinator.removeClassListener(classListener);
        TaskRunner.removeListener(resultListener);
        // The preference listener is registered in onCreateView but removed only here.
        Prefs.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        ProjectLoader.getInstance().removeListener(projectListener);

        treeController = null;
        treeView = null;
        rootNode = null;
        builderListener = null;
        classListener = null;
        resultListener = null;
        handler = null;
        scrollView = null;
        progressContainer = null;
        progressBar = null;
        progressText = null;
    }

    @Override
    public void onDestroyView() {
        // Listener fields are not cleared here, so onDestroy can still pass the same instances to
        // the removal calls.
        super.onDestroyView();
        ProjectBuilder.removeListenerAsync(builderListener);
        ExploreCoordinator.removeClassListener(classListener);
        TaskRunner.removeListener(resultListener);
        ProjectLoader.getInstance().removeListener(projectListener);
    }

    @Override
    public void onPause() {
        DebugLog.logInfo("E", "PAUSE");
        super.onPause();
    }

    @Override
    public void onArrowClick(TreeNode node, Object value) {
        // Arrow clicks only expand or collapse; opening a file is handled by onClick.
        treeView.toggleNode(node);
    }

    /**
     * Unless force is set, this runs only when a rebuild was requested. The tree is refreshed, and
     * in a narrow layout the bar's maximum becomes ProjectBuilder.getTotalWork(). For example,
     * onProjectLoading passes a null project with 0, 0 and force: refreshProject ignores the null
     * project and the panel appears with "0" plus the percentage suffix and the bar at 0.
     */
    public final void updateProgress(Project project, int current, int progress, boolean force)
    {
        if(!force)
            try
            {
                if(!ProjectBuilder.requireInstance().isRebuildRequested())
                    return;
            } catch (java.lang.InstantiationException ignored)
            {
            }
        refreshProject(project, showHidden);
        if (!wideLayout && progressBar != null) {

            progressBar.setMax(ProjectBuilder.getTotalWork());
            // The panel fades in only when it is GONE; an already visible panel just receives the
            // new values.
            if (progressContainer.getVisibility() == View.GONE) {
                if (Prefs.isAnimationEnabled()) {
                    Animation animation = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            if (progressContainer != null) {
                                progressContainer.setAlpha(interpolatedTime);
                                progressContainer.invalidate();
                            }
                        }
                    };
                    animation.setDuration(progressContainer.getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    // Made visible before the alpha animation starts so that its frames are drawn.
                    progressContainer.setVisibility(View.VISIBLE);
                    progressContainer.startAnimation(animation);
                } else {
                    progressContainer.setAlpha(1.0f);
                    progressContainer.setVisibility(View.VISIBLE);
                }
            }

            progressText.setText(current + LocalizedStrings.percentage);
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onClick(TreeNode node, Object value)
    {
        // Recorded first, so getTree below resolves to this node.
        treeController.setCurrentPath(value.toString());
        // When treeView.isSelectionModeEnabled() holds, a click toggles selection instead of opening.
        if (treeView.isSelectionModeEnabled())
            treeView.selectNode(node, !node.isSelected());
        else if (node.getViewHolder() instanceof IconNodeHolder && getActivity().getSupportFragmentManager()
                .findFragmentByTag(getString(R.string.tag_view_class)) == null)
        {
            String path = treeController.getTree().getValue().toString();
            try
            {
                // When fileOf throws StoragePermissionNotGrantedException, the catch returns and
                // nothing opens.
                long length = FileUtils.fileOf(node.getValue().toString()).length();
                // ask before opening files larger than 5 MB
                if (length > 1024 * 1024 * 5)
                {
                    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString(getString(R.string.bundle_title), getString(R.string.dialog_title_open_file));
                    arguments.putString(getString(R.string.bundle_message), getString(R.string.dialog_message_open_file));
                    arguments.putString(getString(R.string.bundle_button_positive), getString(R.string.dialog_button_open));
                    // The dialog carries the file path under the bundle_confirm key.
                    arguments.putString(getString(R.string.bundle_confirm), path);
                    fragment.setArguments(arguments);
                    fragment.show(getChildFragmentManager(), getString(R.string.tag_confirm));
                }
                else
                    showClassView(path);

            }
            catch (StoragePermissionNotGrantedException ignored)
            {
                return;
            }

        }
    }

    @Override
    public boolean onLongClick(TreeNode node, Object value)
    {
        // the holder sees the selection state from before the long click
        ((NodeHolder) node.getViewHolder()).wasSelected = node.isSelected();
        // In selection mode, a long press always selects the node.
        if (treeView.isSelectionModeEnabled())
            treeView.selectNode(node, true);
        ((NodeHolder) node.getViewHolder()).wasSelected = false;
        treeController.setCurrentPath(value.toString());
        // Not consumed: the press goes on to the tree's context menu, filled for this node.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        DebugLog.logInfo("R",  "" + dialog);
    }

    public void postToTree(Runnable runnable)
    {

        if (treeView == null)
            return;
        // Posted to the tree's view. A null treeView means the view is gone and the runnable is
        // dropped.
        scrollView.post(runnable);
    }

    public void refreshProject(Project project, boolean show)
    {
        if(treeView != null && project != null)
        {
            // Expansion state is captured before the children are deleted, so it can be put back
            // on the rebuilt nodes.
            String state = treeView.getSaveState();
            if(rootNode.size() > 0)
                for (TreeNode child : new java.util.ArrayList<>(rootNode.getChildren())) rootNode.deleteChild(child);
            TreeBuilder treeBuilder = ProjectManager.resolveProject(treeView);
            // The assignment also stores the flag, so later refreshes and the saved state use the
            // same value.
            treeBuilder.build(rootNode, project, getActivity(), showHidden = show);
            treeView.expandNode(rootNode);
            treeView.restoreState(state);
            // For Maven projects, the dependency folder and each dependency file are made
            // unselectable, so selection mode cannot pick them.
            if(project instanceof MavenProject)
            {
                TreeNode node = treeView.findNode(project.getPath() + LocalizedStrings.backslash
                        + getString(R.string.project_maven_dependency));
                if(node != null)
                {
                    node.setSelectable(false);
                    for(File file : ((MavenProject)project).getDependencyFiles())
                        treeView.findNode(file.getAbsolutePath()).setSelectable(false);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLog.logInfo(getClass().getSimpleName(), "SAVESTATE");
        super.onSaveInstanceState(outState);
        // With no tree (no project or a destroyed view), only the superclass state is saved.
        if(treeView == null)
            return;
        // These keys match the ones onCreateView reads back.
        outState.putString(getString(R.string.bundle_tState), treeView.getSaveState());
        outState.putString(getString(R.string.bundle_nPath), treeController.currentPath);
        outState.putBoolean(getString(R.string.bundle_show), showHidden);
        outState.putBoolean(getString(R.string.bundle_select), treeView.isSelectionModeEnabled());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field so that onDestroyView and onDestroy can remove this exact listener.
        ProjectLoader.getInstance().addListener(projectListener = new ProjectLoader.ProjectListener() {
            private void refresh(Project project)
            {
                refreshProject(project, showHidden);
            }

            @Override
            public void onProjectLoaded(Project project) {
                // The refresh is posted to the main-looper handler because the loader may report
                // from another thread.
                handler.post(() -> refresh(project));
            }

            @Override
            public void onProjectLoading() {
                // Forced so the panel appears even when no rebuild was requested; the null project
                // makes refreshProject do nothing.
                updateProgress( null, 0, 0,true);
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the animation preference is handled; its new value is read with a default of false
        // and applied to the tree when one exists.
        if (key.equals(BaseActivity.appContext.getString(R.string.pref_animation)) && treeView != null)
            treeView.setDefaultAnimation(sharedPreferences.getBoolean(getString(R.string.pref_animation), false));
    }
}
