/*
 * Holds process-wide transport and timing settings in static fields and builds transports from
 * them. Callers set the transport type and its parameters (TCP address and port, USB port) first.
 * Server.getTransport and Client.getTransport read those fields on every call, so a later setter
 * only affects transports built after it. The request timeout is the client's wait, and
 * getServerResponseTimeout derives a shorter server-side deadline from it.
 */
package com.torrovik.asap;

import java.util.concurrent.CountDownLatch;

public class ASAPConfig {

    private static ASAPTransport.Type transportType = ASAPTransport.Type.INTENT;
    private static String tcpTransportAddress = "127.0.0.1";
    private static int tcpTransportPort = 7777;
    /**
     * Client request timeout in milliseconds; when set through setRequestTimeout it never falls
     * below MINIMUM_REQUEST_TIMEOUT.
     */
    private static long requestTimeout = 120000;
    private static long MINIMUM_REQUEST_TIMEOUT = 60000;
    /**
     * Margin subtracted from the request timeout, so the server deadline is always 30000 ms
     * shorter than the client's.
     */
    private static long DELTA_REQUEST_RESPONSE = 30000;
    /**
     * A latch with count zero, so awaiting the default returns at once until setResponseWaiter
     * installs another latch.
     */
    private static CountDownLatch responseWaiter = new CountDownLatch(0);
    private static IUsbPort usbPort = null;

    /**
     *
     * @param requestTimeout (in milliseconds)
     */
    public static void setRequestTimeout(long requestTimeout) {
        // Clamps low values: a requested 30000 ms is stored as 60000 ms.
        if (requestTimeout < MINIMUM_REQUEST_TIMEOUT)
            requestTimeout = MINIMUM_REQUEST_TIMEOUT;
        ASAPConfig.requestTimeout = requestTimeout;
    }

    /**
     *
     * @return transaction timeout on server side (in milliseconds)
     */
    public static long getServerResponseTimeout() {
        // With the default 120000 ms this gives 90000 ms; at the 60000 ms minimum it gives 30000
        // ms.
        return getRequestTimeout() - DELTA_REQUEST_RESPONSE;
    }

    public static void setUsbPort(IUsbPort port) {
        ASAPConfig.usbPort = port;
    }

    public static ASAPTransport.Type getTransportType() {
        return transportType;
    }

    public static void setTransportType(ASAPTransport.Type transportType) {
        ASAPConfig.transportType = transportType;
    }

    public static String getTcpTransportAddress() {
        return tcpTransportAddress;
    }

    public static void setTcpTransportAddress(String tcpTransportAddress) {
        ASAPConfig.tcpTransportAddress = tcpTransportAddress;
    }

    public static int getTcpTransportPort() {
        return tcpTransportPort;
    }

    public static void setTcpTransportPort(int tcpTransportPort) {
        ASAPConfig.tcpTransportPort = tcpTransportPort;
    }

    public static long getRequestTimeout() {
        return requestTimeout;
    }

    public static long getMINIMUM_REQUEST_TIMEOUT() {
        return MINIMUM_REQUEST_TIMEOUT;
    }

    public static void setResponseWaiter(CountDownLatch responseWaiter) {
        ASAPConfig.responseWaiter = responseWaiter;
    }

    public static CountDownLatch getResponseWaiter() {
        return responseWaiter;
    }

    public static class Server {

        public static ASAPTransport getTransport() {
            // The INTENT branch builds a new transport on every call, while the other branches
            // delegate to the transport classes' own factory methods. The final null is reached
            // only when transportType is null, since all four enum values are handled.
            if (transportType == ASAPTransport.Type.INTENT) {
                return new DefaultAndroidTransport(DefaultAndroidTransport.Type.SERVER);
            } else if (transportType == ASAPTransport.Type.TWO_POINT) {
                return TwoPointTransport.getPointTwo();
            } else if (transportType == ASAPTransport.Type.TCP) {
                return TCPTransport.getServer(tcpTransportPort);
            } else if (transportType == ASAPTransport.Type.USB) {
                // Requires setUsbPort to have been called first; the server side uses the port
                // object returned by getServer.
                return UsbTransport.getServer(usbPort.getServer());
            } else {
                return null;
            }
        }

    }

    public static class Client {

        public static ASAPTransport getTransport() {
            if (transportType == ASAPTransport.Type.INTENT) {
                return new DefaultAndroidTransport(DefaultAndroidTransport.Type.CLIENT);
            } else if (transportType == ASAPTransport.Type.TWO_POINT) {
                return TwoPointTransport.getPointOne();
            } else if (transportType == ASAPTransport.Type.TCP) {
                // The client needs both the configured address and port, while the server side
                // above only needs the port.
                return TCPTransport.getClient(tcpTransportAddress, tcpTransportPort);
            } else if (transportType == ASAPTransport.Type.USB) {
                return UsbTransport.getClient(usbPort.getClient());
            } else {
                return null;
            }
        }

    }

}
