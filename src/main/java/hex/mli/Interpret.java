/*
 * Builds an interpretation of a trained model against a frame: partial dependence, optional LOCO,
 * a one-tree DRF surrogate fitted to the model's own predictions, a K-LIME grid of local GLM
 * surrogates, an Aggregator summary, and then CSV, JSON and MOJO files in a temp directory.
 * Callers fill the public fields and call execImpl, which validates them, locks this object in the
 * DKV and starts InterpretDriver asynchronously. The driver runs the stages in a fixed order and
 * passes data through fields and the shared frame: a "model_pred" column added to the training
 * frame becomes the response of the surrogate and K-LIME, the surrogate's leaf paths can become
 * the K-LIME cluster column, and the K-LIME scored frame feeds the Aggregator. Whether the driver
 * succeeds or fails, it deletes temporary keys and models and releases the lock. Multinomial,
 * unsupervised and more-than-two-class models skip everything except LOCO and the
 * variable-importance export.
 */
package hex.mli;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hex.Model;
import hex.ModelBuilder;
import hex.ModelMetricsRegression;
import hex.PartialDependence;
import hex.aggregator.Aggregator;
import hex.aggregator.AggregatorModel;
import hex.genmodel.algos.drf.DrfMojoModel;
import hex.genmodel.algos.tree.SharedTreeGraph;
import hex.glm.GLMModel;
import hex.grid.Grid;
import hex.grid.GridSearch;
import hex.klime.KLimeModel;
import hex.klime.KLimeMojoWriter;
import hex.mli.loco.LeaveOneCovarOut;
import hex.mli.utils.InterpretUtils;
import hex.mli.utils.SurrogateCVMetrics;
import hex.tree.SharedTreeModel;
import hex.tree.drf.DRF;
import hex.tree.drf.DRFModel;
import hex.tree.drf.DrfMojoWriter;
import hex.tree.xgboost.XGBoostOutput;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsr166y.CountedCompleter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.MDC;

import water.DKV;
import water.Futures;
import water.H2O;
import water.Job;
import water.Key;
import water.Lockable;
import water.api.InterpretKeyV3;
import water.api.schemas3.PartialDependenceV3;
import water.fvec.Frame;
import water.fvec.Vec;
import water.rapids.Rapids;
import water.util.FileUtils;
import water.util.IcedHashMapGeneric;
import water.util.Log;
import water.util.TwoDimTable;

/**
 * Lockable so the result can be stored under the destination key and write-locked while the driver
 * runs; the driver's final update(_job) stores this object with its result keys filled in.
 */
public class Interpret extends Lockable<Interpret> {
    /**
     * Required: checkSanityAndFillParams throws IllegalArgumentException if the key resolves to
     * nothing.
     */
    public Key<Model> _model_id; // must have
    /**
     * May be null on entry, in which case the model's training frame is substituted. The driver
     * mutates this frame by adding model_pred, possibly a tree-path column, and by removing the
     * weight column.
     */
    public Key<Frame> _frame_id; // must have
    /**
     * Column copied from the scoring frame into the K-LIME frame as "pred_actual", and exported
     * as-is in klimeData.json.
     */
    public String _response_variable;
    /**
     * Chooses which scored column becomes model_pred: index 2 (the second class probability) when
     * true, index 0 (the prediction) otherwise.
     */
    public boolean _isClassification;
    /**
     * When true, PDP, the surrogate tree, K-LIME and Aggregator are all skipped.
     */
    public boolean _isMultinomial;
    /**
     * Passed straight to LeaveOneCovarOut; LOCO is never run for GLM models, so the flag has no
     * effect there.
     */
    public boolean _leafRemovalMethod = true; // doesn't apply to GLM
    
    /**
     * Gates every file written under _h2oai_tmp_dir and also the per-fold coefficient mean/sd
     * computation.
     */
    public boolean exportData = true;
    /**
     * Used as nfolds for both the DRF surrogate and the K-LIME GLMs; a value above zero turns on
     * extraction of cross-validation metrics, otherwise validation metrics stay NaN.
     */
    public int _klimeNfolds;
    /**
     * When false, LOCO is skipped but the job still advances one work unit so progress reaches its
     * total.
     */
    public boolean _runLOCO;
    /**
     * Compared with "LIME-SUP" and "k-LIME"; any other value gets neither the tree-path cluster
     * column nor the search over k.
     */
    public String _lime_method;
    /**
     * Upper bound on how many top surrogate features K-LIME clusters on when no cluster column is
     * given.
     */
    public int _max_features_cluster;
    
    /*
        LIME-SUP: surrogate tree leaf paths are used as the K-LIME cluster column
        k-LIME: clustering of original data
    */
    private int cores = Runtime.getRuntime().availableProcessors();
    /**
     * Target number of exemplar rows the Aggregator reduces the K-LIME frame to.
     */
    private static final int MAX_POINTS = 1000;
    /**
     * Cap on the coefficients reported per GLM surrogate, intercept excluded.
     */
    private static final int MAX_COEFF = 100;
    /**
     * Cap on the PDP columns of this run; execImpl lowers it to the model's feature count.
     */
    private int MAX_PDP_VARS = 10;
    
    /**
     * Created in the constructor under the same key as this object; its work total is set in
     * execImpl and every stage advances it.
     */
    private final transient Job _job;
    /**
     * Key string of the running K-LIME grid search job.
     */
    private String _currentJob;
    /**
     * Optional larger frame. When set, LOCO, leaf-path scoring, K-LIME scoring and the prediction
     * export use it, while the surrogates are still trained on _frame_id.
     */
    private Key<Frame> _fullframe_id;
    /**
     * Key of the Aggregator output frame, stored again under a fresh key; null when K-LIME is
     * skipped.
     */
    private Key<Frame> _interpret_id;

    /**
     * Key name given to the K-LIME scored frame; the Rapids index expression refers to it by this
     * key.
     */
    private Key<Frame> _klime_frame_id;
    /**
     * Key of the partial dependence result, read again when pdp.json is written.
     */
    private Key<PartialDependence> _pdp_id;
    /**
     * Best-R2 model from the K-LIME grid; it supplies the metrics, the scored frame and the MOJO.
     */
    private KLimeModel kLimeModel;
    /**
     * Aggregator model, removed in cleanUp together with its output.
     */
    private AggregatorModel agg;
    /**
     * Aggregator output frame, exported as aggregatedFrame.csv.
     */
    private Frame _interpret_frame;
    /**
     * K-LIME scored frame, later extended with model_pred, h2oframe_idx and pred_actual.
     */
    private Frame _klimeFrame;
    /**
     * Full scoring output of the interpreted model; only the column chosen by _isClassification is
     * attached to the frame.
     */
    private Frame _modelPreds;

