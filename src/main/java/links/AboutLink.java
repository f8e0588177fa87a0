/* One link of the about screen: a key that keeps it unique, the label shown and the url opened. */
package links;

public final class AboutLink {
    public final String key;
    public final String label;
    public final String url;

    public AboutLink(String key, String label, String url) {
        this.key = key;
        this.label = label;
        this.url = url;
    }
}
