/* Stand-in of the host platform: a frame of named columns (Vecs), CSV export and import. */
package water.fvec;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import water.DKV;
import water.Job;
import water.Key;
import water.Lockable;

public class Frame extends Lockable<Frame> {
    private final List<String> _names = new ArrayList<>();
    private final List<Vec> _vecs = new ArrayList<>();

    public Frame() { this(null, new String[0], new Vec[0]); }

    public Frame(String[] names, Vec[] vecs) { this(null, names, vecs); }

    public Frame(Key<Frame> key, String[] names, Vec[] vecs) {
        super(key);
        _names.addAll(Arrays.asList(names));
        _vecs.addAll(Arrays.asList(vecs));
    }

    public String[] names() { return _names.toArray(new String[0]); }

    public int numCols() { return _names.size(); }

    public long numRows() { return _vecs.isEmpty() ? 0 : _vecs.get(0).length(); }

    public Vec vec(int i) { return _vecs.get(i); }

    public Vec vec(String name) {
        int i = _names.indexOf(name);
        return i < 0 ? null : _vecs.get(i);
    }

    public Vec anyVec() { return _vecs.isEmpty() ? null : _vecs.get(0); }

    public Frame add(String name, Vec vec) {
        _names.add(name);
        _vecs.add(vec);
        return this;
    }

    public Frame add(Frame fr) {
        for (int i = 0; i < fr.numCols(); i++) add(fr._names.get(i), fr._vecs.get(i));
        return this;
    }

    /** Takes the named column out of this frame and returns it. */
    public Vec remove(String name) {
        int i = _names.indexOf(name);
        _names.remove(i);
        return _vecs.remove(i);
    }

    public Frame subframe(String[] names) {
        Vec[] vecs = new Vec[names.length];
        // A name that is not in the frame gives a null column here; H2O's subframe throws instead.
        for (int i = 0; i < names.length; i++) vecs[i] = vec(names[i]);
        return new Frame(names, vecs);
    }

    public void setNames(String[] names) {
        _names.clear();
        _names.addAll(Arrays.asList(names));
    }

    public double[] means() { return _vecs.stream().mapToDouble(Vec::mean).toArray(); }

    /** Writes the frame as one CSV file with a header; level names for categoricals, empty for missing. */
    public static Job<Frame> export(Frame fr, String path, String frameName, boolean overwrite, int nParts) {
        // Writes the whole file before the job is returned and ignores nParts, which H2O's export
        // uses to split the output into several files.
        File f = new File(path);
        if (f.exists() && !overwrite) throw new IllegalArgumentException("File exists: " + path);
        try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
            w.println(String.join(",", fr._names));
            for (long r = 0; r < fr.numRows(); r++) {
                StringBuilder sb = new StringBuilder();
                for (int c = 0; c < fr.numCols(); c++) {
                    Vec v = fr._vecs.get(c);
                    double d = v.at(r);
                    if (c > 0) sb.append(',');
                    if (!Double.isNaN(d)) sb.append(v.isCategorical() ? v.domain()[(int) d] : String.valueOf(d));
                }
                w.println(sb);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Job<>(fr._key, Frame.class.getName(), frameName);
    }

    /** Reads a CSV file with a header into a frame in the DKV; a column that is not all numbers is categorical. */
    public static Frame parse(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath());
        String[] names = cells(lines.get(0));
        int n = lines.size() - 1;
        String[][] cols = new String[names.length][n];
        for (int r = 0; r < n; r++) {
            String[] t = cells(lines.get(r + 1));
            for (int c = 0; c < names.length; c++) cols[c][r] = c < t.length ? t[c] : "";
        }
        Vec[] vecs = new Vec[names.length];
        for (int c = 0; c < names.length; c++) {
            double[] d = new double[n];
            try {
                for (int r = 0; r < n; r++) d[r] = cols[c][r].isEmpty() ? Double.NaN : Double.parseDouble(cols[c][r]);
                vecs[c] = new Vec(d, null);
            } catch (NumberFormatException e) {
                TreeSet<String> levels = new TreeSet<>(Arrays.asList(cols[c]));
                levels.remove("");
                List<String> domain = new ArrayList<>(levels);
                for (int r = 0; r < n; r++) d[r] = cols[c][r].isEmpty() ? Double.NaN : domain.indexOf(cols[c][r]);
                vecs[c] = new Vec(d, domain.toArray(new String[0]));
            }
        }
        return DKV.put(new Frame(Key.make(), names, vecs));
    }

    private static String[] cells(String line) {
        String[] t = line.split(",", -1);
        for (int i = 0; i < t.length; i++) t[i] = t[i].trim().replaceAll("^\"|\"$", "");
        return t;
    }
}
