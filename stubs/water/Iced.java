/* Stand-in of the host platform: a value that can be copied and written as JSON. */
package water;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class Iced<T extends Iced> implements Cloneable {
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public String toJsonString() { return GSON.toJson(this); }

    @SuppressWarnings("unchecked")
    @Override public T clone() {
        try {
            return (T) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
