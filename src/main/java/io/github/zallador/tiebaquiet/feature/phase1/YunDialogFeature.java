/*
 * Resolves the yun_dialog_can_show anchor through AnchorLookup and passes it to replace with
 * false, so cloud-pushed dialogs are treated as not showable.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import b.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;

/**
 * 禁营销弹窗——phase1。
 *
 * 关掉云端下发的活动 / 签到 / 营销类弹窗。
 */
public final class YunDialogFeature extends Feature {

    public static final YunDialogFeature INSTANCE = new YunDialogFeature();

    private YunDialogFeature() {
        super("yun_dialog", "营销与活动弹窗",
                "关闭云端下发的活动、签到、营销类弹窗", 1, true);
    }

    @Override
    public boolean install(HookEnv env) {
        Method sink = AnchorLookup.resolve(env, "env", "yun_dialog_can_show");
        // The value is false here, where the splash feature passes true; install returns what
        // replace returns.
        return replace(env, sink, false);
    }
}
