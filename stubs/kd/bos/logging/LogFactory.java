/* Stand-in for the host platform: loggers that write through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg, Object... args) {
                write(Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                write(Level.WARNING, msg, args);
            }

            public void error(String msg, Object... args) {
                write(Level.SEVERE, msg, args);
            }

            public void debug(String msg, Object... args) {
                write(Level.FINE, msg, args);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            private void write(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                String pattern = String.valueOf(msg);
                int argIndex = 0;
                for (int i = 0; i < pattern.length(); i++) {
                    if (pattern.startsWith("{}", i) && args != null && argIndex < args.length) {
                        text.append(args[argIndex++]);
                        i++;
                    } else {
                        text.append(pattern.charAt(i));
                    }
                }
                Throwable thrown = null;
                if (args != null && args.length > argIndex && args[args.length - 1] instanceof Throwable) {
                    thrown = (Throwable) args[args.length - 1];
                }
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
