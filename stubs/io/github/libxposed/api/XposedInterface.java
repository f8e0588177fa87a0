/*
 * Stand-in for the Xposed framework's XposedInterface (the framework is the host that loads this
 * module and is not rebuilt here): hooks are kept per method, and invoke() runs a call through
 * them, so the module's hookers act on the host stand-ins as they would under the framework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public interface XposedInterface {

    /** Hooks registered through any module, per target method. */
    Map<Method, List<Hooker>> HOOKS = new ConcurrentHashMap<>();

    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();
        List<Object> getArgs();
        Object proceed() throws Throwable;
        Object proceed(Object[] args) throws Throwable;
    }

    final class HookHandle {
        private final Method target;
        private ExceptionMode mode = ExceptionMode.DEFAULT;

        HookHandle(Method target) {
            this.target = target;
        }

        public HookHandle setId(String id) {
            return this;
        }

        public HookHandle setExceptionMode(ExceptionMode mode) {
            this.mode = mode;
            return this;
        }

        public HookHandle intercept(Hooker hooker) {
            Hooker registered = mode != ExceptionMode.PROTECTIVE ? hooker : chain -> {
                try {
                    return hooker.intercept(chain);
                } catch (Throwable t) {
                    // Protective mode: a hooker that throws leaves the original call to run.
                    return chain.proceed();
                }
            };
            HOOKS.computeIfAbsent(target, m -> new CopyOnWriteArrayList<>()).add(registered);
            return this;
        }
    }

    default HookHandle hook(Method target) {
        if (target == null) throw new IllegalArgumentException("target");
        return new HookHandle(target);
    }

    /** Calls a host method the way the framework would: through every hook on it, then itself. */
    static Object invoke(Method target, Object thisObject, Object... args) throws Throwable {
        List<Hooker> hooks = HOOKS.getOrDefault(target, List.of());
        return new Step(target, hooks, 0, thisObject, args).proceed();
    }

    final class Step implements Chain {
        private final Method target;
        private final List<Hooker> hooks;
        private final int index;
        private final Object thisObject;
        private final Object[] args;

        Step(Method target, List<Hooker> hooks, int index, Object thisObject, Object[] args) {
            this.target = target;
            this.hooks = hooks;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args == null ? new Object[0] : args;
        }

        @Override public Object getThisObject() { return thisObject; }

        @Override public List<Object> getArgs() { return new ArrayList<>(Arrays.asList(args)); }

        @Override public Object proceed() throws Throwable { return proceed(args); }

        @Override public Object proceed(Object[] newArgs) throws Throwable {
            if (index < hooks.size()) {
                return hooks.get(index).intercept(
                        new Step(target, hooks, index + 1, thisObject, newArgs));
            }
            try {
                target.setAccessible(true);
                return target.invoke(thisObject, newArgs);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
