// Plain stand-in for the phone's JSR-184 (M3G) API, with only the members
// this game calls. It renders nothing; it only does the matrix math.
package javax.microedition.m3g;

/** 4x4 float matrix, row-major like M3G; starts as identity. */
public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        m[0] = m[5] = m[10] = m[15] = 1.0f;
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    /** General 4x4 inverse (Gauss-Jordan, partial pivoting). */
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
        }
        inv[0] = inv[5] = inv[10] = inv[15] = 1.0;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0) {
                throw new ArithmeticException("singular matrix");
            }
            if (pivot != col) {
                for (int k = 0; k < 4; k++) {
                    double t = a[col * 4 + k];
                    a[col * 4 + k] = a[pivot * 4 + k];
                    a[pivot * 4 + k] = t;
                    t = inv[col * 4 + k];
                    inv[col * 4 + k] = inv[pivot * 4 + k];
                    inv[pivot * 4 + k] = t;
                }
            }
            double p = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                inv[col * 4 + k] /= p;
            }
            for (int row = 0; row < 4; row++) {
                double f = a[row * 4 + col];
                if (row != col && f != 0.0) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= f * a[col * 4 + k];
                        inv[row * 4 + k] -= f * inv[col * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    /** Multiplies each consecutive 4-element column vector of v by this matrix, in place. */
    public void transform(float[] v) {
        if (v.length % 4 != 0) {
            throw new IllegalArgumentException("length not a multiple of 4");
        }
        for (int i = 0; i < v.length; i += 4) {
            float x = v[i], y = v[i + 1], z = v[i + 2], w = v[i + 3];
            for (int r = 0; r < 4; r++) {
                v[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }
}
