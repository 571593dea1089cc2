// Plain stand-in for the phone's MascotCapsule Micro3D v3 API, with only the
// members this game calls. It renders nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private boolean transparency;

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
