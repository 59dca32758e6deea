/*
 * Gives typed, final references to the views of the code editor fragment layout, so callers avoid
 * repeated id lookups. inflate creates the view tree and hands its root to bind. bind searches
 * that tree for each required child in a fixed order, then passes them all to the constructor,
 * which only assigns fields. A binding is tied to the one tree it was built from, so each new
 * inflation needs a new binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennotor.igneous.R;
import com.zennotor.igneous.VisibilityIcon;
import com.zennotor.igneous.screen.main.AutoCompleteView;
import com.zennotor.igneous.screen.main.CustomEditText;
import com.zennotor.igneous.screen.main.CustomHorizontalScrollView;
import com.zennotor.igneous.screen.main.CustomScrollView;
import com.zennotor.igneous.screen.main.InfoOverlayView;
import com.zennotor.igneous.screen.main.LineNumberListView;
import com.zennotor.igneous.screen.main.LintScrollBarView;
import com.zennotor.igneous.screen.main.OverlayView;

import androidx.viewbinding.ViewBindings;

public final class CodeEditorFragmentBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final CustomScrollView Sc2;

  @NonNull
  public final CustomHorizontalScrollView Sc3;

  @NonNull
  public final AutoCompleteView contentAssist;

  @NonNull
  public final CustomEditText core;

  @NonNull
  public final LinearLayout line;

  @NonNull
  public final View lineDivider;

  @NonNull
  public final LineNumberListView lineNumber;

  @NonNull
  public final LintScrollBarView lintScrollBar;

  @NonNull
  public final OverlayView overlay;

  @NonNull
  public final InfoOverlayView overlayInfo;

  @NonNull
  public final VisibilityIcon visibility;

  public CodeEditorFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull CustomScrollView Sc2, @NonNull CustomHorizontalScrollView Sc3,
      @NonNull AutoCompleteView contentAssist, @NonNull CustomEditText core,
      @NonNull LinearLayout line, @NonNull View lineDivider,
      @NonNull LineNumberListView lineNumber, @NonNull LintScrollBarView lintScrollBar,
      @NonNull OverlayView overlay, @NonNull InfoOverlayView overlayInfo,
      @NonNull LinearLayout parentLock, @NonNull VisibilityIcon visibility) {
    this.rootView = rootView;
    this.Sc2 = Sc2;
    this.Sc3 = Sc3;
    this.contentAssist = contentAssist;
    this.core = core;
    this.line = line;
    this.lineDivider = lineDivider;
    this.lineNumber = lineNumber;
    this.lintScrollBar = lintScrollBar;
    this.overlay = overlay;
    this.overlayInfo = overlayInfo;
    this.visibility = visibility;
  }

  @NonNull
  public FrameLayout getRootView() {
    // Returns the same FrameLayout object that bind received and cast.
    return rootView;
  }

  @NonNull
  public static CodeEditorFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the inflater give the root parent's layout params
    // without adding it. The root is added on the next lines only when attachToParent asks for it,
    // and bind runs either way.
    View root = inflater.inflate(R.layout.code_editor_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CodeEditorFragmentBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so that a missing one can be named in the exception.
    int id;
    // The labeled block stands in for a goto: any failed lookup breaks out to the lines after it,
    // where id still names the view that was not found.
    missingId: {
      id = R.id.Sc2;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null instead of throwing when no view has the id.
      CustomScrollView Sc2 = ViewBindings.findChildViewById(rootView, id);
      if (Sc2 == null) {
        break missingId;
      }

      id = R.id.Sc3;
      CustomHorizontalScrollView Sc3 = ViewBindings.findChildViewById(rootView, id);
      if (Sc3 == null) {
        break missingId;
      }

      id = R.id.content_assist;
      AutoCompleteView contentAssist = ViewBindings.findChildViewById(rootView, id);
      if (contentAssist == null) {
        break missingId;
      }

      id = R.id.core;
      CustomEditText core = ViewBindings.findChildViewById(rootView, id);
      if (core == null) {
        break missingId;
      }

      id = R.id.line;
      LinearLayout line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.line_divider;
      View lineDivider = ViewBindings.findChildViewById(rootView, id);
      if (lineDivider == null) {
        break missingId;
      }

      id = R.id.line_number;
      LineNumberListView lineNumber = ViewBindings.findChildViewById(rootView, id);
      if (lineNumber == null) {
        break missingId;
      }

      id = R.id.lintScrollBar;
      LintScrollBarView lintScrollBar = ViewBindings.findChildViewById(rootView, id);
      if (lintScrollBar == null) {
        break missingId;
      }

      id = R.id.overlay;
      OverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.overlay_info;
      InfoOverlayView overlayInfo = ViewBindings.findChildViewById(rootView, id);
      if (overlayInfo == null) {
        break missingId;
      }

      id = R.id.parentLock;
      LinearLayout parentLock = ViewBindings.findChildViewById(rootView, id);
      if (parentLock == null) {
        break missingId;
      }

      id = R.id.visibility;
      VisibilityIcon visibility = ViewBindings.findChildViewById(rootView, id);
      if (visibility == null) {
        break missingId;
      }

      // Every child was found, but the root itself is cast here, so a layout whose root is not a
      // FrameLayout still fails with ClassCastException.
      return new CodeEditorFragmentBinding((FrameLayout) rootView, Sc2, Sc3, contentAssist, core,
          line, lineDivider, lineNumber, lintScrollBar, overlay, overlayInfo, parentLock,
          visibility);
    }
    // Example: with only overlay absent, the lookups from Sc2 to lintScrollBar succeed, id is left
    // at R.id.overlay, and the thrown message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
