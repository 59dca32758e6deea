package auth;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Map;

/**
 * Reads a JSON object into nested Maps, Lists, Strings, Doubles and Booleans.
 */
public class JsonReader {

    public static Map<String, Object> read(String json) throws IOException {
        try {
            return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}
