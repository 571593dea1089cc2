// Plain stand-in for the phone's MascotCapsule Micro3D v3 API, with only the
// members this game calls. It renders nothing; it only does the matrix math.
package com.mascotcapsule.micro3d.v3;

/** 3x4 fixed-point affine matrix (4096 = 1.0); the implied bottom row is 0 0 0 1. */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        m00 = 4096; m01 = 0;    m02 = 0;    m03 = 0;
        m10 = 0;    m11 = 4096; m12 = 0;    m13 = 0;
        m20 = 0;    m21 = 0;    m22 = 4096; m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** this = this * a */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b; safe when a or b is this (everything is read before writing). */
    public void mul(AffineTrans a, AffineTrans b) {
        long a00 = a.m00, a01 = a.m01, a02 = a.m02, a03 = a.m03;
        long a10 = a.m10, a11 = a.m11, a12 = a.m12, a13 = a.m13;
        long a20 = a.m20, a21 = a.m21, a22 = a.m22, a23 = a.m23;
        long b00 = b.m00, b01 = b.m01, b02 = b.m02, b03 = b.m03;
        long b10 = b.m10, b11 = b.m11, b12 = b.m12, b13 = b.m13;
        long b20 = b.m20, b21 = b.m21, b22 = b.m22, b23 = b.m23;
        m00 = (int) ((a00 * b00 + a01 * b10 + a02 * b20) >> 12);
        m01 = (int) ((a00 * b01 + a01 * b11 + a02 * b21) >> 12);
        m02 = (int) ((a00 * b02 + a01 * b12 + a02 * b22) >> 12);
        m03 = (int) (((a00 * b03 + a01 * b13 + a02 * b23) >> 12) + a03);
        m10 = (int) ((a10 * b00 + a11 * b10 + a12 * b20) >> 12);
        m11 = (int) ((a10 * b01 + a11 * b11 + a12 * b21) >> 12);
        m12 = (int) ((a10 * b02 + a11 * b12 + a12 * b22) >> 12);
        m13 = (int) (((a10 * b03 + a11 * b13 + a12 * b23) >> 12) + a13);
        m20 = (int) ((a20 * b00 + a21 * b10 + a22 * b20) >> 12);
        m21 = (int) ((a20 * b01 + a21 * b11 + a22 * b21) >> 12);
        m22 = (int) ((a20 * b02 + a21 * b12 + a22 * b22) >> 12);
        m23 = (int) (((a20 * b03 + a21 * b13 + a22 * b23) >> 12) + a23);
    }

    /** Sets this to a rotation about X; 4096 = full turn. */
    public void rotationX(int angle) {
        double r = angle * (Math.PI * 2.0 / 4096.0);
        int c = (int) Math.round(Math.cos(r) * 4096.0);
        int s = (int) Math.round(Math.sin(r) * 4096.0);
        setIdentity();
        m11 = c; m12 = -s;
        m21 = s; m22 = c;
    }

    /** Sets this to a rotation about Y; 4096 = full turn. */
    public void rotationY(int angle) {
        double r = angle * (Math.PI * 2.0 / 4096.0);
        int c = (int) Math.round(Math.cos(r) * 4096.0);
        int s = (int) Math.round(Math.sin(r) * 4096.0);
        setIdentity();
        m00 = c;  m02 = s;
        m20 = -s; m22 = c;
    }

    /** Sets this to a rotation about Z; 4096 = full turn. */
    public void rotationZ(int angle) {
        double r = angle * (Math.PI * 2.0 / 4096.0);
        int c = (int) Math.round(Math.cos(r) * 4096.0);
        int s = (int) Math.round(Math.sin(r) * 4096.0);
        setIdentity();
        m00 = c; m01 = -s;
        m10 = s; m11 = c;
    }

    /**
     * Sets this to a view matrix for an eye at position looking along the
     * direction look. Camera space: x right, y down, z forward (depth > 0).
     * Degenerate input (zero look, or look parallel to up) leaves zero rows.
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        long zx = look.x, zy = look.y, zz = look.z;
        long len = (long) Math.sqrt((double) zx * zx + (double) zy * zy + (double) zz * zz);
        if (len != 0) {
            zx = (zx << 12) / len;
            zy = (zy << 12) / len;
            zz = (zz << 12) / len;
        }
        // x = look cross up (points right), then normalized
        long xx = zy * up.z - zz * up.y;
        long xy = zz * up.x - zx * up.z;
        long xz = zx * up.y - zy * up.x;
        len = (long) Math.sqrt((double) xx * xx + (double) xy * xy + (double) xz * xz);
        if (len != 0) {
            xx = (long) ((double) xx * 4096.0 / len);
            xy = (long) ((double) xy * 4096.0 / len);
            xz = (long) ((double) xz * 4096.0 / len);
        }
        // y = z cross x (points down)
        long yx = (zy * xz - zz * xy) >> 12;
        long yy = (zz * xx - zx * xz) >> 12;
        long yz = (zx * xy - zy * xx) >> 12;
        long px = position.x, py = position.y, pz = position.z;
        m00 = (int) xx; m01 = (int) xy; m02 = (int) xz;
        m10 = (int) yx; m11 = (int) yy; m12 = (int) yz;
        m20 = (int) zx; m21 = (int) zy; m22 = (int) zz;
        m03 = (int) (-(xx * px + xy * py + xz * pz) >> 12);
        m13 = (int) (-(yx * px + yy * py + yz * pz) >> 12);
        m23 = (int) (-(zx * px + zy * py + zz * pz) >> 12);
    }
}
