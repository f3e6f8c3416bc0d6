/*
 * Resolves the server home from the server.home system property and reads attributes of the BUILD
 * element in conf/buildInfo.xml under that home. The working folder is used as the home only in
 * standalone mode. Each attribute read parses the file again, so a missing file or element fails
 * every call with an IllegalStateException.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;

import org.w3c.dom.Element;

/**
 * The server home and the build details of conf/buildInfo.xml.
 */
public class SDDataManager
{
    /**
     * Created lazily by getInstance; there is no instance state, so the one shared object serves
     * every caller.
     */
    private static SDDataManager instance = null;

    /**
     * Static, so one setStandAlone call affects every later getRootDir on any instance.
     */
    private static boolean       standAlone = false;

    public static synchronized SDDataManager getInstance()
    {
        if (instance == null)
        {
            instance = new SDDataManager();
        }
        return instance;
    }

    /**
     * A standalone tool run without server.home takes the working folder as the server home.
     */
    public static void setStandAlone(boolean isStandAlone)
    {
        standAlone = isStandAlone;
    }

    public String getRootDir()
    {
        String home = System.getProperty("server.home");
        // Outside standalone mode an unset server.home is returned as null.
        return (home == null && standAlone) ? System.getProperty("user.dir") : home;
    }

    public String getBuildNumber()
    {
        return getBuildAttribute("number");
    }

    public String getProductName()
    {
        return getBuildAttribute("product");
    }

    private String getBuildAttribute(String name)
    {
        File buildInfo = new File(getRootDir() + File.separator + "conf" + File.separator + "buildInfo.xml");
        try
        {
            // Only the first BUILD element counts; with none, item(0) gives null and the resulting
            // NullPointerException is wrapped below like a parse failure, while an absent
            // attribute comes back as an empty string.
            Element build = (Element) SecurityUtil.getDocumentBuilder().parse(buildInfo).getElementsByTagName("BUILD").item(0);
            return build.getAttribute(name);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read " + name + " from " + buildInfo, e);
        }
    }
}
