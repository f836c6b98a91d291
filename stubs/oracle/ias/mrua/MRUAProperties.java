/*
 * Stand-in for the framework's settings of one upgrade run, which no registry serves: each getter
 * returns the setting of the same name (the getter's name less "get") that the framework was given,
 * or null when none was.
 */
package oracle.ias.mrua;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import backend.stubs.OracleConnections;
import oracle.ias.upgrade.Environment;

public class MRUAProperties {

    private final Properties settings;
    private final Environment cmdEnv;

    public MRUAProperties(Properties settings, Environment cmdEnv) {
        this.settings = settings;
        this.cmdEnv = cmdEnv;
    }

    public Environment getCmdEnv() {
        return cmdEnv;
    }

    /** A new connection to the source database on each call. */
    public Connection getSourceConnection() throws SQLException {
        return OracleConnections.open(getSourceConnectString(), getSourceUserName(),
                settings.getProperty("SourcePassword"));
    }

    public String getCheckMode() {
        return settings.getProperty("CheckMode");
    }

    public String getDBConnectAlias() {
        return settings.getProperty("DBConnectAlias");
    }

    public String getDBConnectString() {
        return settings.getProperty("DBConnectString");
    }

    public String getDBGlobalName() {
        return settings.getProperty("DBGlobalName");
    }

    public String getDBVersion() {
        return settings.getProperty("DBVersion");
    }

    public String getDatabaseProductName() {
        return settings.getProperty("DatabaseProductName");
    }

    public String getDatabaseProductVersion() {
        return settings.getProperty("DatabaseProductVersion");
    }

    public String getDriverName() {
        return settings.getProperty("DriverName");
    }

    public String getDriverVersion() {
        return settings.getProperty("DriverVersion");
    }

    public String getErrorMode() {
        return settings.getProperty("ErrorMode");
    }

    public String getHostPortSid() {
        return settings.getProperty("HostPortSid");
    }

    public String getMRCDir() {
        return settings.getProperty("MRCDir");
    }

    public String getMainLogPath() {
        return settings.getProperty("MainLogPath");
    }

    public String getMrcVersion() {
        return settings.getProperty("MrcVersion");
    }

    public String getOIDAdministrator() {
        return settings.getProperty("OIDAdministrator");
    }

    public String getOIDHost() {
        return settings.getProperty("OIDHost");
    }

    public String getOIDSSLPort() {
        return settings.getProperty("OIDSSLPort");
    }

    public String getOaamUserName() {
        return settings.getProperty("OaamUserName");
    }

    public String getOracleHome() {
        return settings.getProperty("OracleHome");
    }

    public String getOracleSid() {
        return settings.getProperty("OracleSid");
    }

    public String getOutLogPath() {
        return settings.getProperty("OutLogPath");
    }

    public String getRepcaOracleHome() {
        return settings.getProperty("RepcaOracleHome");
    }

    public String getSYSPassword() {
        return settings.getProperty("SYSPassword");
    }

    public String getSYSUserName() {
        return settings.getProperty("SYSUserName");
    }

    public String getSourceCharacterSet() {
        return settings.getProperty("SourceCharacterSet");
    }

    public String getSourceConnectString() {
        return settings.getProperty("SourceConnectString");
    }

    public String getSourceDatabaseProductName() {
        return settings.getProperty("SourceDatabaseProductName");
    }

    public String getSourceDatabaseProductVersion() {
        return settings.getProperty("SourceDatabaseProductVersion");
    }

    public String getSourceDriverName() {
        return settings.getProperty("SourceDriverName");
    }

    public String getSourceDriverVersion() {
        return settings.getProperty("SourceDriverVersion");
    }

    public String getSourceMrc() {
        return settings.getProperty("SourceMrc");
    }

    public String getSourceType() {
        return settings.getProperty("SourceType");
    }

    public String getSourceUserName() {
        return settings.getProperty("SourceUserName");
    }

    public String getTargetCharacterSet() {
        return settings.getProperty("TargetCharacterSet");
    }

    public String getTargetConnectString() {
        return settings.getProperty("TargetConnectString");
    }

    public String getTargetDatabaseProductName() {
        return settings.getProperty("TargetDatabaseProductName");
    }

    public String getTargetDatabaseProductVersion() {
        return settings.getProperty("TargetDatabaseProductVersion");
    }

    public String getTargetDriverName() {
        return settings.getProperty("TargetDriverName");
    }

    public String getTargetDriverVersion() {
        return settings.getProperty("TargetDriverVersion");
    }

    public String getTargetMrc() {
        return settings.getProperty("TargetMrc");
    }

    public String getTargetType() {
        return settings.getProperty("TargetType");
    }

    public String getTargetUserName() {
        return settings.getProperty("TargetUserName");
    }

    public String getTempDir() {
        return settings.getProperty("TempDir");
    }

    public String getTypeOfUpgrade() {
        return settings.getProperty("TypeOfUpgrade");
    }

    public String getUpgradeMode() {
        return settings.getProperty("UpgradeMode");
    }

    public String getVersioningPackage() {
        return settings.getProperty("VersioningPackage");
    }

    public String getXmlFileName() {
        return settings.getProperty("XmlFileName");
    }
}
