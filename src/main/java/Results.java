import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The career cups: a cup is RACES races on one arena between the player (racer 0) and four AI racers.
 */
public final class Results {
    public static final int RACES = 3;
    private static final int RACERS = 5;
    private static final int[] PLACE_POINTS = { 10, 6, 4, 2, 1 };
    private static final Standing[][] standings = new Standing[4][];
    private static final int[] racesRun = new int[4];
    private static boolean cupWon;
    private static int unlockedCar = -1;
    private static boolean gameComplete;

    public static void reset() {
        for (int arena = 0; arena < 4; arena++) {
            restartCup(arena);
        }
    }

    // the AI racers of an arena drive cars of the arena's class
    public static void restartCup(int arena) {
        String[] names = new String[RACERS - 1];
        GameAssets.collectNames(names, 0, arena, arena);
        standings[arena] = new Standing[RACERS];
        standings[arena][0] = new Standing(null, 0);
        for (int i = 1; i < RACERS; i++) {
            standings[arena][i] = new Standing(GameAssets.getCarName(names[i - 1]), arena);
        }
        racesRun[arena] = 0;
    }

    public static int getPlaceCount() {
        return PLACE_POINTS.length;
    }

    public static int getPlacePoints(int place) {
        return place < PLACE_POINTS.length ? PLACE_POINTS[place] : 0;
    }

    // the racer with this number in the next race of the arena's cup (0 = the player)
    public static Standing getRacer(int arena, int racer) {
        if (racesRun[arena] >= RACES) {
            restartCup(arena);
        }
        return standings[arena][racer];
    }

    public static int getRacerCount() {
        return RACERS;
    }

    // places[racer] = finishing place of the racer, 0 = winner; returns true when the cup is over
    public static boolean addRace(int arena, int[] places) {
        for (int racer = 0; racer < RACERS; racer++) {
            standings[arena][racer].points += getPlacePoints(places[racer]);
        }
        racesRun[arena]++;
        if (racesRun[arena] < RACES) {
            return false;
        }
        cupWon = getPlayerPlace(arena) == 0;
        unlockedCar = -1;
        if (cupWon) {
            unlockedCar = Progress.unlockAfter(arena);
            gameComplete = arena == 3;
        }
        return true;
    }

    public static boolean isCupWon() {
        return cupWon;
    }

    // the won cup brought no new car
    public static boolean isNoCarUnlocked() {
        return unlockedCar < 0;
    }

    public static boolean isGameComplete() {
        return gameComplete;
    }

    public static int getUnlockedCar() {
        return unlockedCar;
    }

    // the standing in place 'place' (0 = most points)
    public static Standing getStanding(int arena, int place) {
        Standing[] sorted = new Standing[RACERS];
        System.arraycopy(standings[arena], 0, sorted, 0, RACERS);
        for (int i = 1; i < RACERS; i++) {
            for (int j = i; j > 0 && sorted[j].points > sorted[j - 1].points; j--) {
                Standing s = sorted[j];
                sorted[j] = sorted[j - 1];
                sorted[j - 1] = s;
            }
        }
        return sorted[place];
    }

    public static int getPlayerPlace(int arena) {
        for (int place = 0; place < RACERS; place++) {
            if (getStanding(arena, place) == standings[arena][0]) {
                return place;
            }
        }
        return -1;
    }

    public static String getArenaSummary(int arena) {
        if (!Progress.isArenaUnlocked(arena)) {
            return "_na";
        }
        if (racesRun[arena] >= RACES) {
            return "_place: " + (getPlayerPlace(arena) + 1);
        }
        return "_race " + (racesRun[arena] + 1) + "/" + RACES;
    }

    public static String getSummary() {
        return "_arenas: " + Progress.unlockedArenaCount() + "/4";
    }

    public static void write(DataOutputStream out) throws IOException {
        out.writeBoolean(gameComplete);
        for (int arena = 0; arena < 4; arena++) {
            out.writeByte(racesRun[arena]);
            for (int racer = 0; racer < RACERS; racer++) {
                out.writeByte(standings[arena][racer].carType);
                out.writeShort(standings[arena][racer].points);
            }
        }
    }

    public static void read(DataInputStream in) throws IOException {
        gameComplete = in.readBoolean();
        for (int arena = 0; arena < 4; arena++) {
            restartCup(arena);
            racesRun[arena] = in.readByte();
            for (int racer = 0; racer < RACERS; racer++) {
                standings[arena][racer].carType = in.readByte();
                standings[arena][racer].points = in.readShort();
            }
        }
    }
}
