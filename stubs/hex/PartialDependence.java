/* Stand-in of the host platform: partial dependence of a model's prediction on single columns. */
package hex;

import java.util.*;
import java.util.stream.IntStream;
import water.*;
import water.fvec.*;
import water.util.TwoDimTable;

public class PartialDependence extends Lockable<PartialDependence> {
    public String[] _cols;
    public int _nbins;
    public Key<Model> _model_id;
    public Key<Frame> _frame_id;
    public TwoDimTable[] _partial_dependence_data;
    private final transient Job _job;

    public PartialDependence(Key<PartialDependence> dest, Job job) {
        super(dest);
        _job = job;
    }

    /** Per column and grid value, mean, SD and SE of the prediction (p1 for classes). */
    public void execNested() {
        Model m = _model_id.get();
        Frame fr = _frame_id.get();
        Vec[] in = m.features(fr);
        int n = (int) fr.numRows();
        _partial_dependence_data = new TwoDimTable[_cols.length];
        for (int i = 0; i < _cols.length; i++) {
            int j = Arrays.asList(m._output._names).indexOf(_cols[i]);
            String[] dom = in[j].domain();
            DoubleSummaryStatistics st = IntStream.range(0, n).mapToDouble(in[j]::at).filter(v -> !Double.isNaN(v)).summaryStatistics();
            int g = dom != null ? dom.length : _nbins;
            String[] rh = new String[g];
            double[][] cells = new double[g][];
            for (int b = 0; b < g; b++) {
                double val = dom != null ? b : st.getMin() + b * (st.getMax() - st.getMin()) / Math.max(1, g - 1), s = 0, ss = 0;
                rh[b] = dom != null ? dom[b] : String.valueOf(val);
                for (int r = 0; r < n; r++) {
                    double[] x = Model.row(in, r);
                    x[j] = val;
                    double y = m.score0(x)[m._output.nclasses() == 1 ? 0 : 2];
                    s += y;
                    ss += y * y;
                }
                double sd = Math.sqrt(Math.max(0, (ss - s * s / n) / (n - 1)));
                cells[b] = new double[]{s / n, sd, sd / Math.sqrt(n)};
            }
            // The grid value goes in the row header here, while the platform's table holds it as
            // its own first column, ahead of the three response statistics.
            _partial_dependence_data[i] = new TwoDimTable(_cols[i], rh,
                    new String[]{"mean_response", "stddev_response", "std_error_mean_response"}, cells);
        }
        DKV.put(this);
    }
}
