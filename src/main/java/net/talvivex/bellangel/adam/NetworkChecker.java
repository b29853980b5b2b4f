/*
 * Walks the device's network interfaces and answers true at the first one that is up and not
 * loopback; it does not test whether any host can be reached.
 */
package net.talvivex.bellangel.adam;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether any network other than loopback is up.
 */
public class NetworkChecker {
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces, and the null
            // test then ends the loop with false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // No interface can be read; count that as no network.
        }
        return false;
    }
}
