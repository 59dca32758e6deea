/*
 * Binds the output screen layout, rooted at a ConstraintLayout, to typed final fields. inflate
 * creates the tree and calls bind. bind finds each child in a fixed order, wraps nav_bottom in a
 * nested BottomNavigationBinding, and throws on the first id it cannot find. The constructor only
 * assigns fields, so a binding stays tied to the tree it was built from.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;
import com.zennotor.igneous.CommandLineEditText;
import com.zennotor.igneous.CustomImageView;
import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.CustomScrollView;

import androidx.viewbinding.ViewBindings;

public final class OutputBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adViewContainer;

  @NonNull
  public final CommandLineEditText core;

  @NonNull
  public final AppCompatImageView indicatorThread;

  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final CustomScrollView scroll;

  @NonNull
  public final CustomImageView scrollEndThread;

  @NonNull
  public final AppCompatSpinner titleThread;

  @NonNull
  public final RelativeLayout toolbar;

  public OutputBinding(@NonNull ConstraintLayout rootView, @NonNull AdView adView,
      @NonNull FrameLayout adViewContainer, @NonNull LinearLayout container,
      @NonNull CommandLineEditText core, @NonNull TextView dummy,
      @NonNull AppCompatImageView indicatorThread, @NonNull BottomNavigationBinding navBottom,
      @NonNull ConstraintLayout root, @NonNull CustomScrollView scroll,
      @NonNull CustomImageView scrollEndThread, @NonNull AppCompatSpinner titleThread,
      @NonNull RelativeLayout toolbar) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.core = core;
    this.indicatorThread = indicatorThread;
    this.root = root;
    this.scroll = scroll;
    this.scrollEndThread = scrollEndThread;
    this.titleThread = titleThread;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static OutputBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root gets no container layout params and is left unattached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OutputBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is always false here so inflate returns the layout root itself; attaching, when
    // requested, is done by hand before binding.
    View root = inflater.inflate(R.layout.activity_output, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OutputBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so that a missing one can be named in the exception.
    int id;
    // Labeled block used as an early exit; after a break, id names the lookup that returned null.
    missingId: {
      id = R.id.adView;
      // findChildViewById looks through the descendants of rootView and returns null, never
      // throwing, when nothing carries the id.
      AdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.adViewContainer;
      FrameLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (adViewContainer == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.core;
      CommandLineEditText core = ViewBindings.findChildViewById(rootView, id);
      if (core == null) {
        break missingId;
      }

      id = R.id.dummy;
      TextView dummy = ViewBindings.findChildViewById(rootView, id);
      if (dummy == null) {
        break missingId;
      }

      id = R.id.indicator_thread;
      AppCompatImageView indicatorThread = ViewBindings.findChildViewById(rootView, id);
      if (indicatorThread == null) {
        break missingId;
      }

      id = R.id.nav_bottom;
      View navBottom = ViewBindings.findChildViewById(rootView, id);
      if (navBottom == null) {
        break missingId;
      }
      // The nested bind casts nav_bottom to BottomNavigationView, so a wrong view type surfaces as
      // ClassCastException rather than the missing-view error.
      BottomNavigationBinding binding_navBottom = BottomNavigationBinding.bind(navBottom);

      // root is the root view itself, not a child, so the root and rootView fields hold the same
      // object.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.scroll;
      CustomScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.scroll_end_thread;
      CustomImageView scrollEndThread = ViewBindings.findChildViewById(rootView, id);
      if (scrollEndThread == null) {
        break missingId;
      }

      id = R.id.title_thread;
      AppCompatSpinner titleThread = ViewBindings.findChildViewById(rootView, id);
      if (titleThread == null) {
        break missingId;
      }

      id = R.id.toolbar;
      RelativeLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // rootView is cast again here; a root that is not a ConstraintLayout would already have
      // failed at the cast above.
      return new OutputBinding((ConstraintLayout) rootView, adView, adViewContainer, container,
          core, dummy, indicatorThread, binding_navBottom, root, scroll, scrollEndThread,
          titleThread, toolbar);
    }
    // Example: if scroll is missing, every lookup from adView through nav_bottom succeeds, id
    // stays R.id.scroll, and its full resource name ends the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
