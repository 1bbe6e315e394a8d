package com.torrovik.cardterminal.hal.onboarding;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.service.CAInitRequestMessage;
import com.torrovik.cardterminal.service.CAT2PCertRequestMessage;
import com.torrovik.cardterminal.service.CAT2PResponseMessage;
import com.torrovik.cardterminal.service.T2PCertificationAuthorityService;
import com.torrovik.common.Files;
import com.torrovik.common.exceptions.NotInitializedException;
import com.sdk.common.Translator;
import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.rkl.RKLUtils;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.openssl.PEMKeyPair;

/**
 * Clase que implementa el proceso de onboarding en modo {@link Schema#LIGHT}.
 * Todas las fases son las mismas que muestra el {@link T2POnboarding} salvo en:
 *  <ul>
 *      <li>
 *          {@link #afterCreateCertRequest(CAT2PCertRequestMessage)}: Se completa la petición con el
 *          nombre del schema.
 *      </li>
 *      <li>
 *          {@link #beforeCertRequest(Context)}: realiza una comprobación del árbol de certificados y en caso de
 *          problemas se genera un aviso de bloqueo.
 *      </li>
 *      <li>
 *          {@link #afterCreateInitRequest(CAInitRequestMessage)}: Se completa la petición con el
 *          nombre del schema.
 *      </li>
 *      <li>
 *          {@link #generateKeyPair(Context)}: No se generan nuevo par de claves, se obtienen del
 *          almacén del terminal o se lanza una excepción.
 *      </li>
 *      <li>
 *          {@link #checkSecondResponse(CAT2PResponseMessage, Context, boolean)}: Se comprueban
 *          todos los certificados recibidos. Si hay alguna incidencia se descartan los
 *          certificados nuevos y las claves, se genera un aviso de bloqueo y se lanza una
 *          excepción. Si no, se guarda el certificado de Host.
 *      </li>
 *  </ul>
 */

public class OnboardingLight extends T2POnboarding {


    /*
    -------------------------------------------------------------
        CONSTRUCTORS
    -------------------------------------------------------------
     */


    /**
     * Construye un OnboardingLight a partir de un contexto.
     * @param context contexto de la aplicación.
     */
    public OnboardingLight(Context context) {
        super(context);
    }

