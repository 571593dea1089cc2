public final class MathUtil {
    public static final float DIAGONAL = 0.70710677F;

    private static final float PI = 3.1415927F;
    private static final float HALF_PI = 1.5707964F;
    private static final float SIXTH_PI = 0.5235988F;
    private static final float TWO_PI = 6.2831855F;
    private static final double PI_D = Math.PI;
    private static final double TWO_PI_D = 2.0 * Math.PI;
    private static final float SQRT3 = 1.7320508F;
    private static final float TAN_PI_12 = 0.2679492F;

    public static final float toRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    public static final float degreesToRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    public static final float toDegrees(float radians) {
        return (float) Math.toDegrees(radians);
    }

    // Wraps to (-pi, pi].
    public static final float wrapAngle(float a) {
        if (a > -PI && a <= PI) {
            return a;
        }
        float r = (float) (a - TWO_PI_D * Math.ceil((a - PI_D) / TWO_PI_D));
        if (r <= -PI) {
            r += TWO_PI;
        } else if (r > PI) {
            r -= TWO_PI;
        }
        return r;
    }

    public static final float normalizeAngle(float a) {
        return wrapAngle(a);
    }

    // CLDC 1.1 has no Math.atan2; error is below 1e-6 rad.
    public static final float atan2(float y, float x) {
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        if (ax == 0.0F && ay == 0.0F) {
            return 0.0F;
        }
        float a;
        if (ay > ax) {
            a = HALF_PI - atanUnit(ax / ay);
        } else {
            a = atanUnit(ay / ax);
        }
        if (x < 0.0F) {
            a = PI - a;
        }
        return y < 0.0F ? -a : a;
    }

    // atan(t) for t in [0, 1]: reduced to |u| <= tan(pi/12), then a short series.
    private static final float atanUnit(float t) {
        float base = 0.0F;
        if (t > TAN_PI_12) {
            t = (t * SQRT3 - 1.0F) / (t + SQRT3);
            base = SIXTH_PI;
        }
        float t2 = t * t;
        return base + t * (1.0F - t2 * (0.33333334F - t2 * (0.2F - t2 * (0.14285715F - t2 * 0.11111111F))));
    }

    public static final float approach(float dt, float current, float target, float rate) {
        return current + (target - current) * Math.min(1.0F, rate * dt);
    }

    public static final float clamp(float v, float limit) {
        if (v > limit) {
            return limit;
        }
        if (v < -limit) {
            return -limit;
        }
        return v;
    }

    public static final int clamp(int v, int min, int max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    public static final float sign(float v) {
        if (v > 0.0F) {
            return 1.0F;
        }
        if (v < 0.0F) {
            return -1.0F;
        }
        return 0.0F;
    }

    public static final float signOf(float v) {
        return sign(v);
    }

    public static final boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) < 0.001F;
    }

    // Normalizes the 2-D vector v[off], v[off + 1] in place.
    public static final void normalize(float[] v, int off) {
        float len = (float) Math.sqrt(v[off] * v[off] + v[off + 1] * v[off + 1]);
        if (len > 0.0F) {
            v[off] /= len;
            v[off + 1] /= len;
        }
    }

    // hue in degrees (0 red, 60 yellow, 120 green), brightness 0..255 -> 0xRRGGBB.
    public static final int makeColor(int hue, int brightness) {
        int h = hue % 360;
        if (h < 0) {
            h += 360;
        }
        int v = clamp(brightness, 0, 255);
        int rise = v * (h % 60) / 60;
        int fall = v - rise;
        int r, g, b;
        switch (h / 60) {
            case 0:  r = v;    g = rise; b = 0;    break;
            case 1:  r = fall; g = v;    b = 0;    break;
            case 2:  r = 0;    g = v;    b = rise; break;
            case 3:  r = 0;    g = fall; b = v;    break;
            case 4:  r = rise; g = 0;    b = v;    break;
            default: r = v;    g = 0;    b = fall; break;
        }
        return (r << 16) | (g << 8) | b;
    }

    public static final int blendColor(int hue, int brightness) {
        return makeColor(hue, brightness);
    }

    // Zig-zag varint: 7 bits per byte, high bit set when more bytes follow.
    // |value| < 64 takes 1 byte, |value| < 8192 takes 2, any int at most 5.
    public static final void writeInt(byte[] buf, int[] offset, int value) {
        int z = (value << 1) ^ (value >> 31);
        int p = offset[0];
        while ((z & ~0x7F) != 0) {
            buf[p++] = (byte) ((z & 0x7F) | 0x80);
            z >>>= 7;
        }
        buf[p++] = (byte) z;
        offset[0] = p;
    }

    public static final int readInt(byte[] buf, int[] offset) {
        int p = offset[0];
        int z = 0;
        int shift = 0;
        int b;
        do {
            b = buf[p++];
            z |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && shift < 35);
        offset[0] = p;
        return (z >>> 1) ^ -(z & 1);
    }

    public static final int readSignedInt(byte[] buf, int[] offset) {
        return readInt(buf, offset);
    }

    // Fixed point, 1/100 resolution.
    public static final int encode(float v) {
        return (int) Math.floor(v * 100.0 + 0.5);
    }

    public static final float decode(int v) {
        return v / 100.0F;
    }

    // Wrapped to (-pi, pi], 1/1000 rad resolution.
    public static final int encodeAngle(float radians) {
        return (int) Math.floor(wrapAngle(radians) * 1000.0 + 0.5);
    }

    public static final float decodeAngle(int v) {
        return v / 1000.0F;
    }

    // ROT47 over the printable range 33..126.
    public static final String decodeString(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 33 && c <= 126) {
                c = (char) (33 + (c - 33 + 47) % 94);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // "M:SS.cc"; a negative time means no time.
    public static final String formatTime(float seconds) {
        if (seconds < 0.0F) {
            return "--:--.--";
        }
        StringBuffer sb = new StringBuffer(8);
        NumberText.appendTime(sb, 0, (int) Math.floor(seconds * 1000.0 + 0.5), ":.", false);
        return sb.toString();
    }
}
