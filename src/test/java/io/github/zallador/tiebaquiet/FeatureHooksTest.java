package io.github.zallador.tiebaquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.baidu.tbadk.core.data.AdvertAppInfo;
import com.baidu.tbadk.core.data.ThreadData;
import com.baidu.nadcore.requester.NadRequester;
import com.baidu.tieba.c18;
import com.baidu.tieba.i18;
import com.baidu.tieba.qy8;
import com.baidu.tieba.ad.AdLoader;
import com.baidu.tieba.ad.FloatAdController;
import com.baidu.tieba.ad.PersonalizedAdSetting;
import com.baidu.tieba.clipboard.ClipboardReader;
import com.baidu.tieba.egg.EasterEggController;
import com.baidu.adp.widget.ListView.BdRecyclerAdapter;
import com.baidu.adp.widget.ListView.BdRecyclerView;
import com.baidu.tieba.feed.list.HomeFeedAdapter;
import com.baidu.tieba.feed.list.TemplateAdapter;
import com.baidu.tieba.forum.ForumResParser;
import com.baidu.tieba.forum.RecForumStrategy;
import com.baidu.tieba.homepage.HomeTabItem;
import com.baidu.tieba.homepage.NewScrollFragmentAdapter;
import com.baidu.tieba.image.ImageViewerConfig;
import com.baidu.tieba.personcenter.PersonTabController;
import com.baidu.tieba.signall.SignAllForumActivity;
import com.baidu.tieba.keepalive.KeepAliveStarter;
import com.baidu.tieba.lego.LegoAdCard;
import com.baidu.tieba.live.AlaLiveCardView;
import com.baidu.tieba.live.LiveAdapter;
import com.baidu.tieba.live.LiveItem16View;
import com.baidu.tieba.live.LiveItem45View;
import com.baidu.tieba.live.LiveThreadWrapper;
import com.baidu.tieba.live.VoiceRoomCardView;
import com.baidu.tieba.nt9;
import com.baidu.tieba.pb.PbModel;
import com.baidu.tieba.pb.PbRequestBuilder;
import com.baidu.tieba.skin.SkinManager;
import com.baidu.tieba.splash.SplashAdHelper;
import com.baidu.tieba.store.RetailStoreTab;
import com.baidu.tieba.tab.MainTabTips;
import com.baidu.tieba.upgrade.UpgradePopController;
import com.baidu.tieba.video.VideoPlayer;
import com.baidu.tieba.yun.YunDialogManager;