    /**
     * Per-cluster arrays, each sized to the number of K-LIME regression models and filled by index
     * in the same loop.
     */
    private double[] _cluster_intercepts_train;
    private double[] _cluster_r2s_train;
    private double[] _cluster_r2s_validation;
    private double[] _cluster_rmse_train;
    private double[] _cluster_rmse_validation;
    private double[] _cluster_obs;
    /**
     * Cluster GLM run times, exported with the other per-cluster values.
     */
    private long[] _cluster_runtimes;

    /**
     * Global surrogate statistics; the validation ones stay NaN unless _klimeNfolds is above zero.
     */
    private double _global_intercept_train;
    private double _global_r2_train;
    private double _global_r2_validation = Double.NaN;
    private double _global_rmse_train;
    private double _global_rmse_validation = Double.NaN;

    /**
     * Per-cluster coefficient names and values, at most MAX_COEFF each, filled together by
     * filterCoeff.
     */
    private String[][] _cluster_parms_train;
    /**
     * Global surrogate coefficients, intercept excluded, filled by filterCoeff.
     */
    private double[] _global_coeff_train;
    private String[] _global_parms_train;
    private double[][] _cluster_coeff_train;

    /**
     * Key of the LOCO result frame; stays null when LOCO is off or the model is a GLM.
     */
    private Key<Frame> _loco_id;
    /**
     * LOCO result frame; its column means are exported as the global surrogate values.
     */
    private Frame _locoFrame;
    /**
     * JSON form of the surrogate tree, with EnumLimited suffixes stripped; stays null if rendering
     * throws.
     */
    private String _json_tree;
    /**
     * Whole K-LIME grid, kept so cleanUp can remove every grid model, not just the best one.
     */
    private Grid<KLimeModel.KLimeParameters> grid;
    /**
     * Leaf-path assignment over the full frame (or fr), exported as dtPathsFrame.csv.
     */
    private Key<Frame> _dt_leaf_id;
    /**
     * Leaf-path assignment over fr only, created in LIME-SUP mode to become the cluster column.
     */
    private Key<Frame> _dt_sampled_frame_id;
    private boolean _frame_from_model; // _frame_id is the model's training frame, which cleanUp keeps
    /**
     * Only feeds the progress estimate, as 2*numClusters+1 units; it does not set the number of
     * clusters.
     */
    private int numClusters = 8;
    /**
     * Key of the DRF surrogate, the same key its training job was made with.
     */
    private Key<Model> _dt_model_id;
    /**
     * Set by checkSanityAndFillParams; every stage except LOCO and the variable-importance export
     * checks it.
     */
    private boolean skipKlimePdpDt;
    /**
     * Export directory; files are written to this path plus "/".
     */
    private String _h2oai_tmp_dir; 
    private DRFModel dtSurrogateModel;
    /**
     * Exported as-is in klimeData.json and not used in any computation here.
     */
    private boolean _loggedResponse;
    /**
     * Null means K-LIME picks clusters by k-means; LIME-SUP sets it to "lime-sup-tree-path" so
     * each surrogate leaf is one cluster.
     */
    private String _clusterCol;
    /**
     * Optional column of fr that is moved into a separate weights frame for the K-LIME GLMs.
     */
    private String _weightCol;
    /**
     * Regularization settings passed unchanged to every K-LIME GLM.
     */
    private double[] klime_lambda;
    private double klime_alpha;
    /**
     * Depth of the single surrogate tree.
     */
    private int _dt_tree_depth = 3;
    /**
     * When true, K-LIME clusters on all columns instead of the top surrogate features.
     */
    private boolean _use_all_columns_klime_kmeans;
    
    // parameters for experiment logging
    public String _mli_experiment_id;
    
    /**
     * cleanUp deletes every key stored here, so any temporary frame created during the run should
     * be registered in this map.
     */
    IcedHashMapGeneric<String, Key<Frame>> frameKeys = new IcedHashMapGeneric<>(); //For temporary Frames created while MLI Job runs

    /**
     * Must run before the work estimate and the driver, because both read skipKlimePdpDt and
     * _frame_id, which are set here.
     */
    private void checkSanityAndFillParams() {
        Model m = _model_id.get();
        if(null == m)
            throw new IllegalArgumentException("Model not found.");

        // The skip covers explicit multinomial runs, unsupervised models, and models reporting
        // more than two classes.
        if (_isMultinomial || !m._output.isSupervised() || m._output.nclasses() > 2) {
            skipKlimePdpDt = true;
            Log.info("Model interpretation KLime/PDP/DT Surrogate plots are only implemented for regression and binomial classification models");
        }

        // Falling back to the model's own training frame also sets _frame_from_model, so cleanUp
        // leaves that frame in place.
        if (this._frame_id == null ) {
            Log.info("Running Interpret Driver process");
            this._frame_id = m._parms._train;
            _frame_from_model = true;
        }
    }

    /**
     * Builds the tracking job under the same key as this object, so the job and its result share
     * one key.
     */
    public Interpret(Key<Interpret> dest) {
        super(dest);
        _job = new Job<>(dest, Interpret.class.getName(), "Interpret");
    }

    /**
     * Validates and locks, then sizes the job. With no skip, MAX_PDP_VARS 10, 4 chunks and
     * numClusters 8, totalWork = 5 + 10 + 4 + 17 + 1 = 37; with the skip and 12 features it is 13.
     * Returns right after the driver is scheduled.
     */
    public Job<Interpret> execImpl() {
        checkSanityAndFillParams();
        // Locks this object for the job before the driver starts; both completion handlers later
        // call unlock with the same job.
        delete_and_lock(_job);
        // Lowers the PDP cap so a model with, say, 6 features gets at most 6 PDP columns instead
        // of 10.
        if (!skipKlimePdpDt && _model_id.get()._output.nfeatures() < MAX_PDP_VARS) {
            MAX_PDP_VARS = _model_id.get()._output.nfeatures();
        }
        
        // Counts chunks on the frame that will actually be scored, the full frame when one is
        // given.
        long nChunks = _fullframe_id == null ? _frame_id.get().anyVec().nChunks() : _fullframe_id.get().anyVec().nChunks();
        long totalWork = 5 + MAX_PDP_VARS + nChunks + (2*numClusters+1) + 1;
        if (skipKlimePdpDt) {
            totalWork = (_model_id.get()._output.nfeatures() + 1); //for local shapley explanations
        }
        // Hands the driver to the job framework; compute2 runs asynchronously, and its completion
        // callbacks clean up and unlock.
        _job.start(new InterpretDriver(), totalWork);
        return _job;
    }
    
    /**
     * Runs every interpretation stage in sequence inside the job. Fields of the outer object carry
     * results between stages and on to cleanUp.
     */
    private class InterpretDriver extends H2O.H2OCountedCompleter<InterpretDriver> {
        
