/*
 * Runs a MIDP game canvas for a card game. A thread started in the constructor loops repaint and
 * serviceRepaints at a cadence set by gameSpeed. Each paint turns raw key events into masks of
 * newly pressed keys and dispatches on screenState to one screen updater, which then steps its
 * subState. The screens share static state: selectedItem, the redrawFlags bits that name what must
 * be repainted, menuItems, fonts and sprites loaded from packed resource archives, and the string
 * table read by getString. The table screen hands play to BlackjackTable's init, reset and tick
 * methods for the chosen mode, while progress is packed into one record by saveProgress and read
 * back in the same order by loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/* Main game canvas: runs the frame loop, maps key input and drives the
 * splash, menu, level select, table, credits and help screens.
 * Screen size is 176x220.
 */
public final class PokerCanvas extends GameCanvas implements Runnable
{
    /**
     * Main text font, built in splash subState 2 from entry 2 of the /s0 archive with every glyph
     * item but the last. Menus, dialogs, titles and prompts draw with it, and its highlight field
     * is switched to 0 for the selected row and to 1 for the others.
     */
    public static TextFont menuFont;
    /**
     * Small text font, built at load step 1 from entry 1 of /s0 with all its items; help pages,
     * story text, star labels and credit body lines use it.
     */
    public static TextFont smallFont;
    /**
     * Font for the speech bubble, built at load step 2 from entry 3 of /s0.
     */
    public static TextFont hudFont;
    /**
     * Stays true until initScreen first shows the canvas, and the run loop does nothing else while
     * it is set; showNotify clears it again unless a quit is under way. It is volatile because the
     * game thread reads it while other threads write it.
     */
    public static volatile boolean firstFrame = true;
    /**
     * Ends the run loop, which then stops music and destroys the MIDlet; paint also returns at
     * once while it is set, so no screen logic runs during shutdown.
     */
    public static volatile boolean quitRequested;
    public static RecordStore saveStore = null;
    /**
     * Stored as the last byte of the save record and restored by loadProgress; resetProgress sets
     * it to true.
     */
    public static boolean saveDirty = true;
    /**
     * Time of the last table frame, which paint compares with now to spot a gap of more than a
     * second. Every other screen sets it to Long.MIN_VALUE. For any non-negative now, now minus
     * Long.MIN_VALUE overflows to a negative long, so the first table frame after a screen change
     * never counts as a gap.
     */
    private static long lastTableTick = Long.MIN_VALUE;
    /**
     * Current music player, replaced by playMusicTrack and released by stopMusic; paint and
     * playMusicTrack read its VolumeControl, and any failure there is caught and printed.
     */
    public static Player musicPlayer;
    /**
     * Loading bar geometry, derived at load step 0 from card sprite 0 of set 0 and read by
     * drawLoadingBar.
     */
    public static int loadBarWidth;
    public static int loadBarHeight;
    public static int loadBarX;
    public static int loadBarY;
    public static int loadTextY;
    /**
     * Layout rows derived at load step 4 from the button panel, icon 16 and card heights; panelY3
     * copies buttonRowsTop.
     */
    public static int buttonRowsTop;
    public static int twoRowCenterY;
    public static int panelY3;
    public static int singleRowY;
    /**
     * Set when the player leaves a game with the resume choice, and saved with progress. While it
     * is set, picking the same campaign level again reloads the save and goes straight back to the
     * table.
     */
    public static boolean resumeFlag = false;
    /**
     * Horizontal gap between cards, derived at load step 0 from the bounds of the last frame of
     * sequence 2 in animation set 0, less one card width.
     */
    public static int cardGap = 0;
    /**
     * Application property read with getAppProperty; its value follows string 314 on the about
     * page.
     */
    public static String versionKey = "MIDlet-Version";
    /**
     * Set by finishing the last level when all five levels are unlocked, or by the cheat. While it
     * is false, the last unlocked level and any level past it use story string 291 and ending 296
     * plus the level instead of 301 and 306, and the level preview locks base level stepping
     * there.
     */
    public static boolean bonusUnlocked = false;
    /**
     * True until the credits run after the fifth level is beaten in the campaign; it is saved and
     * restored with progress, and resetProgress sets it again.
     */
    public static boolean creditsPending = true;
    /* Marker line in the string table; the line after it is drawn with the title font. */
    public static String titleMarker = "";
    /**
     * Number of leading cheatSequence entries matched so far by consecutive key presses.
     */
    public static int cheatIndex;
    /**
     * Key masks in the form mapKeyCode produces; keyPressed checks each new press against the next
     * unmatched entry.
     */
    public static int[] cheatSequence = {262144, 2, 8, 512};
    /**
     * Whether the unlock cheat is on; each full entry of the sequence toggles it.
     */
    public static boolean cheatActive = false;
    /**
     * Set after the save that follows turning the cheat on, so that save happens only once per
     * activation.
     */
    public static boolean cheatApplied = false;
    /**
     * Owning MIDlet; paint calls its pauseApp after a long gap on the table screen.
     */
    private cGameMIDlet midlet;
    /**
     * Number of 4-byte offsets in the open archive's table; the archive holds one entry fewer than
     * this.
     */
    public static int resourceCount;
    /**
     * Offsets of the open archive: one per entry start plus a final end offset, so entry i spans
     * offsets i to i + 1.
     */
    public static int[] resourceOffsets;
    /**
     * Entry bytes of an archive opened with loadData; zero-sized entries stay null.
     */
    public static byte[][] resourceData;
    /**
     * Stream of the archive or image currently being read; each reader sets it back to null when
     * it finishes.
     */
    public static InputStream resourceStream = null;
    /**
     * Packed string bytes, each string ending in one terminator byte.
     */
    public static byte[] stringData;
    /**
     * For each string, the byte position just past its terminator, which is also where the next
     * string starts; getString reads these as unsigned 16-bit values.
     */
    public static short[] stringOffsets;
    /**
     * Frame period multiplier: the run loop waits until 1000 * gameSpeed / 15 ms have passed since
     * the frame began, so a value of 1 gives 66 ms, about 15 frames a second.
     */
    public static int gameSpeed;
    /**
     * Time of the last showNotify; for 5 seconds after it, the run loop throws away any requested
     * music. It starts at -1.
     */
    public long lastShowTime;
    /**
     * Key mask from the previous frame; paint compares it with currentKeys to find new presses.
     */
    public static int heldKeys;
    /**
     * Keys that went down since the last frame, computed once per paint. Every screen tests this
     * mask, so holding a key down triggers its action only once.
     */
    public static int pressedKeys;
    /**
     * Key mask set by keyPressed and keyRepeated and cleared by keyReleased; paint samples it once
     * per frame.
     */
    public static int currentKeys;
    /**
     * Keys released before any frame saw them held; paint reports them down for one frame and then
     * clears them from currentKeys.
     */
    public static int releasedKeys;
    /**
     * While this is positive, keyPressed and keyRepeated drop their input; keyReleased still
     * records releases.
     */
    public static int inputLockTimer;
    /**
     * Re-entry guard, set for the whole of paint so that a nested or overlapping paint call
     * returns at once.
     */
    public static boolean painting;
    /**
     * Times of the last level select, main menu and level intro frames, used like lastTableTick. A
     * gap of more than a second between frames reapplies the stored music volume, and the
     * Long.MIN_VALUE that other screens store makes the first frame after a screen change skip it.
     */
    private static long lastLevelSelectTick;
    private static long lastMenuTick;
    private static long lastIntroTick;
    /**
     * Text prepared for the splash notice and the about page.
     */
    public String messageText;
    /**
     * Bits that tell the draw code what to repaint: 8 is the whole background, 4 the rows whose
     * selection changed, 1 the animated arrows or cursor, and 0x20 the table information text;
     * 0x7f (127) asks for everything. The drawing code clears each bit once it has drawn that
     * part.
     */
    public static int redrawFlags;
    /**
     * Menu row height, taken from menuFont.height in setupMenu.
     */
    public static int menuRowHeight;
    public static int statusBarHeight;
    /**
     * Number of entries in menuItems, set by setupMenu; menu input wraps modulo this value.
     */
    public static int menuCount;
    /**
     * Height of the menu panel: menuCount + 1 rows plus their gaps. It is used to centre the
     * panel.
     */
    public static int menuBlockHeight;
    /**
     * Height of the menu text block: menuCount rows and the gaps between them. It is used to
     * centre the text.
     */
    public static int menuTextHeight;
    /**
     * Pixels between menu rows; setupMenu sets it for each menu.
     */
    public static int menuGap;
    /**
     * True while the blinking prompt is shown, so its band is erased only once when the blink
     * turns off.
     */
    public static boolean blinkOn;
    /**
     * Menu text x and anchor, fixed on each full menu redraw: x 88 with anchor 1 when no x is
     * given, otherwise the given x with anchor 4.
     */
    public static int itemTextX;
    public static int itemAnchor;
    /**
     * Slide state advanced by tickArrowSlide: slideOffset moves one pixel per call in slideDir for
     * five calls, and then the direction flips.
     */
    public static int slideOffset;
    public static int slideSteps;
    public static int slideDir;
    /**
     * Frame count of the level select score ticker. The ticker redraws when the low five bits are
     * 0, and (infoTicker >> 5) % 3 picks which record it shows.
     */
    public static int infoTicker;
    /**
     * Ticker text for level select: entries 0 to 2 hold the three labels and entries 3 to 5 the
     * matching formatted scores.
     */
    public static String[] infoLines;
    /**
     * Sound to play when the round result animation ends; -1 or 0 means none.
     */
    public static int delayedSound;
    /**
     * Wrapped text, line count and line height for each help page; prepareHelpText fills only
     * pages 2, 4 and 5.
     */
    public String[] helpTexts;
    public int[] helpLineCounts;
    public int[] helpLineHeights;
    /**
     * Set when drawSoftKeys puts icon 21 on the left; paint checks it before pausing a table game
     * after a long gap.
     */
    public static boolean menuKeyShown;
    /**
     * Height of the last speech bubble drawn, which is its text height plus 10; the level preview
     * uses it to place its label below the bubble.
     */
    public static int messageHeight;
    /**
     * Set when a base level step was drawn this frame; the next frame loads the new image.
     */
    public static boolean levelChanged;
    /**
     * Whether the level preview draws its speech bubble; any base level step hides it.
     */
    public static boolean showBubble;
    /**
     * Lowest base level the player may step down to on the level preview. A value of 5 turns
     * stepping off, because steps only run while minLevel is below 5.
     */
    public static int minLevel;
    /**
     * Base level saved when level select opens; it becomes minLevel when the last unlocked level
     * is resumed.
     */
    public static int savedBaseLevel;
    /**
     * Level that was current when level select opened; a resume only continues if the player picks
     * this same level.
     */
    public static int previousLevel;
    /**
     * Set when the level preview starts its music, so that going back to level select stops it.
     */
    public static boolean musicStarted;
    /**
     * One-shot flags: the next level preview or level intro frame starts the level's music, clip 7
     * plus the level.
     */
    public static boolean playLevelMusic;
    public static boolean playIntroMusic;
    /**
     * First visible line of the story text on the level intro; up to five lines show from here.
     */
    public static int textLine;
    /**
     * Credit drawing state: creditIndex walks string ids, and creditFont is the font for the next
     * line, switched to menuFont for one line after each titleMarker.
     */
    public int creditIndex;
    public TextFont creditFont;
    /**
     * Read after wrap calls and taken as the number of wrapped lines minus one.
     */
    public static int wrappedLines;
    /**
     * Y positions of the up and down arrows on the hand examples help page.
     */
    public static int arrowUpY;
    public static int arrowDownY;
    public static int spareCounter;
    /**
     * Dialog layout built by setupDialog: the wrapped title or null, the box size and position,
     * the row height and the y of the next row to draw.
     */
    public static String dialogTitle;
    /**
     * True between setupDialog and closeDialog. While it is set, setupDialog returns without
     * rebuilding, so screens may call it on every frame.
     */
    public static boolean dialogReady;
    public static int dialogBoxHeight;
    public static int dialogBoxTop;
    public static int dialogBoxWidth;
    public static int dialogBoxLeft;
    public static int dialogRowY;
    public static int dialogRowHeight;
    /**
     * Sprite of set 2 used as the dialog frame; setupDialog chooses it.
     */
    public static int dialogFrame;
    /**
     * lastId - firstId of the current dialog; the in-game menu uses it to know how far its opening
     * animation runs.
     */
    public static int dialogItemSpan;
    /**
     * Time of the last dialog frame; a gap of more than a second resets the dialog cursor. Screens
     * store Long.MIN_VALUE here before a dialog opens, and the subtraction from that value
     * overflows negative, so a dialog's first frame keeps its initial item.
     */
    private static long lastSelectTime;
    /**
     * Twelve MIDI clips loaded from the /snd archive, indexed by the ids passed to requestMusic.
     */
    public static byte[][] soundClips;
    /**
     * The volume is read from the first player that exposes a VolumeControl, lowered to (level /
     * 10) * 9 and reused for later players. For example, 100 gives 90 and 55 gives 45.
     */
    private static boolean volumeSaved;
    private static int savedVolume;
    /**
     * Current screen: 1 splash and loading, 2 main menu, 3 table, 5 level intro, 6 credits, 7
     * help, 10 level select. subState is the step within that screen, read by each update method's
     * switch.
     */
    public static byte screenState;
    public static byte subState;
    /**
     * Screen and step to return to after the record screen (table subState 9) or the level view
     * (subState 8).
     */
    public static byte returnSubState;
    public static byte returnScreenState;
    /**
     * True while a table game runs. Help then returns to the in-game menu instead of the main
     * menu, and drawCursor repaints the level image under the cursor.
     */
    public static boolean inGame;
    /**
     * Step of resource loading in splash subState 8; each frame loads one group of resources, and
     * the step also sets how many cards the loading bar shows.
     */
    public static byte loadStep;
    /**
     * Cursor shared by every menu and dialog; prevSelectedItem is the row whose highlight must be
     * erased.
     */
    private static int selectedItem;
    private static int prevSelectedItem;
    /**
     * Mode cursor on the level intro's mode list; it wraps over the unlocked modes.
     */
    public static int slotIndex;
    /**
     * Start times of this paint and the previous one; their difference becomes frameDelta in ms.
     */
    private long frameStart;
    private long prevFrameStart;
    public static int frameDelta;
    /**
     * Millisecond timer that timed screens advance by frameDelta; -1 marks a timed wait as over.
     */
    public static long stateTimer;
    /**
     * Sound setting chosen at startup; requestMusic ignores requests while it is false.
     */
    public static boolean soundOn;
    /**
     * Graphics of the current paint call; every draw helper draws on it.
     */
    public static Graphics gfx;
    /**
     * Number of paint calls so far; blink and animation phases use it modulo a period.
     */
    public static int frameCount;
    /**
     * String id where the next credit page starts.
     */
    private int creditLine;
    /**
     * Clip id waiting for the run loop to play, or -1 when none is waiting.
     */
    public static int pendingMusic;
    /**
     * Set when loading ends, so the main menu shows its press-key prompt once before the menu.
     */
    public static boolean introDone;
    /**
     * Position of the wobbling cursor drawn by updateWobble. wobbleOffset has 8 fractional bits,
     * and wobbleDir flips when the offset passes ±128.
     */
    public static int cursorX;
    public static int cursorY;
    public static int wobbleOffset;
    public static int wobbleDir;
    /**
     * First help page for each mode. In-game menu items 2 and 3 add 0 or 1, so mode 0 reaches
     * pages 2 and 3, mode 1 page 4, and mode 2 pages 5 and 6.
     */
    private static final int[] helpPageBase;
    /**
     * Help page shown: 0 is the topic list and 1 to 6 are the topics.
     */
    private int helpPage;
    /**
     * First line or entry shown on scrolling pages.
     */
    public static int scrollPos;
    /**
     * Set once the hand examples page has drawn its last entry, which stops further scrolling
     * down.
     */
    public static boolean listAtEnd;
    /**
     * Set when the player chose the exit that keeps the game for resuming.
     */
    public static boolean resumeOnExit;
    public static Image splashImage;
    public static TextFont buttonSprites;
    public static TextFont iconSprites;
    /**
     * Current level's image, loaded by loadLevelImage from streamBuffer.
     */
    public static Image levelImage;
    /**
     * Full-screen background, repainted under anything that is erased.
     */
    public static Image backgroundImage;
    public static TextFont tableSprites;
    /**
     * Id of the image in backgroundImage: 0 menu, 1 level select, 2 + level for a table, 10 none.
     * Each loader returns early when its id is already loaded.
     */
    public static byte loadedBackground;
    /**
     * Sprite sets: set 0 holds the card faces drawn by index, set 1 the level select cards, and
     * sets 2 to 5 come from entries 9 to 12 of /s0. animations holds one animation for each set.
     */
    public static TextFont[] spriteSets;
    /**
     * One layout set per level from the /gb archive, plus a sixth set for the level select layout;
     * their offsets place images and text.
     */
    public static TextFont[] levelSprites;
    /**
     * Stays 0 until the round result animation has ticked once; the first-frame setup repeats
     * while it is 0.
     */
    public static int resultPhase;
    /**
     * Shared buffer that image files and level images are read into, sized at load step 5.
     */
    public static byte[] streamBuffer;
    public static Animation[] animations;
    /**
     * Top-left corner of the level image and the two speech bubble anchors: (bubbleX1, bubbleY1)
     * is the box corner and (bubbleX2, bubbleY2) the tail icon.
     */
    public static int levelImageX;
    public static int levelImageY;
    public static int bubbleX1;
    public static int bubbleY1;
    public static int bubbleX2;
    public static int bubbleY2;
    /**
     * Rows of the current menu or dialog.
     */
    public static String[] menuItems;
    public static String[] buttonLabels;
    /**
     * Rows of the action list; the first row is its title.
     */
    public static String[] actionLabels;
    public static int actionCount;
    /**
     * Number of unlocked levels, 1 to 5; campaign play is limited to levels below it.
     */
    public static int maxLevel;
    /**
     * Number of unlocked game modes, 1 to 3.
     */
    public static int unlockedModes;
    /**
     * Best balance for each level and mode, at index level * 3 + mode; the save keeps 16 bits of
     * each.
     */
    public static int[] highScores;
    /**
     * Lowest base level reached in the campaign for each of the five levels; each starts at its
     * LevelData.startLevels value.
     */
    public static byte[] levelRanks;
    /**
     * Game mode 0 to 2, which picks BlackjackTable's duel, twenty-one or wild poker methods.
     */
    public static byte selectedMode;
    public static boolean isCampaignMode;
    /**
     * Table step shared with BlackjackTable; the result code sets it to 0, 3, 9 or 12.
     */
    public static byte tableState;
    public static byte stateAfterMessages;
    public static byte roundWinner;
    /**
     * levelUnlocked is set when finishing a level unlocked the next one, and modeUnlocked when it
     * also unlocked a mode. The unlock screen and the end-of-level question read both.
     */
    public static boolean levelUnlocked;
    public static boolean modeUnlocked;
    /**
     * Size of one table button, and the width left over when three buttons share the 176-pixel
     * row.
     */
    public static int buttonWidth;
    public static int buttonHeight;
    public static int buttonSpareWidth;
    /**
     * mainMenuCursor keeps the main menu choice and gameMenuCursor the in-game menu choice while
     * another screen reuses selectedItem.
     */
    public static int mainMenuCursor;
    public static int gameMenuCursor;

