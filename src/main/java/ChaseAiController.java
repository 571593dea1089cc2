import java.util.Random;

public final class ChaseAiController implements Evaluator {
    private float targetSpeed = 10.0F;
    private int state = -1;
    private int[] targets = new int[10];
    private float attackTimer = 2.0F;
    private Kart target;
    private static final Random random = new Random();
    private float wanderTimer = 4.0F;
    private int turnDirection;
    private float lastX;
    private float lastY;
    private int steer = 0;

    public final int evaluate(Node3D node3D, float dt) {
        int index = 0;
        Ball ball12 = RaceScene.getCourse();
        Kart car = (Kart) node3D;
        float x = car.state[3];
        float y = car.state[4];
        float heading = car.state[0];
        float lookahead = ball12.distanceAlongRay(x, y, heading);
        int collision;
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
                if (Math.abs(car.getForwardSpeed()) < 3.0F) {
                    lastX = x;
                    lastY = y;
                    if (turnDirection != 0) {
                        heading += 3.1415927F;
                    }
                    if (Ball.sideOf(x, y, heading) > 0) {
                        steer = 2;
                    } else {
                        steer = 1;
                    }
                    state = 2;
                } else {
                    state = 0;
                }
            }
        }
        switch (state) {
            case -1:
                if (RaceScene.isFinished()) {
                    state = 0;
                }
                break;
            case 0: {
                if (lookahead < 25.0F) {
                    if (Ball.sideOf(x, y, heading) > 0) {
                        steer = 2;
                    } else {
                        steer = 1;
                    }
                } else {
                    int count = RaceScene.getCurrentCarAngleIndex(car, targets);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            target = RaceScene.getCar(targets[i]);
                            if (!target.finished
                                    && target.interpolate(x, y) > 20.0F) {
                                state = 3;
                                break;
                            }
                        }

                    }
                    wanderTimer -= dt;
                    if (wanderTimer <= 0.0F) {
                        int t = random.nextInt() & 3;
                        if ((t & 1) != 0) {
                            steer = 2;
                        } else if ((t & 2) != 0) {
                            steer = 1;
                        } else {
                            steer = 0;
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
                if (car.interpolate(lastX, lastY) > 5.0F) {
                    state = 0;
                }
                break;

            case 3:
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
                    if (Math.abs(diff = car.angleTo(tx, ty) - car.state[12]) < MathUtil
                            .degreesToRadians(10.0F)) {
                        steer = 0;
                    } else if (MathUtil.signOf(diff) > 0.0F) {
                        steer = 1;
                    } else {
                        steer = 2;
                    }
                }
                break;

            default:
                break;
        }

        int result = 0 | steer;
        switch (state) {
            case 0:
                targetSpeed = 10.0F;
                break;
            case 1:
                targetSpeed = 5.0F;
                break;
            case 2:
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
        if ((currentSpeed = car.getForwardSpeed()) > targetSpeed + 2.0F) {
            result |= 8;
        } else if (currentSpeed < targetSpeed - 2.0F) {
            result |= 4;
        }
        return result;
    }

}
