/* Stand-in of the host platform: the k-means builder. */
package hex.kmeans;

import java.util.Random;

import hex.ModelBuilder;
import water.Key;
import water.fvec.Vec;

public class KMeans extends ModelBuilder<KMeansModel, KMeansModel.KMeansParameters, KMeansModel.KMeansOutput> {
    public KMeans(KMeansModel.KMeansParameters parms) { super(parms); }

    @Override protected KMeansModel build(Key<KMeansModel> key) {
        KMeansModel.KMeansOutput o = new KMeansModel.KMeansOutput();
        o._names = features(train());
        KMeansModel m = new KMeansModel(key, _parms, o);
        Vec[] vs = m.features(train());
        int n = (int) train().numRows(), p = vs.length, k = _parms._k;
        double[][] x = new double[n][], c = o._centers_raw = new double[k][];
        double[] d = new double[n], sd = o._sds = new double[p];
        for (int r = 0; r < n; r++) x[r] = KMeansModel.row(vs, r);
        for (int j = 0; j < p; j++) {
            double s = 0, s2 = 0, cnt = 0;
            for (double[] row : x) if (!Double.isNaN(row[j])) { s += row[j]; s2 += row[j] * row[j]; cnt++; }
            sd[j] = Math.max(1e-10, Math.sqrt(s2 / cnt - s * s / cnt / cnt));
        }
        Random rnd = new Random(_parms._seed);
        for (int i = 0; i < k; i++) {
            double sum = 0;
            for (int r = 0; r < n; r++) sum += d[r] = i == 0 ? 1 : Math.min(i > 1 ? d[r] : 1 / 0.0, m.dist(x[r], i - 1));
            double u = rnd.nextDouble() * sum;
            int r = 0;
            while (r < n - 1 && (u -= d[r]) >= 0) r++;
            c[i] = x[r].clone();
        }
        // Stops after at most 50 passes, a fixed count here; H2O's k-means takes its limit from
        // the max_iterations parameter.
        for (int it = 0, ch = 1; it < 50 && ch > 0; it++) {
            double[][] s = new double[k][p], cnt = new double[k][p];
            ch = 0;
            for (double[] row : x) {
                int b = (int) m.score0(row)[0];
                for (int j = 0; j < p; j++) if (!Double.isNaN(row[j])) { s[b][j] += row[j]; cnt[b][j]++; }
            }
            for (int i = 0; i < k; i++) for (int j = 0; j < p; j++) if (cnt[i][j] > 0 && c[i][j] != (c[i][j] = s[i][j] / cnt[i][j])) ch++;
        }
        return m;
    }
}
