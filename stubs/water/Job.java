/* Stand-in of the host platform: a job runs a task on a fork/join pool and reports its progress. */
package water;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

public class Job<T extends Keyed> extends Keyed<Job> {
    private static final ForkJoinPool POOL = new ForkJoinPool();
    public final Key<T> _result;
    private long _work = 1;
    private long _worked;
    private String _msg = "";
    private transient ForkJoinTask<?> _task;

    public Job(Key<T> result, String clazz, String description) {
        super(Key.make());
        _result = result;
    }

    public Job<T> start(H2O.H2OCountedCompleter<?> task, long work) {
        _work = work;
        _task = task;
        POOL.execute(task);
        return this;
    }

    public synchronized void update(long units, String msg) {
        _worked += units;
        _msg = msg;
    }

    /** Share of the work done, 1 once the task has ended. */
    public synchronized float progress() { return isStopped() ? 1f : Math.min(1f, (float) _worked / _work); }

    public synchronized String progress_msg() { return _msg; }

    /** Nothing in this process cancels a job. */
    public boolean isStopping() { return false; }

    public boolean isStopped() { return _task != null && _task.isDone(); }

    /** Waits for the task, rethrows its failure, and returns the result from the DKV. */
    public T get() {
        if (_task != null) {
            try {
                _task.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                Throwable c = e.getCause();
                throw c instanceof RuntimeException ? (RuntimeException) c : new RuntimeException(c);
            }
        }
        return DKV.getGet(_result);
    }
}
