package com.welmevio.lantronix;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;

import net.dramerio.util.log.ClassLog;

/**
 * Lantronix UDP discoverer.
 * Sends discovery packets of type 0 and then of type 1 (each optional) from a
 * local address to a remote (possibly broadcast) address on the given port,
 * then runs {@link #run()} inside a Lantronix context holding the local address.
 */
public abstract class LantronixDiscovererExecutor {
  private static final ClassLog log
  									= ClassLog.getClassLog("LantronixDiscovererExecutor");
  /**
   * With a single permit, concurrent start() calls on one instance run one after another, since
   * each binds the same local port.
   */
  private Semaphore sem=new Semaphore(1);
  private InetAddress local, remote;
  private int port;
  private boolean type0, type1;
  private DatagramSocket socket=null;
  
  public LantronixDiscovererExecutor(InetAddress local, InetAddress remote,
                              int port,boolean type0, boolean type1) {
    this.local=local;
    this.remote=remote;
    this.port=port;
    this.type0=type0;
    this.type1=type1;
  }
  
  public abstract Object run() throws Exception;
  
  public DatagramSocket getSocket() {
    return socket;
  }
  
  public Object start() throws Exception {
    // This is set only once the permit is held, so an interrupted acquire neither releases a
    // permit nor pops a context it never got.
    boolean taken=false;
    try {
      if (!sem.tryAcquire()) {
        log.info("Socket busy. Waiting for permit...");
        sem.acquire();
      }
      taken=true;
      // Let's add a Lantronix Context to the protocol handling
      LantronixContext.pushContextItem(new LantronixContextItem());
      LantronixContextUtil.setAttribute("LOCAL_ADDRESS",local);
      socket=sendUDPRequests();
      return run();
    } catch (Exception e) {
      throw e;
    } finally {
      // The socket stays in the field after closing, so getSocket() is only usable while run() is
      // executing.
      if (taken) LantronixContext.popContextItem();
      if (socket!=null)
        try {
          socket.disconnect();
          socket.close();
        } catch (Exception e) {
          log.error("",e);
        }
      if (taken) sem.release();
    }
    
  }

  private DatagramSocket sendUDPRequests() throws IOException {
    
    
    byte[] type0Bytes={0x00,0x00,0x00,(byte)0xf6};
    byte[] type1Bytes={0x00,0x01,0x00,(byte)0xf6};
    
    DatagramPacket type0Packet=new DatagramPacket(type0Bytes,type0Bytes.length,remote,port);
    DatagramPacket type1Packet=new DatagramPacket(type1Bytes,type1Bytes.length,remote,port);
    
    // The socket is created unbound so address reuse can be set before bind, which is the only
    // point at which it takes effect.
    DatagramSocket socket=new DatagramSocket(null);
    try {
    socket.setReuseAddress(true);
    socket.setBroadcast(true);
    // Bound to the same port the requests go to, so replies sent to that port arrive here.
    socket.bind(new InetSocketAddress(local,port));
      // Each request is sent twice, 50 ms apart. The 200 ms pause is taken even when type 0 is
      // off.
      if (type0) {
        socket.send(type0Packet);
        Thread.sleep(50);
        socket.send(type0Packet);
        Thread.sleep(50);
      }
      Thread.sleep(200);
      if (type1) {
        socket.send(type1Packet);
        Thread.sleep(50);
        socket.send(type1Packet);
        Thread.sleep(50);
      }
    } catch (InterruptedException e) {
      // An interrupt skips the remaining sends; the socket is still returned and run() still
      // executes.
      log.info("Interruption captured. Discovery packets stopped.");
    } catch (IOException e) {
      socket.close();
      throw e;
    }
    return socket;
  }

}
