/*
 * Builds a Wake-on-LAN magic packet from a TcpServer's MAC address and sends it over UDP on a
 * background thread. The packet is six 0xFF bytes followed by sixteen copies of the six MAC bytes.
 * sendAllAsync sends it to ports 7 and 9, both at the server's IP and at the limited broadcast
 * address 255.255.255.255. A bad MAC throws IllegalArgumentException on the caller's thread, while
 * send failures are only logged.
 */
package net.lanrarex.mmremotefree.communication.Udp;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;

public class WakeOnLan {

	public static void Wake(TcpServer server) throws IOException {
		WakeOnLan.Wake(server.getIp(), server.getMac());
	}

    private static void Wake(String ip, String mac) throws IOException {
        final byte[] macBytes = getMacBytes(mac);

        // For a six-byte MAC this is 6 + 16 × 6 = 102 bytes.
        final byte[] bytes = new byte[6 + 16 * macBytes.length];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) 0xff;
        }
        // i takes the values 6, 12, … 96, writing exactly 16 copies that fill the array to its
        // end.
        for (int i = 6; i < bytes.length; i += macBytes.length) {
            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
        }

        sendAllAsync(ip, bytes);
    }

    /**
     * Each of the four sends has its own try block, so a failure on one port or address does not
     * stop the rest.
     */
    private static void sendAllAsync(String ip, byte[] bytes) throws IOException {
        new AsyncTask<String, Void, Integer>(){
            @Override
            protected Integer doInBackground(String... params) {
                try {
                    send(ip, bytes, 7);
                } catch (IOException e) {
                    Log.e("WOL", "Failed to send A", e);
                }
                try {
                    send(ip, bytes, 9);
                } catch (IOException e) {
                    Log.e("WOL", "Failed to send B", e);
                }
                try {
                    send("255.255.255.255", bytes, 7);
                } catch (IOException e) {
                    Log.e("WOL", "Failed to send C", e);
                }
                try {
                    send("255.255.255.255", bytes, 9);
                } catch (IOException e) {
                    Log.e("WOL", "Failed to send D", e);
                }
                return 0;
            }
            @Override
            protected void onPostExecute(Integer result) { }
        }.execute();
    }

    private static void send(String ip, byte[] bytes, int port) throws IOException {
        InetAddress address = InetAddress.getByName(ip);
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
        // try-with-resources closes the socket after each single packet.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(packet);
        }
    }

    private static byte[] getMacBytes(String mac) throws IllegalArgumentException {
        byte[] bytes = new byte[6];
        // Accepts ":" or "-" as separators, even mixed within one address, and requires exactly
        // six parts.
        String[] p = mac.split("(\\:|\\-)");
        if (p.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        for (int i = 0; i < 6; i++) {
            try {
                // Parts are parsed as hexadecimal, and the byte cast keeps the low 8 bits, so
                // "1ff" (511) is stored as 0xFF.
                bytes[i] = (byte) Integer.parseInt(p[i].trim().toLowerCase(), 16);
            } catch (NumberFormatException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
                throw new IllegalArgumentException("Invalid character in MAC address.");
            }
        }
        return bytes;
    }

}
