/*
 * Holds the settings of a serial line in public fields: character framing (data bits, stop bits,
 * parity), flow control, baud rate, when and how the link connects, and a flush bit mask. Both
 * fromParams factories fill only speed, data, stop, parity and flow. The int/String overload maps
 * numeric counts and names onto the enums, then delegates to the enum overload. connect,
 * connectStartup and flushMode are left for the caller to set, and toString prints every field,
 * with flushMode in hex.
 */
package com.welmevio.util.net;

import net.dramerio.util.EnumUtil;
import net.dramerio.util.HexStringX;

public class RS232Config {

	public enum FLOW{
		NONE,
		HARDWARE,
		XON_XOFF
	}
	public enum PARITY{
		NONE,
		ODD,
		EVEN
	}
	public enum STOP{
		BITS_1,
		BITS_2
	}
	public enum DATA{
		BITS_8,
		BITS_7
	}
	public enum CONNECT{
		ALWAYS,
		DTR,
		NEVER
	}
	public enum CONNECT_STARTUP{
		NONE,
		ANY_CHAR,
		ACTIVE_DTR,
		SPECIFC_CHAR,
		MANUAL,
		AUTOSTART
	}
	
	public enum SPEED{
		BAUDRATE_9600(9600),
		BAUDRATE_115200(115200),
		BAUDRATE_921600(921600);
		private int value;
		private SPEED(int value){
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}
	/**
	 * Single-bit masks to be ORed into flushMode: the input ones are 0x10 to 0x40 and the output
	 * ones 0x01 to 0x04, so INPUT_CLEAR_ACTIVE | OUTPUT_CLEAR_DISCONNECT gives 0x14.
	 */
	public static int FLUSH_INPUT_CLEAR_ACTIVE = 0x10;
	public static int FLUSH_INPUT_CLEAR_PASSIVE = 0x20;
	public static int FLUSH_INPUT_CLEAR_DISCONNECT = 0x40;
	public static int FLUSH_OUTPUT_CLEAR_ACTIVE = 0x01;
	public static int FLUSH_OUTPUT_CLEAR_PASSIVE = 0x02;
	public static int FLUSH_OUTPUT_CLEAR_DISCONNECT = 0x04;

	public DATA data;
	public STOP stop;
	public PARITY parity; 
	public FLOW flow; 
	/**
	 * Raw rate in bits per second, not limited to the SPEED values; SPEED.getValue() gives the
	 * matching int for those.
	 */
	public int speed; 
	public CONNECT connect;
	public CONNECT_STARTUP connectStartup;
	public byte flushMode;
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		try{
			sb.append("[data: "+data+",");
			sb.append("stop: "+stop+",");
			sb.append("parity: "+parity+",");
			sb.append("flow: "+flow+",");
			sb.append("speed: "+speed+",");
			sb.append("connect: "+connect+",");
			sb.append("connect-startup: "+connectStartup+",");
			sb.append("flushMode: "+HexStringX.printHex(flushMode)+"]");
		}catch(Exception e){
			e.printStackTrace();
		}
		return sb.toString();
	}
	public static RS232Config fromParams(int baudrate, DATA data, STOP stop, PARITY parity, FLOW flow){
		RS232Config c = new RS232Config();
		c.speed = baudrate;
		c.data = data;
		c.stop = stop;
		c.parity = parity;
		c.flow = flow;
		return c;
	}
	public static RS232Config fromParams(int baudrate, int data, int stop, String parity, String flow){
		
		DATA d; 
		STOP s;
		// Any count other than 7 or 8 is reported on stdout and falls back to 8 data bits; stop
		// bits fall back the same way to 1, so stop 3 gives BITS_1.
		if(data == 8){
			d = DATA.BITS_8;
		}else if(data == 7){
			d = DATA.BITS_7;
		}else{
			System.out.println("Unknown data bits: "+data+". Using 8");
			d = DATA.BITS_8;
		}
		if(stop == 1){
			s = STOP.BITS_1;
		}else if(stop == 2){
			s = STOP.BITS_2;
		}else{
			System.out.println("Unknown stop bits: "+stop+". Using 1");
			s = STOP.BITS_1;
		}

		// Parity and flow are matched to enum constants by name through EnumUtil; what a
		// non-matching string yields depends on that helper.
		return fromParams(baudrate, d, s, EnumUtil.getEnumForString(PARITY.class, parity), EnumUtil.getEnumForString(FLOW.class, flow));
	}
}
