/*
 * TCP server that accepts one connection at a time and reads it until the client closes, printing
 * the received bytes when echo is set. Each accepted socket is opened in try-with-resources, so it
 * is closed whether reading ends normally or by an exception, and the server then accepts again.
 * readHeaders and readContent parse a framed message from a BufferedReader: a header line starting
 * with AdvanNet, then Content-Type and Content-Length lines, then a body of that many characters.
 */
package com.welmevio.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import net.dramerio.util.StringUtil;

public class TCPKeepAliveEchoServer {
   
       
    private static boolean echo = false;
               
    private int port;
    private ServerSocket servSock;
   
    public TCPKeepAliveEchoServer(int port) {
        super();
        this.port = port;
    }
    public void start() throws IOException {
        // Listens with a backlog of 50 on the address NetworkUtil supplies.
        servSock = new ServerSocket(port, 50, NetworkUtil.getBindAddress());
        System.out.println("Listening on port: "+port);
        byte[] byteBuffer = new byte[512];
        while(true){
            // try-with-resources closes the accepted socket on every path; an exception is printed
            // and the loop goes back to accept.
            try(Socket socket = servSock.accept()){

                System.out.println("Connection accepted from address: "+socket.getRemoteSocketAddress());
                InputStream in = socket.getInputStream();

                while(socket!=null && !socket.isClosed ()){
                    int recvMsgSize;
        
                    // Blocks until data arrives or the client closes, which read signals with -1.
                    while ((recvMsgSize = in.read(byteBuffer)) != -1) {
                        if(echo){
                            System.out.print(new String(byteBuffer, 0, recvMsgSize));
                        }
                    }
                    // The client closed its side: close ours and go back to accept.
                    socket.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                System.out.println("Restaring connection...");
            }
            
        }
	          
   }

   /**
    * Skips any leading CR and LF characters, then reads exactly length chars in blocks of at most
    * 512, each block capped to what remains. For example, a length of 700 asks for 512 and then
    * 188, and shorter reads simply loop. Throws if the stream ends first, and a length of 0 does
    * one zero-length read and returns an empty string.
    */
   private String readContent (BufferedReader in, int length) throws IOException {
        int size = 512;
        StringBuilder sb = new StringBuilder(Math.min(length, size));
        char[] cc = new char[size];
       
        int total = 0;
        int offset = 0;
        String line = "";
        int c;
        do{
            // mark(1) lets reset() step back over exactly the one char just read.
            in.mark(1);
            c = in.read();
        } while (c == '\r' || c == '\n');
        // Steps back before the first char that is not CR or LF, so that char becomes the start of
        // the content.
        in.reset();
        do{
            size = length - total < size ? length - total : size;
            int read = in.read(cc, 0, size);
            if (read < 0){
                throw new IOException("Connection closed while reading content");
            }
            sb.append(cc, 0, read);
            offset += read;
            total += read;
       
        } while (total!=length);
       
        return sb.toString();
    }
   
   /**
    * Skips empty lines, then checks the first non-empty one: if it starts with AdvanNet, the next
    * two lines must start with Content-Type and Content-Length, and the value after ':' trimmed by
    * btrim is returned, so "Content-Length:  42 " gives 42. Any other first line returns 0. A
    * missing Content-Type or Content-Length line throws IOException, as does end of stream before
    * a non-empty line.
    */
   private int readHeaders (BufferedReader in) throws IOException{
        String line = "";
        while ("".equals(line=in.readLine())){
        }
        if (line == null){
            throw new IOException("Connection closed while reading headers");
        }
        if (line.startsWith("AdvanNet")){
            line = in.readLine();
            if(line.startsWith("Content-Type")){
                line = in.readLine();
                if(line.startsWith("Content-Length")){
                    line = line.substring(line.indexOf(':')+1);
                    line = StringUtil.btrim(line);
                    return Integer.parseInt(line);
                }
                else
                    throw new IOException("Expecting Content-Length");
                
            }
            else
                throw new IOException("Expecting Content-Type");      
        }
        else
            return 0;

    }
   
    public static void main(String[] args) throws IOException {
        try{
            int port = 3000;
            if(args.length > 0){
                try{
                    port = Integer.parseInt(args[0]);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(args.length > 1){
                    try{
                        // parseBoolean gives true only for "true", ignoring case; any other value
                        // leaves echo false.
                        echo = Boolean.parseBoolean(args[1]);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            TCPKeepAliveEchoServer server = new TCPKeepAliveEchoServer(port);
            server.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
