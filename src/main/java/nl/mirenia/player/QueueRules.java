package nl.mirenia.player;

final class QueueRules {

    /* Steps back one item but stays on the first one; an empty queue gives -1. */
    static int previous(int selected, int count) {
        return count == 0 ? -1 : Math.max(0, selected - 1);
    }

    /* Drag-and-drop keeps the caret attached to the moved item and shifts items
       between the old and new locations by exactly one position. */
    static int afterMove(int selected, int from, int destination) {
        if (selected == from) return destination;
        // Example: with selected 3, moving item 1 to 5 shifts items 2..5 up by one, so the caret
        // becomes 2.
        if (from < selected && destination >= selected) return selected - 1;
        if (from > selected && destination <= selected) return selected + 1;
        return selected;
    }
    /**
     * Returns -1 past the last item, with no wrap-around.
     */
    static int next(int selected, int count) {
        int candidate = selected + 1;
        return candidate < count ? candidate : -1;
    }
}
