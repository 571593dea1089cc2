/*
 * Builds, caches and fills the game's menu screens as ListWidget lists and hands them to
 * ScreenStack. buildMenus must run first: it allocates the cache and the shared header rows, and
 * it creates one listener that sends each menu action to a handler chosen by the menu's id. Each
 * screen has a lazy getter that builds it once into menus[id] and a show method that pushes it.
 * Many screens also have a build or set method that clears and refills them from Results,
 * ServerSession, SlotTable or a server byte stream. Handlers usually remove the screen by that
 * same id and then call into AppContext or ServerSession.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class MenuScreens {
    /**
     * Lazily built screens, indexed by the same id each ListWidget is constructed with. That id is
     * also the value the listener switches on and the one passed to ScreenStack.removeById. A size
     * of 20 covers ids 0 to 19.
     */
    private static ListWidget [] menus;

    /**
     * One listener shared by every menu. It is created by buildMenus, so that method must run
     * before any menu getter, or the menus array is still null.
     */
    private static Listener menuListener;
    /**
     * Two picker lists for the network screen. btConnect holds at most BluetoothHub.getMaxPeers()
     * - 1 names and further names go to btOther. Both are created by networkMenu and reused across
     * searches.
     */
    private static ListItem btConnect;
    private static ListItem btOther;

    /**
     * Column width sets for TableRow. Set A has five columns, and rows drop the fifth (points)
     * outside career through setColumns(length - 1). Set B has four columns, C has three and D has
     * two.
     */
    private static int [] colWidthsA = { 7, 29, 31, 34, 18 };
    private static int [] colWidthsB = { 22, 33, 33, 29 };
    private static int [] colWidthsC = { 41, 40, 34 };
    private static int [] colWidthsD = { 40, 24 };

    /**
     * Header rows built once in buildMenus and re-added after each clear, so the same objects
     * reappear at the top of their menus. addRaceResult changes rankTable's column count on each
     * call because the row is shared.
     */
    private static TableRow rankTable;
    private static TableRow pointsTable;
    private static TableRow arenaTable;
    private static TableRow placeTable;
    private static TableRow placeTableAlt;

    /**
     * Place number for the next addRaceRow call. It counts down from the value given to
     * addRaceResult.
     */
    private static int raceIndex;

//-----------------------------------------------------------------

    public static void buildMenus() {
        // Must be called once before any show, build or set method, because it allocates the cache
        // and the header rows those methods use.
        menus = new ListWidget[20];

        rankTable = new TableRow(0, 10, colWidthsA);
        rankTable.setCell(0, "#");
        rankTable.setCell(1, "_racer");
        rankTable.setCell(2, "_car");
        rankTable.setCell(3, "_time");
        rankTable.setCell(4, "_pts");
        rankTable.textColor = 0xFFFF80;
        rankTable.bottomLine = 0xFFFF80;
        rankTable.topLine = 0xFFFF80;
        rankTable.span = 0;

        pointsTable = new TableRow(0, 10, colWidthsA);
        pointsTable.setCell(0, "#");
        pointsTable.setCell(1, "_racer");
        pointsTable.setCell(2, "_car");
        pointsTable.setCell(3, "_pts");
        pointsTable.textColor = 0xFFFF80;
        // This header keeps only four of set A's columns, so "_pts" sits in the fourth column.
        // That matches the four-column rows that buildArenaResults adds under it.
        pointsTable.setColumns(colWidthsA.length - 1);
        pointsTable.bottomLine = 0xFFFF80;
        pointsTable.topLine = 0xFFFF80;
        pointsTable.span = 0;

        arenaTable = new TableRow(0, 10, colWidthsC);
        arenaTable.setCell(0, "_arena");
        arenaTable.setCell(1, "_car");
        arenaTable.setCell(2, "_time");
        arenaTable.textColor = 0xFFFF80;
        arenaTable.bottomLine = 0xFFFF80;
        arenaTable.topLine = 0xFFFF80;
        arenaTable.span = 0;

        placeTable = new TableRow(0, 10, colWidthsB);
        placeTable.setCell(0, "_place");
        placeTable.setCell(1, "_racer");
        placeTable.setCell(2, "_arenas");
        placeTable.setCell(3, "_time");
        placeTable.textColor = 0xFFFF80;
        placeTable.bottomLine = 0xFFFF80;
        placeTable.topLine = 0xFFFF80;
        placeTable.span = 0;

        placeTableAlt = new TableRow(0, 10, colWidthsB);
        placeTableAlt.setCell(0, "_place");
        placeTableAlt.setCell(1, "_racer");
        placeTableAlt.setCell(2, "_car");
        placeTableAlt.setCell(3, "_time");
        placeTableAlt.textColor = 0xFFFF80;
        placeTableAlt.bottomLine = 0xFFFF80;
        placeTableAlt.topLine = 0xFFFF80;
        placeTableAlt.span = 0;

        // Routes an action to its handler by the menu id the ListWidget was built with. Ids 4 and
        // 18 have no case, so actions from the race results and warnings screens do nothing here.
        menuListener = new Listener() {
            public final void onAction(int itemId, int buttonCode) {
                switch( itemId ) {
                case 13:
                    onDemoAction(buttonCode);
                    break;
                case 12:
                    onAboutAction(buttonCode);
                    break;
                case 1:
                    onControlsBack();
                    break;
                case 0:
                    onEditorAction(buttonCode);
                    break;
                case 14:
                    onRegisterAction(buttonCode);
                    break;
                case 2:
                    onPeersAction(buttonCode);
                    break;
                case 3:
                    onSearchAction(buttonCode);
                    break;
                case 8:
                    onBluetoothAction();
                    break;
                case 5:
                    onStatisticsAction(buttonCode);
                    break;
                case 7:
                    onLapAction();
                    break;
                case 6:
                    onCupAction();
                    break;
                case 10:
                    onTopTimesAction(buttonCode);
                    break;
                case 9:
                    onOverallAction(buttonCode);
                    break;
                case 19:
                    onCareerAction();
                    break;
                case 11:
                    onPracticeOverAction(buttonCode);
                    break;
                case 17:
                    onCupWonAction();
                    break;
                case 16:
                    onServerWaitAction();
                    break;
                case 15:
                    onMessageBoxAction();
                    break;
                }
            }
        };
    }

