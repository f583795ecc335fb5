import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletThread;

/**
 * The application's own screens (start, main menu, help, about, sound, reset, quit, saving, unlock
 * keys, pause) driven by key presses through the running MIDlet.
 */
public class AppTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE,
            BACK = GameHarness.SOFT_LEFT;
    private GameHarness h;

    @After
    public void stopGame() {
        if (h != null) {
            h.stop();
        }
    }

    // Splash, sound question, copyright, loading, press-5 screen, main menu.
    @Test
    public void startPassesEveryScreenToTheMainMenu() {
        h = GameHarness.start();
        h.waitUntil("PokerCanvas", "screenState", 1, 5000);
        h.waitUntil("PokerCanvas", "subState", 1, 5000); // splash
        h.waitUntil("PokerCanvas", "subState", 6, 15000); // sound question, item 0 (yes) preselected
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "subState", 7, 5000); // copyright
        assertEquals(true, h.get("PokerCanvas", "soundOn"));
        h.waitUntil("PokerCanvas", "subState", 8, 10000); // loading
        h.waitUntil("PokerCanvas", "screenState", 2, 30000);
        h.waitUntil("PokerCanvas", "subState", 3, 10000); // press 5
        h.press(FIRE);
        h.press('7');
        assertEquals("only key 5 leaves the press-5 screen", 3, h.getInt("PokerCanvas", "subState"));
        h.press('5');
        h.waitUntil("PokerCanvas", "subState", 2, 5000);
        String[] items = (String[]) h.get("PokerCanvas", "menuItems");
        assertEquals(8, items.length);
        assertEquals(str(7), items[0]);
        assertEquals("sound on shows string 10", str(10), items[3]);
        assertEquals(0, h.getInt("PokerCanvas", "selectedItem"));
    }

    // The quick game (menu item 0) opens a table in an unlocked mode and level.
    @Test
    public void quickGameReachesATableInAnUnlockedMode() {
        h = GameHarness.startAtMenu();
        h.set("PokerCanvas", "unlockedModes", 2); // progress as if two modes and three levels were won
        h.set("PokerCanvas", "maxLevel", 3);
        // Seed 63 draws mode 1 and level 2 here; a bound one too high would draw mode 2 and level 3.
        h.set("BlackjackTable", "random", new java.util.Random(63));
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "screenState", 3, 5000);
        h.waitUntil("PokerCanvas", "subState", 3, 5000);
        assertEquals(1, h.getInt("PokerCanvas", "selectedMode"));
        assertEquals(2, h.getInt("BlackjackTable", "difficulty"));
        assertEquals(5, h.getInt("BlackjackTable", "baseLevel"));
        assertEquals(false, h.get("PokerCanvas", "isCampaignMode"));
        assertEquals(true, h.get("PokerCanvas", "inGame"));
        assertEquals(str(60), h.get("BlackjackTable", "opponentName"));
    }

    // Help from the menu: a topic page opens, scrolls by pages and stops at its end.
    @Test
    public void helpTopicOpensAndScrolls() throws Exception {
        h = GameHarness.startAtMenu();
        select(4);
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "screenState", 7, 5000);
        assertEquals(str(420), ((String[]) h.get("PokerCanvas", "menuItems"))[0]);
        h.press(DOWN);
        h.press(FIRE); // topic 1: the poker rules, help page 2
        h.waitFor(() -> canvasInt("helpPage") == 2, 5000);
        int lines = ((int[]) canvasField("helpLineCounts"))[2];
        h.press(DOWN);
        int page = h.getInt("PokerCanvas", "scrollPos");
        assertTrue("one page down", page > 0 && page < lines);
        h.press(DOWN);
        h.press(DOWN);
        int last = h.getInt("PokerCanvas", "scrollPos");
        assertTrue("stops on a page that still shows text: " + last, last > page && last < lines);
        h.press(UP);
        assertEquals(last - page, h.getInt("PokerCanvas", "scrollPos"));
        h.press(BACK); // back to the topic list, then to the menu on item 4
        h.waitFor(() -> canvasInt("helpPage") == 0, 5000);
        h.press(BACK);
        h.waitUntil("PokerCanvas", "screenState", 2, 5000);
        h.waitUntil("PokerCanvas", "subState", 2, 5000);
        assertEquals(4, h.getInt("PokerCanvas", "selectedItem"));
    }

    // The about page shows string 314 with the MIDlet-Version; the credits pages follow.
    @Test
    public void aboutShowsVersionThenCredits() throws Exception {
        h = GameHarness.startAtMenu();
        select(5);
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "screenState", 6, 5000);
        h.waitUntil("PokerCanvas", "subState", 2, 5000);
        // The page draws getString(314) + " " + midletInstance.getAppProperty(versionKey).
        Object midlet = h.get("cGameMIDlet", "midletInstance");
        assertSame(h.midlet, midlet);
        String version = str(314) + " " + h.midlet.getAppProperty((String) h.get("PokerCanvas", "versionKey"));
        assertEquals("Version 1.0.0", version);
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "subState", 1, 5000); // paged credits
        int pages = 1;
        for (int line = 0; h.getInt("PokerCanvas", "screenState") == 6 && pages < 20; pages++) {
            assertTrue("each page starts after the last", canvasInt("creditLine") > line);
            line = canvasInt("creditLine");
            h.press(FIRE);
        }
        assertTrue(pages > 2);
        assertEquals("the credits ran to their end", 419, canvasInt("creditLine"));
        h.waitUntil("PokerCanvas", "subState", 2, 5000);
        assertEquals(5, h.getInt("PokerCanvas", "selectedItem"));
    }

    // The menu's sound entry switches soundOn and its label 11 <-> 10, and stops the music.
    @Test
    public void soundToggleFromTheMenu() throws Exception {
        h = GameHarness.startAtMenu();
        assertEquals(false, h.get("PokerCanvas", "soundOn"));
        select(3);
        assertEquals(str(11), menuItem(3));
        h.press(FIRE);
        assertEquals(true, h.get("PokerCanvas", "soundOn"));
        assertEquals(str(10), menuItem(3));
        h.waitUntil("PokerCanvas", "pendingMusic", -1, 10000); // the music attempt is over
        // The setting outlives the menu: leave to the about page and back (the menu is rebuilt).
        select(5);
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "screenState", 6, 5000);
        h.press(BACK);
        h.waitUntil("PokerCanvas", "screenState", 2, 5000);
        h.waitUntil("PokerCanvas", "subState", 2, 5000);
        assertEquals(str(10), menuItem(3));
        h.waitUntil("PokerCanvas", "pendingMusic", -1, 10000);
        List<String> calls = fakeMusic();
        select(3);
        h.press(FIRE);
        assertEquals(false, h.get("PokerCanvas", "soundOn"));
        assertEquals(str(11), menuItem(3));
        assertTrue("music stopped: " + calls, calls.contains("stop") && calls.contains("close"));
        assertNull(h.get("PokerCanvas", "musicPlayer"));
    }

    // Reset progress: "no" keeps the saved progress, "yes" clears it in the record store.
    @Test
    public void resetProgressClearsTheSave() throws Exception {
        h = GameHarness.startAtMenu();
        Array.setInt(h.get("PokerCanvas", "highScores"), 4, 1234); // skip play: some progress
        Array.setByte(h.get("PokerCanvas", "levelRanks"), 1, (byte) 2);
        h.set("PokerCanvas", "maxLevel", 3);
        h.set("PokerCanvas", "unlockedModes", 2);
        call(null, "saveProgress", false);
        byte[] saved = record();
        select(6);
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "subState", 11, 5000);
        h.press(FIRE); // the default answer is no
        h.waitUntil("PokerCanvas", "subState", 2, 5000);
        assertArrayEquals(saved, record());
        assertEquals(3, h.getInt("PokerCanvas", "maxLevel"));
        assertEquals(6, h.getInt("PokerCanvas", "selectedItem"));
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "subState", 11, 5000);
        h.press(UP);
        h.press(FIRE); // yes
        h.waitUntil("PokerCanvas", "subState", 2, 5000);
        byte[] b = record();
        assertEquals(53, b.length);
        assertEquals("score of level 1 mode 1", 0, (b[8] & 255) | (b[9] & 255) << 8);
        assertArrayEquals("level ranks", new byte[] {5, 5, 5, 5, 5}, java.util.Arrays.copyOfRange(b, 38, 43));
        assertEquals("maxLevel", 1, b[43]);
        assertEquals("unlockedModes", 1, b[44]);
        assertEquals("creditsPending", 1, b[51]);
        assertEquals(1, h.getInt("PokerCanvas", "maxLevel"));
        assertEquals(0, Array.getInt(h.get("PokerCanvas", "highScores"), 4));
    }

    // Quit: the menu wraps from item 0 to quit (7); "yes" ends the loop and destroys the MIDlet.
    @Test
    public void quitEndsTheMidlet() throws Exception {
        List<Thread> before = midletThreads();
        h = GameHarness.startAtMenu();
        h.press(UP);
        assertEquals(7, h.getInt("PokerCanvas", "selectedItem"));
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "subState", 10, 5000);
        assertEquals("default answer is no", 1, h.getInt("PokerCanvas", "selectedItem"));
        List<Thread> threads = midletThreads();
        threads.removeAll(before); // this game's threads
        assertFalse(threads.isEmpty());
        h.press(UP);
        h.press(FIRE);
        h.waitFor(() -> MIDletBridge.getMIDletContext(h.midlet) == null, 5000);
        assertEquals(true, h.get("PokerCanvas", "quitRequested"));
        for (Thread t : threads) {
            t.join(5000);
            assertFalse("the game thread ended", t.isAlive());
        }
    }

    // Progress written to the record store is read back by the start's loader.
    // The in-memory store is emptied on every MIDlet start (MemoryRecordStoreManager.init), so the
    // next start is played within one game: the loaded fields are reset to their fresh values and
    // the two steps of initScreen's first run (checkSaveOnStart, loadProgress) run again.
    @Test
    public void savedProgressIsReadBackOnTheNextStart() throws Exception {
        h = GameHarness.startAtMenu();
        Array.setInt(h.get("PokerCanvas", "highScores"), 7, 4321);
        Array.setByte(h.get("PokerCanvas", "levelRanks"), 2, (byte) 1);
        h.set("PokerCanvas", "maxLevel", 4);
        h.set("PokerCanvas", "unlockedModes", 2);
        h.set("PokerCanvas", "bonusUnlocked", true);
        h.set("BlackjackTable", "balance", 950);
        call(null, "saveProgress", true);
        h.set("PokerCanvas", "highScores", new int[15]);
        h.set("PokerCanvas", "levelRanks", new byte[5]);
        h.set("PokerCanvas", "maxLevel", 0);
        h.set("PokerCanvas", "unlockedModes", 0);
        h.set("PokerCanvas", "bonusUnlocked", false);
        h.set("BlackjackTable", "balance", 0);
        call(canvas(), "checkSaveOnStart");
        call(null, "loadProgress");
        assertEquals(4321, Array.getInt(h.get("PokerCanvas", "highScores"), 7));
        assertEquals(1, Array.getByte(h.get("PokerCanvas", "levelRanks"), 2));
        assertEquals(4, h.getInt("PokerCanvas", "maxLevel"));
        assertEquals(2, h.getInt("PokerCanvas", "unlockedModes"));
        assertEquals(true, h.get("PokerCanvas", "bonusUnlocked"));
        assertEquals(950, h.getInt("BlackjackTable", "balance"));
    }

    // '*', '1', '3', '9' on the main menu unlocks all levels and modes and saves that.
    @Test
    public void unlockSequenceUnlocksEverything() throws Exception {
        h = GameHarness.startAtMenu();
        assertEquals(1, h.getInt("PokerCanvas", "maxLevel"));
        for (int key : new int[] {'*', '1', '3', '9'}) {
            h.press(key);
        }
        assertEquals(5, h.getInt("PokerCanvas", "maxLevel"));
        assertEquals(3, h.getInt("PokerCanvas", "unlockedModes"));
        assertEquals(true, h.get("PokerCanvas", "bonusUnlocked"));
        byte[] b = record();
        assertEquals("saved maxLevel", 5, b[43]);
        assertEquals("saved unlockedModes", 3, b[44]);
        assertEquals("saved bonus flag", 1, b[47]);
        assertEquals("the menu did not move", 2, h.getInt("PokerCanvas", "subState"));
    }

    // PauseApp idles the loop and stops the music; startApp shows the canvas and play goes on.
    @Test
    public void pauseAndResume() throws Exception {
        h = GameHarness.startAtMenu();
        h.press(FIRE); // quick game
        h.waitUntil("PokerCanvas", "screenState", 3, 5000);
        h.waitUntil("PokerCanvas", "subState", 3, 5000);
        h.waitFor(() -> (Boolean) h.get("PokerCanvas", "menuKeyShown"), 10000); // waiting for the player
        h.waitFor(() -> h.getInt("PokerCanvas", "tableState") == 3 && !Boolean.TRUE.equals(h.get("BlackjackTable", "opponentToAct")), 30000);
        int dealt = h.getInt("PokerCanvas", "frameCount");
        h.waitFor(() -> h.getInt("PokerCanvas", "frameCount") > dealt + 2, 5000);
        int card = GameHarness.screen().getRGB(40, 155); // inside the first card of the hand on the table
        List<String> calls = fakeMusic();
        MIDletAccess access = MIDletBridge.getMIDletContext(h.midlet).getMIDletAccess();
        access.pauseApp();
        assertEquals(true, h.get("PokerCanvas", "firstFrame"));
        assertTrue("music stopped: " + calls, calls.contains("stop"));
        assertNull(h.get("PokerCanvas", "musicPlayer"));
        Thread.sleep(300);
        int frames = h.getInt("PokerCanvas", "frameCount");
        Thread.sleep(1000);
        assertEquals("no frames while paused", frames, h.getInt("PokerCanvas", "frameCount"));
        access.startApp();
        assertSame(canvas(), Display.getDisplay(h.midlet).getCurrent());
        h.waitFor(() -> h.getInt("PokerCanvas", "frameCount") > frames + 5, 5000);
        assertEquals(false, h.get("PokerCanvas", "firstFrame"));
        assertEquals(3, h.getInt("PokerCanvas", "subState"));
        assertEquals("the cards are painted again", card, GameHarness.screen().getRGB(40, 155));
        h.press(BACK); // the table still takes keys: the left soft key opens the in-game menu
        h.waitUntil("PokerCanvas", "subState", 7, 5000);
    }

    // Key rules: a quick tap does not swallow the next press, a question falls back
    // to "no" after an interruption, a wrong key restarts the unlock sequence, a second entry locks.
    @Test
    public void menuInputRules() throws Exception {
        h = GameHarness.startAtMenu();
        tap(DOWN); // pressed and released within one frame
        h.waitFor(() -> h.getInt("PokerCanvas", "selectedItem") == 1, 2000);
        int frame = h.getInt("PokerCanvas", "frameCount");
        h.waitFor(() -> h.getInt("PokerCanvas", "frameCount") > frame + 2, 2000);
        h.press(DOWN);
        assertEquals("the press after a quick tap counts", 2, h.getInt("PokerCanvas", "selectedItem"));

        Array.setInt(h.get("PokerCanvas", "highScores"), 0, 77);
        call(null, "saveProgress", false);
        select(6);
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "subState", 11, 5000);
        h.press(UP);
        assertEquals(0, h.getInt("PokerCanvas", "selectedItem"));
        MIDletAccess access = MIDletBridge.getMIDletContext(h.midlet).getMIDletAccess();
        access.pauseApp();
        Thread.sleep(1100);
        access.startApp();
        h.waitFor(() -> h.getInt("PokerCanvas", "selectedItem") == 1, 5000);
        h.press(FIRE);
        h.waitUntil("PokerCanvas", "subState", 2, 5000);
        assertEquals("reset refused after the interruption", 77, record()[0]);

        for (int key : new int[] {'*', '1', '7', '3', '9'}) {
            h.press(key);
        }
        assertEquals("a wrong key breaks the sequence", 1, h.getInt("PokerCanvas", "maxLevel"));
        for (int key : new int[] {'*', '1', '3', '9', '*', '1', '3', '9'}) {
            h.press(key);
        }
        assertEquals("entered twice: locked again", 1, h.getInt("PokerCanvas", "maxLevel"));
        assertEquals(1, h.getInt("PokerCanvas", "unlockedModes"));
    }

    // ---- helpers ----

    /** Moves the main menu cursor to item the short way round (the menu wraps at both ends). */
    private void select(int item) {
        int steps = (item - h.getInt("PokerCanvas", "selectedItem") + 8) % 8;
        for (int i = 0; i < Math.min(steps, 8 - steps); i++) {
            h.press(steps <= 4 ? DOWN : UP);
        }
        assertEquals(item, h.getInt("PokerCanvas", "selectedItem"));
    }

    /** Presses and releases a key at once, as a quick tap between two frames would. */
    private void tap(int key) {
        DisplayAccess display = MIDletBridge.getMIDletContext(h.midlet).getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    private String str(int id) {
        try {
            return (String) call(null, "getString", id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String menuItem(int i) {
        return ((String[]) h.get("PokerCanvas", "menuItems"))[i];
    }

    /** Record 1 of the game's store, read by the game's own loadRecord. */
    private byte[] record() throws Exception {
        return (byte[]) call(null, "loadRecord", 1);
    }

    private Object canvas() throws Exception {
        Field f = h.cls("cGameMIDlet").getDeclaredField("canvas");
        f.setAccessible(true);
        return f.get(h.midlet);
    }

    private Object canvasField(String name) throws Exception {
        Field f = h.cls("PokerCanvas").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas());
    }

    private int canvasInt(String name) {
        try {
            return (Integer) canvasField(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a PokerCanvas method by name (static when target is null). */
    private Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : h.cls("PokerCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Installs a recording player as PokerCanvas.musicPlayer (the headless host plays no MIDI). */
    private List<String> fakeMusic() {
        List<String> calls = new ArrayList<>();
        Class<?> player = h.cls("javax.microedition.media.Player");
        Object fake = Proxy.newProxyInstance(player.getClassLoader(), new Class<?>[] {player}, (p, m, a) -> {
            calls.add(m.getName());
            Class<?> r = m.getReturnType();
            return r == int.class ? 0 : r == long.class ? 0L : r == boolean.class ? false : null;
        });
        h.set("PokerCanvas", "musicPlayer", fake);
        return calls;
    }

    private static List<Thread> midletThreads() {
        List<Thread> list = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread && t.isAlive()) {
                list.add(t);
            }
        }
        return list;
    }
}
