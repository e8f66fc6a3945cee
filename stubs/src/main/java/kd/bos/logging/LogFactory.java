// Stand-in of the host platform: loggers, written through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }

            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }

            public void info(String message) {
                logger.info(message);
            }
        };
    }
}
