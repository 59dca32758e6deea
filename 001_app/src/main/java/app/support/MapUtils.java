package app.support;

import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtils {

  /*** Builds a map from alternating keys and values; a trailing odd argument is ignored. */
  public static Map<Object, Object> mapOf(Object... pairs) {
    Map<Object, Object> map = new HashMap<>();
    // For example, five arguments give lim 4, which makes two entries. A repeated key keeps the
    // later value.
    int lim = pairs.length % 2 == 0 ? pairs.length : (pairs.length - 1);
    for (int index = 0; index < lim; index += 2) {
      map.put(pairs[index], pairs[index + 1]);
    }
    return map;
  }

}
