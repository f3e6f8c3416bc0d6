package com.calvodex.servicedesk.utils;

/**
 * FIPS mode, as the fips.mode.enabled setting gives it.
 */
public class FIPSUtil
{
    public static boolean isFIPSModeEnabled()
    {
        return Boolean.getBoolean("fips.mode.enabled");
    }
}
