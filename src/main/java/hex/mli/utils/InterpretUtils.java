package hex.mli.utils;

import com.google.gson.GsonBuilder;

import hex.Model;
import hex.genmodel.algos.drf.DrfMojoModel;
import hex.genmodel.algos.tree.SharedTreeGraph;
import hex.grid.Grid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of Interpret: file export, MOJO and tree JSON, ordering and coefficient statistics.
 */
public class InterpretUtils {

    /** Writes the JSON text to the file of that name in the folder dir, which is made when missing. */
    public static void exportJsonData(String json, String fileName, String dir) {
        try {
            Files.createDirectories(Paths.get(dir));
            Files.write(Paths.get(dir, fileName), String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the model's MOJO and loads it back as the MOJO model. */
    public static DrfMojoModel getMojoFromModel(Model model) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        model.getMojo().writeTo(bytes);
        return DrfMojoModel.load(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** The tree as JSON: per node its split column and threshold, children, leaf value and weight. */
    public static String getJsonTree(SharedTreeGraph graph) {
        return new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(graph);
    }

    /** Orders idxs by ascending values[idx]. */
    public static void sort(int[] idxs, float[] values) {
        Integer[] boxed = Arrays.stream(idxs).boxed().toArray(Integer[]::new);
        Arrays.sort(boxed, Comparator.comparingDouble(i -> values[i]));
        for (int i = 0; i < idxs.length; i++) idxs[i] = boxed[i];
    }

    /** The grid's model with the best training R2. */
    public static Model getBestR2KLime(Grid grid) {
        Model best = null;
        for (Model m : grid.getModels()) {
            if (best == null || m._output._training_metrics.r2() > best._output._training_metrics.r2()) best = m;
        }
        return best;
    }

    /** Fills names and coeffs with the largest coefficients by magnitude, at most max of them; the intercept is left out. */
    public static void filterCoeff(double[] coeffs, String[] names, HashMap<String, Double> map, int max) {
        List<Map.Entry<String, Double>> entries = new ArrayList<>(map.entrySet());
        entries.removeIf(e -> e.getKey().equals("Intercept"));
        entries.sort((a, b) -> Double.compare(Math.abs(b.getValue()), Math.abs(a.getValue())));
        for (int i = 0; i < Math.min(max, coeffs.length); i++) {
            names[i] = entries.get(i).getKey();
            coeffs[i] = entries.get(i).getValue();
        }
    }

    /** The mean of each column. */
    public static double[] colAvg(double[][] rows) {
        double[] avg = new double[rows[0].length];
        for (double[] row : rows) for (int j = 0; j < avg.length; j++) avg[j] += row[j] / rows.length;
        return avg;
    }

    /** The sample standard deviation of each column around the given means. */
    public static double[] colSD(double[][] rows, double[] mean) {
        double[] sd = new double[mean.length];
        for (double[] row : rows) for (int j = 0; j < sd.length; j++) sd[j] += (row[j] - mean[j]) * (row[j] - mean[j]);
        for (int j = 0; j < sd.length; j++) sd[j] = Math.sqrt(sd[j] / (rows.length - 1));
        return sd;
    }

    /** Maps each name to the value at its place. */
    public static Map<String, Double> meanSDCoefficientsMap(String[] names, double[] values) {
        Map<String, Double> map = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) map.put(names[i], values[i]);
        return map;
    }
}
