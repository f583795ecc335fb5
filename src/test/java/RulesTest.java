import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The rules the tables rest on: hand ranks, wild cards, the opponent's draws and bets, the
 * deck, the 21 count, loans and level changes, and the save record. Rule methods are called
 * through the running game's class loader; expected values are worked out from the rules.
 */
public class RulesTest {
    private static final int FIRE = GameHarness.FIRE;
    /** One game at the main menu serves every test that only calls rule methods. */
    private static GameHarness menuGame;
    private static GameHarness last;

    private static GameHarness atMenu() {
        if (menuGame == null) {
            menuGame = last = GameHarness.startAtMenu();
        }
        return menuGame;
    }

    @AfterClass
    public static void stopGame() {
        if (last != null) {
            last.stop();
        }
    }

    /**
     * Calls a (possibly private) game method by name; target null for a static one. A method
     * handle is used because Method.invoke, after a few calls, defines an accessor class that
     * the MIDlet class loader cannot link.
     */
    private static Object call(GameHarness h, Object target, String cls, String name, Object... args)
            throws Throwable {
        for (Method m : h.cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                MethodHandle mh = MethodHandles.lookup().unreflect(m);
                return target == null ? mh.invokeWithArguments(args) : mh.bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    private static Object bj(GameHarness h, String name, Object... args) throws Throwable {
        return call(h, null, "BlackjackTable", name, args);
    }

    /** Cards written as rank and suit, e.g. "T3" is the ten of suit 3; card = suit * 13 + rank, rank 0 is a 2. */
    private static int[] hand(String s) {
        String[] t = s.split(" ");
        int[] cards = new int[t.length];
        for (int i = 0; i < t.length; i++) {
            cards[i] = (t[i].charAt(1) - '0') * 13 + "23456789TJQKA".indexOf(t[i].charAt(0));
        }
        return cards;
    }

    /** A Random whose nextInt() returns the given values in order, so every roll of a rule is chosen. */
    private static final class Script extends Random {
        private final int[] values;
        private int next;

        Script(int... values) {
            this.values = values;
        }

        @Override
        public int nextInt() {
            if (next == values.length) {
                throw new IllegalStateException("more rolls than scripted");
            }
            return values[next++];
        }
    }

    private static int rank(GameHarness h, String cards) throws Throwable {
        return (Integer) bj(h, "evaluateHandRank", hand(cards), null);
    }

    private static int wild(GameHarness h, String cards) throws Throwable {
        return (Integer) bj(h, "classifyHandMarked", hand(cards), null);
    }

    // Mode 0 showdown: every hand category in order, its tie-break, and the scoring cards marked.
    @Test
    public void pokerHandsRankInOrderWithTieBreaks() throws Throwable {
        GameHarness h = atMenu();
        // High card scores top rank * 4 + suit value (suit 0 counts 1, suit 1 counts 0).
        assertEquals(12 * 4 + 1, rank(h, "20 51 72 93 A0"));
        // Aces are always high: A-2-3-4-5 is no straight.
        assertEquals(12 * 4 + 0, rank(h, "A1 22 33 40 51"));
        // One pair: rank * 13 + the squared suits; a pair of 9s beats 8s whatever the suits.
        assertEquals(1000000 + 6 * 13 + 4 + 9, rank(h, "82 83 20 J1 A0"));
        assertEquals(1000000 + 7 * 13 + 0 + 1, rank(h, "90 91 20 J2 A3"));
        // Two pair: high pair * 13 + low pair, so kings and 2s beat queens and jacks.
        assertEquals(2000000 + 10 * 13 + 9, rank(h, "Q0 Q1 J2 J3 20"));
        assertEquals(2000000 + 11 * 13 + 0, rank(h, "K0 K1 22 23 51"));
        assertEquals(3000000 + 5, rank(h, "70 71 72 J3 A0"));
        assertEquals(4000000 + 7, rank(h, "50 61 72 83 90"));
        assertEquals(4000000 + 12, rank(h, "T0 J1 Q2 K3 A0"));
        assertEquals(5000000 + 11 * 4 + 2, rank(h, "22 42 72 J2 K2"));
        assertEquals(6000000 + 4, rank(h, "60 61 62 93 90"));
        assertEquals(7000000 + 10, rank(h, "Q0 Q1 Q2 Q3 20"));
        assertEquals(8000000 + 8, rank(h, "63 73 83 93 T3"));
        assertEquals(9000000, rank(h, "T1 J1 Q1 K1 A1"));
        boolean[] marks = new boolean[5];
        bj(h, "evaluateHandRank", hand("Q0 Q1 J2 J3 20"), marks);
        assertArrayEquals(new boolean[] {true, true, true, true, false}, marks);
        bj(h, "evaluateHandRank", hand("50 A1 A2 20 91"), marks);
        assertArrayEquals(new boolean[] {false, true, true, false, false}, marks);
    }

    // Mode 2 pay table: with every 2 wild, each category is scored; one pair or less pays nothing.
    @Test
    public void wildCardsCompleteHands() throws Throwable {
        GameHarness h = atMenu();
        assertEquals(9000000, wild(h, "T1 J1 Q1 K1 A1"));
        assertEquals(8750000, wild(h, "20 21 22 23 70"));
        assertEquals(8500000, wild(h, "20 21 T2 J2 A2"));
        assertEquals(8250000, wild(h, "70 71 72 22 23"));
        assertEquals(8000000, wild(h, "51 61 81 91 22"));
        assertEquals(7000000, wild(h, "50 51 22 23 J2"));
        assertEquals(6000000, wild(h, "60 61 J2 J3 20"));
        assertEquals(5000000, wild(h, "50 70 T0 K0 21"));
        assertEquals(4000000, wild(h, "50 61 72 93 21"));
        assertEquals(3000000, wild(h, "50 51 22 J3 K0"));
        assertEquals(2000000, wild(h, "50 51 J2 J3 K0"));
        assertEquals(0, wild(h, "A0 A1 42 73 90"));
        boolean[] marks = new boolean[5];
        bj(h, "classifyHandMarked", hand("50 51 22 23 J2"), marks);
        assertArrayEquals(new boolean[] {true, true, true, true, false}, marks);
    }

    /** Runs the opponent's draw on cards from a full deck and checks which cards were kept. */
    private static void discard(GameHarness h, String cards, int replaced, String kept) throws Throwable {
        int[] before = hand(cards);
        boolean[] deck = new boolean[52];
        Arrays.fill(deck, true);
        for (int c : before) {
            deck[c] = false;
        }
        h.set("BlackjackTable", "cardAvailable", deck);
        h.set("BlackjackTable", "deckSize", 47);
        int[] after = before.clone();
        assertEquals(cards, replaced, ((Integer) bj(h, "drawOpponentCards", after)).intValue());
        List<Integer> left = new ArrayList<>();
        for (int c : after) {
            left.add(c);
        }
        for (int c : hand(kept)) {
            assertTrue(cards + " keeps " + c, left.remove((Integer) c));
        }
        for (int c : left) {
            assertFalse(cards + " draws a fresh card", deck[c] || Arrays.stream(before).anyMatch(b -> b == c));
        }
        assertEquals(cards, 47 - replaced, h.getInt("BlackjackTable", "deckSize"));
    }

    // Mode 0 draw: the opponent keeps the cards of her hand or of her draw and swaps the rest.
    @Test
    public void opponentDiscardsKeepTheRightCards() throws Throwable {
        GameHarness h = atMenu();
        h.set("BlackjackTable", "random", new Random(7));
        h.set("BlackjackTable", "outcomeBias", 0);
        discard(h, "20 50 80 J0 K1", 1, "20 50 80 J0");
        discard(h, "40 51 62 73 Q1", 1, "40 51 62 73");
        discard(h, "40 J1 Q2 K3 A1", 1, "J1 Q2 K3 A1");
        discard(h, "70 71 22 T3 K0", 3, "70 71");
        discard(h, "40 41 J2 J3 31", 1, "40 41 J2 J3");
        discard(h, "90 91 92 43 K0", 2, "90 91 92");
        discard(h, "20 61 82 Q3 A0", 3, "Q3 A0");
        discard(h, "50 61 72 83 90", 0, "50 61 72 83 90");
        // The hand is sorted by rank, high to low, before the draw.
        int[] cards = hand("20 30 40 61 51");
        bj(h, "sortByRank", cards);
        assertArrayEquals("sorted high to low", hand("61 51 40 30 20"), cards);
    }

    private static int bet(GameHarness h, int value, int in, int toMatch, int... rolls) throws Throwable {
        h.set("BlackjackTable", "random", new Script(rolls));
        return (Integer) bj(h, "decideBet", new int[5], value, in, toMatch);
    }

    // Mode 0 betting: the opponent's fold, call, check or raise per hand strength, money and rolls.
    @Test
    public void opponentBetsByHandAndMoney() throws Throwable {
        GameHarness h = atMenu();
        h.set("BlackjackTable", "difficulty", 0);
        h.set("BlackjackTable", "opponentLoans", 0);
        h.set("BlackjackTable", "pot", 200);
        // A pair (1,000,050): bias roll 10 < 7 + 4 gives the bold style; cap (2 + 4 + 3 + 4) * 20,
        // 10 decisions, risk 60 - 8 * 4 - 8 = 20. Base raise 50 stays 50.
        bj(h, "resetState", true);
        assertEquals(50, bet(h, 1000050, 10, 0, 10, 3, 50));
        assertEquals(260, h.getInt("BlackjackTable", "betCap"));
        assertEquals(10, h.getInt("BlackjackTable", "actionLimit"));
        assertEquals(20, h.getInt("BlackjackTable", "foldPercent"));
        // 12 with 25 to match becomes 37 and snaps to 25.
        assertEquals(25, bet(h, 1000050, 30, 25, 12));
        // 100 or more to match: a risk roll below 20 folds, 20 re-raises (50 + 100 snaps to 100).
        assertEquals(-1, bet(h, 1000050, 60, 100, 50, 19));
        assertEquals(100, bet(h, 1000050, 60, 100, 50, 20));
        // 50..99 to match: half the risk; a fold turns into a call when 60 < a roll below 200 - 60.
        assertEquals(0, bet(h, 1000050, 60, 60, 50, 9, 100));
        assertEquals(-1, bet(h, 1000050, 60, 60, 50, 9, 30));
        // Past the cap (250 + 20 > 260) she calls.
        assertEquals(0, bet(h, 1000050, 250, 20, 50));
        // After actionLimit decisions she only calls, and with two loans she never raises.
        h.set("BlackjackTable", "actionCount", 10);
        assertEquals(0, bet(h, 1000050, 10, 0, 50));
        h.set("BlackjackTable", "actionCount", 0);
        h.set("BlackjackTable", "opponentLoans", 2);
        assertEquals(0, bet(h, 1000050, 10, 0, 50));
        h.set("BlackjackTable", "opponentLoans", 0);
        // A full house (6,000,005): stake index 34, bold on roll 7 < 8, cap (34 + 4 + 0 - 1) * 20,
        // 2 + 1 decisions, risk 28 - 48 floored at 0; a roll of 100 raises 100.
        bj(h, "resetState", true);
        assertEquals(100, bet(h, 6000005, 10, 0, 7, 0, 2, 100));
        assertEquals(740, h.getInt("BlackjackTable", "betCap"));
        assertEquals(3, h.getInt("BlackjackTable", "actionLimit"));
        assertEquals(0, h.getInt("BlackjackTable", "foldPercent"));
        // High card (40): cautious on roll 12, cap (1 + 4 + 1) * 20; with nothing in, a lost risk
        // roll (27 < 28) checks and doubles the risk, so the next roll of 40 folds against a bet.
        bj(h, "resetState", true);
        assertEquals(0, bet(h, 40, 0, 0, 12, 1, 5, 27));
        assertEquals(120, h.getInt("BlackjackTable", "betCap"));
        assertEquals(5, h.getInt("BlackjackTable", "actionLimit"));
        assertEquals(56, h.getInt("BlackjackTable", "foldPercent"));
        assertEquals(-1, bet(h, 40, 0, 20, 30, 40));
        h.set("BlackjackTable", "random", new Random());
    }

    // Dealing: a drawn card leaves the deck, and a full deck deals every card exactly once.
    @Test
    public void deckDealsEachCardOnce() throws Throwable {
        GameHarness h = atMenu();
        boolean[] deck = new boolean[52];
        Arrays.fill(deck, true);
        deck[0] = deck[1] = false;
        h.set("BlackjackTable", "cardAvailable", deck);
        h.set("BlackjackTable", "deckSize", 50);
        h.set("BlackjackTable", "random", new Script(0, 48));
        assertEquals(2, bj(h, "drawCard"));
        assertFalse(deck[2]);
        assertEquals(49, h.getInt("BlackjackTable", "deckSize"));
        assertEquals(51, bj(h, "drawCard"));
        h.set("BlackjackTable", "random", new Random(3));
        boolean[] seen = new boolean[52];
        seen[0] = seen[1] = seen[2] = seen[51] = true;
        for (int i = 0; i < 48; i++) {
            int c = (Integer) bj(h, "drawCard");
            assertFalse("dealt twice: " + c, seen[c]);
            seen[c] = true;
        }
        assertEquals(0, h.getInt("BlackjackTable", "deckSize"));
        assertArrayEquals(new boolean[52], deck);
    }

    /** The 21 count of the face-up cards given; a card after "|" lies face down. */
    private static int count(GameHarness h, String up, String down) throws Throwable {
        int[] cards = new int[11];
        int[] states = new int[11];
        Arrays.fill(states, -1);
        int[] u = hand(up);
        for (int i = 0; i < u.length; i++) {
            cards[i] = u[i];
            states[i] = 6;
        }
        if (down != null) {
            cards[u.length] = hand(down)[0];
            states[u.length] = 0;
        }
        return (Integer) bj(h, "sumHandValue", cards, states);
    }

    // Mode 1: the hand value, 2..9 by number, 10 and pictures 10, one ace 11 while it fits, else 1.
    @Test
    public void twentyOneCountsAcesElevenOrOne() throws Throwable {
        GameHarness h = atMenu();
        assertEquals(21, count(h, "A0 K1", null));
        assertEquals(20, count(h, "J0 T1", null));
        assertEquals(16, count(h, "A0 51 T2", null));
        assertEquals(12, count(h, "A0 A1", null));
        assertEquals(21, count(h, "A0 A1 92", null));
        assertEquals(21, count(h, "A0 A1 A2 A3 70", null));
        assertEquals(12, count(h, "A0 A1 A2 A3 80", null));
        assertEquals(22, count(h, "K0 Q1 22", null));
        assertEquals(18, count(h, "90 91", "A2"));
    }

    // Level change in a resumed run: modes 1 and 2 raise the goal once per level already beaten.
    @Test
    public void levelGoalsOnResume() throws Throwable {
        GameHarness h = atMenu();
        h.set("BlackjackTable", "difficulty", 1);
        h.set("BlackjackTable", "practiceMode", false);
        h.set("PokerCanvas", "isCampaignMode", true);
        h.set("PokerCanvas", "resumeFlag", true);
        h.set("BlackjackTable", "baseLevel", 3);
        h.set("BlackjackTable", "balance", 777);
        bj(h, "resetTwentyOne");
        assertEquals(350 + 50 + 2 * (50 + 50), h.getInt("BlackjackTable", "levelUpBalance"));
        bj(h, "resetWildPoker");
        assertEquals(400 + 100 + 2 * (100 + 100), h.getInt("BlackjackTable", "levelUpBalance"));
        bj(h, "resetDuel");
        assertEquals(100 + 2 * 50, h.getInt("BlackjackTable", "loanBaseCost"));
        assertEquals(777, h.getInt("BlackjackTable", "balance"));
        assertEquals(3, h.getInt("BlackjackTable", "baseLevel"));
        h.set("PokerCanvas", "resumeFlag", false);
        bj(h, "resetWildPoker");
        assertEquals(500, h.getInt("BlackjackTable", "levelUpBalance"));
        assertEquals(300, h.getInt("BlackjackTable", "balance"));
        assertEquals(5, h.getInt("BlackjackTable", "baseLevel"));
        h.set("PokerCanvas", "isCampaignMode", false);
    }

    private static byte[] record() throws Throwable {
        RecordStore rs = RecordStore.openRecordStore("SexyPoker2005", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void writeRecord(byte[] b) throws Throwable {
        RecordStore rs = RecordStore.openRecordStore("SexyPoker2005", true);
        try {
            rs.setRecord(1, b, 0, b.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    // Saving and loading progress: the 53-byte record, written by the game and read back from a handmade one.
    @Test
    public void saveRecordLayout() throws Throwable {
        GameHarness h = atMenu();
        int[] scores = new int[15];
        scores[0] = 0x1234;
        scores[14] = 70000;
        h.set("PokerCanvas", "highScores", scores);
        h.set("PokerCanvas", "levelRanks", new byte[] {5, 4, 3, 2, 1});
        h.set("PokerCanvas", "maxLevel", 3);
        h.set("PokerCanvas", "unlockedModes", 2);
        h.set("PokerCanvas", "isCampaignMode", true);
        h.set("BlackjackTable", "difficulty", 2);
        h.set("BlackjackTable", "baseLevel", 4);
        h.set("BlackjackTable", "balance", 123456);
        h.set("BlackjackTable", "opponentBalance", -2);
        h.set("PokerCanvas", "bonusUnlocked", true);
        h.set("PokerCanvas", "resumeFlag", true);
        h.set("PokerCanvas", "selectedMode", (byte) 1);
        h.set("BlackjackTable", "practiceMode", false);
        h.set("PokerCanvas", "creditsPending", true);
        h.set("PokerCanvas", "saveDirty", false);
        call(h, null, "PokerCanvas", "saveProgress", true);
        byte[] want = new byte[53];
        want[0] = 0x34;
        want[1] = 0x12;
        want[28] = 0x70;
        want[29] = 0x11;
        byte[] tail = {0x40, (byte) 0xE2, 1, 0, -2, -1, -1, -1, 5, 4, 3, 2, 1, 3, 2, 2, 4, 1, 1, 1, 0, 1, 0};
        System.arraycopy(tail, 0, want, 30, tail.length);
        assertArrayEquals(want, record());
        // Without storeBalance the money of the last storing save is kept, and outside the
        // campaign the saved campaign level (savedCampaignLevel, savedCampaignBaseLevel) is written.
        h.set("BlackjackTable", "balance", 999);
        h.set("PokerCanvas", "isCampaignMode", false);
        h.set("BlackjackTable", "savedCampaignLevel", 1);
        h.set("BlackjackTable", "savedCampaignBaseLevel", 2);
        call(h, null, "PokerCanvas", "saveProgress", false);
        want[45] = 1;
        want[46] = 2;
        assertArrayEquals(want, record());

        byte[] made = new byte[53];
        made[0] = -1;
        made[1] = -1;
        made[3] = (byte) 0x80;
        byte[] fields = {0x10, 0x27, 0, 0, (byte) 0xE8, 3, 0, 0, 3, 5, 5, 0, 5, 0, 0, 4, 2, 1, 0, 2, 1, 0, 1};
        System.arraycopy(fields, 0, made, 30, fields.length);
        writeRecord(made);
        call(h, null, "PokerCanvas", "loadProgress");
        int[] loaded = (int[]) h.get("PokerCanvas", "highScores");
        assertEquals(65535, loaded[0]);
        assertEquals(32768, loaded[1]);
        assertEquals(10000, h.getInt("BlackjackTable", "balance"));
        assertEquals(1000, h.getInt("BlackjackTable", "opponentBalance"));
        assertEquals(10000, h.getInt("BlackjackTable", "savedBalance"));
        assertArrayEquals(new byte[] {3, 5, 5, 0, 5}, (byte[]) h.get("PokerCanvas", "levelRanks"));
        // A zero maxLevel or unlockedModes still gives one level and one mode.
        assertEquals(1, h.getInt("PokerCanvas", "maxLevel"));
        assertEquals(1, h.getInt("PokerCanvas", "unlockedModes"));
        assertEquals(4, h.getInt("BlackjackTable", "savedCampaignLevel"));
        assertEquals(2, h.getInt("BlackjackTable", "savedCampaignBaseLevel"));
        assertEquals(true, h.get("PokerCanvas", "bonusUnlocked"));
        assertEquals(false, h.get("PokerCanvas", "resumeFlag"));
        assertEquals(2, h.getInt("PokerCanvas", "selectedMode"));
        assertEquals(true, h.get("BlackjackTable", "practiceMode"));
        assertEquals(false, h.get("PokerCanvas", "creditsPending"));
        assertEquals(true, h.get("PokerCanvas", "saveDirty"));

        // The next start keeps a saved game.
        Field f = h.cls("cGameMIDlet").getDeclaredField("canvas");
        f.setAccessible(true);
        Object canvas = f.get(h.midlet);
        scores = new int[15];
        scores[0] = 100;
        h.set("PokerCanvas", "highScores", scores);
        h.set("PokerCanvas", "maxLevel", 3);
        call(h, null, "PokerCanvas", "saveProgress", false);
        call(h, canvas, "PokerCanvas", "checkSaveOnStart");
        byte[] kept = record();
        assertEquals("the start keeps the score", 100, kept[0]);
        assertEquals("the start keeps maxLevel", 3, kept[43]);
    }

    private static void waitForMenu(GameHarness h) {
        h.waitFor(() -> h.getInt("PokerCanvas", "subState") == 3 && h.getInt("PokerCanvas", "tableState") == 3
            && !(Boolean) h.get("BlackjackTable", "opponentToAct"), 40000);
    }

    /** Ends the hand with the given winner and pot, and settles it with key presses. */
    private static void settle(GameHarness h, int winner, int pot) {
        h.set("BlackjackTable", "pot", pot);
        h.set("BlackjackTable", "endedByFold", true);
        h.set("PokerCanvas", "roundWinner", (byte) winner);
        h.set("PokerCanvas", "resultPhase", 0);
        h.set("PokerCanvas", "tableState", (byte) 19);
        // Keys are ignored until the result has shown; then one settles it, the next one leaves
        // the message for the level screen.
        for (int i = 0; i < 40 && h.getInt("PokerCanvas", "subState") != 11; i++) {
            h.press(FIRE);
        }
        h.waitUntil("PokerCanvas", "subState", 11, 5000);
    }

    // Mode 0 money: loans taken, paid back at their cost, and the level changes they buy or lose.
    @Test
    public void loansAndLevelChanges() throws Throwable {
        menuGame = null;
        GameHarness h = last = GameHarness.startAtMenu();
        h.press(FIRE); // quick game: with one mode and one level unlocked, poker at difficulty 0
        h.waitUntil("PokerCanvas", "screenState", 3, 10000);
        waitForMenu(h);
        assertEquals(150, h.getInt("BlackjackTable", "loanBaseCost"));
        // She wins holding two loans taken at level 3: they cost 150 + 150 and 150 + 100 back, and
        // of the 350 left she buys level 4 for 150 + 50; level 5 would cost 150, not less than 150.
        h.set("BlackjackTable", "opponentLoans", 2);
        h.set("BlackjackTable", "playerLoans", 0);
        h.set("BlackjackTable", "baseLevel", 3);
        h.set("BlackjackTable", "balance", 200);
        h.set("BlackjackTable", "opponentBalance", 800);
        settle(h, 2, 100);
        assertEquals(150, h.getInt("BlackjackTable", "opponentBalance"));
        assertEquals(0, h.getInt("BlackjackTable", "opponentLoans"));
        assertEquals(4, h.getInt("BlackjackTable", "nextBaseLevel"));
        assertEquals(200, h.getInt("BlackjackTable", "balance"));
        // At level 4, a short player borrows 300 and a short opponent 150 + (5 - 4) * 50, before
        // both pay the 10 ante.
        h.set("BlackjackTable", "balance", 5);
        h.set("BlackjackTable", "opponentBalance", 0);
        h.press('5'); // the level screen goes on with '5' or the right soft key
        waitForMenu(h);
        assertEquals(4, h.getInt("BlackjackTable", "baseLevel"));
        assertEquals(1, h.getInt("BlackjackTable", "playerLoans"));
        assertEquals(1, h.getInt("BlackjackTable", "opponentLoans"));
        assertEquals(295, h.getInt("BlackjackTable", "balance"));
        assertEquals(190, h.getInt("BlackjackTable", "opponentBalance"));
        assertEquals(20, h.getInt("BlackjackTable", "pot"));
        // The player wins a pot of 400 while she holds three loans: the player's loan costs 300
        // of it, and she drops one level per loan, from 4 to 1.
        h.set("BlackjackTable", "opponentLoans", 3);
        settle(h, 1, 400);
        assertEquals(295 + 400 - 300, h.getInt("BlackjackTable", "balance"));
        assertEquals(0, h.getInt("BlackjackTable", "playerLoans"));
        assertEquals(1, h.getInt("BlackjackTable", "nextBaseLevel"));
        assertEquals(190, h.getInt("BlackjackTable", "opponentBalance"));
        h.press('5');
        h.waitUntil("PokerCanvas", "subState", 3, 5000);
        assertEquals(1, h.getInt("BlackjackTable", "baseLevel"));
    }
}
