/*
 * Plugs the OAAM schema into the upgrade framework through two entry points that the framework
 * calls with a shared MRUAProperties. doPrecheck confirms that every table named in the bundled
 * OAAM.properties answers a query in the OAAM schema, and it logs configured indexes it cannot
 * find. doUpgrade brings the schema and its version registry entry forward. Both read the same
 * properties map, held in a field so that an upgrade after a precheck reuses the map the precheck
 * loaded. The upgrade writes a patch row, then runs the property-driven update statements and
 * three bundled SQL scripts in one transaction, drops one unique constraint if present, and marks
 * the registry entry upgraded and valid. The return codes are 0 for success and 13 for failure,
 * and doUpgrade alone returns 1 when the registry already shows the schema upgraded.
 */
package oracle.ias.mrua.plugin.oaam;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;
import oracle.ias.mrua.plugin.BasePlugin;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.version.SchemaVersion;

/**
 * This is the Plugin for Oracle Adaptive Access Manager. It verifies that the required OAAM tables
 * exist in the schema and upgrades the schema and its version registry entry.
 */

public class OAAMPlugin extends BasePlugin {

    /**
     * Command environment taken from the properties at the start of each public entry point;
     * doUpgrade reads the target type and the progress tracker from it and appends the
     * post-upgrade text to it.
     */
    Environment m_cmdEnv = null;
    /**
     * Progress tracker that doUpgrade advances three times on either successful path, whether it
     * skips the upgrade or runs it.
     */
    UpgradeProgress upgradeProgress=null;    
    /**
     * Sorted map of OAAM.properties, null until loaded. doPrecheck always reloads it, while
     * doUpgrade loads it only when it is still null, so both phases read the same entries when the
     * precheck runs first.
     */
    Map oaamProperties = null;
    
    /**
     * Framework message text looked up once, when the class is initialised.
     */
    public static final String versionErr =
       ResourceBundleManager.getFrameworkString("VERSION_ERR");
    
    StringBuffer m_postUpgradeText=null;
    /**
     * Default constructor.
     *
     * @param pluginName
     * @param pluginDesc
     * @param pluginType
     * @param logLevel
     * @param env
     */
    public OAAMPlugin(String pluginName,
                       String pluginDesc,
                       String pluginType,
                       String logLevel,
					   MRUAProperties env) {
        // Hands every argument unchanged to the base class, whose chain supplies the m_logger used
        // throughout this class.
        super(pluginName,
              pluginDesc,
              pluginType,
              logLevel,
			  env);
    }
    
    
    /**
     * Loads OAAM.properties file into a Map
     * @throws Exception 
     * @return Map of OAAM properties 
     */
    private Map loadOAAMProperties( ) throws Exception {
        // The file is looked up beside this class on the classpath. If it is missing the stream is
        // null and load throws, which each caller's catch turns into status 13.
        Properties p = new Properties();
        try (InputStream fileInputStream = this.getClass().getResourceAsStream("OAAM.properties")) {
            p.load(fileInputStream);
        }
        // Copying into a TreeMap orders the keys as strings, and that fixes the order in which
        // doUpgrade runs the update statements: a key ending in .10 sorts before one ending in .2,
        // because '1' precedes '2'.
        Map properties = new TreeMap();
        properties.putAll(p);
        
        return properties;
    }
    
