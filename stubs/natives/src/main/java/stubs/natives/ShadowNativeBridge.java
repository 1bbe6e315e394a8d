// Stand-in: the native5 library behind com.torrovik.common.NativeBridge (fresh key bytes; token bits kept in the terminal's token file).
package stubs.natives;

import android.content.Context;

import com.torrovik.common.NativeBridge;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.SecureRandom;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowNativeBridge {

    private static final int TOKEN_LENGTH = 16;

    @Implementation
    protected byte[] b() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    @Implementation
    protected void c(int number, byte byteValue) {
        setTokenBits(number, byteValue);
    }

    /**
     * Sets the bits in byte `number` of the 16-byte token that T2POnboarding.getToken reads: the
     * file conf.txt in the files dir, encrypted and hashed through KeyStoreHelper (the class the
     * library calls back). Like the library, it reports nothing when that fails.
     */
    static void setTokenBits(int number, byte bits) {
        try {
            Context context = RuntimeEnvironment.getApplication();
            Class<?> helperClass = Class.forName("com.torrovik.cardterminal.hal.KeyStoreHelper");
            Object helper = call(helperClass, null, "create");
            File file = new File(context.getFilesDir(), com.torrovik.common.Files.Name.CONF_FILE_TOKEN.fileName());
            byte[] token = new byte[TOKEN_LENGTH];
            if (file.length() > 0) {
                byte[] plain = (byte[]) call(helperClass, helper, "decryptToken", (Object) Files.readAllBytes(file.toPath()));
                System.arraycopy(plain, 0, token, 0, Math.min(plain.length, TOKEN_LENGTH));
            }
            token[number] |= bits;
            Files.write(file.toPath(), (byte[]) call(helperClass, helper, "encryptToken", (Object) token));
            call(helperClass, helper, "saveTokenHash2", (Object) token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
