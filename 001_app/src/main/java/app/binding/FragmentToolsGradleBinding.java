/*
 * Wraps a view tree inflated from the fragment_tools_gradle layout in an object that holds the
 * root and seven children as typed, final fields. inflate builds the tree without attaching it,
 * adds it to the parent only when asked, and then hands it to bind. bind looks up each required
 * child by id in a fixed order and then calls the constructor. The first child that is absent
 * stops the lookup and raises a NullPointerException that names its resource. The two Guideline
 * children must be present for bind to succeed, but no field keeps them.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.R;

public final class FragmentToolsGradleBinding {
  /** The root view of this binding. */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final LinearLayout clearCache;

  @NonNull
  public final FrameLayout fragmentToolsGit;

  @NonNull
  public final TextView iconGradlePaid;

  @NonNull
  public final AppCompatImageView iconTask;

  @NonNull
  public final TextView labelTask;

  @NonNull
  public final FrameLayout lockTasks;

  @NonNull
  public final LinearLayout tasks;

  /**
   * Receives both Guidelines but stores nothing from them. The other views are stored as given,
   * with no null check here, so the non-null annotations hold only for objects built through bind.
   */
  public FragmentToolsGradleBinding(@NonNull ConstraintLayout root,
      @NonNull LinearLayout clearCache, @NonNull FrameLayout fragmentToolsGit,
      @NonNull Guideline guidelineVertical, @NonNull Guideline guidelineVertical1,
      @NonNull TextView iconGradlePaid, @NonNull AppCompatImageView iconTask,
      @NonNull TextView labelTask, @NonNull FrameLayout lockTasks, @NonNull LinearLayout tasks) {
    this.root = root;
    this.clearCache = clearCache;
    this.fragmentToolsGit = fragmentToolsGit;
    this.iconGradlePaid = iconGradlePaid;
    this.iconTask = iconTask;
    this.labelTask = labelTask;
    this.lockTasks = lockTasks;
    this.tasks = tasks;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link FragmentToolsGradleBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code FragmentToolsGradleBinding}.
   */
  @NonNull
  public static FragmentToolsGradleBinding bind(@NonNull View rootView) {
    // This is set before every lookup, so after a break it still holds the id of the child that
    // was not found.
    int id;
    // A null result breaks out of this labeled block straight to the error path. Reaching the
    // return means all nine children were found.
    missingId: {
      id = R.id.clearCache;
      LinearLayout clearCache = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (clearCache == null) {
        break missingId;
      }

      id = R.id.fragmentToolsGit;
      FrameLayout fragmentToolsGit = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (fragmentToolsGit == null) {
        break missingId;
      }

      id = R.id.guidelineVertical;
      Guideline guidelineVertical = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (guidelineVertical == null) {
        break missingId;
      }

      id = R.id.guidelineVertical1;
      Guideline guidelineVertical1 = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (guidelineVertical1 == null) {
        break missingId;
      }

      id = R.id.iconGradlePaid;
      TextView iconGradlePaid = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (iconGradlePaid == null) {
        break missingId;
      }

      id = R.id.iconTask;
      AppCompatImageView iconTask = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconTask == null) {
        break missingId;
      }

      id = R.id.labelTask;
      TextView labelTask = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelTask == null) {
        break missingId;
      }

      id = R.id.lockTasks;
      FrameLayout lockTasks = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (lockTasks == null) {
        break missingId;
      }

      id = R.id.tasks;
      LinearLayout tasks = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tasks == null) {
        break missingId;
      }

      // The cast assumes the layout's top view is a ConstraintLayout. Any other type throws
      // ClassCastException here, and only after all the children have been found.
      return new FragmentToolsGradleBinding((ConstraintLayout) rootView, clearCache,
          fragmentToolsGit, guidelineVertical, guidelineVertical1, iconGradlePaid, iconTask,
          labelTask, lockTasks, tasks);
    }
    // getResourceName returns the package:type/entry form, so a missing lockTasks gives a message
    // ending in id/lockTasks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates a new instance of {@link FragmentToolsGradleBinding} from the given {@link LayoutInflater}.
   *
   * @param inflater The LayoutInflater used to inflate the layout.
   * @param parent Optional parent ViewGroup to be the parent of the inflated views.
   * @param attachToParent Whether the inflated views should be attached to the parent ViewGroup.
   * @return A new instance of {@code FragmentToolsGradleBinding}.
   */
  @NonNull
  public static FragmentToolsGradleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater take the root's layout
    // parameters from the parent without adding the root to it. With a null parent, the root gets
    // no layout parameters.
    View s = inflater.inflate(R.layout.fragment_tools_gradle, parent, false);
    // Attaching is done by hand after inflation. If attachToParent is true and parent is null,
    // addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(s);
    }
    return bind(s);
  }
}
