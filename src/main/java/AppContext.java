import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game and runs its races, from the menus' choices to the results.
 */
public final class AppContext extends MIDlet {
    public static MIDlet midlet;
    public static AppContext instance;
    public static final Session session = new Session();
    public static final Object stateLock = new Object();
    public static int skin;
    public static int arenaIndex;
    public static int carIndex;
    public static int paintingIndex;
    public static int currentMode;
    public static String sourceUrl;

    // 0 arena carousel, 1 car carousel, 2 race parameters, 3 racing, 4 menus, 5 Bluetooth lobby
    private static int state = 4;
    // 0 quick race, 1 time drive, 2 Bluetooth race, 3 career
    private static int gameMode;
    private static boolean started;
    private static HudPanel hud;
    private static final int[] raceCars = new int[10];
    private static boolean finalRanking;
    private static volatile boolean raceOver;
    private static boolean cupOver;
    // what the soft key closes after a race: 1 the race results, 2 the cup results
    private static int afterRace;
    private static final Random random = new Random();

    /**
     * The race loop: steps the race while running.
     */
    static final class Session implements Runnable {
        public volatile boolean running;

        public final synchronized void start() {
            running = true;
            notifyAll();
        }

        public final void run() {
            long last = System.currentTimeMillis();
            while (true) {
                synchronized (this) {
                    while (!running) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                        last = System.currentTimeMillis();
                    }
                }
                long now = System.currentTimeMillis();
                raceFrame((int) (now - last));
                last = now;
                if (raceOver) {
                    endRace();
                }
                GameLoop.requestRedraw();
                GameLoop.waitForRepaint();
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void startApp() {
        if (!started) {
            started = true;
            instance = this;
            midlet = this;
            new Thread() {
                public final void run() {
                    boot();
                }
            }.start();
        } else {
            GameLoop.showCanvas();
        }
    }

    public void pauseApp() {
        onHide();
    }

    public void destroyApp(boolean unconditional) {
        GameLoop.stopThreads();
        SoundManager.pauseAll();
    }

    private void boot() {
        sourceUrl = getAppProperty(MathUtil.decodeString("|xs=6E\\y2C\\&#{"));
        Display display = Display.getDisplay(this);
        Settings.init(System.getProperty("microedition.locale"));
        SlotTable.reset();
        Results.reset();
        Storage.load();
        GameAssets.applyDefaultLanguage();
        GameAssets.loadBoot();
        for (int i = 0; i < 3; i++) {
            GameLoop.setFont(i, GameAssets.getFont(i));
        }
        HudPanel.timerFont = GameAssets.getFont(3);
        HudPanel.font = GameAssets.getFont(2);
        HudPanel.background = GameAssets.getImage(0);
        HudPanel.speedBar = GameAssets.getImage(2);
        HudPanel.throttleBar = GameAssets.getImage(3);
        HudPanel.thrustBar = GameAssets.getImage(4);
        SoundManager.setDisplay(display);
        SoundManager.playMusic();
        ScreenStack.init();
        MenuBar.init();
        MenuNavigator.init();
        MenuScreens.buildMenus();
        Animation splash = new Animation(GameAssets.openResource("splash"));
        GameLoop.start(display, 0, 0, -6, -7, -8);
        GameLoop.setOverlay(splash);
        GameLoop.showCanvas();
        splash.awaitFrame();
        MenuNavigator.showSoundStart();
        Settings.waitForNotify();
        GameAssets.loadAll();
        GameAssets.checkLicense();
        RaceScene.init(GameAssets.getFont(1));
        splash.releaseFrames();
        RaceScene.configureView(GameLoop.getHeight());
        previewArena();
        hud = new HudPanel();
        GameLoop.setOverlay(hud);
        new Thread(session).start();
        MenuNavigator.openMainMenu();
    }

    public static void onBlockLoaded() {
        Animation.onBlockLoaded();
    }

    public static int getState() {
        return state;
    }

    public static int getGameMode() {
        return gameMode;
    }

    // the demo state: the licence check failed
    public static boolean isUnlocked() {
        return !GameAssets.checkLicense();
    }

    public static boolean isLimitedMode() {
        return !GameAssets.checkLicense();
    }

    public static String getNetworkName() {
        return midlet.getAppProperty("Network");
    }

    public static String getSiteSuffix() {
        return ".com";
    }

    public static String getVersion() {
        String version = midlet.getAppProperty("MIDlet-Version");
        return version != null ? version : "1.0";
    }

    // more games: the studio's site in the phone's browser
    public static void openMods() {
        try {
            midlet.platformRequest("http://www.gamestudio" + getSiteSuffix());
        } catch (Exception e) {
        }
    }

    public static void onAboutAccepted() {
        openMods();
    }

    public static void onDemoAccepted() {
        openMods();
    }

    // the loops are stopped from a thread of its own: the key that asks for it holds GameLoop's lock
    public static void quitGame() {
        session.running = false;
        new Thread() {
            public final void run() {
                instance.destroyApp(true);
                instance.notifyDestroyed();
            }
        }.start();
    }

    public static void setViewport(int x, int y, int width, int height) {
        CameraController.setupPerspective(60.0F, x, y, width, height, 1.0F, 195.0F);
    }

    // ---- menus before a race ----

    private static void previewArena() {
        RaceScene.resetRace();
        RaceScene.setCourse(GameAssets.getArena(arenaIndex));
        RaceScene.resetCamera();
        GameLoop.requestRedraw();
    }

    private static void previewCar() {
        RaceScene.resetRace();
        RaceScene.setCourse(GameAssets.getArena(arenaIndex));
        RaceScene.setVehicle(GameAssets.createCar(carIndex, paintingIndex), 0);
        RaceScene.startRace(0, 0, 0);
        RaceScene.resetCamera();
        GameLoop.requestRedraw();
    }

    private static void openArenaMenu(int mode) {
        gameMode = mode;
        state = 0;
        MenuNavigator.showArenaMenu();
        previewArena();
    }

    public static void startQuickRace() {
        openArenaMenu(0);
    }

    public static void chooseArena(int arena) {
        arenaIndex = arena;
        previewArena();
    }

    public static void applyArena(int arena) {
        if (gameMode == 0 || Progress.isArenaUnlocked(arena)) {
            arenaIndex = arena;
            state = 1;
            MenuNavigator.showCarMenu();
            previewCar();
        }
    }

    public static void cancelArena() {
        MenuBar.removeWithId(5);
        state = 4;
    }

    public static void chooseCar(int car) {
        carIndex = car;
        previewCar();
    }

    public static void applyCar(int car) {
        if (car < Progress.unlockedCarCount()) {
            carIndex = car;
            if (gameMode == 2 && !BluetoothHub.isHost()) {
                state = 5;
                BluetoothHub.sendAssignment(carIndex, paintingIndex);
                MenuScreens.showPeers();
            } else {
                state = 2;
                MenuNavigator.showParamsMenu();
            }
        }
    }

    public static void cancelCar() {
        if (gameMode == 2 && !BluetoothHub.isHost()) {
            MenuNavigator.showAskDisconnect(); // an invited joiner leaves the car choice by ending the link
            return;
        }
        MenuBar.removeWithId(6);
        state = 0;
        previewArena();
    }

    public static void setPainting(int painting) {
        paintingIndex = painting;
        previewCar();
    }

    public static void setPracticeMode(boolean on) {
        state = on ? 2 : 1;
    }

    public static void startRaceSetup() {
        if (gameMode != 2) {
            startGame(gameMode);
            return;
        }
        state = 5;
        BluetoothHub.setEntry(carIndex, paintingIndex + 2 * arenaIndex, Settings.getPlayerName());
        BluetoothHub.sendEntries();
        MenuScreens.showPeers();
        if (BluetoothHub.allReady()) {
            startRace(BluetoothHub.getEntries(), BluetoothHub.getEntryCount(), 0);
        }
    }

    public static void openTimeDrive() {
        startGame(1);
    }

    // ---- the race ----

    public static void startGame(int mode) {
        currentMode = mode;
        int karts = mode == 1 ? 1 : mode == 3 ? Results.getRacerCount() : 1 + Settings.getBotCount();
        if (mode == 3) {
            Results.getRacer(arenaIndex, 0).carType = carIndex;
        }
        RaceScene.resetRace();
        RaceScene.setCourse(GameAssets.getArena(arenaIndex));
        String[] names = new String[5];
        for (int i = 0; i < karts; i++) {
            int car = carIndex;
            String name = Settings.getPlayerName();
            if (i > 0 && mode == 3) {
                Standing racer = Results.getRacer(arenaIndex, i);
                car = racer.carType;
                name = racer.getName();
            } else if (i > 0) {
                car = random.nextInt(5);
                GameAssets.collectNames(names, 0, car, car);
                name = GameAssets.getCarName(names[random.nextInt(names.length)]);
            }
            raceCars[i] = car;
            RaceScene.setVehicle(GameAssets.createCar(car, i == 0 ? paintingIndex : random.nextInt(2)), i);
            RaceScene.setLabel(i, name);
        }
        RaceScene.startRace(0, 0, 0);
        beginRace();
    }

    private static void beginRace() {
        RaceScene.resetDriver();
        RaceScene.focusCar(RaceScene.getCurrentIndex());
        MenuBar.pause();
        finalRanking = false;
        raceOver = false;
        afterRace = 0;
        state = 3;
        hud.open = true;
        session.start();
    }

    static void raceFrame(int elapsed) {
        if (RaceScene.getMode() == 2) {
            BluetoothHub.sendDriverInput();
            synchronized (stateLock) {
                try {
                    stateLock.wait(200L);
                } catch (InterruptedException e) {
                }
            }
        } else if (elapsed > 0) {
            RaceScene.update(elapsed);
            if (RaceScene.getMode() == 1) {
                BluetoothHub.sendPendingFlags();
            }
        }
    }

    // the race ends when the player's kart is wrecked or only one kart is left; the loop ends it after the step
    public static void reportRanking(int count, int[] ranking) {
        if (finalRanking) {
            finalRanking = false;
            showResults(count, ranking);
        } else if (state == 3 && (RaceScene.getCurrentCar().finished || count >= RaceScene.getKartCount() - 1)) {
            raceOver = true;
        }
    }

    private static void endRace() {
        raceOver = false;
        session.running = false;
        if (RaceScene.getMode() == 1) {
            BluetoothHub.sendStop();
        }
        state = 4;
        if (RaceScene.getCurrentCar().finished) {
            RaceScene.stop();
        }
        finalRanking = true;
        RaceScene.computeRanking();
    }

    private static void showResults(int count, int[] ranking) {
        hud.open = false;
        if (currentMode == 1) {
            PracticeRace.finish(arenaIndex, carIndex, RaceScene.getCar(0).finishTime);
            return;
        }
        int karts = RaceScene.getKartCount();
        boolean career = currentMode == 3;
        int[] order = new int[karts];
        System.arraycopy(ranking, 0, order, 0, count);
        for (int kart = 0, n = count; kart < karts; kart++) {
            boolean ranked = false;
            for (int i = 0; i < count; i++) {
                ranked |= ranking[i] == kart;
            }
            if (!ranked) {
                order[n++] = kart;
            }
        }
        // order runs from the last place to the winner
        int[] places = new int[karts];
        MenuScreens.addRaceResult(karts, career);
        for (int i = 0; i < karts; i++) {
            int kart = order[i];
            Kart car = RaceScene.getCar(kart);
            // a kart still running lasted at least as long as the race and the karts ranked before it
            float time = i < count ? car.finishTime : Math.max(RaceScene.getElapsed() / 1000.0F, i > 0 ? RaceScene.getCar(order[i - 1]).finishTime : 0.0F);
            places[kart] = karts - 1 - i;
            MenuScreens.addRaceRow(car.tag, GameAssets.getCarKey(raceCars[kart]), time, kart == RaceScene.getCurrentIndex(), career);
        }
        if (career) {
            cupOver = Results.addRace(arenaIndex, places);
            Storage.save(false);
        }
        afterRace = 1;
        MenuScreens.showRaceResults();
    }

    private static void leaveResults() {
        ScreenStack.removeById(4);
        if (currentMode == 3) {
            afterRace = 2;
            MenuScreens.buildArenaResults(arenaIndex, cupOver);
            MenuScreens.showCupResults();
        } else {
            returnToMenus();
        }
    }

    public static void continueCup() {
        ScreenStack.removeById(6);
        if (cupOver && Results.isCupWon()) {
            MenuScreens.buildCupWon(false);
            MenuScreens.showCupWon();
        }
        MenuBar.removeWithId(9);
        MenuBar.removeWithId(6);
        MenuBar.removeWithId(5);
        returnToMenus();
    }

    // back to the menus that led to the race, or to the main menu when there are none
    public static void returnToMenus() {
        if (currentMode == 2) {
            stopBluetooth(); // a Bluetooth race over (results left or aborted) ends the link
        }
        afterRace = 0;
        hud.open = false;
        MenuBar.resume();
        ItemList list = MenuBar.peek();
        if (list == null) {
            state = 4;
            previewArena();
            MenuNavigator.openMainMenu();
        } else if (list.itemId == 9) {
            state = 2;
            previewCar();
        } else {
            state = 4;
            previewArena();
        }
    }

    public static void onSoftKey() {
        if (state == 3 && session.running) {
            if (RaceScene.getMode() == 0) {
                session.running = false;
            }
            MenuNavigator.setGameMenuItemEnabled(26, RaceScene.getMode() == 0);
            // back on the game menu ends the race, but for a joiner: the host ends its race
            MenuNavigator.setGameMenuEnabled(RaceScene.getMode() != 2);
            MenuBar.resume();
            MenuNavigator.showGameMenu();
        } else if (afterRace == 1) {
            leaveResults();
        } else if (afterRace == 2) {
            continueCup();
        }
    }

    // a key with no action sounds the horn
    public static void onOtherKey() {
        SoundManager.playEffect();
    }

    public static void onHide() {
        if (state == 3 && session.running && MenuBar.isPaused()) {
            onSoftKey();
        }
    }

    public static void onShow() {
        GameLoop.requestRedraw();
    }

    public static void resumeGame() {
        MenuBar.removeWithId(7);
        MenuBar.pause();
        session.start();
    }

    // "_abquest": leave the race
    public static void abortRace() {
        MenuBar.removeWithId(11);
        MenuBar.removeWithId(7);
        session.running = false;
        if (RaceScene.getMode() == 1) {
            BluetoothHub.sendStop();
        }
        returnToMenus();
    }

    // "_rstq": the same race again with fresh karts
    public static void restartRace() {
        MenuBar.removeWithId(7);
        startGame(currentMode);
    }

    // back on the game menu ends the race with the standing as it is
    public static void stopGame() {
        if (state == 3) {
            endRace();
        }
    }

    // ---- career ----

    public static void startCareer(boolean newCareer) {
        gameMode = 3;
        if (newCareer) {
            Progress.startCareer();
            Results.reset();
            Storage.save(false);
            MenuScreens.showCareer();
        }
        MenuNavigator.showRaceMenu();
    }

    public static void startRaceFromCareer() {
        MenuScreens.buildStatistics(0);
        MenuScreens.showStatistics();
    }

    public static void onStatisticsAccepted() {
        openArenaMenu(3);
    }

    public static void onStatisticsDeclined() {
        state = 4;
    }

    // back on the career race menu
    public static void closeRaceMenu() {
        MenuBar.removeWithId(24);
    }

    // "_rstaq": the cup of the chosen arena starts again
    public static void restartCup() {
        Results.restartCup(arenaIndex);
        Storage.save(false);
    }

    // ---- setup ----

    public static void beginControlsEdit() {
        KeyBindings.setChanged(false);
    }

    public static void endControlsEdit() {
        if (KeyBindings.isChanged()) {
            Storage.save(false);
        }
    }

    public static void changePlayerName(int channelId, String name) {
        Settings.setPlayerName(name);
        if (BluetoothHub.hasChannels()) {
            BluetoothHub.sendChannelName(channelId, name);
        }
        Storage.save(false);
    }

    // ---- records ----

    // "_rprq": the lap records are cleared
    public static void resetRecords() {
        SlotTable.reset();
        Storage.save(false);
        MenuScreens.buildLapRecords();
    }

    public static void publishRecords(int level) {
        ServerSession.requestLevel(level);
    }

    public static void requestResults(int level) {
        ServerSession.requestWithMode(true, level);
    }

    public static void openTopTen() {
        ServerSession.requestWithMode(false, arenaIndex);
    }

    public static void openMultiRace() {
        ServerSession.requestWithMode(false, -1);
    }

    public static void openBattle() {
        MenuNavigator.showNrMenu();
    }

    public static void openLocalTopTen() {
        ServerSession.requestWithMode(true, arenaIndex);
    }

    public static void openLocalRace() {
        ServerSession.requestWithMode(true, -1);
    }

    // ---- Bluetooth ----

    public static void setBluetoothServer(boolean host) {
        gameMode = 2;
        skin = paintingIndex;
        BluetoothHub.setHost(host);
        if (host) {
            MenuScreens.startSearch();
            MenuScreens.showNetwork();
            BluetoothHub.startHosting(carIndex, paintingIndex);
        } else {
            MenuNavigator.showServerWait();
            BluetoothHub.startServer();
        }
    }

    public static void addServer(String nameAtUrl) {
        MenuScreens.addPeerName(nameAtUrl);
    }

    public static void onProbingFinished(int found) {
        if (found > 0) {
            MenuScreens.refreshNetwork();
        } else {
            MenuScreens.stopSearch();
        }
    }

    public static void beginConnect() {
        state = 5;
        MenuScreens.clearPeers();
        MenuScreens.showPeers();
    }

    // the host has connected the chosen games: one invitation reaches them all
    public static void onDevicesConnected(int count) {
        RaceEntry[] entries = BluetoothHub.getEntries();
        BluetoothHub.sendInvite(BluetoothHub.getEntryCount() - 1, entries[0].name);
        entries[0].reset(false); // the host's choice counts from Start: the joiners wait for it
        updateEntries(entries, BluetoothHub.getEntryCount());
        if (count > 0) {
            // the peers screen takes the keys: the host chooses arena and car first, it shows again at Start
            ScreenStack.removeById(2);
            openArenaMenu(2);
        } else {
            stopBluetooth();
            showMessage("_srchf");
        }
    }

    public static void onServerFinished(boolean connected) {
        if (!connected) {
            MenuBar.removeWithId(14);
        }
    }

    // the joiner is invited: it chooses its car
    public static void onInvited(int number) {
        MenuBar.removeWithId(14);
        MenuScreens.clearPeers(); // not the players of the last Bluetooth game
        gameMode = 2;
        state = 1;
        MenuNavigator.showCarMenu();
        previewCar();
    }

    public static void onEntryReceived(int channelId, RaceEntry entry) {
        updateEntries(BluetoothHub.getEntries(), BluetoothHub.getEntryCount());
        BluetoothHub.sendEntries(); // every waiting game lists the players and their cars so far
        if (state == 5 && BluetoothHub.getEntry(0).isComplete() && BluetoothHub.allReady()) {
            startRace(BluetoothHub.getEntries(), BluetoothHub.getEntryCount(), 0);
        }
    }

    public static void updateEntries(RaceEntry[] entries, int count) {
        MenuScreens.refreshPeers(entries, count);
    }

    public static void onNameChanged(int index, String name) {
        if (state == 3) {
            RaceScene.setLabel(index, name);
        }
    }

    // the host's slot carries its paint and the arena: slot = paint + 2 * arena
    public static void startRace(RaceEntry[] entries, int count, int grid) {
        if (BluetoothHub.isHost()) {
            BluetoothHub.sendStart();
        }
        currentMode = 2;
        arenaIndex = entries[0].slot >> 1;
        RaceScene.resetRace();
        RaceScene.setCourse(GameAssets.getArena(arenaIndex));
        for (int i = 0; i < count; i++) {
            raceCars[i] = entries[i].group;
            RaceScene.setVehicle(GameAssets.createCar(entries[i].group, i == 0 ? entries[i].slot & 1 : entries[i].slot), i);
            RaceScene.setLabel(i, entries[i].name);
        }
        ScreenStack.removeById(2);
        MenuBar.clear();
        // the host's karts 2..count (joiners) follow IntRegister input: startRace counts them with i <= humans
        RaceScene.startRace(grid, BluetoothHub.isHost() ? 1 : 2, count);
        beginRace();
    }

    public static void joinRace(RaceEntry[] entries, int count, int grid) {
        startRace(entries, count, grid);
    }

    public static void onGameStart() {
        GameLoop.requestRedraw();
    }

    public static void onGameStop() {
        if (state == 3) {
            endRace();
        }
    }

    public static void onPeerLost(int index) {
        RaceScene.setLabel(index, "--");
    }

    public static void onConnectionLost() {
        if (state == 3) {
            endRace();
        }
        stopBluetooth();
        // the results already tell when the host ended the race and the link with it
        if (afterRace == 0) {
            showMessage("_srchf");
        }
    }

    public static void showMessage(String key) {
        MenuScreens.setMessageBoxText(key);
        MenuScreens.showMessageBox();
    }

    public static void leaveServerWait() {
        BluetoothHub.stopServer();
    }

    public static void stopBluetooth() {
        BluetoothHub.stopServer();
        ScreenStack.removeById(2);
        ScreenStack.removeById(3);
        // back to the Bluetooth menu: the race setup, car and arena menus of the link are left
        MenuBar.removeWithId(9);
        MenuBar.removeWithId(6);
        MenuBar.removeWithId(5);
        state = 4;
    }

    // "_askdisc": end the link
    public static void disconnect() {
        if (BluetoothHub.isHost()) {
            BluetoothHub.sendStop();
        }
        if (state == 3) {
            endRace();
        }
        stopBluetooth();
        MenuBar.removeWithId(7);
        MenuBar.removeWithId(14);
    }
}
