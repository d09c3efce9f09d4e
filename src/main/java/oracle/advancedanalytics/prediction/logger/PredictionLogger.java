/*
 * Static helpers that write one record at the chosen level, passing the source class and method
 * explicitly through logp instead of letting the logger infer them.
 */
package oracle.advancedanalytics.prediction.logger;

import java.util.logging.Logger;

/**
 * Writes the prediction service's log lines through java.util.logging, on the logger of the
 * class that logs.
 */
public class PredictionLogger
{
    private PredictionLogger()
    {
    }

    public static void log(PredictionLogLevel level, String className, String methodName, String message)
    {
        Logger.getLogger(className).logp(level.getLevel(), className, methodName, message);
    }

    public static void log(PredictionLogLevel level, String className, String methodName, Throwable throwable)
    {
        // The record's text is the throwable's own message, which may be null; the throwable is
        // attached so its stack trace is logged too.
        Logger.getLogger(className).logp(level.getLevel(), className, methodName, throwable.getMessage(), throwable);
    }
}
