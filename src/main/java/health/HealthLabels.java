/* The anchor health section's texts, read from resources on the UI thread. */
package health;

public final class HealthLabels {
    public final String category;
    public final String baseline;
    public final String verified;
    public final String unverified;
    public final String singleTable;
    public final String allAvailable;
    public final String prefixReview;
    public final String prefixMissed;

    public HealthLabels(String category, String baseline, String verified, String unverified, String singleTable,
            String allAvailable, String prefixReview, String prefixMissed) {
        this.category = category;
        this.baseline = baseline;
        this.verified = verified;
        this.unverified = unverified;
        this.singleTable = singleTable;
        this.allAvailable = allAvailable;
        this.prefixReview = prefixReview;
        this.prefixMissed = prefixMissed;
    }
}
