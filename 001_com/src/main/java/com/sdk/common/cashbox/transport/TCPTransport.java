/*
 * Accepts TCP connections on a port taken from the Ethernet settings and serves each one on its
 * own thread. It reads zero-terminated text requests and writes the cashbox handler's byte answers
 * back on the same socket. The port and the server socket are static, so every instance shares
 * them. Stop closes the most recently opened server, which makes accept throw and ends the loop in
 * run.
 */
package com.sdk.common.cashbox.transport;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TCPTransport extends AbstractTransport<String, byte[]> {

    private final String TAG = TCPTransport.class.getName();

    public static int port;
    /**
     * Each connection gets a pool of this many threads, so up to two requests from one client can
     * be handled at once, and their answers may be written in either order.
     */
    private final int MAX_THREADS_TO_SOCKET = 2;
    private static ServerSocket server;

    /**
     * Owns one accepted socket, its streams and a per-connection executor. Its run reads until the
     * peer closes or an I/O error occurs, then shuts the executor down and closes the socket.
     */
    class SocketHandler implements Runnable {
        private Socket socket;
        private DataInputStream in;
        private DataOutputStream out;
        private ThreadPoolExecutor executor;

        public SocketHandler(Socket socket) {
            try {
                this.socket = socket;
                this.in = new DataInputStream(socket.getInputStream());
                this.out = new DataOutputStream(socket.getOutputStream());
                executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_THREADS_TO_SOCKET);
            } catch (IOException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            }
        }

        @Override
        public void run() {
            try {
                while (!socket.isClosed()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    byte endStr;
                    do {
                        byte[] buffer = new byte[1024];
                        // A -1 means the peer closed the connection: the socket is closed and the
                        // do-while is left, and the outer loop then ends because the socket is
                        // closed.
                        int res = in.read(buffer);
                        if (res == -1) {
                            if ("debug".equals("release"))
                                Logger.instance().v(TAG, "IN >>> closed");
                            socket.close();
                            break;
                        }

                        // Only the res bytes actually received are decoded, with the default
                        // charset. A message is complete when a chunk's last byte is zero.
                        stringBuilder.append(new String(buffer, 0, res));
                        if ("debug".equals("release"))
                            Logger.instance().v(TAG, "IN >>>" + stringBuilder.toString());
                        endStr = buffer[res - 1];
                    } while (endStr != 0);

                    // Trims first and then cuts at the first NUL, so both "PING\0" and
                    // "PING\0rest" become "PING".
                    String tempString = stringBuilder.toString().trim();
                    int ind = tempString.indexOf('\0');
                    if (ind != -1) {
                        tempString = tempString.substring(0, ind);
                    }
                    String finalStr = tempString;
                    // Tests the untrimmed buffer, so a close with no data queues nothing, while
                    // input made only of whitespace still reaches the handler as an empty string.
                    if (!stringBuilder.toString().isEmpty()) {
                        // Handling on the executor lets reading go on. A null answer sends
                        // nothing, and write errors are only logged.
                        executor.execute(() -> {
                            byte[] bytesResponse = (byte[]) getCashboxHandler().requestHandler(finalStr);
                            if (bytesResponse != null) {
                                if ("debug".equals("release"))
                                    Logger.instance().d(TAG, "OUT <<<" + new String(bytesResponse));
                                try {
                                    out.write(bytesResponse, 0, bytesResponse.length);
                                } catch (IOException e) {
                                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                                }
                            }
                        });
                    }

                }
            } catch (IOException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            } finally {
                // Runs on every exit path. Shutdown lets already queued handlers finish while
                // accepting no new ones, and the socket is closed even when the loop ended through
                // an exception.
                if (executor != null) {
                    executor.shutdown();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    public TCPTransport(CashboxSettings.EthernetSettings settings) {
        super();
        // The port text is parsed as hexadecimal, so "1F90" listens on 8080, and each new instance
        // overwrites the shared static port.
        port = Integer.parseInt(settings.getTcpIpPort(), 16);
    }

    @Override
    public void run() {
        try {
            server = new ServerSocket(port);
            // Each accepted client gets a new thread, so a slow client does not hold up accepting
            // the next one.
            while (!server.isClosed()) {
                new Thread(new SocketHandler(server.accept())).start();
            }
        } catch (IOException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }
}
