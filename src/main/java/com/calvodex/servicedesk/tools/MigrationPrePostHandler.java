/*
 * Guards and finishes a database migration: preHandle checks the source database and stops the JVM
 * with System.exit(0) when a check fails, and postHandle applies restore steps to the destination
 * connection. preHandle first stops on a ServerStatus value of 6 or, on PostgreSQL, a corruption
 * flag, and only logs failures of those two lookups. It then deletes DestDb.conf, compares build
 * numbers, checks foreign-key orphans, and deletes orphans in known tables; exceptions from these
 * later steps propagate. Outside production it also fills the static oauthCredentialList.
 * serverPath is resolved once at class load and locates every conf file read or deleted here.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.migration.handler.DBMigrationPrePostHandler;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

public class MigrationPrePostHandler implements DBMigrationPrePostHandler {

  private static Logger logger = Logger.getLogger(MigrationPrePostHandler.class.getName());
  /**
   * Taken from server.home, falling back to app.home, once at class load; later System.setProperty
   * calls in removeKnownOrphanEntries do not change it.
   */
  private static String serverPath = (Configuration.getString("server.home") != null) ? Configuration.getString("server.home") : Configuration.getString("app.home");
  /**
   * Appended to by getoauthCredentialList and never cleared in this class, so a second preHandle
   * call adds the IDs again.
   */
  public static ArrayList<Long> oauthCredentialList = new ArrayList<Long>();

  @Override
    public void preHandle() throws Exception{
		// Exceptions in this block, such as a null STATUS failing the Integer unboxing, are only
		// logged and the migration goes on; System.exit inside it still ends the JVM.
		try {
			SelectQuery sql = new SelectQueryImpl(new Table("ServerStatus"));
			sql.addSelectColumn(Column.getColumn("ServerStatus","*"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// When ServerStatus has no rows the status check is skipped and the migration is
			// allowed.
			if(dob.containsTable("ServerStatus")){
				Row row = dob.getFirstRow("ServerStatus");
				int status = (Integer)row.get("STATUS");
				if(status == 6){
					logger.log(Level.SEVERE, "Migration over upgrade failed setup is not possible");
					ConsoleOut.println("*****************************************************************************************************************");
					ConsoleOut.println("SEVERE : Migration over upgrade failed setup is not possible");
					ConsoleOut.println("*****************************************************************************************************************");
					if (!CreateDestDb.isConsole)
						JOptionPane.showMessageDialog(null,"Migration over upgrade failed setup is not possible","Error",JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
			}
			if("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())){
				checkIsDBCorrupted();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in DB Migration Pre-handling",e);
		}
	// These steps sit outside the try, so their exceptions leave preHandle; the build and
	// consistency checks end the JVM themselves on failure.
	deleteFile();
        checkSourceBuildCompatibility();
	checkConsistency();
	if(!CreateDestDbGUI.isProduction){
		getoauthCredentialList();
	}
    }
	
	public static void deleteFile(){
		// Deleted so a DestDb.conf left in the conf folder by an earlier run is not carried into
		// this migration; the boolean result of delete() is not checked.
		File destDbConfFile = new File(serverPath + File.separator + "conf" + File.separator + "DestDb.conf");
		if(destDbConfFile.isFile()){
			try{
				destDbConfFile.delete();
			}
			catch(Exception ex){
			 ConsoleOut.println(ex.getMessage());
			}
		}
   }

   private void checkSourceBuildCompatibility() throws Exception {
      String buildNumber = this.getBuildNumber();
      boolean isSameBuild = false;
      String buildNum = null;
      // Only the criteria c is used for the lookup below; the AND of both conditions selects the
      // single AE_BUILDNUMBER entry in the AEBuildInfo category.
      SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
      sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
      Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AEBuildInfo", QueryConstants.EQUAL);
      Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AE_BUILDNUMBER", QueryConstants.EQUAL);
      c = c.and(c2);
      sq.setCriteria(c);
      DataObject buildNodObj = DataAccessUtil.getInstance().get("GlobalConfig", c);
      // getRow with the same criteria gives the matching row, or null when the entry is missing.
      Row r = buildNodObj.getRow("GlobalConfig", c);
      if (r != null) {
         buildNum = (String)r.get("PARAMVALUE");
         if (buildNum != null) {
            // Plain case-sensitive string equality, so "14000" and "14000 " count as a mismatch;
            // when the row or PARAMVALUE is missing, isSameBuild stays false and the mismatch path
            // runs.
            isSameBuild = buildNumber.equals(buildNum);
            logger.log(Level.FINE, "Build Number in GlobalConfig is {0}. Build Number in BuildInfo.xml is {1}", new Object[]{buildNum, buildNumber});
         }
      }

      if (!isSameBuild) {
         if (!CreateDestDb.isConsole)
            JOptionPane.showMessageDialog(null, "Build Number mismatch found between backup buildnumber and database buildnumber", "Error", JOptionPane.ERROR_MESSAGE);
         logger.log(Level.SEVERE, "Incompatible File Build number : {0} : when compared with Database Build Number : {1} : ", new Object[]{buildNumber, buildNum});
         ConsoleOut.println("*****************************************************************************************************************");
	 ConsoleOut.println("SEVERE : Build Number mismatch found between backup buildnumber and database buildnumber");
         ConsoleOut.println("*****************************************************************************************************************");
         System.exit(0);
       }

     }

     /**
      * Called from preHandle only when the active server is postgres; a missing IS_DB_CORRUPTED
      * entry, or any value other than "true" in any case, lets the migration continue.
      */
     private void checkIsDBCorrupted() throws Exception {
	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
	sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
	Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);
	Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DB_CORRUPTED", QueryConstants.EQUAL);
	c = c.and(c2);
	sq.setCriteria(c);
	DataObject dbCorruptedDO = DataAccessUtil.getInstance().get("GlobalConfig", c);
	Row r = dbCorruptedDO.getRow("GlobalConfig", c);
	if (r != null) {
		String isCorrupted = (String)r.get("PARAMVALUE");
		if("true".equalsIgnoreCase(isCorrupted)) {
			logger.log(Level.SEVERE, "Migration over corrupted PostgresDb is not possible");
			ConsoleOut.println("*****************************************************************************************************************");
			ConsoleOut.println("SEVERE : Migration over corrupted PostgresDb is not possible");
			ConsoleOut.println("*****************************************************************************************************************");
			// The dialog is suppressed in console mode, but the console message and the exit
			// happen either way.
			if (!CreateDestDb.isConsole)
				JOptionPane.showMessageDialog(null,"Migration over corrupted PostgresDb is not possible","Error",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
     }


     /**
      * Reads the number attribute of the first BUILD element in conf/buildInfo.xml; a file without
      * a BUILD element makes item(0) return null and the call throws NullPointerException.
      */
     public String getBuildNumber() throws Exception {
      String bFile = serverPath + File.separator + "conf" + File.separator + "buildInfo.xml";
      DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
      Document doc = docBuilder.parse(new File(bFile));
      return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
    }
	
	
	
	private void checkConsistency() throws Exception {
		ConsoleOut.println("************************************************************************************");
		ConsoleOut.println("** CHECKING FOR INCONSISTENCY IN DATABASE, THIS MAY CONSUME SOME TIME PLEASE WAIT **");
		ConsoleOut.println("************************************************************************************");
		String[] frameworkModuleNames = {"MetaPersistence","Persistence", "I18n", "Audit", "Authentication", "Authorization", "CustomView", "ClientFramework", "TaskEngine", "ClientComponents"};
		String[] app_ModuleNames = {"Asset","CMDB", "Helpdesk","HelpDeskDynamic", "ServiceDesk_Client"};
		// Both groups are checked before deciding, so the error code can tell which groups failed:
		// 1006 for both, 1007 for framework only, 1008 for application only.
		Boolean framework = checkDataConsistency(frameworkModuleNames);
		Boolean application = checkDataConsistency(app_ModuleNames);
		if(!framework){
			if(!application){
				ConsoleOut.println("\n\nERRORCODE:1006: Data inconsistency in Framework and Application tables");			
			}
			else{
				ConsoleOut.println("\n\nERRORCODE:1007: Data inconsistency in Framework tables");							
			}
			System.exit(0);
		}
		else if(!application){
			ConsoleOut.println("\n\nERRORCODE:1008: Data inconsistency in Application tables");
			System.exit(0);
		}
		//Removing known orphan entries from tables
		removeKnownOrphanEntries();

		ConsoleOut.println("**************************************************************************************");
		ConsoleOut.println("** COMPLETED CHECKING FOR INCONSISTENCY IN DATABASE AND NONE FOUND  **");			
		ConsoleOut.println("**************************************************************************************");
	}
	
	/**
	 * Returns false when any foreign key whose referenced table belongs to the given modules has
	 * child rows not matched in the parent table; an empty metadata result returns true.
	 */
	private Boolean checkDataConsistency(String[] moduleNames) throws Exception {
		
		// Module names not found in SB_Applications are silently dropped; the IDs are inserted as
		// numbers into the IN list built below.
		List<Integer> moduleIDs = getModuleApplIDs(moduleNames); //Get the application id of each module
		
		StringBuilder sb = new StringBuilder();
		// Yields one row per column pair of each foreign key; ordering by FK_CONSTRAINT_ID keeps
		// the columns of a multi-column key adjacent so the loop below can group them.
		sb.append("select t1.TABLE_NAME as LOCALTABLE, c1.COLUMN_NAME as LOCALCOLUMN, t2.TABLE_NAME AS REFTABLE, c2.COLUMN_NAME AS REFCOLUMN, FKColumnDefinition.FK_CONSTRAINT_ID from FKColumnDefinition inner join ColumnDetails c1 on FKColumnDefinition.FK_LOCAL_COL_ID=c1.COLUMN_ID inner join ColumnDetails c2 on FKColumnDefinition.FK_REF_COL_ID=c2.COLUMN_ID inner join TableDetails as t1 on c1.TABLE_ID=t1.TABLE_ID inner join TableDetails t2 on c2.TABLE_ID=t2.TABLE_ID inner join FKDefinition on FKColumnDefinition.FK_CONSTRAINT_ID=FKDefinition.FK_CONSTRAINT_ID  where FKDefinition.FK_REF_TABLE_ID in (SELECT TABLE_ID FROM TableDetails WHERE APPL_ID IN (");
		for(int index=0; index<moduleIDs.size(); index++) {
			if(index != 0) {
				sb.append(", ");
			}
			sb.append(moduleIDs.get(index));
		}
		sb.append("))");
		sb.append(" order by FKColumnDefinition.FK_CONSTRAINT_ID");
		boolean isInConsistentData = false;
		String sql = sb.toString();			
		logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
		// The list holds lower-case names and comparisons below lower-case the table names;
		// entries from sdp.skiptable.val are lower-cased and trimmed to match.
		ArrayList skipTables = this.skipTablesForValidation();	//Tables to skip for validation		
		if(System.getProperty("sdp.skiptable.val") != null) {
			String[] ignoreTables = System.getProperty("sdp.skiptable.val").split(",");
			for (String element : ignoreTables) {
				logger.log(Level.INFO, "Ignored Table is  :: [{0}]\n", element);
				skipTables.add(element.toLowerCase().trim());
			}
		}	
		// Maps a parent table to a comma-separated string of child tables whose orphans are
		// removed later in removeKnownOrphanEntries, so those pairs are not counted here.
		Map<String,String> knownTables = getSafeToDeleteTableHashMap();	
		logger.log(Level.INFO," tables skipped for data inconsistency checks are {0}",skipTables);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			List<String> localColumnName = new ArrayList<String>();
			List<String> refColumnName = new ArrayList<String>();
			// Groups rows by constraint: columns are collected while the ID repeats and the group
			// is checked when the ID changes. Example: (A.x to B.p, 5), (A.y to B.q, 5), (C.z to
			// B.p, 7) checks A[x,y] against B[p,q] when the row with 7 arrives, and C is checked
			// after the loop.
			if(rs.next()) {
				String localTableName = rs.getString(1);
				localColumnName.add(rs.getString(2));
				String refTableName = rs.getString(3);
				refColumnName.add(rs.getString(4));
				long constraintid = rs.getLong(5);
				while(rs.next()) {
					if(constraintid == rs.getLong(5)) { //Consider the multi column foreign key
						localColumnName.add(rs.getString(2));
						refColumnName.add(rs.getString(4));
					}
					else {
						// Self-referencing keys and any pair involving a skipped table are not
						// checked.
						if(!localTableName.equals(refTableName) && (!skipTables.contains(localTableName.toLowerCase())) && (!skipTables.contains(refTableName.toLowerCase()))) {
							String childTablesList = knownTables.get(refTableName);					
							// Only a whole entry of the comma-separated child list matches, as
							// removeKnownOrphanEntries cleans exactly those entries.
							if(!(childTablesList != null && Arrays.asList(childTablesList.split(",")).contains(localTableName))) {
								Integer numberOfOrphanEntries = countOrphanEntries(localTableName, localColumnName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
								// countOrphanEntries returns -1 on any exception, which is also
								// non-zero, so a failed check is reported as inconsistency with
								// COUNT -1.
								if(numberOfOrphanEntries != 0) {
									logger.log(Level.SEVERE, "{0}.{1} has some data which is not available in {2}.{3}, COUNT: {4}", new Object[] {localTableName, localColumnName.get(0), refTableName, refColumnName.get(0), numberOfOrphanEntries});
									ConsoleOut.println("Data Inconsistency Found : "+localTableName+"."+localColumnName.get(0)+" has some data which is not available in "+refTableName+"."+refColumnName.get(0)+", COUNT: "+numberOfOrphanEntries);
									isInConsistentData = true;
								}
							}
						}
						
						//Reset for new table constraint 
						localColumnName = new ArrayList<String>();
						// New lists are created instead of cleared because the arrays passed to
						// countOrphanEntries above were already taken from the old ones.
						refColumnName = new ArrayList<String>();
						
						// The current row already belongs to the next constraint, so it starts the
						// new group instead of being lost.
						localTableName = rs.getString(1);
						localColumnName.add(rs.getString(2));
						refTableName = rs.getString(3);
						refColumnName.add(rs.getString(4));
						constraintid = rs.getLong(5);
					}
				}
				//for last resultset, not handled in the loop above
				if(!localTableName.equals(refTableName)&&(!skipTables.contains(localTableName.toLowerCase()))&& (!skipTables.contains(refTableName.toLowerCase())))
				{
									String childTablesList = knownTables.get(refTableName);					
									if(!(childTablesList != null && Arrays.asList(childTablesList.split(",")).contains(localTableName))) {
										Integer numberOfOrphanEntries = countOrphanEntries(localTableName, localColumnName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
										if(numberOfOrphanEntries != 0) {
											logger.log(Level.SEVERE, "{0}.{1} has some data which is not available in {2}.{3}, COUNT: {4}", new Object[] {localTableName, localColumnName.get(0), refTableName, refColumnName.get(0), numberOfOrphanEntries});
											ConsoleOut.println("Data Inconsistency Found : "+localTableName+"."+localColumnName.get(0)+" has some data which is not available in "+refTableName+"."+refColumnName.get(0)+", COUNT: "+numberOfOrphanEntries);
											isInConsistentData = true;
										}
									}
				}	
				// All groups are checked and logged before returning, so one run lists every
				// inconsistent key rather than stopping at the first.
				if(isInConsistentData) {
					ConsoleOut.println("DbMigration is aborted as this may create some issues during data restoration");
					logger.log(Level.INFO, "DbMigration aborted due to data inconsistency.This may create issues during restoration, so aborting now");
					return false;
				}
			}
		} finally {
			// Closed in reverse order of opening; each safeClose swallows its own exception, so a
			// failing close does not skip the others.
			safeClose(rs);
			safeClose(stmt);
			safeClose(conn);
		}
		return true;
	}
	
	private List<Integer> getModuleApplIDs(String[] moduleNames) throws Exception {
		List<Integer> appModuleIDs = new ArrayList<Integer>();
		// The names are quoted by getModuleNamesStr and inserted directly into the SQL text; only
		// the fixed module arrays in checkConsistency are passed here.
		String sql = "SELECT APPL_ID FROM SB_Applications WHERE APPL_NAME IN ("+getModuleNamesStr(moduleNames)+")";
				
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
			rs = stmt.executeQuery(sql);
			while(rs.next()) {
				appModuleIDs.add(rs.getInt(1));
			}
		} finally {
			safeClose(rs);
			safeClose(stmt);
			safeClose(conn);
		}
		return appModuleIDs;
	}
	
	/**
	 * Wraps each name in single quotes and separates them with a comma and space; for
	 * {"Asset","CMDB"} the result is 'Asset', 'CMDB', and an empty array gives an empty string.
	 */
	private String getModuleNamesStr(String[] s) {
		StringBuilder sb = new StringBuilder();
		for(String str : s) {
			if(sb.length() > 0) {
				sb.append(", ");
			}
			
			sb.append("'");
			sb.append(str);
			sb.append("'");			
		}
		return sb.toString();
	}
    
    /**
     * Close failures are logged, not rethrown, so a finally block can close every resource in
     * turn.
     */
    protected void safeClose(Connection c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while closing the Connection", e);
        }
    }
    
    protected void safeClose(Statement s)
    {
        try
        {
            if (s != null)
            {
                s.close();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while closing the Statement", e);
        }
    }
	
	private void safeClose(ResultSet r) {
		try 
		{
			if(r != null) {
				r.close();
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while closing the Result Set", e);
		}
	}
	
	/**
	 * Returns the number of entries that are not present in master table
	 * @param localTableName
	 * @param localColumnName
	 * @param refTableName
	 * @param refColumnName
	 * @return 
	 */
	private Integer countOrphanEntries(String localTableName, String[] localColumnName, String refTableName, String[] refColumnName) {
		// Each call opens and closes its own connection, so checkDataConsistency opens one
		// connection per checked foreign key.
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			SelectQuery query = new SelectQueryImpl(Table.getTable(localTableName));
			// Counts the first local column over a join on all column pairs of the key, with null
			// conditions on only the first local and referenced columns; the SQL is generated by
			// RelationalAPI and run on a plain Statement.
			query.addSelectColumn(Column.getColumn(localTableName, localColumnName[0]).count());  
			Join join = new Join(localTableName, refTableName, localColumnName, refColumnName, Join.LEFT_JOIN);
			Criteria cr = new Criteria(Column.getColumn(refTableName,refColumnName[0]), null, QueryConstants.EQUAL);
			cr = cr.and(new Criteria(Column.getColumn( localTableName,localColumnName[0]), null, QueryConstants.NOT_EQUAL)); 
			query.addJoin(join);
			query.setCriteria(cr);
			String sql = RelationalAPI.getInstance().getSelectSQL(query);
			rs = stmt.executeQuery(sql);
			if(rs.next()) {
				// The first column of the first row is returned; when there is no row, or on an
				// exception, the method falls through to -1.
				return rs.getInt(1);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while checking the DB Consistency", e);	
		}
		finally {			
			safeClose(rs);
			safeClose(stmt);
			safeClose(conn);
		}
		return -1;
	}	
	/**
	 * Returns the tables to skip validation
	 */	 	
	public ArrayList skipTablesForValidation(){	
	
		// Names are stored lower-cased because checkDataConsistency lower-cases table names before
		// calling contains; a new list is built on each call, so entries added from
		// sdp.skiptable.val do not build up.
		ArrayList tableList = new ArrayList();
		tableList.add("MsSQLErrorCode".toLowerCase());
		tableList.add("Expression".toLowerCase());	
		tableList.add("MySQLErrorCode".toLowerCase());	//No I18N
		tableList.add("OracleErrorCode".toLowerCase());	//No I18N
		tableList.add("PgSQLErrorCode".toLowerCase());	//No I18N
		tableList.add("AdventNetErrorCode".toLowerCase());	//No I18N
		tableList.add("UserDeptHistoryDetails".toLowerCase());	
		tableList.add("PortalTechnicians".toLowerCase());
		return tableList;			
	}	
	
	/**
	 * Read afresh on every call, which happens once per checkDataConsistency call and again in
	 * removeKnownOrphanEntries; a missing file gives an empty map and prints the notice each time.
	 */
	private Map<String,String> getSafeToDeleteTableHashMap() throws Exception{
		Map<String,String> knownTables = new HashMap<String, String>();
		File f = new File(serverPath + File.separator + "conf" + File.separator + "sdp_dbmigration_cleanup.properties");	//No I18N
		if(f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			try {
				Properties prop = new Properties();
				prop.load(fis);
				// All three key-list properties must be present, since getProperty returns null
				// for a missing key and the split would then throw; keys are not trimmed, so "A,
				// B" yields " B".
				String [] assetModuleTableKeyList = prop.getProperty("asset.module.parent.table.keys").split(",");
				String [] requestModuleTableKeyList = prop.getProperty("request.module.parent.table.keys").split(",");
				String [] otherModuleTableKeyList = prop.getProperty("other.module.parent.table.keys").split(",");
				for(int i=0; i< assetModuleTableKeyList.length; i++) {
					String parentTable = assetModuleTableKeyList[i];
					// A parent key with no property of its own maps to null, which
					// checkDataConsistency treats as having no exempt children but which makes
					// removeKnownOrphanEntries fail when it splits the value.
					String childTables = prop.getProperty(parentTable);
					knownTables.put(parentTable, childTables);
				}
				for(int i=0; i< requestModuleTableKeyList.length; i++) {
					String parentTable = requestModuleTableKeyList[i];
					String childTables = prop.getProperty(parentTable);
					knownTables.put(parentTable, childTables);
				}
				for(int i=0; i< otherModuleTableKeyList.length; i++) {
					String parentTable = otherModuleTableKeyList[i];
					String childTables = prop.getProperty(parentTable);
					knownTables.put(parentTable, childTables);
				}		
			} 
			finally {
				fis.close();
			}
		}
		else
		{
			ConsoleOut.println("File not found: sdp_dbmigration_cleanup.properties, Proceeding without orphan entry cleaning up process");	//No I18N
		}
		return knownTables;
	}
	
    /**
     *	Removes the orphan entries of the known tables and of the tables given in sdp.skiptable.val upfront
     */ 	
	private void removeKnownOrphanEntries()throws Exception
	{
		// Each map value is a comma-separated child list; the children, not the parent keys, are
		// the tables whose orphan rows get deleted.
		Map<String,String> safeToDeleteTables = getSafeToDeleteTableHashMap();		
		List<String> knownTables = new ArrayList<String>();
		for(String childTables :safeToDeleteTables.values())
		{
			String[] tableArray = childTables.split(","); //No I18N
			for(int i =0; i<tableArray.length; i++) 
			{
				knownTables.add(tableArray[i]);
			}
		}
		String additionalTables = System.getProperty("sdp.skiptable.val");
		if(additionalTables != null){
			String[] strArray = additionalTables.split(",");
			for(int i =0; i<strArray.length; i++) 
			{
				// Each sdp.skiptable.val entry is looked up and added trimmed; an unknown name
				// throws, and preHandle passes the exception on.
				TableDefinition td =  MetaDataUtil.getTableDefinitionByName(strArray[i].trim());
				if(td == null)
				{
					throw new Exception("Given table name in sdp.skiptable.val is invalid: " + strArray[i]); //No I18N
				}
				knownTables.add(strArray[i].trim());
			}			
		}
		// server.dir, standalone mode and server.home are set before any call to
		// PersistenceUtil.removeOrphanRows in the loop below.
		System.setProperty("server.dir", serverPath + File.separator); //No I18N
		SDDataManager.setStandAlone(true);
		System.setProperty("server.home", serverPath + File.separator);	 //No I18N	
		// A table listed more than once is processed again; its second pass finds no orphans left.
		for(int i = 0; i < knownTables.size(); i++ )
		{			
			String tableName = knownTables.get(i);
			TableDefinition td =  MetaDataUtil.getTableDefinitionByName(tableName);
			if(td == null)
			{
				logger.log(Level.FINE, "Tablename not present in assetexplorer {0}", tableName);
			}
			else
			{
				// Only the foreign keys the table itself declares are used, so orphans are removed
				// from this table as child against each of its parents; self-referencing keys are
				// skipped.
				List<ForeignKeyDefinition> fks = td.getForeignKeyList();
				if(fks != null)
				{
					Iterator<ForeignKeyDefinition> fkIterator = fks.iterator(); 
					while (fkIterator.hasNext()) 
						{
							ForeignKeyDefinition fkd = fkIterator.next();								
							String childTableName = fkd.getSlaveTableName();
							String parentTableName = fkd.getMasterTableName();
							if(!parentTableName.equals(childTableName))
							{
								int noOfRowGotdeleted = PersistenceUtil.removeOrphanRows(fkd);
								if(noOfRowGotdeleted != 0 ){
									logger.log(Level.SEVERE, "{0} has some Data that are not present in {1}. Number of Entries found and deleted={2}", new Object[] {childTableName, parentTableName,noOfRowGotdeleted});
								}
							}
						}
				}
			}
		}
	}
	
	/**
	 * Collects the non-null oauthcredentialid values of the four incoming and outgoing server
	 * tables; UNION removes duplicates across them, and try-with-resources closes the result set,
	 * statement and connection.
	 */
	public void getoauthCredentialList() {
		try {
			try (java.sql.Connection con = RelationalAPI.getInstance().getConnection(); java.sql.Statement stmt = con.createStatement()) {
				try (java.sql.ResultSet rs = stmt.executeQuery("SELECT incjava.oauthcredentialid from incomingmailserver incjava where incjava.oauthcredentialid is not null union select incews.oauthcredentialid from incomingewsserver incews where incews.oauthcredentialid is not null union select outjava.oauthcredentialid from outgoingmailserver outjava where outjava.oauthcredentialid is not null UNION select outews.oauthcredentialid from outgoingewsserver outews where outews.oauthcredentialid is not null")) {
					while(rs.next()) {
						oauthCredentialList.add(rs.getLong("oauthcredentialid")); //No I18N
					}
				}
			}
		}
		catch(Exception e) {
			// On failure only a log entry is written, so the list keeps whatever IDs were added
			// before the exception.
			logger.log(Level.SEVERE, "Exception while fetching details from oauthCredential",e); //No I18N
		}
	}
	
	
  @Override
    public void postHandle() throws Exception{
	// The static flags are set before any of the restore calls below; every call gets the
	// destination connection from DBMigrationUtil.
	MigrationRestoreUtil.isdbMigration = true;
	MigrationRestoreUtil.isProduction = CreateDestDbGUI.isProduction;
	MigrationRestoreUtil.updateReportFunctionsStatus(DBMigrationUtil.getSrcDBType().toString(), DBMigrationUtil.getDestConnection());
	MigrationRestoreUtil.restoreRoUserConfiguration(DBMigrationUtil.getDestConnection());
	MigrationRestoreUtil.disableFOS(DBMigrationUtil.getDestConnection());
        // An exact, case-sensitive match on the destination type's string form decides whether the
        // MSSQL indexes are created.
        if("MSSQL".equals(DBMigrationUtil.getDestDBType().toString())){
          MigrationRestoreUtil.createMssqlIndex(DBMigrationUtil.getDestConnection());
        }
        // The test-setup trust store cleanup and the file backup run only for a server migration.
        if(CreateDestDbGUI.isServerMigration)
        {
		if(!CreateDestDbGUI.isProduction){
        	MigrationRestoreUtil.removeCustomTrustStoreDBEntriesForTestSetup(DBMigrationUtil.getDestConnection());
        }
        String rootDirPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
        String fileAttachmentFolder = rootDirPath + File.separator + "dbMigrationFileBackup";
        // An existing dbMigrationFileBackup folder under the root directory is deleted first, so
        // the backup is written into an empty folder.
        if(new File(fileAttachmentFolder).exists())
        {
            com.zoho.framework.utils.FileUtils.deleteDir(fileAttachmentFolder);
        }
        String fileBackupName = "dbMigrationFileBackup.ezip";
        try
        {
            new File(fileAttachmentFolder).mkdirs();
            BackUp.getInstance().dbMigrationFileBackup(fileAttachmentFolder, fileBackupName);
        }
        catch(Exception e)
        {
            // A failed backup removes the partial folder and is only logged, without the
            // exception, so postHandle still completes normally.
            logger.log(Level.SEVERE, "Exception while taking DB Migration File Backup. Hence deleting the dbMigrationFileBackup Folder");
            com.zoho.framework.utils.FileUtils.deleteDir(fileAttachmentFolder);
        }
        }
    }	
}
