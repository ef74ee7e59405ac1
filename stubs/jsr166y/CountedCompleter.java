/* Stand-in of the host platform: its completer type, over java.util.concurrent's. */
package jsr166y;

public abstract class CountedCompleter extends java.util.concurrent.CountedCompleter<Void> {
    public void onCompletion(CountedCompleter caller) { }

    /** Runs when the task fails, before a caller waiting on it sees the failure. */
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter caller) { return true; }

    @Override public final void onCompletion(java.util.concurrent.CountedCompleter<?> caller) {
        onCompletion((CountedCompleter) caller);
    }
}
