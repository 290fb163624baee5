/*
 * Runs a NanoHTTPD test server that hands out one time-limited key and checks it on every other
 * request. A POST whose URI ends in "auth" copies any uploaded parts under the "destinamtio_path"
 * prefix, replaces the key with a new 32-hex-digit random string, stamps its creation time and
 * returns it as JSON. Any other request passes only when its authorization header equals the
 * current key and that key is at most expireTimeSecs old; it then gets "ALARM" or "NO ALARM",
 * otherwise 403. The key and its timestamp are shared by request threads and accessed under the
 * instance lock.
 */
package com.welmevio.util.net;

import com.welmevio.util.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

public class HTTPAuthServer extends NanoHTTPD {

	/**
	 * Set from the second command-line argument and only used to report whether debug is on.
	 */
	private static boolean echo = false;
	/**
	 * Key lifetime in seconds, compared against nanoTime differences.
	 */
	private static int expireTimeSecs = 60;
	/**
	 * Milliseconds every request sleeps before it is handled; 0 adds no wait.
	 */
	private static int fixedDelay = 0;
	
	private int port;
	private ServerSocket serverSock;
	private String key;
	private long keyGenerated;
	
	public HTTPAuthServer(int port) throws IOException {
		super(port);

		this.port = port;
	}

	@Override
	public Response serve(IHTTPSession session) {
		

		Map<String, String> headers = session.getHeaders();
		decodeParameters(session.getQueryParameterString());

		try {
			Thread.sleep(fixedDelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println();
		System.out.println("--------- REQUEST START -------------");
		System.out.println(session.getMethod() + " " + session.getUri());
		System.out.println("headers: " + headers);
		System.out.println("Params: " + session.getParms());
		
		// endsWith matches any path ending in "auth", such as "/auth" or "/api/auth".
		if (Method.POST == session.getMethod() && session.getUri().endsWith("auth") ) {
			//auth request
			System.out.println("*** AUTH REQUEST START ****************************");

			try {
				
		        Map<String, String> files = new HashMap<>();
	        	
		        // parseBody maps each uploaded part's name to the location of its temporary copy.
		        session.parseBody(files);
		        
		        Set<String> keys = files.keySet();
		        for(String key : keys) {
		        	String name = key;
		        	String location = files.get(key);
		        	
		        	// The part name is appended with no separator, so name "/a.txt" gives
		        	// "destinamtio_path/a.txt".
		        	File d=new File("destinamtio_path"+name);
		        	if (!isInsideBase(d)) {
		        		System.out.println("Rejected file name: "+name);
		        		continue;
		        	}
		        	System.out.println("Downloaded file: "+d);
		        	File tempfile=new File(location);
		        	Files.copy(tempfile.toPath(), d.toPath(),StandardCopyOption.REPLACE_EXISTING);
		        }
			}
			  catch (IOException | ResponseException e) {
				System.out.println("i am error file upload post ");
		        e.printStackTrace();
		    }
			
			StringBuilder sb = new StringBuilder();
			synchronized (this) {
			// Each auth call replaces the key, so a key handed out earlier stops matching at once.
			key = StringUtil.generateRandomString("0123456789abcdef", 32);
			// nanoTime is used because only differences matter and it does not follow wall-clock
			// changes.
			keyGenerated = System.nanoTime();
			System.out.println("Authorization key: " + key + " Duration: " + expireTimeSecs + " s");
			
			sb.append("{\"ApiKey\":\""+key+"\"}");
			}
			
			Response r = new Response(sb.toString());
			return r;
			
		}else {
			
			String requestKey = headers.get("authorization");
			long now = System.nanoTime();
			boolean valid;
			synchronized (this) {
				// Before any auth call the key is null and every request fails; with the 60 s
				// lifetime, a key sent 61 s after it was generated is rejected.
				valid = requestKey != null && requestKey.equals(key) && ( now - keyGenerated <= TimeUnit.SECONDS.toNanos(expireTimeSecs));
			}
			if (valid) {

				if (Method.POST == session.getMethod()) {

					HashMap<String, String> files = new HashMap<String, String>();

					try {
						session.parseBody(files);
						System.out.println("files: " + files);

						String queryParams = session.getQueryParameterString();
						System.out.println("POST Body: " + queryParams);
						System.out.println("Params: " + session.getParms());

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				System.out.println("Generating normal response");
				
				StringBuilder sb = new StringBuilder();
				// The parity of the nanosecond reading picks the body, so the answer varies from
				// request to request.
				if (now % 2 == 0) {
					sb.append("ALARM");
				}else { 
					sb.append("NO ALARM");
				}
				

				Response r = new Response(sb.toString());
				return r;
				
			}else {
				//NO VALID
				System.out.println("*** NOT AUTHORIZED REQUEST ****************************");

				HashMap<String, String> files = new HashMap<String, String>();

				try {
					// The body is parsed only so it can be logged before the 403 reply.
					session.parseBody(files);

					String queryParams = session.getQueryParameterString();
					System.out.println("POST Body: " + queryParams);
					System.out.println("Params: " + session.getParms());

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				Response r = new Response("Invalid token");
				r.setStatus(Response.Status.FORBIDDEN);
				return r;
				
			}
			
		}
		
	}

	/**
	 * Accepts only paths that resolve, after ".." and links, strictly inside the working
	 * directory and under the "destinamtio_path" prefix there. Example: name "/../../etc/x"
	 * resolves outside it and is rejected.
	 */
	private static boolean isInsideBase(File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so the prefix test works on the real
		// location.
		File base = new File("destinamtio_path").getAbsoluteFile().getParentFile().getCanonicalFile();
		File target = file.getCanonicalFile();
		return !target.equals(base) && target.getPath().startsWith(new File(base, "destinamtio_path").getPath());
	}

	/**
	 * Optional arguments are the port (default 8080) and a debug flag; a value that fails to parse
	 * is printed and its default kept.
	 */
	public static void main(String args[]) {
		try {
			int port = 8080;
			if (args.length > 0) {
				try {
					System.out.println("Parsing HTTP port " + args[0] + "...");
					port = Integer.parseInt(args[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (args.length > 1) {
					try {
						System.out.println("Parsing debug option " + args[1] + "...");
						echo = ObjectHelper.figureOutBoolean(args[1], true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (echo)
				System.out.println("Debug enabled.");
			else
				System.out.println("Debug disabled.");
			
			final HTTPAuthServer app = new HTTPAuthServer(port);
			// The shutdown hook stops the server when the JVM exits, for example on Ctrl-C.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				
				@Override
				public void run() {
					app.stop();
				}
			});
			app.start();

			int c;
			// Blocks until the character 'a' is read, skipping every other character.
			while ((c = System.in.read()) != 'a' && c != -1)
				;
			// Standard input at its end (started in the background): serve until the JVM is stopped.
			if (c == -1)
				Thread.sleep(Long.MAX_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
