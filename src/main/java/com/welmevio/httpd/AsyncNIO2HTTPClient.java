/*
 * Sends HTTP/1.0 GET requests over NIO.2 asynchronous sockets and parses each reply into an
 * HttpResponse. init creates a channel group run by one thread and resolves the target address.
 * Each request then opens its own channel, and a chain of connect, write and read completion
 * handlers builds the request, sends it, takes the reply from one read, parses it and reports to
 * the caller's RequestCompletionHandler. Request and reply buffers come from a shared pool of
 * power-of-two direct buffers.
 */
package com.welmevio.httpd;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;
import com.welmevio.util.ByteUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import net.dramerio.util.StringUtil;

public class AsyncNIO2HTTPClient {

	private static final String UTF8_STR = "UTF-8".intern();
    /**
     * Package-visible so the request classes encode paths and credentials with the same charset.
     */
    static final Charset UTF8 = Charset.forName(UTF8_STR);

    private static final byte[] GET_PLUS_SPACE = "GET ".getBytes(UTF8);
    private static final byte[] HTTP_1_0 = " HTTP/1.0".getBytes(UTF8);
    
    private static final int GET_PLUS_SPACE_L = GET_PLUS_SPACE.length;
    private static final int HTTP_1_0_L = HTTP_1_0.length;
    private static final int GET_PLUS_SPACE_PLUS_HTTP_1_0_L = GET_PLUS_SPACE_L + HTTP_1_0_L;

    private static final int GET_REQ_BUFFER_SIZE = 1024;
    private static final int GET_REQ_FILE_MAX_LENGTH = GET_REQ_BUFFER_SIZE - GET_PLUS_SPACE_PLUS_HTTP_1_0_L;
    
    /**
     * The lower-case header name that getContentLength matches at the start of each reply line.
     */
    private static final byte[] CONTENT_LENGTH_LOWERCASE = "content-length".getBytes(UTF8);

    private static final int DEF_BUFF_SIZE = 2048;
    private static final boolean DEF_REUSE_ADDR = true;

    private final int port;
    /**
     * Capacity asked of the pool for each reply; a single read that fills this many bytes is
     * rejected as an overflow.
     */
    private final int buffSize;
    private final boolean reuseAddr;
    private final boolean debug;
    private final boolean verbose;

    /**
     * Set by init; every request channel is opened in this group, so init must run before any
     * execute.
     */
    private AsynchronousChannelGroup group;

    private final Metric requestTime;

    private final String address;

    private InetSocketAddress socketAddress;

    public AsyncNIO2HTTPClient(String address, int port, int buffSize, boolean reuseAddr, boolean debug, boolean verbose) {
    	this.address = address;
        this.port = port;
        this.buffSize = buffSize;
        this.reuseAddr = reuseAddr;
        this.debug = debug;
        this.verbose = verbose;

        requestTime = MetricsManager.getGlobal().getManagement().registerOrOpenMetric("/http/asyncNIO2/requestTime", Metric.MetricType.Percentile);
    }

    public void init() throws IOException {
        // the group's single thread dispatches all completion handlers
        group = AsynchronousChannelGroup.withThreadPool(Executors.newSingleThreadExecutor());
        // Resolved once, so every request from this client goes to the same host and port.
        socketAddress = new InetSocketAddress(address, port);
    }

    public Metric getServingTimeMetric() {
        return this.requestTime;
    }

    public void shutdown() {
        // Calling shutdown before init does nothing.
        if (group != null)
            group.shutdown();
    }

    /**
     * Built with the client, which also allocates the pool's first 1 MiB direct region.
     */
    private final ByteBufferPool pool = new ByteBufferPool();


    /**
     * Holds the raw reply bytes and the offsets of each CRLF-terminated head line; version, reason
     * and headers are decoded from those offsets only when first asked for.
     */
    public static final class HttpResponse {

        private Map<String, String> responseHeaders = null;

        private String version = null;
        private String reason = null;

        private int status;

        private byte[] response;

