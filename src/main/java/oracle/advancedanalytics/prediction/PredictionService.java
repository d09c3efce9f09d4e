/*
 * Declares the jobs a caller runs on its own database connection: deploying a model from a table,
 * listing, describing, scoring with and deleting models, running a named R script directly, and a
 * readiness check. Every method but the status check reports failure only by throwing
 * PredictionServiceException.
 */
package oracle.advancedanalytics.prediction;

import java.sql.Connection;
import java.util.List;

import oracle.advancedanalytics.prediction.model.Deployment;
import oracle.advancedanalytics.prediction.model.Model;
import oracle.advancedanalytics.prediction.model.Prediction;
import oracle.advancedanalytics.prediction.model.Row;
import oracle.advancedanalytics.prediction.model.ScriptResult;

/**
 * Prediction service that PredictionServiceFactory hands out. Every call runs on the caller's
 * database connection.
 */
public interface PredictionService
{
    /**
     * Codes that getPredictionServiceStatus answers with. The tests expect the first failing check
     * to decide the code, in the order datasource, installation, role, scripts.
     */
    Integer STATUS_OK = 0;
    Integer STATUS_DATASOURCE_NOT_AVAIALBLE = 1;
    Integer STATUS_ORE_NOT_INSTALLED = 2;
    Integer STATUS_RQROLE_NOT_GRANTED = 3;
    Integer STATUS_PRES_SCRIPTS_NOT_FOUND = 4;

    ScriptResult executeRScript(Connection connection, String scriptName, String dataFrameSelectStmt, Row parameterRow) throws PredictionServiceException;

    Prediction predict(Connection connection, String modelName, String modelVersion, Row newdatarow) throws PredictionServiceException;

    Model getPredictionServiceModel(Connection connection, String modelName, String modelVersion) throws PredictionServiceException;

    List<String> listAllPredictionServiceModels(Connection connection) throws PredictionServiceException;

    void generatePredictionServiceModel(Connection connection, Deployment deployment) throws PredictionServiceException;

    void deletePredictionServiceModel(Connection connection, String modelName, String modelVersion) throws PredictionServiceException;

    Integer getPredictionServiceStatus(Connection connection);
}
