/**
 * Resolves collisions among a set of bodies for one frame, using a shared static contact cache.
 * solve tests every pair, and solvePair classifies each colliding pair from its averaged contact
 * rows. When a pair cannot be resolved, the frame's time step is bisected: every body from index 1
 * is restored and re-advanced with a smaller or larger dt, for up to four passes. The contacts
 * recorded in the final pass are turned into normal and friction impulses, with any kinetic energy
 * lost turned into damage and effects. Pair flags written during a solve become the previous-frame
 * flags for the next solve through swapFlags.
 */
public final class PhysicsSolver {

    private static final int CONSTRAINT_CACHE_SIZE = 10;
    private static final int SOLVER_SCRATCH_SIZE = 20;

    /**
     * Bitmasks indexed by the first body, with one bit per second body. activeFlags holds pairs
     * touching in the previous solve and pendingFlags collects this solve's pairs. The first index
     * must be below CONSTRAINT_CACHE_SIZE and the second below 32.
     */
    private static int[] activeFlags;
    private static int[] pendingFlags;
    private static int contactCount;

    /**
     * Parallel per-contact arrays indexed up to contactCount, so at most CONSTRAINT_CACHE_SIZE + 1
     * contacts fit in one pass.
     */
    private static int[] bodyIndexA;
    private static int[] bodyIndexB;
    private static float[] contactDepth;
    private static float[] contactX;
    private static float[] contactY;
    private static float[] contactNormalX;
    private static float[] contactNormalY;
    private static float[] contactNormalVel;
    private static float[] contactTangentVel;

    /**
     * Contact rows of 5 floats each (depth, x, y, normal x, normal y), filled by the Kart collect
     * methods; 20 floats hold four rows.
     */
    private static float[] solverScratch;
    private static float[] velA;
    private static float[] velB;

    static {
        activeFlags = new int[CONSTRAINT_CACHE_SIZE];
        pendingFlags = new int[CONSTRAINT_CACHE_SIZE];

        contactCount = 0;

        bodyIndexA = new int[CONSTRAINT_CACHE_SIZE + 1];
        bodyIndexB = new int[CONSTRAINT_CACHE_SIZE + 1];
        contactDepth = new float[CONSTRAINT_CACHE_SIZE + 1];
        contactX = new float[CONSTRAINT_CACHE_SIZE + 1];
        contactY = new float[CONSTRAINT_CACHE_SIZE + 1];
        contactNormalX = new float[CONSTRAINT_CACHE_SIZE + 1];
        contactNormalY = new float[CONSTRAINT_CACHE_SIZE + 1];
        contactNormalVel = new float[CONSTRAINT_CACHE_SIZE + 1];
        contactTangentVel = new float[CONSTRAINT_CACHE_SIZE + 1];

        solverScratch = new float[SOLVER_SCRATCH_SIZE];
        velA = new float[2];
        velB = new float[2];
    }

    private static final void swapFlags() {
        System.arraycopy(pendingFlags, 0, activeFlags, 0, pendingFlags.length);
        // Clears the pending masks so the next solve starts with no pairs recorded.
        for (int i = 0; i < pendingFlags.length; pendingFlags[i++] = 0);
    }

    private static final boolean isFlagSet(int bit, int index) {
        return (activeFlags[bit] & (1 << index)) != 0;
    }

    private static final void setFlag(int bit, int index) {
        pendingFlags[bit] |= 1 << index;
    }

    private static final void addContact(int bodyA, int bodyB, float[] contactData, float normalVel, float tangentVel) {
        // Marks the pair as touching so the next solve treats it as an existing contact.
        setFlag(bodyA, bodyB);

        bodyIndexA[contactCount] = bodyA;
        bodyIndexB[contactCount] = bodyB;
        contactDepth[contactCount] = contactData[0];
        contactX[contactCount] = contactData[1];
        contactY[contactCount] = contactData[2];
        contactNormalX[contactCount] = contactData[3];
        contactNormalY[contactCount] = contactData[4];
        contactNormalVel[contactCount] = normalVel;
        contactTangentVel[contactCount] = tangentVel;

        ++contactCount;
    }

