package hex.mli.loco;

import hex.Model;
import hex.genmodel.algos.drf.DrfMojoModel;
import hex.genmodel.algos.tree.SharedTreeGraph;
import hex.genmodel.algos.tree.SharedTreeGraph.Node;
import hex.mli.utils.InterpretUtils;
import water.DKV;
import water.Job;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

/** Leave-one-covariate-out: per row and feature, how much the prediction owes to that feature. */
public class LeaveOneCovarOut {

    /**
     * A frame, stored under destKey (a new key when null), with one column per model feature: the row's
     * prediction less its prediction without the feature. With leafRemoval, each tree split on the feature
     * averages both children by training weight; otherwise the feature is set to replaceVal (missing when null)
     * and the row rescored.
     */
    public static Frame leaveOneCovarOut(Model model, Frame fr, Job job, Double replaceVal, String destKey, boolean leafRemoval) {
        String[] names = model._output._names;
        int n = (int) fr.numRows(), k = model._output.nclasses();
        Vec[] in = model.features(fr);
        SharedTreeGraph[] g = null;
        if (leafRemoval) {
            DrfMojoModel mojo = InterpretUtils.getMojoFromModel(model);
            g = new SharedTreeGraph[mojo._trees.length];
            for (int t = 0; t < g.length; t++) g[t] = mojo._computeGraph(t);
        }
        double[][] x = new double[n][], full = new double[n][];
        for (int r = 0; r < n; r++) {
            x[r] = Model.row(in, r);
            full[r] = g == null ? model.score0(x[r]) : predict(g, k, x[r], -1);
        }
        Frame res = new Frame(destKey == null ? Key.make() : Key.make(destKey), new String[0], new Vec[0]);
        for (int j = 0; j < names.length; j++) {
            double[] d = new double[n];
            for (int r = 0; r < n; r++) {
                double[] q;
                if (g != null) q = predict(g, k, x[r], j);
                else {
                    double[] row = x[r].clone();
                    row[j] = replaceVal == null ? Double.NaN : replaceVal;
                    q = model.score0(row);
                }
                // regression: predict; binomial: p1; multinomial: the fully predicted class's probability
                int c = k == 1 ? 0 : k == 2 ? 2 : (int) full[r][0] + 1;
                d[r] = full[r][c] - q[c];
            }
            res.add(names[j], new Vec(d, null));
            if (job != null) job.update(1, "LOCO: " + names[j]);
        }
        return DKV.put(res);
    }

    /** The model's prediction rule on the trees: {mean} or {predict, p0, ...} with p_c = raw_c / sum of raw. */
    private static double[] predict(SharedTreeGraph[] g, int k, double[] x, int skip) {
        double[] raw = new double[k], p = new double[k + 1];
        for (SharedTreeGraph t : g) for (int c = 0; c < k; c++) raw[c] += walk(t._subgraphs[c], x, skip) / g.length;
        if (k == 1) return raw;
        double s = 0;
        for (double v : raw) s += v;
        for (int c = 0; c < k; c++) {
            p[c + 1] = s == 0 ? 1.0 / k : raw[c] / s;
            if (p[c + 1] > p[(int) p[0] + 1]) p[0] = c;
        }
        return p;
    }

    /** The tree's value for the row; a split on column skip gives the weighted average of both children. */
    private static double walk(Node n, double[] x, int skip) {
        if (n.left == null) return n.value;
        if (n.col == skip)
            return (n.left.weight * walk(n.left, x, skip) + n.right.weight * walk(n.right, x, skip)) / (n.left.weight + n.right.weight);
        double v = x[n.col];
        return walk(Double.isNaN(v) ? n.left.weight >= n.right.weight ? n.left : n.right : v < n.threshold ? n.left : n.right, x, skip);
    }
}
