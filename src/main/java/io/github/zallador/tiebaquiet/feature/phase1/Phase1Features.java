/*
 * Installs the module's first group of hooks on the host app. Each install method looks up a
 * HookSpec by id, resolves named anchor methods through env.reflector, and hands a hook to
 * that entry. Most hooks pass a fixed value to installHookWithAdapter or wrap a Transformer in a
 * HookCallback. Others rewrite arguments before proceeding, such as tab reordering and CardFilter
 * list filtering. Others hide views through HideSpec rows, installHideAnchor and a ViewHider.
 * installProfileCleanup polls on the main looper to inject a script into a WebView. Multi-hook
 * installers return true if any counted hook installed.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.zallador.tiebaquiet.FeatureCatalog;
import io.github.zallador.tiebaquiet.HookSpec;
import io.github.zallador.tiebaquiet.FeatureStore;
import io.github.zallador.tiebaquiet.HookCallback;
import io.github.zallador.tiebaquiet.HookContext;
import io.github.zallador.tiebaquiet.Transformer;
import io.github.zallador.tiebaquiet.WrappedHookException;
import io.github.zallador.tiebaquiet.feature.CardFilter;
import io.github.zallador.tiebaquiet.feature.CardViewHider;
import io.github.zallador.tiebaquiet.feature.FeedCardSweeper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Phase 1 具体功能安装器。 */
public final class Phase1Features {
    private Phase1Features() {}

    /**
     * Yields null when getArgs returns null or an empty list. An ARG0 hide target therefore
     * becomes null, which hideView ignores.
     */
    private static Object chainFirstArg(XposedInterface.Chain chain) {
        List<Object> args = chain.getArgs();
        return args != null && !args.isEmpty() ? args.get(0) : null;
    }

    /**
     * Public passthrough to chainFirstArg with identical behavior.
     */
    public static Object chainFirstArgForTest(XposedInterface.Chain chain) {
        return chainFirstArg(chain);
    }


    /**
     * Hooks the splash_forbid_b anchor, giving installHookWithAdapter Boolean.TRUE as its value
     * argument.
     */
    public static boolean installSplashNoAd(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("splash_no_ad");
        Method m = env.reflector.findMethod("splash_forbid_b");
        return feature.installHookWithAdapter(env, m, "splash_forbid_b", Boolean.TRUE);
    }


    /**
     * Same pattern with a null value argument for the upgrade_pop anchor.
     */
    public static boolean installUpdateDialog(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("update_dialog");
        Method m = env.reflector.findMethod("upgrade_pop");
        return feature.installHookWithAdapter(env, m, "upgrade_pop", null);
    }

