/*
 * Stand-in for an Oracle database with embedded R execution, which cannot be had here. Plain SQL
 * goes unchanged to a fresh in-memory H2 database in Oracle mode. An rqEval or rqTableEval call
 * runs one of the five PRES$ scripts, written here in Java over in-memory datastores, and answers
 * one row whose second column is a CLOB holding the script's result as XML. The stand-in fits no
 * R algorithm: a model scores a row by its nearest training rows.
 */
package embeddedr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

public class EmbeddedRDatabase implements InvocationHandler
{
    private static final String[] SCRIPTS = {"PRES$generatePredictionServiceModel", "PRES$performPredict",
                                             "PRES$getPredictionServiceModel", "PRES$listAllPredictionServiceModels",
                                             "PRES$deletePredictionServiceModel"};
    private static final Pattern RQ_CALL = Pattern.compile("(?is)\\s*select\\s+\\*\\s+from\\s+table\\s*\\(\\s*(rqEval|rqTableEval)\\s*\\(");
    private static final Pattern CURSOR = Pattern.compile("(?is)\\s*,?\\s*cursor\\s*\\(");
    private static final Pattern SCRIPT_NAME = Pattern.compile("(?is)\\s*,?\\s*'XML'\\s*,\\s*'((?:[^']|'')*)'\\s*\\)\\s*\\)\\s*");
    private static final int NEIGHBOURS = 3;

    private final Connection h2;
    /** Datastores by name: the parameters the model was deployed with, and its training rows. */
    private final Map<String, Map<String, Object>> stores = new TreeMap<String, Map<String, Object>>();

    private EmbeddedRDatabase(Connection h2)
    {
        this.h2 = h2;
    }

