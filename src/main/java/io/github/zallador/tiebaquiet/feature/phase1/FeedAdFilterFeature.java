/*
 * Filters the List passed as the first argument of the method anchored as template_set_list, using
 * CardFilter before the original call runs. install returns false if the anchor is missing;
 * otherwise it hooks the method with a RequestHook built from the environment. onFeedListCall, the
 * call-time handler, puts the filtered list into a copied argument array and proceeds with that
 * array.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import anchor.AnchorLookup;

import io.github.libxposed.api.XposedInterface;
import io.github.zallador.tiebaquiet.feature.CardFilter;
import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import collections.ArrayAccess;

/** 信息流广告卡：拦截列表设置调用，过滤其中的广告与推广卡片。 */
public final class FeedAdFilterFeature extends Feature {
    public static final int $stable = 0;
    public static final FeedAdFilterFeature INSTANCE = new FeedAdFilterFeature();

    public static final Object onFeedListCall(HookEnv hookEnv, XposedInterface.Chain chain) {
        Collection args = chain.getArgs();
        Object[] argsCopy = args.toArray(new Object[0]);
        Object listArg = ArrayAccess.at(argsCopy, 0);
        List<?> cards = listArg instanceof List ? (List) listArg : null;
        List<?> filtered = CardFilter.INSTANCE.filter(hookEnv, cards);
        // A null result, or the same list object coming back, means there is nothing to replace,
        // so the original argument stays.
        if (filtered != null && filtered != cards) {
            argsCopy[0] = filtered;
        }
        return chain.proceed(argsCopy);
    }

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        Method target = AnchorLookup.anchor(env, "env", "template_set_list");
        if (target == null) {
            return false;
        }
        return hook(env, target, new RequestHook(env, 0));
    }

    private FeedAdFilterFeature() {
        super("feed_ad_filter", "信息流广告卡", "过滤首页/吧内/评论列表中的广告与推广卡片", 1, true);
    }
}