        /**
         * Each entry is {first byte, last byte before CR} of one head line, both inclusive; entry
         * zero is the status line.
         */
        private List<int[]> lines;

        /**
         * Index just past the blank line that ends the head, or 0 if no blank line was seen.
         */
        private int startOfBody;

        /**
         * Body length from Content-Length, clamped to the bytes received; 0 when the header is
         * absent.
         */
        private int lengthOfBody;

        private HttpResponse() {
        }

        public int getStatus() {
            return status;
        }

        public String getVersion() {
            if (version == null)
                getVersionAndReason();
            return version;
        }

        private void getVersionAndReason() {

            // For "HTTP/1.1 200 OK" at offset 0 the first space is at 8 and the line ends at 14,
            // so version is bytes 0..7 and reason starts at 13 with length 14 - 12 = 2, giving
            // "OK". The reason offset assumes a three-digit status, and i serves as the version
            // length because the status line starts at 0.
            for (int i = lines.get(0)[0]; i < lines.get(0)[1]; i++) {
                if (response[i] == ' ') {
                    // line "HTTP/1.1 200 OK"
                    version = new String(response, lines.get(0)[0], i);
                    reason = new String(response, i + 5,  lines.get(0)[1] - (i + 4) );
                    break;
                }
            }
        }

        public String getReason() {
            if (version == null)
                getVersionAndReason();
            return reason;
        }

        /**
         * Splits the head into lines, reads the status code and Content-Length, and fixes where
         * the body starts; a null or empty array raises HttpFormatException.
         */
        private void parseResponse(byte[] response) throws AsyncNIOServer.HttpFormatException {
            if (response == null || response.length == 0)
                throw new AsyncNIOServer.HttpFormatException("INVALID_RESPONSE");

            this.response = response;
            this.lines = new ArrayList<int[]>();

            int startLine = 0;
            startOfBody = 0;
            // True at the start of a line, so a CRLF found while it is still true is the empty
            // line that ends the head.
            boolean lineBreak = true;

            for (int i = 0; i < response.length; i++) {
                if (response[i] == '\r' && i + 1 < response.length && response[i + 1] == '\n') {
                    // For "HTTP/1.0 200 OK\r\n\r\nhi" the CRLF at 15 ends line {0,14}; the CRLF at
                    // 17 comes with lineBreak still true, so the body starts at 19.
                    if (lineBreak) {
                        // empty line
                        startOfBody = i+2; // skip new line
                        break;
                    }
                    // add every new line
                    lines.add(new int[] { startLine, i-1 } );
                    i++; // skip next character
                    startLine = i + 1;
                    lineBreak = true;
                } else {
                    lineBreak = false;
                }
            }
            // A reply that begins with CRLF also lands here, because its first CRLF is taken as
            // the blank line.
            if (lines.size() == 0) {
                throw new AsyncNIOServer.HttpFormatException("STATUS_LINE_MISSING");
            }

            // HTTP/1.1 200 OK (for example)
            for (int i = lines.get(0)[0]; i < lines.get(0)[1]; i++) {
                if (response[i] == ' ') {
                    // the status is here, need another space to separate reason and the end of the line
                    status = Integer.parseInt(new String(response, i + 1, 3));
                    break;
                }
            }

            // The first line whose start matches content-length sets the length; any later match
            // is ignored.
            for ( int[] line : lines) {
                int l = getContentLength(response, line[0], line[1]-line[0]+1);
                if(l != -1) {
                    this.lengthOfBody = l;
                    break;
                }
            }

            // the body cannot extend past the bytes actually received
            int available = response.length - startOfBody;
            if (this.lengthOfBody < 0) {
                this.lengthOfBody = 0;
            } else if (this.lengthOfBody > available) {
                this.lengthOfBody = available;
            }
        }

