/* Stand-in of the host platform: the GLM builder (elastic net by coordinate descent). */
package hex.glm;

import java.util.Arrays;

import hex.ModelBuilder;
import hex.ModelMetricsRegression;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

public class GLM extends ModelBuilder<GLMModel, GLMModel.GLMParameters, GLMModel.GLMOutput> {
    public GLM(GLMModel.GLMParameters parms) { super(parms); }

    @Override protected GLMModel build(Key<GLMModel> key) {
        Frame fr = train();
        GLMModel.GLMOutput o = new GLMModel.GLMOutput();
        o._names = features(fr);
        o._supervised = true;
        GLMModel m = new GLMModel(key, _parms, o);
        Vec[] vs = m.features(fr);
        o._domains = Arrays.stream(vs).map(Vec::domain).toArray(String[][]::new);
        o._means = Arrays.stream(vs).mapToDouble(Vec::mean).map(v -> Double.isNaN(v) ? 0 : v).toArray();
        GLMModel.GLMOutput fo = (GLMModel.GLMOutput) o.clone();
        int n = (int) fr.numRows(), nf = _parms._nfolds;
        Vec yv = fr.vec(_parms._response_column), wv = fr.vec(_parms._weights_column);
        double[][] x = new double[n][];
        double[] y = new double[n], w = new double[n], pr = new double[n];
        for (int r = 0; r < n; r++) {
            x[r] = GLMModel.row(vs, r);
            y[r] = yv.at(r);
            w[r] = wv == null ? 1 : wv.at(r);
            if (!(w[r] > 0) || Double.isNaN(y[r])) w[r] = y[r] = 0;
        }
        fit(m, x, y, w);
        for (int r = 0; r < n; r++) pr[r] = m.score0(x[r])[0];
        o._training_metrics = new ModelMetricsRegression(pr, y, w);
        if (nf > 0) {
            GLMModel[] fm = new GLMModel[nf];
            for (int f = 0; f < nf; f++) {
                double[] fw = w.clone();
                // Fold f holds out every nf-th row, starting at row f, while the platform's
                // default fold assignment is random.
                for (int r = f; r < n; r += nf) fw[r] = 0;
                fit(fm[f] = new GLMModel(null, _parms, fo), x, y, fw);
                for (int r = f; r < n; r += nf) pr[r] = fm[f].score0(x[r])[0];
            }
            o._cross_validation_metrics = new ModelMetricsRegression(pr, y, w);
            if (_parms._keep_cross_validation_models) o._cross_validation_models = fm;
        }
        return m;
    }

    private void fit(GLMModel m, double[][] x, double[] y, double[] w) {
        int n = y.length, p = m.expand(x[0]).length;
        double[] mu = new double[p], sd = new double[p], b = new double[p];
        double[][] z = new double[n][];
        // A null _lambda fits with no penalty in this stub, and _alpha defaults to 0, while the
        // platform then picks a default lambda of its own and an alpha of 0.5.
        double sw = 0, lam = _parms._lambda == null ? 0 : _parms._lambda[_parms._lambda.length - 1], a = _parms._alpha;
        for (int r = 0; r < n; r++) {
            (z[r] = m.expand(x[r]))[0] = y[r]; // y, then the residual
            m._nobs += w[r] > 0 ? 1 : 0;
            sw += w[r];
        }
        for (int j = 0; j < p; j++) {
            for (int r = 0; r < n; r++) mu[j] += w[r] * z[r][j] / sw;
            for (int r = 0; r < n; r++) sd[j] += w[r] * (z[r][j] - mu[j]) * (z[r][j] - mu[j]) / sw;
            sd[j] = sd[j] > 1e-20 ? Math.sqrt(sd[j]) : 1 / 0.0;
            for (int r = 0; r < n; r++) z[r][j] = (z[r][j] - mu[j]) / (j > 0 ? sd[j] : 1);
        }
        for (int it = 0, ch = 1; it < 10000 && ch > 0; it++) {
            ch = 0;
            for (int j = 1; j < p; j++) {
                double g = b[j], d;
                for (int r = 0; r < n; r++) g += w[r] * z[r][j] * z[r][0] / sw;
                b[j] += d = Math.signum(g) * Math.max(0, Math.abs(g) - lam * a) / (1 + lam * (1 - a)) - b[j];
                ch += Math.abs(d) > 1e-12 ? 1 : 0;
                for (int r = 0; r < n; r++) z[r][0] -= d * z[r][j];
            }
        }
        b[0] = mu[0];
        for (int j = 1; j < p; j++) b[0] -= (b[j] /= sd[j]) * mu[j];
        m._beta = b;
    }
}
