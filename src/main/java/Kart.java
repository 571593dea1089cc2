import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

public final class Kart implements Node3D {

    private Texture   texture       = null;
    private Texture   altTexture    = null;
    private Figure[]  bodyFigures;
    private Figure[]  damageFigures;
    private AffineTrans scratchTrans   = new AffineTrans();
    private AffineTrans worldTrans     = new AffineTrans();
    private AffineTrans shadowTrans    = new AffineTrans();
    private AffineTrans effectTrans    = new AffineTrans();
    /**
     * Shared by all karts.
     */
    private static boolean useCloseView = false;
    private float     wheelRadius;

    private Figure wheelFigure;
    private Texture     wheelTexture    = null;
    private AffineTrans renderTrans     = new AffineTrans();
    private int       tint;
    private int[]    packet          = new int[16];
    public  Evaluator control         = null;
    private int       action;
    
    private final int         damageLevels;
    private float[]    zoneDamage;
    
    private float     impactWeightCenter;
    private float     impactWeightFront;
    private float     impactWeightSide;
    private float     impactWeightFrontCorner;
    private float     impactWeightSideCorner;
    
    /**
     * Holds classifyZone bits ORed together until clearCollisionFlags().
     */
    public  int         collisionFlags      = 0;
    private float     scoreIncrement;
    public  float     progress;
    // elapsed time, used to time the finish effect
    private float     internalTime;
    public  boolean     finished;
    public  float     finishTime          = -1;
    
    public static final int       ACT_NONE            = 0x00;
    public static final int       ACT_STEER_LEFT      = 0x01;
    public static final int       ACT_STEER_RIGHT     = 0x02;
    public static final int       ACT_ACCEL           = 0x04;
    public static final int       ACT_BRAKE           = 0x08;
    public static final int       ACT_DRIFT           = 0x10;
    
    private static final float    FOV_RADIANS         = MathUtil.toRadians(60);
    /**
     * Tangent of 60°, about 1.732, used by isInViewCone as the tangent of the cone's half-angle.
     */
    private static final float    VIEW_TAN_DEFAULT    = (float)(Math.sin(FOV_RADIANS)/Math.cos(FOV_RADIANS));
    public float     viewTan             = VIEW_TAN_DEFAULT;

    /*
     * The following parameters describe the physical properties of the kart.
     */
    private float lateralGain;
    private float driveForceScale;
    private float forceLimit;
    private float alignScale;

    private boolean speedScaledSteer = true;

    private float halfWidth, halfLength, height;
    public  float boundRadius;         // approximate circular radius

    private float frontAxle;          // distance on y axis to front axle of kart
    private float rearAxle;           // distance on y axis to rear axle of kart
    private float frontWheelX;        // distance on x axis to steering wheels
    private float sideOffset;         // distance on x axis to rear wheel meshes

    private float mass;
    private float enginePower;

    public float    inertiaYaw;         // moment of inertia about y axis
    public float    inertiaPitch;       // moment of inertia about x axis
    public float    inertiaRoll;        // moment of inertia about z axis
    public float    halfWeight;         // half of weight

    private static final float MAX_TILT_X = MathUtil.toRadians(2);
    private static final float MAX_TILT_Z = MathUtil.toRadians(1.5f);
    private float[]  input_xz          = new float[3];
    private final Random    random;
    /*
     * These are various properties of the kart that are set during a simulation step.
     */
    private float     fwdSpeed;
    private float     forceX;
    private float     forceZ;
    private float     applyTorque;

    /*
     * The state of the kart: yaw, pitch, roll and the x, y position,
     * followed by their rates, the front and rear wheel spin angles,
     * the steering angle, the target speed and the skid setting.
     */
    public  float[]  state             = new float[15];

    /**
     * Indices 0–4 are the integrated angles and positions. State Y maps to the render z axis.
     */
    private static final int THETA      = 0;
    private static final int PHI        = 1;
    private static final int PSI        = 2;
    private static final int X          = 3;
    private static final int Y          = 4;

    /**
     * Indices 5–9 are the rates of entries 0–4, in the same order.
     */
    private static final int theta      = 5;
    private static final int phi        = 6;
    private static final int psi        = 7;
    private static final int x          = 8;
    private static final int y          = 9;

    /**
     * Indices 10–14 are not integrated. They are changed only by the action, wheel-spin and
     * network code.
     */
    private static final int phiT       = 10;
    private static final int thetaT     = 11;
    private static final int phiS       = 12;
    private static final int speed      = 13;
    private static final int skidding   = 14;
  
    private float[]  l1                = new float[15];      // intermediate state for integration stages
    /**
     * Backup covers all 15 entries, including the speed setting and skidding.
     */
    private float[]  l2                = new float[15];      // only for state backup
    public  float[]  accel             = new float[5];

    /* temporary arrays for performing runge kutta integration */
    private float[]  K1                = new float[10];
    private float[]  K2                = new float[10];
    private float[]  K3                = new float[10];
    private float[]  K4                = new float[10];
    private float[]  K                 = new float[10];

    public  String      label               = null;
    public  String      tag                 = null;
    public  boolean     disabled            = false;

    private boolean     alternateTexture    = false;


    /**
     * Rates, speeds and accelerations smaller than this are treated as zero.
     */
    private static float EPSILON = 0.0000000001f;

    private void buildPacket() {
        // Despite the name, this is the half width. The shadow rectangle is 10% larger than the
        // body box.
        float halfWeight    = this.halfWidth * 1.1f;
        float halfHeight    = this.halfLength * 1.1f;

        packet[0] = 0xfe000001;
        packet[1] = 0x04010800;
        // Entries 2–13 are four (x, 0, z) corners in fixed point, and entry 14 carries the tint.
        packet[2] = Render3D.toFixed(-halfWeight);
        packet[3] = 0;
        packet[4] = Render3D.toFixed(-halfHeight);
        packet[5] = Render3D.toFixed(-halfWeight);
        packet[6] = 0;
        packet[7] = Render3D.toFixed(halfHeight);
        packet[8] = Render3D.toFixed(halfWeight);
        packet[9] = 0;
        packet[10] = Render3D.toFixed(halfHeight);
        packet[11] = Render3D.toFixed(halfWeight);
        packet[12] = 0;
        packet[13] = Render3D.toFixed(-halfHeight);
        packet[14] = tint;
        packet[15] = 0x80000000;
    }
         
    private void configure(float mass, float power,
            float halfWidth, float halfLength, float height,
            float frontAxle, float rearAxle, float driveAxle, float leftAxle) {

        this.mass       = mass;
        enginePower     = power;
        // Half of mass × 9.8 is one axle's load in the force equations.
        halfWeight      = mass * 9.8f * 0.5f;

        this.halfWidth  = halfWidth;
        this.halfLength = halfLength;
        this.height     = height;

        // For example, half extents 0.6 and 1.0 give a radius of about 1.166.
        boundRadius     = (float)Math.sqrt(halfWidth*halfWidth+halfLength*halfLength);
        
        // Box-like inertia: 0.32 × (a² + b²) × mass.
        inertiaYaw      = 0.32f * (halfWidth*halfWidth+halfLength*halfLength) * mass;
        inertiaPitch    = 0.32f * (halfWidth*halfWidth+height*height)         * mass;
        inertiaRoll     = 0.32f * (halfLength*halfLength+height*height)       * mass;

        this.frontAxle  = frontAxle;
        this.rearAxle   = rearAxle;
        
        this.frontWheelX = driveAxle;
        this.sideOffset  = leftAxle;
      
        clearExternalForces();

        buildPacket();
    }
    
    public static void setCloseView(boolean setting) {
        useCloseView = setting;
    }
    
    public final float getHeight() {
        return height * 2;
    }

    public final int getIntMass() {
        return (int) mass;
    }
    
    public final int getIntPower() {
        return (int) enginePower;
    }

