/*
 * A mutable bean filled through setters and handed to
 * PredictionService.generatePredictionServiceModel; nothing in this class checks its fields.
 */
package oracle.advancedanalytics.prediction.model;

/**
 * What a model is built from: its name and version, the algorithm, the R formula and the table
 * of training rows, and whether an existing model of that name and version is overwritten.
 */
public class Deployment
{
    private String name;
    private String version;
    private Algorithm algorithm;
    /**
     * An R-style formula, target ~ predictors joined by +, or target ~ . for every other column,
     * as the tests deploy it.
     */
    private String formula;
    /**
     * Table the training rows come from; PredictionServiceExample.deployment always sets FLOWERS.
     */
    private String tableName;
    /**
     * Left false, a second deployment of the same name and version fails, and the test shows the
     * first model kept after that failure.
     */
    private boolean overwrite;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public Algorithm getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm(Algorithm algorithm)
    {
        this.algorithm = algorithm;
    }

    public String getFormula()
    {
        return formula;
    }

    public void setFormula(String formula)
    {
        this.formula = formula;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite)
    {
        this.overwrite = overwrite;
    }
}
