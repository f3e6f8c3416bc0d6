/* Stand-in for the server framework's Starter: loads conf/system_properties.conf and the JDBC driver, as the server's start does. */
package com.adventnet.mfw;

import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private Starter() {
    }

    /** Sets each property of the file that the command line did not set already. */
    public static void loadSystemProperties() {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "system_properties.conf");
        try {
            Properties props = FileUtils.readPropertyFile(file);
            for (String name : props.stringPropertyNames()) {
                if (System.getProperty(name) == null) {
                    System.setProperty(name, props.getProperty(name));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot load " + file, e);
        }
    }

    /** The jars are on the class path; this loads the JDBC driver from them. */
    public static void LoadJars() throws Exception {
        Class.forName("org.postgresql.Driver");
    }
}
