/*
 * Tests Interpret end to end: each test builds a seeded synthetic frame, trains the DRF and sets
 * up the run through InterpretExample.interpret, runs the job, and checks the files exported into
 * a fresh temporary folder. prepare must come before json, csv and column, since it sets the
 * folder they read. Some tests change fields between prepare and execImpl to check full-frame
 * scoring, column order, clean-up after failure and a missing model.
 */
package hex.mli;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hex.Model;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import water.DKV;
import water.Job;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

public class InterpretTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** n rows of the named columns: a, b numeric, g categorical, z constant, y = a piecewise response, label its
     *  two classes, cls three classes of a, w weights 0/1, h2oframe_idx 1000 + row, any other name noise. */
    static Frame data(int n, String... cols) {
        // The fixed seed makes equal arguments give equal frames. Since each row's draws depend
        // only on earlier rows, data(150, cols) equals the first 150 rows of data(300, cols).
        Random r = new Random(42);
        double[][] v = new double[cols.length][n];
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * 10, b = r.nextDouble() * 10, g = r.nextInt(2);
            // Example: a = 3, b = 4, g = 1 gives 6 + 2 + 1 = 9 plus small noise. y is drawn on
            // every row, even when it is not requested, so the draw sequence stays the same.
            double y = (a < 5 ? 2 * a : 20 - 2 * a) + b / 2 + g + r.nextGaussian() * 0.1;
            for (int c = 0; c < cols.length; c++) {
                v[c][i] = switch (cols[c]) {
                    case "a" -> a; case "b" -> b; case "g" -> g; case "z" -> 1; case "y" -> y;
                    // For cls, a = 3.3 gives 0, 3.4 gives 1, and 6.8 or more gives 2. w alternates
                    // 0 and 1, so 300 rows hold 150 ones.
                    case "label" -> y > 8 ? 1 : 0; case "cls" -> Math.min(2, (int) (a / 3.4)); case "w" -> i % 2;
                    case "h2oframe_idx" -> 1000 + i; default -> r.nextDouble();
                };
            }
        }
        Vec[] vecs = new Vec[cols.length];
        for (int c = 0; c < cols.length; c++) {
            String[] dom = switch (cols[c]) {
                case "g" -> new String[]{"g0", "g1"}; case "label" -> new String[]{"no", "yes"};
                case "cls" -> new String[]{"c0", "c1", "c2"}; default -> null;
            };
            // A domain makes the column categorical, so label is a binomial response and cls a
            // multinomial one.
            vecs[c] = new Vec(v[c], dom);
        }
        return DKV.put(new Frame(Key.make(), cols, vecs));
    }

    /**
     * This is the folder of the latest prepare, so a second run in one test reads its own outputs.
     */
    File dir;

    /** Sets up the run as the start does, with the export folder and the settings, runs it and waits. */
    Interpret run(Frame fr, String response, String... settings) throws Exception {
        Interpret in = prepare(fr, response, settings);
        Job<Interpret> job = in.execImpl();
        assertSame(in, job.get());
        return in;
    }

    Interpret prepare(Frame fr, String response, String... settings) throws Exception {
        dir = tmp.newFolder();
        List<String> all = new ArrayList<>(Arrays.asList(settings));
        // It is added last, so set() applies it after the caller's settings.
        all.add("_h2oai_tmp_dir=" + dir);
        return InterpretExample.interpret(fr, response, all.toArray(new String[0]));
    }

    JsonObject json(String file) throws Exception {
        return JsonParser.parseString(Files.readString(new File(dir, file).toPath())).getAsJsonObject();
    }

    List<String[]> csv(String file) throws Exception {
        List<String[]> rows = new ArrayList<>();
        // A limit of -1 keeps trailing empty fields, so each row keeps every column.
        for (String line : Files.readAllLines(new File(dir, file).toPath())) rows.add(line.split(",", -1));
        return rows;
    }

    double[] column(String file, String name) throws Exception {
        List<String[]> rows = csv(file);
        int c = Arrays.asList(rows.get(0)).indexOf(name);
        return rows.stream().skip(1).mapToDouble(row -> Double.parseDouble(row[c])).toArray();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = Interpret.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void kLimeRegressionExportsEveryResult() throws Exception {
        run(data(300, "a", "b", "g", "y"), "y");
        for (String f : new String[]{"aggregatedFrame.csv", "klimeFrame.csv", "dtPathsFrame.csv", "modelpredsFrame.csv",
                "dtSurrogate.json", "varImp.json", "drfMetaData.json", "pdp.json", "dtModel.json", "klime_mojo.zip",
                "dtsurr_mojo.zip", "klimeData.json"}) assertTrue(f, new File(dir, f).length() > 0);
        JsonObject k = json("klimeData.json");
        int clusters = k.getAsJsonArray("clusterNames").size();
        // Only these cluster counts are accepted for this data.
        assertTrue(Arrays.asList(2, 4, 15).contains(clusters));
        assertEquals(clusters, k.getAsJsonArray("cluster_r2s_train").size());
        assertTrue(k.get("global_r2s_train").getAsDouble() > 0.3);
        // Without an index column, the h2oframe_idx of klimeFrame holds zero-based row numbers.
        assertEquals(299, column("klimeFrame.csv", "h2oframe_idx")[299], 0);
        // The counts of the aggregated rows must add up to every row.
        assertEquals(300, Arrays.stream(column("aggregatedFrame.csv", "counts")).sum(), 0);
        assertEquals(3, json("pdp.json").getAsJsonArray("cols").size());
    }

    @Test public void binomialModelPredIsClassOneProbability() throws Exception {
        Interpret in = run(data(300, "a", "b", "label"), "label");
        Model m = in._model_id.get();
        // The same seed and arguments regenerate the training frame, so row r here is training row
        // r.
        Frame preds = m.score(data(300, "a", "b", "label"), null, null, false);
        double[] exported = column("modelpredsFrame.csv", "model_pred");
        for (int r = 0; r < 300; r++) assertEquals(preds.vec("p1").at(r), exported[r], 1e-12);
    }

    @Test public void limeSupClustersAreTreeLeafPaths() throws Exception {
        run(data(300, "a", "b", "y"), "y", "_lime_method=LIME-SUP");
        JsonObject k = json("klimeData.json");
        assertEquals("lime-sup-tree-path", k.get("clusterCol").getAsString());
        // The names are cluster_ followed by one to three L or R letters.
        k.getAsJsonArray("clusterNames").forEach(n -> assertTrue(n.getAsString().matches("cluster_[LR]{1,3}")));
    }

    @Test public void locoWithAndWithoutLeafRemoval() throws Exception {
        for (String leaf : new String[]{"true", "false"}) {
            run(data(300, "a", "b", "y"), "y", "_runLOCO=true", "_leafRemovalMethod=" + leaf);
            // The LOCO header lists the features only, without the response.
            assertEquals(List.of("a", "b"), Arrays.asList(csv("locoFrame.csv").get(0)));
            // a moves y with slope 2, so leaving it out shifts some prediction by more than 1.
            assertTrue(Arrays.stream(column("locoFrame.csv", "a")).anyMatch(v -> Math.abs(v) > 1));
            assertTrue(json("surrogate_shapley_global.json").has("b"));
        }
    }

    @Test public void crossValidatedKLime() throws Exception {
        run(data(300, "a", "b", "y"), "y", "_klimeNfolds=3");
        JsonObject k = json("klimeData.json");
        assertFalse(Double.isNaN(k.get("global_r2s_validation").getAsDouble()));
        JsonObject cv = json("klimeLocalMeanSDCVCoeff.json");
        for (int i = 0; i < k.getAsJsonArray("clusterNames").size(); i++) {
            // Each cluster's mean coefficients are keyed exactly a and b, with no intercept.
            assertEquals(Set.of("a", "b"), cv.getAsJsonObject("cluster_" + i + "_mean_coeff").keySet());
            assertTrue(cv.getAsJsonObject("cluster_" + i + "_sd_coeff").get("a").getAsDouble() >= 0);
        }
    }

    @Test public void multinomialGetsLocoOnly() throws Exception {
        Interpret in = run(data(300, "a", "b", "cls"), "cls", "_runLOCO=true");
        JsonObject loco = json("surrogate_shapley_global.json");
        // The Shapley bias is the model's _priorClassDist[0].
        assertEquals(in._model_id.get()._output._priorClassDist[0], loco.get("bias").getAsDouble(), 1e-12);
        assertTrue(loco.has("a") && json("klimeData.json").get("isMultinomial").getAsBoolean());
        assertTrue(new File(dir, "varImp.json").exists() && new File(dir, "drfMetaData.json").exists());
        // A multinomial response gets LOCO and the DRF files but no K-LIME frame.
        assertFalse(new File(dir, "klimeFrame.csv").exists());
    }

    @Test public void fullFrameIsScoredWhileKLimeTrainsOnTheSample() throws Exception {
        // Trains on 150 rows; data(300) below repeats those rows and adds 150 more.
        Interpret in = prepare(data(150, "a", "b", "g", "y"), "y", "_runLOCO=true");
        Frame full = data(300, "a", "b", "g", "y");
        full.add("model_pred", in._model_id.get().score(full, null, null, false).vec(0));
        File csv = new File(tmp.getRoot(), "full.csv");
        Frame.export(full, csv.getPath(), "full", true, 1);
        // A Key field takes a CSV path, which is imported as the full frame.
        InterpretExample.set(in, "_fullframe_id", csv.getPath());
        in.execImpl().get();
        for (String f : new String[]{"klimeFrame.csv", "locoFrame.csv", "dtPathsFrame.csv", "modelpredsFrame.csv"})
            assertEquals(f, 301, csv(f).size());
        assertEquals(150, json("klimeData.json").get("globalObs").getAsInt());
    }

    @Test public void weightColumnWeighsKLime() throws Exception {
        run(data(300, "a", "b", "w", "y"), "y", "_weightCol=w");
        // Only the 150 rows with weight 1 count as observations.
        assertEquals(150, json("klimeData.json").get("globalObs").getAsInt());
    }

    @Test public void kLimeAndSurrogateSettings() throws Exception {
        String[] cols = {"a", "b", "g", "x1", "x2", "x3", "x4", "y"};
        // The names go unchanged to getDeclaredField, so they must match the fields exactly.
        // Lambda 100 with alpha 1, a pure lasso penalty, drives every global coefficient to 0, and
        // depth 1 gives one-letter paths.
        run(data(300, cols), "y", "_max_features_cluster=2", "klime_lambda=100", "klime_alpha=1", "_dt_tree_depth=1");
        json("klimeData.json").getAsJsonArray("global_coeff").forEach(c -> assertEquals(0, c.getAsDouble(), 0));
        csv("dtPathsFrame.csv").stream().skip(1).forEach(p -> assertEquals(1, p[0].length()));
        run(data(300, cols), "y", "_use_all_columns_klime_kmeans=true");
        // All seven non-response columns go to KMeans.
        assertEquals(7, json("klimeData.json").getAsJsonArray("kmeans_variables").size());
        Interpret reordered = prepare(data(300, cols), "y", "_max_features_cluster=2");
        // The frame is swapped after the DRF was trained, with its columns reversed; the two
        // clustering features must still come out as a, then b.
        reordered._frame_id = data(300, "x4", "x3", "x2", "x1", "g", "b", "a", "y")._key;
        reordered.execImpl().get();
        assertEquals("[\"a\",\"b\"]", json("klimeData.json").getAsJsonArray("kmeans_variables").toString());
    }

    @Test public void inMemoryRunKeepsMetricsOnTheInterpret() throws Exception {
        Interpret in = run(data(300, "a", "b", "y"), "y", "exportData=false");
        // Nothing is written to the folder, and the results are read from the Interpret stored
        // under its key in DKV.
        assertEquals(0, dir.list().length);
        assertNotEquals(0, (double) field(DKV.getGet(in._key), "_global_r2_train"), 0);
    }

    @Test public void frameIndexIsCarriedIntoExports() throws Exception {
        run(data(300, "a", "b", "h2oframe_idx", "y"), "y");
        // The exports carry the index column's values: row 299 has 1299 and row 0 has 1000.
        assertEquals(1299, column("klimeFrame.csv", "h2oframe_idx")[299], 0);
        assertEquals(1000, column("modelpredsFrame.csv", "h2oframe_idx")[0], 0);
        assertEquals(1000, column("dtPathsFrame.csv", "h2oframe_idx")[0], 0);
    }

    @Test public void jobLifeEndsCompleteUnlockedAndClean() throws Exception {
        Frame fr = data(300, "a", "b", "y");
        Interpret in = prepare(fr, "y");
        Job<Interpret> job = in.execImpl();
        job.get();
        assertEquals(1, job.progress(), 0);
        assertEquals("Interpret Job Finished", job.progress_msg());
        assertNull(in._lockedBy);
        // After a successful run, the temporary keys and the input frame are gone from DKV.
        for (String k : new String[]{"_klime_frame_id", "_dt_leaf_id", "_interpret_id", "_frame_id"})
            assertNull(k, DKV.getGet((Key<?>) field(in, k)));
        Frame bad = data(300, "a", "b", "y");
        Interpret failing = prepare(bad, "y");
        failing._lime_method = null;
        // A null _lime_method makes the job throw, yet the run still releases its lock and removes
        // its input frame.
        assertThrows(NullPointerException.class, () -> failing.execImpl().get());
        assertNull(failing._lockedBy);
        assertNull(DKV.getGet(bad._key));
        Frame train = data(300, "a", "b", "y");
        Interpret noFrame = prepare(train, "y");
        // Without _frame_id the run still completes and leaves the training frame in DKV.
        noFrame._frame_id = null;
        noFrame.execImpl().get();
        assertNotNull(DKV.getGet(train._key));
    }

    @Test public void logLinesCarryTheExperimentId() throws Exception {
        // The list is synchronized because log events may arrive from several threads.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        AppenderSkeleton appender = new AppenderSkeleton() {
            // Records each message together with its mli-experiment-id MDC value.
            @Override protected void append(LoggingEvent e) { lines.add(e.getRenderedMessage() + "|" + e.getMDC("mli-experiment-id")); }
            @Override public void close() { }
            @Override public boolean requiresLayout() { return false; }
        };
        Logger.getRootLogger().addAppender(appender);
        try {
            run(data(300, "a", "b", "y"), "y", "_mli_experiment_id=exp-7");
        } finally {
            // The appender is removed in finally, so the root logger is restored even when the run
            // fails.
            Logger.getRootLogger().removeAppender(appender);
        }
        assertTrue(lines.contains("Running Partial Dependence|exp-7"));
    }

    @Test public void missingModelFailsFast() throws Exception {
        Interpret in = prepare(data(50, "a", "y"), "y");
        in._model_id = Key.make();
        // execImpl throws by itself, before any job runs, when the model key holds nothing.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, in::execImpl);
        assertEquals("Model not found.", e.getMessage());
    }
}
