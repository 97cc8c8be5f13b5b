// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus: keeps the byte-count listeners; nothing feeds them now.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {
    private static final List<ByteCountListener> byteCountListeners = new ArrayList<>();

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        // ics-openvpn reports the current counts to a new listener at once; this stub only stores
        // it.
        byteCountListeners.add(listener);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }
}
