/*
 * After the method anchored as person_tab_attach runs, starts a repeating task on the main thread.
 * The task reaches a WebView through the receiver's k() and that object's getInnerWebView(), then
 * injects the JS script. The script hides elements matching a fixed selector list and installs one
 * MutationObserver per page, kept on window.__tq_obs, so elements inserted later are hidden too.
 * The task runs 15 times whether or not an injection succeeds: first after 800 ms, then every 700
 * ms.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import anchor.AnchorLookup;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;

import ref.AttemptCounter;

/** 个人中心精简：隐藏“我的”页的会员横幅/钱包/任务赚贴贝/游戏专区。 */
public final class ProfileCleanupFeature extends Feature {
    public static final int $stable = 0;
    public static final ProfileCleanupFeature INSTANCE = new ProfileCleanupFeature();

    public static final Object onPersonTabAttach(HookEnv hookEnv, XposedInterface.Chain chain) {
        Object self = chain.getThisObject();
        // The original call completes before anything is scheduled, and its result is returned
        // unchanged.
        Object result = chain.proceed();
        if (self == null) {
            return result;
        }
        final Object thisObject = self;
        ((XposedModule) hookEnv.getModule()).log(3, "TiebaQuiet", "profile cleanup: controller attached");
        // The Handler uses the main looper because WebView methods such as evaluateJavascript are
        // meant to be called on the UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The counter is shared across runs because the same Runnable instance reposts itself.
        final AttemptCounter counter = new AttemptCounter();
        // Retries injecting the cleanup script until the inner WebView is available, up to 15 attempts.
        mainHandler.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                WebView webView;
                try {
                    // k and getInnerWebView are resolved with getMethod, so they must be public
                    // methods. Any failure is swallowed and still counts as an attempt.
                    Object kv = thisObject.getClass().getMethod("k", new Class[0]).invoke(thisObject, new Object[0]);
                    Object webObj = null;
                    if (kv != null) {
                        Method webMethod = kv.getClass().getMethod("getInnerWebView", new Class[0]);
                        if (webMethod != null) {
                            webObj = webMethod.invoke(kv, new Object[0]);
                        }
                    }
                    if (webObj instanceof WebView) {
                        webView = (WebView) webObj;
                    } else {
                        webView = null;
                    }
                    if (counter.count == 0) {
                        ((XposedModule) hookEnv.getModule()).log(3, "TiebaQuiet", "profile cleanup js applied");
                    }
                    if (webView != null) {
                        // The script is injected on every run; the window.__tq_obs guard stops
                        // repeated injections from adding more observers to the same page, while
                        // hide() reruns each time.
                        webView.evaluateJavascript(ProfileCleanupFeature.JS, null);
                    }
                } catch (Throwable th) {
                }
                // Runs fall at 800 ms, 1500 ms, and so on up to 10600 ms. The 15th run brings
                // count to 15 and stops reposting.
                if (++counter.count < 15) {
                    mainHandler.postDelayed(this, 700L);
                }
            }
        }, 800L);
        return result;
    }

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        Method target = AnchorLookup.anchor(env, "env", "person_tab_attach");
        if (target == null) {
            return false;
        }
        return hook(env, target, new RequestHook(env, 7));
    }

    private ProfileCleanupFeature() {
        super("profile_cleanup", "个人中心精简", "隐藏“我的”页的会员横幅、钱包、任务赚贴贝与游戏专区", 1, true);
    }

    private static final String USER_CENTER_MARK = "hybrid-main-usercenter";
    /**
     * A freshly loaded page has no __tq_obs, so an injection within the retry window also covers a
     * reloaded page.
     */
    static final String JS = "(function(){\n  function hide(){\n    var sels=['.vip-banner','.activity-area','.xiaoman-wallet','.game-zone','#banner-swiper','.banner-swiper'];\n    for(var i=0;i<sels.length;i++){\n      var els=document.querySelectorAll(sels[i]);\n      for(var j=0;j<els.length;j++){els[j].style.display='none';}\n    }\n  }\n  hide();\n  if(!window.__tq_obs){\n    window.__tq_obs=new MutationObserver(hide);\n    window.__tq_obs.observe(document.body,{childList:true,subtree:true});\n  }\n})();";
}
