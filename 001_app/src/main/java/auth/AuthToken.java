/*
 * Holds a token and an auth map read from text of the form "gauth|" plus JSON: parse strips the
 * prefix, reads the JSON through JsonReader and keeps its "token" and "auth" entries.
 */
package auth;

import java.io.IOException;
import java.util.Map;

public class AuthToken {

    public final String token;
    public final Map<String, Object> auth;

    public AuthToken(String token, Map<String, Object> auth) {
        this.token = token;
        this.auth = auth;
    }

    public static AuthToken parse(String text) {
        final String prefix = "gauth|";
        // Text lacking the prefix returns null instead of throwing; a null text throws
        // NullPointerException here.
        if (!text.startsWith(prefix)) return null;
        String jsonText = text.substring(prefix.length());
        try {
            Map<String, Object> response = JsonReader.read(jsonText);
            String token = (String)response.get("token");
            // A "token" that is not a String or an "auth" that is not a Map throws
            // ClassCastException.
            Map<String, Object> auth = (Map<String, Object>)response.get("auth");
            return new AuthToken(token, auth);
        }
        catch (IOException e) {
            // A read failure becomes an unchecked exception, unlike a missing prefix.
            throw new RuntimeException("Failed to parse gauth token", e);
        }
    }

    public Map<String, Object> getAuth() {
        return auth;
    }

    public String getToken() {
        return token;
    }

}
