package app.game;

/**
 * Tables are inverses: slotIndex[activeSlots[k]] equals k, e.g. slotIndex[4] is 3.
 */
public final class KeyTable {

    // Slot for each position, -1 where a position has no slot.
    public static final int[] slotIndex = {
            0, 1, 2, -1, 3, 4, 5, -1, 6, 7,
            -1
    };
    // Positions in slotIndex that have a slot.
    public static final int[] activeSlots = {
            0, 1, 2, 4, 5, 6, 8, 9
    };

}
