/*
 * Wraps each edge treatment except NoTreatment in a NegatedEdgeTreatment, using the negated offset
 * of the shared ShapeAppearance.
 */
package app.compat;

public final class OffsetTransformer {
  public final ShapeAppearance config;

  public OffsetTransformer(ShapeAppearance config) {
    this.config = config;
  }

  public EdgeTreatment transform(EdgeTreatment treatment) {
    return treatment instanceof NoTreatment ? treatment
        : new NegatedEdgeTreatment(-config.getOffset(), treatment);
  }
}
