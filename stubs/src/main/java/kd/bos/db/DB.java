package kd.bos.db;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kd.bos.algo.DataSet;

import org.h2.tools.RunScript;

/**
 * Stand-in of the host's database access: one JDBC connection whose URL is the system property
 * {@value #URL_PROPERTY} (default an in-memory H2 database). At first use it creates the tables
 * of every {@value #SCHEMA} resource on the class path. Every statement takes its values as
 * parameters.
 */
public class DB {

    public static final String URL_PROPERTY = "kd.db.url";
    public static final String SCHEMA = "db/schema.sql";

    private static Connection connection;

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, "jdbc:h2:mem:eb;DB_CLOSE_DELAY=-1"));
                Enumeration<URL> schemas = DB.class.getClassLoader().getResources(SCHEMA);
                while (schemas.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(schemas.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        RunScript.execute(connection, reader);
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Host action: drops every table and creates the schema anew at the next use. */
    public static synchronized void reset() {
        try (Statement statement = getConnection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        connection = null;
    }

    /** Host action: runs a SQL script, such as a data file. */
    public static void runScript(Reader script) {
        try {
            RunScript.execute(getConnection(), script);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] fields = new String[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = meta.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Runs an insert, update or delete and gives the number of rows it touched. */
    public static synchronized int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)
                ? new java.sql.Timestamp(((java.util.Date) param).getTime()) : param);
        }
        return statement;
    }
}