    public final void setGrip(float g) {
        // With grip 1: lateralGain −1.2, driveForceScale −1.0, forceLimit 3, alignScale 0.1.
        lateralGain   = -1.2f * g;
        driveForceScale = -1.0f * g;
        forceLimit     = 3.0f * g;
        alignScale   = 0.1f * g;
    }
    
    public final void setTint(final int color) {
        // Each channel is divided by 3. For example, 0xFFFFFF gives 0x555555.
        tint =  ((color >>> 16) & 0xFF)/3 << 16
              | ((color >>> 8) & 0xFF)/3 << 8 
              | (color & 0xFF) / 3;
        // The packet is already built, so the tint must also be written into it here.
        packet[14] = tint;
    }

    public final void setTextures(final Texture defaultTexture, final Texture altTexture, boolean alternateTexture) {
        this.texture = defaultTexture;
        this.altTexture = altTexture;
        this.alternateTexture = alternateTexture;
    }

    public final void setWheelFigure(final Figure s, final Texture skins, final float wheelRadius) {
        this.wheelFigure = s;
        this.wheelRadius = wheelRadius;
        this.wheelTexture = skins;
    }
    
    public Kart(Figure[] body, Figure[] parts,
            int damageLevels,
            float mass,
            float power,
            float width,
            float length,
            float height,
            float frontAxle,
            float rearAxle,
            float drive,
            float left
    ) {

        this.zoneDamage = new float[5];
        // Impact weights: centre 1, front 0.1, side 0.5, front corner 0.08, side corner 0.4.
        this.impactWeightCenter = 1;
        this.impactWeightFront = impactWeightCenter * 0.1f;
        this.impactWeightSide = impactWeightCenter * 0.5f;
        this.impactWeightFrontCorner = impactWeightFront * 0.8f;
        this.impactWeightSideCorner = impactWeightSide * 0.8f;
        this.scoreIncrement = 0.1f;
        this.internalTime = 0.0f;
        
        this.bodyFigures     = body;
        this.damageFigures   = parts;
        this.damageLevels    = damageLevels;
        this.tint            = 0;

        this.finished        = false;

        for(int i = 0; i < 5; i++) {
            this.zoneDamage[i] = 0;
        }
        this.progress        = 0;

        setGrip(1);
        setTint(0x000000);

        this.viewTan           = VIEW_TAN_DEFAULT;
            
        configure(mass, power, width, length, height,
                frontAxle, rearAxle, drive, left);
        random = new Random();
    }
    
    /**
     * Constructs an identical copy of this kart.
     *
     * @return           copy of this kart
     */
    public final Kart copy() {
        // The copy shares figures and textures. Grip, tint, state, damage, control and tag start
        // fresh. Half extents are passed in as width and length, and configure stores them
        // unchanged, so the box dimensions carry over.
        Kart k
            = new Kart(bodyFigures,
                       damageFigures,
                       damageLevels,
                       mass,
                       enginePower,
                       halfWidth,
                       halfLength,
                       height,
                       frontAxle,
                       rearAxle,
                       frontWheelX,
                       sideOffset);
        k.setWheelFigure(wheelFigure, wheelTexture, wheelRadius);
        k.setTextures(texture, altTexture, alternateTexture);
        k.label = label;
        return k;
    }

    private static final boolean matchFlags(int a, int b) {
        // ACT_NONE matches only action 0. Any other flag matches when it shares a bit with the
        // action.
        if (a == 0) {
            return (b == 0);
        } else {
            return (b & a) != 0;
        }
    }

    /**
     * Evaluates the kart's control program to determine which
     * actions will be performed during the next physics simulation.
     *
     * @param t           time in seconds since last evaluation
     */
    public final void updateAction(float t) {
        // The control program is not consulted once the kart has finished.
        if (!finished && control != null) {
            action = control.evaluate(this, t);
        } else {
            action = ACT_NONE;
        }
    }


    /**
     * Perform the action that was determined during updateAction().
     *
     * @param t           time in seconds since last move operation
     */
    private void applyAction(float t) {
        // A finished kart ignores its action and slides to rest with the steering centred.
        if (finished) {
            idle(t);
            resetSkid();
            
        } else if (matchFlags(ACT_NONE, action)) {
            idle(t);
            
        } else {
            // When both directions are set, left wins. Drift wins over brake, and brake wins over
            // accel.
            if (matchFlags(ACT_STEER_LEFT, action)) {
                steerLeft(t);
            } else if (matchFlags(ACT_STEER_RIGHT, action)) {
                steerRight(t);
            } else {
                recenterSteer(t);
            }
            
            if (matchFlags(ACT_DRIFT, action)) {
                resetSkid();
            } else if (matchFlags(ACT_BRAKE, action)) {
                brake(t);
            } else if (matchFlags(ACT_ACCEL, action)) {
                throttle(t);
            } else {
                coastDown(t);
            }
        }
    }

    /**
     * Rate at which this kart turns its front wheels.
     *
     * @return           steering rate constant
     */
    private float getSteerRate() {
        float a;

        if (speedScaledSteer) {
            // 1.2566371 rad is 72°/s at rest, falling linearly with forward speed to a floor of
            // 24°/s, reached at speed 13.33. Reversing raises it: at speed −10 the rate is 108°/s.
            a = 1.2566371f * (1 - getForwardSpeed()/20.0f);

            if (a < 0.41887903f) {
                a = 0.41887903f;
            }
        } else {
            a = 1.2566371f;
        }
        return a;
    }

    private void steerRight(float t) {
        float a = state[phiS];

        // The steering angle stays within ±0.628 rad (36°).
        if (a > -0.62831855f) {
            float r = a - (getSteerRate() * t);
            state[phiS] = Math.max(r, -0.62831855f);
        }
    }

    private void steerLeft(float t) {
        float a = state[phiS];

        if (a < 0.62831855f) {
            float r = a + (getSteerRate() * t);
            state[phiS] = Math.min(r, 0.62831855f);
        }
    }

    private void throttle(float t) {
        // Checked before adding, so one step can lift the setting past 100. For example, 99 at t =
        // 0.1 becomes 104.
        if (state[speed] < 100) {
            state[speed] += t * 50;
        }
        state[skidding] = 0;
    }

    private void brake(float t) {
        // Near standstill, braking drives the speed setting negative, down to −35. Otherwise it
        // cuts the setting at 150/s to 0 and sets skidding to 70 for the braking force.
        if (fwdSpeed < 0.5f) {
            state[speed] -= t * 50;

            if (state[speed] < -35) { // reverse speed capped appropriately
                state[speed] = -35;
            }

            state[skidding] = 0;

        } else {
            state[speed] -= t * 150;
        
            if (state[speed] < 0) {
                state[speed] = 0;
            }
            state[skidding] = 70;
        }
    }

    private void idle(float t) {
        coastDown(t);
        recenterSteer(t);
    }
    
    private void coastDown(float t) {
        state[skidding] = 0;

        // Decays the speed setting towards 0 at 150/s from either sign without crossing it.
        if (state[speed] > 0) {
            
            state[speed] -= t * 150;

            if (state[speed] < 0) {
                state[speed] = 0;
            }

        } else {
            state[speed] += t * 150;

            if (state[speed] > 0) {
                state[speed] = 0;
            }
        }
    }

    private void recenterSteer(float t) {
        float a = state[phiS];

        // Steering returns to centre at 72°/s and snaps to 0 within the last step, so it never
        // overshoots.
        if (Math.abs(a) > 1.2566371f * t) {
            state[phiS] = a - 1.2566371f * t * MathUtil.sign(a);

        } else {
            state[phiS] = 0;
        }
    }

    private void resetSkid() {
        // A negative skidding value selects sliding friction in computeAccelerations and stops
        // rear wheel spin.
        state[skidding] = -1;
    }

    /**
     * Clears all collision flags.
     */
    public final void clearCollisionFlags() {
        collisionFlags = 0;
    }

    /**
     * Adds the specified collision flags.
     *
     * @param flags      flags to mark
     */
    private void addCollisionFlags(int flags) {
        collisionFlags |= flags;
    }