    private static void resetContacts() {
        contactCount = 0;
    }

    private static final int countContactRows(Node3D objA, Node3D objB) {
        int count = 0;
        // Kind 0 treats objA as a Ball checked against the kart's walls. Otherwise both karts
        // contribute rows, the second writing at offset row*5 after the first's rows.
        if (objA.getKind() == 0) {
            Ball ball = (Ball)objA;
            Kart kart = (Kart)objB;
            count = kart.collectWallContacts(ball, solverScratch);
        }
        else {
            Kart kartA = (Kart)objA;
            Kart kartB = (Kart)objB;
            int row = kartA.collectKartContacts(kartB, false, solverScratch, 0);
            count = row + kartB.collectKartContacts(kartA, true, solverScratch, row * 5);
        }
        return count;
    }

    private static final boolean solvePair(Node3D[] objects, int a, int b, int iteration) {
        Node3D objA = objects[a];
        Node3D objB = objects[b];
        int n = countContactRows(objA, objB);
        if (n <= 0) {
            return false;
        }
        // Returns false when the pair is unresolved, which makes solve bisect the step. The rows
        // are averaged into row 0, and the relative velocity at the contact point is projected
        // onto the normal and onto the tangent (-ny, nx).
        float maxDepth = 0.1f;
        float maxApproachSpeed = 0.5f;
        averageSamples(n, solverScratch);
        objA.velocityAt(solverScratch[1], solverScratch[2], velA);
        objB.velocityAt(solverScratch[1], solverScratch[2], velB);
        float dx = velA[0] - velB[0];
        float dy = velA[1] - velB[1];
        float nx = solverScratch[3];
        float ny = solverScratch[4];
        float normalVel = nx * dx + ny * dy;
        float tangentVel = -ny * dx + nx * dy;
        // iteration runs from 1 to 4, so the last pass always records the contact and accepts it.
        if (iteration >= 4) {
            addContact(a, b, solverScratch, normalVel, tangentVel);
        }
        else if (normalVel > maxApproachSpeed) {
            if (!(solverScratch[0] <= maxDepth)) {
                return false;
            }
            addContact(a, b, solverScratch, normalVel, tangentVel);
        }
        else if (isFlagSet(a, b)) {
            if (solverScratch[0] <= maxDepth) {
                addContact(a, b, solverScratch, normalVel, tangentVel);
            }
        }
        else if (solverScratch[0] > maxDepth) {
            return false;
        }
        return true;
    }

    public static final float solve(Node3D[] objects, int count, float dt) {
        // Returns the time actually advanced. From dt 1: an unresolved pass gives 0.5, then a pass
        // with no contact gives 0.75, then an unresolved pass gives 0.625. The first pass with no
        // contact returns the full dt without rewinding.
        float dtStep = dt;
        int iteration = 0;
        boolean moved = false;
        while (iteration++ < 4) {
            boolean hasContact = false;
            boolean stable = true;
            resetContacts();
            // Scanning stops at the first unstable pair, because the pass will be redone with a
            // new dt.
            for (int i = 0; i < count - 1 && stable; ++i) {
                Node3D objA = objects[i];
                for (int j = i + 1; j < count; ++j) {
                    if (objA.collidesWith(objects[j])) {
                        hasContact = true;
                        if (!(stable = solvePair(objects, i, j, iteration))) {
                            break;
                        }
                    }
                }
            }
            // bisect the time step: step back on unresolved contacts, forward otherwise
            if (hasContact) {
                if (stable) {
                    break;
                }
                moved = true;
                dtStep /= 2.0f;
                dt -= dtStep;
            }
            else {
                if (!moved) break;
                dtStep /= 2.0f;
                dt += dtStep;
            }
            // rewind the bodies and integrate them again with the adjusted step
            for (int k = 1; k < count; ++k) {
                Kart kart = (Kart)objects[k];
                kart.restoreBackup();
                kart.advance(dt, true);
            }
        }
        for (int i = 1; i < count; ++i) {
            ((Kart)objects[i]).clearExternalForces();
        }
        if (contactCount > 0) {
            applyContacts(objects, dt);
        }
        // Swapping runs even with no contacts, so pairs no longer touching lose their flag.
        swapFlags();
        return dt;
    }

