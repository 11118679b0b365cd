package com.talratec.android.tracker.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.http.conn.util.InetAddressUtils;

public final class NetworkUtils {
  public static String getLocalIpAddress() {
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
          if (!inetAddress.isLoopbackAddress()) {
            String sAddress = inetAddress.getHostAddress().toUpperCase();
            boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddress);
            if (isIPv4) {
              return sAddress;
            }
          }
        }
      }
    } catch (Exception ex) {
      // fall through to the empty result
    }
    return "";
  }
}
