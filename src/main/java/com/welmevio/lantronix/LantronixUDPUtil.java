/*
 * Reads and writes the configuration records of a networked device over UDP, and changes its IP
 * address either by editing its master record or by sending a dedicated change-IP command. Every
 * request starts with a 4-byte header whose byte 3 holds the opcode, and replies are checked on
 * byte 3 against the matching response opcode. Replies to master-record reads carry the 120-byte
 * record at offset 4, which is wrapped in a ConfigPacket. All sends go through UDPutil.sendUnique
 * with a fresh settings map from getDefaultConfig, and a null reply counts as failure. Both
 * IP-change paths wait and then read the master record back from the new address to confirm.
 */
package com.welmevio.lantronix;

import com.welmevio.util.ByteArray;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.net.NetworkUtil;
import com.welmevio.util.net.UDPutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import net.dramerio.util.HexStringX;
import net.dramerio.util.log.ClassLog;

public class LantronixUDPUtil {
    private static final byte[] UDP_PACKET_HEADER = { 0, 0 , 0 };
    private static final byte[] UDP_PACKET_HEADER_NO_RESTART = { 0, 1 , 0 };

    private static final byte UDP_CHANGE_IP = (byte) 0xfc;
    private static final byte UDP_CHANGE_IP_RESPONSE = (byte) 0xfd;

    private static final byte UDP_GET_MASTER_RECORD = (byte) 0xf8;
    private static final byte UDP_GET_PORTS_RECORD = (byte) 0x10;
    private static final byte UDP_GET_PORTS_RECORD_RESPONSE = (byte)0x11;
    private static final byte UDP_GET_MASTER_RECORD_RESPONSE = (byte) 0xf9;
    private static final byte UDP_SET_MASTER_RECORD = (byte) 0xfa;
    private static final byte UDP_SET_MASTER_RECORD_RESPONSE = (byte) 0xfb;

    /**
     * Copied verbatim into bytes 4..11 of the direct change-IP command.
     */
    private static final byte[] UDP_CHANGEIP_SEQUENCE = { 0x49, 0x50 , 0x2D, 0x53, 0x45, 0x54, 0x55, 0x50};

    private final static ClassLog log = ClassLog.getClassLog("[LANTRONIX]");


    /**
     * Sends the ports-record request and only logs the outcome: nothing is returned, and a missing
     * or wrong reply just logs a warning.
     */
    public static void getPorts( InetAddress local, InetAddress address, int port) throws IOException {
        ByteArray bo = new ByteArray(4);
        bo.setu8(3, UDP_GET_PORTS_RECORD);
        Map cfgMap = getDefaultConfig();
        cfgMap.put("SEND_RETRIES", 2);
        if (log.isDebugEnabled())
            log.debug("Get Ports record command: " + HexStringX.printHex(bo.data, 0, 4));

        DatagramPacket response = UDPutil.sendUnique( local, address, port, bo.data, cfgMap);

        if (response == null) {
            log.warn("getMasterRecord() no response received.");
            return;
        }

        if (!checkHeader(UDP_GET_PORTS_RECORD_RESPONSE, new ByteArray(response.getData(), response.getLength()))) {
            log.warn("getPorts() invalid header received.");
            return;
        }
        // The dump assumes a 124-byte reply (4-byte header plus 120-byte record); the default
        // RES_SIZE of 126 leaves room for it.
        log.info("Get master record response: " + HexStringX.printHex(response.getData(), 0, 124));
    }


    /**
     * Returns null when no reply arrives or byte 3 of the reply is not the master-record response
     * opcode; otherwise the record is bytes 4..123 of the reply.
     */
    public static ConfigPacket getMasterRecord( InetAddress local, InetAddress address, int port) throws IOException {
        ByteArray bo = new ByteArray(4);
        bo.setu8(3, UDP_GET_MASTER_RECORD);
        Map cfgMap = getDefaultConfig();
        cfgMap.put("SEND_RETRIES", 2);
        if (log.isDebugEnabled())
            log.debug("Get master record command: " + HexStringX.printHex(bo.data, 0, 4));

        DatagramPacket response = UDPutil.sendUnique( local, address, port, bo.data, cfgMap);

        if (response == null) {
            log.warn("getMasterRecord() no response received.");
            return null;
        }

        if (!checkHeader(UDP_GET_MASTER_RECORD_RESPONSE, new ByteArray(response.getData(), response.getLength()))) {
            log.warn("getMasterRecord() invalid header received.");
            return null;
        }
        log.info("Get master record response: " + HexStringX.printHex(response.getData(), 0, 124));
        return new ConfigPacket(response.getData(), 4, 120);
    }


