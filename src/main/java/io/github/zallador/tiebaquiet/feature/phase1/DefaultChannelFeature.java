/*
 * Moves channel items whose field b or c contains the text 关注 to the front of the list passed as
 * the second argument of a hooked method, keeping the relative order within both groups. install
 * finds the method by anchor and hooks it with a ChainHook. onChannelListCall is the call-time
 * handler: it classifies each item with looksLikeFollowTab, which reads the two String fields by
 * reflection through readString. The incoming list itself is never modified; a new list replaces
 * it in a copied argument array before the call proceeds.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import anchor.AnchorLookup;

import text.TextSearch;

import io.github.libxposed.api.XposedInterface;
import io.github.zallador.tiebaquiet.feature.ChainHook;
import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import collections.ArrayAccess;
import collections.ListAccess;

/** 频道栏默认关注：把名称含“关注”的频道项排到频道列表最前。 */
public final class DefaultChannelFeature extends Feature {
    public static final int $stable = 0;
    /**
     * The constructor is private, so this is the only instance, and the static handler reaches
     * looksLikeFollowTab through it.
     */
    public static final DefaultChannelFeature INSTANCE = new DefaultChannelFeature();

    public static final Object onChannelListCall(XposedInterface.Chain chain) {
        Collection args = chain.getArgs();
        // The arguments are copied to an array so that one slot can be swapped without touching
        // the collection the chain returned.
        Object[] argsCopy = args.toArray(new Object[0]);
        Object listArg = ArrayAccess.at(argsCopy, 1);
        // Anything that is not a List, including null, leaves the call's arguments as they were.
        List<?> channels = listArg instanceof List ? (List) listArg : null;
        if (channels != null) {
            ArrayList<Object> followTabs = new ArrayList<>();
            for (Object channel : channels) {
                if (INSTANCE.looksLikeFollowTab(channel)) {
                    followTabs.add(channel);
                }
            }
            // Only reorder when the list does not already start with a follow tab.
            if (!followTabs.isEmpty() && ListAccess.firstOrNull(channels) != ListAccess.first(followTabs)) {
                // Example: [A, F1, B, F2] gives followTabs [F1, F2], and the new list becomes [F1,
                // F2, A, B].
                ArrayList<Object> reordered = new ArrayList<>(channels.size());
                reordered.addAll(followTabs);
                outer:
                for (Object channel : channels) {
                    for (Object followTab : followTabs) {
                        // This is an identity comparison, so an item that is equal to a follow tab
                        // but is a different object stays in the remainder.
                        if (followTab == channel) {
                            continue outer;
                        }
                    }
                    reordered.add(channel);
                }
                argsCopy[1] = reordered;
            }
        }
        return chain.proceed(argsCopy);
    }

    /**
     * Returns true when field b, or failing that field c, holds a String containing 关注. Null
     * items, missing or non-String fields and any reflection error all give false.
     */
    private final boolean looksLikeFollowTab(Object item) {
        if (item != null) {
            try {
                Class<?> type = item.getClass();
                String textB = readString(type, item, "b");
                String textC = readString(type, item, "c");
                if (textB == null || !TextSearch.containsText(textB, "关注", false)) {
                    if (textC == null) {
                        return false;
                    }
                    if (!TextSearch.containsText(textC, "关注", false)) {
                        return false;
                    }
                }
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /** Reads a String field by name, searching the class and then its superclasses. */
    private final String readString(Class<?> type, Object target, String fieldName) {
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(target);
                return value instanceof String ? (String) value : null;
            } catch (Throwable e) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        Method target = AnchorLookup.anchor(env, "env", "new_scroll_r");
        if (target == null) {
            return false;
        }
        return hook(env, target, new ChainHook(1));
    }

    private DefaultChannelFeature() {
        super("default_channel", "频道栏默认关注", "把“关注”频道排到首页频道栏第一位", 1, false);
    }
}
