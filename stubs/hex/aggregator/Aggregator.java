/* Stand-in of the host platform: the Aggregator builder (leader clustering). */
package hex.aggregator;

import java.util.ArrayList;
import java.util.List;

import hex.ModelBuilder;
import water.DKV;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

import org.apache.commons.lang.ArrayUtils;

public class Aggregator extends ModelBuilder<AggregatorModel, AggregatorModel.AggregatorParameters, AggregatorModel.AggregatorOutput> {
    public Aggregator(AggregatorModel.AggregatorParameters parms) { super(parms); }

    @Override protected AggregatorModel build(Key<AggregatorModel> key) {
        Frame fr = train(), out = new Frame(Key.make(), new String[0], new Vec[0]);
        List<double[]> z = new ArrayList<>();
        int n = (int) fr.numRows(), t = _parms._target_num_exemplars;
        for (String name : fr.names()) {
            Vec v = fr.vec(name);
            double[] c = new double[n];
            double mu = v.toNumericVec().mean(), ss = 0, k = 0;
            for (int r = 0; r < n; r++) if (!Double.isNaN(c[r] = v.at(r) - mu)) { ss += c[r] * c[r]; k++; }
            for (int r = 0; r < n; r++) if (Double.isNaN(c[r] /= Math.sqrt(ss / k))) c[r] = 0;
            if (!ArrayUtils.contains(_parms._ignored_columns, name)) z.add(c);
        }
        List<int[]> ex = new ArrayList<>();
        double r2 = n <= t ? 0 : 1e-4;
        do {
            ex.clear();
            for (int r = 0; r < n && ex.size() <= t; r++) {
                int e = 0;
                while (e < ex.size() && dist(z, r, ex.get(e)[0]) >= r2) e++;
                if (e == ex.size()) ex.add(new int[]{r, 0});
                ex.get(e)[1]++;
            }
            r2 *= 2.25;
        } while (ex.size() > t);
        for (String s : fr.names()) out.add(s, new Vec(ex.stream().mapToDouble(q -> fr.vec(s).at(q[0])).toArray(), fr.vec(s).domain()));
        out.add("counts", new Vec(ex.stream().mapToDouble(q -> q[1]).toArray(), null));
        AggregatorModel.AggregatorOutput o = new AggregatorModel.AggregatorOutput();
        o._output_frame = DKV.put(out)._key;
        return new AggregatorModel(key, _parms, o);
    }

    private static double dist(List<double[]> z, int a, int b) { return z.stream().mapToDouble(c -> (c[a] - c[b]) * (c[a] - c[b])).sum(); }
}
