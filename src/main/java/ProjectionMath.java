/**
 * Fills a homogeneous vector with w set to 1, and maps clip coordinates to viewport pixels by
 * dividing by w.
 */
public final class ProjectionMath {
    public static final void setVector4(float x, float y, float z, float[] v) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
        v[3] = 1.0F;
    }

    public static final void projectToScreen(int x, int y, int width, int height, float[] v) {
        // For a width of 640, x 0 and v[0] of 0, the result is 320, the centre; y is flipped
        // because screen rows grow downward.
        v[0] = x + (width >> 1) * (1.0F + v[0] / v[3]);
        v[1] = y + (height >> 1) * (1.0F - v[1] / v[3]);
    }
}
