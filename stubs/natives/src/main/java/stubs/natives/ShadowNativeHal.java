// Stand-in: the native3 library behind NativeHal (the hardware layer reports itself ready).
package stubs.natives;

import com.torrovik.emulator.hal.NativeHal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeHal.class, isInAndroidSdk = false)
public class ShadowNativeHal {

    @Implementation
    protected boolean b() {
        return true;
    }

    @Implementation
    protected void c() {
    }
}
