package com.lormerel.manalbadre;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network helpers that need no Context.
 */
public class NetworkUtils {
    /**
     * @return True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // NetworkInterface.getNetworkInterfaces returns null when the machine has no
            // interface, so the check ends the loop and gives false.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        return false;
    }
}
