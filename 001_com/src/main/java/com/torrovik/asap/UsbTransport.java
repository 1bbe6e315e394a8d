/*
 * Carries byte payloads over a USB port as framed packets (WTTPPacket), each acknowledged, in two
 * roles. In client mode, exchange() queues a request wrapped in a POST-style header under a random
 * 16-byte id. A worker thread sends queued requests, matches replies to waiting requests by id and
 * releases the blocked caller through a callback, or times the request out. In server mode,
 * receive() starts a thread that reads incoming exchanges, hands each body to OnReceived and then
 * waits for send() to supply an answer, which goes back under the same id with a response header.
 * Exchanger holds the shared framing: splitting, per-packet retries, sequence, length and CRC
 * checks, and reopening the port.
 */
package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.exception.UsbPortException;
import com.torrovik.asap.exception.WTTPException;
import com.torrovik.asap.protocol.wttp.WTTPPacket;
import com.torrovik.asap.utils.CRC16;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.UuidUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Класс работы с USB. Реализует пулл (Client) и пуш (Server) режим работы.
 */
public class UsbTransport {

    /**
     * One cached instance per role; getClient and getServer replace it only when given a different
     * port object.
     */
    private static UsbTransportClient client = null;
    private static UsbTransportServer server = null;

    public static ASAPTransport getClient(IUsbPort port) {
        // The check is by reference, so a distinct port object always yields a new client.
        if (client == null || port != client.port) client = new UsbTransportClient(port);
        return client;
    }

    public static ASAPTransport getServer(IUsbPort port) {
        if (server == null || port != server.port) server = new UsbTransportServer(port);
        return server;
    }

    /**
     * Класс, описывающий обмены
     */
    static class Exchange {
        byte[] id;
        byte[] data;
        /**
         * Milliseconds; ExchangeWaiter counts this from the moment it is built, not from queuing.
         */
        int timeout;
        OnReceiveAnswerCallback callback;

        public Exchange(byte[] id, byte[] data, int timeout, OnReceiveAnswerCallback callback) {
            this.id = id;
            this.data = data;
            this.timeout = timeout;
            this.callback = callback;
        }

        public byte[] getId() {
            return id;
        }

