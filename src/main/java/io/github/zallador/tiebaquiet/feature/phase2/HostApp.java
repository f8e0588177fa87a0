/*
 * Gives features the host Application context, found by calling ActivityThread.currentApplication
 * through reflection, and a toast helper built on that context that shows on the main thread.
 */
package io.github.zallador.tiebaquiet.feature.phase2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 宿主 context 与 toast。
 *
 * context 经宿主进程 ActivityThread.currentApplication() 反射取得；
 * toast 在主线程派发。
 */
public final class HostApp {

    public static final HostApp INSTANCE = new HostApp();

    private HostApp() {}

    /** 宿主 Application context（反取不到→null，调用方须空判）。 */
    public final Context context() {
        try {
            final Class<?> at = Class.forName("android.app.ActivityThread");
            final Object app = at.getMethod("currentApplication").invoke(null);
            // Any failure, or a result that is not a Context, yields null instead of an exception.
            return app instanceof Context ? (Context) app : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 宿主进程内 toast（切主线程弹，拿不到 context 时不弹）。 */
    public final void toast(final String msg) {
        final Context ctx = context();
        if (ctx == null) return;
        // A new Handler on the main looper is made per call, so toast may be called from any
        // thread; the context is fetched on the calling thread before posting.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }
}
