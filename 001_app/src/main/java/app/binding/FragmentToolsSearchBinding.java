package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.tools.BottomSheetRecyclerView;

/**
 * Typed references to the views of the fragment_tools_search layout. Once built, every field is
 * non-null.
 */
public final class FragmentToolsSearchBinding {
  /** The root view of this binding. */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final BottomSheetRecyclerView recyclerView;

  @NonNull
  public final RecyclerView recyclerViewFilter;

  @NonNull
  public final SearchView searchView;

  public FragmentToolsSearchBinding(@NonNull LinearLayout root,
      @NonNull BottomSheetRecyclerView recyclerView, @NonNull RecyclerView recyclerViewFilter,
      @NonNull SearchView searchView) {
    this.root = root;
    this.recyclerView = recyclerView;
    this.recyclerViewFilter = recyclerViewFilter;
    this.searchView = searchView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link FragmentToolsSearchBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code FragmentToolsSearchBinding}.
   */
  @NonNull
  public static FragmentToolsSearchBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so after a break it names the first view that came back
    // null.
    int id;
    missingId: {
      id = R.id.recycler_view;
      // recycler_view must hold a BottomSheetRecyclerView, while recycler_view_filter only needs
      // to be a RecyclerView.
      BottomSheetRecyclerView recyclerView = (BottomSheetRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recycler_view_filter;
      RecyclerView recyclerViewFilter = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewFilter == null) {
        break missingId;
      }

      id = R.id.searchView;
      // SearchView here is the androidx.appcompat class. The platform android.widget.SearchView
      // would fail this cast.
      SearchView searchView = (SearchView) ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new FragmentToolsSearchBinding((LinearLayout) rootView, recyclerView,
          recyclerViewFilter, searchView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates a new instance of {@link FragmentToolsSearchBinding} from the given {@link LayoutInflater}.
   *
   * @param inflater The LayoutInflater used to inflate the layout.
   * @param parent Optional parent ViewGroup to be the parent of the inflated views.
   * @param attachToParent Whether the inflated views should be attached to the parent ViewGroup.
   * @return A new instance of {@code FragmentToolsSearchBinding}.
   */
  @NonNull
  public static FragmentToolsSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps s as the inflated root, which bind needs. The parent only supplies layout params
    // until addView below.
    View s = inflater.inflate(R.layout.fragment_tools_search, parent, false);
    // attachToParent requires a non-null parent. Otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(s);
    }
    return bind(s);
  }
}
