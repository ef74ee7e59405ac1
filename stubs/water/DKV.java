/* Stand-in of the host platform: the key/value store, here one map in this process. */
package water;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DKV {
    private static final Map<Key<?>, Object> STORE = new ConcurrentHashMap<>();

    public static <T extends Keyed> T put(T value) {
        STORE.put(value._key, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getGet(Key<T> key) { return key == null ? null : (T) STORE.get(key); }

    public static void remove(Key<?> key) { if (key != null) STORE.remove(key); }

    public static void remove(Key<?> key, Futures fs) { remove(key); }
}
