/*
 * Task that starts exploring the project saved in preferences. It hands ExploreCoordinator a
 * ProjectLoader with no project name and the default ProjectLoadHandler, with MainActivity as the
 * target, and returns no value.
 */
package app.project;

import com.zennotor.igneous.screen.main.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import classmodel.ExploreCoordinator;
import classmodel.TaskRunner;

/**
 * Task that starts loading the current project.
 */
public final class ShowProjectDialogTask implements TaskRunner.Task<Void> {
  public final androidx.appcompat.app.AppCompatActivity callback;
  /**
   * Passed unchanged to ProjectLoader, which waits on it during a Gradle build.
   */
  public final AtomicBoolean cancelled;

  public ShowProjectDialogTask(androidx.appcompat.app.AppCompatActivity callback, AtomicBoolean cancelled) {
    this.callback = callback;
    this.cancelled = cancelled;
  }

  @Override
  public Void run() {
    // With no project name, the loader opens the project saved in ProjectPrefs, and
    // ProjectLoadHandler shows it or refreshes the views when none is found.
    ExploreCoordinator.startExplore(new ProjectLoader(callback, cancelled),
        new ProjectLoadHandler(),
        MainActivity.class);
    return null;
  }
}
