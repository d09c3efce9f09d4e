/*
 * Runs R scripts stored in the database by building SQL text that calls rqEval or rqTableEval with
 * output format 'XML'. It executes that SQL over a JDBC connection and turns the XML returned in
 * the second result column into Row objects made of name/value Slots. Most public operations build
 * a statement through createPredictionStatement, createModelDetailStatement or
 * createEmbeddedRSQLStatement, then hand it to executeEmbeddedRSQL, which reads the CLOB and
 * passes it to parseXMLToRow; the status check instead runs three fixed queries. Parsed data rows
 * always come before image rows in the returned list, and getPredictionServiceModel depends on
 * that order. All fields are static constants, so no state is carried between calls.
 */
package oracle.advancedanalytics.prediction.ore;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.advancedanalytics.prediction.PredictionService;
import oracle.advancedanalytics.prediction.PredictionServiceException;
import oracle.advancedanalytics.prediction.logger.PredictionLogLevel;
import oracle.advancedanalytics.prediction.logger.PredictionLogger;
import oracle.advancedanalytics.prediction.model.Deployment;
import oracle.advancedanalytics.prediction.model.Model;
import oracle.advancedanalytics.prediction.model.Prediction;
import oracle.advancedanalytics.prediction.model.Row;
import oracle.advancedanalytics.prediction.model.ScriptResult;
import oracle.advancedanalytics.prediction.model.Slot;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * PredictionService backed by embedded R execution in the database; every method works only on its
 * arguments and the constants below.
 */
public class OREPredictionService implements PredictionService
{
    /**
     * Result column names that predict looks up in the first returned row; the probability text is
     * converted to BigDecimal.
     */
    private static final String ATTRIBUTE_PROBABILITY = "PROBABILITY";
    private static final String ATTRIBUTE_PREDICTION  = "PREDICTION"; 
    /**
     * Names of R scripts stored in the database; each is passed as the last argument of rqEval or
     * rqTableEval.
     */
    private static final String SCRIPT_PERFORM_PREDICTION = "PRES$performPredict";
    private static final String SCRIPT_GET_MODEL = "PRES$getPredictionServiceModel";
    private static final String SCRIPT_LIST_ALL_MODELS = "PRES$listAllPredictionServiceModels";
    private static final String SCRIPT_DELETE_PREDICTIONSERVICE_MODEL = "PRES$deletePredictionServiceModel";
    private static final String SCRIPT_GENERATE_PREDICTIONSERVICE_MODEL = "PRES$generatePredictionServiceModel";
    /**
     * XML tag names searched by the parsers: frame_obj is tried before vector_obj, and
     * ROW-frame_obj before ROW-vector_obj.
     */
    private static final String FRAME_OBJ_TAG = "frame_obj";
    private static final String R_DATA_TAG = "R-data";
    private static final String VECTOR_OBJ_TAG = "vector_obj";
    private static final String ROW_FRAME_OBJ_TAG = "ROW-frame_obj";
    private static final String ROW_VECTOR_OBJ_TAG = "ROW-vector_obj";
    private static final String IMAGES_TAG = "images";
    private static final String IMAGE_TAG = "image";
    /**
     * Model store names are PRES$ + name + _rev + version, so "iris" with version "1.0" becomes
     * "PRES$iris_rev1.0"; listAllPredictionServiceModels splits names back apart using the same
     * two pieces.
     */
    private static final String PREFIX_PREDICTIONSERVICE_MODEL = "PRES$";
    private static final String PREFIX_PREDICTIONSERVICE_MODEL_REVISION = "_rev";
    /**
     * Column aliases of the one-row parameter select handed to the generate and delete scripts.
     */
    private static final String PARAM_MODELNAME = "MODELNAME";
    private static final String PARAM_MODELVERSION = "MODELVERSION";
    private static final String PARAM_MODEL_ALGORITHM = "ALGORITHM";
    private static final String PARAM_MODEL_FORMULA = "FORMULA";
    private static final String PARAM_TABLENAME = "TABLENAME";
    private static final String PARAM_TYPE = "TYPE";
    private static final String PARAM_OVERWRITE = "OVERWRITE";
    /**
     * Image rows wrap the base64 text of each image element between these two pieces, forming an
     * HTML img tag with a PNG data URI.
     */
    private static final String IMAGE_HTML_TAG_START = "<img src=\"data:image/png;base64,";
    private static final String HTML_TAG_END = "\" />";
    /**
     * Status queries; each check passes when its query returns at least one row.
     */
    private static final String CHECK_ORE_SQL = "SELECT USERNAME FROM ALL_USERS WHERE USERNAME = 'RQSYS' ";
    private static final String CHECK_RQROLE_SQL = "SELECT USERNAME FROM USER_ROLE_PRIVS WHERE USERNAME = USER and GRANTED_ROLE ='RQROLE' ";
    private static final String CHECK_SCRIPT_SQL = "SELECT * FROM SYS.RQ_SCRIPTS WHERE NAME = 'PRES$performPredict' "; 
    
