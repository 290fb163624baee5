package com.welmevio.util.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * A basic support class for implementing a TCP Server that handles incoming TCP connections.
 * Any class that extends TCPServerSupport creates a thread that listens
 * on the specified TCP port, and runs the respond method in this same object when
 * accepting a connection.
 */
public abstract class TCPServerSupport extends Thread {
    
    private static ClassLog log = ClassLogFactory.getLog("TCPServer");

    /**
     * Flag to indicate if server has been requested to start (by calling startOperation) and its
     * incoming sockets have been set up. This is needed to determine between errors
     * encountered up until startOperation is called, allowing the caller to handle
     * errors at this point, from errors after the server is established, which will be
     * handled by the thread by itself.
     */
    protected boolean running = false;
    private boolean halt = false;

    private ServerSocket serverSocket;
    private int port;

    public TCPServerSupport(int aPort) throws SocketException {
        port = aPort;
    }

    /**
     * Creates the socket before setting running, so a bind failure such as a port in use reaches
     * the caller as an IOException while the thread keeps waiting. The notify then wakes run from
     * its wait.
     */
    public void startOperation() throws IOException {
        serverSocket = new ServerSocket(port, 50, NetworkUtil.getBindAddress());
        running = true;
        synchronized (this) {
            this.notify();
        }
    }
    
    /**
     * Stop the operation of the server. This does not kill the thread,
     * since only the socket is closed, and the server can be restarted with a
     * call to startOperation.
     */
    public void stopOperation() {
        running = false;
        try { serverSocket.close(); } catch (IOException e) { log.warn("stopOperation() error closing socket: "+e.getMessage(), e);}
    }
    
    @Override
    public void run() {
        do {
            // Waits until startOperation sets running, checked under the lock that its notify takes,
            // so a start between the check and the wait is not lost. An interrupt sets halt, and
            // nothing else ends the outer loop.
            synchronized (this) {
                while (!running) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        halt = true;
                        break;
                    }
                }
            }
            Socket s;
            try {
                log.info("Listening for TCP connections on port "+port+"...");
                // respond runs on this same thread, so connections are handled one at a time. The
                // next accept() starts only after respond returns.
                s = serverSocket.accept();
                respond(s);
            } catch (SocketException se) {
                if (running) log.error("SocketException", se);
            } catch (IOException e) {
                log.info("IOError: "+e.getMessage());
                if (log.isDebugEnabled()) { log.debug("IOException", e); }
            }
        } while (!halt);
    }
    
    public abstract void respond(Socket s) throws IOException;
}
