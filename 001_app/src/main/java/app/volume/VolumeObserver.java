/*
 * start records the current fraction, reports it once and then registers for changes under the
 * system settings URI. Each onChange recomputes the fraction and reports it only if it differs
 * from lastVolume. stop unregisters, and calling start again records and reports afresh.
 */
package app.volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

// Watches system settings and reports the music stream volume as a fraction of its maximum.
public final class VolumeObserver extends ContentObserver {

    public final Context context;
    public final AudioManager audioManager;
    public final VolumeCalculator calculator;
    public final VolumeListener listener;

    /**
     * Written by start and onChange before each report, so settings changes that leave the volume
     * alone are not passed on.
     */
    public float lastVolume;

    public VolumeObserver(
            Handler handler,
            Context context,
            VolumeCalculator calculator,
            VolumeListener listener
    ) {
        // The handler given to ContentObserver decides which thread onChange is delivered on.
        super(handler);

        this.context = context;
        this.audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.calculator = calculator;
        this.listener = listener;
    }

    public void start() {
        this.lastVolume = this.currentFraction();
        // Reports even without a change, so the listener has a value before any setting moves.
        this.notifyListener();

        // Passing true also delivers changes to rows below the settings URI, not only to the URI
        // itself.
        this.context.getContentResolver()
                .registerContentObserver(
                        Settings.System.CONTENT_URI,
                        true,
                        this
                );
    }

    public void stop() {
        this.context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        float fraction = currentFraction();

        if (isChanged(fraction)) {
            lastVolume = fraction;
            notifyListener();
        }
    }

    public final float currentFraction() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return this.calculator.volumeFraction(volume, maxVolume);
    }

    public final boolean isChanged(float fraction) {
        // Exact float equality is reliable here because equal volume and maximum always give the
        // identical quotient.
        return fraction != this.lastVolume;
    }

    public final void notifyListener() {
        this.listener.onVolumeChanged(this.lastVolume);
    }
}
