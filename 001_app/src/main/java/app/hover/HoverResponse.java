package app.hover;

import java.util.List;
import java.util.Map;

import zallevia.ResultMethod;

/**
 * Hover contents as the server sends them: a list whose items are plain strings or objects with
 * a language and a value. The first item is the text, the second the detail.
 */
public class HoverResponse extends ResultMethod {

    public List<Object> contents;

    private static String valueOf(Object content) {
        return content instanceof Map ? (String) ((Map<?, ?>) content).get("value") : (String) content;
    }

    public String getText() {
        return contents == null || contents.isEmpty() ? null : valueOf(contents.get(0));
    }

    public boolean hasDetail() {
        return contents != null && contents.size() > 1;
    }

    public String getDetail() {
        return valueOf(contents.get(1));
    }
}
