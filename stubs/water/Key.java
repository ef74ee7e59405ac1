/* Stand-in of the host platform: a key names a value in the in-memory store (DKV). */
package water;

import java.util.concurrent.atomic.AtomicLong;

public final class Key<T> {
    private static final AtomicLong NEXT = new AtomicLong();
    private final String _name;

    private Key(String name) { _name = name; }

    /** A new unique key; its name is one token in a Rapids expression. */
    public static <T> Key<T> make() { return new Key<>("key_" + NEXT.incrementAndGet()); }

    public static <T> Key<T> make(String name) { return new Key<>(name); }

    public T get() { return DKV.getGet(this); }

    @Override public boolean equals(Object o) { return o instanceof Key && ((Key<?>) o)._name.equals(_name); }
    @Override public int hashCode() { return _name.hashCode(); }
    @Override public String toString() { return _name; }
}
