/*
 * JUnit 5 tests of the prediction service, each on a fresh in-memory database holding the
 * example's FLOWERS table, built with the example's deployment and row helpers. Each test deploys
 * what it needs through deploy, then checks the service's answers against values worked out by
 * hand. The expected predictions follow from the in-memory database's three-nearest-rows scoring
 * over the twelve flowers.
 */
package oracle.advancedanalytics.prediction;

import static oracle.advancedanalytics.prediction.PredictionServiceExample.deployment;
import static oracle.advancedanalytics.prediction.PredictionServiceExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import embeddedr.EmbeddedRDatabase;

import oracle.advancedanalytics.prediction.model.Deployment;
import oracle.advancedanalytics.prediction.model.Model;
import oracle.advancedanalytics.prediction.model.Prediction;
import oracle.advancedanalytics.prediction.model.Row;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PredictionServiceTest
{
    /**
     * The formula of species 1.0 in most tests, kept so the describe and overwrite checks can
     * compare against it.
     */
    private static final String SPECIES = "SPECIES ~ PETAL_LENGTH + PETAL_WIDTH";

    /**
     * JUnit creates a new test instance per test method by default, so this field is fetched from
     * the factory again for every test.
     */
    private final PredictionService service = PredictionServiceFactory.getInstance().getPredictionService();
    private Connection connection;

    @BeforeEach
    public void connect() throws Exception
    {
        // An unnamed H2 in-memory database is private to its connection, so tables and models
        // never carry over between tests.
        connection = EmbeddedRDatabase.connect();
        PredictionServiceExample.createFlowers(connection);
    }

    @AfterEach
    public void close() throws Exception
    {
        // Closing the connection discards that private database and everything deployed in it.
        connection.close();
    }

    /**
     * The algorithm name is always knn; only the type changes how the in-memory database scores.
     */
    private void deploy(String name, String version, String type, String formula) throws Exception
    {
        service.generatePredictionServiceModel(connection, deployment(name, version, "knn", type, formula));
    }

    @Test
    public void readinessReportsTheFirstCheckThatFails() throws Exception
    {
        // A null connection is reported as not available rather than throwing.
        assertEquals(PredictionService.STATUS_DATASOURCE_NOT_AVAIALBLE, service.getPredictionServiceStatus(null));
        assertEquals(PredictionService.STATUS_OK, service.getPredictionServiceStatus(connection));
        // Each delete below removes one more prerequisite and keeps the earlier removals. So each
        // assert shows that the newly broken check runs before those already broken: installation
        // first, then role, then scripts.
        connection.createStatement().execute("delete from SYS.RQ_SCRIPTS");
        assertEquals(PredictionService.STATUS_PRES_SCRIPTS_NOT_FOUND, service.getPredictionServiceStatus(connection));
        connection.createStatement().execute("delete from USER_ROLE_PRIVS");
        assertEquals(PredictionService.STATUS_RQROLE_NOT_GRANTED, service.getPredictionServiceStatus(connection));
        connection.createStatement().execute("delete from ALL_USERS");
        assertEquals(PredictionService.STATUS_ORE_NOT_INSTALLED, service.getPredictionServiceStatus(connection));
        // A missing ALL_USERS table still gives not installed, so a failing query counts the same
        // as an absent RQSYS row.
        connection.createStatement().execute("drop table ALL_USERS");
        assertEquals(PredictionService.STATUS_ORE_NOT_INSTALLED, service.getPredictionServiceStatus(connection));
    }

    @Test
    public void deployedModelsAreListedAndOverwrittenOnlyWhenAsked() throws Exception
    {
        deploy("species", "1.0", "classification", SPECIES);
        deploy("species", "2.0", "classification", "SPECIES ~ .");
        deploy("width", "1.0", "regression", "PETAL_WIDTH ~ PETAL_LENGTH");
        // Entries read "name, version" and come in store-name order, which the in-memory database
        // keeps sorted.
        assertEquals(List.of("species, 1.0", "species, 2.0", "width, 1.0"), service.listAllPredictionServiceModels(connection));

        Deployment again = deployment("species", "1.0", "knn", "classification", "SPECIES ~ PETAL_LENGTH");
        // overwrite is false by default, so deploying species 1.0 again throws, and the next line
        // proves the first formula survived.
        assertThrows(PredictionServiceException.class, () -> service.generatePredictionServiceModel(connection, again));
        assertEquals(SPECIES, service.getPredictionServiceModel(connection, "species", "1.0").getFormula());
        again.setOverwrite(true);
        // With overwrite set, the same deployment replaces the stored model.
        service.generatePredictionServiceModel(connection, again);
        assertEquals("SPECIES ~ PETAL_LENGTH", service.getPredictionServiceModel(connection, "species", "1.0").getFormula());
    }

    @Test
    public void describedModelCarriesItsDeploymentAndImage() throws Exception
    {
        deploy("species", "1.0", "classification", SPECIES);
        Model model = service.getPredictionServiceModel(connection, "species", null);
        assertEquals("species", model.getName());
        assertEquals("1.0", model.getVersion());
        assertEquals("knn", model.getAlgorithm().getAlgorithm());
        assertEquals("classification", model.getAlgorithm().getType());
        assertEquals(SPECIES, model.getFormula());
        assertEquals("FLOWERS", model.getTableName());
        assertTrue(model.getImage().startsWith("<img src=\"data:image/png;base64,"));
        // An empty version, like null, resolves to the one deployed version; asking for 2.0, which
        // was never deployed, gives null instead of throwing.
        assertEquals("1.0", service.getPredictionServiceModel(connection, "species", "").getVersion());
        assertNull(service.getPredictionServiceModel(connection, "species", "2.0"));
    }

    @Test
    public void scoringGivesClassWithProbabilityOrValue() throws Exception
    {
        deploy("species", "1.0", "classification", SPECIES);
        deploy("width", "1.0", "regression", "PETAL_WIDTH ~ PETAL_LENGTH");
        // Squared distances from (5.0, 1.7): (4.9, 1.5) versicolor and (5.1, 1.9) virginica at
        // about 0.05, then (4.7, 1.4) versicolor at 0.18. Two of three votes give versicolor, with
        // probability 2/3.
        Prediction species = service.predict(connection, "species", null, row("PETAL_LENGTH", 5.0, "PETAL_WIDTH", 1.7));
        assertEquals("versicolor", species.getPredictionValue());
        assertEquals(2.0 / 3, species.getProbability().doubleValue(), 1e-9);
        // The echoed input comes back as the text "5.0", not the Double it was sent as.
        assertEquals("5.0", species.getRow().findSlotByName("PETAL_LENGTH").getValue());

        // A text value is accepted as a number. The nearest lengths to 2.0 are 1.7, 1.5 and 1.4,
        // with widths 0.4, 0.2 and 0.2, so the value is 0.8 / 3, returned as a String with no
        // probability.
        Prediction width = service.predict(connection, "width", "1.0", row("PETAL_LENGTH", "2.0"));
        assertEquals(0.8 / 3, Double.parseDouble((String)width.getPredictionValue()), 1e-9);
        assertNull(width.getProbability());

        // A null slot value comes back as an empty string, since the in-memory database writes
        // null as an empty element.
        Prediction noted = service.predict(connection, "species", null, row("PETAL_LENGTH", 5.0, "PETAL_WIDTH", 1.7, "NOTE", null));
        assertEquals("", noted.getRow().findSlotByName("NOTE").getValue());

        // Scoring with a model that was never deployed throws rather than giving a null
        // prediction.
        assertThrows(PredictionServiceException.class,
                     () -> service.predict(connection, "colour", null, row("PETAL_LENGTH", 5.0, "PETAL_WIDTH", 1.7)));
    }

    @Test
    public void deletedModelLeavesTheList() throws Exception
    {
        deploy("species", "1.0", "classification", SPECIES);
        deploy("width", "1.0", "regression", "PETAL_WIDTH ~ PETAL_LENGTH");
        service.deletePredictionServiceModel(connection, "width", "1.0");
        assertEquals(List.of("species, 1.0"), service.listAllPredictionServiceModels(connection));
        // A second delete of the same model throws, because its datastore is already gone.
        assertThrows(PredictionServiceException.class, () -> service.deletePredictionServiceModel(connection, "width", "1.0"));
    }

    @Test
    public void scriptsRunOverASelectOrOnParametersAlone() throws Exception
    {
        deploy("species", "1.0", "classification", SPECIES);
        // Only the four setosa rows are selected, and each one's three nearest training rows are
        // setosa, itself included, so all score setosa.
        List<Row> scored = service.executeRScript(connection, "PRES$performPredict", "select * from FLOWERS where SPECIES = 'setosa'",
                                                  row("STORENAME", "PRES$species_rev1.0")).getRows();
        assertEquals(4, scored.size());
        for (Row row : scored) {
            assertEquals("setosa", row.findSlotByName("PREDICTION").getValue());
        }

        // This script needs neither a select nor parameters; the first value of its first row is
        // the only store name, PRES$species_rev1.0.
        List<Row> models = service.executeRScript(connection, "PRES$listAllPredictionServiceModels", null, null).getRows();
        assertEquals("PRES$species_rev1.0", models.get(0).getValues().get(0).getValue());

        // A script name absent from SYS.RQ_SCRIPTS makes the call throw.
        assertThrows(PredictionServiceException.class,
                     () -> service.executeRScript(connection, "PRES$noSuchScript", null, row("NAME", "species")));
    }

    @Test
    public void quotesInNamesStayInsideTheirLiterals() throws Exception
    {
        // The name holds a quote, and the test's name requires it to stay inside its SQL literal.
        // Listing shows it unchanged, and (1.4, 0.3), whose nearest rows are setosa, scores setosa
        // under that name.
        deploy("o'brien", "1.0", "classification", SPECIES);
        assertEquals(List.of("o'brien, 1.0"), service.listAllPredictionServiceModels(connection));
        assertEquals("setosa", service.predict(connection, "o'brien", null, row("PETAL_LENGTH", 1.4, "PETAL_WIDTH", 0.3)).getPredictionValue());
    }
}
