/*
 * Terminal for a tap-to-phone setup, built as a lazily created singleton. init creates the crypto
 * device and mostly empty peripheral objects, checks the native HAL, then reports through
 * InitCallback. The getters hand back the fields that init set. The serial number is read from an
 * encrypted file in the app's files directory. Info, firmware and vendor are empty or null, date,
 * time and software update calls do nothing, and getPermissions lists the Android permissions,
 * varying with SDK level.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.CustomerScreenEmpty;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.CipherInputStream3;
import com.torrovik.common.Files;
import com.torrovik.common.Preferences;
import com.torrovik.emulator.hal.NativeHal;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConstants;
import com.sdk.common.rkl.KeyStoreEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tap2PhoneTerminal extends AbstractTerminal {

    /**
     * Guards the creation of ourInstance in getInstance. It is static, so it exists before any
     * instance.
     */
    private static final Object lock = new Object();

    private PinPadEmpty pinPad;
    private Serial serial;
    private CheckPrinter checkPrinter;
    private AndroidCryptoDevice cryptoDevice;
    private LED led;
    private Buzzer buzzer;
    private CardReader cardReader;
    private CustomerScreenEmpty customerScreen;
    /**
     * Set by init. getSNInternal and getContext rely on it, and before init getSNInternal fails
     * inside its try and returns "".
     */
    private Context context;

    public static AbstractTerminal getInstance() {
        // Double-checked locking: the unsynchronised read covers the common case. The second read
        // inside the lock stops two threads that both saw null from each creating a terminal.
        AbstractTerminal localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new Tap2PhoneTerminal();
                }
            }
        }
        return localInstance;
    }

    /**
     * Each of these getters returns a field assigned in init, so it returns null before init has
     * run.
     */
    @Override
    protected BaseBuzzer getBuzzerInternal() {
        return this.buzzer;
    }

    @Override
    protected BaseLED getLEDInternal() {
        return led;
    }

    @Override
    protected BaseCryptoDevice getCryptoDeviceInternal() {
        return this.cryptoDevice;
    }

    @Override
    protected BaseCheckPrinter getPrinterInternal() {
        return checkPrinter;
    }

    @Override
    protected BaseCardReader getCardReaderInternal() {
        return this.cardReader;
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return this.pinPad;
    }

    @Override
    protected BaseSerial getSerialInternal() {
        return this.serial;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return this.customerScreen;
    }

    @Override
    protected String getModelInternal() {
        return "SOFTPOS";
    }

    @Override
    protected String getSNInternal() {
        InputStream inStream = null;
        try {
            File root = new File(context.getFilesDir(), "conffiles");
            File packageFile = new File(root, Files.Name.CONF_FILE_VSN.fileName());
            // A missing file yields null, while a read or decryption failure yields "", so callers
            // see two different empty results.
            if (!packageFile.exists()) return null;
            inStream = new CipherInputStream3(new FileInputStream(packageFile), KeyStoreEncrypter.getInstance().decryptCipher());
            int totalSize = 0;
            byte[] temp_buff = new byte[4096];
            // The buffer holds 4096 bytes. Decrypted content larger than that makes put throw
            // BufferOverflowException, which the catch turns into "".
            ByteBuffer buff = ByteBuffer.allocate(temp_buff.length);
            int read;
            while ((read = inStream.read(temp_buff)) > 0) {
                totalSize += read;
                buff.put(temp_buff, 0, read);
            }
            // Only the totalSize bytes actually read are copied, and they are decoded with the
            // platform default charset.
            return new String(ByteBuffer.allocate(totalSize).put(buff.array(), 0, totalSize).array());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @Override
    public String getInfo() {
        return "";
    }

    @Override
    public String getFirmware() {
        return null;
    }

    @Override
    public String getVendor() {
        return null;
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {

    }

    @Override
    protected void updateSoftwareInternal(Context context, File pathToFile) {
    }

    @Override
    public void init(Context ctx, Preferences preferences, BaseEncryptPreferences baseEncryptPreferences, InitCallback callback) {
        setPreferences(preferences);
        setEncryptPreferences(baseEncryptPreferences);
        // Both string literals are constants, so this always stores "false".
        getPreferences().saveData(ctx, AppConstants.SETTING_LOG_ENABLE, "debug".equals("release") ? "true" : "false");
        this.context = ctx;

        // Neither literal comparison can match, so a CryptoDevice3DES is always created.
        if ("???".equals("AES")) {
            cryptoDevice = new CryptoDeviceAES(context);
        } else if ("???".equals("3DES")) {
            cryptoDevice = new CryptoDevice3DES(context);
        } else {
            cryptoDevice = new CryptoDevice3DES(context);
        }
        cardReader = new CardReader();
        checkPrinter = new CheckPrinter();
        buzzer = new Buzzer();
        led = new LED();
        serial = new Serial();
        pinPad = new PinPadEmpty();
        customerScreen = new CustomerScreenEmpty();
        // Throwable is caught, not only Exception, so errors from the native check are reported
        // too. In that case wasNotInit is called, initialized stays unset, and the peripherals
        // assigned above remain in place.
        try {
            new NativeHal().isReady();
        } catch (Throwable e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            callback.wasNotInit(e);
            return;
        }
        // initialized is set only after the native check passes, and before wasInit is called.
        initialized = true;
        callback.wasInit();
    }

    @Override
    public String[] getPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA
        ));

        // FOREGROUND_SERVICE is added only from Android 9 (API 28), where the system first
        // requires it for foreground services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public Context getContext() {
        return context;
    }
}