        /**
         * Stages run strictly in order: PDP, LOCO, model_pred, surrogate tree, K-LIME, Aggregator,
         * export. Each later stage reads columns or keys that an earlier one produced.
         */
        @Override public void compute2() {
            
            // Tags every log line of this thread with the experiment id until it is removed at the
            // end or on failure.
            if (_mli_experiment_id != null) {
              MDC.put("mli-experiment-id", _mli_experiment_id);
              Log.info("Starting MLI experiment: " + _mli_experiment_id);
            }
            
            assert _job != null;
            // fr is the live DKV frame, not a copy, so the columns added below become visible to
            // every later stage that reads _frame_id.
            Frame fr = _frame_id.get();
            Frame fullfr;
            if (_fullframe_id != null) {
                fullfr = _fullframe_id.get();
            } else {
                fullfr = null;
            }
            Model m = _model_id.get();
            // Logs the interpreted model's parameters, summary and scoring history;
            // cross-validation metrics are logged only when folds were requested.
            Log.info("Parameters used for random forest surrogate model:");
            Log.info(m._parms.toJsonString());
            Log.info("Model summary for random forest surrogate model:");
            Log.info(m._output._model_summary);
            Log.info("Scoring history for random forest surrogate model:");
            Log.info(m._output._scoring_history);
            if (_klimeNfolds > 0) {
              Log.info("Cross validation metrics for random forest surrogate model:");
              Log.info(m._output._cross_validation_metrics_summary);
            }
            
            if(!skipKlimePdpDt) {
                _job.update(0, "Running Partial Dependence");
                Log.info("Running Partial Dependence");
                List<String> cols = new ArrayList<>();

                // Candidate PDP columns come in the row order of the model's variable-importance
                // table, so the first qualifying rows win.
                String[] varImpCols = variableImportances(m).getRowHeaders();

                // Strip EnumLimited suffixes to get back the original column names
                if (m._parms._categorical_encoding.equals(Model.Parameters.CategoricalEncodingScheme.EnumLimited)){
                    for (int i = 0; i < varImpCols.length; i++) {
                        // Turns an encoded name such as "color.top_10_levels" back into "color" so
                        // it can be looked up in fr.
                        varImpCols[i] = varImpCols[i].replaceAll("\\.top_\\d+_levels", "");
                    }
                }

                // Only allow numeric, or categorical cols with cardinality < 20
                for (int i = 0; i < varImpCols.length; i++){
                    // Keeps numeric columns and categoricals with fewer than 20 levels; a 25-level
                    // categorical is dropped before the cap is applied.
                    if (fr.vec(varImpCols[i]).isNumeric() || ((fr.vec(varImpCols[i]).isCategorical()) && (fr.vec(varImpCols[i]).domain().length < 20))) {
                        cols.add(varImpCols[i]);
                    }
                }

                _pdp_id = Key.make();
                PartialDependence pdp = new PartialDependence(_pdp_id, _job);
                // Takes the first maxVars survivors, for example 10 of 14 qualifying columns, or
                // all 3 if only 3 qualify.
                int maxVars = Math.min(MAX_PDP_VARS, cols.size());
                pdp._cols = cols.subList(0, maxVars).toArray(new String[maxVars]);
                pdp._nbins = 20;
                pdp._model_id = m._key;
                pdp._frame_id = _frame_id;
                // Runs inside the current job instead of starting a separate one, then the stage
                // advances one work unit.
                pdp.execNested();
                _job.update(1, "Finished Partial Dependence");
                Log.info("Finished Partial Dependence");
            }

            if (_runLOCO) {
                _job.update(0, "Running LOCO");
                Log.info("Running LOCO");
                if (!"GLM".equals(m._parms.algoName())) {
                    // LOCO runs on the full frame when given, and uses _leafRemovalMethod to
                    // choose how a covariate is removed.
                    _locoFrame = LeaveOneCovarOut.leaveOneCovarOut(m, _fullframe_id == null ? fr : fullfr, _job, null, null, _leafRemovalMethod);
                    _loco_id = _locoFrame._key;
                }
                _job.update(1, "Finished LOCO");
                Log.info("Finished LOCO");
            } else {
                // Advances the work unit even when skipped, so the progress total stays reachable.
                _job.update(1, "Skipping LOCO for Shapley Explanations");
                Log.info("Skipping LOCO for Shapley Explanations");
            }
            
            // Add the model predictions to the training frame
            int predictionIndex;
            if (!skipKlimePdpDt) {

                // For binomial scoring output the columns are predict, p0, p1, so index 2 takes
                // the positive-class probability; regression takes the prediction itself.
                predictionIndex = _isClassification? 2 : 0;
                // Scores only when fr has no model_pred yet, so a frame that already carries
                // predictions is not scored again.
                if(ArrayUtils.indexOf(fr.names(),"model_pred") < 0) {
                    _modelPreds = m.score(fr, null, _job, false);
                    // Attaches the chosen prediction vector to fr under the fixed name model_pred,
                    // which the surrogate, K-LIME and the exports all look up.
                    fr.add(new Frame(new String[]{"model_pred"}, new Vec[]{_modelPreds.vec(predictionIndex)}));
                }
            }

            // Surrogate Tree
            if (!skipKlimePdpDt) {
                _job.update(0, "Running DT Surrogate Model");
                Log.info("Running DT Surrogate Model");

                // The surrogate is a single DRF tree of depth _dt_tree_depth that uses every
                // column and every row, so it behaves as one deterministic decision tree fitted to
                // model_pred.
                final Key<Model> drfKey = Key.make();
                final Job drfJob = new Job<>(drfKey, ModelBuilder.javaName("drf"), "DRF Surrogate Model");
                DRF dtSurrogateBuilder = ModelBuilder.make("drf", drfJob, drfKey);
                dtSurrogateBuilder._parms._ntrees = 1;
                dtSurrogateBuilder._parms._max_depth = _dt_tree_depth;
                // Ignores the model's ignored columns plus its real response, so the tree sees
                // only the features. model_pred is removed from the list because it is the tree's
                // response.
                dtSurrogateBuilder._parms._ignored_columns = (String[])ArrayUtils.removeElement(ArrayUtils.addAll(m._parms._ignored_columns, new String[]{m._parms._response_column}), "model_pred");
                dtSurrogateBuilder._parms._seed = 12345L;
                dtSurrogateBuilder._parms._nfolds = _klimeNfolds;
                dtSurrogateBuilder._parms._mtries = -2; // All columns are used.
                dtSurrogateBuilder._parms._sample_rate = 1f; // Use 100% of the rows
                dtSurrogateBuilder._parms._min_rows = 20;
                dtSurrogateBuilder._parms._categorical_encoding = Model.Parameters.CategoricalEncodingScheme.EnumLimited;
                dtSurrogateBuilder._parms._response_column = "model_pred";
                dtSurrogateBuilder._parms._train = _frame_id;
                // Validation is set to the training frame, so the surrogate's validation metrics
                // are measured on the data it was trained on.
                dtSurrogateBuilder._parms._valid = _frame_id;
                dtSurrogateBuilder._parms._max_categorical_levels = 50;
                dtSurrogateBuilder._parms._keep_cross_validation_models = true;

                // Blocks until the surrogate finishes training.
                dtSurrogateModel = dtSurrogateBuilder.trainModel().get();
                _dt_model_id = drfKey;
                _dt_leaf_id = Key.make();
                // Writes each row's root-to-leaf path as a new frame under _dt_leaf_id, scored on
                // the full frame when one is given.
                dtSurrogateModel.scoreLeafNodeAssignment(_fullframe_id == null ?
                    fr : fullfr, Model.LeafNodeAssignment.LeafNodeAssignmentType.Path, _dt_leaf_id);
                Frame dtleaf = DKV.getGet(_dt_leaf_id);
                // Carries a row-index column over to the leaf frame when fr or the full frame has
                // one, so exported paths can be joined back to the source rows.
                if (ArrayUtils.indexOf(fr.names(), "h2oframe_idx") >= 0) {
                    dtleaf.add(fr.subframe(new String[]{"h2oframe_idx"}));
                    dtleaf.update();
                } else if (_fullframe_id != null && ArrayUtils.indexOf(fullfr.names(), "h2oframe_idx") >= 0) {
                    dtleaf.add(fullfr.subframe(new String[]{"h2oframe_idx"}));
                    dtleaf.update();
                }

                // LIME-SUP scores the leaf paths again on fr itself, because the K-LIME cluster
                // column must line up with the training frame's rows.
                if (_lime_method.equals("LIME-SUP")) {
                    _clusterCol = "lime-sup-tree-path";
                    _job.update(0, "LIME-SUP method used for LIME surrogate model");
                    Log.info("LIME-SUP method used for LIME surrogate model");
                    _dt_sampled_frame_id = Key.make();
                    dtSurrogateModel.scoreLeafNodeAssignment(fr, Model.LeafNodeAssignment.LeafNodeAssignmentType.Path, _dt_sampled_frame_id);
                    Frame sampledDtLeaf = DKV.getGet(_dt_sampled_frame_id);
                    sampledDtLeaf.setNames(new String[]{"lime-sup-tree-path"});
                    sampledDtLeaf.update();
                    // Appends the paths to fr, and update publishes the change so K-LIME, which
                    // reads the frame by _frame_id, sees the new column.
                    fr.add(sampledDtLeaf);
                    fr.update();
                }

                // Rebuilds the trained tree from its MOJO form to render tree 0 as JSON. A
                // rendering failure only prints the stack trace and leaves _json_tree null.
                DrfMojoModel dt_mojo = InterpretUtils.getMojoFromModel(dtSurrogateModel);
                SharedTreeGraph dt_sg = dt_mojo._computeGraph(0);
                try {
                    if (dtSurrogateModel._parms._categorical_encoding.equals(Model.Parameters.CategoricalEncodingScheme.EnumLimited)){
                        _json_tree = InterpretUtils.getJsonTree(dt_sg).replaceAll("\\.top_\\d+_levels", "");
                    } else {
                        _json_tree = InterpretUtils.getJsonTree(dt_sg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                _job.update(1, "Finished DT Surrogate Model");
                Log.info("Finished DT Surrogate Model");
            }

            if (!skipKlimePdpDt) {
                if (_clusterCol != null) {
                    _job.update(0, "Training K-Lime with custom cluster column '" + _clusterCol + "'");
                    Log.info("Training K-Lime with custom cluster column '" + _clusterCol + "'");
                } else {
                    _job.update(0, "Training Grid Search K-Lime");
                    Log.info("Training Grid Search K-Lime");
                }

                //K-LIME clustering
                Frame mli_weights = null;
                HashMap<String,Object[]> hyperParms = new HashMap<>();
                // Only k-LIME searches over _max_k in {2, 4, 15}; with a cluster column the grid
                // has a single model.
                if (_lime_method.equals("k-LIME")) {  // Only search over k for k-LIME
                    hyperParms.put("_max_k", new Object[]{2, 4, 15});
                }
                // Starts from the model's ignored columns with model_pred removed, since
                // model_pred is the K-LIME response.
                String[] ignored_columns = (String[])ArrayUtils.removeElement(m._parms._ignored_columns, "model_pred");
                // Also ignores the original response, unless it is the cluster column itself or is
                // already named model_pred.
                if ((_clusterCol == null || !_clusterCol.equals(m._parms._response_column)) && !m._parms._response_column.equals("model_pred")) {
                    ignored_columns = (String[])ArrayUtils.add(ignored_columns, m._parms._response_column);
                }
                
                // K-LIME settings: a fixed seed for repeatable clusters, constant columns kept, k
                // not estimated, and folds shared with the surrogate so CV metrics exist when
                // _klimeNfolds > 0.
                KLimeModel.KLimeParameters params = new KLimeModel.KLimeParameters();
                params._seed = 12345L;
                params._ignored_columns = ignored_columns;
                params._ignore_const_cols = false;
                params._response_column = "model_pred";
                params._train = _frame_id;
                params._cluster_column = _clusterCol;
                params._estimate_k = false;
                params._lambda = klime_lambda;
                params._alpha = klime_alpha;
                params._glm_nfolds = _klimeNfolds;
                params._keep_cross_validation_models = true;

                // Sorts the surrogate's importances through an index array, then walks from the
                // end, so varNames lists the features from most to least important.
                if(_clusterCol == null && !_use_all_columns_klime_kmeans) {     // Cluster only on the most important features unless all columns are requested
                    String[] varNames = new String[dtSurrogateModel._output._varimp._varimp.length];
                    float[] varImp = dtSurrogateModel._output._varimp._varimp;
                    int[] idxs = water.util.ArrayUtils.seq(0, varImp.length);
                    InterpretUtils.sort(idxs, varImp);
                    int j = 0;
                    for (int i = varImp.length - 1; i >= 0; i--) {
                        if (dtSurrogateModel._parms._categorical_encoding.equals(Model.Parameters.CategoricalEncodingScheme.EnumLimited)) {
                            varNames[j] = dtSurrogateModel._output._varimp._names[idxs[i]].replaceAll("\\.top_\\d+_levels", "");
                        } else {
                            varNames[j] = dtSurrogateModel._output._varimp._names[idxs[i]];
                        }
                        j++;
                    }
                    // Take the most important features, up to 25% of all features and at most _max_features_cluster
                    int min_features_to_cluster = 6;
                    // Models with 6 or fewer names leave the clustering column list null. With 40
                    // names, ceil(0.25*40) = 10, and _max_features_cluster 5 gives the top 5
                    // features.
                    if (m._output._names.length <= min_features_to_cluster) {
                        params._columns_to_cluster_by = null;   // TODO: Empty column list parameter error instead of setting to be null
                    } else {
                        int max_features = Math.min((int) Math.ceil(0.25 * m._output._names.length), _max_features_cluster);
                        params._columns_to_cluster_by = Arrays.copyOfRange(varNames, 0, max_features);
                    }
                }

                // TODO: Make this work with user weights column
                if(mli_weights != null) {
                    params._glm_weights = mli_weights._key;
                } else if (_weightCol != null && !_weightCol.equals("")) {
                    //Add Frame Key in frameKeys that passes temporary weight frame into KLIME job
                    Key<Frame> wKey = Key.make();
                    // Takes the weight column out of fr, converts it to numeric and stores it as
                    // its own frame; fr.update then publishes the removal. The key goes into
                    // frameKeys so cleanUp deletes it.
                    Frame wFrame = new Frame(new String[]{"__mli_weights"},new Vec[]{fr.remove(_weightCol).toNumericVec()});
                    wFrame._key = wKey;
                    DKV.put(wFrame);
                    fr.update();
                    frameKeys.put(wKey.toString(),wKey);
                    params._glm_weights = wKey;
                }
                
                // Starts the grid asynchronously and records its job key; get() then blocks until
                // every grid model is trained.
                Job<Grid> gs = GridSearch.startGridSearch(null, params, hyperParms);
                _currentJob = gs._key.toString();
                grid = gs.get();

                // Of all grid models, keeps the one with the best R2.
                kLimeModel = (KLimeModel) InterpretUtils.getBestR2KLime(grid);
                _job.update(1, "Finished KLime Training");
                Log.info("Finished KLime Training");

                _job.update(0, "Scoring K-Lime");
                Log.info("Scoring K-Lime");
                _klime_frame_id = Key.make();
                // When scoring a separate full frame in LIME-SUP mode, the full frame also needs
                // the tree-path column, so the leaf paths computed on it are renamed and appended.
                if (_fullframe_id != null && _lime_method.equals("LIME-SUP")) {
                    Frame fullFrDtLeaf = DKV.getGet(_dt_leaf_id);
                    fullFrDtLeaf.setNames(new String[]{"lime-sup-tree-path"});
                    fullFrDtLeaf.update();
                    fullfr.add(fullFrDtLeaf);
                    fullfr.update();
                }
                // Scores the frame under the _klime_frame_id name, giving the per-row K-LIME
                // output.
                _klimeFrame = kLimeModel.score(_fullframe_id == null ? fr : fullfr, _klime_frame_id.toString(), _job, true);

                // Global validation metrics come from cross-validation, so they exist only when
                // folds were requested.
                if (_klimeNfolds > 0) {  // Extract cross validation metrics for global surrogate model
                    ModelMetricsRegression globalMetricsValidation = (ModelMetricsRegression) kLimeModel._output._globalRegressionModel._output._cross_validation_metrics;
                    _global_r2_validation = globalMetricsValidation.r2();
                    _global_rmse_validation = globalMetricsValidation.rmse();
                }

                // Extract training metrics for global and cluster surrogate models
                ModelMetricsRegression globalMetricsTrain = (ModelMetricsRegression)kLimeModel._output._globalRegressionModel._output._training_metrics;
                // Cluster CV metrics may be null when no folds were run; the loop below stores NaN
                // for them.
                ModelMetricsRegression[] clusterMetricsValidation = new ModelMetricsRegression[kLimeModel._output._regressionModels.length];
                ModelMetricsRegression[] clusterMetricsTrain = new ModelMetricsRegression[kLimeModel._output._regressionModels.length];
                for(int i = 0; i < clusterMetricsTrain.length; i++) {
                    clusterMetricsTrain[i] = (ModelMetricsRegression)kLimeModel._output.getClusterModel(i)._output._training_metrics;
                    clusterMetricsValidation[i] = (ModelMetricsRegression)kLimeModel._output.getClusterModel(i)._output._cross_validation_metrics;
                }
                _job.update(1, "Finished Scoring K-Lime:");
                Log.info("Finished Scoring K-Lime");

                _cluster_intercepts_train = new double[kLimeModel._output._regressionModels.length];
                _cluster_r2s_train = new double[kLimeModel._output._regressionModels.length];
                _cluster_r2s_validation = new double[kLimeModel._output._regressionModels.length];
                _cluster_rmse_train = new double[kLimeModel._output._regressionModels.length];
                _cluster_rmse_validation = new double[kLimeModel._output._regressionModels.length];
                _cluster_parms_train = new String[kLimeModel._output._regressionModels.length][];
                _cluster_coeff_train = new double[kLimeModel._output._regressionModels.length][];
                _cluster_obs = new double[kLimeModel._output._regressionModels.length];
                _cluster_runtimes = new long[kLimeModel._output._regressionModels.length];

                // Special float values are serialized so NaN metrics survive in the JSON, and null
                // entries are written as well.
                Gson gsonMeanSDCVLocal = new GsonBuilder().serializeSpecialFloatingPointValues().serializeNulls().create();
                Map rootMeanSDCVLocal = new HashMap<>();
    
                for (int i = 0; i < kLimeModel._output._regressionModels.length; i++) {
                    // Each cluster's intercept is read from its coefficient map under the name
                    // "Intercept".
                    _cluster_intercepts_train[i] = kLimeModel._output.getClusterModel(i).coefficients().get("Intercept");
                    _cluster_r2s_train[i] = clusterMetricsTrain[i].r2();
                    _cluster_r2s_validation[i] = clusterMetricsValidation[i] == null ? Double.NaN : clusterMetricsValidation[i].r2();
                    _cluster_rmse_train[i] = clusterMetricsTrain[i].rmse();
                    _cluster_rmse_validation[i] = clusterMetricsValidation[i] == null ? Double.NaN : clusterMetricsValidation[i].rmse();
                    _cluster_obs[i] = clusterMetricsTrain[i]._nobs;
                    _cluster_runtimes[i] = kLimeModel._output.getClusterModel(i)._output._run_time;
    
                    HashMap<String, Double> coefficients = kLimeModel._output.getClusterModel(i).coefficients();
                    // Leaves one slot out for the intercept: 250 coefficients give min(100, 249) =
                    // 100 slots, while 5 give 4.
                    int coeff_size = Math.min(MAX_COEFF, coefficients.size()-1);
                    _cluster_coeff_train[i] = new double[coeff_size]; // don't include intercept
                    _cluster_parms_train[i] = new String[coeff_size];
                    InterpretUtils.filterCoeff(_cluster_coeff_train[i], _cluster_parms_train[i], coefficients, MAX_COEFF);
    
                    // Compute mean and standard deviation of coeff for local models cross-validation metrics
                    if (exportData && _klimeNfolds > 0) {
                        // retrieve coefficients for each fold of cross-validation
                        double[][] coeffCVLocal = new double[kLimeModel._parms._glm_nfolds][coefficients.size()-1];
                        // Collects, fold by fold, the first coeff_size cross-validated
                        // coefficients of cluster i into one row per fold; colAvg and colSD then
                        // reduce each coefficient column to a mean and a standard deviation.
                        SurrogateCVMetrics localSurrogateCVCoeff = new SurrogateCVMetrics(kLimeModel, coefficients.size()-1, MAX_COEFF);
                        for (int fold = 0; fold < params._glm_nfolds; fold++) {
                            localSurrogateCVCoeff.getLocalCVMetrics(i, fold);  // gather metrics for one fold
                            for (int coeff = 0; coeff < coeff_size; coeff++) {  // gather all coefficients
                                coeffCVLocal[fold][coeff] = localSurrogateCVCoeff._coeff_cv[coeff];
                            }
                        }
                        // compute mean and sd for all coeff fold values
                        double[] coeffMeanCVLocal = InterpretUtils.colAvg(coeffCVLocal);
                        double[] coeffSDCVLocal = InterpretUtils.colSD(coeffCVLocal, coeffMeanCVLocal);
                        
                        // export cluster/local model mean coeff values for cross-validation metrics
                        rootMeanSDCVLocal.put("cluster"+ "_" + i + "_mean_coeff", InterpretUtils.meanSDCoefficientsMap(localSurrogateCVCoeff._parms_cv, coeffMeanCVLocal));
                        rootMeanSDCVLocal.put("cluster"+ "_" + i + "_sd_coeff", InterpretUtils.meanSDCoefficientsMap(localSurrogateCVCoeff._parms_cv, coeffSDCVLocal)); 
                    }
                }
                
                // export mean and sd list only when cross-validation was run
                if (exportData && _klimeNfolds > 0) {
                    // Writes all clusters' CV coefficient summaries into one file, only when
                    // cross-validation ran.
                    InterpretUtils.exportJsonData(gsonMeanSDCVLocal.toJson(rootMeanSDCVLocal),"klimeLocalMeanSDCVCoeff.json", _h2oai_tmp_dir) ;
                } 
    
                GLMModel globalModel = kLimeModel._output._globalRegressionModel;
                // Same intercept-excluded cap as for the clusters, applied to the single global
                // GLM.
                int coeff_size = Math.min(MAX_COEFF, globalModel.coefficients().size()-1);
                _global_parms_train = new String[coeff_size];
                _global_coeff_train = new double[coeff_size];
                
                InterpretUtils.filterCoeff(_global_coeff_train, _global_parms_train, globalModel.coefficients(), MAX_COEFF);
                _global_r2_train = globalMetricsTrain.r2();
                _global_rmse_train = globalMetricsTrain.rmse();
                _global_intercept_train = globalModel.coefficients().get("Intercept");
                // Copies model_pred from the frame that was scored, so each K-LIME row sits next
                // to the model's prediction.
                _klimeFrame.add(new Frame(new String[]{"model_pred"}, new Vec[]{(_fullframe_id == null ? fr : fullfr ).vec("model_pred")}));
                // The frame must be in the DKV before the Rapids expression below can refer to it
                // by key.
                DKV.put(_klimeFrame);
                if (ArrayUtils.indexOf(fr.names(), "h2oframe_idx") < 0) {
                    // Add a 1s Vec so we can use cumsum to create the h2oframe_idx Vec
                    _klimeFrame.add(new Frame(new String[]{"ones"}, new Vec[]{_klimeFrame.anyVec().makeCon(1.0)}));
                    // Use Rapids vectorized pythonic command to create h2oframe_idx in K-LIME scored frame
                    String rapidsIdxCmd = "(- (cumsum (cols_py " + _klime_frame_id + " 'ones') 0) 1)";
                    Frame idxFrame = Rapids.exec(rapidsIdxCmd).getFrame();
                    idxFrame.setNames(new String[]{"h2oframe_idx"});
                    _klimeFrame.add(idxFrame);
                    // Cleanup Frame, "ones" vec no longer needed
                    _klimeFrame.remove("ones").remove();
                } else {
                    // When fr already has a row index, that column is reused instead of generating
                    // one.
                    _klimeFrame.add(fr.subframe(new String[]{"h2oframe_idx"}));
                }
                // Adds the true response as pred_actual, read from the same frame that was scored.
                _klimeFrame.add(new Frame(new String[]{"pred_actual"}, new Vec[]{(_fullframe_id == null ? fr : fullfr ).vec(_response_variable)}));

                //Aggregator
                _job.update(0, "Running H2O Aggregator");
                Log.info("Running H2O Aggregator ");
                AggregatorModel.AggregatorParameters parms = new AggregatorModel.AggregatorParameters();
                parms._train = _klimeFrame._key;

                // The Aggregator ignores model_pred and h2oframe_idx as well as the model's
                // ignored columns, so exemplars are picked from the remaining columns only. The
                // ignored columns still travel with the output rows.
                parms._ignored_columns = (String[])ArrayUtils.addAll(m._parms._ignored_columns,new String[]{"model_pred", "h2oframe_idx"});
                parms._target_num_exemplars = MAX_POINTS;
                Log.info("Aggregator ignored columns: " + Arrays.toString(parms._ignored_columns));
                long start = System.currentTimeMillis();
                Aggregator aggregator = new Aggregator(parms);
                // Blocks until about MAX_POINTS exemplar rows are chosen.
                agg = aggregator.trainModel().get();

                _job.update(1, "Finished H2O Aggregator");
                Log.info("Finished H2O Aggregator");
                Log.info("H2O Aggregator finished in: " + (System.currentTimeMillis() - start)/1000. + " seconds");
                agg.checkConsistency();
                _interpret_frame = DKV.getGet(agg._output._output_frame);

                // Stores the output frame again under a fresh key, recorded in _interpret_id,
                // which cleanUp deletes.
                _interpret_frame._key = Key.make();
                DKV.put(_interpret_frame);
                _interpret_id = _interpret_frame._key;
            }

            // Nothing is exported if the job was cancelled or is being cancelled.
            if (exportData && !_job.isStopped() && !_job.isStopping()) {
                // Write out MLI frames, models and metrics to the export directory
                String export_dir_path = _h2oai_tmp_dir + "/";
                File export_dir = new File(export_dir_path);
                export_dir.mkdir();

                // Machines with 4 or fewer cores write each CSV as one part; larger machines split
                // each CSV into as many parts as there are cores.
                int nParts = cores;
                if (cores <= 4)
                    nParts = 1; // Single part files on small machines

                _job.update(0, "Exporting MLI data...");
                Log.info("Exporting MLI data...");

                if(!skipKlimePdpDt) {
                    Log.info("Writing out aggregatedFrame.csv...");
                    // The aggregated frame is small, so it is always written as a single part.
                    Frame.export(_interpret_frame, export_dir_path+"aggregatedFrame.csv", "AggFrame", true, 1).get();
                    Log.info("Writing out kLimeFrame.csv...");
                    Frame.export(_klimeFrame, export_dir_path+"klimeFrame.csv", "klimeFrame", true, nParts).get();
                    Log.info("Writing out dtPathsFrame.csv...");
                    Frame.export(DKV.getGet(_dt_leaf_id), export_dir_path+"dtPathsFrame.csv", "dtPathsFrame", true, nParts).get();
                    
                    Log.info("Writing out predictions frame");
                    // Exports model_pred, plus h2oframe_idx when fr has one, from the frame that
                    // was scored.
                    Frame predFrame = _fullframe_id == null ? fr : fullfr;
                    if (ArrayUtils.indexOf(fr.names(), "h2oframe_idx") >= 0) { 
                        Frame.export(new Frame(new String[]{"model_pred", "h2oframe_idx"},
                        new Vec[]{predFrame.vec("model_pred"), predFrame.vec("h2oframe_idx")})
                            , export_dir_path + "modelpredsFrame.csv", "modelpredsFrame", true, nParts).get();
                    } else {
                        Frame.export(new Frame(new String[]{"model_pred"},
                            new Vec[]{predFrame.vec("model_pred")})
                            , export_dir_path + "modelpredsFrame.csv", "modelpredsFrame", true, nParts).get();
                    }
                    
                    InterpretUtils.exportJsonData(_json_tree,"dtSurrogate.json", _h2oai_tmp_dir);
                    
                    // Global LOCO values are the column means of the LOCO frame, keyed by column
                    // name with EnumLimited suffixes stripped to match the original columns.
                    if(_runLOCO) {
                        Log.info("Writing out surrogate global loco json");
                        Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().serializeNulls().create();
                        Map<String, Double> root = new HashMap<>();
                        String[] names = _locoFrame.names();
                        double[] means = _locoFrame.means();
                        for(int i = 0; i < names.length; i++) {
                            // Only need this if categorical_encoding == "EnumLimited", In DRF surrogate's output rename categorical columns
                            if (dtSurrogateModel._parms._categorical_encoding.equals(Model.Parameters.CategoricalEncodingScheme.EnumLimited)){
                                names[i] = names[i].replaceAll("\\.top_\\d+_levels", "");
                            }
                            root.put(names[i], means[i]);
                        }
                        InterpretUtils.exportJsonData(gson.toJson(root),"surrogate_shapley_global.json", _h2oai_tmp_dir);
                        Log.info("Writing out locoFrame.csv...");
                        // Adds the row index to the LOCO frame before export when fr has one.
                        if (ArrayUtils.indexOf(fr.names(), "h2oframe_idx") >= 0) { 
                            _locoFrame.add(fr.subframe(new String[]{"h2oframe_idx"})); 
                            _locoFrame.update();
                        }
                        Frame.export(_locoFrame, export_dir_path+"locoFrame.csv", "LocoFrame", true, nParts).get();
                    }
                    
                    // models and metrics
                    String varImpJson = variableImportances(m).toJsonString();
                    InterpretUtils.exportJsonData(varImpJson, "varImp.json", _h2oai_tmp_dir);
                    String drfMetaData = m._output.toJsonString();
                    InterpretUtils.exportJsonData(drfMetaData, "drfMetaData.json", _h2oai_tmp_dir);
                    // Relies on the PDP result stored under _pdp_id in the first stage, which ran
                    // because this branch also requires no skip.
                    String pdpJson = new PartialDependenceV3().fillFromImpl(_pdp_id.get()).toJsonString();
                    InterpretUtils.exportJsonData(pdpJson, "pdp.json", _h2oai_tmp_dir);
                    String dtModelJson = dtSurrogateModel._output.toJsonString();
                    dtSurrogateModel._output._training_metrics.rmse();
                    InterpretUtils.exportJsonData(dtModelJson, "dtModel.json", _h2oai_tmp_dir);

                    // Generate MOJOs
                    KLimeMojoWriter klimeMojoWriter = kLimeModel.getMojo();
                    URI targetUri = FileUtils.getURI(export_dir_path + "klime_mojo.zip");
                    OutputStream os = H2O.getPM().getPersistForURI(targetUri).create(targetUri.toString(), true);
                    Log.info("Attempting to write out k-LIME MOJO to " + export_dir_path + "klime_mojo.zip");
                    klimeMojoWriter.writeTo(os);
                    Log.info("Wrote k-LIME MOJO to " + export_dir_path + "klime_mojo.zip");

                    DrfMojoWriter drfMojoWriter = dtSurrogateModel.getMojo();
                    targetUri = FileUtils.getURI(export_dir_path + "dtsurr_mojo.zip");
                    os = H2O.getPM().getPersistForURI(targetUri).create(targetUri.toString(), true);
                    Log.info("Attempting to write out DT Surrogate MOJO to " + export_dir_path + "dtsurr_mojo.zip");
                    drfMojoWriter.writeTo(os);
                    Log.info("Wrote DT Surrogate MOJO to " + export_dir_path + "dtsurr_mojo.zip");
                    
                    // Generate klime data export
                    Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().serializeNulls().create();
                    Map<String, Object> root = new HashMap<>();
                    root.put("cluster_r2s_train", _cluster_r2s_train);
                    root.put("cluster_r2s_validation", _cluster_r2s_validation);
                    root.put("cluster_rmse_train", _cluster_rmse_train);
                    root.put("cluster_rmse_validation", _cluster_rmse_validation);
                    root.put("cluster_obs", _cluster_obs);
                    root.put("cluster_coeff", _cluster_coeff_train);
                    root.put("cluster_parms", _cluster_parms_train);
                    root.put("cluster_intercepts", _cluster_intercepts_train);
                    root.put("cluster_runtimes", _cluster_runtimes);
                    root.put("global_runtime", kLimeModel._output._globalRegressionModel._output._run_time);
                    root.put("kmeans_runtime", kLimeModel._output._clustering._output._run_time);
                    root.put("global_r2s_train", _global_r2_train);
                    root.put("global_r2s_validation", _global_r2_validation);
                    root.put("global_rmse_train", _global_rmse_train);
                    root.put("global_rmse_validation", _global_rmse_validation);
                    root.put("global_coeff", _global_coeff_train);
                    root.put("global_parms", _global_parms_train);
                    root.put("global_intercepts", _global_intercept_train);
                    root.put("interpret_id", _interpret_id);
                    root.put("klime_frame_id", _klime_frame_id);
                    root.put("response_variable", _response_variable);
                    root.put("isClassification", _isClassification);
                    root.put("loggedResponse", _loggedResponse);
                    root.put("isMultinomial", false);
                    root.put("nfolds", _klimeNfolds);
                    root.put("training_time", kLimeModel._output._run_time);
                    root.put("globalObs", kLimeModel._output._globalRegressionModel._nobs);
                    root.put("kmeans_variables", kLimeModel._output._clustering._output._names);
                    root.put("kmeans_centers", kLimeModel._output._clustering._output._centers_raw);
                    // With a custom cluster column, names are prefixed, so a cluster value v is
                    // exported as "cluster_v"; k-means cluster names are kept as they are.
                    String[] clusterNames = kLimeModel._output._clusterNames.clone();
                    if (_clusterCol != null) {
                        for (int i = 0; i < kLimeModel._output._clusterNames.length; i++) {
                            clusterNames[i] = "cluster_" + clusterNames[i];
                        }
                    }
                    root.put("clusterNames", clusterNames);
                    root.put("clusterCol", _clusterCol);
                    InterpretUtils.exportJsonData(gson.toJson(root), "klimeData.json", _h2oai_tmp_dir);
                } else {
                    // Skipped-model path: exports only the LOCO values, with the model's first
                    // prior class probability added as "bias".
                    if (_runLOCO) {
                        Log.info("Writing out Loco global values json");
                        Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().serializeNulls().create();
                        Map<String, Double> root = new HashMap<>();
                        String[] names = _locoFrame.names();
                        double[] means = _locoFrame.means();
                        for (int i = 0; i < names.length; i++) {
                            root.put(names[i], means[i]);
                        }
                        root.put("bias", m._output._priorClassDist[0]);
                        InterpretUtils.exportJsonData(gson.toJson(root), "surrogate_shapley_global.json", _h2oai_tmp_dir);
                        Log.info("Writing out locoFrame.csv...");
                        if (ArrayUtils.indexOf(fr.names(), "h2oframe_idx") >= 0) {
                            _locoFrame.add(fr.subframe(new String[]{"h2oframe_idx"}));
                            _locoFrame.update();
                        }
                        // export_dir_path already ends in "/", so this path contains a double
                        // separator.
                        Frame.export(_locoFrame, export_dir_path + "/locoFrame.csv", "LocoFrame", true, nParts).get();
                    }

                    // models
                    String varImpJson = variableImportances(m).toJsonString();
                    InterpretUtils.exportJsonData(varImpJson, "varImp.json", _h2oai_tmp_dir);
                    String drfMetaData = m._output.toJsonString();
                    InterpretUtils.exportJsonData(drfMetaData, "drfMetaData.json", _h2oai_tmp_dir);

                    Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().serializeNulls().create();
                    Map<String, Object> root = new HashMap<>();
                    // _interpret_id is still null on this path because the Aggregator did not run.
                    root.put("interpret_id", _interpret_id);
                    root.put("klime_frame_id", null);
                    root.put("response_variable", _response_variable);
                    root.put("isClassification", _isClassification);
                    root.put("loggedResponse", _loggedResponse);
                    // Marks this output as multinomial and without folds, so consumers know K-LIME
                    // data is absent.
                    root.put("isMultinomial", true);
                    root.put("nfolds", 0);
                    InterpretUtils.exportJsonData(gson.toJson(root), "klimeData.json", _h2oai_tmp_dir);
                }
            }
            
            // Takes the last work unit; update(_job) then stores this object, with its result
            // keys, under its key.
            _job.update(1, "Interpret Job Finished");
            Log.info("Interpret Job Finished");
            update(_job);
            
            if (_mli_experiment_id != null) {
              Log.info("Finished MLI experiment: " + _mli_experiment_id);
              MDC.remove("mli-experiment-id");
            }
            // Completes the task, which triggers onCompletion and with it cleanUp and unlock.
            tryComplete();
        }
        
        /**
         * On success, removes temporaries and releases the lock taken in execImpl.
         */
        @Override public void onCompletion(CountedCompleter caller) {
            this.cleanUp();
            unlock(_job);
        }
    
        /**
         * On failure, also clears the logging tag, cleans up and unlocks; returning true lets the
         * exception reach the job.
         */
        @Override public boolean onExceptionalCompletion(Throwable ex, CountedCompleter caller) {
            MDC.remove("mli-experiment-id");
            this.cleanUp();
            unlock(_job);
            return true;
        }

        //TODO Does this need to check for job cancellation?
        public void cleanUp() {
            // A given input frame is deleted whether the run succeeded or failed, so callers must not
            // reuse _frame_id afterwards.
            if (!_frame_from_model) _frame_id.get().remove();
            
            //DKV
            Futures fs = new Futures();
            // Removes every temporary frame key that was set; keys stay null for stages that never
            // ran, so null entries are skipped.
            List<Key<Frame>> tryDelList = new ArrayList<>(Arrays.asList(_klime_frame_id, _loco_id, _dt_leaf_id, _dt_sampled_frame_id, _interpret_id));
            for(Key<Frame> k : tryDelList) {
                if(k != null) DKV.remove(k, fs);
            }
            
            // Temporary MLI frames from H2O Jobs
            for(Key<Frame> k : frameKeys.values()){
                // Also removes the frames registered during the run, such as the K-LIME weights
                // frame.
                if(k != null) DKV.remove(k,fs);
            }
            // Waits for all DKV removals before the models are removed.
            fs.blockForPending();

            // Removes the whole grid, the best K-LIME model, the Aggregator and the surrogate
            // tree, each only if it was created.
            if (grid != null) {
                grid.remove();
            }

            if (kLimeModel != null) {
                kLimeModel.remove();
            }

            if (agg != null) {
                agg.remove();
            }
            
            if(dtSurrogateModel != null) {
                dtSurrogateModel.remove();
            }
        }
    }
    
    /**
     * Expects an XGBoost model or a shared-tree model; any other output type fails the cast with
     * ClassCastException.
     */
    private static TwoDimTable variableImportances(Model m) {
        return m._parms.algoName().equals("XGBoost") ? ((XGBoostOutput) m._output)._variable_importances : ((SharedTreeModel.SharedTreeOutput) m._output)._variable_importances;
    }

    /**
     * Ties this object to the REST schema that presents its key.
     */
    @Override
    public Class<InterpretKeyV3> makeSchema() { return InterpretKeyV3.class; }

}
