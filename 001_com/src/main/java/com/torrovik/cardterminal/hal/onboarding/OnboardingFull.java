package com.torrovik.cardterminal.hal.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torrovik.cardterminal.SafetyNet;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.service.CAInitRequestMessage;
import com.torrovik.cardterminal.service.CAT2PCertRequestMessage;
import com.torrovik.cardterminal.service.CAT2PResponseMessage;
import com.torrovik.cardterminal.service.T2PCertificationAuthorityService;
import com.torrovik.common.Files;
import com.torrovik.common.exceptions.NotInitializedException;
import com.sdk.common.Translator;
import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.rkl.onboarding.StatusUpdater;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.openssl.PEMKeyPair;

/**
 * Clase que implementa el proceso de onboarding en modo {@link Schema#FULL}.
 * Todas las fases son las mismas que muestra el {@link T2POnboarding} salvo en:
 *  <ul>
 *      <li>
 *          {@link #afterCreateInitRequest(CAInitRequestMessage)}: Se completa la petición con el
 *          nombre del schema.
 *      </li>
 *      <li>
 *          {@link #afterCreateCertRequest(CAT2PCertRequestMessage)}: Se completa la petición con el
 *          JWS y el nombre del schema.
 *      </li>
 *      <li>
 *          {@link #beforeCertRequest(Context)}: No realiza tareas.
 *      </li>
 *      <li>
 *          {@link #diagnosticMessage(String)}: Se añade un pequeño retraso en la muestra del
 *          mensaje.
 *      </li>
 *      <li>
 *          {@link #generateKeyPair(Context)}: Se genera un nuevo par de claves en claro.
 *      </li>
 *      <li>
 *          {@link #checkSecondResponse(CAT2PResponseMessage, Context, boolean)}: Se comprueban los
 *          certificados recibidos. Si hay alguna incidencia se descartan los certificados nuevos y
 *          las claves, se genera un aviso de bloqueo y se lanza una excepción. Si no, se guarda el
 *          certificado de Host.
 *      </li>
 *      <li>
 *          {@link #getJWS(String)}: obtiene el JWS firmado por el SDK SafetyNet. Dado que este
 *          proceso tarda más que el resto se espera como máximo 50 intentos de 500 ms. Si no hay
 *          resultado se devuelve null.
 *      </li>
 *  </ul>
 */

public class OnboardingFull extends T2POnboarding {

    /*
    -------------------------------------------------------------
        ATTRIBUTES
    -------------------------------------------------------------
     */
    private WeakReference<Activity> activity;


    /*
    -------------------------------------------------------------
        CONSTRUCTORS
    -------------------------------------------------------------
     */

    /**
     * Construye un OnboardingFull a partir de un contexto y parte de la función de  actualización.
     * @param activity Contexto necesario active el SafetyNet.
     * @param statusUpdater funcion de actualización de estado.
     */
    public OnboardingFull(Activity activity, StatusUpdater statusUpdater) throws OnboardingException, NetworkException {
        super(activity.getApplicationContext());
        this.activity=new WeakReference<>(activity);
        this.statusUpdater=statusUpdater;
    }

