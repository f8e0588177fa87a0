/*
 * Hides live-stream cards through up to six hooks. Each hook is installed only if its anchor is
 * found, and install succeeds if any one of them succeeds. The template_set_list hook filters the
 * first argument with CardFilter.filterLive and schedules FeedCardSweeper for three live-status
 * texts. The other handlers collapse a View by setting it GONE with a layout height of 0. That
 * View is either the value returned to an after-hook or the hooked object itself once the original
 * call has run.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import android.view.View;
import android.view.ViewGroup;

import anchor.AnchorLookup;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.zallador.tiebaquiet.feature.CardFilter;
import io.github.zallador.tiebaquiet.feature.ChainHook;
import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.FeedCardSweeper;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import collections.ArrayAccess;
import collections.ListFactory;

/** 直播卡：拦截直播相关卡片。多 Hook 叠加，任一命中即生效。 */
public final class LiveCardFilterFeature extends Feature {
    public static final int $stable = 0;
    public static final LiveCardFilterFeature INSTANCE = new LiveCardFilterFeature();

    /**
     * After-hook handler: the returned object is collapsed if it is a View and handed back
     * unchanged, so the caller still receives the same instance.
     */
    public static final Object onLiveAdapterFill(HookEnv hookEnv, Object obj) {
        ((XposedModule) hookEnv.getModule()).log(3, "TiebaQuiet", "live filter: adapter fill");
        View view = obj instanceof View ? (View) obj : null;
        if (view != null) {
            // 8 is View.GONE. The height is also set to 0 and written back with setLayoutParams so
            // the layout change is applied.
            view.setVisibility(8);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // A view can have null layout params; in that case only its visibility changes.
            if (layoutParams != null) {
                layoutParams.height = 0;
                view.setLayoutParams(layoutParams);
            }
        }
        return obj;
    }

    /**
     * Collapses the returned object exactly as onLiveAdapterFill does, differing only in the log
     * message; non-View results pass through unchanged.
     */
    public static final Object onLiveCardCreate(HookEnv hookEnv, Object obj) {
        ((XposedModule) hookEnv.getModule()).log(3, "TiebaQuiet", "live filter: card create");
        View view = obj instanceof View ? (View) obj : null;
        if (view != null) {
            view.setVisibility(8);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = 0;
                view.setLayoutParams(layoutParams);
            }
        }
        return obj;
    }

    /**
     * The receiver is captured and the original method runs first. Hiding afterwards means any
     * visibility the original method sets is overwritten rather than undoing the collapse.
     */
    public static final Object hideViewAfterProceed(XposedInterface.Chain chain) {
        View view;
        Object self = chain.getThisObject();
        if (self instanceof View) {
            view = (View) self;
        } else {
            view = null;
        }
        View bound = view;
        Object result = chain.proceed();
        if (bound != null) {
            bound.setVisibility(8);
            ViewGroup.LayoutParams layoutParams = bound.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = 0;
                bound.setLayoutParams(layoutParams);
            }
        }
        return result;
    }

    /**
     * Does two things: it filters the card list with filterLive before the original call, and it
     * asks FeedCardSweeper to look for three live-status texts on the receiver.
     */
    public static final Object onLiveTemplateSetList(HookEnv hookEnv, XposedInterface.Chain chain) {
        Object self = chain.getThisObject();
        Collection args = chain.getArgs();
        Object[] argsCopy = args.toArray(new Object[0]);
        Object listArg = ArrayAccess.at(argsCopy, 0);
        List<?> cards = listArg instanceof List ? (List) listArg : null;
        List<?> filtered = CardFilter.INSTANCE.filterLive(hookEnv, cards);
        // A null result, or the same list coming back, keeps the original argument.
        if (filtered != null && filtered != cards) {
            argsCopy[0] = filtered;
        }
        FeedCardSweeper.INSTANCE.schedule(hookEnv, self, ListFactory.listOf("分钟前开播", "直播中", "正在直播"));
        return chain.proceed(argsCopy);
    }

    /**
     * Uses the same proceed-then-collapse order as hideViewAfterProceed, with a log line first.
     */
    public static final Object onLiveAttentionCardBind(HookEnv hookEnv, XposedInterface.Chain chain) {
        View view;
        ((XposedModule) hookEnv.getModule()).log(3, "TiebaQuiet", "live filter: attention card bind");
        Object self = chain.getThisObject();
        if (self instanceof View) {
            view = (View) self;
        } else {
            view = null;
        }
        View bound = view;
        Object result = chain.proceed();
        if (bound != null) {
            bound.setVisibility(8);
            ViewGroup.LayoutParams layoutParams = bound.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = 0;
                bound.setLayoutParams(layoutParams);
            }
        }
        return result;
    }

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        // any starts false and accumulates with | and |=, so every anchor that is found gets
        // hooked even after one hook has succeeded.
        boolean any = false;
        Method listTarget = AnchorLookup.anchor(env, "env", "template_set_list");
        if (listTarget != null) {
            any = false | hook(env, listTarget, new RequestHook(env, 3));
        }
        Method adapterTarget = env.getAnchors().find("live_adapter_fill");
        if (adapterTarget != null) {
            any |= after(env, adapterTarget, new RequestHook(env, 4));
        }
        Method bindTarget = env.getAnchors().find("ala_live_card_bind");
        if (bindTarget != null) {
            any |= hook(env, bindTarget, new RequestHook(env, 5));
        }
        Method createTarget = env.getAnchors().find("live_card_create");
        if (createTarget != null) {
            any |= after(env, createTarget, new RequestHook(env, 6));
        }
        // Both item set_data anchors get the same ChainHook, and a missing one is simply skipped.
        for (String name : (List<String>) ListFactory.listOf("live_item_16_set_data", "live_item_45_set_data")) {
            Method itemTarget = env.getAnchors().find(name);
            if (itemTarget != null) {
                any |= hook(env, itemTarget, new ChainHook(3));
            }
        }
        return any;
    }

    private LiveCardFilterFeature() {
        super("live_card_filter", "直播卡过滤", "信息流中不再展示“直播中/开播”卡片", 1, true);
    }
}
