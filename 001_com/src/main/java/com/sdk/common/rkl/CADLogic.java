/*
 * Talks to a CAD device over the terminal's RS232 serial port using a framed request/response
 * protocol. requestTest and requestCerts build BER-TLV payloads and wrap each in a frame of STX, a
 * two-byte big-endian length, the TLV data and an XOR LRC, then hand it to send. send opens the
 * port, writes the frame, waits for an ACK byte, then reads the reply's STX, length and body, and
 * answers with ACK or NAK; the port is closed in a finally block. Protocol failures are raised as
 * CAD exceptions matching CADErrors, while serial failures propagate as the HAL's own exceptions.
 */
package com.sdk.common.rkl;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.sdk.common.rkl.exception.CADFrameException;
import com.sdk.common.rkl.exception.CADMissedACKException;
import com.sdk.common.rkl.exception.CADMissedSTXException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CADLogic {
    /**
     * Error codes for CAD protocol failures. code() combines the module value and the local value,
     * e.g. a module value of 12 with CAD_FRAME_ERROR (3) gives "12003".
     */
    public static enum CADErrors implements ErrorCode {
        CAD_MISSED_ACK(1),
        CAD_MISSED_STX(2),
        CAD_FRAME_ERROR(3),
        ;

        private final int code;

        CADErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_CAD;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    /**
     * These are the positions expected for each certificate in the list returned by requestCerts.
     * The list keeps the order of the cert TLVs in the CAD's reply, so these indices hold only if
     * the CAD sends the terminal cert, then the CAD cert, then the root cert.
     */
    static final int ROOT_CERT_INDEX = 2;
    static final int CAD_CERT_INDEX = 1;
    static final int TERM_CERT_INDEX = 0;
    /**
     * Single-byte BER tags for the TLV payload exchanged with the CAD; TAG_COMMAND carries one of
     * the COMMAND_ values.
     */
    private static final byte TAG_COMMAND = 0x40;
    private static final byte TAG_RESULT = 0x41;
    private static final byte TAG_CSR_STR = 0x42;
    private static final byte TAG_CERT_STR = 0x43;
    private static final byte TAG_SERIAL_NUMBER = 0x44;
    private static final byte TAG_ADDITIONAL_DATA = 0x46;
    private static final byte COMMAND_TEST = 0;
    private static final byte COMMAND_GET_CERTS = 5;


    /**
     * Link control bytes: STX starts a reply frame, while ACK and NAK accept or reject a frame.
     */
    private static final byte STX = 0x02;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    /**
     * STATUS_TIMEOUT bounds the wait for the ACK after a request, RESPONSE_TIMEOUT bounds the wait
     * for the reply's STX and for its body, and BYTE_TIMEOUT bounds each of the two length bytes.
     */
    private static final int STATUS_TIMEOUT = 500;      // milliseconds
    private static final int RESPONSE_TIMEOUT = 5_000;  // milliseconds
    private static final int BYTE_TIMEOUT = 100;        // milliseconds
    private static final int SUCCESS = 0;
    private static final int CERTS_COUNT = 3;

    /**
     * May be null; it is only notified from waitAndCheckStatus.
     */
    private CADConnectedCallback cadCallback;

    /**
     * Callback for check connection to cad
     */
    public interface CADConnectedCallback {
        void connected();
    }

    /**
     * The callback is notified when the CAD answers a request
     */
    public CADLogic(CADConnectedCallback cadCallback) {
        this.cadCallback = cadCallback;
    }

    /**
     * Request test command with Terminal
     *
     * @return serial number from the response or null when it can`t be resolved
     */
    public String requestTest() throws SerialTimeoutException, SerialHardwareException, SerialOpenException, SerialDataWriteException, SerialDataReadException,
            SerialInvalidParamsException, SerialNotOpenedException, CADMissedACKException, CADMissedSTXException, CADFrameException {
        byte[] testMessage = generateTestMessage();
        //write data and open serial port
        BerTlvs response = send(testMessage);
        if (response == null) {
            return null;
        }
        // A reply without the serial-number tag yields null. This includes the empty TLV set that
        // getResponse returns for a body holding no TLVs.
        BerTlv snTlv = response.find(new BerTag(TAG_SERIAL_NUMBER));
        if (snTlv != null) {
            return snTlv.getTextValue();
        }
        return null;
    }

    /**
     * Request certificates from RKL
     *
     * @param csrPEM request to Certificate Authority
     * @return array of certs in pem form, 0 - terminal cert, 1 - CAD cert, 2 - root cert
     */
    public List<String> requestCerts(String csrPEM) throws SerialTimeoutException, SerialHardwareException, SerialOpenException, SerialDataWriteException,
            SerialDataReadException, SerialInvalidParamsException, SerialNotOpenedException, CADMissedACKException, CADMissedSTXException, CADFrameException {
        if (csrPEM == null) {
            return null;
        }
        byte[] requestCertsMessage = generateRequestCertsMessage(csrPEM);
        //write data and open serial port
        BerTlvs response = send(requestCertsMessage);
        if (response == null) {
            return null;
        }
        // A missing result tag is not treated as failure; only a present, non-zero result rejects
        // the reply.
        BerTlv status = response.find(new BerTag(TAG_RESULT));
        //check tag status
        if (status != null && status.getIntValue() != SUCCESS) {
            return null;
        }
        List<BerTlv> certsTlv = response.findAll(new BerTag(TAG_CERT_STR));
        // Exactly CERTS_COUNT cert TLVs are required, so two or four give null, as does an empty
        // list.
        if (certsTlv == null || certsTlv.isEmpty() || certsTlv.size() != CERTS_COUNT) {
            return null;
        }
        List<String> resultPEMs = new ArrayList<>();
        for (BerTlv certTlv : certsTlv) {
            if (certTlv == null) {
                return null;
            }
            // Each cert TLV's value is read as text, so the list holds the PEM strings exactly as
            // the CAD sent them.
            resultPEMs.add(certTlv.getTextValue());
        }
        return resultPEMs;
    }

    /**
     * send data to cad and getting response
     *
     * @param request is frame command
     * @return TLV data of the response frame
     */
    private BerTlvs send(byte[] request) throws SerialInvalidParamsException, SerialOpenException, SerialHardwareException, SerialTimeoutException,
            SerialDataReadException, SerialNotOpenedException, SerialDataWriteException, CADMissedACKException, CADMissedSTXException, CADFrameException {
        try {
            // The port is opened fresh for each exchange at 115200 baud with 8 data bits, no
            // parity and 1 stop bit, and it is closed again in the finally block below.
            AbstractTerminal.getInstance().getSerial().open(BaseSerial.BaudRate.BAUD_RATE_115200, BaseSerial.DataBits.DATA_BITS_8, BaseSerial.Parity.NO, BaseSerial.StopBits.STOP_BITS_1, BaseSerial.Port.RS232);
            AbstractTerminal.getInstance().getSerial().write(request);
            // These steps mirror the CAD's reply in order: one status byte that must be ACK, then
            // a frame starting with STX, its two length bytes, and finally the body plus LRC.
            if (!waitAndCheckStatus()) {
                throw new CADMissedACKException();
            }
            if (!waitResponse()) {
                throw new CADMissedSTXException();
            }
            int length = waitLength();
            // Zero comes both from an empty read in waitLength and from a CAD that announced an
            // empty body, and both cases are treated as a broken frame.
            if (length == 0) {
                throw new CADFrameException();
            }

            //one more byte of LRC
            length++;
            // With an announced length of 5, six bytes are read: five bytes of TLV data plus the
            // LRC that checkLRC verifies.
            return getResponse(length);
        } finally {
            //close serial port
            try {
                // Close errors are only printed, so they never replace an exception already thrown
                // from the try block.
                BaseSerial baseSerial = AbstractTerminal.getInstance().getSerial();
                if (baseSerial != null) {
                    baseSerial.close();
                }
            } catch (SerialNotOpenedException | SerialCloseException | SerialHardwareException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * wait Length of response message
     *
     * @return length of message
     */
    private int waitLength() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException,
            SerialTimeoutException, SerialDataReadException, SerialDataWriteException, SerialOpenException {
        byte[] lengthBytes = new byte[2];
        try {
            byte[] lengthRes;
            // The two length bytes are read one at a time, each with its own BYTE_TIMEOUT. An
            // empty read on either byte returns 0, which send rejects as a frame error.
            lengthRes = AbstractTerminal.getInstance().getSerial().read(BYTE_TIMEOUT, 1);
            if (lengthRes == null || lengthRes.length == 0) {
                return 0;
            }
            lengthBytes[0] = lengthRes[0];
            lengthRes = AbstractTerminal.getInstance().getSerial().read(BYTE_TIMEOUT, 1);
            if (lengthRes == null || lengthRes.length == 0) {
                return 0;
            }
            lengthBytes[1] = lengthRes[0];
        } catch (SerialTimeoutException e) {
            // On a timeout the CAD is sent a NAK before the exception is rethrown to send, whose
            // finally block still closes the port.
            sendNAK();
            throw e;
        } catch (SerialOpenException e) {
            throw e;
        }
        // The two bytes are decoded big-endian, e.g. 0x01 0x2C gives 300.
        return getLength(lengthBytes);
    }

    /**
     * wait and check of confirms receipt
     *
     * @return true -for ACK and false for NAK and no response
     */
    private boolean waitAndCheckStatus() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException,
            SerialTimeoutException, SerialDataReadException, SerialOpenException {
        // Any single byte counts as proof that the CAD is present, so the callback fires for a NAK
        // as well as for an ACK, yet only an ACK lets send continue. No byte or a wrong byte count
        // returns false without notifying the callback.
        byte[] responseMessage = AbstractTerminal.getInstance().getSerial().read(STATUS_TIMEOUT, 1);
        if (responseMessage == null || responseMessage.length != 1) {
            return false;
        }
        if (cadCallback != null)
            cadCallback.connected();
        return responseMessage[0] == ACK;
    }

    /**
     * wait STX byte of response message
     *
     * @return true if STX is right, or false if not
     */
    private boolean waitResponse() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException,
            SerialTimeoutException, SerialDataReadException, SerialOpenException {
        byte[] responseMessage = AbstractTerminal.getInstance().getSerial().read(RESPONSE_TIMEOUT, 1);
        if (responseMessage == null || responseMessage.length != 1) {
            return false;
        }
        // Any other first byte is treated like no reply, and send then throws
        // CADMissedSTXException.
        return responseMessage[0] == STX;
    }

    /**
     * wait response message from CAD and send ACK/NAK
     *
     * @param length length of response message
     * @return response data form frame TLV
     */
    private BerTlvs getResponse(int length) throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException,
            SerialTimeoutException, SerialDataReadException, SerialDataWriteException,
            CADFrameException, SerialOpenException {
        byte[] responseMessage;
        try {
            // Every read failure is answered with a NAK before it is rethrown, so the CAD learns
            // that the frame was not accepted.
            responseMessage = AbstractTerminal.getInstance().getSerial().read(RESPONSE_TIMEOUT, length);
        } catch (SerialNotOpenedException | SerialInvalidParamsException | SerialDataReadException | SerialHardwareException | SerialTimeoutException | SerialOpenException e) {
            sendNAK();
            throw e;
        }
        // A rejected body is answered with a NAK and raises CADFrameException. checkLRC runs only
        // on a non-empty array, because it allocates a copy one byte shorter than its input.
        if (responseMessage == null || responseMessage.length == 0 || !checkLRC(responseMessage)) {
            sendNAK();
            throw new CADFrameException();
        }

        BerTlvs responseData = getDataFromCADFrameMessage(responseMessage);
        // A body that passes the LRC check but holds no TLVs still gets a NAK, yet it is returned
        // as an empty TLV set rather than as an exception, so the callers find no tags and return
        // null.
        if (responseData == null || responseData.getList() == null || responseData.getList().isEmpty()) {
            sendNAK();
            return new BerTlvBuilder().buildTlvs();
        }

        // ACK is sent only after both the LRC check and the TLV parse have succeeded.
        sendACK();
        return responseData;
    }

    /**
     * send NAK byte to CAD
     */
    private void sendNAK() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException,
            SerialDataWriteException, SerialOpenException {
        AbstractTerminal.getInstance().getSerial().write(new byte[]{NAK});
    }

    /**
     * send ACK byte to CAD
     */
    private void sendACK() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException,
            SerialDataWriteException, SerialOpenException {
        AbstractTerminal.getInstance().getSerial().write(new byte[]{ACK});
    }

    //-------------Generators

    /**
     * @return message for test request
     */
    private byte[] generateTestMessage() {
        byte[] data = new BerTlvBuilder()
                .addByte(new BerTag(TAG_COMMAND), COMMAND_TEST)
                .buildArray();
        return buildCADFrameMessage(data);
    }

    /**
     * @param csrPem request for Certificate Authority
     * @return message for CAD
     */
    private byte[] generateRequestCertsMessage(String csrPem) {
        // The payload carries command 5, the CSR text, the terminal's serial number and the
        // terminal info as flattened by getAdditionalData.
        byte[] data = new BerTlvBuilder()
                .addByte(new BerTag(TAG_COMMAND), COMMAND_GET_CERTS)
                .addText(new BerTag(TAG_CSR_STR), csrPem)
                .addText(new BerTag(TAG_SERIAL_NUMBER), AbstractTerminal.getInstance().getSN())
                .addText(new BerTag(TAG_ADDITIONAL_DATA), getAdditionalData())
                .buildArray();
        return buildCADFrameMessage(data);
    }

    private String getAdditionalData() {
        String data = AbstractTerminal.getInstance().getInfo();
        if (data != null) {
            // Newlines become comma-separated text, e.g. "a\nb" becomes "a, b". Missing info is
            // sent as an empty string rather than left out.
            data = data.replace("\n", ", ");
        } else
            data = "";
        return data;
    }


    //--------Parsers

    /**
     * @param responseMessage is ful frame message from CAD
     * @return data part of frame message TLV
     */
    private BerTlvs getDataFromCADFrameMessage(byte[] responseMessage) {
        //1 - is LRC length
        int lrcLength = 1;
        BerTlvParser parser = new BerTlvParser();
        // The last byte is the LRC, so only the bytes before it are parsed. The STX and length
        // bytes were consumed by earlier reads and are not in this array.
        return parser.parse(responseMessage, 0, responseMessage.length - lrcLength);
    }

    //--------CAD frame parts functions
    private byte[] buildCADFrameMessage(byte[] data) {
        // The frame is laid out as STX, a two-byte data length, the data, and then the LRC of
        // every byte before it, STX included. For the test TLV 40 01 00 the frame is 02 00 03 40
        // 01 00 40, because 02^00^03^40^01^00 = 40.
        byte[] dataLength = getLength(data.length);
        ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
        messageStream.write(STX);
        messageStream.write(dataLength, 0, dataLength.length);
        messageStream.write(data, 0, data.length);
        messageStream.write(generateLRC(messageStream.toByteArray()));

        return messageStream.toByteArray();
    }

    private byte generateLRC(byte[] data) {
        byte result = 0;

        for (byte item : data) {
            // The LRC is the XOR of all the bytes, so an empty array gives 0.
            result = (byte) (result ^ item);
        }

        return result;
    }

    private boolean checkLRC(byte[] data) {
        if (data == null)
            return false;

        // The received array lacks the STX and length bytes, so the frame is rebuilt around the
        // body to compute the LRC as buildCADFrameMessage does. The rebuilt header matches the
        // sender's because the body length equals the announced length.
        byte[] dataWithoutLRC = new byte[data.length - 1];
        System.arraycopy(data, 0, dataWithoutLRC, 0, data.length - 1);
        byte[] frameDataWithLRC = buildCADFrameMessage(dataWithoutLRC);
        byte cadLRC = data[data.length - 1];
        byte checkLRC = frameDataWithLRC[frameDataWithLRC.length - 1];
        return cadLRC == checkLRC;
    }

    //--------Length Encoder
    private byte[] getLength(int length) {
        byte[] result = new byte[2];
        // Only the low 16 bits are kept, big-endian, so 300 becomes 0x01 0x2C and lengths of 65536
        // or more wrap.
        result[0] = (byte) (length >> 8);
        result[1] = (byte) length;
        return result;
    }

    private int getLength(byte[] length) {
        return (length[0] & 0xFF) << 8 | length[1] & 0xFF;
    }
}
