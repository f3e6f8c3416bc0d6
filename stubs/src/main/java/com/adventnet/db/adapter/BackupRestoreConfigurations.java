/* Stand-in for the server framework's BackupRestoreConfigurations: the backup enums. */
package com.adventnet.db.adapter;

public final class BackupRestoreConfigurations {

    private BackupRestoreConfigurations() {
    }

    public enum BACKUP_CONTENT_TYPE { BINARY, DUMP }

    public enum BACKUP_TYPE { FULL_BACKUP }

    public enum BACKUP_MODE { OFFLINE_BACKUP }

    public enum BACKUP_STATUS {
        BACKUP_PROCESS_IN_PROGRESS(1), BACKUP_SUCCESSFULLY_COMPLETED(2), BACKUP_PROCESS_FAILED(3);

        private final int value;

        BACKUP_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
