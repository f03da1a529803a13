/*
 * Returns a new, empty, mutable HashMap whose key and value types are inferred from the caller.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class MapFactory {
    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }
}
