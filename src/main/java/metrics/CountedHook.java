package metrics;

/** A spec whose hooks are counted per feature key (hits and errors in FeatureStore). */
public interface CountedHook {
}
