/**
 * The time drive: a solo run whose time (how long the kart lasted) is the arena's lap record when it beats it.
 */
public final class PracticeRace {

    public static void finish(int arena, int car, float seconds) {
        SlotTable.addDrives(arena, 1);
        if (SlotTable.getRecordCar(arena) < 0 || seconds * 1000.0F > SlotTable.getRecordTime(arena)) {
            SlotTable.setRecord(arena, car, seconds);
        }
        Storage.save(false);
        MenuScreens.buildPracticeOver(seconds);
        MenuScreens.showPracticeOver();
    }

    // after the "your time" screen: back to the menus unless the drive was started again
    public static void end() {
        if (!AppContext.session.running) {
            AppContext.returnToMenus();
        }
    }
}
