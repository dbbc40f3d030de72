package net.lanrarex.mmremotefree.communication.Tcp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import net.lanrarex.mmremotefree.Log;

public class TcpUtils {
    private static final String Label = "TcpUtils";

    /**
     * The first IPv4 address of an interface that is up and not loopback, or 127.0.0.1 when there
     * is none.
     */
    public static String getLocalIpv4Address() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface ni : Collections.list(interfaces)) {
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    for (InetAddress address : Collections.list(ni.getInetAddresses()))
                        if (address instanceof Inet4Address && !address.isLoopbackAddress())
                            return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            Log.e(Label, "Failed to list network interfaces.", e);
        }
        return "127.0.0.1";
    }

    /**
     * The /24 broadcast address of an IPv4 address, e.g. "192.168.1.255" for "192.168.1.5".
     */
    public static String generateIPv4Multicast(String ip) {
        return ip.substring(0, ip.lastIndexOf('.') + 1) + "255";
    }
}
