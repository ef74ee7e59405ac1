/* Stand-in of the host platform: regression metrics of predictions against actual values. */
package hex;

import water.Iced;

public class ModelMetricsRegression extends Iced<ModelMetricsRegression> {
    /** Rows with a weight above zero and an actual value. */
    public final long _nobs;
    public final double _MSE;
    public final double _r2;

    /** Weighted by weights, or each row 1 when null. */
    public ModelMetricsRegression(double[] preds, double[] actuals, double[] weights) {
        long n = 0;
        double w = 0, sy = 0, se = 0, st = 0;
        for (int i = 0; i < preds.length; i++) {
            double wi = weights == null ? 1 : weights[i];
            if (wi == 0 || Double.isNaN(actuals[i])) continue;
            n++;
            w += wi;
            sy += wi * actuals[i];
            se += wi * (actuals[i] - preds[i]) * (actuals[i] - preds[i]);
        }
        double mean = sy / w;
        for (int i = 0; i < preds.length; i++) {
            double wi = weights == null ? 1 : weights[i];
            if (wi != 0 && !Double.isNaN(actuals[i])) st += wi * (actuals[i] - mean) * (actuals[i] - mean);
        }
        _nobs = n;
        _MSE = se / w;
        _r2 = 1 - se / st;
    }

    public double rmse() { return Math.sqrt(_MSE); }

    public double r2() { return _r2; }
}
