/*
 * Writes the K-LIME model's MOJO content as an insertion-ordered map: the features and their
 * levels, the clustering inputs, the cluster names and the coefficients of the global and
 * per-cluster GLMs.
 */
package hex.klime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import hex.ModelMojoWriter;

/** The K-LIME MOJO: features with their levels, the clustering and each cluster's coefficients. */
public class KLimeMojoWriter extends ModelMojoWriter<KLimeModel> {

    public KLimeMojoWriter(KLimeModel model) { super(model); }

    @Override protected Object data() {
        KLimeModel.KLimeOutput o = model._output;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("features", o._names);
        d.put("domains", o._domains);
        d.put("cluster_column", model._parms._cluster_column);
        d.put("clustering_columns", o._clustering._output._names);
        d.put("centers", o._clustering._output._centers_raw);
        d.put("sds", o._clustering._output._sds);
        d.put("cluster_names", o._clusterNames);
        d.put("global_coefficients", o._globalRegressionModel.coefficients());
        // There is one entry per cluster name, in the same order; a cluster without its own GLM
        // gets the global coefficients through getClusterModel.
        d.put("cluster_coefficients", IntStream.range(0, o._clusterNames.length).mapToObj(i -> o.getClusterModel(i).coefficients()).toArray());
        return d;
    }
}