//-----------------------------------------------------------------
    // EDITOR MENU
//-----------------------------------------------------------------

    public static void showEditor() {
        // The field is refilled from settings each time the screen is shown, because the cached
        // menu would otherwise keep the text from an earlier cancelled edit.
        ListWidget menu = editorMenu();
        TextInput te = (TextInput)menu.findItemById(0);
        te.setText(Settings.getPlayerName());
        ScreenStack.push(menu);
    }

    /**
     * Built once. The single text field has id 0, which is the id that showEditor and
     * onEditorAction look up.
     */
    private static ListWidget editorMenu() {
        if( menus[0] == null ) {
            ListWidget menu = new ListWidget(menuListener, 0, "_editing", 0);
            menu.setAlignment(20, MenuBar.getCenterX(), MenuBar.getListTop());
            menu.addItem(new TextInput(0, null, null, 8, 58, 11, 10));
            menus[0] = menu;
        }
        return menus[0];
    }

    /**
     * Button code 1 saves and any other code only closes. The name is uppercased and passed on
     * only when it differs from the stored one, so an unchanged name triggers no update. The
     * screen is removed in both cases.
     */
    public static void onEditorAction(int buttonCode) {
        if( buttonCode == 1 ) {
            TextInput te = (TextInput)editorMenu().findItemById(0);
            String s = te.getText().toUpperCase();
            if( !s.equals(Settings.getPlayerName()) ) AppContext.changePlayerName(-1, s);
        }
        ScreenStack.removeById(0);
    }

//-----------------------------------------------------------------
    // REGISTER MENU
