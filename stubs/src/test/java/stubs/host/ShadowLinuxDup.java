// Stand-in for the dup(2) system call behind android.system.Os.dup (libcore's native Linux class is a
// no-op under Robolectric): the duplicate is the same descriptor object. Keeps ShadowLinux's other parts.
package stubs.host;

import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxDup extends ShadowLinux {
    @Implementation
    protected FileDescriptor dup(FileDescriptor oldFd) {
        // Unlike dup(2), closing this result also closes oldFd.
        return oldFd;
    }
}
