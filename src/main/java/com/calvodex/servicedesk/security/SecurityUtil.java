package com.calvodex.servicedesk.security;

/**
 * Masks text, such as paths, before it is logged.
 */
public class SecurityUtil
{
    public enum MASKING_TYPE
    {
        PREFIX
    }

    private static SecurityUtil instance = null;

    public static synchronized SecurityUtil getInstance()
    {
        if (instance == null)
        {
            instance = new SecurityUtil();
        }
        return instance;
    }

    /**
     * PREFIX keeps the first visibleLength characters and masks the rest; null stays null.
     */
    public String getMaskedContent(String content, MASKING_TYPE type, int visibleLength)
    {
        if (content == null || content.length() <= visibleLength)
        {
            return content;
        }
        return content.substring(0, visibleLength) + "*".repeat(content.length() - visibleLength);
    }
}
