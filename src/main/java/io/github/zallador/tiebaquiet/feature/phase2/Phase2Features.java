package io.github.zallador.tiebaquiet.feature.phase2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.zallador.tiebaquiet.FeatureCatalog;
import io.github.zallador.tiebaquiet.HookSpec;
import io.github.zallador.tiebaquiet.HookContext;

import java.lang.reflect.Method;
import java.util.List;

/** Phase-2 feature hooks. */
public final class Phase2Features {

    private static final String TAG = "TiebaQuiet";

    private Phase2Features() {}

    // Last copied video url, so repeated set-path calls don't re-copy it.
    private static volatile String sLastVideoUrl;

    /** Application context of the host process, resolved via ActivityThread. */
    public static final class HostApp {
        private HostApp() {}

        /**
         * Reflects on ActivityThread.currentApplication. Returns null when no Application exists
         * yet or the reflection throws, so every caller must treat null as "try later".
         */
        public static Context context() {
            try {
                Class<?> at = Class.forName("android.app.ActivityThread");
                Object app = at.getMethod("currentApplication").invoke(null);
                return app instanceof Context ? (Context) app : null;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /** True when the url is non-empty and differs from the last copied one. */
    public static boolean shouldCopy(String url, String lastUrl) {
        // A null lastUrl means nothing has been copied yet, so any non-empty url qualifies. A
        // null, empty or repeated url gives false.
        return url != null && !url.isEmpty() && !url.equals(lastUrl);
    }

    public static String getLastVideoUrl() {
        return sLastVideoUrl;
    }

    public static void setLastVideoUrl(String url) {
        sLastVideoUrl = url;
    }

    /** Copies the url to the clipboard on the main thread; false if no host context is available. */
    public static boolean copyVideoUrl(String url) {
        return copyToClipboard(url);
    }

    /**
     * True means the clipboard write was posted, not that it happened. The write and toast run
     * later, and their failures are swallowed.
     */
    private static boolean copyToClipboard(final String url) {
        final Context ctx = HostApp.context();
        if (ctx == null) return false;
        try {
            // The clipboard and Toast are used on the main looper because the hook that calls this
            // may fire on any thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try {
                        ClipboardManager cm = (ClipboardManager)
                                ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("video", url));
                        Toast.makeText(ctx, "视频直链已复制", Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                }
            });
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Every anchor is attempted even after an earlier one fails, because |= does not
     * short-circuit. The result is true if at least one hook was installed.
     */
    public static boolean installAdRequestBlock(final HookContext env) {
        HookSpec feature = FeatureCatalog.findById("ad_request_block");
        boolean ok = feature.installHookWithAdapter(env, env.reflector.findMethod("pid_loader_load"), "pid_loader_load", Boolean.FALSE);
        ok |= feature.installHookWithAdapter(env, env.reflector.findMethod("ad_insert_gate"), "ad_insert_gate", Boolean.FALSE);
        ok |= feature.installHookWithAdapter(env, env.reflector.findMethod("ad_card_gate"), "ad_card_gate", Boolean.FALSE);
        // The original method is never proceeded to. If args[1] is an instance of nad_callback,
        // nad_callback_a is invoked with it and a new nad_error. Otherwise the hook returns
        // silently.
        ok |= feature.installHook(env, env.reflector.findMethod("nad_requester_a"), "nad_requester_a", new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) {
                List<Object> args = chain.getArgs();
                Object callback = args.size() > 1 ? args.get(1) : null;
                try {
                    Class<?> errCls = env.reflector.findClass("nad_error");
                    Class<?> cbCls = env.reflector.findClass("nad_callback");
                    Method notify = env.reflector.findMethod("nad_callback_a");
                    if (errCls != null && cbCls != null && notify != null && cbCls.isInstance(callback)) {
                        notify.invoke(callback, errCls.getConstructor(String.class).newInstance("Blocked by client"));
                    }
                } catch (Throwable ignored) {}
                // null stands in for the original's return value.
                return null;
            }
        });
        // The original is not proceeded to. feed_callback_c is invoked with the callback, the
        // request, 0 and "blocked".
        ok |= feature.installHook(env, env.reflector.findMethod("qy8_c"), "qy8_c", new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) {
                List<Object> args = chain.getArgs();
                Object request = args.size() > 0 ? args.get(0) : null;
                Object callback = args.size() > 1 ? args.get(1) : null;
                try {
                    Class<?> listCls = env.reflector.findClass("feed_request");
                    Method injectAd = env.reflector.findMethod("feed_callback_c");
                    if (listCls != null && injectAd != null) {
                        injectAd.invoke(callback, request, 0, "blocked");
                    }
                } catch (Throwable ignored) {}
                return null;
            }
        });
        return ok;
    }

    public static boolean installHostOnly(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("host_only");
        // After add_lz runs, the public field lz of its first argument is set to 1.
        return feature.installHook(env, env.reflector.findMethod("add_lz"), "add_lz", intFieldHook(env, feature, "lz", "addLz"));
    }

    public static boolean installNoWatermark(HookContext env) {
        return FeatureCatalog.findById("no_watermark").installHookWithAdapter(env, env.reflector.findMethod("watermark_type"), "watermark_type", Integer.valueOf(2));
    }

    public static boolean installOriginalImage(HookContext env) {
        return FeatureCatalog.findById("original_image").installHookWithAdapter(env, env.reflector.findMethod("original_button"), "original_button", Boolean.TRUE);
    }

    public static boolean installReverseOrder(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("reverse_order");
        return feature.installHook(env, env.reflector.findMethod("add_r"), "add_r", intFieldHook(env, feature, "r", "addR"));
    }

    /** After the call, sets builder.<field> = 1 via reflection. */
    public static XposedInterface.Hooker intFieldHook(final HookContext env, final HookSpec feature, final String field, final String label) {
        return new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) {
                List<Object> args = chain.getArgs();
                Object builder = args.size() > 0 ? args.get(0) : null;
                Object result = HookSpec.proceedOrWrap(chain);
                try {
                    // Throwing here sends a null builder through the same log-and-rethrow path.
                    if (builder == null) throw new IllegalStateException(label + " builder is null");
                    builder.getClass().getField(field).set(builder, Integer.valueOf(1));
                } catch (Throwable throwable) {
                    ((XposedModule) env.module).log(Log.WARN, TAG, feature.hookName + " field write failed " + field, throwable);
                    // sneakyThrow never returns. The throw keyword only lets Java treat this
                    // branch as ending.
                    throw sneakyThrow(throwable);
                }
                return result;
            }

            // Rethrows a checked throwable without declaring it.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast is erased at runtime, so the throwable leaves with its own type,
                // checked or not.
                throw (T) thrown;
            }
        };
    }

    public static boolean installSignIn(HookContext env) {
        return SignInFeature.install(env);
    }

    /** Copies the video url to the clipboard when the set-path method fires. */
    public static boolean installVideoLink(HookContext env) {
        return FeatureCatalog.findById("video_link").installHook(env, env.reflector.findMethod("video_set_path"), "video_set_path", new XposedInterface.Hooker() {
            @Override
            public Object intercept(XposedInterface.Chain chain) {
                Object urlArg = chain.getArgs().size() > 0 ? chain.getArgs().get(0) : null;
                // A missing or non-String first argument becomes null, which shouldCopy rejects.
                String url = urlArg instanceof String ? (String) urlArg : null;
                // Copy only a new url; remember it once the copy was posted.
                if (shouldCopy(url, getLastVideoUrl())) {
                    if (copyVideoUrl(url)) {
                        // The url is remembered only once the copy was posted. A missing context
                        // lets the next call retry the same url.
                        setLastVideoUrl(url);
                    }
                }
                // The original always runs, whether or not a copy was made.
                return HookSpec.proceedOrWrap(chain);
            }
        });
    }

}
