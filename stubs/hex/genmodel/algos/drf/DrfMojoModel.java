/* Stand-in of the host platform: a random forest MOJO, loaded back from its zip. */
package hex.genmodel.algos.drf;

import com.google.gson.Gson;
import hex.genmodel.algos.tree.SharedTreeGraph;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

public class DrfMojoModel {
    public String[] _names;
    public String[] _domain;
    public SharedTreeGraph.Node[][] _trees;

    public DrfMojoModel(String[] names, String[] domain, SharedTreeGraph.Node[][] trees) {
        _names = names;
        _domain = domain;
        _trees = trees;
    }

    /** Reads model.json of a MOJO zip. */
    public static DrfMojoModel load(InputStream zip) {
        try (ZipInputStream z = new ZipInputStream(zip)) {
            while (!z.getNextEntry().getName().equals("model.json")) z.closeEntry();
            return new Gson().fromJson(new InputStreamReader(z, StandardCharsets.UTF_8), DrfMojoModel.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** One subgraph per class. */
    public SharedTreeGraph _computeGraph(int tree) {
        SharedTreeGraph g = new SharedTreeGraph();
        g._subgraphs = _trees[tree];
        return g;
    }
}
