/*
 * Wraps one java.util.logging logger per category and sends every level method through one private
 * log method. getLogger keeps one wrapper per category in a shared table under the class lock, so
 * repeated calls for a name return the same object. debug maps to FINE, profile to FINER, and the
 * others to the level of the same name.
 */
package com.bravoria.logging;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * Logger of a logging category. Messages name the class and the method they come from;
 * message parameters are filled in with MessageFormat ({0}, {1}, ...).
 */
public class Logger {

    /**
     * Shared by all callers of getLogger and never cleared, so a wrapper lives as long as the
     * class.
     */
    private static Hashtable loggers = new Hashtable();
    private java.util.logging.Logger log;

    private Logger(String category) {
        log = java.util.logging.Logger.getLogger(category);
    }

    public static synchronized Logger getLogger(String category) {
        Logger logger = (Logger) loggers.get(category);
        if (logger == null) {
            logger = new Logger(category);
            loggers.put(category, logger);
        }
        return logger;
    }

    public void debug(String className, String method, String message) {
        log(Level.FINE, className, method, message, null);
    }

    public void info(String className, String method, String message) {
        log(Level.INFO, className, method, message, null);
    }

    public void info(String className, String method, String message, Object[] params) {
        log(Level.INFO, className, method, message, params);
    }

    public void warning(String className, String method, String message, Object[] params) {
        log(Level.WARNING, className, method, message, params);
    }

    public void severe(String className, String method, String message) {
        log(Level.SEVERE, className, method, message, null);
    }

    public void severe(String className, String method, String message, Object[] params) {
        log(Level.SEVERE, className, method, message, params);
    }

    public void profile(String className, String method, String message, Object[] params) {
        log(Level.FINER, className, method, message, params);
    }

    public boolean isSevereEnabled() {
        return log.isLoggable(Level.SEVERE);
    }

    private void log(Level level, String className, String method, String message, Object[] params) {
        // The level is checked before any formatting, so a disabled level costs no MessageFormat
        // work.
        if (log.isLoggable(level)) {
            // With params null the message is written as is, braces included; with params, "Read
            // {0} rows" and {5} becomes "Read 5 rows".
            log.logp(level, className, method, params == null ? message : MessageFormat.format(message, params));
        }
    }
}
