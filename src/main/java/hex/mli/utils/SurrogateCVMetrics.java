package hex.mli.utils;

import hex.glm.GLMModel;
import hex.klime.KLimeModel;

import java.util.HashMap;

/**
 * The coefficients of a K-LIME cluster's cross-validation fold models, one fold at a time, each in the same
 * name order: the cluster model's largest coefficients.
 */
public class SurrogateCVMetrics {
    private final KLimeModel _model;
    public final double[] _coeff_cv;
    public final String[] _parms_cv;

    public SurrogateCVMetrics(KLimeModel model, int nCoeff, int maxCoeff) {
        _model = model;
        _coeff_cv = new double[Math.min(nCoeff, maxCoeff)];
        _parms_cv = new String[_coeff_cv.length];
    }

    /** Fills _parms_cv and _coeff_cv from the fold's model of the cluster. */
    public void getLocalCVMetrics(int cluster, int fold) {
        GLMModel glm = _model._output.getClusterModel(cluster);
        InterpretUtils.filterCoeff(new double[_coeff_cv.length], _parms_cv, glm.coefficients(), _coeff_cv.length);
        HashMap<String, Double> foldCoeffs = glm._output._cross_validation_models[fold].coefficients();
        for (int i = 0; i < _parms_cv.length; i++) _coeff_cv[i] = foldCoeffs.get(_parms_cv[i]);
    }
}