    /**
     * @return a connection to a fresh database, ready for the prediction service: RQSYS exists,
     *         the user holds RQROLE and the five PRES$ scripts are installed.
     */
    public static Connection connect() throws SQLException
    {
        // Every connect opens its own private in-memory H2 database and its own datastore map, so
        // tables and models are gone once the connection is dropped; Oracle R Enterprise keeps
        // datastores in the database across sessions.
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle", "RQUSER", "");
        run(h2, "create table ALL_USERS (USERNAME varchar(128))");
        run(h2, "insert into ALL_USERS values (?)", "RQSYS");
        run(h2, "create table USER_ROLE_PRIVS (USERNAME varchar(128), GRANTED_ROLE varchar(128))");
        run(h2, "insert into USER_ROLE_PRIVS select USER, ? from dual", "RQROLE");
        run(h2, "create schema SYS");
        run(h2, "create table SYS.RQ_SCRIPTS (NAME varchar(128))");
        for (String script : SCRIPTS) {
            run(h2, "insert into SYS.RQ_SCRIPTS values (?)", script);
        }
        return (Connection)Proxy.newProxyInstance(EmbeddedRDatabase.class.getClassLoader(),
                                                  new Class<?>[] {Connection.class},
                                                  new EmbeddedRDatabase(h2));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Only a one-argument prepareStatement whose text starts with the rqEval or rqTableEval
        // select runs embedded R here, and every other statement goes to H2 unchanged. On an
        // Oracle database with embedded R, these table functions run through any kind of
        // statement.
        if (method.getName().equals("prepareStatement") && args.length == 1
            && RQ_CALL.matcher((String)args[0]).lookingAt()) {
            String xml = embeddedR((String)args[0]);
            PreparedStatement result = h2.prepareStatement("select 1, cast(? as clob) from dual");
            result.setString(1, xml);
            return result;
        }
        try {
            return method.invoke(h2, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Runs the cursors' selects, then the named script on their rows.
     */
    private String embeddedR(String sql) throws SQLException
    {
        Matcher call = RQ_CALL.matcher(sql);
        call.lookingAt();
        List<String> cursors = new ArrayList<String>();
        int pos = call.end();
        Matcher cursor = CURSOR.matcher(sql);
        while (cursor.region(pos, sql.length()).lookingAt()) {
            int end = closingParenthesis(sql, cursor.end());
            cursors.add(sql.substring(cursor.end(), end));
            pos = end + 1;
        }
        Matcher scriptName = SCRIPT_NAME.matcher(sql).region(pos, sql.length());
        if (!scriptName.matches() || cursors.size() != (call.group(1).equalsIgnoreCase("rqEval") ? 1 : 2)) {
            throw new SQLException("Not an embedded R call that this database runs: " + sql);
        }
        String script = scriptName.group(1).replace("''", "'");
        if (run(h2, "select NAME from SYS.RQ_SCRIPTS where NAME = ?", script).isEmpty()) {
            throw new SQLException("R script " + script + " does not exist");
        }
        List<Map<String, Object>> frame = cursors.size() == 2 ? run(h2, cursors.get(0)) : null;
        Map<String, Object> params = run(h2, cursors.get(cursors.size() - 1)).get(0);
        params.remove("ore.connect");
        switch (script) {
            case "PRES$generatePredictionServiceModel":
                return generate(params);
            case "PRES$performPredict":
                return xml("frame_obj", predict(store(params.get("STORENAME")), frame), null);
            case "PRES$getPredictionServiceModel":
                return describe(stores.get(storeName(params.get("NAME"), params.get("VERSION"))));
            case "PRES$listAllPredictionServiceModels":
                List<Map<String, Object>> names = new ArrayList<Map<String, Object>>();
                for (String name : stores.keySet()) {
                    names.add(Map.<String, Object>of("value", name));
                }
                return xml("vector_obj", names, null);
            case "PRES$deletePredictionServiceModel":
                String storeName = storeName(params.get("MODELNAME"), params.get("MODELVERSION"));
                store(storeName);
                stores.remove(storeName);
                return xml("frame_obj", List.of(), null);
            default:
                throw new SQLException("This database holds no body for R script " + script);
        }
    }

    /**
     * Saves the model's parameters and the rows of its table under its store name.
     */
    private String generate(Map<String, Object> params) throws SQLException
    {
        String storeName = storeName(params.get("MODELNAME"), params.get("MODELVERSION"));
        if (stores.containsKey(storeName) && "FALSE".equals(params.get("OVERWRITE"))) {
            throw new SQLException("Datastore " + storeName + " exists and is not to be overwritten");
        }
        String table = (String)params.get("TABLENAME");
        List<Map<String, Object>> rows = run(h2, "select * from \"" + table.replace("\"", "\"\"") + "\"");
        String[] formula = ((String)params.get("FORMULA")).split("~");
        if (formula.length != 2 || rows.isEmpty()) {
            throw new SQLException("No model can be fitted to " + table + " by formula " + params.get("FORMULA"));
        }
        String target = formula[0].trim();
        List<String> predictors = new ArrayList<String>();
        if (formula[1].trim().equals(".")) {
            predictors.addAll(rows.get(0).keySet());
            predictors.remove(target);
        } else {
            for (String predictor : formula[1].split("\\+")) {
                predictors.add(predictor.trim());
            }
        }
        List<String> columns = new ArrayList<String>(predictors);
        columns.add(target);
        for (String column : columns) {
            if (!rows.get(0).containsKey(column)) {
                throw new SQLException("object '" + column + "' not found in " + table);
            }
        }
        Map<String, Object> store = new LinkedHashMap<String, Object>(params);
        store.put("TARGET", target);
        store.put("PREDICTORS", predictors);
        store.put("ROWS", rows);
        stores.put(storeName, store);
        return xml("frame_obj", List.of(), null);
    }

    /**
     * Scores each row by the NEIGHBOURS training rows nearest over the predictors: their most
     * frequent target and its share for a classification, else their mean target.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> predict(Map<String, Object> store, List<Map<String, Object>> frame) throws SQLException
    {
        List<String> predictors = (List<String>)store.get("PREDICTORS");
        String target = (String)store.get("TARGET");
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> training = (List<Map<String, Object>>)store.get("ROWS");
        for (Map<String, Object> row : frame) {
            double[] distances = new double[training.size()];
            List<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < training.size(); i++) {
                for (String predictor : predictors) {
                    distances[i] += Math.pow(number(row, predictor) - number(training.get(i), predictor), 2);
                }
                order.add(i);
            }
            order.sort(Comparator.comparingDouble(i -> distances[i]));
            List<Map<String, Object>> nearest = new ArrayList<Map<String, Object>>();
            for (int i : order.subList(0, Math.min(NEIGHBOURS, order.size()))) {
                nearest.add(training.get(i));
            }
            Map<String, Object> scored = new LinkedHashMap<String, Object>(row);
            if ("classification".equals(store.get("TYPE"))) {
                Map<Object, Integer> votes = new LinkedHashMap<Object, Integer>();
                for (Map<String, Object> neighbour : nearest) {
                    votes.merge(neighbour.get(target), 1, Integer::sum);
                }
                Object winner = votes.keySet().stream().max(Comparator.comparing(votes::get)).get();
                scored.put("PREDICTION", winner);
                scored.put("PROBABILITY", (double)votes.get(winner) / nearest.size());
            } else {
                double sum = 0;
                for (Map<String, Object> neighbour : nearest) {
                    sum += number(neighbour, target);
                }
                scored.put("PREDICTION", sum / nearest.size());
            }
            result.add(scored);
        }
        return result;
    }

    /**
     * The model's description as JSON in column "result", and a blank picture: no plot is drawn.
     */
    private static String describe(Map<String, Object> store) throws SQLException
    {
        if (store == null) {
            return xml("frame_obj", List.of(), null);
        }
        Map<String, Object> algorithm = new LinkedHashMap<String, Object>();
        algorithm.put("algorithm", store.get("ALGORITHM"));
        algorithm.put("type", store.get("TYPE"));
        Map<String, Object> model = new LinkedHashMap<String, Object>();
        model.put("name", store.get("MODELNAME"));
        model.put("version", store.get("MODELVERSION"));
        model.put("algorithm", algorithm);
        model.put("formula", store.get("FORMULA"));
        model.put("tableName", store.get("TABLENAME"));
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
            return xml("frame_obj",
                       List.of(Map.<String, Object>of("result", new ObjectMapper().writeValueAsString(model))),
                       Base64.getEncoder().encodeToString(png.toByteArray()));
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    private Map<String, Object> store(Object storeName) throws SQLException
    {
        Map<String, Object> store = stores.get(storeName);
        if (store == null) {
            throw new SQLException("Datastore " + storeName + " does not exist");
        }
        return store;
    }

    private static String storeName(Object name, Object version)
    {
        return "PRES$" + name + "_rev" + version;
    }

    private static double number(Map<String, Object> row, String column) throws SQLException
    {
        try {
            return Double.parseDouble(String.valueOf(row.get(column)));
        } catch (NumberFormatException e) {
            throw new SQLException("Column " + column + " holds no number: " + row.get(column));
        }
    }

    /**
     * The index of the parenthesis that closes the one opened before from, outside quoted text.
     */
    private static int closingParenthesis(String sql, int from) throws SQLException
    {
        int depth = 1;
        for (int i = from; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'' || ch == '"') {
                i = sql.indexOf(ch, i + 1);
                if (i < 0) {
                    break;
                }
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return i;
            }
        }
        throw new SQLException("Unbalanced parentheses: " + sql);
    }

    /**
     * Writes rows as an R frame_obj or vector_obj, a missing value as an empty element, then the
     * picture when there is one.
     */
    private static String xml(String tag, List<Map<String, Object>> rows, String image)
    {
        StringBuilder xml = new StringBuilder("<root><").append(tag).append('>');
        for (Map<String, Object> row : rows) {
            xml.append("<ROW-").append(tag).append('>');
            for (Map.Entry<String, Object> column : row.entrySet()) {
                String value = column.getValue() == null ? "" : column.getValue().toString();
                xml.append('<').append(column.getKey()).append('>')
                   .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                                .replace("\r", "&#13;").replace("\n", "&#10;"))
                   .append("</").append(column.getKey()).append('>');
            }
            xml.append("</ROW-").append(tag).append('>');
        }
        xml.append("</").append(tag).append('>');
        if (image != null) {
            xml.append("<images><image>").append(image).append("</image></images>");
        }
        return xml.append("</root>").toString();
    }

    /**
     * Runs one statement with its values bound as parameters, and gives the rows it selects.
     */
    private static List<Map<String, Object>> run(Connection h2, String sql, Object... values) throws SQLException
    {
        try (PreparedStatement stmt = h2.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            if (stmt.execute()) {
                ResultSet rs = stmt.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
