/*
 * Turns a Bluetooth LE scan record into a BeaconInfo, or returns null when the bytes match no
 * known layout. parse tries start offsets 2 to 5 against three byte patterns. The first pattern
 * leads to reading UUID, major and minor at fixed offsets from the match. The other two return a
 * placeholder right away. bytesToHex supplies the hex text that parse splits into UUID groups.
 */
package com.belvivo.dataschool.data;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

/**
 * 蓝牙信标工具类
 */

public class BeaconParser {
    /**
     * Plain holder filled by parse; label and description start as empty strings and parse never
     * sets them.
     */
    public static class BeaconInfo {
        public String address;
        public String name;
        public String uuid;
        public int major;
        public int minor;
        public int rssi;
        public String label = "";
        public String description = "";
    }

    /**
     * Returns null for a null record, for a record with no matching pattern, or for a
     * first-pattern record too short to hold every field.
     */
    public static BeaconInfo parse(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        boolean isBeaconFormat = false;
        int startByte = 2;
        // The bound startByte + 3 < length keeps every index tested inside the array. A break
        // leaves startByte at the matching offset, and the field offsets below count from there.
        for (; startByte <= 5 && startByte + 3 < scanRecord.length; startByte++) {
            // At each offset the first pattern is tested before the other two, so the lowest
            // matching offset wins.
            if (((scanRecord[startByte + 2] & 0xff) == 0x02)
                && ((scanRecord[startByte + 3] & 0xff) == 0x15)) {
                isBeaconFormat = true;
                break;
            }
            else if (((scanRecord[startByte] & 0xff) == 0x2d)
                && ((scanRecord[startByte + 1] & 0xff) == 0x24)
                && ((scanRecord[startByte + 2] & 0xff) == 0xbf)
                && ((scanRecord[startByte + 3] & 0xff) == 0x16)) {
                // For these prefixes the result has zero major and minor, an all-zero UUID, the
                // device address (callers tell beacons apart by it), and rssi and name left unset.
                BeaconInfo info = new BeaconInfo();
                info.major = 0;
                info.minor = 0;
                info.uuid = "00000000-0000-0000-0000-000000000000";
                info.address = device == null ? null : device.getAddress();
                return info;
            }
            else if ((scanRecord[startByte] & 0xff) == 0xad
                && (scanRecord[startByte + 1] & 0xff) == 0x77
                && (scanRecord[startByte + 2] & 0xff) == 0x00
                && (scanRecord[startByte + 3] & 0xff) == 0xc6) {
                BeaconInfo info = new BeaconInfo();
                info.major = 0;
                info.minor = 0;
                info.uuid = "00000000-0000-0000-0000-000000000000";
                info.address = device == null ? null : device.getAddress();
                return info;
            }
        }
        // Index startByte + 24 must exist: with a match at 2, the UUID is bytes 6 to 21, major 22
        // to 23, minor 24 to 25 and tx power 26, so at least 27 bytes are needed.
        if (!isBeaconFormat || scanRecord.length < startByte + 25) {
            return null;
        }

        BeaconInfo info = new BeaconInfo();

        // Each value is two unsigned bytes, high byte first: bytes 0x01 and 0x02 give 1 * 256 + 2
        // = 258, and the 0xff mask keeps bytes above 127 from turning negative.
        info.major = (scanRecord[startByte + 20] & 0xff) * 0x100
                + (scanRecord[startByte + 21] & 0xff);
        info.minor = (scanRecord[startByte + 22] & 0xff) * 0x100
                + (scanRecord[startByte + 23] & 0xff);
        byte txPower = scanRecord[startByte + 24];
        info.rssi = rssi;

        // The 16 UUID bytes become 32 hex digits, which are split 8-4-4-4-12 with dashes.
        byte[] proximityUuidBytes = new byte[16];
        System.arraycopy(scanRecord, startByte + 4, proximityUuidBytes, 0, 16);
        String hexString = bytesToHex(proximityUuidBytes);
        StringBuilder sb = new StringBuilder();
        sb.append(hexString.substring(0, 8));
        sb.append("-");
        sb.append(hexString.substring(8, 12));
        sb.append("-");
        sb.append(hexString.substring(12, 16));
        sb.append("-");
        sb.append(hexString.substring(16, 20));
        sb.append("-");
        sb.append(hexString.substring(20, 32));
        // Locale.US keeps the uppercasing the same whatever the device locale.
        info.uuid = sb.toString().toUpperCase(Locale.US);

        // With no device, address and name stay null.
        if (device != null) {
            info.address = device.getAddress();
            info.name = device.getName();
        }

        return info;
    }

    /**
     * 将指定byte数组转换为16进制字符串，数组为空时返回null
     *
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking makes the byte 0 to 255. Values below 16 get a leading 0, so 10 becomes
                // "0a" and every byte takes two characters; this is what lets parse cut the UUID
                // at fixed positions.
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    sb.append(0);
                }
                sb.append(hv);
            }
            return sb.toString();
        }
        return null;
    }
}
