/*
 * A mutable bean of two unchecked strings, carried by both Deployment and Model; the example and
 * tests use R-style names such as ksvm, lm or knn.
 */
package oracle.advancedanalytics.prediction.model;

/**
 * The R function that fits a model, and the model's type: "classification" or "regression".
 */
public class Algorithm
{
    private String algorithm;
    private String type;

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
