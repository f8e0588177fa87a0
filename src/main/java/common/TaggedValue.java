/* A value with the small tag that tells its users what it holds (15: the allowed report keys, 18 and 22: a report config). */
package common;

public final class TaggedValue {
    public final int tag;
    public final Object value;

    public TaggedValue(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }
}
