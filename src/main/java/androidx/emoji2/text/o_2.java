/*
 * Small runnable shared by several callers, told apart by kind:
 * - 1: XposedServiceState's default onBoundCallback, which does nothing until a screen sets its own.
 * - 3: the report scheduler's periodic run (BackgroundTask kind 0), an unforced CrashReporter report.
 */
package androidx.emoji2.text;

import crash.report.CrashReporter;

public final class o_2 implements Runnable {
    public final int a;

    public o_2(int kind) {
        this.a = kind;
    }

    @Override
    public void run() {
        if (a == 3) {
            CrashReporter.sendReport(false);
        }
    }
}
