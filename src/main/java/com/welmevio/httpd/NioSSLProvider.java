package com.welmevio.httpd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;


import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * TLS over the non-blocking SocketChannel of a SelectionKey, driven by an SSLEngine. The owner of
 * the selector calls processInput() whenever the key is selected; the handshake is started on
 * construction and runs on ioWorker, with the engine's delegated tasks on taskWorkers. Decrypted
 * data is handed to onInput, plain data given to sendAsync is encrypted and written. ended turns
 * true once the session is closed or has failed.
 */
public abstract class NioSSLProvider {

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    protected final SelectionKey key;
    protected final SSLEngine engine;

    private final SocketChannel channel;
    private final ExecutorService ioWorker;
    private final ExecutorService taskWorkers;

    /** Plain data waiting to be encrypted. */
    private final Queue<ByteBuffer> outQueue = new ConcurrentLinkedQueue<>();

    /** Encrypted data read from the channel and not yet unwrapped (kept in write mode). */
    private ByteBuffer netIn;
    /** Encrypted data of one wrap, written out before the next. */
    private ByteBuffer netOut;
    /** Decrypted data of one unwrap. */
    private ByteBuffer appIn;

    private boolean started;
    private boolean handshakeDone;
    private boolean tasksRunning;
    /** netOut still holds data the channel has not taken; OP_WRITE is registered meanwhile. */
    private boolean writePending;

    protected volatile boolean ended;

    /**
     * @param bufferSize size of the buffer the channel is read into (at least one TLS packet)
     */
    public NioSSLProvider(SelectionKey key, SSLEngine engine, int bufferSize, ExecutorService ioWorker, ExecutorService taskWorkers) {
        this.key = key;
        this.engine = engine;
        this.channel = (SocketChannel) key.channel();
        this.ioWorker = ioWorker;
        this.taskWorkers = taskWorkers;

        int packetSize = engine.getSession().getPacketBufferSize();
        netIn = ByteBuffer.allocate(Math.max(bufferSize, packetSize));
        netOut = ByteBuffer.allocate(packetSize);
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());

        ioWorker.execute(this::startHandshake);
    }

    public abstract void onFailure(Exception ex);

    /**
     * The handshake has finished; data may be sent.
     */
    public abstract void onSuccess();

    /**
     * Decrypted data, from position 0 to limit; the buffer is reused after the call returns.
     */
    public abstract void onInput(ByteBuffer decrypted);

    public abstract void onClosed();

    /**
     * Queues plain data to be encrypted and written on ioWorker (after the handshake).
     */
    public void sendAsync(ByteBuffer data) {
        outQueue.add(data);
        ioWorker.execute(this::step);
    }

    /**
     * Reads what the channel has and unwraps it. Returns false when the peer closed the connection
     * or the session has ended.
     */
    public boolean processInput() {
        if (ended)
            return false;
        int n;
        synchronized (this) {
            try {
                n = channel.read(netIn);
            } catch (IOException e) {
                fail(e);
                return false;
            }
            if (n < 0) {
                try {
                    engine.closeInbound();
                } catch (SSLException e) {
                    // The peer closed without close_notify; what was received has been delivered.
                }
                closed();
                return false;
            }
        }
        step();
        return !ended;
    }

    private synchronized void startHandshake() {
        try {
            if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
                engine.beginHandshake();
        } catch (Exception e) {
            fail(e);
            return;
        }
        started = true;
        step();
    }

    /**
     * Moves the engine on as far as the data at hand allows: handshake steps, then queued output
     * and buffered input.
     */
    private synchronized void step() {
        // Input read before the handshake has been started waits for startHandshake.
        if (!started)
            return;
        try {
            if (writePending)
                flush();
            boolean progress = true;
            while (progress && !ended) {
                progress = false;
                switch (engine.getHandshakeStatus()) {
                    case NEED_TASK:
                        runTasks();
                        return;
                    case NEED_WRAP:
                        progress = wrap(EMPTY);
                        break;
                    case NEED_UNWRAP:
                    case NEED_UNWRAP_AGAIN:
                        progress = unwrap();
                        break;
                    default:
                        if (!handshakeDone) {
                            handshakeDone = true;
                            onSuccess();
                        }
                        ByteBuffer out = outQueue.peek();
                        if (out != null && !engine.isOutboundDone()) {
                            progress = wrap(out);
                            if (!out.hasRemaining())
                                outQueue.poll();
                        }
                        if (netIn.position() > 0 && !engine.isInboundDone())
                            progress |= unwrap();
                        break;
                }
                if (engine.isInboundDone() && engine.isOutboundDone() && !writePending)
                    closed();
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    private void runTasks() {
        if (tasksRunning)
            return;
        tasksRunning = true;
        taskWorkers.execute(() -> {
            Runnable task;
            while ((task = engine.getDelegatedTask()) != null)
                task.run();
            synchronized (NioSSLProvider.this) {
                tasksRunning = false;
            }
            ioWorker.execute(this::step);
        });
    }

    /**
     * Encrypts one record from src and writes it out. Returns whether the engine moved on.
     */
    private boolean wrap(ByteBuffer src) throws IOException {
        if (writePending && !flush())
            return false;
        netOut.clear();
        SSLEngineResult r = engine.wrap(src, netOut);
        if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            netOut = ByteBuffer.allocate(Math.max(netOut.capacity() * 2, engine.getSession().getPacketBufferSize()));
            return true;
        }
        netOut.flip();
        // The channel is non-blocking: what a full send buffer does not take is written once the key is writable.
        flush();
        return r.bytesConsumed() > 0 || r.bytesProduced() > 0;
    }

    private boolean flush() throws IOException {
        channel.write(netOut);
        boolean pending = netOut.hasRemaining();
        if (pending != writePending) {
            writePending = pending;
            key.interestOps(pending ? key.interestOps() | SelectionKey.OP_WRITE : key.interestOps() & ~SelectionKey.OP_WRITE);
            key.selector().wakeup();
        }
        return !pending;
    }

    /**
     * Decrypts one record from netIn and delivers its data. Returns whether the engine moved on.
     */
    private boolean unwrap() throws IOException {
        netIn.flip();
        SSLEngineResult r;
        try {
            r = engine.unwrap(netIn, appIn);
        } finally {
            netIn.compact();
        }
        switch (r.getStatus()) {
            case BUFFER_UNDERFLOW:
                // A partial record: wait for more, making room for a whole packet if needed.
                int packetSize = engine.getSession().getPacketBufferSize();
                if (netIn.capacity() < packetSize) {
                    netIn.flip();
                    netIn = ByteBuffer.allocate(packetSize).put(netIn);
                }
                return false;
            case BUFFER_OVERFLOW:
                if (appIn.position() > 0)
                    deliver();
                else
                    appIn = ByteBuffer.allocate(Math.max(appIn.capacity() * 2, engine.getSession().getApplicationBufferSize()));
                return true;
            case CLOSED:
                // close_notify received: answer with ours.
                deliver();
                engine.closeOutbound();
                return true;
            default:
                deliver();
                return r.bytesConsumed() > 0 || r.bytesProduced() > 0;
        }
    }

    private void deliver() {
        if (appIn.position() > 0) {
            appIn.flip();
            onInput(appIn);
            appIn.clear();
        }
    }

    private void closed() {
        if (ended)
            return;
        ended = true;
        onClosed();
        key.selector().wakeup();
    }

    private void fail(Exception e) {
        if (ended)
            return;
        ended = true;
        onFailure(e);
        key.selector().wakeup();
    }
}
