/*
 * Turns a volume into a fraction of its maximum, clamped to 0..1: 7 of 15 gives about 0.467.
 */
package app.volume;

public class VolumeCalculator {

    public float volumeFraction(int volume, int maxVolume) {
        // Non-positive inputs return 0, which also avoids dividing by zero.
        if (maxVolume <= 0 || volume <= 0) {
            return 0.0f;
        }

        float fraction = (float) volume / (float) maxVolume;
        return fraction > 1.0f ? 1.0f : fraction;
    }
}
