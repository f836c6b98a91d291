/*
 * Runs a one-script schema upgrade for the component tagged "OAAM" or "OAAM_PARTN", through
 * examine() and upgrade(). examine() reads the version and status from the schema registry through
 * SchemaVersion and reports ALREADY_UPGRADED, FAILURE or SUCCESS. upgrade() marks the component as
 * upgrading and looks up the tablespace of index PK_V_USERS. It then runs one bundled SQL script
 * through executeSQL() with schema and tablespace substituted, commits, and records 11.1.1.7.0
 * with a valid status.
 */
package oracle.ias.update.plugin.oaam;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;

/**
 * Upgrades the OAAM schema from 11.1.1.5.0 to 11.1.1.7.0.
 */
public class OAAMDWPS2SchemaUpgradePlugin extends UpgradePlugin
{
    public OAAMDWPS2SchemaUpgradePlugin(PlanStep planStep)
    {
        super(planStep);
    }

    /* Constants used for the code functionality */
    static String OAAM_SCHEMA_NAME_TAG = "OAAM";
    /**
     * Any component name other than "OAAM", ignoring case, selects this tag, so both examine() and
     * upgrade() treat unrecognised names as OAAM_PARTN.
     */
    static String OAAM_PARTN_SCHEMA_NAME_TAG = "OAAM_PARTN";
    static String OAAM_VERSION_DGWD = "11.1.1.5.0"; // version upgraded from
    /**
     * Equal to UPGRADE_TO_VERSION, so checkRepositoryCompatability also accepts a schema that is
     * already at the target version.
     */
    static String OAAM_VERSION_DGWD_PS2 = "11.1.1.7.0"; // version upgraded to
    static final String VALID_STATUS = "VALID";
    static final String UPGRADE_TO_VERSION = "11.1.1.7.0";
     
    /**
     * check method used for validation checks required for upgrading the mrua.
     */
    @Override
    public PluginStatus examine()
    {
        // For example, "Oaam" maps to "OAAM", and "OAAM_PARTN" or any other name maps to
        // "OAAM_PARTN".
        String compID = null;
        if (getComponentName().equalsIgnoreCase(OAAM_SCHEMA_NAME_TAG))
        {
            compID = OAAM_SCHEMA_NAME_TAG;
        }
        else
        {
            compID = OAAM_PARTN_SCHEMA_NAME_TAG;
        }
        
        // The connection is closed automatically once checkStatus returns. Any exception on the
        // way becomes FAILURE without a log entry.
        try (Connection dbaConn = getDBAConnection(compID))
        {
            SchemaVersion sver =
                new SchemaVersion(dbaConn);
            return checkStatus(compID, sver);
            
        }
        catch (Exception e)
        {
            return PluginStatus.FAILURE;
        }
    }

    /**
     * Method used to check validation checks required for upgrading the mrua like version and Status check
     * @param compID 
     * @param sver
     * @return
     */
    private PluginStatus checkStatus(String compID, SchemaVersion sver)
    {
        // Worked cases: 11.1.1.7.0 with status VALID returns ALREADY_UPGRADED. The same version
        // with any other status logs OAAM_INVALID_STATUS, passes the compatibility check because
        // OAAM_VERSION_DGWD_PS2 equals it, and returns SUCCESS. 11.1.1.3.0 returns FAILURE.
        try
        {
            sver.setMRCNamespace(
                sver.getMRCNamespaceForSchema(getSchemaName(compID)));
            String versionString = sver.getVersionFromRegistry(compID);
            String statusString = sver.getStatusFromRegistry(compID);

            // A null status throws here, and the catch below reports FAILURE.
            if (!statusString.equals(VALID_STATUS))
            {
                m_logger.log(ODLLevel.NOTIFICATION, 
                             "OAAM_INVALID_STATUS");
            }

            /* Check for upgrade to version already done and valid */
            if (checkIfAlreadyUpgraded(versionString, statusString))
            {
                return PluginStatus.ALREADY_UPGRADED;
            }

            /* Compatibility check */
            if (!checkRepositoryCompatability(versionString))
            {
                return PluginStatus.FAILURE;
            }

        }
        catch (Exception e)
        {
            return PluginStatus.FAILURE;
        }
        return PluginStatus.SUCCESS;


    }

    /**
     * Mehtod used to check if the Repository is compatable for the upgrade from currentVersion.
     * @param currentVersion
     * @return
     */
    private boolean checkRepositoryCompatability(String currentVersion)
    {
        boolean isCompatable = false;
        // The constants are the receivers of equals, so a null version logs
        // OAAM_INCOMPATABLE_REPOSITORY and returns false instead of throwing.
        if ((OAAM_VERSION_DGWD.equals(currentVersion)) ||
            (OAAM_VERSION_DGWD_PS2.equals(currentVersion)))
        {
            isCompatable = true;
        }

        if (!isCompatable)
        {
            m_logger.log(ODLLevel.ERROR, 
                         "OAAM_INCOMPATABLE_REPOSITORY",
                         new Object[] { currentVersion });
        }

        return isCompatable;
    }


