/*
 * A package's version as AppVersions.loadVersion reads it: the version code (low 32 bits) and the
 * version name, "?" when unknown.
 */
package dialog;

public final class VersionInfo {
    public final int versionCode;
    public final String version;

    public VersionInfo(int versionCode, String version) {
        this.versionCode = versionCode;
        this.version = version;
    }
}
