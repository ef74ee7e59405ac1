/* Stand-in of the host platform: the REST schema of a partial dependence result. */
package water.api.schemas3;

import hex.PartialDependence;
import water.Iced;
import water.util.TwoDimTable;

public class PartialDependenceV3 extends Iced<PartialDependenceV3> {
    public String model_id;
    public String frame_id;
    public String[] cols;
    public int nbins;
    public TwoDimTable[] partial_dependence_data;

    public PartialDependenceV3 fillFromImpl(PartialDependence pdp) {
        model_id = String.valueOf(pdp._model_id);
        frame_id = String.valueOf(pdp._frame_id);
        cols = pdp._cols;
        nbins = pdp._nbins;
        partial_dependence_data = pdp._partial_dependence_data;
        return this;
    }
}
