/*
 * Sends one datagram and waits for a reply, retrying in rounds under settings taken from an
 * optional config map. sendUnique binds a fresh socket to the given local address and a chosen
 * port, sends the message one or more times per round, and then waits for an answer. It returns
 * the first non-empty reply, or null when every round times out, when responses are ignored, or
 * when interrupted; the socket is closed on every path.
 */
package com.welmevio.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import net.dramerio.util.ObjectHelper;

public class UDPutil {


    public static final String SEND_RETRIES = "SEND_RETRIES";
    public static final String PACKETS_PER_SENT = "PACKETS_PER_SENT";
    public static final String RES_SIZE = "RES_SIZE";
    public static final String SOCKET_TIMEOUT = "SOCKET_TIMEOUT";
    public static final String IGNORE_RESPONSE = "IGNORE_RESPONSE";
    public static final String SOCKET_OUT_PORT = "SOCKET_OUT_PORT";

    /**
     * Defaults: 2 rounds, 1 packet per round, a reply buffer of 512 bytes and a 1000 ms wait per
     * round, so with no config at most 2 packets are sent and about 2 seconds spent waiting.
     * SEND_RETRIES, PACKETS_PER_SENT, RES_SIZE and SOCKET_TIMEOUT must hold Integer values,
     * because they are cast directly.
     */
    public static DatagramPacket sendUnique(InetAddress local, InetAddress remote, int remotePort, byte[] msg, Map config) throws IOException {
        if (config == null) {  config = new HashMap(); }

        int retries =           (Integer) (config.get(SEND_RETRIES) != null ? config.get(SEND_RETRIES) : 2);
        int packetsPerSent =    (Integer) (config.get(PACKETS_PER_SENT) != null ? config.get(PACKETS_PER_SENT) : 1);
        int responseSize =      (Integer) (config.get(RES_SIZE) != null ? config.get(RES_SIZE) : 512);
        int socketTimeout =     (Integer) (config.get(SOCKET_TIMEOUT) != null ? config.get(SOCKET_TIMEOUT) : 1000);
        boolean ignoreResponse = ObjectHelper.getBoolean(IGNORE_RESPONSE, config, false);
        // The local port defaults to the remote port, so replies sent back to the same port number
        // reach this socket.
        int datagramOutPort =   ObjectHelper.getInt(SOCKET_OUT_PORT, config, remotePort);

        DatagramPacket packet = new DatagramPacket(msg, msg.length, remote, remotePort);
        DatagramSocket socket = new DatagramSocket(null);
        try {
        // Must be set before bind so another socket already holding that local port does not block
        // this one.
        socket.setReuseAddress(true);

        if (NetworkUtil.isBroadcastAddress(remote)) {
            socket.setBroadcast(true);
        }
        socket.bind(new InetSocketAddress(local, datagramOutPort));

            // Post-decrement means SEND_RETRIES gives the exact number of rounds; 0 sends nothing
            // and returns null.
            while (retries-- > 0) {
                int counter = packetsPerSent;
                while(counter-- > 0) {
                    socket.send(packet);
                    Thread.sleep(20);
                }
                // With responses ignored, every round is still sent, so the call sends rounds ×
                // packetsPerSent packets and returns null.
                if (ignoreResponse) {
                    continue;
                }
                DatagramPacket received = new DatagramPacket(new byte[responseSize], responseSize);
                socket.setSoTimeout(socketTimeout);
                try {
                    socket.receive(received);
                    if (received.getLength() > 0) {
                        return received;
                    }
                }catch(SocketTimeoutException e) {

                }
            }
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            socket.close();
        }
    }
}
