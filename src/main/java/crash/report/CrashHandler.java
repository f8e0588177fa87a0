/*
 * Installed as an uncaught-exception handler, this records the crash through CrashReporter,
 * dispatches a BackgroundTask via EventDispatcher, and finally passes the crash on to the handler
 * it wraps.
 */
package crash.report;

import io.github.zallador.tiebaquiet.BackgroundTask;

import java.util.ArrayList;

import stats.EventDispatcher;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	public final Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {
		// Each step has its own catch, so a failure while recording or dispatching cannot stop the
		// wrapped handler from running.
		try {
			CrashReporter.recordCrash(thread, throwable);
		} catch (Throwable ignored) {}
		try {
			BackgroundTask task = new BackgroundTask(2);
			ArrayList recentCrashes = CrashReporter.sRecentCrashes;
			EventDispatcher.dispatch(task);
		} catch (Throwable ignored) {}
		if (this.defaultHandler != null) {
			this.defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
