import com.mascotcapsule.micro3d.v3.Graphics3D;

public interface Node3D {
    int getKind();

    void mapPoint(float normalizedX, float normalizedY, float[] xy);

    boolean isAttachedTo(Node3D other);

    float getMinX();

    float getMinY();

    float getMinZ();

    float getMaxX();

    float getMaxY();

    float getMaxZ();

    float interpolate(float start, float end);

    float getScale();

    void setBounds(float minX, float minY, float minZ,
                   float maxX, float maxY, float maxZ);

    void setPosition(float x, float y, float z);

    void render(Graphics3D graphics, float previousTime, float time);
}
