/*
 * The anchor profile picked for the installed host version: value is the profile (null when the
 * config has none), active is true when the host version matched it exactly, by version code or by
 * version name, and false when the latest profile stands in for an unknown version.
 */
package app.load;

import app.anchors.ResolvedProfile;

public final class LoadResult {
    public final ResolvedProfile value;
    public final boolean active;

    public LoadResult(ResolvedProfile value, boolean active) {
        this.value = value;
        this.active = active;
    }
}
