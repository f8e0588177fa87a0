/*
 * Gathers per-feature diagnostics from FeatureStore into a sorted key/value map and adds the three
 * most recent crash lines and session metadata. It then delivers the map either through a socket
 * probe or through a content provider call. Static state guarded by sStateLock remembers the last
 * delivered data, when it was sent and a failure cooldown. Unforced sends are skipped when the
 * data is unchanged within five minutes or while that cooldown runs. recordCrash keeps crash lines
 * newest-first under sCrashLock, and getRecentCrash reads them back by index.
 */
package crash.report;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import io.github.zallador.tiebaquiet.FeatureStore;
import io.github.zallador.tiebaquiet.AnchorProbeHandler;
import io.github.zallador.tiebaquiet.ReporterSetup;
import io.github.zallador.tiebaquiet.HookSpec;
import io.github.zallador.tiebaquiet.FeatureCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import util.CacheEntry;
import util.SlotPair;

public abstract class CrashReporter {
	public static volatile Context sAppContext;
	/** Set once BackgroundTask has started the report scheduler or installed the crash handler. */
	public static boolean schedulerStarted, handlerInstalled;
	public static volatile long sLastReportTime = 0L;
	public static volatile boolean sPending = false;
	public static volatile boolean sSending = false;
	public static volatile int sFailureCount = 0;
	public static volatile long sSuppressUntil = 0L;
	/**
	 * Holds at most three crash lines, newest at index 0, and is guarded by sCrashLock.
	 */
	public static final ArrayList<String> sRecentCrashes = new ArrayList<>(3);
	public static final Object sCrashLock = new Object();
	public static final Object sStateLock = new Object();
	/**
	 * Fixed once per class load, and ignored by change detection because withoutMetaKeys strips
	 * it.
	 */
	public static final String sSessionId = "s" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
	/**
	 * Stores the last successfully sent data with the meta keys already removed.
	 */
	public static volatile TreeMap<String, String> sLastData = new TreeMap<>();

	/**
	 * Returns a fresh copy without the session and timestamp keys, so two reports can be compared
	 * on content alone; null or empty input gives an empty map.
	 */
	public static TreeMap<String, String> withoutMetaKeys(Map<String, String> data) {
		TreeMap<String, String> stable = new TreeMap<>();
		if (data == null || data.isEmpty()) return stable;
		stable.putAll(data);
		stable.remove("meta.session");
		stable.remove("meta.updated_at");
		return stable;
	}

	/**
	 * Counts as success only when the provider returns a non-null Bundle; exceptions from the
	 * resolver reach the caller.
	 */
	public static boolean callStatusProvider(Context context, Bundle extras) {
		return context.getContentResolver().call(
			Uri.parse("content://io.github.zallador.tiebaquiet.status"), "report", null, extras) != null;
	}

