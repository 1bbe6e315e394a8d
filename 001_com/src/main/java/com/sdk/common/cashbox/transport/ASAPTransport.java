/*
 * Bridges the ASAP server to the cashbox handler. On the first successful run it prepares the
 * shared ASAPServer by loading the terminal certificate chain, choosing its transport from the ECR
 * settings and installing signers backed by the terminal's RKL crypto device. It then starts the
 * server with a receiver that forwards every request type to the handler. Setup progress lives in
 * inited, so a failed setup is tried again on the next run. Run, stop and the stopped check all
 * act on the same ASAPServer instance obtained from the context.
 */
package com.sdk.common.cashbox.transport;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.DefaultSigner;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.SignerFactory;
import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.CardDataResponse;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.StatusResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.torrovik.asap.server.ASAPServer;
import com.torrovik.asap.server.RequestReceiver;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;
import com.sdk.common.rkl.RKLUtils;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

public class ASAPTransport extends AbstractTransport<Request, Response> {

    private static final String TAG = ASAPTransport.class.getCanonicalName();
    private CashboxSettings settings;
    private Context context;
    /**
     * Set only after the chain, transport and signers have all been applied, and stays false on
     * any failure, so run calls initServer again next time.
     */
    private boolean inited = false;

    public ASAPTransport(Context context, CashboxSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void run() {
        // A server that is already running is left untouched, so repeated run calls never start it
        // twice or re-register the receiver.
        if (!stopped(context)) {
            return;
        }
        if (!inited) {
            initServer(context, settings);
        }

        // Each callback passes the request to the current cashbox handler and casts its answer to
        // the matching response type. The handler must therefore return, for example, a
        // SaleResponse for a SaleRequest, or the cast throws ClassCastException inside the
        // server's callback.
        ASAPServer.getInstance(context).start(new RequestReceiver() {
            @Override
            public SaleResponse saleReceived(SaleRequest request) {
                return (SaleResponse) getCashboxHandler().requestHandler(request);
            }

            @Override
            public VoidResponse voidReceived(VoidRequest request) {
                return (VoidResponse) getCashboxHandler().requestHandler(request);
            }

            @Override
            public StatusResponse statusReceived(StatusRequest request) {
                return (StatusResponse) getCashboxHandler().requestHandler(request);
            }

            @Override
            public RefundResponse refundReceived(RefundRequest request) {
                return (RefundResponse) getCashboxHandler().requestHandler(request);
            }

            @Override
            public BalanceResponse balanceReceived(BalanceRequest request) {
                return (BalanceResponse) getCashboxHandler().requestHandler(request);
            }

            @Override
            public ReconciliationResponse reconciliationReceived(ReconciliationRequest request) {
                return (ReconciliationResponse) getCashboxHandler().requestHandler(request);
            }

            @Override
            public ReportResponse reportReceived(ReportRequest request) {
                return (ReportResponse) getCashboxHandler().requestHandler(request);
            }

            @Override
            public LogResponse logReceived(LogRequest request) {
                return (LogResponse) getCashboxHandler().requestHandler(request);
            }

            @Override
            public CardDataResponse cardDataReceived(CardDataRequest request) {
                return (CardDataResponse) getCashboxHandler().requestHandler(request);
            }
        });
    }

    private boolean stopped(Context context) {
        return ASAPServer.getInstance(context).stopped();
    }

    /**
     * Only the server is stopped and inited stays true, so a later run restarts it with the chain
     * and signers already applied.
     */
    @Override
    public void stop() {
        ASAPServer.getInstance(context).stop();
    }

    private void initServer(Context context, CashboxSettings settings) {
        Logger.instance().d(TAG, "initServer");
        String sertificates = "";
        // An exception while reading any of the three certificates aborts setup before anything
        // reaches the server, leaving inited false.
        try {
            //chain in ASAP created: terminal->cad->root.
            sertificates += RKLUtils.getTerminalCert(context);
            sertificates += RKLUtils.getCADCert(context);
            sertificates += RKLUtils.getRootCert(context);
        } catch (Exception e) {
            Logger.instance().w(TAG, String.format("Failed init server: bad certificates chain. %s", Log.getStackTraceString(e)));
            return;
        }
        // A rejected chain skips transport and signer setup entirely, so the server is never left
        // with signers and transport configured for a chain it refused.
        boolean errorCertChain = false;
        try {
            setCertChain(context, sertificates);
        } catch (IncorrectCertChainException e) {
            Logger.instance().w(TAG, String.format("Failed init server: set certificates chain. %s", Log.getStackTraceString(e)));
            errorCertChain = true;
        }
        if (!errorCertChain) {
            updateTransport(context, settings);
            setSigner(context);
            // Reports the transport type now held in the global ASAPConfig, or "not set" when it
            // is still null after updateTransport.
            Logger.instance().i(TAG, String.format("Server transport: %s",
                    ASAPConfig.getTransportType() == null ? "not set" : ASAPConfig.getTransportType().name()));
            inited = true;
        }

    }

    /**
     * Exists so the checked IncorrectCertChainException reaches the handler in initServer instead
     * of being declared by it.
     */
    private void setCertChain(Context context, String sertificates) throws IncorrectCertChainException {
        ASAPServer.getInstance(context).setCertChain(sertificates);
    }

    /**
     * Signer for the RSA-encrypt protocol version: signing is done by encrypting the data with the
     * terminal's RKL key on the crypto device. The overrides never read the RSAPrivateKey passed
     * to the constructor.
     */
    private class AsapSignerRKL extends DefaultSigner {

        public AsapSignerRKL(RSAPrivateKey terminalPrivKey) {
            super(terminalPrivKey);
        }


        @NonNull
        @Override
        public byte[] sign(byte[] data) throws IncorrectKeyException, EncryptException {
            try {
                return AbstractTerminal.getInstance().getCryptoDevice().getRKL().encrypt(context, data);
            } catch (LoadPrivateKeyException e) {
                throw new IncorrectKeyException("TerminalSigner: Cannot load terminal signed private key");
            } catch (com.torrovik.cardterminal.hal.exception.rkl.EncryptException encryptException) {
                throw new EncryptException("TerminalSigner: Cannot sign data with terminal private key");
            }
        }

        @NonNull
        @Override
        public byte[] decrypt(byte[] encryptedDate) throws IncorrectKeyException, DecryptException {
            try {
                return AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encryptedDate);
            } catch (LoadPrivateKeyException e) {
                throw new IncorrectKeyException("TerminalSigner: Cannot load terminal decrypted private key");
            } catch (com.torrovik.cardterminal.hal.exception.rkl.DecryptException decryptException) {
                throw new DecryptException("TerminalSigner: Cannot decrypt data with terminal private key");
            }
        }
    }

