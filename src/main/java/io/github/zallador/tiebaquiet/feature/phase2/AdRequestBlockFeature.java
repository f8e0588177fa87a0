/*
 * Cuts ad requests off at five entry points. Three anchors are handed to replace with false. The
 * other two are hooked so that each call fails its callback instead of proceeding. install returns
 * true when any one of the five succeeds. Both hook bodies take the callback from the second
 * argument and load host classes by name through the HookEnv class loader.
 */
package io.github.zallador.tiebaquiet.feature.phase2;

import b.AnchorLookup;

import io.github.libxposed.api.XposedInterface;
import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 广告请求源头掐断——phase2。
 *
 * 入口：
 *   pid_loader_load / ad_insert_gate / ad_card_gate：替换为 false。
 *   nad_requester_a：不发请求，直接以 NadRequester$Error 回调失败。
 *   qy8_c：不发请求，直接调用回调的 c(请求, 0, "blocked")。
 * 锚点缺失的入口静默跳过。
 */
public final class AdRequestBlockFeature extends Feature {

    public static final AdRequestBlockFeature INSTANCE = new AdRequestBlockFeature();

    private AdRequestBlockFeature() {
        super("ad_request_block", "广告请求源头掐断",
                "FunAd/Nad/getFeedAd 三类广告请求不再发出", 2, true);
    }

    @Override
    public boolean install(HookEnv env) {
        // The first entry is resolved through AnchorLookup, the other four by plain anchor lookup.
        boolean any = replace(env, AnchorLookup.resolve(env, "env", "pid_loader_load"), false);
        if (replace(env, env.getAnchors().lookup("ad_insert_gate"), false)) any = true;
        if (replace(env, env.getAnchors().lookup("ad_card_gate"), false)) any = true;

        Method nadRequester = env.getAnchors().lookup("nad_requester_a");
        // hook is reached only with a non-null method; a missing anchor leaves any unchanged.
        if (nadRequester != null) {
            any |= hook(env, nadRequester, chain -> rejectAdRequest(env, chain));
        }

        Method c = env.getAnchors().lookup("qy8_c");
        if (c != null) {
            any |= hook(env, c, chain -> failFeedAdRequest(env, chain));
        }
        return any;
    }

    /** 不发出 Nad 请求：构造 NadRequester$Error 并经第二实参的 a(error) 走失败路径。 */
    private static Object rejectAdRequest(final HookEnv e, final XposedInterface.Chain chain) {
        final List<?> args = chain.getArgs();
        final Object callback = args.size() > 1 ? args.get(1) : null;
        try {
            final ClassLoader cl = e.getLoader();
            final Class<?> errCls = cl.loadClass("com.baidu.nadcore.requester.NadRequester$Error");
            final Object error = errCls.getConstructor(String.class).newInstance("Blocked by client");
            cl.loadClass("com.baidu.nadcore.requester.NadRequester$b")
                    .getMethod("a", errCls).invoke(callback, error);
        } catch (Throwable ignored) {
            // 反射失败时同样不发出请求。
        }
        return null;
    }

    /** 不发出广告拉取：以第一实参为请求，调用第二实参的 c(请求, 0, "blocked")。 */
    private static Object failFeedAdRequest(final HookEnv e, final XposedInterface.Chain chain) {
        final List<?> args = chain.getArgs();
        final Object request = args.size() > 0 ? args.get(0) : null;
        final Object callback = args.size() > 1 ? args.get(1) : null;
        try {
            final ClassLoader cl = e.getLoader();
            final Class<?> requestCls = cl.loadClass("com.baidu.tieba.c18");
            cl.loadClass("com.baidu.tieba.i18")
                    .getMethod("c", requestCls, int.class, String.class).invoke(callback, request, 0, "blocked");
        } catch (Throwable ignored) {
            // 反射失败时同样不发出请求。
        }
        return null;
    }
}
