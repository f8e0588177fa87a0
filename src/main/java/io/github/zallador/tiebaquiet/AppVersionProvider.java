package io.github.zallador.tiebaquiet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** 缓存式读取本应用的版本信息；版本号与版本名取自本包 PackageInfo，读取失败时为 (0, "?")。 */
public abstract class AppVersionProvider {
    public static volatile dialog.VersionInfo cachedInfo;
    public static final dialog.VersionInfo unknownInfo = new dialog.VersionInfo(0, "?");
    public static final Object lock = new Object();

    public static dialog.VersionInfo getAppInfo(Context context) {
        // The fast path reads the volatile field once without locking. The second check under lock
        // lets only one thread query PackageManager.
        dialog.VersionInfo cached = cachedInfo;
        if (cached != null) return cached;

        synchronized (lock) {
            if (cachedInfo == null) {
                dialog.VersionInfo info = null;
                try {
                    PackageManager pm = context.getPackageManager();
                    String pkg = context.getPackageName();
                    PackageInfo pi = pm.getPackageInfo(pkg, 0);
                    String verName = pi.versionName != null ? pi.versionName : "?";
                    int verCode = 0;
                    try {
                        // Any failure here leaves the code at 0 but keeps the name. The cast keeps
                        // only the low 32 bits.
                        verCode = (int) pi.getLongVersionCode();
                    } catch (Throwable ignored) {}
                    info = new dialog.VersionInfo(verCode, verName);
                } catch (Throwable t) {
                    try {
                        throw new RuntimeException(t);
                    } catch (Throwable ignored) { }
                }
                // After any failure unknownInfo (0, "?") is cached, so the lookup is not retried
                // while the class stays loaded.
                cachedInfo = (info == null) ? unknownInfo : info;
            }
            return cachedInfo;
        }
    }
}
