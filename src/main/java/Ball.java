/*
 * Draws a ball and serves as a fixed circular body for the physics code. The ball has a body
 * figure, an optional shadow figure and optional flat particle quads whose colors come from the
 * ball's color. Geometry queries such as containment, depth, distance along a ray and side test
 * all measure against a circle of the given radius at the local origin. The physics queries report
 * zero, and impulses and damage are ignored. Call setColor before showing particles, because it is
 * the only path that fills the particle arrays.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Ball implements Node3D {
    /**
     * Static, so these flags are shared by every Ball instance rather than set per ball.
     */
    private static boolean showShadow = false;
    private static boolean showParticles = false;
    public final float radius;
    public float grip;
    public int color;
    private Random random = new Random();
    /**
     * 90 particles × 4 corners × 3 coordinates = 1080 fixed-point values, filled by
     * generateParticles.
     */
    private int[] particleVertices = new int[1080];
    /**
     * One packed RGB color per particle quad, 90 in all.
     */
    private int[] particleColors = new int[90];
    private Figure body;
    private Figure shadow;

    public Ball(Figure body, Figure shadow, float radius) {
        this.radius = radius;
        this.body = body;
        this.shadow = shadow;
    }

    /**
     * Rebuilds both particle arrays from the current color; until setColor is first called both
     * arrays stay all zero.
     */
    private void generateParticles() {
        int vi = 0;
        int count = 90;
        while (count-- > 0) {
            float x, z;
            // Rejection sampling draws points uniformly in the square [-radius, radius] and
            // retries until the point lies inside the circle, so each quad's first corner is
            // within the disk.
            do {
                x = 2.0f * radius * (random.nextFloat() - 0.5f);
                z = 2.0f * radius * (random.nextFloat() - 0.5f);
            } while (x * x + z * z > radius * radius);
            float w = 0.8f + random.nextFloat() * 0.0f;
            // Each quad is a square of side w in the y=0 plane, with corners in order (x,z),
            // (x2,z), (x2,z2), (x,z2); its far corner may extend past the radius.
            float x2 = x + w;
            float z2 = z + w;
            particleVertices[vi++] = Render3D.toFixed(x);
            particleVertices[vi++] = 0;
            particleVertices[vi++] = Render3D.toFixed(z);
            particleVertices[vi++] = Render3D.toFixed(x2);
            particleVertices[vi++] = 0;
            particleVertices[vi++] = Render3D.toFixed(z);
            particleVertices[vi++] = Render3D.toFixed(x2);
            particleVertices[vi++] = 0;
            particleVertices[vi++] = Render3D.toFixed(z2);
            particleVertices[vi++] = Render3D.toFixed(x);
            particleVertices[vi++] = 0;
            particleVertices[vi++] = Render3D.toFixed(z2);
        }
        int ci = 0;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        count = 90;
        while (count-- > 0) {
            // dim of 1 to 3 darkens every channel by 16, 32 or 48, clamped at 0; e.g. color
            // 0x808080 with dim 2 gives 0x606060.
            int dim = random.nextInt(3) + 1;
            particleColors[ci++] = Math.max(r - dim * 16, 0) << 16
                    | Math.max(g - dim * 16, 0) << 8
                    | Math.max(b - dim * 16, 0);
        }
    }

    public final void setColor(int color) {
        this.color = color;
        generateParticles();
    }

    public final void setTexture(Texture texture) {
        shadow.setTexture(texture);
    }

    public static void setShadowVisible(boolean show) {
        Ball.showShadow = show;
    }

    public static void setParticlesVisible(boolean show) {
        Ball.showParticles = show;
    }

    public final void drawGauge(Graphics g, int x, int y, int width, int height) {
        int halfOffset;
        // Clamps (height/2) × focus scale into 0..height-1; e.g. height 20 and scale 1.5 give 15,
        // so the top band is 15 rows and the colored band 5.
        if ((halfOffset = (int) ((height >> 1) * CameraController.getFocusScale())) < 0) {
            halfOffset = 0;
        } else if (halfOffset >= height) {
            halfOffset = height - 1;
        }
        if (!Ball.showShadow) {
            g.setColor(5477834);
            g.fillRect(x, y, width, halfOffset);
        }
        g.setColor(color);
        g.fillRect(x, y + halfOffset, width, height - halfOffset);
    }


    /**
     * Draw order is shadow (if enabled), then particles (if enabled), then body, with a flush
     * after each stage so each batch is submitted before the next is queued.
     */
    public final void render(Graphics3D g3d, float distance, float viewAngle) {
        if (Ball.showShadow) {
            Render3D.renderFigure(g3d, shadow, null);
        }
        g3d.flush();
        if (showParticles) {
            Render3D.renderPrimitives(g3d, 67110912, 90, particleVertices, particleColors);
            g3d.flush();
        }
        Render3D.renderFigure(g3d, body, null);
        g3d.flush();
    }

    public final int getKind() {
        return 0;
    }

    /**
     * Point containment: (pos[0], pos[1]) must be strictly inside the circle at local origin.
     */
    public final boolean containsPoint(float[] pos) {
        // The comparison is strict, so a point exactly on the circle returns false; only pos[0]
        // and pos[1] are read.
        if (pos[0] * pos[0] + pos[1] * pos[1] < this.radius * this.radius) {
            return true;
        }
        return false;
    }

    /**
     * 2D containment: point must be strictly inside circle at local origin.
     */
    public final boolean containsXY(float localX, float localY) {
        if (localX * localX + localY * localY < this.radius * this.radius) {
            return true;
        }
        return false;
    }

    /**
     * Positive inside the circle, zero on the boundary and negative outside; e.g. radius 2 at
     * (3,4) gives -3. depthOf and distanceTo both use it.
     */
    private float signedDepth(float localX, float localZ) {
        return this.radius - (float) Math.sqrt(localX * localX + localZ * localZ);
    }

    /**
     * Returns this.radius - distance from origin
     */
    public final float depthOf(float[] pos) {
        return signedDepth(pos[0], pos[1]);
    }

    /**
     * Returns the signed distance along the ray to the circle boundary.
     */
    public final float distanceAlongRay(float localX, float localZ, float dirPerturbation) {
        // Rotates the local point by dirPerturbation: -perp is its coordinate along the ray, dist
        // its offset across it, and chord is half the chord length. The result is perp+chord, or
        // perp-chord if that is negative; e.g. radius 2, point (0,-5), angle 0 gives perp 5, dist
        // 0, chord 2, result 7. If |dist| exceeds radius the square root is NaN, and NaN is
        // returned.
        float sin = (float) Math.sin(dirPerturbation);
        float cos = (float) Math.cos(dirPerturbation);
        float perp = -(localX * sin + localZ * cos);
        float dist = localX * cos - localZ * sin;
        float chord = (float) Math.sqrt(radius * radius - dist * dist);
        float result;
        if ((result = perp + chord) < 0.0f) {
            result = perp - chord;
        }
        return result;
    }

    /**
     * Writes the reversed direction vector into outDir and passes it to MathUtil.normalize.
     */
    public static void reflectNormal(float[] inDir, float[] outDir) {
        outDir[0] = -inDir[0];
        outDir[1] = -inDir[1];
        MathUtil.normalize(outDir, 0);
    }

    /**
     * Determines side of ray intersection.
     */
    public static int sideOf(float x, float y, float dir) {
        // Returns the sign of the rotated x coordinate; zero counts as -1.
        return (x * Math.cos(dir) - y * Math.sin(dir)) > 0.0 ? 1 : -1;
    }

    public final void velocityAt(float x, float z, float[] result) {
        // The body never moves, so every point reports zero velocity.
        result[1] = 0.0f;
        result[0] = 0.0f;
    }

    public final boolean collidesWith(Node3D other) {
        // This class's kind is 0; against any other kind the test is delegated to the other node,
        // and two kind-0 nodes never collide.
        if (other.getKind() != 0) {
            return other.collidesWith(this);
        }
        return false;
    }

    /**
     * This and the getters below all return zero, and addDamage and applyImpulse do nothing, so a
     * solver sees zero inverse mass and inertia, a position at the origin, and no restitution or
     * energy.
     */
    public final float getInverseMass() {
        return 0.0f;
    }

    public final float getInverseInertia() {
        return 0.0f;
    }

    public final float getPosX() {
        return 0.0f;
    }

    public final float getPosY() {
        return 0.0f;
    }

    public final float getBoundRadius() {
        return 0.0f;
    }

    public final float getKineticEnergy() {
        return 0.0f;
    }

    public final float getRestitution() {
        return 0.0f;
    }

    public final void addDamage(float impact, float dx, float dy) {
    }

    public final void applyImpulse(float px, float py, float ix,
                                float iy, float fx, float fy) {
    }

    /**
     * Same signed depth as depthOf, taking x and z directly.
     */
    public final float distanceTo(float x, float z) {
        return signedDepth(x, z);
    }
}
