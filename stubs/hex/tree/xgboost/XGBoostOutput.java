/* Stand-in of the host platform: the output of an XGBoost model. */
package hex.tree.xgboost;

import hex.Model;
import water.util.TwoDimTable;

public class XGBoostOutput extends Model.Output {
    public TwoDimTable _variable_importances;
}
