// Plain stand-in for the phone's MascotCapsule Micro3D v3 API, with only the
// members this game calls. It renders nothing; it just keeps the image bytes.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    private final byte[] data;

    public Texture(byte[] data, boolean forModel) {
        this.data = data;
    }
}
