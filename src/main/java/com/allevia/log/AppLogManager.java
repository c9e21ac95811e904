/*
 * One shared instance. write logs the message and details joined by a space, or the message alone
 * when details is empty: ("Not found token", "") logs "Not found token".
 */
package com.allevia.log;

import java.util.logging.Logger;

/**
 * The app's log, written through java.util.logging to the logger TokenManager logs to.
 */
public class AppLogManager {
    private static final AppLogManager INSTANCE = new AppLogManager();
    private final Logger mLogger = Logger.getLogger("LOG");

    public static AppLogManager getInstance() {
        return INSTANCE;
    }

    public void write(LogLevel level, String message, String details) {
        // details must not be null, since isEmpty is called on it.
        mLogger.log(level.mLevel, details.isEmpty() ? message : message + " " + details);
    }
}
