/*
 * Hooks the same template_set_list anchor as the feed ad filter but leaves the arguments alone.
 * onHotCardListCall asks FeedCardSweeper to schedule work on the hooked object with the key text
 * 实时热点, then proceeds with the original arguments.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import anchor.AnchorLookup;

import io.github.libxposed.api.XposedInterface;
import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.FeedCardSweeper;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;

import lists.TextKeys;

/** 实时热点卡：信息流中不再展示“实时热点”卡片。 */
public final class HotCardFilterFeature extends Feature {
    public static final int $stable = 0;
    public static final HotCardFilterFeature INSTANCE = new HotCardFilterFeature();

    public static final Object onHotCardListCall(HookEnv hookEnv, XposedInterface.Chain chain) {
        // The schedule call is made before the original method runs.
        FeedCardSweeper.INSTANCE.schedule(hookEnv, chain.getThisObject(), TextKeys.of("实时热点"));
        return chain.proceed();
    }

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        Method target = AnchorLookup.anchor(env, "env", "template_set_list");
        if (target == null) {
            return false;
        }
        return hook(env, target, new RequestHook(env, 2));
    }

    private HotCardFilterFeature() {
        super("hot_card_filter", "实时热点卡过滤", "信息流中不再展示“实时热点”卡片", 1, true);
    }
}