    /**
     * Determines whether this kart collides with the specified object.
     *
     * @return           true if this kart collides
     */
    public final boolean collidesWith(Node3D o) {
        
        // cull trivial cases
        if (o.distanceTo(state[X], state[Y]) > o.getBoundRadius() + boundRadius) {
            return false;
        }

        // Kind 0 is a track (Ball) and kind 1 is a kart, matching getKind().
        switch(o.getKind()) {
        case 0:
            return leavesTrack((Ball)o);
        case 1:
            return boxesOverlap((Kart)o);
        }

        return false;
    }

    /**
     * Determines whether this kart leaves the specified track.
     *
     * @param w          reference track
     * @return           true if any corner lies outside the track
     */
    private boolean leavesTrack(Ball w) {
        float xv = (float)Math.sin(state[THETA]), xu = (float)Math.cos(state[THETA]);
        float xi = xu * halfWidth, xj = xv * halfWidth;
        float xk = xu * halfLength, xl = xv * halfLength;
        return !(w.containsXY(state[X] + xi + xl, state[Y] - xj + xk) &&
                 w.containsXY(state[X] - xi - xl, state[Y] + xj - xk) &&
                 w.containsXY(state[X] - xi + xl, state[Y] + xj + xk) &&
                 w.containsXY(state[X] + xi - xl, state[Y] - xj - xk));
    }

    /**
     * Determines whether the boxes of this kart and a collision operand kart overlap.
     *
     * @param k          collision operand kart
     * @return           true if neither kart finds a separating axis
     */
    private boolean boxesOverlap(Kart k) {
        // Each call tests only the caller's two axes, so both karts must be tested to cover all
        // four axes of the rectangles.
        return !(hasSeparatingAxis(k) || k.hasSeparatingAxis(this));
    }

