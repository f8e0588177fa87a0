/*
 * Opens the framework's remote preference groups for the app (kind 5: the store's groups, kind 6:
 * the config cache reopening its group) through the bound XposedService; with no service bound it
 * throws, and callers treat the group as unavailable.
 */
package scheduler;

import android.content.SharedPreferences;

import io.github.libxposed.service.XposedService;
import io.github.zallador.tiebaquiet.XposedServiceState;

public final class PrefsFactory {
    public final int kind;

    public PrefsFactory(int kind) {
        this.kind = kind;
    }

    public SharedPreferences openPreferences(String group) {
        XposedService service = XposedServiceState.serviceRef.get();
        if (service == null) throw new IllegalStateException("Xposed service not bound");
        return service.getRemotePreferences(group);
    }
}
