// Stand-in for Android's Unix-domain LocalSocket (native LocalSocketImpl, absent on the JVM): a Robolectric
// shadow on JDK 16+ AF_UNIX channels (FILESYSTEM namespace only). Peer credentials are this process's uid.
package stubs.host;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each socket holds either a listening channel from bind, or a non-blocking connected channel from
 * connect or from LocalServerSocket.accept through attach. Reads and writes wait on their own
 * selectors, and close wakes those selectors so that a blocked read sees the channel closed. The
 * thread-local pendingServer passes the bound channel to the next LocalServerSocket built on the
 * same thread.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Server channel bound by the last bind() on this thread; LocalServerSocket(FileDescriptor) takes it. */
    static final ThreadLocal<ServerSocketChannel> pendingServer = new ThreadLocal<>();

    private SocketChannel channel;
    private final List<Selector> selectors = new CopyOnWriteArrayList<>();
    private ServerSocketChannel bound;
    /**
     * This is a fresh descriptor that is not tied to the channel, unlike Android, where
     * getFileDescriptor returns the socket's real descriptor.
     */
    private final FileDescriptor descriptor = new FileDescriptor();
    private int soTimeout;

    void attach(SocketChannel accepted) throws IOException {
        channel = accepted;
        channel.configureBlocking(false);
    }

    /**
     * AF_UNIX paths are limited to ~108 bytes and Robolectric's data dirs are longer: a long path is
     * served from a short one in the temp dir, and the long path is a symlink to it (so it exists, and
     * deleting it works as on the device).
     */
    private static Path socketPath(LocalSocketAddress address) throws IOException {
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM sockets are supported here");
        }
        Path path = Paths.get(address.getName());
        if (path.toString().getBytes(StandardCharsets.UTF_8).length < 100) return path;
        return Paths.get(System.getProperty("java.io.tmpdir"), "lsk-" + Integer.toHexString(path.toString().hashCode()) + ".sock");
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Path path = socketPath(address);
        Path named = Paths.get(address.getName());
        if (!path.equals(named)) Files.deleteIfExists(path);
        bound = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        bound.bind(UnixDomainSocketAddress.of(path));
        if (!path.equals(named)) {
            Files.deleteIfExists(named);
            Files.createSymbolicLink(named, path);
        }
        pendingServer.set(bound);
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(socketPath(address)));
        channel.configureBlocking(false);
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        connect(address);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected boolean isBound() {
        return bound != null || channel != null;
    }

    @Implementation
    protected void setSoTimeout(int n) {
        soTimeout = n;
    }

    @Implementation
    protected int getSoTimeout() {
        return soTimeout;
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        if (channel == null) throw new IOException("not connected");
        return new Credentials(Process.myPid(), Process.myUid(), Process.myUid());
    }

    /** Waits until the channel is ready for [ops]; SO_TIMEOUT (0 = forever) bounds the wait. */
    private void await(Selector selector, int ops) throws IOException {
        SelectionKey key = channel.keyFor(selector);
        if (key == null) channel.register(selector, ops);
        int timeout = soTimeout;
        if (selector.select(timeout) == 0 && timeout > 0 && channel.isOpen()) {
            throw new SocketTimeoutException("Read timed out after " + timeout + " ms");
        }
        selector.selectedKeys().clear();
        if (!channel.isOpen()) throw new ClosedChannelException();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) throw new IOException("not connected");
        Selector selector = Selector.open();
        selectors.add(selector);
        // Non-blocking reads on a selector: separate from writes, and bounded by SO_TIMEOUT.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                while (true) {
                    int n = channel.read(ByteBuffer.wrap(b, off, len));
                    if (n != 0) return n;
                    await(selector, SelectionKey.OP_READ);
                }
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocket.this.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("not connected");
        Selector selector = Selector.open();
        selectors.add(selector);
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    // Writes wait without a bound here. On Android, setSoTimeout sets the send
                    // timeout as well, but in this stub soTimeout bounds only reads.
                    if (channel.write(buffer) == 0) {
                        channel.register(selector, SelectionKey.OP_WRITE);
                        selector.select();
                        selector.selectedKeys().clear();
                    }
                }
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocket.this.close();
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        if (channel != null) channel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        if (channel != null) channel.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        // A bound channel handed to a LocalServerSocket belongs to it from then on.
        if (bound != null && !ShadowLocalServerSocket.owned(bound)) bound.close();
        if (channel != null) channel.close();
        // A closed channel does not wake a select in progress.
        for (Selector selector : selectors) selector.wakeup();
    }
}
