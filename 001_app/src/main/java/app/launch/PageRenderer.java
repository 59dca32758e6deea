/*
 * Contract for rendering pages to bitmaps at a requested size, and for scaling that size.
 */
package app.launch;

import android.content.res.Resources;
import android.graphics.Bitmap;

import androidx.fragment.app.FragmentManager;

public interface PageRenderer {

  Bitmap[] renderPages(FragmentManager fm, Resources res, int size);

  int scaleSize(int size);
}
