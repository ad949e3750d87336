/*
 * Builds and parses the framed, XOR-scrambled packets exchanged with a BLEDevice. getPacketData
 * fills a command payload, wraps it in a five-byte header, a random key byte and a two-byte
 * command code, XORs the command and payload bytes with the key and ends with an XOR checksum.
 * processDeviceResponse takes incoming chunks in arrival order and gathers them in a buffer kept
 * between calls until the length field says a whole packet is present. It then checks the checksum
 * on the still scrambled bytes, unscrambles them, copies decoded fields into the device and
 * reports the result to a listener. Chunks from one stream must arrive in order, since partial
 * data carries over between calls.
 */
package it.upmap.upmap.bluetooth;

import it.upmap.upmap.core.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

public class ProtocolManager {

    /**
     * Byte positions within a packet: header bytes at 0 to 4 (the length at 2 and 3, low byte
     * first as getHeader writes it), the key at 5, the command code at 6 and 7, data from 8, and
     * the checksum as the last byte.
     */
    private final int kBIT_SRC = 0;
    private final int kBIT_DST = 1;
    private final int kBIT_LEN_LSB = 2;
    private final int kBIT_LEN_MSB = 3;
    private final int kBIT_STS = 4;
    private final int kBIT_KEY = 5;
    private final int kBIT_CMD_LSB = 6;
    private final int kBIT_CMD_MSB = 7;
    private final int kBIT_PACK_DATA_START = 8;

    /**
     * HEADER_BYTE_SIZE counts the five header bytes plus the key, because the length field covers
     * only the command code and data; a whole packet is therefore 6 + length + 1 bytes.
     */
    private final int HEADER_BYTE_SIZE = 6;
    private final int CHECKSUM_BYTE_SIZE = 1;

    private BLEDevice currentDevice;
    /**
     * Reassembly buffer shared by successive processDeviceResponse calls; null while no partial
     * packet is pending.
     */
    private byte[] processingCommand;
    private Random mRandom;

    public ProtocolManager(BLEDevice device) {
        super();
        currentDevice = device;
        processingCommand = null;
        mRandom = new Random();
    }

