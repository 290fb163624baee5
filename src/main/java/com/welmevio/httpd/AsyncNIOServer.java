/*
 * An asynchronous HTTP/1.1 server built on NIO.2 channels whose callbacks all run on one thread.
 * execute binds the listening socket and chains completion handlers: each accepted connection is
 * read until isComplete finds the full head and Content-Length body, parsed into HttpRequest, then
 * routed by its decoded path to a raw handler, a call handler, or a fixed 404. The response is
 * written out in full and the connection is closed, so each connection carries one request. The
 * handler maps and the global error handler are read by these callbacks, and Builder supplies the
 * configuration.
 */
package com.welmevio.httpd;

import com.welmevio.util.net.NetworkUtil;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dramerio.util.DateUtil;

public class AsyncNIOServer {

	/**
	 * Used both as the socket's SO_RCVBUF hint and as the capacity of each connection's read
	 * buffer.
	 */
	private static final int DEF_BUFF_SIZE = 2048;
	private static final boolean DEF_REUSE_ADDR = true;
	/**
	 * Case-insensitive and multiline, so ^ and $ match per header line and \s* takes the trailing
	 * \r. At most 9 digits keeps parseInt below int overflow; a 10-digit value does not match at
	 * all and counts as no Content-Length.
	 */
	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d{1,9})\\s*$");

	private static byte[] response404;

	private static  byte[] response500;

    private final int port;
    private final int backlog;
    private final int buffSize;
    private final boolean reuseAddr;
    private final boolean debug;
    private final boolean verbose;

    private AsynchronousServerSocketChannel server;
    private AsynchronousChannelGroup group;

    /**
     * Keyed by the exact decoded path without the query string; a raw handler for a path wins over
     * a call handler for the same path.
     */
    private Map<String, HttpRawRequestHandler> rawHandlers = new HashMap<>();
    private Map<String, HttpCallHandler> callHandlers = new HashMap<>();
    /**
     * Optional; when null, handler errors fall back to response500 and other errors are only
     * printed.
     */
    private HttpGlobalHandler globalHandler;

    /**
     * Records nanoseconds from the accept callback until the response write is issued, not until
     * it finishes, and only for requests that reach dispatch.
     */
    private Metric servingTime;

    static {
        // The empty element becomes the blank line between headers and body. The fixed
        // Content-Length values match the bodies: {"error":"not found"} is 21 bytes and
        // {"error":"server error"} is 24.
        String CRLF = "\r\n";
        String[] not_found_404 = new String[]{
            "HTTP/1.1 404 Not Found",
            "Content-Type: application/json",
            "Content-Length: 21",
            "",
            "{\"error\":\"not found\"}"
        };
        response404 = String.join(CRLF, not_found_404).getBytes();


        String[] server_error_500 = new String[]{
            "HTTP/1.1 500 Internal Server Error",
            "Content-Type: application/json",
            "Content-Length: 24",
            "",
            "{\"error\":\"server error\"}"
        };
        response500 = String.join(CRLF, server_error_500).getBytes();
    }

    /**
     * Only Builder calls this; the serving-time metric is registered with the global manager here,
     * at construction.
     */
    private AsyncNIOServer(int port, int backlog, int buffSize, boolean reuseAddr, boolean debug, boolean verbose) {
        this.port = port;
        this.backlog = backlog;
        this.buffSize = buffSize;
        this.reuseAddr = reuseAddr;
        this.debug = debug;
        this.verbose = verbose;

        this.servingTime = MetricsManager.getGlobal().getManagement().registerMetric("/httpd/asyncNIO/servingTime", Metric.MetricType.Percentile);

    }

    public Metric getServingTimeMetric() {
        return servingTime;
    }
    
    /**
     * A later registration for the same uri replaces the earlier handler.
     */
    public void registerHandler(String uri, HttpRawRequestHandler handler) {
        rawHandlers.put(uri, handler);
    }

    public void registerCallHandler(String uri, HttpCallHandler handler) {
        callHandlers.put(uri, handler);
    }

    /**
     * There is a single global handler, so a later call replaces it.
     */
    public void registerGlobalHandler(HttpGlobalHandler handler) {
        globalHandler = handler;
    }

    /**
     * Returns once the first accept is pending; all later work happens in callbacks on the group's
     * single thread, so a slow handler delays every other connection.
     */
    public void execute() throws IOException, InterruptedException {

        group = AsynchronousChannelGroup.withThreadPool(Executors.newSingleThreadExecutor());
        // Create a server socket channel bound to the single-threaded group.
        server = AsynchronousServerSocketChannel.open(group);

        // Try to set the server socket to receive a packet buffer size.
        server.setOption(StandardSocketOptions.SO_RCVBUF, buffSize);

        // Try to set the server socket to allow address reuse.
        server.setOption(StandardSocketOptions.SO_REUSEADDR, reuseAddr);

        // Bind the server socket to the specified address and port.
        server.bind(new InetSocketAddress(NetworkUtil.getBindAddress(), port), backlog);

        // Instruct the server socket to accept incoming connections.
        server.accept(null, new CompletionHandler<AsynchronousSocketChannel, Object>() {
            // Create a handler for when a client connects and make the server
            // continue listening for new connections.

            long nanoTime;

            @Override
            public void completed(AsynchronousSocketChannel client, Object attachment) {
                // This local shadows the anonymous class's field and is captured by the read
                // handler, so the metric measures from this particular accept.
                final long nanoTime = System.nanoTime();
                try {

                    if (debug) {
                        System.out.println("***************************************");
                        System.out.println("[" + client.getRemoteAddress() + "] Connection accepted from: ");
                    }

                    // If the socket option cannot be set, the client is closed and accept is
                    // re-armed before returning; without re-arming, the server would stop taking
                    // connections.
                    client.setOption(StandardSocketOptions.TCP_NODELAY, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        client.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    server.accept(null, this);
                    return;
                }

                // Created once per accepted connection and appended to by every read of that
                // connection until the request is complete.
                final StringBuilder stringBuilder = new StringBuilder();

                // Allocate a new ByteBuffer with a size according the buff_size value.
                ByteBuffer buffer = ByteBuffer.allocate(buffSize);

                if (debug) {
                    try {
                        System.out.println("[" + client.getRemoteAddress() + "] Starting read on channel...");
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (globalHandler != null)
                            globalHandler.handleError(e);
                    }
                }

                // Start an asynchronous read from the client connection.
                client.read(buffer, buffer, new CompletionHandler<Integer, ByteBuffer>() {
                    // When data exists on the client connection, read it asynchronously.
                    @Override
                    public void completed(Integer result, ByteBuffer attachment) {
                        // Flip so the bytes just read can be taken out; limit is then the number
                        // of bytes from this read.
                        attachment.flip();
                        int limit = attachment.limit();

                        // A read that yields nothing, including end of stream, closes the
                        // connection without a response. A peer that closes mid-request lands here
                        // too, so the partial request is dropped.
                        if (limit == 0) {

                            if (debug) {
                                try {
                                    System.out.println("[" + client.getRemoteAddress() + "] Received empty request");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (globalHandler != null)
                                        globalHandler.handleError(e);
                                }
                            }
                            try {
                                client.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return;
                        }

                        byte[] buffer2 = new byte[limit];
                        // Clear after copying so the same buffer can take the next read from
                        // position zero.
                        attachment.get(buffer2).clear();

                        String str = new String(buffer2);
                        stringBuilder.append(str);

                        // Keeps reading into the same buffer until the request is complete. For
                        // example, a head declaring Content-Length: 10 followed by only 4 body
                        // bytes triggers another read.
                        if (result != -1 && !isComplete(stringBuilder)) {
                            // The head has not ended, or its Content-Length of body has not all
                            // arrived. Keep reading the data from the client asynchronously.
                            client.read(attachment, attachment, this);
                            return;
                        }

                        if (verbose) {
                            try {
                                System.out.println("[" + client.getRemoteAddress() + "] Received[" + limit + "]: " + stringBuilder.toString());
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                if (globalHandler != null)
                                    globalHandler.handleError(e1);
                            }
                        }

                        String reqString = stringBuilder.toString();
                        if (debug) {
                            try {
                                System.out.println("[" + client.getRemoteAddress() + "]");
                                System.out.println("***************** HEADERS REQUEST ***************");
                                System.out.println(reqString);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                if (globalHandler != null)
                                    globalHandler.handleError(e1);
                            }
                        }

                        // Parsing request
                        HttpRequest parser = null;
                        // Stays 0 if the request line is empty or parsing throws (a header without
                        // a colon, a bad escape). Any non-200 value produces a 400.
                        int status = 0;
                        try {
                            parser = new HttpRequest((InetSocketAddress) client.getRemoteAddress());
                            status = parser.parseRequest(reqString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (globalHandler != null)
                                globalHandler.handleError(e);
                        }
                            

                        // parser is dereferenced only when status is 200, and that guarantees it
                        // was constructed.
                        HttpRawRequestHandler handler = status == 200 ? rawHandlers.get(parser.getFile()) : null;

                        byte[] bb = null;

                        // The 400 response has an empty body and a Content-Length of 0.
                        if (status != 200) {
                            HttpResponse res400 = new HttpResponse();
                            res400.setStatus(400);
                            res400.addHeader("Content-Length", 0);
                            bb = res400.getCompleteResponse();
                        } else if (handler != null) {

                            try {
                                // A raw handler gets the whole request text re-encoded to bytes,
                                // not the parsed form, and must return a complete HTTP response.
                                // Only RuntimeException is caught here.
                                bb = handler.createRawResponse(stringBuilder.toString().getBytes());
                            } catch (RuntimeException e) {
                                bb = errorResponse(e);
                            }

                        } else {

                            // Any exception from a call handler, including its declared
                            // IOException, discards whatever it wrote to res and sends
                            // errorResponse instead.
                            HttpCallHandler handler2 = callHandlers.get(parser.getFile());
                            if (handler2 != null) {
                                HttpResponse res = new HttpResponse();
                                try {
                                    handler2.handle(new HttpCall(parser, res));
                                    bb = res.getCompleteResponse();
                                } catch (Exception e) {
                                    bb = errorResponse(e);
                                }

                            } else {
                                // The shared static array is only wrapped, so each connection's
                                // buffer keeps its own position over the same bytes.
                                bb = response404;
                            }
                        }

                        ByteBuffer resBuffer = ByteBuffer.wrap(bb);

                        client.write(resBuffer, resBuffer, new CompletionHandler<Integer, ByteBuffer>() {

                            @Override
                            public void completed(Integer result, ByteBuffer attachment) {
                                // A write may send only part of the buffer, so it is reissued with
                                // the same buffer until nothing remains. Only then is the
                                // connection closed, so there is no keep-alive.
                                if (attachment.hasRemaining()) {
                                    client.write(attachment, attachment, this);
                                    return;
                                }
                                try {
                                    if (debug)
                                        System.out.println("Closing client connection");
                                    client.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failed(Throwable exc, ByteBuffer attachment) {
                                exc.printStackTrace();
                                try {
                                    client.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (globalHandler != null)
                                        globalHandler.handleError(e);
                                }
                            }

                        });
                        // Runs right after the write is issued, before it completes.
                        servingTime.record(System.nanoTime() - nanoTime);
                    }

                    @Override
                    public void failed(Throwable exc, ByteBuffer attachment) {
                        System.out.println("read() Failed");
                        exc.printStackTrace();
                        try {
                            client.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (globalHandler != null)
                                globalHandler.handleError(e);
                        }
                    }
                });

                if (debug)
                    System.out.println("Server accept...");

                // Accept is re-armed on every successful accept, after the read is started;
                // without this the server would serve only one connection.
                server.accept(null, this);
            }

            @Override
            public void failed(Throwable exc, Object attachment) {
                System.out.println("AsyncNIOServer. Accept() Failed");
                exc.printStackTrace();
            }

        });
    }

    /**
     * Closes the listening socket first so no new connections arrive, then shuts down the group
     * and waits up to 10 seconds for it to terminate.
     */
    public void destroy() throws IOException {
        if (server != null) {
            server.close();
        }
        if (group != null) {
            if (!group.isShutdown())
                group.shutdown();
            try {
                group.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True once the head has ended with an empty line and the body holds as many bytes as its
     * Content-Length (none without one).
     */
    private static boolean isComplete(StringBuilder request) {
        // Example: "GET / HTTP/1.1\r\nHost: x\r\n\r\n" has no Content-Length, so 0 is required and
        // the result is true. A head with Content-Length: 5 followed by "ab" gives 2 >= 5, which
        // is false. Only the head is searched, so a matching line inside the body is ignored.
        int headEnd = request.indexOf("\r\n\r\n");
        if (headEnd < 0)
            return false;
        Matcher m = CONTENT_LENGTH.matcher(request.substring(0, headEnd));
        int length = m.find() ? Integer.parseInt(m.group(1)) : 0;
        return request.substring(headEnd + 4).getBytes().length >= length;
    }

    private byte[] errorResponse(Exception e) {
        e.printStackTrace();
        // The global handler may return null, which also falls back to the fixed 500 response.
        byte[] res = globalHandler != null ? globalHandler.handleError(e) : null;
        return res != null ? res : response500;
    }

    /**
     * Thrown for a header line without a colon; the read handler catches it, leaving status 0,
     * which yields a 400.
     */
    public static class HttpFormatException extends Exception {
        public HttpFormatException(String msg) {
            super(msg);
        }
    }

    /**
     * Pairs the parsed request with the response a call handler fills in; only the server
     * constructs it.
     */
    public static class HttpCall {
        private HttpRequest req;
        private HttpResponse res;

        private HttpCall(HttpRequest req, HttpResponse res) {
            this.req = req;
            this.res = res;
        }

        public HttpRequest getRequest() {
            return req;
        }

        public HttpResponse getResponse() {
            return res;
        }
    }

    /**
     * The body is buffered in memory and assembled with the status line and headers by
     * getCompleteResponse. Content-Length is never added automatically, so handlers must set it
     * themselves.
     */
    public final static class HttpResponse {
        private ByteArrayOutputStream os;
        private Map<String, String> headers = new HashMap<>();

        private int status = 200;

        private HttpResponse() {
            os = new ByteArrayOutputStream();
        }

        /**
         * Example: status 200, header Content-Length=4 and body "Hola" produce "HTTP/1.1 200
         * <text>\r\nDate: ...\r\nContent-Length: 4\r\n\r\nHola". Headers follow HashMap iteration
         * order, and a handler-added Date header is emitted in addition to this one.
         */
        private byte[] getCompleteResponse() {
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 ").append(status).append(" ").append(HttpConstants.getStatusText(status)).append('\r').append('\n');

            sb.append("Date")
                    .append(':')
                    .append(' ')
                    .append(DateUtil.toNiceDateString(new Date(), "EEE, dd MMM yyyy HH:mm:ss z"))
                    .append('\r').append('\n');

            for (String key: headers.keySet())
                sb.append(key)
                        .append(':')
                        .append(' ')
                        .append(headers.get(key))
                        .append('\r').append('\n');

            sb.append('\r').append('\n');

            byte[] head = sb.toString().getBytes();
            byte[] body = os.toByteArray();
            byte[] out = new byte[head.length + body.length];
            System.arraycopy(head, 0, out, 0, head.length);
            System.arraycopy(body, 0, out, head.length, body.length);
            return out;
        }

        public OutputStream getOutputStream() {
            return os;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void addHeader(String name, Object value) {
            // A header with the same exact name replaces the earlier one; a null value throws
            // NullPointerException from toString.
            headers.put(name, value.toString());
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    /**
     * Filled by parseRequest from the full request text; the getters return null until a
     * successful parse.
     */
    public final static class HttpRequest {

        private Map<String, String> _requestHeaders;
        private StringBuilder _messageBody;
        /**
         * Major and minor version numbers, in that order.
         */
        private int[] ver = new int[2];
        private String method;
        private String file;
        /**
         * Stays null when the request target has no '?'.
         */
        private Map params;

        private final InetSocketAddress remote;

        private HttpRequest(InetSocketAddress remote) {
            _requestHeaders = new HashMap<>();
            _messageBody = new StringBuilder();

            this.remote = remote;
        }

        public String getMethod() { return method; }

        public String getFile() { return file; }

        public String getVersion() { return ver[0] + "." + ver[1]; }

        /**
         * Returns 0 for an empty first line, 400 for a malformed request line or version, and 200
         * otherwise; a bad header line throws instead. Example: "GET /a%20b?x=1&y= HTTP/1.1" gives
         * method GET, file "/a b", params {x=1, y=""} and version 1.1.
         */
        private int parseRequest(String request) throws IOException, HttpFormatException {

            BufferedReader reader = new BufferedReader(new StringReader(request));
            String reqLine = reader.readLine();

            if (reqLine == null || reqLine.length() == 0)
                return 0;

            // Splits on each single whitespace character, so a double space adds an empty token,
            // gives 4 parts, and leads to a 400.
            String[] cmd = reqLine.split("\\s");

            if (cmd.length != 3)
                return 400;

            // Requires the "HTTP/" prefix and a dot after at least one further character;
            // "HTTP/.1" has its dot at index 5 and is rejected.
            if (!(cmd[2].indexOf("HTTP/") == 0 && cmd[2].indexOf('.') > 5))
                return 400;

            // "HTTP/1.1" yields ["1","1"]. "HTTP/1." passes the check above but yields only ["1"];
            // temp[1] then throws ArrayIndexOutOfBoundsException, which the caller's catch turns
            // into status 0 and a 400.
            String[] temp = cmd[2].substring(5).split("\\.");

            try {
                ver[0] = Integer.parseInt(temp[0]);
                ver[1] = Integer.parseInt(temp[1]);
            } catch (NumberFormatException nfe) {
                return 400;
            }

            method = cmd[0];
            int idx = cmd[1].indexOf('?');

            if (idx < 0) {
                // URLDecoder also turns '+' into a space; a malformed % escape throws
                // IllegalArgumentException, which ends as a 400 upstream.
                file = URLDecoder.decode(cmd[1], "ISO-8859-1");
            } else {
                file = URLDecoder.decode(cmd[1].substring(0, idx), "ISO-8859-1");

                String[] prms = cmd[1].substring(idx + 1).split("&");
                params = new HashMap();
                for(int i = 0; i < prms.length; i++) {
                    // "x=1" splits into two parts. "y=" loses its trailing empty part, leaving one
                    // element, and is caught by the '=' check, mapping to "". A bare "z" or
                    // "a=b=c" is skipped, and "=v" maps the empty key to "v".
                    String[] temp1 = prms[i].split("=");
                    if (temp1.length == 2)
                        params.put(URLDecoder.decode(temp1[0], "ISO-8859-1"), URLDecoder.decode(temp1[1], "ISO-8859-1"));
                    else if (temp1.length == 1 && prms[i].indexOf('=') == prms[i].length() - 1)
                        params.put(URLDecoder.decode(temp1[0], "ISO-8859-1"), "");    
                }
            }

            // Reads headers up to the first empty line; that blank line is consumed, so the next
            // loop starts at the body.
            for(String header = reader.readLine(); header != null && header.length() > 0; header = reader.readLine()){
                appendHeaderParameter(header);
            }

            // Each body line is re-appended with CRLF, so a body "abc" with no final newline reads
            // back as "abc\r\n", and bare \n endings become \r\n.
            for(String bodyLine = reader.readLine(); bodyLine != null; bodyLine = reader.readLine()) {
                appendMessageBody(bodyLine);
            }

            return 200;
        }

        private void appendHeaderParameter(String header) throws HttpFormatException {
            int idx = header.indexOf(":");
            if (idx == -1) {
                throw new HttpFormatException("Invalid Header Parameter: " + header);
            } else {
                // The value keeps the space after the colon ("Host: x" stores " x"). Names are
                // case-sensitive as sent, and a repeated header keeps its last value.
                _requestHeaders.put(header.substring(0, idx), header.substring(idx+1, header.length()));
            }
        }

        public String getMessageBody() {
            return _messageBody.toString();
        }

        private void appendMessageBody(String bodyLine){
            _messageBody.append(bodyLine).append("\r\n");
        }

        public String getHeader(String headerName){
            return _requestHeaders.get(headerName);
        }

        public Map<String, String> getHeaders() { return _requestHeaders; }

        public InetSocketAddress getRemoteAddress() {
            return remote;
        }
    }

    /**
     * Only the port is required. The backlog defaults to 0, which the channel's bind treats as an
     * implementation-specific default.
     */
    public static class Builder {

        private final int _port;
        private int _backlog;
        private int _buffSize = DEF_BUFF_SIZE;
        private boolean _reuseAddr = DEF_REUSE_ADDR;
        private boolean _debug;
        private boolean _verbose;

        public Builder(int port) {
            _port = port;
        }

        public Builder backlog(int backlog) {
            this._backlog = backlog;
            return this;
        }

        public Builder nioBuffSize(int buffSize) {
            this._buffSize = buffSize;
            return this;
        }

        public Builder reuseAddr(boolean reuseAddr) {
            this._reuseAddr = reuseAddr;
            return this;
        }

        public Builder debug(boolean debug) {
            this._debug = debug;
            return this;
        }

        public Builder verbose(boolean verbose) {
            this._verbose = verbose;
            return this;
        }

        public AsyncNIOServer createServer() {
            return new AsyncNIOServer(_port, _backlog, _buffSize, _reuseAddr, _debug, _verbose);
        }
    }

    /**
     * A demo server on port 8080 with two call handlers and a global error handler; main then
     * sleeps so it does not return.
     */
    public static void main(String[] args) {

        try {

            AsyncNIOServer app = new Builder(8080).backlog(32).nioBuffSize(1024).reuseAddr(true).
                    debug(true).createServer();
            app.registerCallHandler("/", t -> {
                byte[] bb = "Hola".getBytes();
                try {
                    // The handler writes its body and sets Content-Length itself because
                    // HttpResponse never computes it; closing a ByteArrayOutputStream has no
                    // effect.
                    t.getResponse().getOutputStream().write(bb);
                    t.getResponse().getOutputStream().close();
                    t.getResponse().addHeader("Content-Length", bb.length);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                
            });

            app.registerCallHandler("/alarms/000000000000000000000001", t -> {
                byte[] bb = "true".getBytes();
                try {
                    t.getResponse().getOutputStream().write(bb);
                    t.getResponse().getOutputStream().close();
                    t.getResponse().addHeader("Content-Length", bb.length);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                
            });

            app.registerGlobalHandler(new HttpGlobalHandler() {

                @Override
                public byte[] handleError(Exception e) {
                    String CRLF = "\r\n";
                    String[] res = new String[]{
                        "HTTP/1.0 500 Internal Server Error",
                        "Connection: keep-alive",
                        "Content-Type: text/plan",
                        "Content-Length: 5",
                        "",
                        "ERROR"
                    };
                    byte[] response = String.join(CRLF, res).getBytes();
                    return response;                
                }
                
            });
            app.execute();
            Thread.sleep(50000000000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the raw request bytes and must return the complete response, including the status
     * line and headers, which is written to the client unchanged.
     */
    @FunctionalInterface
    public interface HttpRawRequestHandler {
        byte[] createRawResponse(byte[] request);
    }

    /**
     * Fills in the call's response; a thrown exception replaces it with errorResponse.
     */
    @FunctionalInterface
    public interface HttpCallHandler {
        void handle(HttpCall call) throws IOException;
    }

    /**
     * Returns a complete response or null. It is also called for logging-only IOExceptions, where
     * the returned bytes are ignored.
     */
    public interface HttpGlobalHandler {
        byte[] handleError(Exception e);
    }

}
