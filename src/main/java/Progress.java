import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Career progress: whether a career exists and how many arenas and cars it has unlocked.
 */
public final class Progress {
    private static boolean career = false;
    private static int arenas = 1;
    private static int cars = 1;

    public static boolean hasCareer() {
        return career;
    }

    public static boolean isArenaUnlocked(int arena) {
        return arena < arenas;
    }

    public static int unlockedCarCount() {
        return cars;
    }

    public static int unlockedArenaCount() {
        return arenas;
    }

    public static void startCareer() {
        career = true;
        arenas = 1;
        cars = 1;
    }

    // winning the cup of an arena opens the next arena and the next car; returns the new car or -1
    public static int unlockAfter(int arena) {
        arenas = Math.max(arenas, Math.min(arena + 2, 4));
        if (arena + 2 > cars) {
            cars = arena + 2;
            return cars - 1;
        }
        return -1;
    }

    public static void write(DataOutputStream out) throws IOException {
        out.writeBoolean(career);
        out.writeByte(arenas);
        out.writeByte(cars);
    }

    public static void read(DataInputStream in) throws IOException {
        career = in.readBoolean();
        arenas = in.readByte();
        cars = in.readByte();
    }
}
