/*
 * Keeps one camera in static fields and feeds it to two renderers: an M3G Camera with its view
 * Transform, and a MascotCapsule FigureLayout. setupPerspective must run first, because it fills
 * the projection fields and the layout's screen centre and depth range. orbit then places the eye
 * on a circle around a target and hands off to lookAt. lookAt writes the shared 16-float matrix,
 * which getFocusScale, getEyeX and getEyeZ later read, and the view transform, which projectPoint
 * inverts.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController {
	private static float sinTilt = 0.0F;
	private static float cosTilt = 1.0F;
	private static float roll = 0.0F;
	private static float fov;
	private static float tanHalfFov;
	private static float yaw;
	private static float far;
	private static float near;
	private static final Camera camera = new Camera();
	private static final Transform viewTransform = new Transform();
	private static final Transform invTransform = new Transform();
	private static final float[] matrix = new float[16];
	private static final FigureLayout layout = new FigureLayout();
	private static final Vector3D eye = new Vector3D();
	private static final Vector3D center = new Vector3D();
	private static final Vector3D up = new Vector3D();

	public static void setupPerspective(float fovDeg, int cx, int cy,
			int screenWidth, int screenHeight, float nearPlane, float farPlane) {
		fov = fovDeg;
		far = farPlane;
		near = nearPlane;
		float aspect = (float) screenWidth / screenHeight;
		// Cached here so that getFocusScale does not have to call tan again on every query.
		tanHalfFov = (float) Math.tan(MathUtil.toRadians(fovDeg / 2.0F));
		camera.setPerspective(fovDeg, aspect, nearPlane, farPlane);
		int centerX = cx + screenWidth / 2;
		int centerY = cy + screenHeight / 2;
		layout.setCenter(centerX, centerY);
		// Both depth limits go through Render3D.toFixed. The near limit is kept at 1 or more and
		// the far limit at 32767 or less.
		int zMin = Math.max(1, Render3D.toFixed(nearPlane));
		int zMax = Math.min(Render3D.toFixed(farPlane), 32767);
		// Worked example: a 60 degree field of view gives (int)(60 * 11.377778) = 682.
		int paramSolidAng = (int) (fovDeg * 11.377778F);
		// If the far plane clamps to a value at or below zMin, zMax is forced to zMin + 1, so the
		// layout always gets a non-empty depth range.
		zMax = Math.max(zMin + 1, zMax);
		layout.setPerspective(zMin, zMax, paramSolidAng);
	}

	/**
	 * Precondition: the eye and the target must differ, and the view direction must not be
	 * parallel to (sinTilt, cosTilt, roll). In either case one of the lengths below is zero.
	 */
	private static void lookAt(float ex, float ey, float ez, float cx,
			float cy, float cz) {
		float dx = cx - ex;
		float dy = cy - ey;
		float dz = cz - ez;
		float len = 1.0F / (float) Math.sqrt((dx * dx + dy * dy + dz * dz));
		float fx = dx * len;
		float fy = dy * len;
		float fz = dz * len;
		// The right vector is forward × (sinTilt, cosTilt, roll). With the defaults 0, 1, 0 this
		// reduces to (-fz, 0, fx), which is forward crossed with world up.
		float rx0 = -cosTilt * fz + roll * fy;
		float ry0 = sinTilt * fz - roll * fx;
		float rz0 = -sinTilt * fy + cosTilt * fx;
		len = 1.0F / (float) Math.sqrt((rx0 * rx0 + ry0 * ry0 + rz0 * rz0));
		float rx = rx0 * len;
		float ry = ry0 * len;
		float rz = rz0 * len;
		// Up is right × forward. Both inputs are unit length and perpendicular, so the result is
		// already unit length and needs no normalising.
		float ux = -fy * rz + fz * ry;
		float uy = fx * rz - fz * rx;
		float uz = -fx * ry + fy * rx;
		// The matrix is row-major. Its first three columns are right, up and minus forward, and
		// its last column is the eye position, so it maps camera space to world space.
		matrix[0] = rx;
		matrix[1] = ux;
		matrix[2] = -fx;
		matrix[3] = ex;
		matrix[4] = ry;
		matrix[5] = uy;
		matrix[6] = -fy;
		matrix[7] = ey;
		matrix[8] = rz;
		matrix[9] = uz;
		matrix[10] = -fz;
		matrix[11] = ez;
		matrix[12] = 0.0F;
		matrix[13] = 0.0F;
		matrix[14] = 0.0F;
		matrix[15] = 1.0F;
		viewTransform.set(matrix);
		Render3D.setVector(eye, ex, ey, ez);
		// The layout receives the unit forward direction here, not the target point.
		Render3D.setVector(center, fx, fy, fz);
		Render3D.setVector(up, ux, uy, uz);
		layout.getAffineTrans().lookAt(eye, center, up);
	}

	public static void orbit(float cx, float cy, float cz, float angleDeg,
			float distance, float height) {
		yaw = angleDeg;
		// Worked example: angle 0 puts the eye at (cx, cy + height, cz - distance). Angle 90 puts
		// it at (cx - distance, cy + height, cz).
		float ex = cx - distance * (float) Math.sin(MathUtil.toRadians(angleDeg));
		float ey = height + cy;
		float ez = cz - distance * (float) Math.cos(MathUtil.toRadians(angleDeg));
		lookAt(ex, ey, ez, cx, cy, cz);
	}

	public static FigureLayout getLayout() {
		return layout;
	}

	/**
	 * The array v must hold whole 4-component vectors. They are changed in place, first into view
	 * space and then by the camera's projection matrix. The result is in clip space, and no divide
	 * by w is done.
	 */
	public static void projectPoint(float[] v) {
		invTransform.set(viewTransform);
		invTransform.invert();
		invTransform.transform(v);
		// invTransform is reused: its inverse view matrix is overwritten with the projection
		// before the second transform.
		camera.getProjection(invTransform);
		invTransform.transform(v);
	}

	/**
	 * The view direction is split into a normalised vertical part ny and horizontal part nh. The
	 * method returns 1 - (nh*ey - ny*far) / (tanHalfFov * (nh*far + ny*ey)). Worked example for a
	 * level view (ny = 0), ey = 10, far = 100 and a 90 degree fov: 1 - 10/100 = 0.9.
	 */
	public static float getFocusScale() {
		// Element 7 is the eye's y. Negating column 2 recovers the forward vector that lookAt
		// stored.
		float ey = matrix[7];
		float fx = -matrix[2];
		float fy = -matrix[6];
		float fz = -matrix[10];
		float horiz = (float) Math.sqrt((fx * fx + fz * fz));
		float len = 1.0F / (float) Math.sqrt((fy * fy + horiz * horiz));
		float ny = fy * len;
		float nh = horiz * len;
		float denomA = nh * far + ny * ey;
		float denomB = -ny * far + nh * ey;
		float denom = tanHalfFov * denomA;
		return 1.0F - (denomB / denom);
	}

	public static float getEyeX() {
		return matrix[3];
	}

	public static float getEyeZ() {
		return matrix[11];
    }
    
    public static float getFov() {
        return fov;
    }
    
    public static float getYaw() {
        return yaw;
    }

    public static float getNear() {
        return near;
    }
}
