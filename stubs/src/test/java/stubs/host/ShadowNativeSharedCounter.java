// Stand-in for DataStore's multi-process counter (JNI library datastore_shared_counter, Android ABIs only):
// an in-memory counter per created address; this host runs one process.
package stubs.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "androidx.datastore.core.NativeSharedCounter")
public class ShadowNativeSharedCounter {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    @Implementation
    protected int nativeTruncateFile(int fd) {
        // The file is left as it is, and 0 is always returned.
        return 0;
    }

    @Implementation
    protected long nativeCreateSharedCounter(int fd) {
        long address = NEXT.getAndIncrement();
        COUNTERS.put(address, new AtomicInteger());
        return address;
    }

    @Implementation
    protected int nativeGetCounterValue(long address) {
        return COUNTERS.get(address).get();
    }

    @Implementation
    protected int nativeIncrementAndGetCounterValue(long address) {
        return COUNTERS.get(address).incrementAndGet();
    }

    /** The library load of SharedCounter.Factory (no native library here). */
    @Implements(className = "androidx.datastore.core.SharedCounter$Factory")
    public static class ShadowSharedCounterFactory {
        @Implementation
        protected void loadLib() {
        }
    }
}
