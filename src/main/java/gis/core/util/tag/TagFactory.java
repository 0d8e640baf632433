package gis.core.util.tag;

/**
 * A tag packs two ints into a long: the first (a project id or kind) in the high half, the second
 * in the low half.
 */
public final class TagFactory {
    private TagFactory() {
    }

    public static long create(int high, int low) {
        return ((long) high << 32) | (low & 0xFFFFFFFFL);
    }

    public static int toProjectId(long tag) {
        return (int) (tag >>> 32);
    }
}
