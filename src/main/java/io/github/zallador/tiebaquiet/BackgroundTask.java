/*
 * Runnable that performs one of three process-wide crash-log chores chosen by kind: 0 starts a
 * scheduler, 1 installs a default uncaught-exception handler, and any other value sends a forced
 * CrashReporter report.
 */
package io.github.zallador.tiebaquiet;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import crash.report.CrashHandler;
import crash.report.CrashReporter;
import threads.SimpleThreadFactory;
import util.SharedRunnable;

public final class BackgroundTask implements Runnable {

    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                // 只启动一次:每 3 秒执行一次的后台调度
                synchronized (CrashReporter.class) {
                    if (!CrashReporter.schedulerStarted) {
                        CrashReporter.schedulerStarted = true;
                        java.util.concurrent.ScheduledExecutorService scheduler =
                                Executors.newSingleThreadScheduledExecutor(new SimpleThreadFactory(1));
                        // The first run comes 2 seconds after start; after that there are 3
                        // seconds between the end of one run and the start of the next.
                        scheduler.scheduleWithFixedDelay(
                                new SharedRunnable(3), 2L, 3L, TimeUnit.SECONDS);
                    }
                }
            }
            case 1 -> {
                // 只安装一次:串接在原有默认处理器之前的未捕获异常处理器
                synchronized (CrashReporter.class) {
                    if (!CrashReporter.handlerInstalled) {
                        CrashReporter.handlerInstalled = true;
                        // The previous default handler, which may be null, is handed to
                        // CrashHandler so it stays in the chain.
                        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
                        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(prev));
                    }
                }
            }
            default -> {
                try {
                    // Flush failures are swallowed, so this branch never throws.
                    CrashReporter.sendReport(true);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
