/*
 * Runs a firmware update and a few single commands against a device over one BLE GATT
 * characteristic, using a singleton that keeps all state between calls. Each public start method
 * stores the service and characteristic and starts a new thread, and most of them first replace
 * the two semaphores. On that thread sendOtaCmd frames a command as length, command byte, payload
 * and CRC32, and sendPacket splits it into writes of at most MAXIMUM_APP_PAYLOAD bytes. Each write
 * waits for setGATTWriteComplete, and each command waits for otaCmdResponse, so the caller must
 * feed both from its GATT callbacks or every wait runs into its timeout. The update thread parses
 * the packed file into partitions and sends set-version, then type, header, data and verify for
 * each partition, then reset, and reports through AmotaCallback. mStopOta, isStop and
 * isPacketAcknowledged are shared between the update thread, the stop thread and the response path
 * to end a transfer between packets.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.quarinex.ivyapp.sugrsmartivy.main.ble.tool.CrcCalculator;
import com.quarinex.ivyapp.sugrsmartivy.main.device.AmOtaConnectCallBack;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.update.OTAStatusCallback;
import com.quarinex.ivyapp.sugrsmartivy.util.ConvertUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * getInstance returns one shared instance, so every caller sees the same file, flags, semaphores
 * and callback list.
 */
public class AmOtaManager {

    public static AmOtaManager getInstance() {

        return SingletoHolder.instance;
    }

    /**
     * The holder class is only initialised on the first getInstance call, so the instance and the
     * constructor's list entries are created lazily and once.
     */
    private static class SingletoHolder {
        public static AmOtaManager instance = new AmOtaManager();

    }


    /**
     * The wire byte of each command comes from amOtaCmd2Byte and amOtaByte2Cmd, not from the
     * ordinal, so reordering these constants does not change the protocol.
     */
    public enum eAmotaCommand {
        AMOTA_CMD_UNKNOWN,
        AMOTA_CMD_FW_HEADER,
        AMOTA_CMD_FW_DATA,
        AMOTA_CMD_FW_VERIFY,
        AMOTA_CMD_FW_RESET,
        AMOTA_CMD_FW_GET_VERSION,
        AMOTA_CMD_FW_SET_VERSION,
        AMOTA_CMD_FW_CANCEL,
        AMOTA_CMD_BLE_CONNECTED,
        AMOTA_CMD_FW_TYPE,
    }

    /**
     * Both lists are filled by the private constructor with the single value 1; isSupportOTA reads
     * only the device list.
     */
    public static ArrayList<Integer> SUPPORT_FW_PROTOCAL_VERSION = new ArrayList<>();
    public static ArrayList<Integer> SUPPORT_DEVICE_PROTOCAL_VERSION = new ArrayList<>();


    /**
     * Within this class amOtaStart only ever returns AMOTA_STATUS_SUCCESS; real outcomes arrive
     * later through AmotaCallback.
     */
    public enum eAmotaStatus {
        AMOTA_STATUS_SUCCESS,

        AMOTA_STATUS_CRC_ERROR,

        AMOTA_STATUS_INVALID_HEADER_INFO,

        AMOTA_STATUS_INVALID_PKT_LENGTH,

        AMOTA_STATUS_INSUFFICIENT_BUFFER,

        AMOTA_STATUS_UNKNOWN_ERROR,

        AMOTA_STATUS_OTA_FILE_PARSE_ERROR,

        AMOTA_STATUS_MAX
    }

    private static final String TAG = AmOtaManager.class.getSimpleName();

    /**
     * Filled by addAmotaCallbacks and amOtaStart with no duplicate check, so a callback added
     * twice receives every event twice; events are delivered on the update, stop or response
     * thread, not on the caller's.
     */
    private List<AmotaCallback> amotaCallbacks = new ArrayList<>();
    // Volatile: stopRunnable spins on it while the update thread and the main thread set it.
    private static volatile boolean isPacketAcknowledged = false;

    public interface AmotaCallback {
        void progressUpdate(int progress);

        void updateStart();

        void updateFailed(int reason);// 1 when a BLE service is set, 2 otherwise

        void updateSuccess();
    }

    /**
     * Path opened read-only by startOtaUpdate; set only by amOtaStart.
     */
    private String mSelectedFile;
    /**
     * Starts as the file length, grows in parseFW by each partition's data size, and is then
     * overwritten by each header sent in sendFwHeader.
     */
    private long mFileSize;
    /**
     * Filled from bytes 4 to 7 of a header response, lowest byte first; for example 00 10 00 00
     * gives 4096.
     */
    private int mFileOffset;
    /**
     * Opened by startOtaUpdate and read sequentially by parseFW, sendFwHeader and
     * sentFwDataPacket, which depend on each other's file pointer; closed on every exit of the
     * update, by reset and by a cancel response.
     */
    private RandomAccessFile randomAccessFile;

    private BluetoothGattCharacteristic mAmotaRxChar;

    /**
     * Both start with zero permits and are replaced by every start method except sendStop, so a
     * release only wakes a thread waiting on the current objects.
     */
    private Semaphore dataWriteSemaphore = null;
    private Semaphore cmdResponseSemaphore = null;

    private final int AMOTA_PACKET_SIZE = 528;
    private final int AMOTA_LENGTH_SIZE_IN_PKT = 2;
    private final int AMOTA_CMD_SIZE_IN_PKT = 1;
    private final int AMOTA_CRC_SIZE_IN_PKT = 4;
    /**
     * Length field plus command byte, 3 bytes; a BLE_CONNECTED response must be at least two bytes
     * longer to carry its version byte.
     */
    private final int AMOTA_HEADER_SIZE_IN_PKT = (AMOTA_LENGTH_SIZE_IN_PKT + AMOTA_CMD_SIZE_IN_PKT);


    /**
     * Largest single characteristic write; static, so a value set by setMaxPayload applies to
     * every later transfer.
     */
    private static int MAXIMUM_APP_PAYLOAD = 20;
    /**
     * Payload bytes per FW_DATA command, kept so that one data command fills exactly two writes.
     */
    private static int AMOTA_FW_PACKET_SIZE = 512;


    private BLEService mBluetoothLeService;

