/*
 * Acts as the Xposed entry point that installs feature hooks into the target app, once per process
 * and only in its main process. onModuleLoaded records the process name. onPackageReady filters by
 * package and process, claims the one-shot guard, and runs install under a handler that logs any
 * throwable and marks enabled features as interrupted. install runs two diagnostics steps, each
 * isolated, then installFeatures. installFeatures loads the bundled anchors.json, picks the anchor
 * profile for the installed host version, installs each enabled feature while recording its status
 * in FeatureStore, and finally runs the sign-in step.
 */
package io.github.zallador.tiebaquiet;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.zallador.tiebaquiet.feature.phase2.SignInFeature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

import app.anchor.AnchorResolver;
import app.anchors.AnchorsConfig;
import app.anchors.AnchorsState;
import app.anchors.ResolvedProfile;
import app.hooks.LoadFactory;
import app.load.LoadResult;
import util.CacheEntry;
import util.SlotPair;

public class TiebaQuietModule extends XposedModule {

  /**
   * Process-wide once flag, set by tryBeginInstall and cleared only by resetInstallGuardForTest;
   * after a first attempt, later onPackageReady calls in the same process do nothing, even if that
   * attempt failed.
   */
  private static final AtomicBoolean sInstalled = new AtomicBoolean();
  /**
   * Written in onModuleLoaded and read later in onPackageReady, so it is volatile; it stays empty
   * if no load callback arrived, and resolveProcessName then falls back to
   * Application.getProcessName().
   */
  private static volatile String sProcessName = "";

  static final String TARGET_PACKAGE = "com.baidu.tieba";
  static final String TAG = "TiebaQuiet";

  public TiebaQuietModule() {
  }

  @Override
  public void onModuleLoaded(ModuleLoadedParam param) {
    sProcessName = param.getProcessName();
    log(
        Log.INFO,
        TAG,
        "loaded in "
            + sProcessName
            + " (api="
            + getApiVersion()
            + ")");
  }

  @Override
  public void onPackageReady(PackageReadyParam param) {
    // Only the main process qualifies: its name must equal the package name exactly, so a process
    // such as "com.baidu.tieba:push" is skipped.
    if (!TARGET_PACKAGE.equals(param.getPackageName())) return;
    String process = resolveProcessName(sProcessName);
    if (!TARGET_PACKAGE.equals(process)) {
      log(Log.INFO, TAG, "skip non-main process: " + process);
      return;
    }
    // The guard is claimed before any work, so a failed install is never retried in this process.
    if (!tryBeginInstall()) return;
    // Any throwable escaping install, including from installFeatures, is reported as step
    // "install" and leads to the interrupted marking.
    runGuardedInstall(() -> install(param), (step, t) -> abortOnPackageReady(this, step, t));
  }

  void install(PackageReadyParam param) {
    // 先运行上报启动与崩溃处理器安装两步（各自隔离异常），再安装 feature
    Runnable doInstall = () -> installFeatures(param);
    // Failures of the two report steps are only logged; doInstall still runs after both, but an
    // exception from doInstall itself propagates to runGuardedInstall.
    runDiagnosticsThen((step, t) -> logDiagnosticsStepFailure(this, step, t),
        new NamedTask[] {
          new NamedTask("Report.start", new BackgroundTask(0)),
          new NamedTask("Report.installCrashHandler", new BackgroundTask(1))
        },
        doInstall);
  }

