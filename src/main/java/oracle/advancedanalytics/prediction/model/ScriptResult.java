/*
 * A mutable holder for the rows PredictionService.executeRScript returns, stored as given.
 */
package oracle.advancedanalytics.prediction.model;

import java.util.List;

/**
 * Rows returned by an R script: data rows first, then image rows.
 */
public class ScriptResult
{
    private List<Row> rows;

    public List<Row> getRows()
    {
        return rows;
    }

    public void setRows(List<Row> rows)
    {
        this.rows = rows;
    }
}
