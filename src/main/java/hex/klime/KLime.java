/*
 * Builds K-LIME from the training frame: the features leave out the cluster column, each row gets
 * a cluster, then one GLM is fit on all rows and one on each cluster. Clusters come from the
 * levels of _cluster_column, wrapped in a KMeansModel whose centers are the level indices, or from
 * a KMeans run on the chosen columns. model.clusters must run before the GLMs, since the array it
 * returns picks each GLM's rows.
 */
package hex.klime;

import java.util.Arrays;
import java.util.stream.IntStream;

import hex.ModelBuilder;
import hex.ModelMetricsRegression;
import hex.glm.GLM;
import hex.glm.GLMModel;
import hex.kmeans.KMeans;
import hex.kmeans.KMeansModel;
import water.DKV;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

/** Trains K-LIME: a global GLM, the clusters and a GLM per cluster with enough rows. */
public class KLime extends ModelBuilder<KLimeModel, KLimeModel.KLimeParameters, KLimeModel.KLimeOutput> {
    /** Fewest rows for a cluster's own GLM: the surrogate tree's minimum leaf size. */
    static final int MIN_ROWS = 20;

    public KLime(KLimeModel.KLimeParameters parms) { super(parms); }

    @Override protected KLimeModel build(Key<KLimeModel> key) {
        KLimeModel.KLimeParameters p = _parms;
        Frame train = train();
        KLimeModel.KLimeOutput o = new KLimeModel.KLimeOutput();
        o._names = Arrays.stream(features(train)).filter(s -> !s.equals(p._cluster_column)).toArray(String[]::new);
        o._domains = Arrays.stream(o._names).map(s -> train.vec(s).domain()).toArray(String[][]::new);
        o._supervised = true;
        // The weights are read whole and indexed by training row, so the weights frame must have
        // as many rows as train.
        double[] w = p._glm_weights == null ? null : column(p._glm_weights.get().vec(0));
        KMeansModel.KMeansParameters kp = new KMeansModel.KMeansParameters();
        if (p._cluster_column != null) {
            o._clusterNames = train.vec(p._cluster_column).domain();
            KMeansModel.KMeansOutput ko = new KMeansModel.KMeansOutput();
            ko._names = new String[]{p._cluster_column};
            // There is one center per level, holding the level's index: levels {g0, g1} give
            // centers {0} and {1}.
            ko._centers_raw = IntStream.range(0, o._clusterNames.length).mapToObj(i -> new double[]{i}).toArray(double[][]::new);
            kp._k = o._clusterNames.length;
            o._clustering = new KMeansModel(Key.make(), kp, ko);
        } else {
            String[] cols = p._columns_to_cluster_by == null ? o._names : p._columns_to_cluster_by;
            // Only an explicitly empty list fails; null falls back to every feature.
            if (cols.length == 0) throw new IllegalArgumentException("_columns_to_cluster_by is empty");
            kp._k = p._max_k;
            kp._seed = p._seed;
            kp._train = DKV.put(new Frame(Key.make(), cols, Arrays.stream(cols).map(train::vec).toArray(Vec[]::new)))._key;
            try {
                o._clustering = new KMeans(kp).trainModel().get();
            } finally {
                // Removes the temporary clustering frame even when KMeans throws.
                DKV.remove(kp._train);
            }
            o._clusterNames = IntStream.range(0, o._clustering._output._centers_raw.length).mapToObj(i -> "cluster_" + i).toArray(String[]::new);
        }
        KLimeModel model = new KLimeModel(key, p, o);
        // A row whose cluster-column value is missing gets -1 and feeds only the global GLM.
        int[] cl = model.clusters(train);
        o._globalRegressionModel = glm(train, o._names, w, cl, -1);
        o._regressionModels = new GLMModel[o._clusterNames.length];
        // A cluster under MIN_ROWS stores null, and getClusterModel then scores its rows with the
        // global GLM instead.
        for (int c = 0; c < o._clusterNames.length; c++) o._regressionModels[c] = glm(train, o._names, w, cl, c);
        o._training_metrics = new ModelMetricsRegression(model.predict(train, cl)[0], column(train.vec(p._response_column)), w);
        return model;
    }

    /** A GLM on cluster c's rows (all when c < 0); null when it has fewer than MIN_ROWS. */
    private GLMModel glm(Frame train, String[] feats, double[] w, int[] cl, int c) {
        int[] rows = IntStream.range(0, cl.length).filter(r -> c < 0 || cl[r] == c).toArray();
        // Example: a cluster of 19 rows gives null and one of 20 gets a GLM; the global case, c <
        // 0, is never skipped.
        if (c >= 0 && rows.length < MIN_ROWS) return null;
        GLMModel.GLMParameters gp = new GLMModel.GLMParameters();
        gp._response_column = _parms._response_column;
        Frame f = new Frame(Key.make(), new String[0], new Vec[0]);
        for (String s : feats) f.add(s, pick(train.vec(s), rows));
        f.add(gp._response_column, pick(train.vec(gp._response_column), rows));
        // The weights are sliced by the same rows, so they stay aligned with the features and the
        // response.
        if (w != null) f.add(gp._weights_column = "weights_klime", pick(new Vec(w, null), rows));
        gp._train = DKV.put(f)._key;
        gp._lambda = _parms._lambda;
        gp._alpha = _parms._alpha;
        gp._nfolds = _parms._glm_nfolds;
        gp._keep_cross_validation_models = _parms._keep_cross_validation_models;
        gp._seed = _parms._seed;
        // Keeps a feature that is constant within a cluster's rows in the GLM.
        gp._ignore_const_cols = false;
        try {
            return new GLM(gp).trainModel().get();
        } finally {
            DKV.remove(gp._train);
        }
    }

    /**
     * Keeps the domain so categorical features stay categorical.
     */
    private static Vec pick(Vec v, int[] rows) { return new Vec(Arrays.stream(rows).mapToDouble(v::at).toArray(), v.domain()); }

    private static double[] column(Vec v) { return IntStream.range(0, (int) v.length()).mapToDouble(v::at).toArray(); }
}
