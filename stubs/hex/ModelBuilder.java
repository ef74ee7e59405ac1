/* Stand-in of the host platform: trains a model from its parameters and stores it in the DKV. */
package hex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import hex.tree.drf.DRFModel;
import water.DKV;
import water.Job;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

public abstract class ModelBuilder<M extends Model<M, P, O>, P extends Model.Parameters, O extends Model.Output> {
    /** The host's builders that are asked for by algorithm name. */
    private static final Map<String, Supplier<Model.Parameters>> ALGOS = Map.of("drf", DRFModel.DRFParameters::new);

    public P _parms;
    protected Job<M> _job;

    protected ModelBuilder(P parms) {
        _parms = parms;
        _job = new Job<>(Key.make(), getClass().getName(), parms.algoName());
    }

    public static String javaName(String algo) { return ALGOS.get(algo).get().javaName(); }

    /** A builder for the algorithm with default parameters, training under the job's result key. */
    @SuppressWarnings("unchecked")
    public static <B extends ModelBuilder> B make(String algo, Job job, Key key) {
        B b = make(ALGOS.get(algo).get());
        b._job = job;
        return b;
    }

    /** The builder that the parameters name. */
    @SuppressWarnings("unchecked")
    public static <B extends ModelBuilder> B make(Model.Parameters parms) {
        try {
            return (B) Class.forName(parms.javaName()).getConstructor(parms.getClass()).newInstance(parms);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No builder for " + parms.algoName(), e);
        }
    }

    /** Trains the model under this builder's result key. */
    protected abstract M build(Key<M> key);

    /** Trains, times and stores the model; the returned job's get() gives it. */
    public Job<M> trainModel() {
        long start = System.currentTimeMillis();
        M m = build(_job._result);
        m._output._run_time = System.currentTimeMillis() - start;
        DKV.put(m);
        return _job;
    }

    public Frame train() { return _parms._train.get(); }

    /** The training columns: all but the response, the weights, the ignored and, when asked, the constant ones. */
    public String[] features(Frame fr) {
        List<String> ignored = _parms._ignored_columns == null ? List.of() : Arrays.asList(_parms._ignored_columns);
        List<String> names = new ArrayList<>();
        for (String name : fr.names()) {
            if (name.equals(_parms._response_column) || name.equals(_parms._weights_column) || ignored.contains(name)) continue;
            if (_parms._ignore_const_cols && isConst(fr.vec(name))) continue;
            names.add(name);
        }
        return names.toArray(new String[0]);
    }

    private static boolean isConst(Vec v) {
        for (long r = 1; r < v.length(); r++) if (Double.compare(v.at(r), v.at(0)) != 0) return false;
        return true;
    }
}