    /**
     * Returns a complete scrambled packet for command. subCmd and data are read only by some
     * commands. data must not be null for commands 20 and 49, for 12, 9 and 13 with sub-commands 0
     * to 2 (including 9 with 7 or 8), and for 17 with sub-command 0. A 3-byte payload gives a
     * length field of 5 and a 12-byte packet.
     */
    public byte[] getPacketData(int command, int subCmd, byte[] data) {

        ByteArrayOutputStream bacmd = new ByteArrayOutputStream();
        ByteArrayOutputStream bapacket = new ByteArrayOutputStream();

        // Commands not listed leave the payload empty, giving a nine-byte packet whose length
        // field is 2.
        switch (command) {
            case 48:
                // The sub-command is sent first; null or empty data sends only that byte.
                bacmd.write(subCmd);
                if (data != null && data.length > 0) {
                    try {
                        bacmd.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 12:
            case 9:
            case 13:
                // -1 marks that no location byte is sent.
                int loc = -1;
                int len = -1;
                // command 9 with sub-command 8 or 7 carries an extra location byte
                if (command == 9 && (subCmd == 8 || subCmd == 7)) {
                    // Sub-command 8 becomes location 1 and 7 becomes location 0; both are then
                    // sent as sub-command 0 plus the location byte, so the length branch below
                    // also runs for them.
                    loc = (subCmd == 8) ? 1 : 0;
                    subCmd = 0;
                }

                bacmd.write(subCmd);
                if (loc >= 0) {
                    bacmd.write(loc);
                }

                // Sub-command 0 sends the size of data, as produced by Int2ByteArrayLE, rather
                // than the data itself.
                if (subCmd == 0) {
                    len = data.length;
                    try {
                        bacmd.write(BLEUtility.Int2ByteArrayLE(len));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (subCmd == 1) {

                    try {
                        bacmd.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (subCmd == 2) {
                    // last four bytes, in reverse order
                    int index = data.length - 1;
                    // Walks back from the last byte while the index stays above length minus 5, so
                    // at most four bytes go out: data {1,2,3,4,5,6} is written as 6,5,4,3, and
                    // data shorter than four bytes is sent whole in reverse.
                    while (index >= 0 && index > data.length - 5) {
                        bacmd.write(data[index]);
                        --index;
                    }
                }

                break;

            case 0:
                // Fixed two-byte payload 0, 4.
                bacmd.write(0);
                bacmd.write(4);
                break;

            case 16:
                // Current local date and time from the default calendar.
                Calendar calendar = Calendar.getInstance();

                int mYear = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so adding 1 sends months as 1 to 12.
                int mMonth = calendar.get(Calendar.MONTH) + 1;
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                int mHour = calendar.get(Calendar.HOUR_OF_DAY);
                int mMinute = calendar.get(Calendar.MINUTE);
                int mSecond = calendar.get(Calendar.SECOND);

                // The year goes out as an offset from 1900 in two bytes, low byte first; an offset
                // of 300 would be sent as 44, 1.
                mYear -= 1900;
                bacmd.write((byte) (mYear & 255));
                bacmd.write((byte) ((mYear >> 8) & 255));

                bacmd.write(mMonth);
                bacmd.write(mDay);
                bacmd.write(mHour);
                bacmd.write(mMinute);
                bacmd.write(mSecond);

                break;

            case 20:
            case 49:
                // Data is copied verbatim, with no sub-command byte.
                for (int i = 0; i < data.length; i++) {
                    bacmd.write(data[i]);
                }
                break;

            case 17:

                // Data follows the sub-command only when the sub-command is 0.
                bacmd.write(subCmd);
                if (subCmd == 0) {
                    try {
                        bacmd.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }

        byte[] header = getHeader(command, bacmd.toByteArray());
        try {
            bapacket.write(header);
            // write(int) keeps the low eight bits, so the key is 0 to 255; it stays unscrambled at
            // index 5 and is the byte the receiver XORs with.
            bapacket.write(mRandom.nextInt(256) + 0); // KEY
            bapacket.write((byte) command); // LSB
            bapacket.write((byte) ((command >> 8) & 0xFF)); // MSB

            bapacket.write(bacmd.toByteArray());

            // The zero placeholder sits outside the XOR range, which stops before the last byte,
            // and being zero it does not change the checksum taken over the whole array below.
            bapacket.write(0); // CHECKSUM placeholder

        } catch (IOException e) {
            e.printStackTrace();
        }


        // Scrambles indices 6 to length-2 in place with the key byte.
        byte[] values = encryptOrDecryptAllByteInCommand(bapacket.toByteArray());

        // The checksum is taken over the scrambled bytes, matching the receiver, which checks it
        // before unscrambling.
        byte checkSum = calculateCheckSum(values, false);
        values[values.length - 1] = checkSum;

        return values;
    }

    /**
     * Appends one received chunk and, once the buffer holds at least the length its header
     * announces, decodes it and calls the listener, then clears the buffer. With fewer bytes it
     * returns without calling the listener, keeping the data for the next call.
     */
    public void processDeviceResponse(byte[] currentDataPacket, OnProcolManagerListener protocolManagerListener) {

        // Concatenate working buffer
        if (processingCommand == null) {
            // The first chunk is copied into a new buffer; later chunks are appended by allocating
            // a larger array and copying both parts.
            processingCommand = new byte[currentDataPacket.length];
            System.arraycopy(currentDataPacket, 0, processingCommand, 0, currentDataPacket.length);
        } else {
            byte[] temp = new byte[processingCommand.length + currentDataPacket.length];
            System.arraycopy(processingCommand, 0, temp, 0, processingCommand.length);
            System.arraycopy(currentDataPacket, 0, temp, processingCommand.length, currentDataPacket.length);
            processingCommand = temp;
        }

        // Bytes 2 and 3 must both be present before the length can be read.
        if (processingCommand.length <= kBIT_LEN_MSB) { // wait for the length bytes
            return;
        }

        // The length covers the command code and data, so a length of 5 means 6 + 5 + 1 = 12 bytes
        // are expected.
        int packetLength = BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, kBIT_LEN_LSB, kBIT_LEN_MSB);
        int totalPacketLength = HEADER_BYTE_SIZE + packetLength + CHECKSUM_BYTE_SIZE;
        int processingCommandLenght = processingCommand.length;

        // The buffer is left as it is; the next call appends to it.
        if (processingCommandLenght < totalPacketLength) { // wait for more data
        } else {
            // Validate checkSum
            boolean checkSumValid = false;
            // Only an exact length is checksummed. A longer buffer is logged and keeps
            // checkSumValid false; it is still unscrambled and reported with status false, then
            // cleared together with its extra bytes.
            if (processingCommandLenght == totalPacketLength) {
                // CHECKSUM
                byte checkSum = calculateCheckSum(processingCommand, true);
                int checkSumCharValue = (int) processingCommand[processingCommand.length - 1];
                if (checkSum != processingCommand[processingCommand.length - 1]) {
                    BLEUtility.Log("processDeviceResponse() - ERROR checkSum: " + checkSum + " != packet checksum: " + checkSumCharValue);
                    checkSumValid = false;
                } else {
                    checkSumValid = true;
                }
            } else {
                BLEUtility.Log("processDeviceResponse() - ERROR processingCommandLenght: " + processingCommandLenght + " != numberOfExpectedCharsInResponse : " + totalPacketLength);
            }

            // Unscrambling has to follow the checksum test, because the checksum was computed over
            // the scrambled bytes.
            processingCommand = encryptOrDecryptAllByteInCommand(processingCommand);

            BLEUtility.Log("=== RECEIVED PACKET AFTER: " + BLEUtility.convertByteArrayToString(processingCommand));

            // Without bytes 6 and 7 there is no command code; the buffer is dropped and the
            // listener is not called.
            if (processingCommand.length <= kBIT_CMD_MSB) {
                BLEUtility.Log("processDeviceResponse() - ERROR packet too short: " + processingCommand.length);
                processingCommand = null;
                return;
            }

            int commandResponse = BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, kBIT_CMD_LSB, kBIT_CMD_MSB);
            boolean commandResponseStatusOK = false;

            // getLastFieldIndex gives the highest index the branch for this command reads, so
            // short packets are rejected before any field is decoded.
            boolean fieldsAvailable = processingCommand.length > getLastFieldIndex(commandResponse);
            if (!fieldsAvailable) {
                BLEUtility.Log("processDeviceResponse() - ERROR packet too short for command " + commandResponse + ": " + processingCommand.length);
            }

            if (checkSumValid && fieldsAvailable) {
                // For these codes byte 8 is a status: 0 means success and any other value leaves
                // the status false.
                if (commandResponse == 2 || commandResponse == 12 || commandResponse == 9 || commandResponse == 13 || commandResponse == 16) {
                    // only status have to be checked
                    int value = processingCommand[kBIT_PACK_DATA_START];
                    if (value == 0) {
                        commandResponseStatusOK = true;
                    }
                } else {
                    if (commandResponse == 4) {
                        // deviceStatus comes from bytes 8 and 9, vehicleCommunicationStatus from
                        // bytes 10 and 11.
                        currentDevice.deviceStatus = BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, kBIT_PACK_DATA_START, kBIT_PACK_DATA_START + 1);

                        currentDevice.vehicleCommunicationStatus = BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, kBIT_PACK_DATA_START + 2, kBIT_PACK_DATA_START + 3);
                        // From 0x1000 up, bit 0x100 is a flag: when set it is cleared and the
                        // restore flag becomes false, when clear the restore flag becomes true.
                        // 0x1100 becomes 0x1000 with false; 0x1000 stays and gives true. Below
                        // 0x1000 the restore flag keeps its earlier value.
                        if (currentDevice.vehicleCommunicationStatus >= 0x1000) {
                            if ((currentDevice.vehicleCommunicationStatus & 0x100) == 0x100) {
                                currentDevice.vehicleCommunicationStatus &= ~0x100;
                                currentDevice.isStsRestoreMapInProgress = false;
                            } else currentDevice.isStsRestoreMapInProgress = true;
                        }

                        // The listener sees the status after bit 0x100 has been cleared.
                        if (currentDevice.getBLEDeviceStatusListener() != null) {
                            currentDevice.getBLEDeviceStatusListener().BLEDeviceDidUpdateStatus(currentDevice.vehicleCommunicationStatus);
                        }
                        BLEUtility.Log("Protocol Manager did read status: " + currentDevice.vehicleCommunicationStatus);

                    } else if (commandResponse == 14) {
                        // Byte 18 equal to 2 marks boot mode; firmwareVersion is then left at its
                        // earlier value.
                        if (((int) processingCommand[18]) == 2) {
                            currentDevice.bootModeEnabled = true;
                        } else {
                            currentDevice.bootModeEnabled = false;
                            // Three version bytes in descending index order 12, 11, 10, each
                            // formatted from its signed byte value, then the 16-bit value from
                            // bytes 8 and 9.
                            currentDevice.firmwareVersion = String.format("%02d", processingCommand[12]) + "." + String.format("%02d", processingCommand[11]) + "." + String.format("%02d", processingCommand[10]) + "." + String.format("%d", BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, 8, 9));
                        }
                        // The boot version is read in both cases, from bytes 17, 16, 15 and the
                        // 16-bit value at 13 and 14.
                        currentDevice.bootVersion = String.format("%02d", processingCommand[17]) + "." + String.format("%02d", processingCommand[16]) + "." + String.format("%02d", processingCommand[15]) + "." + String.format("%d", BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, 13, 14));
                        BLEUtility.Log("processDeviceResponse() - kBTCommand_GETVERSION - bootModeEnabled: " + currentDevice.bootModeEnabled + " - firmwareVersion: " + currentDevice.firmwareVersion + " - bootVersion: " + currentDevice.bootVersion);
                    } else if (commandResponse == 0) {

                        String moduleVersion = String.format("%02d", BLEUtility.toUnsignedByte(processingCommand[8])) + "." + String.format("%02d", BLEUtility.toUnsignedByte(processingCommand[9])) + "." + String.format("%02d", BLEUtility.toUnsignedByte(processingCommand[10])) + "." + String.format("%02d", BLEUtility.toUnsignedByte(processingCommand[11]));

                        // The identifier spans bytes 12 to 15 and the hardware version is byte 16,
                        // the last index getLastFieldIndex requires for this code.
                        long moduleIdentifier = BLEUtility.getIntValueWithLittleEndianByteArray(processingCommand, 12, 15);

                        long hardwareVersion = BLEUtility.toUnsignedByte(processingCommand[16]);

                        currentDevice.moduleVersion = moduleVersion;
                        currentDevice.moduleIdentifier = moduleIdentifier;
                        currentDevice.hardwareVersion = hardwareVersion;

                        BLEUtility.Log("processDeviceResponse() - kBTCommand_OPENDEV - moduleVersion: " + currentDevice.moduleVersion + " - moduleIdentifier: " + currentDevice.moduleIdentifier + " - hardwareVersion: " + currentDevice.hardwareVersion);
                    } else if (commandResponse == 7) {
                        String mapVersion = "";
                        // A nonzero byte 8 means a map is present; its version is read only when
                        // bytes 9 to 12 exist, otherwise it stays an empty string.
                        boolean mapExists = (BLEUtility.toUnsignedByte(processingCommand[8]) == 0) ? false : true;
                        if (mapExists && processingCommand.length > 12) {
                            mapVersion = String.format("%02d", BLEUtility.toUnsignedByte(processingCommand[9])) + "." + String.format("%02d", BLEUtility.toUnsignedByte(processingCommand[10])) + "." + String.format("%02d", BLEUtility.toUnsignedByte(processingCommand[11])) + "." + String.format("%02d", BLEUtility.toUnsignedByte(processingCommand[12]));
                        }

                        currentDevice.mapExists = mapExists;
                        currentDevice.mapVersion = mapVersion;
                        BLEUtility.Log("processDeviceResponse() - kBTCommand_MAPVERSION - mapExists: " + currentDevice.mapExists + " - mapVersion: " + currentDevice.mapVersion);
                    } else if (commandResponse == 258) {
                        String vehicleID = "";
                        boolean vehicleIdentifiedAutomatically = false;
                        int vehicleIDPrefix = BLEUtility.toUnsignedByte(processingCommand[8]);
                        BLEUtility.Log("processDeviceResponse() - kBTCommand_GETINFOECU - " + String.format("vehicleIDPrefix: %02X", vehicleIDPrefix));
                        // A nonzero prefix with bytes 9 to 11 present gives an ID of three
                        // two-digit numbers: bytes 1,2,3 give "010203". All zeros give a null ID
                        // and no automatic identification.
                        if (vehicleIDPrefix != 0 && processingCommand.length > kBIT_PACK_DATA_START + 3) {
                            vehicleID = String.format("%02d%02d%02d", BLEUtility.toUnsignedByte(processingCommand[9]), BLEUtility.toUnsignedByte(processingCommand[10]), BLEUtility.toUnsignedByte(processingCommand[11]));
                            vehicleIdentifiedAutomatically = true;
                            if (vehicleID.equals("000000")) {
                                vehicleID = null;
                                vehicleIdentifiedAutomatically = false;
                            }
                        }
                        // VIN infos, without the trailing checksum byte
                        int vinLen = processingCommand.length - 1 - kBIT_PACK_DATA_START - 4;

                        // vinLen is the packet length minus 13, covering bytes 12 up to the one
                        // before the checksum; a 30-byte packet gives 17 bytes. With no such
                        // bytes, vehicleVIN keeps its earlier value.
                        if (vinLen > 0) {
                            byte[] vinArray = new byte[vinLen];
                            System.arraycopy(processingCommand, kBIT_PACK_DATA_START + 4, vinArray, 0, vinLen);
                            // The bytes are decoded with the platform default charset.
                            String vehicleVIN = new String(vinArray);
                            currentDevice.vehicleVIN = vehicleVIN;
                        }
                        currentDevice.vehicleID = vehicleID;
                        currentDevice.vehicleIdentifiedAutomatically = vehicleIdentifiedAutomatically;
                        BLEUtility.Log("processDeviceResponse() - kBTCommand_GETINFOECU - vehicleID: " + currentDevice.vehicleID + " - vehicleVIN: " + currentDevice.vehicleVIN + " - vehicleIdentifiedAutomatically: " + currentDevice.vehicleIdentifiedAutomatically);

                    } else if (commandResponse == 270) {

                        // Fixed layout: 16-bit rpm, speed, throttle and temperature at 8, 10, 12
                        // and 14, then a one-byte gear at 16.
                        int mRpm = BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, kBIT_PACK_DATA_START, kBIT_PACK_DATA_START + 1);
                        int mSpeed = BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, kBIT_PACK_DATA_START + 2, kBIT_PACK_DATA_START + 3);
                        int mThrottle = BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, kBIT_PACK_DATA_START + 4, kBIT_PACK_DATA_START + 5);
                        int mTk = BLEUtility.getShortValueWithLittleEndianByteArray(processingCommand, kBIT_PACK_DATA_START + 6, kBIT_PACK_DATA_START + 7);
                        int mGear = BLEUtility.toUnsignedByte(processingCommand[kBIT_PACK_DATA_START + 8]);

                        currentDevice.rpm = mRpm;
                        currentDevice.speed = mSpeed;
                        currentDevice.throttle = mThrottle;
                        currentDevice.kelvinTemperature = mTk;
                        currentDevice.gear = mGear;


                    } else {

                        // The offset of the last data byte from the data start (the data length
                        // minus one). For example, a 12-byte packet (three data bytes) gives 2.
                        int infoCmdLen = processingCommand.length - 1 - CHECKSUM_BYTE_SIZE - kBIT_PACK_DATA_START;

                        // infoCmdLen is negative only for a nine-byte packet with no data; nothing
                        // is decoded then, but the status below is still set true.
                        if (infoCmdLen >= 0) {
                            long value = 0;
                            // For codes 32 and 21 no value is read and value stays 0.
                            if (commandResponse != 32 && commandResponse != 21) {
                                value = BLEUtility.getIntValueWithLittleEndianByteArray(processingCommand, kBIT_PACK_DATA_START, kBIT_PACK_DATA_START + infoCmdLen);
                            }
                            // Only these five codes store the value; other codes just reach the
                            // listener with the unscrambled packet.
                            if (commandResponse == 260) {
                                currentDevice.rpm = value;
                                BLEUtility.Log("processDeviceResponse() - kBTCommand_XXX - rpm: " + currentDevice.rpm);
                            } else if (commandResponse == 269) {
                                currentDevice.gear = value;
                                BLEUtility.Log("processDeviceResponse() - kBTCommand_XXX - gear: " + currentDevice.gear);
                            } else if (commandResponse == 264) {
                                currentDevice.speed = value;
                                BLEUtility.Log("processDeviceResponse() - kBTCommand_XXX - speed: " + currentDevice.speed);
                            } else if (commandResponse == 268) {
                                currentDevice.kelvinTemperature = value;
                                BLEUtility.Log("processDeviceResponse() - kBTCommand_XXX - kelvinTemperature: " + currentDevice.kelvinTemperature);
                            } else if (commandResponse == 266) {
                                currentDevice.throttle = value;
                                BLEUtility.Log("processDeviceResponse() - kBTCommand_XXX - throttle: " + currentDevice.throttle);
                            }
                        }
                    }
                    // Every non-status code that passed the checksum and length checks counts as
                    // OK, whether or not a field was decoded.
                    commandResponseStatusOK = true;
                }
            }

            // notify if needed

            if (protocolManagerListener != null) {
                // The listener receives the whole unscrambled buffer, header, key and checksum
                // included; the status is false after a bad checksum, a length mismatch or missing
                // fields.
                protocolManagerListener.protocolManagerDidProcessCommand(commandResponse, processingCommand, commandResponseStatusOK);
            }

            // remove processed data
            processingCommand = null;
        }
    }

    /**
     * Highest index the response parser reads for each command. The status codes, 7 and 258 need
     * byte 8; 4 needs up to 11; 14 up to 18; 0 and 270 up to 16; any other code only the command
     * code at 7, which was already checked.
     */
    private int getLastFieldIndex(int commandResponse) {
        switch (commandResponse) {
            case 2:
            case 12:
            case 9:
            case 13:
            case 16:
            case 7:
            case 258:
                return kBIT_PACK_DATA_START;
            case 4:
                return kBIT_PACK_DATA_START + 3;
            case 14:
                return 18;
            case 0:
                return 16;
            case 270:
                return kBIT_PACK_DATA_START + 8;
            default:
                return kBIT_CMD_MSB;
        }
    }

    //////////////////////////////////////////////////
    // CREATE HEADER
    //////////////////////////////////////////////////

    private byte[] getHeader(int command, byte[] commandByteArray) {

        // The length counts the payload and the two command code bytes, not the header, key or
        // checksum.
        long dataLength = commandByteArray.length + 2;

        ByteArrayOutputStream baheader = new ByteArrayOutputStream();

        // Five bytes: fixed 0xAA and 0x01, the length with its low byte first, then a zero byte;
        // the caller appends the key.
        baheader.write(0xaa); // Start Header
        baheader.write(0x01); //prot. version

        baheader.write((byte) (dataLength & 0xFF)); // Length payload LSB byte
        baheader.write((byte) ((dataLength >> 8) & 0xFF)); // Length payload MSB byte

        baheader.write(0x00); // Reserved

        byte[] headerBytes = baheader.toByteArray();

        return headerBytes;
    }

    //Return header StringBuilder for command sending
    private String getHeader(String cmd, String data) {

        // Hex-string form of the same header: every two hex characters count as one byte, so a
        // four-character cmd with empty data gives a length of 2.
        long dataLength = 0;
        if (!Utility.isStringEmpty(cmd)) {
            dataLength += cmd.length() / 2;
        }

        if (!Utility.isStringEmpty(data)) {
            dataLength += data.length() / 2;
        }

        // Fixed "AA01", the length as two little-endian bytes in hex, then "00".
        return "AA01" + BLEUtility.getHexStringLittleEndian(dataLength, 2) + "00";
    }

    //////////////////////////////////////////////////
    // CHECKSUM
    //////////////////////////////////////////////////
    private byte calculateCheckSum(byte[] value, boolean skipLastByte) {
        // XOR of the bytes, leaving out the final one when skipLastByte is set. The sender passes
        // false because its last byte is the zero placeholder, which gives the same result; for
        // example 0xAA and 0x01 give 0xAB.
        byte checkSum = 0;
        int len;

        if (skipLastByte) {
            len = value.length - 1;
        } else {
            len = value.length;
        }

        for (int i = 0; i < len; i++) {
            checkSum ^= value[i];
        }
        return checkSum;
    }

    /**
     * XOR with the key is its own inverse, so the same call scrambles outgoing and unscrambles
     * incoming packets: with key 0x5A a byte 0x0E becomes 0x54 and returns to 0x0E. The array is
     * changed in place and returned; shorter arrays are logged and returned unchanged.
     */
    private byte[] encryptOrDecryptAllByteInCommand(byte[] value) {
        if (value.length >= kBIT_KEY + 4) { // header, key, command and checksum bytes
            byte encrByte = value[kBIT_KEY]; // random byte during command submission
            // Starts at the command code and stops before the checksum, so the header and key stay
            // readable.
            for (int i = kBIT_CMD_LSB; i < value.length - 1; i++) {
                value[i] = (byte) (value[i] ^ encrByte);
            }
        } else {
            BLEUtility.Log("Invalid packet lenght");
        }

        return value;
    }

    // interface to notify that data packet is ready
    public interface OnProcolManagerListener {
        /**
         * Called once for each packet processDeviceResponse completes, with the command code read
         * from bytes 6 and 7.
         */
        void protocolManagerDidProcessCommand(int command, byte[] responseDataPacket, boolean commandResponseStatusOK);
    }

}
