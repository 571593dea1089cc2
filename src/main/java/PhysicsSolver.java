public final class PhysicsSolver {

    private static final int CONSTRAINT_CACHE_SIZE = 10;
    private static final int SOLVER_SCRATCH_SIZE = 20;

    private static int[] activeFlags;
    private static int[] pendingFlags;
    private static int contactCount;

    private static int[] bodyIndexA;
    private static int[] bodyIndexB;
    private static float[] jointAngleA;
    private static float[] jointPosX;
    private static float[] jointPosY;
    private static float[] jointAngleB;
    private static float[] jointSpeed;
    private static float[] jointLimit;
    private static float[] jointSlop;

    private static float[] solverScratch;
    private static float[] pointA;
    private static float[] pointB;

    static {
        activeFlags = new int[CONSTRAINT_CACHE_SIZE];
        pendingFlags = new int[CONSTRAINT_CACHE_SIZE];

        contactCount = 0;

        bodyIndexA = new int[CONSTRAINT_CACHE_SIZE + 1];
        bodyIndexB = new int[CONSTRAINT_CACHE_SIZE + 1];
        jointAngleA = new float[CONSTRAINT_CACHE_SIZE + 1];
        jointPosX = new float[CONSTRAINT_CACHE_SIZE + 1];
        jointPosY = new float[CONSTRAINT_CACHE_SIZE + 1];
        jointAngleB = new float[CONSTRAINT_CACHE_SIZE + 1];
        jointSpeed = new float[CONSTRAINT_CACHE_SIZE + 1];
        jointLimit = new float[CONSTRAINT_CACHE_SIZE + 1];
        jointSlop = new float[CONSTRAINT_CACHE_SIZE + 1];

        solverScratch = new float[SOLVER_SCRATCH_SIZE];
        pointA = new float[2];
        pointB = new float[2];
    }

    private static final void swapFlags() {
        System.arraycopy(pendingFlags, 0, activeFlags, 0, pendingFlags.length);
        for (int i = 0; i < pendingFlags.length; pendingFlags[i++] = 0);
    }

    private static final boolean isFlagSet(int bit, int index) {
        return (activeFlags[bit] & (1 << index)) != 0;
    }

    private static final void setFlag(int bit, int index) {
        pendingFlags[bit] |= 1 << index;
    }

    private static final void addContact(int bodyA, int bodyB, float[] contactData, float limit, float slop) {
        setFlag(bodyA, bodyB);

        bodyIndexA[contactCount] = bodyA;
        bodyIndexB[contactCount] = bodyB;
        jointAngleA[contactCount] = contactData[0];
        jointPosX[contactCount] = contactData[1];
        jointPosY[contactCount] = contactData[2];
        jointAngleB[contactCount] = contactData[3];
        jointSpeed[contactCount] = contactData[4];
        jointLimit[contactCount] = limit;
        jointSlop[contactCount] = slop;

        ++contactCount;
    }

    private static void resetContacts() {
        contactCount = 0;
    }

    private static final int countContactRows(Node3D objA, Node3D objB) {
        int count = 0;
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
        float limit0 = 0.1f;
        float limit4 = 0.5f;
        averageSamples(n, solverScratch);
        objA.velocityAt(solverScratch[1], solverScratch[2], pointA);
        objB.velocityAt(solverScratch[1], solverScratch[2], pointB);
        float dx = pointA[0] - pointB[0];
        float dy = pointA[1] - pointB[1];
        float tx = solverScratch[3];
        float ty = solverScratch[4];
        float normalSep = tx * dx + ty * dy;
        float tangentErr = -ty * dx + tx * dy;
        if (iteration >= 4) {
            addContact(a, b, solverScratch, normalSep, tangentErr);
        }
        else if (normalSep > limit4) {
            if (!(solverScratch[0] <= limit0)) {
                return false;
            }
            addContact(a, b, solverScratch, normalSep, tangentErr);
        }
        else if (isFlagSet(a, b)) {
            if (solverScratch[0] <= limit0) {
                addContact(a, b, solverScratch, normalSep, tangentErr);
            }
        }
        else if (solverScratch[0] > limit0) {
            return false;
        }
        return true;
    }

    public static final float solve(Node3D[] objects, int count, float dt) {
        float dtOriginal = dt;
        int iteration = 0;
        boolean moved = false;
        while (iteration++ < 4) {
            boolean hasContact = false;
            boolean stable = true;
            resetContacts();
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
                dtOriginal /= 2.0f;
                dt -= dtOriginal;
            }
            else {
                if (!moved) break;
                dtOriginal /= 2.0f;
                dt += dtOriginal;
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

            float combinedBounce = jointAngleA[i];
            float normalX = jointPosX[i];
            float normalY = jointPosY[i];
            float tangentX = jointAngleB[i];
            float tangentY = jointSpeed[i];
            float constraintLimit = jointLimit[i];

            float biasVelocity = 5.0F * jointSlop[i];
            float correctedVelocity = biasVelocity / dt;
            float frictionImpulseX = -correctedVelocity * tangentY;
            float frictionImpulseY = correctedVelocity * tangentX;

            if (constraintLimit < 0.5F) {
                constraintLimit = 0.5F;
                if (combinedBounce > 0.1F) {
                    constraintLimit *= 5.0F * combinedBounce / 0.1F;
                }
            }

            float mass = effectiveMass(a, b, constraintLimit, normalX, normalY, tangentX, tangentY);
            float impulseX = mass * tangentX;
            float impulseY = mass * tangentY;

            float restitution = a.getKineticEnergy() + b.getKineticEnergy();
            a.applyImpulse(normalX, normalY, -impulseX, -impulseY, -frictionImpulseX, -frictionImpulseY);
            b.applyImpulse(normalX, normalY, impulseX, impulseY, frictionImpulseX, frictionImpulseY);

            float invNormalY = restitution - (a.getKineticEnergy() + b.getKineticEnergy());
            if (invNormalY > 0.0F) {
                a.addDamage(invNormalY * 0.5F, -impulseX, -impulseY);
                b.addDamage(invNormalY * 0.5F, impulseX, impulseY);
                RaceScene.queueEffects(bodyA, bodyB, normalX, normalY, -0.2F, invNormalY);
            }
        }
    }

    // Sums the contact rows (5 floats each) into the first row, averages its
    // position part and normalizes the direction stored from index 3.
    private static void averageSamples(int count, float[] data) {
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
        data[0] /= count;
        MathUtil.normalize(data, 3);
    }

    private static float effectiveMass(Node3D a, Node3D b, float stiffness, float tangentX, float tangentY, float lengthX, float lengthY) {
        float armAX = (tangentX - a.getPosX()) * lengthY - (tangentY - a.getPosY()) * lengthX;
        float armBX  =  (tangentX - b.getPosX()) * lengthY -  (tangentY - b.getPosY()) * lengthX;
        return (1.0F + (a.getRestitution() + b.getRestitution()) / 2.0F) * stiffness / (a.getInverseMass() + b.getInverseMass() + armAX * (armAX * a.getInverseInertia()) + armBX * (armBX * b.getInverseInertia()));
    }

}