    /**
     * Sends a 4-byte request with the caller's opcode in byte 3 and returns the reply's whole
     * backing buffer, with no header check and not trimmed to the received length, so callers must
     * know the record layout and size themselves.
     */
    public static byte[] getConfRecord(byte confId, InetAddress local, InetAddress address, int port) throws IOException {
        ByteArray bo = new ByteArray(4);
        bo.setu8(3, confId);
        Map cfgMap = getDefaultConfig();
        cfgMap.put("SEND_RETRIES", 2);
        // Passes a PACKETS_PER_SENT value of 2 to UDPutil.sendUnique; of the methods here, only
        // this one and the direct change-IP command set this key.
        cfgMap.put("PACKETS_PER_SENT", 2);
        if (log.isDebugEnabled())
            log.debug("Get conf record command: " + HexStringX.printHex(bo.data, 0, 4));

        DatagramPacket response = UDPutil.sendUnique( local, address, port, bo.data, cfgMap);

        if (response == null) {
            if (log.isDebugEnabled())
                log.debug("getMasterRecord() no response received.");
            return null;
        }

        return response.getData();
    }

    /**
     * Sends config exactly as given, so the caller must build the header and opcode; true means
     * only that some reply arrived, as its contents are not inspected.
     */
    public static boolean setConfRecord( byte[] config, InetAddress local, InetAddress address, int port) throws IOException {
        Map cfgMap = getDefaultConfig();
        cfgMap.put("SEND_RETRIES", 2);

        DatagramPacket response = UDPutil.sendUnique( local, address, port, config, cfgMap);

        if (response == null) {
            log.warn("setConfRecord() no response received to change master record command.");
            return false;
        }

        return true;

    }

    /**
     * Builds a 124-byte set request: header, opcode in byte 3, then the first 120 bytes of
     * newPkt.data. As with setConfRecord, any reply counts as success.
     */
    public static boolean setMasterRecord( InetAddress local, InetAddress address, int port, ConfigPacket newPkt) throws IOException {
        ByteArray bo = new ByteArray(4+120);
        // Byte 1 is set to 1 here, whereas the set request built in changeIPByMasterRecord leaves
        // it 0.
        bo.setu8(1, 1);
        bo.setu8(3, UDP_SET_MASTER_RECORD);
        bo.setBytes(4, newPkt.data, 0, 120);
        Map cfgMap = getDefaultConfig();
        cfgMap.put("SEND_RETRIES", 2);

        DatagramPacket response = UDPutil.sendUnique(local, address, port, bo.data, cfgMap);

        if (response == null) {
            log.warn("setMasterRecord() no response received to change master record command.");
            return false;
        }

        return true;

    }

