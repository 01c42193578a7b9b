package com.calvonor.igcdroid;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Encodes IGC B records as SkyLines live tracking fix datagrams. All integers are big-endian; a
 * fix is 48 bytes: header (magic, CRC, type, key), flags, millisecond of the UTC day, latitude and
 * longitude in micro degrees, a reserved word, then track, ground speed, airspeed, altitude (m MSL),
 * vario and engine noise level as 16-bit words. Only location and altitude are sent.
 */
class SkyLineDataPacketHelper {

    long SLTrackingKey;
    InetSocketAddress serverAddress = null;

    private static final int MAGIC = 0x5df4b67b;
    private static final short TYPE_FIX = 3;
    private static final int FLAG_LOCATION = 0x1;
    private static final int FLAG_ALTITUDE = 0x10;
    private static final int FIX_PACKET_SIZE = 48;
    private static final int CRC_OFFSET = 4;
    private static final int ALTITUDE_OFFSET = 42;

    // CRC16-CCITT, polynomial 0x1021, starting from 0 (XModem), over the packet with its CRC field 0.
    static int CRC16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++)
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xffff;
        }
        return crc;
    }

    /**
     * The record is "B", HHMMSS, DDMMmmm N/S, DDDMMmmm E/W, validity, pressure altitude (5) and GNSS
     * altitude (5). Example: "B1234565130444N00007380WA0010000123" is 12:34:56, 51.507400,
     * -0.123000, 123 m.
     */
    DatagramPacket BRecordToPacket(String record) {
        int seconds = Integer.parseInt(record.substring(1, 3)) * 3600
                + Integer.parseInt(record.substring(3, 5)) * 60
                + Integer.parseInt(record.substring(5, 7));
        double lat = Integer.parseInt(record.substring(7, 9)) + Integer.parseInt(record.substring(9, 14)) / 60000.0;
        if (record.charAt(14) == 'S')
            lat = -lat;
        double lon = Integer.parseInt(record.substring(15, 18)) + Integer.parseInt(record.substring(18, 23)) / 60000.0;
        if (record.charAt(23) == 'W')
            lon = -lon;
        // The GNSS altitude is above the WGS84 ellipsoid; SkyLines takes metres above sea level.
        LLH llh = new LLH();
        llh._Lat = lat;
        llh._Long = lon;
        llh._Height = Integer.parseInt(record.substring(30, 35));
        int altitude = (int) Math.round(llh.SeaLevelElevation());

        // A new buffer is zero filled and big-endian: the reserved and unsent fields stay 0.
        ByteBuffer b = ByteBuffer.allocate(FIX_PACKET_SIZE);
        b.putInt(MAGIC).putShort((short) 0).putShort(TYPE_FIX).putLong(SLTrackingKey);
        b.putInt(FLAG_LOCATION | FLAG_ALTITUDE).putInt(seconds * 1000);
        b.putInt((int) Math.round(lat * 1e6)).putInt((int) Math.round(lon * 1e6));
        b.putShort(ALTITUDE_OFFSET, (short) altitude);
        b.putShort(CRC_OFFSET, (short) CRC16(b.array()));
        return new DatagramPacket(b.array(), FIX_PACKET_SIZE, serverAddress);
    }
}
