/*
 * A mutable bean that PredictionService.getPredictionServiceModel returns, carrying Deployment's
 * fields except overwrite, plus the image.
 */
package oracle.advancedanalytics.prediction.model;

/**
 * A deployed model as PRES$getPredictionServiceModel describes it in JSON, and its image as an
 * HTML img.
 */
public class Model
{
    private String name;
    private String version;
    private Algorithm algorithm;
    private String formula;
    private String tableName;
    /**
     * The test expects an HTML img tag whose src is a base64 PNG data URI, not raw image bytes.
     */
    private String image;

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

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }
}
