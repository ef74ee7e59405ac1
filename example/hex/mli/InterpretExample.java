package hex.mli;

import hex.tree.drf.DRF;
import hex.tree.drf.DRFModel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import water.Job;
import water.Key;
import water.fvec.Frame;

/**
 * Starts one Interpret run as the host platform does: imports a CSV into a frame, trains the DRF to interpret on
 * it, sets the run's fields, runs it and waits, then prints how it ended and the exported files.
 * Arguments: the CSV path, the response column, then name=value pairs for Interpret's fields.
 */
public class InterpretExample {

    public static void main(String[] args) throws Exception {
        Interpret interpret = interpret(Frame.parse(new File(args[0])), args[1], Arrays.copyOfRange(args, 2, args.length));
        Job<Interpret> job = interpret.execImpl();
        try {
            job.get();
            System.out.printf("Interpret job done (%.0f%%): %s%n", 100 * job.progress(), job.progress_msg());
        } catch (RuntimeException e) {
            System.out.println("Interpret job failed: " + e);
            System.exit(1);
        }
        Field dir = Interpret.class.getDeclaredField("_h2oai_tmp_dir");
        dir.setAccessible(true);
        String[] files = interpret.exportData ? new File((String) dir.get(interpret)).list() : null;
        if (files != null) {
            Arrays.sort(files);
            System.out.println("Exported to " + dir.get(interpret) + ": " + String.join(", ", files));
        }
    }

    /**
     * Trains the DRF to interpret on the frame (the row index is no feature) and sets up a run of it: the response
     * decides classification, and each name=value setting goes onto Interpret's field of that name.
     */
    public static Interpret interpret(Frame fr, String response, String[] settings) throws Exception {
        DRFModel.DRFParameters parms = new DRFModel.DRFParameters();
        parms._train = fr._key;
        parms._response_column = response;
        parms._ignored_columns = new String[]{"h2oframe_idx"};
        parms._ntrees = 20;
        parms._seed = 1234;
        DRFModel model = new DRF(parms).trainModel().get();

        Interpret interpret = new Interpret(Key.make());
        interpret._model_id = (Key) model._key;
        interpret._frame_id = fr._key;
        interpret._response_variable = response;
        interpret._isClassification = fr.vec(response).isCategorical();
        interpret._isMultinomial = interpret._isClassification && fr.vec(response).domain().length > 2;
        interpret._lime_method = "k-LIME";
        for (String setting : settings) {
            String[] nv = setting.split("=", 2);
            set(interpret, nv[0], nv[1]);
        }
        return interpret;
    }

    /**
     * Sets Interpret's field of that name, public or private, from text: numbers, booleans, strings, comma lists for
     * double[], and a CSV path imported as a frame for a frame key.
     */
    public static void set(Interpret interpret, String name, String value) throws Exception {
        Field f = Interpret.class.getDeclaredField(name);
        f.setAccessible(true);
        Class<?> t = f.getType();
        Object v = value;
        if (t == int.class) v = Integer.valueOf(value);
        else if (t == double.class) v = Double.valueOf(value);
        else if (t == boolean.class) v = Boolean.valueOf(value);
        else if (t == double[].class) v = Arrays.stream(value.split(",")).mapToDouble(Double::parseDouble).toArray();
        else if (t == Key.class) v = Frame.parse(new File(value))._key;
        f.set(interpret, v);
    }
}