  void installFeatures(PackageReadyParam param) {
    ClassLoader classLoader = param.getClassLoader();
    AnchorResolver resolver = loadResolver(classLoader);
    if (resolver == null) {
      // The built-in anchors.json could not be loaded: mark every enabled
      // feature as failed, then bail.
      log(Log.ERROR, TAG, "anchors.json not found in module apk");
      SlotPair fb = SlotPair.openGroups(this);
      // A null resolver is enough here because this context is only used to read each feature's
      // enabled flag.
      HookContext fbCtx = new HookContext(this, null, (SharedPreferences) fb.first, (SharedPreferences) fb.second);
      for (HookSpec entry : FeatureCatalog.features) {
        if (!entry.readEnabledFlag(fbCtx)) continue;
        // Entries pass through markInstalling before markFailed, the same order as the normal
        // path, and disabled entries get no status at all.
        FeatureStore.markInstalling(entry);
        FeatureStore.markFailed(
            entry, "anchors.json \u7f3a\u5931\u6216 schemaVersion \u4e0d\u517c\u5bb9");
      }
      return;
    }
    FeatureStore.anchors = resolver;

    Snapshot host = readInstalledVersion();

    // 当前版本匹配到的 profile 变化时切换 profile，并清空解析缓存
    AnchorsConfig profiles = resolver.logger;
    if (profiles != null) {
      ResolvedProfile matched =
          LoadFactory.create(profiles, host.stamp, host.label).value;
      // Lookups cached under the previous profile would be wrong for the new one, so the switch
      // and all four cache clears happen together under resolver.lock.
      synchronized (resolver.lock) {
        if (matched != resolver.config) {
          resolver.config = matched;
          resolver.classCache.clear();
          resolver.methodCache.clear();
          resolver.fieldCache.clear();
          resolver.missCache.clear();
        }
      }
    }
    AnchorsConfig config = resolver.logger;
    // scope stays null when anchors.json had no usable profiles, which the log line below reports
    // as profile=none.
    LoadResult scope = config == null ? null : LoadFactory.create(config, host.stamp, host.label);

    AnchorsState anchors = new AnchorsState(config, scope);
    StringBuilder msg = new StringBuilder()
        .append("host version ").append(host.label).append(" (").append(host.stamp).append("): ");
    ResolvedProfile resolved = scope == null ? null : scope.value;
    if (resolved == null) {
      msg.append("profile=none mounts=0 verified=false");
    } else {
      msg.append("profile=").append(resolved.name).append('(').append(resolved.versionCode).append(')')
          .append(" mounts=").append(resolved.mountIds.size())
          .append(" verified=").append(anchors.isActive());
    }
    log(Log.INFO, TAG, msg.toString());

    // An unsupported host version only produces a warning; installation still continues with
    // whatever anchors resolve.
    if (!isSupported(host, anchors, resolver)) {
      StringBuilder reason = new StringBuilder()
          .append("target version ").append(host.label)
          .append(" (").append(host.stamp).append(')')
          .append(" != supported ").append(resolver.name)
          .append(" (").append(resolver.version).append(')');
      if (anchors.hasConfig()) {
        reason.append(" (profiles: ").append(anchors.anchorNames())
            .append(", fallback latest)");
      }
      reason.append("; continuing (warn only)");
      log(Log.WARN, TAG, reason.toString());
    }

    SlotPair store = SlotPair.openGroups(this);
    // With both preference objects null, features read their built-in defaults through the
    // HookContext.
    if (store.first == null && store.second == null) {
      log(Log.WARN, TAG, "remote preferences unavailable; using built-in defaults");
    }
    HookContext context = new HookContext(this, resolver, (SharedPreferences) store.first, (SharedPreferences) store.second);
    int installed = 0;
    int skipped = 0;
    for (HookSpec entry : FeatureCatalog.features) {
      if (!entry.readEnabledFlag(context)) continue;
      FeatureStore.markInstalling(entry);
      boolean ok;
      try {
        // Each feature is isolated: a throwable is logged and recorded as a failure, and the loop
        // moves on to the next entry.
        ok = entry.installer.installFeature(context);
      } catch (Throwable t) {
        log(
            Log.WARN,
            TAG,
            "feature " + entry.hookName + " crashed",
            t);
        FeatureStore.markFailed(
            entry, "\u5b89\u88c5\u5f02\u5e38 ".concat(t.getClass().getSimpleName()));
        ok = false;
      }
      // 没有生效的 hook 但已有安装状态时，若没有可用锚点则补记失败原因
      SlotPair featureState = FeatureStore.store;
      if (featureState.registeredAnchors(entry.prefKey).size() == 0) {
        ((ReentrantReadWriteLock) featureState.second).readLock().lock();
        String status;
        try {
          CacheEntry cached = featureState.findEntry(entry.prefKey);
          if (cached == null) {
            status = null;
          } else {
            synchronized (cached) {
              status = cached.status;
            }
          }
        } finally {
          ((ReentrantReadWriteLock) featureState.second).readLock().unlock();
        }
        // Only a feature that already has a status but no available anchor is downgraded here,
        // which can turn a successful install into a skip.
        if (status != null && !FeatureStore.hasAvailableAnchor(entry)) {
          FeatureStore.markFailed(
              entry, "\u65e0\u53ef\u7528\u951a\u70b9");
          ok = false;
        }
      }
      if (ok) {
        installed++;
        log(Log.INFO, TAG, "feature " + entry.hookName + " installed");
      } else {
        skipped++;
        log(
            Log.INFO,
            TAG,
            "feature " + entry.hookName + " skipped (anchor missing or hook failed)");
      }
    }
    // Runs after every catalog entry, whatever their outcomes; a crash in it is logged as a
    // finish-step error and not rethrown.
    runFinishSteps((step, t) -> logFinishStepFailure(this, step, t),
        new NamedTask("SignInFeature.installAlways", () -> SignInFeature.installAlways(context)));

    log(
        Log.INFO,
        TAG,
        "ready: "
            + installed
            + " installed, "
            + skipped
            + " skipped, target="
            + resolver.name);
  }

