/* Stand-in of the host platform: writes a random forest's MOJO. */
package hex.tree.drf;

import hex.ModelMojoWriter;
import hex.genmodel.algos.drf.DrfMojoModel;

public class DrfMojoWriter extends ModelMojoWriter<DRFModel> {
    public DrfMojoWriter(DRFModel model) { super(model); }

    @Override protected Object data() { return new DrfMojoModel(model._output._names, model._output._domain, model._output._trees); }
}
