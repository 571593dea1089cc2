/*
 * Keeps a table of key codes in step with a table of action names, where slot i of each describes
 * one action. bindKey assigns a code to a slot and clears that code from every other slot.
 * indexOfKey does the reverse lookup. The changed flag is only read and written by callers through
 * its accessors.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyBindings {

	private static boolean changed = false;

	public static int[] keyCodes = {
		0, 1, Canvas.KEY_NUM1,
		Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_POUND
	};

	public static String[] actionNames = {
		"_strleft",  "_strright", "_throttle",
		"_brake", "_hndbrake", "_func1"
	};

    public static boolean isChanged() {
		return changed;
	}

    public static void setChanged(final boolean changed) {
		KeyBindings.changed = changed;
	}

	public static final int indexOfKey(final int keyCode) {
		for (int i = 0; i < keyCodes.length; ++i) {
			if (keyCodes[i] == keyCode) {
				return i;
			}
		}
		return -1;
	}

	public static final void bindKey(final int keyIdx, final int keyCode) {
		keyCodes[keyIdx] = keyCode;
		// Any other slot that held the same code is set to -1, so a code triggers at most one
		// action and indexOfKey finds the slot just bound.
		for (int i = 0; i < keyCodes.length; ++i) {
			if (i != keyIdx && keyCodes[i] == keyCode) {
				keyCodes[i] = -1;
			}
		}
	}

	public static final int getKeyCode(final int keyIdx) {
		return keyCodes[keyIdx];
	}

	public static final int getActionCount() {
		return keyCodes.length;
	}

	public static final String getActionName(final int keyIdx) {
		return actionNames[keyIdx];
	}

	public static final String getKeyLabel(final int keyIdx) {
		return GameLoop.keyName(getKeyCode(keyIdx));
	}

}
