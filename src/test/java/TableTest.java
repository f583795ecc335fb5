import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/**
 * The three table modes and the in-game menu played by key presses on the running game, and the
 * table rules they rest on. Chance is fixed with ZeroRandom: drawCard then takes the
 * lowest card left in the deck, so a test stacks the deck by choosing which cards are left.
 */
public class TableTest {
    private static final String PC = "PokerCanvas", BT = "BlackjackTable";
    private GameHarness h;

    /** A random source that always rolls 0. */
    static final class ZeroRandom extends Random {
        @Override
        protected int next(int bits) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        if (h != null) {
            h.stop();
        }
    }

    // A hand of poker against the opponent (ante, bet, draw, raise and call, showdown, pot
    // to the winner; the result then waits for a key).
    @Test
    public void pokerHandPaysThePotToTheBetterHand() throws Exception {
        quickGame(0);
        h.waitUntil(PC, "tableState", 1, 15000);
        h.set(BT, "random", new ZeroRandom());
        setHand("playerHand", 12, 25, 38, 51, 0); // four aces and a 2 (the player)
        setHand("opponentHand", 3, 17, 31, 45, 7); // a straight 5 to 9 (the opponent)
        assertEquals("money after the ante", 400, bt("balance") + bt("opponentBalance") + bt("pot"));
        assertEquals(20, bt("pot"));
        betUntil(() -> pc("tableState") == 5, 0); // first round: check or call
        // Draw: mark the 2 and swap it; the deck holds only a 3 (card 1).
        selectSlot(4, GameHarness.RIGHT);
        pressUntil(GameHarness.FIRE, () -> ints(BT, "playerSlotStates")[4] != 6);
        selectSlot(5, GameHarness.DOWN);
        stack(false, 1);
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 5);
        // Second round: the player raises by 10 once (slot 2), then calls.
        betUntil(() -> pc("tableState") == 18, 2);
        assertArrayEquals(new int[] {1, 12, 25, 38, 51}, sorted(ints(BT, "playerHand")));
        int balance = bt("balance"), unpaid = bt("opponentBalance"), pot = bt("pot");
        assertEquals("no loans", 0, bt("playerLoans") + bt("opponentLoans"));
        assertEquals("money is kept", 400, balance + unpaid + pot);
        // Ante 10 each; round 1: she bets 10, the player calls; round 2: she bets 10, the player
        // raises 10 and she calls. Each side has put in 40.
        assertEquals(80, pot);
        assertEquals(260, balance);
        pressUntil(GameHarness.FIRE, () -> pc("tableState") == 19);
        assertEquals("four aces beat the straight", 1, pc("roundWinner"));
        h.waitFor(() -> finished(4) && bt("pot") == 0, 20000);
        Thread.sleep(1000);
        assertEquals("the result waits for a key", 19, pc("tableState"));
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 19);
        h.waitUntil(PC, "tableState", 1, 15000); // the next hand's ante is taken
        assertEquals("the pot went to the player", balance + pot - 10, bt("balance"));
        assertEquals(unpaid - 10, bt("opponentBalance"));
    }

    // A hand of 21 (bet, hit, stand, payout by the hand values; the result waits for keys).
    @Test
    public void twentyOneHandPaysByTheHandValues() throws Exception {
        quickGame(1);
        h.waitUntil(PC, "tableState", 1, 15000);
        // Deal order: player, dealer (face down), player, dealer, then the hit: 5, 10, 6, 7, 9.
        stack(true, 3, 8, 17, 18, 20);
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 1); // stake 10
        assertEquals(290, bt("balance"));
        h.waitUntil(PC, "tableState", 5, 15000);
        assertEquals(11, total("playerHand", "playerSlotStates"));
        selectSlot(1, GameHarness.RIGHT); // hit
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 5);
        h.waitUntil(PC, "tableState", 5, 10000);
        selectSlot(2, GameHarness.RIGHT); // stand
        pressUntil(GameHarness.FIRE, () -> pc("tableState") == 10);
        h.waitUntil(PC, "tableState", 19, 20000);
        int mine = total("playerHand", "playerSlotStates"), hers = total("opponentHand", "opponentSlotStates");
        assertEquals(20, mine);
        assertEquals(17, hers);
        assertEquals("closer to 21 wins", 1, pc("roundWinner"));
        assertEquals("a win pays twice the stake", 290 + 20, bt("balance"));
        Thread.sleep(3500);
        assertEquals("the result waits for a key", 0, pc("resultPhase"));
        pressUntil(GameHarness.FIRE, () -> pc("resultPhase") == 1);
        h.waitFor(() -> finished(4), 10000);
        Thread.sleep(500);
        assertEquals("the shown result waits for a key", 19, pc("tableState"));
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 19);
        h.waitUntil(PC, "tableState", 1, 10000);
        assertEquals(310, bt("balance"));
    }

    // A hand of wild-card poker (bet, mark, draw, paid from the pay table).
    @Test
    public void wildPokerHandIsPaidFromThePayTable() throws Exception {
        quickGame(2);
        h.waitUntil(PC, "tableState", 1, 15000);
        setHand("playerHand", 0, 12, 25, 3, 4); // a wild 2, two aces, a 5 and a 6
        pressUntil(GameHarness.FIRE, () -> pc("tableState") == 2); // stake 10
        assertEquals(290, bt("balance"));
        selectSlot(3, GameHarness.RIGHT);
        pressUntil(GameHarness.FIRE, () -> ints(BT, "playerSlotStates")[3] != 6);
        selectSlot(4, GameHarness.RIGHT);
        pressUntil(GameHarness.FIRE, () -> ints(BT, "playerSlotStates")[4] != 6);
        selectSlot(5, GameHarness.DOWN);
        stack(false, 7, 38); // only a 9 and an ace are left
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 2);
        h.waitUntil(PC, "tableState", 19, 15000);
        assertArrayEquals("marked cards swapped, the rest kept", new int[] {0, 7, 12, 25, 38}, sorted(ints(BT, "playerHand")));
        // Wild 2 + three aces is four of a kind: x5 on the pay table (strings 464, 476).
        assertEquals("x5", str(476));
        assertEquals(1, pc("roundWinner"));
        assertEquals(290 + 10 * 5, bt("balance"));
        finishResult();
        h.waitUntil(PC, "tableState", 1, 10000);
        assertEquals(340, bt("balance"));
    }

    // The in-game menu: continue, sound, a help page, view, quit (cancelled and confirmed),
    // save and exit.
    @Test
    public void inGameMenuEntriesDoTheirJobs() throws Exception {
        h = GameHarness.startAtMenu();
        pressUntil(GameHarness.DOWN, () -> pc("selectedItem") == 1);
        pressUntil(GameHarness.FIRE, () -> pc("screenState") == 10); // campaign
        enterCampaignTable();
        openMenu();
        long frozen = ((Number) h.get(PC, "stateTimer")).longValue();
        pressUntil(GameHarness.FIRE, () -> pc("subState") == 3); // continue: the table runs on
        h.waitFor(() -> ((Number) h.get(PC, "stateTimer")).longValue() != frozen, 5000);
        openMenu();
        assertEquals("Sound: Off", menuItem(1));
        menuSelect(1);
        pressUntil(GameHarness.FIRE, () -> Boolean.TRUE.equals(h.get(PC, "soundOn")));
        assertEquals("Sound: On", menuItem(1));
        pressUntil(GameHarness.FIRE, () -> Boolean.FALSE.equals(h.get(PC, "soundOn")));
        assertEquals("Sound: Off", menuItem(1));
        assertEquals(7, pc("subState"));
        menuSelect(2);
        pressUntil(GameHarness.FIRE, () -> pc("screenState") == 7);
        assertEquals("mode 0's rules page", 2, canvasInt("helpPage"));
        pressUntil(GameHarness.SOFT_LEFT, () -> pc("screenState") == 3 && pc("subState") == 7);
        menuSelect(4);
        pressUntil(GameHarness.FIRE, () -> pc("subState") == 8); // view
        pressUntil(GameHarness.SOFT_LEFT, () -> pc("subState") == 7);
        menuSelect(6);
        pressUntil(GameHarness.FIRE, () -> pc("subState") == 14); // quit?
        h.waitUntil(PC, "selectedItem", 1, 3000);
        pressUntil(GameHarness.FIRE, () -> pc("subState") == 7); // no: back to the panel
        menuSelect(6);
        pressUntil(GameHarness.FIRE, () -> pc("subState") == 14);
        h.waitUntil(PC, "selectedItem", 1, 3000);
        pressUntil(GameHarness.UP, () -> pc("selectedItem") == 0);
        pressUntil(GameHarness.FIRE, () -> pc("subState") != 14); // yes: the run ends
        leaveBestScore();
        h.waitFor(() -> pc("screenState") == 10, 5000);
        assertFalse(Boolean.TRUE.equals(h.get(PC, "resumeFlag")));
        enterCampaignTable();
        openMenu();
        menuSelect(5);
        pressUntil(GameHarness.FIRE, () -> pc("subState") == 14); // save and quit?
        h.waitUntil(PC, "selectedItem", 1, 3000);
        pressUntil(GameHarness.UP, () -> pc("selectedItem") == 0);
        pressUntil(GameHarness.FIRE, () -> pc("subState") != 14);
        leaveBestScore();
        h.waitFor(() -> pc("screenState") == 2, 5000);
        assertTrue("the run can be resumed", Boolean.TRUE.equals(h.get(PC, "resumeFlag")));
        RecordStore rs = RecordStore.openRecordStore("SexyPoker2005", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("resume flag saved", 1, record[48]);
    }

    // Mode 0 rules: a fold ends the hand at once and the pot goes to the other side, whichever
    // folds; a big raise makes a weak opponent drop out.
    @Test
    public void pokerFoldsGiveThePotToTheOtherSide() throws Exception {
        quickGame(0);
        h.waitUntil(PC, "tableState", 1, 15000);
        h.set(BT, "random", new ZeroRandom());
        betUntilTurn();
        selectSlot(1, GameHarness.RIGHT); // the player folds
        pressUntil(GameHarness.FIRE, () -> Boolean.TRUE.equals(h.get(BT, "opponentToAct")));
        h.waitUntil(PC, "tableState", 19, 15000);
        assertEquals(2, pc("roundWinner"));
        assertEquals("no draw, no showdown", 7, bt("roundType"));
        int balance = bt("balance"), unpaid = bt("opponentBalance"), pot = bt("pot");
        h.waitFor(() -> pc("resultPhase") == 1 && finished(5), 10000);
        assertEquals(str(169), ((String[]) h.get(PC, "actionLabels"))[0]);
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 19);
        h.waitUntil(PC, "tableState", 1, 15000);
        assertEquals("the pot went to her", unpaid + pot - 10, bt("opponentBalance"));
        assertEquals(balance - 10, bt("balance"));
        // Next hand the player opens; she holds nothing and drops out of a raise of 50.
        setHand("opponentHand", 0, 14, 29, 44, 9);
        assertFalse("the first player alternates", Boolean.TRUE.equals(h.get(BT, "opponentOpens")));
        betUntilTurn();
        selectSlot(4, GameHarness.RIGHT);
        pressUntil(GameHarness.FIRE, () -> Boolean.TRUE.equals(h.get(BT, "opponentToAct")));
        h.waitUntil(PC, "tableState", 19, 15000);
        assertEquals(1, pc("roundWinner"));
        assertEquals(7, bt("roundType"));
        int balance2 = bt("balance"), pot2 = bt("pot");
        assertEquals(400, balance2 + bt("opponentBalance") + pot2);
        h.waitFor(() -> pc("resultPhase") == 1 && finished(4), 10000);
        assertEquals(str(168), ((String[]) h.get(PC, "actionLabels"))[0]);
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 19);
        h.waitUntil(PC, "tableState", 1, 15000);
        assertEquals("the pot came to the player", balance2 + pot2 - 10, bt("balance"));
    }

    // Mode 1 rules: going over 21 loses at once (her hidden card stays down); doubling takes
    // exactly one card and a dealer bust pays twice the doubled stake.
    @Test
    public void twentyOneBustAndDouble() throws Exception {
        quickGame(1);
        h.waitUntil(PC, "tableState", 1, 15000);
        stack(true, 8, 9, 17, 18, 21); // player 10, 6 then hits a 10; she has 10, 7
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 1);
        h.waitUntil(PC, "tableState", 5, 15000);
        selectSlot(1, GameHarness.RIGHT);
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 5);
        h.waitUntil(PC, "tableState", 19, 15000);
        assertEquals(26, total("playerHand", "playerSlotStates"));
        assertEquals(2, pc("roundWinner"));
        assertEquals("the stake is lost", 290, bt("balance"));
        assertEquals("her hidden card stays down", 0, ints(BT, "opponentSlotStates")[0]);
        finishResult();
        h.waitUntil(PC, "tableState", 1, 10000);
        stack(true, 4, 8, 16, 17, 21, 22); // player 6, 5, doubles onto a 10; she has 10, 6, then a 10
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 1);
        h.waitUntil(PC, "tableState", 5, 15000);
        assertEquals("double is offered first", 0, pc("slotIndex"));
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 5);
        assertEquals("the stake doubles", 270, bt("balance"));
        h.waitUntil(PC, "tableState", 19, 25000);
        assertEquals("exactly one more card", -1, ints(BT, "playerSlotStates")[3]);
        assertEquals(21, total("playerHand", "playerSlotStates"));
        assertEquals(26, total("opponentHand", "opponentSlotStates"));
        assertEquals(1, pc("roundWinner"));
        assertEquals(270 + 40, bt("balance"));
    }

    // ---- helpers ----

    private int pc(String f) {
        return h.getInt(PC, f);
    }

    private int bt(String f) {
        return h.getInt(BT, f);
    }

    /** An instance field of the game's canvas. */
    private int canvasInt(String f) throws ReflectiveOperationException {
        java.lang.reflect.Field c = h.midlet.getClass().getDeclaredField("canvas");
        c.setAccessible(true);
        Object canvas = c.get(h.midlet);
        java.lang.reflect.Field g = canvas.getClass().getDeclaredField(f);
        g.setAccessible(true);
        return g.getInt(canvas);
    }

    private int[] ints(String cls, String f) {
        return (int[]) h.get(cls, f);
    }

    /** String id of the game's string table, decoded as PokerCanvas.getString does. */
    private String str(int id) {
        byte[] data = (byte[]) h.get(PC, "stringData");
        short[] ends = (short[]) h.get(PC, "stringOffsets");
        int start = id == 0 ? 0 : ends[id - 1] & 65535;
        return new String(data, start, (ends[id] & 65535) - start - 1);
    }

    private String menuItem(int i) {
        return ((String[]) h.get(PC, "menuItems"))[i];
    }

    private boolean finished(int anim) {
        try {
            Object a = ((Object[]) h.get(PC, "animations"))[anim];
            java.lang.reflect.Field f = a.getClass().getDeclaredField("finished");
            f.setAccessible(true);
            return f.getBoolean(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int[] sorted(int[] a) {
        int[] c = a.clone();
        Arrays.sort(c);
        return c;
    }

    /** Twenty-one total of the face-up cards, by the help page's rules (ace 11 or 1). */
    private int total(String hand, String states) {
        int[] cards = ints(BT, hand), st = ints(BT, states);
        int sum = 0, aces = 0;
        for (int i = 0; i < cards.length; i++) {
            if (st[i] == 6) {
                int r = cards[i] % 13;
                aces += r == 12 ? 1 : 0;
                sum += r == 12 ? 1 : r < 8 ? r + 2 : 10;
            }
        }
        return aces > 0 && sum + 10 <= 21 ? sum + 10 : sum;
    }

    private void setHand(String name, int... cards) {
        System.arraycopy(cards, 0, ints(BT, name), 0, cards.length);
    }

    /** Leaves only the given cards (ascending) in the deck, and all above the last when tail. */
    private void stack(boolean tail, int... cards) {
        boolean[] left = (boolean[]) h.get(BT, "cardAvailable");
        Arrays.fill(left, false);
        int n = 0;
        for (int c : cards) {
            left[c] = true;
        }
        for (int c = tail ? cards[cards.length - 1] + 1 : 52; c < 52; c++) {
            left[c] = true;
        }
        for (boolean b : left) {
            n += b ? 1 : 0;
        }
        h.set(BT, "deckSize", n);
        h.set(BT, "random", new ZeroRandom());
    }

    /** Presses key until cond holds (a press landing on a frame that ignores keys is retried). */
    private void pressUntil(int key, BooleanSupplier cond) {
        for (int i = 0; i < 4; i++) {
            h.press(key);
            try {
                h.waitFor(cond, 2500);
                return;
            } catch (AssertionError e) {
                // retry
            }
        }
        throw new AssertionError("key " + key + " had no effect");
    }

    private void selectSlot(int slot, int key) {
        for (int i = 0; i < 8 && pc("slotIndex") != slot; i++) {
            h.press(key);
        }
        assertEquals(slot, pc("slotIndex"));
    }

    /** From the main menu into a quick game of the given mode (modes unlocked, chance seeded). */
    private void quickGame(int mode) {
        h = GameHarness.startAtMenu();
        h.set(PC, "unlockedModes", 3);
        long seed = 0;
        while (Math.abs(new Random(seed).nextInt()) % 3 != mode) {
            seed++;
        }
        h.set(BT, "random", new Random(seed));
        assertEquals(0, pc("selectedItem"));
        pressUntil(GameHarness.FIRE, () -> pc("screenState") == 3);
        assertEquals(mode, pc("selectedMode"));
    }

    /** Mode 0: waits for the player's turn to bet. */
    private void betUntilTurn() {
        h.waitFor(() -> pc("tableState") == 3 && !Boolean.TRUE.equals(h.get(BT, "opponentToAct")), 30000);
    }

    /** Mode 0: answers every player's turn with slot (once; then slot 0) until done holds. */
    private void betUntil(BooleanSupplier done, int slot) {
        int choice = slot;
        while (true) {
            h.waitFor(() -> done.getAsBoolean() || pc("tableState") == 3 && !Boolean.TRUE.equals(h.get(BT, "opponentToAct")), 40000);
            if (done.getAsBoolean()) {
                return;
            }
            selectSlot(choice, GameHarness.RIGHT);
            pressUntil(GameHarness.FIRE, () -> Boolean.TRUE.equals(h.get(BT, "opponentToAct")));
            choice = 0;
        }
    }

    /** Modes 1 and 2: shows the result with a key after its wait, then leaves it with a key. */
    private void finishResult() throws InterruptedException {
        h.waitFor(() -> pc("stateTimer") >= 3000, 10000);
        pressUntil(GameHarness.FIRE, () -> pc("resultPhase") == 1);
        h.waitFor(() -> finished(pc("roundWinner") == 1 ? 4 : 5), 10000);
        pressUntil(GameHarness.FIRE, () -> pc("tableState") != 19);
    }

    /** Campaign level select to the mode-0 table, through story and mode choice. */
    private void enterCampaignTable() {
        h.waitUntil(PC, "subState", 1, 10000);
        pressUntil(GameHarness.FIRE, () -> pc("screenState") == 5 && pc("subState") == 1);
        pressUntil(GameHarness.FIRE, () -> pc("subState") == 2);
        pressUntil(GameHarness.FIRE, () -> pc("screenState") == 3);
        assertTrue(Boolean.TRUE.equals(h.get(PC, "isCampaignMode")));
        h.waitUntil(PC, "tableState", 3, 20000);
    }

    /** The left soft key during play opens the in-game menu panel. */
    private void openMenu() {
        pressUntil(GameHarness.SOFT_LEFT, () -> pc("subState") == 7);
    }

    private void menuSelect(int item) {
        for (int i = 0; i < 8 && pc("selectedItem") != item; i++) {
            h.press(GameHarness.DOWN);
        }
        assertEquals(item, pc("selectedItem"));
    }

    /** A new best score shows its notice first; any key goes on. */
    private void leaveBestScore() {
        h.waitFor(() -> pc("subState") != 14, 3000);
        if (pc("screenState") == 3 && pc("subState") == 9) {
            pressUntil(GameHarness.FIRE, () -> pc("subState") != 9 || pc("screenState") != 3);
        }
    }
}
