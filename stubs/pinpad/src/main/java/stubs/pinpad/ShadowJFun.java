// Stand-in for the ExPinpadCore native library (com.ex JFun): the natives on the jobs' paths frame
// their command, send it through JCallback -> ExComm -> the registered serial port and unpack the
// pinpad's answer. Other natives keep Robolectric's default (0/null).
package stubs.pinpad;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.constants.ExComConstants;
import com.ex.trans.api.jni.C;
import com.ex.trans.api.jni.JCallback;
import com.ex.trans.api.jni.JFun;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(value = JFun.class, isInAndroidSdk = false)
public class ShadowJFun {

    static final int CMD_LED_ON = 0x30;
    static final int CMD_LED_OFF = 0x31;
    static final int CMD_VERSION = 0x32;
    static final int CMD_WRITE_KEY = 0x33;
    static final int CMD_PRE_GET_PWD = 0x34;

    static final int WRITE_FAILED = 255;
    static final int READ_FAILED = 254;

    /** "name:result" of each native call that went to the serial port, in call order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void InitJFun_jni() {
    }

    @Implementation
    protected static int SystemInit_jni(int mode, byte[] data) {
        return 0;
    }

    @Implementation
    protected static int LedLightOnEx_jni(int lights) {
        return log("LedLightOnEx", exchange(CMD_LED_ON, new byte[] {(byte) lights}, new byte[16], 2000));
    }

    @Implementation
    protected static int LedLightOffEx_jni(int lights) {
        return log("LedLightOffEx", exchange(CMD_LED_OFF, new byte[] {(byte) lights}, new byte[16], 2000));
    }

    @Implementation
    protected static void ScrClsEx_jni() {
        log("ScrClsEx", exchange(ExComConstants.SCRCLSEX_API, new byte[0], new byte[16], 2000));
    }

    @Implementation
    protected static void ScrDispEx_jni(int row, int col, byte[] str, int mode) {
        int len = 0;
        while (len < str.length && str[len] != 0) len++;
        byte[] send = new byte[3 + len];
        send[0] = (byte) row;
        send[1] = (byte) col;
        send[2] = (byte) mode;
        System.arraycopy(str, 0, send, 3, len);
        log("ScrDispEx", exchange(ExComConstants.SCRDISPEX_API, send, new byte[16], 2000));
    }

    @Implementation
    protected static int PPReadPinPadSn_jni(byte[] sn) {
        byte[] recv = new byte[sn.length + 1];
        int ret = exchange(ExComConstants.PPREADPINPADSNEX_API, new byte[0], recv, 2000);
        if (ret == 0) System.arraycopy(recv, 1, sn, 0, sn.length);
        return log("PPReadPinPadSn", ret);
    }

    /** Versionid gets the version records (20-byte tag, length byte, value), Cnt[0] their number. */
    @Implementation
    protected static int PPGetVersion_jni(byte[] versionId, byte[] cnt) {
        byte[] recv = new byte[versionId.length + 2];
        int ret = exchange(CMD_VERSION, new byte[0], recv, 2000);
        if (ret == 0) {
            cnt[0] = recv[1];
            System.arraycopy(recv, 2, versionId, 0, versionId.length);
        }
        return log("PPGetVersion", ret);
    }

    @Implementation
    protected static int PPWriteMKey_jni(int keyIdx, int mode, byte[] key) {
        byte[] send = new byte[3 + key.length];
        send[0] = (byte) keyIdx;
        send[1] = (byte) mode;
        send[2] = (byte) key.length;
        System.arraycopy(key, 0, send, 3, key.length);
        return log("PPWriteMKey", exchange(ExComConstants.PPWRITEMKEYEX_API, send, new byte[16], 2000));
    }

    /** Loads key (enciphered under source key srcIdx) as key dstIdx of keyType (1 master, 2 working). */
    @Implementation
    protected static int PPWriteKey_jni(int srcIdx, int dstIdx, byte[] key, int keyType, int mode, byte[] kvr) {
        byte[] send = new byte[6 + key.length + kvr.length];
        int p = 0;
        send[p++] = (byte) srcIdx;
        send[p++] = (byte) dstIdx;
        send[p++] = (byte) keyType;
        send[p++] = (byte) mode;
        send[p++] = (byte) key.length;
        System.arraycopy(key, 0, send, p, key.length);
        p += key.length;
        send[p++] = (byte) kvr.length;
        System.arraycopy(kvr, 0, send, p, kvr.length);
        return log("PPWriteKey", exchange(CMD_WRITE_KEY, send, new byte[16], 2000));
    }

