/*
 * Runs a NanoHTTPD test server that logs each request and answers with fixed or generated bodies.
 * A request to "/authentication.api/auth/startSession" gets a fresh 24-hex-digit token that later
 * requests are not checked against. Other requests can be refused with 401 at random when
 * emulateAuthorizationFail is set. Otherwise GET "/form" serves an upload form, GET
 * "/api/check_url" returns fixed JSON, POST "/formAction" copies uploaded parts under the
 * "destinamtio_path" prefix and redirects back to the form, and anything else gets a plain HTML
 * greeting after any POST body is logged.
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

import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

public class HTTPEchoServer extends NanoHTTPD {

	/**
	 * Set from the second command-line argument and only reported at startup.
	 */
	private static boolean echo = false;
	/**
	 * When true, a request arriving on an even millisecond gets 401, about half of them.
	 */
	private static boolean emulateAuthorizationFail = false;
	
	private int port;
	private ServerSocket serverSock;
	public HTTPEchoServer(int port) throws IOException {
		super(port);

		this.port = port;
	}

	@Override
	public Response serve(IHTTPSession session) {

		Map<String, String> headers = session.getHeaders();
		decodeParameters(session.getQueryParameterString());

		// Exact, case-sensitive match on the URI; any HTTP method is accepted.
		if (session.getUri().equals("/authentication.api/auth/startSession")) {
			//auth request
			System.out.println("*** AUTH REQUEST START ****************************");
			System.out.println( session.getMethod() + " " + session.getUri()); 
			System.out.println("headers: " + headers);
			
			HashMap<String, String> files = new HashMap<String, String>();

			try {
				session.parseBody(files);

				String queryParams = session.getQueryParameterString();
				System.out.println("POST Body: " + queryParams);
				System.out.println("Params: " + session.getParms());

			} catch (Exception e) {
				e.printStackTrace();
			}

			
			// The token is only printed and returned; no later request is compared with it.
			String token = StringUtil.generateRandomString("0123456789ABCDEF", 24);
			System.out.println("TMR token: " + token );
			Response r = new Response(token);
			return r;
			
			
		} else {
			System.out.println();
			System.out.println("*** REQUEST START ****************************");
			System.out.println(session.getMethod() + " " + session.getUri());
			System.out.println("headers: " + headers);
			System.out.println("Params: " + session.getParms());

			if (emulateAuthorizationFail && System.currentTimeMillis() % 2 == 0) {
				//NO VALID
				System.out.println("Emulating TMR unauthorized access.");

				HashMap<String, String> files = new HashMap<String, String>();

				try {
					session.parseBody(files);

					String queryParams = session.getQueryParameterString();
					System.out.println("POST Body: " + queryParams);
					System.out.println("Params: " + session.getParms());

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				Response r = new Response("Invalid token");
				r.setStatus(Response.Status.UNAUTHORIZED);
				return r;
				
			}else {
			
				// The URI checks from here ignore case, unlike the startSession check above.
				if (Method.GET == session.getMethod() && "/form".equalsIgnoreCase(session.getUri())) {
					StringBuilder sb = new StringBuilder();
					sb.append("<html><body><h1>Hello, this is the form</h1>");
					
					// The form posts multipart data to /formAction, which the POST branch below
					// stores.
					sb.append("<form method='post' enctype='multipart/form-data' action='/formAction'>");
					sb.append("<input type='file' name='file'  accept='.pdf'/>");
					sb.append("<input type='hidden' name='extra_data' value='blah blah blah'/>");
					sb.append("<input type='submit' name='Send'/>");
					sb.append("</form>");
					sb.append("</body></html>");
					Response r = new Response(sb.toString());
					return r;
				}else if (Method.GET == session.getMethod() && "/api/check_url".equalsIgnoreCase(session.getUri())) {
					StringBuilder sb = new StringBuilder();
					// Fixed body, returned unchanged on every call.
					sb.append("{\"$id\": \"1\",\"currentaccesspwd\": \"61626364\",\"oldaccesspwds\": [{\"$id\": \"2\",\"srno\": 2,\"accesspwd\": \"36373839\"}]}");
					
					Response r = new Response(sb.toString());
					
					return r;
				}
				
				if (Method.POST == session.getMethod() && "/formAction".equalsIgnoreCase(session.getUri())) {
					
					try {
						Map<String, String> files = new HashMap<>();
			        	
				        // The body must be parsed before files is read; the map then holds each
				        // part name and the location of its temporary copy.
				        session.parseBody(files);
				        
				        Set<String> keys = files.keySet();
				        for(String key : keys) {
				        	String name = key;
				        	String location = files.get(key);
				        	
				        	// Part name is appended to "destinamtio_path" without a separator;
				        	// isInsideBase rejects names that resolve outside the "destinamtio_path"
				        	// prefix in the working directory.
				        	File d=new File("destinamtio_path"+name);
				        	if (!isInsideBase(d)) {
				        		System.out.println("Rejected file name: "+name);
				        		continue;
				        	}
				        	System.out.println("Downloaded file: "+d);
				        	File tempfile=new File(location);
				        	// REPLACE_EXISTING lets a second upload under the same name overwrite
				        	// the earlier copy.
				        	Files.copy(tempfile.toPath(), d.toPath(),StandardCopyOption.REPLACE_EXISTING);
				        }
					}
					  catch (IOException | ResponseException e) {
						System.out.println("i am error file upload post ");
				        e.printStackTrace();
				    }
					
					
					
					
					
					StringBuilder sb = new StringBuilder();
					sb.append("<html><body><h1>Hello, post response</h1></body></html>");
					// The redirect with Location "/form" sends the browser back to the form after
					// an upload.
					Response r = new Response(Response.Status.REDIRECT, "text/html",	"");
					r.addHeader("Location", "/form");
					return r;
				}

				// Any other POST has its body parsed only so it can be logged.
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

				System.out.println("*** REQUEST END ****************************");
				StringBuilder sb = new StringBuilder();
				sb.append("<html><body><h1>Hello, this is the server</h1></body></html>");

				Response r = new Response(sb.toString());

				// Delays 1.5 s only when the millisecond clock is a multiple of 99999, so the wait
				// is rare.
				if (System.currentTimeMillis() % 99999 == 0) // to emulate delay
				{
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return r;
			}
		}
	}

	/**
	 * Base is the canonical working directory, the parent of the absolute "destinamtio_path"; a
	 * target equal to base is rejected too, and so is one not under the "destinamtio_path" prefix
	 * there. Example: "destinamtio_path/../../x" resolves above it and fails.
	 */
	private static boolean isInsideBase(File file) throws IOException {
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
			
			final HTTPEchoServer app = new HTTPEchoServer(port);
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
