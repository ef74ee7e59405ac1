/* Stand-in of the host platform: writes a model's MOJO, a zip with model.ini and model.json. */
package hex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.GsonBuilder;

public abstract class ModelMojoWriter<M extends Model> {
    protected final M model;

    protected ModelMojoWriter(M model) { this.model = model; }

    /** What scoring needs, written as model.json. */
    protected abstract Object data();

    public void writeTo(OutputStream os) {
        try (ZipOutputStream zip = new ZipOutputStream(os)) {
            zip.putNextEntry(new ZipEntry("model.ini"));
            // This stub's model.ini holds only the algo line, while the platform's writer also
            // writes info keys, columns and domains there.
            zip.write(("algo = " + model._parms.algoName() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("model.json"));
            zip.write(new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(data()).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
