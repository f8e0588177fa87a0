/*
 * Application class that sets up the reporter when the process starts.
 */
package io.github.zallador.tiebaquiet;

import android.app.Application;

public class TiebaQuietApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        ReporterSetup.initReporter(this);
    }
}
