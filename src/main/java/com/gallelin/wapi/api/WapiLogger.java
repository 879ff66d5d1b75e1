/*
 * Lets the library's messages go to a sink the caller picks; DEFAULT sends all of them to one
 * java.util.logging logger named "Wapi". Errors map to SEVERE, info to INFO, debug to FINE and
 * detailed debug to FINEST, so under java.util.logging's default INFO threshold only the error and
 * info messages appear.
 */
package com.gallelin.wapi.api;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where the wallet library writes what it does. DEFAULT goes to java.util.logging.
 */
public interface WapiLogger {
    void logError(String message);

    /**
     * The exception's stack trace goes to the sink along with the message.
     */
    void logError(String message, Exception e);

    void logInfo(String message);

    void logDebug(String message);

    /** detailed debug output, e.g. every address of an account */
    void logDDebug(String message);

    WapiLogger DEFAULT = new WapiLogger() {
        // Looked up once when DEFAULT is created and shared by all its methods.
        private final Logger _log = Logger.getLogger("Wapi");

        @Override
        public void logError(String message) {
            _log.severe(message);
        }

        @Override
        public void logError(String message, Exception e) {
            _log.log(Level.SEVERE, message, e);
        }

        @Override
        public void logInfo(String message) {
            _log.info(message);
        }

        @Override
        public void logDebug(String message) {
            _log.fine(message);
        }

        @Override
        public void logDDebug(String message) {
            _log.finest(message);
        }
    };
}
