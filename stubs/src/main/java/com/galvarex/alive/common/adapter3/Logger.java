/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

/**
 * Adapter logger: writes "LEVEL [name] message" (and the stack trace of a throwable) to System.err.
 * The level is the system property adapter.log.level: ERROR, WARN, INFO (default) or DEBUG.
 */
public class Logger {
    private static final String[] LEVELS = {"ERROR", "WARN", "INFO", "DEBUG"};

    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public static Logger getDefaultLogger(String name) {
        return new Logger(name);
    }

    private static int threshold() {
        String level = System.getProperty("adapter.log.level", "INFO").trim().toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) {
                return i;
            }
        }
        return 2;
    }

    private void log(int level, Object message, Throwable t) {
        if (level > threshold()) {
            return;
        }
        if (t == null && message instanceof Throwable) {
            t = (Throwable) message;
        }
        synchronized (System.err) {
            System.err.println(LEVELS[level] + " [" + name + "] " + message);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }

    public boolean isDebugEnabled() {
        return threshold() >= 3;
    }

    public void debug(Object message) {
        log(3, message, null);
    }

    public void debug(Object message, Throwable t) {
        log(3, message, t);
    }

    public void info(Object message) {
        log(2, message, null);
    }

    public void warn(Object message) {
        log(1, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(1, message, t);
    }

    public void error(Object message) {
        log(0, message, null);
    }

    public void error(Object message, Throwable t) {
        log(0, message, t);
    }
}
