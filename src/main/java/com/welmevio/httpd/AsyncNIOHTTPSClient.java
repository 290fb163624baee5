/*
 * Fetches one path over TLS through a plain NIO selector and an SSLEngine. init connects the
 * socket, switches it to non-blocking, registers it with a selector, creates a client-mode engine
 * and starts the handshake. internalGet then blocks its caller in a select loop, passing each
 * readiness event to a NioSSLProvider whose callbacks send the GET once the handshake succeeds and
 * collect the decrypted bytes. When the provider has ended, the collected reply is printed and the
 * handler's onComplete is called; shutdown releases the engine, channel, selector and workers.
 */
package com.welmevio.httpd;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class AsyncNIOHTTPSClient {

    private static final int DEF_BUFF_SIZE = 2048;
    private static final boolean DEF_REUSE_ADDR = true;

    private final int port;
    private final int backlog;
    private final int buffSize;
    private final boolean reuseAddr;
    private final boolean debug;
    private final boolean verbose;

    private final Metric requestTime;

    private final String address;

    private InetSocketAddress socketAddress;

    /**
     * The engine, key, channel and both workers are created once by init and used by internalGet,
     * so init must run first.
     */
    private SSLEngine engine;

    private SelectionKey key;

    private ExecutorService ioWorker;

    private ExecutorService taskWorkers;

    private SocketChannel channel;


    public AsyncNIOHTTPSClient(String address, int port, int backlog, int buffSize, boolean reuseAddr, boolean debug, boolean verbose) {
    	this.address = address;
        this.port = port;
        this.backlog = backlog;
        this.buffSize = buffSize;
        this.reuseAddr = reuseAddr;
        this.debug = debug;
        this.verbose = verbose;

        requestTime = MetricsManager.getGlobal().getManagement().registerOrOpenMetric("/httpd/asyncNIO/requestTime", Metric.MetricType.Percentile);
    }

    public void init() throws IOException, NoSuchAlgorithmException {

        socketAddress = new InetSocketAddress(address, port);

        Selector selector = Selector.open();
        channel = SocketChannel.open();
        // connect runs while the channel is still blocking, so it returns only when connected; the
        // switch to non-blocking must come before register, which rejects blocking channels.
        channel.connect(socketAddress);
        channel.configureBlocking(false);

        int ops = SelectionKey.OP_CONNECT | SelectionKey.OP_READ;
        key = channel.register(selector, ops);
        ioWorker = Executors.newSingleThreadExecutor();
        taskWorkers = Executors.newSingleThreadExecutor();

        engine = SSLContext.getDefault().createSSLEngine();
        engine.setUseClientMode(true);
        // beginHandshake starts a handshake that the engine carries out through later wrap and
        // unwrap calls.
        engine.beginHandshake();

    }

    public Metric getServingTimeMetric() {
        return this.requestTime;
    }


    /**
     * The path is not set here; it is passed to execute instead.
     */
    public AsyncNIOHTTPSGet get(AsyncNIO2HTTPClient.RequestCompletionHandler handler) {
        return new AsyncNIOHTTPSGet(this, null, handler);
    }


    public void internalGet(final AsyncNIOHTTPSGet req, final String file) throws IOException {

        // The decrypted response is collected in a buffer that grows as needed.
        int ioBufferSize = 131072;
        final ByteArrayOutputStream resBuffer = new ByteArrayOutputStream();

        NioSSLProvider ssl = new NioSSLProvider(key, engine, ioBufferSize, ioWorker, taskWorkers) {

            @Override
            public void onFailure(Exception ex) {
                System.out.println("handshake failure");
                ex.printStackTrace();
                if (req.handler != null)
                    req.handler.onError(ex);
            }

            @Override
            public void onSuccess() {
                System.out.println("handshake success");

                SSLSession session = engine.getSession();
                try {
                    System.out.println("local principal: "+session.getLocalPrincipal());
                    System.out.println("remote principal: "+session.getPeerPrincipal());
                    System.out.println("cipher: "+session.getCipherSuite());
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                StringBuilder http = new StringBuilder();
                // Each stored header line gets its own CRLF, and Connection: close asks the server
                // to close the connection after replying.
                http.append("GET "+file+" HTTP/1.0\r\n");
                if (req.headerLines != null)
                    for (byte[] line : req.headerLines)
                        http.append(new String(line, AsyncNIO2HTTPClient.UTF8)).append("\r\n");
                http.append("Connection: close\r\n");
                http.append("\r\n");
                byte[] data = http.toString().getBytes();
                ByteBuffer send = ByteBuffer.wrap(data);

                sendAsync(send);

            }

            @Override
            public void onInput(ByteBuffer decrypted) {

                System.out.println("decrypted: "+decrypted + " remaining: "+decrypted.remaining());
                System.out.println("resBuffer: "+resBuffer);

                if ( decrypted.remaining() == 1 ) {
                    // a lone 0x04 byte is dropped
                    byte ch = decrypted.get();
                    if ( ch != 4 ) {
                        resBuffer.write(ch);
                    }
                } else {
                    // array() needs a heap-backed buffer; this write leaves the position of
                    // decrypted unchanged.
                    resBuffer.write(decrypted.array(), decrypted.position(), decrypted.remaining());
                }

                System.out.println("decrypted2: "+decrypted);
                System.out.println("resBuffer2: "+resBuffer);

            }

            @Override
            public void onClosed() {
                System.out.println("ssl session closed");
            }
        };

        // Blocks the calling thread until the provider reports it has ended, so execute returns
        // only after the exchange.
        while ( !ssl.ended ) {
            // block here
            int r = key.selector().select();

            if ( r > 0 ) {
                Set<SelectionKey> keys = key.selector().selectedKeys();
                for (Iterator<SelectionKey> iterator = keys.iterator(); iterator.hasNext();) {
                    SelectionKey sk = iterator.next();

                    if ( sk.isReadable() ) {
                        System.out.println("readable");
                    }

                    // Removed before processing, so the key comes back only when a later select
                    // finds it ready again.
                    iterator.remove();
                    // processInput runs once per selected key; false closes the channel and leaves
                    // the key loop, after which the outer loop checks ended again.
                    if ( !ssl.processInput() ) {
                        System.out.println("end");
                        this.channel.close();
                        break;
                    }
                }
            }
        }

        // toByteArray returns the bytes written by onInput.
        byte[] dst = resBuffer.toByteArray();

        String response = new String(dst);
        System.out.println(response);
        // The handler receives null, not a parsed HttpResponse; the reply text is only printed.
        if (req.handler != null)
            req.handler.onComplete(null);

    }


    public void shutdown() throws IOException {


        if (engine != null) {
            try {
                // closeInbound throws SSLException if the peer's close_notify never arrived; that
                // is printed and shutdown goes on.
                engine.closeInbound();
            } catch (SSLException e) {
                e.printStackTrace();
            }
            engine.closeOutbound();
        }

        if (channel != null) {
            channel.close();
        }
        if (key != null) {
            key.selector().close();
        }
        // the workers' threads would keep the JVM running
        if (ioWorker != null) {
            // Both workers are created together in init, so one null check covers them.
            ioWorker.shutdown();
            taskWorkers.shutdown();
        }
    }


    public static void main(String[] args)  {

        AsyncNIOHTTPSClient c = null;
        try {
            // Arguments: host (localhost), port (443), path (/).
            c = new AsyncNIOHTTPSClient(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 443, 32, 128 * 1024, DEF_REUSE_ADDR, true, true);
            c.init();
            long l = System.nanoTime();
            c.get(new AsyncNIO2HTTPClient.RequestCompletionHandler() {

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onConnected() {
                }

                @Override
                public void onComplete(AsyncNIO2HTTPClient.HttpResponse r) {
                    if (r != null)
                        System.out.println(new String(r.getMessageBody()));
                }
            }).execute(args.length > 2 ? args[2] : "/");

            // execute blocks until the exchange ends, so this covers handshake, request and reply,
            // in milliseconds.
            System.out.println("first call: " + ((System.nanoTime() - l) / (1000*1000)));
            Thread.sleep(2000);
            c.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