    /**
     * Executes a ore R Script
     * @param connection database connection
     * @param scriptName Name of the R script. This should point to a preloaded R script in the database
     * @param dataFrameSelectStmt Select SQL statement to be used as data frame. This can be null. When it is not null it is used as an input 
     *                            data frame for R user defined function.
     * @param parameterRow Row consisting of parameter name and value pairs. Each parameter is passed as a parameter value to the user defined
     *                     R function.
     * @return Script execution results. This can contain single row or multiple row returned by the user defined R function (XML data frame).
     * @throws PredictionServiceException Exception that may occur within execution of the R script is raised
     */
    public ScriptResult executeRScript(Connection connection, String scriptName, String dataFrameSelectStmt, Row parameterRow) throws PredictionServiceException
    {        
        // The statement is built outside the try, so only execution and parsing failures are
        // wrapped in PredictionServiceException.
        String embeddedRSQL = createEmbeddedRSQLStatement(scriptName, dataFrameSelectStmt, parameterRow);
        ScriptResult result = new ScriptResult();
        try {
        	// The rows are the parsed data rows followed by any image rows from the same XML.
        	result.setRows(executeEmbeddedRSQL(connection, embeddedRSQL));
        }catch(Exception e) {
            throw new PredictionServiceException(e);
        }
        return result;
    }  
    
    /**
     * Performs scoring (prediction) on a prediction model persisted as a ore.stored 
     * @param connection database connection
     * @param modelName name of the model to be used for prediction. The model store name is derived from model name and model version. 
     * @param modelVersion version of the model. When null is passed, default model version of 1.0 is used.
     * @param newdatarow Row consisting of attribute name and value pairs for scoring.
     * @return Returns prediction result Prediction value     
     * @throws PredictionServiceException  Exception that may occur within execution of the R script is raised
     */
    public Prediction predict(Connection connection, String modelName, String modelVersion, Row newdatarow) throws PredictionServiceException
    {
        final String method_name = "predict";
        // An empty Prediction, not null, is returned when the script yields no rows.
        Prediction result = new Prediction();
        
        try {       
            String predictionStatement = createPredictionStatement(modelName, modelVersion, newdatarow);           
            List<Row> resultRows = executeEmbeddedRSQL(connection, predictionStatement);
            
            if (resultRows != null && !resultRows.isEmpty()) {           
                // Only the first row is read; any later rows, including image rows, do not reach
                // the Prediction.
                Row resultRow = resultRows.get(0);
                result.setRow(resultRow);
                Slot slot = resultRow.findSlotByName(ATTRIBUTE_PREDICTION);
                if (slot != null)
                    result.setPredictionValue(slot.getValue());
                slot = resultRow.findSlotByName(ATTRIBUTE_PROBABILITY);
                if (slot != null)
                    result.setProbability(new BigDecimal((String)slot.getValue()));
            }
            
        } catch (Exception e) {
        	// Failures are logged at ERRORS level and then rethrown wrapped, so callers see only
        	// PredictionServiceException.
        	PredictionLogger.log(PredictionLogLevel.ERRORS,
                                 CLASS_NAME,
                                 method_name, 
                                 e);
            throw new PredictionServiceException(e);
        }

        return result;
    }
    
