package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that prepares a restored or migrated setup for use as a test environment.
 */
public class MigrationRestoreUtil {
	
	private static Logger logger = Logger.getLogger(MigrationRestoreUtil.class.getName());
	/**
	 * The root directory is read once, when the class loads.
	 */
	private static String serverPath = SDDataManager.getInstance().getRootDir();
    /**
     * Mutable static flags are read by every method here and must be set before any of them is
     * called.
     */
    public static boolean isdbMigration = false;
    public static boolean isProduction = false;

    /**
     * Modules whose Custom Trust Store entries are removed from a test setup and left out of the migration backup.
     */
    public static final Set<String> TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET = new HashSet<>(Arrays.asList("INCOMING_JAVAMAIL_BASIC_MAIL_SERVER","INCOMING_JAVAMAIL_OAUTH_MAIL_SERVER","INCOMING_EWS_BASIC_MAIL_SERVER","INCOMING_EWS_OAUTH_MAIL_SERVER","INCOMING_GRAPH_OAUTH_MAIL_SERVER","OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER","OUTGOING_JAVAMAIL_OAUTH_MAIL_SERVER","OUTGOING_EWS_BASIC_MAIL_SERVER","OUTGOING_EWS_OAUTH_MAIL_SERVER","OUTGOING_GRAPH_OAUTH_MAIL_SERVER"));

    /**
     * Static-only utility; instances are not allowed.
     */
    private MigrationRestoreUtil() {}
    
