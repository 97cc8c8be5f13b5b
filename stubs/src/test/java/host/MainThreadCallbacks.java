// Host part (tests and Start only): on Android, Retrofit delivers Call.enqueue callbacks on the main thread
// (its Platform takes AndroidMainExecutor when the VM is Dalvik); on the JVM under Robolectric it would run
// them on OkHttp's threads, where the app may not touch its views. This gives Retrofit the main-thread
// executor it has on Android (for Retrofit instances built afterwards).
package host;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import sun.misc.Unsafe;

public class MainThreadCallbacks {
    public static void install() throws Exception {
        Field executor = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor");
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Executor main = command -> new Handler(Looper.getMainLooper()).post(command);
        unsafe.putObject(unsafe.staticFieldBase(executor), unsafe.staticFieldOffset(executor), main);
    }
}
