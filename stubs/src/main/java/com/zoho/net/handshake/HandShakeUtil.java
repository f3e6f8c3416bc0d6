/* Stand-in for the server framework's HandShakeUtil: the server is listening when a connection to the handshake.port setting on this machine succeeds. */
package com.zoho.net.handshake;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class HandShakeUtil {

    private HandShakeUtil() {
    }

    public static boolean isServerListening() {
        Integer port = Integer.getInteger("handshake.port");
        if (port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
