/*
 * Starts the module the way the framework does (onModuleLoaded, then onPackageReady for the host's
 * main process, with a class loader that holds the host stand-ins of stubs/), prints the module's
 * log, then calls a few hooked host methods and prints what the hooks changed. The module's report
 * then reaches the app: the app's diagnostics screen opens and its feature rows are printed.
 */
package io.github.zallador.tiebaquiet;

import com.baidu.tbadk.core.data.AdvertAppInfo;
import com.baidu.tbadk.core.data.ThreadData;
import com.baidu.tieba.feed.list.TemplateAdapter;
import com.baidu.tieba.nt9;
import com.baidu.tieba.splash.SplashAdHelper;
import com.baidu.tieba.yun.YunDialogManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test public void start() throws Throwable {
        // The module runs inside the host, so this process's uid is the host's.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(android.os.Process.myUid(), TiebaQuietModule.TARGET_PACKAGE);
        TiebaQuietModule module = new TiebaQuietModule();
        module.onModuleLoaded(() -> TiebaQuietModule.TARGET_PACKAGE);
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return TiebaQuietModule.TARGET_PACKAGE; }
            @Override public ClassLoader getClassLoader() { return ModuleStart.class.getClassLoader(); }
        });
        XposedModule.LOG.forEach(System.out::println);

        ThreadData ad = new ThreadData();
        ad.adUrl = "http://ad.example/1";
        ThreadData live = new ThreadData();
        live.live = true;
        List<Object> cards = new ArrayList<>(List.of(new nt9("thread", new ThreadData()),
                new nt9("thread", ad), new nt9("banner", new AdvertAppInfo()), new nt9("thread", live)));
        TemplateAdapter adapter = new TemplateAdapter();
        System.out.println("feed cards given: " + describe(cards));
        XposedInterface.invoke(TemplateAdapter.class.getMethod("setList", List.class), adapter, cards);
        System.out.println("feed cards shown: " + describe(adapter.shown));
        Method splash = SplashAdHelper.class.getMethod("b");
        System.out.println("splash ad forbidden: " + splash.invoke(new SplashAdHelper())
                + " -> " + XposedInterface.invoke(splash, new SplashAdHelper()));
        Method yun = YunDialogManager.class.getMethod("canShow");
        System.out.println("promo dialog can show: " + yun.invoke(new YunDialogManager())
                + " -> " + XposedInterface.invoke(yun, new YunDialogManager()));

        // The module's report step sends every 3 s; then the app shows what it received.
        for (int i = 0; i < 50 && !StatusProvider.hasFreshReport(org.robolectric.RuntimeEnvironment.getApplication()); i++) {
            Thread.sleep(200);
        }
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("page_diagnostics").performClick();
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("diagnostics:");
        AppStart.print(((DiagnosticsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).getPreferenceScreen(), "  ");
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
