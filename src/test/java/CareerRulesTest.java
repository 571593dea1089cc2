import static org.junit.Assert.*;

import java.io.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CareerRulesTest {
    private static final int[] WIN = { 0, 1, 2, 3, 4 };
    private static final int[] LAST = { 4, 0, 1, 2, 3 };
    private byte[] saved;

    private static byte[] save() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Progress.write(out);
        Results.write(out);
        return bytes.toByteArray();
    }

    private static void load(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Progress.read(in);
        Results.read(in);
    }

    @Before
    public void setUp() throws Exception {
        TestGame.start(); // the AI racers' names come from the loaded game
        saved = save();
        Progress.startCareer();
        Results.reset();
    }

    @After
    public void tearDown() throws Exception {
        load(saved);
    }

    // the cup of an arena with the same places in every race; true when it is over
    private static boolean runCup(int arena, int[] places) {
        for (int race = 1; race < Results.RACES; race++) {
            assertFalse("the cup ended early", Results.addRace(arena, places));
        }
        return Results.addRace(arena, places);
    }

    @Test
    public void placesGivePointsAndTheStandingSortsByThem() {
        int[] points = { 10, 6, 4, 2, 1, 0, 0 };
        for (int place = 0; place < points.length; place++) {
            assertEquals("place " + place, points[place], Results.getPlacePoints(place));
        }
        Results.addRace(0, new int[] { 1, 0, 2, 3, 4 }); // player 6, racer 1 10
        assertEquals(1, Results.getPlayerPlace(0));
        assertSame(Results.getRacer(0, 1), Results.getStanding(0, 0));
        Results.addRace(0, new int[] { 0, 2, 1, 4, 3 }); // player 16, racer 1 14, racer 2 10
        assertEquals(0, Results.getPlayerPlace(0));
        int[] expected = { 16, 14, 10, 3, 3 };
        for (int place = 0; place < 5; place++) {
            assertEquals("place " + place, expected[place], Results.getStanding(0, place).points);
        }
        assertEquals("_race 3/3", Results.getArenaSummary(0));
        assertTrue("the third race ends the cup", Results.addRace(0, WIN));
        assertEquals("_place: 1", Results.getArenaSummary(0));
    }

    @Test
    public void onlyAWonCupUnlocksTheNextArenaAndCar() {
        assertTrue(runCup(0, LAST));
        assertFalse(Results.isCupWon());
        assertEquals(-1, Results.getUnlockedCar());
        assertEquals(1, Progress.unlockedArenaCount());
        assertEquals(1, Progress.unlockedCarCount());

        Results.restartCup(0);
        assertTrue(runCup(0, WIN));
        assertTrue(Results.isCupWon());
        assertEquals(1, Results.getUnlockedCar());
        assertEquals(2, Progress.unlockedArenaCount());
        assertEquals(2, Progress.unlockedCarCount());
        assertFalse(Results.isGameComplete());

        assertTrue(runCup(3, WIN));
        assertTrue("the last arena's cup completes the game", Results.isGameComplete());
        assertEquals(4, Results.getUnlockedCar());
        assertEquals(4, Progress.unlockedArenaCount());
        assertEquals(5, Progress.unlockedCarCount());
    }

    @Test
    public void restartingACupClearsItsPointsAndRaces() {
        runCup(0, LAST);
        Results.restartCup(0);
        for (int place = 0; place < 5; place++) {
            assertEquals(0, Results.getStanding(0, place).points);
        }
        assertEquals("_race 1/3", Results.getArenaSummary(0));
        runCup(0, LAST);
        assertEquals("the next race of an ended cup starts a new one", 0, Results.getRacer(0, 1).points);
    }

    @Test
    public void progressAndResultsSurviveWriteAndRead() throws Exception {
        runCup(0, WIN);
        Results.getRacer(1, 0).carType = 3;
        Results.addRace(1, LAST);
        byte[] data = save();
        Progress.startCareer();
        Results.reset();
        load(data);
        assertTrue(Progress.hasCareer());
        assertEquals(2, Progress.unlockedArenaCount());
        assertEquals(2, Progress.unlockedCarCount());
        assertEquals(30, Results.getStanding(0, 0).points);
        assertEquals("_race 2/3", Results.getArenaSummary(1));
        assertEquals(1, Results.getStanding(1, 4).points);
        assertEquals(3, Results.getRacer(1, 0).carType);
    }
}
