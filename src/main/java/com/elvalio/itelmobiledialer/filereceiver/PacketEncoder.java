/*
 * Builds the packets that PacketDecoder reads. Each one is a 3-byte header (a type byte and a
 * big-endian 2-byte total length that includes the header) followed by a body, written through
 * ByteBuffer's default big-endian order. An id goes out as 2 bytes when it is not above
 * FileConfig.maxValue. Otherwise it takes 4 bytes, and encodeInt sets the top bit of the first
 * byte, which is how the decoder tells the sizes apart.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import app.logging.AppLogger;

import java.nio.ByteBuffer;

public final class PacketEncoder {

    public static boolean loggingEnabled = true;

    private static byte[] writeSegment(short segmentType, short segmentLength, byte[] value) {
        // A segment is a type byte, a 2-byte big-endian length, then the first segmentLength bytes
        // of value. If value is shorter than that, arraycopy throws.
        byte[] segmentPacket = new byte[segmentLength + 3];

        segmentPacket[0] = (byte) (segmentType & 0xFF);
        segmentPacket[1] = (byte) ((segmentLength >> 8) & 0xFF);
        segmentPacket[2] = (byte) (segmentLength & 0xFF);
        System.arraycopy(value, 0, segmentPacket, 3, segmentLength);

        return segmentPacket;
    }

    public static byte[] buildDataPacket(int sequence, int dataBytes, String keyString, byte[] data) {
        int size = sequence > FileConfig.maxValue ? 4 : 2;
        // total packet length, including the 3-byte packet header
        short segmentLength = (short) ((sequence == 0 ? (size + 9 + keyString.getBytes().length) : (size + 6)) + dataBytes + 3);

        // For example, a 2-byte id with 100 data bytes gives 2+6+100+3 = 111: the 3-byte header, a
        // 5-byte id segment and a 103-byte data segment. When sequence is 0, a key segment is
        // added with its length written as 32, so the buffer size matches only when keyString
        // encodes to 32 bytes.
        ByteBuffer packet = ByteBuffer.allocate(segmentLength);
        packet.put((byte) 1);
        packet.putShort(segmentLength);

        //Segment 1
        if (size == 2) {
            packet.put(writeSegment((short) 1, (short) 2, encodeShort((short) sequence)));
        } else {
            packet.put(writeSegment((short) 1, (short) 4, encodeInt(sequence)));
        }

        //Segment 2
        packet.put(writeSegment((short) 2, (short) dataBytes, data));

        // Only the packet with sequence 0 carries the key segment.
        if (sequence == 0) {
            //Segment 3
            packet.put(writeSegment((short) 3, (short) 32, keyString.getBytes()));
        }

        return packet.array();
    }

    public static byte[] buildAckDataPacket(int sequences[], int size) {
        if (loggingEnabled) {
            AppLogger.debug("****************Creating ACK_DATA Packet****************");
        }
        // Only the first size entries of sequences are sized and written.
        short segmentLength = (short) (calculateAckDataLength(sequences, size) + 3);

        ByteBuffer packet = ByteBuffer.allocate(segmentLength);
        packet.put((byte) 2);
        packet.putShort(segmentLength);

        for (int i = 0; i < size; i++) {
            // 4-byte ids carry the marker through encodeInt. A 2-byte id is read back as 2 bytes
            // only when its top bit is clear, which means a value up to 32767.
            if (sequences[i] > FileConfig.maxValue) {
                packet.put(encodeInt(sequences[i]));
            } else {
                packet.putShort((short) sequences[i]);
            }
            if (loggingEnabled) {
                AppLogger.debug("Sequenece Id :" + sequences[i] + " length: " + packet.array().length);
            }
        }
        return packet.array();
    }

    public static byte[] buildConfirmationPacket(int sequenceId) {

        int size = (sequenceId > FileConfig.maxValue) ? 4 : 2;
        // 5 is the header plus a 2-byte id, and 7 is the header plus a 4-byte id. PacketDecoder
        // uses these lengths to pick the id size.
        int packetSize = (size == 2) ? 5 : 7;
        ByteBuffer packet = ByteBuffer.allocate(packetSize);
        packet.put((byte) 5);
        packet.putShort((short) packetSize);


        if (size == 2) {
            packet.putShort((short) sequenceId);
        } else if (FileConfig.enabled) {
            packet.put(encodeInt(sequenceId));
        } else {
            packet.putInt(sequenceId);
        }

        if (loggingEnabled) {
            AppLogger.debug("****************Creating CONFIRMATION Packet****************");
            AppLogger.debug("CONFIRMATION Packet sequence Id :" + sequenceId);
        }

        return packet.array();
    }

    public static byte[] buildAckConfirmationPacket(int sequenceId) {
        int size = (sequenceId > FileConfig.maxValue) ? 4 : 2;
        int packetSize = (size == 2) ? 5 : 7;

        ByteBuffer packet = ByteBuffer.allocate(packetSize);
        packet.put((byte) 6);
        packet.putShort((short) packetSize);

        if (size == 2) {
            packet.putShort((short) sequenceId);
        } else if (FileConfig.enabled) {
            packet.put(encodeInt(sequenceId));
        } else {
            packet.putInt(sequenceId);
        }

        if (loggingEnabled) {
            AppLogger.debug("****************Creating ACK_CONFIRMATION Packet****************");
            AppLogger.debug("ACK_CONFIRMATION Packet sequence Id :" + sequenceId);
        }

        return packet.array();
    }

    private static short calculateAckDataLength(int sequences[], int size) {
        int length = 0;
        for (int i = 0; i < size; i++) {
            if (sequences[i] > FileConfig.maxValue) {
                length += 4;
            } else {
                length += 2;
            }
            length = (short) length;
        }
        AppLogger.debug("Calculated ack data length " + length);
        return (short) length;
    }

    private static byte[] encodeShort(short sequenceNumber) {
        byte[] bytes = new byte[2];
        // Big-endian, so 258 becomes 01 02.
        bytes[1] = (byte) (sequenceNumber & 0xFF);
        bytes[0] = (byte) ((sequenceNumber >>> 8) & 0xFF);
        return bytes;
    }

    private static byte[] encodeInt(int sequenceNumber) {
        byte[] bytes = new byte[4];

        bytes[3] = (byte) (sequenceNumber & 0x000000FF);
        bytes[2] = (byte) ((sequenceNumber >>> 8) & 0x000000FF);
        bytes[1] = (byte) ((sequenceNumber >>> 16) & 0x000000FF);
        // The top bit is forced on and bit 31 of the input is dropped, so 65536 becomes 80 01 00
        // 00.
        bytes[0] = (byte) (((sequenceNumber >>> 24) & 0x0000007F) | 0x00000080);

        return bytes;
    }
}
