import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class BillboardSprite {
    private Texture texture;
    private int frameCount;
    private float frameRate;
    private float height;
    private int originX;
    private int originY;
    private int frameStride;
    private int frameHeight;
    private int[] vertexData;
    private AffineTrans transform;

    public BillboardSprite(Texture t, int originX, int originY, int sheetWidth, int sheetHeight, int frameCount, float frameRate, float width, float height) {
        vertexData = new int[23];
        transform = new AffineTrans();
        buildQuad(t, width, height);
        this.frameCount = frameCount;
        this.frameRate = frameRate;
        this.originX = originX;
        this.originY = originY;
        frameHeight = sheetHeight;
        frameStride = sheetWidth / frameCount;
    }

    private void buildQuad(Texture t, float width, float height) {
        texture = t;
        this.height = height;
        vertexData[0] = -33554431;
        vertexData[1] = 67186704;
        float r = width * 0.5F;
        float halfH = height * 0.5F;
        vertexData[2] = Render3D.toFixed(-r);
        vertexData[3] = Render3D.toFixed(-halfH);
        vertexData[4] = 0;
        vertexData[5] = Render3D.toFixed(-r);
        vertexData[6] = Render3D.toFixed(halfH);
        vertexData[7] = 0;
        vertexData[8] = Render3D.toFixed(r);
        vertexData[9] = Render3D.toFixed(halfH);
        vertexData[10] = 0;
        vertexData[11] = Render3D.toFixed(r);
        vertexData[12] = Render3D.toFixed(-halfH);
        vertexData[13] = 0;
        vertexData[14] = 0;
        vertexData[15] = 0;
        vertexData[16] = 0;
        vertexData[17] = 0;
        vertexData[18] = 0;
        vertexData[19] = 0;
        vertexData[20] = 0;
        vertexData[21] = 0;
        vertexData[22] = Integer.MIN_VALUE;
    }

    private void updateVertices(int u, int v, int w, int h) {
        int maxU = w - 1;
        int maxV = h - 1;
        vertexData[14] = originX + u;
        vertexData[15] = originY + v + maxV;
        vertexData[16] = originX + u;
        vertexData[17] = originY + v;
        vertexData[18] = originX + u + maxU;
        vertexData[19] = originY + v;
        vertexData[20] = originX + u + maxU;
        vertexData[21] = originY + v + maxV;
    }

    public final float getDuration() {
        return frameCount / frameRate;
    }

    private int wrappedFrame(float time) {
        if (time > 0.0F)
            return (int) (time * frameRate % frameCount);
        else
            return 0;
    }

    public final int cyclesAt(float time) {
        if (time > 0.0F)
            return (int) ((time * frameRate) / frameCount);
        else
            return 0;
    }

    private void drawFrame(Graphics3D g3d, AffineTrans affinetrans, int f) {
        if (f >= 0 && f < frameCount) {
            updateVertices(frameStride * f, 0, frameStride, frameHeight);
            transform.setIdentity();
            // 4096 units per full turn
            transform.rotationY((int) (11.377778F * MathUtil.toDegrees(RaceScene.getCamAngle())));
            affinetrans.mul(transform);
            transform.setIdentity();
            transform.m13 = Render3D.toFixed(height / 2.0F);
            affinetrans.mul(transform);
            Render3D.drawCommands(g3d, texture, vertexData, affinetrans, true);
            return;
        } else {
            throw new IllegalArgumentException((new StringBuffer()).append("Bad frame index: ").append(f).toString());
        }
    }

    public final void drawAt(Graphics3D g3d, AffineTrans affinetrans, float t) {
        int frame = wrappedFrame(t);
        drawFrame(g3d, affinetrans, frame);
    }
}