import io.github.libxposed.api.XposedInterface;
import io.github.zallador.tiebaquiet.feature.phase1.Phase1Features;
import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Each feature through its catalog entry and the module's install path, then the hooked host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeatureHooksTest {
    private int logStart;

    /** Installs the module into the host stand-ins with every switch on, or with the given one off. */
    static void installHost(String off) {
        ModuleStartTest.installWith(key -> !key.equals(off));
    }

    static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) return XposedInterface.invoke(m, target, args);
        }
        throw new NoSuchMethodException(name);
    }

    private List<String> log() {
        List<String> all = new ArrayList<>(XposedModule.LOG);
        return all.subList(logStart, all.size());
    }

    @Before public void install() {
        logStart = XposedModule.LOG.size();
        installHost(null);
    }

    private static ThreadData thread(String adUrl, boolean live) {
        ThreadData data = new ThreadData();
        data.adUrl = adUrl;
        data.live = live;
        return data;
    }

    @Test public void splashNoAd() throws Throwable {
        assertEquals(true, call(new SplashAdHelper(), "b"));
    }

    @Test public void adRequestBlockTriesEveryAnchor() throws Throwable {
        AdLoader loader = new AdLoader();
        assertEquals(false, call(loader, "load"));
        assertEquals(false, call(loader, "canInsertAd"));
        assertEquals(false, call(loader, "canShowAdCard"));
        assertEquals(0, loader.requests);
        NadRequester requester = new NadRequester();
        NadRequester.b callback = new NadRequester.b();
        call(requester, "a", new Object(), callback);
        assertEquals(0, requester.requests);
        assertEquals("Blocked by client", callback.error.message);
        qy8 feed = new qy8();
        i18 feedCallback = new i18();
        call(feed, "c", new c18(), feedCallback);
        assertEquals(0, feed.started);
        assertEquals("0 blocked", feedCallback.failure);
    }

    @Test public void liveCardViewsAreHidden() throws Throwable {
        android.content.Context c = RuntimeEnvironment.getApplication();
        LiveAdapter live = new LiveAdapter(c);
        List<android.view.View> hidden = new ArrayList<>(List.of((android.view.View) call(live, "fill"),
                (android.view.View) call(live, "createCard"), (android.view.View) call(live, "bindFrsInsert", "card")));
        for (android.view.View view : List.of(new AlaLiveCardView(c), new VoiceRoomCardView(c))) {
            call(view, "bind", "card");
            hidden.add(view);
        }
        for (android.view.View view : List.of(new LiveItem16View(c), new LiveItem45View(c))) {
            call(view, "setData", "card");
            hidden.add(view);
        }
        for (android.view.View view : hidden) assertEquals(android.view.View.GONE, view.getVisibility());
        // The feed live rows are optional and absent from the profile: not installed, no skip recorded.
        assertTrue(log().stream().noneMatch(line -> line.contains("AD-05 skip")));
    }

    @Test public void feedAdCardsLeaveTheList() throws Throwable {
        installHost("live_card_filter");
        nt9 plain = new nt9("thread", thread(null, false));
        nt9 live = new nt9("thread", thread(null, true));
        ThreadData act = thread(null, false);
        act.act = true;
        List<Object> cards = new ArrayList<>(List.of(plain, new nt9("thread", thread("http://ad", false)),
                new nt9("ad", new AdvertAppInfo()), new nt9("lego", new LegoAdCard()), new nt9("thread", act),
                live, "not a card"));
        TemplateAdapter adapter = new TemplateAdapter();
        call(adapter, "setList", cards);
        assertEquals(List.of(plain, live, "not a card"), adapter.shown);
    }

    @Test public void liveCardsLeaveTheList() throws Throwable {
        installHost("feed_ad_filter");
        nt9 plain = new nt9("thread", thread(null, false));
        nt9 ad = new nt9("ad", new AdvertAppInfo());
        List<Object> cards = new ArrayList<>(List.of(plain, ad, new nt9("thread", thread(null, true)),
                new nt9("thread", new LiveThreadWrapper(thread(null, true))), new nt9("live_card", thread(null, false))));
        TemplateAdapter adapter = new TemplateAdapter();
        call(adapter, "setList", cards);
        assertEquals(List.of(plain, ad), adapter.shown);
    }

    /** The host's home feed list on screen, its cards set through the hooked setList. */
    private static BdRecyclerView feedList(List<Object> cards) throws Throwable {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        HomeFeedAdapter feed = new HomeFeedAdapter();
        BdRecyclerAdapter wrapper = new BdRecyclerAdapter(feed);
        BdRecyclerView list = new BdRecyclerView(activity);
        list.setAdapter(wrapper);
        activity.setContentView(list);
        XposedInterface.invoke(TemplateAdapter.class.getMethod("setList", List.class), feed, cards);
        wrapper.notifyDataSetChanged();
        return list;
    }

    @Test public void hotCardsAreHiddenOnTheFeedList() throws Throwable {
        nt9 plain = new nt9("thread", thread(null, false));
        BdRecyclerView list = feedList(new ArrayList<>(List.of(plain, new nt9("hot_topic", thread(null, false)))));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, list.getChildCount());
        assertEquals(android.view.View.VISIBLE, list.getChildAt(0).getVisibility());
        assertEquals(android.view.View.GONE, list.getChildAt(1).getVisibility());
    }

    @Test public void hotRowsAttachedAfterTheRetryWindowAreHiddenAndReusedPlainRowsShown() throws Throwable {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < 80; i++) rows.add(new nt9(i % 5 == 4 ? "hot_topic" : "thread", thread(null, false)));
        BdRecyclerView list = feedList(rows);
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        list.scrollToPosition(79);
        ShadowLooper.idleMainLooper();
        assertTrue(list.getChildCount() > 0 && list.getChildAdapterPosition(list.getChildAt(list.getChildCount() - 1)) == 79);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            boolean hot = "hot_topic".equals(((nt9) rows.get(list.getChildAdapterPosition(row))).type);
            assertEquals(hot ? android.view.View.GONE : android.view.View.VISIBLE, row.getVisibility());
        }
    }

    @Test public void forumPromoFilterKeepsNonListResult() throws Throwable {
        nt9 plain = new nt9("thread", thread(null, false));
        assertEquals(List.of(plain), call(new ForumResParser(), "a",
                new ArrayList<>(List.of(plain, new nt9("ad", new AdvertAppInfo())))));
        List<Object> clean = new ArrayList<>(List.of(plain));
        assertSame(clean, call(new ForumResParser(), "a", clean));
        assertEquals(null, call(new ForumResParser(), "a", (Object) null));
    }

    @Test public void floatAdBothAnchors() throws Throwable {
        FloatAdController floats = new FloatAdController();
        call(floats, "showHomeFloat");
        call(floats, "showPbFloat");
        assertEquals(0, floats.shown);
    }

    @Test public void yunDialog() throws Throwable {
        assertEquals(false, call(new YunDialogManager(), "canShow"));
    }

    @Test public void recForum() throws Throwable {
        assertEquals(false, call(new RecForumStrategy(), "h"));
    }

    @Test public void easterEgg() throws Throwable {
        EasterEggController egg = new EasterEggController();
        call(egg, "o");
        assertEquals(0, egg.shown);
    }

    @Test public void updateDialog() throws Throwable {
        UpgradePopController upgrade = new UpgradePopController();
        call(upgrade, "pop");
        assertEquals(0, upgrade.shown);
    }

    @Test public void hideStoreTab() throws Throwable {
        assertEquals(false, call(new RetailStoreTab(), "isShow"));
    }

    @Test public void tabRedDotEveryKey() throws Throwable {
        MainTabTips tips = new MainTabTips();
        for (Method m : MainTabTips.class.getDeclaredMethods()) XposedInterface.invoke(m, tips);
        assertEquals(0, tips.dots);
    }

    @Test public void clipboardGuard() throws Throwable {
        ClipboardReader clipboard = new ClipboardReader();
        clipboard.text = "secret";
        assertEquals("", call(clipboard, "read"));
    }

    @Test public void personalizedAdOff() throws Throwable {
        assertEquals(1, call(new PersonalizedAdSetting(), "getState"));
    }

    @Test public void keepAliveBlock() throws Throwable {
        KeepAliveStarter keepAlive = new KeepAliveStarter();
        call(keepAlive, "start");
        assertEquals(0, keepAlive.started);
    }

    @Test public void forceNight() throws Throwable {
        assertEquals(4, call(new SkinManager(), "getSkinType"));
    }

    @Test public void noWatermark() throws Throwable {
        assertEquals(2, call(new ImageViewerConfig(), "getWatermarkType"));
    }

    @Test public void originalImage() throws Throwable {
        assertEquals(true, call(new ImageViewerConfig(), "showOriginalButton"));
    }

    @Test public void hostOnlyAndItsNullBuilderRule() throws Throwable {
        PbRequestBuilder builder = new PbRequestBuilder();
        call(new PbModel(), "addLz", builder);
        assertEquals(1, builder.lz);
        // A null builder fails the field write; the failure is logged and the host call goes on.
        call(new PbModel(), "addLz", (Object) null);
        assertTrue(log().stream().anyMatch(
                line -> line.contains("EN-03 field write failed lz") && line.contains("addLz builder is null")));
    }

    @Test public void reverseOrder() throws Throwable {
        PbRequestBuilder builder = new PbRequestBuilder();
        call(new PbModel(), "addR", builder);
        assertEquals(1, builder.r);
    }

    @Test public void videoLinkCopiesNewUrlOnce() throws Throwable {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        VideoPlayer player = new VideoPlayer();
        call(player, "setVideoPath", "http://video/1");
        ShadowLooper.idleMainLooper();
        assertEquals("http://video/1", player.path);
        assertNotNull(clipboard.getPrimaryClip());
        assertEquals("http://video/1", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        clipboard.clearPrimaryClip();
        call(player, "setVideoPath", "http://video/1");
        ShadowLooper.idleMainLooper();
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test public void defaultChannelMovesFollowTabsFirstKeepingOrder() throws Throwable {
        HomeTabItem rec = new HomeTabItem("推荐", "rec");
        HomeTabItem follow = new HomeTabItem("关注", "follow");
        HomeTabItem video = new HomeTabItem("视频", "video");
        HomeTabItem followLive = new HomeTabItem("直播", "关注直播");
        NewScrollFragmentAdapter adapter = new NewScrollFragmentAdapter();
        call(adapter, "r", 0, new ArrayList<>(List.of(rec, follow, video, followLive)));
        assertEquals(List.of(follow, followLive, rec, video), adapter.tabs);
        List<Object> already = new ArrayList<>(List.of(follow, rec));
        call(adapter, "r", 0, already);
        assertSame(already, adapter.tabs);
    }

    @Test public void profileCleanupInjectsScriptAfterAttach() throws Throwable {
        PersonTabController controller = new PersonTabController(RuntimeEnvironment.getApplication());
        call(controller, "attach");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(org.robolectric.Shadows.shadowOf(controller.holder.webView).getLastEvaluatedJavascript());
    }

    @Test public void profileCleanupRetryAndSkipRules() {
        // Retries until injected or out of attempts; the skip reason comes only on the last run.
        assertTrue(Phase1Features.shouldRetryProfileInject(false, 14, 15));
        assertFalse(Phase1Features.shouldRetryProfileInject(false, 15, 15));
        assertFalse(Phase1Features.shouldRetryProfileInject(true, 1, 15));
        assertEquals(null, Phase1Features.profileCleanupSkipReason(13, 15, false));
        assertNotNull(Phase1Features.profileCleanupSkipReason(14, 15, false));
        assertEquals(null, Phase1Features.profileCleanupSkipReason(14, 15, true));
    }

    @Test public void signInBroadcastOpensHostSignPage() throws Throwable {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100 && org.robolectric.Shadows.shadowOf(app).getRegisteredReceivers().isEmpty(); i++) Thread.sleep(20);
        app.sendBroadcast(new android.content.Intent("io.github.zallador.tiebaquiet.action.SIGN")
                .setPackage(TiebaQuietModule.TARGET_PACKAGE));
        android.content.Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(started);
        assertEquals(SignAllForumActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void videoLinkRetriesWhenNoContext() throws Throwable {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.clearPrimaryClip();
        VideoPlayer player = new VideoPlayer();
        Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        java.lang.reflect.Field initial = thread.getClass().getDeclaredField("mInitialApplication");
        initial.setAccessible(true);
        // No host Application yet: nothing is copied and the url is not remembered.
        initial.set(thread, null);
        RuntimeEnvironment.setApplicationSupplier(() -> null);
        RuntimeEnvironment.application = null;
        try {
            call(player, "setVideoPath", "http://video/2");
        } finally {
            initial.set(thread, app);
            RuntimeEnvironment.application = app;
            RuntimeEnvironment.setApplicationSupplier(() -> app);
        }
        ShadowLooper.idleMainLooper();
        assertFalse(clipboard.hasPrimaryClip());
        call(player, "setVideoPath", "http://video/2");
        ShadowLooper.idleMainLooper();
        assertEquals("http://video/2", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    @Test public void disabledSwitchInstallsNothing() throws Throwable {
        installHost("splash_no_ad");
        assertEquals(false, call(new SplashAdHelper(), "b"));
        assertEquals(false, call(new YunDialogManager(), "canShow"));
    }
}
