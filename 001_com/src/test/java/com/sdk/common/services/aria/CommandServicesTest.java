/*
 * Exercises the command channel against a local CommandServer. setUp starts a T1 terminal, stores
 * the three MAC keys, creates the rkl and conffiles folders and scripts the server's answer to
 * SALE. The POS test goes through CommandsFactory and checks, in order and on one server, a good
 * round trip, a rejected MAC and a refused connection. The tap-to-phone tests go through
 * T2PCommandService after writeHostUri has stored the server URL in the encrypted host file. Every
 * connection is HTTPS to localhost, so whether the server's root is stored decides whether TLS
 * succeeds.
 */
package com.sdk.common.services.aria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.IdleMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.rkl.BCRemoteKeyLoading;
import com.sdk.common.rkl.KeyStoreEncrypter;
import com.sdk.R;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.utils.database.preferences.AppPreferences;
import com.sdk.pos.TerminalFactory;
import com.sdk.stubs.command.CommandServer;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.common.AddressType;
import com.torrovik.common.Files;
import com.torrovik.common.Preferences;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.preferences.EncryptPreferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.AidlDeviceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.natives.AndroidKeyStoreProvider;

/** The terminal's messages go to the command server and its commands come back, MAC checked. */
@RunWith(RobolectricTestRunner.class)
public class CommandServicesTest {

