/*
 * Builds the byte packets the app sends over its transfer protocol. Most builders encode a payload
 * (UTF-16LE text, pen style, drawing area or stroke points as little-endian 16-bit values), then
 * wrap it with getTransferHeader in front and getTransferTailer behind. The tailer's XOR checksum
 * and size cover both header and payload, so the header must be built before the tailer. The
 * diagnosis and clear packets are the same frame layout written out as fixed bytes. One
 * createStrokeDataPacket overload instead cuts points into 20-byte frames, appends them to a
 * caller's list and consumes the caller's points as it goes.
 */
package com.zenvetia.signking.manager;

import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signaturesdk.Stroke;
import com.zenvetia.signking.main.Define;
import com.zenvetia.signking.util.CommonUtility;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class PacketManager {
    private static final String TAG = "PacketManager";

    /**
     * Repeated four times, closes every framed packet after the checksum and size bytes; the
     * 20-byte stroke frames also use it in their end marker.
     */
    private static final byte mFE = (byte) 0xFE;
    private static final byte mZero = (byte) 0;
    private static final byte mOne = (byte) 1;

    /**
     * Text is encoded as UTF-16LE without a byte-order mark, so each BMP character takes two bytes
     * and the header size counts bytes, not characters. Example: "AB" gives 4 data bytes and a
     * 17-byte packet (6 header, 4 data, 7 tailer).
     */
    public static byte[] createDataPacket(String name) {
        byte[] data = name.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.TextData, Define.Protocol.EncodingType.Unicode, (short) data.length);
        byte[] tailor = getTransferTailer(header, data);
        byte[] temp = CommonUtility.concatByteArray(header, data);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * A frame with no payload written out by hand: header {2,2,6,flag,0,0}, then the XOR of those
     * six bytes (7 when connected, 6 when not), the total size 7 (six header bytes plus the
     * checksum) and four 0xFE.
     */
    public static byte[] createDiagnosisPacket(boolean connected) {
        byte[] totalSize = shortToByteArray((short) 7);
        if(connected) {
            return new byte[]{2, 2, 6, 1, 0, 0, 7, totalSize[0], totalSize[1], mFE, mFE, mFE, mFE};
        }
        return new byte[]{2, 2, 6, 0, 0, 0, 6, totalSize[0], totalSize[1], mFE, mFE, mFE, mFE};
    }

    /**
     * Payload is a fixed name and version string separated by a semicolon, encoded as UTF-16LE and
     * framed the same way as createDataPacket.
     */
    public static byte[] createAppInfoPacket() {
        String appName = "FoneSign ;1.0.0";
        byte[] data = appName.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.ApplicationInfo, Define.Protocol.EncodingType.Unicode, (short) data.length);
        byte[] tailor = getTransferTailer(header, data);
        byte[] temp = CommonUtility.concatByteArray(header, data);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createAppInfoPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    public static byte[] createDeviceInfoPacket() {
        // Device model, OS release and the literal platform name, joined by semicolons in that
        // order.
        String deviceInfo = Build.MODEL + ";" + Build.VERSION.RELEASE + ";" + "Android";
        byte[] data = deviceInfo.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.DeviceInfo, Define.Protocol.EncodingType.Unicode, (short) data.length);
        byte[] tailor = getTransferTailer(header, data);
        byte[] temp = CommonUtility.concatByteArray(header, data);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createDeviceInfoPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * Payload is nine bytes of layout followed by the UTF-16LE text: a style flag byte, then left,
     * top, width and height as little-endian shorts.
     */
    public static byte[] createPPCommandPacket(String text, RectF region, boolean bold, boolean italic, boolean underLine) {
        byte[] tempData = text.getBytes(Charset.forName("UTF-16LE"));

        // RectF values are floats; the casts drop the fraction, so a left of 10.7 is sent as 10.
        final short leftS = (short) region.left;
        final short topS = (short) region.top;
        final short widthS = (short) region.width();
        final short heightS = (short) region.height();

        final byte[] left = shortToByteArray(leftS);
        final byte[] top = shortToByteArray(topS);
        final byte[] width = shortToByteArray(widthS);
        final byte[] height = shortToByteArray(heightS);
        final byte[] region9 = new byte[9];
        // Flags are OR'ed in, so any mix of bold, italic and underline can be set together; with
        // none set the byte stays 0.
        region9[0] = (byte) 0;

        if (bold) {
            region9[0] |= Define.Protocol.UBI.BOLD;
        }
        if (italic) {
            region9[0] |= Define.Protocol.UBI.ITALIC;
        }
        if (underLine) {
            region9[0] |= Define.Protocol.UBI.UNDERLINE;
        }

        region9[1] = left[0];
        region9[2] = left[1];
        region9[3] = top[0];
        region9[4] = top[1];
        region9[5] = width[0];
        region9[6] = width[1];
        region9[7] = height[0];
        region9[8] = height[1];

        final byte[] data = CommonUtility.concatByteArray(region9, tempData);
        // Uses the PP command encoding constant rather than the plain Unicode one used for text
        // packets.
        byte[] header = getTransferHeader(Define.Protocol.Category.PPCommand, Define.Protocol.PPCommand_EncodingType.SendStrokes_UTF16, (short) data.length);
        byte[] tailor = getTransferTailer(header, data);
        byte[] temp = CommonUtility.concatByteArray(header, data);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createPPCommandPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * The caller's driveType fills the header's encoding byte, so packets of this one category are
     * told apart by that byte.
     */
    public static byte[] createSharedLinPacket(String name, byte driveType) {
        byte[] data = name.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.CloudSharedLink, driveType, (short) data.length);
        byte[] tailor = getTransferTailer(header, data);
        byte[] temp = CommonUtility.concatByteArray(header, data);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * Payload: 1, 1, the colour as A,R,G,B, then each stroke's points as x and y little-endian
     * shorts, each stroke followed by four 0xFF bytes as a separator.
     */
    public static byte[] createStrokesDataPacket(ArrayList<Stroke> strokeArray, int color) {
        ArrayList<Byte> byteList = new ArrayList<>();
        byte[] colorArray = getARGB(color);
        log("color = " + CommonUtility.getReadableHexValue(colorArray));
        byteList.add((byte) 1);
        byteList.add((byte) 1);
        for (int i = 0 ; i < 4; i++) {
            byteList.add(colorArray[i]);
        }
        for (Stroke stroke : strokeArray) {
            for (Point point : stroke.mPoints) {
                final byte[] x = shortToByteArray((short) point.x);
                final byte[] y = shortToByteArray((short) point.y);

                byteList.add(x[0]);
                byteList.add(x[1]);
                byteList.add(y[0]);
                byteList.add(y[1]);
            }
            byteList.add((byte) -1);
            byteList.add((byte) -1);
            byteList.add((byte) -1);
            byteList.add((byte) -1);
        }

        // Turns the last separator into FF FF 00 00 to mark the end of the list. Example: one
        // stroke with one point (5,0) ends 05 00 00 00 FF FF 00 00. With an empty list, the two
        // bytes replaced are the last two colour bytes.
        byteList.remove(byteList.size() - 1);
        byteList.remove(byteList.size() - 1);
        byteList.add(mZero);
        byteList.add(mZero);

        byte[] strokeArray2 = CommonUtility.byteArrayListToByteArray(byteList);
        log("stroke total size = " + strokeArray2.length);
        byte[] header = getTransferHeader(Define.Protocol.Category.StrokesData, Define.Protocol.DataEncodingType.NormalStrokes, (short) strokeArray2.length);
        byte[] tailor = getTransferTailer(header, strokeArray2);
        byte[] temp = CommonUtility.concatByteArray(header, strokeArray2);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createStrokesDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    public static byte[] createClearPacket() {
        byte[] totalSize = shortToByteArray((short) 7);
        return new byte[]{2, 2, 8, 1, 0, 0, 9, totalSize[0], totalSize[1], mFE, mFE, mFE, mFE};
    }

    /**
     * Single-stroke form with a time per point: prefix 1, the pen width as one byte (values above
     * 255 wrap), the ARGB colour, then six bytes per point (time, x, y as little-endian shorts)
     * and the end marker 00 00 FF FF FF FF.
     */
    public static byte[] createStrokeDataPacket(Stroke stroke, int color, int penWidth) {
        ArrayList<Byte> byteList = new ArrayList<>();
        byte[] colorArray = getARGB(color);
        log("color = " + CommonUtility.getReadableHexValue(colorArray));
        byteList.add((byte) 1);
        byteList.add((byte) penWidth);
        for (int i = 0 ; i < 4; i++) {
            byteList.add(colorArray[i]);
        }

        for (Point point : stroke.mPoints) {
            final byte[] x = shortToByteArray((short) point.x);
            final byte[] y = shortToByteArray((short) point.y);
            // Time is cast to a short, so only its low 16 bits are sent.
            final byte [] time = shortToByteArray((short)point.time);
            byteList.add(time[0]);
            byteList.add(time[1]);
            byteList.add(x[0]);
            byteList.add(x[1]);
            byteList.add(y[0]);
            byteList.add(y[1]);
        }
        byteList.add(mZero);
        byteList.add(mZero);
        byteList.add((byte) -1);
        byteList.add((byte) -1);
        byteList.add((byte) -1);
        byteList.add((byte) -1);

        byte[] strokeArray2 = CommonUtility.byteArrayListToByteArray(byteList);
        log("stroke total size = " + strokeArray2.length);
        byte[] header = getTransferHeader(Define.Protocol.Category.StrokesData, Define.Protocol.DataEncodingType.NormalStrokes, (short) strokeArray2.length);
        byte[] tailor = getTransferTailer(header, strokeArray2);
        byte[] temp = CommonUtility.concatByteArray(header, strokeArray2);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createStrokesDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * Same point layout as the styled overload but without the style prefix; the end marker is
     * added only when stroke.isUp, so until then the packet carries points alone. With no points
     * and not up, the payload is empty and the packet is 13 bytes.
     */
    public static byte[] createStrokeDataPacket(Stroke stroke) {
        ArrayList<Byte> byteList = new ArrayList<>();

        for (Point point : stroke.mPoints) {
            final byte[] x = shortToByteArray((short) point.x);
            final byte[] y = shortToByteArray((short) point.y);
            final byte [] time = shortToByteArray((short)point.time);
            byteList.add(time[0]);
            byteList.add(time[1]);
            byteList.add(x[0]);
            byteList.add(x[1]);
            byteList.add(y[0]);
            byteList.add(y[1]);
        }
        if(stroke.isUp) {
            byteList.add(mZero);
            byteList.add(mZero);
            byteList.add((byte) -1);
            byteList.add((byte) -1);
            byteList.add((byte) -1);
            byteList.add((byte) -1);
        }

        byte[] strokeArray2 = CommonUtility.byteArrayListToByteArray(byteList);
        log("stroke total size = " + strokeArray2.length);
        byte[] header = getTransferHeader(Define.Protocol.Category.StrokesData, Define.Protocol.DataEncodingType.NormalStrokes, (short) strokeArray2.length);
        byte[] tailor = getTransferTailer(header, strokeArray2);
        byte[] temp = CommonUtility.concatByteArray(header, strokeArray2);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createStrokesDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * Unlike the other builders, this fills the caller-owned strokeByteArrayList with frames
     * padded to 20 bytes, each beginning with 1, and removes every point it encodes from the front
     * of strokeArrayList. pointSize must not exceed the points left, or get(0) throws
     * IndexOutOfBoundsException.
     */
    public static void createStrokeDataPacket(ArrayList<Point> strokeArrayList, boolean isFirstPoint, boolean isUpStroke, int pointSize, ArrayList<byte[]> strokeByteArrayList) {
        ArrayList<Byte> byteList = new ArrayList<>();
        int checkSum = 0;

        // First frame: bytes 2,2,8,0,0,0 and the first point's absolute x and y as little-endian
        // shorts; the checksum XORs these ten bytes only.
        if (isFirstPoint) {
            byteList.add(((byte) 2));//0x02
            byteList.add(((byte) 2));//0x02
            byteList.add(((byte) 8));
            byteList.add(((byte) 0));
            byteList.add(((byte) 0));
            byteList.add(((byte) 0));

            Point point = strokeArrayList.get(0);
            final byte[] x = shortToByteArray((short) point.x);
            final byte[] y = shortToByteArray((short) point.y);
            byteList.add(x[0]);
            byteList.add(x[1]);
            byteList.add(y[0]);
            byteList.add(y[1]);

            for (Byte temp : byteList) {
                checkSum ^= temp;
            }
            byteList.add(((byte) checkSum));
            // The leading 1 is inserted after the checksum is computed, so it is not part of it;
            // the frame is then 12 bytes and is zero-padded to 20.
            byteList.add(0, ((byte) 1));
            strokeArrayList.remove(0);

            while (byteList.size() < 20) {
                byteList.add(((byte) 0));
            }
            byte[] pointArray = CommonUtility.byteArrayListToByteArray(byteList);
            strokeByteArrayList.add(pointArray);

        } else {
            byteList.add(((byte) 1));
            // A full frame: nine points as one-byte dx, dy deltas (18 bytes) plus the leading 1
            // and the checksum make exactly 20 bytes, so no padding is needed.
            if (pointSize >= 9 && !isUpStroke) {
                for (int i = 0; i < 9; i++) {
                    Point point = strokeArrayList.get(0);
                    // XOR over the full values; its low byte equals the XOR of the low bytes
                    // actually written, so the stored checksum matches the frame.
                    checkSum ^= point.dx;
                    checkSum ^= point.dy;
                    byteList.add(((byte) point.dx));
                    byteList.add(((byte) point.dy));
                    strokeArrayList.remove(0);
                }
                byteList.add(((byte) checkSum));
                byte[] pointArray = CommonUtility.byteArrayListToByteArray(byteList);
                strokeByteArrayList.add(pointArray);
            } else {
                // End marker for the stroke: 00 00 followed by four 0xFE.
                byte[] upData = {0, 0, mFE, mFE, mFE, mFE};
                int i = 0;
                // Reached when fewer than nine points are given or the stroke ends; the end marker
                // is appended in both cases.
                for (i = 0; i < pointSize; i++) {
                    Point point = strokeArrayList.get(0);
                    checkSum ^= point.dx;
                    checkSum ^= point.dy;
                    byteList.add(((byte) point.dx));
                    byteList.add(((byte) point.dy));
                    strokeArrayList.remove(0);
                }
                byteList.add(((byte) checkSum));

                // The frame now holds 2*pointSize+2 bytes, so up to six points leave room for all
                // six marker bytes within 20. Example: 4 points give 10 bytes, plus 6 marker
                // bytes, plus 4 zeros.
                if (byteList.size() <= 14) {
                    for (i = 0; i < upData.length; i++) {
                        byteList.add(upData[i]);
                    }
                    while (byteList.size() < 20) {
                        byteList.add(((byte) 0));
                    }
                    byte[] pointArray = CommonUtility.byteArrayListToByteArray(byteList);
                    strokeByteArrayList.add(pointArray);

                } else {
                    // The end marker does not fit; split it across two 20-byte packets
                    int cc = 0;
                    // Fills the frame with as many marker bytes as fit. Example: 7 points make 16
                    // bytes, so 00 00 FE FE go here and the last FE FE go in the next frame; with
                    // 9 points the frame is already 20 bytes and the whole marker moves on.
                    while (byteList.size() < 20) {
                        byteList.add(upData[cc]);
                        cc++;
                    }

                    byte[] pointArray = CommonUtility.byteArrayListToByteArray(byteList);
                    strokeByteArrayList.add(pointArray);

                    byteList.clear();
                    // The continuation frame starts with 1 like the others, carries no checksum
                    // and is zero-padded to 20.
                    byteList.add(((byte) 1));
                    while (cc < upData.length) {
                        byteList.add(upData[cc]);
                        cc++;
                    }
                    while (byteList.size() < 20) {
                        byteList.add(((byte) 0));
                    }
                    pointArray = CommonUtility.byteArrayListToByteArray(byteList);
                    strokeByteArrayList.add(pointArray);
                }
            }
        }
    }

    /**
     * Same 1, pen width, ARGB prefix as the styled stroke packet, sent alone under the pen-style
     * encoding; the 6-byte payload makes a 19-byte packet.
     */
    public static byte[] createPenStyleDataPacket(int color, int penWidth) {
        ArrayList<Byte> byteList = new ArrayList<>();
        byte[] colorArray = getARGB(color);
        log("color = " + CommonUtility.getReadableHexValue(colorArray));
        byteList.add(((byte) 1));
        byteList.add(((byte) penWidth));
        for (int i = 0 ; i < 4; i++) {
            byteList.add(colorArray[i]);
        }

        byte[] penStyle = CommonUtility.byteArrayListToByteArray(byteList);
        log("PenStyle total size = " + penStyle.length);
        byte[] header = getTransferHeader(Define.Protocol.Category.StrokesData, Define.Protocol.DataEncodingType.PenStyle, (short) penStyle.length);
        byte[] tailor = getTransferTailer(header, penStyle);
        byte[] temp = CommonUtility.concatByteArray(header, penStyle);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createPenStyleDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * Payload is width then height as little-endian shorts, 4 bytes in all, giving a 17-byte
     * packet; values outside the short range wrap.
     */
    public static byte[] createDrawingAreaDataPacket(int width, int height) {
        ArrayList<Byte> byteList = new ArrayList<>();

        final byte[] bWidth = shortToByteArray((short) width);
        final byte[] bHeight = shortToByteArray((short) height);
        byteList.add(bWidth[0]);
        byteList.add(bWidth[1]);
        byteList.add(bHeight[0]);
        byteList.add(bHeight[1]);

        byte[] areaArray = CommonUtility.byteArrayListToByteArray(byteList);
        log("AreaData total size = " + areaArray.length);
        byte[] header = getTransferHeader(Define.Protocol.Category.StrokesData, Define.Protocol.DataEncodingType.DrawingArea, (short) areaArray.length);
        byte[] tailor = getTransferTailer(header, areaArray);
        byte[] temp = CommonUtility.concatByteArray(header, areaArray);
        byte[] packet = CommonUtility.concatByteArray(temp, tailor);
        log("createDrawingAreaDataPacket packet = " + CommonUtility.getReadableHexValue(packet));
        return packet;
    }

    /**
     * Little-endian, low byte first. Example: 300 (0x012C) gives {0x2C, 0x01}; -1 gives {0xFF,
     * 0xFF}.
     */
    private static byte[] shortToByteArray(short i) {
        byte[] byteArray = new byte[2];
        byteArray[0] = (byte) (i & 0xFF);
        byteArray[1] = (byte) ((i >> 8) & 0xFF);

        return byteArray;
    }

    /**
     * Unlike shortToByteArray this is big-endian, giving alpha, red, green, blue. Example:
     * 0xFF102030 gives {FF, 10, 20, 30}.
     */
    private static byte[] getARGB(int color) {
        byte[] colorBytes = new byte[4];
        colorBytes[3] = (byte) (color & 0xFF);
        colorBytes[2] = (byte) ((color >> 8) & 0xFF);
        colorBytes[1] = (byte) ((color >> 16) & 0xFF);
        colorBytes[0] = (byte) ((color >> 24) & 0xFF);
        return colorBytes;
    }

    /**
     * Six bytes: 2, 2, category, encoding, then the payload size as a little-endian short.
     */
    public static byte[] getTransferHeader(byte dataType, byte encodeType, short size) {
        byte[] tmpHeader = new byte[]{(byte) 2, (byte) 2, dataType, encodeType};
        byte[] sizeBytes = shortToByteArray(size);

        return CommonUtility.concatByteArray(tmpHeader, sizeBytes);
    }

    /**
     * Seven bytes: the XOR of every payload and header byte, the total of header, payload and this
     * checksum byte as a little-endian short, then four 0xFE. The size leaves out the size bytes
     * and terminator. Example: a 6-byte header and 4-byte payload give size 11, sent as 0B 00.
     */
    public static byte[] getTransferTailer(byte[] header, byte[] data) {
        byte checksum = (byte) 0;
        for (byte temp : data) {
            checksum ^= temp;
        }
        for (byte temp : header) {
            checksum ^= temp;
        }

        short totalSize = (short)(data.length + header.length+1);

        byte[] sizeBytes = shortToByteArray(totalSize);
        log("check sum array = " + CommonUtility.getReadableHexValue(data) + CommonUtility.getReadableHexValue(header));
        log("check sum value = " + CommonUtility.toHexString(new byte[]{checksum}));
        return new byte[]{checksum, sizeBytes[0], sizeBytes[1], mFE, mFE, mFE, mFE};
    }

    /**
     * Every packet builder logs its full hex dump through here at debug level under the class tag.
     */
    private static void log(String string) {
        Log.d(TAG, string);
    }
}
