import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Campaign, gallery, level change, level beaten, broke and best score, driven by key presses. */
public class CampaignTest {
    private static final String P = "PokerCanvas", B = "BlackjackTable";
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_LEFT;
    /** A mode 2 hand that pays nothing: ranks 1, 3, 5, 7 and 10 in mixed suits, no wild card (rank 0). */
    private static final int[] LOSING_HAND = {1, 16, 31, 46, 10};
    private GameHarness h;

    @After
    public void stop() {
        if (h != null) {
            h.stop();
        }
    }

    /**
     * Presses each key and holds it until a frame has seen it, then releases it and waits until a frame has seen
     * that, so that no press is lost or doubled however slowly the frames come.
     */
    private void press(int... keys) {
        for (int k : keys) {
            int mask = k < 0 ? new int[] {1024, 2048, 4096, 8192, 131072, 32768, 65536}[-1 - k] : 1 << (k - '0');
            display().keyPressed(k);
            h.waitFor(() -> (h.getInt(P, "heldKeys") & mask) != 0, 10000);
            display().keyReleased(k);
            h.waitFor(() -> (h.getInt(P, "heldKeys") & mask) == 0, 10000);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletContext(h.midlet).getMIDletAccess().getDisplayAccess();
    }

    /** Waits until n more frames have ended. */
    private void frames(int n) {
        int end = h.getInt(P, "frameCount") + n;
        h.waitFor(() -> h.getInt(P, "frameCount") >= end, 10000);
    }

    private void waitState(int screen, int sub) {
        h.waitFor(() -> h.getInt(P, "screenState") == screen && h.getInt(P, "subState") == sub, 60000);
    }

    private Object at(String cls, String array, int i) {
        return java.lang.reflect.Array.get(h.get(cls, array), i);
    }

    /** A string of the game's table, decoded from its fields as getString does (no method call into the game). */
    private String string(int id) {
        short[] ends = (short[]) h.get(P, "stringOffsets");
        int start = id == 0 ? 0 : ends[id - 1] & 65535;
        return new String((byte[]) h.get(P, "stringData"), start, (ends[id] & 65535) - start - 1);
    }

    /**
     * Record 1 of the game's record store. Some saves run after the sub state has changed in the same frame, and a
     * close from here would close the store under a running save, so it is read two frames later.
     */
    private byte[] record() throws Exception {
        frames(2);
        RecordStore rs = RecordStore.openRecordStore("SexyPoker2005", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static int recordInt(byte[] r, int pos, int len) {
        int v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (r[pos + i] & 255);
        }
        return v;
    }

    /** Main menu to a campaign table on the first level; all modes are unlocked just for the mode choice. */
    private void campaignTable(int mode) {
        press(DOWN, FIRE);
        waitState(10, 1);
        press(FIRE);
        waitState(5, 1);
        h.set(P, "unlockedModes", 3);
        press(FIRE);
        waitState(5, 2);
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        h.set(P, "unlockedModes", 1);
        waitState(3, 3);
        assertEquals(mode, h.getInt(P, "selectedMode"));
    }

    /** Mode 2: waits for the stake question, stakes 10, keeps a hand that pays nothing and plays the result out. */
    private void playLosingHand() {
        h.waitUntil(P, "tableState", 1, 10000);
        press(FIRE);
        h.waitUntil(P, "tableState", 2, 10000);
        h.set(B, "playerHand", LOSING_HAND.clone());
        press(DOWN, FIRE);
        h.waitUntil(P, "tableState", 19, 10000);
        long end = System.currentTimeMillis() + 30000;
        while (h.getInt(P, "tableState") == 19 && h.getInt(P, "subState") == 3) {
            assertTrue("the hand result did not end", System.currentTimeMillis() < end);
            press(FIRE);
        }
    }

    /** Opens the in-game menu with the back key, once the table reads keys. */
    private void openMenu() {
        long end = System.currentTimeMillis() + 30000;
        while (h.getInt(P, "subState") == 3) {
            assertTrue("the in-game menu did not open", System.currentTimeMillis() < end);
            press(BACK);
        }
        waitState(3, 7);
    }

    /** In the open in-game menu (7 rows in the campaign, 6 outside), picks row 5 (save and quit / quit), confirms. */
    private void leaveTable() {
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitState(3, 14);
        press(UP, FIRE);
    }

    /** Main menu to a quick game's open in-game menu (mode 0 on the first level while only these are unlocked). */
    private void quickGameMenu() {
        press(FIRE);
        waitState(3, 3);
        assertEquals(0, h.getInt(P, "selectedMode"));
        openMenu();
    }

    /** A gallery key, then the wait for the image load that the game does on the next frame (it reads no keys then). */
    private void galleryStep(int key) {
        press(key);
        h.waitFor(() -> h.get(P, "levelChanged").equals(false), 10000);
    }

    /** The level select's notice row (part 5 of its layout, from y0) once the card animation has ended. */
    private int[] noticeRow(int y0) throws Exception {
        Object anim = at(P, "animations", 1);
        Field finished = anim.getClass().getDeclaredField("finished");
        finished.setAccessible(true);
        h.waitFor(() -> {
            try {
                return finished.getBoolean(anim);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        frames(2);
        return GameHarness.screen().getRGB(20, y0, 136, 11, null, 0, 136);
    }

    // Campaign select (locked level refused), story, mode choice, table; save, quit and resume with the money.
    @Test
    public void campaignRunIsPlayedSavedAndResumed() throws Exception {
        h = GameHarness.startAtMenu();
        press(DOWN, FIRE);
        waitState(10, 1);
        assertEquals(true, h.get(P, "isCampaignMode"));
        assertEquals(0, h.getInt(B, "difficulty"));
        press(RIGHT, FIRE);
        assertEquals("a locked level must refuse select", 10, h.getInt(P, "screenState"));
        press(LEFT, FIRE);
        waitState(5, 1);
        assertEquals(string(52), h.get(B, "opponentName"));
        press(DOWN);
        assertEquals("the story scrolls", 1, h.getInt(P, "textLine"));
        h.set(P, "unlockedModes", 3); // as if all modes were unlocked
        press(FIRE);
        waitState(5, 2);
        assertEquals(string(82), at(P, "actionLabels", 3));
        press(DOWN, DOWN);
        assertEquals(2, h.getInt(P, "slotIndex"));
        press(FIRE);
        waitState(3, 3);
        h.set(P, "unlockedModes", 1);
        assertEquals(2, h.getInt(P, "selectedMode"));
        h.waitUntil(P, "tableState", 1, 10000);
        assertEquals(300, h.getInt(B, "balance"));
        h.set(B, "balance", 400);
        playLosingHand();
        h.waitUntil(P, "tableState", 1, 10000);
        assertEquals(390, h.getInt(B, "balance"));
        openMenu();
        leaveTable();
        waitState(3, 9); // a new record: 390
        assertEquals(true, h.get(P, "resumeFlag"));
        byte[] r = record();
        assertEquals(1, r[48]);
        assertEquals(390, recordInt(r, 30, 4));
        press(FIRE);
        waitState(2, 2);
        press(FIRE); // the menu cursor is back on the campaign entry
        waitState(10, 1);
        press(FIRE);
        assertEquals("a resumed run skips the story", 3, h.getInt(P, "screenState"));
        waitState(3, 3);
        h.waitUntil(P, "tableState", 1, 10000);
        assertEquals(2, h.getInt(P, "selectedMode"));
        assertEquals("the saved money is kept", 390, h.getInt(B, "balance"));
    }

    // The gallery browses a reached opponent's images; the opponent not yet beaten stays locked.
    @Test
    public void galleryBrowsesReachedOpponentOnly() throws Exception {
        h = GameHarness.startAtMenu();
        press(DOWN, DOWN, FIRE);
        waitState(10, 1);
        assertEquals(false, h.get(P, "isCampaignMode"));
        press(FIRE);
        waitState(10, 4);
        assertEquals(string(50), at(B, "messageQueue", 0));
        galleryStep(DOWN);
        assertEquals("the current opponent cannot be browsed", 5, h.getInt(B, "baseLevel"));
        press(BACK);
        waitState(10, 1);
        h.set(P, "maxLevel", 2); // as if the first opponent had been beaten
        press(FIRE);
        waitState(10, 4);
        assertEquals(string(49), at(B, "messageQueue", 0));
        Object image = h.get(P, "levelImage");
        galleryStep(UP);
        assertEquals("no image above the top level", 5, h.getInt(B, "baseLevel"));
        for (int level = 4; level >= 0; level--) {
            galleryStep(DOWN);
            assertEquals(level, h.getInt(B, "baseLevel"));
        }
        assertNotSame(image, h.get(P, "levelImage"));
        galleryStep(DOWN);
        assertEquals(0, h.getInt(B, "baseLevel"));
        galleryStep(UP);
        assertEquals(1, h.getInt(B, "baseLevel"));
        press(BACK);
        waitState(10, 1);
    }

    // Reaching the goal drops the opponent a level; beating the last level shows the ending, unlocks and saves.
    @Test
    public void goalDropsLevelAndLastLevelUnlocksNext() throws Exception {
        h = GameHarness.startAtMenu();
        campaignTable(2);
        h.waitUntil(P, "tableState", 1, 10000);
        h.set(B, "balance", h.getInt(B, "levelUpBalance") + 10); // the stake of 10 then leaves the goal
        Object image = h.get(P, "levelImage");
        playLosingHand();
        waitState(3, 11);
        assertEquals(4, h.getInt(B, "nextBaseLevel"));
        h.waitFor(() -> h.getInt(B, "baseLevel") == 4 && h.get(P, "levelImage") != image, 10000);
        press('5');
        waitState(3, 3);
        // The last level: the goal at base level 1 beats the opponent.
        h.waitUntil(P, "tableState", 1, 10000);
        int goal = h.getInt(B, "levelUpBalance");
        h.set(B, "balance", goal + 10);
        h.set(B, "baseLevel", 1);
        playLosingHand();
        waitState(3, 11);
        assertEquals(0, h.getInt(B, "nextBaseLevel"));
        press('5');
        waitState(3, 12);
        assertEquals(0, h.getInt(B, "baseLevel"));
        byte[] r = record();
        assertEquals("the money is saved", goal, recordInt(r, 30, 4));
        assertEquals(0, r[48]);
        h.waitFor(() -> ((Number) h.get(P, "stateTimer")).longValue() == -1L, 10000);
        press(FIRE);
        waitState(5, 6);
        assertEquals(true, h.get(P, "levelUnlocked"));
        assertEquals(true, h.get(P, "modeUnlocked"));
        assertEquals(1, h.getInt(B, "difficulty"));
        assertEquals((byte) 0, at(P, "levelRanks", 0));
        r = record();
        assertEquals("next opponent saved", 2, r[43]);
        assertEquals("next mode saved", 2, r[44]);
        press(FIRE);
        waitState(5, 4);
        press(DOWN, FIRE);
        waitState(3, 9); // the money equals the best score just recorded
        press(FIRE);
        waitState(10, 1);
        assertEquals("the new opponent is selectable", 1, h.getInt(B, "difficulty"));
        assertEquals(2, h.getInt(P, "maxLevel"));
    }

    // Broke (10 left still plays) shows game over, keeps the money left as a best score, returns to the menu.
    @Test
    public void brokeEndsGameAndReturnsToMenu() throws Exception {
        h = GameHarness.startAtMenu();
        campaignTable(2);
        h.waitUntil(P, "tableState", 1, 10000);
        h.set(B, "balance", 20);
        playLosingHand();
        h.waitUntil(P, "tableState", 1, 10000);
        assertEquals(3, h.getInt(P, "subState"));
        h.set(B, "balance", 15);
        playLosingHand();
        waitState(3, 13);
        press(FIRE);
        waitState(3, 9); // 5 left beats the best score of 0
        press(FIRE);
        waitState(2, 2);
        assertEquals(false, h.get(P, "inGame"));
        byte[] r = record();
        assertEquals(0, r[48]);
        assertEquals("the new best score is saved", 5, recordInt(r, 4, 2));
    }

    // A best score is recorded on leaving, saved, and shown by the level select ticker.
    @Test
    public void bestScoreIsRecordedSavedAndShown() throws Exception {
        h = GameHarness.startAtMenu();
        h.set(B, "random", new java.util.Random(7));
        quickGameMenu();
        int money = h.getInt(B, "balance");
        assertTrue(money > 0);
        leaveTable();
        waitState(3, 9);
        assertEquals(money, at(P, "highScores", 0));
        assertEquals(money, recordInt(record(), 0, 2));
        press(FIRE);
        waitState(2, 2);
        press(DOWN, FIRE);
        waitState(10, 1);
        assertEquals(string(85), at(P, "infoLines", 0));
        assertEquals("$" + money, at(P, "infoLines", 3));
    }

    // Campaign rules: select wraps in 0..4, locked notice, ticker, back; story scroll limits; locked modes not chosen.
    @Test
    public void levelSelectAndIntroLimits() throws Exception {
        h = GameHarness.startAtMenu();
        press(DOWN, FIRE);
        waitState(10, 1);
        ((int[]) h.get(P, "highScores"))[12] = 55; // the poker record of level 4
        Object layout = at(P, "levelSprites", 5);
        int noticeY = 110 + (Integer) layout.getClass().getMethod("getOffsetY", int.class, int.class)
                .invoke(layout, 0, 5);
        press(LEFT);
        assertEquals(4, h.getInt(B, "difficulty"));
        assertEquals("$55", at(P, "infoLines", 3));
        int[] locked = noticeRow(noticeY);
        press(FIRE);
        assertEquals(10, h.getInt(P, "screenState"));
        press(RIGHT);
        assertEquals(0, h.getInt(B, "difficulty"));
        h.set(P, "maxLevel", 5); // as if all levels were unlocked
        press(LEFT);
        assertEquals(4, h.getInt(B, "difficulty"));
        assertFalse("the locked notice", Arrays.equals(locked, noticeRow(noticeY)));
        press(BACK);
        waitState(2, 2);
        press(FIRE);
        waitState(10, 1);
        press(FIRE);
        waitState(5, 1);
        press(UP);
        assertEquals(0, h.getInt(P, "textLine"));
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        int last = h.getInt(P, "textLine");
        assertTrue(last > 0);
        press(DOWN);
        assertEquals("the scroll stops at the last line", last, h.getInt(P, "textLine"));
        press(FIRE);
        waitState(5, 2);
        assertEquals(string(80), at(P, "actionLabels", 1));
        assertEquals(string(83), at(P, "actionLabels", 2));
        assertEquals(string(83), at(P, "actionLabels", 3));
        press(DOWN);
        assertEquals(0, h.getInt(P, "slotIndex"));
        press(UP);
        assertEquals(0, h.getInt(P, "slotIndex"));
        press(BACK);
        waitState(10, 1);
    }

    // Best score rules: leaving with an open loan, or with money equal to the record, records nothing.
    @Test
    public void bestScoreNeedsMoreMoneyAndNoLoan() throws Exception {
        h = GameHarness.startAtMenu();
        quickGameMenu();
        h.set(B, "balance", 500);
        h.set(B, "playerLoans", 1);
        leaveTable();
        assertTrue("no record with a loan open", h.getInt(P, "subState") != 9);
        waitState(2, 2);
        assertEquals(0, at(P, "highScores", 0));
        quickGameMenu();
        h.set(B, "balance", 500);
        leaveTable();
        waitState(3, 9);
        press(FIRE);
        waitState(2, 2);
        quickGameMenu();
        h.set(B, "balance", 500);
        leaveTable();
        assertTrue("no record for a tie", h.getInt(P, "subState") != 9);
        waitState(2, 2);
        assertEquals(500, at(P, "highScores", 0));
    }

    // Resume and gallery rules: a run saved at level 4 resumes with level and goal; the gallery opens images 5..4 only.
    @Test
    public void savedRunKeepsLevelAndGoal() throws Exception {
        h = GameHarness.startAtMenu();
        campaignTable(2);
        h.waitUntil(P, "tableState", 1, 10000);
        h.set(B, "balance", h.getInt(B, "levelUpBalance") + 10);
        playLosingHand();
        waitState(3, 11);
        press('5');
        h.waitUntil(P, "tableState", 1, 10000);
        int money = h.getInt(B, "balance"), goal = h.getInt(B, "levelUpBalance");
        openMenu();
        leaveTable();
        waitState(3, 9);
        press(FIRE);
        waitState(2, 2);
        press(DOWN, FIRE);
        waitState(10, 1);
        press(FIRE);
        waitState(10, 4);
        assertEquals(4, h.getInt(P, "minLevel"));
        galleryStep(DOWN);
        assertEquals(4, h.getInt(B, "baseLevel"));
        galleryStep(DOWN);
        assertEquals(4, h.getInt(B, "baseLevel"));
        press(BACK);
        waitState(10, 1);
        press(BACK);
        waitState(2, 2);
        press(UP, FIRE);
        waitState(10, 1);
        press(FIRE);
        waitState(3, 3);
        h.waitUntil(P, "tableState", 1, 10000);
        assertEquals(4, h.getInt(B, "baseLevel"));
        assertEquals(money, h.getInt(B, "balance"));
        assertEquals("the goal of level 4", goal, h.getInt(B, "levelUpBalance"));
    }
}
