/* Stand-in of the host platform: a DKV value that a job write-locks while it works on it. */
package water;

import water.api.schemas3.KeyV3;

@SuppressWarnings("unchecked")
public abstract class Lockable<T extends Lockable<T>> extends Keyed<T> {
    /** The job that holds the write lock; null when unlocked. */
    public Key<Job> _lockedBy;

    protected Lockable(Key<T> key) { super(key); }

    public T delete_and_lock(Job<?> job) {
        DKV.remove(_key);
        _lockedBy = job._key;
        return DKV.put((T) this);
    }

    public T update() { return update(null); }

    public T update(Job<?> job) { return DKV.put((T) this); }

    public T unlock(Job<?> job) {
        _lockedBy = null;
        return DKV.put((T) this);
    }

    public Class<? extends KeyV3> makeSchema() { return KeyV3.class; }
}
