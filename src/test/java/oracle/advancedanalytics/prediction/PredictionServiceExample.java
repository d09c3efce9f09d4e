/*
 * Drives the whole service once against the in-memory database from EmbeddedRDatabase.connect. It
 * creates FLOWERS, deploys a classifier and a regression model on it, lists, describes and scores
 * with them, and runs two scripts by name. It then deletes one model and shows a failing
 * prediction. Order matters: predict, describe and the scripts need the models deployed above
 * them, and the last list reflects the delete. createFlowers, deployment and row are
 * package-visible because PredictionServiceTest reuses them.
 */
package oracle.advancedanalytics.prediction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import embeddedr.EmbeddedRDatabase;

import oracle.advancedanalytics.prediction.model.Algorithm;
import oracle.advancedanalytics.prediction.model.Deployment;
import oracle.advancedanalytics.prediction.model.Model;
import oracle.advancedanalytics.prediction.model.Prediction;
import oracle.advancedanalytics.prediction.model.Row;
import oracle.advancedanalytics.prediction.model.Slot;

/**
 * Runs every job of the prediction service once on the database stand-in, over a small table of
 * flowers, and prints what each gives.
 */
public class PredictionServiceExample
{
    public static void main(String[] args) throws Exception
    {
        // Each connect gives a new, empty in-memory database with RQSYS, RQROLE and the PRES$
        // scripts already set up, so the table must be created before any deployment reads it.
        Connection connection = EmbeddedRDatabase.connect();
        createFlowers(connection);
        PredictionService service = PredictionServiceFactory.getInstance().getPredictionService();
        // On this freshly set up database the test expects 0, STATUS_OK.
        System.out.println("Status: " + service.getPredictionServiceStatus(connection));

        // Only the type decides how the in-memory database scores: classification votes among the
        // nearest training rows, regression averages their targets, whatever the algorithm name.
        service.generatePredictionServiceModel(connection, deployment("species", "1.0", "ksvm", "classification", "SPECIES ~ PETAL_LENGTH + PETAL_WIDTH"));
        service.generatePredictionServiceModel(connection, deployment("width", "1.0", "lm", "regression", "PETAL_WIDTH ~ PETAL_LENGTH"));
        System.out.println("Models: " + service.listAllPredictionServiceModels(connection));

        // A null version still finds species 1.0, the only version deployed; the tests check the
        // same for an empty version.
        Model model = service.getPredictionServiceModel(connection, "species", null);
        System.out.println("Model: " + model.getName() + " " + model.getVersion() + ", " + model.getAlgorithm().getAlgorithm()
                           + " (" + model.getAlgorithm().getType() + "), " + model.getFormula() + " on " + model.getTableName()
                           + ", image set: " + (model.getImage() != null));

        // The nearest rows to 4.6 x 1.4 by squared distance are (4.7, 1.4) at 0.01, (4.5, 1.5) at
        // 0.02 and (4.9, 1.5) at 0.10, all versicolor, so this prints versicolor with probability
        // 1.
        Prediction prediction = service.predict(connection, "species", "1.0", row("PETAL_LENGTH", 4.6, "PETAL_WIDTH", 1.4));
        System.out.println("Species of 4.6 x 1.4: " + prediction.getPredictionValue() + ", probability " + prediction.getProbability());
        // Regression on PETAL_LENGTH alone: the nearest lengths to 5.4 are 5.6, 5.1 and 5.9, with
        // widths 1.8, 1.9 and 2.1, so the value is 5.8 / 3, about 1.93, and the probability prints
        // null.
        prediction = service.predict(connection, "width", null, row("PETAL_LENGTH", 5.4));
        System.out.println("Width of length 5.4: " + prediction.getPredictionValue() + ", probability " + prediction.getProbability());

        System.out.println("Whole table scored:");
        // The store name is built as PRES$ + name + _rev + version, so this scores every FLOWERS
        // row with species 1.0. Each printed row carries PREDICTION and PROBABILITY besides the
        // input columns.
        for (Row scored : service.executeRScript(connection, "PRES$performPredict", "select * from FLOWERS",
                                                 row("STORENAME", "PRES$species_rev1.0")).getRows()) {
            System.out.println("  " + format(scored));
        }
        // With a null select the script gets no data frame, only the parameter row. The in-memory
        // database answers with a row whose result column holds width 1.0 as JSON, plus a picture.
        for (Row result : service.executeRScript(connection, "PRES$getPredictionServiceModel", null,
                                                 row("NAME", "width", "VERSION", "1.0")).getRows()) {
            System.out.println("Parameters only: " + format(result));
        }

        service.deletePredictionServiceModel(connection, "width", "1.0");
        // Prints only "species, 1.0", the entry format the tests assert.
        System.out.println("Models after deleting width: " + service.listAllPredictionServiceModels(connection));
        try {
            // colour was never deployed, so predict throws; the printed message is the cause's
            // toString, since the exception takes only a cause.
            service.predict(connection, "colour", null, row("PETAL_LENGTH", 4.6, "PETAL_WIDTH", 1.4));
        } catch (PredictionServiceException e) {
            System.out.println("Scoring with a model that does not exist: " + e.getMessage());
        }
        connection.close();
    }