    /*
    -------------------------------------------------------------
        METHODS
    -------------------------------------------------------------
     */

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#afterCreateCertRequest(CAT2PCertRequestMessage)}.
     * Se añade el nombre del schema.
     *
     * @param requestMessage mensaje a personalizar
     */
    @Override
    protected void afterCreateCertRequest(CAT2PCertRequestMessage requestMessage) {
        requestMessage.setSchema(Schema.LIGHT);
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#beforeCertRequest(Context)}.
     * Se comprueban los certificados guardados:
     *
     * <li>Si la huella del certificado raíz no es válida se genera un aviso de bloqueo.</li>
     * <li>Si el certificado CAD no es hijo del certificado raíz se genera un aviso de bloqueo.</li>
     * <li>Si el certificado POS no es hijo del certificado CAD se genera un aviso de bloqueo.</li>
     *
     * Los errores durante la comprobación se ignoran.
     *
     * @param context contexto de la aplicación.
     * @throws OnboardingException vacío.
     */
    @Override
    protected void beforeCertRequest(Context context) throws OnboardingException {
        //Check RKL integrity
        try {
            Certificate cadCertificateRoot = RKLUtils.getRootCertX509(context);
            Certificate cadCertificate = RKLUtils.getCADCertX509(context);
            Certificate posCertificate = RKLUtils.getTerminalCertX509(context);
            if(!RKLUtils.checkCertificateFingerprint(cadCertificateRoot) ||
                    !BaseRKLUtils.checkSignature(cadCertificate, cadCertificateRoot) ||
                    !BaseRKLUtils.checkSignature(posCertificate, cadCertificate)){
                new IntegrityFailureHandler().handle(8, (byte) 8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#afterCreateInitRequest(CAInitRequestMessage)}.
     * Se añade el nombre del schema.
     *
     * @param requestMessage mensaje a personalizar
     */
    @Override
    protected void afterCreateInitRequest(CAInitRequestMessage requestMessage) {
        requestMessage.setSchema(Schema.LIGHT);
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#generateKeyPair(Context)}.
     * No se genera ningún nuevo par de clave. La clave se recupera a través del RKL. Si hay algún
     * problema con la recuperación se lanza una excepción.
     *
     * @param context contexto de la aplicación.
     * @return el par de claves obtenido.
     * @throws OnboardingException hay algún problema con la recuperación de las claves..
     */
    @Override
    protected PEMKeyPair generateKeyPair(Context context) throws OnboardingException {
        try {
            return AbstractTerminal.getInstance().getCryptoDevice().getRKL().getSavedKeyPair(context);
        } catch (LoadPublicKeyException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_LOAD_PUBLIC_KEY);
        } catch (LoadPrivateKeyException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_LOAD_PRIVATE_KEY);
        }
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#makeFirstRequest(Context)}.
     * Construye y realiza el primer servicio de firma de teléfono en modo: {@link Schema#LIGHT}.
     * @param context contexto de la aplicación.
     * @return el mensaje de respuesta.
     * @throws OnboardingException ha habido un error al construir el mensaje.
     * @throws NotInitializedException servicio no iniciado.
     * @throws NetworkException error de red.
     */
    @Override
    protected CAT2PResponseMessage makeFirstRequest(Context context) throws OnboardingException, NotInitializedException, NetworkException {
        return T2PCertificationAuthorityService.getInstance().init(createFirstRequest(context));
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#makeSecondRequest(Context, String, Certificate)}.
     * Construye y realiza el servicio de obtención de los certificados en modo:{@link Schema#LIGHT}.
     * @param context contexto de la aplicación.
     * @param nonce la nonce.
     * @param certificateCA certificado de la entidad de certificación.
     * @return El mensaje de respuesta.
     * @throws OnboardingException ha habido un error al construir el mensaje.
     * @throws NotInitializedException servicio no iniciado.
     * @throws NetworkException error de red.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected CAT2PResponseMessage makeSecondRequest(Context context, String nonce, Certificate certificateCA) throws OnboardingException, NotInitializedException, NetworkException {
        return T2PCertificationAuthorityService.getInstance().getCerts(createSecondRequest(context, nonce, certificateCA));
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#checkSecondResponse(CAT2PResponseMessage,Context,boolean)}.
     * Se comprueban los certificados recibidos:
     * <li>Si hay alguna incidencia se descartan los certificados nuevos y las claves, se genera un aviso de bloqueo y se lanza una excepción.</li>
     * <li>Todo correcto, se guardan el certificado y la URI de Host.</li>
     *
     * @param caResponseMessage mensaje de respuesta.
     * @param context contexto de la aplicación.
     * @param rootIsWrong indica si el certificado raíz ya existe pero no coincide con el nuevo.
     * @throws OnboardingException los certificados recibidos no son válidos.
     */
    @Override
    protected void checkSecondResponse(CAT2PResponseMessage caResponseMessage, Context context, boolean rootIsWrong) throws OnboardingException {
        diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_AFTER_GETCERTS"));
        Certificate[] certificatesPOS = getCertificateChain(caResponseMessage.getData().getPosPem());
        boolean allIsCorrect = checkNewCertificates(context, certificatesPOS);
        if (allIsCorrect) {
            try {
                RKLFilesUtils.saveCertificate(context, caResponseMessage.getData().getConfig().getHostPem(), Files.Name.CERT_FILE_HOST);
                saveHostUri(context, caResponseMessage.getData().getConfig().getHostUri());
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_END_LOAD_CERTS"));
            } catch (IOException e) {
                throw new OnboardingException(OnboardingErrors.SAVE_CERTS_FAIL);
            }
        } else {
            clearNewCertificatesAndKeys(context, rootIsWrong);
            new IntegrityFailureHandler().handle(8, (byte) 8);
            throw new OnboardingException(OnboardingErrors.SAVE_CERTS_FAIL);
        }
    }
}
