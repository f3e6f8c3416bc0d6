/* Stand-in for the server framework's BackupRestoreException. */
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {

    public BackupRestoreException(String message) {
        super(message);
    }

    public BackupRestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
