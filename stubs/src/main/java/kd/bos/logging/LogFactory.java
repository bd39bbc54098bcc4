package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in of the host's log factory: logs through java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return logger::info;
    }
}
