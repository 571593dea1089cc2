// Plain stand-in for the phone's MascotCapsule Micro3D v3 API, with only the
// members this game calls. It renders nothing; it just keeps the model bytes.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private final byte[] data;
    private Texture texture;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