    @Implementation
    protected static int PPWriteWKey_jni(int masterIdx, int workIdx, int mode, byte[] key) {
        byte[] send = new byte[4 + key.length];
        send[0] = (byte) masterIdx;
        send[1] = (byte) workIdx;
        send[2] = (byte) mode;
        send[3] = (byte) key.length;
        System.arraycopy(key, 0, send, 4, key.length);
        return log("PPWriteWKey", exchange(ExComConstants.PPWRITEWKEYEX_API, send, new byte[16], 2000));
    }

    /** keyFlag 1 takes master key keyIdx, 2 working key keyIdx; mode bit 0x80 decrypts. */
    @Implementation
    protected static int PPDes_jni(int keyIdx, int mode, int keyFlag, byte[] data, int len, byte[] out) {
        byte[] send = withLength(new byte[] {(byte) keyIdx, (byte) mode, (byte) keyFlag}, data, len);
        byte[] recv = new byte[len + 1];
        int ret = exchange(ExComConstants.PPDESEX_API, send, recv, 2000);
        if (ret == 0) System.arraycopy(recv, 1, out, 0, Math.min(len, out.length));
        return log("PPDes", ret);
    }

    /** MAC with working key workIdx; macType 0 is ANSI X9.19. */
    @Implementation
    protected static int PPMac_jni(int workIdx, int mode, byte[] data, int len, byte[] mac, int macType) {
        byte[] send = withLength(new byte[] {(byte) workIdx, (byte) mode, (byte) macType}, data, len);
        byte[] recv = new byte[9];
        int ret = exchange(ExComConstants.PPMACEX_API, send, recv, 2000);
        if (ret == 0) System.arraycopy(recv, 1, mac, 0, Math.min(8, mac.length));
        return log("PPMac", ret);
    }

    /** Sets up the PIN prompt: index bytes, then the prompt TLV. */
    @Implementation
    protected static int PPPreGetPwd_jni(byte[] index, int indexLen, byte[] tlv, int tlvLen) {
        byte[] head = new byte[1 + indexLen];
        head[0] = (byte) indexLen;
        System.arraycopy(index, 0, head, 1, indexLen);
        return log("PPPreGetPwd", exchange(CMD_PRE_GET_PWD, withLength(head, tlv, tlvLen), new byte[16], 2000));
    }

    /** PIN entry; pin gets the 8-byte PIN block enciphered with working key workIdx. */
    @Implementation
    protected static int PPGetPwd_jni(int workIdx, int min, int max, byte[] cardNo, byte[] pin, int mode) {
        int panLen = 0;
        while (panLen < cardNo.length && cardNo[panLen] != 0) panLen++;
        byte[] send = new byte[5 + panLen];
        send[0] = (byte) workIdx;
        send[1] = (byte) min;
        send[2] = (byte) max;
        send[3] = (byte) mode;
        send[4] = (byte) panLen;
        System.arraycopy(cardNo, 0, send, 5, panLen);
        byte[] recv = new byte[9];
        int ret = exchange(ExComConstants.PPGETPWDEX_API, send, recv, 60000);
        if (ret == 0) System.arraycopy(recv, 1, pin, 0, Math.min(8, pin.length));
        return log("PPGetPwd", ret);
    }

    @Implementation
    protected static int PiccOpenEx_jni() {
        return log("PiccOpenEx", exchange(ExComConstants.PICCOPENEX_API, new byte[0], new byte[16], 2000));
    }

    @Implementation
    protected static int PiccCloseEx_jni() {
        return log("PiccCloseEx", exchange(ExComConstants.PICCCLOSEEX_API, new byte[0], new byte[16], 2000));
    }

    /** atr and uid get what the card reports (cut to their size). */
    @Implementation
    protected static int PiccCheckEx_jni(int mode, byte[] atr, byte[] uid) {
        byte[] recv = new byte[600];
        int ret = exchange(ExComConstants.PICCCHECKEX_API, new byte[] {(byte) mode}, recv, 2000);
        if (ret == 0) {
            int atrLen = recv[1] & 0xFF;
            System.arraycopy(recv, 2, atr, 0, Math.min(atrLen, atr.length));
            int uidLen = recv[2 + atrLen] & 0xFF;
            System.arraycopy(recv, 3 + atrLen, uid, 0, Math.min(uidLen, uid.length));
        }
        return log("PiccCheckEx", ret);
    }

