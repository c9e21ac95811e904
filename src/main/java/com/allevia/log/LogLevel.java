/*
 * ERROR, the only level, maps to Level.SEVERE, so its records show as SEVERE.
 */
package com.allevia.log;

import java.util.logging.Level;

/**
 * Levels of the app's log, each written at its java.util.logging level.
 */
public enum LogLevel {
    ERROR(Level.SEVERE);

    final Level mLevel;

    LogLevel(Level level) {
        mLevel = level;
    }
}
