// Stand-in for the host platform (kd.bos): loggers writing to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each call wraps a java.util.logging Logger named after the class.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        final Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }
        };
    }
}