    /**
     * Validate if Schema is already upgraded o not
     * @param currentVersion
     * @param currentStatus
     * @return
     */
    private boolean checkIfAlreadyUpgraded(String currentVersion,
                                           String currentStatus)
    {
        boolean alreadyUpgraded = false;

        // A null currentVersion throws here; checkStatus turns that into FAILURE.
        if (currentVersion.equals(UPGRADE_TO_VERSION) &&
            currentStatus.equals(VALID_STATUS))
        {
            m_logger.log(ODLLevel.NOTIFICATION,
                         "OAAM_ALREADY_UPGRADED",
                              UPGRADE_TO_VERSION);
            alreadyUpgraded = true;
        }

        return alreadyUpgraded;
    }


    @Override
    public PluginStatus upgrade()
    {
        // The compatibility check is not repeated here. Any state except a VALID 11.1.1.7.0 goes
        // on to the script. Progress steps through 10, 25 and 75, and reaches 100 only on full
        // success.
        PluginStatus status = PluginStatus.SUCCESS;
        // Kept outside the try so the finally block can close whatever was opened.
        Connection dbaConn = null;
        Statement statement = null;

        try
        {
            String compID;
            if (getComponentName().equalsIgnoreCase(OAAM_SCHEMA_NAME_TAG))
            {
                compID = OAAM_SCHEMA_NAME_TAG;
            }
            else
            {
                compID = OAAM_PARTN_SCHEMA_NAME_TAG;
            }

            dbaConn = getDBAConnection(compID);
            String yourSchema = getSchemaName(compID);

            // Do mrua version check and set status
            SchemaVersion sver =
                new SchemaVersion(dbaConn);
            sver.setMRCNamespace(
                sver.getMRCNamespaceForSchema(yourSchema));
            // Only upgrade() sets this empty MR namespace; the examine() path leaves it as
            // SchemaVersion created it.
            sver.setMRNamespace("", "");

            setProgressPercent(10);

            String versionString = sver.getVersionFromRegistry(compID);
            String statusString = sver.getStatusFromRegistry(compID);

            /* check for upgrade to version already done and valid */
            if (versionString.equals(UPGRADE_TO_VERSION) &&
                statusString.equals(VALID_STATUS))
            {
                m_logger.log(ODLLevel.NOTIFICATION,
                             "OAAM_ALREADY_UPGRADED");
                return PluginStatus.ALREADY_UPGRADED;
            }
            
            // Marked as upgrading before the script runs. Only the success path below replaces the
            // mark with the new version and a valid status.
            sver.setComponentUpgrading(compID, yourSchema);

            setProgressPercent(25);

            String tablespaceName = null;
            try

            {
                // One statement serves the whole script. If this throws, tablespaceName stays null
                // and the method returns FAILURE.
                statement = dbaConn.createStatement();
                PreparedStatement tablespaceQuery =
                    dbaConn.prepareStatement("select TABLESPACE_NAME from dba_indexes where table_owner=? and INDEX_NAME='PK_V_USERS'");
                try
                {
                    // Unquoted owner names are stored in upper case in the dictionary, so
                    // "oaam_user" is bound as "OAAM_USER".
                    tablespaceQuery.setString(1, yourSchema.toUpperCase());
                    ResultSet rs = tablespaceQuery.executeQuery();
                    // With several matching rows the last one wins; with none the name stays null.
                    while (rs.next())
                    {
                        tablespaceName = rs.getString("TABLESPACE_NAME");
                    }
                } finally
                {
                    tablespaceQuery.close();
                }

            } catch (Exception e)
            {
                 m_logger.log(ODLLevel.INCIDENT_ERROR, 
                             "OAAM_RETRIEVING_TABLESPACE_EXCEPTION",
                             e);
            }

            // A null tablespace would make String.replace throw inside executeSQL, so the method
            // returns FAILURE before touching the schema.
            if (tablespaceName == null)
            {
                m_logger.log(ODLLevel.INCIDENT_ERROR, 
                             "OAAM_RETRIEVING_TABLESPACE_EXCEPTION");
                return PluginStatus.FAILURE;
            }

            InputStream fileInputStream = null ;
            
            // A missing resource yields null here. The reader built in executeSQL then throws, and
            // the generic catch returns FAILURE.
            fileInputStream =
                this.getClass().getResourceAsStream("/oracle/ias/mrua/plugin/oaam/OAAM11GPS2TOPS3Upgrade.sql");  
            this.executeSQL(fileInputStream,yourSchema, tablespaceName,statement);
            
            setProgressPercent(75);

             // Committing before the registry calls means version 11.1.1.7.0 is recorded only
             // after the script's work is committed.
             dbaConn.commit();
                       
            m_logger.log(ODLLevel.NOTIFICATION, 
                         "OAAM_COMPLETED_UPGRADE");
            // Always records UPGRADE_TO_VERSION, the value that makes a later run return
            // ALREADY_UPGRADED once the status is also VALID.
            sver.setComponentUpgraded(compID, UPGRADE_TO_VERSION);
            sver.setComponentValid(compID);
        } catch (java.sql.SQLException sql)
        {
            m_logger.log(ODLLevel.INCIDENT_ERROR, 
                         "OAAM_SQL_ERROR", sql);
            return PluginStatus.FAILURE;
        } catch (Exception ex)
        {
            m_logger.log(ODLLevel.INCIDENT_ERROR, 
                         "OAAM_ERROR_UNKNOWN", ex);
            return PluginStatus.FAILURE;
        } catch (Throwable e)
        {
            // Throwable catches Errors as well, so every failure is logged and returned as FAILURE
            // rather than thrown to the caller.
            m_logger.log(ODLLevel.INCIDENT_ERROR, 
                         "OAAM_ERROR_UNKNOWN", e);
            return PluginStatus.FAILURE;
        } finally
        {
            // Errors while closing are only logged; the status already returned or about to be
            // returned is unchanged.
            try
            {
                if (dbaConn != null)
                {
                    dbaConn.close();
                }
                if (statement != null)
                {
                    statement.close();
                }

            } catch (SQLException sqlx)
            {
                m_logger.log(ODLLevel.INCIDENT_ERROR, 
                             "OAAM_DB_CLOSE_CONNECTION_EXCEPTION",
                             sqlx);
            }
        }
        // Only a run that got through the whole try block reaches this line.
        setProgressPercent(100);
        return status;
    }



