// Stand-in of the kd.bos platform: loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        final Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // Logs at FINE, which default java.util.logging settings hide; the platform's
                // logger writes info at info level.
                logger.fine(message);
            }

            @Override
            public void info(String message, Object... args) {
                logger.fine(message + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void error(String message) {
                logger.warning(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }

            @Override
            public void error(String message, Object... args) {
                logger.warning(message + " " + java.util.Arrays.toString(args));
            }
        };
    }
}
