package hex.klime;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import hex.Model;
import hex.glm.GLMModel;
import hex.kmeans.KMeansModel;
import water.DKV;
import water.Job;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

/** K-LIME: a global GLM and one GLM per cluster, scored with a reason code per feature. */
public class KLimeModel extends Model<KLimeModel, KLimeModel.KLimeParameters, KLimeModel.KLimeOutput> {

    public KLimeModel(Key<KLimeModel> key, KLimeParameters parms, KLimeOutput output) { super(key, parms, output); }

    /** Each row's cluster: its level's index in _clusterNames (-1 if none), or the KMeans one. */
    int[] clusters(Frame fr) {
        int[] cl = new int[(int) fr.numRows()];
        KMeansModel km = _output._clustering;
        Vec v = _parms._cluster_column == null ? null : fr.vec(_parms._cluster_column);
        Vec[] kv = v == null ? km.features(fr) : null;
        List<String> names = Arrays.asList(_output._clusterNames);
        for (int r = 0; r < cl.length; r++) {
            double d = v == null ? km.score0(row(kv, r))[0] : v.at(r);
            cl[r] = v == null ? (int) d : Double.isNaN(d) ? -1 : names.indexOf(v.domain()[(int) d]);
        }
        return cl;
    }

    /** Columns of the prediction, the cluster (NaN if none) and a reason code per feature, given the rows' clusters. */
    double[][] predict(Frame fr, int[] cl) {
        String[] f = _output._names;
        Vec[] fv = features(fr);
        double[][] out = new double[f.length + 2][cl.length];
        Map<GLMModel, Map<String, Double>> coefs = new IdentityHashMap<>();
        for (int r = 0; r < cl.length; r++) {
            GLMModel m = cl[r] < 0 ? _output._globalRegressionModel : _output.getClusterModel(cl[r]);
            Map<String, Double> c = coefs.computeIfAbsent(m, GLMModel::coefficients);
            double[] x = row(fv, r);
            out[0][r] = m.score0(x)[0];
            out[1][r] = cl[r] < 0 ? Double.NaN : cl[r];
            for (int i = 0; i < f.length; i++) {
                out[i + 2][r] = !fv[i].isCategorical() ? c.getOrDefault(f[i], 0.0) * x[i]
                        : Double.isNaN(x[i]) ? 0 : c.getOrDefault(f[i] + "." + fv[i].domain()[(int) x[i]], 0.0);
            }
        }
        return out;
    }

    /** A frame under destKey: predict_klime, cluster_klime and rc_<feature> per feature. */
    @Override public Frame score(Frame fr, String destKey, Job j, boolean computeMetrics) {
        double[][] out = predict(fr, clusters(fr));
        Frame res = new Frame(Key.make(destKey), new String[]{"predict_klime", "cluster_klime"}, new Vec[]{new Vec(out[0], null), new Vec(out[1], null)});
        for (int i = 0; i < _output._names.length; i++) res.add("rc_" + _output._names[i], new Vec(out[i + 2], null));
        return DKV.put(res);
    }

    @Override public KLimeMojoWriter getMojo() { return new KLimeMojoWriter(this); }

    /** Also removes its GLM and KMeans models. */
    @Override public void remove() {
        for (GLMModel m : _output._regressionModels) if (m != null) m.remove();
        _output._globalRegressionModel.remove();
        _output._clustering.remove();
        super.remove();
    }

    public static class KLimeParameters extends Model.Parameters {
        public int _max_k = 20;
        public boolean _estimate_k;
        public String _cluster_column;
        public String[] _columns_to_cluster_by;
        public double[] _lambda;
        public double _alpha;
        public int _glm_nfolds;
        /** One-column weights frame, row-aligned with _train. */
        public Key<Frame> _glm_weights;

        @Override public String algoName() { return "klime"; }

        @Override public String javaName() { return KLime.class.getName(); }
    }

    public static class KLimeOutput extends Model.Output {
        public GLMModel _globalRegressionModel;
        public KMeansModel _clustering;
        public GLMModel[] _regressionModels;
        public String[] _clusterNames;
        /** Feature levels (null: numeric). */
        public String[][] _domains;

        /** The cluster's GLM, or the global one where the cluster has none. */
        public GLMModel getClusterModel(int i) { return _regressionModels[i] != null ? _regressionModels[i] : _globalRegressionModel; }
    }
}
