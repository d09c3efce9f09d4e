/*
 * A checked exception that carries only a cause, so its message is the cause's toString.
 */
package oracle.advancedanalytics.prediction;

/**
 * Raised by the prediction service for any failure; the cause is the original exception.
 */
public class PredictionServiceException extends Exception
{
    public PredictionServiceException(Throwable cause)
    {
        super(cause);
    }
}
