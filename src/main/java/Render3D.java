/*
 * Draws MascotCapsule figures, command lists and primitives through the layout from
 * CameraController, and converts float coordinates to fixed point by scale. The figure and
 * command-list paths combine a per-call transform with the layout's transform, draw, then restore
 * the old one. All paths share one scratch transform and one effect.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Render3D {
    /**
     * toFixed maps this many float units to 32767, so changing it rescales every later conversion.
     */
    public static float scale = 200.0F; // 0x43480000
    /**
     * Scratch matrix reused by every draw call; its contents last only for one call.
     */
    private static final AffineTrans workTransform;
    private static final Effect3D effect;
    private static final int[] noIndices;
    private static final AffineTrans baseRotation;

    static {
        workTransform = new AffineTrans();
        effect = new Effect3D();
        noIndices = new int[0];
        baseRotation = new AffineTrans();
        baseRotation.rotationX(-1024);
    }

    public static final void setVector(Vector3D v, float x, float y, float z) {
        v.set(toFixed(x), toFixed(y), toFixed(z));
    }

    /**
     * Truncates toward zero: with scale 200, f = 100 gives 100 * 32767 / 200 = 16383.5, stored as
     * 16383.
     */
    public static final int toFixed(float f) {
        return (int) (f * 32767.0F / Render3D.scale);
    }

    public static final void renderPrimitives(Graphics3D g3d, int type, int count, int[] indices, int[] flags) {
        // Overwrites any transparency left by drawCommands.
        Render3D.effect.setTransparency(false);
        g3d.renderPrimitives(
                (Texture) null,
                0, 0,
                CameraController.getLayout(),
                Render3D.effect,
                type,
                count,
                indices,
                Render3D.noIndices,
                Render3D.noIndices,
                flags
        );
    }

    public static final void drawCommands(Graphics3D g3d, Texture texture, int[] commands, AffineTrans trans, boolean transparent) {
        Render3D.effect.setTransparency(transparent);
        FigureLayout layout = CameraController.getLayout();
        AffineTrans prev = layout.getAffineTrans();
        Render3D.workTransform.set(trans);
        // workTransform becomes prev * trans, so trans acts before the layout transform.
        Render3D.workTransform.mul(prev, Render3D.workTransform);
        layout.setAffineTrans(Render3D.workTransform);
        g3d.drawCommandList(texture, 0, 0, layout, Render3D.effect, commands);
        layout.setAffineTrans(prev);
    }

    public static final void renderFigure(Graphics3D g3d, Figure figure, AffineTrans trans) {
        FigureLayout layout = CameraController.getLayout();
        AffineTrans prev = layout.getAffineTrans();
        // With a null trans, only the layout transform and baseRotation apply.
        if (trans != null) {
            Render3D.workTransform.set(trans);
        } else {
            Render3D.workTransform.setIdentity();
        }
        Render3D.workTransform.mul(prev, Render3D.workTransform);
        // Multiplying on the right applies baseRotation to the figure before trans and the layout
        // transform.
        Render3D.workTransform.mul(Render3D.baseRotation);
        layout.setAffineTrans(Render3D.workTransform);
        // Transparency is whatever the last renderPrimitives or drawCommands call set.
        g3d.renderFigure(figure, 0, 0, layout, Render3D.effect);
        layout.setAffineTrans(prev);
    }
}
