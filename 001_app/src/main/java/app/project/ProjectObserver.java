package app.project;

import android.util.Pair;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.screen.main.MainActivity;

import classmodel.TaskRunner;

/**
 * Base of the handlers of an explore's result: ((activity, dialog), the task's result). Each
 * handler keeps to the ExploreCoordinator results and calls this first.
 */
public abstract class ProjectObserver<T> implements TaskRunner.ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, T>> {

    @Override
    public void onResult(Class<?> type, Pair<Pair<MainActivity, OpenDialogFragment>, T> result) {
    }
}
