/* Stand-in of the host platform: a value stored in the DKV under its key. */
package water;

public abstract class Keyed<T extends Keyed> extends Iced<T> {
    public Key<T> _key;

    protected Keyed(Key<T> key) { _key = key; }

    public void remove() { DKV.remove(_key); }
}
