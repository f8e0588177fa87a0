/* What XposedServiceState.queryServiceState found: a bound service, its API version, the host in scope, a host process running. */
package io.github.zallador.tiebaquiet;

public final class ServiceState {
    public final boolean bound;
    public final int apiVersion;
    public final boolean hasScope;
    public final boolean running;

    public ServiceState(boolean bound, int apiVersion, boolean hasScope, boolean running) {
        this.bound = bound;
        this.apiVersion = apiVersion;
        this.hasScope = hasScope;
        this.running = running;
    }
}