    @Implementation
    protected static void PiccIsoCommandEx_jni(byte[] apduSend, byte[] apduResp) {
        isoCommand("PiccIsoCommandEx", ExComConstants.PICCISOCOMMANDEX_API, new byte[0], apduSend, apduResp);
    }

    @Implementation
    protected static int IccDetectEx_jni(int slot) {
        return log("IccDetectEx", exchange(ExComConstants.ICCDETECTEX_API, new byte[] {(byte) slot}, new byte[16], 2000));
    }

    /** atr gets the answer to reset, atrLen its length (2 bytes little-endian). */
    @Implementation
    protected static int IccInitEx_jni(int slot, int mode, byte[] atr, byte[] atrLen) {
        byte[] recv = new byte[300];
        int ret = exchange(ExComConstants.ICCINITEX_API, new byte[] {(byte) slot, (byte) mode}, recv, 2000);
        if (ret == 0) {
            int len = Math.min(recv[1] & 0xFF, atr.length);
            System.arraycopy(recv, 2, atr, 0, len);
            C.short2lArry(atrLen, (short) len);
        }
        return log("IccInitEx", ret);
    }

    @Implementation
    protected static void IccPowerOffEx_jni(int slot) {
        log("IccPowerOffEx", exchange(ExComConstants.ICCPOWEROFFEX_API, new byte[] {(byte) slot}, new byte[16], 2000));
    }

    @Implementation
    protected static void IccIsoCommandEx_jni(int slot, byte[] apduSend, byte[] apduResp) {
        isoCommand("IccIsoCommandEx", ExComConstants.ICCISOCOMMANDEX_API, new byte[] {(byte) slot}, apduSend, apduResp);
    }

    // Sends prefix, Command, Lc (2 bytes), data, Le (2 bytes); the answer is status, length (2 bytes),
    // data, SW1, SW2. ReadCardDataOk is 1 when the card answered.
    private static void isoCommand(String name, int cmd, byte[] prefix, byte[] apduSend, byte[] apduResp) {
        ApduSend send = new ApduSend();
        send.toBean(apduSend);
        byte[] apdu = new byte[prefix.length + 8 + send.Lc];
        int p = 0;
        System.arraycopy(prefix, 0, apdu, p, prefix.length);
        p += prefix.length;
        System.arraycopy(send.Command, 0, apdu, p, 4);
        p += 4;
        apdu[p++] = (byte) (send.Lc >> 8);
        apdu[p++] = (byte) send.Lc;
        System.arraycopy(send.DataIn, 0, apdu, p, send.Lc);
        p += send.Lc;
        apdu[p++] = (byte) (send.Le >> 8);
        apdu[p] = (byte) send.Le;
        byte[] recv = new byte[600];
        ApduResp resp = new ApduResp();
        int ret = exchange(cmd, apdu, recv, 5000);
        if (ret == 0) {
            int len = ((recv[1] & 0xFF) << 8) | (recv[2] & 0xFF);
            resp.readCardDataOk = 1;
            resp.lenOut = (short) len;
            System.arraycopy(recv, 3, resp.dataOut, 0, len);
            resp.sWA = recv[3 + len];
            resp.sWB = recv[4 + len];
        }
        System.arraycopy(resp.toBytes(), 0, apduResp, 0, apduResp.length);
        log(name, ret);
    }

    private static byte[] withLength(byte[] head, byte[] data, int len) {
        byte[] send = new byte[head.length + 2 + len];
        System.arraycopy(head, 0, send, 0, head.length);
        send[head.length] = (byte) (len >> 8);
        send[head.length + 1] = (byte) len;
        System.arraycopy(data, 0, send, head.length + 2, len);
        return send;
    }

    // Frames payload as command cmd, writes it and reads the answer into recv; returns the answer's
    // status byte, WRITE_FAILED or READ_FAILED.
    private static int exchange(int cmd, byte[] payload, byte[] recv, int timeoutMs) {
        byte[] frame = new byte[payload.length + ExComConstants.NOUSEDATALEN];
        System.arraycopy(payload, 0, frame, 0, payload.length);
        int frameLen = ExComm.MakeRs232SendPack(cmd, frame, payload.length);
        if (JCallback.Rs232WriteC(frame, frameLen) != 0) {
            return WRITE_FAILED;
        }
        byte[] recvLen = new byte[4];
        if (JCallback.Rs232ReadC(cmd, recv, recvLen, timeoutMs) != 0) {
            return READ_FAILED;
        }
        return recv[0] & 0xFF;
    }

    private static int log(String name, int result) {
        calls.add(name + ":" + result);
        return result;
    }
}
