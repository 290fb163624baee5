/*
 * Runs a scripted telnet dialogue whose timeouts, line-ending bytes and ordered command list come
 * from configuration read in onInit. load fetches a configured instance named "TELNET_" plus the
 * id and sets its host and, optionally, its port. connect opens the TelnetClient, starts a
 * ListenerThread on its input and reads the login banner. execute then sends each command through
 * send and matches replies against expected text. The fields client, is, os and lt are shared by
 * every step, so connect or the context overload of execute must run before send is reached, and
 * execute always closes the connection when it finishes.
 */
package com.welmevio.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.DateUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetConversation extends InitializableBase {

    private static final ClassLog log = ClassLog.getClassLog("TelnetConversation");

    /**
     * One configured step of the dialogue. The request may hold placeholders that execute fills
     * from the caller's params map, and paramsExist lists, comma-separated, the param names that
     * map must contain.
     */
    static public class Command extends InitializableBase {
        String request;
        String expectedResponse;
        int delay;
        boolean noNewLine;
        boolean willCloseConnection;
        boolean definesVersion;
        List<String> params = null;

        @Override
        public void onInit() {
            super.onInit();
            ConfigurationHelper ch = getConfigurationHelper();
            request = ch.getString("request");
            expectedResponse = ch.getString("expectedResponse");
            // -1 means no per-command delay, so execute falls back to defaultDelay.
            delay = ch.getInt("delay", -1);
            noNewLine = ch.getBoolean("noNewLine", false);
            definesVersion = ch.getBoolean("definesVersion", false);
            willCloseConnection = ch.getBoolean("willCloseConnection", false);
            String tmp = ch.getString("paramsExist");
            if (tmp != null) { params = StringUtil.toList(tmp, ","); }
        }

        /**
         * @return the returned value is only meaningful for commands that 
         * actually return some value to the caller.
         */
        public Object process(String response) throws Exception {
            // Subclasses override this to turn the reply into a value; any non-null result becomes
            // execute's return value.
            return null;
        }
    }

    static public class ImpinjSetTimeCommand extends Command {
        @Override
        public void onInit() {
            super.onInit();
            // The timestamp is taken from the clock when this command is initialised, not when it
            // is sent, so it is only as current as the instance.
            request = "config system time " + DateUtil.toNiceDateString(new Date(), "yyyy.MM.dd-HH:mm:ss");
        }
    }

    protected static final String INVALID_VERSION = "INVALID_VERSION";
    protected int port;
    protected String host;
    protected int socketOpenTimeout;
    protected int socketTimeout;
    protected int responseTimeout;
    protected boolean debug;

    public static TelnetConversation load(String id, String host, int port) {
        TelnetConversation tc = (TelnetConversation) ClassFactoryManager.getGlobal().getInstance("TELNET_" + id);
        tc.setHost(host);
        tc.setPort(port);
        return tc;
    }

    public static TelnetConversation load(String id, String host) {
        TelnetConversation tc = (TelnetConversation) ClassFactoryManager.getGlobal().getInstance("TELNET_" + id);
        tc.setHost(host);
        return tc;
    }

    protected List<Command> commands = new ArrayList<Command>();
    protected byte[] returnChars;
    protected String expectedVersion;

    /**
     * Only load calls this, after onInit has set the configured default port.
     */
    private void setPort(int port) {
        this.port = port;
    }

    private void setHost(String host) {
        this.host = host;
    }

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        socketOpenTimeout = ch.getInt("socketOpenTimeout", 5000);
        socketTimeout = ch.getInt("socketTimeout", 5000);
        responseTimeout = ch.getInt("responseTimeout", 5000);
        defaultDelay = ch.getInt("defaultDelay", 50);
        // Used unless load supplies a port; 23 is the standard telnet port.
        port = ch.getInt("defaultPort", 23);
        debug = ch.getBoolean("debug", false);
        expectedVersion = ch.getString("expectedVersion");
        needFirstCommand = ch.getBoolean("needFirstCommand", false);

        // Comma-separated decimal byte values appended to every command. For example "13,10" adds
        // CR LF, which is also the default. An entry that fails to parse is logged and left as 0
        // in its slot.
        String s = ch.getString("newLineChars", "13,10");
        if (s != null) {
            List<String> ss = StringUtil.toList(s, ",");
            returnChars = new byte[ss.size()];
            // Byte.parseByte accepts only -128..127, so each entry must be a plain decimal in that
            // range.
            for (int i = 0; i < returnChars.length; i++) {
                try {
                    returnChars[i] = Byte.parseByte(ss.get(i));
                } catch (Exception e) {
                    log.error("Invalid new line character: " + ss.get(i));
                }
            }
        }

        List<Map<String, ?>> l = ch.getList("commands", "command");
        if (l != null) {
            for (Map<String, ?> m : l) {
                try {
                    // Each map is handed to the global factory, which builds a Command of the
                    // configured class; an entry that fails is skipped and later commands keep
                    // their order.
                    commands.add((Command) ClassFactoryManager.getGlobal().getInstance(m));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    protected TelnetClient client;

    protected InputStream is;
    protected OutputStream os;

    protected ListenerThread lt;

    protected String response;
    private int defaultDelay;
    private boolean needFirstCommand;

    /**
     * Returns the banner text on success and null on any failure other than ConnectException,
     * which is logged, followed by close and rethrown. With expectedVersion set, a banner lacking
     * it gives null; with expectedVersion unset, or no banner read, the host is probed with an
     * Are-You-There request and the text read after that is returned instead.
     */
    public String connect() throws ConnectException {
        try {
            client = new TelnetClient();
            client.setConnectTimeout(socketOpenTimeout);
            client.connect(InetAddress.getByName(host), port);
            client.setSoTimeout(socketTimeout);
            is = client.getInputStream();
            os = client.getOutputStream();

            lt = new ListenerThread(is);
            lt.start();

            // read first response, once the banner has had time to arrive, so the read takes all of it
            Thread.sleep(200);
            lt.read();
            Thread.sleep(200);
            response = lt.getResponse();

            if (response != null && expectedVersion != null) {
                if (response.indexOf(expectedVersion) == -1) {
                    log.warn("Host[" + host + ":" + port + "] connect() expected version " + expectedVersion + " not found in received login page.");
                    log.warn("Host[" + host + ":" + port + "] connect()" + response);
                    return null;
                }
                return response;
            }

            // send AreYouThere command
            if (!client.sendAYT(500)) {
                log.error("Host[" + host + ":" + port + "] AYT command failed.");
                return response;
            }

            // The AYT answer may replace the banner, so the version is checked again against this
            // newer text.
            lt.read();

            Thread.sleep(200);
            response = lt.getResponse();

            if (expectedVersion != null && response.indexOf(expectedVersion) == -1) {
                log.warn("Host[" + host + ":" + port + "] connect() expected version " + expectedVersion + " not found in received login page.");
                log.warn("Host[" + host + ":" + port + "] connect()" + response);
                return null;
            }

            return response;

        } catch (ConnectException e) {
            log.info("ConnectException in telnet conversation " + e.getMessage());
            log.info("Host[" + host + ":" + port + "] ConnectException in telnet conversation " + e.getMessage());
            close();
            throw e;
        } catch (IOException e) {
            log.error("Host[" + host + ":" + port + "] IOError in telnet conversation: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.error("", e);
            }
            close();
        } catch (Exception e) {
            log.error("Host[" + host + ":" + port + "] Error in telnet conversation.", e);
            close();
        }

        return null;
    }

    /**
     * If a command returned a value different than null, the last such value is returned by this method.
     * Otherwise, a boolean flag is returned.
     *
     * Params are required to constrain command params. They will be checked and a command only run if the
     * parameters are valid to populate the command statement.
     */
    public Object execute(Map<String, Object> params) throws SocketException, UnknownHostException, IOException {
        // Returns the last non-null value from a command's process, Boolean.TRUE if none produced
        // one, INVALID_VERSION when a mismatching command has definesVersion set, and null on a
        // mismatch or any error. The finally block closes the connection on every path, so one
        // connection serves exactly one call.
        Command c;
        Object returned = null;
        try {
            for (Iterator i = commands.iterator(); i.hasNext(); ) {
                c = (Command) i.next();

                // Checked before anything is sent for that command, so a missing param stops the
                // run with the earlier commands already sent.
                if (!verifyCommandParams(params, c)) {
                    throw new Exception("telnet parameters do not fulfill command[" + c.request + "] requirements: " + c.params);
                }

                String command = params != null ? StringUtil.replaceProperties(c.request, params) : c.request;
                // A positive per-command delay replaces the default; with delay at -1 and the
                // default of 50, the thread sleeps 50 ms before sending.
                if (c.delay > 0) {
                    Thread.sleep(c.delay);
                } else if (defaultDelay > 0) {
                    Thread.sleep(defaultDelay);
                }
                if (debug) {
                    log.info("command: " + command);
                }
                String response = send(lt, os, command, 200, c.noNewLine, c.willCloseConnection);
                Object obj = c.process(response);
                if (obj != null) {
                    if (returned != null) {
                        log.warn("Host[" + host + ":" + port + "] Overriding response... Two commands return values?");
                    }
                    returned = obj;
                }
                if (debug) {
                    log.info("Host[" + host + ":" + port + "] response: " + response);
                }
                // An empty or missing expectedResponse accepts any reply; otherwise the reply only
                // has to contain it, not equal it.
                if ((!ObjectHelper.isVoid(c.expectedResponse)) && (!response.contains(c.expectedResponse))) {
                    if (debug) {
                        log.info("Host[" + host + ":" + port + "] Invalid response to command: " + c.request);
                        log.info("Host[" + host + ":" + port + "] Expected response was: " + c.expectedResponse);
                        log.info("Host[" + host + ":" + port + "] received response was: " + response);
                    }
                    // Interrupting ends the listener's wait so its thread exits before the early
                    // return.
                    lt.interrupt();
                    if (c.definesVersion) {
                        return INVALID_VERSION;
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Host[" + host + ":" + port + "] Error in telnet conversation.", e);
            return null;
        } finally {
            close();
        }
        return returned != null ? returned : Boolean.TRUE;
    }

    /**
     * Example: c.params [a, b] with params {a=1} fails the size test, 1 < 2; {a=1, c=2} passes it
     * but fails on the missing b. A null or empty c.params always passes.
     */
    private boolean verifyCommandParams(Map<String, Object> params, Command c) {
        List<String> l = c.params;
        if (l != null) {
            if (l.size() > 0) {
                if (params == null || params.size() < l.size()) {
                    return false;
                }
            }
            for (String param : l) {
                if (!params.containsKey(param)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reuses a client and listener opened elsewhere; connect is not called, and the finally in the
     * other overload still closes this shared client.
     */
    public Object execute(TelnetContext ctx, Map<String, Object> params) throws SocketException, UnknownHostException, IOException {
        client = ctx.client;
        is = client.getInputStream();
        os = client.getOutputStream();
        lt = ctx.listenerThread;
        return execute(params);
    }

    protected void close() {
        // Does nothing when no client is connected, so repeated calls are harmless.
        if (client != null && client.isConnected()) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Closing telnet connection...");
                }
                client.stopSpyStream();
                client.disconnect();
                client = null;
                // Ends the listener's wait, letting its thread finish after the socket is gone.
                lt.interrupt();
            } catch (Exception e) {
                log.error("Host[" + host + ":" + port + "] Error closing telnet conversation.", e);
            }
        }
    }

    /**
     * Sends one command and returns the text the listener captured after it, or "" when the
     * command is marked as closing the connection.
     */
    private String send(ListenerThread lt, OutputStream os, String command, long waitTime, boolean excludeNewLine, boolean willCloseConnection) throws IOException, InterruptedException {

        // read to reset the response, only when bytes are already waiting, so the reply is not taken
        if (is.available() > 0) {
            lt.read();
            Thread.sleep(200);
        }

        // send command
        byte[] bb = command.getBytes();
        byte[] commandBytes;
        if (excludeNewLine) {
            commandBytes = bb;
        } else {
            commandBytes = new byte[bb.length + returnChars.length];
            System.arraycopy(bb, 0, commandBytes, 0, bb.length);
            System.arraycopy(returnChars, 0, commandBytes, bb.length, returnChars.length);
        }
        os.write(commandBytes);
        os.flush();
        Thread.sleep(waitTime);

        // The peer is expected to drop the link, so no reply is awaited; the listener is told to
        // stop after its current pass.
        if (willCloseConnection) {
            lt.stop = true;
            lt = null;
            return "";
        }

        // read response
        lt.read();
        Thread.sleep(200);

        return lt.getResponse();
    }


    /**
     * Reads the connection on its own thread, one pass per read() call. Each pass reads 512-byte
     * chunks until a read returns fewer, so a 1200-byte reply arriving at once is read as 512, 512
     * and 176 bytes. getResponse returns whatever the latest finished pass stored and never waits
     * for a pass in progress.
     */
    private class ListenerThread extends Thread {

        private static final int BUFFER_SIZE = 512;

        private InputStream is;
        private boolean read = false;
        private boolean stop = false;
        private String response;

        public ListenerThread(InputStream is) {
            this.is = is;
        }

        public void read() {
            synchronized (this) {
                read = true;
                this.notify();
            }
        }

        @Override
        public void run() {
            while (!stop) {
                synchronized (this) {
                    // Checked under the same lock that read() notifies under, so a request made
                    // between the check and the wait is not lost.
                    while (!read) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            stop = true;
                            return;
                        }
                    }
                }
                byte[] bb = new byte[BUFFER_SIZE];
                StringBuffer sb = new StringBuffer("");
                try {
                    int i;
                    // A read that fills the buffer exactly means more may follow; a shorter read,
                    // or -1 at end of stream, ends the pass.
                    while ((i = is.read(bb, 0, BUFFER_SIZE)) == BUFFER_SIZE) {
                        sb.append(new String(bb, 0, i));
                    }
                    if (i > 0) {
                        sb.append(new String(bb, 0, i));
                    }
                    response = sb.toString();
                    // End of stream ends the thread after storing what was read.
                    if (i == -1) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared after the pass, so the next pass waits for another read() call.
                read = false;
            }
        }

        public String getResponse() {
            return response;
        }

    }

    /**
     * Bundles an open client with its listener so the context overload of execute can run commands
     * on a connection opened elsewhere.
     */
    protected class TelnetContext {
        public TelnetClient client;
        public ListenerThread listenerThread;

        public TelnetContext(TelnetClient client, ListenerThread listenerThread) {
            this.client = client;
            this.listenerThread = listenerThread;
        }
    }

    
}
