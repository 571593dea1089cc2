import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KartStateTest {
    private static final int KARTS = 4;
    // the sent parts of Kart.state: heading, pitch, roll, phiT, thetaT, phiS; X, Y, velocity x, y, speed
    private static final int[] ANGLES = { 0, 1, 2, 10, 11, 12 };
    private static final int[] VALUES = { 3, 4, 8, 9, 13 };

    // a race set up the way AppContext.startGame does, without the menus
    @Before
    public void setUp() throws Exception {
        TestGame.start();
        RaceScene.resetRace();
        RaceScene.setCourse(GameAssets.getArena(0));
        for (int i = 0; i < KARTS; i++) {
            RaceScene.setVehicle(GameAssets.createCar(i, i % 2), i);
        }
        RaceScene.startRace(0, 0, 0);
    }

    // clears the effects, flags and race time, then back to the arena preview of the menus
    @After
    public void tearDown() {
        RaceScene.startRace(0, 0, 0);
        RaceScene.resetRace();
        RaceScene.setCourse(GameAssets.getArena(AppContext.arenaIndex));
        RaceScene.resetCamera();
    }

    private static void set(Object owner, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void stateMessageRestoresEveryKartWithinTheEncodingResolution() {
        for (int i = 0; i < KARTS; i++) {
            float[] s = RaceScene.getCar(i).state;
            float sign = i % 2 == 0 ? 1.0F : -1.0F;
            for (int k : ANGLES) {
                s[k] = sign * (0.12345F * (k + 1) + i); // up to 4.6: past pi, arrives wrapped
            }
            for (int k : VALUES) {
                s[k] = sign * (1.23456F * k + i);
            }
        }
        RaceScene.getCar(2).setFinishTime(83.456F);
        byte[] message = new byte[256];
        int end = RaceScene.writeState(0, message);

        int[] p = { 0 };
        MathUtil.readInt(message, p); // the race time
        for (int i = 0; i < KARTS; i++) {
            Kart sent = RaceScene.getCar(i);
            Kart copy = GameAssets.createCar(i, 0);
            copy.readState(p, message);
            copy.tickProgress(0.0F); // as RaceScene.readState does through updateRanking
            for (int k : ANGLES) {
                assertEquals("kart " + i + " angle " + k, 0.0F, MathUtil.wrapAngle(copy.state[k] - sent.state[k]), 0.00051F);
            }
            for (int k : VALUES) {
                assertEquals("kart " + i + " value " + k, sent.state[k], copy.state[k], 0.0051F);
            }
            assertEquals("kart " + i, i == 2 ? 83.456F : -1.0F, copy.finishTime, 0.001F);
            assertEquals("kart " + i + " finished", i == 2, copy.finished);
        }
        assertEquals("the reader ends where the writer ended", end, p[0]);
    }

    @Test
    public void aFullStateMessageForFourKartsFitsTheBluetoothBuffer() throws Exception {
        // a long race near its end, every value at a common maximum
        set(null, RaceScene.class, "elapsedMs", 10 * 60 * 1000);
        for (int i = 0; i < KARTS; i++) {
            Kart kart = RaceScene.getCar(i);
            Arrays.fill(kart.state, -3.14F);
            kart.state[3] = kart.state[4] = -GameAssets.getArena(0).radius;
            kart.state[8] = kart.state[9] = kart.state[13] = -60.0F;
            float[] damage = new float[5];
            Arrays.fill(damage, 80.0F); // wrecked: over 80 % of 500
            set(kart, Kart.class, "zoneDamage", damage);
            kart.setFinishTime(599.0F);
        }
        for (int i = 0; i < 6; i++) { // more hits than the effect queue holds
            RaceScene.queueEffects(1, 2, -0.7071F, 0.7071F, -0.2F, 1.0E5F);
        }
        byte[] buffer = new byte[1024];
        buffer[0] = 1; // the message type, as BluetoothHub.sendPendingFlags writes it
        int end = RaceScene.writeFlagBit(1, RaceScene.writeState(1, buffer), buffer);
        assertTrue("message of " + end + " bytes", end <= 256);
    }
}
