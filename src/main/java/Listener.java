/**
 * Receives the soft-key actions of a ListWidget: buttonCode 1 = left soft key, 2 = right soft key.
 */
public interface Listener {
    void onAction(int itemId, int buttonCode);
}
