/*
 * Decides whether feed list items are ad cards or live cards by reflecting into host classes and
 * getters found by anchor key through the context's AnchorResolver, and filters lists on that
 * basis. Only instances of the class resolved for "nt9" are examined. Every getter call goes
 * through invoke, where a method the resolver does not find, or a getter that throws, yields null,
 * so the test fails open and the card is kept. Thrown getter failures reach reportGetterFailure,
 * which counts them per getter and root-cause key in a concurrent map, stamps the time and logs a
 * sampled warning through the module.
 */
package io.github.zallador.tiebaquiet.feature;

import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.zallador.tiebaquiet.HookContext;

import app.anchor.AnchorResolver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * nt9 卡片的广告 / 直播判据, 以及反射 getter 失败统计.
 */
public final class CardFilter {
    private static final String TAG = "TiebaQuiet";

    /** 前几次失败必记, 之后每 N 次记一行. */
    private static final int FAILURE_LOG_FIRST = 5;
    /**
     * With 5 and 100, warnings are logged for failures 1 to 5 of a key, then for failures 100,
     * 200, 300 and so on.
     */
    private static final int FAILURE_LOG_EVERY = 100;
    /** cause 消息截断上限. */
    private static final int MAX_CAUSE_MESSAGE = 120;

    /**
     * Anchor class keys; a payload that is an instance of any of these classes is an ad.
     */
    private static final String[] LEGO_AD_KEYS = {"lego_ad_card", "lego_ad_data", "lego_ad_wrapper"};
    /**
     * Getter keys on thread_data; the first one that returns Boolean.TRUE marks the card as live.
     */
    private static final String[] LIVE_THREAD_KEYS = {
            "thread_is_live_thread",
            "thread_is_live_interview_type",
            "thread_is_interview_live_style",
            "thread_is_ala_live_user",
    };

    /** 失败统计: 计数 + 最近一次失败时间. */
    private static final ConcurrentMap<String, FailureStat> FAILURES =
            new ConcurrentHashMap<String, FailureStat>();

    private CardFilter() {
    }

    /** 异常短描述: {@code 类名: 消息(截断)}. */
    private static String describe(Throwable t) {
        String msg = messageOf(t);
        // For example "java.lang.IllegalStateException: boom"; with a null or blank message, only
        // the class name is returned.
        return msg.isEmpty() ? t.getClass().getName() : t.getClass().getName() + ": " + msg;
    }

    /** 给定 key 的累计失败次数 (0 = 从未失败). */
    public static long failureCount(String key) {
        // Expects a key built by failureKey, such as "nt9_d|java.lang.NullPointerException|" for
        // an NPE with no message. A bare getter key never matches, because stored keys always have
        // three parts.
        FailureStat st = FAILURES.get(key);
        return st == null ? 0L : st.count.get();
    }

    /**
     * 失败 key = {@code <getterKey>|<根类名>|<根消息>}; 无异常时为 {@code <getterKey>|}.
     */
    public static String failureKey(String getterKey, Throwable t) {
        if (t == null) {
            // reportGetterFailure returns early on a null throwable, so this two-part form is
            // never stored.
            return getterKey + "|";
        }
        // Unwrapping makes a getter that throws appear under its real cause rather than under the
        // reflective wrapper.
        Throwable root = unwrapInvocationTarget(t);
        return getterKey + "|" + root.getClass().getName() + "|" + messageOf(root);
    }

    /** 滤掉广告卡; 无变化时返回原列表. */
    public static List<?> filter(HookContext ctx, List<?> list) {
        if (list == null) {
            return null;
        }
        List<Object> out = new ArrayList<>(list.size());
        for (Object o : list) {
            if (!isAdCard(ctx, o)) {
                out.add(o);
            }
        }
        // Returns the same instance when nothing was removed, including for an empty list, so
        // callers can test identity to see whether anything changed; otherwise it returns a new
        // ArrayList.
        return out.size() == list.size() ? list : out;
    }

    public static List<?> filterLive(HookContext ctx, List<?> list) {
        if (list == null) {
            return null;
        }
        List<Object> out = new ArrayList<>(list.size());
        for (Object o : list) {
            if (!isLiveCard(ctx, o)) {
                out.add(o);
            }
        }
        // Same identity rule as filter.
        return out.size() == list.size() ? list : out;
    }

