/*
 * Console TCP server that accepts one client at a time, reads and discards what the client sends
 * (printing it when echo is on), and writes lines typed on stdin to the current client. A single
 * ServerSend thread reads stdin for the whole run, and start() points its out field at each newly
 * accepted client's stream. When a client closes, the server closes that socket and accepts the
 * next one.
 */
package com.welmevio.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Scanner;

import net.dramerio.util.DateUtil;
import net.dramerio.util.ObjectHelper;

public class TCPEchoServer {
	private static class ServerSend extends Thread{
		// Switched to each new client: one thread serves them all, since its read of System.in
		// cannot be interrupted.
		private volatile OutputStream out;
		public ServerSend(OutputStream out){
			this.out = out;
		}
		@Override
		public void run(){
			Scanner s = new Scanner(System.in);
	    	while(true){
	    		// Blocks for console input; nextLine throws once stdin ends, which ends this
	    		// thread.
	    		String line = s.nextLine();
	    		System.out.println("Writing: "+line);
	    		try {
					// Each line is written without a newline, in the platform default charset; a
					// failed write, such as after the client has gone, is printed and the loop
					// waits for the next line.
					out.write((line).getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
	}
    private static boolean echo = false;
	   
	private int port;
    private ServerSocket servSock;
    
    public TCPEchoServer(int port) {
		super();
		this.port = port;
	}
	public void start() throws IOException {
    	// Listens with a backlog of 50 pending connections on the address NetworkUtil supplies.
    	servSock = new ServerSocket(port, 50, NetworkUtil.getBindAddress());
    	System.out.println("Listening on port: "+port);
        byte[] byteBuffer = new byte[512];
        ServerSend ss = null;
    	while(true){

    		Socket clntSock = servSock.accept();
    		// A timeout of 0 makes reads block without limit, so a silent client holds the server
    		// until it disconnects.
    		clntSock.setSoTimeout(0);
    		System.out.println("timestamp: "+DateUtil.toNiceDateString(new Date(), "yyyyMMdd.HHmmss.sss"));
	    	InputStream in = clntSock.getInputStream();
	    	OutputStream out = clntSock.getOutputStream();
	    	// The sender thread is created for the first client only; later clients reuse it by
	    	// swapping in their stream.
	    	if(ss == null){
	    		ss = new ServerSend(out);
	    		ss.start();
	    	}else{
	    		ss.out = out;
	    	}
	    	int recvMsgSize;
	
	        try {
	        	// Reads up to 512 bytes at a time until the client closes (-1); the data is
	        	// printed only when echo is on and is otherwise discarded.
	        	while ((recvMsgSize = in.read(byteBuffer)) != -1) {
	        		if(echo){
	        			System.out.print(new String(byteBuffer, 0, recvMsgSize));
	        		}
	        	}
	        } catch (IOException e) {
	        	// a reset connection ends this client only; the socket is closed and accept goes on
	        	e.printStackTrace();
	        }
	        clntSock.close();
	        System.out.println("Socket closed from client");

    	}
    	
   }
    public static void main(String[] args) throws IOException {
    	try{
    		int port = 3000;
        	if(args.length > 0){
        		try{
        			System.out.println("Parsing TCP port "+args[0]+"...");
        			// A non-numeric first argument is printed and the port stays 3000.
        			port = Integer.parseInt(args[0]);
        		}catch (Exception e){
        			e.printStackTrace();
        		}
        		if(args.length > 1){
            		try{
            			System.out.println("Parsing debug option "+args[1]+"...");
            			// The second argument sets echo; if parsing throws, the error is printed
            			// and echo stays off.
            			echo = ObjectHelper.figureOutBoolean(args[1],true);
            		}catch (Exception e){
            			e.printStackTrace();
            		}
        		}
        	}
        	if(echo){
        		System.out.println("Debug enabled.");
        	}else{
        		System.out.println("Debug disabled.");
        	}
        	TCPEchoServer server = new TCPEchoServer(port);
	        server.start();
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
}
