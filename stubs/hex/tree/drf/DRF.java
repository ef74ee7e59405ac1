/* Stand-in of the host platform: the random forest builder (CART regression trees, one per class). */
package hex.tree.drf;

import hex.*;
import hex.genmodel.algos.tree.SharedTreeGraph.Node;
import hex.tree.SharedTreeModel.VarImp;
import java.util.*;
import java.util.stream.IntStream;
import water.Key;
import water.fvec.*;
import water.util.TwoDimTable;

public class DRF extends ModelBuilder<DRFModel, DRFModel.DRFParameters, DRFModel.DRFOutput> {
    private double[][] _x; // [feature][row]
    private float[] _imp;
    private int[] _f; // shuffled for mtries
    private int _mtries;
    private String[] _names;
    private Random _rnd;

    public DRF(DRFModel.DRFParameters parms) { super(parms); }

    @Override protected DRFModel build(Key<DRFModel> key) {
        Frame fr = train();
        DRFModel.DRFOutput o = new DRFModel.DRFOutput();
        Vec resp = fr.vec(_parms._response_column);
        o._names = _names = features(fr);
        o._domain = resp.domain();
        o._supervised = true;
        DRFModel model = new DRFModel(key, _parms, o);
        Vec[] vs = model.features(fr);
        int p = vs.length, k = o.nclasses(), m = _parms._mtries;
        int[] keep = IntStream.range(0, (int) resp.length()).filter(r -> !Double.isNaN(resp.at(r))).toArray();
        double[] y = Arrays.stream(keep).mapToDouble(resp::at).toArray();
        _x = new double[p][];
        for (int j = 0; j < p; j++) _x[j] = Arrays.stream(keep).mapToDouble(vs[j]::at).toArray();
        _mtries = m == -2 ? p : m == -1 ? Math.max(1, k == 1 ? p / 3 : (int) Math.sqrt(p)) : Math.min(m, p);
        _f = IntStream.range(0, p).toArray();
        _imp = new float[p];
        _rnd = new Random(_parms._seed);
        o._trees = new Node[_parms._ntrees][k];
        for (Node[] tree : o._trees) {
            int[] rows = IntStream.range(0, y.length).filter(i -> _rnd.nextFloat() < _parms._sample_rate).toArray();
            for (int c = 0; c < k; c++) {
                int cls = c;
                // One tree per class here, two-class responses included; H2O's DRF grows a single
                // tree for a two-class response unless binomial_double_trees is set.
                tree[c] = grow(rows, k == 1 ? y : Arrays.stream(y).map(v -> v == cls ? 1 : 0).toArray(), 0);
            }
        }
        if (k > 1) o._priorClassDist = IntStream.range(0, k).mapToDouble(c -> Arrays.stream(y).filter(v -> v == c).count() / (double) y.length).toArray();
        o._varimp = new VarImp();
        o._varimp._varimp = _imp;
        o._varimp._names = _names;
        int[] ord = IntStream.range(0, p).boxed().sorted((a, b) -> Float.compare(_imp[b], _imp[a])).mapToInt(j -> j).toArray();
        // + 1e-300: 0, not NaN, without splits
        double max = p == 0 ? 0 : _imp[ord[0]] + 1e-300, sum = IntStream.range(0, p).mapToDouble(j -> _imp[j]).sum() + 1e-300;
        o._variable_importances = new TwoDimTable("Variable Importances", Arrays.stream(ord).mapToObj(j -> _names[j]).toArray(String[]::new),
                new String[]{"relative_importance", "scaled_importance", "percentage"},
                Arrays.stream(ord).mapToObj(j -> new double[]{_imp[j], _imp[j] / max, _imp[j] / sum}).toArray(double[][]::new));
        // Training metrics are made only for regression here; H2O also computes them for
        // classification models.
        if (k == 1) o._training_metrics = new ModelMetricsRegression(Arrays.stream(keep).mapToDouble(r -> model.score0(Model.row(vs, r))[0]).toArray(), y, null);
        return model;
    }

    /** Splits on the mtries feature of the largest SSE reduction while allowed. */
    private Node grow(int[] rows, double[] t, int depth) {
        Node nd = new Node();
        double s = 0, ss = 0, thr = 0;
        for (int r : rows) {
            s += t[r];
            ss += t[r] * t[r];
        }
        nd.weight = rows.length;
        nd.value = s / rows.length;
        double best = 1e-12 * ss; // below: rounding noise
        int col = -1;
        for (int i = 0; i < _mtries && depth < _parms._max_depth; i++) {
            int q = i + _rnd.nextInt(_f.length - i), j = _f[q];
            _f[q] = _f[i];
            _f[i] = j;
            // Splits are searched over the exact sorted values here; H2O's DRF searches histogram
            // bins instead (nbins, 20 by default).
            double[][] v = Arrays.stream(rows).filter(r -> !Double.isNaN(_x[j][r])).mapToObj(r -> new double[]{_x[j][r], t[r]})
                    .sorted(Comparator.comparingDouble(a -> a[0])).toArray(double[][]::new);
            double sm = Arrays.stream(v).mapToDouble(a -> a[1]).sum(), l = 0;
            for (int a = 1, m = v.length; a < m; a++) {
                l += v[a - 1][1];
                double gain = l * l / a + (sm - l) * (sm - l) / (m - a) - sm * sm / m;
                if (v[a][0] > v[a - 1][0] && Math.min(a, m - a) >= _parms._min_rows && gain > best) {
                    best = gain;
                    col = j;
                    thr = (v[a][0] + v[a - 1][0]) / 2;
                }
            }
        }
        if (col < 0) return nd;
        double[] x = _x[col];
        double th = thr;
        // missing values go to the larger side
        boolean ml = Arrays.stream(rows).map(r -> x[r] < th ? 1 : Double.isNaN(x[r]) ? 0 : -1).sum() >= 0;
        nd.col = col;
        nd.colName = _names[col];
        nd.threshold = th;
        _imp[col] += best;
        nd.left = grow(Arrays.stream(rows).filter(r -> Double.isNaN(x[r]) ? ml : x[r] < th).toArray(), t, depth + 1);
        nd.right = grow(Arrays.stream(rows).filter(r -> Double.isNaN(x[r]) ? !ml : x[r] >= th).toArray(), t, depth + 1);
        return nd;
    }
}
