/*
 * Checks that a typed-text item view has its text, text1, text2 and type children and returns a
 * new binding if so. If a child is absent, it throws a NullPointerException naming the first one.
 * Callers inflate the view themselves and pass it to bind.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.CustomImageView;
import com.zennotor.igneous.CustomRelativeLayout;

import com.zennotor.igneous.R;

public final class ItemTypedTextBinding {
  public ItemTypedTextBinding(@NonNull CustomRelativeLayout root, @NonNull TextView text,
      @NonNull TextView text1, @NonNull TextView text2, @NonNull CustomImageView type) {
  }

  @NonNull
  public static ItemTypedTextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.text;
      TextView text = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The fully qualified R is the same class as the imported R, so this id comes from the same
      // resources as the others.
      id = com.zennotor.igneous.R.id.text1;
      TextView text1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.text2;
      TextView text2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      id = com.zennotor.igneous.R.id.type;
      CustomImageView type = (CustomImageView) ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      // The root must be a CustomRelativeLayout. This cast checks that only after all four
      // children have resolved.
      return new ItemTypedTextBinding((CustomRelativeLayout) rootView, text, text1, text2, type);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
