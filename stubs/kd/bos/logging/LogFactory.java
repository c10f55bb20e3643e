/*
 * Stand-in for the host platform's logging API: logs through java.util.logging, formats "{}"
 * placeholders in order.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This stub writes through java.util.logging, not through the platform's own logging backend.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new JulLog(Logger.getLogger(cls.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void warn(String msg) {
            logger.log(Level.WARNING, msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.log(Level.WARNING, msg, t);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            StringBuilder sb = new StringBuilder();
            int argIdx = 0;
            int from = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at);
                sb.append(args != null && argIdx < args.length ? String.valueOf(args[argIdx++]) : "{}");
                from = at + 2;
            }
            sb.append(format.substring(from));
            if (args != null && argIdx < args.length && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            logger.log(level, sb.toString(), thrown);
        }
    }
}
