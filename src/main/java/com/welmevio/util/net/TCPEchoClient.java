/*
 * Test client that connects to a TCP host, reads framed messages and logs each one with a running
 * throughput. start launches a TCPReader thread and then waits on the shared queue. The reader
 * parses each frame: a line starting with ADVANNET, an optional Content-Length line, two more
 * lines, then the body. It adds the body to the queue and notifies, and start drains the queue,
 * printing the length, the text when debug is set, and the decoded message type when parse-message
 * is set. After any read error the reader reconnects, waiting an interval from TimerUtil between
 * attempts, and both classes read the command-line options from static fields.
 */
package com.welmevio.util.net;

import com.welmevio.util.MathUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.TimerUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageFactory;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.MapUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StreamUtil;
import net.dramerio.util.StringUtil;
import net.dramerio.util.xmap.XMapManager;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class TCPEchoClient {
    private String address;
    private int port;
    private Socket socket;
    private TCPReader reader;
    /**
     * Hit by the reader once per completed message and read by start() to print the
     * messages-per-second figure.
     */
    private ThroughputX throughput = ThroughputX.getThroughput(30000);
    /**
     * Number of messages the reader has completed; volatile so start(), on another thread, prints
     * the latest value.
     */
    private volatile long totalReceived = 0;
    /**
     * Hand-off between the reader thread, which adds, and start(), which polls; the queue object
     * also serves as the monitor for wait and notify on both sides.
     */
    private Queue<String> queue =  new ConcurrentLinkedQueue<String>();
    private static boolean debug;
    private static int packetDelay;
    private static boolean noRead;
    /**
     * Boxed flag set from -m in main; it must hold a value before start() runs, because start()
     * unboxes it for every message.
     */
    private static Boolean parseMessage;
    private MessageFactory mf;
   
    public TCPEchoClient(String address, int port) {
        super();
        this.address = address;
        this.port = port;
        try {
            // The factory is looked up under the key MESSAGE_FACTORY; if that fails, the error is
            // printed and mf stays null, which matters only when messages are decoded.
            mf = (MessageFactory) ClassFactoryUtil.getObject("MESSAGE_FACTORY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void start() throws IOException {
        System.out.print("Connecting at port: " + port + "... ");
        // Only the host string is passed; the reader takes the port from the enclosing client's
        // port field.
        reader = new TCPReader(this.address ,queue);
        reader.start();
        while (true){
            try{
                // The emptiness check is repeated after every wakeup under the queue's lock, so a
                // spurious wakeup or the notify from shutdown() with nothing queued just waits again.
                synchronized (queue) {
                    while (queue.isEmpty ()) {
                        queue.wait ();
                    }
                }
                String msg = null;
                // Drains everything queued since the wakeup, so several messages added between two
                // notifies are all printed in one pass.
                while((msg = queue.poll())!= null){
                    System.out.println(System.currentTimeMillis()+" received message[" + totalReceived + "]: " + msg.length() + " bytes length. Throughput: "+MathUtil.roundTwoDecimals(throughput.getThroughput())+" msg/s");
                    if(debug){
                        System.out.println(msg);
                    }
                    if(parseMessage){
                        Message m = decodeMessage (msg);
                        if(m != null){
                            System.out.println("Received message type: "+m.getType());
                        }
                    }
                    
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            finally{
                if (socket!= null){
                    socket.close();
                }
            }
        }       
    }
    /**
     * Encodes the text as UTF-8 and loads it with the default XMapManager parser. A map with
     * exactly one entry is unwrapped to that entry's value before the factory builds the Message.
     * Any parse or build error is printed with the raw text and null is returned, so start()
     * simply skips the type line.
     */
    private Message decodeMessage (String msg) throws UnsupportedEncodingException {
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(msg.getBytes("UTF-8")));
        try {
            Map map = XMapManager.getDefaultParser ().loadFromInputStream(in, true);
            if (map != null && map.size() == 1) {
                map = (Map) MapUtil.getTheOnlyOne(map);
            }
            return (Message) mf.fromXMap (map);
        }
        catch (Exception e) {
            e.printStackTrace ();
            System.out.println("Message: "+msg);
        }
        return null;
    }
    public static void main(String[] args) throws IOException {
        CLAParser parser = new CLAParser();
        parser.addStringOption("h", "host", "Host address", true, false);
        parser.addIntegerOption("p", "port", "Host port", false, false);
        parser.addIntegerOption("l", "delay", "Delay in ms on each packet received",false, false);
        parser.addBooleanOption("d", "debug", "Debug", false);
        parser.addBooleanOption("n", "no-read", "Connect but do not read", false);
        parser.addBooleanOption("m", "parse-message", "Parse message", false);

        int port;
        String host;
        try{
            parser.parse(args);
            host = parser.getStringOptionValue("h",null);
            // Without -p the client connects to port 3177; without -l no delay is added per
            // message.
            port = parser.getIntegerOptionValue("p", 3177);
            packetDelay = parser.getIntegerOptionValue("l", 0);
            debug = parser.getBooleanOptionValue("d", false);
            noRead = parser.getBooleanOptionValue("n", false);
            parseMessage = parser.getBooleanOptionValue("m", false);
        }catch(OptionException e){
            parser.printUsage(System.out, true);
            return;
        }
        try{
            if(debug){
                System.out.println("Debug enabled.");
            }else{
                System.out.println("Debug disabled.");
            }
            TCPEchoClient client = new TCPEchoClient(host, port);
            client.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reader thread that owns its own socket and input stream and loops until shutdown is set,
     * opening the connection on the first pass and again after any error.
     */
    private class TCPReader extends Thread{
        /**
         * Set by shutdown() from another thread and tested at the top of each pass of the read
         * loop.
         */
        private boolean shutdown=false;
        private boolean isInError;
        private boolean firstRun=true;
        /**
         * Separate from the outer client's socket field; this one is opened and closed only by
         * this thread.
         */
        private Socket socket;
        private BufferedInputStream in;
        String IPAddress;
        Queue<String> queue;

        public static final char CHAR_TAB = '\t';
        public static final char CHAR_NEW_LINE = '\n';
        public static final char CHAR_CR = '\r';
        /**
         * Cap on a single read: bodies are read in chunks of at most 2048 bytes.
         */
        public static final int BUFFER_LENGTH = 2048;
        public TCPReader(String IPAddress, Queue<String> queue) {
            super();
            this.IPAddress = IPAddress;
            this.queue = queue;
        }
        /**
         * Sets the flag and wakes a consumer waiting on the queue; the reader sees the flag only
         * after its current read returns or times out.
         */
        public void shutdown(){
            shutdown = true;
            synchronized(queue){
                queue.notify();
            }
        }
        /**
         * Closes any previous socket before opening a new one, so a reconnect does not leave the
         * old connection open.
         */
        public void openSocket () throws IOException{
            if(socket != null){
                socket.close();
            }
            socket = new Socket();
            // A read that blocks for 7 s throws SocketTimeoutException, an IOException, which
            // takes the reconnect path below.
            socket.setSoTimeout(7000);//read timeout 

            // Waits at most 2 s for the connection to be made.
            socket.connect(new InetSocketAddress(IPAddress,port),2000);//connection timeout 
            System.out.println("["+IPAddress+"] connection established.");

            in = new BufferedInputStream(socket.getInputStream());

        }
        @Override
        public void run() {	
            try{
                readLoop:
                while(!shutdown){
                    try{
                        // Connects on the first pass or after a failure, and clears the TimerUtil
                        // state kept under this class's name, the same key the reconnect waits
                        // use.
                        if(isInError || firstRun){
                            openSocket();
                            TimerUtil.reset(getClass().getName());
                            isInError = false;
                            firstRun = false;
                        }
                        // With -n the connection is held open but nothing is read; the thread
                        // checks again every 100 ms.
                        if(noRead){
                            Thread.sleep(100);
                            continue;
                        }
                        // Lines are read as UTF-8; null means the stream ended, which sets the
                        // error flag so the next pass reconnects.
                        String line = StreamUtil.readLine(in, "UTF-8", true, true);

                        if(line == null){
                            isInError = true;
                            continue;
                        }
                        int errorCounter = 0;
                        boolean serveRequest = false;
                        // skip lines until the message header start is found
                        while(true){
                            if(line == null){
                                isInError = true;
                                break;
                            }
                            // The header is the first line starting with ADVANNET; serveRequest
                            // records that one was found.
                            if(line.startsWith("ADVANNET")){
                                StringUtil.getLastPart(line, "/");
                                serveRequest = true;
                                break;
                            }
                            // The counter is compared before it is incremented, so 10001
                            // non-header lines are skipped and the 10002nd forces a reconnect.
                            if(errorCounter ++ > 10000){
                                System.out.println("["+IPAddress+"] Receiving garbage data["+line+"]. Resetting connection");
                                isInError = true;
                                break;
                            }
                            line = StreamUtil.readLine(in, "UTF-8", true, true);
                            
                            if(line == null){
                                isInError = true;
                                break;
                            }
                        }
                        if(!isInError && serveRequest){
                                // The line right after the header; if it starts with
                                // Content-Length its value becomes the body length, and otherwise
                                // length stays 0 and the line is dropped. For example,
                                // "Content-Length: 185" gives the text after ":" trimmed to "185",
                                // so length becomes 185.
                                line = StreamUtil.readLine(in, "UTF-8", true, true);
                                if(line == null){
                                    isInError = true;
                                    continue;
                                }	
                                int length = 0;
                              //Content-Length: 185
                              if(line.startsWith("Content-Length")){
                                  try{
                                      String ss = StringUtil.getLastPart(line,":").trim();
                                      // An empty value counts as 0, which selects the unframed
                                      // read further down.
                                      length = ObjectHelper.isVoid(ss)?0:Integer.parseInt(ss);
                                  }catch (NumberFormatException e){
                                      System.out.println("Invalid header length: "+line);
                                      // The error flag makes the next pass reconnect.
                                      isInError = true;
                                      continue;
                                  }
                              }
                              // Two more lines are read and discarded before the body starts.
                              line = StreamUtil.readLine(in, "UTF-8", true, true);
                              if(line == null){
                                  isInError = true;
                                  continue;
                              }
                              line = StreamUtil.readLine(in, "UTF-8", true, true);
                              if(line == null){
                                  continue;
                              }
                              // With a known length the body is read exactly: each read asks for
                              // at most the bytes still missing, so nothing past this message is
                              // taken from the stream.
                              if(length > 0){
                                  ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, BUFFER_LENGTH));
                                  byte chunk[] = new byte[BUFFER_LENGTH];
                                  // For example, a length of 5000 is read in requests of 2048,
                                  // 2048 and then 904 bytes, fewer if a read returns short.
                                  int bufferLength = length > BUFFER_LENGTH ? BUFFER_LENGTH : length;
                                  int l = -1;
                                  int offset = 0;
                                  int total=0;
                                  while(true){
                                      l = in.read(chunk, 0, bufferLength);
                                      // End of stream in the middle of a body is turned into an
                                      // IOException, so the handler below waits and reconnects.
                                      if(l < 0){
                                          throw new IOException("Connection closed while reading message body");
                                      }
                                      buf.write(chunk, 0, l);
                                      offset += l;
                                      total += l;
                                      if(offset == length){
                                          // The bytes are gathered first and decoded only once the
                                          // body is complete, so a multi-byte UTF-8 character
                                          // split across two reads still decodes correctly.
                                          String rspns = new String(buf.toByteArray(), "UTF-8");
                                          if(packetDelay > 0){
                                              Thread.sleep(packetDelay);
                                          }
                                          // Handed to start(), which prints it and decodes it
                                          // when -m is given.
                                          queue.add(rspns);
                                          // notify must be called while holding the queue's
                                          // monitor, the same one start() waits on.
                                          synchronized (queue) {
                                              queue.notify();
                                          }
                                          if(!serveRequest){
                                              continue readLoop;
                                          }
                                          break;
                                      }
                                      if(length - offset > BUFFER_LENGTH){
                                          bufferLength = BUFFER_LENGTH;
                                      }else{
                                          bufferLength = length - offset;
                                      }
                                  }
                              }else{


                                  // With no length, reads go on while each read fills the whole
                                  // 2048-byte buffer, and the first shorter read ends the body.
                                  // Each chunk is decoded separately with the platform default
                                  // charset.
                                  StringBuilder sb = new StringBuilder();
                                  byte readLine[] = new byte[BUFFER_LENGTH];
                                  int l = -1;
                                  int total = 0;

                                  do{
                                      l = in.read(readLine, 0, BUFFER_LENGTH);

                                      total += l;
                                      sb.append(new String(readLine,0,l));
                                  } while ( l >= BUFFER_LENGTH );
                                  System.out.println("Read: "+total+" bytes (l="+length+")");
                                  queue.add(sb.toString());
                                  synchronized (queue) {
                                      queue.notify();
                                  }
                                  if(!serveRequest){
                                      continue;
                                  }
                              }
                              // Counted only after a body has been queued.
                              throughput.hit();
                              totalReceived++;

                        }
                    }catch (IOException e){
                        // An IOException reading "Socket closed" while shutdown is set is the
                        // normal stop; the loop condition then ends the thread.
                        if("Socket closed".equals(e.getMessage()) && shutdown){
                            System.out.println("["+IPAddress+"] connection closed");
                            continue;
                        }

                        System.err.println("["+IPAddress+"] IOException receiving message: "+e.getMessage());
                        isInError = true;
                        try {
                            // The wait comes from TimerUtil with bounds of 2000 and 65000 ms and
                            // the DOUBLE_TIL_MAX type, keyed by this class's name; an interrupt
                            // during the sleep ends the thread.
                            long l = TimerUtil.getTime(getClass().getName(), 2000, 65000, TimerUtil.Type.DOUBLE_TIL_MAX);
                            System.out.println("["+IPAddress+"] Waiting "+l+" ms. to reconnect.");
                            Thread.sleep(l);
                        } catch (InterruptedException e1) {
                            System.err.println("["+IPAddress+"] InterruptedException caught. Terminating thread.");
                            break;
                        }
                    }catch(Exception e){
                        // Any other exception gets the same handling as an IOException: set the
                        // error flag, then wait before reconnecting.
                        System.err.println("["+IPAddress+"] Exception receiving message: "+e.getMessage());
                        isInError = true;
                        try {
                            long l = TimerUtil.getTime(getClass().getName(), 2000, 65000, TimerUtil.Type.DOUBLE_TIL_MAX);
                            System.out.println("["+IPAddress+"] Waiting "+l+" ms. to reconnect.");
                            Thread.sleep(l);
                        } catch (InterruptedException e1) {
                            System.err.println("["+IPAddress+"] InterruptedException caught. Terminating thread.");
                            break;
                        }
                    }
                }

            }finally{
                System.out.println("End of TCPReader.");
                // Runs on every exit path.
                if(socket != null){
                    // A failure to close is printed and otherwise ignored.
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
