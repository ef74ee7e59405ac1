/* Stand-in of the host platform: a trained model in the DKV, scored row by row. */
package hex;

import water.Job;
import water.Key;
import water.DKV;
import water.Iced;
import water.Lockable;
import water.fvec.Frame;
import water.fvec.Vec;
import water.util.TwoDimTable;

public abstract class Model<M extends Model<M, P, O>, P extends Model.Parameters, O extends Model.Output> extends Lockable<M> {
    public P _parms;
    public O _output;

    protected Model(Key<M> key, P parms, O output) {
        super(key);
        _parms = parms;
        _output = output;
    }

    /** Predictions for one row of feature values in _output._names order: {predict} or {predict, p0, p1, ...}. */
    public double[] score0(double[] row) { throw new UnsupportedOperationException(_parms.algoName() + " scores whole frames only"); }

    /** The frame's columns of this model's features, in _output._names order. */
    public Vec[] features(Frame fr) {
        Vec[] vecs = new Vec[_output._names.length];
        for (int i = 0; i < vecs.length; i++) vecs[i] = fr.vec(_output._names[i]);
        return vecs;
    }

    public static double[] row(Vec[] vecs, long r) {
        double[] x = new double[vecs.length];
        for (int i = 0; i < x.length; i++) x[i] = vecs[i].at(r);
        return x;
    }

    /** Scores every row into a frame stored under destKey (a new key when null): predict, then p0, p1, ... for classes. */
    public Frame score(Frame fr, String destKey, Job j, boolean computeMetrics) {
        Vec[] in = features(fr);
        int n = (int) fr.numRows();
        int k = _output.nclasses() == 1 ? 1 : _output.nclasses() + 1;
        double[][] out = new double[k][n];
        for (int r = 0; r < n; r++) {
            double[] p = score0(row(in, r));
            for (int c = 0; c < k; c++) out[c][r] = p[c];
        }
        Frame res = new Frame(destKey == null ? Key.make() : Key.make(destKey), new String[0], new Vec[0]);
        res.add("predict", new Vec(out[0], _output._domain));
        for (int c = 1; c < k; c++) res.add("p" + (c - 1), new Vec(out[c], null));
        return DKV.put(res);
    }

    public ModelMojoWriter getMojo() { throw new UnsupportedOperationException(_parms.algoName() + " has no MOJO"); }

    public abstract static class Parameters extends Iced<Parameters> {
        public Key<Frame> _train;
        public Key<Frame> _valid;
        public String _response_column;
        public String _weights_column;
        public String[] _ignored_columns;
        public boolean _ignore_const_cols = true;
        public boolean _keep_cross_validation_models;
        public int _nfolds;
        public long _seed = -1;
        public CategoricalEncodingScheme _categorical_encoding = CategoricalEncodingScheme.AUTO;

        public enum CategoricalEncodingScheme { AUTO, EnumLimited }

        public abstract String algoName();

        /** Class name of the builder that trains these parameters. */
        public abstract String javaName();
    }

    public static class Output extends Iced<Output> {
        /** Feature names, in the order score0 takes them. */
        public String[] _names;
        /** Response levels; null for regression and unsupervised models. */
        public String[] _domain;
        public boolean _supervised;
        public double[] _priorClassDist;
        public long _run_time;
        public ModelMetricsRegression _training_metrics;
        public ModelMetricsRegression _cross_validation_metrics;
        public TwoDimTable _model_summary;
        public TwoDimTable _scoring_history;
        public TwoDimTable _cross_validation_metrics_summary;

        public boolean isSupervised() { return _supervised; }

        public int nclasses() { return _domain == null ? 1 : _domain.length; }

        public int nfeatures() { return _names.length; }
    }

    public interface LeafNodeAssignment {
        enum LeafNodeAssignmentType { Path }
    }
}
