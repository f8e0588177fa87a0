/* Daemon threads for the host-side report scheduler that BackgroundTask starts. */
package threads;

import java.util.concurrent.ThreadFactory;

public final class SimpleThreadFactory implements ThreadFactory {
    public final int kind;

    public SimpleThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread t = new Thread(runnable, "tiebaquiet-report-" + kind);
        t.setDaemon(true);
        return t;
    }
}
