import static org.junit.Assert.*;

import java.io.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TextsTest {

    @Before
    public void setUp() throws Exception {
        TestGame.start(); // loads the English table from lang.irf
    }

    @After
    public void tearDown() {
        GameAssets.setLanguage(0);
    }

    // a lang.irf entry: UTF "lang", UTF name, int n, n x (UTF key, UTF value)
    private static DataInputStream table(String... pairs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("lang");
        out.writeUTF("Test");
        out.writeInt(pairs.length / 2);
        for (String s : pairs) {
            out.writeUTF(s);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void keysAreReplacedInsideLongerText() {
        assertEquals("ARENA: GLACIER", Texts.expand("_arena: _arena2"));
        // a key runs over all its letters and digits: _racer and _arenas are keys of their own
        assertEquals("RACER/ARENAS", Texts.expand("_racer/_arenas"));
    }

    @Test
    public void textThatIsNoKeyPassesUnchanged() {
        assertEquals("plain text", Texts.expand("plain text"));
        assertEquals("_nokey and _arena9", Texts.expand("_nokey and _arena9"));
        assertEquals("_ARENA _ a__b", Texts.expand("_ARENA _ a__b"));
        assertNull(Texts.expand(null));
    }

    @Test
    public void theSameTextGivesTheSameObjectUntilTheTableChanges() throws Exception {
        String race = Texts.expand(new String("_race"));
        assertSame(race, Texts.expand(new String("_race")));
        assertSame(Texts.expand(new String("no key")), Texts.expand(new String("no key")));

        Texts.load(table("_race", "COURSE", "_arena2", "GLACIAR"));
        assertEquals("COURSE", Texts.expand("_race"));
        assertEquals("_arena: GLACIAR", Texts.expand("_arena: _arena2"));
        GameAssets.setLanguage(0);
        String again = Texts.expand("_race");
        assertEquals("RACE", again);
        assertNotSame("a new table must not hand out the old cached object", race, again);
    }
}
