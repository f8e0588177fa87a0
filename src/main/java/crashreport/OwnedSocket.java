/* A client LocalSocket; close() closes it only when this holder owns it. */
package crashreport;

import android.net.LocalSocket;

public final class OwnedSocket {
    public final LocalSocket socket;
    public final boolean owned;

    public OwnedSocket(LocalSocket socket, boolean owned) {
        this.socket = socket;
        this.owned = owned;
    }

    public void close() {
        if (!owned) return;
        try {
            socket.close();
        } catch (Throwable ignored) {
        }
    }
}