	/**
	 * With force false, the send is skipped when no non-meta data exists, when the data equals the
	 * last sent data and less than 300000 ms (five minutes) have passed, or during a failure
	 * cooldown; force bypasses all three checks and uses only the provider.
	 */
	public static void sendReport(boolean force) {
		TreeMap<String, String> curData = new TreeMap<>();
		ArrayList<HookSpec> sorted = new ArrayList<>();
		SlotPair registry = FeatureStore.store;
		ReentrantReadWriteLock registryLock = (ReentrantReadWriteLock) registry.second;
		List<String> sortedNames;
		// Names are copied out under the read lock, so the registry can change after unlock
		// without disturbing the loop.
		registryLock.readLock().lock();
		try {
			sortedNames = new ArrayList<>(((ConcurrentHashMap<String, ?>) registry.first).keySet());
			Collections.sort(sortedNames);
		} finally {
			registryLock.readLock().unlock();
		}
		for (int i = 0, n = sortedNames.size(); i < n; i++) {
			// Ids that FeatureCatalog can't resolve are dropped.
			HookSpec f = FeatureCatalog.findById(sortedNames.get(i));
			if (f != null) sorted.add(f);
		}
		Collections.sort(sorted, FeatureStore.FEATURE_COMPARATOR);
		for (int j = 0, m = sorted.size(); j < m; j++) {
			HookSpec feature = sorted.get(j);
			// Selectors are joined with '|'; for example, anchors a and b give "a|b", which is
			// then cut to 256 chars.
			String rk = "reg.".concat(feature.prefKey);
			StringBuilder entry = new StringBuilder();
			for (String selector : FeatureStore.store.registeredAnchors(feature.prefKey)) {
				if (entry.length() > 0) entry.append('|');
				entry.append(selector);
			}
			curData.put(rk, truncate(entry.toString()));
			SlotPair store = FeatureStore.store;
			ReentrantReadWriteLock lock = (ReentrantReadWriteLock) store.second;
			long hit;
			// Hits and errors are read in separate lock sections, and each key is written only
			// when its count is above zero, so a missing CacheEntry adds neither.
			lock.readLock().lock();
			try {
				CacheEntry stats = store.findEntry(feature.prefKey);
				hit = stats == null ? 0L : stats.hits.get();
			} finally {
				lock.readLock().unlock();
			}
			if (hit > 0) curData.put("hit.".concat(feature.prefKey), String.valueOf(hit));
			long err;
			lock.readLock().lock();
			try {
				CacheEntry stats = store.findEntry(feature.prefKey);
				err = stats == null ? 0L : stats.errors.get();
			} finally {
				lock.readLock().unlock();
			}
			if (err > 0) curData.put("err.".concat(feature.prefKey), String.valueOf(err));
			// Latest skip, prefixed by the first flagged skip when that one differs.
			String skip = null;
			lock.readLock().lock();
			try {
				CacheEntry stats = store.findEntry(feature.prefKey);
				if (stats != null) {
					// The entry's own monitor guards recentSkips and flaggedSkips while they are
					// scanned.
					synchronized (stats) {
						List<String> skips = stats.recentSkips;
						if (!skips.isEmpty()) {
							String last = skips.get(skips.size() - 1);
							String flagged = null;
							for (int k = 0, size = skips.size(); k < size; k++) {
								String candidate = skips.get(k);
								if (stats.flaggedSkips.contains(candidate)) {
									flagged = candidate;
									break;
								}
							}
							// For example, skips [x, y, z] with y flagged give "y | z"; if only z
							// is flagged, the result is just "z".
							skip = flagged != null && !flagged.equals(last) ? flagged + " | " + last : last;
						}
					}
				}
			} finally {
				lock.readLock().unlock();
			}
			curData.put("skip.".concat(feature.prefKey), truncate(skip));
			curData.put("crit.".concat(feature.prefKey), FeatureStore.hasEntries(feature) ? "1" : "");
		}
		// Missing crash slots become empty strings, so the crash0 to crash2 keys are always
		// present.
		curData.put("crash0", truncate(getRecentCrash(0)));
		curData.put("crash1", truncate(getRecentCrash(1)));
		curData.put("crash2", truncate(getRecentCrash(2)));
		curData.put("meta.session", sSessionId);
		curData.put("meta.updated_at", String.valueOf(System.currentTimeMillis()));
		long now = System.currentTimeMillis();
		if (!force) {
			synchronized (sStateLock) {
				TreeMap<String, String> lastData = sLastData;
				long lastTime = sLastReportTime;
				boolean curEmpty = withoutMetaKeys(curData).isEmpty();
				boolean unchanged = !curEmpty && lastData != null && withoutMetaKeys(curData).equals(withoutMetaKeys(lastData));
				// For example, unchanged data last sent at t=0 is held back until now reaches
				// 300000; changed data, or no earlier send (lastTime 0), counts as expired at
				// once.
				boolean expired = !unchanged || lastTime <= 0 || now - lastTime >= 300000L;
				boolean cooldown = now < sSuppressUntil;
				if (curEmpty || !expired || cooldown) {
					return;
				}
			}
		}
		// Without a stored context, this falls back to ActivityThread.currentApplication() by
		// reflection and caches the result for later sends.
		Context context = sAppContext;
		if (context == null) {
			try {
				Object application = Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
				if (application instanceof Context) {
					context = (Context) application;
					sAppContext = context;
				}
			} catch (Throwable ignored) {}
		}
		if (context == null) {
			return;
		}
		// Keys and values travel as parallel arrays in the same sorted order, so values[i] belongs
		// to keys[i].
		ArrayList<String> keys = new ArrayList<>(curData.keySet());
		ArrayList<String> values = new ArrayList<>();
		for (int i = 0, n = keys.size(); i < n; i++) values.add(curData.get(keys.get(i)));
		Bundle extras = new Bundle();
		extras.putStringArray("keys", keys.toArray(new String[0]));
		extras.putStringArray("values", values.toArray(new String[0]));
		try {
			boolean ok;
			if (force) {
				ok = callStatusProvider(context, extras);
			} else {
				String json = ReporterSetup.toJsonString(curData);
				AnchorProbeHandler task = new AnchorProbeHandler(json);
				// Send directly first; fall back to the status provider if that fails.
				String channel = "socket";
				try {
					// probeWithBackoff returning false and probeWithBackoff throwing both switch
					// delivery to the provider.
					if (!task.probeWithBackoff()) {
						channel = null;
					}
				} catch (Throwable ignored) {
					channel = null;
				}
				if (channel == null) {
					channel = "provider";
					try {
						if (!callStatusProvider(context, extras)) {
							channel = null;
						}
					} catch (Throwable ignored) {
						channel = null;
					}
				}
				ok = channel != null;
			}
			// On success the stripped data becomes the new comparison baseline and any cooldown is
			// cleared.
			if (ok) {
				long sentAt = System.currentTimeMillis();
				synchronized (sStateLock) {
					sLastData = withoutMetaKeys(curData);
					sLastReportTime = sentAt;
					sSuppressUntil = 0L;
				}
			} else {
				recordFailure("report provider returned null", null);
			}
		} catch (Throwable e) {
			recordFailure("report provider unavailable", e);
		}
	}