        /**
         * Returns the number after the last colon of a line that starts with content-length, or -1
         * for any other line. For "content-length: 1234" the colon is at 14 and " 1234" trims to
         * 1234; a non-numeric value makes parseInt throw.
         */
        private int getContentLength(byte[] bb, int offset, int length) {
            // Content-Length: 1234
            // it is a memcomp but the offset is different and there is no copy
            if(ByteUtil.startsWith(bb, offset, CONTENT_LENGTH_LOWERCASE, false)) {
                for( int i = offset + length - 1; i >= offset; i--) {
                    if( bb[i] == ':') {
                        return Integer.parseInt(new String(bb, i+1, offset+length-(i+1)).trim());
                    }
                }
            }
            return -1;
        }

        public byte[] getMessageBody() {
            return ByteUtil.copy(response, startOfBody, lengthOfBody);
        }

        public String getHeader(String headerName) {
            if (responseHeaders == null)
                buildHeaders();

            // HashMap lookup is by the exact trimmed name as sent, so case matters.
            return responseHeaders.get(headerName);
        }

        private void buildHeaders() {
            // start from line one, since line zero, has the status code
            responseHeaders = new HashMap<String, String>();
            for (int i = 1; i < lines.size(); i++) {
                for (int j = lines.get(i)[0]; j < lines.get(i)[1]; j++) {
                    if (response[j] == ':') {
                        // Splits at the first colon; a later duplicate name overwrites the earlier
                        // value and lines with no colon are skipped. For "Host: a" at {20,26} the
                        // colon is at 24, so the value is bytes 25..26, trimmed to "a".
                        responseHeaders.put(new String(response, lines.get(i)[0], j - lines.get(i)[0]).trim(), new String(response, j + 1, lines.get(i)[1] - j).trim());
                        break;
                    }
                }
            }
        }

        public Map<String,String> getHeaders() {
            if (responseHeaders == null)
                buildHeaders();
            // Returns the same map getHeader reads, so changes made by a caller show in later
            // lookups.
            return responseHeaders;
        }
    }

    /**
     * Callbacks run on the group's thread; onConnected comes once the socket connects and before
     * the request is written, and replies or failures arrive through onComplete or onError. The
     * handler may be null, and every call site checks for that.
     */
    public interface RequestCompletionHandler {

        public void onConnected();

        public void onComplete(HttpResponse response);

        public void onError(Throwable error);
    }

    /**
     * Only builds the request; nothing is sent until execute is called on the returned object.
     */
    public AsyncNIO2HTTPGet get(String file, RequestCompletionHandler handler) {
        return new AsyncNIO2HTTPGet(this, file, handler);
    }

