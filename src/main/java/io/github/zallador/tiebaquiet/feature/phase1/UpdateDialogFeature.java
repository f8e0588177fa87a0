/*
 * Looks up the single upgrade_pop anchor and passes it to skip, so the new-version dialog entry
 * does not run.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;

/**
 * 禁更新弹窗——phase1。
 *
 * 跳过"发现新版本"弹窗的锚点方法。
 */
public final class UpdateDialogFeature extends Feature {

    public static final UpdateDialogFeature INSTANCE = new UpdateDialogFeature();

    private UpdateDialogFeature() {
        super("update_dialog", "更新弹窗",
                "拦截“发现新版本”强制更新弹窗", 1, true);
    }

    @Override
    public boolean install(HookEnv env) {
        Method m = env.getAnchors().lookup("upgrade_pop");
        // install returns exactly what skip reports for this one method.
        return skip(env, m);
    }
}
