/*
 * Sends fixed byte commands to a networked device over TCP and prints each request and reply in
 * hex. Each instance test method opens a fresh Socket to the ip and port fields and writes one
 * array. It usually sleeps, makes a single read into a 256-byte buffer, prints both sides and
 * closes the socket in a finally block. Only the test(byte[]...) overloads run crc, which
 * overwrites the last two bytes of the given array in place, so the shared static arrays keep that
 * checksum for every later sender. main stands apart: it takes its target from the command line,
 * sends VERSION once as stored and prints the answer.
 */
package com.welmevio.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestADRDCommands 
{
		/**
		 * Each array is a complete request, written to the socket as it stands. Arrays passed
		 * through test(command) with calcCRC true have their last two bytes replaced by crc before
		 * sending.
		 */
		public static final byte[] STATUS =  new byte[] {0x10, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		public static final byte[] RESET_M6E =  new byte[] {(byte) 0xff, 0x00, (byte) 0xe3,0x1d,(byte) 0xec};
		public static final byte[] RESET_MSP =  new byte[] {(byte) 0xff, 0x00, (byte) 0xec,0x00,0x00};
		public static final byte[] VERSION =  new byte[] {(byte) 0xff, 0x00, 0x03,0x1d,0x0c};
		public static final byte[] PROGRAM =  new byte[] {(byte) 0xff, 0x00, 0x0c, 0x00, 0x00};
		public static final byte[] GPO =  new byte[] {(byte)0xff, 0x01, (byte)0x96,0x09,0x4a, (byte)0xb4};
		public static final byte[] GPO2 =  new byte[] {(byte)0xff, 0x02, (byte)0x96,0x04,0x00, 0x00, 0x00};		
		public static final byte[] GPO_ASYNCH =  new byte[] {(byte)0xff, 0x02, (byte)0xe5,0x02,0x00, 0x00, 0x00};
		public static final byte[] GPO_SETDIR =  new byte[] {(byte)0xff, 0x04, (byte)0xe8,0x01,0x01, 0x00, 0x00, 0x00, 0x00};
		public static final byte[] GPO_CHEKDIR =  new byte[] {(byte)0xff, 0x01, (byte)0xe8,0x01,0x00, 0x00};		
		public static final byte[] GPO_CHEKDIR2 =  new byte[] {(byte)0xff, 0x01, (byte)0xe8,0x0a,0x00, 0x00};		
		public static final byte[] GPO_SET =  new byte[] {(byte)0xff, 0x02, (byte)0xe8, 0x08,0x00, 0x00, 0x00};
		public static final byte[] GPO_SET2 =  new byte[] {(byte)0xff, 0x02, (byte)0xe8, 0x08,0x01, 0x00, 0x00};				
		public static final byte[] GPO_SET3 =  new byte[] {(byte)0xff, 0x02, (byte)0xe8, 0x08,0x00,0x00, 0x00};
		public static final byte[] GPO_OP =  new byte[] {(byte)0xff, 0x07, (byte)0xf4,0x01,0x01, (byte)0xff, 0x01, (byte)0xff, 0x10, 0x00, 0x00, 0x00};	
		public static final byte[] GPO_OP2 =  new byte[] {(byte)0xff, 0x07, (byte)0xf4,0x02,0x01, (byte)0xff, 0x01, (byte)0xff, 0x10, 0x00, 0x00, 0x00};	
		public static final byte[] GPO_KEEPALIVE =  new byte[] {(byte)0xff, 0x03, (byte)0xf3,0x01,0x10, 0x00, 0x00, 0x00};			
		public static final byte[] GPO_KEEPALIVE2 =  new byte[] {(byte)0xff, 0x03, (byte)0xf3,0x02,0x10, 0x00, 0x00, 0x00};	
		public static final byte[] GPO_MULT = new byte[] {(byte) 0xff, 0x10, (byte)0xee,0x01,0x00, 0x02, 0x01, 0x03, 0x00, 0x04, 0x01, 0x05, 0x00, 0x06, 0x01, 0x07, 0x00, 0x08, 0x01, 0x00, 0x00};
		public static final byte[] GPO_MULT2 = new byte[] {(byte) 0xff, 0x10, (byte)0xee,0x01,0x01, 0x02, 0x00, 0x03, 0x01, 0x04, 0x00, 0x05, 0x01, 0x06, 0x00, 0x07, 0x01, 0x08, 0x00, 0x00, 0x00};
		public static final byte[] GPO_MULT_ASYNCH = new byte[] {(byte) 0xff, 0x10, (byte)0xee,0x01,0x00, 0x02, 0x01, 0x03, 0x00, 0x04, 0x01, 0x05, 0x00, 0x06, 0x01, 0x07, 0x00, 0x08, 0x01, 0x00, 0x00};
		public static final byte[] GPO_MULT_ASYNCH2 = new byte[] {(byte) 0xff, 0x10, (byte)0xee,0x01,0x01, 0x02, 0x00, 0x03, 0x01, 0x04, 0x00, 0x05, 0x01, 0x06, 0x00, 0x07, 0x01, 0x08, 0x00, 0x00, 0x00};
		public static final byte[] LIGHT_SENSOR =  new byte[] {(byte)0xff, 0x01, (byte)0xe0, 0x01,0x3c, (byte)0xbc};			
		public static final byte[] HUM_SENSOR =  new byte[] {(byte)0xff, 0x01, (byte)0xe0, 0x02,0x3c, (byte)0xbf};			
		public static final byte[] POE_SENSOR =  new byte[] {(byte)0xff, 0x01, (byte)0xe0, 0x03,0x3c, (byte)0xbe};			
		public static final byte[] AUX_SENSOR =  new byte[] {(byte)0xff, 0x01, (byte)0xe0, 0x04,0x3c, (byte)0xb9};			
		public static final byte[] GET_INFO = new byte[] {(byte)0xff, 0x00,(byte)0xe4,(byte)0x1d, (byte)0xeb};
		public static final byte[] BUZZER =  new byte[] {(byte)0xff, 0x06, (byte)0xe1, 0x01,0x00,0x01, 0x00, 0x01, 0x00, 0x69, 0x07};
		public static final byte[] BUZZER2 =  new byte[] {(byte)0xff, 0x06, (byte)0xe1, 0x04,0x00,0x04, 0x00, 0x10, 0x00, 0x3b, (byte)0xb7};
		public static final byte[] BUZZER3 =  new byte[] {(byte)0xff, 0x06, (byte)0xe1, 0x04,0x00,0x04, 0x00, (byte)0x80, 0x00, (byte)0xab, (byte)0xb7};
		public static final byte[] SPEAK =  new byte[] {(byte)0xff, 0x08, (byte)0xe2, 0x08,0x10,0x04, 0x00, 0x04, 0x00, 0x10, 0x00, (byte)0x98, (byte)0xce};
		
		public static final byte[] START_CONTINUOUS_READING =  new byte[] {(byte)0xff, 0x04, (byte)0x9a, 0x01,0x0c,0x00, (byte)0xa3, (byte)0x5d};
		
		public static final byte[] MSP_MODE_TRANSPARENT =  new byte[] {(byte)0xff, 0x01, (byte)0xf1, 0x02,0x00,0x00};
		public static final byte[] MSP_MODE_NORMAL =  new byte[] {(byte)0xff, 0x01, (byte)0xf1, 0x01,0x00,0x00};
		/**
		 * Forty bytes, all 0xff, in eight rows of five.
		 */
		public static final byte[] MSP_SYNCH =  new byte[] {
			(byte)0xff, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff
		};
		
		// The reader the test methods talk to; system properties adrd.host and adrd.port override it.
		String ip = System.getProperty("adrd.host", "192.168.1.227");
		/**
		 * Integer.getInteger falls back to 10001 when the property is missing or not a valid
		 * integer. Both fields are read once per instance, at construction.
		 */
		int port = Integer.getInteger("adrd.port", 10001);
	
	public void test()
	{
		try{
			// Five rounds of VERSION, each on its own connection with a checksum stamped in first.
			// The outer catch only sees failures that escape the inner method, such as an
			// interrupted sleep, and such a failure ends the remaining rounds.
			for(int i = 0; i < 5; i++)
			{
				test(VERSION);					
				Thread.sleep(500);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void test(byte[]command) throws IOException
	{		
		// Shorthand for a synchronous send, in which the reply is read.
		test(command, false);
	}
		
	private void test(byte[]command, boolean asynch) throws IOException
	{		
		// Shorthand that always computes the checksum before sending.
		test(command, asynch, true);
	}
	
	private void test(byte[]command, boolean asynch, boolean calcCRC) throws IOException
	{		
		
		// crc runs before the socket is opened and writes into command itself, so the caller's
		// array keeps the new checksum afterwards.
		if (calcCRC)
		{
			crc(command);
		}
		Socket socket = new Socket();
        try		
        {
            
            // With a one-second read timeout, a silent device makes read throw
            // SocketTimeoutException after 1000 ms, and the catch below prints it. The other
            // instance methods set 0 and wait without limit.
            socket.setSoTimeout(1000);                
            socket.connect(new InetSocketAddress(ip, port));
            
            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());            
            System.out.println("isConnected: " + socket.isConnected());
            int counter = 1;            
            // counter-- > 0 compares before it decrements, so a start value of 1 gives exactly one
            // pass; testSetGPO starts at 16 for sixteen passes.
            while(counter-- > 0)
            {            
            	System.out.println("sending request...");            
            	printRequest(command, command.length);
            	os.write(command);            	
            	os.flush();            	
            	Thread.sleep(50);
            	// In asynch mode nothing is read, so the socket closes right after the 50 ms pause
            	// that follows the write.
            	if(!asynch)
            	{
	            	byte[] response = new byte[256];
	            	System.out.println("reading response...");
	            	// read blocks until at least one byte is available and returns whatever has
	            	// arrived, up to 256 bytes. The pauses therefore let more of the reply collect
	            	// before this single read, and bytes arriving later stay unread.
	            	Thread.sleep(50);
	            	int length = is.read(response);                    
	                printResponse(response, length);            	
	                Thread.sleep(20);
            	}
            }
            
            
        }catch(Exception e)
        {
        	e.printStackTrace();
        }finally{
            if(socket != null)
            {
            	try{
                	socket.close();
                }catch(Exception e){
                	e.printStackTrace();
                }
            }
        }    		
		
	}
	
	public void testGetInfo()
	{
		Socket socket = new Socket();
        try		
        {            
            // A timeout of 0 makes read wait without limit, so a device that never answers keeps
            // this method blocked.
            socket.setSoTimeout(0);                
            socket.connect(new InetSocketAddress(ip, port));
            
            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());            
            System.out.println("isConnected: " + socket.isConnected());
            int counter = 1;            
            while(counter-- > 0)
            {            
            	System.out.println("sending GetInfo request...");            
            	printRequest(GET_INFO, GET_INFO.length);
            	// GET_INFO goes out as stored, with no crc step, unless an earlier test call
            	// already rewrote its last two bytes.
            	os.write(GET_INFO);            	
            	os.flush();            	
            	
            	byte[] response = new byte[256];
            	System.out.println("reading response...");
            	Thread.sleep(200);
            	int length = is.read(response);                    
                printResponse(response, length);            	
                Thread.sleep(100);
            	
            }           
            
        }catch(Exception e)
        {
        	e.printStackTrace();
        }finally{
            try{
            	socket.close();
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
	}

	public void testSpeak()
	{
		Socket socket = new Socket();
        try		
        {            
            socket.setSoTimeout(0);                
            socket.connect(new InetSocketAddress(ip, port));
            
            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());            
            System.out.println("isConnected: " + socket.isConnected());
            int counter = 1;            
            while(counter-- > 0)
            {            
            	System.out.println("sending request...");            
            	printRequest(SPEAK, SPEAK.length);
            	// Same exchange as testGetInfo, but with SPEAK and a 500 ms pause after printing.
            	os.write(SPEAK);            	
            	os.flush();            	
            	
            	byte[] response = new byte[256];
            	System.out.println("reading response...");
            	Thread.sleep(200);
            	int length = is.read(response);                    
                printResponse(response, length);            	
                Thread.sleep(500);
            	
            }           
            
        }catch(Exception e)
        {
        	e.printStackTrace();
        }finally{
            try{
            	socket.close();
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
	}
	
	public void testLightSensor()
	{
		Socket socket = new Socket();

        try		
        {            
            socket.setSoTimeout(0);                
            socket.connect(new InetSocketAddress(ip, port));
            
            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());            
            System.out.println("isConnected: " + socket.isConnected());
            int counter = 1;
            while(counter-- > 0)
            {
            	System.out.println("sending request...");
            	os.write(LIGHT_SENSOR);
            	os.flush();
                byte[] response = new byte[256];
                System.out.println("reading response...");
                Thread.sleep(200);
                int length = is.read(response);
                
                // Bytes 5 and 6 of the reply form a big-endian value, narrowed to a signed short.
                // Bytes 0x01, 0x00 give 256, while 0xff, 0xff give -1. These indexes are read
                // whatever length is, and unfilled positions of the new buffer are 0.
                int measure = (int)(short)(((((int)response[5] << 8) & 0xff00 ) | ((int)response[6] & 0xff)));
                int tmp = (int)( (int)response[6] << 8 & 0xff00);
                System.out.println("tmp["+response[5]+"]: " + tmp);                
                // Linear scaling in which 4096 would map to 3.3 and 2048 to 1.65; with measure
                // 256, f is about 0.206.
                float f = (float)(3.3 * ((float)measure/(float)4096));
                System.out.println("measure: " + measure + " f: " + f);                
                
                // Here the request is printed after the exchange, whereas test prints it before
                // writing.
                printRequest(LIGHT_SENSOR, LIGHT_SENSOR.length);                
                printResponse(response, length);
                Thread.sleep(500);
            }               
		}catch(Exception e)
		{	
            e.printStackTrace();
        }finally{
            try{
            	socket.close();
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
	}
	
	public void testResetM6e()
	{
		Socket socket = new Socket();

        try		
        {            
            socket.setSoTimeout(0);                
            socket.connect(new InetSocketAddress(ip, port));
            
            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());            
            System.out.println("isConnected: " + socket.isConnected());
            int counter = 1;
            while(counter-- > 0)
            {
            	System.out.println("sending request...");
            	// RESET_M6E is sent as defined, unless an earlier test call already rewrote its
            	// last two bytes through crc.
            	os.write(RESET_M6E);
            	os.flush();
                byte[] response = new byte[256];
                System.out.println("reading response...");
                Thread.sleep(200);
                int length = is.read(response);
                
                printRequest(RESET_M6E, RESET_M6E.length);                
                printResponse(response, length);

                Thread.sleep(500);
            }               
		}catch(Exception e)
		{	
            e.printStackTrace();
        }finally{
            try{
            	socket.close();
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
	}
	
	public void testBuzz(byte[] bb)
	{
		Socket socket = new Socket();
		try
		{			
            socket.setSoTimeout(0);                
            socket.connect(new InetSocketAddress(ip, port));
            
            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());            
            System.out.println("isConnected: " + socket.isConnected());
            int counter = 1;
            while(counter-- > 0)
            {
            	System.out.println("sending request...");
            	// The caller's array is sent unchanged, so any checksum it needs must already be
            	// in its last two bytes.
            	os.write(bb);
            	os.flush();
                byte[] response = new byte[256];
                System.out.println("reading response...");
                Thread.sleep(200);
                int length = is.read(response);
                
                // Same signed 16-bit read of bytes 5 and 6 as in testLightSensor, printed as a
                // total.
                int total = (int)(short)(((((int)response[5] << 8) & 0xff00 ) | ((int)response[6] & 0xff)));
                System.out.println("total: " + total);                
                
                printRequest(bb, bb.length);                
                printResponse(response, length);

                Thread.sleep(500);
            }   
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			try{
				socket.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	public void testSetGPO()
	{
		Socket socket = new Socket();

        try		
        {            
            socket.setSoTimeout(0);                
            socket.connect(new InetSocketAddress(ip, port));
            
            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());            
            System.out.println("isConnected: " + socket.isConnected());
            // Sixteen GPO writes on one connection, each followed by one read. The 200 ms pause
            // before and the 500 ms pause after each read space them about 700 ms apart, plus the
            // read time.
            int counter = 16;
            while(counter-- > 0)
            {
            	System.out.println("sending request...");
            	os.write(GPO);
            	os.flush();
            	byte[] response = new byte[256];
            	System.out.println("reading response...");
            	Thread.sleep(200);
            	int length = is.read(response);                    
                printRequest(GPO, GPO.length);                
                printResponse(response, length);
                                            	
                Thread.sleep(500);
            }            
            
        }catch(Exception e)
        {
        	e.printStackTrace();
        }finally{
            try{
            	socket.close();
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
		
	}
	
	public static void main(String args[])
	{
		
		String ip = "reader-host.example";
		int port = 3000;
		int timeout = 5000;
		
		// Positional arguments are host, then port, then timeout in milliseconds, and missing ones
		// keep the defaults above. A port or timeout that is not an integer prints the stack trace
		// and exits with status 1.
		if(args.length > 0)
		{
			try{
				ip = args[0];
			}catch(Exception e)
			{
				e.printStackTrace();
				System.exit(1);
			}

			if(args.length > 1)
			{
				try{
					port = Integer.parseInt(args[1]);
				}catch(Exception e)
				{
					e.printStackTrace();
					System.exit(1);
				}	
			}
			
			if(args.length > 2)
			{
				try{
					timeout = Integer.parseInt(args[2]);
				}catch(Exception e)
				{
					e.printStackTrace();
					System.exit(1);
				}	
			}
			
		}
		
		 System.out.println("Target: " + ip + ":" + port);
		 System.out.println("Timeout: " + timeout);
				
		try		
        {
           
            Socket socket = new Socket();
            // The same timeout limits both the connect and the single read; exceeding either
            // throws, and the catch prints it.
            socket.setSoTimeout(timeout);                
            socket.connect(new InetSocketAddress(ip, port),  timeout);
            
            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());            
            System.out.println("isConnected: " + socket.isConnected());
            
            // VERSION is sent as stored, because main never runs crc.
            os.write(VERSION);            	
        	os.flush();            	
        	
        	byte[] response = new byte[256];
        	int length = is.read(response);                        	                        	                    
            printResponse(response, length);            	
            
        }catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Sixteen entries indexed by the top four bits of the running value, so crc consumes each byte
	 * one nibble at a time.
	 */
	static int []crcTable = { 0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, 
					       0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef };

	/**
	 * Computes the CRC nibble by nibble over all bytes after the header byte
	 * and stores it in the last two bytes of the command.
	 */
	private static void crc(byte[] command)
	{
		int crc, i;
		// Covers bytes 1 through length-3, skipping byte 0 and the two trailing checksum slots.
		// For a five-byte array such as VERSION only bytes 1 and 2 are hashed. A two-byte array is
		// not hashed at all and receives 0xff 0xff, and an array shorter than two bytes makes the
		// index negative and throws.
		for (i = 1, crc = 0xFFFF; i < (command.length - 2); i++)		
		{
			// crcTable[crc >> 12] uses the value from before this step. Each step shifts the
			// register left by four, feeds in the next nibble (high first, then low) and folds the
			// four bits shifted out back in through the table. The & 0x0F drops the sign extension
			// of negative bytes, and the mask below keeps the register at 16 bits.
			crc = ((crc << 4) | ((command[i] >> 4) & 0x0F)) ^ crcTable[crc >> 12];
			crc &= 0xFFFF;
			crc = ((crc << 4) | ((command[i] >> 0) & 0x0F)) ^ crcTable[crc >> 12];
			crc &= 0xFFFF;
		}
		
		// The checksum is stored big-endian, high byte first and then low byte.
		command[command.length-2] = (byte)(crc>>8&0xff);
		command[command.length-1] = (byte)(crc&0xff);
	}
	
    private static void printResponse(byte []response, int length)
    {
    	System.out.println("Response["+length+"] " + printHex(response, 0, length));
    }
    
    private static void printRequest(byte []request, int length)
    {
    	System.out.println("Request["+length+"] " + printHex(request, 0, length));
    }
    
    private static void printResponseAsText(byte []response, int length)
    {
    	// new String decodes the bytes with the platform default charset.
    	System.out.println("Response["+length+"] " + new String(response, 0, length));
    }    
    
	public static String printHex(byte[]buf, int start, int length)
    {
    	// Each byte becomes two lowercase hex digits and a space, so bytes 0xff 0x0a give "ff 0a "
    	// with a trailing space. start and length must lie within buf.
    	StringBuilder sb = new StringBuilder(3*length);
    
    	for(int i = 0; i < length; i++) {
    		int h = (buf[start+i] & 0xf0) >> 4 ;
    	    int l = (buf[start+i] & 0x0f) ;
		    sb.append((char) (h > 9 ? 'a' + h - 10: '0' + h));
		    // Adding " " to the char makes this a string concatenation, so the low digit and its
		    // space are appended together.
		    sb.append((char) (l > 9 ? 'a' + l - 10: '0' + l) + " ");
		}
		return sb.toString();
    }
}
