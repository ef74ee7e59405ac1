/* Stand-in of the host platform: its task type and its store for files. */
package water;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;

import jsr166y.CountedCompleter;

public final class H2O {
    /** A task run on the job pool: compute2 does the work and ends with tryComplete. */
    public abstract static class H2OCountedCompleter<T extends H2OCountedCompleter<T>> extends CountedCompleter {
        public abstract void compute2();

        @Override public final void compute() {
            try {
                compute2();
            } catch (RuntimeException | Error e) {
                onExceptionalCompletion(e, this);
                throw e;
            }
        }
    }

    public static Persist getPM() { return new Persist(); }

    /** Files on this machine are the only store. */
    public static final class Persist {
        public Persist getPersistForURI(URI uri) { return this; }

        public OutputStream create(String uri, boolean overwrite) {
            File f = new File(URI.create(uri));
            if (f.exists() && !overwrite) throw new IllegalArgumentException("File exists: " + f);
            try {
                return new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
