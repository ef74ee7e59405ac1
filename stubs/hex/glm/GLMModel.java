/* Stand-in of the host platform: a gaussian GLM. */
package hex.glm;

import java.util.HashMap;
import java.util.stream.DoubleStream;

import hex.Model;
import water.Key;

public class GLMModel extends Model<GLMModel, GLMModel.GLMParameters, GLMModel.GLMOutput> {
    public long _nobs;
    double[] _beta;

    public GLMModel(Key<GLMModel> key, GLMParameters parms, GLMOutput output) { super(key, parms, output); }

    public HashMap<String, Double> coefficients() {
        HashMap<String, Double> c = new HashMap<>();
        c.put("Intercept", _beta[0]);
        for (int j = 0, k = 1; j < _output._names.length; j++) {
            String[] d = _output._domains[j];
            if (d == null) c.put(_output._names[j], _beta[k++]);
            for (int l = 1; d != null && l < d.length; l++) c.put(_output._names[j] + "." + d[l], _beta[k++]);
        }
        return c;
    }

    double[] expand(double[] row) {
        DoubleStream.Builder x = DoubleStream.builder().add(1);
        for (int j = 0; j < row.length; j++) {
            String[] d = _output._domains[j];
            if (d == null) x.add(Double.isNaN(row[j]) ? _output._means[j] : row[j]);
            for (int l = 1; d != null && l < d.length; l++) x.add(row[j] == l ? 1 : 0);
        }
        return x.build().toArray();
    }

    @Override public double[] score0(double[] row) {
        double[] x = expand(row);
        double p = 0;
        for (int i = 0; i < x.length; i++) p += _beta[i] * x[i];
        return new double[]{p};
    }

    public static class GLMParameters extends Model.Parameters {
        public double[] _lambda;
        public double _alpha;

        @Override public String algoName() { return "GLM"; }

        /**
         * This names the builder class, which ModelBuilder.make instantiates, while the platform's
         * GLMParameters names GLMModel here.
         */
        @Override public String javaName() { return GLM.class.getName(); }
    }

    public static class GLMOutput extends Model.Output {
        public GLMModel[] _cross_validation_models;
        String[][] _domains;
        double[] _means;
    }
}
