/*
 * Maps a tip page index to the images shown on that page and to the string resource holding its
 * message. renderPages decodes one or two asset images per page through loadBitmap, and scaleSize
 * returns the matching R.string id for the same index. Both switches cover pages 0 to 9, and each
 * case number must mean the same tip in both.
 */
package com.zennotor.igneous.module_tip;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.FragmentManager;

import com.zennotor.igneous.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import app.ui.MessageDialogs;

import app.launch.PageRenderer;

/**
 * This class is used to load the tip bitmaps and their messages.
 */
public class TipHelperImpl implements PageRenderer {

    /**
     * Loads a {@link Bitmap} from the assets folder.
     *
     * @param res The {@link Resources} instance.
     * @param file The name of the asset file.
     * @return A {@link Bitmap}, or <code>null</code> if unable to decode the file.
     */
    public static Bitmap loadBitmap(Resources res, String file){
        AssetManager manager = res.getAssets();
        InputStream stream;
        Bitmap bitmap = null;
        // An IOException from opening or closing the asset is swallowed, so a missing file yields
        // null rather than an exception.
        try {
            stream = manager.open(file);
            try {
                // The nested try lets the stream close even if decoding throws, while the outer
                // catch still covers open and close failures.
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (IOException ignore) {}
        return bitmap;
    }

    /** {@inheritDoc} */
    @Override
    public Bitmap[] renderPages(FragmentManager fm, Resources res, int page){
        // The array starts with one slot and only pages 1, 6 and 7 grow it to two with
        // Arrays.copyOf, which keeps slot 0 and adds a null slot 1. An index outside 0 to 9
        // returns a one-element array holding null.
        Bitmap[] bitmaps = new Bitmap[1];
        try {
            switch(page){
                case 0:
                    bitmaps[0] = loadBitmap(res, "tip_explorer_hold.png");
                    break;
                case 1:
                    bitmaps = Arrays.copyOf(bitmaps, 2);
                    bitmaps[0] = loadBitmap(res, "tip_tab_hold_1.png");
                    bitmaps[1] = loadBitmap(res, "tip_tab_hold_2.png");
                    break;
                case 2:
                    bitmaps[0] = loadBitmap(res, "tip_editor_stripe.png");
                    break;
                case 3:
                    bitmaps[0] = loadBitmap(res, "tip_editor_read_only.png");
                    break;
                case 4:
                    bitmaps[0] = loadBitmap(res, "tip_temp.png");
                    break;
                case 5:
                    bitmaps[0] = loadBitmap(res, "tip_settings_console.png");
                    break;
                case 6:
                    bitmaps = Arrays.copyOf(bitmaps, 2);
                    bitmaps[0] = loadBitmap(res, "tip_explorer_select_1.png");
                    bitmaps[1] = loadBitmap(res, "tip_explorer_select_2.png");
                    break;
                case 7:
                    bitmaps = Arrays.copyOf(bitmaps, 2);
                    bitmaps[0] = loadBitmap(res, "tip_console_export_1.png");
                    bitmaps[1] = loadBitmap(res, "tip_console_export_2.png");
                    break;
                case 8:
                    bitmaps[0] = loadBitmap(res, "tip_explorer_maven_dependency.png");
                    break;
                case 9:
                    bitmaps[0] = loadBitmap(res, "tip_explorer_maven_run_configuration.png");
                    break;
            }
            return bitmaps;
        }catch(OutOfMemoryError e){
            MessageDialogs.showSimpleMessage("Low Memory", "Failed to load tip, your device is low on RAM.", fm);
            return bitmaps;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int scaleSize(int page){
        // Starting at 0 means any page outside 0 to 9 returns 0 instead of a string resource id.
        int size = 0;
        switch(page){
            case 0:
                size = R.string.message_tip_explorer_hold;
                break;
            case 1:
                size = R.string.message_tip_lock_editor;
                break;
            case 2:
                size = R.string.message_tip_stripe;
                break;
            case 3:
                size = R.string.message_tip_read_only;
                break;
            case 4:
                size = R.string.message_tip_temp_dir;
                break;
            case 5:
                size = R.string.message_tip_settings;
                break;
            case 6:
                size = R.string.message_tip_explorer_select;
                break;
            case 7:
                size = R.string.message_tip_console_export;
                break;
            case 8:
                size = R.string.message_tip_maven_dependency;
                break;
            case 9:
                size = R.string.message_tip_maven_run_configuration;
                break;
        }
        return size;
    }
}
