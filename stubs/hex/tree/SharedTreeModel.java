/* Stand-in of the host platform: a model made of trees, with variable importances. */
package hex.tree;

import hex.Model;
import hex.genmodel.algos.tree.SharedTreeGraph;
import water.Key;
import water.util.TwoDimTable;

public abstract class SharedTreeModel<M extends SharedTreeModel<M, P, O>, P extends Model.Parameters, O extends SharedTreeModel.SharedTreeOutput> extends Model<M, P, O> {
    protected SharedTreeModel(Key<M> key, P parms, O output) { super(key, parms, output); }

    public static class SharedTreeOutput extends Model.Output {
        public VarImp _varimp;
        public TwoDimTable _variable_importances;
        /** [t][c]: tree t's root for class c; not in the JSON. */
        public transient SharedTreeGraph.Node[][] _trees;
    }

    public static class VarImp {
        public float[] _varimp;
        public String[] _names;
    }
}