  private AnchorResolver loadResolver(ClassLoader classLoader) {
    // The JSON comes from the module's own class loader; the host classLoader parameter is only
    // handed to the resolver for class lookups.
    try (InputStream in = AnchorResolver.class.getClassLoader().getResourceAsStream("anchors.json")) {
      if (in == null) return null;
      StringBuilder sb = new StringBuilder();
      try (BufferedReader r =
          new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        char[] buf = new char[4096];
        int n;
        while ((n = r.read(buf)) >= 0) sb.append(buf, 0, n);
      }
      JSONObject root = new JSONObject(sb.toString());
      int schemaVersion = root.optInt("schemaVersion", -1);
      // Only schemaVersion 1 is accepted; a missing key yields -1 and is rejected like any other
      // value.
      if (schemaVersion != 1) {
        Log.w(TAG, "unsupported anchors.json schemaVersion=" + schemaVersion);
        return null;
      }
      final String sb2String = sb.toString();
      // anchors.json 带 profiles 时额外解析；解析失败只记录并忽略
      AnchorsConfig anchorsConfig = null;
      // If profile parsing fails, the resolver is built without profiles, and isSupported then
      // compares against the top-level appVersion and versionCode.
      if (root.optJSONArray("profiles") != null) {
        try {
          anchorsConfig = AnchorsConfig.parse(sb2String);
        } catch (Throwable t) {
          try {
            Log.w(TAG, "anchors profiles ignored [" + t.getClass().getName() + "]");
          } catch (Throwable ignore) {}
        }
      }
      return new AnchorResolver(
          root.optString("appVersion"),
          root.optLong("versionCode"),
          root,
          classLoader,
          anchorsConfig);
    } catch (Throwable t) {
      // Any read or parse failure yields null, which installFeatures turns into a failure mark for
      // every enabled feature.
      return null;
    }
  }

  /**
   * With profiles, the host label and code must each be a known profile key; without profiles,
   * they must equal the resolver's name and version. A null label or a negative stamp skips its
   * check, so an unknown code of -1 passes the code test; finally, active anchors are required
   * only when profiles exist.
   */
  private boolean isSupported(Snapshot host, AnchorsState anchors, AnchorResolver resolver) {
    String label = host.label;
    AnchorsConfig logger = resolver.logger;
    if (logger != null) {
      if (label != null && logger.profilesByName.get(label) == null) return false;
    } else if (label != null && !label.equals(resolver.name)) {
      return false;
    }
    long stamp = host.stamp;
    if (logger != null) {
      if (stamp >= 0L && logger.profilesByVersionCode.get(stamp) == null) return false;
    } else if (stamp >= 0L && stamp != resolver.version) {
      return false;
    }
    return !anchors.hasConfig() || anchors.isActive();
  }

  /**
   * Obtains a Context reflectively through ActivityThread's system context to query the installed
   * package; any failure or null along the way yields Snapshot.EMPTY.
   */
  private static Snapshot readInstalledVersion() {
    try {
      Class<?> atCls = Class.forName("android.app.ActivityThread");
      Object at =
          atCls.getMethod("currentActivityThread").invoke(null);
      if (at == null) return Snapshot.EMPTY;
      Object ctx = atCls.getMethod("getSystemContext").invoke(at);
      if (!(ctx instanceof Context)) return Snapshot.EMPTY;
      PackageInfo info =
          ((Context) ctx).getPackageManager().getPackageInfo(TARGET_PACKAGE, 0);
      if (info == null) return Snapshot.EMPTY;
      // Stays -1 when the long version code is unavailable, which makes isSupported skip the
      // version-code comparison.
      long stamp = -1L;
      try {
        // getLongVersionCode() 不可用时保持 -1
        stamp = info.getLongVersionCode();
      } catch (Throwable ignored) {
      }
      return new Snapshot(
          info.versionName,
          stamp);
    } catch (Throwable ignored) {
      return Snapshot.EMPTY;
    }
  }

