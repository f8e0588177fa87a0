/*
 * The app's report socket: accepts reports from the host process, checks the caller with
 * StatusProvider.isAllowedCaller, stores the JSON through ReporterSetup.importJsonPrefs into
 * StatusProvider's preferences and answers one byte (1 stored, 0 not). Started once.
 */
package crashreport;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import io.github.zallador.tiebaquiet.HookMarker;
import io.github.zallador.tiebaquiet.NamedThreadFactory;
import io.github.zallador.tiebaquiet.ReporterSetup;
import io.github.zallador.tiebaquiet.StatusProvider;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

public final class SocketReportServer {
    private static boolean started;
    public static volatile HookMarker handler;

    private SocketReportServer() {}

    public static synchronized void startServer(Context context, ReportConfig config, HookMarker handler) {
        if (started) return;
        started = true;
        SocketReportServer.handler = handler;
        new NamedThreadFactory(3).newThread(() -> acceptLoop(context, config)).start();
    }

    private static void acceptLoop(Context context, ReportConfig config) {
        int failures = 0;
        while (true) {
            try (LocalServerSocket server = new LocalServerSocket(config.socketName)) {
                while (true) {
                    try (LocalSocket client = server.accept()) {
                        failures = 0;
                        serve(context, client);
                    }
                }
            } catch (Throwable t) {
                if (failures < config.acceptFailureLogFirst) {
                    Log.w(config.logTag, "report socket failed: " + describeThrowable(t));
                }
                long[] backoff = config.acceptBackoffMs;
                long wait = backoff[Math.min(failures++, backoff.length - 1)];
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void serve(Context context, LocalSocket client) throws Exception {
        boolean stored = false;
        if (StatusProvider.isAllowedCaller(context, client.getPeerCredentials().getUid())) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            int length = in.readInt();
            if (length > 0 && length <= 65536) {
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                stored = ReporterSetup.importJsonPrefs(
                        context.getSharedPreferences(StatusProvider.PREFS, Context.MODE_PRIVATE),
                        new String(bytes, StandardCharsets.UTF_8));
            }
        }
        client.getOutputStream().write(stored ? 1 : 0);
    }

    /** The throwable's class and message, for one log line. */
    public static String describeThrowable(Throwable t) {
        return t == null ? "null" : t.getClass().getSimpleName() + ": " + t.getMessage();
    }
}
