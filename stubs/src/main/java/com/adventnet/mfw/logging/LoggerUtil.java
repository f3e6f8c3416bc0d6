/* Stand-in for the server framework's LoggerUtil: sends the log to a file under the server home's logs folder. */
package com.adventnet.mfw.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class LoggerUtil {

    private LoggerUtil() {
    }

    public static void initLog(String prefix, int limit, boolean append) throws Exception {
        File logs = new File(System.getProperty("server.home", "."), "logs");
        logs.mkdirs();
        FileHandler handler = new FileHandler(new File(logs, prefix + "%g.txt").getPath(), limit, 1, append);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }
}
