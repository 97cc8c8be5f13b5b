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
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Server channel bound by the last bind() on this thread; LocalServerSocket(FileDescriptor) takes it. */
    static final ThreadLocal<ServerSocketChannel> pendingServer = new ThreadLocal<>();

    private SocketChannel channel;
    private ServerSocketChannel bound;
    private final FileDescriptor descriptor = new FileDescriptor();
    private int soTimeout;

    void attach(SocketChannel accepted) {
        channel = accepted;
    }

    private static UnixDomainSocketAddress unix(LocalSocketAddress address) throws IOException {
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM sockets are supported here");
        }
        return UnixDomainSocketAddress.of(address.getName());
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        bound = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        bound.bind(unix(address));
        pendingServer.set(bound);
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        channel = SocketChannel.open(unix(address));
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

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) throw new IOException("not connected");
        SocketChannel ch = channel;
        // Reads straight from the channel: JDK channel streams would lock reads against writes.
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
                return ch.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                ch.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("not connected");
        SocketChannel ch = channel;
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) ch.write(buffer);
            }

            @Override
            public void close() throws IOException {
                ch.close();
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
    }
}
