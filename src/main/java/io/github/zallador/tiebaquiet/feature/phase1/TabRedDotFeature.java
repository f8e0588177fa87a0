/*
 * Looks up eight named anchors and passes each one to skip: five bottom-tab tip entries and three
 * message red-dot refresh entries.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/**
 * 底部 Tab 红点——phase1。
 *
 * 底部导航红点与角标的各取值入口全部跳过，红点/角标不再显示。
 */
public final class TabRedDotFeature extends Feature {

    public static final TabRedDotFeature INSTANCE = new TabRedDotFeature();

    private TabRedDotFeature() {
        super("tab_red_dot", "底部 Tab 红点",
                "隐藏底部导航的红点与角标", 1, true);
    }

    @Override
    public boolean install(HookEnv env) {
        // Stays false only if all eight skip calls fail, so install reports success when at least
        // one entry point was covered.
        boolean any = false;
        // Each name is looked up on its own; a missing anchor does not stop the loop or the second
        // array.
        final String[] tips = {"tab_add_tip", "tab_add_tip_2", "tab_add_tip_3", "tab_add_tip_4", "tab_add_tip_wrap"};
        for (final String t : tips) {
            if (skip(env, env.getAnchors().lookup(t))) any = true;
        }
        // 消息提醒红点的刷新入口同样跳过，收到响应也不会把红点/角标刷回来。
        final String[] dots = {"msg_red_dot_refresh", "msg_red_dot_refresh_opt", "msg_red_dot_refresh_str"};
        for (final String d : dots) {
            if (skip(env, env.getAnchors().lookup(d))) any = true;
        }
        return any;
    }
}