    /**
     * Signer for the RSA-SHA1 sign version: unlike the signer above, it calls the RKL sign
     * operation rather than encrypt, while decryption goes through the same RKL decrypt.
     */
    private class AsapSignerRKLV2 extends DefaultSignerV2 {

        public AsapSignerRKLV2(RSAPrivateKey terminalPrivKey) {
            super(terminalPrivKey);
        }


        @NonNull
        @Override
        public byte[] sign(byte[] data) throws IncorrectKeyException, EncryptException {
            try {
                return AbstractTerminal.getInstance().getCryptoDevice().getRKL().sign(context, data);
            } catch (LoadPrivateKeyException e) {
                throw new IncorrectKeyException("TerminalSigner: Cannot load terminal signed private key");
            } catch (com.torrovik.cardterminal.hal.exception.rkl.EncryptException encryptException) {
                throw new EncryptException("TerminalSigner: Cannot sign data with terminal private key");
            }
        }

        @NonNull
        @Override
        public byte[] decrypt(byte[] encryptedDate) throws IncorrectKeyException, DecryptException {
            try {
                return AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encryptedDate);
            } catch (LoadPrivateKeyException e) {
                throw new IncorrectKeyException("TerminalSigner: Cannot load terminal decrypted private key");
            } catch (com.torrovik.cardterminal.hal.exception.rkl.DecryptException decryptException) {
                throw new DecryptException("TerminalSigner: Cannot decrypt data with terminal private key");
            }
        }
    }

    private void setSigner(Context context) {
        // Registers one signer per protocol version in a SignerFactory. Both are built with a null
        // key because every key operation is delegated to the crypto device.
        ASAPServer.getInstance(context).setSigner(new SignerFactory().addSigner(SignerFactory.VERSION_RSA_ENCRYPT, new AsapSignerRKL(null)).addSigner(SignerFactory.VERSION_RSA_SHA1_SIGN, new AsapSignerRKLV2(null)));
    }


    private void updateTransport(Context context, CashboxSettings settings) {
        // A two-point transport already set in ASAPConfig is kept, and in that case the server's
        // transport is not refreshed.
        if (ASAPConfig.getTransportType() == com.torrovik.asap.ASAPTransport.Type.TWO_POINT) return;
        switch (settings.getEcrSettings().getCommunicationType()) {
            case ETHERNET:
                ASAPConfig.setTransportType(com.torrovik.asap.ASAPTransport.Type.TCP);
                // The port text is parsed as hexadecimal, so a stored "1F90" becomes port 8080. A
                // non-hex value throws NumberFormatException, which is not caught in initServer
                // and leaves run.
                ASAPConfig.setTcpTransportPort(Integer.parseInt(settings.getEthernetSettings().getTcpIpPort(), 16));
                break;
            case INTENT:
                ASAPConfig.setTransportType(com.torrovik.asap.ASAPTransport.Type.INTENT);
                break;
            // Other communication types leave the global transport type as it was, yet the server
            // is still told to update below.
            default:
                break;
        }
        // Must come after the ASAPConfig writes above, since the server reads the values just set
        // there.
        ASAPServer.getInstance(context).updateTransport(context);
    }

}
