package com.welmevio.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * A basic support class for implementing a UDP Server that handles incoming UDP packets
 * Any class that extends UDPServerSupport creates a thread that listens
 * on the specified UDP port, and runs the respond method in this same object when
 * receiving a packet.
 */
public abstract class UDPServerSupport extends Thread {
        
    private static ClassLog log = ClassLogFactory.getLog("UDPServer");
    private int bufferSize;
    protected DatagramSocket socket;
    private volatile boolean running = false;
    private boolean halt = false;
    private int port;

    /**
     * bufferSize caps the payload kept from each datagram, and longer datagrams are truncated by
     * DatagramSocket. The one-argument constructor uses 8192.
     */
    public UDPServerSupport(int aPort, int bufferSize) throws SocketException {
        super("Welmevio.UDPServer");
        this.bufferSize = bufferSize;
        port = aPort;
    }
    
    public void startOperation() throws Exception {
        // The socket is bound before running is set, so bind errors reach the caller. After
        // stopOperation, this call binds a fresh socket.
        socket = new DatagramSocket(port, NetworkUtil.getBindAddress());
        running = true;
        synchronized (this) {
            this.notify();
        }
    }
    
    public void stopOperation() {
        // running is cleared before closing, so the SocketException from the blocked receive is
        // not logged. The thread then waits for another startOperation.
        running = false;
        synchronized (this) {
            this.notify();
        }
        if (socket != null) {
            socket.close();
        }
    }

    public void shutdown() {
        // halt makes run return instead of waiting again for startOperation.
        halt = true;
        running = false;
        synchronized (this) {
            this.notify();
        }
        if (socket != null) {
            socket.close();
        }
    }
    
    
    public UDPServerSupport(int aPort) throws SocketException {
        this(aPort, 8192);
    }
    
    @Override
    public void run() {
        try {
            // One buffer is shared by all packets. respond must copy any data it keeps past the
            // call, because the next receive overwrites it.
            byte[] buffer = new byte[bufferSize];
            while (!halt) {
                // checked under the lock that startOperation and shutdown notify under, so a notify
                // between the check and the wait is not lost
                synchronized (this) {
                    while (!running && !halt) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            halt = true;
                            break;
                        }
                    }
                }
                if (halt) {
                    return;
                }
                // A new packet for each receive restores the full buffer length, which the
                // previous receive shrank to its datagram size.
                DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(incoming);
                    respond(incoming, socket);
                } catch (SocketException se) {
                    if (running) {
                        log.error("SocketException", se);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error("IOException", e);
                }
            }
        } catch (OutOfMemoryError e) {
            log.fatal(e.getMessage(), e);
            // Running out of memory ends the whole JVM with exit status 45.
            System.exit(45);
        }
    }
    
    /**
     * 
     * @param p The UDP packet received
     * @param s The socket that received the request
     */
    public abstract void respond(DatagramPacket p, DatagramSocket s) throws IOException;

}
