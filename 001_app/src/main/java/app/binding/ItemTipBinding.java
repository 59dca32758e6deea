package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.zennotor.igneous.R;

/**
 * Typed references to the views of the item_tip layout: a ScrollView root with two images and a
 * text. Once built, every field is non-null.
 */
public final class ItemTipBinding {
  /** The root view of this binding. */
  @NonNull
  public final ScrollView root;

  @NonNull
  public final AppCompatImageView tipImage;

  @NonNull
  public final AppCompatImageView tipImageSecond;

  @NonNull
  public final TextView tipText;

  public ItemTipBinding(@NonNull ScrollView root, @NonNull AppCompatImageView tipImage,
      @NonNull AppCompatImageView tipImageSecond, @NonNull TextView tipText) {
    this.root = root;
    this.tipImage = tipImage;
    this.tipImageSecond = tipImageSecond;
    this.tipText = tipText;
  }

  @NonNull
  public ScrollView getRoot() {
    return root;
  }

  /**
   * Binds the given {@link View} to a new instance of {@link ItemTipBinding}.
   *
   * @param rootView The root view of the inflated binding layout.
   * @return A new instance of {@code ItemTipBinding}.
   */
  @NonNull
  public static ItemTipBinding bind(@NonNull View rootView) {
    // Lookups run in field order. On failure id is left on the first missing view, and the message
    // names it.
    int id;
    missingId: {
      id = R.id.tip_image;
      AppCompatImageView tipImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (tipImage == null) {
        break missingId;
      }

      id = R.id.tip_image_second;
      AppCompatImageView tipImageSecond = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (tipImageSecond == null) {
        break missingId;
      }

      id = R.id.tip_text;
      TextView tipText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tipText == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ScrollView.
      return new ItemTipBinding((ScrollView) rootView, tipImage, tipImageSecond, tipText);
    }
    // Only a break reaches here. Unknown IDs make getResourceName throw
    // Resources.NotFoundException instead of producing the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates a new instance of {@link ItemTipBinding} from the given {@link LayoutInflater}.
   *
   * @param inflater The LayoutInflater used to inflate the layout.
   * @param parent Optional parent ViewGroup to be the parent of the inflated views.
   * @param attachToParent Whether the inflated views should be attached to the parent ViewGroup.
   * @return A new instance of {@code ItemTipBinding}.
   */
  @NonNull
  public static ItemTipBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with false returns the tip's own root, not parent. bind relies on that.
    View s = inflater.inflate(R.layout.item_tip, parent, false);
    // A null parent with attachToParent true throws NullPointerException.
    if (attachToParent) {
      parent.addView(s);
    }
    return bind(s);
  }
}