    /**
     * Creates the caller's table FLOWERS: a dozen flowers, their petal length and width and their
     * species.
     */
    static void createFlowers(Connection connection) throws Exception
    {
        connection.createStatement().execute("create table FLOWERS (PETAL_LENGTH number, PETAL_WIDTH number, SPECIES varchar2(20))");
        // Four rows per species. The setosa petals are much shorter and narrower than the rest, so
        // the three nearest rows of any setosa row are setosa.
        Object[][] flowers = {{1.4, 0.2, "setosa"}, {1.3, 0.2, "setosa"}, {1.5, 0.2, "setosa"}, {1.7, 0.4, "setosa"},
                              {4.7, 1.4, "versicolor"}, {4.5, 1.5, "versicolor"}, {4.9, 1.5, "versicolor"}, {4.0, 1.3, "versicolor"},
                              {6.0, 2.5, "virginica"}, {5.1, 1.9, "virginica"}, {5.9, 2.1, "virginica"}, {5.6, 1.8, "virginica"}};
        // One prepared insert is reused for every row; setObject lets the driver bind each Double
        // and String, and parameter indexes start at 1.
        PreparedStatement insert = connection.prepareStatement("insert into FLOWERS values (?, ?, ?)");
        for (Object[] flower : flowers) {
            for (int i = 0; i < flower.length; i++) {
                insert.setObject(i + 1, flower[i]);
            }
            insert.executeUpdate();
        }
        insert.close();
    }

    /**
     * Builds a deployment on FLOWERS with overwrite left false; tests that need overwriting set it
     * themselves.
     */
    static Deployment deployment(String name, String version, String algorithmName, String type, String formula)
    {
        Algorithm algorithm = new Algorithm();
        algorithm.setAlgorithm(algorithmName);
        algorithm.setType(type);
        Deployment deployment = new Deployment();
        deployment.setName(name);
        deployment.setVersion(version);
        deployment.setAlgorithm(algorithm);
        deployment.setFormula(formula);
        deployment.setTableName("FLOWERS");
        return deployment;
    }

    /**
     * A row of the given name and value pairs.
     */
    static Row row(Object... namesAndValues)
    {
        List<Slot> slots = new ArrayList<Slot>();
        // Takes names and values alternately, so row("A", 1, "B", 2) gives slots A=1 and B=2. An
        // odd count throws ArrayIndexOutOfBoundsException, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            slots.add(new Slot((String)namesAndValues[i], namesAndValues[i + 1]));
        }
        Row row = new Row();
        row.setValues(slots);
        return row;
    }

    private static String format(Row row)
    {
        StringBuilder text = new StringBuilder();
        for (Slot slot : row.getValues()) {
            // Joins the slots as NAME=value with ", " between them, using the empty builder to
            // spot the first slot; a null value prints as null.
            text.append(text.length() == 0 ? "" : ", ").append(slot.getName()).append('=').append(slot.getValue());
        }
        return text.toString();
    }
}
