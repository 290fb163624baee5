/*
 * Runs a minimal HTTP endpoint that answers every request under one context path with a fixed OK
 * page. start builds a JDK HttpServer on the address from NetworkUtil.getBindAddress and the given
 * port, registers Handler under "/" plus the context name, and starts it. Handler prints the
 * request headers and body to standard output before replying with status 200. main takes the
 * context name and an optional port, 80 by default, from the command line.
 */
package com.welmevio.util.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import net.dramerio.util.DateUtil;

/**
 * This class will listen for connections on a given port and will
 * answer with an OK message any connection to that context path.
 */
public class URLEchoServer {
    private String url;

    private int port;

    public URLEchoServer(String url, int port) {
        this.url = url;
        this.port = port;
    }

    public void start() throws Exception {
        // A backlog of 0 lets the system choose its default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress(NetworkUtil.getBindAddress(), port), 0);
        // The JDK server matches a context by path prefix, so requests below this path are handled
        // as well.
        server.createContext("/" + url, new Handler());
        server.start();

        // start returns once the server is running; its own threads keep serving afterwards.
        System.out.println("URLEchoServer. Server started at port: " + port + " and context: " + url);
        System.out.println("URLEchoServer. Listening for connections...");
    }



    class Handler implements HttpHandler {

        public void handle(HttpExchange xchg) throws IOException {
            System.out.println(DateUtil.toNiceDateString()+ " URLEchoServer.handle() request received.");
            // Prints every request header, not only the content length.
            System.out.println("URLEchoServer.handle() content length: "+xchg.getRequestHeaders().entrySet());
            xchg.getRequestBody();
            printRequest(xchg.getRequestBody());
            String response = "<html><body>OK</body></html>";
            // The body is ASCII, so its character count equals the byte count sent as
            // Content-Length.
            xchg.sendResponseHeaders(200, response.length());
            OutputStream os = xchg.getResponseBody();
            os.write(response.toString().getBytes());
            os.close();

            xchg.close();

        }

        /**
         * Copies the body to standard output in 32-byte chunks until the stream ends.
         */
        private void printRequest(InputStream in) throws IOException {
            byte[] byteBuffer = new byte[32]; // I/O buffer
            int recvMsgSize; // Size of received message
            while ((recvMsgSize = in.read(byteBuffer)) != -1)
                System.out.print(new String(byteBuffer, 0, recvMsgSize));
        }
    }

    /**
     * arg0 -> URI (example: echo)
     * arg1 -> port number (default 80)
     */
    public static void main(String[] args) throws IOException {
        try {
            if (args.length < 1) {
                System.out.println(usage());
                return;
            }
            String url = args[0];
            int port = 80;
            if (args.length > 1) {
                try {
                    // A port that fails to parse leaves the default of 80 in place, and the server
                    // still starts.
                    port = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    System.out.println("Invalid port number: " + args[1]);
                    System.out.println("Using default port number: " + port);
                }
            }

            URLEchoServer server = new URLEchoServer(url, port);
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String usage() {
        StringBuffer sb = new StringBuffer("URLEchoServer: usage" + System.getProperty("line.separator"));
        sb.append("java URLEchoServer context port" + System.getProperty("line.separator"));
        sb.append("[example] java URLEchoServer echo 8000" + System.getProperty("line.separator"));
        return sb.toString();
    }
}