    private static void applyContacts(
            Node3D[] objects,
            float dt
    ) {
        for (int i = 0; i < contactCount; ++i) {
            int bodyA = bodyIndexA[i];
            int bodyB = bodyIndexB[i];

            Node3D a = objects[bodyA];
            Node3D b = objects[bodyB];

            float depth = contactDepth[i];
            float pointX = contactX[i];
            float pointY = contactY[i];
            float normalX = contactNormalX[i];
            float normalY = contactNormalY[i];
            float normalVel = contactNormalVel[i];

            // Friction acts along the tangent (-ny, nx) used in solvePair, scaled by 5/dt.
            float biasVelocity = 5.0F * contactTangentVel[i];
            float correctedVelocity = biasVelocity / dt;
            float frictionImpulseX = -correctedVelocity * normalY;
            float frictionImpulseY = correctedVelocity * normalX;

            // Normal velocity is raised to at least 0.5 so resting contacts still separate, and it
            // grows with depth past 0.1: at depth 0.2 it becomes 0.5*5*0.2/0.1 = 5.
            if (normalVel < 0.5F) {
                normalVel = 0.5F;
                if (depth > 0.1F) {
                    normalVel *= 5.0F * depth / 0.1F;
                }
            }

            float impulse = impulseMagnitude(a, b, normalVel, pointX, pointY, normalX, normalY);
            float impulseX = impulse * normalX;
            float impulseY = impulse * normalY;

            float energyBefore = a.getKineticEnergy() + b.getKineticEnergy();
            a.applyImpulse(pointX, pointY, -impulseX, -impulseY, -frictionImpulseX, -frictionImpulseY);
            b.applyImpulse(pointX, pointY, impulseX, impulseY, frictionImpulseX, frictionImpulseY);

            // Kinetic energy lost by the impulse is split equally as damage on both bodies, and it
            // drives the effect queued at the contact point.
            float energyLoss = energyBefore - (a.getKineticEnergy() + b.getKineticEnergy());
            if (energyLoss > 0.0F) {
                a.addDamage(energyLoss * 0.5F, -impulseX, -impulseY);
                b.addDamage(energyLoss * 0.5F, impulseX, impulseY);
                RaceScene.queueEffects(bodyA, bodyB, pointX, pointY, -0.2F, energyLoss);
            }
        }
    }

    // Sums the contact rows (5 floats each) into the first row, averages its
    // position part and normalizes the direction stored from index 3.
    private static void averageSamples(int count, float[] data) {
        // A single row is returned unchanged, and its normal is not renormalized.
        if (count < 2) {
            return;
        }
        int idx = 5;
        for (int i = 1; i < count; ++i) {
            data[0] += data[0 + idx];
            data[1] += data[1 + idx];
            data[2] += data[2 + idx];
            data[3] += data[3 + idx];
            data[4] += data[4 + idx];
            idx += 5;
        }
        data[1] /= count;
        data[2] /= count;
        // Depth is averaged too, while the summed normal is rescaled by MathUtil.normalize
        // starting at index 3.
        data[0] /= count;
        MathUtil.normalize(data, 3);
    }

    private static float impulseMagnitude(Node3D a, Node3D b, float normalVel, float pointX, float pointY, float normalX, float normalY) {
        // Each arm term is the 2D cross product of a body's offset to the contact point with the
        // normal. Impulse = (1 + mean restitution) * normalVel divided by the summed inverse
        // masses plus arm² times inverse inertia. With inverse masses 1, no arm terms, restitution
        // 0.5 and velocity 1, this gives 1.5/2 = 0.75.
        float armAX = (pointX - a.getPosX()) * normalY - (pointY - a.getPosY()) * normalX;
        float armBX  =  (pointX - b.getPosX()) * normalY -  (pointY - b.getPosY()) * normalX;
        return (1.0F + (a.getRestitution() + b.getRestitution()) / 2.0F) * normalVel / (a.getInverseMass() + b.getInverseMass() + armAX * (armAX * a.getInverseInertia()) + armBX * (armBX * b.getInverseInertia()));
    }

}
