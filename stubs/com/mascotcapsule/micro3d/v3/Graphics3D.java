// Plain stand-in for the phone's MascotCapsule Micro3D v3 API, with only the
// members this game calls. It renders nothing and never throws.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;

    public void bind(Graphics g) {
        target = g;
    }

    public void release(Graphics g) {
        target = null;
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }

    public void drawCommandList(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int[] commands) {
    }
}
