// Plain stand-in for the phone's MascotCapsule Micro3D v3 API, with only the
// members this game calls. It renders nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans = new AffineTrans();
    private int centerX, centerY;
    private int zNear, zFar, angle;

    public void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }

    public void setPerspective(int zNear, int zFar, int angle) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.angle = angle;
    }

    /** Keeps the very object passed (not a copy). */
    public void setAffineTrans(AffineTrans trans) {
        if (trans == null) {
            throw new NullPointerException();
        }
        this.trans = trans;
    }

    /** Never null: an identity matrix until setAffineTrans is called. */
    public AffineTrans getAffineTrans() {
        return trans;
    }
}