    /**
     * Read-modify-write-verify: fetch the current master record, change the IP, mask and gateway
     * in it, write it back, wait, then read the record from the new address. The mac argument is
     * not used on this path.
     */
    public static boolean changeIPByMasterRecord(InetAddress local, InetAddress address, int port, byte[] mac, InetAddress newAddr) throws IOException {
        ByteArray bo = new ByteArray(4);
        bo.setu8(3, UDP_GET_MASTER_RECORD);
        Map cfgMap = getDefaultConfig();
        cfgMap.put("SEND_RETRIES", 2);
        if (log.isDebugEnabled())
            log.debug("changeIPByMasterRecord command: " + HexStringX.printHex(bo.data, 0, 4));

        DatagramPacket response = UDPutil.sendUnique( local, address, port, bo.data, cfgMap);

        if (response == null) {
            log.warn("changeIP() no response received. Aborting IP change");
            return false;
        }

        if (!checkHeader(UDP_GET_MASTER_RECORD_RESPONSE, new ByteArray(response.getData(), response.getLength()))) {
            log.warn("changeIP) invalid header received. Aborting IP change");
            return false;
        }

        log.info("Get master record response: " + HexStringX.printHex(response.getData(), 0, 124));

        ConfigPacket newPkt = new ConfigPacket(response.getData(), 4 , 120);
        // The casts throw ClassCastException unless newAddr and the computed gateway are IPv4
        // addresses.
        newPkt.setIP( (Inet4Address) newAddr);
        newPkt.setMaskBits(8);
        newPkt.setGateway( (Inet4Address) NetworkUtil.getGatewayForAddress(newAddr));

        // A new buffer is needed because the read buffer holds only 4 bytes; cfgMap is reused for
        // the write and the verification.
        bo = new ByteArray(4+120);
        bo.setu8(3, UDP_SET_MASTER_RECORD);
        bo.setBytes(4, newPkt.data, 0, 120);

        response = UDPutil.sendUnique(local, address, port, bo.data, cfgMap);

        if (response == null) {
            log.warn("changeIP() no response received to change master record command. Aborting IP change");
            return false;
        }

        if (!checkHeader(UDP_SET_MASTER_RECORD_RESPONSE, new ByteArray(response.getData(), response.getLength()))) {
            log.warn("changeIP) invalid header received to change master record command. Aborting IP change");
            return false;
        }

        // Wait 10 seconds before verifying
        try {
            // Gives the device time to apply the change; an interrupt cuts the wait short, is
            // printed, and verification still runs.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Verify if the ip has changed
        bo = new ByteArray(4);
        bo.setu8(3, UDP_GET_MASTER_RECORD);
        // The read-back goes to newAddr, so a reply at all shows that the device answers there.
        response = UDPutil.sendUnique( local, newAddr, port, bo.data, cfgMap);

        if (response == null) {
            log.warn("changeIP() no response received while verifying the master record contents. Aborting IP change");
            return false;
        }

        if (!checkHeader(UDP_GET_MASTER_RECORD_RESPONSE, new ByteArray(response.getData(), response.getLength()))) {
            log.warn("changeIP() invalid header received while verifying the master record contents. Aborting IP change");
            return false;
        }

        log.info("Get master record verification response: " + HexStringX.printHex(response.getData(), 0, 124));

        newPkt = new ConfigPacket(response.getData(), 4 , 120);

        InetAddress curAddress = newPkt.getIP();

        if ( ! curAddress.getHostAddress().equals(newAddr.getHostAddress()) ) {
            log.warn("changeIP() IP change has no effect. Aborting....");
            return false;
        }

        return true;
    }

    /**
     * Sends one 20-byte command and judges the outcome only by reading the master record back from
     * newAddr. mac must hold at least 6 bytes because bytes 4 and 5 are copied.
     */
    public static boolean changeIPByDirectCommand(InetAddress local, InetAddress address, int port, byte[] mac, InetAddress newAddr) throws IOException {
        // Layout: bytes 0..3 header with the opcode in byte 3, 4..11 the fixed sequence, 12..13
        // zero, 14..15 the last two MAC bytes, 16..19 the new address.
        ByteArray bo = new ByteArray(12+8);
        bo.setu8(3, UDP_CHANGE_IP);
        bo.setBytes(4, UDP_CHANGEIP_SEQUENCE, 0, UDP_CHANGEIP_SEQUENCE.length);
        bo.setBytes( 4 + UDP_CHANGEIP_SEQUENCE.length, new byte[] { 0, 0 }, 0, 2);
        bo.setBytes( 6 + UDP_CHANGEIP_SEQUENCE.length, mac, 4, 2); // Mac last two bytes
        // Only the first four address bytes are copied, so newAddr is expected to be IPv4.
        bo.setBytes( 8 + UDP_CHANGEIP_SEQUENCE.length, newAddr.getAddress(), 0, 4); // New IP address
        log.info("Change ipcommand: "+ HexStringX.printHex(bo.data, 0, 12+8));

        Map cfgMap = getDefaultConfig();
        cfgMap.put("SEND_RETRIES", 2);
        cfgMap.put("PACKETS_PER_SENT", 10);
        // The reply to the change command is not examined, since the variable is reassigned by the
        // verification request below.
        DatagramPacket response = UDPutil.sendUnique( local, address, port, bo.data, cfgMap);

        // Wait 10 seconds before verifying
        try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        // Verify if the ip has changed
        bo = new ByteArray(4);
        bo.setu8(3, UDP_GET_MASTER_RECORD);
        response = UDPutil.sendUnique( local, newAddr, port, bo.data, cfgMap);

        if (response == null) {
            log.warn("changeIP() no response received while verifying the master record contents. Aborting IP change");
            return false;
        }

        if (!checkHeader(UDP_GET_MASTER_RECORD_RESPONSE, new ByteArray(response.getData(), response.getLength()))) {
            log.warn("changeIP() invalid header received while verifying the master record contents. Aborting IP change");
            return false;
        }

        log.info("Get master record verification response: " + HexStringX.printHex(response.getData(), 0, 124));

        ConfigPacket newPkt = new ConfigPacket(response.getData(), 4 , 120);

        InetAddress curAddress = newPkt.getIP();

        if ( ! curAddress.getHostAddress().equals(newAddr.getHostAddress()) ) {
            log.warn("changeIP() IP change has no effect. Aborting....");
            return false;
        }

        return true;
    }


    /**
     * Compares only byte 3, the opcode, so bytes 0..2 of the reply may hold any value.
     */
    private static boolean checkHeader(byte header, ByteArray received) {
        byte inHeader = (byte)received.getu8at(3);
        return inHeader == header;
    }
    /**
     * Compares the first three bytes of header with the bytes returned by received.getBytes(3).
     */
    private static boolean checkHeader(byte header[], ByteArray received) {
        byte inHeader[] = received.getBytes(3);
        return ByteUtil.isEquals(header, 0, 3, inHeader);
    }

    /**
     * Built fresh on each call, so a caller's changes to its map do not reach other calls. The
     * values are read by UDPutil.sendUnique.
     */
    private static Map getDefaultConfig() {
        Map cfgMap = new HashMap();
        cfgMap.put("SOCKET_TIMEOUT", 1500);
        cfgMap.put("RES_SIZE", 126);
        cfgMap.put("SEND_RETRIES", 2);

        return cfgMap;
    }
}
