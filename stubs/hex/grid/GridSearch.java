/* Stand-in of the host platform: trains one model per combination of hyper-parameter values. */
package hex.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import hex.Model;
import hex.ModelBuilder;
import water.DKV;
import water.Job;
import water.Key;

public final class GridSearch {
    /** Each value is set by field name on a copy of params; an empty map trains one model. The returned job is done. */
    @SuppressWarnings("unchecked")
    public static <P extends Model.Parameters> Job<Grid> startGridSearch(Key<Grid> key, P params, Map<String, Object[]> hyperParms) {
        Grid<P> grid = new Grid<>(key == null ? Key.make() : key);
        List<String> names = new ArrayList<>(hyperParms.keySet());
        int[] idx = new int[names.size()];
        do {
            P p = (P) params.clone();
            try {
                for (int i = 0; i < idx.length; i++) p.getClass().getField(names.get(i)).set(p, hyperParms.get(names.get(i))[idx[i]]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unknown hyper-parameter", e);
            }
            grid._models.add((Model) ModelBuilder.make(p).trainModel().get());
        } while (next(idx, names, hyperParms));
        DKV.put(grid);
        return new Job<>(grid._key, Grid.class.getName(), "Grid search");
    }

    /** Steps idx to the next combination; false after the last. */
    private static boolean next(int[] idx, List<String> names, Map<String, Object[]> hyperParms) {
        for (int i = 0; i < idx.length; i++) {
            if (++idx[i] < hyperParms.get(names.get(i)).length) return true;
            idx[i] = 0;
        }
        return false;
    }
}