    private Application app;
    private CommandServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The terminal must be running before its crypto device can take the keys below.
        startT1Terminal();
        // MAC keys as LOAD_KEYS leaves them: KLK, master MAC key under it, session MAC key under that.
        AbstractTerminal.getInstance().getCryptoDevice().saveKLK(ByteUtils.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210"));
        AbstractTerminal.getInstance().getCryptoDevice().saveMMAC(ByteUtils.hexStringToByteArray("00112233445566778899AABBCCDDEEFF"));
        AbstractTerminal.getInstance().getCryptoDevice().saveSMAC(ByteUtils.hexStringToByteArray("FFEEDDCCBBAA99887766554433221100"));
        // writeHostUri writes straight into conffiles and would fail if the folder did not exist.
        new File(app.getFilesDir(), "rkl").mkdirs();
        new File(app.getFilesDir(), "conffiles").mkdirs();
        server = new CommandServer();
        // Each SALE the server receives is answered with the scripted sale commands built from
        // these two values.
        server.script("SALE", CommandServer.sale("12.50", "643"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void posMessageRoundTripChecksTheCommandMac() throws Exception {
        // Stores the server's root as the terminal's root certificate, so the HTTPS connection to
        // it verifies.
        RKLFilesUtils.saveCertificate(app, server.getRootPem(), Files.Name.CERT_FILE_ROOT);
        // Reloaded after the root is stored, so the factory uses this address together with that
        // root.
        CommandsFactory.reload(app, "localhost", AddressType.DNS, String.valueOf(server.getPort()), Protocol.HTTPS);

        ResponseMessage response = CommandsFactory.execute(saleRequest());
        assertTrue(response.isSuccess());
        assertTrue(response.getCommandsList().get(0) instanceof ReadCardCommand);
        // The server keeps each parsed request body; the message's operation is sent under ECR_OP.
        assertEquals("SALE", server.received.get(0).get("ECR_OP").getAsString());

        // From here the server answers with a wrong MAC, which the terminal's check turns into
        // ARIA_INCORRECT_MAC.
        server.badMac = true;
        try {
            CommandsFactory.execute(saleRequest());
            fail("a command with a bad MAC was accepted");
        } catch (NetworkException e) {
            assertEquals(NetworkErrors.ARIA_INCORRECT_MAC, e.getErrorCode());
        }

        // Closing mid-test makes the next connection fail, reported as CONNECTION and not as a MAC
        // error; tearDown closes it again.
        server.close();
        try {
            CommandsFactory.execute(saleRequest());
            fail("a server that is gone answered");
        } catch (NetworkException e) {
            assertEquals(NetworkErrors.CONNECTION, e.getErrorCode());
        }
    }

    @Test
    public void t2pMessagesGoThroughTheNativeBridge() throws Exception {
        // The host file is written before the reload, so the tap-to-phone service finds the
        // server's URL there.
        writeHostUri("https://localhost:" + server.getPort());
        RKLFilesUtils.saveCertificate(app, server.getRootPem(), Files.Name.CERT_FILE_ROOT);
        T2PCommandService.INSTANCE.reload(app, "localhost", AddressType.DNS, String.valueOf(server.getPort()), Protocol.HTTPS);

        ResponseMessage response = T2PCommandService.INSTANCE.sendCommandsSync(saleRequest());
        assertTrue(response.getCommandsList().get(0) instanceof ReadCardCommand);
        // Requests on this path carry a MAC field in their body.
        assertNotNull(server.received.get(0).get("MAC"));
    }

    /** A server certificate the terminal can't verify is a TLS failure: the integrity flag is set. */
    @Test
    public void t2pUnverifiedServerSetsTheIntegrityFlag() throws Exception {
        // No root is stored in this test, so the server's certificate cannot be verified.
        writeHostUri("https://localhost:" + server.getPort());
        T2PCommandService.INSTANCE.reload(app, "localhost", AddressType.DNS, String.valueOf(server.getPort()), Protocol.HTTPS);

        try {
            T2PCommandService.INSTANCE.sendCommandsSync(saleRequest());
            fail("an unverified server was accepted");
        } catch (NetworkException e) {
            // Compared as the raw code string of the error.
            assertEquals("7060", e.getErrorCode().code());
        }
        // The token file is encrypted under TOKEN_KEY. After decryption, masking byte 8 with 0x80
        // keeps only its high bit, so the other bits of that byte don't affect the check.
        File tokenFile = new File(app.getFilesDir(), Files.Name.CONF_FILE_TOKEN.fileName());
        byte[] token = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY).decrypt(java.nio.file.Files.readAllBytes(tokenFile.toPath()));
        assertEquals((byte) 0x80, (byte) (token[8] & 0x80));
    }

    /**
     * A fresh one-message list per call: a SALE of 12.50 with error code 0.
     */
    private static List<Message> saleRequest() {
        IdleMessage idle = new IdleMessage();
        idle.setOperation("SALE");
        idle.setAmount("12.50");
        idle.setErrorCode("0");
        return new ArrayList<>(Collections.singletonList(idle));
    }

    /** The host file as the SDK keeps it: the URL encrypted, in hex. */
    private void writeHostUri(String url) throws Exception {
        // Uses the default KeyStoreEncrypter key, not the token file's TOKEN_KEY, and stores the
        // result as hex text.
        byte[] encrypted = KeyStoreEncrypter.getInstance().encrypt(url.getBytes(StandardCharsets.UTF_8));
        java.nio.file.Files.write(new File(new File(app.getFilesDir(), "conffiles"), Files.Name.CONF_FILE_HOST_URI.fileName()).toPath(),
                ByteUtils.bytesToHexString(encrypted).getBytes(StandardCharsets.UTF_8));
    }

    private void startT1Terminal() throws Exception {
        Logger.instance(app);
        AbstractTerminal.clearTerminal();
        AndroidKeyStoreProvider.install();
        // Same binding as in PosOnboardingTest, so the terminal's service connection succeeds in
        // the test process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceServiceManager.SERVICE_PACKAGE, DeviceServiceManager.SERVICE_CLASS), new AidlDeviceService());
        ShadowBuild.setManufacturer("Topwise");
        ShadowBuild.setModel("T1");
        TerminalFactory.getInstance();
        CountDownLatch done = new CountDownLatch(1);
        // As PaymentLogic starts it: the SDK's lists of files kept unencrypted, app preferences.
        AbstractTerminal.NotEncryptFilesList appFiles = new AbstractTerminal.NotEncryptFilesList();
        appFiles.setAbsolutePathArray(app.getResources().getStringArray(R.array.noEncFle_absPath_app));
        appFiles.setRelativePathArray(app.getResources().getStringArray(R.array.noEncFle_rlvPath_app));
        AbstractTerminal.NotEncryptFilesList t2pFiles = new AbstractTerminal.NotEncryptFilesList();
        t2pFiles.setAbsolutePathArray(app.getResources().getStringArray(R.array.noEncFle_absPath_t2p));
        t2pFiles.setRelativePathArray(app.getResources().getStringArray(R.array.noEncFle_rlvPath_t2p));
        // Unlike the in-memory map of PosOnboardingTest, these preferences go through
        // AppPreferences.
        AbstractTerminal.getInstance().init(app, new Preferences() {
            @Override
            public void saveData(android.content.Context context, String key, String value) {
                AppPreferences.saveData(context, key, value);
            }

            @Override
            public String getData(android.content.Context context, String key) {
                return AppPreferences.getData(context, key);
            }
        }, new EncryptPreferences(), appFiles, t2pFiles, new InitCallback() {
            @Override
            public void wasInit() {
                done.countDown();
            }

            @Override
            public void wasNotInit(Throwable throwable) {
                done.countDown();
            }
        });
        // Waits for init for at most 1000 rounds of 10 ms, about ten seconds, idling the main
        // looper each round. wasNotInit also releases the latch, and no assertion follows.
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Set after init, as in PosOnboardingTest, since the crypto device comes from the started
        // terminal.
        AbstractTerminal.getInstance().getCryptoDevice().setRKL(new BCRemoteKeyLoading());
    }
}
