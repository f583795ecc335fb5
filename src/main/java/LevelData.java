/**
 * The level table that PokerCanvas and BlackjackTable share.
 */
public final class LevelData {
    /** The starting (top) level of each difficulty 0..4; baseLevel counts down from it to 0. */
    public static final byte[] startLevels = {5, 5, 5, 5, 5};
}
