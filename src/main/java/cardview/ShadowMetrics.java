/*
 * Padding that a card's shadow needs: the shadow size on each side, 1.5 times it vertically for the
 * light from above, plus what a rounded corner leaves uncovered when overlap is prevented.
 */
package cardview;

public final class ShadowMetrics {
    private static final double COS_45 = Math.cos(Math.toRadians(45));

    private ShadowMetrics() {
    }

    public static float horizontalPadding(float shadowSize, float cornerRadius, boolean forCorners) {
        return forCorners ? (float) (shadowSize + (1 - COS_45) * cornerRadius) : shadowSize;
    }

    public static float verticalPadding(float shadowSize, float cornerRadius, boolean forCorners) {
        float vertical = shadowSize * 1.5f;
        return forCorners ? (float) (vertical + (1 - COS_45) * cornerRadius) : vertical;
    }
}
