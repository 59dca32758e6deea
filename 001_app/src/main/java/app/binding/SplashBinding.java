/*
 * Binds the splash layout, a RelativeLayout root, to typed fields for its icon and textChristmas
 * image views. inflate creates the tree and calls bind, which looks up each child and throws,
 * naming the first one absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.zennotor.igneous.R;

import androidx.viewbinding.ViewBindings;

public final class SplashBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final AppCompatImageView textChristmas;

  public SplashBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatImageView icon,
      @NonNull TextView logo, @NonNull RelativeLayout root,
      @NonNull AppCompatImageView textChristmas) {
    this.rootView = rootView;
    this.icon = icon;
    this.textChristmas = textChristmas;
  }

  @NonNull
  public RelativeLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The fully qualified R is the same class imported above; inflating unattached keeps the
    // returned view the layout root.
    View root = inflater.inflate(com.zennotor.igneous.R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so that a missing one can be named in the exception.
    int id;
    // Breaking out of this block leaves id set to the failed lookup for the error below.
    missingId: {
      id = R.id.icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = com.zennotor.igneous.R.id.logo;
      TextView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // root is the root view itself, cast ahead of the textChristmas lookup, so a root that is
      // not a RelativeLayout throws ClassCastException before that child is checked.
      RelativeLayout root = (RelativeLayout) rootView;

      id = com.zennotor.igneous.R.id.textChristmas;
      AppCompatImageView textChristmas = ViewBindings.findChildViewById(rootView, id);
      if (textChristmas == null) {
        break missingId;
      }

      return new SplashBinding((RelativeLayout) rootView, icon, logo, root, textChristmas);
    }
    // Example: if icon and logo are present but textChristmas is not, id is R.id.textChristmas and
    // that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
