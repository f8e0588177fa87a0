package io.github.zallador.tiebaquiet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报告通道的配置，以及配置 JSON 的导入导出与报告服务的启动。
 */
public abstract class ReportSetup {
    public static final app.report.ReportConfig reportConfig;

    static {
        app.report.ReportConfigBuilder builder = new app.report.ReportConfigBuilder();
        // The clone keeps the builder from sharing the default array.
        builder.acceptBackoff = (long[]) app.report.ReportConfig.defaultBackoffMs.clone();
        builder.peerCacheTtl = 60000L;
        builder.peerCacheMax = 64;
        builder.logFirst = 5;
        builder.acceptFailureLogFirst = 3;
        builder.sinkFailureLogFirst = 3;
        builder.logInterval = 60000L;
        builder.socketName = "com.example.tiebaquiet.report";
        builder.targetPackage = "com.baidu.tieba";
        builder.logTag = "TiebaQuiet";
        reportConfig = new app.report.ReportConfig(builder);
    }

    /** 解析最多 800 个字符串键值的 JSON 对象并写入 prefs；任一值不是字符串则放弃。 */
    public static boolean restoreFromJson(SharedPreferences prefs, String json) {
        // json must not be null. An empty string returns false without parsing.
        boolean empty = json.isEmpty();
        boolean restored = false;
        androidx.emoji2.text.p_2 payload = null;
        parse: {
            if (!empty) {
                try {
                    JSONObject object = new JSONObject(json);
                    int length = object.length();
                    // Invalid JSON or more than 800 entries returns false, and nothing is written.
                    if (length <= 800) {
                        String[] keys = new String[length];
                        String[] values = new String[length];
                        Iterator<String> iterator = object.keys();
                        int i = 0;
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object value = object.opt(key);
                            // i >= length guards the arrays if the iterator yields more keys than
                            // length reported.
                            if (key == null || !(value instanceof String) || i >= length) {
                                break parse;
                            }
                            keys[i] = key;
                            values[i] = (String) value;
                            i++;
                        }
                        payload = new androidx.emoji2.text.p_2(keys, 10, values);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        if (payload != null && prefs != null) {
            try {
                // Success requires persist to return non-null. Any exception counts as failure.
                if (StatusProvider.persist(prefs, (String[]) payload.b, (String[]) payload.c) != null) {
                    restored = true;
                }
            } catch (Throwable ignored) {
            }
        }
        return restored;
    }

    public static String toJson(TreeMap map) {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry e : (Set<Map.Entry>) map.entrySet()) {
                // Null values are written as "", so the key still appears in the output.
                root.put((String) e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
            return root.toString();
        } catch (JSONException ignored) {
            // A JSONException, for example from a non-finite number, yields "" rather than partial
            // JSON.
            return "";
        }
    }

    public static void startReporting(Context context) {
        // Any failure is swallowed, so calling this never throws.
        try {
            if (context == null) return;
            // Starts the server only when running in this module's own package. Any other package
            // returns at once.
            if (!"com.example.tiebaquiet".equals(context.getPackageName())) return;
            Context app = context.getApplicationContext();
            // Prefers the application context, so the server holds no reference to the caller's
            // context when one exists.
            if (app != null) context = app;
            app.report.ReportSocketHelper.startServer(context, reportConfig, new ReportTask(context));
        } catch (Throwable ignored) {
        }
    }
}
