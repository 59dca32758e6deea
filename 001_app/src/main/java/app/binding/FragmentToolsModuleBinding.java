package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.tools.BottomSheetRecyclerView;

/**
 * Typed references to the views of the fragment_tools_module layout: a LinearLayout root with a
 * single BottomSheetRecyclerView.
 */
public final class FragmentToolsModuleBinding {
  /** The root view of this binding. */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final BottomSheetRecyclerView recyclerView;

  public FragmentToolsModuleBinding(@NonNull LinearLayout root,
      @NonNull BottomSheetRecyclerView recyclerView) {
    this.root = root;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link FragmentToolsModuleBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code FragmentToolsModuleBinding}.
   */
  @NonNull
  public static FragmentToolsModuleBinding bind(@NonNull View rootView) {
    // With one required view, the only error case is a null result for recycler_view. The message
    // then names that ID.
    int id;
    missingId: {
      id = R.id.recycler_view;
      // The view under recycler_view must be a BottomSheetRecyclerView, not a plain RecyclerView,
      // or the cast throws ClassCastException.
      BottomSheetRecyclerView recyclerView = (BottomSheetRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new FragmentToolsModuleBinding((LinearLayout) rootView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates a new instance of {@link FragmentToolsModuleBinding} from the given {@link LayoutInflater}.
   *
   * @param inflater The LayoutInflater used to inflate the layout.
   * @param parent Optional parent ViewGroup to be the parent of the inflated views.
   * @param attachToParent Whether the inflated views should be attached to the parent ViewGroup.
   * @return A new instance of {@code FragmentToolsModuleBinding}.
   */
  @NonNull
  public static FragmentToolsModuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root to bind. Attaching, if requested, is done by addView
    // below.
    View s = inflater.inflate(R.layout.fragment_tools_module, parent, false);
    // A null parent with attachToParent true throws NullPointerException.
    if (attachToParent) {
      parent.addView(s);
    }
    return bind(s);
  }
}
