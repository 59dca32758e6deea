/*
 * Binds the message screen layout, rooted at a ConstraintLayout, to typed final fields. inflate
 * creates the tree and calls bind. bind finds each child in a fixed order, builds nested bindings
 * for the included nav_bottom and view ids, and throws on the first id it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;
import com.zennotor.igneous.MessageRecyclerView;
import com.zennotor.igneous.R;

import androidx.viewbinding.ViewBindings;

public final class MessageBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adViewContainer;

  @NonNull
  public final MessageRecyclerView list;

  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final AppCompatSpinner spinner;

  @NonNull
  public final RelativeLayout toolbar;

  public MessageBinding(@NonNull ConstraintLayout rootView, @NonNull AdView adView,
      @NonNull FrameLayout adViewContainer, @NonNull TextView dummy,
      @NonNull TextView labelMessages, @NonNull MessageRecyclerView list,
      @NonNull BottomNavigationBinding navBottom, @NonNull ConstraintLayout root,
      @NonNull AppCompatSpinner spinner, @NonNull RelativeLayout toolbar,
      @NonNull ItemTypedTextBinding view) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.list = list;
    this.root = root;
    this.spinner = spinner;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static MessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attach set to false so the returned view is the layout root, not parent; it is
    // added to parent only if asked.
    View root = inflater.inflate(R.layout.activity_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so that a missing one can be named in the exception.
    int id;
    // Any failed lookup breaks out of this labeled block with id still holding the missing view's
    // id.
    missingId: {
      id = R.id.adView;
      AdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.adViewContainer;
      FrameLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (adViewContainer == null) {
        break missingId;
      }

      id = R.id.dummy;
      TextView dummy = ViewBindings.findChildViewById(rootView, id);
      if (dummy == null) {
        break missingId;
      }

      id = R.id.labelMessages;
      TextView labelMessages = ViewBindings.findChildViewById(rootView, id);
      if (labelMessages == null) {
        break missingId;
      }

      id = R.id.list;
      MessageRecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.nav_bottom;
      // Looked up as a plain View because its typed form comes from the nested binding below.
      View navBottom = ViewBindings.findChildViewById(rootView, id);
      if (navBottom == null) {
        break missingId;
      }
      // BottomNavigationBinding.bind casts this view, so a nav_bottom of another type throws
      // ClassCastException, not the missing-view exception.
      BottomNavigationBinding binding_navBottom = BottomNavigationBinding.bind(navBottom);

      // root needs no lookup: it is the root view itself, so the root and rootView fields end up
      // as the same object.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.spinner;
      AppCompatSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.toolbar;
      RelativeLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }
      // This nested bind runs after every other lookup here; whatever it throws propagates
      // unchanged out of this method.
      ItemTypedTextBinding binding_view = ItemTypedTextBinding.bind(view);

      return new MessageBinding((ConstraintLayout) rootView, adView, adViewContainer, dummy,
          labelMessages, list, binding_navBottom, root, spinner, toolbar, binding_view);
    }
    // Example: if toolbar is absent, the earlier lookups and the nav_bottom binding succeed, id is
    // R.id.toolbar, and its resource name is placed in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