    /**
     * Moves every follow tab to the front of the tab list passed as the second argument. Follow
     * tabs keep their relative order, and so do the remaining tabs. For example, [Rec, Follow,
     * Video] becomes [Follow, Rec, Video].
     */
    public static boolean installDefaultChannel(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("default_channel");
        Method m = env.reflector.findMethod("new_scroll_r");
        return feature.installHook(env, m, "new_scroll_r", new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) {
                Object[] args = chain.getArgs().toArray();
                // With fewer than two arguments, or a second argument that is not a List, the call
                // proceeds with the arguments as given.
                Object tagsObj = args.length > 1 ? args[1] : null;
                if (tagsObj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> tabs = (List<Object>) tagsObj;
                    List<Object> followTabs = new ArrayList<>();
                    for (Object tab : tabs) {
                        if (isFollowTab(env, tab)) {
                            followTabs.add(tab);
                        }
                    }
                    // Tabs are compared by identity. The rewrite is skipped when no follow tab
                    // exists or when the first tab already is the first follow tab. So [F1, Rec,
                    // F2] stays as is, with F2 left in third place.
                    if (!followTabs.isEmpty() && tabs.get(0) != followTabs.get(0)) {
                        List<Object> reordered = new ArrayList<>(tabs.size());
                        reordered.addAll(followTabs);
                        // The labelled loop skips tabs that were already copied, matched by
                        // identity. A distinct but equal tab object is still appended.
                        outer:
                        for (Object tab : tabs) {
                            for (Object keep : followTabs) {
                                if (tab == keep) {
                                    continue outer;
                                }
                            }
                            reordered.add(tab);
                        }
                        // A new list replaces the argument; the list the caller passed is not
                        // modified.
                        args[1] = reordered;
                    }
                }
                // intercept declares no checked exceptions, so any Throwable from proceed is
                // rethrown wrapped in WrappedHookException.
                try {
                    return chain.proceed(args);
                } catch (Throwable t) {
                    throw new WrappedHookException(t);
                }
            }
        });
    }

    /**
     * The transformer ignores the original return value and returns the constant 4 on every call.
     */
    public static boolean installForceNight(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("force_night");
        Method m = env.reflector.findMethod("skin_type");
        return feature.installHook(env, m, "skin_type",
                new HookCallback(new Transformer() {
                    @Override public Object apply(Object result) {
                        return 4;
                    }
                }, env, feature, "skin_type"));
    }

    /**
     * The non-short-circuit |= attempts both anchors even when the first installs. The method
     * returns true if either one installs.
     */
    public static boolean installFloatAd(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("float_ad");
        boolean any = false;
        any |= feature.installHookWithAdapter(env, env.reflector.findMethod("home_ad_float"), "home_ad_float", null);
        any |= feature.installHookWithAdapter(env, env.reflector.findMethod("pb_ad_float"), "pb_ad_float", null);
        return any;
    }

    /**
     * Fixed Boolean.FALSE value for the retail_store_page anchor; installYunDialog and
     * installNoRecForum follow the same pattern.
     */
    public static boolean installHideStoreTab(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("hide_store_tab");
        Method m = env.reflector.findMethod("retail_store_page");
        return feature.installHookWithAdapter(env, m, "retail_store_page", Boolean.FALSE);
    }

    public static boolean installYunDialog(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("yun_dialog");
        Method m = env.reflector.findMethod("yun_dialog_can_show");
        return feature.installHookWithAdapter(env, m, "yun_dialog_can_show", Boolean.FALSE);
    }


    /**
     * A non-List result reaches CardFilter.filter as null. Whenever filter returns null, the
     * original result is returned untouched.
     */
    public static boolean installForumPromoFilter(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("forum_promo_filter");
        Method m = env.reflector.findMethod("forum_res_parser_a");
        return feature.installHook(env, m, "forum_res_parser_a",
                new HookCallback(new Transformer() {
                    @Override public Object apply(Object r) {
                        @SuppressWarnings("unchecked")
                        List<Object> inList = (r instanceof List) ? (List<Object>) r : null;
                        List<?> filtered = CardFilter.filter(env, inList);
                        return filtered != null ? filtered : r;
                    }
                }, env, feature, "forum_res_parser_a"));
    }

    /**
     * Each of the eight keys is tried independently, so one missing anchor does not stop the rest.
     * The result is true if any key installs.
     */
    public static boolean installTabRedDot(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("tab_red_dot");
        String[] keys = {"tab_add_tip", "tab_add_tip_2", "tab_add_tip_3", "tab_add_tip_4",
                "tab_add_tip_wrap", "msg_red_dot_refresh", "msg_red_dot_refresh_opt", "msg_red_dot_refresh_str"};
        boolean any = false;
        for (String key : keys) {
            Method m = env.reflector.findMethod(key);
            any |= feature.installHookWithAdapter(env, m, key, null);
        }
        return any;
    }

    /**
     * Filters the card list in the first argument before the original method sees it.
     */
    public static boolean installFeedAdFilter(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("feed_ad_filter");
        Method m = env.reflector.findMethod("template_set_list");
        return feature.installHook(env, m, "template_set_list", new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) {
                List<Object> inList = listArg0(chain);
                List<?> filtered = CardFilter.filter(env, inList);

                Object[] args = chain.getArgs().toArray();
                // The argument is replaced only when filter returns a non-null list other than the
                // input. Otherwise the call proceeds with the original arguments.
                if (filtered != null && filtered != inList) {
                    args[0] = filtered;
                }
                try {
                    return chain.proceed(args);
                } catch (Throwable t) {
                    throw new WrappedHookException(t);
                }
            }
        });
    }

    public static boolean installEasterEgg(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("easter_egg");
        Method m = env.reflector.findMethod("easter_egg_o");
        return feature.installHookWithAdapter(env, m, "easter_egg_o", null);
    }

    public static boolean installNoRecForum(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("rec_forum");
        Method m = env.reflector.findMethod("rec_forum_strategy_h");
        return feature.installHookWithAdapter(env, m, "rec_forum_strategy_h", Boolean.FALSE);
    }

    /**
     * Returns null when there are no arguments or the first one is not a List. The cast is
     * unchecked, so element types are not verified.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> listArg0(XposedInterface.Chain chain) {
        Object arg0 = chain.getArgs().size() > 0 ? chain.getArgs().get(0) : null;
        return (arg0 instanceof List) ? (List<Object>) arg0 : null;
    }

    /**
     * null and non-View targets are ignored, so any hide spec resolving to such an object does
     * nothing.
     */
    private static void hideView(Object obj) {
        if (!(obj instanceof View)) {
            return;
        }
        CardViewHider.hide((View) obj);
    }

    /**
     * Public entry to hideView; installLiveCardFilter uses it as its ViewHider through a method
     * reference.
     */
    public static void hideObject(Object obj) {
        hideView(obj);
    }

    /**
     * 单个隐藏挂点的描述。target 决定对哪个对象调用 ViewHider：RESULT=返回值，THIS=this 对象，
     * ARG0=第一个参数。skipOnMissing 的挂点缺失时记录跳过原因；optional 的挂点仅在 profile 含该
     * anchorKey 时安装，且不计入安装结果。
     */
    public static final class HideSpec {
        final String anchorKey;
        final String label;
        final boolean skipOnMissing;
        /**
         * Read only by hideHooker; hideTransformer logs whenever logText is non-null, regardless
         * of this flag.
         */
        final boolean logBeforeProceed;
        /**
         * A null logText suppresses logging for the spec.
         */
        final String logText;
        final HideForm form;
        final HideTarget target;
        final boolean optional;
        public HideSpec(String anchorKey, String label, HideForm form, HideTarget target,
                 String logText, boolean skipOnMissing, boolean logBeforeProceed) {
            this(anchorKey, label, form, target, logText, skipOnMissing, logBeforeProceed, false);
        }

        public HideSpec(String anchorKey, String label, HideForm form, HideTarget target,
                 String logText, boolean skipOnMissing, boolean logBeforeProceed, boolean optional) {
            this.anchorKey = anchorKey;
            this.label = label;
            this.skipOnMissing = skipOnMissing;
            this.logBeforeProceed = logBeforeProceed;
            this.logText = logText;
            this.form = form;
            this.target = target;
            this.optional = optional;
        }
    }

    /**
     * AFTER installs a HookCallback around hideTransformer, which always hides the return value
     * whatever the target is. HOOK installs hideHooker, which honours the target.
     */
    public enum HideForm {
        AFTER,
        HOOK
    }

    public enum HideTarget {
        THIS,
        RESULT,
        ARG0
    }

    public interface ViewHider {
        void hide(Object target);
    }

    /**
     * Optional specs never change the accumulated result. With previous false, an optional spec
     * that installs still yields false; a non-optional one yields true.
     */
    public static boolean mergeInstalled(boolean previousInstalled, boolean installed, HideSpec spec) {
        if (spec.optional) {
            return previousInstalled;
        }
        return previousInstalled || installed;
    }

    /**
     * Caps the injector at 15 runs. The first run comes 800 ms after attach and the rest 700 ms
     * apart, so the last run is 800 + 14 × 700 = 10600 ms after attach.
     */
    static final int INJECT_MAX_ATTEMPTS = 15;
    /**
     * Anchor keys of the optional rows, each used as both key and label.
     */
    static final String FEED_LIVE_BIND = "feed_live_bind";
    static final String FEED_LIVE_CARD_BIND = "feed_live_card_bind";
    static final String SIDE_VOICE_ROOM_BIND = "side_voice_room_bind";

    /**
     * Sets display none on every element matching a fixed selector list, once at injection. It
     * then attaches a MutationObserver on document.body so later-added matches are hidden too. The
     * window.__tq_obs flag stops a repeat injection into the same page from adding a second
     * observer.
     */
    private static final String PROFILE_JS =
            "(function(){\n"
            + "  function hide(){\n"
            + "    var sels=['.vip-banner','.activity-area','.xiaoman-wallet','.game-zone','#banner-swiper','.banner-swiper'];\n"
            + "    for(var i=0;i<sels.length;i++){\n"
            + "      var els=document.querySelectorAll(sels[i]);\n"
            + "      for(var j=0;j<els.length;j++){els[j].style.display='none';}\n"
            + "    }\n"
            + "  }\n"
            + "  hide();\n"
            + "  if(!window.__tq_obs){\n"
            + "    var obs=new MutationObserver(hide);\n"
            + "    obs.observe(document.body,{childList:true,subtree:true});\n"
            + "    window.__tq_obs=obs;\n"
            + "  }\n"
            + "})();";

    /**
     * Installed in order, each row independently. The three optional rows install only when the
     * profile lists their anchor, and only frs_insert_live_bind records a skip when missing. The
     * last two rows have no log text.
     */
    static final HideSpec[] LIVE_HIDE_SPECS = {
            new HideSpec("live_adapter_fill", "live_adapter_fill",
                    HideForm.AFTER, HideTarget.RESULT,
                    "live filter: adapter fill", false, false),
            new HideSpec("ala_live_card_bind", "ala_live_card_bind",
                    HideForm.HOOK, HideTarget.THIS,
                    "live filter: attention card bind", false, true),
            new HideSpec("live_card_create", "live_card_create",
                    HideForm.AFTER, HideTarget.RESULT,
                    "live filter: card create", false, false),
            new HideSpec("frs_insert_live_bind", "frs_insert_live_bind",
                    HideForm.HOOK, HideTarget.RESULT,
                    "live filter: frs insert card bind", true, false),
            new HideSpec("voice_room_card_bind", "voice_room_card_bind",
                    HideForm.HOOK, HideTarget.THIS,
                    "live filter: voice room card bind", false, false),
            new HideSpec(FEED_LIVE_BIND, FEED_LIVE_BIND,
                    HideForm.HOOK, HideTarget.ARG0,
                    "live filter: feed live bind", false, false, true),
            new HideSpec(FEED_LIVE_CARD_BIND, FEED_LIVE_CARD_BIND,
                    HideForm.HOOK, HideTarget.ARG0,
                    "live filter: feed live card bind", false, false, true),
            new HideSpec(SIDE_VOICE_ROOM_BIND, SIDE_VOICE_ROOM_BIND,
                    HideForm.HOOK, HideTarget.ARG0,
                    "live filter: side voice room bind", false, false, true),
            new HideSpec("live_item_16_set_data", "live_item_16_set_data",
                    HideForm.HOOK, HideTarget.THIS, null, false, false),
            new HideSpec("live_item_45_set_data", "live_item_45_set_data",
                    HideForm.HOOK, HideTarget.THIS, null, false, false),
    };

    /**
     * Called after the attempt counter is incremented. With a max of 15, counts 1 through 14
     * retry, giving at most 15 runs.
     */
    public static boolean shouldRetryProfileInject(boolean injected, int attempts, int maxAttempts) {
        return !injected && attempts < maxAttempts;
    }

    /**
     * attemptsBefore is the count before this run's increment, so a reason is returned only on the
     * final run (attemptsBefore 14 of 15) and only when nothing was injected.
     */
    public static String profileCleanupSkipReason(int attemptsBefore, int maxAttempts, boolean injected) {
        if (injected || attemptsBefore < maxAttempts - 1) {
            return null;
        }
        return "重试用尽仍未注入（person_tab_web_k/tbwebview_inner）";
    }

    /**
     * Logs before or after proceeding according to logBeforeProceed. It then picks the target and
     * hides it, returning the original result unchanged. If proceedOrWrap throws, the hide step
     * never runs.
     */
    public static XposedInterface.Hooker hideHooker(HookContext env, HookSpec self,
                                                    HideSpec spec, ViewHider hider) {
        return new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) {
                Object receiver = chain.getThisObject();
                // The first argument is read only for ARG0 targets; for other targets arg0 stays
                // null.
                Object arg0 = (spec.target == HideTarget.ARG0) ? chainFirstArg(chain) : null;
                if (spec.logText != null && spec.logBeforeProceed) {
                    ((XposedModule) env.module).log(Log.INFO, "TiebaQuiet", self.hookName + " " + spec.logText);
                }
                Object result = HookSpec.proceedOrWrap(chain);
                if (spec.logText != null && !spec.logBeforeProceed) {
                    ((XposedModule) env.module).log(Log.INFO, "TiebaQuiet", self.hookName + " " + spec.logText);
                }
                Object toHide = hideTarget(spec.target, receiver, result, arg0);
                hider.hide(toHide);
                return result;
            }
        };
    }

    /**
     * Passes a null arg0, so an ARG0 target resolves to null here.
     */
    public static Object hideTarget(HideTarget target, Object receiver, Object result) {
        return hideTarget(target, receiver, result, null);
    }

    /**
     * Any target other than THIS or ARG0, including RESULT or null, resolves to the return value.
     */
    public static Object hideTarget(HideTarget target, Object receiver, Object result, Object arg0) {
        if (target == HideTarget.THIS) {
            return receiver;
        }
        return target == HideTarget.ARG0 ? arg0 : result;
    }

    public static Transformer hideTransformer(HookContext env, HookSpec self,
                                              HideSpec spec, ViewHider hider) {
        return new Transformer() {
            @Override public Object apply(Object result) {
                if (spec.logText != null) {
                    ((XposedModule) env.module).log(Log.INFO, "TiebaQuiet", self.hookName + " " + spec.logText);
                }
                hider.hide(result);
                return result;
            }
        };
    }

    /**
     * Any null along the chain, or any exception, counts as the anchor being absent.
     */
    public static boolean profileHasMount(HookContext env, String anchorKey) {
        try {
            return env != null
                    && env.reflector != null
                    && anchorKey != null
                    && env.reflector.config != null
                    && env.reflector.config.mountIds.contains(anchorKey);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * An optional spec whose anchor is absent from the profile returns false before any lookup and
     * records no skip. A missing method records a skip only for skipOnMissing specs.
     */
    public static boolean installHideAnchor(HookContext env, HookSpec self,
                                            HideSpec spec, ViewHider hider) {
        if (spec.optional && !profileHasMount(env, spec.anchorKey)) {
            return false;
        }
        Method m = env.reflector.findMethod(spec.anchorKey);
        if (m == null) {
            if (spec.skipOnMissing) {
                FeatureStore.recordSkip(self, "锚点缺失 " + spec.label);
            }
            return false;
        }
        if (spec.form == HideForm.AFTER) {
            String label = spec.label;
            return self.installHook(env, m, label,
                    new HookCallback(hideTransformer(env, self, spec, hider), env, self, label));
        }
        return self.installHook(env, m, spec.label, hideHooker(env, self, spec, hider));
    }

    /**
     * Hooks template_set_list to drop live cards through CardFilter.filterLive, then installs
     * every LIVE_HIDE_SPECS row. Only non-optional rows count toward the returned result.
     */
    public static boolean installLiveCardFilter(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("live_card_filter");
        Method m = env.reflector.findMethod("template_set_list");
        boolean any = false;
        // A missing template_set_list is recorded as a skip, but the hide specs are still
        // installed.
        if (m == null) {
            FeatureStore.recordSkip(feature, "锚点缺失 template_set_list");
        } else {
            any = feature.installHook(env, m, "template_set_list", new XposedInterface.Hooker() {
                @Override public Object intercept(XposedInterface.Chain chain) {
                    Object receiver = chain.getThisObject();
                    List<Object> inList = listArg0(chain);
                    List<?> filtered = CardFilter.filterLive(env, inList);
                    Object[] args = chain.getArgs().toArray();
                    if (filtered != null && filtered != inList) {
                        args[0] = filtered;
                    }
                    // The sweeper is scheduled with the receiver before the original method runs,
                    // with flags true and false. installHotCardFilter uses false and true.
                    FeedCardSweeper.schedule(env, receiver, true, false);
                    try {
                        return chain.proceed(args);
                    } catch (Throwable t) {
                        throw new WrappedHookException(t);
                    }
                }
            });
        }
        ViewHider viewHider = Phase1Features::hideObject;
        for (HideSpec spec : LIVE_HIDE_SPECS) {
            any = mergeInstalled(any, installHideAnchor(env, feature, spec, viewHider), spec);
        }
        return any;
    }

    /**
     * Leaves the list unchanged; it only schedules the sweeper with the receiver and then
     * proceeds.
     */
    public static boolean installHotCardFilter(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("hot_card_filter");
        Method m = env.reflector.findMethod("template_set_list");
        return feature.installHook(env, m, "template_set_list", new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) {
                FeedCardSweeper.schedule(env, chain.getThisObject(), false, true);
                return HookSpec.proceedOrWrap(chain);
            }
        });
    }

    /**
     * A tab counts as a follow tab only if it is an instance of the resolved home_tab_item class.
     * One of its two string fields must also contain "关注". If the class cannot be resolved, the
     * result is false.
     */
    private static boolean looksLikeFollowTab(HookContext env, Object tab) {
        if (tab == null) {
            return false;
        }
        Class<?> homeTab = env.reflector.findClass("home_tab_item");
        if (homeTab == null || !homeTab.isInstance(tab)) {
            return false;
        }
        String b = readString(env, "home_tab_item_b", tab);
        String c = readString(env, "home_tab_item_c", tab);
        return (b != null && b.contains("关注")) || (c != null && c.contains("关注"));
    }

    public static boolean isFollowTab(HookContext env, Object tab) {
        return looksLikeFollowTab(env, tab);
    }

    /**
     * Returns null for a missing field, a non-String or null value, or any reflection failure.
     */
    private static String readString(HookContext env, String key, Object obj) {
        try {
            Field f = env.reflector.findField(key);
            if (f == null) {
                return null;
            }
            Object v = f.get(obj);
            return v instanceof String ? (String) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Both lookup anchors must resolve first; otherwise a skip is recorded and nothing is hooked.
     * After the original attach returns, person_tab_web_k is invoked on the controller, then
     * tbwebview_inner on that result. The script is injected into the resulting WebView.
     */
    public static boolean installProfileCleanup(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("profile_cleanup");
        Method personGetWeb = env.reflector.findMethod("person_tab_web_k");
        Method webviewInner = env.reflector.findMethod("tbwebview_inner");
        if (personGetWeb == null || webviewInner == null) {
            FeatureStore.recordSkip(feature, "锚点缺失 person_tab_web_k/tbwebview_inner");
            return false;
        }
        return feature.installHook(env, env.reflector.findMethod("person_tab_attach"), "person_tab_attach",
                new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) {
                Object self = chain.getThisObject();
                Object result = HookSpec.proceedOrWrap(chain);
                // A null receiver skips injection entirely, and the result is still returned.
                if (self != null) {
                    ((XposedModule) env.module).log(Log.INFO, "TiebaQuiet",
                            feature.hookName + " profile cleanup: controller attached");
                    final Handler h = new Handler(Looper.getMainLooper());
                    // A one-element array lets the anonymous Runnable update a counter, since
                    // captured locals must be effectively final. Each attach gets its own counter.
                    final int[] attempts = {0};
                    Runnable injector = new Runnable() {
                        @Override public void run() {
                            boolean injected = false;
                            try {
                                Object kObj = personGetWeb.invoke(self);
                                WebView wv = (kObj == null) ? null : asWebView(webviewInner.invoke(kObj));
                                if (wv != null) {
                                    // Logs only when injection succeeds on the first run; a
                                    // success on a later retry is not logged.
                                    if (attempts[0] == 0) {
                                        ((XposedModule) env.module).log(Log.INFO, "TiebaQuiet",
                                                feature.hookName + " profile cleanup js applied");
                                    }
                                    wv.evaluateJavascript(PROFILE_JS, null);
                                    injected = true;
                                }
                                // The WebView check doubles as the injected flag, so a reason
                                // appears only on the last run when no WebView was found.
                                String skipReason = profileCleanupSkipReason(attempts[0], INJECT_MAX_ATTEMPTS, wv != null);
                                if (skipReason != null) {
                                    ((XposedModule) env.module).log(Log.WARN, "TiebaQuiet",
                                            feature.hookName + " profile cleanup: " + skipReason);
                                    FeatureStore.recordSkip(feature, skipReason);
                                }
                            } catch (Throwable t) {
                                ((XposedModule) env.module).log(Log.WARN, "TiebaQuiet",
                                        feature.hookName + " profile cleanup inject failed", t);
                                // The exception path applies the same final-run rule with injected
                                // false, but logs only the exception, not the reason.
                                String skipReason = profileCleanupSkipReason(attempts[0], INJECT_MAX_ATTEMPTS, false);
                                if (skipReason != null) {
                                    FeatureStore.recordSkip(feature, skipReason);
                                }
                            }
                            // Incremented on both the success and exception paths, so failing runs
                            // also count toward the 15-run cap.
                            attempts[0]++;
                            if (shouldRetryProfileInject(injected, attempts[0], INJECT_MAX_ATTEMPTS)) {
                                // Reposts this same Runnable, keeping the shared counter and
                                // Handler.
                                h.postDelayed(this, 700);
                            }
                        }
                    };
                    h.postDelayed(injector, 800);
                }
                return result;
            }
        });
    }

    /**
     * A non-WebView result yields null, which the injector treats as not ready yet and retries.
     */
    private static android.webkit.WebView asWebView(Object obj) {
        return obj instanceof android.webkit.WebView ? (android.webkit.WebView) obj : null;
    }
}
