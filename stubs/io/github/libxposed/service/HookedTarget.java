/* Stand-in for the Xposed service's HookedTarget: a process the module is loaded into. */
package io.github.libxposed.service;

public final class HookedTarget {
    private final String processName;

    public HookedTarget(String processName) {
        this.processName = processName;
    }

    public String getProcessName() {
        return processName;
    }
}
