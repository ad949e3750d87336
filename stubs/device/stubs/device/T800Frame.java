/*
 * Stand-in for the T800 dongle (part of the device stand-in, see T800Device): the packet framing
 * of the dongle's serial protocol, as the app's ProtocolManager writes and reads it.
 *
 *   idx: 0    1    2       3       4     5    6        7        8 .. n-2     n-1
 *        0xAA 0x01 LEN_lo  LEN_hi  0x00  KEY  CMD_lo^K CMD_hi^K DATA[i]^K    CHK
 *   LEN = 2 + data length (command + data), total n = 7 + LEN; bytes 6..n-2 are XOR KEY;
 *   CHK = XOR of bytes 0..n-2 as transmitted.
 */
package stubs.device;

import java.util.Arrays;

public final class T800Frame {

    public static final int START = 0xAA;
    public static final int PROTOCOL_VERSION = 0x01;
    /** header (5) + key (1) + checksum (1): LEN does not count them */
    public static final int OVERHEAD = 7;

    /** One decoded packet: the command number and its data, plus the key it travelled with. */
    public static final class Packet {
        public final int command;
        public final int key;
        public final byte[] data;
        /** the packet as it travelled (encoded, with its checksum) */
        public final byte[] raw;
        /** uptime (SystemClock.uptimeMillis) when the device received or sent it */
        public final long time;

        Packet(int command, int key, byte[] data, byte[] raw, long time) {
            this.command = command;
            this.key = key;
            this.data = data;
            this.raw = raw;
            this.time = time;
        }

        /** The first data byte (the sub-command of 9, 12, 17 and 48), or -1 without data. */
        public int sub() {
            return data.length > 0 ? data[0] & 0xFF : -1;
        }

        @Override
        public String toString() {
            return "cmd " + command + " data " + hex(data);
        }
    }

    private T800Frame() {
    }

    /** Builds an encoded packet with its checksum. */
    public static byte[] encode(int command, byte[] data, int key) {
        int n = OVERHEAD + 2 + data.length;
        byte[] p = new byte[n];
        int len = 2 + data.length;
        p[0] = (byte) START;
        p[1] = (byte) PROTOCOL_VERSION;
        p[2] = (byte) (len & 0xFF);
        p[3] = (byte) ((len >> 8) & 0xFF);
        p[4] = 0;
        p[5] = (byte) key;
        p[6] = (byte) (command & 0xFF);
        p[7] = (byte) ((command >> 8) & 0xFF);
        System.arraycopy(data, 0, p, 8, data.length);
        for (int i = 6; i < n - 1; i++) {
            p[i] = (byte) (p[i] ^ key);
        }
        p[n - 1] = checksum(p);
        return p;
    }

    /** XOR of every byte but the last. */
    public static byte checksum(byte[] packet) {
        byte c = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            c ^= packet[i];
        }
        return c;
    }

    /** Total length announced by a buffer holding at least the four header bytes. */
    public static int announcedLength(byte[] buffer, int offset) {
        int len = (buffer[offset + 2] & 0xFF) | ((buffer[offset + 3] & 0xFF) << 8);
        return OVERHEAD + len;
    }

    /** Decodes a whole packet; null when its checksum or its length field is wrong. */
    public static Packet decode(byte[] raw, long time) {
        if (raw.length < OVERHEAD + 2 || announcedLength(raw, 0) != raw.length) {
            return null;
        }
        if (checksum(raw) != raw[raw.length - 1]) {
            return null;
        }
        byte[] p = raw.clone();
        int key = p[5] & 0xFF;
        for (int i = 6; i < p.length - 1; i++) {
            p[i] = (byte) (p[i] ^ key);
        }
        int command = (p[6] & 0xFF) | ((p[7] & 0xFF) << 8);
        byte[] data = Arrays.copyOfRange(p, 8, p.length - 1);
        return new Packet(command, key, data, raw.clone(), time);
    }

    static Packet packet(int command, int key, byte[] data, byte[] raw, long time) {
        return new Packet(command, key, data, raw, time);
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
