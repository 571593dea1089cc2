import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ControlsTest {
    private int[] keyCodes;
    private TextInput input;

    @Before
    public void setUp() throws Exception {
        TestGame.start(); // TextInput measures with the loaded fonts
        keyCodes = KeyBindings.keyCodes.clone();
        input = new TextInput(0, null, null, 8, 58, 11, 10);
    }

    @After
    public void tearDown() {
        System.arraycopy(keyCodes, 0, KeyBindings.keyCodes, 0, keyCodes.length);
    }

    // a key as the phone delivers it: pressed, then released
    private void tap(char key, int times) {
        for (int i = 0; i < times; i++) {
            input.handleKey(key, true);
            input.handleKey(key, false);
        }
    }

    @Test
    public void bindingATakenKeyTakesItFromTheOtherAction() {
        int brakeKey = KeyBindings.getKeyCode(3);
        KeyBindings.bindKey(2, brakeKey);
        assertEquals(brakeKey, KeyBindings.getKeyCode(2));
        assertEquals("the brake lost its key", -1, KeyBindings.getKeyCode(3));
        assertEquals(2, KeyBindings.indexOfKey(brakeKey));
        assertEquals("the old throttle key is free", -1, KeyBindings.indexOfKey(keyCodes[2]));
    }

    @Test
    public void multiTapCyclesTheKeysLettersAndCommits() {
        tap('2', 3); // " .,_ ABCabc DEFdef ...": the third letter of key 2
        assertEquals("C", input.getText());
        tap('3', 1); // another key commits C and starts D
        assertEquals("CD", input.getText());
        input.tick(1000);
        tap('3', 1); // still within the second: D becomes E
        assertEquals("CE", input.getText());
        input.tick(1001); // over a second commits E, so 3 starts a new char
        tap('3', 1);
        assertEquals("CED", input.getText());
        tap('2', 7); // seven taps run through A B C a b c to the digit
        assertEquals("CED2", input.getText());
        input.handleKey('5', true); // held for over a second: the digit itself
        input.tick(1001);
        input.handleKey('5', false);
        assertEquals("CED25", input.getText());
    }

    @Test
    public void backspaceDeletesTheCharBeforeTheCursor() {
        tap('2', 1);
        tap('3', 2);
        assertEquals("AE", input.getText());
        input.handleKey(6, true); // commits E, then deletes it
        assertEquals("A", input.getText());
        input.handleKey(6, true);
        input.handleKey(6, true); // nothing left to delete
        assertEquals("", input.getText());
    }

    @Test
    public void textStopsAtMaxLength() {
        input.setText("ABCDEFGHIJ");
        assertEquals("ABCDEFGH", input.getText());
        input.setText("ABCDEFG");
        tap('2', 2);
        assertEquals("ABCDEFGB", input.getText());
        tap('3', 1); // commits B; no room for D
        tap('3', 1);
        assertEquals("ABCDEFGB", input.getText());
    }
}
