/*
 * Wraps a fixed 120-byte configuration record and maps typed settings onto fixed offsets: IPv4
 * address at 0–3, mask bit count at 6, TCP keep-alive at 7, gateway at 12–15, plus two presets of
 * serial settings and TCP port. Each preset accessor uses base offset 0 for preset 1 and 48 for
 * any other value, then adds the field's position. Serial settings pass through RS232Config:
 * private encoders pack its enum fields into single bytes, and private decoders unpack those bytes
 * into a fresh RS232Config.
 */
package com.welmevio.lantronix;

import com.welmevio.util.ByteArray;
import com.welmevio.util.net.RS232Config;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class ConfigPacket
    extends ByteArray
{
    public ConfigPacket()
    {
        super(120);
    }
    
    /**
     * The length must be exactly 120, the buffer size given to the superclass; any other value,
     * e.g. 119, throws before anything is copied.
     */
    public ConfigPacket(byte [] packet,int offset,int length)
    {
        super(120);
        if(length!=120){
            throw new IllegalArgumentException("ILLEGAL LENGTH "+length);
        }
        setBytes(packet,offset,length);
        
    }
    public void setIP(Inet4Address ia)
    {
        setBytes(0,ia.getAddress(),0,4);
    }
    public Inet4Address getIP()
        throws UnknownHostException
    {
        // A four-byte array always yields an Inet4Address from getByAddress, which is why the cast
        // holds.
        return (Inet4Address)Inet4Address.getByAddress(getBytes(0,4));
    }
    public void setMaskBits(int bits)
    {
        setu8(6,bits);
    }
    public int getMaskBits()
    {
        return getu8at(6);
    }
    public void setGateway(Inet4Address ia)
    {
        setBytes(12,ia.getAddress(),0,4);
    }
    public Inet4Address getGateway()
        throws UnknownHostException
    {
        return (Inet4Address)Inet4Address.getByAddress(getBytes(12,4));
    }

    public void setTCPKeepAlive(int keepAlive)
    {
        setu8(7,keepAlive);
    }
    public int getTCPKeepAlive()
    {
        return getu8at(7);
    }
    
    public void setTCPPort(int port,int preset)
    {
        // Preset 1 selects the first block; every other value, including 0 or 3, selects the block
        // 48 bytes later, so preset 2 keeps its port at 68 and 69.
        int offset=(preset==1?0:48);
        // The port is stored low byte first: 10001 (0x2711) writes 0x11 at 20 and 0x27 at 21, and
        // bits above the low 16 are masked off.
        int b1=(port&0xff00)>>8;
        int b0=port&0xff;
        
        setu8(20+offset,b0);
        setu8(21+offset,b1);
    }
    public int getTCPPort(int preset)
    {
        int offset=(preset==1?0:48);
        int b1=getu8at(21+offset);
        int b0=getu8at(20+offset);
        // Reverses the split: 0x27<<8 | 0x11 gives 10001 again.
        return (b1<<8)|b0;
    }
    
    public void setRS232Config(RS232Config config,int preset)
    {
        int offset=(preset==1?0:48);
        
        byte line      =getLine(config);
        byte speed     =getSpeed(config);
        byte flow      =getFlow(config);
        byte connect   =getConnect(config);
        byte buffers   =getBuffers(config);
        
        setu8(16+offset,line );//line 1
        setu8(17+offset,speed);//serial speed 1
        setu8(18+offset,flow);//flow control 1
        setu8(28+offset,connect);//connect 1
        setu8(34+offset,buffers);//flush 1
        // The escape byte is always written as 32 whatever the config holds, and getRS232Config
        // does not read it back.
        setu8(35+offset,32);// escape character 1
    }

    public RS232Config getRS232Config(int preset)
    {
        int offset = (preset==1?0:48);
        
        RS232Config config = new RS232Config();
        
        setLine   (config,getu8at(16+offset));
        setSpeed  (config,getu8at(17+offset));
        setFlow   (config,getu8at(18+offset));
        setConnect(config,getu8at(28+offset));
        setBuffers(config,getu8at(34+offset));
        
        return config;
    }

    private void setBuffers(RS232Config config,int value)
    {
        config.flushMode=(byte)value;
    }

    private void setConnect(RS232Config config, int value)
    {
        
        // Bits 6–7 select the connect mode: 1 is DTR, 3 is ALWAYS, and 0 or 2 fall to NEVER; bits
        // 4–5 are ignored.
        int connect=(value>>6)&3;
        switch(connect){
        case 1:
            config.connect=RS232Config.CONNECT.DTR;
            break;
        case 3:
            config.connect=RS232Config.CONNECT.ALWAYS;
            break;
        default: //NEVER
            config.connect=RS232Config.CONNECT.NEVER;
            break;
        }
        
        // The low nibble carries startup codes 0–5, and 6–15 decode as NONE; for example 0xC3
        // gives ALWAYS from the top bits and SPECIFC_CHAR from 3.
        connect=value&0xf;
        switch(connect){
        case 0:
            config.connectStartup=RS232Config.CONNECT_STARTUP.NONE;
            break;
        case 1:
            config.connectStartup=RS232Config.CONNECT_STARTUP.ANY_CHAR;
            break;
        case 2:
            config.connectStartup=RS232Config.CONNECT_STARTUP.ACTIVE_DTR;
            break;
        case 3:
            config.connectStartup=RS232Config.CONNECT_STARTUP.SPECIFC_CHAR;
            break;
        case 4:
            config.connectStartup=RS232Config.CONNECT_STARTUP.MANUAL;
            break;
        case 5:
            config.connectStartup=RS232Config.CONNECT_STARTUP.AUTOSTART;
            break;
        default:
            config.connectStartup=RS232Config.CONNECT_STARTUP.NONE;
            break;
        }
    }

    private void setFlow(RS232Config config, int value)
    {
        switch(value){
        case 0:
            config.flow=RS232Config.FLOW.NONE;
            break;
        case 1:
            config.flow=RS232Config.FLOW.XON_XOFF;
            break;
        case 2:
            config.flow=RS232Config.FLOW.HARDWARE;
            break;
        default:
            config.flow=RS232Config.FLOW.NONE;
        }
    }

    private void setSpeed(RS232Config config, int value)
    {
        // Only the low nibble holds the speed code, and any nibble other than 0, 2, 4 or 8 decodes
        // as 115200.
        value=value&0xf;
        
        switch(value){
        case 0:
            config.speed=38400;
            break;
        case 2:
            config.speed=9600;
            break;
        case 4:
            config.speed=230400;
            break;
        case 8:
            config.speed=115200;
            break;
        
        default:
            config.speed=115200;
            break;
            
        }
    }

    private void setLine(RS232Config config, int value)
    {
        // Bits 2–3 give data bits: 2 means 7 bits, every other pattern means 8.
        int b=value >> 2; //only use bit 2,3
        b=b&3;      
        switch(b){
        case 2:
            config.data=RS232Config.DATA.BITS_7;
            break;
        case 3:
        default:
            config.data=RS232Config.DATA.BITS_8;
        }
        
        b=value >> 4; // only use bit 4,5
        b=b&3;
        
        switch(b){
        case 2:
            config.parity=RS232Config.PARITY.ODD;
            break;
        case 3:
            config.parity=RS232Config.PARITY.EVEN;
            break;
        default: //NONE
            config.parity=RS232Config.PARITY.NONE;
        }
        // Only pattern 3 in bits 6–7 means two stop bits. Tracing 0x4C: (0x4C>>2)&3=3 gives 8
        // bits, (0x4C>>4)&3=0 no parity, (0x4C>>6)&3=1 one stop bit.
        b=value>>6;//only use bits 6,7
        b=b&3;
        switch(b){
        case 1:
            config.stop=RS232Config.STOP.BITS_1;
            break;
        case 3:
            config.stop=RS232Config.STOP.BITS_2;
            break;
        default:
            config.stop=RS232Config.STOP.BITS_1;
            break;
        }

    }

    private byte getBuffers(RS232Config config)
    {
        return config.flushMode;
    }

    private byte getConnect(RS232Config config)
    {
        // Starting from 0 makes a null or unmatched connect mode encode the same as NEVER.
        byte b = 0;
        
        if(RS232Config.CONNECT.ALWAYS.equals(config.connect)){
            b=(byte)0xc0;
        }
        else if(RS232Config.CONNECT.DTR.equals(config.connect)){
            b=(byte)0x40;
        }
        else if(RS232Config.CONNECT.NEVER.equals(config.connect)){
            b=0;
        }
        
        // Startup codes 1–5 are ORed below the mode bits; NONE or null adds nothing, so DTR with
        // MANUAL gives 0x40|4 = 0x44.
        if(!RS232Config.CONNECT_STARTUP.NONE.equals(config.connectStartup)){
            if(RS232Config.CONNECT_STARTUP.ANY_CHAR.equals(config.connectStartup)){
                b|=1;
            }
            else if(RS232Config.CONNECT_STARTUP.ACTIVE_DTR.equals(config.connectStartup)){
                b|=2;
            }
            else if(RS232Config.CONNECT_STARTUP.SPECIFC_CHAR.equals(config.connectStartup)){
                b|=3;
            }
            else if(RS232Config.CONNECT_STARTUP.MANUAL.equals(config.connectStartup)){
                b|=4;
            }
            else if(RS232Config.CONNECT_STARTUP.AUTOSTART.equals(config.connectStartup)){
                b|=5;
            }
        }

        return b;
        
    }

    private byte getFlow(RS232Config config)
    {
        // Null or unknown flow encodes as 0, the same code as NONE.
        if(RS232Config.FLOW.NONE.equals(config.flow)){
            return 0;
        }
        else if(RS232Config.FLOW.HARDWARE.equals(config.flow)){
            return 2;
        }
        else if(RS232Config.FLOW.XON_XOFF.equals(config.flow)){
            return 1;
        }
        else{
            return 0;
        }
    }

    private byte getSpeed(RS232Config config)
    {
        
        // Speeds other than 9600, 38400, 115200 and 230400 encode as 0, which setSpeed reads back
        // as 38400.
        switch(config.speed){
        case 38400:
            return 0;
        case 9600:
            return 2;
        case 230400:
            return 4;
        case 115200:
            return 8;
        default:
            return 0;
        }
    }


    private byte getLine(RS232Config config)
    {
        // Each field fills its own two-bit slot as setLine reads it: 7 data bits is 8 (10 in bits
        // 2–3), anything else 12 (11); even adds 48, odd 32; one stop bit adds 64, anything else
        // 192. So 8N1 gives 12|64 = 76 (0x4C).
        byte b=0;
        
        if(RS232Config.DATA.BITS_7.equals(config.data)){
            b= 8;
        }
        else{
            b= 12;
        }
        
        if(RS232Config.PARITY.EVEN.equals(config.parity)){
            b|= 48;
        }
        else if(RS232Config.PARITY.ODD.equals(config.parity)){
            b|= 32;
        }
        
        if(RS232Config.STOP.BITS_1.equals(config.stop)){
            b|= 64;
        }
        else{
            b|= 192;
        }
        
        return b;
    }

    @Override
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        
        // If resolving an address throws UnknownHostException, the trace is printed and whatever
        // text was built so far is returned.
        try {
            sb.append("[ip: "+getIP()+",");
            sb.append("[mask bits: "+getMaskBits()+",");
            sb.append("[gateway: "+getGateway()+",");
            sb.append("tcp-keepalive: "+getTCPKeepAlive()+","+System.getProperty("line.separator"));
            sb.append("serial(1): "+getRS232Config(1)+System.getProperty("line.separator"));
            sb.append("tcp-port(1): "+getTCPPort(1)+"," +System.getProperty("line.separator"));
            sb.append("serial(2): "+getRS232Config(2)+System.getProperty("line.separator"));
            sb.append("tcp-port(2): "+getTCPPort(2)+",");
            sb.append("]");
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        
        return sb.toString();
    }
    
}