    void internalGet(final AsyncNIO2HTTPGet req) throws IOException {

        // Each request opens its own channel in the group created by init.
        final AsynchronousSocketChannel client = AsynchronousSocketChannel.open(group);
        client.connect(socketAddress, null, new CompletionHandler<Void, Void>() {

            // Taken from the pool when this handler is created; it goes back on write success or
            // on connect or write failure.
            ByteBuffer src = pool.aquire(GET_REQ_BUFFER_SIZE);

            public void completed(Void result, Void attachment) {

                if (req.handler != null)
                    req.handler.onConnected();

                try {
                    // Disables Nagle's algorithm so the small request is sent at once; a failure
                    // is only printed and the request still goes out.
                    client.setOption(StandardSocketOptions.TCP_NODELAY, true);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                byte[] fileBytes = req.file.getBytes(UTF8);
                // The whole head must fit in the 1024-byte limit aquire set; a longer path or more
                // header lines make put throw BufferOverflowException.
                src.put(GET_PLUS_SPACE);
                src.put(fileBytes);
                src.put(HTTP_1_0);
                src.put(StringUtil.CRLF_BYTES);

                if (req.headerLines != null && req.headerLines.size() > 0) {

                    for ( int i = 0; i < req.headerLines.size(); i++ ) {

                        src.put(req.headerLines.get(i));
                        src.put(StringUtil.CRLF_BYTES);
                    }
                }
                // the empty line that ends the request head
                src.put(StringUtil.CRLF_BYTES);

                // flip sets the limit to the bytes written and the position to zero, so write
                // sends just the request.
                src.flip();
                client.write(src, null, new CompletionHandler<Integer, Void>() {

                    @Override
                    public void completed(Integer result, Void attachment) {
                        pool.release(src);

                        // Only the bytes delivered by this one read are parsed; a reply split over
                        // several reads is seen only in part.
                        ByteBuffer dst = pool.aquire(buffSize);
                        client.read(dst, dst, new CompletionHandler<Integer, ByteBuffer>() {

                            @Override
                            public void completed(Integer result, ByteBuffer attachment) {

                                // A read that fills the buffer counts as a reply too large to
                                // hold: with buffSize 1024, a 1024-byte read is rejected even if
                                // the reply was exactly that long. The handler is told before the
                                // exception is thrown.
                                if (result == AsyncNIO2HTTPClient.this.buffSize ) {
                                    RuntimeException e = new RuntimeException("RCVED_BUFFER_OVERFLOW");
                                    if (req.handler != null)
                                        req.handler.onError(e);
                                    pool.release(dst);
                                    closeQuietly(client);
                                    throw e;
                                }

                                attachment.flip();
                                int limit = attachment.limit();
                                // The bytes are copied out because dst goes back to the pool,
                                // where a later aquire zeroes and reuses it.
                                byte[] buffer = new byte[limit];
                                attachment.get(buffer).clear();
                                pool.release(dst);

                                HttpResponse res = new HttpResponse();
                                try {
                                    res.parseResponse(buffer);
                                    if (req.handler != null)
                                        req.handler.onComplete(res);
                                } catch (AsyncNIOServer.HttpFormatException e) {
                                    // A malformed response goes to the handler's onError.
                                    if (req.handler != null)
                                        req.handler.onError(e);
                                }

                                try {
                                    // The exchange is over once the reply is handled, so the
                                    // channel is closed.
                                    client.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failed(Throwable t, ByteBuffer attachment) {
                                // On a read failure the reply buffer and channel are released
                                // before the handler hears of it.
                                pool.release(dst);
                                closeQuietly(client);
                                if (req.handler != null)
                                    req.handler.onError(t);
                            }
                        });
                    }

                    @Override
                    public void failed(Throwable t, Void attachment) {
                        System.out.println("[AsynchHTTPClient] Write failed");
                        pool.release(src);
                        closeQuietly(client);

                        if (req.handler != null)
                            req.handler.onError(t);
                    }
                });
            }

            public void failed(Throwable t, Void attachment) {
                System.out.println("[AsynchHTTPClient] Connection to "+address+" failed.");
                // src was never written here but is still returned to the pool.
                pool.release(src);
                closeQuietly(client);

                if (req.handler != null)
                    req.handler.onError(t);
            }
        });
    }


    /**
     * Prints rather than throws an IOException, so the failure paths can still reach the handler.
     */
    private static void closeQuietly(AsynchronousSocketChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pools direct buffers in 32 buckets, where bucket n holds buffers of capacity 2^n; callers and
     * the group's thread share it, so aquire and release lock the pool.
     */
    private class ByteBufferPool
    {
        /**
         * Released buffers are reused last in, first out within a bucket.
         */
        final List<ByteBuffer> potBuffers[];

        public ByteBufferPool()
        {
            this.potBuffers = new List[32];
            for (int i = 0; i < this.potBuffers.length; i++)
                this.potBuffers[i] = new ArrayList<ByteBuffer>();
        }

        public synchronized ByteBuffer aquire(int bytes)
        {
            // For 1000 bytes allocSize gives 1024, and 1024 has ten trailing zeros, so bucket 10;
            // asking for 1024 uses the same bucket.
            int alloc = allocSize(bytes);
            int index = Integer.numberOfTrailingZeros(alloc);
            List<ByteBuffer> list = this.potBuffers[index];

           ByteBuffer bb = list.isEmpty() ? create(alloc) : list.remove(list.size() - 1);

            // The limit is the requested size, not the capacity; the loop then zeroes that range
            // with absolute puts, leaving the position at 0.
            bb.position(0).limit(bytes);

            int n = bb.remaining();
            for (int i = 0; i < n; i++) {
                bb.put(i, (byte)0);
            }

            return bb;
        }

        public synchronized void release(ByteBuffer buffer)
        {
            int alloc = allocSize(buffer.capacity());
            // Every buffer from create passes this check, since aquire always hands create a
            // rounded size and slices get exactly that capacity.
            if (buffer.capacity() != alloc)
                throw new IllegalArgumentException("buffer capacity not a power of two");
            int index = Integer.numberOfTrailingZeros(alloc);
            this.potBuffers[index].add(buffer);
        }

        /**
         * Drops every pooled buffer, so later aquire calls create new ones.
         */
        public void flush()
        {
            for (int i = 0; i < this.potBuffers.length; i++) {
                this.potBuffers[i].clear();
            }
        }

        /**
         * Size of each shared direct region that small buffers are sliced from.
         */
        private int LARGE_SIZE = 1048576; //1 048 576
        private ByteBuffer largeBuffer = malloc(LARGE_SIZE);

        private ByteBuffer create(int bytes)
        {
            // we have different scenario here:
            // - we should allocate from a common buffer
            // - we could allocate just at now
            if (bytes > LARGE_SIZE) {
                return malloc(bytes);
            }

            // we have a reserved space of 1MB set aside, we allocate from here linearly
            if (bytes > largeBuffer.remaining()) {
                // we just allocate a new byte bufer
                largeBuffer = malloc(LARGE_SIZE);
                System.out.println("MALLOC " + LARGE_SIZE);
                System.out.println("largeBuffer remaining " + largeBuffer.remaining() + " limit: " + largeBuffer.limit() + " position: " + largeBuffer.position());
            }

            // we slice the required amount and give back
            int pos = largeBuffer.position();
            // At position 4096 a 2048-byte request sets the limit to 6144, slices bytes 4096..6143
            // as a buffer of capacity 2048, then moves the position to 6144 and restores the
            // limit.
            largeBuffer.limit(largeBuffer.position() + bytes);
            ByteBuffer bb = largeBuffer.slice();
            largeBuffer.position(pos+bytes);
            largeBuffer.limit(largeBuffer.capacity());

            return bb;
        }

        private ByteBuffer malloc(int bytes) {
            return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        }

        private int allocSize(int bytes)
        {
            if (bytes <= 0) {
                throw new IllegalArgumentException("attempted to allocate zero bytes");
            }
            // Rounds up to the next power of two: 1000 gives highestOneBit(999) = 512, shifted to
            // 1024, and 1 gives 1; zero or negative sizes are rejected.
            return (bytes > 1? Integer.highestOneBit(bytes - 1) << 1 : 1);
        }
    }


    public static void main(String[] args)  {

        AsyncNIO2HTTPClient c = null;

        try {
            // The reply buffer is GET_REQ_BUFFER_SIZE, so any reply of 1024 bytes or more ends in
            // the overflow error.
            c = new AsyncNIO2HTTPClient("localhost", 8080, GET_REQ_BUFFER_SIZE, DEF_REUSE_ADDR, true, true);
            c.init();

            // Starts 100 requests in all, two per pass; each execute returns once its connect has
            // begun.
            for ( int i = 0; i < 50; i++) {
                c.get("alarms/0000002342342343243", new RequestCompletionHandler() {

                    public void onConnected() {
                    }

                    public void onComplete(HttpResponse response) {
                        System.out.println("[AsynchHTTPClient] " + response.getStatus() + " " + new String(response.getMessageBody(), UTF8));
                    }

                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                }).execute();

                c.get("/alarms/000000000000000000000001", new RequestCompletionHandler() {

                    public void onConnected() {
                    }

                    public void onComplete(HttpResponse response) {
                        System.out.println("[AsynchHTTPClient] " + response.getStatus() + " " + new String(response.getMessageBody(), UTF8));
                    }

                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                }).execute();
            }

            // Gives the asynchronous requests time to finish before shutdown stops the group.
            Thread.sleep(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if ( c != null) {
                c.shutdown();
            }
        }
    }
}
