/*
 * Holds the one active transport. When updateTransport receives settings that differ from the
 * stored ones, it stops the current transport, builds a new one for the cash register protocol and
 * communication type, and runs it on a new thread. The isRunning flag guards that thread start and
 * is cleared by stop.
 */
package com.sdk.common.cashbox.transport;

import android.content.Context;
import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.CashboxHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransportController {

    private final String TAG = TCPTransport.class.getName();

    private CashboxSettings settings;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AbstractTransport transport;

    /*
     You can call this method to check the inner instance of settings.
     Return false, if transport didn't be updated
     */
    public boolean updateTransport(CashboxSettings newSettings, Context context) {
        if (newSettings == null || newSettings.getEcrSettings() == null) {
            Logger.instance().w(TAG, "Transport was not set due empty settings");
            return false;
        }
        if (newSettings.equals(settings)) {
            Logger.instance().d(TAG, "Transport not need to be updated");
            return false;
        }
        // Equality relies on CashboxSettings.equals. The settings are stored before the restart,
        // so after a failed start a repeated call with equal settings returns false without trying
        // again.
        this.settings = newSettings;
        try {
            // The old transport is stopped and dropped before a new one is built, so at most one
            // is held at a time.
            stop();
            transport = null;
            initTrasport(context);
            // When no transport could be chosen, startTransport throws; the catch below turns that
            // RuntimeException into a false result.
            startTransport();
        } catch (RuntimeException ex) {
            Logger.instance().w(TAG, "Failed too start transport: " + Log.getStackTraceString(ex));
            return false;
        }
        return true;
    }

    /**
     * The handler reaches only the transport held at this moment; with none held, the call is
     * ignored.
     */
    public void setCashboxHandler(CashboxHandler cashboxHandler) {
        if (transport != null) {
            transport.setCashboxHandler(cashboxHandler);
        }
    }

    public AbstractTransport getTransport() {
        return transport;
    }

    private void initTrasport(Context context) {
        CashboxSettings.ECRSettings ecrSettings = settings.getEcrSettings();
        // A null protocol leaves transport null, which makes startTransport throw.
        if (ecrSettings.getCashRegisterProtocol() == null) {
            Logger.instance().w(TAG, "ECR settings is null, Transport was not set");
            return;
        }
        switch (ecrSettings.getCashRegisterProtocol()) {
            case ASAP:
                // ASAP picks its medium from the settings inside ASAPTransport, so the
                // communication type is not consulted here.
                transport = new ASAPTransport(context, settings);
                break;
            case PRIVAT:
                switch (ecrSettings.getCommunicationType()) {
                    case USB:
                        transport = new UsbTransport(settings.getComUsbSettings());
                        break;
                    case COM:
                        transport = new RSTransport(settings.getComUsbSettings());
                        break;
                    case ETHERNET:
                        transport = new TCPTransport(settings.getEthernetSettings());
                        break;
                    default:
                        Logger.instance().e(TAG, "PRIVAT Transport was not set");
                        break;
                }
                break;
            default:
                Logger.instance().w(TAG, "Transport was not set due empty settings");
        }
    }

    private void startTransport() {
        if (transport == null) {
            throw new RuntimeException("");
        }
        // compareAndSet lets only one thread be started until stop clears the flag.
        if (isRunning.compareAndSet(false, true)) {
            Thread thread = new Thread(transport);
            thread.start();
        }
    }

    /**
     * Also works when no transport exists; clearing the flag allows the next startTransport to
     * launch a thread.
     */
    public void stop() {
        if (transport != null) {
            transport.stop();
        }
        isRunning.set(false);
    }
}
