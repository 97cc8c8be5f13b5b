// Stand-in for Android's LocalServerSocket (native, absent on the JVM): a Robolectric shadow on a JDK 16+
// AF_UNIX ServerSocketChannel, built from the descriptor of a LocalSocket bound just before (see ShadowLocalSocket).
package stubs.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Unlike Android, which listens on the given descriptor, the constructor keeps that descriptor
 * only for getFileDescriptor and serves the channel of this thread's last LocalSocket bind.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Set<ServerSocketChannel> OWNED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private ServerSocketChannel server;
    private FileDescriptor descriptor;

    static boolean owned(ServerSocketChannel channel) {
        return OWNED.contains(channel);
    }

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        server = ShadowLocalSocket.pendingServer.get();
        ShadowLocalSocket.pendingServer.remove();
        if (server == null) throw new IOException("no bound LocalSocket for this descriptor");
        OWNED.add(server);
        descriptor = fd;
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).attach(server.accept());
        return socket;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected void close() throws IOException {
        OWNED.remove(server);
        server.close();
    }
}
