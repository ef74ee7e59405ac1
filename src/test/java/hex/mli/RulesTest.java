/*
 * Checks three helpers of model interpretation on small generated frames: K-LIME with a given
 * cluster column and then a grid over _max_k, leave-one-covariate-out on a one-split forest, and
 * coefficient filtering with fold means and standard deviations. Each test trains or calls the
 * helper, then checks it against values derived from the model's own outputs or worked by hand.
 */
package hex.mli;

import static org.junit.Assert.*;

import hex.Model;
import hex.genmodel.algos.tree.SharedTreeGraph.Node;
import hex.grid.Grid;
import hex.grid.GridSearch;
import hex.klime.KLime;
import hex.klime.KLimeModel;
import hex.mli.loco.LeaveOneCovarOut;
import hex.mli.utils.InterpretUtils;
import hex.tree.drf.DRF;
import hex.tree.drf.DRFModel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import water.fvec.Frame;
import water.fvec.Vec;

public class RulesTest {

    @Test public void kLimeClustersFallBackAndTheGridKeepsTheBestR2() {
        Frame fr = InterpretTest.data(300, "a", "y");
        double[] part = new double[300];
        // Rows 0 to 9 form the level tiny, and the rest split on column a at 5, which gives three
        // cluster levels.
        for (int r = 0; r < 300; r++) part[r] = r < 10 ? 0 : fr.vec("a").at(r) < 5 ? 1 : 2;
        fr.add("part", new Vec(part, new String[]{"tiny", "low", "high"}));
        KLimeModel.KLimeParameters p = new KLimeModel.KLimeParameters();
        p._train = fr._key;
        p._response_column = "y";
        p._cluster_column = "part";
        KLimeModel m = new KLime(p).trainModel().get();
        assertArrayEquals(new String[]{"tiny", "low", "high"}, m._output._clusterNames);
        // The ten-row tiny cluster is expected to have no regression of its own, so
        // getClusterModel(0) must return the global regression.
        assertNull(m._output._regressionModels[0]);
        assertSame(m._output._globalRegressionModel, m._output.getClusterModel(0));
        assertTrue(m._output._training_metrics.r2() > m._output._globalRegressionModel._output._training_metrics.r2() + 0.3);
        Frame s = m.score(fr, "scored", null, false);
        int c = (int) s.vec("cluster_klime").at(20);
        // Row 20 lies in low or high, so its prediction must equal that cluster's intercept plus
        // the value in rc_a, the only feature column.
        assertEquals(s.vec("predict_klime").at(20),
                m._output.getClusterModel(c).coefficients().get("Intercept") + s.vec("rc_a").at(20), 1e-9);

        // The cluster column is cleared and part is ignored, so K-LIME must form its own clusters;
        // the grid trains one model for each _max_k of 1, 2 and 3.
        p._cluster_column = null;
        p._ignored_columns = new String[]{"part"};
        Grid grid = GridSearch.startGridSearch(null, p, Map.of("_max_k", new Object[]{1, 2, 3})).get();
        Model best = InterpretUtils.getBestR2KLime(grid);
        for (Model k : grid.getModels()) assertTrue(best._output._training_metrics.r2() >= k._output._training_metrics.r2());
        assertNotEquals(1, ((KLimeModel) best)._parms._max_k);

        // An empty _columns_to_cluster_by is expected to make training throw
        // IllegalArgumentException.
        p._columns_to_cluster_by = new String[0];
        assertThrows(IllegalArgumentException.class, () -> new KLime(p).trainModel());
    }

    @Test public void locoAveragesASplitByLeafWeightsOrRescoresTheReplacedValue() {
        Frame fr = InterpretTest.data(300, "a", "b", "y");
        DRFModel.DRFParameters p = new DRFModel.DRFParameters();
        p._train = fr._key;
        p._response_column = "y";
        // One tree of depth one has a single split at the root, and a sample rate of 1 uses every
        // row.
        p._ntrees = 1;
        p._max_depth = 1;
        p._mtries = -2;
        p._sample_rate = 1;
        DRFModel m = new DRF(p).trainModel().get();
        Node root = m._output._trees[0][0];
        String other = root.colName.equals("a") ? "b" : "a";
        Frame leaf = LeaveOneCovarOut.leaveOneCovarOut(m, fr, null, null, null, true);
        Frame zero = LeaveOneCovarOut.leaveOneCovarOut(m, fr, null, 0.0, null, false);
        for (int r = 0; r < 300; r++) {
            double pred = m.score0(Model.row(m.features(fr), r))[0];
            assertEquals(pred - root.value, leaf.vec(root.colName).at(r), 1e-9);
            // The column that the tree does not split on cannot change any prediction, so its
            // value must be 0.
            assertEquals(0, leaf.vec(other).at(r), 0);
            // The test expects the replacement 0.0 to fall on the left side of the root's split,
            // so each row's rescored prediction is root.left.value.
            assertEquals(pred - root.left.value, zero.vec(root.colName).at(r), 1e-9);
        }
    }

    @Test public void coefficientsAreFilteredByMagnitudeAndFoldsSummarised() {
        double[] coeffs = new double[2];
        String[] names = new String[2];
        InterpretUtils.filterCoeff(coeffs, names, new HashMap<>(Map.of("Intercept", 9.0, "a", -3.0, "b", 1.0, "c", 2.0)), 100);
        // With room for two entries, the result keeps a (-3) and c (2), ranked by magnitude, and
        // drops b (1) and the Intercept despite its 9.
        assertArrayEquals(new String[]{"a", "c"}, names);
        assertArrayEquals(new double[]{-3, 2}, coeffs, 0);
        double[][] folds = {{1, 2}, {3, 6}};
        double[] mean = InterpretUtils.colAvg(folds);
        // Column means: (1 + 3) / 2 = 2 and (2 + 6) / 2 = 4.
        assertArrayEquals(new double[]{2, 4}, mean, 1e-12);
        // The deviations divide by n - 1: ((1-2)² + (3-2)²) / 1 = 2 gives √2, and ((2-4)² +
        // (6-4)²) / 1 = 8 gives √8.
        assertArrayEquals(new double[]{Math.sqrt(2), Math.sqrt(8)}, InterpretUtils.colSD(folds, mean), 1e-12);
    }
}
