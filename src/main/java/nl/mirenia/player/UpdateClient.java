package nl.mirenia.player;

import android.content.Context;

final class UpdateClient {
    // Self-updating is disabled: no update is ever reported or fetched.
    static boolean newer(Context c) { return false; }
    /**
     * Does nothing, so callers may invoke it at any time.
     */
    static void automatic(Context c) {}
}
