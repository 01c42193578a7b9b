/*
 * Stand-in for the SkyLines live tracking server (skylines.aero, UDP port 5597), used because tests
 * may not reach the real service. JDK only, loopback only. It follows the published SkyLines
 * tracking protocol (big-endian; 16 byte header: magic 0x5df4b67b, CRC16-CCITT from 0 over the
 * datagram with its CRC field zeroed, type, key). It keeps the FIX (type 3, 48 bytes) datagrams
 * whose key is one it knows; everything else goes to Rejected with the reason. The protocol is
 * one-way for fixes: nothing is answered.
 */
package com.calvonor.igcdroid.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SkyLinesServer {
    public static class Fix {
        public long Key;
        public int Flags, TimeMs, Track, GroundSpeed, Airspeed, Altitude, Vario, ENL;
        public double Lat, Lon;
    }

    public final List<Fix> Fixes = new CopyOnWriteArrayList<>();
    public final List<String> Rejected = new CopyOnWriteArrayList<>();
    private final Set<Long> keys;
    private DatagramSocket socket;

    /** keys: the tracking keys of the known pilots. */
    public SkyLinesServer(Long... keys) { this.keys = Set.of(keys); }

    public SkyLinesServer Start() throws IOException { return Start(5597); }

    public SkyLinesServer Start(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1500];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String why = Take(ByteBuffer.wrap(p.getData(), 0, p.getLength()).slice());
                    if (why != null)
                        Rejected.add(why);
                } catch (IOException ignored) {
                }
            }
        }, "SkyLinesServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void Stop() { socket.close(); }

    /** Returns null when the datagram was a good fix and is kept, else why it was dropped. */
    private String Take(ByteBuffer b) {
        int n = b.remaining();
        if (n < 16) return "short";
        if (b.getInt(0) != 0x5df4b67b) return "magic";
        byte[] data = new byte[n];
        b.get(0, data);
        data[4] = data[5] = 0;
        if (Crc16(data) != (b.getShort(4) & 0xffff)) return "crc";
        if (!keys.contains(b.getLong(8))) return "key";
        if (b.getShort(6) != 3) return "type " + b.getShort(6);
        if (n < 48) return "short fix";
        Fix f = new Fix();
        f.Key = b.getLong(8);
        f.Flags = b.getInt(16);
        f.TimeMs = b.getInt(20);
        f.Lat = b.getInt(24) / 1e6;
        f.Lon = b.getInt(28) / 1e6;
        f.Track = b.getShort(36) & 0xffff;
        f.GroundSpeed = b.getShort(38) & 0xffff;
        f.Airspeed = b.getShort(40) & 0xffff;
        f.Altitude = b.getShort(42);
        f.Vario = b.getShort(44);
        f.ENL = b.getShort(46) & 0xffff;
        Fixes.add(f);
        return null;
    }

    static int Crc16(byte[] data) {
        int crc = 0;
        for (byte d : data) {
            crc ^= (d & 0xff) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xffff;
        }
        return crc;
    }
}
