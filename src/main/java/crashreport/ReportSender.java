/* The host side's send pool and gate, and the wait for a send's answer. */
package crashreport;

import android.util.Log;

import common.TaggedValue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import threads.SimpleThreadFactory;

public final class ReportSender {
    public static final ExecutorService SENDER_POOL = Executors.newCachedThreadPool(new SimpleThreadFactory(4));
    public static final SinkGate sinkGate = new SinkGate();
    /** A send that gets no answer within this time counts as failed. */
    public static final long SEND_TIMEOUT_MS = 2_000L;
    private static final AtomicInteger sinkFailures = new AtomicInteger();

    private ReportSender() {}

    public static boolean awaitSendResult(Future<?> future, ReportConfig config, TaggedValue ctx) {
        try {
            return Boolean.TRUE.equals(future.get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS));
        } catch (Throwable t) {
            logSinkFailure(config, ctx, SocketReportServer.describeThrowable(t));
            return false;
        }
    }

    /** Logs only the first sinkFailureLogFirst failures of the process. */
    public static void logSinkFailure(ReportConfig config, TaggedValue ctx, String description) {
        if (sinkFailures.getAndIncrement() < config.sinkFailureLogFirst) {
            Log.w(config.logTag, "report send failed: " + description);
        }
    }
}
