package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.R;

/**
 * Typed references to the views of the fragment_tools_git layout. Once built, every field is
 * non-null.
 */
public final class FragmentToolsGitBinding {
  /** The root view of this binding. */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final LinearLayout clone;

  @NonNull
  public final FrameLayout fragmentToolsGit;

  /**
   * bind requires the two guidelines and search to be present, but only root, clone and
   * fragmentToolsGit are kept as fields.
   */
  public FragmentToolsGitBinding(@NonNull ConstraintLayout root, @NonNull LinearLayout clone,
      @NonNull FrameLayout fragmentToolsGit, @NonNull Guideline guidelineVertical,
      @NonNull Guideline guidelineVertical1, @NonNull LinearLayout search) {
    this.root = root;
    this.clone = clone;
    this.fragmentToolsGit = fragmentToolsGit;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link FragmentToolsGitBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code FragmentToolsGitBinding}.
   */
  @NonNull
  public static FragmentToolsGitBinding bind(@NonNull View rootView) {
    // id is set before each lookup. After a break it still holds the ID whose lookup came back
    // null, so the error names the first missing view in this order.
    int id;
    missingId: {
      id = R.id.clone;
      LinearLayout clone = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (clone == null) {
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

      id = R.id.search;
      LinearLayout search = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new FragmentToolsGitBinding((ConstraintLayout) rootView, clone, fragmentToolsGit,
          guidelineVertical, guidelineVertical1, search);
    }
    // getResourceName throws Resources.NotFoundException if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates a new instance of {@link FragmentToolsGitBinding} from the given {@link LayoutInflater}.
   *
   * @param inflater The LayoutInflater used to inflate the layout.
   * @param parent Optional parent ViewGroup to be the parent of the inflated views.
   * @param attachToParent Whether the inflated views should be attached to the parent ViewGroup.
   * @return A new instance of {@code FragmentToolsGitBinding}.
   */
  @NonNull
  public static FragmentToolsGitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false here because with true the inflater returns the parent instead of
    // the layout root, and bind would search the wrong view. parent is still passed so the root's
    // layout params are generated against it.
    View s = inflater.inflate(R.layout.fragment_tools_git, parent, false);
    // attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(s);
    }
    return bind(s);
  }
}
