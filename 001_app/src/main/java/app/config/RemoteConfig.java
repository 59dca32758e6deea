package app.config;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.zennotor.igneous.BaseActivity;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, whose service is not served: it answers the defaults read
 * from an XML resource (a defaultsMap of entry/key/value), and a fetch finds no newer values.
 * Needs BaseActivity.appContext for setDefaults.
 */
public class RemoteConfig {

    public static RemoteConfig instance;
    public final Map<String, String> values = new HashMap<>();
    public RemoteConfigSettings settings;

    public static synchronized RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaults(int xmlRes) {
        try (XmlResourceParser parser = BaseActivity.appContext.getResources().getXml(xmlRes)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value == null ? "" : value);
                        key = value = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As Firebase reads booleans: "1", "true", "t", "yes", "y" and "on" are true; anything else,
     * or a missing key, is false.
     */
    public boolean getBoolean(String key) {
        String value = values.get(key);
        return value != null && value.matches("(?i)1|true|t|yes|y|on");
    }

    /**
     * A missing key or a value that is no number gives 0.
     */
    public long getLong(String key) {
        try {
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * There is no service to fetch from: the task succeeds at once with false, i.e. no newer
     * values were activated.
     */
    public Task<Boolean> fetchConfig() {
        return Tasks.forResult(false);
    }
}
