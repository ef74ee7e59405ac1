/* Stand-in of the host platform: paths are files on this machine. */
package water.util;

import java.io.File;
import java.net.URI;

public final class FileUtils {
    public static URI getURI(String path) { return new File(path).getAbsoluteFile().toURI(); }
}
