/*
 * Same scheme as HostOnlyFeature but on the add_r anchor: after the original method runs, the
 * first argument's public r field is set to 1.
 */
package io.github.zallador.tiebaquiet.feature.phase2;

import b.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 楼层倒序——phase2。
 *
 * 与只看楼主同法：帖子页请求拼参方法执行后，把请求对象的 r 字段置 1。
 */
public final class ReverseOrderFeature extends Feature {

    public static final ReverseOrderFeature INSTANCE = new ReverseOrderFeature();

    private ReverseOrderFeature() {
        super("reverse_order", "楼层倒序",
                "帖子楼层按倒序加载", 2, true);
    }

    @Override
    public boolean install(HookEnv env) {
        final Method target = AnchorLookup.resolve(env, "env", "add_r");
        // A failed resolve means install returns false without hooking.
        if (target == null) return false;
        return hook(env, target, chain -> {
            final List<?> args = chain.getArgs();
            // This is read before proceed; a call with no arguments leaves request null, and the
            // field write is then skipped.
            final Object request = args.size() > 0 ? args.get(0) : null;
            final Object result = chain.proceed();
            if (request != null) {
                try {
                    // Errors such as a missing public r field are ignored, and the original result
                    // is returned unchanged either way.
                    final Field field = request.getClass().getField("r");
                    field.set(request, 1);
                } catch (Throwable ignored) {
                }
            }
            return result;
        });
    }
}