//-----------------------------------------------------------------

    public static void showRegister() {
        // Prefills login and password from the current server session on each show, since the
        // cached menu keeps the text from last time.
        ListWidget menu = registerMenu();
        TextInput te = (TextInput)menu.findItemById(5);
        te.setText(ServerSession.getUserName());
        te = (TextInput)menu.findItemById(6);
        te.setText(ServerSession.getPassword());
        ScreenStack.push(menu);
    }

    /**
     * Built once. Field ids 5 and 6 are the ids that showRegister and onRegisterAction look up.
     */
    private static ListWidget registerMenu() {
        if( menus[14] == null ) {
            ListWidget menu = new ListWidget(menuListener, 14, "_reg", 0);
            TextInput te = new TextInput( 5, "_lgn", null, 8, 116, 11, 10);
            te.span = 0;
            menu.addItem(te);
            te = new TextInput( 6, "_pwd", null, 10, 116, 11, 65546);
            te.span = 0;
            menu.addItem(te);
            BlinkText to = new BlinkText(9, "_lpi1", 10);
            to.setFontId(1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(10, "_lpi2", 10);
            to.setFontId(1);
            to.setColor(0xED0000);
			to.span = 0;
            menu.addItem(to);
            to = new BlinkText(11, "_lpi3", 10);
            to.setFontId(1);
            to.setColor(0xED0000);
			to.span = 0;
            menu.addItem(to);
            menus[14] = menu;
        }
        return menus[14];
    }

    /**
     * Code 1 stores the credentials, with the login uppercased and the password as typed. Any
     * other code cancels the pending request. The screen is closed either way.
     */
    public static void onRegisterAction(int buttonCode) {
        if( buttonCode == 1 ) {
            ListWidget menu = registerMenu();
            TextInput te1 = (TextInput)menu.findItemById(5);
            TextInput te2 = (TextInput)menu.findItemById(6);
            ServerSession.setCredentials(te1.getText().toUpperCase(), te2.getText(), true);
        }else {
            ServerSession.cancelRequest();
        }
        ScreenStack.removeById(14);
    }

//-----------------------------------------------------------------
    // CONTROLS MENU
//-----------------------------------------------------------------

    public static void showControls() {
        // Controls editing is opened before the screen is pushed and closed in onControlsBack
        // after the screen is removed, so the two calls pair through this screen.
        AppContext.beginControlsEdit();
        ScreenStack.push(controlsMenu());
    }

    private static ListWidget controlsMenu() {
        if( menus[1] == null ) {
            ListWidget menu = new ListWidget(menuListener, 1, "_ctrls", 0);
            menu.setAlignment(20, MenuBar.getCenterX(), MenuBar.getListTop());
            // Built once, so the number of rows is fixed by the length of KeyBindings.keyCodes at
            // first build. The loop index goes in as each item's first constructor argument.
            for( int k = 0; k < KeyBindings.keyCodes.length; k++ ) menu.addItem(new KeyBindingItem(k, 73, 45, 10));
            menus[1] = menu;
        }
        return menus[1];
    }

    public static void onControlsBack() {
        ScreenStack.removeById(1);
        AppContext.endControlsEdit();
    }

//-----------------------------------------------------------------
    // NETWORK MENU
//-----------------------------------------------------------------

    public static void showNetwork() {
        ScreenStack.push(networkMenu());
    }

    public static ListWidget networkMenu() {
        if( menus[3] == null ) {
            // The two lists are built here but are only attached to the menu by refreshNetwork.
            // The connect list's capacity argument is one less than the maximum peer count, which
            // matches the check in addPeerName.
            btConnect = new ListItem("_btcnct", 1, 72, BluetoothHub.getMaxPeers() - 1);
            btConnect.span = 0;
            btOther = new ListItem("_btother", 2, 72, 5);
            btOther.span = 0;
            menus[3] = new ListWidget(menuListener, 3, "_btneigh", 0);
        }
        return menus[3];
    }

    /**
     * Requires networkMenu to have run, since btConnect is created there. With a maximum of 4
     * peers, the first 3 names fill the connect list and later names go to btOther.
     */
    public static void addPeerName(String name) {
        if( btConnect.getCount() < BluetoothHub.getMaxPeers() - 1 ) {
            btConnect.addItem(name);
        }else {
            btOther.addItem(name);
        }
    }

    /**
     * Replaces the search notice with the two lists and sets flag 1. updateNetworkButtons later
     * keeps flag 1 set only while the connect list is non-empty.
     */
    public static void refreshNetwork() {
        ListWidget menu = networkMenu();
        menu.clear();
        menu.addItem(btConnect);
        menu.addItem(btOther);
        menu.addFlags(1);
    }

    /**
     * The parameter shadows the field. Callers pass the list found under id 1 in the menu.
     */
    private static void updateNetworkButtons(ListWidget menu, ListItem btConnect) {
        if( btConnect.getCount() > 0 ) {
            menu.addFlags(1);
        }else {
            menu.removeFlags(1);
        }
    }

    /**
     * Empties the menu and both lists so a new search starts without stale names. It then shows a
     * blinking notice with id 3 and clears flag 1.
     */
    public static void startSearch() {
        ListWidget menu = networkMenu();
        menu.clear();
        btConnect.clear();
        btOther.clear();
        BlinkText to = new BlinkText(3, "_srch", 10);
        to.blinking = true;
        to.span = 0;
        menu.addItem(to);
        menu.removeFlags(1);
    }

    /**
     * Finds the notice by id 3, so it relies on startSearch having added that notice since the
     * last refreshNetwork or clear.
     */
    public static void stopSearch() {
        ListWidget menu = networkMenu();
        BlinkText to = (BlinkText)menu.findItemById(3);
        to.blinking = false;
        to.setText("_srchf");
        to.setColor(0xFF0000);
    }

    /**
     * Code 1 starts connecting and hands the chosen names to BluetoothHub on a new thread, so the
     * caller is not held up by that call. Other codes stop Bluetooth. The screen is removed at
     * once in both cases, even though the thread may still be running.
     */
    public static void onSearchAction(int buttonCode) {
        if( buttonCode == 1 ) {
            AppContext.beginConnect();
            new Thread() {
                public final void run() {
                    ListItem btConnect = (ListItem)networkMenu().findItemById(1);
                    // The names are copied into an array sized to the list's current count before
                    // being handed over.
                    String [] peers = new String[btConnect.getCount()];
                    btConnect.copyItems(peers);
					BluetoothHub.addDevices(peers, peers.length);
                }
            }.start();
        }else {
            AppContext.stopBluetooth();
        }
        ScreenStack.removeById(3);
    }

    /**
     * Selecting an entry moves it to the other list. It moves from btOther to btConnect only while
     * the connect list holds fewer than getMaxPeers() - 1 names, and from btConnect back to
     * btOther always. Flag 1 is then recomputed from the connect list's size.
     */
    public static void onNetworkListAction(int itemId, int index) {
        ListWidget menu = networkMenu();
        ListItem btConnect = (ListItem)menu.findItemById(1);
        ListItem btOther = (ListItem)menu.findItemById(2);
        if( itemId == 2 ) {
            if( btConnect.getCount() < BluetoothHub.getMaxPeers() - 1 ) {
                String peer = btOther.getItem(index);
                btOther.removeItem(index);
                btConnect.addItem(peer);
            }
        }else if( itemId == 1 ) {
            String peer = btConnect.getItem(index);
            btConnect.removeItem(index);
            btOther.addItem(peer);
        }
        updateNetworkButtons(menu, btConnect);
    }

//-----------------------------------------------------------------
    // RACE PEERS MENU
//-----------------------------------------------------------------

    public static void showPeers() {
        ScreenStack.push(peersMenu());
    }

    private static ListWidget peersMenu() {
        if( menus[2] == null ) {
            ListWidget menu = new ListWidget(menuListener, 2, "_btpeers", 0);
            menu.enabled = true;
            menus[2] = menu;
        }
        return menus[2];
    }

    private static void addPeer(int id, int carType, String userType) {
        BlinkText to = new BlinkText(id, formatPeerLabel(carType, userType), 11);
        to.span = 0;
        peersMenu().addItem(to);
    }

    public static void clearPeers() {
        peersMenu().clear();
    }

    /**
     * Adds a row keyed by clientId for a client not yet shown, or relabels that client's existing
     * row.
     */
    public static void updatePeer(int clientId, RaceEntry e) {
        ListWidget menu = peersMenu();
        BlinkText to = (BlinkText)menu.findItemById(clientId);
        if( to == null ) {
            addPeer(clientId, e.group, e.name);
        }else {
            to.setText(formatPeerLabel(e.group, e.name));
        }
    }

    /**
     * Holds the menu's lock so the rebuild is one step for any other code that synchronizes on it.
     * Rows are matched by position: the first count rows are relabelled or appended, and then
     * surplus rows are dropped. Example: with 5 old rows and a count of 3, the row at index 3 is
     * removed twice.
     */
    public static void refreshPeers(RaceEntry [] peers, int count) {
        ListWidget menu = peersMenu();
        synchronized(menu) {
            int oldcount = menu.size();
            int i = 0;
            for( ; i < count; i++ ) {
                // A null item at position i means the list is shorter than count. In that case a
                // new row is appended, using the peer's channelId as its id.
                BlinkText to = (BlinkText)menu.getItem(i);
                if( to == null ) {
                    addPeer(peers[i].channelId, peers[i].group, peers[i].name);
                }else {
                    to.setText(formatPeerLabel(peers[i].group, peers[i].name));
                }
            }
            // Removes at the same index on each pass because later rows shift down into it.
            // oldcount only counts the removals.
            for( ; i < oldcount; oldcount-- ) menu.removeItem(i);
        }
    }

    /**
     * Builds "name ( car )". A null or empty name becomes NONAME and a negative car type shows
     * "--", so (-1, null) gives "NONAME ( -- )".
     */
    private static String formatPeerLabel(int carType, String userType) {
        if( userType == null || userType.length() <= 0 ) userType = "NONAME";
        StringBuffer sb = new StringBuffer();
        sb.append(userType).append(" ( ");
        sb.append(carType < 0 ? "--" : Texts.expand(GameAssets.getCarKey(carType)));
        sb.append(" )");
        return sb.toString();
    }

    /**
     * Only code 2 acts: it stops Bluetooth and closes the screen. Any other code leaves the screen
     * open.
     */
    public static void onPeersAction(int buttonCode) {
        if( buttonCode == 2 ) {
            AppContext.stopBluetooth();
            ScreenStack.removeById(2);
        }
    }

//-----------------------------------------------------------------
    // RACE RESULTS MENU
//-----------------------------------------------------------------

    public static void showRaceResults() {
        ScreenStack.push(raceResultsMenu());
    }

    private static ListWidget raceResultsMenu() {
        if( menus[4] == null ) {
            ListWidget menu = new ListWidget(menuListener, 4, "_raceres", 0);
            menu.enabled = false;
            menus[4] = menu;
        }
        return menus[4];
    }

    /**
     * Starts a results table for count racers. It clears the menu, sets the shared header to five
     * columns in career and four otherwise, and resets the countdown that addRaceRow uses.
     */
    public static void addRaceResult(int count, boolean career) {
        raceIndex = count;
        ListWidget menu = raceResultsMenu();
        menu.clear();
        rankTable.setColumns(career ? colWidthsA.length : colWidthsA.length - 1);
        menu.addItem(rankTable);
    }

    /**
     * Rows must be added from last place to first, after addRaceResult has set raceIndex. Each row
     * is inserted at position 1, just under the header, so better places push earlier ones down.
     * Example with count 3: rows tagged 3, 2, 1 end up as header, 1, 2, 3.
     */
    public static void addRaceRow(String racerName, String carName, float time, boolean isPlayer, boolean career) {
        TableRow tr = new TableRow(raceIndex, 10, colWidthsA);
        tr.span = 0;
        tr.textColor = isPlayer ? 0xED0000 : 0xFFFFFF;
        // The background alternates by place parity, so the stripes stay in order however many
        // rows are added.
        tr.background = (raceIndex % 2 == 0) ? 0x4596D5 : 0x2C7FBE;
        tr.setCell(0, Integer.toString(raceIndex));
        tr.setCell(1, racerName);
        tr.setCell(2, carName);
        tr.setCell(3, MathUtil.formatTime(time));
        if( career ) {
            // The points lookup is zero-based, hence raceIndex - 1: place 1 reads
            // getPlacePoints(0).
            tr.setCell(4, Integer.toString(Results.getPlacePoints(raceIndex-1)));
        }else {
            tr.setColumns(colWidthsA.length - 1);
        }
        raceResultsMenu().insertItem(1, tr);
        raceIndex--;
    }

//-----------------------------------------------------------------
    // CUP MENU
//-----------------------------------------------------------------

    public static void showCupResults() {
        ScreenStack.push(cupMenu());
    }

    private static ListWidget cupMenu() {
        if( menus[6] == null ) {
            ListWidget menu = new ListWidget(menuListener, 6, "_cpr", 0);
            menus[6] = menu;
        }
        return menus[6];
    }

    /**
     * Rebuilds the cup screen for one arena: the arena name, a summary line, the points header and
     * exactly five standings. Item ids count up from 0, so the five rows get ids 2 to 6. The
     * screen is enabled only when complete is true.
     */
    public static void buildArenaResults(int arenaIndex, boolean complete) {
        ListWidget menu = cupMenu();
        menu.clear();
        int iTag = 0;
        BlinkText to = new BlinkText(iTag++, "_arena: " + GameAssets.getArenaKey(arenaIndex), 10);
        to.span = 0;
        menu.addItem(to);
        to = new BlinkText(iTag++, Results.getArenaSummary(arenaIndex), 10);
        to.span = 0;
        menu.addItem(to);
        menu.addItem(pointsTable);
        // Zero-based place of the player. It is compared with the loop index to pick the text
        // colour of that row.
        int topResult = Results.getPlayerPlace(arenaIndex);
        for( int i = 0; i <= 4; i++ ) {
            Standing r = Results.getStanding(arenaIndex, i);
            TableRow tr = new TableRow(iTag++, 10, colWidthsA);
            tr.span = 0;
            tr.background = (i % 2 == 0) ? 0x4596D5 : 0x2C7FBE;
            tr.textColor = topResult == i ? 0xED0000 : 0xFFFFFF;
            tr.setCell(0, Integer.toString(i + 1));
            tr.setCell(1, r.getName());
            tr.setCell(2, GameAssets.getCarKey(r.carType));
            // Negative points are shown as "--".
            tr.setCell(3, r.points >= 0 ? Integer.toString(r.points) : "--");
            tr.setColumns(colWidthsA.length - 1);
            menu.addItem(tr);
        }
        menu.enabled = complete;
    }

    /**
     * Any action from the cup screen continues the cup. This handler does not remove the screen.
     */
    public static void onCupAction() {
        AppContext.continueCup();
    }

//-----------------------------------------------------------------
    // STATISTICS MENU
//-----------------------------------------------------------------

    public static void showStatistics() {
        ScreenStack.push(statisticsMenu());
    }

    private static ListWidget statisticsMenu() {
        if( menus[5] == null ) {
            ListWidget menu = new ListWidget(menuListener, 5, "_strace", 0);
            menu.addFlags(1);
            menu.enabled = true;
            menus[5] = menu;
        }
        return menus[5];
    }

    /**
     * Rebuilds the points-per-place table: a summary line, a heading, then one two-column row for
     * each place up to Results.getPlaceCount().
     */
    public static void buildStatistics(int highlightItem) {
        ListWidget menu = statisticsMenu();
        menu.clear();
        int iTag = 0;
        BlinkText to = new BlinkText(iTag++, Results.getSummary(), 10);
        to.span = 0;
        menu.addItem(to);
        to = new BlinkText(iTag++, "_pp:", 10);
        to.setColor(0xFFFF80);
        to.span = 0;
        menu.addItem(to);
        for( int i = 0; i < Results.getPlaceCount(); i++ ) {
            int points = Results.getPlacePoints(i);
            TableRow tr = new TableRow(iTag++, 10, colWidthsD);
            tr.background = (i % 2 == 0) ? 0x4596D5 : 0x2C7FBE;
            // The label key is built from the one-based place, so place index 0 expands "_p1".
            tr.setCell(0, Texts.expand("_p" + (i + 1)) + ":");
            tr.setCell(1, Integer.toString(points));
            tr.span = 0;
            menu.addItem(tr);
        }
    }

    /**
     * The screen is removed before the accepted or declined callback runs, so the callback sees
     * the stack without it.
     */
    public static void onStatisticsAction(int buttonCode) {
        ScreenStack.removeById(5);
        if( buttonCode == 1 ) {
            AppContext.onStatisticsAccepted();
        }else {
            AppContext.onStatisticsDeclined();
        }
    }

//-----------------------------------------------------------------
    // LAP RECORDS MENU
//-----------------------------------------------------------------

    public static void showLapRecords() {
        ScreenStack.push(lapRecordsMenu());
    }

    private static ListWidget lapRecordsMenu() {
        if( menus[7] == null ) {
            ListWidget menu = new ListWidget(menuListener, 7, "_lr", 0);
            menu.enabled = false;
            menus[7] = menu;
        }
        return menus[7];
    }

    /**
     * Shows four fixed arena rows, with ids starting at 1 because the header takes the first slot.
     * Record times arrive in milliseconds and are divided by 1000, so 83500 reaches formatTime as
     * 83.5. A negative car type is shown as "--".
     */
    public static void buildLapRecords() {
        ListWidget menu = lapRecordsMenu();
        menu.clear();
        menu.addItem(arenaTable);
        int iTag = 1;
        for( int i = 0; i < 4; i++ ) {
            TableRow tr = new TableRow(iTag++, 10, colWidthsC);
            tr.span = 0;
            tr.background = (i % 2 == 0) ? 0x4596D5 : 0x2C7FBE;
            tr.setCell(0, GameAssets.getArenaKey(i));
            int carType = SlotTable.getRecordCar(i);
            tr.setCell(1, carType >= 0 ? GameAssets.getCarKey(carType) : "--");
            tr.setCell(2, MathUtil.formatTime(SlotTable.getRecordTime(i) / 1000.0f));
            menu.addItem(tr);
        }
    }

    public static void onLapAction() {
        ScreenStack.removeById(7);
    }

//-----------------------------------------------------------------
    // ABOUT MENU
//-----------------------------------------------------------------

    public static void showAbout() {
        ScreenStack.push(aboutMenu());
    }

    /**
     * Built once with fixed content. The version and site suffix are read only at first build, so
     * later changes to them are not shown.
     */
    private static ListWidget aboutMenu() {
        if( menus[12] == null ) {
            ListWidget menu = new ListWidget(menuListener, 12, "_about", 0);
            menu.addFlags(1);
            menu.setSoftKeyLabel(1, 3);
            BlinkText to = new BlinkText(1, "_a1", 10);
            to.span = 0;
            to.setColor(0xFFFFFF);
            menu.addItem(to);
            ImageSprite im = new ImageSprite(0, GameAssets.getImage(1));
            im.span = 0;
            menu.addItem(im);
            to = new BlinkText(1, "_ver: "+AppContext.getVersion(), 10, 1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(2, "_a2", 10, 1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(3, "_a3", 10, 1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(4, "_a4", 10, 1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(5, "WWW.GAMESTUDIO"+AppContext.getSiteSuffix().toUpperCase(), 10, 1);
            to.setColor(0xFFFF80);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(7, "_pblshr: NORTHWIND", 10, 1);
            to.setColor(0xED0000);
            to.span = 0;
            menu.addItem(to);
            menus[12] = menu;
        }
        return menus[12];
    }

    /**
     * Closes the screen first. Only code 1 triggers the accepted callback.
     */
    public static void onAboutAction(int buttonCode) {
        ScreenStack.removeById(12);
        if( buttonCode == 1 ) {
            AppContext.onAboutAccepted();
        }
    }

//-----------------------------------------------------------------
    // DEMO MENU
//-----------------------------------------------------------------

    public static void showDemo() {
        ScreenStack.push(demoMenu());
    }

    /**
     * Built once with seven fixed lines. The sixth line is the only one set to blink.
     */
    private static ListWidget demoMenu() {
        if( menus[13] == null ) {
            ListWidget menu = new ListWidget(menuListener, 13, "_demo", 0);
            menu.addFlags(1);
            menu.setSoftKeyLabel(1, 3);
            BlinkText to = new BlinkText(1, "_b1", 10, 1);
            to.span = 0;
            to.setColor(0xED0000);
            menu.addItem(to);
            to = new BlinkText(2, "_b2", 10, 1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(3, "_b3", 10, 1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(4, "_b4", 10, 1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(5, "_b5", 10, 1);
            to.span = 0;
            menu.addItem(to);
            to = new BlinkText(6, "_b6", 10, 1);
            to.span = 0;
            to.blinking = true;
            to.setColor(0xFFFF80);
            menu.addItem(to);
            to = new BlinkText(7, "_b7", 10, 1);
            to.span = 0;
            to.setColor(0xFFFF80);
            menu.addItem(to);
            menus[13] = menu;
        }
        return menus[13];
    }

    public static void onDemoAction(int buttonCode) {
        ScreenStack.removeById(13);
        if( buttonCode == 1 ) AppContext.onDemoAccepted();
    }

//-----------------------------------------------------------------
    // BLUETOOTH MENU
//-----------------------------------------------------------------

    public static void showBluetooth() {
        ScreenStack.push(bluetoothMenu());
    }

    /**
     * The text item with id 4 starts with no text. setBluetoothName fills it and builds the menu
     * if needed, so it can be called before showBluetooth.
     */
    private static ListWidget bluetoothMenu() {
        if( menus[8] == null ) {
            ListWidget menu = new ListWidget(menuListener, 8, "BLUETOOTH", 0);
            menu.enabled = true;
            menu.addFlags(1);
            menu.removeFlags(2);
            BlinkText to = new BlinkText(4, null, 10);
            to.span = 0;
            to.setColor(0xFF0000);
            menu.addItem(to);
            menus[8] = menu;
        }
        return menus[8];
    }

    public static void setBluetoothName(String name) {
        BlinkText to = (BlinkText)bluetoothMenu().findItemById(4);
        to.setText(name);
    }

    public static void onBluetoothAction() {
        ScreenStack.removeById(8);
    }

//-----------------------------------------------------------------
    // WARNING MENU
//-----------------------------------------------------------------

    public static void showWarnings() {
        ScreenStack.push(warningsMenu());
    }

    /**
     * Built once with three fixed lines in font 1 and left disabled.
     */
    private static ListWidget warningsMenu() {
        if( menus[18] == null ) {
            ListWidget menu = new ListWidget(menuListener, 18, "_wrn", 0);
            menu.enabled = false;
            BlinkText to = new BlinkText(0, "_bcw1", 10);
            to.span = 0;
            to.setFontId(1);
            menu.addItem(to);
            to = new BlinkText(0, "_bcw2", 10);
            to.span = 0;
            to.setColor(0xED0000);
            to.setFontId(1);
            menu.addItem(to);
            to = new BlinkText(0, "_bcw3", 10);
            to.span = 0;
            to.setColor(0xED0000);
            to.setFontId(1);
            menu.addItem(to);
            menus[18] = menu;
        }
        return menus[18];
    }

//-----------------------------------------------------------------
    // CAREER MENU
//-----------------------------------------------------------------

    public static void showCareer() {
        ScreenStack.push(careerMenu());
    }

    /**
     * Built once with six lines keyed "_ci1" to "_ci6", all in font 1.
     */
    private static ListWidget careerMenu() {
        if( menus[19] == null ) {
            ListWidget menu = new ListWidget(menuListener, 19, "_career", 0);
            menu.enabled = true;
            menu.addFlags(1);
            menu.removeFlags(2);
            for( int i = 0; i < 6; i++ ) {
                BlinkText to = new BlinkText(4, "_ci" + (i + 1), 10);
                to.span = 0;
                to.setFontId(1);
                menu.addItem(to);
            }
            menus[19] = menu;
        }
        return menus[19];
    }

    public static void onCareerAction() {
        ScreenStack.removeById(19);
    }

//-----------------------------------------------------------------
    // OVERALL MENU
//-----------------------------------------------------------------

    public static void showOverall() {
        ScreenStack.push(overallMenu());
    }

    private static ListWidget overallMenu() {
        if( menus[9] == null ) {
            ListWidget menu = new ListWidget(menuListener, 9, null, 0);
            menus[9] = menu;
        }
        return menus[9];
    }

    /**
     * Parses a server result blob into at most ten rows under placeTable. The stream holds an int
     * row count, then for each row an int place, a UTF name, an int time in milliseconds, an int
     * record kind and, for kind 4, an int shown in the third column. Any read error ends parsing
     * silently and keeps the rows already added.
     */
    public static void buildOverallList(boolean topTen, byte [] results) {
        ListWidget menu = overallMenu();
        // The top-ten view sets flag 1 and the soft key label, and the other view clears flag 1.
        // The label is set before the list is rebuilt.
        if( topTen ) {
            menu.addFlags(1);
            menu.setSoftKeyLabel(1, 3);
        }else {
            menu.removeFlags(1);
        }
        menu.label = Texts.expand(topTen ? "_t10" : "_mrg - _ov");
        menu.clear();
        menu.addItem(placeTable);
        int tag = 1;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(results));
        int rows = 0;
        String userName = ServerSession.getUserName();
        boolean identify = ServerSession.hasCredentials();
        try {
            // The count is capped at 10. A zero or negative count skips the loop and leads to the
            // placeholder row.
            rows = Math.min(dis.readInt(), 10);
            for( int i = 0; i < rows; i++ ) {
                TableRow tr = new TableRow( tag++, 10, colWidthsB);
                tr.span = 0;
                tr.background = (i % 2 == 0) ? 0x4596D5 : 0x2C7FBE;
                tr.setCell(0, Integer.toString(dis.readInt()));
                String name = dis.readUTF();
                tr.setCell(1, name);
                // The player's row is highlighted only when credentials exist and the name matches
                // the session user exactly, including case.
                tr.textColor = identify && userName.equals(name) ? 0xED0000 : 0xFFFFFF;
                tr.setCell(3, MathUtil.formatTime(dis.readInt()/1000.0f));
                // a record of another kind ends the list
                int mode = dis.readInt();
                if( mode != 4 ) break;
                tr.setCell(2, Integer.toString(dis.readInt()));
                menu.addItem(tr);
            }
        }catch( Exception ex ) {}
        // The placeholder depends on the declared count, not on rows actually added. A count of 2
        // whose first record is of another kind leaves only the header.
        if( rows <= 0 ) {
            TableRow tr = new TableRow(tag, 10, colWidthsB);
            tr.setCell(0, "--");
            tr.setCell(1, "--");
            tr.setCell(2, "--");
            tr.setCell(3, MathUtil.formatTime(-1.0f));
            menu.addItem(tr);
        }
    }

    /**
     * Code 1 requests results with -1 rather than a level, and other codes close the screen.
     */
    public static void onOverallAction(int buttonCode) {
        if( buttonCode == 1 ) {
            AppContext.requestResults(-1);
        }else {
            ScreenStack.removeById(9);
        }
    }

//-----------------------------------------------------------------
    // TOP TIMES MENU
//-----------------------------------------------------------------

    public static void showTopTimes() {
        ScreenStack.push(topTimesMenu());
    }

    private static ListWidget topTimesMenu() {
        if( menus[10] == null ) {
            ListWidget menu = new ListWidget(menuListener, 10, null, 0);
            menus[10] = menu;
        }
        return menus[10];
    }

    /**
     * Uses the same stream format as buildOverallList, except that kind 5 records hold a byte car
     * type followed by an int. That int is read and discarded so the stream stays aligned for the
     * next row.
     */
    public static void buildTopTimeList(boolean topTen, int arena, byte [] times) {
        ListWidget menu = topTimesMenu();
        if( topTen ) {
            menu.addFlags(1);
            menu.setSoftKeyLabel(1, 3);
        }else {
            menu.removeFlags(1);
        }
        // The title joins a text key and the arena key before expansion, so both parts pass
        // through Texts.expand together.
        menu.label = Texts.expand((topTen ? "_t10" : "_mrg")+" - "+GameAssets.getArenaKey(arena));
        menu.clear();
        menu.addItem(placeTableAlt);
        int tag = 1;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(times));
        int rows = 0;
        String userName = ServerSession.getUserName();
        boolean identify = ServerSession.hasCredentials();
        try {
            rows = Math.min(dis.readInt(), 10);
            for( int i = 0; i < rows; i++ ) {
                TableRow tr = new TableRow( tag++, 10, colWidthsB);
                tr.span = 0;
                tr.background = (i % 2 == 0) ? 0x4596D5 : 0x2C7FBE;
                tr.setCell(0, Integer.toString(dis.readInt()));
                String name = dis.readUTF();
                tr.setCell(1, name);
                tr.textColor = identify && userName.equals(name) ? 0xED0000 : 0xFFFFFF;
                tr.setCell(3, MathUtil.formatTime(dis.readInt()/1000.0f));
                // a record of another kind ends the list
                int mode = dis.readInt();
                if( mode != 5 ) break;
                tr.setCell(2, GameAssets.getCarKey(dis.readByte()));
                dis.readInt();
                menu.addItem(tr);
            }
        }catch( Exception ex ) {}
        if( rows <= 0 ) {
            TableRow tr = new TableRow(tag, 10, colWidthsB);
            tr.setCell(0, "--");
            tr.setCell(1, "--");
            tr.setCell(2, "--");
            tr.setCell(3, MathUtil.formatTime(-1.0f));
            menu.addItem(tr);
        }
    }

    /**
     * Code 1 requests results again for the session's current level, and other codes close the
     * screen.
     */
    public static void onTopTimesAction(int buttonCode) {
        if( buttonCode == 1 ) {
            AppContext.requestResults(ServerSession.getLevel());
        }else {
            ScreenStack.removeById(10);
        }
    }

//-----------------------------------------------------------------
    // SERVER WAIT MENU
//-----------------------------------------------------------------

    public static void showServerWait() {
        ScreenStack.push(serverWaitMenu());
    }

    private static ListWidget serverWaitMenu() {
        if( menus[16] == null ) {
            ListWidget menu = new ListWidget(menuListener, 16, "_cs", 0);
            menu.enabled = true;
            BlinkText to = new BlinkText(8, null, 10);
            to.span = 0;
            to.blinking = true;
            menu.addItem(to);
            menus[16] = menu;
        }
        return menus[16];
    }

    /**
     * Builds the menu if needed, so the text can be set before showServerWait is called.
     */
    public static void setServerWaitText(String message) {
        BlinkText to = (BlinkText)serverWaitMenu().findItemById(8);
        to.setText(message);
    }

    /**
     * Cancels the pending server request before closing, whatever the button code.
     */
    public static void onServerWaitAction() {
        ServerSession.cancelRequest();
        ScreenStack.removeById(16);
    }

//-----------------------------------------------------------------
    // MESSAGE BOX MENU
//-----------------------------------------------------------------

    public static void showMessageBox() {
        ScreenStack.push(messageBoxMenu());
    }

    private static ListWidget messageBoxMenu() {
        if( menus[15] == null ) {
            ListWidget menu = new ListWidget(menuListener, 15, "_ne", 0);
            menu.enabled = true;
            menu.addFlags(1);
            menu.removeFlags(2);
            BlinkText to = new BlinkText(7, null, 10);
            to.span = 0;
            to.setColor(0xFF0000);
            to.setFontId(1);
            menu.addItem(to);
            menus[15] = menu;
        }
        return menus[15];
    }

    /**
     * Builds the menu if needed, so the message can be set before showMessageBox is called.
     */
    public static void setMessageBoxText(String message) {
        BlinkText to = (BlinkText)messageBoxMenu().findItemById(7);
        to.setText(message);
    }

    public static void onMessageBoxAction() {
        ScreenStack.removeById(15);
    }

//-----------------------------------------------------------------
    // PRACTICE OVER MENU
//-----------------------------------------------------------------

    public static void showPracticeOver() {   
        ScreenStack.push(practiceOverMenu());
    }

    private static ListWidget practiceOverMenu() {
        if( menus[11] == null ) {
            ListWidget menu = new ListWidget(menuListener, 11, "_npr", 0);
            menu.addFlags(1);
            menus[11] = menu;
        }
        return menus[11];
    }

    /**
     * Rebuilt on each call: the best time, formatted by MathUtil.formatTime, sits between two
     * fixed lines.
     */
    public static void buildPracticeOver(float bestTime) {
        ListWidget menu = practiceOverMenu();
        menu.clear();
        BlinkText to = new BlinkText(0, "_yt", 10, 1);
        to.span = 0;
        menu.addItem(to);
        to = new BlinkText(1, MathUtil.formatTime(bestTime), 15);
        to.span = 0;
        to.setColor(0xED0000);
        menu.addItem(to);
        to = new BlinkText(2, "_wsr", 10, 1);
        to.span = 0;
        menu.addItem(to);
    }

    /**
     * Closes the screen and restarts in the current mode on code 1. It ends the practice race in
     * every case, after the restart call.
     */
    public static void onPracticeOverAction(int buttonCode) {
        ScreenStack.removeById(11);
        if( buttonCode == 1 ) AppContext.startGame(AppContext.currentMode);
        PracticeRace.end();
    }

//-----------------------------------------------------------------
    // CUP WON MENU
//-----------------------------------------------------------------

    public static void showCupWon() {   
        ScreenStack.push(cupWonMenu());
    }

    private static ListWidget cupWonMenu() {
        if( menus[17] == null ) {
            ListWidget menu = new ListWidget(menuListener, 17, null, 0);
            menu.addFlags(1);
            menu.removeFlags(2);
            menus[17] = menu;
        }
        return menus[17];
    }
    
    /**
     * The content depends on Results. When the whole game is complete, it shows the completion
     * line and, outside Bluetooth play, car 4's key. Otherwise it shows which car was unlocked, or
     * a plain line when none was.
     */
    public static void buildCupWon(boolean bluetooth) {
        ListWidget menu = cupWonMenu();
        menu.clear();
        if( Results.isGameComplete() ) {
			menu.label = "_cgn";
			BlinkText to = new BlinkText(0, "_cgs", 10, 1);
            to.span = 0;
            menu.addItem(to);
            if( !bluetooth ) {
                to = new BlinkText(1, "_bcan", 10, 1);
                to.span = 0;
                menu.addItem(to);
                to = new BlinkText(2, GameAssets.getCarKey(4), 15);
                to.span = 0;
                to.setColor(0xED0000);
                menu.addItem(to);
            }
		}else {
			menu.label = "_cac";
			// isNoCarUnlocked decides both the message and whether a car row follows it.
			BlinkText to = new BlinkText(0, Results.isNoCarUnlocked() ? "_cgn" : "_can", 10, 1);
            to.span = 0;
            menu.addItem(to);
			if( !Results.isNoCarUnlocked() ) {
				to = new BlinkText(1, GameAssets.getCarKey(Results.getUnlockedCar()), 15);
                to.span = 0;
                to.setColor(0xED0000);
                menu.addItem(to);
			}
		}
    }

    /**
     * Only closes the screen; it calls nothing in AppContext.
     */
    public static void onCupWonAction() {
        ScreenStack.removeById(17);
    }
}
