/*
 * Holds three unrelated static helpers: starting the crash-report socket server, importing
 * preference strings from JSON, and exporting a sorted map to JSON. The server starts only when
 * the running package equals the reporter package string, and it uses REPORT_CONFIG built in the
 * static initializer. Import checks every entry before anything is written, then hands parallel
 * key and value arrays to StatusProvider.persist. Export walks the map in its sorted key order.
 */
package io.github.zallador.tiebaquiet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import util.SlotPair;

/**
 * Crash-report server wiring for the module app, plus JSON import and export of preference
 * entries.
 */
public abstract class ReporterSetup {

    /**
     * Starts the report server when running inside the module's own package. Failures are
     * swallowed.
     */
    public static void initReporter(Context context) {
        try {
            if (context == null) return;
            String packageName = context.getPackageName();
            String reporterPackage = "io.github.zallador.tiebaquiet";
            if (reporterPackage.equals(packageName)) {
                // The server and its AnchorProbeHandler get the same context; the passed context
                // is used when no application context is returned.
                Context reporterAppContext = context.getApplicationContext();
                if (reporterAppContext == null) {
                    reporterAppContext = context;
                }
                crashreport.SocketReportServer.startServer(
                        reporterAppContext, REPORT_CONFIG, new AnchorProbeHandler(reporterAppContext));
            }
        } catch (Throwable throwable) {
        }
    }

    /** Settings of the report server. */
    public static final crashreport.ReportConfig REPORT_CONFIG;

    static {
        crashreport.ReportConfigBuilder builder = new crashreport.ReportConfigBuilder();
        // Cloning the default backoff array gives the builder its own copy, so changes made
        // through this config leave the shared default array unchanged.
        builder.acceptBackoffMs = crashreport.ReportConfig.DEFAULT_BACKOFF_MS.clone();
        // 60_000 ms is one minute; the same value is used below for the sink cooldown and the log
        // interval.
        builder.peerCacheTtlMs = 60_000L;
        builder.peerCacheMax = 64;
        builder.logFirst = 5;
        builder.acceptFailureLogFirst = 3;
        builder.sinkFailureLogFirst = 3;
        builder.sinkCooldownMs = 60_000L;
        builder.logIntervalMs = 60_000L;
        builder.socketName = "io.github.example.tiebaquiet.report";
        // This is the same package literal that XposedServiceState checks for scope and running
        // processes.
        builder.targetPackage = "com.baidu.tieba";
        builder.logTag = "TiebaQuiet";
        REPORT_CONFIG = new crashreport.ReportConfig(builder);
    }

    /**
     * Import a JSON object (key → string-value) into the given SharedPreferences.
     *
     * <p>Only String values are accepted; non-string entries, malformed JSON, or more than 800
     * entries all return false. Empty input also returns false and leaves the store untouched.
     * Returns false when StatusProvider does not accept the entries.
     *
     * @param prefs SharedPreferences to write to; null returns false
     * @param json  JSON object string to import
     * @return true if StatusProvider accepted the entries
     */
    public static boolean importJsonPrefs(SharedPreferences prefs, String json) {
        // json must not be null, because isEmpty is called before any try block.
        boolean empty = json.isEmpty();
        boolean imported = false;
        SlotPair entries = null;
        // Leaving this labelled block early with break parse abandons the whole import: entries
        // stays null, so nothing is written and false is returned.
        parse: {
            if (!empty) {
                try {
                    JSONObject object = new JSONObject(json);
                    int length = object.length();
                    // The size limit is checked before the arrays are allocated, so an object with
                    // 801 or more keys is never copied.
                    if (length <= 800) {
                        // The two arrays are parallel: index i of keys pairs with index i of
                        // values.
                        String[] keys = new String[length];
                        String[] values = new String[length];
                        Iterator<String> iterator = object.keys();
                        int index = 0;
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object value = object.opt(key);
                            // One bad entry rejects the whole object. For example {"a":"x","b":1}
                            // stops at b, because a number, a boolean, a nested object or
                            // JSONObject.NULL is not a String.
                            if (key == null || !(value instanceof String) || index >= length) {
                                break parse;
                            }
                            keys[index] = key;
                            values[index] = (String) value;
                            index++;
                        }
                        entries = new SlotPair(keys, 10, values);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // A failed parse or a null prefs skips persisting, and imported stays false.
        if (entries != null && prefs != null) {
            try {
                // Success depends only on persist returning a non-null result; a throw from
                // persist also gives false.
                if (StatusProvider.persist(prefs, (String[]) entries.first, (String[]) entries.second) != null) {
                    imported = true;
                }
            } catch (Throwable ignored) {
            }
        }
        return imported;
    }

    /**
     * Serialize a TreeMap of key→value pairs into a JSON object string.
     *
     * <p>Null values are written as empty strings. Returns an empty string if serialization fails.
     *
     * @param entries the sorted key→value map to serialize
     * @return JSON object string
     */
    public static String toJsonString(TreeMap<String, ?> entries) {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object value = entry.getValue();
                // Null becomes "" so the key stays in the output; JSONObject.put with a null value
                // would remove the key instead.
                root.put(entry.getKey(), value != null ? value : "");
            }
            return root.toString();
        } catch (JSONException ignored) {
            return "";
        }
    }
}
