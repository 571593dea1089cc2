/**
 * Builds the game's menu lists, caches them, and turns each highlight or choice into an action.
 * Each menu is created on first request into the `menus` slot matching its menu id, and `init`
 * must run first to allocate the slots and the shared listener. On every fetch a menu is refreshed
 * from current settings and progress, then pushed onto `MenuBar`. `MenuListener` routes events by
 * menu id to dispatch methods, which open sub-menus, call `AppContext` or `Settings`, or remove
 * their own menu by id; in most of them a negative value is handled as backing out. Yes/no and
 * on/off prompts are built new each time, with anonymous `ItemList` overrides that route to
 * `applyOption` and `applyToggle`.
 */
public final class MenuNavigator {
    /**
     * Indexed by menu id, where the highest id used is 31. A slot stays null until that menu is
     * first requested and is then reused, so a menu keeps its built items between visits.
     */
    private static ItemList[] menus;
    /**
     * One listener shared by every cached menu. The yes/no and on/off prompts pass null instead
     * and handle their own events.
     */
    private static MenuListener menuListener;

    static final class MenuListener {
        /**
         * `itemId` is the id the menu was created with and `value` is the chosen item's id, which
         * is negative when backing out; each case hands `value` to that menu's dispatcher.
         */
        public final void onItemSelected(int itemId, int value) {
            switch (itemId) {
                case 1:
                    dispatchMainMenu(value);
                    return;
                case 2:
                    dispatchSetupMenu(value);
                    return;
                case 3:
                    selectLanguage(value, true);
                    return;
                case 5:
                    confirmArena(value);
                    return;
                case 6:
                    confirmCar(value);
                    return;
                case 7:
                    dispatchGameMenu(value);
                    return;
                case 9:
                    dispatchParamsMenu(value);
                    return;
                case 10:
                    // The painting choice has already been applied on highlight, so confirming
                    // only closes the menu.
                    MenuBar.removeWithId(10);
                    return;
                case 12:
                    dispatchGameModeMenu(value);
                    return;
                case 13:
                    dispatchBtModeMenu(value);
                    return;
                case 14:
                    // The server-wait menu has only a cancel item, so any event on it, including
                    // backing out, goes to the disconnect check.
                    checkDisconnect();
                    return;
                case 15:
                    dispatchGameSetupMenu(value);
                    return;
                case 20:
                    dispatchBotsMenu(value);
                    return;
                case 22:
                    dispatchCareerMenu(value);
                    return;
                case 24:
                    dispatchRaceMenu(value);
                    return;
                case 26:
                    applySoundVolume(value, true);
                    return;
                case 27:
                    dispatchRecordMenu(value);
                    return;
                case 28:
                    dispatchLrMenu(value);
                    return;
                case 30:
                    dispatchNrMenu(value);
                    return;
                case 31:
                    dispatchNetRecordMenu(value);
                    break;
                default:
                    break;
            }
        }

