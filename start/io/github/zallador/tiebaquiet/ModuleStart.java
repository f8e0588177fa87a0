/*
 * Starts the module the way the framework does (onModuleLoaded, then onPackageReady for the host's
 * main process, with the host installed at its profile's version and a class loader that holds the
 * host stand-ins of stubs/), with every switch on as the settings screen would write them, prints
 * the module's log, then calls each hooked host method plainly and through the framework and prints
 * both results. The module's report then reaches the app: its settings screen and then its
 * diagnostics screen are printed.
 */
package io.github.zallador.tiebaquiet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.baidu.adp.widget.ListView.BdRecyclerAdapter;
import com.baidu.adp.widget.ListView.BdRecyclerView;
import com.baidu.nadcore.requester.NadRequester;
import com.baidu.tbadk.core.data.AdvertAppInfo;
import com.baidu.tbadk.core.data.ThreadData;
import com.baidu.tieba.ad.AdLoader;
import com.baidu.tieba.ad.FloatAdController;
import com.baidu.tieba.ad.PersonalizedAdSetting;
import com.baidu.tieba.clipboard.ClipboardReader;
import com.baidu.tieba.egg.EasterEggController;
import com.baidu.tieba.feed.list.HomeFeedAdapter;
import com.baidu.tieba.feed.list.TemplateAdapter;
import com.baidu.tieba.forum.ForumResParser;
import com.baidu.tieba.forum.RecForumStrategy;
import com.baidu.tieba.homepage.HomeTabItem;
import com.baidu.tieba.homepage.NewScrollFragmentAdapter;
import com.baidu.tieba.image.ImageViewerConfig;
import com.baidu.tieba.keepalive.KeepAliveStarter;
import com.baidu.tieba.live.LiveAdapter;
import com.baidu.tieba.nt9;
import com.baidu.tieba.pb.PbModel;
import com.baidu.tieba.personcenter.PersonTabController;
import com.baidu.tieba.pb.PbRequestBuilder;
import com.baidu.tieba.skin.SkinManager;
import com.baidu.tieba.splash.SplashAdHelper;
import com.baidu.tieba.store.RetailStoreTab;
import com.baidu.tieba.tab.MainTabTips;
import com.baidu.tieba.upgrade.UpgradePopController;
import com.baidu.tieba.video.VideoPlayer;
import com.baidu.tieba.yun.YunDialogManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.HookedTarget;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;
import io.github.zallador.tiebaquiet.feature.phase2.SignInFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test public void start() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // The module runs inside the host, so this process's uid is the host's.
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), TiebaQuietModule.TARGET_PACKAGE);
        installHostPackage();
        SharedPreferences.Editor config = XposedService.remotePreferences("config").edit();
        for (HookSpec spec : FeatureCatalog.features) config.putBoolean(spec.prefKey, true);
        config.commit();

        TiebaQuietModule module = new TiebaQuietModule();
        module.onModuleLoaded(() -> TiebaQuietModule.TARGET_PACKAGE);
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return TiebaQuietModule.TARGET_PACKAGE; }
            @Override public ClassLoader getClassLoader() { return ModuleStart.class.getClassLoader(); }
        });
        XposedModule.LOG.forEach(System.out::println);

        System.out.println("effects (plain call -> through the hooks):");
        ThreadData ad = new ThreadData();
        ad.adUrl = "http://ad.example/1";
        ThreadData live = new ThreadData();
        live.live = true;
        List<Object> cards = List.of(new nt9("thread", new ThreadData()), new nt9("thread", ad),
                new nt9("banner", new AdvertAppInfo()), new nt9("thread", live));
        show("AD-01 splash ad forbidden", new SplashAdHelper(), "b");
        show("AD-02 ad request started", new AdLoader(), "load");
        NadRequester.b callback = new NadRequester.b();
        XposedInterface.invoke(NadRequester.class.getMethod("a", Object.class, NadRequester.b.class), new NadRequester(), null, callback);
        System.out.println("AD-02 ad requester callback error: " + callback.error.message);
        TemplateAdapter feed = new TemplateAdapter();
        XposedInterface.invoke(TemplateAdapter.class.getMethod("setList", List.class), feed, new ArrayList<>(cards));
        System.out.println("AD-03/AD-05 feed cards " + describe(cards) + " -> " + describe(feed.shown));
        System.out.println("AD-04 forum cards " + describe(cards.subList(0, 3)) + " -> "
                + describe((List<?>) invoke(new ForumResParser(), "a", new ArrayList<>(cards.subList(0, 3)))));
        FloatAdController floats = new FloatAdController();
        invoke(floats, "showHomeFloat");
        invoke(floats, "showPbFloat");
        System.out.println("AD-07 float ads shown: " + floats.shown);
        show("AD-08 promo dialog can show", new YunDialogManager(), "canShow");
        show("AD-09 recommended forums shown", new RecForumStrategy(), "h");
        EasterEggController egg = new EasterEggController();
        invoke(egg, "o");
        System.out.println("AD-10 easter egg shown: " + egg.shown);
        MainTabTips tips = new MainTabTips();
        invoke(tips, "addTip");
        invoke(tips, "refreshRedDot");
        System.out.println("UI-01 red dots added: " + tips.dots);
        UpgradePopController upgrade = new UpgradePopController();
        invoke(upgrade, "pop");
        System.out.println("UI-02 update dialog shown: " + upgrade.shown);
        show("UI-04 store tab shown", new RetailStoreTab(), "isShow");
        ClipboardReader clipboard = new ClipboardReader();
        clipboard.text = "copied text";
        show("PV-01 clipboard read", clipboard, "read");
        show("PV-02 personalized ads state", new PersonalizedAdSetting(), "getState");
        KeepAliveStarter keepAlive = new KeepAliveStarter();
        invoke(keepAlive, "start");
        System.out.println("PV-03 keep-alive starts: " + keepAlive.started);
        NewScrollFragmentAdapter tabs = new NewScrollFragmentAdapter();
        invoke(tabs, "r", 0, new ArrayList<>(List.of(new HomeTabItem("推荐", "rec"), new HomeTabItem("关注", "follow"))));
        System.out.println("EN-01 first home tab: " + ((HomeTabItem) tabs.tabs.get(0)).b);
        show("EN-02 skin type", new SkinManager(), "getSkinType");
        PbRequestBuilder builder = new PbRequestBuilder();
        invoke(new PbModel(), "addLz", builder);
        invoke(new PbModel(), "addR", builder);
        System.out.println("EN-03/EN-04 post request lz=" + builder.lz + " r=" + builder.r);
        show("EN-05 watermark type", new ImageViewerConfig(), "getWatermarkType");
        show("EN-06 original image button", new ImageViewerConfig(), "showOriginalButton");
        invoke(new VideoPlayer(), "setVideoPath", "http://video.example/1.mp4");
        ShadowLooper.idleMainLooper();
        System.out.println("EN-07 clipboard after a video: " + ((android.content.ClipboardManager)
                app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        View liveView = (View) invoke(new LiveAdapter(app), "fill");
        System.out.println("AD-05 live row visible: " + (liveView.getVisibility() == View.VISIBLE));
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        HomeFeedAdapter homeFeed = new HomeFeedAdapter();
        BdRecyclerAdapter wrapper = new BdRecyclerAdapter(homeFeed);
        BdRecyclerView list = new BdRecyclerView(host);
        list.setAdapter(wrapper);
        host.setContentView(list);
        XposedInterface.invoke(TemplateAdapter.class.getMethod("setList", List.class), homeFeed,
                new ArrayList<>(List.of(new nt9("thread", new ThreadData()), new nt9("hot_topic", new ThreadData()))));
        wrapper.notifyDataSetChanged();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("AD-06 feed rows [plain, hot_topic] visible: " + (list.getChildAt(0).getVisibility() == View.VISIBLE)
                + ", " + (list.getChildAt(1).getVisibility() == View.VISIBLE));
        PersonTabController person = new PersonTabController(app);
        invoke(person, "attach");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("UI-03 script run in the person tab: "
                + (Shadows.shadowOf(person.holder.webView).getLastEvaluatedJavascript() != null));
        app.sendBroadcast(new android.content.Intent(SignInFeature.ACTION_SIGN).setPackage(TiebaQuietModule.TARGET_PACKAGE));
        android.content.Intent signPage = null;
        for (int i = 0; i < 50 && signPage == null; i++) {
            ShadowLooper.idleMainLooper();
            signPage = Shadows.shadowOf((android.app.Application) app).getNextStartedActivity();
            Thread.sleep(20);
        }
        System.out.println("EN-08 sign request opened: " + (signPage == null ? null : signPage.getComponent().getClassName()));

        // The module's report step sends every 3 s; then the app shows what it received.
        for (int i = 0; i < 50 && !StatusProvider.hasFreshReport(app); i++) Thread.sleep(200);
        // The framework serves the app: the host is in the module's scope and running with it.
        XposedService service = new XposedService();
        service.scope.add(TiebaQuietModule.TARGET_PACKAGE);
        service.runningTargets.add(new HookedTarget(TiebaQuietModule.TARGET_PACKAGE));
        XposedServiceHelper.bind(service);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("settings:");
        AppStart.print(settings.getPreferenceScreen(), "  ");
        settings.findPreference("page_diagnostics").performClick();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("diagnostics:");
        AppStart.print(((DiagnosticsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).getPreferenceScreen(), "  ");
    }

    /** Installs the host package at the version that anchors.json's profile names. */
    static PackageInfo installHostPackage() {
        PackageInfo host = new PackageInfo();
        host.packageName = TiebaQuietModule.TARGET_PACKAGE;
        host.versionName = "22.15.5.0";
        host.setLongVersionCode(370083072L);
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = host.packageName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(host);
        return host;
    }

    private static Method method(Object target, String name) {
        for (Method m : target.getClass().getDeclaredMethods()) if (m.getName().equals(name)) return m;
        throw new IllegalArgumentException(name);
    }

    private static Object invoke(Object target, String name, Object... args) throws Throwable {
        return XposedInterface.invoke(method(target, name), target, args);
    }

    private static void show(String label, Object target, String name, Object... args) throws Throwable {
        Object plain = method(target, name).invoke(target, args);
        System.out.println(label + ": " + plain + " -> " + invoke(target, name, args));
    }

    private static String describe(List<?> cards) {
        List<String> out = new ArrayList<>();
        for (Object card : cards) {
            ThreadData data = ((nt9) card).data instanceof ThreadData ? (ThreadData) ((nt9) card).data : null;
            out.add(data == null ? "ad-app" : data.adUrl != null ? "ad-thread" : data.live ? "live" : "plain");
        }
        return out.toString();
    }
}