	/**
	 * Disables the report FUNCTIONS parameter of the database type, or deletes it during a database migration
	 * @param dbserver Database Server Name
	 * @param con Connection
	 * @throws Exception Exception
	 */
	public static void updateReportFunctionsStatus(String dbserver, Connection con) throws Exception {
		logger.log(Level.INFO, "Updating the Report Function Status");
		String DB_TYPE_MSSQLDB = "MSSQLDB";
		String DB_TYPE_POSTGRESQLDB = "POSTGRESQLDB";
		String dbType = DB_TYPE_POSTGRESQLDB;
		// Any server name other than "postgres" (in any case) is treated as MSSQL, and a null name
		// throws before a statement is created.
		if(!dbserver.equalsIgnoreCase("postgres")) {
			dbType = DB_TYPE_MSSQLDB;
		}

		Statement stmt = null;
		try {

			stmt = con.createStatement();
			// isdbMigration must be set before this call; it decides between deleting the
			// parameter row and setting it to 'false'.
			if(isdbMigration){
				
				stmt.executeUpdate("DELETE FROM ReportModuleConfiguration WHERE CATEGORY='"+ dbType +"' AND PARAMETER='FUNCTIONS';");
			}
			else {
				stmt.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE='false' WHERE CATEGORY='"+ dbType +"' AND PARAMETER='FUNCTIONS';");
				logger.log(Level.INFO, "Successfully updated the Report Function Status");			
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while updating the ReportModuleConfiguration table", e);
		} finally {
			// The connection is closed here in every case, so the caller cannot reuse it.
			con.close();
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	public static void restoreRoUserConfiguration (Connection connection) throws Exception {
		Statement statement = connection.createStatement();
		try {
			statement.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE = 'false' WHERE CATEGORY LIKE 'ROUser' AND PARAMETER LIKE 'Use_ROUser'");
			logger.log(Level.INFO, "Read Only User set to 'FALSE';");
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while setting Read Only User to FALSE in ReportModuleConfiguration Table", exception);
		} finally {
			connection.close();
			statement.close();
		}
	}

	/**
	 * Disables Failover Service and deletes the FOSNodeDetails Table Rows
	 * @param con Connection
	 * @throws Exception Exception
	 */
    public static void disableFOS(Connection con) throws Exception {
			logger.log(Level.INFO, "inside disableFOS()");
		Statement stmt = null;
		try{
			stmt = con.createStatement();
			stmt.executeUpdate("UPDATE HAConfig SET PARAMVALUE='Disabled' WHERE CATEGORY='HAMODE';");
			logger.log(Level.INFO, "HA disabled successfully");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while disabling HA", e);
		}finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		// A separate statement and try block lets the FOSNodeDetails cleanup run even when
		// disabling HA failed.
		Statement stmt1 = null;
		try{
			stmt1 = con.createStatement();
			stmt1.executeUpdate("DELETE FROM FOSNodeDetails;");
			logger.log(Level.INFO, "FOSNodeDetails data cleared successfully");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while Deleting rows from FOSNodeDetails Table", e);
		}finally {
				con.close();
				if (stmt1 != null) {
					stmt1.close();
				}
			}		
	}
	
	
	/**
	 * Creates an Index on ApprovalDetails(APPROVERID, approval_level_id) INCLUDE ISDELETED;
	 * @param connection Connection
	 * @throws Exception Exception
	 */
	public static void createMssqlIndex(Connection connection) throws Exception {
		Statement statement = connection.createStatement();
		try {
			// A failure such as the index already existing is only logged and does not propagate.
			statement.execute("CREATE NONCLUSTERED INDEX IX_ApprovalDetails_COVERING ON ApprovalDetails (APPROVERID, approval_level_id) INCLUDE (ISDELETED);");
			logger.log(Level.INFO, "Creating the non-clustered index for Mssql");
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while creating the non-clustered index for Mssql");
		} finally {
			connection.close();
			statement.close();
		}
		
	}
	
	
	public static void removeCustomTrustStoreFilesForTestSetup() throws Exception {
		// Passing null means no backup paths are collected; only the count is computed.
		removeCustomTrustStoreFilesForTestSetup(null);
	}
	/**
	 * Removes the Custom TrustStore files related to the modules in {@code TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET} recursively in all the subfolders.
	 * During a database migration those files are kept and the remaining files are collected for backup instead.
	 * @param fileToBeBackup receives the canonical paths of the remaining files during a database migration
	 * @return number of files that are not excluded
	 * @throws Exception Exception
	 */
    public static int removeCustomTrustStoreFilesForTestSetup (Set<String> fileToBeBackup) throws Exception {
		logger.log(Level.INFO, "Inside removeCustomTrustStoreFilesForTestSetup");
		int count = 0;
		String customTrustStorePath = serverPath + File.separator + "conf" + File.separator + "ssl";
		File customTrustStoreDir   = new File(customTrustStorePath);
		if (customTrustStoreDir.exists() && customTrustStoreDir.isDirectory()) {
			// An explicit stack walks every subfolder depth-first without recursion, and
			// directories themselves are never counted or deleted.
			Stack<File> directoryStack = new Stack<File>();
			directoryStack.push(customTrustStoreDir);
			while(!directoryStack.isEmpty()) {
				File currentDirectory = directoryStack.pop();
				File[] files = currentDirectory.listFiles();
				// listFiles returns null when the path cannot be listed, so such a folder is
				// skipped rather than failing the walk.
				if(files != null) {
					for (File file : files) {
						String fileName = file.getName();
						// Module name is the file name without its extension
						int dotIndex = fileName.indexOf(".");
						// Module name is the part before the first dot, so
						// "INCOMING_EWS_OAUTH_MAIL_SERVER.p12.bak" maps to
						// "INCOMING_EWS_OAUTH_MAIL_SERVER", and a name without a dot is used
						// whole.
						String moduleName = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
						if (file.isDirectory()) {
							directoryStack.push(file);
						} 
						else if (TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET.contains(moduleName)){
							// During a migration, excluded files are neither deleted nor added to
							// the backup set.
							if(isdbMigration) {
								logger.log(Level.INFO, "{0} is not included in the dbMigrationFileBackup zip file", moduleName);
							}
							else {
								if (file.delete()) {
									logger.log(Level.INFO, "Removed file " + file.getAbsolutePath());
								}
								else {
									logger.log(Level.WARNING, "Unable to remove file " + file.getAbsolutePath());	
								}
							}
						}
						else {
							// The count includes every non-excluded file, even when no paths are
							// being collected.
							if(isdbMigration && fileToBeBackup != null){
								fileToBeBackup.add(file.getCanonicalPath());
							}
							count++;
						}
					}
				}
			}	
		}	
		else {
			logger.log(Level.INFO, "No Custom TrustStore Directory found.");
		}
		return count;
	}


	/**
	 * Deletes the CUSTOMTRUSTSTORE rows of the modules in {@code TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET}, looked up through the MODULEDEFINITION Table.
	 * @param con Connection
	 * @throws Exception Exception
	 */
	public static void removeCustomTrustStoreDBEntriesForTestSetup (Connection con) throws Exception {
		logger.log(Level.INFO, "Inside removeCustomTrustStoreForTestSetup");

		// Constructing IN String
		StringBuilder inString = new StringBuilder();
		inString.append("(");
		int i = 0;
		int size = TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET.size();
		for (String str: TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET){
			// Each name is quoted and comma-joined, and the last one closes the list, e.g. two
			// names give "('A','B')". This relies on the set being non-empty.
			if(  i < size-1){
				inString.append("'").append(str).append("'").append(",");
			}
			else {
				inString.append("'").append(str).append("'").append(")");
			}
			i++;
		}
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			// The WHERE on MODULEDEFINITION.MODULE drops trust store rows with no matching module
			// definition, so only rows of the listed modules are deleted.
			stmt.executeUpdate("DELETE FROM CUSTOMTRUSTSTORE WHERE MODULEID IN (SELECT CUSTOMTRUSTSTORE.MODULEID FROM CUSTOMTRUSTSTORE LEFT JOIN MODULEDEFINITION ON CUSTOMTRUSTSTORE.MODULEID = MODULEDEFINITION.MODULEID WHERE MODULEDEFINITION.MODULE IN " + inString + ");");
			logger.log(Level.INFO, "Successfully removed CustomTrustStore DB Entries for Test Setup");
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting the CustomTrustStore Table rows", e);
		} finally {
			con.close();
			if (stmt != null) {
				stmt.close();
			}
		}
		logger.log(Level.INFO, "Exiting removeCustomTrustStoreFiles");
	}

}
