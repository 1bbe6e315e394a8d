/*
 * Builds and reads framed packets. A data frame is STX, VER, a little-endian 2-byte length, a
 * 16-byte exchange id, a 2-byte number, the payload, and a CRC16 over everything from the length
 * through the payload. getListPacket splits outgoing data into a size packet followed by chunks.
 * Received frames are filled in through the byte-array setters and then checked with
 * isCorrectCrc16. ACKPacket and NAKPacket are short replies without a CRC.
 */
package com.torrovik.asap.protocol.wttp;

import com.torrovik.asap.exception.UsbPortException;
import com.torrovik.asap.utils.CRC16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WTTPPacket {

    public static byte STX = 0x02;
    public static byte ACK = 0x06;
    public static byte NAK = 0x15;
    public static byte ENQ = 0x05;
    public static byte VER = 0x45;

    /**
     * getListPacket cuts chunks of at most this size, and a remainder of exactly this size still
     * goes into a single packet.
     */
    public static int MAX_LEN_DATA = 1024;

    public byte[] idExchange;
    public int number;
    public byte[] data;
    /**
     * Counts every byte after the length field, so a full frame is length + 4 bytes.
     */
    public int length;
    public int crc16;

    /**
     * Reads the first two bytes as a little-endian signed short, so FF FF gives -1. Fewer than two
     * bytes make getShort throw BufferUnderflowException.
     */
    public void setNumber(byte[] arrayNumber) throws UsbPortException {
        if (arrayNumber == null) {
            throw new UsbPortException("Read bytes is null");
        }
        ByteBuffer bb = ByteBuffer.wrap(arrayNumber).order(ByteOrder.LITTLE_ENDIAN);
        this.number = bb.getShort();
    }

    public void setLength(byte[] arrayNumber) throws UsbPortException{
        if(arrayNumber == null) {
            throw new UsbPortException("Read bytes is null");
        }
        ByteBuffer bb = ByteBuffer.wrap(arrayNumber).order(ByteOrder.LITTLE_ENDIAN);
        this.length = bb.getShort();
    }

    /**
     * The mask keeps the value unsigned, so 34 12 gives 0x1234 and FF FF gives 65535, not -1.
     */
    public void setCrc16(byte[] arrayNumber) throws UsbPortException {
        if(arrayNumber == null) {
            throw new UsbPortException("Read bytes is null");
        }
        ByteBuffer bb = ByteBuffer.wrap(arrayNumber).order(ByteOrder.LITTLE_ENDIAN);
        this.crc16 = (int)(bb.getShort() & 0xFFFF);

    }

    public WTTPPacket() {
    }

    /**
     * Assumes a 16-byte idExchange, and the two 2-byte slots hold the number and the CRC. For a
     * 4-byte payload, length = 16 + 4 + 2 + 2 = 24. The CRC is computed last because it covers the
     * fields set before it.
     */
    public WTTPPacket(byte[] idExchange, int number, byte[] data) {
        int addHeaderExchangeSize = 16;
        int addFieldLength = 2;
        int addCrc16Length = 2;
        this.length = addHeaderExchangeSize + data.length+ addFieldLength + addCrc16Length;
        this.idExchange = idExchange;
        this.number = number;
        this.data = data;
        crc16 = CRC16.crc16(toBytesForCRC());
    }

    public int  getLengthData(){

        int addHeaderExchangeSize = 16;
        int addFieldLength = 2;
        int addCrc16Length = 2;

        return this.length - addHeaderExchangeSize - addFieldLength - addCrc16Length;
    }

    /**
     * Recomputes the CRC from the current length, id, number and data, so all four must already be
     * set.
     */
    public boolean isCorrectCrc16() {
        int crc16ver = CRC16.crc16(toBytesForCRC());
        return crc16ver == crc16;
    }

    public byte[] toBytes() {
        ByteBuffer bb = ByteBuffer.wrap(new byte[4+length]).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(STX);
        bb.put(VER);
        bb.putShort((short) length);
        bb.put(idExchange);
        bb.putShort((short) number);
        bb.put(data);
        bb.putShort((short) crc16);
        return bb.array();
    }

    /**
     * The buffer is exactly length bytes: the length, id, number and data. STX, VER and the CRC
     * itself are not included.
     */
    public byte[] toBytesForCRC() {
        ByteBuffer bb = ByteBuffer.wrap(new byte[2 + (length - 2)]).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) length);
        bb.put(idExchange);
        bb.putShort((short) number);
        bb.put(data);
        return bb.array();
    }

    public static List<WTTPPacket> getListPacket(byte[] data, byte[] idExchange) {
        ArrayList<WTTPPacket> ret = new ArrayList<WTTPPacket>();
        int len = data.length;
        int index = 0;
        int i = 0;
        // Packet 0 carries the total size as a 4-byte little-endian int. For example, 2500 bytes
        // give packet 0, then chunks of 1024, 1024 and 452 bytes numbered 1 to 3. Empty data gives
        // only packet 0.
        ret.add(new WTTPPacket(idExchange, i, ByteBuffer.wrap(new byte[4]).order(ByteOrder.LITTLE_ENDIAN).putInt(len).array()));
        i++;

        while (index < len) {
            if (len  - index > MAX_LEN_DATA) { ret.add(new WTTPPacket(idExchange, i, ByteBuffer.wrap(new byte[MAX_LEN_DATA]).put(data, index, MAX_LEN_DATA).array())); index += MAX_LEN_DATA;}
            else {
                ret.add(new WTTPPacket(idExchange, i, ByteBuffer.wrap(new byte[len - index]).put(data, index , len - index).array()));
                index = len;
            }
            i++;
        }
        return ret;
    }

    public static ACKPacket createACK(byte[] idExchange) {
        return new ACKPacket(idExchange);
    }

    public static NAKPacket createNAK(byte[] idExchange){ return new NAKPacket(idExchange);}

    public static NAKPacket createNAK(){ return new NAKPacket();}

    public byte[] getIdExchange() {
        return idExchange;
    }

    public void setIdExchange(byte[] idExchange) {
        this.idExchange = idExchange;
    }

    public int getNumber() {
        return number;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getLength() { return length; }

    public int getCrc16() {
        return crc16;
    }

    /**
     * 18 bytes when idExchange is 16 bytes. There is no length, number or CRC, so the check always
     * passes.
     */
    public static class ACKPacket extends WTTPPacket {

        public ACKPacket(byte[] idExchange) {
            this.idExchange = idExchange;
        }

        @Override
        public byte[] toBytes() {
            ByteBuffer bb = ByteBuffer.wrap(new byte[18]);
            bb.put(ACK);
            bb.put(VER);
            bb.put(idExchange);
            return bb.array();
        }

        @Override
        public boolean isCorrectCrc16() {
            return true;
        }
    }

    public static class NAKPacket extends WTTPPacket {

        public NAKPacket(byte[] idExchange) {
            this.idExchange = idExchange;
        }

        /**
         * Uses a zero-filled 16-byte id when no exchange id is known.
         */
        public NAKPacket(){
            this.idExchange = new byte[16];
        }

        @Override
        public byte[] toBytes() {

            ByteBuffer bb = ByteBuffer.wrap(new byte[18]);
            bb.put(NAK);
            bb.put(VER);
            bb.put(idExchange);
            return bb.array();
        }

        @Override
        public boolean isCorrectCrc16() {
            return true;
        }
    }

}
