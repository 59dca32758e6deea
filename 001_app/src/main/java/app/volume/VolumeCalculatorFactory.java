/*
 * Creates a new VolumeCalculator, which holds no state, on every call.
 */
package app.volume;

public class VolumeCalculatorFactory {

    public VolumeCalculator create() {
        return new VolumeCalculator();
    }
}
