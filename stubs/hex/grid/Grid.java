/* Stand-in of the host platform: the models that one grid search trained. */
package hex.grid;

import java.util.ArrayList;
import java.util.List;

import hex.Model;
import water.Key;
import water.Keyed;

public class Grid<P extends Model.Parameters> extends Keyed<Grid> {
    final List<Model> _models = new ArrayList<>();

    public Grid(Key<Grid> key) { super(key); }

    public Model[] getModels() { return _models.toArray(new Model[0]); }

    /** Removes the grid and its models. */
    @Override public void remove() {
        for (Model m : _models) m.remove();
        super.remove();
    }
}
