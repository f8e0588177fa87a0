/*
 * Filters a parsed result after the method anchored as forum_res_parser_a returns. install
 * attaches an after-hook with a RequestHook. onForumResultParsed passes the result to CardFilter
 * when it is a List and returns the filtered list in its place.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import anchor.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.CardFilter;
import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;
import java.util.List;

/** 吧页推广卡：拦截吧页解析结果列表，过滤推广/活动卡片。 */
public final class ForumPromoFilterFeature extends Feature {
    public static final int $stable = 0;
    public static final ForumPromoFilterFeature INSTANCE = new ForumPromoFilterFeature();

    public static final Object onForumResultParsed(HookEnv hookEnv, Object obj) {
        List filtered = CardFilter.INSTANCE.filter(hookEnv, obj instanceof List ? (List) obj : null);
        // When CardFilter returns null, the original result object, whether a List or not, is
        // passed through unchanged.
        return filtered == null ? obj : filtered;
    }

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        Method target = AnchorLookup.anchor(env, "env", "forum_res_parser_a");
        if (target == null) {
            return false;
        }
        return after(env, target, new RequestHook(env, 1));
    }

    private ForumPromoFilterFeature() {
        super("forum_promo_filter", "吧页推广卡", "过滤吧页面解析出的推广/活动卡片", 1, true);
    }
}