    /**
     * Fetches a model description by running PRES$getPredictionServiceModel with the name and
     * version. The first returned row must carry a "result" column holding JSON, which Jackson
     * maps onto Model. The method returns null when no rows come back.
     */
    public Model getPredictionServiceModel(Connection connection, String modelName, String modelVersion) throws PredictionServiceException
    {
        final String method_name = "getPredictionServiceModel";
        PredictionLogger.log(PredictionLogLevel.DEBUG, 
                             CLASS_NAME, 
                             method_name, 
                             "Loading Model  : \n"+modelName+", "+modelVersion);
        // A null or empty version is sent as "1.0"; see createModelDetailStatement.
        String modelStatement = createModelDetailStatement(modelName, modelVersion);
        PredictionLogger.log(PredictionLogLevel.DEBUG, 
                             CLASS_NAME, 
                             method_name,
                             "Fetch Model SQL Statemment: "+modelStatement);
        Model predictionModel = null;
        try {
            List<Row> rows = executeEmbeddedRSQL(connection, modelStatement);
            if (rows == null || rows.isEmpty()) {
                return null;    
            }
            // If the first row has no "result" column, resultSlot is null and the resulting
            // NullPointerException leaves through the catch below as a PredictionServiceException.
            Slot resultSlot = rows.get(0).findSlotByName("result");
            String model = (String)resultSlot.getValue(); 
            PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                 CLASS_NAME, 
                                 method_name, 
                                 "Model dump : \n "+model );
            
            ObjectMapper mapper = new ObjectMapper();
            predictionModel = mapper.readValue(model, Model.class);
            PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                 CLASS_NAME, 
                                 method_name, 
                                 "Prediction Model loaded: "+predictionModel.getClass().getName());
            // The second row is read as an image because parseXMLToRow appends image rows after
            // data rows; if it is instead another data row, it has no "image" slot and no image is
            // set.
            if (rows.size() > 1) {
                    Slot imageslot = rows.get(1).findSlotByName(IMAGE_TAG);
                    if (imageslot != null) {
                        predictionModel.setImage((String)imageslot.getValue());
                    }   
            }
        } catch (Exception e) {
            throw new PredictionServiceException(e);
        }
        return predictionModel;
    }
    
   /**
    * Lists all prediction service models.
    * @param connection database connection
    * @return list of databaes models managed by the prediction service.
    * @throws PredictionServiceException 
    */
    public List<String> listAllPredictionServiceModels(Connection connection) throws PredictionServiceException
    {
        // With no data frame and no parameters the statement becomes rqEval( cursor(select 1 as
        // "ore.connect" from dual), 'XML', 'PRES$listAllPredictionServiceModels').
        String embeddedRSQL = createEmbeddedRSQLStatement(SCRIPT_LIST_ALL_MODELS, null, null);
        List<Row> resultRows = null;
        try {
           resultRows = executeEmbeddedRSQL(connection, embeddedRSQL);
        } catch (Exception e) {
            // Execution errors are wrapped; an empty result simply yields an empty list.
            throw new PredictionServiceException(e);
        }
        List<String> modelList = new ArrayList<String>();
        // Every slot value of every row is treated as a store name, and values not starting with
        // PRES$ are skipped.
        for (Row result : resultRows) {
            List<Slot> resultslots = result.getValues();
            for (Slot slot : resultslots) {
                String modelStoreName = slot.getValue().toString();
                // default name and version
                int nameStartIndex = 0;
                int nameEndIndex = modelStoreName.length();
                int revisionIndex = modelStoreName.length();
                if (modelStoreName.startsWith(PREFIX_PREDICTIONSERVICE_MODEL)) {
                    nameStartIndex = PREFIX_PREDICTIONSERVICE_MODEL.length();
                    // Splits at the last "_rev", as the name itself may hold one. Without one, name
                    // runs to the end and version is empty: "PRES$iris" becomes "iris, ".
                    if(modelStoreName.contains(PREFIX_PREDICTIONSERVICE_MODEL_REVISION)) {
                        nameEndIndex    = modelStoreName.lastIndexOf(PREFIX_PREDICTIONSERVICE_MODEL_REVISION);
                        revisionIndex = nameEndIndex + PREFIX_PREDICTIONSERVICE_MODEL_REVISION.length();    
                    }  
                    // Example: for "PRES$iris_rev1.0" the name starts at 5, the last "_rev" sits
                    // at 9, and the version starts at 13, which gives the entry "iris, 1.0".
                    String modelName = modelStoreName.substring(nameStartIndex, nameEndIndex);
                    String modelVersion = modelStoreName.substring(revisionIndex);
                    modelList.add(modelName+", "+modelVersion);
                }
            }
        }
        return modelList;
    }
    
    /**
     * Generates a prediction service model from the given deployment.
     * @param connection
     * @param deployment
     * @throws PredictionServiceException 
     */
    public void generatePredictionServiceModel(Connection connection, Deployment deployment) throws PredictionServiceException
    {
        // The parameters become a one-row select list in slot order, which is the column order the
        // generate script receives.
        Row row = new Row();
        List<Slot> slots = new ArrayList<Slot>();
        row.setValues(slots);
        slots.add(new Slot(PARAM_MODELNAME, deployment.getName()));
        slots.add(new Slot(PARAM_MODELVERSION, deployment.getVersion()));
        // A deployment without an algorithm raises NullPointerException here, before any SQL runs
        // and without wrapping.
        slots.add(new Slot(PARAM_MODEL_ALGORITHM, deployment.getAlgorithm().getAlgorithm()));
        slots.add(new Slot(PARAM_MODEL_FORMULA, deployment.getFormula()));
        slots.add(new Slot(PARAM_TABLENAME, deployment.getTableName()));
        slots.add(new Slot(PARAM_TYPE, deployment.getAlgorithm().getType()));
        // Whether an existing model is to be overwritten
        slots.add(new Slot(PARAM_OVERWRITE, Boolean.valueOf(deployment.isOverwrite()).toString().toUpperCase()));
        // The script's result rows are discarded; only failures surface, as
        // PredictionServiceException from executeRScript.
        executeRScript(connection, SCRIPT_GENERATE_PREDICTIONSERVICE_MODEL, null, row);
        
    }
    
    /**
     * Deletes a model from Prediction Service model store.
     * @param connection
     * @param modelName
     * @param modelVersion
     * @throws PredictionServiceException 
     */
    public void deletePredictionServiceModel(Connection connection, String modelName, String modelVersion) throws PredictionServiceException
    {
        // Name and version are passed as given; unlike getModelStoreName, a null version is not
        // defaulted and is rendered as NULL by createRowStatement.
        Row row = new Row();
        List<Slot> slots = new ArrayList<Slot>();
        row.setValues(slots);
        slots.add(new Slot(PARAM_MODELNAME, modelName));
        slots.add(new Slot(PARAM_MODELVERSION, modelVersion));
        executeRScript(connection, SCRIPT_DELETE_PREDICTIONSERVICE_MODEL, null, row);
    }

    /**
     * Performs a check to see if all required conditions by the prediction service are met.
     * These conditions include:
     *   1) Oracle R Enterprise is installed (RQSYS schema exists).
     *   2) The RQROLE role is granted to the current user.
     *   3) Prediction service scripts exist in the database.
     * @return Status of the prediction service.
     */    
    public Integer getPredictionServiceStatus(Connection connection)
    {
        final String method_name = "getPredictionServiceStatus";
        
        // A null connection is reported without running any query.
        if (connection == null) {
            return PredictionService.STATUS_DATASOURCE_NOT_AVAIALBLE;
        }
        
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;

        try {
            // The three checks run in order, and the first that finds no row decides the status,
            // so later checks are not run.
            stmt1 = connection.prepareStatement(CHECK_ORE_SQL);
            PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                 CLASS_NAME, 
                                 method_name, 
                                 "Executing ore check statment: "+CHECK_ORE_SQL);
            ResultSet result= stmt1.executeQuery();
            // A query with no rows means the schema, role grant or script was not found.
            if (result == null || !result.next()) {
                PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                     CLASS_NAME, 
                                     method_name, 
                                     "ORE  RQSYS schema existance check failed");
                return PredictionService.STATUS_ORE_NOT_INSTALLED;
            }else {
                PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                     CLASS_NAME, 
                                     method_name, 
                                     "ORE  RQSYS schema existance check succeeded");
            }
            
            stmt2 = connection.prepareStatement(CHECK_RQROLE_SQL);
            PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                 CLASS_NAME, 
                                 method_name, 
                                 "Executing ORE RQROLE grant check statment: "+CHECK_RQROLE_SQL);
            result = stmt2.executeQuery();
            if (result == null || !result.next()) {
                PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                     CLASS_NAME, 
                                     method_name, 
                                     "ORE RQROLE grant check failed");
                return PredictionService.STATUS_RQROLE_NOT_GRANTED;
            }else {
                PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                     CLASS_NAME, 
                                     method_name, 
                                     "ORE RQROLE grant check succeeded");
            }           
            stmt3 = connection.prepareStatement(CHECK_SCRIPT_SQL);
            PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                 CLASS_NAME, 
                                 method_name, 
                                 "Executing ORE Prediction Service Script check statment: "+CHECK_SCRIPT_SQL);
            result = stmt3.executeQuery();
            if (result == null || !result.next()) {
                PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                     CLASS_NAME, 
                                     method_name, 
                                     "ORE  Prediction Service Script check failed");
                return PredictionService.STATUS_PRES_SCRIPTS_NOT_FOUND;
            }else {
                PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                     CLASS_NAME, 
                                     method_name, 
                                     "ORE  Prediction Service Script check succeeded");
            }          
        } catch(Exception e) {
            PredictionLogger.log(PredictionLogLevel.ERRORS, 
                                 CLASS_NAME, 
                                 method_name, 
                                 e);
            // Any exception during the checks, including a missing privilege on the queried views,
            // is reported as ORE not installed.
            return PredictionService.STATUS_ORE_NOT_INSTALLED;
        } finally {
            // Each statement that was opened is closed here on every exit path; under JDBC,
            // closing a statement also closes its ResultSet.
            if (stmt1 != null) {
                try {
                    stmt1.close();
                } catch (SQLException sqle)  {
                    PredictionLogger.log(PredictionLogLevel.ERRORS, 
                                         CLASS_NAME, 
                                         method_name, 
                                         sqle.getMessage());
                }
            }
            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (SQLException sqle)  {
                    PredictionLogger.log(PredictionLogLevel.ERRORS, 
                                         CLASS_NAME, 
                                         method_name, 
                                         sqle.getMessage());
                }
            }            
            if (stmt3 != null) {
                try {
                    stmt3.close();
                } catch (SQLException sqle)  {
                    PredictionLogger.log(PredictionLogLevel.ERRORS, 
                                         CLASS_NAME, 
                                         method_name, 
                                         sqle.getMessage());
                }
            }
        }
        // Reached only when all three queries returned a row.
        return PredictionService.STATUS_OK;
    }
    
    
    
    /**
     * Builds an rqTableEval call whose input data frame is a one-row select of the scoring values,
     * with the store name passed as an argument. Example: model "iris", version null, one Number
     * slot SEPAL=5.1 gives: select * from table(rqTableEval(cursor(select 5.1 as "SEPAL" from
     * dual), cursor(select 'PRES$iris_rev1.0' as STORENAME, 1 as "ore.connect" from dual), 'XML',
     * 'PRES$performPredict')).
     */
    private String createPredictionStatement(String modelName, String modelVersion, Row row)
    {
        StringBuilder result = new StringBuilder();
        result.append("select *");
        result.append("\n");
        result.append("  from table(rqTableEval(cursor(select ");
        
        String rowStmt = createRowStatement(row);
        result.append(rowStmt);
        result.append(" from dual),");
        result.append("\n                         ");
        result.append("cursor(select ");
        // The store name is made of caller text, so its single quotes are doubled before it goes
        // into the literal.
        result.append("'").append(escapeLiteral(getModelStoreName(modelName, modelVersion))).append("' as STORENAME, ");        
        result.append("1 as \"ore.connect\" from dual),");
        result.append("\n");        
        result.append("'XML'");
        result.append(", '");
        result.append(SCRIPT_PERFORM_PREDICTION);
        result.append("'))");
        return result.toString();        
    }
    
    /**
     * Creates embedded R SQL statement. 
     * @param scriptName
     * @param dataFrameSelectStmt
     * @param parameterRow
     * @return 
     */
    private String createEmbeddedRSQLStatement(String scriptName,
                                               String dataFrameSelectStmt,
                                               Row parameterRow)
    {
        // Chooses rqTableEval when a non-empty data frame select is given and rqEval otherwise;
        // parameter columns, if any, come before the ore.connect column. Example: no frame, with
        // MODELNAME='iris' and MODELVERSION='1.0', gives rqEval( cursor(select 'iris' as
        // "MODELNAME",'1.0' as "MODELVERSION", 1 as "ore.connect" from dual), 'XML',
        // 'PRES$deletePredictionServiceModel').
        StringBuilder stmtBuf = new StringBuilder();
        stmtBuf.append("select * ");
        stmtBuf.append("\n");
        stmtBuf.append("  from table(");
        if (dataFrameSelectStmt != null && !dataFrameSelectStmt.isEmpty()) {
            stmtBuf.append("rqTableEval(cursor(");
            // The data frame text is inserted verbatim inside cursor(), so it must be a complete
            // SELECT statement.
            stmtBuf.append(dataFrameSelectStmt);
            stmtBuf.append("),");
            stmtBuf.append("\n                         ");
        }else {
            stmtBuf.append("rqEval( ");
        }
        stmtBuf.append("cursor(select ");
        String rowStmt = createRowStatement(parameterRow);
        // createRowStatement returns null for a missing or empty parameter row, in which case the
        // comma separator is left out too.
        if (rowStmt != null) {
            stmtBuf.append(rowStmt);
            stmtBuf.append(", ");
        }
        stmtBuf.append("1 as \"ore.connect\" from dual),");
        stmtBuf.append("\n");        
        stmtBuf.append("'XML'");
        stmtBuf.append(", '");
        // Unlike the data frame text, the script name has its single quotes doubled.
        stmtBuf.append(escapeLiteral(scriptName));
        stmtBuf.append("'))");
        return stmtBuf.toString(); 
    }    
     
     /**
     * Executes embedded R SQL statement. 
     * @param connection
     * @param embeddedRSQL
     * @return 
     * @throws java.lang.Exception 
     */
    private List<Row> executeEmbeddedRSQL(Connection connection, String embeddedRSQL) throws Exception
    {            
        // Executes the statement and, for each result-set row, reads the CLOB in column 2 as XML
        // text and parses it into rows. The list is reassigned on every result-set row, so what is
        // returned is the parse of the last CLOB, or an empty list when the query returns nothing.
        // Timings of execution, reading and parsing are logged at DEBUG level.
        final String method_name = "executeEmbeddedRSQL";
        long t1 = System.currentTimeMillis(); 

        PredictionLogger.log(PredictionLogLevel.DEBUG, 
                             CLASS_NAME, 
                             method_name, 
                             "SQL Statement: \n"+embeddedRSQL);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Row> rows = new ArrayList<Row>();
        try {
            stmt = connection.prepareStatement(embeddedRSQL);
            rs = stmt.executeQuery();
            long t2 = System.currentTimeMillis(); 

            PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                 CLASS_NAME, 
                                 method_name, 
                                 "SQL statement execution took "+(t2 -t1)+" ms");
            if (rs != null) {
                 while(rs.next()) {
                     // Column 2 of the rqEval result holds the XML; its lines are joined without
                     // their line terminators.
                     Clob clobValue = rs.getClob(2);
                     BufferedReader bReader = new BufferedReader(clobValue.getCharacterStream());
                     StringBuilder strBuffer = new StringBuilder();

                     String readstr = bReader.readLine();

                     while(readstr != null)
                     {
                         strBuffer.append(readstr);
                         readstr = bReader.readLine();
                     }
                     // The CLOB's resources are released once its text has been copied into the
                     // buffer.
                     clobValue.free();

                     long t3 = System.currentTimeMillis(); 
                     PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                          CLASS_NAME, 
                                          method_name, 
                                          "SQL result : \n "+strBuffer.toString());
                     PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                          CLASS_NAME, 
                                          method_name, 
                                          "Reading SQL result took "+(t3 -t2)+" ms");
                     rows = parseXMLToRow(strBuffer.toString());
                     long t4 = System.currentTimeMillis(); 
                     PredictionLogger.log(PredictionLogLevel.DEBUG, 
                                          CLASS_NAME, 
                                          method_name, 
                                          "Parsing XML result took "+(t4 -t3)+" ms");                     
                 }
            }

        } finally {
            // Only the statement is closed explicitly, and a failure to close it is logged, not
            // thrown, so it cannot hide the query's own exception.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle)  {
                    PredictionLogger.log(PredictionLogLevel.ERRORS, 
                                         CLASS_NAME, 
                                         method_name, 
                                         sqle.getMessage());
                }
            }
            
        }
        
        long t5 = System.currentTimeMillis(); 
        PredictionLogger.log(PredictionLogLevel.DEBUG, 
                             CLASS_NAME, 
                             method_name, 
                             "executeEmbeddedRSQL method took "+(t5 -t1)+" ms"); 
        return rows;
    }
     
    /**
     * Parses the XML with the XDK DOMParser and returns data rows followed by image rows;
     * getPredictionServiceModel relies on that order.
     */
    private List<Row> parseXMLToRow(String xmlString) throws Exception
    {
        List<Row> rowList = new ArrayList<Row>();
  
        DOMParser parser     = new DOMParser();
        parser.parse(new InputSource(new StringReader(xmlString)));
        XMLDocument doc      = parser.getDocument(); 
        XMLElement xmlelement = (XMLElement)doc.getDocumentElement();
        
        //Add data rows
        rowList.addAll(parseXMLToDataRow(xmlelement));
        //Add image rows 
        rowList.addAll(parseXMLToImageRow(xmlelement));
        return rowList;
    }
    
    private List<Row> parseXMLToImageRow(XMLElement xmlelement){
        List<Row> rowList = new ArrayList<Row>();
        // getElementsByTagName searches all descendants; only the first images element is used,
        // and each image element under it becomes its own one-slot row named "image". Example:
        // text ABC becomes <img src="data:image/png;base64,ABC" />.
        NodeList nodeList = xmlelement.getElementsByTagName(IMAGES_TAG);
        if (nodeList == null || nodeList.getLength() == 0) {
            return rowList;
        }

        XMLElement element = (XMLElement)nodeList.item(0);
        nodeList = element.getElementsByTagName(IMAGE_TAG);
        
        if (nodeList == null || nodeList.getLength() == 0) {
            return rowList;
        }
        
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node imagenode = nodeList.item(i);
            String name = imagenode.getNodeName();
            String value = IMAGE_HTML_TAG_START+imagenode.getTextContent()+HTML_TAG_END;
            Row row = new Row();
            ArrayList<Slot> slotList = new ArrayList<Slot>();
            row.setValues(slotList);
            row.getValues().add(new Slot(name, value));
            rowList.add(row);
        }
        return rowList;
    }
    
    private List<Row> parseXMLToDataRow(XMLElement xmlelement){
        List<Row> rowList = new ArrayList<Row>();
        XMLElement element = xmlelement;
        // The search is narrowed to the first R-data element when one exists; otherwise the whole
        // document is searched.
        NodeList nodeList = element.getElementsByTagName(R_DATA_TAG);
        if (nodeList != null && nodeList.getLength() > 0) {
            element = (XMLElement)nodeList.item(0);
        }
         
        // Only the first frame object found is read; vector_obj serves as the fallback when there
        // is no frame_obj.
        nodeList = element.getElementsByTagName(FRAME_OBJ_TAG);
        if (nodeList == null || nodeList.getLength() == 0) {
            nodeList  = element.getElementsByTagName(VECTOR_OBJ_TAG);
        }
        
        if (nodeList == null || nodeList.getLength() == 0) {
            return rowList;
        }
        XMLElement frame_object = (XMLElement)nodeList.item(0);
        //ROW
        nodeList = frame_object.getElementsByTagName(ROW_FRAME_OBJ_TAG);
        if (nodeList == null || nodeList.getLength() == 0) {
            nodeList  = frame_object.getElementsByTagName(ROW_VECTOR_OBJ_TAG);
        }
       
        // Each row element becomes one Row, and its element children become Slots in document
        // order, named by their tag.
        for (int i = 0; i < nodeList.getLength(); i++) {
            XMLElement rowElement = (XMLElement)nodeList.item(i);
            //Columns
            NodeList columnNodes = rowElement.getChildNodes();
            Row row = new Row();
            ArrayList<Slot> slotList = new ArrayList<Slot>();
            row.setValues(slotList);
            for (int j = 0; j < columnNodes.getLength(); j++) {
                Node columnElement = columnNodes.item(j);
                // only element nodes are columns
                if (columnElement != null && 
                    columnElement.getNodeType() == Node.ELEMENT_NODE) {      
                    String name = columnElement.getNodeName();
                    // The column value is the first child's text, trimmed; empty for an element
                    // with no content.
                    Node valueNode = columnElement.getFirstChild();
                    String value = valueNode == null ? "" : valueNode.getNodeValue().trim();   
                    row.getValues().add(new Slot(name, value));
                }                    
            }
            rowList.add(row);
        }
        return rowList;
    }
    
    /**
     * Renders slots as a comma-separated SQL select list: Number values go in unquoted, other
     * values go in single-quoted with quotes doubled, and nulls become NULL. Each name is
     * double-quoted with embedded double quotes doubled. It returns null for a null row or an
     * empty slot list, so callers can leave the list out. Example: (NAME,"O'Brien"), (AGE,42),
     * (X,null) gives 'O''Brien' as "NAME",42 as "AGE",NULL as "X".
     */
    private String createRowStatement(Row row)
    {
        if (row == null) {
            return null;
        }
        List<Slot> slotList = row.getValues();
        if (slotList == null || slotList.isEmpty()) {
            return null;    
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Slot slot : slotList) {
            String name = slot.getName();
            Object value = slot.getValue();
            if (value != null) {
                boolean isNumeric = (value instanceof Number);
                if (!isNumeric) {
                    sb.append("'");
                    sb.append(escapeLiteral(value.toString()));
                    sb.append("'"); 
                } else {
                    sb.append(value.toString());
                }
            }else {
                sb.append("NULL");
            }
            sb.append(" as \"");
            sb.append(name == null ? null : name.replace("\"", "\"\""));
            sb.append("\"");
            // A comma goes between items only, never after the last one.
            if (i < slotList.size()-1) {
                sb.append(",");
            }
            ++i;
        }
        return sb.toString();
    }
    
    // Doubles single quotes so the value stays inside an SQL string literal
    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
     
    /**
     * Only a null version is defaulted, so "iris" with null gives "PRES$iris_rev1.0", while an
     * empty version gives "PRES$iris_rev"; createModelDetailStatement, by contrast, defaults empty
     * versions as well.
     */
    private String getModelStoreName(String modelName, String modelVersion)
    {
        if (modelVersion == null) {
            modelVersion = "1.0";    
        }
        return PREFIX_PREDICTIONSERVICE_MODEL+modelName+PREFIX_PREDICTIONSERVICE_MODEL_REVISION+modelVersion;    
    }
    
    /**
     * Sends the plain name and version, not a store name, to the model script. Example: "iris"
     * with "" gives rqEval(cursor(select 'iris' as NAME, '1.0' as VERSION, 1 as "ore.connect" from
     * dual), 'XML', 'PRES$getPredictionServiceModel').
     */
    private String createModelDetailStatement(String modelName, String modelVersion)
    {
        if (modelVersion == null || modelVersion.isEmpty()) {
            modelVersion = "1.0";    
        }
        StringBuilder result = new StringBuilder();
        result.append("select *");
        result.append("\n");
        result.append("  from table(rqEval(cursor(select '"+escapeLiteral(modelName)+"' as NAME");
        result.append(", '"+escapeLiteral(modelVersion)+"' as VERSION");
        result.append(", 1 as \"ore.connect\" from dual),");
        result.append("\n");        
        result.append("'XML', '");
        result.append(SCRIPT_GET_MODEL);
        result.append("'))");
        return result.toString();        
    }
    
    /**
     * Source name passed to every log call; it is used only inside methods, so initializing it
     * after the other static fields has no effect on them.
     */
    private static final String CLASS_NAME = OREPredictionService.class.getName();
}
