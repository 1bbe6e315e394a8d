/*
 * Connects the ExComm serial layer to a USB serial port. initUsbSerial creates a Usb that accepts
 * one vendor/product pair with the CDC-ACM driver, registers send and receive operations that
 * forward to it, then opens the port. The Usb lives in a static field, so each call replaces it,
 * and getUsb returns the latest one, or null before the first call.
 */
package com.p30;

import android.content.Context;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BasePinPad;
import com.ex.trans.api.ExComm;
import com.ex.utils.ByteUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class SerialComm {

    private static Usb usb;

    public static void initUsbSerial(int comPort, Context applicationContext, BasePinPad.OpenPortCallback openPortCallback) throws Exception {
        Map<Pair<Integer, Integer>, Usb.USB_DRIVER> probeTable = new LinkedHashMap<>();
        probeTable.put(Pair.create(0x0103, 0x6061), Usb.USB_DRIVER.CdcAcm);    // p30 device
        usb = new Usb(applicationContext, probeTable);

        // Registered before usb.open, so the operations are in place even when open returns early
        // to wait for permission.
        ExComm.setRs232Oper(new ExComm.IRs232Oper() {

            public int portSends(byte[] sendbuf, int sendlen) {
                byte[] sbuf = new byte[sendlen];
                ByteUtils.memcpy(sbuf, sendbuf, sendlen);
                int ret = usb.sendData(sbuf, sendlen);
                return ret;
            }

            public int portRecvs(byte[] recvbuf, int recvlen) {
                int RecBufLen = 0;
                byte[] rbuf = new byte[recvlen];
                RecBufLen = usb.recvData(rbuf, recvlen);
                if (RecBufLen > 0) {
                    ByteUtils.memcpy(recvbuf, rbuf, RecBufLen);
                }
                return RecBufLen;
            }

            public int portSetBaud(int baud, int databits, int parity, int stopbits) {
                return 0;
            }
        });
        usb.open(comPort, openPortCallback);
    }

    public static Usb getUsb() {
        return usb;
    }
}
