/*
 * Contract for a body with a planar position, bound radius, inverse mass and inertia, restitution
 * and point velocity for collision response, which takes impulses and damage and renders itself
 * through Graphics3D.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public interface Node3D {
    int getKind();

    void velocityAt(float x, float y, float[] velocity);

    boolean collidesWith(Node3D other);

    float getInverseMass();

    float getInverseInertia();

    float getPosX();

    float getPosY();

    float getBoundRadius();

    float getKineticEnergy();

    float distanceTo(float x, float y);

    float getRestitution();

    void applyImpulse(float px, float py, float ix,
                   float iy, float fx, float fy);

    void addDamage(float impact, float dx, float dy);

    void render(Graphics3D graphics, float distance, float viewAngle);
}
