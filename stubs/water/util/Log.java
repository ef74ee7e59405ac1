/* Stand-in of the host platform: logging through log4j; each line shows the MDC value mli-experiment-id. */
package water.util;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class Log {
    private static final Logger LOG = Logger.getLogger("water");

    static {
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements())
            root.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss.SSS} %-5p [%X{mli-experiment-id}] %m%n")));
    }

    public static void info(Object message) { LOG.info(message); }
}
