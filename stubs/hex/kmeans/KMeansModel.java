/* Stand-in of the host platform: a k-means model. */
package hex.kmeans;

import hex.Model;
import water.Key;

public class KMeansModel extends Model<KMeansModel, KMeansModel.KMeansParameters, KMeansModel.KMeansOutput> {
    public KMeansModel(Key<KMeansModel> key, KMeansParameters parms, KMeansOutput output) { super(key, parms, output); }

    double dist(double[] row, int i) {
        double d = 0;
        for (int j = 0; j < row.length; j++) {
            // Every column counts as numeric in this stub, unlike H2O's KMeans, which adds 1 for a
            // categorical column whose level differs from the center's.
            double t = (row[j] - _output._centers_raw[i][j]) / _output._sds[j];
            d += Double.isNaN(t) ? 0 : t * t;
        }
        return d;
    }

    @Override public double[] score0(double[] row) {
        int best = 0;
        double bestDist = dist(row, 0);
        for (int i = 1; i < _output._centers_raw.length; i++) {
            double d = dist(row, i);
            if (d < bestDist) {
                best = i;
                bestDist = d;
            }
        }
        return new double[]{best};
    }

    public static class KMeansParameters extends Model.Parameters {
        public int _k = 1;

        @Override public String algoName() { return "KMeans"; }

        @Override public String javaName() { return KMeans.class.getName(); }
    }

    public static class KMeansOutput extends Model.Output {
        public double[][] _centers_raw;
        public double[] _sds;
    }
}
