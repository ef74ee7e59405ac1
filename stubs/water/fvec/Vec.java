/* Stand-in of the host platform: a column of doubles; a categorical one holds level indices and its domain; NaN is missing. */
package water.fvec;

import java.util.Arrays;

public class Vec {
    private double[] _data;
    private final String[] _domain;

    public Vec(double[] data, String[] domain) {
        _data = data;
        _domain = domain;
    }

    public double at(long row) { return _data[(int) row]; }

    public long length() { return _data.length; }

    public boolean isNumeric() { return _domain == null; }

    public boolean isCategorical() { return _domain != null; }

    public String[] domain() { return _domain; }

    /** The whole column is one chunk in this process. */
    public int nChunks() { return 1; }

    public Vec toNumericVec() { return new Vec(_data.clone(), null); }

    public Vec makeCon(double value) {
        double[] d = new double[_data.length];
        Arrays.fill(d, value);
        return new Vec(d, null);
    }

    /** Mean of the values that are not missing; NaN for a categorical column. */
    public double mean() {
        if (isCategorical()) return Double.NaN;
        return Arrays.stream(_data).filter(v -> !Double.isNaN(v)).average().orElse(Double.NaN);
    }

    /** Frees the column's data. */
    public void remove() { _data = null; }
}
