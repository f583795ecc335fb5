import java.util.Random;

public final class BlackjackTable
{
    /**
     * Counts top-ups paid into opponentBalance during a duel, and tickDuel state 0 zeroes it for
     * each hand. Because the count is part of the top-up formula, each top-up costs 50 more than
     * the one before, and decideBet stops raising once it is above 1.
     */
    public static int opponentLoans;
    /**
     * Counts the fixed 300 top-ups given to balance in tickDuel states 3 and 14; state 0 zeroes it
     * at the start of each hand.
     */
    public static int playerLoans;
    /**
     * Base amount of an opponent top-up, set by resetDuel to 100 + 50 *
     * levelMultipliers[difficulty], so 150 at difficulty 0 and 350 at difficulty 4.
     */
    public static int loanBaseCost;
    /**
     * Set when either side drops out in tickDuel state 3 and cleared by the deal in state 17.
     * State 18 reads it to choose between the two fixed fold texts and the randomly picked closing
     * lines.
     */
    public static boolean endedByFold;
    /**
     * Set true by resetDuel. It is copied into opponentToAct at each deal and again after the
     * draw, so it decides who moves first in both betting rounds. It also selects the longer
     * message variants in state 7 and the timed prompt in state 5.
     */
    public static boolean opponentOpens;
    /**
     * Whose turn it is in tickDuel state 3: false shows the player's menu, and true lets decideBet
     * act once every queued message has been read.
     */
    public static boolean opponentToAct;
    /**
     * The value opponentToAct takes when the message ring empties in state 3. A player action sets
     * it true, and an opening opponent check or an opponent raise sets it false, so the turn
     * passes back to the player.
     */
    public static boolean messageReady;
    /**
     * 7 marks the first betting round of tickDuel and 9 the round after the draw. It also serves
     * as the state to go to when betting ends.
     */
    public static byte roundType;
    /**
     * Steps 1, 3, 2 and back to 1 each time tickDuel state 2 gives the player the first move, and
     * is set to 1 when the opponent moves first. In state 3, a value of 2 when the prompt time
     * runs out restarts the timer, drops it to 1 and skips that frame's input.
     */
    public static int cycleState = 1;
    /**
     * Whether anyone has bet, checked or called in the current betting round; cleared at the deal
     * and after the draw. It switches button 0's label and the message texts, and a check or call
     * ends the betting round only once it is set.
     */
    private static boolean actedThisRound;
    /**
     * In tickDuel, this is what balance has put into the current hand, checked against balance
     * in state 14. State 0 starts it at 10.
     */
    private static int playerStake;
    /**
     * In tickDuel, this is what opponentBalance has put into the current hand, checked against
     * opponentBalance in state 14. State 0 starts it at 10.
     */
    private static int opponentStake;
    /**
     * Guards decideBet's one-time computation of betCap, actionLimit and foldPercent; resetState
     * clears it at the start of each betting round so the values are recomputed.
     */
    private static boolean evaluated;
    /**
     * decideBet's roll for the whole hand: -1 until rolled, then 0 or 1. resetState(true) puts it
     * back to -1 only when the first betting round starts, so the same value also steers
     * drawOpponentCards and the second betting round.
     */
    private static int outcomeBias;
    /**
     * Percent chance that decideBet drops out or checks, floored at 0; it doubles within a round
     * each time a lost roll turns a raise into a check.
     */
    private static int foldPercent;
    /**
     * A multiple of 20 that caps currentBet + raise; decideBet makes no raise once that sum would
     * pass it.
     */
    private static int betCap;
    /**
     * Number of decideBet calls in a round after which it no longer raises.
     */
    private static int actionLimit;
    /**
     * decideBet calls since the last resetState, folds and checks included.
     */
    private static int actionCount;
    /**
     * Index into the difficulty tables. levelMultipliers has five entries and the three decideBet
     * tables six, so values 0 to 4 fit every table read here; LevelData.startLevels must also have
     * an entry for it.
     */
    public static int difficulty;
    /**
     * Shown in the duel's third header line and above the twenty-one opponent row, in both cases
     * followed by string 110.
     */
    public static String opponentName;
    public static int bonusThreshold;
    public static int savedBalance;
    public static int savedOpponentBalance;
    public static int savedCampaignLevel;
    public static int savedCampaignBaseLevel;
    /**
     * The player's money. All three games take stakes from it and pay wins into it; practiceMode,
     * or a resumed campaign, keeps its value across the reset methods.
     */
    public static int balance;
    /**
     * The duel opponent's money; the top-ups in states 3 and 14 stop it from falling short of a
     * payment.
     */
    public static int opponentBalance;
    /**
     * Money at stake in the current hand. In the duel it collects both sides' payments; in
     * twenty-one and wild poker it holds the player's wager until that is paid out or lost, after
     * which it is set back to 0.
     */
    public static int pot;
    /**
     * Current level, started from LevelData.startLevels[difficulty] in a fresh game. Each level it
     * sits below that start adds 50 to every duel opponent top-up and, on resume, raises
     * levelUpBalance by one step.
     */
    public static int baseLevel;
    /**
     * Level reached after crossing levelUpBalance. A value above 0 selects music 6, otherwise
     * music 7 + difficulty is requested.
     */
    public static int nextBaseLevel;
    /**
     * When set, the reset methods keep balance, opponentBalance and baseLevel, duel top-ups are
     * not announced, twenty-one gives no level-up, and setInfoText uses its two-line layout.
     */
    public static boolean practiceMode;
    public static int modeCount;
    public static boolean freshStart;
    /**
     * Countdown run by drawTableLayers; startPotTimer sets it to 2000, and resetDuel and
     * resetTwentyOne park it at Long.MIN_VALUE.
     */
    public static long potTimer;
    /**
     * Scratch tallies by rank, refilled by every evaluateHandRank and classifyHandMarked call. The
     * find helpers read them, so they describe whatever hand was scored last.
     */
    private static byte[] rankCounts = new byte[13];
    /**
     * Per-suit tally, refilled with rankCounts. evaluateHandRank counts every card, while
     * classifyHandMarked leaves wild cards out.
     */
    private static byte[] suitCounts = new byte[4];
    /**
     * Number of true entries in cardAvailable. drawCard relies on the two agreeing, so every
     * refill of cardAvailable also sets this back to 52.
     */
    private static int deckSize;
    /**
     * Indexed by card code, suit * 13 + rank, where sumHandValue scores rank 12 as the ace and
     * rank 0 as a two.
     */
    public static boolean[] cardAvailable = new boolean[52];
    /**
     * Card codes of the player's cards: five in the duel and wild poker, eleven in twenty-one, as
     * sized by the init methods.
     */
    public static int[] playerHand;
    /**
     * The opponent's card codes; five in the duel, eleven in twenty-one.
     */
    public static int[] opponentHand;
    /**
     * Filled through the marks argument of evaluateHandRank or classifyHandMarked. While
     * highlightMode is on, drawHand tints face-up cards whose entry is false.
     */
    public static boolean[] playerHighlights;
    public static boolean[] opponentHighlights;
    /**
     * Makes drawHand pick a highlight array by which hand is passed; both highlight arrays must
     * then exist and be at least as long as the hand.
     */
    public static boolean highlightMode;
    /**
     * Per-slot animation state of the player's row: -1 empty, 0 face down, 1 to 5 turning, 6 face
     * up. drawHand shows frame state / 2 while turning. It has eleven entries so twenty-one's
     * longest hand fits.
     */
    private static int[] playerSlotStates = new int[11];
    /**
     * Per-slot flag shared by both rows. drawHand sets it while a card turns and, outside
     * tableState 6, clears it once the settled card is drawn, so settled cards are repainted only
     * when needed.
     */
    public static boolean[] needsRedraw = new boolean[11];
    /**
     * Same states as playerSlotStates, for the opponent's row.
     */
    private static int[] opponentSlotStates = new int[11];
    /**
     * Player slot that drawHand steps each frame, or -1 when no slot turns.
     */
    private static int selectedPlayerSlot;
    /**
     * Opponent slot that drawHand steps each frame, or -1 when no slot turns.
     */
    private static int selectedOpponentSlot;
    /**
     * Step drawHand adds to the selected slot's state: 1 turns a card toward face up (6), -1
     * toward face down (0).
     */
    private static int turnDirection;
    /**
     * The state tickTwentyOne goes to once the selected card has finished turning in state 6.
     */
    private static byte stateAfterTurn;
    /**
     * When set, a roundWinner of 1 pays two and a half times the stake instead of twice.
     */
    private static boolean naturalTwentyOne;
    /**
     * Set by the twenty-one double choice. State 5 then stands at once, and state 10 points
     * selectedPlayerSlot at slot 2, where the doubled card lies.
     */
    private static boolean doubledDown;
    /**
     * Balance at which a twenty-one win or a wild poker round levels up. The reset methods set it,
     * and each level-up raises it by a step based on levelMultipliers[difficulty].
     */
    private static int levelUpBalance;
    /**
     * Passed to PokerCanvas.checkLevelViewKey at the end of each tick; while set, drawTableLayers
     * also draws soft keys with -1 and 15.
     */
    public static boolean levelViewKeyEnabled;
    /**
     * Together with redrawFlags bit 32, makes drawTableLayers repaint the four header labels from
     * the strings it is given.
     */
    public static boolean headerDirty;
    /**
     * The tick methods draw the player's row only while this is set.
     */
    public static boolean playerHandShown;
    /**
     * While set, tickDuel uses its two-row showdown layout, and drawTableLayers repaints the whole
     * lower area in mode 0.
     */
    public static boolean opponentHandShown;
    /**
     * Index of the message the speech bubble shows.
     */
    public static int messageHead;
    /**
     * Index the next queueMessage writes to. Head equal to tail means the ring is empty, so at
     * most four unread messages fit in the five slots.
     */
    public static int messageTail;
    public static String[] messageQueue = new String[5];
    /**
     * Per button index: true draws button sprite 1 and false sprite 0 in drawMenuItems.
     */
    public static boolean[] optionEnabled = new boolean[9];
    /**
     * menuStart and menuEnd bound the half-open range of button indices that drawMenuItems shows
     * and that handleMenuInput cycles through when not confirming.
     */
    public static int menuStart;
    public static int menuEnd;
    /**
     * Set on the first duel state-6 frame after every opponent slot is face up, so the 3500 wait
     * before state 18 starts from zero only once per showdown.
     */
    public static boolean showdownWaitStarted = false;
    /**
     * Set when twenty-one or wild poker enters state 19; until it is cleared, state 19 waits for a
     * key before calling PokerCanvas.updateRoundResult.
     */
    public static boolean roundEnded = false;
    public static Random random = new Random();
    /**
     * Duel raise sizes on buttons 2 to 5; decideBet rounds its raises onto the same four values.
     */
    public static int[] raiseAmounts = {10, 25, 50, 100};
    /**
     * Wager buttons in twenty-one and wild poker. Only options not above balance are offered, and
     * a balance below wagerOptions[0] ends play in both games.
     */
    public static int[] wagerOptions = {10, 20, 40};
    /**
     * Per-difficulty multiplier used for loanBaseCost and for the levelUpBalance steps.
     */
    public static final int[] levelMultipliers = {1, 2, 3, 4, 5};
    /**
     * Raises decideBet's outcomeBias odds and drawOpponentCards' chance of redrawing a high-card
     * hand.
     */
    public static final int[] aggressionTable = {7, 2, 0, 3, 1, 3};
    /**
     * Each point lowers decideBet's foldPercent by 4.
     */
    public static final int[] riskTable = {8, 6, 5, 3, 2, 2};
    /**
     * decideBet's maxBet, with halfBet as half of it.
     */
    public static final int[] betScales = {9, 7, 5, 6, 5, 4};
    public static final int[][] handExamples = {{8, 9, 10, 11, 12}, {29, 30, 31, 32, 33}, {10, 23, 36, 49, 13},
            {11, 37, 24, 29, 3}, {27, 29, 32, 37, 38}, {4, 31, 19, 20, 47}, {5, 31, 18, 19, 48}, {10, 36, 16, 42, 40},
            {12, 38, 43, 2, 34}};
    /**
     * Four header strings, filled by setInfoText and passed to drawTableLayers as its labels.
     */
    public static String[] infoLines = new String[4];
    /**
     * Whether the bubble was wanted on the previous frame; each tick compares it with
     * promptVisible to decide whether the prompt area needs repainting.
     */
    public static boolean wasPrompting = true;
    /**
     * Set during a tick by the states that want messageQueue[messageHead] shown. A change from the
     * previous frame sets redrawFlags bit 64, draws the bubble when it is now set, and lets the
     * next drawTableLayers repaint the prompt band.
     */
    public static boolean promptVisible = false;

    /**
     * When getString(111) is the same object as the literal "", the amount is followed by string
     * 112; otherwise string 111 goes in front of it.
     */
    public static final String formatAmount(int amount)
    {
        if (PokerCanvas.getString(111) == "")
        {
            return new StringBuffer().append(amount).append(PokerCanvas.getString(112)).toString();
        }
        return new StringBuffer().append(PokerCanvas.getString(111)).append(amount).toString();
    }

