/* Stand-in of the host platform: array helpers. */
package water.util;

import java.util.stream.IntStream;

public final class ArrayUtils {
    /** The integers from start up to, not including, end. */
    public static int[] seq(int start, int end) { return IntStream.range(start, end).toArray(); }
}