    private static Object invoke(HookContext ctx, String key, Object target) {
        // An unresolved getter gives null without being counted as a failure; only thrown
        // exceptions are reported.
        Method m = ctx.reflector.findMethod(key);
        if (m == null) {
            return null;
        }
        try {
            // The getter is called with no arguments on the target.
            return m.invoke(target);
        } catch (Throwable t) {
            // The failure is counted and logged, then reported as null so the caller keeps the
            // card.
            reportGetterFailure(ctx, key, t);
            return null;
        }
    }

    public static boolean isAdCard(HookContext ctx, Object card) {
        if (card == null) {
            return false;
        }
        AnchorResolver reflector = ctx.reflector;
        // If the card class cannot be resolved, or the object is not an instance of it, nothing is
        // removed.
        Class<?> feedCardClass = reflector.findClass("nt9");
        if (feedCardClass == null || !feedCardClass.isInstance(card)) {
            return false;
        }

        // nt9_d 取出卡片载荷, 按载荷类型判定
        Object payload = invoke(ctx, "nt9_d", card);
        // Without a payload there is nothing to classify, so the card stays.
        if (payload == null) {
            return false;
        }

        // An advert_app_info payload is an ad outright, before any getter runs on it.
        Class<?> legoClass = reflector.findClass("advert_app_info");
        if (legoClass != null && legoClass.isInstance(payload)) {
            return true;
        }
        // lego 广告组件卡
        for (String key : LEGO_AD_KEYS) {
            Class<?> c = reflector.findClass(key);
            if (c != null && c.isInstance(payload)) {
                return true;
            }
        }
        Class<?> threadClass = reflector.findClass("thread_data");
        // Only thread_data payloads get the getter-based promoted-post checks.
        if (threadClass != null && threadClass.isInstance(payload)) {
            // 推广贴: 广告链接非空, 或广告角标 / 活动标记为真
            Object adUrl = invoke(ctx, "thread_ad_url", payload);
            // A non-String or empty result does not count.
            if (adUrl instanceof String && !((String) adUrl).isEmpty()) {
                return true;
            }
            // Boolean.TRUE.equals treats null and non-Boolean results as false; thread_is_act runs
            // only when the subscript check is not true.
            if (Boolean.TRUE.equals(invoke(ctx, "thread_ad_subscript", payload))
                    || Boolean.TRUE.equals(invoke(ctx, "thread_is_act", payload))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLiveCard(HookContext ctx, Object card) {
        if (card == null) {
            return false;
        }
        AnchorResolver reflector = ctx.reflector;
        Class<?> feedCardClass = reflector.findClass("nt9");
        if (feedCardClass == null || !feedCardClass.isInstance(card)) {
            return false;
        }

        // The type key is checked before the payload is fetched, so a live type decides without
        // any payload getter running.
        if (isLiveTypeKey(typeKey(ctx, card))) {
            return true;
        }
        Object payload = invoke(ctx, "nt9_d", card);
        if (payload == null) {
            return false;
        }

        // 直播包装: 先经 em8_get_thread 解出内部帖子
        Class<?> wrapperClass = reflector.findClass("live_thread_wrapper");
        if (wrapperClass != null && wrapperClass.isInstance(payload)) {
            // If unwrapping gives null, the wrapper stays the payload and is judged by the
            // thread_data check below.
            Object real = invoke(ctx, "em8_get_thread", payload);
            if (real != null) {
                payload = real;
            }
        }

        Class<?> dataClass = reflector.findClass("thread_data");
        if (dataClass != null && dataClass.isInstance(payload)) {
            // The checks stop at the first true result, so later getters are not invoked for that
            // card.
            if (Boolean.TRUE.equals(invoke(ctx, "thread_is_live", payload))
                    || Boolean.TRUE.equals(invoke(ctx, "thread_is_interview_live", payload))) {
                return true;
            }
            for (String key : LIVE_THREAD_KEYS) {
                if (Boolean.TRUE.equals(invoke(ctx, key, payload))) {
                    return true;
                }
            }
            // ala 直播信息中的 YY 直播标记
            Object ala = invoke(ctx, "thread_ala_info", payload);
            // No ala info means the YY check is skipped.
            if (ala != null && Boolean.TRUE.equals(invoke(ctx, "ala_info_yy_live", ala))) {
                return true;
            }
            // 直播状态整数非 0 即视为直播
            Object liveStatus = invoke(ctx, "thread_get_is_live", payload);
            // Only an Integer counts: 1 or 2 means live, while 0, null or a Boolean does not.
            if (liveStatus instanceof Integer && ((Integer) liveStatus).intValue() != 0) {
                return true;
            }
        }
        return false;
    }

    /** 直播类型键判据, 由 {@link FeedCardSweeper} 提供. */
    public static boolean isLiveTypeKey(String key) {
        // Delegates so that both classes apply the same live-type rule.
        return FeedCardSweeper.isLiveTypeKey(key);
    }

    public static String typeKey(HookContext ctx, Object card) {
        if (card == null) {
            return null;
        }
        Class<?> feedCardClass = ctx.reflector.findClass("nt9");
        if (feedCardClass == null || !feedCardClass.isInstance(card)) {
            return null;
        }
        // A non-String result, or a failed getter, gives null.
        Object type = invoke(ctx, "nt9_b", card);
        return type instanceof String ? (String) type : null;
    }

    private static Throwable unwrapInvocationTarget(Throwable t) {
        Throwable cur = t;
        // 最多解 8 层, 防 cause 成环
        for (int i = 0; i < 8 && cur instanceof InvocationTargetException; i++) {
            Throwable next = cur.getCause();
            // A null or self-referencing cause stops the walk, leaving that
            // InvocationTargetException as the root; a non-wrapper throwable is returned
            // unchanged.
            if (next == null || next == cur) {
                return cur;
            }
            cur = next;
        }
        return cur;
    }

    /** 异常消息: 去首尾空白, 换行替换为空格, 截断到上限. */
    private static String messageOf(Throwable t) {
        String msg = t.getMessage();
        if (msg == null) {
            return "";
        }
        // Trimming comes before the replacement, so only inner line breaks turn into spaces; for
        // example "a\nb \n" becomes "a b". Truncation to 120 characters comes last.
        msg = msg.trim().replace('\n', ' ').replace('\r', ' ');
        if (msg.length() > MAX_CAUSE_MESSAGE) {
            msg = msg.substring(0, MAX_CAUSE_MESSAGE);
        }
        return msg;
    }

    /**
     * getter 失败统一出口: 按失败 key 计数, 记录时间, 抽样写警告日志.
     */
    public static void reportGetterFailure(HookContext ctx, String getterKey, Throwable t) {
        // Null arguments are dropped silently, with no count and no log.
        if (ctx == null || getterKey == null || t == null) {
            return;
        }
        Throwable root = unwrapInvocationTarget(t);
        String key = failureKey(getterKey, root);
        // If two threads race to create a stat, putIfAbsent keeps the first one and the other
        // thread adopts it, so the count is never split across two objects.
        FailureStat st = FAILURES.get(key);
        if (st == null) {
            st = new FailureStat();
            FailureStat prev = FAILURES.putIfAbsent(key, st);
            if (prev != null) {
                st = prev;
            }
        }
        long n = st.count.incrementAndGet();
        st.lastFailureAt = System.currentTimeMillis();
        // n comes from the atomic increment, so each number is logged at most once even under
        // concurrent failures.
        if (n <= FAILURE_LOG_FIRST || n % FAILURE_LOG_EVERY == 0) {
            ((XposedModule) ctx.module).log(Log.WARN, TAG,
                    "card getter failed (fail-open): key=" + getterKey
                            + " cause=" + describe(root) + " #" + n);
        }
    }

    /** 给定 key 最近一次失败时间戳 (0 = 从未失败). */
    public static long lastFailureAt(String key) {
        // Uses the same three-part key that failureCount expects.
        FailureStat st = FAILURES.get(key);
        return st == null ? 0L : st.lastFailureAt;
    }

    /** 清空失败统计. */
    public static void resetFailureStatsForTest() {
        // Removes every key, so counts restart at 0 and the first five failures are logged again.
        FAILURES.clear();
    }

    /** 单个失败 key 的计数与最近失败时间. */
    public static final class FailureStat {
        /** 挂钟毫秒. */
        volatile long lastFailureAt;
        /**
         * Incremented once per reported failure of this key.
         */
        final AtomicLong count = new AtomicLong();
    }
}
