package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.R;

/**
 * Typed references to the views of the fragment_tools_git_clone layout. Once built, every field is
 * non-null.
 */
public final class FragmentToolsGitCloneBinding {
  /** The root view of this binding. */
  @NonNull
  public final ScrollView root;

  @NonNull
  public final AppCompatCheckBox checkboxBare;

  @NonNull
  public final AppCompatCheckBox checkboxCheckout;

  @NonNull
  public final AppCompatCheckBox checkboxCloneAll;

  @NonNull
  public final AppCompatCheckBox checkboxMirror;

  @NonNull
  public final AppCompatTextView dir;

  @NonNull
  public final AppCompatEditText url;

  /**
   * The three labels must exist for bind to succeed, but they are not kept as fields.
   */
  public FragmentToolsGitCloneBinding(@NonNull ScrollView root,
      @NonNull AppCompatCheckBox checkboxBare, @NonNull AppCompatCheckBox checkboxCheckout,
      @NonNull AppCompatCheckBox checkboxCloneAll, @NonNull AppCompatCheckBox checkboxMirror,
      @NonNull AppCompatTextView dir, @NonNull AppCompatEditText url, @NonNull TextView labelDir,
      @NonNull TextView labelOptions, @NonNull TextView labelUrl) {
    this.root = root;
    this.checkboxBare = checkboxBare;
    this.checkboxCheckout = checkboxCheckout;
    this.checkboxCloneAll = checkboxCloneAll;
    this.checkboxMirror = checkboxMirror;
    this.dir = dir;
    this.url = url;
  }

  @NonNull
  public ScrollView getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link FragmentToolsGitCloneBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code FragmentToolsGitCloneBinding}.
   */
  @NonNull
  public static FragmentToolsGitCloneBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress. A break leaves it on the first ID that came back null, and
    // that ID is the one reported.
    int id;
    missingId: {
      id = R.id.checkboxBare;
      AppCompatCheckBox checkboxBare = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkboxBare == null) {
        break missingId;
      }

      id = R.id.checkboxCheckout;
      AppCompatCheckBox checkboxCheckout = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkboxCheckout == null) {
        break missingId;
      }

      id = R.id.checkboxCloneAll;
      AppCompatCheckBox checkboxCloneAll = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkboxCloneAll == null) {
        break missingId;
      }

      id = R.id.checkboxMirror;
      AppCompatCheckBox checkboxMirror = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkboxMirror == null) {
        break missingId;
      }

      // The dir field comes from the editTextDir ID and is cast to AppCompatTextView. A view of
      // any other type under that ID throws ClassCastException.
      id = R.id.editTextDir;
      AppCompatTextView dir = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (dir == null) {
        break missingId;
      }

      // The url field comes from the editTextUrl1 ID, not a url ID.
      id = R.id.editTextUrl1;
      AppCompatEditText url = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      id = R.id.labelDir;
      TextView labelDir = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelDir == null) {
        break missingId;
      }

      id = R.id.labelOptions;
      TextView labelOptions = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelOptions == null) {
        break missingId;
      }

      id = R.id.labelUrl;
      TextView labelUrl = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelUrl == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ScrollView.
      return new FragmentToolsGitCloneBinding((ScrollView) rootView, checkboxBare, checkboxCheckout,
          checkboxCloneAll, checkboxMirror, dir, url, labelDir, labelOptions, labelUrl);
    }
    // Reached only by a break. The thrown NullPointerException carries the full resource name of
    // the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates a new instance of {@link FragmentToolsGitCloneBinding} from the given {@link LayoutInflater}.
   *
   * @param inflater The LayoutInflater used to inflate the layout.
   * @param parent Optional parent ViewGroup to be the parent of the inflated views.
   * @param attachToParent Whether the inflated views should be attached to the parent ViewGroup.
   * @return A new instance of {@code FragmentToolsGitCloneBinding}.
   */
  @NonNull
  public static FragmentToolsGitCloneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps s as the layout's own root, so the cast in bind holds. Attaching
    // is done separately below.
    View s = inflater.inflate(R.layout.fragment_tools_git_clone, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(s);
    }
    return bind(s);
  }
}
