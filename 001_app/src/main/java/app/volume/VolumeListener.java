/*
 * Callback that VolumeObserver uses to report the music volume as a fraction of its maximum.
 */
package app.volume;

public interface VolumeListener {
    void onVolumeChanged(float fraction);
}
