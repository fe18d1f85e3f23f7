package nl.mirenia.player;

/** Short name for DemoStringResolver.resolve, which every screen calls for its texts. */
final class T {
    private T() {}

    static String t(String source) { return DemoStringResolver.resolve(source); }
}
