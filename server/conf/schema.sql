-- The tables that the back-end tools read and write, with a working seed. No foreign-key
-- constraints: the metadata tables (TableDetails, ColumnDetails, FKDefinition,
-- FKColumnDefinition) describe the keys, and the tools check and repair them.

CREATE TABLE GlobalConfig (CATEGORY VARCHAR(100) NOT NULL, PARAMETER VARCHAR(100) NOT NULL, PARAMVALUE VARCHAR(1000));
-- The default backup password is SDP123!, the user's is Backup@2026 (encrypted with crypto.key).
INSERT INTO GlobalConfig VALUES
  ('BuildNumber', 'NEW_BUILD_NO', '14000'),
  ('AEBuildInfo', 'AE_BUILDNUMBER', '14000'),
  ('DEFAULT_CREDENTIALS', 'BACKUP_PASSWORD', 'k0qlGq3NnEIVUO+RBCk57o/pNCnWl440maABjJh7utE='),
  ('BACKUPSCHEDULE', 'BACKUP_PASSWORD', '1RkKTxIkfqlIrAfS8A6WNyr88dURlfcXB6VX9yvYTMM='),
  ('BACKUPSCHEDULE', 'IS_DB_CORRUPTED', 'false'),
  ('IsRemoteServer', 'IsRemoteServer', 'false');

-- 3: the server is down.
CREATE TABLE ServerStatus (STATUS INTEGER);
INSERT INTO ServerStatus VALUES (3);

CREATE TABLE SB_Applications (APPL_ID INTEGER PRIMARY KEY, APPL_NAME VARCHAR(100) NOT NULL);
INSERT INTO SB_Applications VALUES
  (1, 'MetaPersistence'), (2, 'Persistence'), (3, 'I18n'), (4, 'Audit'), (5, 'Authentication'),
  (6, 'Authorization'), (7, 'CustomView'), (8, 'ClientFramework'), (9, 'TaskEngine'), (10, 'ClientComponents'),
  (11, 'Asset'), (12, 'CMDB'), (13, 'Helpdesk'), (14, 'HelpDeskDynamic'), (15, 'ServiceDesk_Client');

CREATE TABLE TableDetails (TABLE_ID INTEGER PRIMARY KEY, TABLE_NAME VARCHAR(100) NOT NULL, APPL_ID INTEGER);
INSERT INTO TableDetails VALUES
  (1, 'TaskEngine_Task', 9), (2, 'Scheduled_Task', 9), (3, 'Task_Input', 9), (4, 'Default_Task_Input', 9),
  (5, 'WorkOrder', 13), (6, 'WorkOrderHistory', 13), (7, 'RequestRI', 13), (8, 'ChangeRI', 13),
  (9, 'ProblemRI', 13), (10, 'SolutionRI', 13), (11, 'RecentItems', 15), (12, 'AssetRI', 11),
  (13, 'CIRI', 12), (14, 'ContractRI', 11), (15, 'PurchaseOrderRI', 11), (16, 'PurchaseRequestRI', 11),
  (17, 'ReportRI', 15), (18, 'WorkStationRI', 11), (19, 'AuditHistory', 11), (20, 'AuditFailureInfo', 11),
  (21, 'HwAuditHistory', 11), (22, 'LastAuditInfo', 11), (23, 'SwAuditHistory', 11), (24, 'AuditOperation', 4),
  (25, 'PendingUploadRecords', 15), (26, 'PendingUniquePKModuleRecords', 15), (27, 'PendingIndexRecords', 15),
  (28, 'CIHistoryDetails', 12), (29, 'AaaAccSession', 5), (30, 'AaaAccSessionAudit', 5), (31, 'AaaAccHttpSession', 5),
  (32, 'AaaAccSessionProp', 5), (33, 'AuditRecord', 4), (34, 'OperationAuditRecord', 4), (35, 'AuditResultProperty', 4),
  (36, 'AuditResourceProp', 4), (37, 'AuditOperProperty', 4);

CREATE TABLE ColumnDetails (COLUMN_ID INTEGER PRIMARY KEY, TABLE_ID INTEGER NOT NULL, COLUMN_NAME VARCHAR(100) NOT NULL);
INSERT INTO ColumnDetails VALUES
  (1, 1, 'TASK_ID'), (2, 2, 'SCHEDULE_ID'), (3, 2, 'TASK_ID'), (4, 3, 'INSTANCE_ID'), (5, 3, 'SCHEDULE_ID'),
  (6, 4, 'INSTANCE_ID'), (7, 5, 'WORKORDERID'), (8, 6, 'WORKORDERID'), (9, 7, 'WORKORDERID');

CREATE TABLE FKDefinition (FK_CONSTRAINT_ID INTEGER PRIMARY KEY, CONSTRAINT_NAME VARCHAR(100), FK_REF_TABLE_ID INTEGER NOT NULL);
INSERT INTO FKDefinition VALUES
  (1, 'Scheduled_Task_FK', 1), (2, 'Task_Input_FK', 2), (3, 'Default_Task_Input_FK', 3),
  (4, 'WorkOrderHistory_FK', 5), (5, 'RequestRI_FK', 5);

CREATE TABLE FKColumnDefinition (FK_CONSTRAINT_ID INTEGER NOT NULL, FK_LOCAL_COL_ID INTEGER NOT NULL, FK_REF_COL_ID INTEGER NOT NULL);
INSERT INTO FKColumnDefinition VALUES (1, 3, 1), (2, 5, 2), (3, 6, 4), (4, 8, 7), (5, 9, 7);

