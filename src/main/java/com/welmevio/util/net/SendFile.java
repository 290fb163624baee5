/*
 * Command-line tool that reads a text file, from disk or else from the classpath, and writes its
 * whole content once to a TCP peer. main parses the file, host and port options and calls execute,
 * which runs loadMessage and then sendMessage. sendMessage opens the socket lazily through
 * getOutputStream and initSocket, then writes, flushes and closes, printing the elapsed
 * milliseconds after each step. Any failure inside execute is printed rather than thrown.
 */
package com.welmevio.util.net;

import com.welmevio.util.MathUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import net.dramerio.util.FileUtil;
import net.dramerio.util.xmap.XMapParseException;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class SendFile {
	protected InputStream is;
	protected  Socket socket;
	/**
	 * Created by initSocket together with socket and wraps that socket's output stream;
	 * getOutputStream hands it out.
	 */
	protected BufferedOutputStream bos = null;
	protected InetSocketAddress address;
	protected String fileName;
	
	public SendFile(String fileName, InetSocketAddress address){
		this.address = address;
		this.fileName = fileName;
	}

	public void execute(){
		try{
			String s = loadMessage(fileName);
			System.out.println("Message. "+s);
			sendMessage(s);		
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void main(java.lang.String[] args) throws Exception {
		CLAParser parser = new CLAParser();
		parser.addStringOption("f","file", "Relative path of file to send", true, false);
		parser.addStringOption("a","address", "Address of remote host", true, false);
		parser.addIntegerOption("p","port", "Port of remote host", true, false);


		int port;
		String address;
		String fileName;
		try{
			parser.parse(args);
			fileName = parser.getStringOptionValue("f", null);
			address = parser.getStringOptionValue("a", null);
			// When -p is not given, the port falls back to 3000.
			port = parser.getIntegerOptionValue("p", 3000);
		}catch(OptionException e){
			e.printStackTrace();
			return;
		}
		SendFile app = new SendFile(fileName, new InetSocketAddress(address, port));
		app.execute();
		
	}	
	protected void sendMessage(String s) throws UnknownHostException, IOException{
		// Start point for the cumulative timings below: each printed figure is the nanoseconds
		// since here divided by 1e6, so 2,500,000 ns prints as 2.5 ms.
		long l = System.nanoTime();

		OutputStream os = getOutputStream();
		System.out.println("getOutputStream: "+MathUtil.roundTwoDecimals((System.nanoTime()-l)/1e6)+" ms.");
		byte bb[] = s.getBytes();
		System.out.println("getBytes: "+MathUtil.roundTwoDecimals((System.nanoTime()-l)/1e6)+" ms.");

		try{
			os.write(s.getBytes(), 0, bb.length);
			os.flush();
			System.out.println("flush: "+MathUtil.roundTwoDecimals((System.nanoTime()-l)/1e6)+" ms.");
		}finally{
			// Clearing socket makes the next getOutputStream call open a new connection; closing
			// the buffered stream also closes the socket stream beneath it.
			socket = null;
			os.close();
		}
		System.out.println("close: "+MathUtil.roundTwoDecimals((System.nanoTime()-l)/1e6)+" ms.");
	}
	/**
	 * First tries name as a path on disk; if opening it throws, is stays null and the same name is
	 * looked up as a classpath resource instead.
	 */
	protected String loadMessage(String name) throws XMapParseException, IOException{

		try{
			is = new BufferedInputStream(new FileInputStream(name));
		}catch(Exception e){
			// not a file on disk: fall back to a classpath resource below
		}
		if(is == null){
			is = getClass().getClassLoader().getResourceAsStream(name);
		}
		return FileUtil.inputStreamToString(is);
	}
	/**
	 * Synchronized so two concurrent callers cannot both see a null socket and open two
	 * connections.
	 */
	protected synchronized OutputStream getOutputStream() throws UnknownHostException, IOException{
		if(socket == null){
			initSocket();
		}
		return bos;
	}
	protected void initSocket() throws UnknownHostException, IOException{
		// Connects to the address already resolved inside the InetSocketAddress, and turns
		// keep-alive on before the output stream is wrapped.
		socket = new Socket(address.getAddress(), address.getPort());
		socket.setKeepAlive(true);
		bos = new BufferedOutputStream(socket.getOutputStream());		
	}

}
