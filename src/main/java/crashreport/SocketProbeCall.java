/*
 * Sends one encoded report (4-byte length, then UTF-8) to the app's report socket and waits for
 * its one-byte answer; true when the app stored it.
 */
package crashreport;

import android.net.LocalSocketAddress;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public final class SocketProbeCall implements Callable<Boolean> {
    public final OwnedSocket client;
    public final ReportConfig config;
    public final byte[] payload;

    public SocketProbeCall(OwnedSocket client, ReportConfig config, byte[] payload) {
        this.client = client;
        this.config = config;
        this.payload = payload;
    }

    @Override
    public Boolean call() throws Exception {
        client.socket.connect(new LocalSocketAddress(config.socketName));
        OutputStream out = client.socket.getOutputStream();
        out.write(payload);
        out.flush();
        InputStream in = client.socket.getInputStream();
        return in.read() == 1;
    }
}