    /**
     * Mehtod used to execute the SQL Queries from the script itself.
     * Each command ends with a line holding only "/".
     * @param fileInputStream
     * @param yourSchema
     * @param tablespaceName
     * @param statement
     * @throws SQLException
     * @throws Exception
     */
    private void executeSQL(InputStream fileInputStream, String yourSchema, String tablespaceName,Statement statement) throws SQLException,
                                                                                               Exception
    {
        // Without an explicit charset, the script is decoded with the platform default.
        BufferedReader input =
            new BufferedReader(new InputStreamReader(fileInputStream));
        Vector commandStrings = null;
        String readString = null;
        String sqlCommand = null;
        SQLWarning sqlWarning = null;

        // The reader loop buffers each non-"/" line after substitution and runs the buffer when a
        // "/" line arrives. Then continue nextCommand starts a new buffer with the following line.
        readString = input.readLine();
        nextCommand:
        while (readString != null)
        {
            commandStrings = new Vector();
            do
            {
                // Surrounding whitespace is trimmed first, so " /" counts as a terminator while
                // "end;/" stays part of the command.
                if (readString.trim().equals("/"))
                {
                    sqlCommand = mergeVector(commandStrings);
                    String msg = getPluginsString("OAAM_SQL_COMMAND_EXECUTED");
                    m_logger.log(ODLLevel.NOTIFICATION, msg + sqlCommand);
                    // Every command goes through executeUpdate, so a command that produces rows
                    // throws SQLException and stops the rest of the script.
                    statement.executeUpdate(sqlCommand);
                    // Only the head of the warning chain is checked; it comes from this command,
                    // because JDBC clears warnings when a statement executes again.
                    sqlWarning = statement.getWarnings();
                    if (sqlWarning != null)
                    {
                        int errorCode = sqlWarning.getErrorCode();
                        // warnings with code 17110 are not logged
                        if (errorCode != 17110)
                        {
                            m_logger.log(ODLLevel.NOTIFICATION, 
                                         "*** SQL Warning Message *** : " +
                                         sqlWarning.getMessage());
                        }
                    }             
                    readString = input.readLine();
                    continue nextCommand;
                }
                // Replace the variables
                // Placeholders are replaced in every line of a command, its first included:
                // "&Owner_Name" becomes the schema name and "&&indx_tbs" becomes the tablespace
                // found in upgrade().
                readString =
                        readString.replace("&Owner_Name", yourSchema);
                readString =
                        readString.replace("&&indx_tbs", tablespaceName);
                commandStrings.add(readString);
                readString = input.readLine();
            } while (readString != null);
            // Reached when input ends before a closing "/", so those buffered lines are never
            // executed.
            break;
        }
        input.close();
    }



        /**
         * Method used to merge the Vector to String.
         * @param vector
         */
        private static String mergeVector(Vector vector)
        {
            // Each element is followed by "\n". For example, ["update t", "set c = 1"] becomes
            // "update t\nset c = 1\n", and an empty vector returns "".
            String result = "";
            int size = vector.size();
            for (int i = 0; i < size; i++)
            {
                result += vector.get(i) + "\n";
            }
            return result;
        }}
