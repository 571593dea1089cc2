/**
 * A static table of four record slots packed into one int array, four fields each: car, time in
 * milliseconds, tries and drives. addDrives accumulates a count between records. setRecord stores
 * car and time, moves the accumulated drives into tries and zeroes drives. clearAll marks every
 * slot empty with car -1, and find scans for a slot whose car is 0 or more.
 */
public final class SlotTable
{
    public static int fieldCount = 4;
    public static int fieldCar = 0;
    public static int fieldTime = 1;
    public static int fieldTries = 2;
    public static int fieldDrives = 3;
    private static int[] slots;

    static
    {
        slots = new int[4 * fieldCount];
    }

    public static void reset() {
        clearAll();
    }

    private static int index(int slot, int field) {
        // Slot 2, field time (1) maps to 2 * 4 + 1 = 9.
        return slot * fieldCount + field;
    }

    public static void clearAll()
    {
        for (int i = 0; i < 4; i++)
        {
            // Drives are zeroed first, so initSlot also leaves tries at 0.
            setDrives(i, 0);
            initSlot(i, -1, -1);
        }
    }

    public static int[] getSlots() {
        return slots;
    }

    private static void setDrives(int slot, int value) {
        slots[index(slot, fieldDrives)] = value;
    }

    private static void setTries(int slot, int value) {
        slots[index(slot, fieldTries)] = value;
    }

    public static void addDrives(int slot, int delta) {
        slots[index(slot, fieldDrives)] = slots[index(slot, fieldDrives)] + delta;
    }

    private static int getDrives(int slot) {
        return slots[index(slot, fieldDrives)];
    }

    public static int getRecordCar(int slot) {
        return slots[index(slot, fieldCar)];
    }

    public static int getRecordTime(int slot) {
        return slots[index(slot, fieldTime)];
    }

    public static int getRecordTries(int slot) {
        return slots[index(slot, fieldTries)];
    }

    private static void initSlot(int slot, int car, int time)
    {
        slots[index(slot, fieldCar)] = car;
        slots[index(slot, fieldTime)] = time;
        // Tries must be copied before drives is reset, or the count would be lost.
        setTries(slot, getDrives(slot));
        setDrives(slot, 0);
    }

    // the first slot from 'from' on that holds a record, or -1
    public static int find(int from)
    {
        for (int i = from; i < 4; i++)
        {
            if (getRecordCar(i) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    public static void setRecord(int slot, int car, float seconds)
    {
        // Seconds become whole milliseconds, truncated: 12.3456 is stored as 12345.
        initSlot(slot, car, (int) (1000.0F * seconds));
    }
}