  /**
   * Returns the enabled catalog entries in catalog order; a config load failure leaves both
   * preference sources null, and an entry whose flag read throws is simply left out.
   */
  public static List<HookSpec> enabledFeatures(TiebaQuietModule module) {
    if (module == null) return Collections.emptyList();
    SlotPair store = null;
    try {
      store = SlotPair.openGroups(module);
    } catch (Throwable t) {
      module.log(Log.WARN, TAG, "config load failed while marking interruption", t);
    }
    HookContext ctx = new HookContext(
        module,
        null,
        store == null ? null : (SharedPreferences) store.first,
        store == null ? null : (SharedPreferences) store.second);
    ArrayList<HookSpec> out = new ArrayList<>();
    for (HookSpec e : FeatureCatalog.features) {
      try {
        if (e.readEnabledFlag(ctx)) out.add(e);
      } catch (Throwable ignored) {
      }
    }
    return out;
  }

  public static void markInterrupted(TiebaQuietModule module) {
    markInterrupted(enabledFeatures(module));
  }

  public static void markInterrupted(List<HookSpec> entries) {
    // A null list is a no-op, and null entries inside it are skipped.
    if (entries == null) return;
    for (HookSpec e : entries) {
      if (e == null) continue;
      // 仅对没有生效 hook 的 feature 写入中断原因
      if (FeatureStore.store.registeredAnchors(e.prefKey).size() > 0) continue;
      FeatureStore.markFailed(
          e, "\u5b89\u88c5\u4e2d\u65ad");
    }
  }

  /** 记录中止日志，并把已启用但未生效的 feature 标记为安装中断。 */
  static void abortOnPackageReady(TiebaQuietModule module, String phase, Throwable t) {
    module.log(Log.ERROR, TAG, phase + " aborted", t);
    markInterrupted(module);
  }

  static void logDiagnosticsStepFailure(TiebaQuietModule module, String step, Throwable t) {
    module.log(Log.WARN, TAG, "diagnostics step " + step + " failed", t);
  }

  static void logFinishStepFailure(TiebaQuietModule module, String step, Throwable t) {
    module.log(Log.ERROR, TAG, "finish step " + step + " crashed", t);
  }

  /**
   * Returns the given name when it is non-empty, otherwise the platform process name, otherwise
   * ""; for example, "" with a platform name "com.baidu.tieba" gives "com.baidu.tieba".
   */
  public static String resolveProcessName(String param) {
    if (param != null && !param.isEmpty()) return param;
    try {
      String processName = Application.getProcessName();
      if (processName != null) return processName;
    } catch (Throwable ignored) {
    }
    return "";
  }

  /**
   * Clears the once flag so tests can drive onPackageReady more than once in one process.
   */
  public static void resetInstallGuardForTest() {
    sInstalled.set(false);
  }

  public static boolean tryBeginInstall() {
    // compareAndSet lets exactly one caller win; every later caller gets false until the flag is
    // reset.
    return sInstalled.compareAndSet(false, true);
  }

  /**
   * next runs even if every step failed, but an exception thrown by next is not caught here.
   */
  public static void runDiagnosticsThen(ErrorReporter reporter, NamedTask[] steps, Runnable next) {
    runFinishSteps(reporter, steps);
    next.run();
  }

  /** 依次执行各步，异常交给 reporter 并继续；返回成功的步数。 */
  public static int runFinishSteps(ErrorReporter reporter, NamedTask... steps) {
    // Example: with three steps where the second throws, the reporter receives the second step's
    // name and the method returns 2.
    int succeeded = 0;
    for (NamedTask step : steps) {
      try {
        step.action.run();
        succeeded++;
      } catch (Throwable t) {
        reporter.report(step.name, t);
      }
    }
    return succeeded;
  }

  /**
   * Reports any throwable under the fixed step name "install" and returns false instead of
   * rethrowing.
   */
  public static boolean runGuardedInstall(Runnable install, ErrorReporter reporter) {
    try {
      install.run();
      return true;
    } catch (Throwable t) {
      reporter.report("install", t);
      return false;
    }
  }
}
