/*
 * Answers from the device's interface list only, without any network request, so true means a
 * non-loopback link is up, not that a server can be reached.
 */
package com.lanteren.jordandev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker {
    /**
     * @return true when a network interface other than loopback is up
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated like an empty one and gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface could be read
        }
        return false;
    }
}
