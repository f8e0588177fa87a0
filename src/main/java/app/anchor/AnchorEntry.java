/*
 * Holds an immutable record of six values (a name, a timestamp, enabled and strict flags, a source
 * and an expiry), all set once by the constructor and never changed.
 */
package app.anchor;

public final class AnchorEntry {
   public final String name;
   public final long timestamp;
   public final boolean enabled;
   public final boolean strict;
   public final String source;
   public final long expiry;

   public AnchorEntry(String name, long timestamp, boolean enabled, boolean strict, String source, long expiry) {
      this.name = name;
      this.timestamp = timestamp;
      this.enabled = enabled;
      this.strict = strict;
      this.source = source;
      this.expiry = expiry;
   }
}
