/*
 * Chooses the method names used to unwrap, and to count headers on, BdRecyclerAdapter and
 * BdRecyclerView. If the host profile version is in the verified set and all four anchor keys
 * resolve through the AnchorResolver to real methods, resolve returns a WrapperSpec holding those
 * names, flagged verified. Otherwise it returns the fixed candidate names with verified false.
 * profileVersion and anchorMethodName catch any Throwable and return null, so resolve(ctx) falls
 * back to the candidates rather than throwing. verificationLabel turns the outcome into text.
 */
package io.github.zallador.tiebaquiet.feature;

import io.github.zallador.tiebaquiet.HookContext;
import app.anchor.AnchorResolver;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** BdRecyclerAdapter / BdRecyclerView 封装方法成员名; 其余代码只用 {@link WrapperSpec}. */
final class BdWrapperMembers {

    static final String ADAPTER_CLASS = "com.baidu.adp.widget.ListView.BdRecyclerAdapter";
    static final String RECYCLER_VIEW_CLASS = "com.baidu.adp.widget.ListView.BdRecyclerView";

    // 已校准的宿主版本名
    static final java.util.Set<String> VERIFIED_PROFILES;
    /**
     * Keys passed to AnchorResolver.findMethod; resolve uses resolved names only when all four
     * keys hit.
     */
    static final String ANCHOR_ADAPTER_UNWRAP = "bd_adapter_unwrap";
    static final String ANCHOR_ADAPTER_HEADER_COUNT = "bd_adapter_header_count";
    static final String ANCHOR_RECYCLER_UNWRAP = "bd_recycler_unwrap";
    static final String ANCHOR_RECYCLER_HEADER_COUNT = "bd_recycler_header_count";
    // 未校准时的候选成员名
    static final String ADAPTER_UNWRAP_METHOD = "L";
    static final String ADAPTER_HEADER_COUNT_METHOD = "K";
    static final String RECYCLER_UNWRAP_METHOD = "getWrappedAdapter";
    static final String RECYCLER_HEADER_COUNT_METHOD = "getHeaderViewsCount";

    static {
        Set<String> profiles = new LinkedHashSet<>();
        profiles.add("22.12.1.0");
        profiles.add("22.15.1.1");
        profiles.add("22.15.5.0");
        VERIFIED_PROFILES = Collections.unmodifiableSet(profiles);
    }

    /**
     * 当前 profile 的版本名: 有 config 时取 config 中的版本, 否则取解析器自身的名字; 不可用时返回 null.
     */
    public static String profileVersion(HookContext ctx) {
        // Any Throwable, including a null ctx, ends in null, which resolve treats as unverified.
        try {
            AnchorResolver reflector = ctx.reflector;
            if (reflector != null) {
                // A present config wins even when its version is null; that returns null and does
                // not fall back to the resolver's name.
                if (reflector.config != null) {
                    return ctx.reflector.config.name;
                }
                return ctx.reflector.name;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Null-safe: a null version is never verified.
     */
    public static boolean isVerifiedProfile(String profileVersion) {
        return profileVersion != null && VERIFIED_PROFILES.contains(profileVersion);
    }

    /** 据当前 profile 解出该用的成员名组. */
    public static WrapperSpec resolve(HookContext ctx) {
        String profile = profileVersion(ctx);
        // Adapts the context to MemberLookup, so each anchor key is resolved to a reflected method
        // name, or to null on any miss or error.
        return resolve(profile, methodName -> anchorMethodName(ctx, methodName));
    }

    /** 已校准且四个锚点都能解出时用解出的名字, 否则用候选名. */
    public static WrapperSpec resolve(String profileVersion, MemberLookup lookup) {
        // A verified profile still falls back to the candidates when no lookup is supplied.
        if (!isVerifiedProfile(profileVersion) || lookup == null) {
            return WrapperSpec.CANDIDATES;
        }
        String adapterUnwrap = lookup.nameOf(ANCHOR_ADAPTER_UNWRAP);
        String adapterHeaderCount = lookup.nameOf(ANCHOR_ADAPTER_HEADER_COUNT);
        String recyclerUnwrap = lookup.nameOf(ANCHOR_RECYCLER_UNWRAP);
        String recyclerHeaderCount = lookup.nameOf(ANCHOR_RECYCLER_HEADER_COUNT);
        // One missing name discards all four; resolved and candidate names are never mixed.
        if (adapterUnwrap == null || adapterHeaderCount == null
                || recyclerUnwrap == null || recyclerHeaderCount == null) {
            return WrapperSpec.CANDIDATES;
        }
        return new WrapperSpec(adapterUnwrap, adapterHeaderCount,
                recyclerUnwrap, recyclerHeaderCount, true);
    }

    /**
     * Accepts the exact class name or any name ending in ".BdRecyclerAdapter", such as
     * "a.b.BdRecyclerAdapter". A bare "BdRecyclerAdapter" with no package fails both tests.
     */
    public static boolean isBdRecyclerAdapterName(String className) {
        return className != null
                && (className.equals(ADAPTER_CLASS) || className.endsWith(".BdRecyclerAdapter"));
    }

    public static String verificationLabel(String profileVersion) {
        // Derives the flag from the version alone; the two-argument form lets callers pass a flag
        // they already have.
        return verificationLabel(profileVersion, isVerifiedProfile(profileVersion));
    }

    public static String verificationLabel(String profileVersion, boolean verified) {
        // Null or empty becomes "unknown"; for example, verificationLabel(null) yields "unverified
        // profile unknown (duck-typed candidates)".
        String p = (profileVersion == null || profileVersion.isEmpty()) ? "unknown" : profileVersion;
        return verified
                ? "verified profile " + p
                : "unverified profile " + p + " (duck-typed candidates)";
    }

    private static String anchorMethodName(HookContext ctx, String key) {
        try {
            AnchorResolver reflector = ctx == null ? null : ctx.reflector;
            if (reflector == null) {
                return null;
            }
            // Only the reflected method's name is kept; a miss gives null, and resolve then falls
            // back to the candidates.
            Method method = reflector.findMethod(key);
            return method == null ? null : method.getName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 封装方法成员名组. */
    public static final class WrapperSpec {
        /**
         * Fallback names, flagged unverified, returned whenever resolve cannot use anchor-resolved
         * names.
         */
        static final WrapperSpec CANDIDATES = new WrapperSpec(
                "L", "K", "getWrappedAdapter", "getHeaderViewsCount", false);

        final String adapterUnwrap;
        final String adapterHeaderCount;
        final String recyclerUnwrap;
        final String recyclerHeaderCount;
        /**
         * True only for specs built from four anchor-resolved names on a verified profile.
         */
        final boolean verified;

        public WrapperSpec(String adapterUnwrap, String adapterHeaderCount,
                    String recyclerUnwrap, String recyclerHeaderCount,
                    boolean verified) {
            this.adapterUnwrap = adapterUnwrap;
            this.adapterHeaderCount = adapterHeaderCount;
            this.recyclerUnwrap = recyclerUnwrap;
            this.recyclerHeaderCount = recyclerHeaderCount;
            this.verified = verified;
        }
    }

    /** 锚点键 → 真实成员名 (未命中返 null). */
    public interface MemberLookup {
        String nameOf(String key);
    }

    /**
     * Static helpers only; no instances.
     */
    private BdWrapperMembers() {
    }
}
