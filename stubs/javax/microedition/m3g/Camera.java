// Plain stand-in for the phone's JSR-184 (M3G) API, with only the members
// this game calls. It renders nothing; it only builds the projection matrix.
package javax.microedition.m3g;

public class Camera {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int type = GENERIC;
    private float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f || far <= 0.0f
                || near == far) {
            throw new IllegalArgumentException();
        }
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
        type = PERSPECTIVE;
    }

    /** Writes the OpenGL-style projection into t (identity until setPerspective) and returns its type. */
    public int getProjection(Transform t) {
        float[] p = new float[16];
        if (type == PERSPECTIVE) {
            float h = (float) Math.tan(Math.toRadians(fovy) / 2.0);
            p[0] = 1.0f / (aspectRatio * h);
            p[5] = 1.0f / h;
            p[10] = -(near + far) / (far - near);
            p[11] = -2.0f * near * far / (far - near);
            p[14] = -1.0f;
        } else {
            p[0] = p[5] = p[10] = p[15] = 1.0f;
        }
        t.set(p);
        return type;
    }
}
