public final class KeyBindings {

	private static boolean controlsEnabled = false;

	public static int[] keyCodes = {
		0, 1, 49,
		52, 53, 35
	};

	public static String[] keyNames = {
		"_strleft",  "_strright", "_throttle",
		"_brake", "_hndbrake", "_func1"
	};

    public static boolean getControlsEnabled() {
		return controlsEnabled;
	}

    public static void setControlsEnabled(final boolean controlsEnabled) {
		KeyBindings.controlsEnabled = controlsEnabled;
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

	public static final String getKeyName(final int keyIdx) {
		return keyNames[keyIdx];
	}

	public static final String getKeyLabel(final int keyIdx) {
		return GameLoop.keyName(getKeyCode(keyIdx));
	}

}
