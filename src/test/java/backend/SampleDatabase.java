/*
 * Gives each test its own H2 database in Oracle mode, laid by Launcher.lay, plus settings that
 * point at it. The constructor loads stubs/sample.properties (relative to the working directory),
 * points every connect-string setting at a new URL, and then lays the sample. The helpers open a
 * new connection as SYSUserName on each call and bind values by position. query reads back the
 * first row, and the has methods count matching INFORMATION_SCHEMA rows of DEV_OAAM.
 */
package backend;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import backend.stubs.Launcher;

/**
 * A fresh in-memory copy of the sample database, laid by the launcher from stubs/sample-db.sql, and
 * the sample settings pointed at it.
 */
public final class SampleDatabase {

    /**
     * Numbers the in-memory databases across instances in this JVM, so the first is sample1 and
     * the next sample2, and no test sees data laid for another.
     */
    private static int count;

    public final Properties settings = new Properties();
    private final String url;

    public SampleDatabase() throws Exception {
        try (Reader in = Files.newBufferedReader(Path.of("stubs", "sample.properties"))) {
            settings.load(in);
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory data after the last connection closes. Without it
        // the sample would vanish between calls, because every helper opens and closes its own
        // connection. SCHEMA_SEARCH_PATH=PUBLIC lets unqualified names such as
        // SCHEMA_VERSION_REGISTRY resolve.
        url = "jdbc:h2:mem:sample" + (++count) + ";MODE=Oracle;SCHEMA_SEARCH_PATH=PUBLIC;DB_CLOSE_DELAY=-1";
        // Rewrites every key ending in ConnectString, such as DBConnectString, so the launcher,
        // the plan step and the properties all reach this database. This must happen before lay,
        // which connects through DBConnectString.
        for (String key : settings.stringPropertyNames()) {
            if (key.endsWith("ConnectString")) {
                settings.setProperty(key, url);
            }
        }
        Launcher.lay(settings);
    }

    public void execute(String sql, Object... values) throws Exception {
        try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, sql, values)) {
            stmt.execute();
        }
    }

    /** The first row's columns joined by spaces, or null when there is no row. */
    public String query(String sql, Object... values) throws Exception {
        try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, sql, values);
                ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            // String.valueOf and append(Object) render a SQL NULL as "null", so a registry row of
            // 11.1.1.7.0, VALID and Y reads as "11.1.1.7.0 VALID Y".
            StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append(' ').append(rs.getObject(i));
            }
            return row.toString();
        }
    }

    /** The sample OAAM entry's version and status. */
    public void setRegistry(String version, String status) throws Exception {
        execute("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = ?, STATUS = ? WHERE COMP_ID = 'OAAM'", version, status);
    }

    public String registry() throws Exception {
        return query("SELECT VERSION, STATUS, UPGRADED FROM SCHEMA_VERSION_REGISTRY WHERE COMP_ID = 'OAAM'");
    }

    public boolean hasIndex(String name) throws Exception {
        return inSchema("INDEXES WHERE INDEX_NAME = ?", name);
    }

    public boolean hasTable(String name) throws Exception {
        return inSchema("TABLES WHERE TABLE_NAME = ?", name);
    }

    public boolean hasColumn(String table, String column) throws Exception {
        return inSchema("COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?", table, column);
    }

    public boolean hasConstraint(String name) throws Exception {
        return inSchema("TABLE_CONSTRAINTS WHERE CONSTRAINT_NAME = ?", name);
    }

    /** Whether INFORMATION_SCHEMA's view holds a row of the sample schema DEV_OAAM that matches. */
    private boolean inSchema(String viewWhere, Object... values) throws Exception {
        // COUNT(*) yields one row even when nothing matches, so query does not return null here,
        // and only "0" means absent. viewWhere must end in a condition so the schema filter can
        // follow; for example, hasIndex("X") becomes INDEXES WHERE INDEX_NAME = ? AND TABLE_SCHEMA
        // = 'DEV_OAAM'. Names match exactly, so pass them upper-case as stored.
        return !query("SELECT COUNT(*) FROM INFORMATION_SCHEMA." + viewWhere + " AND TABLE_SCHEMA = 'DEV_OAAM'",
                values).equals("0");
    }

    private Connection connect() throws Exception {
        // Connects through DriverManager rather than OracleConnections, so SQL from the tests
        // reaches H2 unrewritten.
        return DriverManager.getConnection(url, settings.getProperty("SYSUserName"), settings.getProperty("SYSPassword"));
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... values) throws Exception {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters count from 1, so values[0] binds the first ?.
            stmt.setObject(i + 1, values[i]);
        }
        return stmt;
    }
}
