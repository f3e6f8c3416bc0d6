package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.exception.PasswordException;

/**
 * The backup password that the user set, kept encrypted in GlobalConfig.
 */
public class BackUpRestorePasswordProvider
{
    /**
     * Returns null when no password is set.
     */
    public String getPassword(BackupDBParams params) throws PasswordException
    {
        try
        {
            String encrypted = GlobalConfigUtil.getInstance().getGlobalConfigValue("BACKUP_PASSWORD", "BACKUPSCHEDULE"); // No i18n
            return (encrypted == null || encrypted.isEmpty()) ? null : CryptoUtil.decrypt(encrypted);
        }
        catch (Exception e)
        {
            throw new PasswordException("Cannot read the backup password", e);
        }
    }
}
