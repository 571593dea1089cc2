/*
 * Decides each frame's control bits for a computer-driven kart: one steering action, plus a brake
 * or accelerate bit when needed. The first switch is a small state machine kept in `state`. State
 * -1 waits for `RaceScene.hasCollided()`. State 0 turns away from nearby course edges, picks a
 * kart to chase and wanders. State 2 backs out after a slow collision. State 3 steers toward where
 * the target will be next. The second switch maps the final state to a target speed, and the
 * kart's forward speed is held within 2 units of that speed.
 */
import java.util.Random;

public final class ChaseAiController implements Evaluator {
    private float targetSpeed = 10.0F;
    /**
     * Starts at -1, so the kart drives straight at full chase speed (20) until the scene first
     * reports a collision.
     */
    private int state = -1;
    /**
     * Buffer filled by `RaceScene.findKartsInView`; only the first `count` entries it returns are
     * read.
     */
    private int[] targets = new int[10];
    /**
     * Time the chased kart may stay out of view before the chase is dropped; it is reset to 2
     * whenever the target is visible again.
     */
    private float attackTimer = 2.0F;
    private Kart target;
    private static final Random random = new Random();
    /**
     * Countdown between random wander steering changes in state 0.
     */
    private float wanderTimer = 4.0F;
    /**
     * 0 after a bit-1 collision and 1 after a bit-2 collision; it decides whether recovery flips
     * the heading and whether it reverses or creeps forward.
     */
    private int turnDirection;
    private float lastX;
    private float lastY;
    /**
     * Kept between calls, so a state that sets no steering keeps the last steering action.
     */
    private int steer = Kart.ACT_NONE;

    public final int evaluate(Node3D node3D, float dt) {
        int index = 0;
        Ball course = RaceScene.getCourse();
        Kart car = (Kart) node3D;
        float x = car.state[3];
        float y = car.state[4];
        float heading = car.state[0];
        // Compared below against 25 (turn away) and 50 (leave state 1), so small values mean the
        // course edge is close along the kart's heading.
        float lookahead = course.distanceAlongRay(x, y, heading);
        int collision;
        // Only bits 1 and 2 of the collision flags start recovery, and bit 1 is checked first; any
        // other bit leaves the state unchanged.
        if ((collision = car.collisionFlags) != 0) {
            boolean recovery = false;
            if ((collision & 1) != 0) {
                recovery = true;
                turnDirection = 0;
            } else if ((collision & 2) != 0) {
                recovery = true;
                turnDirection = 1;
            }
            if (recovery) {
                // A kart that is nearly stopped (below 3) remembers where it hit and enters state
                // 2. A faster kart just returns to normal driving in state 0.
                if (Math.abs(car.getForwardSpeed()) < 3.0F) {
                    lastX = x;
                    lastY = y;
                    if (turnDirection != 0) {
                        // For a bit-2 hit the side test uses the reversed heading (plus pi), so
                        // the steering is chosen for the opposite direction of travel.
                        heading += 3.1415927F;
                    }
                    if (Ball.sideOf(x, y, heading) > 0) {
                        steer = Kart.ACT_STEER_RIGHT;
                    } else {
                        steer = Kart.ACT_STEER_LEFT;
                    }
                    state = 2;
                } else {
                    state = 0;
                }
            }
        }
        switch (state) {
            case -1:
                if (RaceScene.hasCollided()) {
                    state = 0;
                }
                break;
            case 0: {
                if (lookahead < 25.0F) {
                    if (Ball.sideOf(x, y, heading) > 0) {
                        steer = Kart.ACT_STEER_RIGHT;
                    } else {
                        steer = Kart.ACT_STEER_LEFT;
                    }
                } else {
                    // The first kart in view that has not finished and is more than 20 units away
                    // becomes the target and switches to state 3. Nearer or finished karts are
                    // skipped.
                    int count = RaceScene.findKartsInView(car, targets);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            target = RaceScene.getCar(targets[i]);
                            if (!target.finished
                                    && target.distanceTo(x, y) > 20.0F) {
                                state = 3;
                                break;
                            }
                        }

                    }
                    // The wander countdown still runs in the same call even when a chase has just
                    // started, so it can overwrite the steering once before state 3 takes over.
                    wanderTimer -= dt;
                    if (wanderTimer <= 0.0F) {
                        // Takes the two low bits, giving t from 0 to 3. Values 1 and 3 steer
                        // right, 2 steers left and 0 goes straight, so right is chosen twice as
                        // often as left.
                        int t = random.nextInt() & 3;
                        if ((t & 1) != 0) {
                            steer = Kart.ACT_STEER_RIGHT;
                        } else if ((t & 2) != 0) {
                            steer = Kart.ACT_STEER_LEFT;
                        } else {
                            steer = Kart.ACT_NONE;
                        }
                        wanderTimer = 4.0F;
                    }
                }
            }
            break;
            case 1:
                if (lookahead > 50.0F) {
                    state = 0;
                }
                break;
            case 2:
                // Recovery ends once the kart is more than 5 units from the point where it
                // collided.
                if (car.distanceTo(lastX, lastY) > 5.0F) {
                    state = 0;
                }
                break;

            case 3:
                // Predicts the target one frame ahead using its velocity components: with x = 100,
                // velocity 30 and dt = 0.05, the predicted x is 101.5.
                float tx = target.state[3] + target.state[8] * dt;
                float ty = target.state[4] + target.state[9] * dt;
                if (!car.isInView(tx, ty)) {
                    attackTimer -= dt;
                    if (attackTimer <= 0.0F) {
                        state = 0;
                    }
                } else {
                    attackTimer = 2.0F;
                    float diff;
                    // Within a 10 degree window the kart drives straight. Outside it, the sign of
                    // the angle difference chooses the steering: positive steers left, otherwise
                    // right.
                    if (Math.abs(diff = car.angleTo(tx, ty) - car.state[12]) < MathUtil
                            .degreesToRadians(10.0F)) {
                        steer = Kart.ACT_NONE;
                    } else if (MathUtil.signOf(diff) > 0.0F) {
                        steer = Kart.ACT_STEER_LEFT;
                    } else {
                        steer = Kart.ACT_STEER_RIGHT;
                    }
                }
                break;

            default:
                break;
        }

        // Steering bits from above are combined with at most one speed bit below.
        int result = steer;
        switch (state) {
            case 0:
                targetSpeed = 10.0F;
                break;
            case 1:
                targetSpeed = 5.0F;
                break;
            case 2:
                // Recovery reverses at -5 after a bit-1 hit and moves forward at 5 after a bit-2
                // hit.
                if (turnDirection == 0) {
                    targetSpeed = -5.0F;
                } else {
                    targetSpeed = 5.0F;
                }
                break;
            case 3:
            case -1:
                targetSpeed = 20.0F;
                break;
            default:
                break;
        }

        float currentSpeed;
        // A band of plus or minus 2 around the target avoids constant toggling: with a target of
        // 10, speed 13 brakes, speed 7 accelerates and speed 9 adds neither bit.
        if ((currentSpeed = car.getForwardSpeed()) > targetSpeed + 2.0F) {
            result |= Kart.ACT_BRAKE;
        } else if (currentSpeed < targetSpeed - 2.0F) {
            result |= Kart.ACT_ACCEL;
        }
        return result;
    }

}
