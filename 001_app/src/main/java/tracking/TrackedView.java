package tracking;

import android.view.View;

/**
 * A view watched under a name; its recorder takes the metrics and traces sent for that name.
 */
public interface TrackedView {
    String getName();

    View getView();

    Recorder getRecorder();

    interface Recorder {
        /**
         * Takes the JSON text of a metric and the time its task was created.
         */
        void recordMetric(String data, long startTime);

        void recordTrace(String data, long startTime);
    }
}
