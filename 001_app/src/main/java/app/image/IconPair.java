/*
 * Holds a label together with an icon bitmap and a thumbnail bitmap, all set once in the
 * constructor.
 */
package app.image;

import android.graphics.Bitmap;

public class IconPair {

    public final String label;

    public final Bitmap icon;

    public final Bitmap thumbnail;

    public IconPair(String label, Bitmap icon, Bitmap thumbnail) {
        this.label = label;
        this.icon = icon;
        this.thumbnail = thumbnail;
    }

}
