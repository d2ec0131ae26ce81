/*
 * Reports whether any network interface other than loopback is up, by walking the JVM's interface
 * list. It does not check that any host can be reached.
 */
package com.dravebex.mp3.nolemot;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

  private NetworkUtils() {
  }

  /**
   * Whether a network interface other than loopback is up.
   */
  public static boolean isNetworkAvailable() {

    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces may return null when there are no interfaces, which counts as no
      // network.
      while (interfaces != null && interfaces.hasMoreElements()) {

        NetworkInterface networkInterface = interfaces.nextElement();
        // The first interface that is up and not loopback ends the search.
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException e) {
    }
    // An error while listing interfaces also gives false.
    return false;
  }
}
