/*
 * DEBUG writes at FINE, which the default logging configuration does not print, and ERRORS writes
 * at SEVERE.
 */
package oracle.advancedanalytics.prediction.logger;

import java.util.logging.Level;

/**
 * Log levels of the prediction service and the java.util.logging level each is written at.
 */
public enum PredictionLogLevel
{
    DEBUG(Level.FINE),
    ERRORS(Level.SEVERE);

    private final Level level;

    private PredictionLogLevel(Level level)
    {
        this.level = level;
    }

    public Level getLevel()
    {
        return level;
    }
}
