/*
 * Implements ASAPTransport over plain TCP sockets, framing each message either as a minimal
 * HTTP/1.1 POST with a 200 response, or, when no HTTP marker is seen, as bytes ended by a zero
 * byte. The client connects, starts a reader thread, writes a POST header followed by the body and
 * a trailing zero byte, waits on a latch for the reply and then closes the socket. The server
 * accepts connections on a background thread and gives each connection a handler thread. Each
 * handler reads a request, passes it to the OnReceived callback, then polls for a reply that
 * send() stores in a static field shared by all handlers. Both sides use receiveData to read until
 * a message is complete.
 */
package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.utils.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TCPTransport {
    static class TCPTransportClient implements ASAPTransport {
        private final String TAG = TCPTransportClient.class.getName();

        private Socket socket;

        private DataInputStream in;
        private DataOutputStream out;

        /**
         * Static, so one slot is shared by every client instance; the reader thread writes it and
         * exchange reads it after waiting.
         */
        private static byte[] result;
        /**
         * A fresh latch is made for each exchange and is counted down once, by the reader thread,
         * when a reply has been parsed.
         */
        private CountDownLatch waiter;
        private String address;
        private int port;

        public TCPTransportClient(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public Type getType() {
            return Type.TCP;
        }

        @Override
        public @Nullable
        byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
            // connect must run before startReceive because the reader thread reads the socket and
            // in fields; result is reset so an earlier reply is not returned.
            connect(context);
            result = null;
            waiter = new CountDownLatch(1);
            startReceive(context);

            send(context, data);

            // Closing the socket after the wait ends a reader thread that is still blocked in
            // read, whose IOException is then only logged.
            boolean timedOut = waitReply(timeout);
            disconnect(context);

            // The exception is thrown only when the whole timeout passed and no reply came. If the
            // wait ended early without a reply, for example on interrupt, null is returned
            // instead.
            if (timedOut && result == null)
                throw new TimeoutException();

            return result;
        }

        @Override
        public void send(Context context, byte[] data) {
            // In exchange the socket is already open, so this connect call reuses it.
            connect(context);

            try {
                // Wire format: header, body, then one zero byte. Content-Length counts only the
                // body, so for a 5-byte body the header says 5 and 6 bytes follow the blank line.
                String header = getHttpHeaderRequest(address, port, data);
                Log.v(context, TAG, "OUT >>>" + header);
                out.write(header.getBytes(StandardCharsets.UTF_8));

                Log.v(context, TAG, "OUT >>>" + new String(data, StandardCharsets.UTF_8));
                out.write(data);
                out.write(0);
                out.flush();
            } catch (IOException e) {
                com.torrovik.asap.utils.Log.i(context, TAG, e.getMessage());
            }
        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            // The client side never listens, so receive returns null and stop does nothing.
            return null;
        }

        @Override
        public void stop() {
        }

        private void connect(Context context) {
            try {
                // A new socket is opened only when there is none, or the old one is unconnected or
                // closed, so one connection serves the sends between connect and disconnect.
                if (socket == null || !socket.isConnected() || socket.isClosed()) {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port));
                    in = new DataInputStream(socket.getInputStream());
                    out = new DataOutputStream(socket.getOutputStream());
                }
            } catch (IOException e) {
                // On failure the socket stays unconnected and in and out keep their previous
                // values, which may be null.
                Log.e(context, TAG, e.getMessage());
            }
        }

        private void disconnect(Context context) {
            try {
                if (socket != null && socket.isConnected() && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(context, TAG, e.getMessage());
            }
        }

        /**
         * Returns true when the elapsed time reached the timeout, meaning the latch did not
         * release early; with timeout 5000 and a reply after 1200 ms it returns false.
         */
        private boolean waitReply(long timeout) {
            long before = System.currentTimeMillis();
            try {
                waiter.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so code further up can still see
                // it.
                Thread.currentThread().interrupt();
            }
            long after = System.currentTimeMillis();

            return after - before >= timeout;
        }

        /**
         * The marker "HTTP/" matches the server's status line. When the connection ends first, the
         * latch is not counted down and exchange waits the full timeout.
         */
        private void startReceive(Context context) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        ReceiveDataSocket dataFromSocket = receiveData(context, TAG, socket, in, "HTTP/");
                        if (dataFromSocket == null) {
                            Log.e(context, TAG, "connection is down");
                            return;
                        }
                        // The body arrives as text and is turned back into bytes as UTF-8.
                        result = dataFromSocket.data.getBytes(StandardCharsets.UTF_8);
                        waiter.countDown();
                    } catch (IOException e) {
                        Log.e(context, TAG, e.getMessage());
                    }
                }
            }.start();
        }
    }

    static class TCPTransportServer implements ASAPTransport {
        private final String TAG = TCPTransportServer.class.getName();

        private int port;

        /**
         * Static, so a single pending reply is shared by every server instance and every connected
         * client; handlers clear it before calling the callback and after writing it.
         */
        private static byte[] sendData = null;

        Thread threadServerSocket = null;
        private ServerSocketRunnable serverSocketRunnable;

        public TCPTransportServer(int port) {
            this.port = port;
        }

        @Override
        public Type getType() {
            return Type.TCP;
        }

        /**
         * Runs the accept loop and keeps every accepted connection's handler so that stop and
         * sendData can reach them.
         */
        class ServerSocketRunnable implements Runnable {
            private ServerSocket serverSocket;
            private Context context;
            OnReceived onReceived;
            private ArrayList<SocketHandler> clientConnections = new ArrayList<>(0);

            public ServerSocketRunnable(Context context, OnReceived onReceived, int port) {
                this.context = context;
                this.onReceived = onReceived;

                try {
                    // If binding fails, serverSocket stays null.
                    serverSocket = new ServerSocket(port);
                } catch (IOException e) {
                    Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                }
            }

            @Override
            public void run() {
                // accept blocks; closing serverSocket in stop makes it throw, and the loop then
                // sees isClosed and ends.
                while (!serverSocket.isClosed()) {
                    try {
                        SocketHandler client = new SocketHandler(context, onReceived, serverSocket.accept());
                        new Thread(client).start();
                        clientConnections.add(client);
                    } catch (IOException e) {
                        Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                    }
                }
            }

            /**
             * The listening socket is closed first so no new client is added, then each handler's
             * socket is closed.
             */
            public void stop() {
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    for (SocketHandler client : clientConnections) {
                        client.stop();
                    }
                } catch (IOException e) {
                    Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                }
            }

            /**
             * Each handler writes the same static field, so the reply is stored once however many
             * clients there are; with no connections it is not stored at all.
             */
            public void sendData(byte[] sendData) {
                for (SocketHandler client : clientConnections) {
                    client.setSendData(sendData);
                }
            }
        }

        class SocketHandler implements Runnable {
            Socket socket;
            private DataInputStream in;
            private DataOutputStream out;
            private Context context;
            OnReceived onReceived;

            public SocketHandler(Context context, OnReceived onReceived, Socket socket) {
                this.context = context;
                this.socket = socket;
                this.onReceived = onReceived;
                try {
                    in = new DataInputStream(socket.getInputStream());
                    out = new DataOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                    Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                }
            }

            @Override
            public void run() {
                // Each pass handles one request: read it, call the callback, wait for a reply,
                // write it back.
                while (!socket.isClosed()) {
                    try {
                        // Only input containing "POST / HTTP" is parsed as HTTP; anything else is
                        // framed by a trailing zero byte.
                        ReceiveDataSocket dataFromSocket = receiveData(context, TAG, socket, in, "POST / HTTP");
                        // Null means the peer closed the stream or in was never opened; closing
                        // the socket ends the loop.
                        if (dataFromSocket == null) {
                            Log.e(context, TAG, "connection is down");
                            socket.close();
                            break;
                        }

                        // An empty message, such as a lone zero byte, is skipped without calling
                        // the callback.
                        if (dataFromSocket.data.length() == 0) continue;

                        // Cleared before the callback, so a reply stored by send during or after
                        // the callback is what the poll below detects.
                        sendData = null;

                        if (onReceived != null) {
                            onReceived.received(dataFromSocket.data.getBytes(StandardCharsets.UTF_8));
                        }

                        // Polls every 50 ms up to 2400 times, 2400 × 50 = 120000 ms, and stops as
                        // soon as a reply is set; if none comes, nothing is written and the next
                        // request is read.
                        for (int i = 0; sendData == null && i < 2400; i++) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                            }
                        }

                        if (sendData != null) {
                            // HTTP requests get a 200 header with Content-Length; raw requests get
                            // the reply bytes alone, with no trailing zero byte.
                            if (dataFromSocket.isHTTP) {
                                String header = getHttpHeaderResponse(sendData);
                                Log.v(context, TAG, "OUT >>>" + header);
                                out.write(header.getBytes(StandardCharsets.UTF_8));
                            }

                            Log.v(context, TAG, "OUT >>>" + new String(sendData, StandardCharsets.UTF_8));
                            out.write(sendData);
                            // Cleared so the same reply is not written again for the next request.
                            sendData = null;
                        }
                    } catch (IOException e) {
                        // An I/O error is logged and the loop keeps reading while the socket is
                        // open.
                        Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                    }
                }
            }

            public void setSendData(byte[] sendData) {
                // Writes the static field of the outer class, not a per-connection value.
                TCPTransportServer.sendData = sendData;
            }

            public void stop() {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    Log.e(context, TAG, android.util.Log.getStackTraceString(e));
                }
            }
        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            // Starts the accept thread and returns null at once; incoming requests reach
            // onReceived on the handler threads.
            serverSocketRunnable = new ServerSocketRunnable(context, onReceived, port);
            threadServerSocket = new Thread(serverSocketRunnable);
            threadServerSocket.start();
            return null;
        }

        @Override
        public @Nullable
        byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
            return null;
        }

        @Override
        public void send(Context context, byte[] data) {
            // Does nothing until receive has created the accept loop.
            if (serverSocketRunnable != null) {
                serverSocketRunnable.sendData(data);
            }
        }

        @Override
        public void stop() {
            if (serverSocketRunnable != null) {
                // Closing the sockets is what stops the accept loop and handlers, since accept and
                // read do not react to interrupt.
                serverSocketRunnable.stop();
                threadServerSocket.interrupt();
            }
        }
    }

    public static ASAPTransport getClient(String address, int port) {
        return new TCPTransportClient(address, port);
    }

    public static ASAPTransport getServer(int port) {
        return new TCPTransportServer(port);
    }

    /**
     * Get HTTP Length message. If HTTP Length does not exist return -1
     *
     * @param message - message
     * @return Length message, -1 - for error
     */
    private static int getLengthBody(String message) {
        // The match is case-sensitive and needs exactly one space after the colon. For example,
        // "Content-Length: 12\r\n" yields "12\r", the \r is dropped, and the result is 12.
        int indLengthBody = message.indexOf("Content-Length: ");
        if (indLengthBody != -1) {
            int indEndLengthBody = message.indexOf("\n", indLengthBody);
            if (indEndLengthBody == -1) {
                indEndLengthBody = message.length();
            }

            String strLengthBody = message.substring(indLengthBody + "Content-Length: ".length(), indEndLengthBody);
            if (!strLengthBody.isEmpty() && strLengthBody.charAt(strLengthBody.length() - 1) == '\r') {
                strLengthBody = strLengthBody.substring(0, strLengthBody.length() - 1);
            }
            int lengthBody;
            try {
                lengthBody = Integer.parseInt(strLengthBody.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
            if (lengthBody < 0) {
                return -1;
            }
            return lengthBody;
        }

        return -1;
    }

    private static String removeHttpHeader(String message) {
        // Returns what follows the first CRLF CRLF, or an empty string when the header is not
        // complete yet.
        int indEndHeader = message.indexOf("\r\n\r\n");
        if (indEndHeader != -1) {
            return message.substring(indEndHeader + 4);
        }
        return "";
    }

    private static String getHttpHeaderResponse(byte[] message) {
        // Header lines end with \n and only the terminator is \r\n\r\n, which is the sequence
        // removeHttpHeader searches for; Content-Length is the byte count of the reply.
        String header = String.format("HTTP/1.1 200 OK\n" +
                "Access-Control-Allow-Origin: *\n" +
                "Access-Control-Allow-Methods: POST, GET, OPTIONS, DELETE, PUT\n" +
                "Access-Control-Allow-Headers: Access-Control-Allow-Headers, Origin," +
                "Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, " +
                "Access-Control-Request-Headers\n" +
                "Server: MyWebServer\n" +
                "Connection: keep-alive\n" +
                "Content-Type: text/xml; charset=utf-8\n" +
                "Content-Length: %d\r\n\r\n", message.length);
        return header;
    }

    private static String getHttpHeaderRequest(String address, int port, byte[] message) {
        // This uses the same layout as the response: \n line ends, a CRLF CRLF terminator, and
        // Content-Length set to the body's byte count.
        String http = String.format("POST / HTTP/1.1\n" +
                "Host: %s:%d\n" +
                "Accept: */*\n" +
                "Content-Type: text/xml; charset=utf-8\n" +
                "Content-Length: %d\r\n\r\n", address, port, message.length);
        return http;
    }

    private static class ReceiveDataSocket {

        /**
         * Body text with any header removed; isHTTP is true when a Content-Length was found.
         */
        String data;
        boolean isHTTP;

        public ReceiveDataSocket(String data, boolean isHTTP) {
            this.data = data;
            this.isHTTP = isHTTP;
        }
    }

    /**
     * Reads 1024-byte chunks. Once a body length is known, it reads until that many body bytes
     * have arrived. If the marker appears, it parses the header. Otherwise it stops when a chunk
     * ends with a zero byte.
     */
    private static ReceiveDataSocket receiveData(Context context, String TAG, Socket socket, DataInputStream in, String flagHTTP) throws IOException {
        int lengthHttpBody = -1;

        StringBuilder stringBuilder = new StringBuilder();

        int res;

        int lenDataReceive = 0;
        while (!socket.isClosed()) {

            if (in == null) {
                return null;
            }

            byte[] buf = new byte[1024];
            res = in.read(buf);

            if (res == -1) {
                if ("debug".equals(BuildConfig.BUILD_TYPE)) {
                    Log.v(context, TAG, "IN <<< closed");
                }
                return null;
            }
            // Counts bytes read so far; after the header is parsed it is reduced to the body part
            // only.
            lenDataReceive += res;

            String sIn = new String(buf, 0, res);
            stringBuilder.append(sIn);

            if ("debug".equals(BuildConfig.BUILD_TYPE)) {
                Log.v(context, TAG, "IN <<<" + sIn);
            }

            // With the body length already known, later chunks only add to the count until it
            // reaches the length.
            if (lengthHttpBody != -1) {
                if (lenDataReceive < lengthHttpBody) {
                    continue;
                }
                break;
            }

            // last byte actually received in this read
            byte endByte = buf[res - 1];
            // Example: the chunk holds a 60-character header and "hello" with Content-Length 5, so
            // 65 is read, lenDataHeader becomes 65 - 5 = 60, lenDataReceive becomes 65 - 60 = 5,
            // which is not less than 5, so the loop stops.
            if (stringBuilder.indexOf(flagHTTP) != -1) { // если сообщение HTTP
                Log.d(context, TAG, "Request is http");
                String header = stringBuilder.toString();
                int lenDataHeader = header.length();
                lengthHttpBody = getLengthBody(header);
                // With the marker present but no Content-Length yet, reading continues, and each
                // new chunk re-runs this check on the whole buffer.
                if (lengthHttpBody == -1) continue; // If there is no length
                header = removeHttpHeader(header);
                lenDataHeader -= header.length();
                stringBuilder = new StringBuilder();
                stringBuilder.append(header);
                lenDataReceive -= lenDataHeader;
                Log.d(context, TAG, "Length = " + String.valueOf(lengthHttpBody));
                if (lenDataReceive < lengthHttpBody) continue;
                break;
            } else if (endByte != 0) continue;

            break;
        }

        return new ReceiveDataSocket(getFinalReceiveData(stringBuilder.toString(), lengthHttpBody), lengthHttpBody != -1);
    }

    private static String getFinalReceiveData(String data, int lengthHttpBody) {
        String str = data;
        if (lengthHttpBody == -1) {
            // Raw messages are cut at the first NUL character.
            int index = str.indexOf(0);
            if (index != -1) { // if a terminating zero byte is present
                str = str.substring(0, index); // remove bytes="00"
            }
        } else if (str.length() > lengthHttpBody) {
            // HTTP bodies are trimmed to the declared length, which drops the client's trailing
            // zero byte: "hello\0" with length 5 becomes "hello".
            str = str.substring(0, lengthHttpBody);
        }
        return str;
    }
}
