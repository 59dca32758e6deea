package app.project;

import android.util.Pair;

import classmodel.ProjectManager;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

import java.util.HashMap;

/**
 * Base of the handlers of a workspace load's result: ((activity, dialog), project name to
 * project). Each handler keeps to the ExploreCoordinator results and calls this first.
 */
public abstract class MapProjectObserver extends ProjectManager.ProjectCallback {

    @Override
    public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>> result) {
    }
}
