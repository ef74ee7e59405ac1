/* Stand-in of the host platform: a random forest model. */
package hex.tree.drf;

import hex.Model;
import hex.genmodel.algos.tree.SharedTreeGraph.Node;
import hex.tree.SharedTreeModel;
import java.util.Arrays;
import water.DKV;
import water.Key;
import water.fvec.*;

public class DRFModel extends SharedTreeModel<DRFModel, DRFModel.DRFParameters, DRFModel.DRFOutput> {
    public DRFModel(Key<DRFModel> key, DRFParameters parms, DRFOutput output) { super(key, parms, output); }

    public static class DRFParameters extends Model.Parameters {
        public int _ntrees = 50, _max_depth = 20, _mtries = -1, _max_categorical_levels = 10;
        public double _min_rows = 1;
        public float _sample_rate = 0.632f;

        @Override public String algoName() { return "DRF"; }

        @Override public String javaName() { return DRF.class.getName(); }
    }

    public static class DRFOutput extends SharedTreeOutput { }

    /** {mean of the trees}, or {predict, p0, ...} with p_c = class c's tree mean over their sum. */
    @Override public double[] score0(double[] row) {
        Node[][] trees = _output._trees;
        int k = _output.nclasses();
        double[] p = new double[k == 1 ? 1 : k + 1];
        for (Node[] t : trees) for (int c = 0; c < k; c++) p[p.length - k + c] += leaf(t[c], row, null).value / trees.length;
        double s = Arrays.stream(p).sum();
        for (int c = 1; c < p.length; c++) {
            p[c] = s == 0 ? 1.0 / k : p[c] / s;
            // The label is always the most likely class here; for a two-class model H2O picks the
            // label by the model's default threshold.
            if (p[c] > p[(int) p[0] + 1]) p[0] = c - 1;
        }
        return p;
    }

    /** The row's leaf; its path's L/R letters go to path. */
    static Node leaf(Node n, double[] x, StringBuilder path) {
        while (n.left != null) {
            double v = x[n.col];
            boolean l = Double.isNaN(v) ? n.left.weight >= n.right.weight : v < n.threshold;
            if (path != null) path.append(l ? 'L' : 'R');
            n = l ? n.left : n.right;
        }
        return n;
    }

    /** Per tree root a column ("T1", or "T1.C1" for classes) of leaf paths. */
    public Frame scoreLeafNodeAssignment(Frame fr, Model.LeafNodeAssignment.LeafNodeAssignmentType type, Key<Frame> destKey) {
        // The type argument is ignored and leaf paths are always written; H2O can also give node
        // ids.
        Vec[] in = features(fr);
        Frame res = new Frame(destKey, new String[0], new Vec[0]);
        Node[][] trees = _output._trees;
        for (int t = 0; t < trees.length; t++) {
            for (int c = 0; c < trees[t].length; c++) {
                String[] s = new String[(int) fr.numRows()];
                for (int r = 0; r < s.length; r++) {
                    StringBuilder b = new StringBuilder();
                    leaf(trees[t][c], row(in, r), b);
                    s[r] = b.toString();
                }
                String[] dom = Arrays.stream(s).distinct().sorted().toArray(String[]::new);
                res.add("T" + (t + 1) + (trees[t].length > 1 ? ".C" + (c + 1) : ""),
                        new Vec(Arrays.stream(s).mapToDouble(v -> Arrays.binarySearch(dom, v)).toArray(), dom));
            }
        }
        return DKV.put(res);
    }

    @Override public DrfMojoWriter getMojo() { return new DrfMojoWriter(this); }
}
