/* Stand-in for the server framework's ConsoleOut: prints to standard output. */
package com.adventnet.mfw;

public final class ConsoleOut {

    private ConsoleOut() {
    }

    public static void println(String message) {
        System.out.println(message);
    }
}