CREATE TABLE TaskEngine_Task (TASK_ID BIGINT PRIMARY KEY, TASK_NAME VARCHAR(100), CLASS_NAME VARCHAR(250));
INSERT INTO TaskEngine_Task VALUES (1, 'DbBackupTask', 'com.adventnet.taskengine.backup.DbBackupTask');
CREATE TABLE Scheduled_Task (SCHEDULE_ID BIGINT PRIMARY KEY, TASK_ID BIGINT, SCHEDULE_NAME VARCHAR(100));
INSERT INTO Scheduled_Task VALUES (1, 1, 'ScheduledBackup');
CREATE TABLE Task_Input (INSTANCE_ID BIGINT PRIMARY KEY, SCHEDULE_ID BIGINT, ADMIN_STATUS INTEGER);
INSERT INTO Task_Input VALUES (1, 1, 3);
CREATE TABLE Default_Task_Input (INSTANCE_ID BIGINT, VARIABLE_NAME VARCHAR(100), VARIABLE_VALUE VARCHAR(250));
INSERT INTO Default_Task_Input VALUES (1, 'framework.online.backup', 'false'), (1, 'backup.retain.count', '5');

CREATE TABLE WorkOrder (WORKORDERID BIGINT PRIMARY KEY, TITLE VARCHAR(250));
INSERT INTO WorkOrder VALUES (1, 'Printer is not working'), (2, 'New laptop');
CREATE TABLE WorkOrderHistory (HISTORYID BIGINT PRIMARY KEY, WORKORDERID BIGINT, OPERATION VARCHAR(50));
INSERT INTO WorkOrderHistory VALUES (1, 1, 'CREATE'), (2, 2, 'CREATE');
CREATE TABLE RequestRI (ITEMID BIGINT PRIMARY KEY, WORKORDERID BIGINT, USERID BIGINT);
INSERT INTO RequestRI VALUES (1, 1, 1), (2, 2, 1);

CREATE TABLE Services (SERVICEID BIGINT PRIMARY KEY, SERVICENAME VARCHAR(100));
INSERT INTO Services VALUES (1, 'UEM Products');
CREATE TABLE ServiceAction (SERVICEACTIONID BIGINT PRIMARY KEY, SERVICEID BIGINT, ACTIONNAME VARCHAR(100));
INSERT INTO ServiceAction VALUES (1, 1, 'Connect');
CREATE TABLE ServiceActionConfig (SERVICEACTIONID BIGINT, PARAM_KEY VARCHAR(100), PARAM_VALUE VARCHAR(500));
-- An empty url: the endpoint-management product is not configured.
INSERT INTO ServiceActionConfig VALUES (1, 'url', '');

CREATE TABLE IncomingMailServer (SERVERID BIGINT PRIMARY KEY, SERVERNAME VARCHAR(100), OAUTHCREDENTIALID BIGINT);
INSERT INTO IncomingMailServer VALUES (1, 'imap.example.com', 101);
CREATE TABLE IncomingEWSServer (SERVERID BIGINT PRIMARY KEY, SERVERNAME VARCHAR(100), OAUTHCREDENTIALID BIGINT);
INSERT INTO IncomingEWSServer VALUES (1, 'ews.example.com', NULL);
CREATE TABLE OutgoingMailServer (SERVERID BIGINT PRIMARY KEY, SERVERNAME VARCHAR(100), OAUTHCREDENTIALID BIGINT);
INSERT INTO OutgoingMailServer VALUES (1, 'smtp.example.com', 101);
CREATE TABLE OutgoingEWSServer (SERVERID BIGINT PRIMARY KEY, SERVERNAME VARCHAR(100), OAUTHCREDENTIALID BIGINT);
INSERT INTO OutgoingEWSServer VALUES (1, 'ews-out.example.com', 102);

CREATE TABLE ReportModuleConfiguration (CATEGORY VARCHAR(100), PARAMETER VARCHAR(100), PARAMVALUE VARCHAR(250));
INSERT INTO ReportModuleConfiguration VALUES
  ('POSTGRESQLDB', 'FUNCTIONS', 'true'), ('MSSQLDB', 'FUNCTIONS', 'true'), ('ROUser', 'Use_ROUser', 'true');

CREATE TABLE HAConfig (CATEGORY VARCHAR(100), PARAMETER VARCHAR(100), PARAMVALUE VARCHAR(250));
INSERT INTO HAConfig VALUES ('HAMODE', 'MODE', 'Enabled');
CREATE TABLE FOSNodeDetails (NODEID BIGINT PRIMARY KEY, HOSTNAME VARCHAR(250));
INSERT INTO FOSNodeDetails VALUES (1, 'primary-node'), (2, 'standby-node');

CREATE TABLE MODULEDEFINITION (MODULEID BIGINT PRIMARY KEY, MODULE VARCHAR(100));
INSERT INTO MODULEDEFINITION VALUES (1, 'INCOMING_EWS_OAUTH_MAIL_SERVER'), (2, 'OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER'), (3, 'LDAP_SERVER');
CREATE TABLE CUSTOMTRUSTSTORE (TRUSTSTOREID BIGINT PRIMARY KEY, MODULEID BIGINT, FILENAME VARCHAR(250));
INSERT INTO CUSTOMTRUSTSTORE VALUES
  (1, 1, 'INCOMING_EWS_OAUTH_MAIL_SERVER.p12'), (2, 2, 'OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER.jks'), (3, 3, 'LDAP_SERVER.p12');

CREATE TABLE ApprovalDetails (APPROVALID BIGINT PRIMARY KEY, APPROVERID BIGINT, APPROVAL_LEVEL_ID BIGINT, ISDELETED BOOLEAN);
INSERT INTO ApprovalDetails VALUES (1, 1, 1, false);
