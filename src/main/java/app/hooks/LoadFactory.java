/*
 * Picks the anchor profile for a host version: the profile with that version code, else the one
 * with that version name, else the latest profile (highest version code) as an unverified fallback.
 */
package app.hooks;

import java.util.List;

import app.anchors.AnchorsConfig;
import app.anchors.ResolvedProfile;
import app.load.LoadResult;

public final class LoadFactory {
    private LoadFactory() {
    }

    public static LoadResult create(AnchorsConfig config, long hostVersionCode, String version) {
        Object byCode = config.profilesByVersionCode.get(hostVersionCode);
        if (byCode instanceof ResolvedProfile) return new LoadResult((ResolvedProfile) byCode, true);
        Object byName = version == null ? null : config.profilesByName.get(version);
        if (byName instanceof ResolvedProfile) return new LoadResult((ResolvedProfile) byName, true);
        ResolvedProfile latest = null;
        for (ResolvedProfile p : (List<ResolvedProfile>) config.profiles) {
            if (latest == null || p.versionCode > latest.versionCode) latest = p;
        }
        return new LoadResult(latest, false);
    }
}