    static {
        // Static defaults. loadStep -1 means loading has not started, and pendingMusic -1 means no
        // clip is waiting.
        gameSpeed = 1;
        heldKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
        releasedKeys = 0;
        inputLockTimer = 0;
        painting = false;
        lastLevelSelectTick = Long.MIN_VALUE;
        lastMenuTick = Long.MIN_VALUE;
        lastIntroTick = Long.MIN_VALUE;
        menuGap = 3;
        blinkOn = false;
        infoTicker = 0;
        infoLines = new String[6];
        menuKeyShown = false;
        messageHeight = 0;
        levelChanged = false;
        showBubble = false;
        musicStarted = false;
        playLevelMusic = false;
        playIntroMusic = false;
        textLine = 0;
        wrappedLines = 0;
        spareCounter = 0;
        lastSelectTime = Long.MIN_VALUE;
        volumeSaved = false;
        savedVolume = 0;
        loadStep = -1;
        frameCount = 0;
        pendingMusic = -1;
        introDone = false;
        helpPageBase = new int[]{2, 4, 5};
        resumeOnExit = false;
        // 10 matches none of the background ids 0 to 6, so the first load of any background always
        // reads its file.
        loadedBackground = 10;
        actionLabels = new String[5];
        // Scores for 5 levels by 3 modes, and one rank per level.
        highScores = new int[15];
        levelRanks = new byte[5];
        mainMenuCursor = 0;
        gameMenuCursor = 0;
    }

    /**
     * Tracks the cheat key sequence on the main menu; completing it toggles
     * all levels and modes unlocked.
     */
    public final void checkCheatCode(int key) {
        // Keys only count on the main menu's item screen; a press anywhere else restarts the
        // match.
        if (subState != 2) {
            cheatIndex = 0;
            return;
        }
        // A wrong key drops the count to 0 without being tested as a first key. For example, the
        // masks of '*', '1', '3', '9' in order raise the count to 4 and toggle the cheat, while
        // '*', '*' leaves the count at 0.
        if (cheatSequence[cheatIndex] == key) {
            cheatIndex++;
        } else {
            cheatIndex = 0;
        }
        if (cheatIndex == cheatSequence.length) {
            cheatActive = !cheatActive;
            if (cheatActive) {
                // Turning the cheat on unlocks all three modes and five levels, marks the bonus,
                // and sets level 4 at base level 5.
                unlockedModes = 3;
                maxLevel = 5;
                BlackjackTable.difficulty = 4;
                BlackjackTable.baseLevel = 5;
                bonusUnlocked = true;
            } else {
                // Turning it off goes back to one level and one mode and clears cheatApplied, so
                // the next activation saves again; difficulty and baseLevel keep their values.
                unlockedModes = 1;
                maxLevel = 1;
                bonusUnlocked = false;
                cheatApplied = false;
            }
            cheatIndex = 0;
        }
        // Runs on every press while the cheat is on, but cheatApplied limits it to one save.
        // saveProgress(false) writes the last saved money, not the live balance.
        if (cheatActive && !cheatApplied) {
            saveProgress(false);
            cheatApplied = true;
        }
    }

