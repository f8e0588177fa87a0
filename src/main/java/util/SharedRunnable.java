/*
 * Small runnable shared by several callers, told apart by kind:
 * - 1: XposedServiceState's default onBoundCallback, which does nothing until a screen sets its own.
 * - 3: the report scheduler's periodic run (BackgroundTask kind 0), an unforced CrashReporter report.
 */
package util;

import crash.report.CrashReporter;

public final class SharedRunnable implements Runnable {
    public final int kind;

    public SharedRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            CrashReporter.sendReport(false);
        }
    }
}
