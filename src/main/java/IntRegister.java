/**
 * An Evaluator that returns one slot of a static int array shared by every instance, ignoring its
 * arguments. resetShared must run first to size and zero the array. setShared ignores out-of-range
 * indices.
 */
public final class IntRegister implements Evaluator
{
    private static int[] shared = null;
    private final int index;

    public static void resetShared(int size)
    {
        if (shared == null || shared.length < size)
        {
            shared = new int[size];
        }

        for (int i = 0; i < shared.length; i++)
        {
            shared[i] = 0;
        }
    }

    public IntRegister(int index)
    {
        this.index = index;
    }

    public static void setShared(int index, int value)
    {
        synchronized (shared)
        {
            if (index >= 0 && index < shared.length)
            {
                shared[index] = value;
            }
        }
    }

    public final int evaluate(Node3D node, float dt)
    {
        synchronized (shared)
        {
            return shared[index];
        }
    }
}
