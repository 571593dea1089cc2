/**
 * Holds one int bit mask behind synchronized methods. setFlags ORs a mask in or clears its bits,
 * and evaluate returns the mask, ignoring the node and time.
 */
public final class FlagSet implements Evaluator {
    private int flags = 0;

    public final synchronized void setFlags(boolean add, int mask) {
        if (add) {
            this.flags |= mask;
            return;
        }
        this.flags &= (mask ^ 0xFFFFFFFF);
    }

    public final synchronized void clear() {
        this.flags = 0;
    }

    public final synchronized int evaluate(Node3D node, float dt) {
        return this.flags;
    }
}