    /**
     * When set, sendOneFrame refuses every write; startOtaUpdate also reports no failure while it
     * holds.
     */
    private boolean mStopOta;
    /**
     * Set by sendStop and stopRunnable; it ends the data loop before the next packet and makes
     * successful responses set mStopOta.
     */
    private boolean isStop = false;

    /**
     * Both timeouts are in milliseconds; the verify command waits 5000 instead.
     */
    private int WAIT_RESPONSE_TIMEOUT_MILLSECOND = 3000;
    private int WAIT_WRITECALLBACK_TIMEOUT_MILLSECOND = 3000;

    /**
     * True from amOtaStart until sendStop; nothing else here clears it, so it stays true after a
     * finished or failed update.
     */
    private boolean isOta = false;

    private String otaDeviceAddress;

    private OTAStatusCallback otaStatusCallbacks;

    public void setOtaStatusCallbacks(OTAStatusCallback otaStatusCallbacks) {
        this.otaStatusCallbacks = otaStatusCallbacks;
    }

    public OTAStatusCallback getOtaStatusCallback() {
        return otaStatusCallbacks;
    }

    private String otaDeviceName;

    /**
     * One partition entry from the firmware file's table: its version string, its offset and total
     * length in the file, and its table index, which is sent as the firmware type byte.
     */
    class OTAFW {
        public String versionName;
        public int offset;
        public int length;
        public int type;

        public OTAFW(String versionName, int offset, int length, int type) {
            this.versionName = versionName;
            this.offset = offset;
            this.length = length;
            this.type = type;
        }

        @Override
        public String toString() {
            return "OTAFW{" +
                    "versionName='" + versionName + '\'' +
                    ", offset=" + offset +
                    ", length=" + length +
                    ", type=" + type +
                    '}';
        }
    }

    /**
     * Runs once for the singleton, so each support list holds the value 1 once.
     */
    private AmOtaManager() {
        SUPPORT_FW_PROTOCAL_VERSION.add(1);
        SUPPORT_DEVICE_PROTOCAL_VERSION.add(1);
    }

    /**
     * True when the value given to setOtaFWProtocolVersion is in SUPPORT_DEVICE_PROTOCAL_VERSION,
     * which holds only 1.
     */
    public boolean isSupportOTA() {
        return SUPPORT_DEVICE_PROTOCAL_VERSION.contains(otaFWProtocolVersion);
    }

    public int getDeviceProtocolVersion() {
        return deviceProtocolVersion;
    }

    /**
     * Set only through setOtaFWProtocolVersion; parseFW reads a protocol version from the file but
     * only logs it.
     */
    private int otaFWProtocolVersion;
    /**
     * Stays 0 until a BLE_CONNECTED response arrives, then holds the device's byte, or -1 for a
     * response too short to carry it; only 1 makes startOtaUpdate send partitions, and -1 makes
     * parseFW drop partitions named with "sap".
     */
    private int deviceProtocolVersion;
    /**
     * Versions already on the device; parseFW skips a partition whose version string is listed
     * here unless MyDevicesFragment.isBeta is set.
     */
    private List<String> devicesVersionList = new ArrayList<>();

    public void addDevicesVersion(String device_version_number) {
        devicesVersionList.add(device_version_number);
    }

    public void setOtaFWProtocolVersion(int otaFWProtocolVersion) {
        this.otaFWProtocolVersion = otaFWProtocolVersion;
    }


