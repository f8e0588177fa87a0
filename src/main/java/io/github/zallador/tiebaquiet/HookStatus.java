/* One feature's reported state: registration and skip texts, hit and error counts. */
package io.github.zallador.tiebaquiet;

public final class HookStatus {
    public final String registration;
    public final String skip;
    public final long hit;
    public final long error;
    public final boolean reported;

    public HookStatus(String registration, String skip, long hit, long error, boolean reported) {
        this.registration = registration;
        this.skip = skip;
        this.hit = hit;
        this.error = error;
        this.reported = reported;
    }
}
