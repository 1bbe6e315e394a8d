/*
 * Wraps one USB serial port from the usb-serial-for-android library for raw byte transfer. The
 * constructor turns an optional vendor/product-to-driver map into a prober. open picks the first
 * attached device the prober accepts, handles USB permission, and opens the chosen port at 38400
 * baud, 8 data bits, 1 stop bit and no parity. The connected flag gates sendData, recvData and
 * setBaud. An I/O failure during a transfer calls close, which clears the flag and the permission
 * state, so the next open starts over.
 */
package com.p30;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.utils.logger.Logger;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class Usb {


    public enum USB_DRIVER {
        CdcAcm(CdcAcmSerialDriver.class),
        Cp21xx(Cp21xxSerialDriver.class),
        Ftdi(FtdiSerialDriver.class),
        Prolific(ProlificSerialDriver.class),
        Ch34x(Ch34xSerialDriver.class)
        ;

        /**
         * Driver class that the constructor registers in the probe table for each vendor/product
         * pair mapped to this constant.
         */
        private Class<? extends UsbSerialDriver> mdriverClass = null;

        USB_DRIVER(Class<? extends UsbSerialDriver> driverClass) {
            mdriverClass = driverClass;
        }
    }

    /**
     * Static, so turning logging off affects every Usb instance.
     */
    public static boolean gIsLog = true;

    private Context mContext = null;
    private UsbSerialPort usbSerialPort;
    private BroadcastReceiver broadcastReceiver;

    private enum UsbPermission {Unknown, Requested, Granted, Denied}

    /**
     * Carries the permission request across open calls; only close resets it to Unknown.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;

    private UsbSerialProber mProbeTable = null;
    private int mPortNum = 0;
    private boolean connected = false;

    private static final String TAG = "p30";

    private enum LOGTYPE {
        INFO, WARM, ERROR
    }

    /**
     * Pair.first is the vendor id and Pair.second the product id, as passed to
     * ProbeTable.addProduct. With a null or empty map, mProbeTable stays null and open uses the
     * library's default prober. A null context is rejected only after the table is built.
     */
    public Usb(Context content, Map<Pair<Integer, Integer>, USB_DRIVER> customTable) {
        mContext = content;
        if (customTable != null && customTable.size() > 0) {
            ProbeTable table = new ProbeTable();
            for (Pair<Integer, Integer> pair : customTable.keySet()) {
                table.addProduct(pair.first, pair.second, customTable.get(pair).mdriverClass);
            }
            mProbeTable = new UsbSerialProber(table);
        }
        if (mContext == null) {
            throw new RuntimeException("content is null");
        }
    }


    // Reports the result through callback; returns without calling it while USB permission is being requested.
    public void open(int portNum, BasePinPad.OpenPortCallback callback) throws Exception {
        // A port that is already open is reported as success again without probing.
        if (connected) {
            LOG(LOGTYPE.INFO, "is opened, continue");
            callback.onOpen(true);
            return;
        }
        mPortNum = portNum;

        UsbSerialDriver driver = null;

        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Devices are tried in the order the UsbManager map yields them, and the first one the
        // prober recognizes is used.
        for (UsbDevice v : usbManager.getDeviceList().values()) {
            LOG(LOGTYPE.INFO, "find usb " + String.format(Locale.US, "Vendor %04X, Product %04X", v.getVendorId(), v.getProductId()));
            if (mProbeTable != null) {
                driver = mProbeTable.probeDevice(v);
            } else {
                driver = UsbSerialProber.getDefaultProber().probeDevice(v);
            }
            if (driver != null) {
                LOG(LOGTYPE.INFO, "find the right usb devices");
                break;
            }
        }

        if (driver == null) {
            LOG(LOGTYPE.INFO, "can't find the right devices");
            callback.onOpen(false);
            return;
        }

        // portNum is a zero-based index: a driver with one port accepts only 0, and 1 or more
        // fails here.
        if (driver.getPorts().size() <= portNum) {
            LOG(LOGTYPE.INFO, "usb devices port too big [" + driver.getPorts().size() + ";" + portNum + "]");
            callback.onOpen(false);
            return;
        }

        usbSerialPort = driver.getPorts().get(portNum);     //设定串口
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());

        // On the first attempt without permission, this asks the user and returns without calling
        // the callback, so the caller hears nothing until open is called again. A later call finds
        // the state Requested and takes the next branch, which asks again and reports failure.
        if (usbConnection == null && usbPermission == Usb.UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            usbPermission = Usb.UsbPermission.Requested;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.hoho.android.usbserial.GRANT_USB"), 0);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }

        if (usbConnection == null) {

            usbPermission = Usb.UsbPermission.Requested;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.hoho.android.usbserial.GRANT_USB"), 0);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);

            // This check only chooses the log message; both cases report failure.
            if (!usbManager.hasPermission(driver.getDevice())) {
                LOG(LOGTYPE.INFO, "connection failed: permission denied");
            } else {
                LOG(LOGTYPE.INFO, "connection failed: open failed");
            }
            callback.onOpen(false);
            return;
        }

        try {
            usbSerialPort.open(usbConnection);
            usbSerialPort.setParameters(38400, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            LOG(LOGTYPE.INFO, "open success");
            connected = true;
            callback.onOpen(true);
        } catch (Exception e) {
            LOG(LOGTYPE.INFO, "open failed: " + e.getMessage());
            LOG(LOGTYPE.INFO, "e = " + Log.getStackTraceString(e));
            // close also resets the permission state, so a retry begins from Unknown.
            callback.onOpen(false);
            close();    //此处可以考虑是否要关闭
        }
    }

    public void close() {
        connected = false;
        try {
            if (usbSerialPort != null) {
                usbSerialPort.close();
                usbSerialPort = null;
            }
        } catch (IOException ignored) {
        }
        LOG(LOGTYPE.INFO, "closed");
        usbPermission = UsbPermission.Unknown;
    }

    //某个设备是否目前打开的设备
    boolean checkIsOpenedDevice(UsbDevice device) {
        // True only while a port is open and the given device has the same device id as the open
        // port's device.
        if (connected && device != null) {
            if (usbSerialPort.getDevice().getDeviceId() == device.getDeviceId()) {
                return true;
            }
            return false;
        }
        return false;
    }
    //--------------------------------------API-------------------------------------------------//

    public void setBaud(int baud, int databits, int parity, int stopbits) {
        // When no port is open, the call is ignored with an error log. A failed change is logged
        // and not reported to the caller.
        if (!connected) {
            LOG(LOGTYPE.ERROR, "is not opened , can't set baud");
            return;
        }
        try {
            // The library method takes stop bits before parity, so the arguments are passed in a
            // different order than this method receives them.
            usbSerialPort.setParameters(baud, databits, stopbits, parity);
        } catch (IOException e) {
            LOG(LOGTYPE.ERROR, "set baud failed: " + e.getMessage());
        }
    }

    public int sendData(byte[] data, int len) {
        // 0 success, -1 not opened, -2 bad parameters, -3 write failed, -4 send error (port closed)

        int ret = 0;
        if (!connected) {
            LOG(LOGTYPE.ERROR, "is not opened , send failed");
            return -1; // is not opened
        }
        // len must be positive and fit within data, and only the first len bytes are sent: 64
        // bytes of data with len 10 sends 10.
        if (len <= 0 || data == null || data.length < len) {
            LOG(LOGTYPE.ERROR, "send param is error");
            return -2;
        }

        try {

            byte[] realSendData = new byte[len];
            System.arraycopy(data, 0, realSendData, 0, len);


            // Waits up to 2000 ms. Any positive write count maps to 0, and zero or less maps to
            // -3.
            ret = usbSerialPort.write(realSendData, 2000);
            if (ret > 0) {
                ret = 0;
            } else {
                ret = -3;       //写失败
            }
        } catch (Exception e) {
            LOG(LOGTYPE.ERROR, "send error ==> " + e.getMessage());
            ret = -4;       //发送失败，一般为线缆链接失败
            this.close();   //此时关闭逻辑关系
        }

        return ret;
    }

    /**
     * Returns the number of bytes read, -1 when not open, -2 for bad arguments, or -3 after a lost
     * connection, which also closes the port.
     */
    public int recvData(byte[] data, int needLen) {
        int len;
        if (!connected) {
            LOG(LOGTYPE.ERROR, "is not opened , recv failed");
            return -1;
        }
        if (needLen <= 0 || data == null || data.length < needLen) {
            LOG(LOGTYPE.ERROR, "recv param is error");
            return -2;
        }
        try {
            byte[] buffer = new byte[needLen];
            // Reads at most needLen bytes with a 100 ms timeout. When nothing arrives, data is
            // left unchanged and that count is returned.
            len = usbSerialPort.read(buffer, 100);
            if (len > 0) {
                System.arraycopy(buffer, 0, data, 0, len);
            }
        } catch (IOException e) {
            LOG(LOGTYPE.ERROR, "connection lost: " + e.getMessage());
            len = -3;
            close();    //连接失败，一般线缆差掉了
        }
        return len;
    }

    public void release() {
        close();
        // close runs first, so the port is released even when no receiver is set.
        if (broadcastReceiver != null) {
            mContext.unregisterReceiver(broadcastReceiver);
        }
    }

    //--------------------------------------API-------------------------------------------------//
    private static void LOG(LOGTYPE type, String msg) {
        if (!gIsLog) {
            return;
        }
        // WARM logs as a warning; ERROR and any other type log as an error.
        if (type == LOGTYPE.INFO) {
            Logger.instance().i(TAG, msg);
        } else if (type == LOGTYPE.WARM) {
            Logger.instance().w(TAG, msg);
        } else {
            Logger.instance().e(TAG, msg);
        }
    }

}
