package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.R;

/**
 * Typed references to the views of the item_tools_search layout: a RelativeLayout root with
 * description, icon and label. Once built, every field is non-null.
 */
public final class ItemToolsSearchBinding {
  /** The root view of this binding. */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView description;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final TextView label;

  public ItemToolsSearchBinding(@NonNull RelativeLayout root, @NonNull TextView description,
      @NonNull AppCompatImageView icon, @NonNull TextView label) {
    this.root = root;
    this.description = description;
    this.icon = icon;
    this.label = label;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link ItemToolsSearchBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code ItemToolsSearchBinding}.
   */
  @NonNull
  public static ItemToolsSearchBinding bind(@NonNull View rootView) {
    // id is kept outside the block so the message after a break names the first view that came
    // back null.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // This ID constant comes from io.sentry.android.R, not the app's R. The icon view in the
      // layout must carry that same ID.
      id = R.id.icon;
      AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a RelativeLayout.
      return new ItemToolsSearchBinding((RelativeLayout) rootView, description, icon, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates a new instance of {@link ItemToolsSearchBinding} from the given {@link LayoutInflater}.
   *
   * @param inflater The LayoutInflater used to inflate the layout.
   * @param parent Optional parent ViewGroup to be the parent of the inflated views.
   * @param attachToParent Whether the inflated views should be attached to the parent ViewGroup.
   * @return A new instance of {@code ItemToolsSearchBinding}.
   */
  @NonNull
  public static ItemToolsSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps s as the layout's root so bind searches the right view. addView below does any
    // attaching.
    View s = inflater.inflate(R.layout.item_tools_search, parent, false);
    // A null parent with attachToParent true fails with NullPointerException.
    if (attachToParent) {
      parent.addView(s);
    }
    return bind(s);
  }
}