    /**
     * This method is in charge of the precondition checks that have to succeed before the upgrade
     * can be started.
     * It checks that the tables listed in OAAM.properties exist in the OAAM schema and
     * logs the configured indexes that could not be found.
     *
     * @param env Environment variables already verified by the command line parser.
     * @return 0 for success; otherwise failure.
     */
    public int doPrecheck(MRUAProperties env) {
        Connection conn = null;
        // Stays 0 unless the outer catch fires; a failed table check returns 13 directly instead
        // of setting it.
        int status=0;

        // Stored in the shared field before the GUI flag is read from it and before any table is
        // checked.
        m_cmdEnv = env.getCmdEnv();
        boolean isGUIMode = m_cmdEnv.isGUIMode();
		String connectString = env.getDBConnectString(); 

		String msg = "\n--------- OAAMPlugin.doPrecheck called";
 
        try {
            // These entries only record the environment; none of the logged values is tested by
            // the checks below.
            m_logger.log(ODLLevel.NOTIFICATION,msg );
            m_logger.log(ODLLevel.NOTIFICATION,"PluginType: " +
                getPluginType());
            m_logger.log(ODLLevel.NOTIFICATION,"TypeOfUpgrade: " + env.getTypeOfUpgrade());
            m_logger.log(ODLLevel.NOTIFICATION,"OracleHome: " + 
                env.getOracleHome());
            m_logger.log(ODLLevel.NOTIFICATION,"DBConnectString: " + 
                env.getDBConnectString());
            m_logger.log(ODLLevel.NOTIFICATION,"HostPortSid: " +
                env.getHostPortSid());
            m_logger.log(ODLLevel.NOTIFICATION,"OracleSid: " +
                env.getOracleSid());
            m_logger.log(ODLLevel.NOTIFICATION,"RepcaOracleHome: " +
                env.getRepcaOracleHome());
            m_logger.log(ODLLevel.NOTIFICATION,"OIDAdministrator: " +
                env.getOIDAdministrator());
            m_logger.log(ODLLevel.NOTIFICATION,"OIDHost: " +
                env.getOIDHost());
            m_logger.log(ODLLevel.NOTIFICATION,"OIDSSLPort: " +
                env.getOIDSSLPort());
            m_logger.log(ODLLevel.NOTIFICATION,"DBGlobalName: " +
                env.getDBGlobalName());
            m_logger.log(ODLLevel.NOTIFICATION,"SYSUserName: " +
                env.getSYSUserName());
            m_logger.log(ODLLevel.NOTIFICATION,"DBConnectAlias: " +
                env.getDBConnectAlias());

            m_logger.log(ODLLevel.NOTIFICATION, "TmpDir: " + env.getTempDir());
            m_logger.log(ODLLevel.NOTIFICATION, "DBVersion: " + env.getDBVersion());
            m_logger.log(ODLLevel.NOTIFICATION, "VersioningPackage: " + env.getVersioningPackage());
            m_logger.log(ODLLevel.NOTIFICATION, "MainLogPath: " + env.getMainLogPath());
            m_logger.log(ODLLevel.NOTIFICATION, "OutLogPath: " + env.getOutLogPath());
            m_logger.log(ODLLevel.NOTIFICATION, "MRCDir: " + env.getMRCDir());
            m_logger.log(ODLLevel.NOTIFICATION, "MRCVersion: " + env.getMrcVersion());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceMRC: " + env.getSourceMrc());
            m_logger.log(ODLLevel.NOTIFICATION, "TargetMRC: " + env.getTargetMrc());
            m_logger.log(ODLLevel.NOTIFICATION, "ErrorMode: " + env.getErrorMode());
            m_logger.log(ODLLevel.NOTIFICATION, "CheckMode: " + env.getCheckMode());
            m_logger.log(ODLLevel.NOTIFICATION, "UpgradeMode: " + env.getUpgradeMode());
            m_logger.log(ODLLevel.NOTIFICATION, "XMLFileName: " + env.getXmlFileName());
            m_logger.log(ODLLevel.NOTIFICATION, "DatabaseProductName: " + env.getDatabaseProductName());
            m_logger.log(ODLLevel.NOTIFICATION, "DatabaseProductVersion: " + env.getDatabaseProductVersion());
            m_logger.log(ODLLevel.NOTIFICATION, "DriverName: " + env.getDriverName());
            m_logger.log(ODLLevel.NOTIFICATION, "DriverVersion: " + env.getDriverVersion());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceType: " + env.getSourceType());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceConnectString: " + env.getSourceConnectString());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceUserName: " + env.getSourceUserName());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceDatabaseProductName: " + env.getSourceDatabaseProductName());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceDatabaseProductVersion: " + env.getSourceDatabaseProductVersion());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceDriverName: " + env.getSourceDriverName());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceDriverVersion: " + env.getSourceDriverVersion());
            m_logger.log(ODLLevel.NOTIFICATION, "SourceCharacterSet: " + env.getSourceCharacterSet());
            m_logger.log(ODLLevel.NOTIFICATION, "TargetType: " + env.getTargetType());
            m_logger.log(ODLLevel.NOTIFICATION, "TargetConnectString: " + env.getTargetConnectString());
            m_logger.log(ODLLevel.NOTIFICATION, "TargetUserName: " + env.getTargetUserName());
            m_logger.log(ODLLevel.NOTIFICATION, "TargetDatabaseProductName: " + env.getTargetDatabaseProductName());
            m_logger.log(ODLLevel.NOTIFICATION, "TargetDatabaseProductVersion: " + env.getTargetDatabaseProductVersion());
            m_logger.log(ODLLevel.NOTIFICATION, "TargetDriverName: " + env.getTargetDriverName());
            m_logger.log(ODLLevel.NOTIFICATION, "TargetDriverVersion: " + env.getTargetDriverVersion());            
            m_logger.log(ODLLevel.NOTIFICATION, "GUI mode: " + isGUIMode);
            m_logger.log(ODLLevel.NOTIFICATION, "TargetCharacterSet: " + env.getTargetCharacterSet());
            
			String type = m_cmdEnv.getTargetType();
			SchemaVersion sver = new SchemaVersion(   env.getSYSUserName(),
                                      env.getSYSPassword(),
                                      connectString ,
                                      type );
                                      
            // Uppercased once, so the same form qualifies the table names in the existence queries
            // and filters both index lookups by schema.
            String oaamSourceUserName = env.getOaamUserName().toUpperCase();
            //load OAAM.properties file
            oaamProperties = loadOAAMProperties();
            
            //get list of tables to check
            String tableNames =  (String)oaamProperties.get("OAAM.TABLES");
            m_logger.log(ODLLevel.NOTIFICATION, "List of tables to check = [" + tableNames + "]");
            // An absent or empty OAAM.TABLES entry fails the precheck at once with 13, before any
            // connection is taken.
            if((tableNames == null) || (tableNames.length() <=0 )){
                msg = "No tables specified in OAAM.properties, make sure the property file is valid";
                m_logger.log(ODLLevel.INCIDENT_ERROR ,msg);
                return 13;
            }
            
           
            tableNames = tableNames.trim();
            // Only the whole list is trimmed, so entries must have no spaces around the commas.
            // For example "A, B" yields the second name " B", which is then also its key in the
            // index map and in the per-table index property lookup.
            String [] tables = tableNames.split(",");
            
            
			// Every existence query and index lookup below runs on this one source connection.
			conn = env.getSourceConnection();
                        
            
            HashMap tableIndexesMap = new HashMap();
            
            m_logger.log(ODLLevel.NOTIFICATION, "Started checking list of tables");
            //check if the specified tables exists in OAAM schema
            for(int i =0; i<tables.length; i++){
                
                //execute select 1 from <schema>.<table-name> to check if table exists in 'schema'
                String sqlStmt = "select 1 from " +  oaamSourceUserName + "." + tables[i];
                Statement stmt=null;
                try{
                stmt = conn.createStatement();
                stmt.execute(sqlStmt);
                }catch(SQLException sqlException){
                    // Any SQLException is taken as a missing table and ends the precheck with 13
                    // at the first such table. The finally block still closes the statement before
                    // the method returns.
                    msg = "Table " + tables[i] + " does not exist. This could be because the 10G environment is not updated with the bundle patch required for upgrading to 11G. Please apply the required 10G bundle patch.";
                    m_logger.log(ODLLevel.INCIDENT_ERROR ,msg,sqlException);
                    return 13;
                }finally{
                    // A failure to close only logs a warning and never changes the precheck
                    // result.
                    try{
                        if(stmt!=null){
                            stmt.close();
                        }
                    }catch(SQLException closeException){
                        msg = "Error while closing statement";
                        m_logger.log(ODLLevel.WARNING ,msg,closeException);
                    }
                }
                
                //now check if table indexes exist
                //get table indexes from property files in CSV format
                String tableIndexesCSVString = (String)oaamProperties.get("OAAM.TABLE." + tables[i] + ".INDEXES");
                m_logger.log(ODLLevel.FINEST, "Indexes for table [" + tables[i] + "] = [" + tableIndexesCSVString);
                
                // Unlike the table list, index names are trimmed and uppercased one by one, so
                // "pk_a, ix_b" becomes [PK_A, IX_B]. A table with no INDEXES property gets no map
                // entry and is skipped in the index phase.
                ArrayList tableIndexesList = new ArrayList();
                
                if(tableIndexesCSVString != null){
                    tableIndexesCSVString = tableIndexesCSVString.trim();
                    String [] tableIndexes = tableIndexesCSVString.split(",");
                    for(int tIndex =0; tIndex < tableIndexes.length; tIndex++){
                        tableIndexesList.add(tableIndexes[tIndex].toUpperCase().trim());
                    }
                    
                    tableIndexesMap.put(tables[i], tableIndexesList); //put table name and index names in a HashMap for further processing later
                }
            }//end getting list of tables to check
            m_logger.log(ODLLevel.NOTIFICATION, "Finished checking list of tables");

            
            m_logger.log(ODLLevel.NOTIFICATION, "Started checking table indexes");
            // Index problems never fail the precheck. Missing names are logged at INFO, and any
            // exception in this block is logged as a warning while the status stays as it was.
            try{
                // Prepared lazily for the first table that needs the dictionary fallback, and
                // reused for later tables with a new parameter; it is closed once, after the loop.
                PreparedStatement pStmt = null;
                        
                DatabaseMetaData metaData = conn.getMetaData();
                
                Set indexedTables = tableIndexesMap.keySet();
                Iterator indexedTablesIterator = indexedTables.iterator();
                while(indexedTablesIterator.hasNext()){
                    String tableName = (String)indexedTablesIterator.next();
                    
                    ArrayList tableIndexesList = (ArrayList)tableIndexesMap.get(tableName);
                    
                    m_logger.log(ODLLevel.NOTIFICATION, "List of indexes to check for table [" + tableName + "] is " + tableIndexesList);
                    
                    // With unique=true the driver reports only unique indexes, and
                    // approximate=true allows cached statistics; the table name is passed as
                    // configured, not uppercased. Each reported name is removed from the list, so
                    // what remains are the configured indexes the driver did not report, including
                    // any non-unique ones.
                    ResultSet resultSet = metaData.getIndexInfo(null, oaamSourceUserName, tableName, true, true); 
                    while((resultSet!=null) && (resultSet.next())){
                        String indexName = resultSet.getString("INDEX_NAME");
                        if(indexName != null){
                            indexName = indexName.toUpperCase();
                            if(tableIndexesList.contains(indexName)){
                                tableIndexesList.remove(indexName);
                            }
                        }
                    }
                    
                    // The metadata result set is closed before the fallback query reuses the same
                    // variable.
                    if((resultSet != null)&& resultSet.isClosed() == false){
                            resultSet.close();
                    }
                    // Leftover names are checked a second time, against dba_indexes, only for the
                    // "Oracle" source type. For other source types no missing-index message is
                    // written.
                    if((env.getSourceType().equals("Oracle")) && (tableIndexesList != null) && (tableIndexesList.size() > 0)){
                        msg = "JDBC Driver did not return index information for Indexes " + tableIndexesList.toString() + " on table [" + tableName + "]. Trying to query oracle system tables to get index information";
                        m_logger.log(ODLLevel.NOTIFICATION ,msg);
                        try{
                            if(pStmt == null){
                                            // The owner is fixed into the SQL text when the
                                            // statement is first prepared, and only the table name
                                            // is bound for each table, which holds because every
                                            // checked table belongs to the same schema.
                                            pStmt = conn.prepareStatement("select index_name from dba_indexes where table_owner='" + oaamSourceUserName.toUpperCase() + "' and table_name=?");
                            }
                            // Example: leftovers [IX_B] on table A are removed if dba_indexes
                            // lists IX_B for that owner and table, and whatever remains is
                            // reported as not found.
                            pStmt.setString(1,tableName.toUpperCase());
                            
                            resultSet = pStmt.executeQuery();
                            while(resultSet.next()){
                                String indexName = resultSet.getString(1);
                                if(indexName != null){
                                    indexName = indexName.toUpperCase();
                                    if(tableIndexesList.contains(indexName)){
                                        tableIndexesList.remove(indexName);
                                    }
                                }
                            }
                            
                            if((resultSet != null)&& resultSet.isClosed() == false){
                                resultSet.close();
                            }
                            // Reached only after both lookups, so a name logged here was reported
                            // neither by the driver nor by dba_indexes.
                            if(tableIndexesList.size() > 0){                                
                                msg = "Could not find indexes " + tableIndexesList.toString() + " on table [" + tableName + "]" ;
                                m_logger.log(ODLLevel.INFO ,msg);
                            }
                        }catch(SQLException e){
                                // A query failure for one table is logged, and the loop moves on
                                // to the next table.
                                msg = "Could not verify indexes for the table = [" + tableName + "]" ;
                                m_logger.log(ODLLevel.INFO ,msg);
                        }                    
                    }
                        
                        
                    
                }
                if(pStmt != null){
                    pStmt.close();
                }
            }catch(Exception sqlException){
                msg = "Error while checking indexes";
                m_logger.log(ODLLevel.WARNING ,msg,sqlException);
            }
            m_logger.log(ODLLevel.NOTIFICATION, "Finished checking table indexes");
                           
        }catch (Exception e){    
           
            // msg still holds the last message set before the failure, so the attached exception
            // is what identifies the cause.
            m_logger.log(ODLLevel.INCIDENT_ERROR ,msg,e);       
            status=13;
            
        }
		
		
		msg = "--------- OAAMPlugin.doPrecheck finished\n";
		m_logger.log(ODLLevel.NOTIFICATION,msg);
     
		// Returns 0 when all tables exist, whatever the index checks found, or 13 when an
		// unexpected exception occurred; a missing table already returned 13 earlier.
		return status;
    }

    /**
     * This method is in charge to establish a connection to the database.
     * An execute method is called to process all of the update statements read from the property file
     * and the upgrade SQL files. Afterwards the OAAM post upgrade text is appended. 
     * @param env
     * @return int
     */

	public int doUpgrade(MRUAProperties env) {

		// Returns 0 after a completed upgrade, 1 when skipped as already upgraded, and 13 on any
		// exception or when the index tablespace cannot be found.
		int status = 0;
        m_cmdEnv = env.getCmdEnv();
        upgradeProgress = m_cmdEnv.getUpgradeProgress();

		String msg = "\n--------- OAAMPlugin.doUpgrade called";        
		String compID = null;
		String compName = null;
        // Component id used for every registry call in this method.
        compID =  "OAAM";
        compName = "Oracle Adaptive Access Manager";

         try {
            String versionString = "";
            String statusString  = "";
			String connectString = env.getDBConnectString(); 
			String mrcName = env.getTargetMrc();
            String type = m_cmdEnv.getTargetType();
            String owner = env.getTargetUserName();
            
            // A missing target type falls back to "Oracle" so that the registry object can still
            // be built; the notice goes to standard output, not to the log.
            if (null == type){
                System.out.println("m_cmdEnv.getTargetType returned null");
                type = "Oracle";
            }
			// The registry is reached with SYS credentials, and the MRC namespace and the fixed
			// component namespace are set before the entry lookups below.
			SchemaVersion sver = new SchemaVersion( env.getSYSUserName(),
                                      env.getSYSPassword(),
                                      connectString ,
                                      type );      
            
            sver.setMRCNamespace(mrcName);
            sver.setMRNamespace("OAAM", "OAAM");            
            
            // A first run creates the entry with status LOADED and grants the component access to
            // it. The read below then always finds an entry, and the skip check sends a new entry
            // to the upgrade branch.
            if (false == sver.hasRegistryEntry(compID)) {
                             sver.createRegistryEntry(compID, compName, sver.getMRCNamespace(), sver.getMRNamespace(), sver.getMRType(), owner, "11.1.1.7.0", "LOADED");   
                             sver.grantRegistryAccessToComponent(compID);
			}
            versionString = sver.getVersionFromRegistry(compID);
            statusString  = sver.getStatusFromRegistry(compID);
			// Skipping needs all three: the registry version equals the target version, the status
			// is VALID, and the schema reports that it was upgraded. For example, the target
			// version with status LOADED, as a new entry has, still runs the upgrade.
			if (versionString.equals("11.1.1.7.0")
					&& statusString.equals("VALID")
					&& (sver.schemaHasBeenUpgraded(compID, owner) == true)) {  // already upgraded and valid: skip upgrade


				// The skip path still advances progress three times, matching the three increments
				// of a successful upgrade, so the progress count ends the same either way; the
				// pauses only space out the updates.
				Thread.sleep(500);
				upgradeProgress.incCurrentCount();
				Thread.sleep(500);
				upgradeProgress.incCurrentCount();
				Thread.sleep(500);
				upgradeProgress.incCurrentCount();
				status = 1;
			
            } else { // start upgrade
                // The registry is marked as upgrading before any schema change.
                upgradeProgress.statusUpgrading();
                sver.setComponentUpgrading(compID, owner);  
		Thread.sleep(1000);
                upgradeProgress.incCurrentCount();
                m_logger.log(ODLLevel.NOTIFICATION, "Starting to execute OAAM database upgrade statements");
                    
                    //Read the update statements from the properties file
                    if(oaamProperties == null){
                        oaamProperties = loadOAAMProperties();
                    }

                    // This connection carries all of the upgrade's schema changes. It is closed in
                    // the finally block of the constraint step, or rolled back and closed on the
                    // missing-tablespace path.
                    Connection conn = env.getSourceConnection();                     
                    // Autocommit is off, so the patch row and the update statements stay in one
                    // transaction until the commit after the SQL files, or are rolled back when no
                    // tablespace is found.
                    conn.setAutoCommit(false);

                String updateStmtPattern = null;
                String insertPatchSQL = null;
                String updatePatchSQL = null;
                // Only the "Oracle" and "Microsoft SQL Server" source types get a statement prefix
                // and patch SQL. The first takes the patch id from a sequence, while the second
                // leaves the id column out of its insert.
                if(env.getSourceType().equals("Oracle")){
                        updateStmtPattern = "OAAM.UPDATE.STATEMENT.ORACLE";
                        insertPatchSQL = "INSERT INTO "+env.getOaamUserName()+".VCRYPT_DB_PATCHES (PATCH_ID,PATCH_DESC,PATCH_VERSION,STATUS,PATCH_DATE,NOTES) VALUES (" + env.getOaamUserName() + ".V_DB_PATCHES_SEQ.nextval,'DB schema from 11.1.1.5.0','11.1.1.5.0',1,sysdate,'DB schema from 11.1.1.5.0')"; 
                        updatePatchSQL = "UPDATE "+env.getOaamUserName()+".VCRYPT_DB_PATCHES  set PATCH_DATE=sysdate where PATCH_VERSION='11.1.1.5.0'";

                }else if(env.getSourceType().equals("Microsoft SQL Server")){
                        updateStmtPattern = "OAAM.UPDATE.STATEMENT.SQLSERVER";
                        insertPatchSQL = "INSERT INTO [" + env.getOaamUserName() + "].[VCRYPT_DB_PATCHES] ([PATCH_DESC] ,[PATCH_VERSION] ,[STATUS] ,[PATCH_DATE] ,[NOTES]) VALUES ('DB schema from 11.1.1.5.0' ,'11.1.1.5.0' ,1 ,getdate() ,'DB schema from 11.1.1.5.0')";
                        updatePatchSQL = "UPDATE "+env.getOaamUserName()+".VCRYPT_DB_PATCHES  set PATCH_DATE=getdate() where PATCH_VERSION='11.1.1.5.0'";
                    }

                    	// This one statement runs the patch row SQL and then, after being
                    	// recreated, the tablespace query and every script statement.
                    	Statement stmt = conn.createStatement();

                // Inserting first and updating only on an integrity violation lets a rerun keep a
                // single patch row for this version while refreshing its date. Any other SQL error
                // fails the upgrade.
                try{
                    m_logger.log(ODLLevel.TRACE,"Executing insert statement ["+insertPatchSQL+"]");
                    stmt.execute(insertPatchSQL);
                }catch(SQLIntegrityConstraintViolationException sqlive){
                    m_logger.log(ODLLevel.TRACE,"Since there is already an entry, executing update statement ["+updatePatchSQL+"]");
                    stmt.execute(updatePatchSQL);
                }
                    // Keys come from the sorted map, so the update statements run in key order,
                    // and a key takes part only if its uppercased form starts with the prefix
                    // chosen for the source type.
                    Iterator propertiesIterator =  oaamProperties.keySet().iterator();
                    Pattern schemaPattern = Pattern.compile("<OAAM_SCHEMA>",Pattern.CASE_INSENSITIVE);
                    while(propertiesIterator.hasNext()){
                        String propertyKey = ((String)propertiesIterator.next()).toUpperCase();
                        if(propertyKey.startsWith(updateStmtPattern)){
                            String propertyValue = (String)oaamProperties.get(propertyKey);
                            // The schema name is inserted literally, '$' included. The placeholder
                            // match ignores case.
                            propertyValue = schemaPattern.matcher(propertyValue).replaceAll(Matcher.quoteReplacement(env.getOaamUserName()));
                        
                                m_logger.log(ODLLevel.TRACE,"Executing update statement ["+propertyValue+"]");
                            try{
                             // Each statement is prepared and executed on its own. A failure logs
                             // the SQL text and rethrows, so the outer catch returns 13 and no
                             // later statement runs.
                             PreparedStatement pStmt = conn.prepareStatement(propertyValue);
                             int rowCount = pStmt.executeUpdate();
                                m_logger.log(ODLLevel.NOTIFICATION,"Updated ["+rowCount+ "] rows by executing SQL [" + propertyValue + "]");
                                pStmt.close();
                            
                            }catch(Exception e){
                                m_logger.log(ODLLevel.INCIDENT_ERROR, propertyValue);
                                throw e;
                            } 
                        }                    
                        
                    }
                    
                    //retrieve the tablespace of the owner's PK_V_USERS index
                    String tablespaceName = null;  
                    try { 
                         // The statement is recreated here and stays open, because the three SQL
                         // files run on it.
                         stmt.close();
                         stmt  = conn.createStatement();
                         // If several rows match, the tablespace of the last row read is kept.
                         ResultSet rs = stmt.executeQuery("select TABLESPACE_NAME from dba_indexes where table_owner='" + env.getOaamUserName().toUpperCase() + "' and INDEX_NAME='PK_V_USERS'"); 
                         while (rs.next()) {                                     
                         tablespaceName = rs.getString("TABLESPACE_NAME");
                         }                       
                         rs.close();
                    }catch(Exception e){
                        msg = ResourceBundleManager.getPluginsString("OAAM_RETRIEVING_TABLESPACE_EXCEPTION");
                        m_logger.log(ODLLevel.INCIDENT_ERROR ,msg,e);
                    }
                    // The SQL files substitute this tablespace for &&indx_tbs. Without it the
                    // upgrade returns 13 before any file runs, and the patch row and the update
                    // statements are rolled back.
                    if(tablespaceName == null) {
                        m_logger.log(ODLLevel.INCIDENT_ERROR ,"OAAM_RETRIEVING_TABLESPACE_EXCEPTION");
                        conn.rollback();
                        conn.close();
                        status=13;
                        return status;
                    }

                 //Execute SQL file: OAAMPS1UpgradeUpdateIndexes.sql
                 InputStream fileInputStream = this.getClass().getResourceAsStream("OAAMPS1UpgradeUpdateIndexes.sql");
                 executeSQL(fileInputStream,env.getOaamUserName(),tablespaceName,stmt);

                 //Execute SQL file: OAAM11GPS1TOPS2Upgrade.sql
                 fileInputStream = this.getClass().getResourceAsStream("OAAM11GPS1TOPS2Upgrade.sql");
                 executeSQL(fileInputStream,env.getOaamUserName(),tablespaceName,stmt);
                    
                 // Execute SQL file: OAAM11GPS2TOPS3Upgrade.sql
                 fileInputStream = this.getClass().getResourceAsStream("OAAM11GPS2TOPS3Upgrade.sql");
                 executeSQL(fileInputStream,env.getOaamUserName(),tablespaceName,stmt);

                 // Commits the patch row, the update statements and the script statements
                 // together.
                 conn.commit();
				 
				//Drop Constraint V_B_ENUM_UK1, no matter it is SQL Server or Oracle
				Connection targetConn = env.getSourceConnection();
				// The constraint is handled on a connection obtained again from the environment,
				// and its session is switched to the OAAM schema so the unqualified dictionary
				// query and ALTER TABLE resolve there.
				targetConn.setAutoCommit(false);
                 Statement oaamStmt = null;
				 String sessionSQL = null;
				 
				// Both source types get the same session statement text.
				if(env.getSourceType().equals("Oracle")){
					sessionSQL = "ALTER SESSION SET CURRENT_SCHEMA = "+ env.getOaamUserName();
				 
                   }else if(env.getSourceType().equals("Microsoft SQL Server")){
					sessionSQL = "ALTER SESSION SET CURRENT_SCHEMA = "+ env.getOaamUserName();

				 }
				 oaamStmt = targetConn.createStatement();
				 oaamStmt.execute(sessionSQL);
				 
				 String constraintName = null;
				ResultSet result = null;					 
                try{
				 // The loop keeps the last name returned. With no matching row constraintName
				 // stays null, and nothing is dropped.
				 result = oaamStmt.executeQuery("select CONSTRAINT_NAME  from user_constraints  where CONSTRAINT_NAME = 'V_B_ENUM_UK1'");							 
				 
				 
					while(result != null && result.next())
					{
						constraintName	= result.getString("CONSTRAINT_NAME");
						
					}
				 
				 String dropConstraintSQL = null;
				 // A blank name is treated like no row; when a name is found, the drop is
				 // committed at once.
				 if(constraintName != null && constraintName.trim().length() != 0){
					if(env.getSourceType().equals("Oracle")){
						dropConstraintSQL = "ALTER TABLE V_B_ENUM DROP CONSTRAINT V_B_ENUM_UK1";
				 
					}else if(env.getSourceType().equals("Microsoft SQL Server")){
						dropConstraintSQL = "ALTER TABLE V_B_ENUM DROP CONSTRAINT V_B_ENUM_UK1";
					}
					 
					 oaamStmt.executeUpdate(dropConstraintSQL);
					 targetConn.commit();
					 m_logger.log(ODLLevel.TRACE,"Dropped constraint V_B_ENUM_UK1 successfully");
				 }
                }catch(java.sql.SQLException sqlException)
                {
                    // A failure while checking or dropping is logged and rethrown after the
                    // finally block runs, so the upgrade returns 13 and the registry is never
                    // marked upgraded.
                    msg = ResourceBundleManager.getPluginsString("OAAM_EXCEPTION_CHECKING_V_B_ENUM_UK1");
                    m_logger.log(ODLLevel.INCIDENT_ERROR,msg,sqlException);
                    throw sqlException;
                }finally{
                    try{
                        // Releases the constraint-step resources and then the upgrade statement
                        // and connection, in that order. A close failure only logs a warning and
                        // leaves the status unchanged.
                        if(result != null){
                            result.close();
                        }
                        if(oaamStmt !=null){
                            oaamStmt.close();
                        }                        
                        if(targetConn != null){
                            targetConn.close();
                        }
                        if(stmt !=null){
                            stmt.close();
                        }
                        if(conn != null){
                            conn.close();
                        }
                    }catch(java.sql.SQLException closeException){
                        msg = "Error while closing statement or connection";
                        m_logger.log(ODLLevel.WARNING ,msg,closeException);
                    }                    
                }
                 // Once the drop step succeeds, the registry is marked upgraded with the target
                 // version and then valid, each with a progress increment, and the post-upgrade
                 // text is appended to the command environment.
                 m_logger.log(ODLLevel.NOTIFICATION, "Completed executing OAAM database upgrade statements");
                 upgradeProgress.statusUpgraded();
                 sver.setComponentUpgraded(compID, "11.1.1.7.0");  
		Thread.sleep(1000);
                upgradeProgress.incCurrentCount();
                upgradeProgress.statusValid();
                sver.setComponentValid(compID);
		Thread.sleep(1000);
                upgradeProgress.incCurrentCount();
                m_cmdEnv.appendPostUpgradeText(ResourceBundleManager.getPluginsString("OAAM_POST_UPGRADE_TEXT")+"\n");                
                status = 0;
            }     
        }    
        catch (Exception e) {          
            // msg holds the last message set before the failure, often still the start banner, so
            // the attached exception identifies the cause.
            m_logger.log(ODLLevel.INCIDENT_ERROR ,msg,e);       
            status=13;  
        }    
        msg = "--------- OAAMPlugin.doUpgrade finished\n";
        return status;
	}	

    /**
     * Verifies that the upgraded component is registered in the target schema version registry
     * and logs its version and status.
     * Any failure is caught and counted, the return code indicates if any checks failed.
     * @param env
     * @param compID -- component id of the component to verify.
     * @param mustExist -- if this is true, a missing registry entry counts as a failure.
     *                         If this is false, a missing entry is only logged.
     * @return boolean -- true, if the component verification succeeded, otherwise false.
     */
    private boolean checkTargetSchemaVersionRegistry(MRUAProperties env, String compID, boolean mustExist) { 
        // Counting failures lets both a caught exception and a required but missing entry turn the
        // result false.
        int failures = 0;
        try {
            String versionString = "";
            String statusString  = "";
			String connectString = env.getDBConnectString(); 
			// Uses the target type and the target MRC namespace; the source variant below builds
			// its registry object from the source type and namespace instead.
			String type = env.getTargetType(); 
			SchemaVersion sver = new SchemaVersion( env.getSYSUserName(),
                                      env.getSYSPassword(),
                                      connectString ,
                                      type );      
            
            sver.setMRCNamespace(env.getTargetMrc());
            // With mustExist false, a missing entry is logged as information and the result stays
            // true.
            if (false == sver.hasRegistryEntry(compID)) {
                if (mustExist) {
                    m_logger.log(ODLLevel.ERROR ,"MRUA_MISSING_COMPONENT_11G", 
                        new Object[] { compID, env.getTargetMrc() });
                    failures++;
                }
                else {
                    m_logger.log(ODLLevel.NOTIFICATION ,"MRUA_INFO_MISSING_COMPONENT_11G", 
                        new Object[] { compID, env.getTargetMrc() });
                }
            }
            else {
                versionString = sver.getVersionFromRegistry(compID);
                statusString  = sver.getStatusFromRegistry(compID);
                // Version and status are trimmed before logging, and a null from either read
                // throws, which the catch counts as a failure.
                m_logger.log(ODLLevel.NOTIFICATION ,"MRUA_COMPONENT_VERSION_11G", 
                    new Object[] { compID, versionString.trim(), statusString.trim(), env.getTargetMrc() });
            }
         }    
        catch (Exception e) {          
             // The component id and the exception are logged as two separate entries under the
             // same message key.
             m_logger.log(ODLLevel.INCIDENT_ERROR ,"MRUA_VERSION_QUERY", 
                 new Object[] { compID });
             m_logger.log(ODLLevel.INCIDENT_ERROR ,"MRUA_VERSION_QUERY", 
                 e);              
            failures++;  
        }    
         
        return ( failures == 0 );    
    }
    
    
    /**
     * Reads the stream line by line and runs each block of lines ended by a line that is only "/",
     * after trimming, as one statement through the caller's Statement, once the placeholders are
     * replaced. Lines after the last "/" are collected but never run. Example: with schema OAAM
     * and tablespace IDX, the lines "CREATE INDEX I1 ON &Owner_Name.T(C) TABLESPACE &&indx_tbs"
     * and "/" run "CREATE INDEX I1 ON OAAM.T(C) TABLESPACE IDX" plus a newline. An execution error
     * propagates to the caller.
     */
    private void executeSQL(InputStream fileInputStream , String yourSchema,String tablespaceName,Statement statement) throws SQLException,Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(fileInputStream));
        Vector commandStrings = null;
        String readString = null;
        String sqlCommand = null;
        SQLWarning sqlWarning = null;
        readString = input.readLine(); //read first line

        // statements are separated by lines consisting of "/"
        commandLoop:
        while (readString != null) {
           commandStrings = new Vector();
           do{
              // The marker line itself is never added to a statement, and the vector is replaced
              // at the top of the outer loop, so each statement starts empty.
              if ((readString.trim()).equals("/")) {
               sqlCommand = mergeVector(commandStrings);
               String msg = ResourceBundleManager.getPluginsString("OAAM_SQL_COMMAND_EXECUTED");
               m_logger.log(ODLLevel.NOTIFICATION, msg + sqlCommand);             
               statement.executeUpdate(sqlCommand);
               // Only the first warning of the chain is examined.
               sqlWarning = statement.getWarnings();
               if (sqlWarning != null)
               {
                    int errorCode  = sqlWarning.getErrorCode();
                    //warnings with error code 17110 are not logged
                    if( errorCode != 17110  )
                    {
                        m_logger.log(ODLLevel.NOTIFICATION,"*** SQL Warning Message *** : " + sqlWarning.getMessage());
                    }
               }
               readString = input.readLine();

               // Continuing the labelled loop starts a new vector for the next statement; the
               // inner do-while ends only at end of input, after which the break leaves the outer
               // loop.
               continue commandLoop;
              } else {
               //substitute the schema owner and index tablespace placeholders
               readString=readString.replace("&Owner_Name",yourSchema);
               // Each line is substituted before it is stored, so a placeholder split across two
               // lines is not replaced; &Owner_Name is replaced before &&indx_tbs.
               readString=readString.replace("&&indx_tbs", tablespaceName);
               commandStrings.add(readString);
               readString = input.readLine();  //read next line to check statement end
              }
           } while(readString !=null);
           break commandLoop;

        }
        // Closing the reader also closes the stream the caller opened.
        input.close();
    }
	

    /**
     * Joins the collected lines, each followed by a newline, so ["A", "B"] becomes "A\nB\n" and an
     * empty vector gives an empty string.
     */
    private static String mergeVector(Vector vector) {
         String result = "";
         int size = vector.size();
         for (int i = 0; i<size; i++) {
            result += vector.get(i) + "\n";
         }
         return result;
    }
    /**
     * Verifies that the component is registered in the source schema version registry
     * and logs its version and status.
     * Any failure is caught and counted, the return code indicates if any checks failed.
     * @param env
     * @param compID -- component id of the component to verify.
     * @param mustExist -- if this is true, a missing registry entry counts as a failure.
     *                         If this is false, a missing entry is only logged.
     * @return boolean -- true, if the component verification succeeded, otherwise false.
     */
    private boolean checkSourceSchemaVersionRegistry(MRUAProperties env, String compID, boolean mustExist) { 
        int failures = 0;
        try {
            String versionString = "";
            String statusString  = "";
			String connectString = env.getDBConnectString(); 
			String type = env.getSourceType(); 
			SchemaVersion sver = new SchemaVersion( env.getSYSUserName(),
                                      env.getSYSPassword(),
                                      connectString ,
                                      type );      
            
            // Every log entry below names the source MRC namespace, which tells these reports
            // apart from those of the target check.
            sver.setMRCNamespace(env.getSourceMrc());
            if (false == sver.hasRegistryEntry(compID)) {
                if (mustExist) {
                    m_logger.log(ODLLevel.ERROR ,"MRUA_MISSING_COMPONENT_11G", 
                        new Object[] { compID, env.getSourceMrc() });
                    failures++;
                }
                else {
                    m_logger.log(ODLLevel.NOTIFICATION ,"MRUA_INFO_MISSING_COMPONENT_11G", 
                        new Object[] { compID, env.getSourceMrc() });
                }
            }
            else {
                versionString = sver.getVersionFromRegistry(compID);
                statusString  = sver.getStatusFromRegistry(compID);
                m_logger.log(ODLLevel.NOTIFICATION ,"MRUA_COMPONENT_VERSION_11G", 
                    new Object[] { compID, versionString.trim(), statusString.trim(), env.getSourceMrc() });
            }
         }    
        catch (Exception e) {          
             m_logger.log(ODLLevel.INCIDENT_ERROR ,"MRUA_VERSION_QUERY", 
                 new Object[] { compID });
             m_logger.log(ODLLevel.INCIDENT_ERROR ,"MRUA_VERSION_QUERY", 
                 e);              
            failures++;  
        }    
         
        // True only when no failure was counted, so a missing entry with mustExist false still
        // returns true.
        return ( failures == 0 );    
    }
}