        public void setId(byte[] id) {
            this.id = id;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public OnReceiveAnswerCallback getCallback() {
            return callback;
        }

        public void setCallback(OnReceiveAnswerCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Класс, описывающий ожидание завершения обмена
     */
    static class ExchangeWaiter {
        private int timeout;
        /**
         * Wall-clock milliseconds taken at construction; isTimeoutExpired measures elapsed time
         * against it.
         */
        private long startExchange;
        private OnReceiveAnswerCallback callback;

        byte[] id;

        public ExchangeWaiter(byte[] id, int timeout, OnReceiveAnswerCallback callback) {
            this.id = id;
            this.timeout = timeout;
            this.callback = callback;
            startExchange = System.currentTimeMillis();
        }

        /**
         * The clock starts when the waiter is built. In run() that happens only after the send of
         * the request has ended, so send time does not count against the timeout.
         */
        public ExchangeWaiter(Exchange e) {
            this.id = e.id;
            this.timeout = e.timeout;
            this.callback = e.callback;
            startExchange = System.currentTimeMillis();
        }

        public boolean isTimeoutExpired() {
            // Strictly greater: with timeout 5000, the waiter expires at the first check made more
            // than 5000 ms after construction.
            return (System.currentTimeMillis() - startExchange > timeout);
        }

        public OnReceiveAnswerCallback getCallback() {
            return callback;
        }

        public byte[] getId() {
            return id;
        }

        public void setId(byte[] id) {
            this.id = id;
        }
    }

    /**
     * Класс, описывающий завершение получения обмена
     */
    static class ExchangeComplete {
        /**
         * data is the reassembled payload with its HTTP-style header still attached; id is the one
         * carried by packet 0.
         */
        byte[] data;
        byte[] id;

        public ExchangeComplete(byte[] data, byte[] id) {
            this.data = data;
            this.id = id;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public byte[] getId() {
            return id;
        }

        public void setId(byte[] id) {
            this.id = id;
        }
    }

    /**
     * Работа по механизму USB с пуллингом (запрос/ответ)
     */
    static class UsbTransportClient extends Exchanger implements ASAPTransport, Runnable {
        private final String TAG = UsbTransportClient.class.getName();

        // Список на отправку
        ConcurrentHashMap<String, Exchange> listExchanges = new ConcurrentHashMap<>();
        // Список в ожидании
        HashMap<String, ExchangeWaiter> listExchangeWaiters = new HashMap<>();

        /**
         * run() compares this with its own thread on every pass, so clearing or replacing it ends
         * the old loop at its next check.
         */
        volatile Thread treadExchange = null;

        private boolean isStopExchange = false;

        public UsbTransportClient(IUsbPort port) {
            super(port);
            super.setTAG(TAG);
        }

        @Override
        public Type getType() {
            return Type.USB;
        }

        /**
         * Written by the callbacks on the worker thread and polled by the caller in exchange();
         * volatile makes those writes visible across threads.
         */
        volatile boolean isCompeteExchange = false;
        private volatile byte[] result;

        /**
         * Blocks the caller until the worker thread either delivers the body of the matching reply
         * or reports a timeout, turning the callback flow into a synchronous call.
         */
        @Nullable
        @Override
        public byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
            super.setContext(context);
            startExchange();
            // Reset before queuing, so a completion left over from an earlier call cannot end this
            // wait early.
            isCompeteExchange = false;
            addNewExchange(data, (int) timeout, new OnReceiveAnswerCallback() {
                @Override
                public void onComplete(byte[] data) {
                    result = data;
                    isCompeteExchange = true;
                }

                @Override
                public void onTimeoutExpired() {
                    result = null;
                    isCompeteExchange = true;
                }
            });
            // Polled every 300 ms, so the call can return up to 300 ms after the callback fires.
            while (!isCompeteExchange) {
                sleep(300);
            }
            // Only the timeout path sets null; removeHttpHeader never returns null, so a reply
            // with an empty body returns an empty array rather than throwing.
            if (result == null) throw new TimeoutException();
            return result;
        }

        @Override
        public void send(Context context, byte[] data) {

        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            return new byte[0];
        }

        @Override
        public void stop() {
            stopExchange();
            try {
                port.close();
            } catch (UsbPortException e) {
                setToLog("Error close port: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            try {
                // A failed open is only logged; readFromPort and writeToPort try to open the port
                // again on each use.
                port.open();
            } catch (UsbPortException e) {
                setToLog("Error open port: " + e.getMessage());
            }
            int countSended = 0;
            while (!isStopExchange && treadExchange == Thread.currentThread()) {
                try {

                    // Разбираем список на ожидание

                    ExchangeComplete exchangeComplete = listExchangeWaiters.isEmpty() ? null : receiveExchange(100);
                    // A receive is attempted only while some request awaits a reply, with a 100 ms
                    // wait for the first frame. A reply whose id matches no waiter is dropped.
                    if (exchangeComplete != null) {
                        ExchangeWaiter ew = listExchangeWaiters.get(HexUtils.bytesToHexString(exchangeComplete.id));
                        if (ew != null) {
                            // The header is stripped before the callback, and the waiter is
                            // removed only after the callback has run.
                            ew.callback.onComplete(removeHttpHeader(exchangeComplete.data));
                            listExchangeWaiters.remove(HexUtils.bytesToHexString(exchangeComplete.id));
                        }
                    }
                    // Runs on every pass, so a waiter can expire even in a pass where no frame
                    // arrived.
                    checkWaitersTimeout();

                    // Список на отправку

                    List<String> listExchangesForRemove = new ArrayList<>();

                    // A send failure still turns the exchange into a waiter, so the caller
                    // receives onTimeoutExpired once its timeout passes instead of a resend.
                    for (Exchange exchange : listExchanges.values()) {
                        try {
                            sendExchange(exchange);
                            listExchangeWaiters.put(HexUtils.bytesToHexString(exchange.id), new ExchangeWaiter(exchange));
                            listExchangesForRemove.add(HexUtils.bytesToHexString(exchange.id));
                        } catch (UsbPortException e) {
                            setToLog("sendExchange error: " + e.getMessage());
                            listExchangeWaiters.put(HexUtils.bytesToHexString(exchange.id), new ExchangeWaiter(exchange));
                            listExchangesForRemove.add(HexUtils.bytesToHexString(exchange.id));
                        }
                    }

                    // Only ids sent in this pass are removed. An exchange added during the
                    // iteration may not have been seen, and it stays queued for the next pass.
                    for (String id : listExchangesForRemove) {
                        listExchanges.remove(id);
                    }

                    listExchangesForRemove.clear();
                    // Shorter pause while replies are pending, so they are read sooner.
                    int sleepTime = listExchangeWaiters.isEmpty() ? 100 : 50;
                    sleep(sleepTime);
                    countSended++;

                } catch (UsbPortException e) {
                    // Errors from receiveExchange are printed and the loop continues; pending
                    // waiters still time out through checkWaitersTimeout.
                    e.printStackTrace();
                } catch (WTTPException e) {
                    e.printStackTrace();
                }
            }
        }


        private void startExchange() {
            // A new worker is started only when none exists or the previous one has ended, so
            // repeated exchange() calls share one thread.
            if (treadExchange == null || !treadExchange.isAlive()) {
                isStopExchange = false;
                treadExchange = new Thread(this);
                treadExchange.start();
            }
        }

        private void stopExchange() {
            if (treadExchange != null) {
                // Signals the loop and clears the reference; the thread ends at its next check,
                // not immediately.
                isStopExchange = true;
                treadExchange = null;
            }
        }

        /**
         * Контроль завершения ожидания
         */
        private void checkWaitersTimeout() {
            // Uses the iterator's remove, which is the only way to delete from the HashMap while
            // walking it.
            Iterator<ExchangeWaiter> iterator = listExchangeWaiters.values().iterator();
            while (iterator.hasNext()) {
                ExchangeWaiter ew = iterator.next();
                if (ew.isTimeoutExpired()) {
                    ew.callback.onTimeoutExpired();
                    iterator.remove();
                }
            }
        }

        private void addNewExchange(byte[] data, int timeout, UsbTransport.OnReceiveAnswerCallback callback) {
            // The random UUID gives a 16-byte id whose hex string keys both maps. The payload is
            // wrapped in the request header at queue time.
            byte[] id = UuidUtils.asBytes(UUID.randomUUID());
            listExchanges.put(HexUtils.bytesToHexString(id), new Exchange(id, addHttpHeaderRequest(data), timeout, callback));
        }

    }

    /**
     * Работа по механизму USB с отправкой с сервера (обмен пушем)
     */
    static class UsbTransportServer extends Exchanger implements ASAPTransport, Runnable {
        private final String TAG = UsbTransportServer.class.getName();

        volatile Thread treadExchange;
        private boolean isStopExchange = false;
        /**
         * Static, so it is shared by all UsbTransportServer instances; run() polls it for the
         * answer to the current request.
         */
        private static byte[] sendData = null;
        ASAPTransport.OnReceived onReceived;

        public UsbTransportServer(IUsbPort port) {
            super(port);
            super.setTAG(TAG);
        }

        @Override
        public Type getType() {
            return Type.USB;
        }

        @Nullable
        @Override
        public byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
            return new byte[0];
        }


        @Override
        public void send(Context context, byte[] data) {
            // Has effect only while run() is waiting after onReceived.received; run() clears the
            // value before each callback.
            sendData = data;
        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            // Returns null at once. Incoming requests arrive later through onReceived on the
            // worker thread.
            super.setContext(context);
            try {
                port.open();
            } catch (UsbPortException e) {
                setToLog("Error open port: " + e.getMessage());
            }
            isStopExchange = false;
            this.onReceived = onReceived;
            // The thread starts only once per run; stop() clears the reference, so a later
            // receive() starts a fresh one.
            if (treadExchange == null) {
                treadExchange = new Thread(this);
                treadExchange.start();
            }
            return null;
        }

        @Override
        public void stop() {
            // Ends the loop at its next check and closes the port.
            isStopExchange = true;
            treadExchange = null;
            try {
                port.close();
            } catch (UsbPortException e) {
                setToLog("Error close port: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            while (!isStopExchange && treadExchange == Thread.currentThread()) {
                try {
                    // Waits up to 500 ms for the start of a frame, then loops again.
                    ExchangeComplete exchangeComplete = receiveExchange(500);
                    if (exchangeComplete != null) {
                        if (onReceived != null) {
                            try {
                                // Logs the whole message, header included, before the header is
                                // stripped for the callback.
                                setToLog(new String(exchangeComplete.data, StandardCharsets.UTF_8));
                                // Cleared before the callback so that an answer from an earlier
                                // round is not sent again. The callback may call send() itself,
                                // before this loop even starts.
                                sendData = null;
                                onReceived.received(removeHttpHeader(exchangeComplete.data));
                                int count = 0;
                                // 1200 polls of 50 ms give roughly 60 seconds for send() to supply
                                // an answer; if none comes, nothing is sent back.
                                while (sendData == null && count < 1200) {
                                    sleep(50);
                                    count++;
                                }
                                if (sendData != null) {
                                    // Reusing the request id lets the client match this answer to
                                    // its waiter. sendExchange does not read the timeout or
                                    // callback fields.
                                    sendExchange(new Exchange(exchangeComplete.id, addHttpHeaderResponse(sendData), 12000, null));
                                    sendData = null;
                                }
                            } catch (UsbPortException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (UsbPortException e) {
                    e.printStackTrace();
                } catch (WTTPException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Класс с отдельными методами взаимодействия с портом
     */
    static class Exchanger {

        /**
         * Shared by the framing methods; readFromPort and writeToPort open it on demand.
         */
        protected IUsbPort port;
        private String tag = "";
        protected Context context = null;

        Exchanger(IUsbPort port) {
            this.port = port;
        }

        protected void setContext(Context context) {
            this.context = context;
        }

        protected void setTAG(String TAG) {
            this.tag = TAG;
        }

        protected void setToLog(String message) {
            // Nothing is logged until a context has been set by exchange() or receive().
            if (context != null) Log.d(context, tag, message);
        }

        /**
         * Splits the data into packets tagged with the exchange id. Each packet gets up to three
         * attempts; any reply other than ACK, or a read failure, counts as a failed attempt. After
         * a third failure the method throws, and the remaining packets are never sent.
         */
        protected void sendExchange(Exchange exchange) throws UsbPortException {
            setToLog("sendExchange");
            List<WTTPPacket> packets = WTTPPacket.getListPacket(exchange.data, exchange.id);
            for (WTTPPacket p : packets) {
                boolean sent = false;
                for (int i = 0; i < 3; ++i) {
                    try {
                        writeToPort(p.toBytes());
                        // The wait for the ACK is 100 + data length, plus 500 ms for packet 0 or
                        // 300 ms for any other packet. Example: 200 data bytes in packet 0 give
                        // 800 ms; the same size in packet 3 gives 600 ms.
                        WTTPPacket ans = readPacket(getTimeoutReadForData(p.getLengthData()) + (p.getNumber() == 0 ? 500 : 300));
                        if (ans instanceof WTTPPacket.ACKPacket) {
                            sent = true;
                            break;
                        }
                    } catch (UsbPortException e) {
                        setToLog(e.getMessage());
                    }
                }
                if (!sent) throw new UsbPortException("Not sent data");
            }
        }

        /**
         * Packet 0 carries a 4-byte little-endian total length. Packets numbered 1, 2, ... follow,
         * each answered with ACK, until that many bytes have been collected.
         */
        protected ExchangeComplete receiveExchange(int timeoutStart) throws UsbPortException, WTTPException {
            setToLog("receiveExchange");

            int lenAll = 0;
            int lastPacketReceiveNumber = 0;

            // Первый пакет
            WTTPPacket packet0 = readPacket(timeoutStart);
            // No frame or a stray ACK/NAK at the start means there is nothing to receive, so null
            // is returned and no exception is raised.
            if (packet0 == null) {
                setToLog("not receive paket");
                return null;
            } else if (packet0 instanceof WTTPPacket.NAKPacket) {
                setToLog("receive NAKPacket");
                return null;
            } else if (packet0 instanceof WTTPPacket.ACKPacket) {
                setToLog("receive ACKPacket");
                return null;
            } else if (packet0.number == 0) {
                // Packet 0 is acknowledged before its length is checked; if the length then fails
                // the checks, a NAK follows the ACK.
                writeToPort(WTTPPacket.createACK(packet0.idExchange).toBytes());
            } else {
                setToLog("first packet number not 0");
                writeToPort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                throw new WTTPException("Not correct start packet");
            }

            // Общая длина данных передаётся в первом пакете
            if (packet0.data == null || packet0.data.length < 4) {
                writeToPort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                throw new WTTPException("Not correct start packet");
            }
            // Reads the first four data bytes. Example: 10 02 00 00 gives 0x0210 = 528 bytes
            // expected.
            int lenNeedAll = ByteBuffer.wrap(packet0.data).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Zero is allowed and skips the loop, giving an empty payload under packet 0's id.
            if (lenNeedAll < 0) {
                writeToPort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                throw new WTTPException("Not correct data length");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            while (lenAll < lenNeedAll) {
                WTTPPacket packet = null;
                int i = 0;
                // Each packet gets three reads of 300 ms each. A wrong id or an unexpected number
                // draws a NAK and uses up an attempt, and so do a read error or a missing frame.
                for (i = 0; i < 3; i++) {
                    try {
                        packet = readPacket(300);
                        if (packet != null) {
                            if (!Arrays.equals(packet.idExchange, packet0.idExchange)) {
                                setToLog("Not correct idExchange. Packet = " + HexUtils.bytesToHexString(packet.idExchange) + "; Packet0 = " + HexUtils.bytesToHexString(packet0.idExchange));
                                writeToPort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                            } else if (lastPacketReceiveNumber + 1 != packet.getNumber()) {
                                setToLog("Not correct number. Packet = " + packet.getNumber() + "; need = " + (lastPacketReceiveNumber + 1));
                                writeToPort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                            } else {
                                break;
                            }
                        }
                    } catch (UsbPortException ignored) {
                    }
                }
                // i reaches 3 only when no attempt broke out with a valid packet.
                if (i >= 3) {
                    throw new UsbPortException("Exchange not complete");
                } else if (packet != null) {
                    int packetLen = packet.data == null ? 0 : packet.data.length;
                    // A packet must fit in the remaining length: needing 528 bytes with 500
                    // already held, a 40-byte packet is rejected.
                    if (packetLen > lenNeedAll - lenAll) {
                        writeToPort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                        throw new WTTPException("Not correct data length");
                    }
                    // The next packet must carry exactly this number plus one.
                    lastPacketReceiveNumber = packet.getNumber();
                    if (packetLen > 0) buffer.write(packet.data, 0, packetLen);
                    lenAll = lenAll + packetLen;
                    // Every ACK carries packet 0's id, which has already been checked to equal
                    // this packet's id.
                    writeToPort(WTTPPacket.createACK(packet0.idExchange).toBytes());
                }

            }
            return new ExchangeComplete(buffer.toByteArray(), packet0.idExchange);
        }

        /**
         * timeoutStart applies to each read on its own, so the search can run longer than
         * timeoutStart while non-matching bytes keep arriving.
         */
        protected byte[] readStartBytes(int timeoutStart) {
            byte[] first = null;
            // Reads 2 bytes at a time, or 1 when the second byte of a discarded pair may start a
            // frame, until a pair starts with ACK, NAK or STX followed by VER. A failed read ends
            // the search with null.
            do {
                try {
                    // Example: a read of [x, STX] fails the check, and one more byte VER then
                    // forms [STX, VER], so a frame starting at an odd offset is still found.
                    if (first != null && (first[1] == WTTPPacket.ACK || first[1] == WTTPPacket.NAK || first[1] == WTTPPacket.STX)) {
                        first = new byte[]{first[1], readFromPort(timeoutStart, 1)[0]};
                    } else {
                        first = readFromPort(timeoutStart, 2);
                    }
                } catch (UsbPortException ne) {
                    return null;
                }
            } while ((first[0] != WTTPPacket.ACK && first[0] != WTTPPacket.NAK && first[0] != WTTPPacket.STX) || first[1] != WTTPPacket.VER);
            return first;
        }

        /**
         * After the two start bytes, ACK and NAK frames carry a 16-byte id. STX frames carry a
         * 2-byte length, 16-byte id, 2-byte number, the data and a 2-byte CRC. Returns null when
         * no start bytes arrive.
         */
        protected WTTPPacket readPacket(int timeoutStart) throws UsbPortException {
            setToLog("readPacket");
            WTTPPacket packet;
            byte[] first = readStartBytes(timeoutStart);
            if (first == null) return null;
            if (first[0] == WTTPPacket.ACK) {
                byte[] id = readFromPort(100, 16);
                packet = WTTPPacket.createACK(id);
            } else if (first[0] == WTTPPacket.NAK) {
                byte[] id = readFromPort(100, 16);
                packet = WTTPPacket.createNAK(id);
            } else if (first[0] == WTTPPacket.STX) {
                packet = new WTTPPacket();
                byte[] ln = readFromPort(100, 2);
                packet.setLength(ln);
                byte[] id = readFromPort(100, 16);
                packet.setIdExchange(id);
                byte[] bytes = readFromPort(100, 2);
                packet.setNumber(bytes);
                // A negative length draws a NAK and an exception, before any data read is tried.
                if (packet.getLengthData() < 0) {
                    writeToPort(WTTPPacket.createNAK(packet.idExchange).toBytes());
                    throw new UsbPortException("Length data not correct");
                }
                if (packet.getLengthData() > 0) {
                    // The data read gets 100 ms plus one millisecond per byte.
                    byte[] data = readFromPort(getTimeoutReadForData(packet.getLengthData()), packet.getLengthData());
                    packet.setData(data);
                }
                bytes = readFromPort(100, 2);
                packet.setCrc16(bytes);
                // A CRC mismatch draws a NAK and throws. Callers in sendExchange and
                // receiveExchange count this as a failed attempt.
                if (!packet.isCorrectCrc16()) {
                    writeToPort(WTTPPacket.createNAK(packet.idExchange).toBytes());
                    setToLog("Packet CRC bytes = " + HexUtils.bytesToHexString(packet.toBytesForCRC()) + "(" + packet.crc16 + ", " + CRC16.crc16(packet.toBytesForCRC()) + ")");
                    throw new UsbPortException("CRC16 not correct(" + packet.crc16 + ", " + CRC16.crc16(packet.toBytesForCRC()) + ")");
                }
            } else {
                throw new UsbPortException("Bad bytes");
            }
            return packet;
        }

        /**
         * Рассчитываем необходимый таймаут чтения для количества данных
         *
         * @param length длина данных
         * @return таймаут
         */
        private int getTimeoutReadForData(int length) {
            // Example: 1000 bytes give a 1100 ms timeout.
            return (100 + length);
        }

        /**
         * Opens a closed port first. If that fails, it sleeps 3 seconds before rethrowing, which
         * slows the retry loops that call it. A short read throws with the timeout and length
         * used.
         */
        protected byte[] readFromPort(int requiredTimeout, int requiredLength) throws UsbPortException {
            if (!port.isOpen()) {
                try {
                    port.open();
                } catch (UsbPortException e) {
                    sleep(3000);
                    throw e;
                }
            }
            byte[] data = port.read(requiredLength, requiredTimeout);
            // A read longer than requested is returned unchanged.
            if (data != null && data.length >= requiredLength) {
                setToLog("Read from port: " + HexUtils.bytesToHexString(data));
                return data;
            } else {
                throw new UsbPortException("Not receive bytes (" + requiredTimeout + ", " + requiredLength + ")");
            }
        }

        /**
         * Has the same open-on-demand and 3-second pause behaviour as readFromPort.
         */
        protected void writeToPort(byte[] data) throws UsbPortException {
            if (!port.isOpen()) {
                try {
                    port.open();
                } catch (UsbPortException e) {
                    sleep(3000);
                    throw e;
                }
            }
            setToLog("Write to port: " + HexUtils.bytesToHexString(data));
            port.write(data);
        }

        /**
         * Splits at the first CRLF CRLF and re-encodes the remainder as UTF-8. With no separator,
         * it returns an empty array, never null.
         */
        protected byte[] removeHttpHeader(byte[] message) {
            String messageStr = new String(message, StandardCharsets.UTF_8);
            int indEndHeader = messageStr.indexOf("\r\n\r\n");
            if (indEndHeader != -1)
                return messageStr.substring(indEndHeader + 4).getBytes(StandardCharsets.UTF_8);
            else
                return new byte[]{};
        }

        /**
         * Header lines end in a bare newline, and only the last one ends in CRLF CRLF, which is
         * the boundary removeHttpHeader searches for. Example: a 4-byte body gives
         * "Content-Length: 4" followed by CRLF CRLF and the body.
         */
        protected byte[] addHttpHeaderResponse(byte[] message) {
            int sizeContent = message.length;
            return String.format(
                    "HTTP/1.1 200 OK\n" +
                            "Access-Control-Allow-Origin: *\n" +
                            "Access-Control-Allow-Methods: POST, GET, OPTIONS, DELETE, PUT\n" +
                            "Access-Control-Allow-Headers: Access-Control-Allow-Headers, Origin,Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers\n" +
                            "Server: MyWebServer\n" +
                            "Connection: keep-alive\n" +
                            "Content-Type: text/xml; charset=utf-8\n" +
                            "Content-Length: %d\r\n\r\n" +
                            "%s", sizeContent, new String(message, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Same layout as the response header; Content-Length is the byte length of the message
         * before it is decoded as UTF-8.
         */
        protected byte[] addHttpHeaderRequest(byte[] message) {
            int sizeContent = message.length;
            return String.format(
                    "POST / HTTP/1.1\n" +
                            "Accept: */*\n" +
                            "Content-Type: text/xml; charset=utf-8\n" +
                            "Content-Length: %d\r\n\r\n" +
                            "%s", sizeContent, new String(message, StandardCharsets.UTF_8)
            ).getBytes(StandardCharsets.UTF_8);
        }

        /**
         * An interrupt only cuts the sleep short; it is printed and the caller carries on.
         */
        protected void sleep(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Both methods are called on the client worker thread: onComplete with the reply body after
     * header removal, onTimeoutExpired when the waiter outlives its timeout.
     */
    public interface OnReceiveAnswerCallback {
        void onComplete(byte[] data);

        void onTimeoutExpired();
    }

}
