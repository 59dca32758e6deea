package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.R;

/**
 * Typed reference to the single label view of its layout. This binding has no inflate method, so
 * callers must pass an already inflated view to bind.
 */
public final class ItemLabelBinding {
  /** The root view of this binding. */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView label;

  public ItemLabelBinding(@NonNull FrameLayout root, @NonNull TextView label) {
    this.root = root;
    this.label = label;
  }

  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link ItemLabelBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code ItemLabelBinding}.
   */
  @NonNull
  public static ItemLabelBinding bind(@NonNull View rootView) {
    // With one lookup, the only failure is a null label. id then names that view in the exception.
    int id;
    missingId: {
      id = R.id.label;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new ItemLabelBinding((FrameLayout) rootView, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
