/*
 * Parses file-transfer packets. Each packet starts with a 3-byte header: a type byte from 1 to 6,
 * then a big-endian 2-byte total length that includes the header. getPayloadType and
 * getPayloadLength read that header. The parse methods take the length as an argument and start
 * reading at offset 3. DATA bodies are type-length-value segments. ACK_DATA bodies are a run of 2-
 * or 4-byte ids, told apart by the top bit of each id's first byte. ASK, CONFIRMATION and
 * ACK_CONFIRMATION bodies hold one id whose size follows from the packet length.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import app.logging.AppLogger;

public final class PacketDecoder {

    /**
     * Public and static, so one assignment turns off every debug-logging branch in this class.
     */
    public static boolean loggingEnabled = true;

    /**
     * @param packet packet array
     * @return payload type if valid else -101
     */
    public static int getPayloadType(byte[] packet) {

        // An empty array gets the same -101 result as an unknown type, so byte 0 is never read.
        if (packet.length == 0) {
            return -101;
        }

        // Masking with 0xff makes the byte unsigned. For example, 0x81 becomes 129 rather than
        // -127 and so fails the 1-to-6 check.
        int index = 0, type = (int) (packet[index] & 0xff);
        if (isInvalidPayloadType(type)) {
            if (loggingEnabled) {
                AppLogger.debug("Payload type not valid");
            }
            return -101;
        }
        if (loggingEnabled) {
            AppLogger.debug("Payload type :" + payloadTypeName(type));
        }
        return type;
    }

    public static int getPayloadLength(byte[] packet) {
        // The length sits in bytes 1 and 2, big-endian. A header of 01 00 2A gives 42, and an
        // array shorter than 3 bytes gives 0.
        int index = 1;
        if (packet.length < index + 2) {
            return 0;
        }
        int payloadLength = (packet[index] & 0xff) << 8 |
                (packet[index + 1] & 0xff);

        if (loggingEnabled) {
            AppLogger.debug("Payload Length : " + payloadLength);
        }
        return payloadLength;
    }

    public static FileReceiver.data parseDataPacket(int packetLength, byte[] packet) {

        if (loggingEnabled) {
            AppLogger.debug("*******************Parsing DATA Packet********************");
        }
        int segmentType;
        int sequenceId = 0;
        int dataLength;
        int index = 3;
        byte fileBytes[] = null;
        String keyString = null;

        // Reading stops at the smaller of the declared length and the array size. A declared 50
        // with a 40-byte array stops at 40, and a declared 30 with a 40-byte array ignores the
        // last 10 bytes.
        int limit = Math.min(packetLength, packet.length);

        // Each segment needs 3 bytes of header, its type byte and a 2-byte big-endian length,
        // before its data.
        while (index + 3 <= limit) {
            segmentType = (int) (packet[index++] & 0xff);
            dataLength = (int) (packet[index++] & 0xff) << 8;
            dataLength |= (int) (packet[index++] & 0xff);
            // When a segment claims more bytes than remain, parsing ends. Any field not yet seen
            // keeps its default: sequence 0, and a null payload or key.
            if (dataLength > limit - index) {
                break;
            }
            switch (segmentType) {
                case 1:
                    if (dataLength == 2) {
                        // A 2-byte id reads as unsigned big-endian, so 01 02 gives 258.
                        sequenceId = ((packet[index++] & 0xff) << 8) | (int) (packet[index++] & 0xff);
                    } else if (dataLength == 4) {
                        // 4-byte ids carry the marker bit, which is always stripped here,
                        // whatever FileConfig.enabled is.
                        sequenceId = readSequenceId(true, packet, index);
                        index += 4;
                    }
                    if (loggingEnabled) {
                        AppLogger.debug("Data packet sequence ID : " + sequenceId);
                    }
                    break;
                case 2:
                    // The payload is copied into its own array, so the result does not share the
                    // packet buffer.
                    fileBytes = new byte[dataLength];
                    System.arraycopy(packet, index, fileBytes, 0, dataLength);
                    index += dataLength;
                    if (loggingEnabled) {
                        AppLogger.debug("Data packet  Data length : " + dataLength);
                    }
                    break;
                case 3:
                    // The key bytes are decoded with the platform default charset.
                    keyString = new String(packet, index, dataLength);
                    index += dataLength;
                    if (loggingEnabled) {
                        AppLogger.debug("Data packet  MD5 String : " + keyString);
                    }
                    break;
                default:
                    break;
            }
        }

        FileReceiver.data dataPacket = new FileReceiver.data();
        dataPacket.sequence = sequenceId;
        dataPacket.md5 = keyString;
        dataPacket.payload = fileBytes;
        return dataPacket;
    }

    public static int[] parseAckDataPacket(int length, byte[] packet) {

        int index = 3;
        // A first pass sizes the array by counting only complete entries. A trailing partial entry
        // is dropped, and this loop never reads past the limit.
        int sequences[] = new int[countAckDataEntries(length, packet)];
        if (loggingEnabled) {
            AppLogger.debug("******************Parsing ACK_DATA Packet******************");
            AppLogger.debug("Number of ack data sequenceId received " + sequences.length);
        }
        for (int i = 0; i < sequences.length; i++) {
            // When the top bit of the first byte is set, the entry is a 4-byte id and its marker
            // is stripped: 80 01 00 00 gives 65536. Otherwise the entry is 2 bytes.
            if (((byte) ((packet[index] >>> 7) & 0x1)) == 1) {
                sequences[i] = readSequenceId(true, packet, index);
                index += 4;
            } else {
                sequences[i] = ((packet[index++] & 0xff) << 8) | (packet[index++] & 0xff);
            }
            if (loggingEnabled) {
                AppLogger.debug("Received Ack data sequenceID " + sequences[i]);
            }
        }

        return sequences;
    }

    public static void parseAskPacket(int packetSize, byte[] packet) {
        int sequenceId;
        // The id size is the declared length minus the 3-byte header: 5 gives a 2-byte id and 7
        // gives a 4-byte id. Any other length, or an array too short for the id, yields 0. The id
        // found here is only written to the log.
        int sequenceIdLength = (packetSize - 3);
        if (sequenceIdLength == 2 && packet.length >= 5) {
            sequenceId = ((packet[3] & 0xff) << 8) | (int) (packet[4] & 0xff);
        } else if (sequenceIdLength == 4 && packet.length >= 7) {
            // Unlike ACK_DATA entries, these ids have the marker stripped only when
            // FileConfig.enabled is set.
            sequenceId = readSequenceId(FileConfig.enabled, packet, 3);
        } else {
            sequenceId = 0;
        }
        if (loggingEnabled) {
            AppLogger.debug("*****************Parsing ASK Packet*******************");
            AppLogger.debug("Received Ask packet sequenceId length :" + sequenceIdLength +
                    "\nAsk packet sequenceId :" + sequenceId);
        }
    }

    public static int parseConfirmationPacket(int packetSize, byte[] packet) {
        int sequenceId;
        int sequenceIdLength = packetSize - 3;
        if (sequenceIdLength == 2 && packet.length >= 5) {
            sequenceId = ((packet[3] & 0xff) << 8) | (int) (packet[4] & 0xff);
        } else if (sequenceIdLength == 4 && packet.length >= 7) {
            // Same size rule as ASK packets. The marker is stripped only when FileConfig.enabled
            // is set, which is when PacketEncoder sets it for these packets.
            sequenceId = readSequenceId(FileConfig.enabled, packet, 3);
        } else {
            sequenceId = 0;
        }

        if (loggingEnabled) {
            AppLogger.debug("**************Parsing CONFIRMATION Packet****************");
            AppLogger.debug("Confirmation packet sequenceId length :" + sequenceIdLength +
                    "\nConfirmation packet sequenceId :" + sequenceId);
        }
        return sequenceId;
    }

    public static int parseAckConfirmationPacket(int packetSize, byte[] packet) {
        int sequenceId;
        int sequenceIdLength = packetSize - 3;
        if (sequenceIdLength == 2 && packet.length >= 5) {
            sequenceId = ((packet[3] & 0xff) << 8) | (int) (packet[4] & 0xff);
        } else if (sequenceIdLength == 4 && packet.length >= 7) {
            // Same length-to-size rule and FileConfig.enabled handling as CONFIRMATION packets.
            sequenceId = readSequenceId(FileConfig.enabled, packet, 3);
        } else {
            sequenceId = 0;
        }
        if (loggingEnabled) {
            AppLogger.debug("*************Parsing ACK_CONFIRMATION Packet**************");
            AppLogger.debug("Ack Confirmation packet sequenceId length :" + sequenceIdLength +
                    "\nAck Confirmation packet sequenceId :" + sequenceId);
        }
        return sequenceId;
    }

    private static boolean isInvalidPayloadType(int payloadType) {
        // The accepted types are exactly 1 to 6, so 0 and every value above 6 are invalid.
        return payloadType != 1
                && payloadType != 2
                && payloadType != 3
                && payloadType != 4
                && payloadType != 5
                && payloadType != 6;
    }

    private static String payloadTypeName(int value) {
        String name;
        // Used only to name the type in the debug log. Its one caller runs it after validation, so
        // the null branch isn't reached there.
        switch ((byte) value) {
            case 0x01:
                name = "PAYLOAD_TYPE_DATA";
                break;
            case 0x02:
                name = "PAYLOAD_TYPE_ACK_DATA";
                break;
            case 0x03:
                name = "PAYLOAD_TYPE_ASK";
                break;
            case 0x04:
                name = "PAYLOAD_TYPE_ECHO";
                break;
            case 0x05:
                name = "PAYLOAD_TYPE_CONFIRMATION";
                break;
            case 0x06:
                name = "PAYLOAD_TYPE_ACK_CONFIRMAIION";
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    /**
     * Reads a 4-byte big-endian sequence id; when {@code enabled} is set the
     * marker bit (highest bit of the first byte) is stripped.
     */
    private static int readSequenceId(boolean enabled, byte[] packet, int index) {
        int sequenceId;
        if (enabled) {
            // For bytes 80 01 00 00, this branch gives 65536. The branch below keeps the top bit
            // and gives 0x80010000, which as an int is -2147418112.
            sequenceId = (packet[index] & 0x7f) << 24 | (packet[index + 1] & 0xff) << 16
                    | (packet[index + 2] & 0xff) << 8 | (packet[index + 3] & 0xff);
        } else {
            sequenceId = (packet[index] & 0xff) << 24 | (packet[index + 1] & 0xff) << 16
                    | (packet[index + 2] & 0xff) << 8 | (packet[index + 3] & 0xff);
        }
        return sequenceId;
    }

    private static int countAckDataEntries(int lengthIndex, byte packet[]) {
        int entryCount = 0;
        int index = 3;
        int limit = Math.min(lengthIndex, packet.length);
        while (index < limit) {
            // Each entry is sized by the top bit of its first byte. For a body of 00 05 80 00 01
            // 00, a 2-byte entry and then a 4-byte entry are counted, giving 2. Counting stops
            // when the bytes left are fewer than the next entry needs.
            int entrySize = ((byte) ((packet[index] >>> 7) & 0x1) == 1) ? 4 : 2;
            if (entrySize > limit - index) {
                break;
            }
            index += entrySize;
            entryCount++;
        }
        return entryCount;
    }
}
