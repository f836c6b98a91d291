/*
 * Stand-in for the framework's upgrade plan step, which no registry serves: the component to upgrade,
 * the schema named for each component id, and where the DBA connects.
 */
package oracle.ias.update.plan;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import backend.stubs.OracleConnections;

public class PlanStep {

    private final String componentName;
    private final Map<String, String> schemaNames;
    private final String connectString;
    private final String dbaUser;
    private final String dbaPassword;

    public PlanStep(String componentName, Map<String, String> schemaNames, String connectString,
            String dbaUser, String dbaPassword) {
        this.componentName = componentName;
        this.schemaNames = schemaNames;
        this.connectString = connectString;
        this.dbaUser = dbaUser;
        this.dbaPassword = dbaPassword;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getSchemaName(String compID) {
        return schemaNames.get(compID);
    }

    public Connection getDBAConnection() throws SQLException {
        return OracleConnections.open(connectString, dbaUser, dbaPassword);
    }
}