    /*
    -------------------------------------------------------------
        METHODS
    -------------------------------------------------------------
     */

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#afterCreateInitRequest(CAInitRequestMessage)}.
     * Se añade el nombre del schema.
     *
     * @param requestMessage mensaje a personalizar
     */
    @Override
    protected void afterCreateInitRequest(CAInitRequestMessage requestMessage) {
        requestMessage.setSchema(Schema.FULL);
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#afterCreateCertRequest(CAT2PCertRequestMessage)}.
     * Se añade el nombre del schema y el JWS.
     *
     * @param requestMessage mensaje a personalizar
     * @throws OnboardingException ha habido una incidencia en el proceso JWS.
     */
    @Override
    protected void afterCreateCertRequest(CAT2PCertRequestMessage requestMessage) throws OnboardingException {
        requestMessage.setJws(getJWS(requestMessage.getNonce()));
        requestMessage.setSchema(Schema.FULL);
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#beforeCertRequest(Context)}.
     * No realiza ninguna tarea.
     *
     * @param context contexto de la aplicación.
     * @throws OnboardingException vacío.
     */
    @Override
    protected void beforeCertRequest(Context context) throws OnboardingException {
        //blank
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#diagnosticMessage(String)}.
     * En este caso se le añade un retraso entre mensajes de 500m.s.
     *
     * @param message mensaje a mostrar.
     */
    @Override
    protected void diagnosticMessage(String message) {
        super.diagnosticMessage(message);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) { }
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#generateKeyPair(Context)}.
     * Se genera un nuevo par de claves en claro a través de la RKL.
     *
     * @param context contexto de la aplicación.
     * @return el par de claves generado.
     * @throws OnboardingException ha habido un error al generar el par de claves.
     */
    @Override
    protected PEMKeyPair generateKeyPair(Context context) throws OnboardingException {
        try {
            return AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateClearKeyPair();
        } catch (GenerateKeyPairException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_GEN_KEY_PAIR);
        }
    }

    /**
     * Método plantilla mediante el que se sobrecarga el método {@link T2POnboarding#makeFirstRequest(Context)}.
     * Construye y realiza el primer servicio de firma de teléfono en modo: {@link Schema#FULL}.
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
     * Construye y realiza el servicio de obtención de los certificados en modo:{@link Schema#FULL}.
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
     *      <li>Si hay alguna incidencia se descartan los certificados nuevos y las claves, se genera un aviso de bloqueo y se lanza una excepción.</li>
     *      <li>Todo correcto, se guardan el certificado y la URI de Host y se avisa del estado correcto.</li>
     *
     * @param responseMessage mensaje de respuesta.
     * @param context contexto de la aplicación.
     * @param rootIsWrong indica si el certificado raíz ya existe pero no coincide con el nuevo.
     * @throws OnboardingException los certificados recibidos no son válidos.
     */
    @Override
    protected void checkSecondResponse(CAT2PResponseMessage responseMessage, Context context, boolean rootIsWrong) throws OnboardingException {
        diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_AFTER_GETCERTS"));
        Certificate[] certificatesPOS = getCertificateChain(responseMessage.getData().getPosPem());
        boolean allIsCorrect = checkNewCertificates(context, certificatesPOS);
        if (allIsCorrect) {
            try {
                RKLFilesUtils.saveCertificate(context, responseMessage.getData().getConfig().getHostPem(), Files.Name.CERT_FILE_HOST);
                saveHostUri(context, responseMessage.getData().getConfig().getHostUri());
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_END_LOAD_CERTS"));
                statusUpdater.certsAllSuccess();
            } catch (IOException e) {
                throw new OnboardingException(OnboardingErrors.SAVE_CERTS_FAIL);
            }
        } else {
            clearNewCertificatesAndKeys(context, rootIsWrong);
            new IntegrityFailureHandler().handle(8, (byte) 8);
            throw new OnboardingException(OnboardingErrors.SAVE_CERTS_FAIL);
        }
    }

    /**
     * Obtiene el JWS firmado por el servicio SafetyNet con la nonce suministrada.
     * @param nonce la nonce.
     * @return el JWS generado, o null si no hay resultado tras la espera.
     * @throws OnboardingException la espera ha sido interrumpida.
     */
    private String getJWS(String nonce) throws OnboardingException {
        SafetyNet safetyNet = new SafetyNet(nonce);
        safetyNet.check(activity.get());
        int maxTime=50;
        int time=0;
        //Espera a que el SafetyNet devuelva datos
        while (safetyNet.getResult() == null) {
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
                throw new OnboardingException(OnboardingErrors.JWS_GEN_FAIL);
            }
            if(time>=maxTime)break;
            time++;
        }

        return safetyNet.getResult();
    }

}