    /**
     * Tests the axes of this kart's box against a collision operand kart.
     *
     * @param k          collision operand kart
     * @return           true if all corners of the operand lie on one side
     *                   of this kart's box along one of its axes
     */
    private boolean hasSeparatingAxis(Kart k) {
        float xu = (float)Math.sin(state[THETA]), xv = (float)Math.cos(state[THETA]);
        float yu = (float)Math.sin(k.state[THETA]), yv = (float)Math.cos(k.state[THETA]);
        // ux and uy are the cosine and sine of the relative heading. wx and wy are the other
        // kart's centre in this kart's (side, forward) frame.
        float ux = yv*xv + yu*xu, uy = xu*yv - xv*yu;
        float dx = k.state[X] - state[X], dy = k.state[Y] - state[Y];
        float wx = dx*xv - dy*xu, wy = dx*xu + dy*xv;
        float dxi = k.halfWidth * ux, dxj = -k.halfLength * uy;
        float wxi = wx + dxi + dxj;
        float wxj = wx - dxi - dxj;

        // test x-axis
        if ((wxi < -halfWidth && wxj < -halfWidth) || (wxi > halfWidth && wxj > halfWidth)) {
            float wxk = wx + dxi - dxj;
            float wxl = wx - dxi + dxj;

            if ((wxk < -halfWidth && wxl < -halfWidth) || (wxk > halfWidth && wxl > halfWidth)) {
                return true;
            }
        }

        float dyi = k.halfWidth * uy, dyj = k.halfLength * ux;
        float wyi = wy + dyi + dyj;
        float wyj = wy - dyi - dyj;

        // test y-axis
        if ((wyi < -halfLength && wyj < -halfLength) || (wyi > halfLength && wyj > halfLength)) {
            float wyk = wy + dyi - dyj;
            float wyl = wy - dyi + dyj;

            if ((wyk < -halfLength && wyl < -halfLength) || (wyk > halfLength && wyl > halfLength)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects contact points between this kart and a collision operand wall.
     *
     * @param w          reference track
     * @param pts        array to receive constraint points
     * @return           number of corners outside the track (0 - 4)
     */
    public final int collectWallContacts(Ball w, float[] pts) {
        int n = 0;
        int ai = 0;

        final float xv = (float)Math.sin(state[THETA]), xu = (float)Math.cos(state[THETA]);
        final float xi = xu * halfWidth, xj = xv * halfWidth;
        final float xk = xu * halfLength, xl = xv * halfLength;
        
        // pts needs room for 4 × 5 floats. Corners are written in the order (+w, +l), (−w, −l),
        // (−w, +l), (+w, −l) along the side and forward axes.
        input_xz[0] = state[X] + xi + xl;
        input_xz[1] = state[Y] - xj + xk;
        if (!w.containsPoint(input_xz)) {
            ai = addWallContact(w, input_xz, pts, ai);
            n++;
        }

        input_xz[0] = state[X] - xi - xl;
        input_xz[1] = state[Y] + xj - xk;
        if (!w.containsPoint(input_xz)) {
            ai = addWallContact(w, input_xz, pts, ai);
            n++;
        }

        input_xz[0] = state[X] - xi + xl;
        input_xz[1] = state[Y] + xj + xk;
        if (!w.containsPoint(input_xz)) {
            ai = addWallContact(w, input_xz, pts, ai);
            n++;
        }

        input_xz[0] = state[X] + xi - xl;
        input_xz[1] = state[Y] - xj - xk;
        if (!w.containsPoint(input_xz)) {
            ai = addWallContact(w, input_xz, pts, ai);
            n++;
        }

        return n;
    }

    /**
     * Adds a single contact point to a contact point array.
     *
     * @param w          reference track
     * @param p          contact point to add
     * @param pts        contact point array
     * @param ai         array index to write to
     * @return           new array index after write
     */
    private static final int addWallContact(Ball w, float[] p, float[] pts, int ai) {
        // The position is stored before p is passed to reflectNormal as both input and output,
        // because the normal is read back from p.
        pts[ai++] = -w.depthOf(p);
        pts[ai++] = p[0];
        pts[ai++] = p[1];

        Ball.reflectNormal(p, p);
        pts[ai++] = p[0];
        pts[ai++] = p[1];
        return ai;
    }

    /**
     * Collects contact points between this kart and a collision operand kart.
     *
     * @param k          collision operand kart
     * @param f          if set, reverse contact orientation
     * @param pts        array to receive constraint points
     * @param ai         array index to write to
     * @return           number of interpenetrating points (0 - 2)
     */
    public final int collectKartContacts(Kart k, boolean f, float[] pts, int ai) {
        int n = ai;
        float xv = (float)Math.sin(state[THETA]), xu = (float)Math.cos(state[THETA]);
        float yv = (float)Math.sin(k.state[THETA]), yu = (float)Math.cos(k.state[THETA]);
        float ux = yu*xu + yv*xv, uy = xv*yu - xu*yv;
        float ci = k.state[X] - state[X], cj = k.state[Y] - state[Y];
        float xi = ci*xu - cj*xv, xj = ci*xv + cj*xu;
        float cxk = k.halfWidth * ux, cxl = -k.halfLength * uy;
        float cyk = k.halfWidth * uy, cyl = k.halfLength * ux;
        float x1 = xi + cxk + cxl, y1 = xj + cyk + cyl;
        float x2 = xi - cxk - cxl, y2 = xj - cyk - cyl;

        
        // Corners are tested in diagonal pairs (1, 2) and (3, 4), and at most one contact is taken
        // per diagonal, giving 0–2 contacts. The opposite corner of each pair tells findBoxContact
        // which side the operand enters from.
        if (findBoxContact(x1, y1, x2, y2, input_xz)) {
            ai += writeContact(pts, ai, xv, xu, x1, y1, f, input_xz);
        } else if (findBoxContact(x2, y2, x1, y1, input_xz)) {
            ai += writeContact(pts, ai, xv, xu, x2, y2, f, input_xz);
        }

        float x3 = xi + cxk - cxl, y3 = xj + cyk - cyl;
        float x4 = xi - cxk + cxl, y4 = xj - cyk + cyl;
        if (findBoxContact(x3, y3, x4, y4, input_xz)) {
            ai += writeContact(pts, ai, xv, xu, x3, y3, f, input_xz);
        } else if (findBoxContact(x4, y4, x3, y3, input_xz)) {
            ai += writeContact(pts, ai, xv, xu, x4, y4, f, input_xz);
        }

        // Each contact takes 5 floats: depth, world x, world y, normal x, normal y.
        return (ai - n) / 5;
    }

    /**
     * Finds the penetration depth and push direction of an operand corner
     * inside this kart's box.
     *
     * @param X             x of the operand corner in local coordinates
     * @param Y             y of the operand corner in local coordinates
     * @param x             x of the opposite operand corner
     * @param y             y of the opposite operand corner
     * @param op            receives depth and push direction
     * @return           true if the corner lies inside the box
     */
    private boolean findBoxContact(float X, float Y, float x, float y, float[] op) {
        float xax, xay;

        // test x-axis
        if (X < -halfWidth || X > halfWidth) {
            return false;
        }

        // test y-axis
        if (Y < -halfLength || Y > halfLength) {
            return false;
        }

        // The opposite corner lies outside the box on the side the operand comes from, so it picks
        // the push direction.
        if (x < -halfWidth) {
            xax = X + halfWidth;

            if (y < -halfLength) {
                xay = Y + halfLength;

                // When the two depths are within 0.1 of each other, the push is diagonal with the
                // summed depth. This avoids flipping between axes at a corner.
                if (Math.abs(xax - xay) < 0.1f) {
                    op[0] = xax + xay;
                    op[1] = -MathUtil.DIAGONAL;
                    op[2] = -MathUtil.DIAGONAL;

                } else if (xax < xay) {
                    op[0] = xax;
                    op[1] = -1.0f;
                    op[2] = 0.0f;
                } else {
                    op[0] = xay;
                    op[1] = 0.0f;
                    op[2] = -1.0f;
                }

            } else if (y > halfLength) {
                xay = halfLength - Y;

                if (Math.abs(xax - xay) < 0.1f) {
                    op[0] = xax + xay;
                    op[1] = -MathUtil.DIAGONAL;
                    op[2] = MathUtil.DIAGONAL;

                } else if (xax < xay) {
                    op[0] = xax;
                    op[1] = -1.0f;
                    op[2] = 0.0f;
                } else {
                    op[0] = xay;
                    op[1] = 0.0f;
                    op[2] = 1.0f;
                }
            } else {
                // simple x-axis push out in [-1, 0]
                op[0] = xax;
                op[1] = -1.0f;
                op[2] = 0.0f;
            }
        } else if (x > halfWidth) {
            xax = halfWidth - X;

            if (y < -halfLength) {
                xay = Y + halfLength;

                if (Math.abs(xax - xay) < 0.1f) {
                    op[0] = xax + xay;
                    op[1] = MathUtil.DIAGONAL;
                    op[2] = -MathUtil.DIAGONAL;

                } else if (xax < xay) {
                    op[0] = xax;
                    op[1] = 1.0f;
                    op[2] = 0.0f;
                } else {
                    op[0] = xay;
                    op[1] = 0.0f;
                    op[2] = -1.0f;
                }
            } else if (y > halfLength) {
                xay = halfLength - Y;

                if (Math.abs(xax - xay) < 0.1f) {
                    op[0] = xax + xay;
                    op[1] = MathUtil.DIAGONAL;
                    op[2] = MathUtil.DIAGONAL;

                } else if (xax < xay) {
                    op[0] = xax;
                    op[1] = 1.0f;
                    op[2] = 0.0f;
                } else {
                    op[0] = xay;
                    op[1] = 0.0f;
                    op[2] = 1.0f;
                }
            } else {
                // simple x-axis push out in [1, 0]
                op[0] = xax;
                op[1] = 1.0f;
                op[2] = 0.0f;
            }
        } else
          if (y < -halfLength) {
            xay = Y + halfLength;

            // simple y-axis push out in [0, -1]
            op[0] = xay;
            op[1] = 0.0f;
            op[2] = -1.0f;
        } else if (y > halfLength) {
            xay = halfLength - Y;

            // simple y-axis push out in [0, 1]
            op[0] = xay;
            op[1] = 0.0f;
            op[2] = 1.0f;
        }

        return true;
    }

    /**
     * Writes contact point data to a floating point array
     *
     * @param pts        float array receiving contact point data
     * @param ai         start index for array write operations
     * @param xv         sine of local kart's heading
     * @param xu         cosine of local kart's heading
     * @param x          x contact operand
     * @param y          y contact operand
     * @param f          if set, invert contact point data
     * @param op         normal push direction
     * @return           number of values written (should be 5)
     */
    private final int writeContact(float[] pts, int ai, float xv, float xu,
                              float x, float y, boolean f, float[] op) {
        // contact distance, x, y
        pts[ai++] = op[0];
        // Converts local (side, forward) coordinates to world coordinates with the same rotation
        // used to build the corners.
        pts[ai++] = state[X] + xu*x + xv*y;
        pts[ai++] = state[Y] - xv*x + xu*y;

        // With f set the normal is negated, so both karts of a pair can write contacts facing each
        // other.
        if (!f) {
            // contact i,j -> normal x, y
            pts[ai++] = xu * op[1] + xv * op[2];
            pts[ai]   = -xv * op[1] + xu * op[2];
        } else {
            // contact -i,-j -> normal -x,-y
            pts[ai++] = -xu * op[1] - xv * op[2];
            pts[ai]   = xv * op[1] - xu * op[2];
        }
        return 5;
    }

    /**
     * Clears all external forces accumulated by applyImpulse() calls.
     */
    public final void clearExternalForces() {
        forceX = 0;
        forceZ = 0;
        applyTorque = 0;
    }

    /**
     * Copies the current state into l2.
     */
    public final void backupState() {
        System.arraycopy(state, 0, l2, 0, 15);
    }

    /**
     * Restores the state saved by the most recent backup operation.
     */
    public final void restoreBackup() {
        System.arraycopy(l2, 0, state, 0, 15);
    }

    // ---- KART PHYSICS FUNCTIONS ----

    public final void advance(float t, boolean flag) {
        // Steps are at most 0.25 s. For example, t = 0.6 runs steps of 0.25, 0.25 and 0.1. A
        // leftover of 0.01 s or less is not simulated.
        if (t < 0.25f) {
            step(t, flag);
        } else {
            while (t > 0.01f) {
                step(Math.min(0.25f, t), flag);
                t -= 0.25f;
            }
        }
    }

    /**
     * Updates elapsed time, damage state and progress.
     *
     * @param t            time in seconds since last update
     */
    public final void tickProgress(float t) {
        // keep track of total time
        internalTime += t;

        if (!finished) {
            float dam = getDamageRatio(true);

            // check damage threshold, or a finish time a state message brought
            if (dam > 0.8f || finishTime >= 0) {
                finish();
                progress = dam;
                return;
            }

            // update progress
            progress += t * scoreIncrement;

            if (progress > dam) {
                progress = dam;
            }
        }
    }

    /**
     * Moves kart ahead by the specified time interval.
     *
     * @param t            time in seconds since last move operation
     * @param f            if set, use simple Euler step
     */
    private void step(float t, boolean f) {
        // The Euler path skips applyAction and wheel spin, so only the rigid-body state moves.
        if (f) {
            eulerStep(t);
        } else {
            applyAction(t);
            rungeKuttaStep(t);
            spinFrontWheel(t);
            spinRearWheel(t);
        }

        // limit tilt
        if (state[PHI] > MAX_TILT_X || state[PHI] < -MAX_TILT_X) {
            state[PHI] = MathUtil.clamp(state[PHI], MAX_TILT_X);
            state[phi] = 0;
        }

        if (state[PSI] > MAX_TILT_Z || state[PSI] < -MAX_TILT_Z) {
            state[PSI] = MathUtil.clamp(state[PSI], MAX_TILT_Z);
            state[psi] = 0;
        }
    }

    /**
     * Performs a simple Euler segment integration.
     *
     * @param t        time in seconds since last move operation
     */
    private void eulerStep(float t) {
        computeAccelerations(state, accel);

        float w = 0.5f * t * t;

        // update position
        state[X] += t * state[x] + w * accel[X];
        state[Y] += t * state[y] + w * accel[Y];
        state[x] += t * accel[X];
        state[y] += t * accel[Y];

        // update orientation
        state[THETA] += t * state[theta] + w * accel[THETA];
        state[PHI]   += t * state[phi] + w * accel[PHI];
        state[PSI]   += t * state[psi] + w * accel[PSI];
        state[theta] += t * accel[THETA];
        state[phi]   += t * accel[PHI];
        state[psi]   += t * accel[PSI];
    }

    /**
     * Performs a 4th-order Runge-Kutta method integration.
     *
     * @param t        time in seconds since last move operation
     */
    private void rungeKuttaStep(float t) {
        computeDerivs(state, K1, null, t);
        // Standard RK4: two half-step stages and one full-step stage, weighted 1, 2, 2, 1 and
        // divided by 6.
        computeDerivs(state, K2, K1, 0.5f * t);
        computeDerivs(state, K3, K2, 0.5f * t);
        computeDerivs(state, K4, K3, t);

        for (int i = 0; i < 10; i++) {
            K[i] = (K1[i] + 2 * (K2[i] + K3[i]) + K4[i]) / 6;
        }

        // Only entries 0–9 are integrated. addScaled copies entries 10–14 (wheel angles, steering,
        // speed setting, skidding) unchanged. Since v and u are the same array here, that copy
        // leaves them as they are.
        addScaled(state, state, K, t);
    }

    /**
     * Stores u + w * t in v; the remaining entries are copied from u.
     *
     * @param v         array to receive sum
     * @param u         first operand
     * @param w         second operand
     * @param t         time in seconds
     */
    private static final void addScaled(float[] v, float[] u, float[] w, float t) {
        int i;
        
        for (i = 0; i < w.length; i++) {
            v[i] = u[i] + w[i] * t;
        }
        // Copies the entries of u past the length of w. For 15-entry state and 10-entry
        // derivatives that is indices 10–14.
        System.arraycopy(u, i, v, i, v.length - w.length);
    }

    /**
     * Computes derivative of all configuration parameters.
     *
     * @param l         current state
     * @param K         array to receive derivatives
     * @param l1        derivatives of the previous stage, or null
     * @param t         time in seconds
     */
    private void computeDerivs(float[] l, float[] K, float[] l1, float t) {
        if (l1 == null) {
            // handle first stage where derivatives can be copied directly
            computeAccelerations(l, accel);
            
            K[0] = l[theta];
            K[1] = l[phi];
            K[2] = l[psi];
            K[3] = l[x];
            K[4] = l[y];
        } else {
            // this.l1 is scratch storage for the stage state. The parameter of the same name holds
            // the previous stage's derivatives.
            addScaled(this.l1, l, l1, t);
            computeAccelerations(this.l1, accel);
            
            K[0] = this.l1[theta];
            K[1] = this.l1[phi];
            K[2] = this.l1[psi];
            K[3] = this.l1[x];
            K[4] = this.l1[y];
        }
        // K layout: entries 0–4 are the rates of yaw, pitch, roll, X and Y, and entries 5–9 are
        // their accelerations. This matches state indices 0–9.
        System.arraycopy(accel, 0, K, 5, 5);
    }

    /**
     * Computes accelerations from current kart state.
     *
     * @param l        operand float array
     * @param out      array to receive accelerations
     */
    private void computeAccelerations(float[] l, float[] out) {
        // Forward is (sin θ, cos θ) and the side axis is (cos θ, −sin θ). The same convention is
        // used by getForwardSpeed, the corner code and classifyZone.
        float yv = (float)Math.sin(l[THETA]); 
        float yu = (float)Math.cos(l[THETA]);
        // fwdSpeed is kept in a field as a side effect. After a Runge-Kutta step it holds the
        // value from the last stage, and brake() reads that value on the next step to choose
        // between reversing and braking.
        fwdSpeed = yu * l[y] + yv * l[x];
        float sideSpeed = -yv * l[y] + yu * l[x];

        /*
         * Treat extremely small velocities as zero
         */
        if (fwdSpeed > -EPSILON && fwdSpeed < EPSILON) {
            fwdSpeed = 0;
        }
        if (sideSpeed > -EPSILON && sideSpeed < EPSILON) {
            sideSpeed = 0;
        }

        /*
         * Lateral velocity of the front and rear axles caused by yaw rate
         */
        float vi = frontAxle * l[theta];
        float vj = rearAxle * l[theta];
        float gr = Math.abs(fwdSpeed);

        /*
         * Compute front slip angle and rear slip angle
         *
         * VC          lateral speed at the front axle
         * VD          speed of front wheel along its rolling direction
         * VA          speed of front wheel along its lateral axis
         */
        float f1lat = l[phiS], f1g = (float)Math.sin(f1lat), f1l = (float)Math.cos(f1lat);
        float VC = sideSpeed + vi;
        float VD = f1l * fwdSpeed + f1g * VC;
        float VA = -f1g * fwdSpeed + f1l * VC;
        float abvd = Math.abs(VD);
        float frontSlip;
        // Below 0.5 the slip angle is taken as a linear multiple of the lateral speed, not from
        // atan2. This stops the angle jumping towards ±90° when the wheel barely rolls.
        if (abvd < 0.5f) {
            frontSlip = alignScale * VA;
        } else {
            frontSlip = MathUtil.atan2(VA, abvd);
        }
        float rearSlip;
        if (gr < 0.5f) {
            rearSlip = alignScale * (sideSpeed - vj);
        } else {
            rearSlip = MathUtil.atan2(sideSpeed - vj, gr);
        }

        /*
         * Compute side forces, where
         *
         * FC          front side forces
         * FB          rear side forces
         */
        float FC = 2 * MathUtil.clamp(driveForceScale * frontSlip, forceLimit) * halfWeight;
        float FB = 2 * MathUtil.clamp(lateralGain * rearSlip, forceLimit) * halfWeight;

        /*
         * Longitudinal force, different when skidding
         */
        float FA;
        // A negative skidding value means the wheels slide. Friction of 0.5 × forceLimit ×
        // halfWeight then opposes the motion, and below speed 0.5 it ramps linearly to zero so it
        // does not flip sign around standstill.
        if (l[skidding] < 0) {
            if (gr > 0.5) {
                FA = -0.5f * forceLimit * halfWeight * MathUtil.sign(fwdSpeed);
            } else {
                FA = -0.5f * forceLimit * halfWeight * fwdSpeed / 0.5f;
            }
        } else {
            // Drive force grows with the speed setting times engine power. The skidding term (70
            // while braking, 0 otherwise) adds a braking force against the direction of travel.
            FA = 0.1f * forceLimit * enginePower * l[speed] - 30.0f * forceLimit * l[skidding] * MathUtil.sign(fwdSpeed);
        }

        /*
         * aerodynamic drag
         */
        float drag = -(30.0f * fwdSpeed + 5.0f * fwdSpeed * gr);
        float FB2 = -(5.0f * sideSpeed * Math.abs(sideSpeed));
        // The front side force acts along the steered wheel's lateral axis. A steering angle
        // therefore moves part of it into the longitudinal direction.
        float forceLong = -f1g * FC + FA + drag;
        float forceLat = f1l * FC + FB + FB2;

        /*
         * Add accumulated external forces
         */
        forceLong += yu*forceZ + yv*forceX;
        forceLat += -yv*forceZ + yu*forceX;
        // The rear term is subtracted, so rearAxle is expected as a positive distance behind the
        // centre.
        float torque = applyTorque + frontAxle * f1l * FC - rearAxle * FB;

        float ax = forceLong / mass;
        float ay = forceLat / mass;

        out[THETA] = torque / inertiaYaw;
        // Rotates the body-frame acceleration back to world axes. This is the inverse of the
        // rotation used for fwdSpeed and sideSpeed.
        out[X] = yu * ay + yv * ax;
        out[Y] = -yv * ay + yu * ax;
        // Roll and pitch are spring-damper systems driven by force × height, with stiffness 15500
        // × lever and damping 3000.
        out[PSI] = (forceLat * height
                     - l[PSI] * 15500.0f * halfWidth
                     - l[psi] * 3000) /  inertiaRoll;

        out[PHI] = (forceLong * height
                     - l[PHI] * 15500.0f * frontAxle
                     - l[phi] * 3000) /  inertiaPitch;

        for (int i = 0; i < out.length; i++) {
            if (out[i] > -EPSILON && out[i] < EPSILON) {
                out[i] = 0;
            }
        }
    }

    /**
     * Updates rotation angle of front wheels using steering and yaw angle.
     *
     * @param t         time in seconds since last move operation
     */
    private final void spinFrontWheel(float t) {
        final float a = state[phiS] + state[THETA];
        // Distance travelled along the steered wheel's direction divided by the radius gives the
        // spin angle.
        float ds = (state[x] * (float)Math.sin(a) + state[y] * (float)Math.cos(a)) * t;
        state[phiT] += MathUtil.normalizeAngle(ds / wheelRadius);
    }

    /**
     * Updates rotation angle of rear wheels using yaw angle.
     *
     * @param t         time in seconds since last move operation
     */
    private final void spinRearWheel(float t) {
        // With skidding negative, the rear wheels do not spin.
        if (state[skidding] < 0) return;
        final float a = state[THETA];
        float ds = (state[x] * (float)Math.sin(a) + state[y] * (float)Math.cos(a)) * t;
        state[thetaT] += MathUtil.normalizeAngle(ds / wheelRadius);
    }

    // ---- USER FUNCTIONS ----

    /**
     * Applies an impulse at a world point and accumulates an external force
     * acting at the same point.
     *
     * @param px          world x coordinate
     * @param py          world y coordinate
     * @param ix          impulse x component
     * @param iy          impulse y component
     * @param fx          force x component
     * @param fy          force y component
     */
    public final void applyImpulse(float px, float py, float ix, float iy, float fx, float fy) {
        float dx = px - state[X];
        float dy = py - state[Y];
        state[x] += ix / mass;
        state[y] += iy / mass;
        // The sign convention matches velocityAt: point velocity is (vx + ω·dy, vy − ω·dx).
        state[theta] += (dy * ix - dx * iy) / inertiaYaw;
        // These forces persist across stages and steps until clearExternalForces() is called.
        forceX += fx;
        forceZ += fy;
        applyTorque += dy * fx - dx * fy;
    }

    /**
     * Computes world frame velocity of specified point.
     *
     * @param xO          world x coordinate
     * @param yO          world y coordinate
     * @param op       output array
     */
    public final void velocityAt(float xO, float yO, float[] op) {
        op[0] = state[x] + state[theta] * (yO - state[Y]);
        op[1] = state[y] - state[theta] * (xO - state[X]);
    }

    /**
     * Returns velocity of kart along local frame direction.
     *
     * @return           forward speed
     */
    public final float getForwardSpeed() {
        float v = state[THETA];
        return (float)Math.cos(v) * state[y] +
               (float)Math.sin(v) * state[x];
    }

    /**
     * Returns reference control speed.
     *
     * @return           control speed setting
     */
    public final float getSpeed() {
        return state[speed];
    }

    /**
     * Computes x-y angle to a reference point.
     *
     * @param x1          reference point x-value
     * @param y1          reference point y-value
     * @return           angle to reference point
     */
    public final float angleTo(float x1, float y1) {
        float u = (float)Math.cos(state[THETA]);
        float v = (float)Math.sin(state[THETA]);
        x1 -= state[X];
        y1 -= state[Y];
        // Returns 0 straight ahead. The sign follows the (cos θ, −sin θ) side axis.
        return MathUtil.atan2(u * x1 - v * y1, v * x1 + u * y1);
    }

    /**
     * Returns true if specified point is within the view cone.
     *
     * @param x          target x
     * @param y          target y
     * @return           true if point is inside current view extent
     */
    public final boolean isInView(float x, float y) {
        return isInViewCone(viewTan, x, y);
    }

    /**
     * Returns true if specified point is within the view cone.
     *
     * @param c          tangent of the view cone's half angle
     * @param x          target x
     * @param y          target y
     * @return           true if point is inside the view cone
     */
    private boolean isInViewCone(float c, float x, float y) {
        float u = (float)Math.cos(state[THETA]);
        float v = (float)Math.sin(state[THETA]);

        // translate origin
        x -= state[X];
        y -= state[Y];

        // rotate
        float a = u * x - v * y;
        float b = v * x + u * y;

        // b > 0 rejects points behind the kart and avoids dividing by zero. The cone's half-angle
        // has tangent c, which is tan 60° ≈ 1.732 by default.
        return   (b > 0)
              && (Math.abs(a/b) < c);
    }

    // ---- DAMAGE FUNCTIONS ----

    /**
     * Records damage at the specified world offset.
     *
     * @param i          impact magnitude
     * @param X          x offset from the kart
     * @param y          y offset from the kart
     */
    public final void addDamage(float i, float X, float y) {
        float IC;
        int temp;
        int IT = classifyZone(X, y);

        // Flag 1 or 2 alone selects slot 0 (weight 0.1) or slot 1 (weight 0.5). Combined with 4 or
        // 8, either selects slot 4 with weight 0.08 or 0.4. Flag 4 or 8 alone selects slot 2 or
        // slot 3 with weight 1.
        if ((IT & 1) != 0) {
            if ((IT & ~1) == 0) {
                temp = 0;
                IC = impactWeightFront;
            } else {
                temp = 4;
                IC = impactWeightFrontCorner;
            }
        } else if ((IT & 2) != 0) {
            if ((IT & ~2) == 0) {
                temp = 1;
                IC = impactWeightSide;
            } else {
                temp = 4;
                IC = impactWeightSideCorner;
            }
        } else if ((IT & 4) != 0) {
            temp = 2;
            IC = impactWeightCenter;
        } else { //(IT & 8)
            temp = 3;
            IC = impactWeightCenter;
        }

        // For example, an impact of 450 at weight 1 adds 1.0 to its slot.
        zoneDamage[temp] += (1.0f / 450.0f) * IC * i;
        addCollisionFlags(IT);
    }

    /**
     * Returns the total recorded damage as a ratio.
     *
     * @param b          if set, limit the result to 1
     * @return           damage ratio
     */
    public final float getDamageRatio(boolean b) {
        float d = 0;
        for (int i = 0; i < 5; i++) {
            d += zoneDamage[i];
        }
        // The ratio is the slot sum divided by 500, so the 0.8 finish threshold is a summed damage
        // of 400.
        d /= 500f;

        if (b) {
            return Math.min(d, 1.0f);
        }
        return d;
    }

    /**
     * Enforces the finished state.
     */
    private synchronized void finish() {
        finished = true;

        // record the time of finishing
        if (finishTime < 0) {
            finishTime = internalTime;
        }
    }

    /**
     * Sets the finish time and enforces the finished state.
     */
    public final void setFinishTime(float t) {
        // A negative t leaves finishTime negative, so finish() then records internalTime.
        finishTime = t;
        finish();
    }

    /**
     * Determines which zones of the kart correspond to the specified offset.
     *
     * The current kart is approximated by a box.
     * Therefore contacts may be marked on the left-right or front-back edges.
     *
     * @param x          x offset from the kart
     * @param y          y offset from the kart
     * @return           zone flags
     */
    private final int classifyZone(float x, float y) {
        float u = (float)Math.sin(state[THETA]);
        float v = (float)Math.cos(state[THETA]);
        float a = x * v - y * u;
        float b = x * u + y * v;

        float aa = Math.abs(a);
        float ab = Math.abs(b);

        int g1 = 0, g2 = 0, g = 0;

        // The dominant axis always sets its bit. The other axis's bit is added when its magnitude
        // exceeds 30% of the dominant one. For example, a = 1, b = 0.2 gives only a side bit,
        // while a = 1, b = 0.5 gives both. Even a = b = 0 returns 8, so the result is never 0.
        if (aa >= ab) {
            g1 = 1;
            if (aa * 0.3f < ab) {
                g2 = 1;
            }
        } else {
            g2 = 1;
            if (aa > ab * 0.3f) {
                g1 = 1;
            }
        }

        if (g1 != 0) {
            g = (a < 0) ? 4 : 8;
        }
        if (g2 != 0) {
            g |= (b > 0) ? 2 : 1;
        }
        return g;
    }

    // ---- GRAPHICS FUNCTIONS ----

    private final void renderWheels(Graphics3D gr, AffineTrans a, float s) {
        float hr = 0.0f;
        // Wheel spin is shown below distance 10 and steering below 15.
        boolean i = s < 10;
        boolean j = s < 15;

        wheelFigure.setTexture(alternateTexture ? texture : wheelTexture);

        /*
         * RENDER REAR WHEELS
         */
        // render right-side rear wheel
        renderTrans.set(a);
        scratchTrans.setIdentity();
        scratchTrans.m03 = Render3D.toFixed(sideOffset);
        scratchTrans.m13 = Render3D.toFixed(wheelRadius);
        scratchTrans.m23 = Render3D.toFixed(-rearAxle);
        renderTrans.mul(scratchTrans);

        // spin wheel when moving forwards or backwards
        if (i) {
            hr = MathUtil.toDegrees(state[thetaT]);
            scratchTrans.setIdentity();
            // 11.377778 is 4096/360, converting degrees to the library's angle units.
            scratchTrans.rotationX((int)(11.377778f * hr));
            renderTrans.mul(scratchTrans);
        }

        Render3D.renderFigure(gr, wheelFigure, renderTrans);
        
        // render left-side rear wheel
        renderTrans.set(a);
        scratchTrans.setIdentity();
        scratchTrans.m03 = Render3D.toFixed(-sideOffset);
        scratchTrans.m13 = Render3D.toFixed(wheelRadius);
        scratchTrans.m23 = Render3D.toFixed(-rearAxle);
        renderTrans.mul(scratchTrans);

        scratchTrans.setIdentity();
        // 0x800 is half of the 4096-unit turn, so the left wheels face outward. Their spin is
        // negated to match.
        scratchTrans.rotationY(0x800);
        renderTrans.mul(scratchTrans);

        // spin wheel when moving forwards or backwards
        if (i) {
            scratchTrans.setIdentity();
            scratchTrans.rotationX((int)(11.377778f * -hr));
            renderTrans.mul(scratchTrans);
        }

        Render3D.renderFigure(gr, wheelFigure, renderTrans);
        
        float wyaw2 = MathUtil.toDegrees(state[phiS]);

        /*
         * RENDER STEERING WHEELS
         */

        // render right-side steering wheel
        renderTrans.set(a);
        scratchTrans.setIdentity();
        scratchTrans.m03 = Render3D.toFixed(frontWheelX);
        scratchTrans.m13 = Render3D.toFixed(wheelRadius);
        scratchTrans.m23 = Render3D.toFixed(frontAxle);
        renderTrans.mul(scratchTrans);

        // steering angle
        if (j) {
            scratchTrans.setIdentity();
            scratchTrans.rotationY((int)(11.377778f * wyaw2));
            renderTrans.mul(scratchTrans);
        }

        // spin wheel when moving forwards or backwards
        if (i) {
            hr = MathUtil.toDegrees(state[phiT]);
            scratchTrans.setIdentity();
            scratchTrans.rotationX((int)(11.377778f * hr));
            renderTrans.mul(scratchTrans);
        }
        Render3D.renderFigure(gr, wheelFigure, renderTrans);

        renderTrans.set(a);
        scratchTrans.setIdentity();
        scratchTrans.m03 = Render3D.toFixed(-frontWheelX);
        scratchTrans.m13 = Render3D.toFixed(wheelRadius);
        scratchTrans.m23 = Render3D.toFixed(frontAxle);
        renderTrans.mul(scratchTrans);

        scratchTrans.setIdentity();
        // render left-side steering wheel
        if (j) {
            scratchTrans.rotationY((int)(11.377778f * (wyaw2 + 180)));
        } else {
            scratchTrans.rotationY(0x800);
        }
        renderTrans.mul(scratchTrans);

        // spin wheel when moving forwards or backwards
        if (i) {
            scratchTrans.setIdentity();
            scratchTrans.rotationX((int)(11.377778f * -hr));
            renderTrans.mul(scratchTrans);
        }
        Render3D.renderFigure(gr, wheelFigure, renderTrans);
    }

    private final void renderBody(Graphics3D gr, AffineTrans a, float s, float h, boolean flag) {
        float dx = MathUtil.toDegrees(MathUtil.normalizeAngle(MathUtil.toRadians(h) - getHeading()));

        if(s < 15) {
            // With flag set (the shadow pass), figure 3 and the effect are skipped and the
            // alternate texture is used.
            if(!flag)
                renderFigure(gr, bodyFigures[3], a, false);

            // dx is the view angle relative to the heading. Each quadrant draws the parts in a
            // different order, and each part is flushed, so the chosen order is the draw order.
            if (dx >= 90) {
                renderDamagePart(gr, 2, a, flag);
                renderDamagePart(gr, 1, a, flag);
                renderFigure(gr, bodyFigures[0], a, flag);
                renderDamagePart(gr, 0, a, flag);
                if(!flag)
                    renderEffects(gr);
                renderDamagePart(gr, 3, a, flag);
            } else if (dx >= 0) {
                renderDamagePart(gr, 2, a, flag);
                renderDamagePart(gr, 0, a, flag);
                if(!flag)
                    renderEffects(gr);
                renderFigure(gr, bodyFigures[0], a, flag);
                renderDamagePart(gr, 1, a, flag);
                renderDamagePart(gr, 3, a, flag);
            } else if (dx >= -90) {
                renderDamagePart(gr, 3, a, flag);
                renderDamagePart(gr, 0, a, flag);
                if(!flag)
                    renderEffects(gr);
                renderFigure(gr, bodyFigures[0], a, flag);
                renderDamagePart(gr, 1, a, flag);
                renderDamagePart(gr, 2, a, flag);
            } else {
                renderDamagePart(gr, 3, a, flag);
                renderDamagePart(gr, 1, a, flag);
                renderFigure(gr, bodyFigures[0], a, flag);
                renderDamagePart(gr, 0, a, flag);
                if(!flag)
                    renderEffects(gr);
                renderDamagePart(gr, 2, a, flag);
            }
        }
        else if(dx < 90 && dx > -90) {
            if(!flag)
                renderEffects(gr);
            // Beyond distance 15 a single body figure is drawn: figure 1 below 30 and figure 2
            // beyond.
            int sm = (s < 30) ? 1 : 2;
            renderFigure(gr, bodyFigures[sm], a, flag);
            
        } else {
            int t = (s < 30) ? 1 : 2;
            renderFigure(gr, bodyFigures[t], a, flag);
            if(!flag)
                renderEffects(gr);
        }
    }

    private final void renderDamagePart(Graphics3D gr, int c, AffineTrans a, boolean i) {
        // For example, 3 levels and slot damage 50 select level 1. The level is capped at the last
        // figure. damageFigures holds damageLevels figures per slot, and slot 4 picks no figure
        // here.
        int m = (int)(damageLevels * zoneDamage[c] / 100);
        m = Math.min(m, damageLevels - 1);
        renderFigure(gr, damageFigures[c*damageLevels+m], a, i);
    }

    private final void renderFigure(Graphics3D gr, Figure s, AffineTrans a, boolean i) {
        s.setTexture(i ? altTexture : texture);
        Render3D.renderFigure(gr, s, a);
        gr.flush();
    }

    /**
     * Renders the kart at the specified transform
     *
     * @param gr         rendering pipeline
     * @param s          viewing distance
     * @param h          view angle in degrees
     */
    public final void render(Graphics3D gr, float s, float h) {
        worldTrans.setIdentity();
        worldTrans.m03 = Render3D.toFixed(state[X]);
        worldTrans.m23 = Render3D.toFixed(state[Y]);

        /*
         * CONFIGURE KART RENDER PARAMTERS
         */

        scratchTrans.setIdentity();
        scratchTrans.rotationY((int)(11.377778f * MathUtil.toDegrees(state[THETA])));
        worldTrans.mul(scratchTrans);

        // Taken before pitch and roll, so the effect is not tilted. renderEffects multiplies into
        // it, so it must run at most once per render call.
        effectTrans.set(worldTrans);

        // render the shadow
        if (s < 30) {
            shadowTrans.set(worldTrans);
            // The close view flattens the body into a shadow by zeroing the y scale and lifting it
            // 0.03 above the ground. Otherwise the packet rectangle is drawn.
            if (useCloseView && s < 15) {
                // lift the shadow slightly above the ground
                scratchTrans.setIdentity();
                scratchTrans.m13 = Render3D.toFixed(0.03f);
                shadowTrans.mul(scratchTrans);
                // flatten onto the ground
                scratchTrans.setIdentity();
                scratchTrans.m11 = 0;
                shadowTrans.mul(scratchTrans);
                renderBody(gr, shadowTrans, s, 0, true);
            } else {
                Render3D.drawCommands(gr, null, packet, shadowTrans, false);
                gr.flush();
            }
        }

        // render the wheels
        if (s < 15) {
            renderWheels(gr, worldTrans, s);
        }

        /*
         * PROCEDURALY TILT KART ACROSS TRANSVERSE AND LONGITUDINAL AXES
         */

        // pitch kart
        float kpitch = MathUtil.toDegrees(-state[PHI]);
        // Tilts under 0.1° are skipped.
        if (kpitch > 0.1f || kpitch < -0.1f) {
            scratchTrans.setIdentity();
            scratchTrans.rotationX((int)(11.377778f * kpitch));
            worldTrans.mul(scratchTrans);
        }

        // roll kart
        float kroll = MathUtil.toDegrees(state[PSI]);
        if (kroll > 0.1f || kroll < -0.1f) {
            scratchTrans.setIdentity();
            scratchTrans.rotationZ((int)(11.377778f * kroll));
            worldTrans.mul(scratchTrans);
        }

        /*
         * RENDER BODY
         */
        
        renderBody(gr, worldTrans, s, h, false);
    }
    
    /*
     * Renders the finish effect once the kart has finished.
     */
    private void renderEffects(Graphics3D g)
    {
        if (finished) {
            scratchTrans.setIdentity();
            scratchTrans.m13 = Render3D.toFixed(height);
            scratchTrans.m23 = Render3D.toFixed(halfLength - 1);
            effectTrans.mul(scratchTrans);
            
            float dt = internalTime - finishTime;
            BillboardSprite s;
            if ((s = GameAssets.getSpriteTemplate(0)).cyclesAt(dt) > 0) {
                // switch to the second sprite with a random offset
                s = GameAssets.getSpriteTemplate(1);
                // Seeding from dt gives the same ±0.15 jitter for the same elapsed time.
                random.setSeed((long)(1000*dt));
                
                scratchTrans.setIdentity();
                scratchTrans.m03 = Render3D.toFixed((random.nextFloat()-0.5f)*0.3f);
                scratchTrans.m23 = Render3D.toFixed((random.nextFloat()-0.5f)*0.3f);
                effectTrans.mul(scratchTrans);
            }
            
            /* undo the kart's yaw so the sprite keeps its world orientation */
            scratchTrans.setIdentity();
            // Undoes the kart's yaw so the sprite keeps its world orientation.
            scratchTrans.rotationY((int)(11.377778f * MathUtil.toDegrees(-state[THETA])));
            effectTrans.mul(scratchTrans);
            s.drawAt(g, effectTrans, dt);
        }
        g.flush();
    }

    // ---- RESOURCE FUNCTIONS ----

    public final int getKind() {
        return 1;
    }

    public final float getInverseMass() {
        // A mass of 0 gives Infinity.
        return 1 / mass;
    }

    public final float getInverseInertia() {
        return 1 / inertiaYaw;
    }

    public final float getPosX() {
        return state[X];
    }

    public final float getPosY() {
        return state[Y];
    }

    public final float getHeading() {
        return state[THETA];
    }

    public final float getKineticEnergy() {
        return 0.5f * (mass * (state[x] * state[x] + state[y] * state[y]) +
                       inertiaYaw * state[theta] * state[theta]);
    }

    public final float distanceTo(float x, float y) {
        x = state[X] - x;
        y = state[Y] - y;
        return (float)Math.sqrt(x * x + y * y);
    }

    public final float getBoundRadius() {
        return boundRadius;
    }
    
    public final float getRestitution() {
        return 0.5f;
    }

    public final void writeState(int[] p, byte[] msg) {
        /*
         * kart
         */
        MathUtil.writeInt(msg, p, MathUtil.encodeAngle(state[THETA]));
        MathUtil.writeInt(msg, p, MathUtil.encodeAngle(state[PHI]));
        MathUtil.writeInt(msg, p, MathUtil.encodeAngle(state[PSI]));
        MathUtil.writeInt(msg, p, MathUtil.encode(state[X]));
        MathUtil.writeInt(msg, p, MathUtil.encode(state[Y]));
        MathUtil.writeInt(msg, p, MathUtil.encode(state[x]));
        MathUtil.writeInt(msg, p, MathUtil.encode(state[y]));
        MathUtil.writeInt(msg, p, MathUtil.encodeAngle(state[phiT]));
        MathUtil.writeInt(msg, p, MathUtil.encodeAngle(state[thetaT]));
        MathUtil.writeInt(msg, p, MathUtil.encodeAngle(state[phiS]));
        MathUtil.writeInt(msg, p, MathUtil.encode(state[speed]));

        /*
         * damage and finish status
         */
        for (int i = 0; i < 5; i++) {
            MathUtil.writeInt(msg, p, MathUtil.encode(zoneDamage[i]));
        }
        // Sends the finish time in milliseconds, or −1 while the kart has not finished.
        MathUtil.writeInt(msg, p, (finished ? (int)(finishTime * 1000) : -1));
    }

    public final void readState(int[] p, byte[] msg) {
        /*
         * kart
         */
        state[THETA]    = MathUtil.decodeAngle(MathUtil.readInt(msg, p));
        state[PHI]      = MathUtil.decodeAngle(MathUtil.readInt(msg, p));
        state[PSI]      = MathUtil.decodeAngle(MathUtil.readInt(msg, p));
        state[X]        = MathUtil.decode(MathUtil.readInt(msg, p));
        state[Y]        = MathUtil.decode(MathUtil.readInt(msg, p));
        state[x]        = MathUtil.decode(MathUtil.readInt(msg, p));
        state[y]        = MathUtil.decode(MathUtil.readInt(msg, p));
        state[phiT]     = MathUtil.decodeAngle(MathUtil.readInt(msg, p));
        state[thetaT]   = MathUtil.decodeAngle(MathUtil.readInt(msg, p));
        state[phiS]     = MathUtil.decodeAngle(MathUtil.readInt(msg, p));
        state[speed]    = MathUtil.decode(MathUtil.readInt(msg, p));

        /*
         * damage and finish status
         */
        for (int i = 0; i < 5; i++) {
            zoneDamage[i] = MathUtil.decode(MathUtil.readInt(msg, p));
        }

        // Only a positive time is accepted, and only while not finished. tickProgress then calls
        // finish() because finishTime is set. A time of 0 ms, like the −1 sent by a kart that has
        // not finished, is ignored.
        int t = MathUtil.readSignedInt(msg, p);

        if (!finished) {
          if (t > 0) {
            finishTime = t / 1000f;
          }
        }
    }
}