    /**
     * Clears parsed file state and closes the file, but leaves callbacks, flags, semaphores and
     * deviceProtocolVersion untouched.
     */
    public void reset() {
        devicesVersionList.clear();
        if (versionData != null) {
            versionData.clear();
            versionData.position(0);
        }
        otafws.clear();
        setVersionData = null;
        mFileSize = 0;
        mFileOffset = 0;
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Worked number: a payload of 20 gives a data size of 33, and a 33-byte FW_DATA command is 2 +
     * 1 + 33 + 4 = 40 bytes, exactly two writes of 20.
     */
    static void setMaxPayload(int payload) {
        MAXIMUM_APP_PAYLOAD = payload;
        // two frames minus header (3) and crc (4)
        AMOTA_FW_PACKET_SIZE = MAXIMUM_APP_PAYLOAD * 2 - 7;
        Log.d("BLE", "setMaxPayload: " + payload);
    }


    /**
     * Each byte becomes two upper-case hex digits and a space, so output is three characters per
     * byte, and empty input gives an empty string.
     */
    private String formatHex2String(byte[] array) {
        StringBuilder sb = new StringBuilder(array.length);
        for (byte b : array) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    /**
     * Returns false on timeout and also on interruption, which is only logged, so callers treat
     * both as a failed write.
     */
    private boolean waitGATTWriteComplete(long timeout_mills) {
        boolean result = false;
        try {
            result = dataWriteSemaphore.tryAcquire(timeout_mills, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
        return result;
    }

    /**
     * A write before any start method (the Wi-Fi setup message) has no waiter to release.
     */
    public void setGATTWriteComplete() {
        // Each call adds one permit; a permit added while nobody waits lets the next write of the
        // same semaphore pass without waiting.
        if (dataWriteSemaphore != null) {
            dataWriteSemaphore.release();
        }
    }

    /**
     * Consumes one permit from otaCmdResponse; false after the timeout means no accepted response
     * arrived in time.
     */
    private boolean waitCmdResponse(long timeout_mills) {
        boolean result = false;
        try {
            result = cmdResponseSemaphore.tryAcquire(timeout_mills, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
        return result;
    }

    /**
     * Only otaCmdResponse calls this, once for each known command answered with status 0.
     */
    private void cmdResponseArrived() {
        cmdResponseSemaphore.release();
    }

    /**
     * Maps the commands to the bytes 0x00 to 0x09 in declaration order; the default branch also
     * gives 0x00.
     */
    public byte amOtaCmd2Byte(eAmotaCommand eCmd) {
        byte ret;
        switch (eCmd) {

            case AMOTA_CMD_UNKNOWN:
                ret = 0x00;
                break;

            case AMOTA_CMD_FW_HEADER:
                ret = 0x01;
                break;

            case AMOTA_CMD_FW_DATA:
                ret = 0x02;
                break;

            case AMOTA_CMD_FW_VERIFY:
                ret = 0x03;
                break;

            case AMOTA_CMD_FW_RESET:
                ret = 0x04;
                break;

            case AMOTA_CMD_FW_GET_VERSION:
                ret = 0x05;
                break;

            case AMOTA_CMD_FW_SET_VERSION:
                ret = 0x06;
                break;

            case AMOTA_CMD_FW_CANCEL:
                ret = 0x07;
                break;

            case AMOTA_CMD_BLE_CONNECTED:
                ret = 0x08;
                break;
            case AMOTA_CMD_FW_TYPE:
                ret = 0x09;
                break;

            default:
                ret = 0x00;
                break;
        }

        return ret;
    }

    /**
     * Masks to 0 to 255 first; any byte above 0x09 maps to AMOTA_CMD_UNKNOWN, which otaCmdResponse
     * drops without releasing a waiter.
     */
    private eAmotaCommand amOtaByte2Cmd(int byCmd) {
        eAmotaCommand eCmd;

        switch (byCmd & 0xFF) {
            case 0x00:
                eCmd = eAmotaCommand.AMOTA_CMD_UNKNOWN;
                break;

            case 0x01:
                eCmd = eAmotaCommand.AMOTA_CMD_FW_HEADER;
                break;

            case 0x02:
                eCmd = eAmotaCommand.AMOTA_CMD_FW_DATA;
                break;

            case 0x03:
                eCmd = eAmotaCommand.AMOTA_CMD_FW_VERIFY;
                break;

            case 0x04:
                eCmd = eAmotaCommand.AMOTA_CMD_FW_RESET;
                break;

            case 0x05:
                eCmd = eAmotaCommand.AMOTA_CMD_FW_GET_VERSION;
                break;

            case 0x06:
                eCmd = eAmotaCommand.AMOTA_CMD_FW_SET_VERSION;
                break;
            case 0x07:
                eCmd = eAmotaCommand.AMOTA_CMD_FW_CANCEL;
                break;


            case 0x08:
                eCmd = eAmotaCommand.AMOTA_CMD_BLE_CONNECTED;
                break;
            case 0x09:
                eCmd = eAmotaCommand.AMOTA_CMD_FW_TYPE;
                break;

            default:
                eCmd = eAmotaCommand.AMOTA_CMD_UNKNOWN;
                break;
        }
        return eCmd;
    }

    /**
     * This is where amOtaStop and a failing response take effect: the next write of any packet is
     * refused, and the caller sees a plain false.
     */
    private boolean sendOneFrame(byte[] frame) throws InterruptedException {
        if (mStopOta) {
            Log.i(TAG, "OTA stopped due to application control");
            return false;
        }

        if (!mBluetoothLeService.writeCharacteristic(mAmotaRxChar, frame)) {
            Log.e(TAG, "Failed to write characteristic");
            return false;
        }

        boolean success = waitGATTWriteComplete(WAIT_WRITECALLBACK_TIMEOUT_MILLSECOND);
        Log.d(TAG, "waitGATTWriteComplete result is " + success);
        return success;
    }

    /**
     * Splits a packet into writes of MAXIMUM_APP_PAYLOAD bytes and waits for each write's
     * completion before the next; with a payload of 20, a 55-byte packet goes out as 20, 20 and 15
     * bytes.
     */
    private boolean sendPacket(byte bDataPkt[], int dwSize) {
        int segLen, txLen;
        long startTime = System.currentTimeMillis();
        txLen = 0;
        while (txLen < dwSize) {
            // Cleared on every frame and set again by a header, data, verify or reset response, or
            // when the update thread ends. It is therefore true only between an acknowledged
            // packet and the next one, or once the update thread sends no more.
            isPacketAcknowledged = false;

            // The last write takes only the remainder, and a size of 0 sends nothing and returns
            // true.
            segLen = dwSize - txLen;
            if (segLen > MAXIMUM_APP_PAYLOAD) {
                segLen = MAXIMUM_APP_PAYLOAD;
            }

            byte byteToSend[] = new byte[segLen];
            System.arraycopy(bDataPkt, txLen, byteToSend, 0, segLen);

            try {
                if (!sendOneFrame(byteToSend)) {

                    return false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            txLen += segLen;
        }
        long endTime = System.currentTimeMillis();
        Log.i(TAG, "sendPacketTime---: " + (endTime - startTime) + "  ms");

        return true;
    }

    /**
     * Builds the packet as two length bytes, the command byte, the payload and four CRC bytes; for
     * FW_TYPE with one byte, wPktLen is 5 and the packet is 8 bytes, 05 00 09, the type byte, then
     * the CRC.
     */
    private boolean sendOtaCmd(eAmotaCommand eCmd, byte[] pData, int len) {
        int dwSize, dwIndex, dwCrc32 = 0;
        byte byCmd;

        byCmd = amOtaCmd2Byte(eCmd);

        // CMD_SIZE_IN_PKT + data len + 4 bytes crc
        dwSize = AMOTA_CMD_SIZE_IN_PKT + len + AMOTA_CRC_SIZE_IN_PKT;

        // 2 bytes for PKT_LEN_IN_PKT + CMD_SZIE_IN_PKT + data len + 4bytes crc
        byte bDataPkt[] = new byte[dwSize + AMOTA_LENGTH_SIZE_IN_PKT];

        dwIndex = 0;
        //wPktLen is data len + AMOTA_CRC_SIZE_IN_PKT
        int wPktLen = len + AMOTA_CRC_SIZE_IN_PKT;
        // Lowest byte first, and only 16 bits are kept; the length counts payload and CRC but not
        // the command byte.
        bDataPkt[dwIndex++] = (byte) wPktLen;
        bDataPkt[dwIndex++] = (byte) (wPktLen >> 8);

        bDataPkt[dwIndex++] = byCmd;

        // With no payload pData is never read, so null is accepted, and the CRC stays 0, giving
        // four zero bytes.
        if (0 != len) {
            // The CRC covers only the payload, not the length field or the command byte.
            dwCrc32 = CrcCalculator.calcCrc32(len, pData);
            System.arraycopy(pData, 0, bDataPkt, dwIndex, len);
            dwIndex += len;
        }
        bDataPkt[dwIndex++] = (byte) dwCrc32;
        bDataPkt[dwIndex++] = (byte) (dwCrc32 >> 8);
        bDataPkt[dwIndex++] = (byte) (dwCrc32 >> 16);
        bDataPkt[dwIndex++] = (byte) (dwCrc32 >> 24);

        if (sendPacket(bDataPkt, dwSize + AMOTA_LENGTH_SIZE_IN_PKT)) {
            return true;
        } else {
            Log.e(TAG, "sendPacket failed");
            return false;
        }
    }

    /**
     * Reads a partition header at the given offset and sends it; returns -1 for a bad header, -2
     * if sending failed, -3 if no response came, otherwise 4 plus the header length, which leaves
     * the file pointer at the partition's data for sendFwData.
     */
    private int sendFwHeader(int offset) throws IOException {
        randomAccessFile.seek(offset);

        //[0]文件文件头长度:
        byte[] fwVersionHeaderLengthData = new byte[4];
        randomAccessFile.read(fwVersionHeaderLengthData);
        String fwVersionHeaderLengthDataHexString = ConvertUtil.formatHex2String(fwVersionHeaderLengthData);
        int fwVersionHeaderLength = ConvertUtil.strHex2Int(fwVersionHeaderLengthDataHexString);
        Log.d(TAG, "sendFwHeader{} length:" + fwVersionHeaderLength);

        long remaining = randomAccessFile.length() - randomAccessFile.getFilePointer();
        // The header must be at least 48 bytes and fit in what is left of the file; with a length
        // of 48 the method returns 52, so data starts 52 bytes into the partition.
        if (fwVersionHeaderLength < 48 || fwVersionHeaderLength > remaining) {
            Log.w(TAG, "invalid packed firmware length");
            return -1;
        }

        byte[] header = new byte[fwVersionHeaderLength];
        // read may return fewer bytes than asked, or -1 at the end of the file; requiring 48 keeps
        // bytes 8 to 11 below within what was read.
        if (randomAccessFile.read(header) < 48) {
            Log.w(TAG, "invalid packed firmware length");
            return -1;
        }

        // Bytes 8 to 11 of the header, lowest byte first, replace the size for the partition being
        // sent.
        mFileSize = (header[8 + 3] & 0xFF) << 24
                | (header[8 + 2] & 0xFF) << 16
                | (header[8 + 1] & 0xFF) << 8
                | (header[8] & 0xFF);
        Log.i(TAG, "mFileSize = " + mFileSize);

        Log.i(TAG, "send fw header " + formatHex2String(header));
        // The whole header is one command; a 48-byte header becomes a 55-byte packet, three writes
        // at a payload of 20.
        if (!sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_HEADER, header, header.length)) {
            return -2;
        }
        boolean success = waitCmdResponse(WAIT_RESPONSE_TIMEOUT_MILLSECOND);
        Log.d(TAG, "wait cmd response: " + success);
        if (!success) {
            return -3;
        }
        return 4 + fwVersionHeaderLength;
    }

    /**
     * Reads from wherever the file pointer stands, so it relies on the previous read having left
     * it at the next unsent byte; returns the bytes sent, or -1 at the end of the file or when
     * sending failed.
     */
    private int sentFwDataPacket(int size) throws IOException {
        byte[] dataBuffer = new byte[size];
        int availableBytes = randomAccessFile.read(dataBuffer);
        if (availableBytes <= 0) {
            Log.w(TAG, "no data read from mFsInput");
            return -1;
        }
        // read never returns more than size bytes, so this equals availableBytes, which may be
        // shorter than size.
        int actuallySize = (availableBytes < size ? availableBytes : size);
        if (!sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_DATA, dataBuffer, actuallySize)) {
            return -1;
        }
        return availableBytes;
    }

    /**
     * Offsets are absolute file positions, and the file is not sought here, so it must already
     * stand at startOffset; allFileSize is the end of the last partition and only scales the
     * progress value.
     */
    private boolean sendFwData(int startOffset, int endOffset, long allFileSize) {
        int offset = startOffset;
        long endLong = endOffset;
        int dataLength = AMOTA_FW_PACKET_SIZE;
        int fwPacketSize = -1;

        // updateStart is fired once for each partition, since startOtaUpdate calls this once per
        // partition.
        for (AmotaCallback amotaCallback : amotaCallbacks) {
            amotaCallback.updateStart();
        }
        // isStop is checked once per packet, so a stop takes effect only after the current packet
        // has been answered.
        while (offset < endLong && !isStop) {
            // Shortens the final read to the bytes left; with endOffset 1000, offset 990 and a
            // size of 33, only 10 bytes are read.
            if ((offset + dataLength) > endLong) {
                try {
                    fwPacketSize = sentFwDataPacket((int) (endLong - offset));
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else {
                try {
                    fwPacketSize = sentFwDataPacket(dataLength);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            if (fwPacketSize < 0) {
                Log.e(TAG, "sentFwDataPacket failed");
                return false;
            }

            // Each packet must be answered before the next is sent; a timeout disconnects the
            // device before failing.
            if (!waitCmdResponse(WAIT_RESPONSE_TIMEOUT_MILLSECOND)) {
                Log.e(TAG, "waitCmdResponse timeout");
                BLEPripheralManager.getInstance().disconnect();
                return false;
            }
            offset += fwPacketSize;
            for (AmotaCallback amotaCallback : amotaCallbacks) {
                // Progress is the absolute offset against the end of the last partition; offset
                // 100000 of 200000 reports 50, and header bytes count toward it.
                amotaCallback.progressUpdate((int) (offset * 100 / allFileSize));
            }
        }

        // A stop ends the loop without error; the false result makes startOtaUpdate return, and
        // isStop keeps it from reporting a failure.
        if (isStop) {
            return false;
        }

        Log.i(TAG, "send firmware data complete");
        return true;
    }

    /**
     * Sent with no payload after each partition's data; the device's answer may take longer, hence
     * the longer wait.
     */
    private boolean sendVerifyCmd() {
        Log.i(TAG, "send fw verify cmd");

        //让程序阻塞5秒
        if (sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_VERIFY, null, 0)) {
            return waitCmdResponse(5000);
        }
        return false;
    }

    /**
     * Sent once after all partitions; only its response leads to updateSuccess.
     */
    private boolean sendResetCmd() {
        Log.i(TAG, "send fw reset cmd");

        if (sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_RESET, null, 0)) {
            return waitCmdResponse(WAIT_RESPONSE_TIMEOUT_MILLSECOND);
        }

        return false;
    }

    /**
     * The response only releases the waiter; nothing from it is stored.
     */
    private boolean sendVersionCmd() {
        Log.i(TAG, "send fw version cmd");

        if (sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_GET_VERSION, null, 0)) {
            boolean success = waitCmdResponse(WAIT_RESPONSE_TIMEOUT_MILLSECOND);
            Log.d(TAG, "wait version cmd response: " + success);
            return success;
        }
        Log.i(TAG, "send fw version return false");
        return false;
    }


    /**
     * Used only by stopRunnable, which first creates new semaphores and clears mStopOta so these
     * writes go through.
     */
    private boolean sendStopCmd() {
        Log.i(TAG, "send fw stop cmd");
        if (sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_CANCEL, null, 0)) {
            boolean success = waitCmdResponse(WAIT_RESPONSE_TIMEOUT_MILLSECOND);
            Log.d(TAG, "wait cmd response: " + success);
            return success;
        }
        Log.i(TAG, "send fw stop return false");
        return false;
    }

    /**
     * Sends caller-supplied bytes as SET_VERSION and returns once the writes complete, without
     * waiting for the device's response.
     */
    private boolean sentFwVersionDataPacket(byte[] dataBuffer) throws IOException {
        Log.i(TAG, "send fw data len = " + AMOTA_FW_PACKET_SIZE);
        if (!sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_SET_VERSION, dataBuffer, dataBuffer.length)) {
            return false;
        }
        return true;
    }

    /**
     * Handed from sendVersionData to versionDataRunnable, which runs on its own thread.
     */
    private byte[] oldVersionData;

    /**
     * Its response sets deviceProtocolVersion, which decides later whether an update sends
     * partitions and which partitions parseFW keeps.
     */
    private boolean sendBleConnectedCmd() {
        Log.i(TAG, "send fw ble connected cmd");
        if (sendOtaCmd(eAmotaCommand.AMOTA_CMD_BLE_CONNECTED, null, 0)) {
            boolean success = waitCmdResponse(WAIT_RESPONSE_TIMEOUT_MILLSECOND);
            Log.d(TAG, "wait cmd response: " + success);
            return success;
        }
        Log.i(TAG, "send fw ble connected return false");
        return false;
    }

    /**
     * Runs on the update thread: opens the file, parses the partition table, then for protocol
     * version 1 sends set-version and type, header, data and verify for each kept partition, and
     * finally reset. Every failure path closes the file and reports updateFailed only while
     * neither stop flag is set.
     */
    private void startOtaUpdate() {
        try {
            long startTime = System.currentTimeMillis();
            randomAccessFile = new RandomAccessFile(mSelectedFile, "r");
            // The file length is only a starting value; parseFW adds to it and sendFwHeader
            // replaces it.
            mFileSize = (int) randomAccessFile.length();
            if (mFileSize == 0) {

                randomAccessFile.close();

                if (!mStopOta && !isStop) {
                    returnUpdateFailed();
                }
                Log.w(TAG, "open file error, file path = " + mSelectedFile + " file size = " + mFileSize);
                return;
            }
            //初始化数据
            try {
                parseFW();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Any other device version skips the partitions entirely and goes straight to reset.
            if (deviceProtocolVersion == 1) {
                if (!sendSetVersionCmd()) {
                    if (!mStopOta && !isStop) {
                        returnUpdateFailed();
                    }
                    randomAccessFile.close();
                    return;
                }
                // The partition steps must run in this order, since sendFwHeader leaves the file
                // pointer where sendFwData starts reading.
                for (int i = 0; i < otafws.size(); i++) {
                    if (!sendFWType(otafws.get(i).type)) {
                        if (!mStopOta && !isStop) {
                            returnUpdateFailed();
                        }
                        randomAccessFile.close();
                        return;
                    }
                    int headerSize = sendFwHeader(otafws.get(i).offset);
                    if (headerSize < 0) {
                        if (!mStopOta && !isStop) {
                            returnUpdateFailed();
                        }
                        Log.e(TAG, "send FW header failed");
                        randomAccessFile.close();
                        return;
                    }
                    // The partition ends at its offset plus its length; the progress total is the
                    // end of the last kept partition, which is the last in file-table order.
                    if (!sendFwData(otafws.get(i).offset + headerSize,
                            otafws.get(i).offset + otafws.get(i).length, otafws.get(otafws.size() - 1).offset + otafws.get(otafws.size() - 1).length)) {
                        if (!mStopOta && !isStop) {
                            returnUpdateFailed();
                        }
                        Log.e(TAG, "send FW Data failed");
                        randomAccessFile.close();
                        return;
                    }
                    if (!sendVerifyCmd()) {
                        Log.d(TAG, mStopOta + "," + isStop);
                        if (!mStopOta && !isStop) {
                            returnUpdateFailed();
                        }
                        Log.e(TAG, "send FW verify cmd failed");
                        randomAccessFile.close();
                        return;
                    }
                }
                // When every partition was filtered out, nothing was sent, so progress jumps to
                // 100 before the reset.
                if (otafws != null && otafws.size() == 0) {
                    for (AmotaCallback amotaCallback : amotaCallbacks) {
                        amotaCallback.progressUpdate(100);
                    }
                }
            }

            // Reset is sent for every device protocol version, also when no partition was sent.
            if (!sendResetCmd()) {
                if (!mStopOta && !isStop) {
                    returnUpdateFailed();
                }
                Log.e(TAG, "send FW reset cmd failed");
                randomAccessFile.close();
                return;
            }
            long endTime = System.currentTimeMillis();

            Log.e(TAG, " ota spend time :" + (endTime - startTime) / 1000);
            // Success is reported only after the reset response; when a stop flag is set the
            // earlier steps return silently instead.
            for (AmotaCallback amotaCallback : amotaCallbacks) {
                amotaCallback.updateSuccess();
            }
            randomAccessFile.close();
        } catch (Exception e) {
            e.printStackTrace();

            if (!mStopOta && !isStop) {
                returnUpdateFailed();
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

        } finally {
            // No packet of this thread is in flight any more, so a waiting stop may go on.
            isPacketAcknowledged = true;
        }

        Log.i(TAG, "exit startOtaUpdate");
    }

    /**
     * Sends the table built by parseFW, the partition count plus one and the length-prefixed
     * version strings, so parseFW must have run first.
     */
    private boolean sendSetVersionCmd() {
        Log.i(TAG, "send set fw version cmd");
        if (sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_SET_VERSION, setVersionData, setVersionData.length)) {
            boolean success = waitCmdResponse(WAIT_RESPONSE_TIMEOUT_MILLSECOND);
            Log.d(TAG, "wait cmd response: " + success);
            return success;
        }
        Log.i(TAG, "send set fw version cmd return false");
        return false;
    }

    /**
     * The type is the partition's index in the file table, cut to one byte, so index 256 would go
     * out as 0.
     */
    private boolean sendFWType(int type) {
        Log.i(TAG, "send fw type cmd");
        Log.d("sam 2019/5/20", "sendFWType(AmOtaManager.java:606)-->>" + type);
        if (sendOtaCmd(eAmotaCommand.AMOTA_CMD_FW_TYPE, new byte[]{(byte) type}, 1)) {
            boolean success = waitCmdResponse(WAIT_RESPONSE_TIMEOUT_MILLSECOND);
            Log.d(TAG, "wait cmd response: " + success);
            return success;
        }
        Log.i(TAG, "send fw type return false");
        return false;
    }

    /**
     * Handles a received frame: byte 2 is the command and byte 3 the status, and result data
     * starts at byte 4, so the frame needs at least 4 bytes. A zero status releases the waiting
     * thread, and during a stop most commands also set mStopOta so the update thread sends nothing
     * more.
     */
    public void otaCmdResponse(byte[] frame) {
        eAmotaCommand cmd = amOtaByte2Cmd(frame[2] & 0xFF);
        if (eAmotaCommand.AMOTA_CMD_UNKNOWN == cmd) {
            Log.e(TAG, "got unknown response" + formatHex2String(frame));
            return;
        }

        // A nonzero status reports failure without releasing the waiter, so the sending thread
        // still runs into its timeout; mStopOta then keeps it from reporting the failure again.
        // During a stop the flag is left to the stop thread, which reports from it.
        if ((frame[3] & 0xFF) != 0) {
            Log.e(TAG, "error occurred, response = " + formatHex2String(frame));
            if (!isStop) {
                mStopOta = true;
            }
            returnUpdateFailed();
            return;
        }

        switch (cmd) {
            // The header response carries the offset stored in mFileOffset, lowest byte first.
            case AMOTA_CMD_FW_HEADER:
                mFileOffset = (frame[4] & 0xFF) + ((frame[5] & 0xFF) << 8) + ((frame[6] & 0xFF) << 16) + ((frame[7] & 0xFF) << 24);
                isPacketAcknowledged = true;
                // With a stop pending, mStopOta makes the update thread's next write fail, so it
                // leaves before the cancel command is sent.
                if (isStop) {
                    mStopOta = true;
                }
                Log.i(TAG, "get AMOTA_CMD_FW_HEADER response, mFileOffset = " + mFileOffset);
                cmdResponseArrived();
                break;
            case AMOTA_CMD_FW_DATA:
                isPacketAcknowledged = true;
                if (isStop) {
                    mStopOta = true;
                }
                cmdResponseArrived();
                break;
            case AMOTA_CMD_FW_VERIFY:
                isPacketAcknowledged = true;
                if (isStop) {
                    mStopOta = true;
                }
                Log.i(TAG, "get AMOTA_CMD_FW_VERIFY response");

                cmdResponseArrived();
                break;
            case AMOTA_CMD_FW_RESET:
                isPacketAcknowledged = true;
                if (isStop) {
                    mStopOta = true;
                }
                Log.i(TAG, "get AMOTA_CMD_FW_RESET response");
                cmdResponseArrived();
                break;


            // These two responses leave isPacketAcknowledged and mStopOta untouched.
            case AMOTA_CMD_FW_GET_VERSION:
                Log.i(TAG, "get AMOTA_CMD_FW_VERSION response");
                cmdResponseArrived();
                break;
            case AMOTA_CMD_FW_SET_VERSION:
                Log.i(TAG, "get AMOTA_CMD_FW_NEW_IMAGE_VERSION response");
                cmdResponseArrived();
                break;
            // A cancel response also closes the file and drops the partition list, ending the
            // update's state.
            case AMOTA_CMD_FW_CANCEL:
                if (isStop) {
                    mStopOta = true;
                }
                Log.i(TAG, "get AMOTA_CMD_FW_STOP response");
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                otafws.clear();
                cmdResponseArrived();
                break;


            case AMOTA_CMD_BLE_CONNECTED:
                if (isStop) {
                    mStopOta = true;
                }
                Log.i(TAG, "get AMOTA_CMD_BLE_CONNECTED response");
                // A response of at least 5 bytes has its version at byte 4; a 4-byte response sets
                // -1, which later drops "sap" partitions.
                if (frame.length < AMOTA_HEADER_SIZE_IN_PKT + 2) {
                    deviceProtocolVersion = -1;
                } else {
                    deviceProtocolVersion = frame[4] & 0xFF;
                }
                Log.d(TAG, "current device protocolVersion:" + deviceProtocolVersion);
                cmdResponseArrived();
                break;

            case AMOTA_CMD_FW_TYPE:
                if (isStop) {
                    mStopOta = true;
                }
                Log.i(TAG, "get AMOTA_CMD_FW_TYPE response");
                cmdResponseArrived();
                break;
            default:
                Log.i(TAG, "get response from unknown command");
                break;
        }
    }

    /**
     * Null is ignored here; removeAmotaCallbacks drops only the first matching entry.
     */
    public void addAmotaCallbacks(AmotaCallback amotaCallback) {
        if (amotaCallback != null) {
            amotaCallbacks.add(amotaCallback);
        }
    }

    public void removeAmotaCallbacks(AmotaCallback amotaCallback) {
        amotaCallbacks.remove(amotaCallback);
    }

    /**
     * Returns at once; the update runs on a new thread and reports through callbacks.
     * deviceProtocolVersion and devicesVersionList should already be set, since parseFW and
     * startOtaUpdate read them; parseFW appends to otafws, which only reset, returnUpdateFailed
     * and a cancel response clear.
     */
    public eAmotaStatus amOtaStart(String fwImg, BLEService bluetoothService, BluetoothGattCharacteristic rxCh, AmotaCallback amotaCallback) {
        Log.i(TAG, "mSelectedFile: " + fwImg);

        mSelectedFile = fwImg;
        mBluetoothLeService = bluetoothService;
        mAmotaRxChar = rxCh;
        mStopOta = false;
        isStop = false;
        isPacketAcknowledged = false;
        if (amotaCallback != null) {
            amotaCallbacks.add(amotaCallback);
        }
        isOta = true;

        dataWriteSemaphore = new Semaphore(0);
        cmdResponseSemaphore = new Semaphore(0);

        new Thread(updateRunnable).start();

        return eAmotaStatus.AMOTA_STATUS_SUCCESS;
    }


    /**
     * Kept partitions in file-table order; startOtaUpdate sends them in this order.
     */
    private List<OTAFW> otafws = new ArrayList<>();
    /**
     * Scratch space for the set-version payload; a relative put past its 1024 bytes throws
     * BufferOverflowException, which fails the update.
     */
    private ByteBuffer versionData = ByteBuffer.allocate(1024);
    /**
     * Exact-size copy of the bytes written to versionData, sent by sendSetVersionCmd.
     */
    private byte[] setVersionData;

    /**
     * Reads the table from the file's current position, which is 0 right after opening: 4
     * identifier bytes, 4 protocol bytes, a 32-byte main version, a 4-byte partition count, then
     * 40 bytes per partition, so 2 partitions take 44 + 80 = 124 bytes.
     */
    public void parseFW() throws IOException {
        if (mSelectedFile == null) {
            return;
        }

        if (versionData != null) {
            versionData.clear();
            versionData.position(0);
        }

        //[0-possion]文件文件头标识:
        byte[] fwVersionHeaderIdentifyData = new byte[4];
        // The identifier bytes are only skipped past; nothing compares them.
        randomAccessFile.read(fwVersionHeaderIdentifyData);

        //[1]文件版本的协议Version
        byte[] fwProtocolVersion = new byte[4];
        randomAccessFile.read(fwProtocolVersion);

        String protocolVersionHexString = ConvertUtil.formatHex2String(fwProtocolVersion);
        // Only logged; otaFWProtocolVersion is not updated from the file.
        int protocolVersion = ConvertUtil.strHex2Int(protocolVersionHexString);
        Log.d(TAG, "protocolVersionHexString:" + protocolVersionHexString);
        Log.d(TAG, "protocolVersion:" + String.valueOf(protocolVersion));

        //[2]主版本号:
        byte[] fwMainVersionData = new byte[32];
        randomAccessFile.read(fwMainVersionData);
        String mainVersionHexString = ConvertUtil.formatHex2String(fwMainVersionData);
        String mainVersion = ConvertUtil.convertHexToAscii(mainVersionHexString);
        Log.d(TAG, "mainVersionHexString:" + mainVersionHexString);
        Log.d(TAG, "mainVersion:" + mainVersion);
        //[3]分区的个数:
        byte[] fwPartitionData = new byte[4];
        randomAccessFile.read(fwPartitionData);
        String fwPartitionDataHexString = ConvertUtil.formatHex2String(fwPartitionData);
        int fwPartition = ConvertUtil.strHex2Int(fwPartitionDataHexString);
        Log.d(TAG, "fwNumberHexString:" + fwPartitionDataHexString);
        Log.d(TAG, "fwNumber:" + String.valueOf(fwPartition));


        // One count byte: partitions plus the main version, so 2 partitions write 3.
        versionData.put((byte) (fwPartition + 1));
        // Each version goes in as its length byte followed by the bytes produced from str2HexStr
        // and hexStr2Bytes.
        versionData.put((byte) (mainVersion.length()));
        String mainVersionStr = ConvertUtil.str2HexStr(mainVersion);
        byte[] mainVer = ConvertUtil.hexStr2Bytes(mainVersionStr);
        versionData.put(mainVer);


        for (int i = 0; i < fwPartition; i++) {

            //[x]分区的版本号
            byte[] fwIndexVersionData = new byte[32];
            randomAccessFile.read(fwIndexVersionData);
            String fwIndexVersionHexString = ConvertUtil.formatHex2String(fwIndexVersionData);
            String fwIndexVersion = ConvertUtil.convertHexToAscii(fwIndexVersionHexString);

            versionData.put((byte) (fwIndexVersion.length()));
            String fwIndexVer = ConvertUtil.str2HexStr(fwIndexVersion);
            byte[] fwIndVer = ConvertUtil.hexStr2Bytes(fwIndexVer);
            versionData.put(fwIndVer);

            Log.d(TAG, "fwIndexVersionHexString:" + fwIndexVersionHexString);
            Log.d(TAG, "fwIndexVersion:" + fwIndexVersion);

            //[x]分区文件offset
            byte[] fwIndexOffsetData = new byte[4];
            randomAccessFile.read(fwIndexOffsetData);
            String fwIndexOffsetHexString = ConvertUtil.formatHex2String(fwIndexOffsetData);
            Log.d(TAG, "fwIndexOffsetHexString:" + fwIndexOffsetHexString);
            int fwIndexOffset = ConvertUtil.strHex2Int(fwIndexOffsetHexString);
            Log.d(TAG, "fwIndexOffset:" + String.valueOf(fwIndexOffset));
            //[x]分区文件容量
            byte[] fwIndexLengthData = new byte[4];
            randomAccessFile.read(fwIndexLengthData);
            String fwIndexLengthHexString = ConvertUtil.formatHex2String(fwIndexLengthData);
            int fwIndexLength = ConvertUtil.strHex2Int(fwIndexLengthHexString);

            // Adds the partition's data bytes after a 4-byte length field and a 48-byte header; a
            // partition length of 10052 adds 10000.
            mFileSize += fwIndexLength - 4 - 48;

            Log.d(TAG, "fwIndexLengthHexString:" + fwIndexLengthHexString);
            Log.d(TAG, "fwIndexLength:" + String.valueOf(fwIndexLength));
            // A partition is skipped when its version is already on the device, unless beta mode
            // is set, which keeps every partition.
            if (!devicesVersionList.contains(fwIndexVersion) || MyDevicesFragment.isBeta) {
                OTAFW otaFw = new OTAFW(fwIndexVersion, fwIndexOffset, fwIndexLength, i);//fw_type
                // Partitions named with "sap" are dropped only when the device reported -1; the
                // type stays the table index even when earlier entries were dropped.
                if (deviceProtocolVersion >= 0 || !fwIndexVersion.contains("sap")) {
                    otafws.add(otaFw);
                }
            }
            Log.d("sam 2019/5/20", "parseFW(AmOtaManager.java:819)-->>" + otafws.toString());

        }

        Log.d(TAG, "devicesVersionList:" + devicesVersionList.toString());

        // Copies out only the bytes written, then resets the position so the buffer can be reused.
        setVersionData = new byte[versionData.position()];
        versionData.position(0);

        versionData.get(setVersionData, 0, setVersionData.length);

        Log.d(TAG, "versionData info{} length:" + versionData.position() + ",data:{}" + Arrays.toString(setVersionData));


    }

    /**
     * Takes effect at the next write of the update thread; because mStopOta is set, startOtaUpdate
     * then reports no failure.
     */
    public void amOtaStop() {
        mStopOta = true;
    }

    /**
     * Returns true as soon as the thread starts; the real outcome only shows in logs.
     */
    public boolean getVersion(BLEService bluetoothService, BluetoothGattCharacteristic rxCh) {
        mBluetoothLeService = bluetoothService;
        mAmotaRxChar = rxCh;
        dataWriteSemaphore = new Semaphore(0);
        cmdResponseSemaphore = new Semaphore(0);
        mStopOta = false;
        new Thread(versionRunnable).start();
        return true;
    }

    /**
     * Keeps the bytes for versionDataRunnable and returns true at once.
     */
    public boolean sendVersionData(BLEService bluetoothService, BluetoothGattCharacteristic rxCh, byte[] versionData) {
        mBluetoothLeService = bluetoothService;
        mAmotaRxChar = rxCh;
        dataWriteSemaphore = new Semaphore(0);
        cmdResponseSemaphore = new Semaphore(0);
        mStopOta = false;
        oldVersionData = versionData;
        new Thread(versionDataRunnable).start();
        return true;
    }


    /**
     * Does not replace the semaphores; stopRunnable does that only after its wait.
     */
    public boolean sendStop(BLEService bluetoothService, BluetoothGattCharacteristic rxCh) {
        isOta = false;
        // The update thread stops at the next packet answer, so the flag that stopRunnable waits
        // for stays set, and the stop is not reported as a failure.
        isStop = true;
        mBluetoothLeService = bluetoothService;
        mAmotaRxChar = rxCh;
        new Thread(stopRunnable).start();
        return true;
    }

    /**
     * A failed or unanswered handshake is reported to amOtaConnectCallBack.
     */
    public boolean sendBleConnected(BLEService bluetoothService, BluetoothGattCharacteristic rxCh) {
        mBluetoothLeService = bluetoothService;
        mAmotaRxChar = rxCh;
        dataWriteSemaphore = new Semaphore(0);
        cmdResponseSemaphore = new Semaphore(0);
        mStopOta = false;
        new Thread(bleConnectedRunnable).start();
        return true;
    }

    public boolean isOta() {
        return isOta;
    }

    public void setOtaDeviceAddress(String otaDeviceAddress) {
        this.otaDeviceAddress = otaDeviceAddress;
    }

    public String getOtaDeviceAddress() {
        return otaDeviceAddress;
    }

    public void setOtaDeviceName(String otaDeviceName) {
        this.otaDeviceName = otaDeviceName;
    }

    public String getOtaDeviceName() {
        return otaDeviceName;
    }

    /**
     * Started by amOtaStart on a new thread each time.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            startOtaUpdate();
        }
    };

    private Runnable versionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!sendVersionCmd()) {
                    Log.e(TAG, "send FW version cmd failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable versionDataRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!sentFwVersionDataPacket(oldVersionData)) {
                    Log.e(TAG, "send FW version data cmd failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends the cancel command after the update thread has finished its current packet or ended.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "stop run: ");
            // Spins until a command response has arrived after the last frame of a packet, or the
            // update thread has ended (a transfer that timed out gets no response). This keeps the
            // cancel command from being interleaved with the frames of a packet still in flight.
            // sendPacket clears the flag before each frame.
            while (true) {
                if (isPacketAcknowledged) {
                    Log.i(TAG, "amOtaStop: ");
                    break;
                }
            }
            try {
                // Fresh semaphores keep releases from the update's traffic from satisfying the
                // cancel's waits, and clearing mStopOta lets sendOneFrame write the cancel frames.
                dataWriteSemaphore = new Semaphore(0);
                cmdResponseSemaphore = new Semaphore(0);
                isStop = true;
                mStopOta = false;
                // A failure is reported here only when mStopOta was set again, which a status-0
                // response other than the two version responses does while isStop holds.
                if (!sendStopCmd()) {
                    if (mStopOta) {
                        returnUpdateFailed();
                    }
                    Log.e(TAG, "send FW stop cmd failed");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A false result includes both a failed write and a response that did not arrive within the
     * timeout.
     */
    private Runnable bleConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!sendBleConnectedCmd()) {
                    Log.e(TAG, "send BLE Connected cmd failed");
                    returnConnectFailed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Clears otafws as well, so the next parseFW starts from an empty list.
     */
    private void returnUpdateFailed() {
        for (AmotaCallback amotaCallback : amotaCallbacks) {
            if (mBluetoothLeService != null) {
                amotaCallback.updateFailed(1);
            } else {
                amotaCallback.updateFailed(2);
            }
        }
        otafws.clear();
    }

    /**
     * One-shot listener: returnConnectFailed clears it after use, so setAmOtaConnectCallBack must
     * be called again for the next report.
     */
    private AmOtaConnectCallBack amOtaConnectCallBack;

    public void setAmOtaConnectCallBack(AmOtaConnectCallBack amOtaConnectCallBack) {
        this.amOtaConnectCallBack = amOtaConnectCallBack;
    }

    /**
     * Reports status 2 at most once for each listener set.
     */
    private void returnConnectFailed() {
        if (amOtaConnectCallBack != null) {
            amOtaConnectCallBack.onStatusChanged(2);
            amOtaConnectCallBack = null;
        }

    }

}