    /**
     * Public constructor. Wires the MIDlet reference, then spawns the game thread.
     */
    public PokerCanvas(cGameMIDlet midlet) {
        // GameCanvas(false) keeps key events enabled, so keyPressed, keyRepeated and keyReleased
        // receive every key.
        super(false);
        lastShowTime = -1L;
        helpTexts = new String[6];
        helpLineCounts = new int[6];
        helpLineHeights = new int[6];
        creditLine = 0;
        this.midlet = midlet;
        // The thread starts last, after every field is set; its loop spins until initScreen shows
        // the canvas.
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Reads a single entry of the resource archive into buffer.
     * Entry sizes come from consecutive offsets.
     */
    private static int readResourceEntry(String path, int index, byte[] buffer) {
        // Opens the archive without loading its entries, so only the offset table is read and the
        // stream stays at the start of the entry data.
        try {
            openResource(path, false);
            int offset = 0;
            // The sum of offset differences up to index equals resourceOffsets[index] -
            // resourceOffsets[0]. For example, offsets {0, 100, 250} with index 1 skip 100 bytes
            // and read 150.
            for (int i = 0; i < index; i++) {
                offset += resourceOffsets[i + 1] - resourceOffsets[i];
            }
            if (offset > 0) {
                resourceStream.skip(offset);
            }
            // index must stay below resourceCount - 1, and buffer must hold byteCount bytes. The
            // return value is the requested size; readFully reads all of it, or fails with -1.
            int byteCount = resourceOffsets[index + 1] - resourceOffsets[index];
            new DataInputStream(resourceStream).readFully(buffer, 0, byteCount);
            // Closes the stream and then drops the offset table through closeResource, so after
            // this call no archive is open and any entries loaded earlier are gone.
            resourceStream.close();
            resourceStream = null;
            System.gc();
            closeResource();
            return byteCount;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Opens the resource archive at /220_EN... and loads all of its entries.
     */
    private static boolean openResource(String path) {
        return openResource(path, true);
    }

    /**
     * Opens the resource archive and reads its offset table.
     * @param loadData  also read every entry into resourceData and close the stream
     */
    private static boolean openResource(String path, boolean loadData) {
        // Any earlier table and entries are dropped before the new archive opens.
        closeResource();
        String fullPath = "/220_EN" + path;
        try {
            System.gc();
            // Class.getResourceAsStream resolves a path with a leading slash from the JAR root, so
            // "/s0" is read as "/220_EN/s0" there.
            resourceStream = "a".getClass().getResourceAsStream(fullPath);
            System.gc();
            // The header is a 16-bit little-endian count followed by that many 32-bit
            // little-endian offsets. For example, count bytes 03 00 give 3 offsets and therefore
            // two entries.
            resourceCount = (resourceStream.read() & 255) | ((resourceStream.read() & 255) << 8);
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] |= (resourceStream.read() & 255) << 8;
                resourceOffsets[i] |= (resourceStream.read() & 255) << 16;
                resourceOffsets[i] |= (resourceStream.read() & 255) << 24;
            }
            if (loadData) {
                resourceData = new byte[resourceCount][];
                // The last offset only marks the end of the final entry, so entries run up to
                // count - 1. Entries of size 0 stay null, and getResourceEntry returns null for
                // them.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int dataSize = resourceOffsets[i + 1] - resourceOffsets[i];
                    if (dataSize > 0) {
                        resourceData[i] = new byte[dataSize];
                        new DataInputStream(resourceStream).readFully(resourceData[i]);
                    }
                }
                // After a full load the stream is closed; without loadData it stays open at the
                // first entry for readResourceEntry.
                resourceStream.close();
                resourceStream = null;
                System.gc();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Releases all resource archive state fields.
     */
    private static void closeResource() {
        // Drops the table and the entries; resourceStream is left to the reader that owns it.
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Valid indexes run from 0 to resourceCount - 2; an out-of-range, zero-sized or unloaded entry
     * gives null.
     */
    private static byte[] getResourceEntry(int index) {
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        int dataSize = resourceOffsets[index + 1] - resourceOffsets[index];
        if (dataSize == 0) {
            return null;
        }
        return resourceData[index];
    }

    /**
     * Installs a packed string table and (optionally) its byte offsets into the
     * stringData and stringOffsets fields. Subsequent getString(int) calls
     * read entries from this table.
     */
    public static final boolean initStringTable(byte[] data, byte[] offsets) {
        // A null data array is rejected with IllegalArgumentException.
        if (data == null) {
            throw new IllegalArgumentException();
        }
        // Only the first table is kept; later calls return false and change nothing.
        if (stringData != null) {
            return false;
        }
        stringData = data;
        if (offsets != null) {
            // The offsets blob is a 16-bit little-endian count followed by count 16-bit
            // little-endian end positions. For example, bytes 02 00 03 00 05 00 give {3, 5}.
            int count = (offsets[0] & 255) | ((offsets[1] & 255) << 8);
            stringOffsets = new short[count];
            for (int i = 0; i < count; i++) {
                stringOffsets[i] = (short) ((offsets[(i * 2) + 2] & 255) + ((offsets[(i * 2) + 3] & 255) << 8));
            }
        } else {
            // Without an offsets blob, the index is built by scanning data for terminator bytes.
            buildStringIndex();
        }
        return true;
    }

    public static final void buildStringIndex() {
        // Works in two passes: the first counts zero bytes to size the array, and the second
        // stores the position after each zero. For example, the bytes 'A', 'B', 0, 'C', 0 give {3,
        // 5}, the same end-plus-one form as the packed table.
        int nullCount = 0;
        for (int i = 0; i < stringData.length; i++) {
            if (stringData[i] == 0) {
                nullCount++;
            }
        }
        stringOffsets = new short[nullCount];
        int idx = 0;
        for (int i = 0; i < stringData.length; i++) {
            if (stringData[i] == 0) {
                stringOffsets[idx++] = (short) (i + 1);
            }
        }
    }

    /**
     * Looks up the string with the given index from stringData, converting
     * the packed bytes from stringOffsets[] into a regular String. Returns ""
     * if the entry is empty.
     */
    public static final String getString(int index) {
        // A missing table or an out-of-range index gives "".
        if (stringData == null || index < 0 || index >= stringOffsets.length) {
            return "";
        }
        // String 0 starts at byte 0, and string n starts at the end position of string n - 1; the
        // length leaves out the terminator. With {3, 5}, index 0 is bytes 0 to 1 and index 1 is
        // byte 3 alone.
        int start = index == 0 ? 0 : stringOffsets[index - 1] & 65535;
        int length = (stringOffsets[index] & 65535) - start - 1;
        // An empty entry returns the literal "", so callers can test for it by identity.
        if (length == 0) {
            return "";
        }
        // The bytes are decoded with the platform's default character encoding.
        return new String(stringData, start, length);
    }

    /**
     * Main screen entry. Shows the canvas on the first call, then makes sure
     * a save exists and loads it.
     */
    public final void initScreen() {
        // Once cGameMIDlet.started is set, later calls return at once.
        if (cGameMIDlet.started) {
            return;
        }
        // The display switch happens only while firstFrame is set; clearing it lets the run loop
        // start painting the splash screen.
        if (firstFrame) {
            cGameMIDlet.started = true;
            Display.getDisplay(cGameMIDlet.midletInstance).setCurrent(this);
            firstFrame = false;
            screenState = 1;
        }
        // Seeds frameStart so that the first paint's frameDelta counts from here.
        this.frameStart = System.currentTimeMillis();
        repaint();
        // A missing save is replaced by defaults first, so loadProgress then normally finds a full
        // record 1.
        checkSaveOnStart();
        loadProgress();
    }

    /**
     * The main game loop: every iteration calls repaint()
     * followed by serviceRepaints() to flush the canvas. Throttled to ~15 fps
     * by yielding until the cadence target is met.
     */
    public final void run() {
        // Runs on the thread started by the constructor until quitRequested is set.
        quitRequested = false;
        while (!quitRequested) {
            // Until the canvas is first shown, the loop only polls firstFrame.
            if (firstFrame) {
                continue;
            } else {
                // Music requested within 5 seconds of showNotify is dropped, not deferred.
                if (System.currentTimeMillis() - this.lastShowTime < 5000L) {
                    pendingMusic = -1;
                }
                // Music starts here on the game thread, before the frame is painted; requestMusic
                // only records the id.
                if (pendingMusic != -1) {
                    playMusicTrack();
                    pendingMusic = -1;
                }
                long loopTime = System.currentTimeMillis();
                // serviceRepaints waits until paint has run, so each pass of the loop is one full
                // frame.
                repaint();
                serviceRepaints();
                // In table subStates 5 and 6, while the in-game menu panel opens, the frame wait
                // is skipped and frames run back to back.
                if (screenState != 3 || subState < 5 || subState >= 7) {
                    // Busy-waits with Thread.yield until the frame period is over; for example,
                    // gameSpeed 1 gives 1000 / 15 = 66 ms.
                    while (System.currentTimeMillis() - loopTime < (gameSpeed * 1000) / 15) {
                        Thread.yield();
                    }
                }
            }
        }
        // After the loop ends, music is released before the MIDlet is destroyed.
        stopMusic();
        cGameMIDlet.midletInstance.destroyApp(true);
    }

    public final void hideNotify() {
    }

    /**
     * Called when the canvas returns. Forces a full redraw and delays music.
     */
    public final void showNotify() {
        // Starts the 5-second window during which run drops requested music.
        this.lastShowTime = System.currentTimeMillis();
        // 127 sets every redraw bit, because the screen content is lost while the canvas is
        // hidden.
        redrawFlags = 127;
        // The 11 table areas are marked too, or the cards would be covered and not painted again.
        for (int i = 0; i < BlackjackTable.needsRedraw.length; i++) {
            BlackjackTable.needsRedraw[i] = true;
        }
        // Coming back into the main menu's exit or reset question, or the table's exit question,
        // puts the cursor on item 1.
        if ((screenState == 2 && (subState == 10 || subState == 11)) || (screenState == 3 && subState == 14)) {
            selectedItem = 1;
        }
        // On level select, the current level's card is set back to its resting frame.
        if (screenState == 10 && subState == 1) {
            animations[1].setFrame(0 + BlackjackTable.difficulty, -1, true);
        }
        // firstFrame is cleared again so the run loop keeps painting, unless a quit is under way.
        if (!quitRequested) {
            firstFrame = false;
        }
    }

    /**
     * Key-down handler. Ignored while inputLockTimer is counting down.
     * Updates currentKeys so the next paint() can derive pressedKeys.
     */
    public final void keyPressed(int keyCode) {
        if (inputLockTimer > 0) {
            return;
        }
        // The new mask replaces currentKeys, so a key pressed while another is down takes over.
        currentKeys = mapKeyCode(keyCode);
        // Clearing releasedKeys keeps the key down for the next frame after a quick press, release
        // and press.
        releasedKeys = 0;
        // Every press is checked against the cheat sequence, which restarts whenever the main menu
        // is not showing.
        checkCheatCode(currentKeys);
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockTimer > 0) {
            return;
        }
        // paint only reports keys not held in the previous frame, so repeats of a key that is
        // already held produce no new press.
        currentKeys = mapKeyCode(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int keyMask = mapKeyCode(keyCode);
        // A key that a frame has already seen held is cleared now. A key no frame has seen yet
        // stays down and is marked released, so paint reports it pressed for exactly one frame.
        // Releases are recorded even while input is locked.
        if ((heldKeys & keyMask) != 0) {
            // keyMask ^ -1 is the bitwise complement of the mask.
            currentKeys &= keyMask ^ (-1);
        } else {
            releasedKeys |= keyMask;
        }
    }

    private static int mapKeyCode(int keyCode) {
        // Each code maps to its own bit: '0' to '9' (48 to 57) to bits 0 to 9, -1 to -4 to bits 10
        // to 13, -6 and -7 to bits 15 and 16, -5 to bit 17, and '*' and '#' to bits 18 and 19. Any
        // other code gives 0 and is ignored.
        switch (keyCode) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 131072;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            // Code 20 maps to bits 5, 14 and 17 at once, so it passes every select test that
            // includes the bits of '5' or -5.
            case 20:
                return 147488;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Per-frame render entry. Computes the frame delta and newly pressed keys,
     * then runs the state machine of the current screen.
     */
    public final void paint(Graphics graphics) {
        // Skipped while another paint is running or the app is quitting.
        if (painting || quitRequested) {
            return;
        }
        painting = true;
        gfx = graphics;
        this.prevFrameStart = this.frameStart;
        this.frameStart = System.currentTimeMillis();
        // frameDelta is the time since the previous paint in ms; the first one counts from
        // initScreen.
        frameDelta = (int) (this.frameStart - this.prevFrameStart);
        // Keys that are down now but were not down last frame. For example, heldKeys 0x20 and
        // currentKeys 0x24 give pressedKeys 0x04.
        pressedKeys = (heldKeys ^ (-1)) & currentKeys;
        heldKeys = currentKeys;
        // A key released before any frame saw it counts for this frame only.
        currentKeys &= releasedKeys ^ (-1);
        releasedKeys = 0;
        switch (screenState) {
            case 1:
                // Each screen resets the tick fields of the other screens; see lastTableTick.
                lastTableTick = Long.MIN_VALUE;
                lastLevelSelectTick = Long.MIN_VALUE;
                lastMenuTick = Long.MIN_VALUE;
                lastIntroTick = Long.MIN_VALUE;
                updateSplash();
                break;
            case 2:
                lastTableTick = Long.MIN_VALUE;
                lastLevelSelectTick = Long.MIN_VALUE;
                lastIntroTick = Long.MIN_VALUE;
                // The stored volume is reapplied only after a gap of more than a second between
                // two menu frames, as after the app was hidden. On the first frame after a screen
                // change, lastMenuTick is Long.MIN_VALUE and the subtraction overflows negative,
                // so this step is skipped. A null musicPlayer makes the call throw, which is
                // caught.
                if (System.currentTimeMillis() - lastMenuTick > 1000L) {
                    try {
                        VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                        // The first time, the current level is lowered to (level / 10) * 9 and
                        // kept; later passes only reapply it. For example, 100 gives 90.
                        if (volumeSaved) {
                            vc.setLevel(savedVolume);
                        } else {
                            volumeSaved = true;
                            savedVolume = vc.getLevel();
                            savedVolume = (savedVolume / 10) * 9;
                            vc.setLevel(savedVolume);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                updateMenu();
                lastMenuTick = System.currentTimeMillis();
                break;
            case 3:
                lastLevelSelectTick = Long.MIN_VALUE;
                lastMenuTick = Long.MIN_VALUE;
                lastIntroTick = Long.MIN_VALUE;
                // A gap of more than a second between table frames, while subState 3 shows left
                // soft key 21, calls pauseApp and then showNotify, which forces a full redraw.
                if (System.currentTimeMillis() - lastTableTick > 1000L && subState == 3 && menuKeyShown) {
                    midlet.pauseApp();
                    showNotify();
                }
                lastTableTick = System.currentTimeMillis();
                updateGame();
                break;
            case 5:
                lastTableTick = Long.MIN_VALUE;
                lastLevelSelectTick = Long.MIN_VALUE;
                lastMenuTick = Long.MIN_VALUE;
                // Same volume reapply as on the main menu, here for the level intro.
                if (System.currentTimeMillis() - lastIntroTick > 1000L) {
                    try {
                        VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                        if (volumeSaved) {
                            vc.setLevel(savedVolume);
                        } else {
                            volumeSaved = true;
                            savedVolume = vc.getLevel();
                            savedVolume = (savedVolume / 10) * 9;
                            vc.setLevel(savedVolume);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                updateLevelIntro();
                lastIntroTick = System.currentTimeMillis();
                break;
            case 6:
                lastLevelSelectTick = Long.MIN_VALUE;
                lastMenuTick = Long.MIN_VALUE;
                lastTableTick = Long.MIN_VALUE;
                lastIntroTick = Long.MIN_VALUE;
                // Credits and help start each frame with the small font's highlight at 0.
                smallFont.highlight = 0;
                updateCredits();
                break;
            case 7:
                lastTableTick = Long.MIN_VALUE;
                lastLevelSelectTick = Long.MIN_VALUE;
                lastMenuTick = Long.MIN_VALUE;
                lastIntroTick = Long.MIN_VALUE;
                smallFont.highlight = 0;
                updateHelp();
                break;
            case 10:
                lastTableTick = Long.MIN_VALUE;
                lastMenuTick = Long.MIN_VALUE;
                lastIntroTick = Long.MIN_VALUE;
                // Same volume reapply as on the main menu, here for level select.
                if (System.currentTimeMillis() - lastLevelSelectTick > 1000L) {
                    try {
                        VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                        if (volumeSaved) {
                            vc.setLevel(savedVolume);
                        } else {
                            volumeSaved = true;
                            savedVolume = vc.getLevel();
                            savedVolume = (savedVolume / 10) * 9;
                            vc.setLevel(savedVolume);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                updateLevelMenu();
                lastLevelSelectTick = System.currentTimeMillis();
                break;
            default:
                break;
        }
        // frameCount counts every paint, even when a screen returned early.
        frameCount++;
        painting = false;
    }

    /**
     * State-machine render for screenState == 1, the splash. Sub-phases:
     *   0 — fill black + load splash PNG and timer baseline
     *   1 — display the splash for 3 seconds
     *   2 — load the menu font, string table and icon sprites
     *   5 — mark full redraw
     *   6 — sound on/off question
     *   7 — copyright screen for 3 s
     *   8 — load the remaining resources step by step with a loading bar
     */
    private void updateSplash() {
        switch (subState) {
            case 0:
                // The first frame only blanks the screen and loads the splash image; if the load
                // fails, the image stays null and the splash stays black.
                gfx.setClip(0, 0, 176, 220);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                try {
                    splashImage = Image.createImage("/220_EN/gl");
                } catch (Exception exc) {
                }
                frameCount = 0;
                loadStep = 0;
                stateTimer = 0L;
                subState = 1;
                return;
            case 1:
                lastSelectTime = Long.MIN_VALUE;
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                if (splashImage != null) {
                    gfx.drawImage(splashImage, 88, 110, 3);
                }
                // stateTimer adds each frame's delta, so the splash lasts 3000 ms of real time at
                // any frame rate.
                stateTimer += frameDelta;
                if (stateTimer >= 3000L) {
                    // The splash image is dropped before the fonts load, to free its memory.
                    splashImage = null;
                    System.gc();
                    subState = 2;
                    return;
                }
                break;
            case 2:
                lastSelectTime = Long.MIN_VALUE;
                // /s0 stays open with all entries loaded through subStates 5 to 7 and load steps 0
                // to 3, which read entries 8, 1, 3, 6 and 13. Load step 4 reads entries 9 to 12
                // and then closes it.
                openResource("/s0");
                // Entry 0 goes to TextFont.sharedData before any font is loaded.
                TextFont.sharedData = getResourceEntry(0);
                menuFont = new TextFont();
                menuFont.load(getResourceEntry(2), 0);
                menuFont.spacing = 3;
                // menuFont gets a layer for every item but the last, whereas smallFont and hudFont
                // at load steps 1 and 2 take all their items.
                for (int i = 0; i < menuFont.itemCount - 1; i++) {
                    menuFont.addLayer(i, 0, -1, -1);
                }
                menuFont.finish();
                // Entries 4 and 5 hold the string data and its offsets; until this call, getString
                // returns "" for every id.
                initStringTable(getResourceEntry(4), getResourceEntry(5));
                // String 1 is the marker that makes the next credit or help line use menuFont.
                titleMarker = getString(1);
                iconSprites = new TextFont();
                iconSprites.load(getResourceEntry(7), 0);
                iconSprites.addLayer(0, 0, -1, -1);
                iconSprites.compact();
                subState = 5;
                return;
            case 5:
                lastSelectTime = Long.MIN_VALUE;
                splashImage = null;
                // 0x7f sets every redraw bit, so the question below draws in full.
                redrawFlags = 0;
                redrawFlags |= 0x7f;
                subState = 6;
                return;
            case 6:
                if ((redrawFlags & 8) != 0) {
                    gfx.setColor(0);
                    gfx.setClip(0, 0, 176, 220);
                    gfx.fillRect(0, 0, 176, 220);
                }
                // Two choices from strings 107 and 108 with title 2. setupDialog builds them only
                // once, since dialogReady stays set until closeDialog.
                setupDialog(107, 108, 2, -5655555, true, 0);
                // Only a gap of more than a second between frames, such as after the app was
                // hidden, puts the cursor back on the first choice.
                if (System.currentTimeMillis() - lastSelectTime > 1000L) {
                    redrawFlags |= 4;
                    prevSelectedItem = selectedItem;
                    selectedItem = 0;
                }
                drawDialog(false, false);
                lastSelectTime = System.currentTimeMillis();
                if (handleSelection(false)) {
                    // Choice 0 turns sound on, and choice 1 leaves it off.
                    soundOn = selectedItem == 0;
                    messageText = menuFont.wrap(getString(311), 20, 20, 156, 160, 10, 0);
                    subState = 7;
                    stateTimer = 0L;
                    // closeDialog clears dialogReady, so the next setupDialog call builds a new
                    // dialog.
                    closeDialog();
                    return;
                }
                break;
            case 7:
                lastSelectTime = Long.MIN_VALUE;
                // The notice also stays for 3000 ms of accumulated frameDelta.
                stateTimer += frameDelta;
                gfx.setColor(0);
                gfx.setClip(0, 0, 176, 220);
                gfx.fillRect(0, 0, 176, 220);
                gfx.setColor(255, 0, 0);
                messageText = "\u00a9 2006 PIXELWORKS. ALL\nRIGHTS RESERVED.\nPIXELWORKS AND \nPIXELWORKS LOGO ARE\nTRADEMARKS OF\nPIXELWORKS IN THE US\nAND/OR OTHER COUNTRIES.";
                // The notice is drawn from the literal set just above, not from string 311 wrapped
                // in subState 6.
                menuFont.drawWrapped(gfx, messageText, 88, 110, 0, 100, 10, 3);
                if (stateTimer >= 3000L) {
                    subState = 8;
                    loadStep = 0;
                    return;
                }
                break;
            case 8:
                // Each frame runs one load step and then draws the bar with loadStep + 1 cards,
                // capped at five; step 7 ends loading and returns before the bar is drawn.
                switch (loadStep) {
                    case 0: {
                        spriteSets = new TextFont[6];
                        animations = new Animation[6];
                        spriteSets[0] = new TextFont();
                        spriteSets[0].load(getResourceEntry(8), 0);
                        spriteSets[0].addLayer(0, 0, -1, -1);
                        spriteSets[0].setPalette(0, new byte[]{0, 0, 37, 0});
                        animations[0] = new Animation(0, 90, 100);
                        // For example, 20 by 28 cards give a bar 5 * 20 + 4 = 104 wide and 32 high
                        // at x 88 - 52 = 36 and y 110 - 16 = 94, with the label at y 94 + 28 + 8 =
                        // 130.
                        loadBarWidth = 5 * spriteSets[0].getWidthAt(0) + 4;
                        loadBarHeight = spriteSets[0].getHeightAt(0) + 4;
                        loadBarX = 88 - (loadBarWidth >> 1);
                        loadBarY = 110 - (loadBarHeight >> 1);
                        loadTextY = loadBarY + spriteSets[0].getHeightAt(0) + 8;
                        // cardGap is the difference between the first two bound values of the last
                        // frame of sequence 2, less one card width; for example, 10 and 40 with a
                        // 20-pixel card give 10.
                        int lastFrame = animations[0].sprites.getSize(2) - 1;
                        int[] bounds = animations[0].sprites.getBounds(2, lastFrame);
                        cardGap = bounds[1] - bounds[0] - spriteSets[0].getWidthAt(0);
                        spriteSets[0].compact();
                        break;
                    }
                    case 1:
                        smallFont = new TextFont();
                        smallFont.load(getResourceEntry(1), 0);
                        smallFont.spacing = 3;
                        for (int i = 0; i < smallFont.itemCount; i++) {
                            smallFont.addLayer(i, 0, -1, -1);
                        }
                        smallFont.finish();
                        smallFont.compact();
                        break;
                    case 2:
                        hudFont = new TextFont();
                        hudFont.load(getResourceEntry(3), 0);
                        hudFont.spacing = 3;
                        for (int i = 0; i < hudFont.itemCount; i++) {
                            hudFont.addLayer(i, 0, -1, -1);
                        }
                        hudFont.finish();
                        hudFont.compact();
                        break;
                    case 3:
                        buttonSprites = new TextFont();
                        buttonSprites.load(getResourceEntry(6), 0);
                        buttonSprites.addLayer(0, 0, -1, -1);
                        buttonSprites.compact();
                        tableSprites = new TextFont();
                        tableSprites.load(getResourceEntry(13), 0);
                        tableSprites.addLayer(0, 0, -1, -1);
                        tableSprites.addLayer(1, 0, -1, -1);
                        tableSprites.compact();
                        break;
                    case 4: {
                        int cardIdx = 0;
                        // Sets 2 to 5 come from entries 9 to 12, and only set 2 gets a layer here.
                        for (int set = 2; set <= 5; set++) {
                            spriteSets[set] = new TextFont();
                            spriteSets[set].load(getResourceEntry(9 + cardIdx), 0);
                            animations[set] = new Animation(set, 88, 110);
                            cardIdx++;
                        }
                        spriteSets[2].addLayer(0, 0, -1, -1);
                        // Every /s0 entry has now been read, so the archive can go; steps 5 and 6
                        // open /s2 and /gb.
                        closeResource();
                        System.gc();
                        // Example: a 10-pixel panel sprite and an 8-pixel icon 16 give buttonRowsTop =
                        // 220 - 20 - 8 - 5 = 187. twoRowCenterY and singleRowY lift the row by half a card
                        // and a full card plus a quarter icon.
                        buttonRowsTop = 220 - (buttonSprites.getImageHeight(0) << 1) - iconSprites.getImageHeight(16) - (buttonSprites.getImageHeight(0) >> 1);
                        twoRowCenterY = buttonRowsTop - (spriteSets[0].getHeightAt(0) >> 1) - (iconSprites.getImageHeight(16) >> 2);
                        panelY3 = buttonRowsTop;
                        singleRowY = buttonRowsTop - spriteSets[0].getHeightAt(0) - (iconSprites.getImageHeight(16) >> 2);
                        break;
                    }
                    case 5: {
                        openResource("/s2");
                        spriteSets[1] = new TextFont();
                        spriteSets[1].load(getResourceEntry(0), 0);
                        animations[1] = new Animation(1, 88, 110);
                        closeResource();
                        System.gc();
                        // streamBuffer must hold the largest of the first five frames of set 1,
                        // counted as width times height, or 13312 bytes if that is more. For
                        // example, 60 by 80 frames need 4800, so the buffer gets 13312 bytes.
                        int largest = 0;
                        for (int i = 0; i < 5; i++) {
                            int frameW = spriteSets[1].getWidthAt(i);
                            int frameH = spriteSets[1].getHeightAt(i);
                            if (largest < frameW * frameH) {
                                largest = frameW * frameH;
                            }
                        }
                        streamBuffer = new byte[Math.max(largest, 13312)];
                        break;
                    }
                    case 6:
                        levelSprites = new TextFont[6];
                        // Entries 0 to 5 of /gb give one layout set per level plus a sixth.
                        openResource("/gb");
                        for (int i = 0; i < 6; i++) {
                            levelSprites[i] = new TextFont();
                            levelSprites[i].load(getResourceEntry(0 + i), 0);
                        }
                        closeResource();
                        System.gc();
                        break;
                    case 7:
                        // Order matters: loadMenuBackground needs streamBuffer from step 5, and
                        // prepareHelpTexts needs smallFont from step 1.
                        loadSoundEffects();
                        loadMenuBackground();
                        prepareHelpTexts();
                        // Loading ends on the main menu with introDone set, so the press-key
                        // prompt shows first.
                        screenState = 2;
                        subState = 0;
                        introDone = true;
                        return;
                    default:
                        break;
                }
                drawLoadingBar(++loadStep);
                break;
            default:
                break;
        }
    }

    private void updateMenu() {
        switch (subState) {
            case 0:
                // setupMenu(7, 16, 3) keeps eight of the nine strings 7 to 15; string 10 with
                // sound on, or 11 with sound off, sits at index 3.
                loadStep = 0;
                setupMenu(7, 16, 3);
                resetMenuScroll();
                if (!soundOn) {
                    menuItems[3] = getString(11);
                } else {
                    // With sound on, the menu music (clip 0) is queued.
                    requestMusic(0);
                }
                loadMenuBackground();
                // Straight after loading, the prompt screen (subState 3) shows once; other returns
                // go directly to the menu (subState 2).
                if (introDone) {
                    selectedItem = 0;
                    subState = 3;
                    introDone = false;
                    return;
                }
                subState = 2;
                return;
            case 2:
                lastSelectTime = Long.MIN_VALUE;
                // The main menu shows one item at a time in a band at y 183 with sliding arrows,
                // not as a list.
                drawMenuTitle(gfx, -1, 17);
                handleMenuInput();
                return;
            case 3:
                gfx.setClip(0, 0, 176, 220);
                if ((redrawFlags & 8) != 0) {
                    redrawFlags &= -9;
                    drawBackground();
                }
                // The prompt (string 5) shows for 17 of every 35 frames; when it turns off, its
                // band is cleared once by repainting the background there.
                if (frameCount % 35 < 17) {
                    menuFont.drawText(gfx, getString(5), 88, 180 + menuRowHeight + (menuRowHeight >> 1), 1);
                    blinkOn = true;
                } else if (blinkOn) {
                    blinkOn = false;
                    gfx.setColor(16711680);
                    gfx.setClip(0, 180 + menuRowHeight, 176, menuRowHeight * 2);
                    drawBackground();
                }
                // Only the '5' key (mask 0x20) leaves the prompt, and the menu then redraws in
                // full.
                if ((pressedKeys & 0x20) != 0) {
                    subState = 2;
                    redrawFlags = 127;
                    return;
                }
                break;
            case 10:
                if ((redrawFlags & 8) != 0) {
                    gfx.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                // Exit question with title 15, starting on item 1.
                setupDialog(107, 108, 15, -5655555, true, 1);
                if (System.currentTimeMillis() - lastSelectTime > 1000L) {
                    redrawFlags |= 4;
                    prevSelectedItem = selectedItem;
                    selectedItem = 1;
                }
                drawDialog(true, false);
                lastSelectTime = System.currentTimeMillis();
                if (handleSelection(false)) {
                    // Item 0 sets quitRequested, which ends the run loop; item 1 rebuilds the
                    // menu.
                    if (selectedItem == 0) {
                        quitRequested = true;
                    } else {
                        redrawFlags = 0;
                        redrawFlags |= 0x7f;
                        subState = 0;
                    }
                    closeDialog();
                    restoreMainMenuCursor();
                    return;
                }
                break;
            case 11:
                if ((redrawFlags & 8) != 0) {
                    gfx.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                // Reset question with title 14; item 0 clears all progress and saves the defaults.
                setupDialog(107, 108, 14, -5655555, true, 1);
                if (System.currentTimeMillis() - lastSelectTime > 1000L) {
                    redrawFlags |= 4;
                    prevSelectedItem = selectedItem;
                    selectedItem = 1;
                }
                drawDialog(true, false);
                lastSelectTime = System.currentTimeMillis();
                if (handleSelection(false)) {
                    if (selectedItem == 0) {
                        resetProgress();
                        saveProgress(false);
                    }
                    redrawFlags = 0;
                    redrawFlags |= 0x7f;
                    closeDialog();
                    subState = 0;
                    restoreMainMenuCursor();
                }
                break;
            default:
                break;
        }
    }

    private void handleMenuInput() {
        // 0x1510 (-1, -3, '4', '8') moves back and wraps; for example, with 8 items, 0 becomes (0
        // + 8 - 1) % 8 = 7.
        if ((pressedKeys & 0x1510) != 0) {
            prevSelectedItem = selectedItem;
            selectedItem = ((selectedItem + menuCount) - 1) % menuCount;
            redrawFlags |= 4;
            return;
        }
        // 0x2844 (-2, -4, '2', '6') moves forward and wraps.
        if ((pressedKeys & 0x2844) != 0) {
            prevSelectedItem = selectedItem;
            selectedItem = (selectedItem + 1) % menuCount;
            redrawFlags |= 4;
            return;
        }
        // 0x34020 is the select mask: -5, -7, '5', and bit 14 from key code 20.
        if ((pressedKeys & 0x34020) != 0) {
            switch (selectedItem) {
                case 0:
                    // Item 0 starts a quick game straight at the table, outside the campaign.
                    BlackjackTable.practiceMode = false;
                    requestMusic(3);
                    // Quick game: a random mode below unlockedModes and a random level below maxLevel,
                    // starting at that opponent's start level.
                    selectedMode = (byte) (BlackjackTable.randomBelow(unlockedModes) & 255);
                    BlackjackTable.difficulty = BlackjackTable.randomBelow(maxLevel);
                    BlackjackTable.baseLevel = LevelData.startLevels[BlackjackTable.difficulty];
                    loadLevelImage(BlackjackTable.baseLevel);
                    isCampaignMode = false;
                    screenState = 3;
                    subState = 0;
                    // Each item that leaves the menu saves the cursor first, because the next
                    // screen reuses selectedItem.
                    saveMainMenuCursor();
                    BlackjackTable.setInfoText(selectedMode);
                    return;
                // Item 1 opens level select for the campaign, with loadStep and difficulty reset
                // for it.
                case 1:
                    requestMusic(3);
                    isCampaignMode = true;
                    loadStep = 0;
                    BlackjackTable.difficulty = 0;
                    screenState = 10;
                    subState = 0;
                    saveMainMenuCursor();
                    break;
                // Item 2 opens level select outside the campaign, from level 0 at base level 0.
                case 2:
                    requestMusic(3);
                    isCampaignMode = false;
                    loadStep = 0;
                    screenState = 10;
                    subState = 0;
                    saveMainMenuCursor();
                    BlackjackTable.difficulty = 0;
                    BlackjackTable.baseLevel = 0;
                    return;
                // Item 3 toggles sound, swaps its label between strings 10 and 11, and starts or
                // stops the menu music.
                case 3:
                    soundOn = !soundOn;
                    if (soundOn) {
                        menuItems[3] = getString(10);
                        redrawFlags = 127;
                        requestMusic(0);
                        return;
                    }
                    menuItems[3] = getString(11);
                    redrawFlags = 127;
                    stopMusic();
                    return;
                // Item 4 opens the help topic list.
                case 4:
                    requestMusic(3);
                    redrawFlags = 0;
                    redrawFlags |= 0x7f;
                    screenState = 7;
                    subState = 0;
                    helpPage = 0;
                    saveMainMenuCursor();
                    selectedItem = 0;
                    return;
                // Item 5 opens the about page of the credits.
                case 5:
                    requestMusic(3);
                    redrawFlags = 0;
                    redrawFlags |= 0x7f;
                    screenState = 6;
                    subState = 2;
                    saveMainMenuCursor();
                    redrawFlags = 127;
                    redrawFlags = 127;
                    return;
                // Items 6 and 7 open the reset question (subState 11) and the exit question
                // (subState 10); their setupDialog call then puts the cursor on item 1.
                case 6:
                    requestMusic(3);
                    redrawFlags = 0;
                    redrawFlags |= 0x7f;
                    resetWobble();
                    saveMainMenuCursor();
                    selectedItem = 0;
                    subState = 11;
                    return;
                case 7:
                    requestMusic(3);
                    redrawFlags = 0;
                    redrawFlags |= 0x7f;
                    resetWobble();
                    saveMainMenuCursor();
                    selectedItem = 0;
                    subState = 10;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Fills menuItems from the string ids [startId, endId), skipping the
     * sound on/off entry that does not match the current setting.
     */
    public static final void setupMenu(int startId, int endId, int gap) {
        menuFont.highlight = 0;
        menuGap = gap;
        menuRowHeight = menuFont.height;
        // The main menu's span 7 to 16 holds both sound labels but shows one, so it has one row
        // fewer than the span; other spans keep every string.
        if (startId == 7) {
            menuCount = (endId - startId) - 1;
        } else {
            menuCount = endId - startId;
        }
        menuItems = new String[menuCount];
        int rowIdx = 0;
        for (int i = startId; i < endId; i++) {
            if (soundOn) {
                // With sound on, the off labels 11, 25, 33 and 40 are skipped; with sound off, the
                // on labels 10, 24, 32 and 39 are.
                if (i != 11 && i != 25 && i != 33 && i != 40) {
                    menuItems[rowIdx] = getString(i);
                    rowIdx++;
                }
            } else if (i != 10 && i != 24 && i != 32 && i != 39) {
                menuItems[rowIdx] = getString(i);
                rowIdx++;
            }
        }
        // For example, rows of 12 with a gap of 3 and 8 rows give a panel 15 * 9 = 135 high and a
        // text block 96 + 21 = 117 high.
        menuBlockHeight = (menuRowHeight + menuGap) * (menuCount + 1);
        menuTextHeight = (menuRowHeight * menuCount) + (menuGap * (menuCount - 1));
        redrawFlags = 0;
        redrawFlags |= 0x7f;
        blinkOn = false;
    }

    private void drawMenuTitle(Graphics graphics, int leftKey, int rightKey) {
        // Bit 8 repaints the background and soft keys. Bit 4 repaints the item band, two rows high
        // at y 183, with panel sprite 17 and the centred selected item. Bit 1 repaints the arrows.
        if ((redrawFlags & 8) != 0) {
            redrawFlags &= -9;
            drawBackground();
            drawSoftKeys(leftKey, rightKey);
        }
        if ((redrawFlags & 4) != 0) {
            redrawFlags &= -5;
            graphics.setClip(0, 183, 176, menuRowHeight * 2);
            drawBackground();
            spriteSets[2].drawSprite(gfx, 17, 0, 183, 0, 0, 0);
            menuFont.drawText(graphics, menuItems[selectedItem], 88, 183 + menuRowHeight, 3);
        }
        // tickArrowSlide sets bit 1 on every call, so the arrows redraw on every frame.
        tickArrowSlide();
        if ((redrawFlags & 1) != 0) {
            int w = menuFont.measureWidth(menuItems[selectedItem]);
            redrawFlags &= -2;
            // For example, a row height of 12 puts the arrows at y 183 + 8 - 3 = 188.
            drawSlider(88 - (w >> 1), 183 + ((menuRowHeight << 1) / 3) - 3, w, true);
        }
    }

    private void drawMenuItems(Graphics graphics, int leftKey, int rightKey, int textX, boolean useSlider, boolean withPanel) {
        // menuTopOverflow centres the text block and menuBottomOverflow centres the panel; for
        // example, text 117 high and a panel 135 high give 51 and 42.
        int menuTopOverflow = (220 - menuTextHeight) / 2;
        int menuBottomOverflow = (220 - menuBlockHeight) / 2;
        graphics.setClip(0, 0, 176, 220);
        if ((redrawFlags & 8) != 0) {
            if (textX == -1) {
                itemTextX = 88;
                itemAnchor = 1;
            } else {
                itemTextX = textX;
                itemAnchor = 4;
            }
            redrawFlags &= -9;
            // The help screen paints its gradient instead of the background image.
            if (screenState != 7) {
                drawBackground();
            } else {
                drawGradient(false, 0, 220);
            }
            if (withPanel) {
                graphics.setColor(10576383);
                graphics.fillRoundRect(20, menuBottomOverflow, 136, menuBlockHeight, 5, 5);
            }
            drawSoftKeys(leftKey, rightKey);
            menuFont.highlight = 1;
            // Every row is drawn with highlight 1; the selected row is drawn again with highlight
            // 0 under bit 4.
            for (int i = 0; i < menuCount; i++) {
                menuFont.drawText(graphics, menuItems[i], itemTextX, menuTopOverflow + ((menuRowHeight + menuGap) * i), itemAnchor);
            }
        }
        if ((redrawFlags & 4) != 0) {
            redrawFlags &= -5;
            for (int i = 0; i < menuCount; i++) {
                // Only the old and new selected rows are redrawn: the old cursor or arrows are
                // erased first, and then the text is drawn over with the right highlight.
                if (i == selectedItem || i == prevSelectedItem) {
                    int width = menuFont.measureWidth(menuItems[i]);
                    int x;
                    if (textX != -1) {
                        x = textX;
                    } else {
                        x = 88 - (width >> 1);
                    }
                    if (useSlider) {
                        drawSlider(x, menuTopOverflow + ((menuRowHeight + menuGap) * i), width, false);
                    } else {
                        drawCursor(false, x - 7, menuTopOverflow + ((menuRowHeight + menuGap) * i), false);
                    }
                    menuFont.highlight = 1;
                    if (selectedItem == i) {
                        menuFont.highlight = 0;
                    }
                    menuFont.drawText(graphics, menuItems[i], itemTextX, menuTopOverflow + ((menuRowHeight + menuGap) * i), itemAnchor);
                    menuFont.highlight = 1;
                }
            }
        }
        menuFont.highlight = 1;
        tickArrowSlide();
        // The animated cursor or arrows of the selected row are drawn last, under bit 1.
        if ((redrawFlags & 1) != 0) {
            int selectedWidth = menuFont.measureWidth(menuItems[selectedItem]);
            redrawFlags &= -2;
            int selectedX;
            if (textX != -1) {
                selectedX = textX;
            } else {
                selectedX = 88 - (selectedWidth >> 1);
            }
            if (useSlider) {
                drawSlider(selectedX, menuTopOverflow + ((menuRowHeight + menuGap) * selectedItem), selectedWidth, true);
                return;
            }
            drawCursor(true, selectedX - 7, menuTopOverflow + ((menuRowHeight + menuGap) * selectedItem), false);
        }
    }

    public static final void resetMenuScroll() {
        // Restarts the slide at offset 0 moving outward, and forgets the previous row.
        slideOffset = 0;
        slideSteps = 0;
        slideDir = 1;
        prevSelectedItem = 0;
    }

    /**
     * Redraws the left and right arrows around a menu entry, offset by the
     * current slide animation.
     */
    public static final void drawSlider(int x, int y, int width, boolean visible) {
        // Each arrow is erased by clipping to its box, one pixel wider on each side, and
        // repainting the background and band sprite 17 there; the arrow is then drawn unless
        // visible is false. The left arrow sits two arrow widths left of the text minus the slide,
        // and the right arrow one arrow width past the text plus the slide.
        gfx.setClip(x - (iconSprites.getImageWidth(19) << 1) - slideOffset - 1, y + 1, iconSprites.getImageWidth(19) + 2, iconSprites.getImageHeight(19));
        drawBackground();
        spriteSets[2].drawSprite(gfx, 17, 0, 183, 0, 0, 0);
        if (visible) {
            iconSprites.drawSprite(gfx, 19, x - (iconSprites.getImageWidth(19) << 1) - slideOffset, y + 1, 0, 0, 0);
        }
        gfx.setClip(x + width + iconSprites.getImageWidth(20) + slideOffset - 1, y + 1, iconSprites.getImageWidth(20) + 2, iconSprites.getImageHeight(20));
        drawBackground();
        spriteSets[2].drawSprite(gfx, 17, 0, 183, 0, 0, 0);
        if (visible) {
            iconSprites.drawSprite(gfx, 20, x + width + iconSprites.getImageWidth(20) + slideOffset, y + 1, 0, 0, 0);
        }
        gfx.setClip(0, 0, 176, 220);
    }

    public static final void tickArrowSlide() {
        // frameCount % 1 is always 0, so every call advances the slide.
        if (frameCount % 1 == 0) {
            redrawFlags |= 1;
            // Five one-pixel moves, then one call that only reverses. From 0, the offset runs 1 to
            // 5, holds, runs back to 0 and holds, a cycle of 12 calls.
            if (slideSteps < 5) {
                slideOffset += 1 * slideDir;
                slideSteps++;
            } else {
                slideDir *= -1;
                slideSteps = 0;
            }
        }
    }

    public static final void drawLevelCard(int set, int frameBase, int side, int part, int count) {
        // The current animation frame of the set gives the anchor for this side, relative to the
        // screen centre (88, 110); the card image comes from frame frameBase of the set.
        int frame = spriteSets[set].getFrameIndex(animations[set].anim, animations[set].aframe);
        int x = spriteSets[set].getOffsetX(frame, side) + 88;
        int y = spriteSets[set].getOffsetY(frame, side) + 110;
        byte[] frameData = spriteSets[set].getFrame(0 + frameBase, part, count);
        spriteSets[set].drawFrame(gfx, frameData, x, y, spriteSets[set].flipX, spriteSets[set].flipY);
    }

    public static final void fillInfoStrings(int index) {
        // Labels 85, 87 and 89 are paired with the given level's scores for modes 0, 1 and 2.
        infoLines[0] = getString(85);
        infoLines[3] = BlackjackTable.formatAmount(highScores[3 * index]);
        infoLines[1] = getString(87);
        infoLines[4] = BlackjackTable.formatAmount(highScores[3 * index + 1]);
        infoLines[2] = getString(89);
        infoLines[5] = BlackjackTable.formatAmount(highScores[3 * index + 2]);
        // Setting this to zero makes the next level select frame draw the first record at once.
        infoTicker = 0;
    }

    /**
     * Level select screen: plays the card turning animation or, once it has
     * finished, draws the name, description, stars and best scores.
     */
    public static final void updateLevelSelect() {
        BlackjackTable.opponentName = getString(52 + BlackjackTable.difficulty * 4);
        // While the card turns, the whole screen is redrawn each frame, and the neighbouring cards
        // are drawn over the turning one.
        if (!animations[1].isFinished()) {
            redrawFlags = 0;
            drawBackground();
            animations[1].tick();
            spriteSets[1].skipDraw = true;
            animations[1].draw(gfx);
            // prev is the level to the left, with 0 wrapping to 4, and next is prev + 1 wrapping
            // back, which is the current level; for example, level 0 gives prev 4 and next 0.
            int prev;
            if ((prev = BlackjackTable.difficulty - 1) < 0) {
                prev = 4;
            }
            int next;
            if ((next = prev + 1) > 4) {
                next = 0;
            }
            // On animation frame 1, the two side cards depend on the turn direction: sequences
            // below 5 come from moving right, and 5 and above from moving left.
            if (animations[1].aframe == 1) {
                if (animations[1].anim < 5) {
                    int left;
                    if ((left = BlackjackTable.difficulty - 1) < 0) {
                        left = 4;
                    }
                    int right;
                    if ((right = left + 1) > 4) {
                        right = 0;
                    }
                    drawLevelCard(1, left, 0, 8, 10);
                    drawLevelCard(1, right, 1, 7, 10);
                } else {
                    int right;
                    if ((right = BlackjackTable.difficulty + 1) > 4) {
                        right = 0;
                    }
                    int left;
                    if ((left = right - 1) < 0) {
                        left = 4;
                    }
                    drawLevelCard(1, left, 0, 7, 10);
                    drawLevelCard(1, right, 1, 8, 10);
                }
                // Frame 1 is held 80 ms longer by sleeping inside paint.
                try {
                    Thread.sleep(80L);
                } catch (Exception exc) {
                }
            } else if (animations[1].aframe == 2) {
                if (animations[1].anim < 5) {
                    drawLevelCard(1, prev, 0, 7, 10);
                    drawLevelCard(1, next, 1, 8, 10);
                } else {
                    int right;
                    if ((right = BlackjackTable.difficulty + 1) > 4) {
                        right = 0;
                    }
                    int left;
                    if ((left = right - 1) < 0) {
                        left = 4;
                    }
                    drawLevelCard(1, left, 0, 8, 10);
                    drawLevelCard(1, right, 1, 7, 10);
                }
            }
            spriteSets[1].skipDraw = false;
        } else if (BlackjackTable.difficulty >= 0) {
            // Once the turn is over, positions come from the sixth layout set's offsets relative
            // to the centre: 1 is the name, 2 the description, 3 the stars, 4 the ticker and 5 the
            // lock text.
            int nameY = levelSprites[5].getOffsetY(0, 1) + 110;
            // Only the name band is cleared, and then the name and its sliding arrows are drawn.
            gfx.setClip(0, nameY - 2, 176, iconSprites.getImageHeight(19) + 2);
            drawBackground();
            String name = getString(52 + BlackjackTable.difficulty * 4);
            menuFont.drawText(gfx, name, 88, nameY, 17);
            tickArrowSlide();
            iconSprites.drawSprite(gfx, 19, 88 - menuFont.measureWidth(name) / 2 - iconSprites.getImageWidth(19) * 3 / 2 - slideOffset, nameY - 1, 0, 0, 0);
            iconSprites.drawSprite(gfx, 20, 88 + menuFont.measureWidth(name) / 2 + iconSprites.getImageWidth(20) - 2 + slideOffset, nameY - 1, 0, 0, 0);
            gfx.setClip(0, 0, 176, 220);
            smallFont.highlight = 1;
            int descY = levelSprites[5].getOffsetY(0, 2) + 110;
            String desc = getString(55 + BlackjackTable.difficulty * 4) + getString(74);
            smallFont.drawText(gfx, desc, 88, descY, 17);
            // The star count is the length of string 53 + 4 * level; for example, a
            // three-character string gives three stars.
            int starCount = getString(53 + BlackjackTable.difficulty * 4).length();
            int starWidth = iconSprites.getImageWidth(12);
            // Stars step by their width plus a quarter, and the label and stars are centred
            // together. For example, a 40-pixel label, 8-pixel stars and 3 stars give a step of
            // 10, x = (176 - 40 - 30 - 2) / 2 = 52, and the first star at 93.
            int starStep = starWidth + (starWidth >> 2);
            int starsX = (176 - smallFont.measureWidth(getString(75)) - starStep * starCount - 2) / 2;
            int starsY = levelSprites[5].getOffsetY(0, 3) + 110;
            String starsLabel = getString(75);
            smallFont.drawText(gfx, starsLabel, starsX, starsY, 20);
            smallFont.highlight = 0;
            int starX = starsX + smallFont.measureWidth(getString(75)) + 1;
            for (int i = 0; i < starCount; i++) {
                iconSprites.drawSprite(gfx, 12, starX + i * starStep, starsY - 2, 0, 0, 0);
            }
            // the best score ticker changes every 32 frames
            if ((infoTicker++ & 0x1f) == 0) {
                TextFont font = menuFont;
                int fontHeight = font.height;
                int halfSpacing = font.spacing >> 1;
                int tickerY = levelSprites[5].getOffsetY(0, 4) + 110 + 10;
                gfx.setClip(0, tickerY - fontHeight, 176, fontHeight + halfSpacing);
                drawBackground();
                // After the increment, infoTicker is 1, 33 or 65, so (infoTicker >> 5) % 3 shows
                // records 0, 1 and 2 in turn.
                String title = infoLines[(infoTicker >> 5) % 3];
                font.drawText(gfx, title + " " + infoLines[(infoTicker >> 5) % 3 + 3], 88, tickerY, 33);
                // A second band below the ticker, between the icon 16 and icon 17 margins, is
                // cleared as well.
                gfx.setClip(iconSprites.getImageWidth(16) << 1, tickerY + halfSpacing, 176 - (iconSprites.getImageWidth(17) << 1) - (iconSprites.getImageWidth(16) << 1), (fontHeight + halfSpacing) << 1);
                drawBackground();
                gfx.setClip(0, 0, 176, 220);
            }
            // A campaign level not yet unlocked shows string 51 and loses its right soft key,
            // matching the select test in updateLevelMenu.
            if (BlackjackTable.difficulty >= maxLevel && isCampaignMode) {
                int lockedY = levelSprites[5].getOffsetY(0, 5) + 110;
                menuFont.drawText(gfx, getString(51), 88, lockedY, 17);
            }
        }
        if (BlackjackTable.difficulty >= maxLevel && isCampaignMode) {
            drawSoftKeys(16, -1);
            return;
        }
        drawSoftKeys(16, 17);
    }

    /**
     * Shows the end of a hand: the opponent's animation, the pot moving to the
     * winner and the loan settlement.
     */
    public static final void updateRoundResult(int set) throws Exception {
        // Modes 1 and 2 repaint the level image under the animation on every frame.
        if (selectedMode != 0) {
            drawLevelImage(gfx, true);
        }
        // First-frame setup; it repeats each frame until the animation has ticked once and
        // resultPhase becomes 1.
        if (resultPhase == 0) {
            BlackjackTable.freshStart = false;
            if (3 != set) {
                // 4 + set - 4 is just set, so set 2 queues clip 2 and set 3 queues none.
                delayedSound = 4 + set - 4;
            } else {
                delayedSound = -1;
            }
            animations[set].setFrame(0, 0, true);
            // Mode 0 picks a comment: 168 or 169 when the hand ended by a fold, otherwise a random
            // line from 170 or from 223, depending on roundWinner.
            if (selectedMode == 0) {
                String text;
                if (roundWinner == 1) {
                    if (BlackjackTable.endedByFold) {
                        text = getString(168);
                    } else {
                        text = getString(170 + BlackjackTable.randomBelow(53));
                    }
                } else if (BlackjackTable.endedByFold) {
                    text = getString(169);
                } else {
                    text = getString(223 + BlackjackTable.randomBelow(53));
                }
                actionLabels[0] = text;
                stateTimer = 0L;
                // Mode 0 places the animation at y 73 to leave room for the comment bubble; the
                // other modes centre it at 110.
                animations[set].setPosition(0, 73);
            } else {
                animations[set].setPosition(0, 110);
            }
        }
        if (animations[set].isFinished()) {
            // The sound waits until the animation has finished, and then plays once.
            if (delayedSound > 0) {
                requestMusic(delayedSound);
                delayedSound = -1;
            }
            animations[set].draw(gfx);
            // The continue prompt (string 4) blinks for 7 of every 15 frames.
            if (frameCount % 15 < 7) {
                menuFont.drawText(gfx, getString(4), 88, 180 + menuRowHeight + (menuRowHeight >> 1), 1);
            }
            if (selectedMode == 0) {
                // Each mode 0 frame moves up to 15 from the pot to the winner while no key is
                // pressed and either the pot is above 15, fewer than 3000 ms have run, or potTimer
                // is set. For example, a pot of 40 moves 15, then 15, leaving 10. A key press
                // fails this test, and the settle branch pays out the rest at once.
                if (pressedKeys == 0 && (BlackjackTable.pot > 15 || stateTimer < 3000L || BlackjackTable.potTimer != Long.MIN_VALUE)) {
                    gfx.setClip(0, 110, 176, 110);
                    gfx.drawRect(0, 73, 176, 110);
                    drawLevelImage(gfx, false);
                    if (frameCount % 15 < 7) {
                        menuFont.drawText(gfx, getString(4), 88, 180 + menuRowHeight + (menuRowHeight >> 1), 1);
                    }
                    int moved = Math.min(15, BlackjackTable.pot);
                    BlackjackTable.pot -= moved;
                    if (roundWinner == 1) {
                        // With roundWinner 1 the money goes to balance; otherwise it goes to
                        // opponentBalance.
                        BlackjackTable.balance += moved;
                    } else {
                        BlackjackTable.opponentBalance += moved;
                    }
                    redrawFlags |= 0x20;
                    menuFont.spacing = 2;
                    int lines;
                    // The comment is capped at nine lines.
                    if ((lines = menuFont.measureHeight(actionLabels[0])) > 9) {
                        lines = 9;
                    }
                    int wrapWidth = spriteSets[2].getImageWidth(18) - 20;
                    String wrapped = menuFont.wrap(actionLabels[0], 0, 0, wrapWidth, 220, lines, 0);
                    int lineTotal = wrappedLines + 1;
                    int fontHeight = menuFont.height;
                    // The bubble sprite is 18 plus the line count, and the text is centred on y
                    // 147. For example, a 12-pixel font with spacing 2 and 3 lines gives sprite 21
                    // at y 147 - 21 = 126.
                    spriteSets[2].drawSprite(gfx, 18 + lineTotal, 88, 147 - (fontHeight + menuFont.spacing) * lineTotal / 2, 0, 0, 0);
                    menuFont.drawWrapped(gfx, wrapped, 88, 147 - (fontHeight + menuFont.spacing) * lineTotal / 2, 0, 10, lines, 17);
                    menuFont.resetSpacing();
                } else {
                    // Settle: the winner takes what is left of the pot, and loan repayments come
                    // out of the new balance.
                    stopMusic();
                    drawLevelImage(gfx, true);
                    BlackjackTable.potTimer = Long.MIN_VALUE;
                    if (roundWinner == 1) {
                        BlackjackTable.balance += BlackjackTable.pot;
                        // Each player loan costs 300; for example, two loans take 600.
                        while (BlackjackTable.playerLoans > 0) {
                            BlackjackTable.balance -= 300;
                            BlackjackTable.playerLoans--;
                        }
                    } else {
                        BlackjackTable.opponentBalance += BlackjackTable.pot;
                        while (BlackjackTable.opponentLoans > 0) {
                            // Loans are paid back newest first, each costing 50 more than the one
                            // before it. Example: a start level of 5, baseLevel 3 and two loans
                            // cost loanBaseCost + 150, then loanBaseCost + 100.
                            int cost = BlackjackTable.loanBaseCost + (LevelData.startLevels[BlackjackTable.difficulty] - BlackjackTable.baseLevel + BlackjackTable.opponentLoans - 1) * 50;
                            BlackjackTable.opponentBalance -= cost;
                            BlackjackTable.opponentLoans--;
                        }
                    }
                    BlackjackTable.pot = 0;
                    redrawFlags |= 0x20;
                    // The other side opens the next hand.
                    BlackjackTable.opponentOpens = !BlackjackTable.opponentOpens;
                    // Won while the opponent still has loans: the level drops by the loan count,
                    // not below 0, and tableState 12 follows.
                    if (roundWinner == 1 && BlackjackTable.opponentLoans > 0 && !BlackjackTable.practiceMode) {
                        BlackjackTable.queueMessage(getString(144));
                        BlackjackTable.nextBaseLevel = BlackjackTable.baseLevel - BlackjackTable.opponentLoans;
                        if (BlackjackTable.nextBaseLevel < 0) {
                            BlackjackTable.nextBaseLevel = 0;
                        }
                        stateTimer = 0L;
                        tableState = 12;
                    } else {
                        tableState = 0;
                        // With roundWinner 2 and player loans outstanding, the loan message
                        // (subState 13) and clip 5 follow.
                        if (roundWinner == 2) {
                            if (BlackjackTable.playerLoans > 0) {
                                subState = 13;
                                requestMusic(5);
                            } else {
                                if (!BlackjackTable.practiceMode) {
                                    BlackjackTable.nextBaseLevel = BlackjackTable.baseLevel;
                                    // Outside practice, the opponent's unpaid money buys levels
                                    // upward while it stays strictly above the cost of the next
                                    // one. Example: loanBaseCost 200, a start level of 5 and nextBaseLevel
                                    // 3 cost 250 to reach level 4; an opponentBalance of exactly 250
                                    // buys nothing.
                                    while (BlackjackTable.nextBaseLevel < LevelData.startLevels[BlackjackTable.difficulty]) {
                                        int cost = BlackjackTable.loanBaseCost + (LevelData.startLevels[BlackjackTable.difficulty] - BlackjackTable.nextBaseLevel - 1) * 50;
                                        if (BlackjackTable.opponentBalance <= cost) {
                                            break;
                                        }
                                        BlackjackTable.opponentBalance -= cost;
                                        redrawFlags |= 0x20;
                                        BlackjackTable.nextBaseLevel++;
                                    }
                                }
                                // Levels bought back show string 145 and move to tableState 12.
                                if (BlackjackTable.nextBaseLevel > BlackjackTable.baseLevel && !BlackjackTable.practiceMode) {
                                    BlackjackTable.queueMessage(getString(145));
                                    stateTimer = 0L;
                                    tableState = 12;
                                }
                            }
                        }
                    }
                }
            }
            // In modes 1 and 2, any key after the animation ends goes to tableState 9 with both
            // hands hidden (mode 1) or to tableState 3 (mode 2); mode 0 carries on through its
            // transfer.
            if (pressedKeys != 0) {
                switch (selectedMode) {
                    case 1:
                        BlackjackTable.playerHandShown = false;
                        BlackjackTable.opponentHandShown = false;
                        drawLevelImage(gfx, true);
                        tableState = 9;
                        break;
                    case 2:
                        drawLevelImage(gfx, true);
                        tableState = 3;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            // While the animation runs, it advances and draws one frame per call.
            drawLevelImage(gfx, true);
            resultPhase = 1;
            animations[set].tick();
            animations[set].draw(gfx);
        }
    }

    private static void drawLevelInfo(Graphics graphics) {
        // Drawn only on a full redraw (bit 8), in a column centred at x 122; each block's y adds
        // one and a half times the height measured for the block above.
        if ((redrawFlags & 8) != 0) {
            drawLevelImage(graphics, true);
            menuFont.drawText(graphics, getString(52 + BlackjackTable.difficulty * 4), 122, 5, 1);
            menuFont.measureWidth(BlackjackTable.opponentName);
            int headerLines = menuFont.measureHeight(BlackjackTable.opponentName);
            int descY = 5 + (headerLines + (headerLines >> 1));
            String desc = getString(55 + BlackjackTable.difficulty * 4) + getString(74);
            smallFont.drawText(graphics, desc, 122, descY, 1);
            int descLines = menuFont.measureHeight(getString(74));
            int starsLabelY = descY + (descLines + (descLines >> 1));
            menuFont.drawText(graphics, getString(75), 122, 5 + starsLabelY, 1);
            int starsY = starsLabelY + (menuFont.measureHeight(getString(75)) << 1);
            int starWidth = iconSprites.getImageWidth(12);
            int starCount = getString(53 + BlackjackTable.difficulty * 4).length();
            int starsX = 122 - starCount * starWidth / 2;
            for (int i = 0; i < starCount; i++) {
                iconSprites.drawSprite(graphics, 12, starsX + i * starWidth, starsY, 0, 0, 0);
            }
            int recordsY = starsY + (iconSprites.getImageHeight(12) + (iconSprites.getImageHeight(12) >> 1));
            menuFont.drawText(graphics, getString(76), 122, recordsY, 1);
            int recordsLines = menuFont.measureHeight(getString(76));
            int labelWidth = 0;
            int valueWidth = 0;
            menuFont.measureWidth(getString(76));
            int rowY = recordsY + (recordsLines + (recordsLines >> 1));
            // The label and value widths are maxima over the three modes, so the three rows share
            // one left edge; for example, a widest label of 50 and value of 30 give left = 122 -
            // 40 = 82.
            for (int i = 0; i < 3; i++) {
                int width = smallFont.measureWidth(getString(77 + i) + " : ");
                if (labelWidth < width) {
                    labelWidth = width;
                }
                int amountWidth = smallFont.measureWidth(BlackjackTable.formatAmount(highScores[3 * BlackjackTable.difficulty + i]));
                if (valueWidth < amountWidth) {
                    valueWidth = amountWidth;
                }
            }
            int left = 122 - (valueWidth + labelWidth) / 2;
            for (int i = 0; i < 3; i++) {
                smallFont.drawText(graphics, getString(77 + i) + " : ", 0 + left, rowY, 0);
                smallFont.drawText(graphics, BlackjackTable.formatAmount(highScores[3 * BlackjackTable.difficulty + i]), 0 + left + labelWidth, rowY, 0);
                int lines = menuFont.measureHeight(getString(77 + i));
                rowY += lines + (lines >> 1);
            }
            redrawFlags &= ~8;
        }
    }

    private void prepareHelpText(int index) {
        // Only pages 2, 4 and 5 hold wrapped text, from strings 443, 455 and 457; any other index
        // returns with nothing changed.
        switch (index) {
            case 2:
                helpTexts[index] = getString(443);
                break;
            case 4:
                helpTexts[index] = getString(455);
                break;
            case 5:
                helpTexts[index] = getString(457);
                break;
            default:
                return;
        }
        helpLineHeights[index] = smallFont.getHeightAt(1);
        gfx.setClip(0, 0, 176, 220);
        // The measured height replaces the font height read just above, and is used as the line
        // height for wrapping and paging.
        helpLineHeights[index] = smallFont.measureHeight(helpTexts[index]);
        // The wrap width is the screen width less two menuFont heights.
        helpTexts[index] = smallFont.wrap(helpTexts[index], 0, 0, 176 - (menuFont.height << 1), 1000, helpLineHeights[index], 1);
        // The line count is kept for paging.
        helpLineCounts[index] = smallFont.getLineCount(helpTexts[index]);
    }

    private void drawHelpPage(int titleId, int top, int keyIcon) {
        int area;
        // Lines per page are the space under the title and above the arrows, divided by line
        // height plus spacing. For example, top 20 with arrows 8 high each gives an area of 220 -
        // 20 - 8 - 8 - 16 = 168, and lines of 10 with spacing 3 give 12 lines in 156 pixels, with
        // 12 spare split above and below.
        int pageLines = (area = 220 - top - iconSprites.getImageHeight(14) - iconSprites.getImageHeight(13) - 10 - 6) / (helpLineHeights[helpPage] + smallFont.spacing);
        int pageHeight = (helpLineHeights[helpPage] + smallFont.spacing) * pageLines;
        int spare = area - pageHeight;
        // The text redraws only when some redraw bit is set, and then all the bits are cleared.
        if ((redrawFlags & 0x7f) != 0) {
            menuFont.drawText(gfx, getString(titleId), 88, 6, 1);
            if (helpLineCounts[helpPage] > pageLines) {
                drawScrollText(helpTexts[helpPage], scrollPos, pageLines, top + 5 + 3 + iconSprites.getImageHeight(14) + spare / 2, 176 - (menuFont.height << 1), pageHeight, helpLineHeights[helpPage], helpLineCounts[helpPage]);
            } else {
                smallFont.drawWrapped(gfx, helpTexts[helpPage], 88, 110, 0, pageLines, helpLineHeights[helpPage], 3);
            }
            redrawFlags &= ~0x7f;
        }
        // Up (-1, '2') goes back a page, or to 0 when less than a page remains; for example, with
        // 12 lines per page, 20 becomes 8 and then 0.
        if ((pressedKeys & 0x404) != 0) {
            if (scrollPos - pageLines > 0) {
                scrollPos -= pageLines;
                redrawFlags = 127;
                return;
            }
            if (scrollPos > 0) {
                scrollPos = 0;
                redrawFlags = 127;
                return;
            }
        } else if ((pressedKeys & 0x900) != 0 && scrollPos + pageLines <= helpLineCounts[helpPage]) {
            scrollPos += pageLines;
            redrawFlags = 127;
        }
    }

    public static final void resetWobble() {
        wobbleOffset = 0;
        wobbleDir = 1;
    }

    public static final void updateWobble() {
        gfx.setClip((cursorX + (wobbleOffset >> 8)) - iconSprites.getImageWidth(9), cursorY, iconSprites.getImageWidth(9), iconSprites.getImageHeight(9));
        iconSprites.drawSprite(gfx, 9, (cursorX + (wobbleOffset >> 8)) - iconSprites.getImageWidth(9), cursorY, 0, 0, 0);
        gfx.setClip(0, 0, 176, 220);
        int step = frameDelta < 0 ? 129 : frameDelta < 129 ? frameDelta : 129;
        wobbleOffset += ((wobbleDir * 256) * step) / 250;
        if (wobbleOffset >= 128) {
            wobbleDir = -1;
        } else if (wobbleOffset <= -128) {
            wobbleDir = 1;
        }
    }

    public static final void drawSoftKeys(int leftKey, int rightKey) {
        if (leftKey == 21) {
            menuKeyShown = true;
        } else {
            menuKeyShown = false;
        }
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipW = gfx.getClipWidth();
        int clipH = gfx.getClipHeight();
        gfx.setClip(0, 0, 176, 220);
        if (leftKey != -1) {
            iconSprites.drawSprite(gfx, leftKey, 0, 219, 0, 0, 0);
        }
        if (rightKey != -1) {
            iconSprites.drawSprite(gfx, rightKey, 176, 220, 0, 0, 8);
        }
        gfx.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void drawActionList(int top, int areaHeight, int offset, int selected) {
        int rowH = menuFont.measureHeight(actionLabels[0]) + 2;
        int y = top;
        for (int i = 0; i < actionCount; i++) {
            menuFont.drawText(gfx, actionLabels[i], 88, y, 1);
            menuFont.measureWidth(actionLabels[i]);
            y += rowH;
        }
        int rowY = top;
        for (int i = 0; i < actionCount; i++) {
            int rowWidth = menuFont.measureWidth(actionLabels[i]);
            if (i == selected) {
                cursorX = 87 - (rowWidth >> 1);
                cursorY = rowY;
                updateWobble();
            }
            rowY += rowH;
        }
    }

    public static final void drawScrollText(String text, int firstLine, int lineCount, int y, int width, int height, int lineHeight, int totalLines) {
        int arrowWidth = iconSprites.getImageWidth(14);
        int arrowHeight = iconSprites.getImageHeight(14);
        int lines = smallFont.measureHeight(text);
        smallFont.drawWrapped(gfx, text, 88, y, firstLine, lineCount, lines, 17);
        if (scrollPos > 0) {
            iconSprites.drawSprite(gfx, 14, 88 - (arrowWidth >> 1), y - 3 - arrowHeight, 0, 0, 0);
        }
        if (scrollPos <= totalLines - lineCount) {
            iconSprites.drawSprite(gfx, 13, 88 - (arrowWidth >> 1), y + height + 3 - smallFont.spacing, 0, 0, 0);
        }
    }

    public static final void drawCenteredText(String text, int centerX, int bottomY) {
        menuFont.getLineCount(text);
        int boxWidth = menuFont.measure(text, menuFont) + 9;
        int textY = bottomY - 2;
        int bubbleX = centerX - (boxWidth >> 1);
        menuFont.spacing = 0;
        int lines = menuFont.measureHeight(text);
        menuFont.drawWrapped(gfx, text, bubbleX + (boxWidth >> 1), textY + 4, 0, 10, lines, 17);
    }

    /**
     * Draws the opponent's speech bubble next to the level image.
     */
    public static final void drawSpeechBubble(String text) {
        int fontHeight = hudFont.height;
        int left = bubbleX1;
        int top = bubbleY1;
        messageHeight = 0;
        hudFont.measureWidth(text);
        String shown;
        int width;
        int lines;
        if (TextFont.lastWidth < 75) {
            shown = text;
            width = TextFont.lastWidth + 8;
            lines = 1;
        } else {
            shown = hudFont.wrap(text, left, top, 75, 100, fontHeight, 2);
            width = 0;
            int lineStart = 0;
            for (int i = 0; i < shown.length(); i++) {
                if (shown.charAt(i) == '\n' || i == shown.length() - 1) {
                    // The last line ends at the last character, which is measured too.
                    String line = shown.substring(lineStart, shown.charAt(i) == '\n' ? i : i + 1);
                    hudFont.measureWidth(line);
                    if (TextFont.lastWidth > width) {
                        width = TextFont.lastWidth;
                    }
                    lineStart = i + 1;
                }
            }
            width += 10;
            lines = wrappedLines + 1;
        }
        int textHeight;
        messageHeight = (textHeight = (lines - 1) * (fontHeight + hudFont.spacing) + fontHeight) + 10;
        int boxX = bubbleX2 - width * (bubbleX2 - left) / 83;
        gfx.setClip(boxX - 1, bubbleY2 - 1, width + 2, messageHeight + 1 + top - bubbleY2 + 2);
        gfx.setColor(2162877);
        gfx.fillRoundRect(boxX - 1, top - 1, width + 2, messageHeight + 2, 6, 6);
        gfx.setColor(16777215);
        gfx.fillRoundRect(boxX, top, width, messageHeight, 6, 6);
        iconSprites.drawSprite(gfx, 11, bubbleX2, bubbleY2, 0, 0, 0);
        hudFont.drawWrapped(gfx, shown, boxX + (width >> 1), top + (messageHeight - textHeight) / 2, 0, lines, fontHeight, 17);
        gfx.setColor(2162877);
    }

    private void drawLoadingBar(int step) {
        gfx.setColor(0);
        gfx.setClip(0, 0, 176, 220);
        gfx.fillRect(0, 0, 176, 220);
        gfx.setColor(16777215);
        // The frame matches loadBarWidth from splash step 0: five cards plus a 2-pixel border.
        gfx.drawRect(loadBarX, loadBarY, loadBarWidth - 1, loadBarHeight - 1);
        if (menuFont != null) {
            menuFont.drawText(gfx, getString(3), 88, loadTextY, 17);
        }
        if (step > 5) {
            step = 5;
        }
        for (int i = 0; i < step; i++) {
            int x = loadBarX + 2 + i * spriteSets[0].getWidthAt(0);
            int y = loadBarY + 2;
            gfx.setClip(x, y, spriteSets[0].getWidthAt(0), spriteSets[0].getHeightAt(0));
            spriteSets[0].drawSprite(gfx, 0 + BlackjackTable.randomBelow(52), x, y, 0, 0, 0);
        }
    }

    public static final Image loadImage(String path) {
        try {
            resourceStream = "a".getClass().getResourceAsStream(path);
            // Reads into streamBuffer until the file ends, so the whole file must fit in the
            // buffer. Any failure returns null, and the background loaders still record the id.
            int bytesRead = 0;
            int n;
            while ((n = resourceStream.read(streamBuffer, bytesRead,
                    streamBuffer.length - bytesRead)) > 0) {
                bytesRead += n;
            }
            resourceStream.close();
            resourceStream = null;
            System.gc();
            return Image.createImage(streamBuffer, 0, bytesRead);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final void loadMenuBackground() {
        if (loadedBackground == 0) {
            return;
        }
        backgroundImage = null;
        System.gc();
        try {
            backgroundImage = loadImage("/220_EN/b");
            loadedBackground = 0;
        } catch (Exception e) {
        }
    }

    public static final void loadSelectBackground() {
        if (loadedBackground == 1) {
            return;
        }
        backgroundImage = null;
        System.gc();
        try {
            backgroundImage = loadImage("/220_EN/m");
            loadedBackground = 1;
        } catch (Exception e) {
        }
    }

    public static final void loadLevelBackground() {
        if (loadedBackground == 2 + BlackjackTable.difficulty) {
            return;
        }
        backgroundImage = null;
        System.gc();
        try {
            backgroundImage = loadImage("/220_EN/" + BlackjackTable.difficulty);
            loadedBackground = (byte) (2 + BlackjackTable.difficulty);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the image of the given level of the current girl and positions it
     * and the speech bubble anchors.
     */
    public static final void loadLevelImage(int level) {
        releaseLevelImage(false);
        BlackjackTable.baseLevel = level;
        int length = readResourceEntry("/g" + (BlackjackTable.difficulty + 1), level, streamBuffer);
        try {
            levelImage = Image.createImage(streamBuffer, 0, length);
        } catch (Exception e) {
        }
        loadLevelBackground();
        int anchorX = 88 + levelSprites[BlackjackTable.difficulty].getOffsetX(level, 1);
        levelImageX = (176 - levelImage.getWidth()) / 2;
        levelImageY = 110 + levelSprites[BlackjackTable.difficulty].getOffsetY(level, 1) + 0;
        int shift = anchorX - levelImageX;
        bubbleX1 = 88 + levelSprites[BlackjackTable.difficulty].getOffsetX(level, 2) - shift;
        bubbleY1 = 110 + levelSprites[BlackjackTable.difficulty].getOffsetY(level, 2) + 0;
        bubbleX2 = 88 + levelSprites[BlackjackTable.difficulty].getOffsetX(level, 3) - shift;
        bubbleY2 = 110 + levelSprites[BlackjackTable.difficulty].getOffsetY(level, 3) + 0 - 1;
    }

    public static final void releaseLevelImage(boolean withBackground) {
        if (levelImage == null) {
            return;
        }
        levelImage = null;
        if (withBackground) {
            backgroundImage = null;
            loadedBackground = 10;
        }
        System.gc();
    }

    public static final void drawLevelImage(Graphics graphics, boolean resetClip) {
        if (resetClip) {
            graphics.setClip(0, 0, 176, 220);
        }
        drawBackground();
        graphics.drawImage(levelImage, levelImageX, levelImageY, 20);
        graphics.setClip(0, 0, 176, 220);
    }

    public static final void checkLevelViewKey(boolean enabled) {
        if (enabled && (pressedKeys & 0x10000) != 0) {
            subState = 8;
            returnSubState = 3;
        }
    }

    private static boolean handleSelection(boolean allowBack) {
        boolean selected = false;
        if ((pressedKeys & 0x900) != 0) {
            redrawFlags |= 4;
            prevSelectedItem = selectedItem;
            selectedItem = (selectedItem + 1) % menuItems.length;
        } else if ((pressedKeys & 0x404) != 0) {
            redrawFlags |= 4;
            prevSelectedItem = selectedItem;
            selectedItem = ((selectedItem + menuItems.length) - 1) % menuItems.length;
        } else if ((pressedKeys & 0x30020) != 0) {
            selected = true;
            if (selectedItem == 1 && !soundOn && screenState == 3 && subState == 7) {
                pendingMusic = 3;
            } else {
                if (selectedItem == 1 && soundOn && screenState == 3 && subState == 7) {
                    return true;
                }
                requestMusic(3);
            }
        } else if ((pressedKeys & 0x8000) != 0 && allowBack) {
            selectedItem = 0;
            selected = true;
        }
        return selected;
    }

    private static void updateLevelMenu() {
        switch (subState) {
            case 0:
                if (musicStarted) {
                    stopMusic();
                    musicStarted = false;
                }
                loadProgress();
                previousLevel = BlackjackTable.difficulty;
                BlackjackTable.difficulty = maxLevel - 1;
                animations[1].setFrame(0 + BlackjackTable.difficulty, -1, true);
                savedBaseLevel = BlackjackTable.baseLevel;
                loadSelectBackground();
                stateTimer = -1L;
                subState = 1;
                fillInfoStrings(BlackjackTable.difficulty);
                return;
            case 1:
                updateLevelSelect();
                if ((pressedKeys & 0x2040) != 0) {
                    if (BlackjackTable.difficulty < 4) {
                        BlackjackTable.difficulty++;
                    } else {
                        BlackjackTable.difficulty = 0;
                    }
                    fillInfoStrings(BlackjackTable.difficulty);
                    animations[1].setFrame(0 + BlackjackTable.difficulty, 0, false);
                    return;
                }
                if ((pressedKeys & 0x1010) != 0) {
                    if (BlackjackTable.difficulty > 0) {
                        BlackjackTable.difficulty--;
                    } else {
                        BlackjackTable.difficulty = 4;
                    }
                    fillInfoStrings(BlackjackTable.difficulty);
                    animations[1].setFrame(5 + BlackjackTable.difficulty, 0, false);
                    return;
                }
                if ((pressedKeys & 0x8000) != 0) {
                    screenState = 2;
                    subState = 0;
                    restoreMainMenuCursor();
                    redrawFlags = 127;
                    return;
                }
                if ((pressedKeys & 0x34020) != 0) {
                    if (isCampaignMode) {
                        if (BlackjackTable.difficulty < maxLevel) {
                            screenState = 5;
                            subState = 0;
                            requestMusic(3);
                            if (resumeFlag && previousLevel == BlackjackTable.difficulty) {
                                loadProgress();
                                loadLevelImage(BlackjackTable.baseLevel);
                                isCampaignMode = true;
                                screenState = 3;
                                subState = 0;
                                BlackjackTable.setInfoText(selectedMode);
                                redrawFlags = 127;
                                return;
                            }
                            resumeFlag = false;
                            BlackjackTable.practiceMode = false;
                            saveProgress(false);
                            return;
                        }
                        break;
                    }
                    subState = 3;
                    requestMusic(3);
                    return;
                }
                break;
            case 3:
                loadLevelImage(LevelData.startLevels[BlackjackTable.difficulty]);
                BlackjackTable.messageHead = 0;
                BlackjackTable.messageTail = 0;
                if (BlackjackTable.difficulty < maxLevel - 1) {
                    BlackjackTable.queueMessage(getString(49));
                    minLevel = 0;
                } else if (BlackjackTable.difficulty == maxLevel - 1) {
                    if (!bonusUnlocked) {
                        if (resumeFlag && BlackjackTable.savedCampaignLevel == BlackjackTable.difficulty) {
                            minLevel = savedBaseLevel;
                            BlackjackTable.baseLevel = 5;
                            if (minLevel == 5) {
                                BlackjackTable.queueMessage(getString(50));
                            } else {
                                BlackjackTable.queueMessage(getString(49));
                            }
                        } else {
                            minLevel = 5;
                            BlackjackTable.queueMessage(getString(50));
                        }
                    } else {
                        minLevel = 0;
                        BlackjackTable.queueMessage(getString(49));
                    }
                } else {
                    minLevel = 5;
                    BlackjackTable.queueMessage(getString(50));
                }
                subState = 4;
                showBubble = true;
                playLevelMusic = true;
                return;
            case 4: {
                if (playLevelMusic) {
                    playLevelMusic = false;
                    requestMusic(7 + BlackjackTable.difficulty);
                    musicStarted = true;
                }
                drawLevelScreen(16);
                int labelY = 110;
                if (110 < bubbleY1 + messageHeight + 5 && BlackjackTable.baseLevel == LevelData.startLevels[BlackjackTable.difficulty]) {
                    labelY = bubbleY1 + messageHeight + 5;
                }
                if (showBubble) {
                    drawSpeechBubble(BlackjackTable.messageQueue[0]);
                }
                if (levelChanged) {
                    levelChanged = false;
                    loadLevelImage(BlackjackTable.baseLevel);
                } else if (minLevel < 5) {
                    // 0x1414 (-1, -3, '2', '4') moves toward the start level. 0x2960 (-2, -4, '5',
                    // '6', '8') moves back, but not below minLevel.
                    if ((pressedKeys & 0x1414) != 0) {
                        showBubble = false;
                        if (BlackjackTable.baseLevel < LevelData.startLevels[BlackjackTable.difficulty]) {
                            BlackjackTable.baseLevel++;
                            menuFont.highlight = 0;
                            gfx.setClip(0, 0, 176, 220);
                            menuFont.drawText(gfx, getString(22), 88, labelY, 17);
                            levelChanged = true;
                        }
                    }
                    if ((pressedKeys & 0x2960) != 0) {
                        showBubble = false;
                        if (BlackjackTable.baseLevel > minLevel) {
                            BlackjackTable.baseLevel--;
                            menuFont.highlight = 0;
                            gfx.setClip(0, 0, 176, 220);
                            menuFont.drawText(gfx, getString(22), 88, labelY, 17);
                            levelChanged = true;
                        }
                    }
                }
                if ((pressedKeys & 0x8000) != 0) {
                    showBubble = false;
                    releaseLevelImage(true);
                    loadStep = 0;
                    subState = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Level intro screen: story text, game mode choice, the end-of-level
     * question and unlock messages.
     */
    public static final void updateLevelIntro() {
        switch (subState) {
            case 0:
                // Starting a level sets every rank to its start level and baseLevel to 5, then
                // saves before the image loads.
                resetLevelRanks();
                saveProgress(false);
                loadLevelImage(levelRanks[BlackjackTable.difficulty]);
                playIntroMusic = true;
                scrollPos = 0;
                subState = 1;
                textLine = 0;
                redrawFlags |= 0xc;
                return;
            case 1:
                gfx.setClip(0, 0, 176, 220);
                drawLevelInfo(gfx);
                if (playIntroMusic) {
                    playIntroMusic = false;
                    requestMusic(7 + BlackjackTable.difficulty);
                }
                if ((redrawFlags & 4) != 0) {
                    int oldSpacing = smallFont.spacing;
                    smallFont.spacing = 2;
                    String story;
                    if (BlackjackTable.difficulty >= maxLevel - 1 && !bonusUnlocked) {
                        story = getString(291 + BlackjackTable.difficulty);
                    } else {
                        story = getString(301 + BlackjackTable.difficulty);
                    }
                    int lines;
                    if ((lines = smallFont.measureHeight(story)) > 9) {
                        lines = 9;
                    }
                    String wrapped = smallFont.wrap(story, 20, 10, 156, 220, lines, 1);
                    int lineTotal = wrappedLines + 1;
                    int boxHeight = spriteSets[2].getImageHeight(18);
                    int boxY = 217 - boxHeight / 2;
                    spriteSets[2].drawSprite(gfx, 18, 88, boxY, 0, 0, 0);
                    spriteSets[2].drawSprite(gfx, 18, 88, boxY + 64, 0, 0, 0);
                    int overflow;
                    if ((overflow = lineTotal - 5) < 0) {
                        overflow = 0;
                    }
                    smallFont.drawWrapped(gfx, wrapped, 88, boxY + overflow * (smallFont.height + 2) / 2, textLine, 5, lines, 3);
                    smallFont.spacing = oldSpacing;
                    drawSoftKeys(16, 17);
                    if (lineTotal > 5) {
                        int halfArrow = iconSprites.getImageWidth(14) >> 1;
                        int arrowHeight = iconSprites.getImageHeight(14);
                        if (textLine != 0) {
                            int upY = boxY - boxHeight / 2;
                            iconSprites.drawSprite(gfx, 14, 88 - halfArrow, upY + 3, 0, 0, 0);
                        }
                        if (textLine + 5 < lineTotal) {
                            iconSprites.drawSprite(gfx, 13, 88 - halfArrow, 217 - arrowHeight - 2, 0, 0, 0);
                        }
                    }
                    redrawFlags &= ~4;
                }
                // Mode choice: row 0 is the title (84) and rows 1 to 3 are the modes (80 to 82).
                // Modes at or above unlockedModes show string 83 and cannot be reached, because
                // modeCount is unlockedModes. Example: unlockedModes 1 leaves only the first mode
                // selectable.
                if ((pressedKeys & 0x34020) != 0) {
                    slotIndex = 0;
                    BlackjackTable.modeCount = unlockedModes;
                    resetWobble();
                    subState = 2;
                    redrawFlags |= 0xc;
                    actionCount = 4;
                    actionLabels[0] = getString(84);
                    actionLabels[1] = getString(80);
                    actionLabels[2] = getString(81);
                    actionLabels[3] = getString(82);
                    for (int mode = unlockedModes; mode < 3; mode++) {
                        actionLabels[1 + mode] = getString(83);
                    }
                    return;
                }
                if ((pressedKeys & 0x8000) != 0) {
                    loadStep = 0;
                    screenState = 10;
                    subState = 0;
                    stopMusic();
                    return;
                }
                if ((pressedKeys & 0x2444) != 0) {
                    textLine--;
                    if (textLine < 0) {
                        textLine = 0;
                    }
                    redrawFlags |= 0xc;
                    return;
                }
                if ((pressedKeys & 0x1910) != 0) {
                    smallFont.spacing = 2;
                    String story;
                    if (BlackjackTable.difficulty >= maxLevel - 1 && !bonusUnlocked) {
                        story = getString(291 + BlackjackTable.difficulty);
                    } else {
                        story = getString(301 + BlackjackTable.difficulty);
                    }
                    int lines;
                    if ((lines = smallFont.measureHeight(story)) > 9) {
                        lines = 9;
                    }
                    smallFont.wrap(story, 20, 10, 156, 220, lines, 1);
                    int lineTotal = wrappedLines + 1;
                    textLine++;
                    if (textLine + 5 > lineTotal) {
                        textLine = lineTotal - 5;
                    }
                    if (textLine < 0) {
                        textLine = 0;
                    }
                    redrawFlags |= 0xc;
                    return;
                }
                break;
            case 2: {
                gfx.setClip(0, 0, 176, 220);
                drawLevelInfo(gfx);
                int rowH = menuFont.measureHeight(actionLabels[0]) + 2;
                int top = 220 - rowH * actionCount - rowH;
                gfx.setClip(0, top, 176, 220 - top);
                drawLevelImage(gfx, false);
                drawActionList(top, 220 - top, 0, 1 + slotIndex);
                drawSoftKeys(16, 17);
                if ((pressedKeys & 0x34020) != 0) {
                    selectedMode = (byte) (slotIndex & 0xff);
                    BlackjackTable.setInfoText(selectedMode);
                    screenState = 3;
                    subState = 0;
                    redrawFlags = 127;
                    return;
                }
                if ((pressedKeys & 0x8000) != 0) {
                    stopMusic();
                    loadStep = 0;
                    screenState = 10;
                    subState = 0;
                    redrawFlags |= 0xc;
                    return;
                }
                if ((pressedKeys & 0x404) != 0) {
                    slotIndex = (slotIndex + BlackjackTable.modeCount - 1) % BlackjackTable.modeCount;
                    return;
                }
                if ((pressedKeys & 0x900) != 0) {
                    slotIndex = (slotIndex + 1) % BlackjackTable.modeCount;
                    return;
                }
                break;
            }
            case 3:
                lastSelectTime = Long.MIN_VALUE;
                setupDialog(107, 108, 105, 0, true, 0);
                subState = 4;
                redrawFlags = 127;
                return;
            case 4:
                if ((redrawFlags & 8) != 0) {
                    drawLevelImage(gfx, true);
                }
                if (System.currentTimeMillis() - lastSelectTime > 1000L) {
                    redrawFlags |= 4;
                    prevSelectedItem = selectedItem;
                    selectedItem = 0;
                }
                drawDialog(true, false);
                lastSelectTime = System.currentTimeMillis();
                drawSoftKeys(-1, 17);
                if (handleSelection(false)) {
                    switch (selectedItem) {
                        case 0:
                            BlackjackTable.practiceMode = true;
                            closeDialog();
                            textLine = 0;
                            screenState = 3;
                            subState = 2;
                            tableState = 0;
                            return;
                        case 1: {
                            closeDialog();
                            BlackjackTable.practiceMode = false;
                            int level = BlackjackTable.difficulty;
                            if (levelUnlocked) {
                                if (isCampaignMode) {
                                    screenState = 10;
                                    subState = 0;
                                    BlackjackTable.difficulty++;
                                } else {
                                    screenState = 2;
                                    subState = 0;
                                }
                            } else if (BlackjackTable.difficulty + 1 == 5 && isCampaignMode && creditsPending) {
                                screenState = 6;
                                subState = 2;
                                creditsPending = false;
                                BlackjackTable.practiceMode = false;
                                resumeFlag = false;
                                saveProgress(false);
                            } else {
                                screenState = 10;
                                subState = 0;
                            }
                            if (BlackjackTable.balance >= highScores[level * 3 + selectedMode]) {
                                returnScreenState = screenState;
                                returnSubState = subState;
                                screenState = 3;
                                subState = 9;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 5:
                // Finishing the highest unlocked level unlocks the next level and, up to three,
                // the next mode. Example: maxLevel 2 and unlockedModes 2 become 3 and 3. Finishing
                // level 4 when maxLevel is already 5 unlocks the bonus instead.
                if (BlackjackTable.difficulty == maxLevel - 1 && maxLevel < 5) {
                    maxLevel++;
                    levelUnlocked = true;
                    if (unlockedModes < 3) {
                        unlockedModes++;
                        modeUnlocked = true;
                    } else {
                        modeUnlocked = false;
                    }
                } else {
                    levelUnlocked = false;
                    modeUnlocked = false;
                }
                if (BlackjackTable.difficulty == maxLevel - 1 && maxLevel == 5) {
                    bonusUnlocked = true;
                }
                scrollPos = 0;
                levelRanks[BlackjackTable.difficulty] = (byte) BlackjackTable.baseLevel;
                if (!modeUnlocked && !levelUnlocked) {
                    loadStep = 0;
                    subState = 3;
                } else {
                    subState = 6;
                    if (levelUnlocked) {
                        BlackjackTable.difficulty++;
                        loadLevelImage(LevelData.startLevels[BlackjackTable.difficulty]);
                    }
                }
                saveProgress(false);
                return;
            case 6: {
                drawLevelImage(gfx, true);
                String text = "";
                if (levelUnlocked) {
                    text = text + getString(115) + getString(164) + "\n" + getString(165) + getString(116) + "\n" + getString(52 + 4 * (maxLevel - 1)) + "\n\n";
                }
                if (modeUnlocked) {
                    text = text + getString(115) + getString(164) + "\n" + getString(166) + getString(116) + "\n" + getString(80 + unlockedModes - 1);
                }
                menuFont.getLineCount(text);
                gfx.setClip(0, 0, 176, 220);
                int lines = smallFont.measureHeight(text);
                smallFont.drawWrapped(gfx, text, 88, 110, 0, 10, lines, 3);
                drawSoftKeys(-1, 18);
                if ((pressedKeys & 0x34020) != 0) {
                    scrollPos = 0;
                    redrawFlags = 127;
                    textLine = 0;
                    subState = 3;
                    if (BlackjackTable.difficulty > 0) {
                        BlackjackTable.difficulty--;
                    }
                    redrawFlags = 127;
                    loadLevelImage(0);
                    BlackjackTable.opponentName = getString(52 + BlackjackTable.difficulty * 4);
                    playIntroMusic = true;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    public static final void resetLevelRanks() {
        BlackjackTable.baseLevel = 5;
        for (int i = 0; i < levelRanks.length; i++) {
            levelRanks[i] = LevelData.startLevels[i];
        }
    }

    /**
     * Table screen: sets up the chosen game mode, runs it and handles the
     * in-game menu, results and exit questions.
     */
    private void updateGame() {
        switch (subState) {
            case 0:
                loadStep = 0;
                buttonLabels = new String[6];
                switch (selectedMode) {
                    case 0:
                        BlackjackTable.initDuel();
                        break;
                    case 1:
                        BlackjackTable.initTwentyOne();
                        break;
                    case 2:
                        BlackjackTable.initWildPoker();
                        break;
                    default:
                        break;
                }
                selectedItem = 0;
                subState = 1;
                return;
            case 1:
                subState = 2;
                return;
            case 2:
                inGame = true;
                buttonWidth = buttonSprites.getImageWidth(2);
                buttonHeight = buttonSprites.getImageHeight(2);
                // Three buttons share a row; the spare width is what the screen width leaves beside
                // them.
                buttonSpareWidth = 176 - buttonWidth * 3;
                BlackjackTable.opponentName = getString(52 + BlackjackTable.difficulty * 4);
                switch (selectedMode) {
                    case 0:
                        BlackjackTable.resetDuel();
                        break;
                    case 1:
                        BlackjackTable.resetTwentyOne();
                        break;
                    case 2:
                        BlackjackTable.resetWildPoker();
                        break;
                    default:
                        break;
                }
                subState = 3;
                return;
            case 3:
                if ((redrawFlags & 0x20) != 0) {
                    BlackjackTable.setInfoText(selectedMode);
                }
                switch (selectedMode) {
                    case 0:
                        BlackjackTable.tickDuel();
                        break;
                    case 1:
                        BlackjackTable.tickTwentyOne();
                        break;
                    case 2:
                        BlackjackTable.tickWildPoker();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                inGame = false;
                releaseLevelImage(true);
                stopMusic();
                loadMenuBackground();
                screenState = 2;
                redrawFlags = 0;
                redrawFlags |= 0x7f;
                subState = 0;
                restoreMainMenuCursor();
                break;
            case 5:
                switch (selectedMode) {
                    case 0:
                        setupDialog(23, 31, -1, -16777216, false, selectedItem);
                        break;
                    case 1:
                        setupDialog(31, 38, -1, -16777216, false, selectedItem);
                        break;
                    case 2:
                        setupDialog(38, 46, -1, -16777216, false, selectedItem);
                        break;
                    default:
                        break;
                }
                resetWobble();
                if ((redrawFlags & 8) != 0) {
                    drawLevelImage(gfx, true);
                }
                subState = 6;
                // fall through: open the menu panel right away
            case 6: {
                int remaining = 8 - dialogItemSpan;
                int targetFrame = remaining << 1;
                if (!animations[2].isNearEnd(targetFrame)) {
                    if (redrawFlags == 127) {
                        drawLevelImage(gfx, true);
                        redrawFlags = 0;
                    }
                    animations[2].tick();
                    animations[2].draw(gfx);
                    return;
                }
                subState = 7;
                redrawFlags = 127;
            }
            // fall through: the panel is open
            case 7:
                if ((redrawFlags & 8) != 0) {
                    drawLevelImage(gfx, true);
                }
                drawDialog(true, true);
                drawSoftKeys(16, 17);
                if (handleSelection(true)) {
                    if (selectedMode == 1 && selectedItem > 2) {
                        selectedItem++;
                    }
                    if (!isCampaignMode && selectedItem == 5) {
                        selectedItem = 6;
                    }
                    switch (selectedItem) {
                        case 0:
                            subState = 3;
                            closeDialog();
                            redrawFlags |= 0x7f;
                            for (int i = 0; i < BlackjackTable.needsRedraw.length; i++) {
                                BlackjackTable.needsRedraw[i] = true;
                            }
                            break;
                        case 1:
                            soundOn = !soundOn;
                            if (soundOn) {
                                switch (selectedMode) {
                                    case 0:
                                        menuItems[1] = getString(24);
                                        break;
                                    case 1:
                                        menuItems[1] = getString(32);
                                        break;
                                    case 2:
                                        menuItems[1] = getString(39);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                stopMusic();
                                switch (selectedMode) {
                                    case 0:
                                        menuItems[1] = getString(25);
                                        break;
                                    case 1:
                                        menuItems[1] = getString(33);
                                        break;
                                    case 2:
                                        menuItems[1] = getString(40);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            redrawFlags = 127;
                            break;
                        case 2:
                        case 3:
                            loadMenuBackground();
                            closeDialog();
                            redrawFlags = 127;
                            screenState = 7;
                            subState = 0;
                            saveGameMenuCursor();
                            helpPage = helpPageBase[selectedMode] + (selectedItem - 2);
                            break;
                        case 4:
                            returnSubState = 7;
                            subState = 8;
                            saveGameMenuCursor();
                            break;
                        case 5:
                            saveGameMenuCursor();
                            closeDialog();
                            setupDialog(107, 108, 19, -16777216, true, 1);
                            lastSelectTime = Long.MIN_VALUE;
                            resumeOnExit = true;
                            redrawFlags = 127;
                            subState = 14;
                            break;
                        case 6:
                            if (!isCampaignMode) {
                                selectedItem--;
                            }
                            saveGameMenuCursor();
                            closeDialog();
                            setupDialog(107, 108, 18, -16777216, true, 1);
                            resumeOnExit = false;
                            redrawFlags = 127;
                            subState = 14;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 8:
                drawLevelScreen(16);
                if ((pressedKeys & 0x8000) != 0) {
                    if (returnSubState == 7) {
                        redrawFlags = 127;
                        restoreGameMenuCursor();
                        if (selectedMode == 1) {
                            selectedItem--;
                        }
                        screenState = 3;
                        subState = 7;
                        animations[2].setFrame(0, -1, true);
                        return;
                    }
                    subState = returnSubState;
                    redrawFlags = 127;
                    for (int i = 0; i < BlackjackTable.needsRedraw.length; i++) {
                        BlackjackTable.needsRedraw[i] = true;
                    }
                    return;
                }
                break;
            case 9:
                drawLevelScreen(-1);
                spriteSets[2].drawSprite(gfx, 16, 88, 110, 0, 0, 0);
                menuFont.drawText(gfx, getString(167), 88, 110, 1);
                drawSoftKeys(-1, 18);
                if ((pressedKeys & 0x34020) != 0) {
                    screenState = returnScreenState;
                    subState = returnSubState;
                    return;
                }
                break;
            case 10:
                if (isCampaignMode && BlackjackTable.baseLevel < levelRanks[BlackjackTable.difficulty]) {
                    levelRanks[BlackjackTable.difficulty] = (byte) (BlackjackTable.baseLevel & 0xff);
                }
                BlackjackTable.practiceMode = false;
                resumeFlag = false;
                if (BlackjackTable.balance > highScores[BlackjackTable.difficulty * 3 + selectedMode] && BlackjackTable.playerLoans == 0) {
                    highScores[BlackjackTable.difficulty * 3 + selectedMode] = BlackjackTable.balance;
                    subState = 9;
                    returnScreenState = 3;
                    returnSubState = 4;
                } else {
                    subState = 4;
                }
                saveProgress(false);
                return;
            case 11:
                if (BlackjackTable.baseLevel != BlackjackTable.nextBaseLevel) {
                    loadLevelImage(BlackjackTable.nextBaseLevel);
                }
                drawLevelScreen(-1);
                drawSoftKeys(-1, 18);
                if ((pressedKeys & 0x10020) != 0) {
                    stopMusic();
                    BlackjackTable.baseLevel = BlackjackTable.nextBaseLevel;
                    if (BlackjackTable.baseLevel > 0) {
                        subState = 3;
                        tableState = 0;
                        return;
                    }
                    if (isCampaignMode) {
                        resumeFlag = false;
                        saveProgress(true);
                    }
                    stateTimer = 0L;
                    subState = 12;
                    inGame = false;
                    return;
                }
                break;
            case 12: {
                drawLevelScreen(-1);
                drawSoftKeys(-1, 18);
                if (stateTimer == -1L) {
                    int best = 0;
                    if (BlackjackTable.balance > highScores[BlackjackTable.difficulty * 3 + selectedMode] && BlackjackTable.playerLoans == 0) {
                        best = BlackjackTable.balance;
                    }
                    if (best != 0) {
                        highScores[BlackjackTable.difficulty * 3 + selectedMode] = best;
                    }
                    if ((pressedKeys & 0x34020) != 0) {
                        closeDialog();
                        screenState = 5;
                        subState = 5;
                    }
                } else {
                    stateTimer += frameDelta;
                    if (stateTimer >= 100L) {
                        stateTimer = -1L;
                    }
                }
                String ending;
                if (BlackjackTable.difficulty >= maxLevel - 1 && !bonusUnlocked) {
                    ending = getString(296 + BlackjackTable.difficulty);
                } else {
                    ending = getString(306 + BlackjackTable.difficulty);
                }
                String wrapped = menuFont.wrap(ending, 0, 0, 156, 1000, 10, 0);
                menuFont.drawWrapped(gfx, wrapped, 88, 110, 0, 10, 10, 3);
                return;
            }
            case 13:
                drawLevelScreen(-1);
                menuFont.drawText(gfx, getString(163), 88, 110, 1);
                drawSoftKeys(-1, 18);
                if ((pressedKeys & 0x34020) != 0) {
                    subState = 10;
                    return;
                }
                break;
            case 14:
                if ((redrawFlags & 8) != 0) {
                    drawLevelImage(gfx, true);
                }
                if (System.currentTimeMillis() - lastSelectTime > 1000L) {
                    redrawFlags |= 4;
                    prevSelectedItem = selectedItem;
                    selectedItem = 1;
                }
                drawDialog(true, true);
                lastSelectTime = System.currentTimeMillis();
                drawSoftKeys(-1, 17);
                if (handleSelection(false)) {
                    switch (selectedItem) {
                        case 0:
                            inGame = false;
                            if (resumeOnExit) {
                                resumeFlag = true;
                                int best = 0;
                                if (BlackjackTable.balance > highScores[BlackjackTable.difficulty * 3 + selectedMode] && BlackjackTable.playerLoans == 0) {
                                    best = BlackjackTable.balance;
                                }
                                if (best != 0) {
                                    highScores[BlackjackTable.difficulty * 3 + selectedMode] = best;
                                    subState = 9;
                                    returnScreenState = 3;
                                    returnSubState = 4;
                                } else {
                                    subState = 4;
                                }
                                saveProgress(false);
                                closeDialog();
                                break;
                            }
                            BlackjackTable.practiceMode = false;
                            if (isCampaignMode) {
                                int best = 0;
                                resumeFlag = false;
                                if (BlackjackTable.balance > highScores[BlackjackTable.difficulty * 3 + selectedMode] && BlackjackTable.playerLoans == 0) {
                                    best = BlackjackTable.balance;
                                }
                                if (best != 0) {
                                    highScores[BlackjackTable.difficulty * 3 + selectedMode] = best;
                                    subState = 9;
                                    returnScreenState = 10;
                                    returnSubState = 0;
                                    // Beating the last level for the first time in the campaign
                                    // shows the credits once (creditsPending) before the level select.
                                    if (BlackjackTable.difficulty + 1 == 5 && creditsPending && BlackjackTable.baseLevel == 0) {
                                        returnScreenState = 6;
                                        returnSubState = 2;
                                        creditsPending = false;
                                        BlackjackTable.practiceMode = false;
                                        resumeFlag = false;
                                        saveProgress(false);
                                    }
                                } else {
                                    screenState = 10;
                                    subState = 0;
                                    if (BlackjackTable.difficulty + 1 == 5 && creditsPending && BlackjackTable.baseLevel == 0) {
                                        screenState = 6;
                                        subState = 2;
                                        creditsPending = false;
                                        BlackjackTable.practiceMode = false;
                                        resumeFlag = false;
                                        saveProgress(false);
                                    }
                                }
                                if (BlackjackTable.practiceMode) {
                                    BlackjackTable.difficulty++;
                                }
                                resetLevelRanks();
                                saveProgress(false);
                            } else {
                                int best = 0;
                                if (BlackjackTable.balance > highScores[BlackjackTable.difficulty * 3 + selectedMode] && BlackjackTable.playerLoans == 0) {
                                    best = BlackjackTable.balance;
                                }
                                int level = BlackjackTable.difficulty;
                                byte mode = selectedMode;
                                loadProgress();
                                if (best != 0) {
                                    highScores[level * 3 + mode] = best;
                                    subState = 9;
                                    returnScreenState = 3;
                                    returnSubState = 4;
                                } else {
                                    subState = 4;
                                }
                                saveProgress(false);
                            }
                            closeDialog();
                            break;
                        case 1:
                            closeDialog();
                            redrawFlags = 8;
                            subState = 5;
                            restoreGameMenuCursor();
                            if (selectedMode == 1) {
                                selectedItem--;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Credits: subState 2 shows the about page, subState 1 pages through the
     * credit lines until the "^" marker.
     */
    private void updateCredits() {
        switch (subState) {
            case 1:
                if ((redrawFlags & 0x7f) != 0) {
                    gfx.setClip(0, 0, 176, 220);
                    drawGradient(false, 0, 220);
                    drawSoftKeys(16, 18);
                    gfx.setClip(0, 0, 176, 220);
                    creditFont = smallFont;
                    int lineTotal = 0;
                    int trailingEmpty = 0;
                    creditIndex = creditLine + 1;
                    while (creditIndex < 419 && !getString(creditIndex).equals("^")) {
                        if (!getString(creditIndex).equals(titleMarker)) {
                            lineTotal++;
                        }
                        if (getString(creditIndex) == "") {
                            trailingEmpty++;
                        } else {
                            trailingEmpty = 0;
                        }
                        creditIndex++;
                    }
                    int shownLines = lineTotal - trailingEmpty;
                    int y = (220 - shownLines * 14) / 2;
                    creditIndex = creditLine + 1;
                    while (creditIndex < 419) {
                        if (getString(creditIndex).equals(titleMarker)) {
                            creditFont = menuFont;
                        } else {
                            if (getString(creditIndex).equals("^")) {
                                break;
                            }
                            creditFont.drawText(gfx, getString(creditIndex), 88, y, 1);
                            creditFont = smallFont;
                            y += 14;
                        }
                        creditIndex++;
                    }
                    redrawFlags &= ~0x7f;
                }
                stateTimer += frameDelta;
                if (pressedKeys == 0 && stateTimer < 6000L) {
                    break;
                }
                stateTimer = 0L;
                creditLine = creditIndex;
                redrawFlags = 127;
                if ((pressedKeys & 0x8000) == 0 && creditLine != 419) {
                    break;
                }
                restoreMainMenuCursor();
                redrawFlags = 0;
                redrawFlags |= 0x7f;
                screenState = 2;
                subState = 0;
                break;
            case 2:
                if ((redrawFlags & 0x7f) != 0) {
                    gfx.setClip(0, 0, 176, 220);
                    drawGradient(false, 0, 220);
                    drawSoftKeys(16, 18);
                    gfx.setClip(0, 0, 176, 220);
                    creditFont = smallFont;
                    int lineTotal = 0;
                    for (int id = 312; id < 419 && !getString(id).equals("^"); id++) {
                        if (!getString(id).equals(titleMarker)) {
                            lineTotal++;
                        }
                    }
                    messageText = menuFont.wrap(getString(311), 5, 5, 171, 215, 10, 0);
                    messageText = "\u00a9 2006 PIXELWORKS. ALL\nRIGHTS RESERVED. PIXELWORKS\n AND PIXELWORKS LOGO ARE\nTRADEMARKS OF PIXELWORKS\nIN THE US AND/OR OTHER\nCOUNTRIES.";
                    int rows = lineTotal + wrappedLines;
                    rows += 6;
                    int y = (220 - rows * 14) / 2;
                    creditLine = 312;
                    while (creditLine < 419 && !getString(creditLine).equals("^")) {
                        if (getString(creditLine).equals(titleMarker)) {
                            creditFont = menuFont;
                        } else {
                            if (creditLine == 314) {
                                String version = getString(314) + " " + cGameMIDlet.midletInstance.getAppProperty(versionKey);
                                smallFont.drawText(gfx, version, 88, y, 1);
                            } else {
                                creditFont.drawText(gfx, getString(creditLine), 88, y, 1);
                            }
                            creditFont = smallFont;
                            y += 14;
                        }
                        creditLine++;
                    }
                    smallFont.drawWrapped(gfx, messageText, 88, y, 0, 100, 10, 1);
                    redrawFlags &= ~0x7f;
                }
                if ((pressedKeys & 0x8000) != 0) {
                    restoreMainMenuCursor();
                    screenState = 2;
                    subState = 0;
                    redrawFlags = 0;
                    redrawFlags |= 0x7f;
                    return;
                }
                if (pressedKeys != 0) {
                    stateTimer = 0L;
                    subState = 1;
                    redrawFlags = 127;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills rows [from, till] with a vertical blue gradient in 5 pixel bands.
     */
    public static final void drawGradient(boolean keepClip, int from, int till) {
        if (!keepClip) {
            gfx.setClip(0, 0, 176, 220);
        }
        int startY = (from / 5) * 5;
        int endY = (till / 5) * 5;
        for (int y = startY; y <= endY; y += 5) {
            int color = 0xff000000
                    | (79 * y / 220 + 99 * (220 - y) / 220) << 16
                    | (94 * y / 220 + 145 * (220 - y) / 220) << 8
                    | (209 * y / 220 + 255 * (220 - y) / 220);
            gfx.setColor(color);
            gfx.fillRect(0, y, 176, 5);
        }
    }

    public final void prepareHelpTexts() {
        for (int i = 1; i <= 6; i++) {
            prepareHelpText(i);
        }
    }

    /**
     * Help screen: helpPage 0 is the topic list, the others show one topic.
     */
    private void updateHelp() {
        switch (subState) {
            case 0:
                scrollPos = 0;
                if (helpPage == 0) {
                    setupMenu(420, 426, smallFont.height + (smallFont.height >> 1));
                }
                resetMenuScroll();
                subState = 1;
                return;
            case 1: {
                boolean anyKey = (pressedKeys & 0x3cd24) != 0;
                if (helpPage == 0) {
                    drawMenuItems(gfx, 16, 17, 23, false, false);
                    if (anyKey) {
                        redrawFlags = 127;
                        if ((pressedKeys & 0x900) != 0) {
                            redrawFlags |= 4;
                            prevSelectedItem = selectedItem;
                            selectedItem = (selectedItem + 1) % menuItems.length;
                            return;
                        }
                        if ((pressedKeys & 0x404) != 0) {
                            redrawFlags |= 4;
                            prevSelectedItem = selectedItem;
                            selectedItem = (selectedItem + menuItems.length - 1) % menuItems.length;
                            return;
                        }
                        if ((pressedKeys & 0x34020) != 0) {
                            requestMusic(3);
                            helpPage = selectedItem + 1;
                            scrollPos = 0;
                            return;
                        }
                        if ((pressedKeys & 0x8000) != 0) {
                            if (inGame) {
                                restoreGameMenuCursor();
                                screenState = 3;
                                subState = 7;
                                animations[2].setFrame(0, -1, true);
                                return;
                            }
                            redrawFlags = 0;
                            redrawFlags |= 0x7f;
                            restoreMainMenuCursor();
                            screenState = 2;
                            subState = 0;
                            return;
                        }
                    }
                    break;
                }
                menuFont.highlight = 0;
                smallFont.highlight = 0;
                if ((redrawFlags & 0x7f) != 0) {
                    gfx.setClip(0, 0, 176, 220);
                    drawGradient(true, 0, 220);
                    drawSoftKeys(16, -1);
                    gfx.setClip(0, 0, 176, 220);
                }
                switch (helpPage) {
                    case 1:
                        if ((redrawFlags & 0x7f) != 0) {
                            menuFont.drawText(gfx, getString(426), 88, 6, 1);
                            int smallHeight = smallFont.height;
                            int titleHeight = menuFont.height;
                            int bodyLines = 0;
                            int titleLines = 0;
                            for (int id = 427; id < 442; id++) {
                                if (getString(id).equals(titleMarker)) {
                                    titleLines++;
                                } else {
                                    bodyLines++;
                                }
                            }
                            int plainLines = bodyLines - titleLines;
                            int y = (220 - (smallHeight * plainLines + titleHeight * titleLines + 3 * plainLines + 5 * (titleLines - 1)) - 6 - titleHeight) / 2 + 6
                                    + titleHeight - 2;
                            creditFont = smallFont;
                            for (int id = 427; id < 442; id++) {
                                if (getString(id).equals(titleMarker)) {
                                    creditFont = menuFont;
                                    y += 2;
                                } else {
                                    creditFont.drawText(gfx, getString(id), 88, y, 1);
                                    y += 3 + creditFont.height;
                                    creditFont = smallFont;
                                }
                            }
                            redrawFlags &= ~0x7f;
                        }
                        break;
                    case 2:
                        drawHelpPage(442, 6 + menuFont.height, 16);
                        break;
                    case 3:
                        if ((redrawFlags & 0x7f) != 0) {
                            menuFont.drawText(gfx, getString(444), 88, 6, 1);
                            int blockHeight = (smallFont.height + spriteSets[0].getHeightAt(0) + (spriteSets[0].getHeightAt(0) >> 1)) * 3 - (spriteSets[0].getHeightAt(0) >> 1);
                            int titleHeight = menuFont.height;
                            int y;
                            arrowUpY = (y = (220 - blockHeight - 6 - titleHeight) / 2 + 6 + titleHeight) - iconSprites.getImageHeight(14) - 5;
                            arrowDownY = y + blockHeight + 5;
                            int id = 445 + scrollPos;
                            int cardsY;
                            // one hand name with its five example cards per entry
                            for (; id < 454 && y + 16 + spriteSets[0].getHeightAt(0) + 4 < 220; y = cardsY + spriteSets[0].getHeightAt(0)
                                    + (spriteSets[0].getHeightAt(0) >> 1), id++) {
                                gfx.setClip(0, 0, 176, 220);
                                smallFont.drawText(gfx, getString(id), 88, y, 1);
                                cardsY = y + smallFont.height;
                                int x = 88 - ((spriteSets[0].getWidthAt(0) + 5) << 1) - (spriteSets[0].getWidthAt(0) >> 1);
                                for (int card = 0; card < 5; card++) {
                                    gfx.setClip(x, cardsY, spriteSets[0].getWidthAt(0), spriteSets[0].getHeightAt(0));
                                    spriteSets[0].drawSprite(gfx, 0 + BlackjackTable.handExamples[id - 445][card], x, cardsY, 0, 0, 0);
                                    x += spriteSets[0].getWidthAt(0) + 5;
                                }
                            }
                            listAtEnd = id == 454;
                            gfx.setClip(0, 0, 176, 220);
                            if (scrollPos > 0) {
                                iconSprites.drawSprite(gfx, 14, 88 - (iconSprites.getImageWidth(13) >> 1), arrowUpY, 0, 0, 0);
                            }
                            if (!listAtEnd) {
                                iconSprites.drawSprite(gfx, 13, 88 - (iconSprites.getImageWidth(13) >> 1), arrowDownY, 0, 0, 0);
                            }
                            redrawFlags = 0;
                        }
                        if ((pressedKeys & 0x404) != 0) {
                            if (scrollPos > 0) {
                                redrawFlags = 127;
                                scrollPos--;
                            }
                            break;
                        }
                        if ((pressedKeys & 0x900) != 0 && !listAtEnd) {
                            redrawFlags = 127;
                            scrollPos++;
                        }
                        break;
                    case 4:
                        drawHelpPage(454, 6 + menuFont.height, 16);
                        break;
                    case 5:
                        drawHelpPage(456, 6 + menuFont.height, 16);
                        break;
                    case 6:
                        if ((redrawFlags & 0x7f) != 0) {
                            menuFont.drawText(gfx, getString(458), 88, 6, 1);
                            int keyId = 1;
                            int y = (214 - menuFont.height - 132 - iconSprites.getImageHeight(16)) / 2 + 6 + menuFont.height;
                            for (int id = 459; id < 470; id++) {
                                smallFont.drawText(gfx, getString(id), 4, y, 0);
                                menuFont.measureWidth(getString(id + 482 - 459));
                                smallFont.drawText(gfx, getString(keyId + 470), 172, y, 8);
                                y += 12;
                                keyId++;
                            }
                            redrawFlags &= ~0x7f;
                        }
                        break;
                    default:
                        break;
                }
                if (anyKey) {
                    if (helpPage == 1 || helpPage == 6) {
                        redrawFlags = 127;
                    }
                    if ((pressedKeys & 0x8000) != 0) {
                        if (inGame) {
                            redrawFlags = 127;
                            restoreGameMenuCursor();
                            screenState = 3;
                            subState = 7;
                            animations[2].setFrame(0, -1, true);
                            loadLevelBackground();
                            return;
                        }
                        screenState = 7;
                        subState = 0;
                        helpPage = 0;
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public static final void drawLevelScreen(int leftKey) {
        drawLevelImage(gfx, true);
        if (leftKey != -1) {
            iconSprites.drawSprite(gfx, leftKey, 0, 220, 0, 0, 0);
        }
    }

    /**
     * Prepares a centered dialog: either a two-choice question with an
     * optional title or a list built from the string ids [firstId, lastId).
     */
    public static final void setupDialog(int firstId, int lastId, int titleId, int color, boolean twoChoices, int initialItem) {
        if (!dialogReady) {
            menuFont.highlight = 1;
            prevSelectedItem = 0;
            resetMenuScroll();
            if (twoChoices) {
                menuItems = new String[2];
                menuItems[0] = getString(firstId);
                menuItems[1] = getString(lastId);
                if (titleId != -1) {
                    dialogTitle = getString(titleId);
                } else {
                    dialogTitle = null;
                }
            } else {
                dialogTitle = null;
                if (screenState == 3 && subState == 5 && !isCampaignMode) {
                    menuItems = new String[lastId - firstId - 2];
                } else {
                    menuItems = new String[lastId - firstId - 1];
                }
                int row = 0;
                for (int id = firstId; id < lastId; id++) {
                    if (screenState == 3 && subState == 5 && !isCampaignMode && id == lastId - 2) {
                        id++;
                    }
                    if (soundOn) {
                        if (id != 11 && id != 25 && id != 33 && id != 40) {
                            menuItems[row] = getString(id);
                            row++;
                        }
                    } else if (id != 10 && id != 24 && id != 32 && id != 39) {
                        menuItems[row] = getString(id);
                        row++;
                    }
                }
            }
            if (dialogTitle != null) {
                dialogTitle = wrapDialogText(dialogTitle, 0);
            }
            int rows;
            if (dialogTitle == null) {
                rows = menuItems.length;
            } else {
                rows = menuItems.length + 2;
            }
            dialogRowHeight = menuFont.getHeightAt(0) << 1;
            dialogBoxHeight = dialogRowHeight * (rows + 1);
            dialogBoxTop = 110 - (dialogBoxHeight >> 1);
            dialogBoxWidth = 0;
            for (int i = 0; i < menuItems.length; i++) {
                menuFont.measureWidth(menuItems[i]);
            }
            if (spriteSets != null && spriteSets[2] != null) {
                dialogBoxWidth = spriteSets[2].getWidthAt(0);
            }
            dialogBoxLeft = 88 - (dialogBoxWidth >> 1);
            dialogRowY = dialogBoxTop + (dialogRowHeight >> 1) + 1;
            dialogItemSpan = lastId - firstId;
            if (twoChoices) {
                dialogFrame = 15;
            } else if (dialogItemSpan == 8) {
                dialogFrame = 13;
            } else if (dialogItemSpan == 7) {
                dialogFrame = 14;
            } else {
                dialogFrame = 15;
            }
            redrawFlags = 0;
            redrawFlags |= 0x7f;
            selectedItem = initialItem;
            dialogReady = true;
        }
    }

    public static final void closeDialog() {
        dialogReady = false;
        menuFont.highlight = 0;
    }

    public static final TextFont getFont(int fontId) {
        switch (fontId) {
            case 0:
                return menuFont;
            case 1:
                return smallFont;
            case 2:
                return hudFont;
            default:
                return null;
        }
    }

    public static final String wrapDialogText(String text, int fontId) {
        if (getString(113) != null) {
            text = getString(113) + text;
        }
        if (getString(114) != null) {
            text = text + getString(114);
        }
        TextFont font = getFont(fontId);
        int lines = font.measureHeight(text);
        return font.wrap(text, 0, 0, 176, (lines + 3) << 1, lines, fontId);
    }

    public static final void drawDialog(boolean withFrame, boolean keepSoftKeys) {
        dialogRowY = dialogBoxTop + (dialogRowHeight >> 1) + 1;
        if ((redrawFlags & 8) != 0) {
            redrawFlags &= -9;
            gfx.setClip(dialogBoxLeft, dialogBoxTop, dialogBoxWidth, dialogBoxHeight);
            gfx.setClip(0, 0, 176, 220);
            if (withFrame) {
                spriteSets[2].drawSprite(gfx, dialogFrame, 88, 110, 0, 0, 0);
            }
            if (dialogTitle != null) {
                if (withFrame) {
                    dialogTitle = menuFont.wrap(dialogTitle, 50, 50, 176 - dialogBoxLeft * 2, 220, menuFont.height, 0);
                }
                menuFont.drawWrapped(gfx, dialogTitle, 88, dialogRowY, 0, 1000, menuFont.measureHeight(dialogTitle), 17);
                dialogRowY += 2 * dialogRowHeight;
            }
            menuFont.highlight = 1;
            int row = 0;
            while (row < menuItems.length) {
                gfx.setClip(0, 0, 176, 220);
                menuFont.drawText(gfx, menuItems[row], 88, dialogRowY + 3, 1);
                row++;
                dialogRowY += dialogRowHeight;
            }
            if (!keepSoftKeys) {
                drawSoftKeys(-1, 17);
            }
        }
        dialogRowY = dialogBoxTop + (dialogRowHeight >> 1) + 1;
        if (dialogTitle != null) {
            dialogRowY += 2 * dialogRowHeight;
        }
        if ((redrawFlags & 4) != 0) {
            redrawFlags &= -5;
            int i = 0;
            while (i < menuItems.length) {
                if (i == selectedItem || i == prevSelectedItem) {
                    gfx.setClip(0, 0, 176, 220);
                    menuFont.highlight = 1;
                    if (i == prevSelectedItem) {
                        drawCursor(false, (88 - (menuFont.measureWidth(menuItems[i]) >> 1)) - 7, dialogRowY + 3, withFrame);
                    }
                    if (i == selectedItem) {
                        menuFont.highlight = 0;
                        int w = menuFont.measureWidth(menuItems[i]);
                        cursorX = (88 - (w >> 1)) - 7;
                        cursorY = dialogRowY;
                        drawCursor(false, (88 - (w >> 1)) - 7, dialogRowY + 3, withFrame);
                    }
                    menuFont.drawText(gfx, menuItems[i], 88, dialogRowY + 3, 1);
                }
                i++;
                dialogRowY += dialogRowHeight;
            }
            menuFont.highlight = 1;
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= -2;
            tickArrowSlide();
            drawCursor(true, cursorX, cursorY + 3, withFrame);
        }
    }

    public static final void drawCursor(boolean visible, int x, int y, boolean withFrame) {
        y += 2;
        gfx.setClip((x - iconSprites.getImageWidth(9)) + slideOffset - 1, y, iconSprites.getImageWidth(9) + 2, iconSprites.getImageHeight(9));
        if (backgroundImage != null) {
            if (screenState != 7) {
                drawBackground();
            } else {
                drawGradient(true, y, y + iconSprites.getImageHeight(9));
            }
        } else {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 220);
        }
        if (inGame || (subState == 4 && screenState == 5)) {
            gfx.drawImage(levelImage, levelImageX, levelImageY, 20);
        }
        if (withFrame) {
            spriteSets[2].drawSprite(gfx, dialogFrame, 88, 110, 0, 0, 0);
        }
        if (visible) {
            iconSprites.drawSprite(gfx, 9, (x - iconSprites.getImageWidth(9)) + slideOffset, y, 0, 0, 0);
        }
        gfx.setClip(0, 0, 176, 220);
    }

    public static final void drawBackground() {
        gfx.drawImage(backgroundImage, 0, 0, 20);
        if (backgroundImage.getWidth() < 176) {
            gfx.drawImage(backgroundImage, backgroundImage.getWidth(), 0, 20);
        }
    }

    /**
     * Resets to one level and one mode, no scores, every rank at its start level, and creditsPending set
     * so the credits show again.
     */
    private void resetProgress() {
        BlackjackTable.freshStart = true;
        maxLevel = 1;
        unlockedModes = 1;
        bonusUnlocked = false;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                highScores[(i * 3) + j] = 0;
            }
        }
        for (int i = 0; i < levelRanks.length; i++) {
            levelRanks[i] = LevelData.startLevels[i];
        }
        resumeFlag = false;
        BlackjackTable.difficulty = 0;
        BlackjackTable.baseLevel = 5;
        creditsPending = true;
        saveDirty = true;
    }

    private static boolean saveRecord(int recordId, byte[] data, int len) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SexyPoker2005", true);
            while (rs.getNumRecords() < recordId) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(recordId, data, 0, len);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            // A failed write still closes the store it opened.
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    private static byte[] loadRecord(int recordId) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("SexyPoker2005", false);
            if (recordId <= rs.getNumRecords()) {
                data = rs.getRecord(recordId);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    private boolean hasSave(int recordId) {
        boolean found = false;
        try {
            String[] recordStores = RecordStore.listRecordStores();
            if (recordStores != null) {
                for (int i = 0; i < recordStores.length; i++) {
                    byte[] b;
                    if (recordStores[i].compareTo("SexyPoker2005") == 0 && (b = loadRecord(recordId)) != null && b[0] != -1) {
                        found = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return found;
    }

    /**
     * Writes high scores, money, level ranks, unlocks and flags to record 1.
     * @param storeBalance  store the current money instead of the last stored values
     */
    public static final void saveProgress(boolean storeBalance) {
        try {
            // The record holds 53 bytes in this order: 15 scores of 2 bytes each, balance and
            // unpaid amount of 4 bytes each, 5 ranks, maxLevel, unlockedModes, the level and base
            // level, then six flag bytes. loadProgress reads the same order.
            byte[] b = new byte[90];
            int pos = 0;
            for (int i = 0; i < highScores.length; i++) {
                int score = highScores[i];
                b[pos++] = (byte) (score & 255);
                b[pos++] = (byte) (score >> 8);
            }
            if (storeBalance) {
                b[pos++] = (byte) (BlackjackTable.balance & 255);
                b[pos++] = (byte) ((BlackjackTable.balance >> 8) & 255);
                b[pos++] = (byte) ((BlackjackTable.balance >> 16) & 255);
                b[pos++] = (byte) ((BlackjackTable.balance >> 24) & 255);
                b[pos++] = (byte) (BlackjackTable.opponentBalance & 255);
                b[pos++] = (byte) ((BlackjackTable.opponentBalance >> 8) & 255);
                b[pos++] = (byte) ((BlackjackTable.opponentBalance >> 16) & 255);
                b[pos++] = (byte) ((BlackjackTable.opponentBalance >> 24) & 255);
                BlackjackTable.savedBalance = BlackjackTable.balance;
                BlackjackTable.savedOpponentBalance = BlackjackTable.opponentBalance;
            } else {
                b[pos++] = (byte) (BlackjackTable.savedBalance & 255);
                b[pos++] = (byte) ((BlackjackTable.savedBalance >> 8) & 255);
                b[pos++] = (byte) ((BlackjackTable.savedBalance >> 16) & 255);
                b[pos++] = (byte) ((BlackjackTable.savedBalance >> 24) & 255);
                b[pos++] = (byte) (BlackjackTable.savedOpponentBalance & 255);
                b[pos++] = (byte) ((BlackjackTable.savedOpponentBalance >> 8) & 255);
                b[pos++] = (byte) ((BlackjackTable.savedOpponentBalance >> 16) & 255);
                b[pos++] = (byte) ((BlackjackTable.savedOpponentBalance >> 24) & 255);
            }
            for (int i = 0; i < levelRanks.length; i++) {
                b[pos++] = levelRanks[i];
            }
            b[pos++] = (byte) maxLevel;
            b[pos++] = (byte) unlockedModes;
            // Outside the campaign, the saved campaign level (savedCampaignLevel and savedCampaignBaseLevel) is written
            // back, so a quick or free game does not move it.
            if (isCampaignMode) {
                b[pos++] = (byte) BlackjackTable.difficulty;
                b[pos++] = (byte) BlackjackTable.baseLevel;
            } else {
                b[pos++] = (byte) BlackjackTable.savedCampaignLevel;
                b[pos++] = (byte) BlackjackTable.savedCampaignBaseLevel;
            }
            b[pos++] = (byte) (bonusUnlocked ? 1 : 0);
            b[pos++] = (byte) (resumeFlag ? 1 : 0);
            b[pos++] = selectedMode;
            b[pos++] = (byte) (BlackjackTable.practiceMode ? 1 : 0);
            b[pos++] = (byte) (creditsPending ? 1 : 0);
            b[pos++] = (byte) (saveDirty ? 1 : 0);
            saveRecord(1, b, pos);
        } catch (Exception e) {
        }
    }

    public static final void loadProgress() {
        try {
            byte[] b = loadRecord(1);
            int pos = 0;
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = (b[pos++] & 255) + ((b[pos++] & 255) << 8);
            }
            BlackjackTable.balance = (b[pos++] & 255) + ((b[pos++] & 255) << 8) + ((b[pos++] & 255) << 16) + ((b[pos++] & 255) << 24);
            BlackjackTable.opponentBalance = (b[pos++] & 255) + ((b[pos++] & 255) << 8) + ((b[pos++] & 255) << 16) + ((b[pos++] & 255) << 24);
            BlackjackTable.savedBalance = BlackjackTable.balance;
            BlackjackTable.savedOpponentBalance = BlackjackTable.opponentBalance;
            for (int i = 0; i < levelRanks.length; i++) {
                levelRanks[i] = b[pos++];
            }
            maxLevel = b[pos++];
            unlockedModes = b[pos++];
            BlackjackTable.difficulty = b[pos++];
            BlackjackTable.baseLevel = b[pos++];
            if (maxLevel == 0) {
                maxLevel = 1;
            }
            if (unlockedModes == 0) {
                unlockedModes = 1;
            }
            BlackjackTable.savedCampaignLevel = BlackjackTable.difficulty;
            BlackjackTable.savedCampaignBaseLevel = BlackjackTable.baseLevel;
            if (b[pos++] == 1) {
                bonusUnlocked = true;
            } else {
                bonusUnlocked = false;
            }
            resumeFlag = b[pos++] == 1;
            selectedMode = b[pos++];
            BlackjackTable.practiceMode = b[pos++] == 1;
            creditsPending = b[pos++] == 1;
            saveDirty = b[pos] == 1;
        } catch (Exception e) {
        }
    }

    private void checkSaveOnStart() {
        try {
            if (!hasSave(1)) {
                resetProgress();
                saveProgress(false);
            }
        } catch (Exception e) {
        }
    }

    public static final void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Queues a sound clip for the game thread when sound is on.
     */
    public static final void requestMusic(int soundId) {
        if (!soundOn) {
            return;
        }
        if (soundId < 12) {
            pendingMusic = soundId;
        }
    }

    public static final void loadSoundEffects() {
        soundClips = new byte[12][];
        openResource("/snd");
        for (int i = 0; i < soundClips.length; i++) {
            try {
                soundClips[i] = getResourceEntry(i);
            } catch (Exception e) {
            }
        }
        closeResource();
    }

    private void playMusicTrack() {
        try {
            stopMusic();
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundClips[pendingMusic]), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            try {
                VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                if (volumeSaved) {
                    vc.setLevel(savedVolume);
                } else {
                    volumeSaved = true;
                    savedVolume = vc.getLevel();
                    savedVolume = (savedVolume / 10) * 9;
                    vc.setLevel(savedVolume);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            musicPlayer.start();
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (Exception e) {
        }
    }

    public static final void saveMainMenuCursor() {
        mainMenuCursor = selectedItem;
    }

    public static final void restoreMainMenuCursor() {
        selectedItem = mainMenuCursor;
    }

    public static final void saveGameMenuCursor() {
        gameMenuCursor = selectedItem;
    }

    public static final void restoreGameMenuCursor() {
        selectedItem = gameMenuCursor;
    }
}
