/*
 * Wraps a TTY serial device for subclasses, which supply the device node and the open logic. Every
 * init, read, write and close call first checks that the device is open. Each turns a nonzero or
 * mismatched native return code into an exception. Reads poll the device with a 70 ms pause after
 * each attempt. They give up once the elapsed time passes the timeout plus a 20 ms margin.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.basewin.base.application.BaseService;
import com.odm.tty.TtyDevice;

import java.io.ByteArrayOutputStream;

abstract class BaseBinder extends BaseService {

    /**
     * Subclasses must assign this before any method here is called, since no method checks it for
     * null.
     */
    protected TtyDevice mTtyDevice;

    /**
     * 关闭串口
     */
    public boolean close() throws Exception {
        if (!mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }
        int readRet = mTtyDevice.ttyClose();
        if (readRet != 0) {
            throw new Exception("Serial port closure failed");
        }
        return true;
    }

    /**
     * 串口初始化操作
     */
    public boolean init(int baudRate, byte dataBits, byte parity, byte stopBits) throws Exception {
        if (!mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }
        // The native call takes stop bits before parity, the reverse of this method's parameter
        // order.
        int ret = mTtyDevice.ttyInit(baudRate, dataBits, stopBits, parity);
        if (ret != 0) {
            throw new Exception("ttyInit failed " + ret);
        } else {
            return true;
        }
    }

    public boolean initUsb() throws Exception {
        if (!mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }
        int ret = mTtyDevice.ttyUsbInit(false);
        if (ret != 0) {
            throw new Exception("ttyInit failed " + ret);
        } else {
            return true;
        }
    }

    /**
     * 以阻塞模式读串口数据, 该方式读取不完全的数据
     *
     * @param timeout ms
     */
    public byte[] readData(int timeout, int readLength) throws Exception {
        validateMinNumber(timeout, "timeout", 0);
        if (!mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        byte[] readBuf = new byte[readLength];
        long beignTime = System.currentTimeMillis();
        int readRet;
        // Returns as soon as any bytes arrive, so the result may be shorter than readLength; a
        // zero return keeps polling until timeout, and -1 ends the loop with an error.
        do {
            if (isTimeout(beignTime, timeout)) {
                throw new Exception("A serial port timeout");
            }

            readRet = mTtyDevice.ttyRead(readBuf, readLength);
            Thread.sleep(70);
            if (readRet > 0) {
                byte[] res = new byte[readRet];
                System.arraycopy(readBuf, 0, res, 0, readRet);
                return res;
            }
        } while (readRet != -1);

        throw new Exception("ttyReadBlock error " + readRet);
    }

    /**
     * 以非阻塞模式读取串口数据
     *
     * @param timeout ms
     */
    public byte[] readData(int timeout) throws Exception {
        validateMinNumber(timeout, "timeout", 0);
        if (!mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        long beignTime = System.currentTimeMillis();
        int readRet;
        // Collects chunks of up to 1024 bytes until a read returns 0, so an empty result means no
        // data was pending; negative codes other than -1 keep looping until timeout.
        while (true) {
            if (isTimeout(beignTime, timeout)) {
                throw new Exception("A serial port timeout");
            }
            byte[] readBuf = new byte[1024];
            // 无数据需要延迟读
            readRet = mTtyDevice.ttyRead(readBuf);
            Thread.sleep(70);
            if (readRet > 0) {
                byte[] res = new byte[readRet];
                System.arraycopy(readBuf, 0, res, 0, readRet);
                outputStream.write(res);
            } else if (readRet == 0) {
                return outputStream.toByteArray();
            } else if (readRet == -1) {
                throw new Exception("ttyReadBlock error " + readRet);
            }

        }


    }

    /**
     * 发送数据
     */
    public boolean sendData(byte[] data) throws Exception {
        validateNull(data, "data");
        if (!mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }
        int writeRet = mTtyDevice.ttyWrite(data, data.length);
        // A partial write counts as failure; otherwise the method returns true.
        if (writeRet != data.length) {
            throw new Exception("The serial port sends the data exception " + writeRet);
        }
        return true;
    }

    public abstract boolean open() throws Exception;

    /**
     * 获取TTY 节点设备
     */
    protected abstract String getTtyDev();

    protected boolean isTimeout(long beignTime, int timeout) {
        // A negative timeout means no limit; for example, a timeout of 100 expires once more than
        // 120 ms have passed since beignTime.
        if (timeout < 0) {
            return false;
        }
        return System.currentTimeMillis() - beignTime > (timeout + 20);
    }
}
