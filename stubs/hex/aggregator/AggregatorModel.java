/* Stand-in of the host platform: the Aggregator model. */
package hex.aggregator;

import hex.Model;
import water.DKV;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

public class AggregatorModel extends Model<AggregatorModel, AggregatorModel.AggregatorParameters, AggregatorModel.AggregatorOutput> {
    public AggregatorModel(Key<AggregatorModel> key, AggregatorParameters parms, AggregatorOutput output) { super(key, parms, output); }

    public void checkConsistency() {
        Vec c = _output._output_frame.get().vec("counts");
        if (Math.round(c.mean() * c.length()) != _parms._train.get().numRows()) throw new IllegalStateException("Bad counts");
    }

    @Override public void remove() {
        DKV.remove(_output._output_frame);
        super.remove();
    }

    public static class AggregatorParameters extends Model.Parameters {
        public int _target_num_exemplars = 5000;

        @Override public String algoName() { return "Aggregator"; }

        /**
         * Here javaName names the builder class, which ModelBuilder.make loads by reflection,
         * while the platform's parameters name the model class.
         */
        @Override public String javaName() { return Aggregator.class.getName(); }
    }

    public static class AggregatorOutput extends Model.Output {
        public Key<Frame> _output_frame;
    }
}