        /**
         * Highlighting applies language, arena, car, painting and volume at once as a live
         * preview. Passing false to the shared handlers keeps their menu open.
         */
        public final void onItemHighlighted(int i, int i2) {
            switch (i) {
                case 3:
                    selectLanguage(i2, false);
                    return;
                case 5:
                    setArenaChoice(i2);
                    return;
                case 6:
                    setCarChoice(i2);
                    return;
                case 10:
                    setPaintingChoice(i2);
                    return;
                case 26:
                    applySoundVolume(i2, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run before any show or get method, since they all index `menus` and pass
     * `menuListener`.
     */
    public static void init() {
        menus = new ItemList[32];
        menuListener = new MenuListener();
    }

    /**
     * The prompt id `i` comes back as the first argument of `applyOption`, and it is also the id
     * used to remove the prompt. Item ids are 1 for yes and 0 for no, and `z` preselects yes.
     */
    private static void showYesNoMenu(int i, String str, boolean z) {
        ItemList itemList;
        itemList = new ItemList(null, i, str, 0) {
            @Override
            public final void notifyChosen(int i, int i2) {
                MenuNavigator.applyOption(i, i2);
            }
        };
        itemList.add(new MenuBarItem(1, "_yes"));
        itemList.add(new MenuBarItem(0, "_no"));
        itemList.select(z ? 1 : 0);
        MenuBar.push(itemList);
    }

    /**
     * An answer of 1 means yes, 0 means no and a negative value is a cancel that runs no action.
     * Each case acts only on yes, except the sound prompt, which also records a no. For example,
     * `applyOption(21, 1)` restarts the race and then removes prompt 21.
     */
    public static void applyOption(int i, int i2) {
        boolean z = false;
        if (i2 >= 0) {
            if (i2 == 1) {
                z = true;
            }
            switch (i) {
                case 0:
                    Settings.answerSoundPrompt(z);
                    break;
                case 4:
                    if (z) {
                        // Clears the screen stack and the menu bar before quitting.
                        ScreenStack.clear();
                        MenuBar.clear();
                        AppContext.quitGame();
                    }
                    break;
                case 11:
                    if (z) {
                        AppContext.abortRace();
                    }
                    break;
                case 19:
                    if (z) {
                        AppContext.disconnect();
                    }
                    break;
                case 21:
                    if (z) {
                        AppContext.restartRace();
                    }
                    break;
                case 23:
                    if (z) {
                        AppContext.startCareer(true);
                    }
                    break;
                case 25:
                    if (z) {
                        AppContext.restartCup();
                    }
                    break;
                case 29:
                    if (z) {
                        AppContext.resetRecords();
                    }
                default:
                    break;
            }
        }
        // Runs for every answer, including a cancel, so the prompt never stays on the bar.
        MenuBar.removeWithId(i);
    }

    /**
     * Highlighting applies the setting without closing the prompt; choosing applies it and closes.
     */
    private static void showOnOffMenu(int i, String str, boolean z) {
        ItemList itemList;
        itemList = new ItemList(null, i, str, 0) {
            @Override
            public final void notifyChosen(int i, int i2) {
                MenuNavigator.applyToggle(i, i2, true);
            }

            @Override
            public final void notifyHighlighted(int i, int i2) {
                MenuNavigator.applyToggle(i, i2, false);
            }
        };
        itemList.add(new MenuBarItem(1, "_on"));
        itemList.add(new MenuBarItem(0, "_off"));
        itemList.select(z ? 1 : 0);
        MenuBar.push(itemList);
    }

    /**
     * A negative value only closes the prompt; it does not undo a value already applied while
     * highlighting. `z` is true for a confirmed choice and false for a highlight.
     */
    public static void applyToggle(int i, int i2, boolean z) {
        if (i2 < 0) {
            MenuBar.removeWithId(i);
            return;
        }
        boolean z2 = i2 == 1;
        switch (i) {
            case 8:
                Settings.setVibration(z2);
                // Calls `SoundManager.vibrate` as a preview when "on" is highlighted, but not when
                // it is confirmed.
                if (!z && z2) {
                    SoundManager.vibrate(false);
                }
                break;
            case 16:
                Settings.setGroundTexture(z2);
                break;
            case 17:
                Settings.setScenery(z2);
                break;
            case 18:
                Settings.setDynamicShadows(z2);
            default:
                break;
        }
        // Only a confirmed choice removes the prompt, so moving the highlight keeps it open.
        if (z) {
            MenuBar.removeWithId(i);
        }
    }

    /**
     * Prompt id 0 with yes preselected; the answer goes to `Settings.answerSoundPrompt`.
     */
    public static void showSoundStart() {
        showYesNoMenu(0, "_sndstart", true);
    }

    public static void openMainMenu() {
        // Marks the session as not running before the main menu is shown.
        AppContext.session.running = false;
        MenuBar.push(getMainMenu());
    }

    private static final ItemList getMainMenu() {
        ItemList itemList;
        if (menus[1] == null) {
            itemList = new ItemList(menuListener, 1, "_mainmenu", 0);
            itemList.add(new MenuBarItem(36, "_buy"));
            itemList.add(new MenuBarItem(2, "_newgame"));
            itemList.add(new MenuBarItem(30, "_rec"));
            itemList.add(new MenuBarItem(3, "_setup"));
            itemList.add(new MenuBarItem(35, "_about"));
            String str;
            // The `_mg` item is left out only when the network name equals "none" in any letter
            // case. For example, "None" omits it, while null or any other name adds it.
            if ((str = AppContext.getNetworkName()) == null || !str.toLowerCase().equals("none")) {
                itemList.add(new MenuBarItem(40, "_mg"));
            }
            itemList.active = true;
            itemList.rightLabel = 2;
            // Preselects the item with id 2, the new-game item; `select` is given item ids here as
            // in the other menus.
            itemList.select(2);
            menus[1] = itemList;
        }
        itemList = menus[1];
        // Refreshed on every fetch, so the buy item follows the current unlock state even though
        // the list is cached.
        itemList.findById(36).selectable = AppContext.isUnlocked();
        return itemList;
    }

    public static final void dispatchMainMenu(int i) {
        switch (i) {
            // Backing out of the main menu asks whether to exit (prompt 4) rather than closing.
            // Any unknown id closes the menu instead.
            case -1:
                showYesNoMenu(4, "_exitmenu", true);
                return;
            case 2:
                showGameModeMenu();
                return;
            case 3:
                showSetupMenu();
                return;
            case 30:
                showRecordMenu();
                return;
            case 35:
                MenuScreens.showAbout();
                return;
            case 36:
                MenuScreens.showDemo();
                return;
            case 40:
                AppContext.openMods();
                return;
            default:
                MenuBar.removeWithId(1);
                return;
        }
    }

    private static void showRecordMenu() {
        MenuBar.push(getRecordMenu());
    }

    private static final ItemList getRecordMenu() {
        if (menus[27] == null) {
            ItemList itemList = new ItemList(menuListener, 27, "_rec", 0);
            itemList.add(new MenuBarItem(31, "_per"));
            itemList.add(new MenuBarItem(32, "_net"));
            menus[27] = itemList;
        }
        return menus[27];
    }

    public static final void dispatchRecordMenu(int i) {
        switch (i) {
            case 31:
                // Builds the lap-record data, shows it, then pushes the record actions menu over
                // it.
                MenuScreens.buildLapRecords();
                MenuScreens.showLapRecords();
                showLrMenu();
                return;
            case 32:
                showNetRecordMenu();
                return;
            default:
                MenuBar.removeWithId(27);
                return;
        }
    }

    private static void showNetRecordMenu() {
        MenuBar.push(getNetRecordMenu());
    }

    /**
     * Menu 31 and menu 30 share a title and their first two item ids, but they dispatch to
     * different `AppContext` openers, and only menu 31 has the battle item.
     */
    private static final ItemList getNetRecordMenu() {
        if (menus[31] == null) {
            ItemList itemList = new ItemList(menuListener, 31, "_nr", 0);
            itemList.add(new MenuBarItem(38, "_t10"));
            itemList.add(new MenuBarItem(37, "_mr"));
            itemList.add(new MenuBarItem(39, "_ba"));
            menus[31] = itemList;
        }
        return menus[31];
    }

    public static final void dispatchNetRecordMenu(int i) {
        switch (i) {
            case 37:
                AppContext.openMultiRace();
                return;
            case 38:
                AppContext.openTopTen();
                return;
            case 39:
                AppContext.openBattle();
                return;
            default:
                MenuBar.removeWithId(31);
                return;
        }
    }

    public static void showNrMenu() {
        MenuBar.push(getNrMenu());
    }

    private static final ItemList getNrMenu() {
        if (menus[30] == null) {
            ItemList itemList = new ItemList(menuListener, 30, "_nr", 0);
            itemList.add(new MenuBarItem(38, "_t10"));
            itemList.add(new MenuBarItem(37, "_mr"));
            menus[30] = itemList;
        }
        return menus[30];
    }

    public static final void dispatchNrMenu(int i) {
        switch (i) {
            case 37:
                AppContext.openLocalRace();
                return;
            case 38:
                AppContext.openLocalTopTen();
                return;
            default:
                MenuBar.removeWithId(30);
                return;
        }
    }

    private static void showLrMenu() {
        MenuBar.push(getLrMenu());
    }

    private static final ItemList getLrMenu() {
        ItemList itemList;
        if ((itemList = menus[28]) == null) {
            itemList = new ItemList(menuListener, 28, "_lr", 0);
            itemList.add(new MenuBarItem(33, "_pub"));
            itemList.add(new MenuBarItem(34, "_res"));
            menus[28] = itemList;
        }
        // publishing is only offered when a first record exists
        boolean z = SlotTable.find(0) >= 0;
        itemList.findById(33).selectable = z;
        // When publishing is disabled, the selection falls on the reset item.
        itemList.select(z ? 33 : 34);
        return itemList;
    }

    public static final void dispatchLrMenu(int i) {
        if (i == 33) {
            AppContext.publishRecords(-1);
        } else if (i == 34) {
            // Asks about resetting records through prompt 29 with no preselected; a yes reaches
            // `AppContext.resetRecords`.
            showYesNoMenu(29, "_rprq", false);
        } else {
            MenuBar.removeWithId(28);
            // Backing out also removes screen 7 from `ScreenStack` together with this menu.
            ScreenStack.removeById(7);
        }
    }

    public static void showGameModeMenu() {
        MenuBar.push(getGameModeMenu());
    }

    private static final ItemList getGameModeMenu() {
        if (menus[12] == null) {
            ItemList itemList = new ItemList(menuListener, 12, "_gamemode", 0);
            itemList.add(new MenuBarItem(14, "_career"));
            itemList.add(new MenuBarItem(13, "_quick"));
            boolean hasBluetooth;
            // The Bluetooth item appears only if the class loads. Catching `Throwable` means a
            // missing class or a linkage error simply hides the item.
            try {
                Class.forName("javax.bluetooth.DiscoveryListener");
                hasBluetooth = true;
            } catch (Throwable th) {
                hasBluetooth = false;
            }
            if (hasBluetooth) {
                itemList.add(new MenuBarItem(15, "BLUETOOTH"));
            }
            menus[12] = itemList;
        }
        return menus[12];
    }

    public static final void dispatchGameModeMenu(int i) {
        switch (i) {
            case 13:
                AppContext.startQuickRace();
                return;
            case 14:
                showCareerMenu();
                return;
            case 15:
                showBtModeMenu();
                return;
            default:
                MenuBar.removeWithId(12);
                return;
        }
    }

    private static void showCareerMenu() {
        MenuBar.push(getCareerMenu());
    }

    private static final ItemList getCareerMenu() {
        if (menus[22] == null) {
            ItemList itemList = new ItemList(menuListener, 22, "_career", 0);
            itemList.add(new MenuBarItem(28, "_continue"));
            itemList.add(new MenuBarItem(27, "_new"));
            menus[22] = itemList;
        }
        // Runs on every fetch, so the enabled state of the items follows the stored progress.
        refreshCareerMenu();
        return menus[22];
    }

    private static void refreshCareerMenu() {
        ItemList menu = menus[22];
        if (menu != null) {
            menu.findById(28).selectable = Progress.hasCareer();
            // New career can be selected only while `AppContext.isUnlocked()` is false.
            menu.findById(27).selectable = !AppContext.isUnlocked();
            menu.select(28);
        }
    }

    public static final void dispatchCareerMenu(int i) {
        if (i < 0) {
            MenuBar.removeWithId(22);
        } else if (i == 27) {
            // With an existing career, starting a new one is confirmed through prompt 23 first.
            // Otherwise the new career starts at once.
            if (Progress.hasCareer()) {
                showYesNoMenu(23, "_asknwcr", true);
            } else {
                AppContext.startCareer(true);
            }
        } else if (i == 28) {
            AppContext.startCareer(false);
        }
    }

    private static void showBtModeMenu() {
        MenuBar.push(getBtModeMenu());
    }

    private static ItemList getBtModeMenu() {
        if (menus[13] == null) {
            ItemList itemList = new ItemList(menuListener, 13, "_btmode", 0);
            itemList.add(new MenuBarItem(17, "_client"));
            itemList.add(new MenuBarItem(16, "_server"));
            menus[13] = itemList;
        }
        return menus[13];
    }

    public static final void dispatchBtModeMenu(int i) {
        if (i < 0) {
            MenuBar.removeWithId(13);
        } else {
            // Any non-negative choice starts Bluetooth: item 16 selects server mode and anything
            // else selects client mode.
            AppContext.setBluetoothServer(i == 16);
        }
    }

    private static void showSetupMenu() {
        MenuBar.push(getSetupMenu());
    }

    private static ItemList getSetupMenu() {
        if (menus[2] == null) {
            ItemList itemList = new ItemList(menuListener, 2, "_setup", 0);
            // The language entry is offered only when more than one language code exists.
            if (GameAssets.getLanguageCodes().length > 1) {
                itemList.add(new MenuBarItem(7, "_lang"));
            }
            itemList.add(new MenuBarItem(19, "_gd"));
            itemList.add(new MenuBarItem(24, "_ctrls"));
            itemList.add(new MenuBarItem(5, "_sound"));
            itemList.add(new MenuBarItem(6, "_vibra"));
            itemList.add(new MenuBarItem(23, "_plrname"));
            itemList.add(new MenuBarItem(25, "_bots"));
            menus[2] = itemList;
        }
        return menus[2];
    }

    public static final void dispatchSetupMenu(int i) {
        switch (i) {
            case 5:
                showSoundMenu();
                return;
            case 6:
                showOnOffMenu(8, "_vibra", Settings.isVibration());
                return;
            case 7:
                showLangMenu();
                return;
            case 19:
                showGameSetupMenu();
                return;
            case 23:
                MenuScreens.showEditor();
                return;
            case 24:
                MenuScreens.showControls();
                return;
            case 25:
                showBotsMenu();
                return;
            default:
                // Leaving setup, or any unknown id, saves the setup before the menu is closed.
                Storage.saveSetup(false);
                MenuBar.removeWithId(2);
                return;
        }
    }

    private static void showGameSetupMenu() {
        MenuBar.push(getGameSetupMenu());
    }

    private static ItemList getGameSetupMenu() {
        if (menus[15] == null) {
            ItemList itemList = new ItemList(menuListener, 15, "_gamesetup", 0);
            itemList.add(new MenuBarItem(22, "_dynshdw"));
            itemList.add(new MenuBarItem(20, "_surf"));
            itemList.add(new MenuBarItem(21, "_env"));
            menus[15] = itemList;
        }
        return menus[15];
    }

    public static final void dispatchGameSetupMenu(int i) {
        if (i == 22) {
            showOnOffMenu(18, "_dynshdw", Settings.isDynamicShadows());
        } else if (i == 20) {
            showOnOffMenu(16, "_surf", Settings.isGroundTexture());
        } else if (i == 21) {
            showOnOffMenu(17, "_env", Settings.isScenery());
        } else {
            MenuBar.removeWithId(15);
        }
    }

    private static void showBotsMenu() {
        MenuBar.push(getBotsMenu());
    }

    private static ItemList getBotsMenu() {
        if (menus[20] == null) {
            ItemList itemList = new ItemList(menuListener, 20, "_bots", 0);
            itemList.add(new MenuBarItem(0, "_off"));
            itemList.add(new MenuBarItem(1, "1"));
            itemList.add(new MenuBarItem(2, "2"));
            menus[20] = itemList;
        }
        // The bot count is used directly as the item id to select, matching ids 0 to 2.
        menus[20].select(Settings.getBotCount());
        return menus[20];
    }

    public static final void dispatchBotsMenu(int i) {
        if (i >= 0) {
            Settings.setBotCount(i);
        }
        MenuBar.removeWithId(20);
    }

    private static void showLangMenu() {
        MenuBar.push(getLangMenu());
    }

    private static ItemList getLangMenu() {
        if (menus[3] == null) {
            ItemList itemList = new ItemList(menuListener, 3, "_lang", 0);
            String[] languageNames = GameAssets.getLanguageNames();
            for (int i = 0; i < languageNames.length; i++) {
                itemList.add(new MenuBarItem(i, languageNames[i]));
            }
            menus[3] = itemList;
        }
        ItemList itemList = menus[3];
        // The current language index serves as the item id, because items are numbered by their
        // position in the names array.
        itemList.select(Settings.getLanguage());
        return itemList;
    }

    /**
     * A highlight (`z` false) applies the language and keeps the menu open. A choice applies it
     * and closes the menu. A negative value closes it without restoring the earlier language.
     */
    public static final void selectLanguage(int i, boolean z) {
        if (i >= 0) {
            Settings.setLanguage(i, true);
            if (!z) {
                return;
            }
        }
        MenuBar.removeWithId(3);
    }

    private static void showSoundMenu() {
        MenuBar.push(getSoundMenu());
    }

    private static ItemList getSoundMenu() {
        if (menus[26] == null) {
            ItemList itemList = new ItemList(menuListener, 26, "_sound", 0);
            itemList.add(new MenuBarItem(0, "_sndoff"));
            itemList.add(new MenuBarItem(1, "_sndmin"));
            itemList.add(new MenuBarItem(2, "_sndmed"));
            itemList.add(new MenuBarItem(3, "_sndmax"));
            menus[26] = itemList;
        }
        ItemList itemList = menus[26];
        itemList.select(Settings.getLevel());
        return itemList;
    }

    /**
     * Same pattern as `selectLanguage`: a highlight sets the level live, a choice sets it and
     * closes, and a negative value only closes.
     */
    public static final void applySoundVolume(int i, boolean z) {
        if (i >= 0) {
            Settings.setLevel(i);
            if (!z) {
                return;
            }
        }
        MenuBar.removeWithId(26);
    }

    public static void showArenaMenu() {
        MenuBar.push(getArenaMenu());
    }

    private static ItemList getArenaMenu() {
        if (menus[5] == null) {
            ItemList itemList = new ItemList(menuListener, 5, "_arenaslct", 0);
            for (int i = 0; i < 4; i++) {
                itemList.add(new MenuBarItem(i, GameAssets.getArenaKey(i)));
            }
            itemList.active = true;
            menus[5] = itemList;
        }
        ItemList itemList = menus[5];
        for (int i2 = 0; i2 < 4; i2++) {
            // In game mode 0 every arena is active; in any other mode only unlocked arenas are.
            itemList.findById(i2).active = AppContext.getGameMode() == 0 || Progress.isArenaUnlocked(i2);
        }
        itemList.select(AppContext.arenaIndex);
        return itemList;
    }

    public static void setArenaChoice(int i) {
        AppContext.chooseArena(i);
    }

    public static final void confirmArena(int i) {
        if (i >= 0) {
            AppContext.applyArena(i);
        } else {
            AppContext.cancelArena();
        }
    }

    public static void showCarMenu() {
        MenuBar.push(getCarMenu());
    }

    private static ItemList getCarMenu() {
        if (menus[6] == null) {
            ItemList itemList = new ItemList(menuListener, 6, "_carslct", 0);
            for (int i = 0; i < 5; i++) {
                itemList.add(new MenuBarItem(i, GameAssets.getCarKey(i)));
            }
            itemList.active = true;
            menus[6] = itemList;
        }
        ItemList itemList = menus[6];
        // With 2 cars unlocked, cars 0 and 1 become active, cars 2 and 3 are inactive but
        // selectable, and car 4 is inactive and not selectable.
        int unlockedCarCount = Progress.unlockedCarCount();
        int i3;
        for (i3 = 0; i3 < unlockedCarCount; i3++) {
            itemList.get(i3).active = true;
        }
        for (; i3 < 5; i3++) {
            // the last car stays hidden until four cars are unlocked
            if (i3 == 4 && unlockedCarCount < 4) {
                itemList.get(i3).selectable = false;
            } else {
                itemList.get(i3).selectable = true;
            }
            itemList.get(i3).active = false;
        }
        itemList.select(AppContext.carIndex);
        return itemList;
    }

    public static void setCarChoice(int i) {
        AppContext.chooseCar(i);
    }

    public static final void confirmCar(int i) {
        if (i >= 0) {
            AppContext.applyCar(i);
        } else {
            AppContext.cancelCar();
        }
    }

    public static void showParamsMenu() {
        MenuBar.push(getParamsMenu());
    }

    private static ItemList getParamsMenu() {
        if (menus[9] == null) {
            ItemList itemList = new ItemList(menuListener, 9, "_params", 0);
            // Item 11 has no text when built; it is set on every fetch to "_continue" in game mode
            // 3 and "_start" otherwise.
            itemList.add(new MenuBarItem(11, null));
            itemList.add(new MenuBarItem(10, "_painting"));
            itemList.add(new MenuBarItem(12, "_tdrive"));
            itemList.active = true;
            menus[9] = itemList;
        }
        ItemList itemList = menus[9];
        itemList.findById(11).text = AppContext.getGameMode() == 3 ? "_continue" : "_start";
        itemList.select(11);
        return itemList;
    }

    public static final void dispatchParamsMenu(int i) {
        if (i >= 0) {
            if (i == 11) {
                AppContext.startRaceSetup();
            } else if (i == 10) {
                showPaintingMenu();
            } else if (i == 12) {
                AppContext.openTimeDrive();
            }
        } else {
            MenuBar.removeWithId(9);
            // Leaving the parameters menu also switches practice mode off.
            AppContext.setPracticeMode(false);
        }
    }

    private static void showPaintingMenu() {
        MenuBar.push(getPaintingMenu());
    }

    private static ItemList getPaintingMenu() {
        if (menus[10] == null) {
            ItemList itemList = new ItemList(menuListener, 10, "_painting", 0);
            // Both painting items use the expanded `_variant` text followed by " 1" or " 2"; item
            // ids 0 and 1 match `AppContext.paintingIndex`.
            String format = Texts.expand("_variant");
            itemList.add(new MenuBarItem(0, new StringBuffer().append(format).append(" 1").toString()));
            itemList.add(new MenuBarItem(1, new StringBuffer().append(format).append(" 2").toString()));
            menus[10] = itemList;
        }
        ItemList itemList = menus[10];
        itemList.select(AppContext.paintingIndex);
        return itemList;
    }

    public static final void setPaintingChoice(int i) {
        // A highlight applies the painting; a negative value closes the menu.
        if (i >= 0) {
            AppContext.setPainting(i);
        } else {
            MenuBar.removeWithId(10);
        }
    }

    public static void showGameMenu() {
        MenuBar.push(getGameMenu());
    }

    private static final ItemList getGameMenu() {
        if (menus[7] == null) {
            ItemList itemList = new ItemList(menuListener, 7, "_gamemenu", 0);
            itemList.add(new MenuBarItem(8, "_continue"));
            itemList.add(new MenuBarItem(26, "_rst"));
            itemList.add(new MenuBarItem(9, "_abort"));
            itemList.add(new MenuBarItem(3, "_setup"));
            menus[7] = itemList;
        }
        ItemList itemList = menus[7];
        itemList.select(8);
        return itemList;
    }

    /**
     * Goes through `getGameMenu`, so the game menu is built first if it does not exist yet.
     */
    public static final void setGameMenuItemEnabled(int i, boolean z) {
        getGameMenu().findById(i).selectable = z;
    }

    public static final void setGameMenuEnabled(boolean z) {
        getGameMenu().active = z;
    }

    public static final void dispatchGameMenu(int i) {
        switch (i) {
            case 3:
                showSetupMenu();
                return;
            case 8:
                AppContext.resumeGame();
                return;
            case 9:
                // In scene mode 2 aborting asks about disconnecting (prompt 19) instead of the
                // abort prompt (11).
                if (RaceScene.getMode() == 2) {
                    showAskDisconnect();
                    return;
                } else {
                    showYesNoMenu(11, "_abquest", true);
                    return;
                }
            case 26:
                showYesNoMenu(21, "_rstq", true);
                return;
            default:
                // Backing out of the in-game menu stops the game and clears the whole menu bar,
                // not just this menu.
                AppContext.stopGame();
                MenuBar.clear();
                return;
        }
    }

    public static void showServerWait() {
        MenuBar.push(getServerWaitMenu());
    }

    private static final ItemList getServerWaitMenu() {
        if (menus[14] == null) {
            ItemList itemList = new ItemList(menuListener, 14, "_servwait", 0);
            itemList.add(new MenuBarItem(18, "_cancel"));
            menus[14] = itemList;
        }
        return menus[14];
    }

    public static final void checkDisconnect() {
        // When joining is confirmed and channels exist, the player must confirm the disconnect
        // first. Otherwise the wait menu closes and the server wait is left at once.
        if (BluetoothHub.joinConfirmed && BluetoothHub.hasChannels()) {
            showAskDisconnect();
            return;
        }
        MenuBar.removeWithId(14);
        AppContext.leaveServerWait();
    }

    public static final void showAskDisconnect() {
        showYesNoMenu(19, "_askdisc", true);
    }

    public static void showRaceMenu() {
        MenuBar.push(getRaceMenu());
    }

    private static final ItemList getRaceMenu() {
        if (menus[24] == null) {
            // Menu id 24 reuses the `_career` title; its items start the race (29) or restart the
            // cup (26).
            ItemList itemList = new ItemList(menuListener, 24, "_career", 0);
            itemList.add(new MenuBarItem(29, "_race"));
            itemList.add(new MenuBarItem(26, "_rst"));
            itemList.active = true;
            menus[24] = itemList;
        }
        ItemList itemList = menus[24];
        itemList.select(29);
        return itemList;
    }

    public static final void setRaceEnabled(boolean z) {
        getRaceMenu().findById(29).selectable = z;
    }

    public static final void dispatchRaceMenu(int i) {
        if (i == 29) {
            AppContext.startRaceFromCareer();
            return;
        }
        if (i == 26) {
            // Restarting asks through prompt 25; a yes calls `AppContext.restartCup`. Any other
            // value closes through `AppContext.closeRaceMenu`, not by removing the menu here.
            showYesNoMenu(25, "_rstaq", true);
        } else {
            AppContext.closeRaceMenu();
        }
    }
}