	// Backs off for a minute; only the first three failures are logged.
	public static void recordFailure(String message, Throwable throwable) {
		synchronized (sStateLock) {
			sSuppressUntil = System.currentTimeMillis() + 60000L;
			// The one-minute suppression restarts on every failure, even after logging has
			// stopped.
			if (sFailureCount++ < 3) {
				Log.w("TiebaQuiet", message, throwable);
			}
		}
	}

	/**
	 * Builds "time|thread|exceptionClass|frame0|frame1", using '?' for a null thread or throwable,
	 * cuts it to 240 chars and pushes it to the front, dropping the oldest entries beyond three.
	 */
	public static void recordCrash(Thread thread, Throwable throwable) {
		StringBuilder sb = new StringBuilder();
		sb.append(System.currentTimeMillis()).append('|');
		sb.append(thread != null ? thread.getName() : "?").append('|');
		if (throwable == null) {
			sb.append('?');
		} else {
			sb.append(throwable.getClass().getName());
			StackTraceElement[] stack = throwable.getStackTrace();
			for (int i = 0; i < 2 && i < stack.length; i++) {
				sb.append('|').append(stack[i]);
			}
		}
		String entry = sb.toString();
		if (entry == null) {
			entry = "";
		} else if (entry.length() > 240) {
			entry = entry.substring(0, 240);
		}
		synchronized (sCrashLock) {
			sRecentCrashes.add(0, entry);
			while (sRecentCrashes.size() > 3) {
				sRecentCrashes.remove(sRecentCrashes.size() - 1);
			}
		}
	}

	/**
	 * Out-of-range indexes, including slots not yet filled, return an empty string.
	 */
	public static String getRecentCrash(int index) {
		synchronized (sCrashLock) {
			if (index < 0 || index >= sRecentCrashes.size()) {
				return "";
			}
			return sRecentCrashes.get(index);
		}
	}

	/**
	 * Null becomes an empty string; longer strings keep only their first 256 chars.
	 */
	public static String truncate(String value) {
		if (value == null) {
			return "";
		}
		if (value.length() <= 256) {
			return value;
		}
		return value.substring(0, 256);
	}
}
