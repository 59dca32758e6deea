/*
 * Wraps a bottom navigation view for layouts that include it; bind only checks for null and casts
 * the view, and the constructor stores neither argument.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Objects;

public final class BottomNavigationBinding {

  // The views are not kept.
  public BottomNavigationBinding(@NonNull BottomNavigationView rootView,
      @NonNull BottomNavigationView navBottom) {
  }

  @NonNull
  public static BottomNavigationBinding bind(@NonNull View rootView) {
    Objects.requireNonNull(rootView, "rootView");

    // Throws ClassCastException if the view is not a BottomNavigationView.
    BottomNavigationView navBottom = (BottomNavigationView) rootView;
    return new BottomNavigationBinding(navBottom, navBottom);
  }
}
