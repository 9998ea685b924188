package com.norvevio.smarttouch.home.actions.dnd;

/**
 * Callbacks that let the owner decide whether an item may be dragged or dropped at a position, and
 * record the move.
 */
public interface DragListener {

    /**
     * Called when item in position is about to be dragged
     */
    boolean onDragStart(int position);

    /**
     * Called when item is dropped
     * @param from - previous position
     * @param to - new position
     */
    void onDrop(int from, int to);

    /**
     * Called to check is we can drop
     *
     * @param from the index of dragged item
     * @param to the index of target position
     * @return true if dropping is allowed
     */
    boolean canDrop(int from, int to);
}
