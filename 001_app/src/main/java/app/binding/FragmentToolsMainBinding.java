/*
 * Wraps a view tree inflated from the fragment_tools_main layout in an object that holds the root
 * and fifteen children as typed, final fields. inflate creates the tree unattached, adds it to the
 * parent when asked, and passes it to bind. bind fetches seventeen children by id one after
 * another and then calls the constructor. If any lookup returns null, bind stops there and throws
 * a NullPointerException whose message carries that child's resource name. The two Guideline
 * children take part in that check but are not kept afterwards.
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

public final class FragmentToolsMainBinding {
  /** The root view of this binding. */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final LinearLayout cmd;

  @NonNull
  public final FrameLayout fragmentToolsMain;

  @NonNull
  public final LinearLayout git;

  @NonNull
  public final LinearLayout gradle;

  @NonNull
  public final AppCompatImageView iconCmd;

  @NonNull
  public final TextView iconCmdPaid;

  @NonNull
  public final AppCompatImageView iconGit;

  @NonNull
  public final AppCompatImageView iconGradle;

  @NonNull
  public final AppCompatImageView iconSearch;

  @NonNull
  public final TextView labelCmd;

  @NonNull
  public final TextView labelGit;

  @NonNull
  public final TextView labelGradle;

  @NonNull
  public final TextView labelSearch;

  @NonNull
  public final FrameLayout lockCmd;

  @NonNull
  public final LinearLayout search;

  /**
   * Stores the root and fifteen children without null checks and drops both Guidelines. The
   * non-null annotations therefore hold only when the object comes from bind.
   */
  public FragmentToolsMainBinding(@NonNull ConstraintLayout root, @NonNull LinearLayout cmd,
      @NonNull FrameLayout fragmentToolsMain, @NonNull LinearLayout git, @NonNull LinearLayout gradle,
      @NonNull Guideline guidelineVertical, @NonNull Guideline guidelineVertical1,
      @NonNull AppCompatImageView iconCmd, @NonNull TextView iconCmdPaid,
      @NonNull AppCompatImageView iconGit, @NonNull AppCompatImageView iconGradle,
      @NonNull AppCompatImageView iconSearch, @NonNull TextView labelCmd,
      @NonNull TextView labelGit, @NonNull TextView labelGradle, @NonNull TextView labelSearch,
      @NonNull FrameLayout lockCmd, @NonNull LinearLayout search) {
    this.root = root;
    this.cmd = cmd;
    this.fragmentToolsMain = fragmentToolsMain;
    this.git = git;
    this.gradle = gradle;
    this.iconCmd = iconCmd;
    this.iconCmdPaid = iconCmdPaid;
    this.iconGit = iconGit;
    this.iconGradle = iconGradle;
    this.iconSearch = iconSearch;
    this.labelCmd = labelCmd;
    this.labelGit = labelGit;
    this.labelGradle = labelGradle;
    this.labelSearch = labelSearch;
    this.lockCmd = lockCmd;
    this.search = search;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link FragmentToolsMainBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code FragmentToolsMainBinding}.
   */
  @NonNull
  public static FragmentToolsMainBinding bind(@NonNull View rootView) {
    // This is updated before each lookup so the error path knows which id failed. On success it is
    // never read.
    int id;
    // Lookups run in the order written. If two children are absent, for example git and search,
    // only git is reported, because the block is left at the first null.
    missingId: {
      id = R.id.cmd;
      LinearLayout cmd = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (cmd == null) {
        break missingId;
      }

      id = R.id.fragmentToolsMain;
      FrameLayout fragmentToolsMain = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (fragmentToolsMain == null) {
        break missingId;
      }

      id = R.id.git;
      LinearLayout git = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (git == null) {
        break missingId;
      }

      id = R.id.gradle;
      LinearLayout gradle = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (gradle == null) {
        break missingId;
      }

      // Both Guidelines must resolve for bind to succeed, even though the constructor keeps
      // neither.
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

      id = R.id.iconCmd;
      AppCompatImageView iconCmd = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconCmd == null) {
        break missingId;
      }

      // iconCmdPaid is cast to a plain TextView, unlike the image views around it. A layout view
      // of an incompatible type would fail this cast with ClassCastException rather than produce
      // the missing-id error.
      id = R.id.iconCmdPaid;
      TextView iconCmdPaid = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (iconCmdPaid == null) {
        break missingId;
      }

      id = R.id.iconGit;
      AppCompatImageView iconGit = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconGit == null) {
        break missingId;
      }

      id = R.id.iconGradle;
      AppCompatImageView iconGradle = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconGradle == null) {
        break missingId;
      }

      id = R.id.iconSearch;
      AppCompatImageView iconSearch = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconSearch == null) {
        break missingId;
      }

      id = R.id.labelCmd;
      TextView labelCmd = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelCmd == null) {
        break missingId;
      }

      id = R.id.labelGit;
      TextView labelGit = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelGit == null) {
        break missingId;
      }

      id = R.id.labelGradle;
      TextView labelGradle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelGradle == null) {
        break missingId;
      }

      id = R.id.labelSearch;
      TextView labelSearch = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelSearch == null) {
        break missingId;
      }

      id = R.id.lockCmd;
      FrameLayout lockCmd = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (lockCmd == null) {
        break missingId;
      }

      id = R.id.search;
      LinearLayout search = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after every child is found. A wrong root type
      // therefore shows up as ClassCastException, not as a missing-id message.
      return new FragmentToolsMainBinding((ConstraintLayout) rootView, cmd, fragmentToolsMain, git,
          gradle, guidelineVertical, guidelineVertical1, iconCmd, iconCmdPaid, iconGit, iconGradle,
          iconSearch, labelCmd, labelGit, labelGradle, labelSearch, lockCmd, search);
    }
    // Turns the saved id into its full resource name. For example, a missing cmd yields a message
    // ending in id/cmd.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates a new instance of {@link FragmentToolsMainBinding} from the given {@link LayoutInflater}.
   *
   * @param inflater The LayoutInflater used to inflate the layout.
   * @param parent Optional parent ViewGroup to be the parent of the inflated views.
   * @param attachToParent Whether the inflated views should be attached to the parent ViewGroup.
   * @return A new instance of {@code FragmentToolsMainBinding}.
   */
  @NonNull
  public static FragmentToolsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to supply layout parameters for the root. The inflater itself
    // never attaches the root.
    View s = inflater.inflate(R.layout.fragment_tools_main, parent, false);
    // The root is added to the parent only when asked, and the parent must then be non-null.
    if (attachToParent) {
      parent.addView(s);
    }
    // Views created here go through the same checks as a view supplied from elsewhere.
    return bind(s);
  }
}
