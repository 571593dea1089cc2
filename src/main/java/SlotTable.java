public final class SlotTable
{
    public static int slotCount = 4;
    public static int fieldBase = 0;
    public static int fieldB = 1;
    public static int fieldC = 2;
    public static int fieldTotal = 3;
    private static int[] slots;

    static
    {
        slots = new int[4 * slotCount];
    }

    public static void reset() {
        clearAll();
    }

    private static int index(int slot, int field) {
        return slot * slotCount + field;
    }

    public static void clearAll()
    {
        for (int i = 0; i < 4; i++)
        {
            setField(i, 0);
            initSlot(i, -1, -1);
        }
    }

    public static int[] getSlots() {
        return slots;
    }

    private static void setField(int slot, int value) {
        slots[index(slot, fieldTotal)] = value;
    }

    private static void setTotal(int slot, int value) {
        slots[index(slot, fieldC)] = value;
    }

    public static void addTotal(int slot, int delta) {
        slots[index(slot, fieldTotal)] = slots[index(slot, fieldTotal)] + delta;
    }

    private static int getTotal(int slot) {
        return slots[index(slot, fieldTotal)];
    }

    public static int getBase(int slot) {
        return slots[index(slot, fieldBase)];
    }

    public static int getFieldB(int slot) {
        return slots[index(slot, fieldB)];
    }

    public static int getFieldC(int slot) {
        return slots[index(slot, fieldC)];
    }

    private static void initSlot(int slot, int base, int fieldB)
    {
        slots[index(slot, fieldBase)] = base;
        slots[index(slot, SlotTable.fieldB)] = fieldB;
        setTotal(slot, getTotal(slot));
        setField(slot, 0);
    }

    // the first slot from 'from' on that holds a record, or -1
    public static int find(int from)
    {
        for (int i = from; i < 4; i++)
        {
            if (getBase(i) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    public static void setBaseScaled(int slot, int base, float scale)
    {
        initSlot(slot, base, (int) (1000.0F * scale));
    }
}