    /**
     * Remainder of Math.abs(random.nextInt()) by bound; a bound of 0 throws ArithmeticException.
     */
    public static final int randomBelow(int bound)
    {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Fills the four header lines for drawTableLayers. In practice mode they are label, value,
     * label, value for the balance and the pot.
     */
    public static final void setInfoText(int kind)
    {
        switch (kind)
        {
            // Kind 0 is the duel: balance and pot under strings 102 and 103, then opponentName and
            // opponentBalance.
            case 0:
                if (practiceMode)
                {
                    infoLines[0] = PokerCanvas.getString(102);
                    infoLines[1] = formatAmount(balance);
                    infoLines[2] = PokerCanvas.getString(103);
                    infoLines[3] = formatAmount(pot);
                    return ;
                }
                infoLines[0] = new StringBuffer().append(PokerCanvas.getString(102)).append(" ").append(formatAmount(balance)).toString();
                infoLines[1] = new StringBuffer().append(PokerCanvas.getString(103)).append(" ").append(formatAmount(pot)).toString();
                infoLines[2] = new StringBuffer().append(opponentName).append(PokerCanvas.getString(110)).toString();
                infoLines[3] = formatAmount(opponentBalance);
                return ;
            // Kinds 1 and 2 build the same lines: balance, pot under string 104, and
            // levelUpBalance under string 91. Any other kind leaves infoLines unchanged.
            case 1:
                if (practiceMode)
                {
                    infoLines[0] = PokerCanvas.getString(102);
                    infoLines[1] = formatAmount(balance);
                    infoLines[2] = PokerCanvas.getString(104);
                    infoLines[3] = formatAmount(pot);
                    return ;
                }
                infoLines[0] = new StringBuffer().append(PokerCanvas.getString(102)).append(" ").append(formatAmount(balance)).toString();
                infoLines[1] = new StringBuffer().append(PokerCanvas.getString(104)).append(" ").append(formatAmount(pot)).toString();
                infoLines[2] = new StringBuffer().append(PokerCanvas.getString(91)).append(PokerCanvas.getString(110)).toString();
                infoLines[3] = formatAmount(levelUpBalance);
                return ;
            case 2:
                if (practiceMode)
                {
                    infoLines[0] = PokerCanvas.getString(102);
                    infoLines[1] = formatAmount(balance);
                    infoLines[2] = PokerCanvas.getString(104);
                    infoLines[3] = formatAmount(pot);
                    return ;
                }
                infoLines[0] = new StringBuffer().append(PokerCanvas.getString(102)).append(" ").append(formatAmount(balance)).toString();
                infoLines[1] = new StringBuffer().append(PokerCanvas.getString(104)).append(" ").append(formatAmount(pot)).toString();
                infoLines[2] = new StringBuffer().append(PokerCanvas.getString(91)).append(PokerCanvas.getString(110)).toString();
                infoLines[3] = formatAmount(levelUpBalance);
                return ;
        }
    }

    /**
     * Repaints the table background in bands picked by selectedMode and redrawFlags, redraws the
     * header labels when they are dirty, and runs potTimer. The layouts follow the tick methods: 0
     * the duel's rows, 1 tickTwentyOne's growing rows, and 2 tickWildPoker's row shifted down by
     * half a card.
     */
    public static final void drawTableLayers(String[] labels, int layer)
    {
        if (PokerCanvas.selectedMode == 0)
        {
            // Bit 32 repaints the header strip, bit 64 the band between the header and the card
            // row where the bubble is drawn, and bit 16 the card row. Bits 16 and 64 are cleared
            // by the tick methods, and bit 32 is cleared below once the labels are redrawn.
            if ((PokerCanvas.redrawFlags & 32) != 0)
            {
                PokerCanvas.gfx.setClip(0, 0, 176, 10 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height);
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            if ((PokerCanvas.redrawFlags & 64) != 0)
            {
                PokerCanvas.gfx.setClip(0, 8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height, 176, PokerCanvas.singleRowY - (8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height));
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            if ((PokerCanvas.redrawFlags & 16) != 0)
            {
                PokerCanvas.gfx.setClip(0, PokerCanvas.singleRowY, 176, PokerCanvas.spriteSets[0].getHeightAt(0));
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            // In the showdown layout everything from two label heights above the opponent row's
            // frame down to the bottom is repainted each frame; this leaves room for the hand
            // names drawn by tickDuel state 6.
            if (PokerCanvas.tableState == 9 || opponentHandShown)
            {
                int top = PokerCanvas.twoRowCenterY - (PokerCanvas.tableSprites.getHeightAt(5) - PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) - (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) - (PokerCanvas.tableSprites.getImageHeight(8) << 1);
                PokerCanvas.gfx.setClip(0, top, 176, 220 - top);
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            // With a single row, only the area under that row is repainted each frame.
            if (!opponentHandShown && PokerCanvas.tableState != 9)
            {
                PokerCanvas.gfx.setClip(0, PokerCanvas.singleRowY + PokerCanvas.spriteSets[0].getHeightAt(0), 176, 220 - (PokerCanvas.singleRowY + PokerCanvas.spriteSets[0].getHeightAt(0)));
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
        }
        // Same bands as mode 0, but moved down by half a card height, and the area under the row
        // is repainted every frame.
        if (PokerCanvas.selectedMode == 2)
        {
            if ((PokerCanvas.redrawFlags & 32) != 0)
            {
                PokerCanvas.gfx.setClip(0, 0, 176, 8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height);
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            if ((PokerCanvas.redrawFlags & 64) != 0)
            {
                PokerCanvas.gfx.setClip(0, 8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height, 176,
                    PokerCanvas.singleRowY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) - (8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height));
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            if ((PokerCanvas.redrawFlags & 16) != 0)
            {
                PokerCanvas.gfx.setClip(0, PokerCanvas.singleRowY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1), 176, PokerCanvas.spriteSets[0].getHeightAt(0));
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            PokerCanvas.gfx.setClip(0, PokerCanvas.singleRowY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) + PokerCanvas.spriteSets[0].getHeightAt(0), 176,
                220 - (PokerCanvas.singleRowY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) + PokerCanvas.spriteSets[0].getHeightAt(0)));
            PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
        }
        // The mode 1 prompt band ends where tickTwentyOne's opponent row begins; tickTwentyOne
        // clips to the same rectangle before drawing its bubble.
        if (PokerCanvas.selectedMode == 1)
        {
            if ((PokerCanvas.redrawFlags & 32) != 0)
            {
                PokerCanvas.gfx.setClip(0, 0, 176, 8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height);
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            if ((PokerCanvas.redrawFlags & 64) != 0)
            {
                PokerCanvas.gfx.setClip(0, 8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height, 176,
                    PokerCanvas.twoRowCenterY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) - PokerCanvas.buttonSprites.getImageHeight(0) - PokerCanvas.spriteSets[0].getHeightAt(0) - (8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height));
                PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            }
            // Everything from the opponent row down to the bottom is repainted each frame, since
            // both rows can grow sideways as cards are added.
            PokerCanvas.gfx.setClip(0, PokerCanvas.twoRowCenterY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) - PokerCanvas.buttonSprites.getImageHeight(0) - PokerCanvas.spriteSets[0].getHeightAt(0), 176,
                220 - (PokerCanvas.twoRowCenterY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) - PokerCanvas.buttonSprites.getImageHeight(0) - PokerCanvas.spriteSets[0].getHeightAt(0)));
            PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
        }
        if (headerDirty && (PokerCanvas.redrawFlags & 32) != 0)
        {
            // Masking with -33 clears bit 32, so the labels are drawn once per dirty header rather
            // than every frame.
            PokerCanvas.redrawFlags &= -33;
            int labelBoxHeight = PokerCanvas.tableSprites.getImageHeight(0);
            int labelBoxWidth = PokerCanvas.tableSprites.getImageWidth(0);
            int[] widths = new int[4];
            // Each label is measured, with a 20-pixel minimum so short values still get a full
            // box. The left boxes end at width + 8 and the right boxes start at 176 - width - 8, a
            // few pixels past each text.
            for (int k = 0; k < widths.length; k++)
            {
                widths[k] = PokerCanvas.menuFont.measureWidth(labels[k]);
                if (widths[k] < 20)
                {
                    widths[k] = 20;
                }
            }
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 0, widths[0] - labelBoxWidth + 5 + 3, 3, 0, 0, 0);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 0, widths[1] - labelBoxWidth + 5 + 3, 9 + labelBoxHeight, 0, 0, 0);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 0, 176 - widths[2] - 5 - 3, 3, 0, 0, 0);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 0, 176 - widths[3] - 5 - 3, 9 + labelBoxHeight, 0, 0, 0);
            PokerCanvas.menuFont.drawText(PokerCanvas.gfx, labels[0], 2, 2, 4);
            PokerCanvas.menuFont.drawText(PokerCanvas.gfx, labels[1], 2, 8 + labelBoxHeight, 4);
            PokerCanvas.menuFont.drawText(PokerCanvas.gfx, labels[2], 174, 2, 8);
            PokerCanvas.menuFont.drawText(PokerCanvas.gfx, labels[3], 174, 8 + labelBoxHeight, 8);
        }
        if (levelViewKeyEnabled)
        {
            PokerCanvas.drawSoftKeys(-1, 15);
        }
        // Counts down only while positive. On the first frame at or below zero it is parked at
        // Long.MIN_VALUE. startPotTimer makes it positive again, and a key press sets it to 0 so it
        // is parked on the next frame.
        if (potTimer > 0)
        {
            potTimer -= PokerCanvas.frameDelta;
            return ;
        }
        if (potTimer != Long.MIN_VALUE)
        {
            potTimer = Long.MIN_VALUE;
        }
    }

    /**
     * Places a button in a grid three cells wide. x = ((cell % 3) * (4 * buttonWidth +
     * buttonSpareWidth) + buttonSpareWidth) >> 2, as + binds tighter than >>. For example,
     * buttonWidth 50 and buttonSpareWidth 26 give columns at 6, 63 and 119, and each row is
     * buttonHeight + 2 lower. The index picks the button sprite.
     */
    public static final void drawMenuItem(int index, int cell, String text, boolean setCursor)
    {
        int x = cell % 3 * (PokerCanvas.buttonWidth * 4 + PokerCanvas.buttonSpareWidth) + PokerCanvas.buttonSpareWidth >> 2;
        int y = PokerCanvas.buttonRowsTop + cell / 3 * (PokerCanvas.buttonHeight + 2);
        PokerCanvas.gfx.setClip(x, y, PokerCanvas.buttonSprites.getImageWidth(index), PokerCanvas.buttonSprites.getHeightAt(index));
        PokerCanvas.buttonSprites.drawSprite(PokerCanvas.gfx, index, x, y, 0, 0, 0);
        PokerCanvas.menuFont.drawText(PokerCanvas.gfx, text, x + (PokerCanvas.buttonWidth >> 1), y + (PokerCanvas.buttonSprites.getHeightAt(index) >> 2) - 1, 1);
        // setCursor moves PokerCanvas's cursor to an eighth of a button width and a quarter of a
        // button height inside the button.
        if (setCursor)
        {
            PokerCanvas.cursorX = x + (PokerCanvas.buttonWidth >> 3);
            PokerCanvas.cursorY = y + (PokerCanvas.buttonHeight >> 2);
        }
    }

    /**
     * Writes at tail without a fullness check. Callers must keep at most four messages waiting: a
     * fifth makes tail reach head, and the ring then reads as empty.
     */
    public static final void queueMessage(String message)
    {
        messageQueue[messageTail] = message;
        messageTail = (messageTail + 1) % messageQueue.length;
    }

    /**
     * Drops the shown message; an empty ring stays as it is.
     */
    public static final void advanceMessage()
    {
        if (messageHead != messageTail)
        {
            messageHead = (messageHead + 1) % messageQueue.length;
        }
    }

    // Takes a random card that is still left in the deck.
    public static final int drawCard()
    {
        // target is a position among the cards still available. The loop counts only available
        // codes, so it takes the target-th available code in ascending order: with 3 left at 4, 17
        // and 40, target 1 takes 17. deckSize must be positive and match the true entries in
        // cardAvailable, since randomBelow(0) throws.
        int target = randomBelow(deckSize);
        int count = 0;
        int pos;
        for (pos = 0; pos < 52; pos++)
        {
            if (count == target && cardAvailable[pos])
            {
                cardAvailable[pos] = false;
                break;
            }
            if (cardAvailable[pos])
            {
                count++;
            }
        }
        deckSize--;
        return pos;
    }

    /**
     * True for codes 0 to 25, the first two suits; drawHand uses it to choose turning frame set 0
     * over set 1.
     */
    private static boolean isValidRankIndex(int index)
    {
        if (index >= 0 && index < 26)
        {
            return true;
        }
        return false;
    }

    /**
     * Draws one row of cards and moves states[slot] one step by turnDirection per call. A slot
     * of -1 animates nothing. With highlightMode on, the matching highlight array must be at least
     * as long as cards.
     */
    public static final void drawHand(int[] cards, int[] states, int slot, int startX, int spacing, int y, boolean highlight)
    {
        // marks stays null with highlightMode off. With it on, the chosen array is indexed for
        // each face-up card, so it must exist and cover the hand.
        boolean[] marks = null;
        if (highlightMode)
        {
            // Arrays compare by identity here. playerHighlights is chosen only when the playerHand
            // array itself is passed.
            if (cards.equals(playerHand))
            {
                marks = playerHighlights;
            }
            else
            {
                marks = opponentHighlights;
            }
        }
        // stateTimer grows by frameDelta, and once it is not negative the selected slot steps by
        // turnDirection on every frame. Callers set it to 0 when they start a turn. A step that
        // would leave 0 to 6 is undone, so a slot rests at 0 or 6. A slot at -1 steps to 0 first.
        if (slot != -1)
        {
            PokerCanvas.stateTimer += PokerCanvas.frameDelta;
            if (PokerCanvas.stateTimer >= 0)
            {
                states[slot] += turnDirection;
                if (states[slot] < 0 || states[slot] > 6)
                {
                    states[slot] -= turnDirection;
                }
            }
        }
        if (slot != -1)
        {
            // animations[0] advances only on frames where some slot is selected.
            PokerCanvas.animations[0].tick();
        }
        int drawX = startX;
        // In the duel's draw selection and wild poker's hold selection, a strip two cards wide is
        // repainted. It runs from one card width left of card slotIndex to that card's right edge.
        // Cards slotIndex - 1 and slotIndex, which the loop redraws in these states, then land on
        // a clean background as the selection moves.
        if (PokerCanvas.selectedMode == 0 && PokerCanvas.tableState == 5)
        {
            PokerCanvas.gfx.setClip(drawX + PokerCanvas.slotIndex * (PokerCanvas.spriteSets[0].getWidthAt(0) + spacing) - PokerCanvas.spriteSets[0].getWidthAt(0), y, PokerCanvas.spriteSets[0].getWidthAt(0) << 1,
                PokerCanvas.spriteSets[0].getHeightAt(0) + 1);
            PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            PokerCanvas.gfx.setClip(drawX + PokerCanvas.slotIndex * (PokerCanvas.spriteSets[0].getWidthAt(0) + spacing) - PokerCanvas.spriteSets[0].getWidthAt(0), y, PokerCanvas.spriteSets[0].getWidthAt(0) << 1,
                PokerCanvas.spriteSets[0].getHeightAt(0) + 1);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 1, 88, PokerCanvas.singleRowY - (PokerCanvas.tableSprites.getHeightAt(5) - PokerCanvas.spriteSets[0].getHeightAt(0) >> 1), 0, 0, 0);
        }
        if (PokerCanvas.selectedMode == 2 && PokerCanvas.tableState == 2)
        {
            PokerCanvas.gfx.setClip(drawX + PokerCanvas.slotIndex * (PokerCanvas.spriteSets[0].getWidthAt(0) + spacing) - PokerCanvas.spriteSets[0].getWidthAt(0), y, PokerCanvas.spriteSets[0].getWidthAt(0) << 1,
                PokerCanvas.spriteSets[0].getHeightAt(0) + 1);
            PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            PokerCanvas.gfx.setClip(drawX + PokerCanvas.slotIndex * (PokerCanvas.spriteSets[0].getWidthAt(0) + spacing) - PokerCanvas.spriteSets[0].getWidthAt(0), y, PokerCanvas.spriteSets[0].getWidthAt(0) << 1,
                PokerCanvas.spriteSets[0].getHeightAt(0) + 1);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 1, 88, PokerCanvas.singleRowY - (PokerCanvas.tableSprites.getHeightAt(5) - PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1), 0, 0, 0);
        }
        // The loop walks cards.length entries, so states must be at least as long. x advances for
        // every slot, including empty ones at -1, which draw nothing.
        for (int k = 0; k < cards.length; k++)
        {
            // A settled face-down card is drawn as frame 1 in twenty-one's mode, when flagged, or
            // when it sits next to the selection. Outside tableState 6, drawing it clears its
            // flag.
            if (states[k] == 0 && (PokerCanvas.selectedMode == 1 || needsRedraw[k] || PokerCanvas.selectedMode == 0 && PokerCanvas.tableState == 5 && (PokerCanvas.slotIndex == k || PokerCanvas.slotIndex - 1 == k)
                || PokerCanvas.selectedMode == 2 && PokerCanvas.tableState == 2 && (PokerCanvas.slotIndex == k || PokerCanvas.slotIndex - 1 == k)))
            {
                PokerCanvas.gfx.setClip(drawX, y + 1, PokerCanvas.spriteSets[0].getWidthAt(0), PokerCanvas.spriteSets[0].getHeightAt(0));
                PokerCanvas.spriteSets[0].drawFrameAt(PokerCanvas.gfx, 1, drawX, y + 1, 0);
                if (PokerCanvas.tableState != 6)
                {
                    needsRedraw[k] = false;
                }
            }
            // The palette goes back to -1 before each card, so a tint set for one card does not
            // carry to the next.
            PokerCanvas.spriteSets[0].paletteIndex = -1;
            if (states[k] == 6 && (PokerCanvas.selectedMode == 1 || needsRedraw[k] || PokerCanvas.selectedMode == 0 && PokerCanvas.tableState == 5 && (PokerCanvas.slotIndex == k || PokerCanvas.slotIndex - 1 == k)
                || PokerCanvas.selectedMode == 2 && PokerCanvas.tableState == 2 && (PokerCanvas.slotIndex == k || PokerCanvas.slotIndex - 1 == k)))
            {
                // While highlighting, a face-up card whose mark is false is drawn with palette 0.
                if (highlightMode)
                {
                    if (!marks[k])
                    {
                        PokerCanvas.spriteSets[0].paletteIndex = 0;
                    }
                }
                PokerCanvas.gfx.setClip(drawX, y, PokerCanvas.spriteSets[0].getWidthAt(0), PokerCanvas.spriteSets[0].getHeightAt(0));
                PokerCanvas.spriteSets[0].drawSprite(PokerCanvas.gfx, 0 + cards[k], drawX, y, 0, 0, 0);
                // In wild poker, cards of rank 0 get table sprite 12 centred on them.
                if (PokerCanvas.selectedMode == 2 && cards[k] % 13 == 0)
                {
                    PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 12, drawX + (PokerCanvas.spriteSets[0].getWidthAt(0) - PokerCanvas.tableSprites.getImageWidth(12) >> 1),
                        y + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) - (PokerCanvas.tableSprites.getImageHeight(12) >> 1), 0, 0, 0);
                }
                if (PokerCanvas.tableState != 6)
                {
                    needsRedraw[k] = false;
                }
            }
            else if (states[k] > 0 && states[k] < 6)
            {
                // A turning card flags its slot, so it is drawn once more when it settles at 0 or
                // 6. Its area is repainted first in the duel's single-row layout and in wild
                // poker.
                needsRedraw[k] = true;
                if (!opponentHandShown && PokerCanvas.selectedMode == 0)
                {
                    PokerCanvas.gfx.setClip(drawX, y - 1, PokerCanvas.spriteSets[0].getWidthAt(0), PokerCanvas.spriteSets[0].getHeightAt(0) + 1);
                    PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
                    PokerCanvas.gfx.setClip(drawX, y - 1, PokerCanvas.spriteSets[0].getWidthAt(0), PokerCanvas.spriteSets[0].getHeightAt(0) + 1);
                    PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 1, 88, PokerCanvas.singleRowY - (PokerCanvas.tableSprites.getHeightAt(5) - PokerCanvas.spriteSets[0].getHeightAt(0) >> 1), 0, 0, 0);
                }
                if (PokerCanvas.selectedMode == 2)
                {
                    PokerCanvas.gfx.setClip(drawX, y - 1, PokerCanvas.spriteSets[0].getWidthAt(0), PokerCanvas.spriteSets[0].getHeightAt(0) + 1);
                    PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
                    PokerCanvas.gfx.setClip(drawX, y - 1, PokerCanvas.spriteSets[0].getWidthAt(0), PokerCanvas.spriteSets[0].getHeightAt(0) + 1);
                    PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 1, 88, PokerCanvas.singleRowY - (PokerCanvas.tableSprites.getHeightAt(5) - PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1), 0, 0, 0);
                }
                PokerCanvas.gfx.setClip(drawX, y, PokerCanvas.spriteSets[0].getWidthAt(0), PokerCanvas.spriteSets[0].getHeightAt(0));
                // Frame states / 2 gives 0, 1, 1, 2, 2 for states 1 to 5. Codes 0 to 25 use frame
                // set 0 and the rest set 1.
                if (isValidRankIndex(cards[k]))
                {
                    PokerCanvas.spriteSets[0].drawFrameStep(PokerCanvas.gfx, 0, states[k] / 2, drawX + 1, y + 1, 0, 0, 0);
                }
                else
                {
                    PokerCanvas.spriteSets[0].drawFrameStep(PokerCanvas.gfx, 1, states[k] / 2, drawX + 1, y + 1, 0, 0, 0);
                }
            }
            drawX += PokerCanvas.spriteSets[0].getWidthAt(0) + spacing;
        }
    }

    /**
     * Starts the 2000 countdown that drawTableLayers runs; the argument does not change it.
     */
    public static final void startPotTimer(int ms)
    {
        potTimer = 2000;
    }

    /**
     * Clears the per-round betting figures so the next decideBet recomputes them. With
     * clearSelection it also resets outcomeBias to -1, so a new roll is made.
     */
    public static final void resetState(boolean clearSelection)
    {
        if (clearSelection)
        {
            outcomeBias = -1;
        }
        evaluated = false;
        actionLimit = 0;
        actionCount = 0;
    }

    /**
     * Returns the opponent's move: -1 to drop out, 0 to check or call, or a raise of 10, 25, 50 or
     * 100. currentBet is what the opponent already has in, and raise is the amount it must match.
     */
    private static int decideBet(int[] hand, int handValue, int currentBet, int raise)
    {
        // A negative amount to match, when the opponent is ahead, counts as nothing to match.
        if (raise < 0)
        {
            raise = 0;
        }
        int maxBet = betScales[difficulty];
        int halfBet = betScales[difficulty] >> 1;
        // betScales entries are at least 4, but both values are kept at 1 or more so randomBelow
        // never gets 0. Difficulty 0 gives maxBet 9 and halfBet 4.
        if (maxBet == 0)
        {
            maxBet = 1;
        }
        if (halfBet == 0)
        {
            halfBet = 1;
        }
        if (!evaluated)
        {
            int handRank;
            // handRank is the category in millions, and rankDiff is how far the category is from 5
            // (a flush). A pair scores category 1, so rankDiff is 4.
            int rankDiff = Math.abs((handRank = handValue - handValue % 1000000) / 1000000 - 5);
            int sizeFactor;
            // Below a straight the hand value is scaled by 16, from a straight up by 50. Even
            // 9000000 * 50 stays within int.
            if (handValue < 4000000)
            {
                sizeFactor = 16;
            }
            else
            {
                sizeFactor = 50;
            }
            // For example, a pair at 1000100 gives 16001600 / 9000000 + 1 = 2, and a straight at
            // 4000008 gives 22 + 1 = 23.
            int stakeIndex = handValue * sizeFactor / 9000000 + 1;
            evaluated = true;
            if (outcomeBias == -1)
            {
                // The bias is rolled once per hand. At difficulty 0 with a high card, 7 + 5 = 12,
                // so the chance is 12 in 60.
                outcomeBias = (randomBelow(60) < aggressionTable[difficulty] + rankDiff) ? 1 : 0;
            }
            // With bias 1, hands below a straight get a cap raised by rankDiff and maxBet + 1
            // raising decisions. Stronger hands get a cap lowered by rankDiff, though never below
            // 100, and a random 1 to maxBet decisions. At difficulty 0, a high card with bias 1
            // gets a cap of 200 to 260 and a limit of 10.
            if (outcomeBias == 1)
            {
                if (handRank < 4000000)
                {
                    betCap = (stakeIndex + halfBet + randomBelow(halfBet) + rankDiff) * 20;
                    actionLimit = maxBet + 1;
                }
                else
                {
                    betCap = (stakeIndex + halfBet + randomBelow(halfBet) - rankDiff) * 20;
                    if (betCap < 100)
                    {
                        betCap = 100;
                    }
                    actionLimit = randomBelow(maxBet) + 1;
                }
            }
            else
            {
                // With bias 0 the cap is based on stakeIndex and halfBet alone, with halfBet + 1
                // decisions; a difficulty 0 high card gets 100 to 160 and a limit of 5.
                betCap = (stakeIndex + halfBet + randomBelow(halfBet)) * 20;
                actionLimit = halfBet + 1;
            }
            // foldPercent = 60 - 4 * riskTable - 8 * category, floored at 0. At difficulty 0 a
            // pair gives 60 - 32 - 8 = 20, and a straight falls below zero and becomes 0.
            foldPercent = 60 + riskTable[difficulty] * -4;
            foldPercent -= handRank / 1000000 * 8;
            if (foldPercent < 0)
            {
                foldPercent = 0;
            }
        }
        int bet;
        // A raise candidate below maxBet * 12, lifted to at least 10; difficulty 0 draws from 0 to
        // 107.
        if ((bet = randomBelow(maxBet * 12)) < 10)
        {
            bet = 10;
        }
        // The larger the amount to match, the likelier a drop out: the full foldPercent from 100
        // up, half of it from 50 up.
        if (raise >= 100)
        {
            if (randomBelow(100) < foldPercent)
            {
                bet = -1;
            }
        }
        else if (raise >= 50)
        {
            if (randomBelow(100) < foldPercent >> 1)
            {
                bet = -1;
            }
            // Between 50 and 99, a drop out can still turn into a call when the amount is below a
            // random share of pot - raise.
            if (bet == -1)
            {
                if (raise < randomBelow(pot - raise))
                {
                    bet = 0;
                }
            }
        }
        // With nothing put in yet, a lost risk roll checks when nothing is to be matched (and
        // doubles foldPercent until the next evaluation), or drops out otherwise. Raising also
        // stops after actionLimit decisions, or once currentBet + raise would pass betCap.
        if (bet > 0)
        {
            if (currentBet == 0 && randomBelow(100) < foldPercent)
            {
                if (raise == 0)
                {
                    foldPercent *= 2;
                    bet = 0;
                }
                else
                {
                    bet = -1;
                }
            }
            else if (actionCount >= actionLimit)
            {
                bet = 0;
            }
            else if (currentBet + raise > betCap)
            {
                bet = 0;
            }
        }
        // Counted on every call, whatever the result, so the actionLimit check above sees
        // decisions and not raises.
        actionCount++;
        if (bet > 0)
        {
            // Once opponentLoans is above 1, no further raise is made.
            if (opponentLoans > 1)
            {
                return 0;
            }
            // A candidate below the amount to match has that amount added, and the sum is then
            // rounded onto the raise sizes: 30 becomes 25, and 12 plus a raise of 50 makes 62,
            // which becomes 50.
            if (bet < raise)
            {
                bet += raise;
            }
            if (bet <= 15)
            {
                return 10;
            }
            if (bet <= 45)
            {
                return 25;
            }
            if (bet <= 90)
            {
                return 50;
            }
            return 100;
        }
        // Here bet is -1 to drop out or 0 to check or call.
        return bet;
    }

    /**
     * Replaces some of the opponent's five cards with fresh draws and returns how many were
     * replaced; tickDuel state 7 picks its message from the count.
     */
    private static int drawOpponentCards(int[] cards)
    {
        // The hand is sorted highest rank first and then scored. Scoring refills rankCounts and
        // suitCounts, which every find helper below reads, so it must come first.
        sortByRank(cards);
        int total;
        int kicker = (total = evaluateHandValue(cards)) % 1000000;
        int category;
        int[] indices;
        int straightDiscard;
        int count;
        // The category is the total without its tie-break part.
        switch (category = total - kicker)
        {
            // For a high card or a pair, a four-card flush is tried first, then a straight draw,
            // then findDiscardIndex; each replaces one card.
            case 0:
            case 1000000:
                count = 0;
                int discardIdx;
                if ((discardIdx = findFlushDiscard(cards)) != -1)
                {
                    cards[discardIdx] = drawCard();
                    count = 1;
                }
                else if ((straightDiscard = findStraightDiscard(cards)) != -1)
                {
                    cards[straightDiscard] = drawCard();
                    count = 1;
                }
                else
                {
                    int otherDiscard;
                    if ((otherDiscard = findDiscardIndex(cards)) != -1)
                    {
                        cards[otherDiscard] = drawCard();
                        count = 1;
                    }
                    else if (category == 1000000)
                    {
                        // With a plain pair, the three other cards are replaced, or with bias 1 a
                        // random 0 to 2 of them. As the hand is sorted, the highest of those go
                        // first.
                        indices = findNonPairIndices(cards);
                        int replaceCount = 3;
                        if (outcomeBias == 1)
                        {
                            replaceCount = randomBelow(3);
                        }
                        for (int j = 0; j < replaceCount; j++)
                        {
                            cards[indices[j]] = drawCard();
                        }
                        return replaceCount;
                    }
                    else if (outcomeBias == 0 || randomBelow(10) < aggressionTable[difficulty])
                    {
                        for (int k = 0; k < 5; k++)
                        {
                            if (cards[k] % 13 < 9)
                            {
                                count++;
                                cards[k] = drawCard();
                            }
                        }
                    }
                }
                return count;
            case 2000000:
                // Two pair replaces the single card, and three of a kind replaces the two others.
                // Straights and better stand.
                cards[findSingleIndex(cards)] = drawCard();
                return 1;
            case 3000000:
                indices = findNonTripleIndices(cards);
                cards[indices[0]] = drawCard();
                cards[indices[1]] = drawCard();
                return 2;
            default:
                return 0;
        }
    }

    private static int classifyHand(int[] cards)
    {
        return classifyHandMarked(cards, null);
    }

    // Cards of rank 0 are wild here; only the hand category is returned.
    private static int classifyHandMarked(int[] cards, boolean[] marks)
    {
        // marks is cleared when given, and the marking blocks below set only the cards that make
        // up the returned category.
        int marking = 0;
        if (marks != null)
        {
            marking = 1;
            for (int k = 0; k < marks.length; k++)
            {
                marks[k] = false;
            }
        }
        int flush = 0;
        int straight = 1;
        int hasFour = 0;
        int fourRank = 0;
        int hasThree = 0;
        int threeRank = 0;
        int pairCount = 0;
        int fiveKind = 0;
        int[] pairRanks = {0, 0};
        byte minRank = 100;
        byte maxRank = 0;
        for (int i = 0; i < 13; i++)
        {
            rankCounts[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
            suitCounts[i] = 0;
        }
        // Wild rank 0 cards are counted in rankCounts[0] but not in suitCounts, minRank or
        // maxRank, so they never block a flush or widen a straight's range.
        for (int i = 0; i < 5; i++)
        {
            int rank = cards[i] % 13;
            int suit = cards[i] / 13;
            rankCounts[rank]++;
            if (rank > 0)
            {
                suitCounts[suit]++;
                if (rank < minRank)
                {
                    minRank = (byte)rank;
                }
                if (rank > maxRank)
                {
                    maxRank = (byte)rank;
                }
            }
        }
        int runStart = -1;
        byte wildCount = rankCounts[0];
        int gapTotal = 0;
        // Natural singletons from rank 1 up form the straight. Each gap between them is added to
        // gapTotal and allowed while the total stays within wildCount, so ranks 3, 4, 6 and 7 with
        // one wild remain a straight. A repeated rank ends it, and rank 12 is not joined to rank
        // 1.
        for (int rank = 1; rank < 13; rank++)
        {
            switch (rankCounts[rank])
            {
                case 1:
                    if (runStart == -1 && straight != 0)
                    {
                        runStart = rank;
                    }
                    else if (rank == runStart + 1)
                    {
                        runStart = rank;
                    }
                    else if ((gapTotal += rank - (runStart + 1)) > wildCount)
                    {
                        straight = 0;
                    }
                    else
                    {
                        runStart = rank;
                    }
                    break;
                case 2:
                    straight = 0;
                    pairRanks[pairCount] = rank;
                    pairCount++;
                    break;
                case 3:
                    straight = 0;
                    hasThree = 1;
                    threeRank = rank;
                    break;
                case 4:
                    straight = 0;
                    hasFour = 1;
                    fourRank = rank;
                    break;
            }
        }
        for (int suit = 0; suit < 4; suit++)
        {
            // A suit makes a flush when its natural cards plus the wilds reach five, e.g. four of
            // one suit and one wild.
            if (suitCounts[suit] == 5 || suitCounts[suit] + wildCount == 5)
            {
                flush = 1;
            }
        }
        // Wilds extend the largest natural group: kindBase + wildCount gives the new group size. A
        // pair plus one wild makes three, and the pair is taken off pairCount. Two pair plus one
        // wild thus leaves a triple and a pair, a full house. A sum of 2 (one wild, no group) adds
        // nothing.
        if (wildCount > 0)
        {
            int kindBase = 1;
            if (hasFour != 0)
            {
                kindBase = 4;
            }
            else if (hasThree != 0)
            {
                kindBase = 3;
            }
            else if (pairCount > 0)
            {
                kindBase = 2;
            }
            switch (kindBase + wildCount)
            {
                case 3:
                    hasThree = 1;
                    if (pairCount > 0)
                    {
                        pairCount--;
                    }
                    // For the highlights, one wild with two natural pairs takes the higher pair,
                    // one wild with a single pair takes that pair, and two wilds take the highest
                    // natural rank.
                    if (marking != 0)
                    {
                        switch (wildCount)
                        {
                            case 1:
                                if (pairCount > 0)
                                {
                                    threeRank = Math.max(pairRanks[0], pairRanks[1]);
                                }
                                else
                                {
                                    threeRank = pairRanks[0];
                                }
                                break;
                            case 2:
                                threeRank = 0;
                                for (int scan = 0; scan < cards.length; scan++)
                                {
                                    if (cards[scan] % 13 != 0 && cards[scan] % 13 > threeRank)
                                    {
                                        threeRank = cards[scan] % 13;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case 4:
                    hasFour = 1;
                    // For the highlights, the four's rank is the triple's rank with one wild, the
                    // pair's rank with two, and the highest natural rank with three.
                    if (marking != 0)
                    {
                        switch (wildCount)
                        {
                            case 1:
                                fourRank = threeRank;
                                break;
                            case 2:
                                fourRank = pairRanks[0];
                                break;
                            case 3:
                                fourRank = 0;
                                for (int scan = 0; scan < cards.length; scan++)
                                {
                                    if (cards[scan] % 13 != 0 && cards[scan] % 13 > fourRank)
                                    {
                                        fourRank = cards[scan] % 13;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case 5:
                    fiveKind = 1;
                    break;
            }
        }
        // The checks run from the best category down. A straight flush reaching rank 12 scores
        // 9000000 only with no wilds. Four wilds score 8750000 with any fifth card. A wild
        // straight flush that reaches 12 (top rank 12, or lowest natural rank 8) scores 8500000,
        // five of a kind 8250000, and other straight flushes 8000000.
        if (straight != 0 && flush != 0 && maxRank == 12)
        {
            if (wildCount == 0)
            {
                if (marking != 0)
                {
                    for (int k = 0; k < marks.length; k++)
                    {
                        marks[k] = true;
                    }
                }
                return 9000000;
            }
        }
        if (wildCount == 4)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 8750000;
        }
        if (straight != 0 && flush != 0 && (maxRank == 12 || minRank == 8))
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 8500000;
        }
        if (fiveKind != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 8250000;
        }
        if (straight != 0 && flush != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 8000000;
        }
        if (hasFour != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    if (cards[k] % 13 == fourRank || cards[k] % 13 == 0)
                    {
                        marks[k] = true;
                    }
                }
            }
            return 7000000;
        }
        if (hasThree != 0 && pairCount == 1)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 6000000;
        }
        if (flush != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 5000000;
        }
        if (straight != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 4000000;
        }
        if (hasThree != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    if (cards[k] % 13 == threeRank || cards[k] % 13 == 0)
                    {
                        marks[k] = true;
                    }
                }
            }
            return 3000000;
        }
        if (pairCount == 2)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    if (cards[k] % 13 == pairRanks[0] || cards[k] % 13 == pairRanks[1] || cards[k] % 13 == 0)
                    {
                        marks[k] = true;
                    }
                }
            }
            return 2000000;
        }
        // Nothing below two pair scores, so a lone natural pair returns 0, the same as a high
        // card.
        return 0;
    }

    /**
     * Repeated adjacent swaps leave the highest rank first. Only a strictly higher rank swaps, so
     * equal ranks keep their order.
     */
    private static void sortByRank(int[] cards)
    {
        for (int i = 0; i < cards.length; i++)
        {
            for (int j = 1; j < cards.length; j++)
            {
                if (cards[j] % 13 > cards[j - 1] % 13)
                {
                    int tmp = cards[j - 1];
                    cards[j - 1] = cards[j];
                    cards[j] = tmp;
                }
            }
        }
    }

    /**
     * Reads suitCounts from the last scoring; when four cards share a suit it returns the index of
     * the first card of another suit, and otherwise -1.
     */
    private static int findFlushDiscard(int[] cards)
    {
        for (int suit = 0; suit < 4; suit++)
        {
            if (suitCounts[suit] == 4)
            {
                for (int k = 0; k < 5; k++)
                {
                    if (cards[k] / 13 != suit)
                    {
                        return k;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Expects exactly one pair: the lowest rank with a count of 2 is taken, and the three other
     * indices fill the array in hand order.
     */
    private static int[] findNonPairIndices(int[] cards)
    {
        int[] slots = new int[3];
        int pairRank = -1;
        int n = 0;
        for (int rank = 0; rank < 13; rank++)
        {
            if (rankCounts[rank] == 2)
            {
                pairRank = rank;
                break;
            }
        }
        for (int k = 0; k < 5; k++)
        {
            if (cards[k] % 13 != pairRank)
            {
                slots[n] = k;
                n++;
            }
        }
        return slots;
    }

    /**
     * Expects exactly one triple; the two other indices fill the array in hand order.
     */
    private static int[] findNonTripleIndices(int[] cards)
    {
        int[] slots = new int[2];
        int tripleRank = -1;
        int n = 0;
        for (int rank = 0; rank < 13; rank++)
        {
            if (rankCounts[rank] == 3)
            {
                tripleRank = rank;
                break;
            }
        }
        for (int k = 0; k < 5; k++)
        {
            if (cards[k] % 13 != tripleRank)
            {
                slots[n] = k;
                n++;
            }
        }
        return slots;
    }

    /**
     * With two pair exactly one rank has a count of 1, and the first card of that rank is
     * returned; 0 when no such rank exists.
     */
    private static int findSingleIndex(int[] cards)
    {
        int singleRank = -1;
        for (int rank = 0; rank < 13; rank++)
        {
            if (rankCounts[rank] == 1)
            {
                singleRank = rank;
                break;
            }
        }
        for (int k = 0; k < 5; k++)
        {
            if (cards[k] % 13 == singleRank)
            {
                return k;
            }
        }
        return 0;
    }

    /**
     * Looks for four ranks in a row with one stray card and returns the stray's index, or -1.
     * Ranks 5, 6, 7, 8, 11 discard the 11; ranks 0, 5, 6, 7, 8 discard the 0; ranks 5, 5, 6, 7, 8
     * discard one 5.
     */
    private static int findStraightDiscard(int[] cards)
    {
        int firstRank = -1;
        int lastRank = -1;
        int runLen = 0;
        int gapUsed = 0;
        int hasPair = 0;
        int discardRank = -1;
        for (int rank = 0; rank < 13; rank++)
        {
            // The first card found starts the run; a paired rank anywhere becomes the discard.
            if (lastRank == -1)
            {
                if (rankCounts[rank] > 0)
                {
                    if (rankCounts[rank] > 1)
                    {
                        hasPair = 1;
                        discardRank = rank;
                    }
                    firstRank = rank;
                    lastRank = rank;
                    runLen++;
                }
            }
            else if (rankCounts[rank] > 0)
            {
                if (rankCounts[rank] > 1)
                {
                    hasPair = 1;
                    discardRank = rank;
                }
                if (rank == lastRank + 1)
                {
                    lastRank = rank;
                    runLen++;
                }
                else if (runLen == 1 && gapUsed == 0)
                {
                    discardRank = lastRank;
                    gapUsed = 1;
                    firstRank = rank;
                    lastRank = rank;
                }
                else
                {
                    // A second gap ends the search unless four in a row are already held, in which
                    // case this rank is the stray.
                    if (runLen != 4)
                    {
                        discardRank = -1;
                        break;
                    }
                    discardRank = rank;
                }
            }
        }
        if (discardRank != -1 || hasPair != 0 && runLen == 4)
        {
            // Only an open run is kept: one starting at rank 0 or ending at rank 12 gives -1, as
            // in 9, 10, 11, 12 plus a low card.
            if (runLen == 4 && firstRank != 0 && lastRank != 12)
            {
                for (int k = 0; k < 5; k++)
                {
                    if (cards[k] % 13 == discardRank)
                    {
                        return k;
                    }
                }
                return discardRank;
            }
            return -1;
        }
        return discardRank;
    }

    /**
     * Picks one card to replace for a hand with no flush or straight draw, or returns -1. When
     * ranks 0 to 3 or ranks 9 to 12 are all present, a card outside that group is discarded first,
     * then one of a repeated rank within it.
     */
    private static int findDiscardIndex(int[] cards)
    {
        if (rankCounts[0] != 0 && rankCounts[1] != 0 && rankCounts[2] != 0 && rankCounts[3] != 0)
        {
            for (int k = 0; k < 5; k++)
            {
                if (cards[k] % 13 > 3)
                {
                    return k;
                }
            }
            for (int rank = 0; rank < 4; rank++)
            {
                if (rankCounts[rank] > 1)
                {
                    for (int k = 0; k < 5; k++)
                    {
                        if (cards[k] % 13 == rank)
                        {
                            return k;
                        }
                    }
                }
            }
        }
        else if (rankCounts[9] != 0 && rankCounts[10] != 0 && rankCounts[11] != 0 && rankCounts[12] != 0)
        {
            for (int k = 0; k < 5; k++)
            {
                if (cards[k] % 13 < 9)
                {
                    return k;
                }
            }
            for (int rank = 9; rank < 13; rank++)
            {
                if (rankCounts[rank] > 1)
                {
                    for (int k = 0; k < 5; k++)
                    {
                        if (cards[k] % 13 == rank)
                        {
                            return k;
                        }
                    }
                }
            }
        }
        else
        {
            // Otherwise, the lowest card is discarded unless two or more empty ranks follow the
            // first card before four ranks are seen. Ranks 3 and 6 already stop at rank 5 with -1.
            int firstRank = -1;
            int gaps = 0;
            int started = 0;
            int rankCount = 0;
            for (int rank = 0; rank < 13; rank++)
            {
                if (rankCounts[rank] > 0)
                {
                    if (started == 0)
                    {
                        firstRank = rank;
                    }
                    rankCount++;
                    started = 1;
                }
                else if (started != 0 && ++gaps > 1 && rankCount < 4)
                {
                    return -1;
                }
            }
            for (int k = 0; k < 5; k++)
            {
                if (cards[k] % 13 == firstRank)
                {
                    return k;
                }
            }
        }
        return -1;
    }

    public static final int evaluateHandValue(int[] cards)
    {
        return evaluateHandRank(cards, null);
    }

    // Scores a five-card hand as category * 1000000 plus a tie-break value.
    public static final int evaluateHandRank(int[] cards, boolean[] marks)
    {
        // marks is cleared when given; the blocks below mark the cards that make up the category,
        // or all five for five-card hands.
        int marking = 0;
        if (marks != null)
        {
            marking = 1;
            for (int k = 0; k < marks.length; k++)
            {
                marks[k] = false;
            }
        }
        int flush = 0;
        int straight = 1;
        int hasFour = 0;
        int fourRank = 0;
        int hasThree = 0;
        int threeRank = 0;
        int pairCount = 0;
        int[] pairRanks = {0, 0};
        byte highRank = 0;
        for (int i = 0; i < 13; i++)
        {
            rankCounts[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
            suitCounts[i] = 0;
        }
        // Unlike classifyHandMarked, every rank here is natural and every card counts toward its
        // suit.
        for (int i = 0; i < 5; i++)
        {
            int rank = cards[i] % 13;
            int suit = cards[i] / 13;
            rankCounts[rank]++;
            suitCounts[suit]++;
            if (rank > highRank)
            {
                highRank = (byte)rank;
            }
        }
        int runStart = -1;
        for (int i = 0; i < 4; i++)
        {
            if (suitCounts[i] == 5)
            {
                flush = 1;
            }
        }
        // A straight needs five singletons in consecutive ranks; any gap or repeat clears it, and
        // there is no wrap from 12 to 0.
        for (int rank = 0; rank < 13; rank++)
        {
            switch (rankCounts[rank])
            {
                case 1:
                    if (runStart == -1 && straight != 0)
                    {
                        runStart = rank;
                    }
                    else if (rank == runStart + 1)
                    {
                        runStart = rank;
                    }
                    else
                    {
                        straight = 0;
                    }
                    break;
                case 2:
                    straight = 0;
                    pairRanks[pairCount] = rank;
                    pairCount++;
                    break;
                case 3:
                    straight = 0;
                    hasThree = 1;
                    threeRank = rank;
                    break;
                case 4:
                    straight = 0;
                    hasFour = 1;
                    fourRank = rank;
                    break;
            }
        }
        if (straight != 0 && flush != 0 && highRank == 12)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            // A straight flush topped by rank 12 scores a flat 9000000 with no tie-break.
            return 9000000;
        }
        if (straight != 0 && flush != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            // Tie-breaks stay far below 1000000, so a higher category always wins a comparison of
            // values, and tickDuel state 18 compares whole values.
            return 8000000 + highRank;
        }
        if (hasFour != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    if (cards[k] % 13 == fourRank)
                    {
                        marks[k] = true;
                    }
                }
            }
            return 7000000 + fourRank;
        }
        if (hasThree != 0 && pairCount == 1)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 6000000 + threeRank;
        }
        if (flush != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 5000000 + highCardValue(cards);
        }
        if (straight != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    marks[k] = true;
                }
            }
            return 4000000 + highRank;
        }
        if (hasThree != 0)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    if (cards[k] % 13 == threeRank)
                    {
                        marks[k] = true;
                    }
                }
            }
            return 3000000 + threeRank;
        }
        if (pairCount == 2)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    if (cards[k] % 13 == pairRanks[0] || cards[k] % 13 == pairRanks[1])
                    {
                        marks[k] = true;
                    }
                }
            }
            if (pairRanks[0] > pairRanks[1])
            {
                // The higher pair is weighted by 13: pairs of ranks 9 and 4 give 2000000 + 117 + 4
                // = 2000121.
                return 2000000 + pairRanks[0] * 13 + pairRanks[1];
            }
            return 2000000 + pairRanks[1] * 13 + pairRanks[0];
        }
        if (pairCount == 1)
        {
            if (marking != 0)
            {
                for (int k = 0; k < marks.length; k++)
                {
                    if (cards[k] % 13 == pairRanks[0])
                    {
                        marks[k] = true;
                    }
                }
            }
            return 1000000 + pairValue(cards, pairRanks[0]);
        }
        return 0 + highCardValue(cards);
    }

    /**
     * Score of the highest-rank card, the first one on equal ranks: rank * 4 plus a suit value in
     * which suits 0 and 1 trade places. Code 14 (suit 1, rank 1) gives 4, and code 1 (suit 0, rank
     * 1) gives 5.
     */
    private static int highCardValue(int[] cards)
    {
        int best = cards[0];
        for (int k = 1; k < cards.length; k++)
        {
            if (best % 13 < cards[k] % 13)
            {
                best = cards[k];
            }
        }
        int suitValue;
        if ((suitValue = best / 13) == 1)
        {
            suitValue = 0;
        }
        else if (suitValue == 0)
        {
            suitValue = 1;
        }
        return best % 13 * 4 + suitValue;
    }

    /**
     * Rank * 13 plus the squares of both pair cards' suits: a rank 5 pair in suits 0 and 3 gives
     * 65 + 0 + 9 = 74. Two different suits square to between 1 and 13, so rank r tops out at 13r +
     * 13, below rank r + 1's lowest value of 13r + 14.
     */
    private static int pairValue(int[] cards, int rank)
    {
        int sum = rank * 13;
        for (int k = 0; k < cards.length; k++)
        {
            if (cards[k] % 13 == rank)
            {
                sum += cards[k] / 13 * (cards[k] / 13);
            }
        }
        return sum;
    }

    /**
     * With exact false the value is floored to its million, which suits evaluateHandRank values.
     * The quarter-million categories from classifyHandMarked need exact true. 8500000 and 9000000
     * share string 124, and unknown values give "".
     */
    private static String getRankName(int value, boolean exact)
    {
        int bucket;
        if (exact)
        {
            bucket = value;
        }
        else
        {
            bucket = value / 1000000 * 1000000;
        }
        switch (bucket)
        {
            case 0:
                return PokerCanvas.getString(136);
            case 1000000:
                return PokerCanvas.getString(134);
            case 2000000:
                return PokerCanvas.getString(133);
            case 3000000:
                return PokerCanvas.getString(132);
            case 4000000:
                return PokerCanvas.getString(131);
            case 5000000:
                return PokerCanvas.getString(130);
            case 6000000:
                return PokerCanvas.getString(129);
            case 7000000:
                return PokerCanvas.getString(128);
            case 8000000:
                return PokerCanvas.getString(127);
            case 8250000:
                return PokerCanvas.getString(126);
            case 8500000:
            case 9000000:
                return PokerCanvas.getString(124);
            case 8750000:
                return PokerCanvas.getString(125);
            default:
                return "";
        }
    }

    /**
     * Only category 0 gets a prefix (string 135); every other value gives "".
     */
    private static String getShortRankName(int value, boolean exact)
    {
        int bucket;
        if (exact)
        {
            bucket = value;
        }
        else
        {
            bucket = value / 1000000 * 1000000;
        }
        switch (bucket)
        {
            case 0:
                return PokerCanvas.getString(135);
            default:
                return "";
        }
    }

    // Blackjack total of the face-up cards; rank 12 is the ace.
    private static int sumHandValue(int[] cards, int[] states)
    {
        int aces = 0;
        int total = 0;
        // Eleven slots are scanned, so both arrays need at least 11 entries, and only face-up
        // slots (state 6) count. Ranks 0 to 7 score 2 to 9, and ranks 8 to 11 score 10.
        for (int idx = 0; idx < 11; idx++)
        {
            if (states[idx] == 6)
            {
                int rank;
                if ((rank = cards[idx] % 13) == 12)
                {
                    aces++;
                }
                else if (rank < 8)
                {
                    total += rank + 2;
                }
                else
                {
                    total += 10;
                }
            }
        }
        // One ace counts 11 and the rest 1 each when that stays within 21; otherwise every ace
        // counts 1. 7 with two aces gives 19, and 9 + 5 with an ace gives 15.
        if (aces > 0)
        {
            if (total + 11 > 21)
            {
                total += aces;
            }
            else if (total + 11 + (aces - 1) > 21)
            {
                total += aces;
            }
            else
            {
                total += 11 + (aces - 1);
            }
        }
        return total;
    }

    /**
     * Prepares a duel: it sets balances and baseLevel as the comment below says, opens with the
     * opponent, and empties the message ring. It leaves tableState at 0, so the next tickDuel sets
     * the stakes.
     */
    public static final void resetDuel()
    {
        // Balance, unpaid amount and base level start fresh unless a saved game is being resumed
        // (resumeFlag and isCampaignMode both set), or practice mode keeps its own figures.
        if ((PokerCanvas.resumeFlag && PokerCanvas.isCampaignMode) == false && practiceMode == false)
        {
            balance = 300;
            opponentBalance = 100;
            baseLevel = LevelData.startLevels[difficulty];
        }
        opponentOpens = true;
        cycleState = 1;
        // 150 at difficulty 0, rising by 50 per multiplier step.
        loanBaseCost = 100 + levelMultipliers[difficulty] * 50;
        potTimer = Long.MIN_VALUE;
        promptVisible = false;
        wasPrompting = true;
        headerDirty = true;
        levelViewKeyEnabled = false;
        playerHandShown = false;
        opponentHandShown = false;
        messageHead = 0;
        messageTail = 0;
        PokerCanvas.tableState = 0;
    }

    /**
     * One frame of the screen driven by PokerCanvas.tableState. promptVisible starts false each frame,
     * and the states that want the current message shown set it again.
     */
    public static final void tickDuel()
    {
        String message = null;
        // Half the height difference between table sprite 5 and a card, used to line frames up
        // with card rows.
        int rowFrameInset = PokerCanvas.tableSprites.getHeightAt(5) - PokerCanvas.spriteSets[0].getHeightAt(0) >> 1;
        int halfCardHeight = PokerCanvas.spriteSets[0].getHeightAt(0) >> 1;
        int cardWidth;
        // Five cards plus four gaps; (176 - rowWidth) / 2 centres the row.
        int rowWidth = ((cardWidth = PokerCanvas.spriteSets[0].getWidthAt(0)) + PokerCanvas.cardGap) * 5 - PokerCanvas.cardGap;
        drawTableLayers(infoLines, 220 - PokerCanvas.statusBarHeight);
        if (opponentHandShown || PokerCanvas.tableState == 9)
        {
            // Showdown layout: sprite 3 framed above the opponent row and sprite 1 above the
            // player row.
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 3, 88, PokerCanvas.twoRowCenterY - rowFrameInset - halfCardHeight, 0, 0, 0);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 1, 88, PokerCanvas.twoRowCenterY - rowFrameInset + halfCardHeight, 0, 0, 0);
        }
        if (PokerCanvas.tableState != 9)
        {
            if (opponentHandShown)
            {
                // needsRedraw is one array shared by both rows, so it is set in full before each
                // row to make both rows paint every frame.
                for (int k = 0; k < 11; k++)
                {
                    needsRedraw[k] = true;
                }
                drawHand(opponentHand, opponentSlotStates, selectedOpponentSlot, (176 - rowWidth) / 2, PokerCanvas.cardGap, PokerCanvas.twoRowCenterY - halfCardHeight, false);
                for (int k = 0; k < 11; k++)
                {
                    needsRedraw[k] = true;
                }
                drawHand(playerHand, playerSlotStates, selectedPlayerSlot, (176 - rowWidth) / 2, PokerCanvas.cardGap, PokerCanvas.twoRowCenterY + halfCardHeight, false);
            }
            else if (playerHandShown)
            {
                // The player row's frame is drawn only when the card-row band was repainted, and
                // bit 16 is then cleared.
                if ((PokerCanvas.redrawFlags & 16) != 0)
                {
                    PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 1, 88, PokerCanvas.singleRowY - rowFrameInset, 0, 0, 0);
                    PokerCanvas.redrawFlags &= -17;
                }
                drawHand(playerHand, playerSlotStates, selectedPlayerSlot, (176 - rowWidth) / 2, PokerCanvas.cardGap, PokerCanvas.singleRowY, false);
            }
        }
        // The previous frame's choice is kept for the comparison at the end of the tick.
        wasPrompting = promptVisible;
        promptVisible = false;
        switch (PokerCanvas.tableState)
        {
            case 0:
                headerDirty = true;
                levelViewKeyEnabled = false;
                playerHandShown = false;
                opponentHandShown = false;
                // In campaign mode progress is saved at the start of every hand.
                if (PokerCanvas.isCampaignMode)
                {
                    PokerCanvas.saveProgress(true);
                }
                opponentLoans = 0;
                playerLoans = 0;
                PokerCanvas.redrawFlags |= 127;
                // Both sides ante 10, taken in state 17. A stateTimer of -1 makes state 14 check
                // the balances on its first frame.
                playerStake = 10;
                opponentStake = 10;
                PokerCanvas.stateTimer = -1;
                PokerCanvas.tableState = 14;
                break;
            case 1:
                PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                if (PokerCanvas.stateTimer >= 1000)
                {
                    PokerCanvas.stopMusic();
                    // Five empty player slots, which state 2 then turns up one at a time.
                    for (int k = 0; k < 5; k++)
                    {
                        playerSlotStates[k] = -1;
                    }
                    advanceMessage();
                    selectedPlayerSlot = 0;
                    PokerCanvas.tableState = 2;
                    levelViewKeyEnabled = true;
                }
                else
                {
                    promptVisible = true;
                }
                break;
            case 2:
                // The cards keep turning while no confirm key is down. Once every slot is face up,
                // the message and opening move for the betting round are set up.
                if (handleMenuInput(false) == false)
                {
                    playerHandShown = true;
                    turnDirection = 1;
                    selectedPlayerSlot = -1;
                    for (int k = 0; k < 5; k++)
                    {
                        if (playerSlotStates[k] < 6)
                        {
                            selectedPlayerSlot = k;
                            break;
                        }
                    }
                    if (selectedPlayerSlot == -1)
                    {
                        int total;
                        // The countdown starts when the opponent holds less than a pair or better
                        // than three of a kind.
                        if ((total = evaluateHandValue(opponentHand)) < 1000000)
                        {
                            startPotTimer(2);
                        }
                        else if (total > 3000000)
                        {
                            startPotTimer(1);
                        }
                        String text;
                        if (opponentToAct)
                        {
                            text = PokerCanvas.getString(120);
                            cycleState = 1;
                        }
                        else
                        {
                            text = PokerCanvas.getString(121);
                            if (cycleState == 1)
                            {
                                cycleState = 3;
                            }
                            else if (cycleState == 3)
                            {
                                cycleState = 2;
                            }
                            else
                            {
                                cycleState = 1;
                            }
                        }
                        queueMessage(text);
                        PokerCanvas.stateTimer = 0;
                        // roundType 7 marks the first betting round, so outcomeBias is rolled
                        // again only there; every betting round gets fresh caps.
                        resetState(roundType == 7);
                        PokerCanvas.slotIndex = 0;
                        PokerCanvas.resetWobble();
                        PokerCanvas.tableState = 3;
                        // Betting ends by setting stateAfterMessages elsewhere; until then it
                        // returns to state 3.
                        PokerCanvas.stateAfterMessages = 3;
                        messageReady = true;
                    }
                }
                break;
            case 3:
            {
                // opponentToAct false means the menu waits for a choice. True means queued
                // messages play out before the next decideBet.
                if (opponentToAct == false)
                {
                    if (actedThisRound)
                    {
                        PokerCanvas.buttonLabels[0] = PokerCanvas.getString(96);
                    }
                    else
                    {
                        PokerCanvas.buttonLabels[0] = PokerCanvas.getString(95);
                    }
                    // Offset 0 lays the six buttons out as two rows of three.
                    drawMenuItems(0);
                    PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                    if (PokerCanvas.stateTimer >= 3000)
                    {
                        advanceMessage();
                        // A cycleState of 2 skips this frame's input and restarts the prompt timer
                        // once.
                        if (cycleState == 2)
                        {
                            PokerCanvas.stateTimer = 0;
                            cycleState = 1;
                            break;
                        }
                    }
                    else
                    {
                        promptVisible = true;
                    }
                    if (handleMenuInput(false))
                    {
                        int payout;
                        String text;
                        switch (PokerCanvas.slotIndex)
                        {
                            case 0:
                                payout = 0;
                                // Check or call: once someone has acted it ends the betting, with
                                // roundType sending play to the draw (7) or the showdown (9).
                                if (actedThisRound)
                                {
                                    PokerCanvas.stateAfterMessages = roundType;
                                    if (roundType == 7)
                                    {
                                        text = PokerCanvas.getString(157);
                                    }
                                    else
                                    {
                                        text = PokerCanvas.getString(158);
                                    }
                                }
                                else
                                {
                                    text = new StringBuffer().append(PokerCanvas.getString(154)).append(" ").append(PokerCanvas.getString(122)).toString();
                                }
                                break;
                            case 1:
                                // Selection 1 ends the round at once with roundWinner 2.
                                endedByFold = true;
                                payout = -1;
                                PokerCanvas.roundWinner = 2;
                                PokerCanvas.stateAfterMessages = 19;
                                text = PokerCanvas.getString(159);
                                PokerCanvas.resultPhase = 0;
                                break;
                            default:
                                // Selections 2 to 5 raise by raiseAmounts[0] to raiseAmounts[3].
                                payout = raiseAmounts[PokerCanvas.slotIndex - 2];
                                if (actedThisRound)
                                {
                                    text = new StringBuffer().append(PokerCanvas.getString(156)).append(" ").append(formatAmount(payout)).append(". ").append(PokerCanvas.getString(122)).toString();
                                }
                                else
                                {
                                    text = new StringBuffer().append(PokerCanvas.getString(155)).append(" ").append(formatAmount(payout)).append(". ").append(PokerCanvas.getString(122)).toString();
                                }
                                break;
                        }
                        // Any choice, including a fold, marks the round as acted.
                        actedThisRound = true;
                        if (payout >= 0)
                        {
                            // The cost covers the gap to opponentStake plus the raise. E.g.
                            // playerStake 10, opponentStake 35 and a raise of 25 cost 25 + 25 = 50,
                            // leaving playerStake at 60.
                            int cost = payout + (opponentStake - playerStake);
                            // If balance cannot cover the cost, one 300 top-up is added first and
                            // announced.
                            if (balance < cost)
                            {
                                balance += 300;
                                playerLoans++;
                                queueMessage(new StringBuffer().append(PokerCanvas.getString(160)).append(formatAmount(300)).append(". ").toString());
                            }
                            balance -= cost;
                            playerStake += cost;
                            pot += cost;
                            PokerCanvas.redrawFlags |= 32;
                        }
                        // Control passes to the opponent's branch below once the queued messages
                        // have played.
                        queueMessage(text);
                        PokerCanvas.stateTimer = 0;
                        opponentToAct = true;
                        messageReady = true;
                        PokerCanvas.requestMusic(3);
                    }
                    break;
                }
                // Messages advance after 3000 each, so a player message stays up for that long
                // before the next one.
                handleMenuInput(false);
                PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                if (PokerCanvas.stateTimer >= 3000)
                {
                    advanceMessage();
                    PokerCanvas.stateTimer = 0;
                    // The opponent acts only when the ring has emptied, so every queued message is
                    // read first.
                    if (messageHead == messageTail)
                    {
                        PokerCanvas.tableState = PokerCanvas.stateAfterMessages;
                        // stateAfterMessages decides whether betting continues; leaving state 3
                        // skips the opponent's turn.
                        opponentToAct = messageReady;
                        if (PokerCanvas.tableState == 3)
                        {
                            if (opponentToAct)
                            {
                                PokerCanvas.stateAfterMessages = 3;
                                int total = evaluateHandValue(opponentHand);
                                int result;
                                // The amount to match is playerStake - opponentStake. decideBet gets
                                // opponentStake as what is already in.
                                if ((result = decideBet(opponentHand, total, opponentStake, playerStake - opponentStake)) < 0)
                                {
                                    // A drop out gives the pot to roundWinner 1 and goes straight
                                    // to state 19.
                                    queueMessage(PokerCanvas.getString(142));
                                    endedByFold = true;
                                    PokerCanvas.roundWinner = 1;
                                    PokerCanvas.stateAfterMessages = 19;
                                    PokerCanvas.resultPhase = 0;
                                }
                                else
                                {
                                    if (result == 0)
                                    {
                                        // A call after someone has acted ends the betting through
                                        // roundType; an opening check hands the turn back to the
                                        // player.
                                        if (actedThisRound)
                                        {
                                            if (roundType == 7)
                                            {
                                                message = PokerCanvas.getString(140);
                                            }
                                            else
                                            {
                                                message = PokerCanvas.getString(141);
                                            }
                                            PokerCanvas.stateAfterMessages = roundType;
                                        }
                                        else
                                        {
                                            message = new StringBuffer().append(PokerCanvas.getString(137)).append(" ").append(PokerCanvas.getString(123)).toString();
                                            messageReady = false;
                                        }
                                    }
                                    else if (result > 0)
                                    {
                                        if (actedThisRound)
                                        {
                                            message = new StringBuffer().append(PokerCanvas.getString(139)).append(" ").append(formatAmount(result)).append(". ").append(PokerCanvas.getString(123)).toString();
                                        }
                                        else
                                        {
                                            message = new StringBuffer().append(PokerCanvas.getString(138)).append(" ").append(formatAmount(result)).append(". ").append(PokerCanvas.getString(123)).toString();
                                        }
                                        messageReady = false;
                                    }
                                    // delta covers the gap plus any raise. E.g. a gap of 25 and a
                                    // raise of 50 add 75 to opponentStake.
                                    int delta = result + (playerStake - opponentStake);
                                    actedThisRound = true;
                                    if (opponentBalance < delta)
                                    {
                                        int paid = 0;
                                        // opponentBalance is raised in steps until it covers delta.
                                        // Each step is loanBaseCost + (LevelData.startLevels[difficulty] -
                                        // baseLevel + opponentLoans) * 50, and opponentLoans grows with
                                        // it, e.g. 150 then 200.
                                        while (opponentBalance < delta)
                                        {
                                            paid += loanBaseCost + (LevelData.startLevels[difficulty] - baseLevel + opponentLoans) * 50;
                                            opponentBalance += loanBaseCost + (LevelData.startLevels[difficulty] - baseLevel + opponentLoans) * 50;
                                            opponentLoans++;
                                        }
                                        if (practiceMode == false)
                                        {
                                            queueMessage(new StringBuffer().append(PokerCanvas.getString(143)).append(" ").append(formatAmount(paid)).append(".").toString());
                                        }
                                    }
                                    opponentBalance -= delta;
                                    opponentStake += delta;
                                    pot += delta;
                                    PokerCanvas.redrawFlags |= 32;
                                    queueMessage(message);
                                }
                            }
                            else
                            {
                                // On the player's turn with the ring empty, head steps back one
                                // slot, so the last message shows again as the prompt.
                                messageHead = (messageHead + messageQueue.length - 1) % messageQueue.length;
                                promptVisible = true;
                            }
                        }
                    }
                }
                else
                {
                    promptVisible = true;
                }
                break;
            }
            case 5:
                if (PokerCanvas.stateTimer > 3000 && opponentOpens)
                {
                    advanceMessage();
                    promptVisible = false;
                    wasPrompting = promptVisible == false;
                }
                else if (opponentOpens)
                {
                    PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                    wasPrompting = promptVisible;
                }
                // Confirm mode: slots 0 to 4 are the cards and 5 is the draw button.
                if (handleMenuInput(true))
                {
                    // A card still turning from the last choice is snapped to its end state before
                    // a new one is chosen.
                    if (selectedPlayerSlot != -1)
                    {
                        if (playerSlotStates[selectedPlayerSlot] == 0 || playerSlotStates[selectedPlayerSlot] == 6)
                        {
                            // keep slot state
                        }
                        else
                        {
                            playerSlotStates[selectedPlayerSlot] = turnDirection == -1 ? 0 : 6;
                        }
                        selectedPlayerSlot = -1;
                    }
                    if (PokerCanvas.slotIndex < 5)
                    {
                        selectedPlayerSlot = PokerCanvas.slotIndex;
                        // Choosing a face-down card turns it up, and a face-up one turns it down;
                        // face-down cards are the discards.
                        if (playerSlotStates[selectedPlayerSlot] == 0)
                        {
                            playerSlotStates[selectedPlayerSlot] = 1;
                            turnDirection = 1;
                        }
                        else if (playerSlotStates[selectedPlayerSlot] == 6)
                        {
                            playerSlotStates[selectedPlayerSlot] = 5;
                            turnDirection = -1;
                        }
                        PokerCanvas.stateTimer = 0;
                    }
                    else
                    {
                        // Each face-down slot gets a fresh card. State 2 then turns those slots up
                        // for the second betting round.
                        for (int k = 0; k < 5; k++)
                        {
                            if (playerSlotStates[k] == 0)
                            {
                                playerHand[k] = drawCard();
                            }
                        }
                        PokerCanvas.tableState = 2;
                        roundType = 9;
                        PokerCanvas.animations[0].setFrame(2, 0, true);
                        PokerCanvas.animations[0].setPosition(0, PokerCanvas.twoRowCenterY - (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1));
                        actedThisRound = false;
                        opponentToAct = opponentOpens;
                        PokerCanvas.requestMusic(3);
                    }
                }
                PokerCanvas.drawSoftKeys(21, -1);
                // Over a card, the cursor sits at its centre and the draw button is drawn plain.
                // On the button, it blinks with sprite 2 on 8 of every 16 frames.
                if (PokerCanvas.slotIndex < 5)
                {
                    PokerCanvas.cursorX = (cardWidth >> 1) + (176 - rowWidth) / 2 + PokerCanvas.slotIndex * (cardWidth + PokerCanvas.cardGap);
                    PokerCanvas.cursorY = PokerCanvas.singleRowY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1);
                    drawMenuItem(0, 4, PokerCanvas.getString(101), false);
                }
                else if (PokerCanvas.frameCount % 16 < 8)
                {
                    drawMenuItem(2, 4, PokerCanvas.getString(101), true);
                }
                else
                {
                    drawMenuItem(0, 4, PokerCanvas.getString(101), true);
                }
                PokerCanvas.updateWobble();
                break;
            case 6:
            {
                // Scoring both hands here also fills the highlight arrays that drawHand tints
                // from.
                int playerValue = evaluateHandRank(playerHand, playerHighlights);
                int opponentValue = evaluateHandRank(opponentHand, opponentHighlights);
                int iconHeight = PokerCanvas.tableSprites.getImageHeight(8);
                opponentHandShown = true;
                turnDirection = 1;
                selectedOpponentSlot = -1;
                // Cards turn one slot at a time. selectedOpponentSlot becomes -1 only once all
                // eleven entries of opponentSlotStates read 6.
                for (int j = 0; j < 11; j++)
                {
                    if (opponentSlotStates[j] < 6)
                    {
                        selectedOpponentSlot = j;
                        break;
                    }
                }
                PokerCanvas.gfx.setClip(0, 0, 176, 220);
                // The opponent's hand name appears once the search has passed slot 4, since
                // drawHand draws only the five dealt cards.
                if (selectedOpponentSlot >= 5 || showdownWaitStarted || selectedOpponentSlot == -1)
                {
                    String text = new StringBuffer().append(getShortRankName(opponentValue, false)).append(PokerCanvas.getString(153)).append(getRankName(opponentValue, false)).toString();
                    int textWidth = PokerCanvas.menuFont.measureWidth(text);
                    int iconWidth = PokerCanvas.tableSprites.getImageWidth(8);
                    PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 8, 88 + textWidth - iconWidth + 5 + 2, PokerCanvas.twoRowCenterY - rowFrameInset - halfCardHeight - (iconHeight << 1), 0, 0, 0);
                    PokerCanvas.menuFont.drawText(PokerCanvas.gfx, text, 2, PokerCanvas.twoRowCenterY - rowFrameInset - halfCardHeight - (iconHeight << 1), 20);
                }
                String text = new StringBuffer().append(getShortRankName(playerValue, false)).append(PokerCanvas.getString(161)).append(getRankName(playerValue, false)).toString();
                int textWidth = PokerCanvas.menuFont.measureWidth(text);
                int iconWidth = PokerCanvas.tableSprites.getImageWidth(7);
                PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 7, 88 + textWidth - iconWidth + 5 + 2, PokerCanvas.twoRowCenterY + halfCardHeight + (halfCardHeight << 1) - rowFrameInset - 2, 0, 0, 0);
                PokerCanvas.menuFont.drawText(PokerCanvas.gfx, text, 2, PokerCanvas.twoRowCenterY + halfCardHeight + (halfCardHeight << 1) - rowFrameInset - 2, 20);
                // When no slot is left turning, the wait starts at zero on the first frame and
                // runs 3500 before the result.
                if (selectedOpponentSlot == -1)
                {
                    if (showdownWaitStarted == false)
                    {
                        PokerCanvas.stateTimer = 0;
                        showdownWaitStarted = true;
                    }
                    else
                    {
                        PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                    }
                    if (showdownWaitStarted && PokerCanvas.stateTimer >= 3500)
                    {
                        PokerCanvas.tableState = 18;
                        highlightMode = false;
                    }
                }
                break;
            }
            case 7:
            {
                PokerCanvas.drawSoftKeys(21, -1);
                int result;
                // drawOpponentCards returns the count of replaced cards, which picks the message.
                if ((result = drawOpponentCards(opponentHand)) == 0)
                {
                    if (opponentOpens)
                    {
                        queueMessage(new StringBuffer().append(PokerCanvas.getString(146)).append(PokerCanvas.getString(147)).toString());
                    }
                    else
                    {
                        queueMessage(PokerCanvas.getString(146));
                    }
                }
                else if (result == 1)
                {
                    if (opponentOpens)
                    {
                        queueMessage(new StringBuffer().append(PokerCanvas.getString(148)).append(PokerCanvas.getString(149)).toString());
                    }
                    else
                    {
                        queueMessage(PokerCanvas.getString(148));
                    }
                }
                else if (opponentOpens)
                {
                    queueMessage(new StringBuffer().append(PokerCanvas.getString(150)).append(result).append(PokerCanvas.getString(151)).append(PokerCanvas.getString(152)).toString());
                }
                else
                {
                    queueMessage(new StringBuffer().append(PokerCanvas.getString(150)).append(result).append(PokerCanvas.getString(151)).toString());
                }
                // After the opponent's draw, the player's selection starts at slot 0 in state 5.
                selectedPlayerSlot = -1;
                PokerCanvas.slotIndex = 0;
                PokerCanvas.resetWobble();
                PokerCanvas.stateTimer = 0;
                PokerCanvas.tableState = 5;
                if (opponentOpens)
                {
                    promptVisible = true;
                    wasPrompting = promptVisible == false;
                }
                break;
            }
            case 9:
                levelViewKeyEnabled = false;
                // Only the first five opponent slots are set face down for the showdown turn.
                for (int k = 0; k < 5; k++)
                {
                    opponentSlotStates[k] = 0;
                }
                selectedOpponentSlot = -1;
                PokerCanvas.stateTimer = 0;
                PokerCanvas.animations[0].tick();
                PokerCanvas.animations[0].draw(PokerCanvas.gfx);
                // Once animation 0 finishes, the opponent row shows and state 6 turns it up with
                // highlighting on.
                if (PokerCanvas.animations[0].isFinished())
                {
                    opponentHandShown = true;
                    PokerCanvas.tableState = 6;
                    for (int k = 0; k < 11; k++)
                    {
                        needsRedraw[k] = true;
                    }
                    highlightMode = true;
                    showdownWaitStarted = false;
                }
                break;
            case 11:
                PokerCanvas.tableState = 8;
                break;
            case 12:
                playerHandShown = false;
                opponentHandShown = false;
                PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                // A key or 3000 closes the message and switches PokerCanvas.subState to 11, with
                // music chosen by nextBaseLevel.
                if (PokerCanvas.pressedKeys != 0 || PokerCanvas.stateTimer >= 3000)
                {
                    advanceMessage();
                    if (nextBaseLevel > 0)
                    {
                        PokerCanvas.requestMusic(6);
                    }
                    else
                    {
                        PokerCanvas.requestMusic(7 + difficulty);
                    }
                    PokerCanvas.subState = 11;
                }
                else
                {
                    promptVisible = true;
                }
                break;
            case 14:
                // Before each deal, balance must cover playerStake and opponentBalance must cover
                // opponentStake. Each top-up queues a message, and 3000 later this check runs again.
                // Only when both are covered does state 17 deal.
                if (PokerCanvas.stateTimer == -1)
                {
                    int amount = 0;
                    // The player is checked first, so at most one top-up is made per pass.
                    if (balance < playerStake)
                    {
                        amount = 300;
                        balance += 300;
                        playerLoans++;
                        PokerCanvas.redrawFlags |= 32;
                        message = PokerCanvas.getString(160);
                    }
                    else if (opponentBalance < opponentStake)
                    {
                        // Opponent top-ups grow with opponentLoans and with each level baseLevel
                        // sits below its start.
                        amount = loanBaseCost + (LevelData.startLevels[difficulty] - baseLevel + opponentLoans) * 50;
                        opponentBalance += amount;
                        opponentLoans++;
                        PokerCanvas.redrawFlags |= 32;
                        if (practiceMode == false)
                        {
                            message = PokerCanvas.getString(143);
                        }
                    }
                    else
                    {
                        PokerCanvas.tableState = 17;
                    }
                    if (message != null)
                    {
                        queueMessage(new StringBuffer().append(message).append(" ").append(formatAmount(amount)).append(". ").toString());
                        PokerCanvas.stateTimer = 0;
                    }
                }
                else
                {
                    PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                    if (PokerCanvas.stateTimer >= 3000)
                    {
                        advanceMessage();
                        PokerCanvas.stateTimer = -1;
                    }
                    else
                    {
                        promptVisible = true;
                    }
                }
                break;
            case 17:
            {
                // pot becomes the sum of both stakes, taken from balance and opponentBalance.
                pot = playerStake + opponentStake;
                balance -= playerStake;
                opponentBalance -= opponentStake;
                PokerCanvas.redrawFlags |= 32;
                actedThisRound = false;
                endedByFold = false;
                // The deck is rebuilt for every duel hand, and five cards are dealt to each side
                // in turn.
                deckSize = 52;
                for (int k = 0; k < 52; k++)
                {
                    cardAvailable[k] = true;
                }
                for (int k = 0; k < 5; k++)
                {
                    opponentHand[k] = drawCard();
                    playerHand[k] = drawCard();
                }
                opponentToAct = opponentOpens;
                queueMessage(new StringBuffer().append(PokerCanvas.getString(118)).append(" ").append(formatAmount(10)).append(PokerCanvas.getString(119)).toString());
                PokerCanvas.stateTimer = 0;
                PokerCanvas.tableState = 1;
                roundType = 7;
                break;
            }
            case 18:
            {
                // Both hands are rescored every frame while the prompt blinks, but only a key
                // press uses the result.
                int opponentTotal = evaluateHandValue(opponentHand);
                int playerTotal = evaluateHandValue(playerHand);
                PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                if (PokerCanvas.pressedKeys != 0)
                {
                    // A tie goes to roundWinner 2.
                    if (playerTotal > opponentTotal)
                    {
                        PokerCanvas.roundWinner = 1;
                    }
                    else
                    {
                        PokerCanvas.roundWinner = 2;
                    }
                    playerHandShown = false;
                    opponentHandShown = false;
                    levelViewKeyEnabled = false;
                    String text;
                    if (PokerCanvas.roundWinner == 1)
                    {
                        if (endedByFold)
                        {
                            text = PokerCanvas.getString(168);
                        }
                        else
                        {
                            // A shown-down win picks one of 53 strings from 170; a loss picks from
                            // 223.
                            text = PokerCanvas.getString(170 + randomBelow(53));
                        }
                    }
                    else if (endedByFold)
                    {
                        text = PokerCanvas.getString(169);
                    }
                    else
                    {
                        text = PokerCanvas.getString(223 + randomBelow(53));
                    }
                    PokerCanvas.actionLabels[0] = text;
                    PokerCanvas.stateTimer = 0;
                    PokerCanvas.tableState = 19;
                    PokerCanvas.resultPhase = 0;
                }
                else if (PokerCanvas.frameCount % 15 < 7)
                {
                    PokerCanvas.gfx.setClip(0, 220 - PokerCanvas.menuRowHeight - (PokerCanvas.menuRowHeight >> 1), 176, PokerCanvas.menuRowHeight + (PokerCanvas.menuRowHeight >> 1));
                    PokerCanvas.menuFont.drawText(PokerCanvas.gfx, PokerCanvas.getString(4), 88, 220 - PokerCanvas.menuRowHeight - (PokerCanvas.menuRowHeight >> 1), 1);
                }
                break;
            }
            case 19:
            {
                int anim;
                // Animation 4 follows a roundWinner of 1, 5 a roundWinner of 2, and 3 anything
                // else.
                if (PokerCanvas.roundWinner == 1)
                {
                    anim = 4;
                }
                else if (PokerCanvas.roundWinner == 2)
                {
                    anim = 5;
                }
                else
                {
                    anim = 3;
                }
                // An exception from updateRoundResult is printed and the frame carries on.
                try
                {
                    PokerCanvas.updateRoundResult(anim);
                }
                catch (Exception ex)
                {
                    System.out.println("Exception e");
                }
                break;
            }
        }
        // A change in promptVisible sets bit 64 for the next drawTableLayers; otherwise it is
        // cleared so the band is left alone.
        if (promptVisible != wasPrompting)
        {
            PokerCanvas.redrawFlags |= 64;
        }
        else
        {
            PokerCanvas.redrawFlags &= -65;
        }
        // The bubble is drawn only on the frame promptVisible turns on, then bit 64 is cleared.
        if (promptVisible && (PokerCanvas.redrawFlags & 64) != 0)
        {
            PokerCanvas.drawSpeechBubble(messageQueue[messageHead]);
            PokerCanvas.redrawFlags &= -65;
        }
        PokerCanvas.checkLevelViewKey(levelViewKeyEnabled);
    }

    /**
     * Prepares twenty-one: balance and baseLevel start fresh unless resumed or in practice, the
     * level threshold is set, the deck is refilled, and tableState is left at 0.
     */
    public static final void resetTwentyOne()
    {
        if ((PokerCanvas.resumeFlag && PokerCanvas.isCampaignMode) == false && practiceMode == false)
        {
            balance = 300;
            baseLevel = LevelData.startLevels[difficulty];
        }
        // 350 + 25 * multiplier, so 375 at difficulty 0.
        levelUpBalance = 350 + levelMultipliers[difficulty] * 25;
        if (PokerCanvas.resumeFlag)
        {
            // A resumed game adds one step of 50 + 25 * multiplier per level already gained; two
            // levels at difficulty 0 give 375 + 150 = 525.
            for (int level = LevelData.startLevels[difficulty]; level > baseLevel; level--)
            {
                levelUpBalance += 50 + levelMultipliers[difficulty] * 25;
            }
        }
        potTimer = Long.MIN_VALUE;
        deckSize = 52;
        for (int k = 0; k < 52; k++)
        {
            cardAvailable[k] = true;
        }
        turnDirection = 1;
        promptVisible = false;
        wasPrompting = true;
        headerDirty = true;
        levelViewKeyEnabled = true;
        playerHandShown = false;
        opponentHandShown = false;
        messageHead = 0;
        messageTail = 0;
        PokerCanvas.tableState = 0;
    }

    /**
     * One frame of the table with two growing hands of up to 11 cards, driven by PokerCanvas.tableState.
     */
    public static final void tickTwentyOne()
    {
        String message = null;
        // States 0 and 1 pass a different layer value than the rest.
        if (PokerCanvas.tableState == 0 || PokerCanvas.tableState == 1)
        {
            drawTableLayers(infoLines, 186);
        }
        else
        {
            drawTableLayers(infoLines, 123);
        }
        wasPrompting = promptVisible;
        promptVisible = false;
        // The first opponentHand card counts as face up only for opponentMax, so a two-card 21 is seen
        // before it is turned. The saved state must be put back before opponentTotal is summed.
        int savedState = opponentSlotStates[0];
        // opponentMax counts slot 0 as if face up, so state 4 can spot a two-card 21.
        opponentSlotStates[0] = 6;
        int opponentMax = sumHandValue(opponentHand, opponentSlotStates);
        opponentSlotStates[0] = savedState;
        // opponentTotal and playerTotal count face-up cards only.
        int opponentTotal = sumHandValue(opponentHand, opponentSlotStates);
        int playerTotal = sumHandValue(playerHand, playerSlotStates);
        int cardWidth = PokerCanvas.spriteSets[0].getWidthAt(0);
        int halfSpriteH = PokerCanvas.spriteSets[0].getHeightAt(0) >> 1;
        int iconInset = PokerCanvas.tableSprites.getHeightAt(5) - PokerCanvas.spriteSets[0].getHeightAt(0) >> 1;
        // Top of the player row; the opponent row sits one card height above it.
        int rowY = PokerCanvas.twoRowCenterY + halfSpriteH - PokerCanvas.buttonSprites.getImageHeight(0);
        int labelBoxHeight = PokerCanvas.tableSprites.getImageHeight(0);
        int labelBoxWidth = PokerCanvas.tableSprites.getImageWidth(0);
        int playerCount = 0;
        // playerCount ends as the index of the last used slot, one less than the number of dealt
        // slots.
        for (int k = 0; k < playerSlotStates.length && playerSlotStates[k] >= 0; k++)
        {
            playerCount++;
        }
        playerCount--;
        // opponentCount also ends one below the number of dealt slots; a face-down slot 0 counts
        // once either way.
        int opponentCount = 0;
        int startIdx;
        if (opponentSlotStates[0] == 0)
        {
            opponentCount = 1;
            startIdx = 1;
        }
        else
        {
            startIdx = 0;
        }
        for (; startIdx < opponentSlotStates.length && opponentSlotStates[startIdx] >= 0; startIdx++)
        {
            opponentCount++;
        }
        opponentCount--;
        int opponentOffset = PokerCanvas.cardGap;
        int playerOffset = PokerCanvas.cardGap;
        // When a row would reach within labelBoxWidth of the right edge, cards overlap by half a
        // width. For example, card width 20, gap 2 and box width 40 give a limit of 136, and seven
        // cards need 154.
        if ((cardWidth + playerOffset) * (playerCount + 1) >= 176 - labelBoxWidth)
        {
            playerOffset = -(cardWidth >> 1);
        }
        if ((cardWidth + opponentOffset) * (opponentCount + 1) >= 176 - labelBoxWidth)
        {
            opponentOffset = -(cardWidth >> 1);
        }
        if (playerHandShown)
        {
            // The frame sprite sits just past the last card of the row.
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 1, PokerCanvas.cardGap + (cardWidth + playerOffset) * (playerCount + 1) - playerOffset + 5 - (PokerCanvas.tableSprites.getImageWidth(1) >> 1), rowY - iconInset, 0, 0, 0);
            drawHand(playerHand, playerSlotStates, selectedPlayerSlot, PokerCanvas.cardGap, playerOffset, rowY, false);
            // The player's label and total are drawn right-aligned at 172 inside a clip at the
            // right edge.
            PokerCanvas.gfx.setClip(176 - labelBoxWidth + 3, rowY - iconInset - 1 - 3, labelBoxWidth, (labelBoxHeight << 2) + 5);
            int[] widths;
            (widths = new int[2])[0] = PokerCanvas.menuFont.measureWidth(PokerCanvas.getString(102));
            widths[1] = PokerCanvas.menuFont.measureWidth(new StringBuffer().append("").append(playerTotal).toString());
            for (int k = 0; k < widths.length; k++)
            {
                if (widths[k] < 20)
                {
                    widths[k] = 20;
                }
            }
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 0, 176 - widths[0] - 5 - 3, rowY - iconInset, 0, 0, 0);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 0, 176 - widths[1] - 5 - 3, rowY - iconInset + (labelBoxHeight << 1) - 3, 0, 0, 0);
            PokerCanvas.menuFont.drawText(PokerCanvas.gfx, PokerCanvas.getString(102), 172, rowY - iconInset - 1, 8);
            PokerCanvas.menuFont.drawText(PokerCanvas.gfx, new StringBuffer().append("").append(playerTotal).toString(), 172, rowY - iconInset + (labelBoxHeight << 1) - 1 - 3, 8);
        }
        // The clip is reset so the opponent row is drawn on the full screen.
        PokerCanvas.gfx.setClip(0, 0, 176, 220);
        if ((cardWidth + opponentOffset) * (opponentCount + 1) >= 176 - labelBoxWidth)
        {
            opponentOffset = -(PokerCanvas.spriteSets[0].getWidthAt(0) >> 1);
        }
        if (opponentHandShown)
        {
            int yLine = rowY - iconInset - PokerCanvas.spriteSets[0].getHeightAt(0);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 3, PokerCanvas.cardGap + (cardWidth + opponentOffset) * (opponentCount + 1) - opponentOffset + 5 - (PokerCanvas.tableSprites.getImageWidth(3) >> 1), yLine, 0, 0, 0);
            // The opponent row is drawn one card height above the player's, with its own label and
            // total at the right.
            drawHand(opponentHand, opponentSlotStates, selectedOpponentSlot, PokerCanvas.cardGap, opponentOffset, rowY - PokerCanvas.spriteSets[0].getHeightAt(0), false);
            int[] widths;
            (widths = new int[2])[0] = PokerCanvas.menuFont.measureWidth(new StringBuffer().append(opponentName).append(PokerCanvas.getString(110)).toString());
            widths[1] = PokerCanvas.menuFont.measureWidth(new StringBuffer().append("").append(opponentTotal).toString());
            for (int k = 0; k < widths.length; k++)
            {
                if (widths[k] < 20)
                {
                    widths[k] = 20;
                }
            }
            PokerCanvas.gfx.setClip(176 - labelBoxWidth + 3, yLine - 1 - 3, labelBoxWidth, (labelBoxHeight << 2) + 5);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 0, 176 - widths[0] - 5 - 3, yLine, 0, 0, 0);
            PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 0, 176 - widths[1] - 5 - 3, yLine - 3 + (labelBoxHeight << 1), 0, 0, 0);
            PokerCanvas.menuFont.drawText(PokerCanvas.gfx, new StringBuffer().append(opponentName).append(PokerCanvas.getString(110)).toString(), 172, yLine - 1, 8);
            PokerCanvas.menuFont.drawText(PokerCanvas.gfx, new StringBuffer().append("").append(opponentTotal).toString(), 172, yLine + (labelBoxHeight << 1) - 1 - 3, 8);
        }
        switch (PokerCanvas.tableState)
        {
            case 0:
            {
                headerDirty = true;
                levelViewKeyEnabled = true;
                playerHandShown = false;
                opponentHandShown = false;
                PokerCanvas.redrawFlags |= 127;
                // Each round starts with an empty pot and no double or natural.
                pot = 0;
                naturalTwentyOne = false;
                doubledDown = false;
                if (PokerCanvas.isCampaignMode)
                {
                    System.out.println(new StringBuffer().append("_bSaveAndExit").append(PokerCanvas.resumeFlag).toString());
                    PokerCanvas.saveProgress(true);
                }
                PokerCanvas.resetWobble();
                menuStart = 0;
                int count;
                // Wager buttons are offered while each option is within balance; menuEnd stops at
                // the first one that is too large.
                for (count = 0; count < wagerOptions.length && wagerOptions[count] <= balance; count++)
                {
                    PokerCanvas.buttonLabels[count] = formatAmount(wagerOptions[count]);
                    optionEnabled[count] = false;
                }
                menuEnd = count;
                PokerCanvas.slotIndex = menuStart;
                queueMessage(PokerCanvas.getString(117));
                PokerCanvas.tableState = 1;
                break;
            }
            case 1:
                drawMenuItems(3);
                // The chosen wager moves out of balance; a cancelled choice keeps the prompt up.
                if (handleMenuInput(false))
                {
                    PokerCanvas.requestMusic(3);
                    advanceMessage();
                    // The wager moves from balance into pot, which holds the stake until
                    // state 7 pays out.
                    balance -= wagerOptions[PokerCanvas.slotIndex];
                    pot += wagerOptions[PokerCanvas.slotIndex];
                    PokerCanvas.redrawFlags |= 32;
                    PokerCanvas.tableState = 2;
                }
                else
                {
                    promptVisible = true;
                }
                break;
            case 2:
                // With fewer than 20 cards left the deck is refilled, and state 17 shows the
                // message for 1000 before dealing.
                if (deckSize < 20)
                {
                    deckSize = 52;
                    for (int k = 0; k < 52; k++)
                    {
                        cardAvailable[k] = true;
                    }
                    queueMessage(PokerCanvas.getString(277));
                    playerHandShown = false;
                    opponentHandShown = false;
                    levelViewKeyEnabled = false;
                    PokerCanvas.stateTimer = 0;
                    PokerCanvas.tableState = 17;
                }
                else
                {
                    // All eleven slots of both rows are emptied, and the first player card goes to
                    // slot 0.
                    for (int k = 0; k < 11; k++)
                    {
                        playerSlotStates[k] = -1;
                        opponentSlotStates[k] = -1;
                    }
                    PokerCanvas.stateTimer = 0;
                    selectedPlayerSlot = 0;
                    selectedOpponentSlot = -1;
                    playerHand[0] = drawCard();
                    PokerCanvas.tableState = 3;
                }
                break;
            case 3:
                playerHandShown = true;
                opponentHandShown = true;
                // Deal order is playerHand slot 0, opponentHand slot 0, playerHand slot 1,
                // opponentHand slot 1. Each new card waits until the previous one has finished
                // turning.
                if (selectedPlayerSlot != -1)
                {
                    // When the player card is face up, the opponent gets a card in the same slot.
                    if (playerSlotStates[selectedPlayerSlot] == 6)
                    {
                        selectedOpponentSlot = selectedPlayerSlot;
                        selectedPlayerSlot = -1;
                        PokerCanvas.stateTimer = 0;
                        opponentHand[selectedOpponentSlot] = drawCard();
                    }
                }
                else if (selectedOpponentSlot == 0)
                {
                    // opponentHand slot 0 is stopped at state 0 and stays unturned until state 8.
                    opponentSlotStates[selectedOpponentSlot] = 0;
                    selectedOpponentSlot = -1;
                    selectedPlayerSlot = 1;
                    PokerCanvas.stateTimer = 0;
                    playerHand[selectedPlayerSlot] = drawCard();
                }
                else if (selectedOpponentSlot == 1 && opponentSlotStates[selectedOpponentSlot] == 6)
                {
                    // Once the opponent's second card is up, the deal is done.
                    selectedPlayerSlot = -1;
                    selectedOpponentSlot = -1;
                    PokerCanvas.tableState = 4;
                }
                break;
            case 4:
                PokerCanvas.tableState = 6;
                // State 6 waits for slot 0 to turn and then goes to state 7 to settle the round.
                stateAfterTurn = 7;
                // For a two-card 21 in playerHand: a push if opponentMax is 21 too, otherwise
                // roundWinner 1 with naturalTwentyOne set. Either way state 6 turns opponentHand slot 0
                // before state 7.
                if (playerTotal == 21)
                {
                    naturalTwentyOne = true;
                    if (opponentMax == 21)
                    {
                        queueMessage(PokerCanvas.getString(283));
                        selectedOpponentSlot = 0;
                        PokerCanvas.roundWinner = 0;
                    }
                    else
                    {
                        queueMessage(PokerCanvas.getString(281));
                        naturalTwentyOne = true;
                        selectedOpponentSlot = 0;
                        PokerCanvas.roundWinner = 1;
                    }
                }
                else if (opponentMax == 21)
                {
                    queueMessage(PokerCanvas.getString(282));
                    selectedOpponentSlot = 0;
                    PokerCanvas.roundWinner = 2;
                }
                else
                {
                    PokerCanvas.buttonLabels[0] = PokerCanvas.getString(98);
                    PokerCanvas.buttonLabels[1] = PokerCanvas.getString(99);
                    PokerCanvas.buttonLabels[2] = PokerCanvas.getString(100);
                    optionEnabled[0] = true;
                    optionEnabled[1] = true;
                    optionEnabled[2] = false;
                    // Double needs balance to match the pot; otherwise menuStart 1 hides it.
                    if (balance >= pot)
                    {
                        menuStart = 0;
                    }
                    else
                    {
                        menuStart = 1;
                    }
                    menuEnd = 3;
                    PokerCanvas.slotIndex = menuStart;
                    queueMessage(new StringBuffer().append(PokerCanvas.getString(287)).append(playerTotal).append(PokerCanvas.getString(288)).toString());
                    PokerCanvas.tableState = 5;
                }
                break;
            case 5:
                promptVisible = true;
                // A total over 21 loses at once, and 21 or a double stands automatically.
                if (playerTotal > 21)
                {
                    message = PokerCanvas.getString(279);
                    PokerCanvas.roundWinner = 2;
                    PokerCanvas.tableState = 7;
                }
                else if (doubledDown || playerTotal == 21)
                {
                    message = PokerCanvas.getString(284);
                    PokerCanvas.stateTimer = 0;
                    PokerCanvas.tableState = 10;
                    PokerCanvas.stateAfterMessages = 8;
                }
                else
                {
                    drawMenuItems(3);
                    if (handleMenuInput(false))
                    {
                        PokerCanvas.requestMusic(3);
                        switch (PokerCanvas.slotIndex)
                        {
                            case 0:
                                // Double matches the pot from balance, so a pot of 20 becomes 40,
                                // and deals slot 2. State 10 shows the message and state 6 waits
                                // for the card, before state 5 stands.
                                doubledDown = true;
                                balance -= pot;
                                pot *= 2;
                                playerHand[2] = drawCard();
                                PokerCanvas.redrawFlags |= 32;
                                message = PokerCanvas.getString(278);
                                promptVisible = true;
                                wasPrompting = false;
                                PokerCanvas.stateTimer = 0;
                                PokerCanvas.tableState = 10;
                                PokerCanvas.stateAfterMessages = 6;
                                stateAfterTurn = 5;
                                startPotTimer(2);
                                break;
                            case 1:
                                // Hitting sets menuStart to 1, which removes double from the rest
                                // of the hand.
                                menuStart = 1;
                                selectedPlayerSlot = -1;
                                // The card goes to the first empty slot, and state 6 waits for it
                                // to turn before returning to state 5.
                                for (int k = 0; k < 11; k++)
                                {
                                    if (playerSlotStates[k] == -1)
                                    {
                                        selectedPlayerSlot = k;
                                        break;
                                    }
                                }
                                playerHand[selectedPlayerSlot] = drawCard();
                                selectedOpponentSlot = -1;
                                PokerCanvas.stateTimer = 0;
                                PokerCanvas.tableState = 6;
                                stateAfterTurn = 5;
                                break;
                            case 2:
                                // Standing shows the message and then lets the opponent draw in
                                // state 8.
                                message = PokerCanvas.getString(284);
                                wasPrompting = false;
                                PokerCanvas.stateTimer = 0;
                                PokerCanvas.tableState = 10;
                                PokerCanvas.stateAfterMessages = 8;
                                break;
                        }
                        PokerCanvas.slotIndex = menuStart;
                    }
                }
                // The current prompt is dropped and the new message queued in its place.
                if (message != null)
                {
                    advanceMessage();
                    queueMessage(message);
                }
                break;
            case 6:
                // Waits for the selected slot to finish turning before going back to stateAfterTurn.
                if ((selectedOpponentSlot != -1 && opponentSlotStates[selectedOpponentSlot] == 6) || (selectedPlayerSlot != -1 && playerSlotStates[selectedPlayerSlot] == 6))
                {
                    selectedOpponentSlot = -1;
                    selectedPlayerSlot = -1;
                    // Returning to state 5 reposts the player's total, now counting the new card.
                    PokerCanvas.tableState = stateAfterTurn;
                    if (stateAfterTurn == 5)
                    {
                        advanceMessage();
                        queueMessage(new StringBuffer().append(PokerCanvas.getString(287)).append(sumHandValue(playerHand, playerSlotStates)).append(PokerCanvas.getString(288)).toString());
                    }
                }
                break;
            case 7:
                levelViewKeyEnabled = false;
                promptVisible = true;
                switch (PokerCanvas.roundWinner)
                {
                    case 0:
                        balance += pot;
                        break;
                    case 1:
                        // naturalTwentyOne pays two and a half times the stake: for 20, that is 40 + 10 =
                        // 50. Otherwise 1 pays twice the stake, 0 returns it, and 2 pays nothing.
                        if (naturalTwentyOne)
                        {
                            balance += (pot << 1) + (pot >> 1);
                        }
                        else
                        {
                            balance += pot << 1;
                        }
                        break;
                }
                // The pot is emptied after payout; a roundWinner of 2 leaves it unpaid.
                pot = 0;
                PokerCanvas.redrawFlags |= 32;
                PokerCanvas.stateTimer = 0;
                PokerCanvas.tableState = 19;
                roundEnded = true;
                PokerCanvas.resultPhase = 0;
                break;
            case 8:
                PokerCanvas.tableState = 7;
                selectedOpponentSlot = -1;
                // The next slot for opponentHand is the first one unturned (0) or empty (-1). Slot 0
                // already holds a card, so it is only turned.
                for (int k = 0; k < 11; k++)
                {
                    if (opponentSlotStates[k] == 0 || opponentSlotStates[k] == -1)
                    {
                        selectedOpponentSlot = k;
                        break;
                    }
                }
                // Draws while opponentTotal is below 17, counting only turned cards. With just slot
                // 1 up the total is at most 11, so slot 0 is always turned first.
                if (opponentTotal < 17 && selectedOpponentSlot != -1)
                {
                    // Slot 0 already holds a card, so only later slots draw; state 6 returns here
                    // after each turn.
                    if (selectedOpponentSlot != 0)
                    {
                        opponentHand[selectedOpponentSlot] = drawCard();
                    }
                    selectedPlayerSlot = -1;
                    PokerCanvas.tableState = 6;
                    stateAfterTurn = 8;
                }
                else
                {
                    selectedOpponentSlot = -1;
                    // Compared after drawing: over 21 gives roundWinner 1, higher than playerTotal
                    // gives 2, lower gives 1, and equal gives 0.
                    if (opponentTotal > 21)
                    {
                        advanceMessage();
                        queueMessage(PokerCanvas.getString(280));
                        PokerCanvas.roundWinner = 1;
                        startPotTimer(2);
                    }
                    else if (opponentTotal > playerTotal)
                    {
                        advanceMessage();
                        queueMessage(PokerCanvas.getString(285));
                        PokerCanvas.roundWinner = 2;
                        startPotTimer(1);
                    }
                    else if (opponentTotal < playerTotal)
                    {
                        advanceMessage();
                        queueMessage(PokerCanvas.getString(286));
                        PokerCanvas.roundWinner = 1;
                        startPotTimer(2);
                    }
                    else
                    {
                        advanceMessage();
                        queueMessage(PokerCanvas.getString(283));
                        PokerCanvas.roundWinner = 0;
                    }
                }
                break;
            case 9:
                advanceMessage();
                promptVisible = false;
                // A push (0) keeps the music.
                if (PokerCanvas.roundWinner != 0)
                {
                    PokerCanvas.stopMusic();
                }
                // A win that reaches levelUpBalance outside practice mode raises the
                // threshold and leaves for screen 11.
                if (PokerCanvas.roundWinner == 1 && balance >= levelUpBalance && practiceMode == false)
                {
                    // The threshold moves up one step, e.g. 375 to 450 at difficulty 0, and the
                    // next level is one below baseLevel.
                    levelUpBalance += 50 + levelMultipliers[difficulty] * 25;
                    nextBaseLevel = baseLevel - 1;
                    playerHandShown = false;
                    opponentHandShown = false;
                    if (nextBaseLevel > 0)
                    {
                        PokerCanvas.requestMusic(6);
                    }
                    else
                    {
                        PokerCanvas.requestMusic(7 + difficulty);
                    }
                    PokerCanvas.stateTimer = 0;
                    PokerCanvas.subState = 11;
                }
                else
                {
                    // A loss that leaves less than the smallest wager ends play through subState
                    // 13.
                    if (PokerCanvas.roundWinner == 2 && balance < wagerOptions[0])
                    {
                        PokerCanvas.subState = 13;
                        PokerCanvas.requestMusic(5);
                    }
                    else
                    {
                        PokerCanvas.tableState = 0;
                    }
                    break;
                }
                break;
            case 10:
                PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                if (PokerCanvas.stateTimer >= 3000)
                {
                    if (PokerCanvas.stateAfterMessages == 5)
                    {
                        advanceMessage();
                    }
                    // After a double, state 6 waits on slot 2, the doubled card.
                    if (doubledDown)
                    {
                        selectedOpponentSlot = -1;
                        selectedPlayerSlot = 2;
                    }
                    PokerCanvas.stateTimer = 0;
                    PokerCanvas.tableState = PokerCanvas.stateAfterMessages;
                }
                else
                {
                    promptVisible = true;
                }
                break;
            case 17:
                PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                // The reshuffle message shows for 1000, and then state 2 deals from the refilled
                // deck.
                if (PokerCanvas.stateTimer >= 1000)
                {
                    PokerCanvas.stopMusic();
                    for (int k = 0; k < 5; k++)
                    {
                        playerSlotStates[k] = -1;
                    }
                    advanceMessage();
                    levelViewKeyEnabled = true;
                    PokerCanvas.tableState = 2;
                }
                else
                {
                    promptVisible = true;
                }
                break;
            case 19:
                PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                if (PokerCanvas.stateTimer >= 3000)
                {
                    // roundEnded is still set on entry, so the first updateRoundResult call waits
                    // for a key. After that it runs every frame.
                    if (PokerCanvas.pressedKeys != 0 || roundEnded == false)
                    {
                        int anim;
                        if (PokerCanvas.roundWinner == 1)
                        {
                            anim = 4;
                        }
                        else if (PokerCanvas.roundWinner == 2)
                        {
                            anim = 5;
                        }
                        else
                        {
                            anim = 3;
                        }
                        try
                        {
                            PokerCanvas.updateRoundResult(anim);
                        }
                        catch (Exception e2)
                        {
                            System.out.print("Exceptionm");
                        }
                        roundEnded = false;
                    }
                    else if (PokerCanvas.frameCount % 15 < 7)
                    {
                        PokerCanvas.gfx.setClip(0, 220 - PokerCanvas.menuRowHeight - (PokerCanvas.menuRowHeight >> 1), 176, PokerCanvas.menuRowHeight + (PokerCanvas.menuRowHeight >> 1));
                        PokerCanvas.menuFont.drawText(PokerCanvas.gfx, PokerCanvas.getString(4), 88, 220 - PokerCanvas.menuRowHeight - (PokerCanvas.menuRowHeight >> 1), 1);
                    }
                }
                else
                {
                    promptVisible = true;
                }
                break;
        }
        if (promptVisible != wasPrompting)
        {
            PokerCanvas.redrawFlags |= 64;
        }
        else
        {
            PokerCanvas.redrawFlags &= -65;
        }
        // Twenty-one repaints the prompt band itself before drawing the bubble.
        if (promptVisible && (PokerCanvas.redrawFlags & 64) != 0)
        {
            String text = messageQueue[messageHead];
            PokerCanvas.gfx.setClip(0, 8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height, 176,
                PokerCanvas.twoRowCenterY + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) - PokerCanvas.buttonSprites.getImageHeight(0) - PokerCanvas.spriteSets[0].getHeightAt(0) - (8 + PokerCanvas.tableSprites.getImageHeight(0) + PokerCanvas.menuFont.height));
            PokerCanvas.drawLevelImage(PokerCanvas.gfx, false);
            PokerCanvas.drawSpeechBubble(text);
            PokerCanvas.redrawFlags &= -65;
        }
        PokerCanvas.checkLevelViewKey(levelViewKeyEnabled);
    }

    /**
     * Prepares wild poker: balance and baseLevel start fresh unless resumed or in practice, and
     * the level threshold is 400 + 50 * multiplier, 450 at difficulty 0.
     */
    public static final void resetWildPoker()
    {
        if ((PokerCanvas.resumeFlag && PokerCanvas.isCampaignMode) == false && practiceMode == false)
        {
            balance = 300;
            baseLevel = LevelData.startLevels[difficulty];
        }
        levelUpBalance = 400 + levelMultipliers[difficulty] * 50;
        if (PokerCanvas.resumeFlag)
        {
            // A resumed game adds 100 + 50 * multiplier per level already gained.
            for (int level = LevelData.startLevels[difficulty]; level > baseLevel; level--)
            {
                levelUpBalance += 100 + levelMultipliers[difficulty] * 50;
            }
        }
        promptVisible = false;
        wasPrompting = true;
        headerDirty = true;
        levelViewKeyEnabled = true;
        playerHandShown = false;
        messageHead = 0;
        messageTail = 0;
        PokerCanvas.tableState = 0;
    }

    /**
     * One frame of the single five-card hand in playerHand, paid on its classifyHand category.
     */
    public static final void tickWildPoker()
    {
        int halfFrameH = PokerCanvas.spriteSets[0].getHeightAt(0) >> 1;
        int iconInset = PokerCanvas.tableSprites.getHeightAt(5) - PokerCanvas.spriteSets[0].getHeightAt(0) >> 1;
        int rowY = PokerCanvas.twoRowCenterY + halfFrameH - PokerCanvas.buttonSprites.getImageHeight(0);
        int cardWidth = PokerCanvas.spriteSets[0].getWidthAt(0);
        int rowWidth = (cardWidth + PokerCanvas.cardGap) * 5 - PokerCanvas.cardGap;
        // State 3 draws neither the table layers nor the row.
        if (PokerCanvas.tableState != 3)
        {
            if (PokerCanvas.tableState == 0 || PokerCanvas.tableState == 1)
            {
                drawTableLayers(infoLines, 186);
            }
            else
            {
                drawTableLayers(infoLines, 157);
            }
        }
        if (playerHandShown && PokerCanvas.tableState != 3)
        {
            if ((PokerCanvas.redrawFlags & 16) != 0)
            {
                PokerCanvas.tableSprites.drawSprite(PokerCanvas.gfx, 1, 88, PokerCanvas.singleRowY - iconInset + halfFrameH, 0, 0, 0);
                PokerCanvas.redrawFlags &= -17;
            }
            drawHand(playerHand, playerSlotStates, selectedPlayerSlot, (176 - rowWidth) / 2, PokerCanvas.cardGap, PokerCanvas.singleRowY + halfFrameH, false);
        }
        wasPrompting = promptVisible;
        promptVisible = false;
        switch (PokerCanvas.tableState)
        {
            case 0:
                headerDirty = true;
                levelViewKeyEnabled = true;
                playerHandShown = false;
                PokerCanvas.redrawFlags |= 127;
                pot = 0;
                if (PokerCanvas.isCampaignMode)
                {
                    PokerCanvas.saveProgress(true);
                }
                // A fresh deck each round, with five cards dealt before the wager and kept hidden
                // until it is chosen.
                deckSize = 52;
                for (int k = 0; k < 52; k++)
                {
                    cardAvailable[k] = true;
                }
                for (int k = 0; k < 5; k++)
                {
                    playerHand[k] = drawCard();
                    needsRedraw[k] = true;
                }
                PokerCanvas.resetWobble();
                menuStart = 0;
                int count;
                for (count = 0; count < wagerOptions.length && wagerOptions[count] <= balance; count++)
                {
                    PokerCanvas.buttonLabels[count] = formatAmount(wagerOptions[count]);
                    optionEnabled[count] = false;
                }
                menuEnd = count;
                PokerCanvas.slotIndex = menuStart;
                queueMessage(PokerCanvas.getString(117));
                PokerCanvas.tableState = 1;
                break;
            case 1:
                drawMenuItems(3);
                if (handleMenuInput(false))
                {
                    PokerCanvas.requestMusic(3);
                    advanceMessage();
                    // The wager moves into pot, and the five cards are shown face up at once.
                    balance -= wagerOptions[PokerCanvas.slotIndex];
                    pot += wagerOptions[PokerCanvas.slotIndex];
                    PokerCanvas.redrawFlags |= 32;
                    queueMessage(PokerCanvas.getString(290));
                    for (int k = 0; k < 5; k++)
                    {
                        playerSlotStates[k] = 6;
                    }
                    playerHandShown = true;
                    selectedPlayerSlot = -1;
                    PokerCanvas.resetWobble();
                    PokerCanvas.slotIndex = 0;
                    PokerCanvas.tableState = 2;
                }
                else
                {
                    promptVisible = true;
                }
                break;
            case 2:
                promptVisible = true;
                // Confirm mode: slots 0 to 4 are the cards and 5 the draw button. Face-down cards
                // are the discards.
                if (handleMenuInput(true))
                {
                    if (selectedPlayerSlot != -1)
                    {
                        if (playerSlotStates[selectedPlayerSlot] == 0 || playerSlotStates[selectedPlayerSlot] == 6)
                        {
                            // keep slot state
                        }
                        else
                        {
                            playerSlotStates[selectedPlayerSlot] = turnDirection == -1 ? 0 : 6;
                        }
                        selectedPlayerSlot = -1;
                    }
                    if (PokerCanvas.slotIndex < 5)
                    {
                        selectedPlayerSlot = PokerCanvas.slotIndex;
                        if (playerSlotStates[selectedPlayerSlot] == 0)
                        {
                            playerSlotStates[selectedPlayerSlot] = 1;
                            turnDirection = 1;
                        }
                        else if (playerSlotStates[selectedPlayerSlot] == 6)
                        {
                            playerSlotStates[selectedPlayerSlot] = 5;
                            turnDirection = -1;
                        }
                        PokerCanvas.stateTimer = 0;
                    }
                    else
                    {
                        // Face-down slots get fresh cards, and state 4 turns them up.
                        for (int k = 0; k < 5; k++)
                        {
                            if (playerSlotStates[k] == 0)
                            {
                                playerHand[k] = drawCard();
                            }
                        }
                        turnDirection = 1;
                        PokerCanvas.tableState = 4;
                        advanceMessage();
                        promptVisible = false;
                        PokerCanvas.requestMusic(3);
                    }
                }
                PokerCanvas.drawSoftKeys(21, -1);
                if (PokerCanvas.slotIndex < 5)
                {
                    PokerCanvas.cursorX = (cardWidth >> 1) + (176 - rowWidth) / 2 + PokerCanvas.slotIndex * (cardWidth + PokerCanvas.cardGap) - 3;
                    PokerCanvas.cursorY = 143 + (PokerCanvas.spriteSets[0].getHeightAt(0) >> 1) + 5;
                    drawMenuItem(0, 4, PokerCanvas.getString(101), false);
                }
                else if (PokerCanvas.frameCount % 16 < 8)
                {
                    drawMenuItem(2, 4, PokerCanvas.getString(101), true);
                }
                else
                {
                    drawMenuItem(0, 4, PokerCanvas.getString(101), true);
                }
                PokerCanvas.updateWobble();
                break;
            case 3:
                playerHandShown = false;
                if (promptVisible)
                {
                    advanceMessage();
                    promptVisible = false;
                }
                // nextBaseLevel starts at baseLevel. Each threshold crossed raises the threshold
                // by 100 + 50 * multiplier and uses one up, and any crossing leaves for screen 11.
                nextBaseLevel = baseLevel;
                // Each crossing uses a level and raises the threshold. At difficulty 0, a balance
                // of 600 crosses 450 and then 600, so the threshold reaches 750 and nextBaseLevel
                // drops by two.
                while (balance >= levelUpBalance && nextBaseLevel > 0)
                {
                    levelUpBalance += 100 + levelMultipliers[difficulty] * 50;
                    nextBaseLevel--;
                }
                if (nextBaseLevel < baseLevel)
                {
                    playerHandShown = false;
                    if (nextBaseLevel > 0)
                    {
                        PokerCanvas.requestMusic(6);
                    }
                    else
                    {
                        PokerCanvas.requestMusic(7 + difficulty);
                    }
                    PokerCanvas.stateTimer = 0;
                    PokerCanvas.subState = 11;
                }
                else if (balance >= wagerOptions[0])
                {
                    // With enough left for the smallest wager, the next round starts; otherwise
                    // play ends through subState 13.
                    PokerCanvas.tableState = 0;
                }
                else
                {
                    PokerCanvas.subState = 13;
                    PokerCanvas.requestMusic(5);
                }
                highlightMode = false;
                // Highlights are cleared, so the next round starts untinted.
                for (int k = 0; k < playerHighlights.length; k++)
                {
                    playerHighlights[k] = false;
                }
                break;
            case 4:
                selectedPlayerSlot = -1;
                // The payout waits until every slot is face up.
                for (int k = 0; k < 5; k++)
                {
                    if (playerSlotStates[k] < 6)
                    {
                        selectedPlayerSlot = k;
                        break;
                    }
                }
                if (selectedPlayerSlot == -1)
                {
                    int reward;
                    // The pot is multiplied by the category's reward: a wager of 20 with a flush
                    // pays 60, and two pair returns the 20. Anything below two pair loses.
                    switch (classifyHand(playerHand))
                    {
                        case 2000000:
                            reward = 1;
                            break;
                        case 3000000:
                            reward = 2;
                            break;
                        case 4000000:
                            reward = 3;
                            break;
                        case 5000000:
                            reward = 3;
                            break;
                        case 6000000:
                            reward = 4;
                            break;
                        case 7000000:
                            reward = 5;
                            break;
                        case 8000000:
                            reward = 9;
                            break;
                        case 8250000:
                            reward = 15;
                            break;
                        case 8500000:
                            reward = 25;
                            break;
                        case 8750000:
                            reward = 150;
                            break;
                        case 9000000:
                            reward = 250;
                            break;
                        default:
                            reward = 0;
                            break;
                    }
                    if (reward > 0)
                    {
                        pot *= reward;
                        balance += pot;
                        PokerCanvas.redrawFlags |= 32;
                        queueMessage(new StringBuffer().append(PokerCanvas.getString(289)).append(formatAmount(pot)).append(".").toString());
                        PokerCanvas.roundWinner = 1;
                    }
                    else
                    {
                        PokerCanvas.roundWinner = 2;
                    }
                    // The pot is emptied whether or not it was paid.
                    pot = 0;
                    levelViewKeyEnabled = false;
                    PokerCanvas.stateTimer = 0;
                    for (int k = 0; k < 5; k++)
                    {
                        needsRedraw[k] = true;
                    }
                    PokerCanvas.tableState = 19;
                    roundEnded = true;
                    PokerCanvas.resultPhase = 0;
                }
                break;
            case 19:
            {
                PokerCanvas.stateTimer += PokerCanvas.frameDelta;
                // Every slot is repainted each frame while the result shows.
                for (int k = 0; k < 5; k++)
                {
                    needsRedraw[k] = true;
                }
                if (PokerCanvas.stateTimer >= 3000)
                {
                    // On entry roundEnded needs a key; after the first call, updateRoundResult
                    // runs every frame.
                    if (PokerCanvas.pressedKeys != 0 || roundEnded == false)
                    {
                        int anim;
                        if (PokerCanvas.roundWinner == 1)
                        {
                            anim = 4;
                        }
                        else if (PokerCanvas.roundWinner == 2)
                        {
                            anim = 5;
                        }
                        else
                        {
                            anim = 3;
                        }
                        try
                        {
                            PokerCanvas.updateRoundResult(anim);
                        }
                        catch (Exception e1)
                        {
                        }
                        roundEnded = false;
                        // A win also drops the payout message.
                        if (PokerCanvas.roundWinner == 1)
                        {
                            advanceMessage();
                        }
                    }
                    else if (PokerCanvas.frameCount % 15 < 7)
                    {
                        PokerCanvas.gfx.setClip(0, 0, 176, 220);
                        PokerCanvas.menuFont.drawText(PokerCanvas.gfx, PokerCanvas.getString(4), 88, (220 + rowY >> 1) - iconInset * 2, 1);
                    }
                }
                else
                {
                    PokerCanvas.gfx.setClip(0, 0, 176, 220);
                    // During the first 3000 the bubble shows while messages wait, and the hand
                    // name is drawn from the exact category value. That call also fills the
                    // highlight marks drawHand uses.
                    promptVisible = messageHead != messageTail;
                    highlightMode = true;
                    PokerCanvas.drawCenteredText(getRankName(classifyHandMarked(playerHand, playerHighlights), true), 88, (220 + rowY >> 1) - iconInset * 2);
                }
                break;
            }
        }
        if (promptVisible != wasPrompting)
        {
            PokerCanvas.redrawFlags |= 64;
        }
        else
        {
            PokerCanvas.redrawFlags &= -65;
        }
        if (promptVisible && (PokerCanvas.redrawFlags & 64) != 0)
        {
            PokerCanvas.drawSpeechBubble(messageQueue[messageHead]);
            PokerCanvas.redrawFlags &= -65;
        }
        PokerCanvas.checkLevelViewKey(levelViewKeyEnabled);
    }

    /**
     * Sets up tickDuel's menu. Item 0 is labelled in state 3, item 1 ends the round, and items 2
     * to 5 are the raises from raiseAmounts. Hands hold five cards here.
     */
    public static final void initDuel()
    {
        // Five-card hands with highlight arrays for the showdown, with highlighting off until
        // then.
        playerHand = new int[5];
        opponentHand = new int[5];
        playerHighlights = new boolean[5];
        opponentHighlights = new boolean[5];
        highlightMode = false;
        PokerCanvas.buttonLabels[0] = null;
        PokerCanvas.buttonLabels[1] = PokerCanvas.getString(97);
        PokerCanvas.buttonLabels[2] = formatAmount(raiseAmounts[0]);
        PokerCanvas.buttonLabels[3] = formatAmount(raiseAmounts[1]);
        PokerCanvas.buttonLabels[4] = formatAmount(raiseAmounts[2]);
        PokerCanvas.buttonLabels[5] = formatAmount(raiseAmounts[3]);
        // Check and fold use button sprite 1 and the four raises sprite 0.
        optionEnabled[0] = true;
        optionEnabled[1] = true;
        optionEnabled[2] = false;
        optionEnabled[3] = false;
        optionEnabled[4] = false;
        optionEnabled[5] = false;
        menuStart = 0;
        menuEnd = 6;
    }

    /**
     * Eleven slots for tickTwentyOne, matching sumHandValue's scan and the hit limit.
     */
    public static final void initTwentyOne()
    {
        // Hand arrays match sumHandValue's eleven-slot scan.
        playerHand = new int[11];
        opponentHand = new int[11];
    }

    /**
     * tickWildPoker uses only playerHand.
     */
    public static final void initWildPoker()
    {
        // Only the player's hand and highlights are allocated.
        playerHand = new int[5];
        playerHighlights = new boolean[5];
        PokerCanvas.buttonLabels[0] = formatAmount(raiseAmounts[0]);
        PokerCanvas.buttonLabels[1] = formatAmount(raiseAmounts[1]);
    }

    /**
     * Returns true only when a key in the 147488 group is down. Other keys move
     * PokerCanvas.slotIndex or switch screens, and any key sets potTimer to 0.
     */
    public static final boolean handleMenuInput(boolean confirm)
    {
        boolean handled = false;
        // Soft keys are drawn on every call.
        PokerCanvas.drawSoftKeys(21, -1);
        if (PokerCanvas.pressedKeys != 0)
        {
            // Any key stops the countdown, which drawTableLayers then parks.
            potTimer = 0;
            // In confirm mode, a 1028 key on the button (slot 5) moves to slot 2, and a 2304 key
            // jumps to the button. Without confirm, only the duel handles this group.
            if ((PokerCanvas.pressedKeys & 3332) != 0)
            {
                if (confirm)
                {
                    if (PokerCanvas.slotIndex == 5 && (PokerCanvas.pressedKeys & 1028) != 0)
                    {
                        PokerCanvas.slotIndex = 2;
                    }
                    else if ((PokerCanvas.pressedKeys & 2304) != 0)
                    {
                        PokerCanvas.slotIndex = 5;
                    }
                }
                else if (PokerCanvas.selectedMode == 0)
                {
                    // With six buttons in two rows of three, +3 mod 6 switches rows in the same
                    // column, e.g. 4 to 1.
                    PokerCanvas.slotIndex = (PokerCanvas.slotIndex + 3) % 6;
                }
            }
            else if ((PokerCanvas.pressedKeys & 4112) != 0)
            {
                if (confirm)
                {
                    // Confirm mode wraps over all six slots.
                    PokerCanvas.slotIndex = (PokerCanvas.slotIndex + 5) % 6;
                }
                else
                {
                    // Steps back within menuStart to menuEnd - 1, wrapping; menuEnd must be above
                    // menuStart, or the wrap divides by zero. With menuStart 1 and menuEnd 3, slot
                    // 1 goes to 2.
                    PokerCanvas.slotIndex = menuStart + (PokerCanvas.slotIndex - menuStart + (menuEnd - menuStart - 1)) % (menuEnd - menuStart);
                }
            }
            else if ((PokerCanvas.pressedKeys & 8256) != 0)
            {
                if (confirm)
                {
                    PokerCanvas.slotIndex = (PokerCanvas.slotIndex + 1) % 6;
                }
                else
                {
                    // Steps forward within the same range, wrapping from menuEnd - 1 to menuStart.
                    PokerCanvas.slotIndex = menuStart + (PokerCanvas.slotIndex - menuStart + 1) % (menuEnd - menuStart);
                }
            }
            else if ((PokerCanvas.pressedKeys & 147488) != 0)
            {
                handled = true;
            }
            else if ((PokerCanvas.pressedKeys & 32768) != 0)
            {
                // Switches the screen to subState 5 and restarts animation 2.
                PokerCanvas.subState = 5;
                PokerCanvas.animations[2].setFrame(0, 0, true);
            }
            else if ((PokerCanvas.pressedKeys & 65536) != 0)
            {
                // Switches the screen to subState 8, with 3 as its return state.
                PokerCanvas.subState = 8;
                PokerCanvas.returnSubState = 3;
            }
        }
        return handled;
    }

    /**
     * Draws buttons menuStart to menuEnd - 1 in cells offset + index, so a button keeps its cell
     * when menuStart hides earlier ones.
     */
    public static final void drawMenuItems(int offset)
    {
        int y = offset + menuStart;
        for (int idx = menuStart; idx < menuEnd; idx++)
        {
            if (optionEnabled[idx])
            {
                drawMenuItem(1, y, PokerCanvas.buttonLabels[idx], idx == PokerCanvas.slotIndex);
            }
            else
            {
                drawMenuItem(0, y, PokerCanvas.buttonLabels[idx], idx == PokerCanvas.slotIndex);
            }
            // The selected button blinks with sprite 2 on 8 of every 16 frames.
            if (idx == PokerCanvas.slotIndex && PokerCanvas.frameCount % 16 < 8)
            {
                drawMenuItem(2, y, PokerCanvas.buttonLabels[idx], true);
            }
            y++;
        }
        PokerCanvas.updateWobble();
    }
}
