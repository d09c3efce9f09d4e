/*
 * A mutable bean that PredictionService.predict returns.
 */
package oracle.advancedanalytics.prediction.model;

import java.math.BigDecimal;

/**
 * Result of scoring one row: the result row, its predicted value and, when given, its probability.
 */
public class Prediction
{
    private Row row;
    /**
     * Declared as Object so it can hold a class label or a number; the tests get both back as
     * strings.
     */
    private Object predictionValue;
    /**
     * Null for regression models, as scoringGivesClassWithProbabilityOrValue asserts.
     */
    private BigDecimal probability;

    public Row getRow()
    {
        return row;
    }

    public void setRow(Row row)
    {
        this.row = row;
    }

    public Object getPredictionValue()
    {
        return predictionValue;
    }

    public void setPredictionValue(Object predictionValue)
    {
        this.predictionValue = predictionValue;
    }

    public BigDecimal getProbability()
    {
        return probability;
    }

    public void setProbability(BigDecimal probability)
    {
        this.probability = probability;
    }
}
