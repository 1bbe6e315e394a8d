// Stand-in for the P30 pinpad on the far side of its USB serial port: it answers the framed
// commands of ExComm/ShadowJFun (state, serial number, version records, LEDs, screen, key loading,
// 3DES and X9.19 MAC with the loaded keys, PIN entry from a scripted PIN, contact and contactless
// test cards that answer SELECT by name, beeper; no card is ever swiped).
package stubs.pinpad;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.constants.ExComConstants;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FakeP30 {

    public static final int VENDOR_ID = 0x0103;
    public static final int PRODUCT_ID = 0x6061;

    // Commands that LcdExApi and MagCardExApi frame themselves.
    private static final int CMD_BEEP = 0x35;
    private static final int CMD_PINPAD_FACE = 0x36;
    private static final int CMD_MAG_OPEN = 0x37;
    private static final int CMD_MAG_CLOSE = 0x38;
    private static final int CMD_MAG_SWIPED = 0x39;
    private static final int CMD_MAG_READ = 0x3A;

    static volatile FakeP30 attached;

    public volatile String serialNumber = "P30-0000001";
    public volatile String appVersion = "V1.0.7";
    public volatile String pin = "1234";
    public volatile boolean contactlessCard;
    public volatile boolean contactCard;
    public volatile int leds;
    public final Map<Integer, String> screen = new HashMap<>();

    private final Map<Integer, byte[]> masterKeys = new HashMap<>();
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

    /** Attaches a P30 to the USB bus of Robolectric's UsbManager, permission granted. */
    public static FakeP30 plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", 10, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration config = new UsbConfiguration(1, "p30", 0x80, 50);
        config.setInterfaces(new Parcelable[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 2, 0, 0,
                "P30", "P30", "1.0", new UsbConfiguration[] {config}, "P30", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        attached = new FakeP30();
        return attached;
    }

    /** Bytes from the host; each complete frame is answered. */
    synchronized void write(byte[] data, int len) {
        fromHost.write(data, 0, len);
        byte[] buf = fromHost.toByteArray();
        int pos = 0;
        while (true) {
            while (pos < buf.length && buf[pos] != 0x01) pos++;
            if (buf.length - pos < 4) break;
            int dataLen = ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
            int frameLen = dataLen + ExComConstants.NOUSEDATALEN;
            if (buf.length - pos < frameLen) break;
            if (buf[pos + 4 + dataLen] == 0x03) {
                byte[] reply = answer(buf[pos + 1] & 0xFF, Arrays.copyOfRange(buf, pos + 4, pos + 4 + dataLen));
                byte[] frame = Arrays.copyOf(reply, reply.length + ExComConstants.NOUSEDATALEN);
                toHost.write(frame, 0, ExComm.MakeRs232SendPack(buf[pos + 1], frame, reply.length));
                notifyAll();
                pos += frameLen;
            } else {
                pos++;
            }
        }
        fromHost.reset();
        fromHost.write(buf, pos, buf.length - pos);
    }

    /** Up to len answer bytes, waiting at most timeoutMs for the first. */
    synchronized int read(byte[] buf, int len, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (toHost.size() == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return 0;
            try {
                wait(left);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        byte[] all = toHost.toByteArray();
        int n = Math.min(len, all.length);
        System.arraycopy(all, 0, buf, 0, n);
        toHost.reset();
        toHost.write(all, n, all.length - n);
        return n;
    }

    private byte[] answer(int cmd, byte[] p) {
        switch (cmd) {
            case 255:
            case ExComConstants.PICCOPENEX_API:
            case ExComConstants.PICCCLOSEEX_API:
            case ExComConstants.ICCPOWEROFFEX_API:
            case ShadowJFun.CMD_PRE_GET_PWD:
            case CMD_BEEP:
            case CMD_PINPAD_FACE:
            case CMD_MAG_OPEN:
            case CMD_MAG_CLOSE:
                return ok();
            case CMD_MAG_SWIPED:
            case CMD_MAG_READ:
                return status(1);
            case ShadowJFun.CMD_LED_ON:
                leds |= p[0];
                return ok();
            case ShadowJFun.CMD_LED_OFF:
                leds &= ~p[0];
                return ok();
            case ExComConstants.SCRCLSEX_API:
                screen.clear();
                return ok();
            case ExComConstants.SCRDISPEX_API:
                screen.put((int) p[0], new String(p, 3, p.length - 3, StandardCharsets.UTF_8));
                return ok();
            case ExComConstants.PPREADPINPADSNEX_API:
                return ok(serialNumber.getBytes(StandardCharsets.US_ASCII));
            case ShadowJFun.CMD_VERSION:
                return versionRecords();
            case ExComConstants.PPWRITEMKEYEX_API:
                masterKeys.put((int) p[0], Arrays.copyOfRange(p, 3, 3 + p[2]));
                return ok();
            case ShadowJFun.CMD_WRITE_KEY:
                return writeKey(p[0], p[1], p[2], p[3] & 0xFF, Arrays.copyOfRange(p, 5, 5 + p[4]));
            case ExComConstants.PPWRITEWKEYEX_API:
                return writeKey(p[0], p[1], 2, p[2] & 0xFF, Arrays.copyOfRange(p, 4, 4 + p[3]));
            case ExComConstants.PPDESEX_API:
                return des(p);
            case ExComConstants.PPMACEX_API:
                return mac(p);
            case ExComConstants.PPGETPWDEX_API:
                return pinBlock(p);
            case ExComConstants.PICCCHECKEX_API:
                return contactlessCard ? ok(new byte[] {4, 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 4, 0x12, 0x34, 0x56, 0x78})
                        : status(2);
            case ExComConstants.PICCISOCOMMANDEX_API:
                return contactlessCard ? cardAnswer(p, 0, "2PAY.SYS.DDF01") : status(3);
            case ExComConstants.ICCDETECTEX_API:
                return contactCard ? ok() : status(1);
            case ExComConstants.ICCINITEX_API:
                return contactCard ? ok(new byte[] {4, 0x3B, 0x02, 0x14, 0x50}) : status(1);
            case ExComConstants.ICCISOCOMMANDEX_API:
                return contactCard ? cardAnswer(p, 1, "1PAY.SYS.DDF01") : status(1);
            default:
                return status(0xFE);
        }
    }

    private byte[] versionRecords() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(2);
        record(out, "PINPAD_HWVER", "P30-H1");
        record(out, "PINPAD_APPVER", appVersion);
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, String tag, String value) {
        out.write(Arrays.copyOf(tag.getBytes(StandardCharsets.US_ASCII), 20), 0, 20);
        out.write(value.length());
        out.write(value.getBytes(StandardCharsets.US_ASCII), 0, value.length());
    }

    // Mode bit 0x80 means the key comes enciphered for decryption under the source master key.
    private byte[] writeKey(int srcIdx, int dstIdx, int keyType, int mode, byte[] key) {
        byte[] source = masterKeys.get(srcIdx);
        if (source == null) return status(1);
        byte[] clear = tdes(source, key, (mode & 0x80) != 0);
        (keyType == 1 ? masterKeys : workKeys).put(dstIdx, clear);
        return ok();
    }

    private byte[] des(byte[] p) {
        byte[] key = (p[2] == 1 ? masterKeys : workKeys).get((int) p[0]);
        int len = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
        if (key == null) return status(1);
        if (len == 0 || len % 8 != 0) return status(2);
        return ok(tdes(key, Arrays.copyOfRange(p, 5, 5 + len), (p[1] & 0x80) != 0));
    }

    // ANSI X9.19: DES-CBC with the key's left half over the zero-padded data, then the last block
    // through 3DES.
    private byte[] mac(byte[] p) {
        byte[] key = workKeys.get((int) p[0]);
        if (key == null) return status(1);
        int len = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
        byte[] data = Arrays.copyOfRange(p, 5, 5 + ((len + 7) / 8) * 8);
        byte[] left = Arrays.copyOf(key, 8);
        byte[] block = new byte[8];
        for (int off = 0; off < data.length; off += 8) {
            for (int i = 0; i < 8; i++) block[i] ^= data[off + i];
            block = off + 8 < data.length ? crypt("DES", left, block, false) : tdes(key, block, false);
        }
        return ok(block);
    }

    // ISO 9564 format 0 PIN block enciphered with the working key.
    private byte[] pinBlock(byte[] p) {
        byte[] key = workKeys.get((int) p[0]);
        String entered = pin;
        if (key == null) return status(4);
        if (entered == null) return status(3);
        String pan = new String(p, 5, p[4], StandardCharsets.US_ASCII);
        String pinField = String.format("0%X%s", entered.length(), entered) + "FFFFFFFFFFFFFF";
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
        }
        return ok(tdes(key, block, false));
    }

    // APDU: [prefix] Command(4) Lc(2) data Le(2). SELECT by name answers an FCI for the card's own
    // application and 6A82 for others; other instructions get 6D00.
    private static byte[] cardAnswer(byte[] p, int prefix, String application) {
        int lc = ((p[prefix + 4] & 0xFF) << 8) | (p[prefix + 5] & 0xFF);
        byte[] name = Arrays.copyOfRange(p, prefix + 6, prefix + 6 + lc);
        byte[] resp;
        if ((p[prefix + 1] & 0xFF) != 0xA4 || p[prefix + 2] != 0x04) {
            resp = new byte[] {0x6D, 0x00};
        } else if (Arrays.equals(name, application.getBytes(StandardCharsets.US_ASCII))) {
            resp = new byte[name.length + 8];
            resp[0] = 0x6F;
            resp[1] = (byte) (name.length + 4);
            resp[2] = (byte) 0x84;
            resp[3] = (byte) name.length;
            System.arraycopy(name, 0, resp, 4, name.length);
            resp[4 + name.length] = (byte) 0xA5;
            resp[6 + name.length] = (byte) 0x90;
        } else {
            resp = new byte[] {0x6A, (byte) 0x82};
        }
        byte[] out = new byte[resp.length + 2];
        out[0] = (byte) ((resp.length - 2) >> 8);
        out[1] = (byte) (resp.length - 2);
        System.arraycopy(resp, 0, out, 2, resp.length);
        return ok(out);
    }

    private static byte[] tdes(byte[] key, byte[] data, boolean decrypt) {
        byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
        if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
        return crypt("DESede", k, data, decrypt);
    }

    private static byte[] crypt(String algorithm, byte[] key, byte[] data, boolean decrypt) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ok(byte[]... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (byte[] d : data) out.write(d, 0, d.length);
        return out.toByteArray();
    }

    private static byte[] status(int code) {
        return new byte[] {(byte) code};
    }
}
