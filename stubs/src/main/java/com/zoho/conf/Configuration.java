/* Stand-in for the server framework's Configuration: reads system properties. */
package com.zoho.conf;

public final class Configuration {

    private Configuration() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }
}
