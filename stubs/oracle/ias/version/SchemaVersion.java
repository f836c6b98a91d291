/*
 * Stand-in for the framework's schema version registry API, which no registry serves: the registry is
 * kept for real in the database's SCHEMA_VERSION_REGISTRY table (laid by stubs/sample-db.sql), one
 * entry per MRC namespace and component id, and each write is committed at once.
 */
package oracle.ias.version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import backend.stubs.OracleConnections;

public class SchemaVersion {

    private static final String ENTRY = " FROM SCHEMA_VERSION_REGISTRY WHERE MRC_NAME = ? AND COMP_ID = ?";

    private final Connection conn;
    private String mrcNamespace;
    private String mrNamespace;
    private String mrType;

    /** Connects to connectString; the type of database is not needed by the stand-in. */
    public SchemaVersion(String user, String password, String connectString, String type)
            throws SQLException {
        this(OracleConnections.open(connectString, user, password));
    }

    public SchemaVersion(Connection conn) {
        this.conn = conn;
    }

    public void setMRCNamespace(String name) {
        mrcNamespace = name;
    }

    public String getMRCNamespace() {
        return mrcNamespace;
    }

    public void setMRNamespace(String name, String type) {
        mrNamespace = name;
        mrType = type;
    }

    public String getMRNamespace() {
        return mrNamespace;
    }

    public String getMRType() {
        return mrType;
    }

    /** The MRC namespace of the entries owned by schema, or null when it owns none. */
    public String getMRCNamespaceForSchema(String schema) throws SQLException {
        return query("SELECT MIN(MRC_NAME) FROM SCHEMA_VERSION_REGISTRY WHERE UPPER(OWNER) = UPPER(?)",
                schema);
    }

    public boolean hasRegistryEntry(String compID) throws SQLException {
        return query("SELECT COMP_ID" + ENTRY, mrcNamespace, compID) != null;
    }

    public void createRegistryEntry(String compID, String compName, String mrc, String mr,
            String mrType, String owner, String version, String status) throws SQLException {
        update("INSERT INTO SCHEMA_VERSION_REGISTRY (MRC_NAME, COMP_ID, COMP_NAME, MR_NAME, MR_TYPE,"
                + " OWNER, VERSION, STATUS, UPGRADED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'N')",
                mrc, compID, compName, mr, mrType, owner, version, status);
    }

    /** Lets the entry's owner read the registry. */
    public void grantRegistryAccessToComponent(String compID) throws SQLException {
        String owner = query("SELECT OWNER" + ENTRY, mrcNamespace, compID);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("GRANT SELECT ON SCHEMA_VERSION_REGISTRY TO \"" + owner.replace("\"", "\"\"") + "\"");
        }
        commit();
    }

    public String getVersionFromRegistry(String compID) throws SQLException {
        return query("SELECT VERSION" + ENTRY, mrcNamespace, compID);
    }

    public String getStatusFromRegistry(String compID) throws SQLException {
        return query("SELECT STATUS" + ENTRY, mrcNamespace, compID);
    }

    /** True when the component's entry owned by owner was marked upgraded. */
    public boolean schemaHasBeenUpgraded(String compID, String owner) throws SQLException {
        return "Y".equals(query("SELECT UPGRADED" + ENTRY + " AND UPPER(OWNER) = UPPER(?)",
                mrcNamespace, compID, owner));
    }

    public void setComponentUpgrading(String compID, String owner) throws SQLException {
        update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = 'UPGRADING'"
                + " WHERE MRC_NAME = ? AND COMP_ID = ? AND UPPER(OWNER) = UPPER(?)", mrcNamespace, compID, owner);
    }

    public void setComponentUpgraded(String compID, String version) throws SQLException {
        update("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = ?, STATUS = 'UPGRADED', UPGRADED = 'Y'"
                + " WHERE MRC_NAME = ? AND COMP_ID = ?", version, mrcNamespace, compID);
    }

    public void setComponentValid(String compID) throws SQLException {
        update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = 'VALID' WHERE MRC_NAME = ? AND COMP_ID = ?",
                mrcNamespace, compID);
    }

    /** The first column of the first row, or null when there is none. */
    private String query(String sql, String... values) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, values); ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private void update(String sql, String... values) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, values)) {
            stmt.executeUpdate();
        }
        commit();
    }

    private PreparedStatement prepare(String sql, String... values) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            stmt.setString(i + 1, values[i]);
        }
        return stmt;
    }

    private void commit() throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }
}
