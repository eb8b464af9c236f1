/*
 * Runs a Klondike solitaire game on a 176x208 full-screen canvas: seven tableau columns dealt one
 * to seven cards with the last card face up, four suit piles and a 24-card stock. A thread started
 * by the constructor repaints about every 40 ms. paint dispatches on screenCode to one step of the
 * current screen, which draws into frameImage, counts animCounter down and then calls setScreen
 * for the next screen. keyPressed turns keys into moves and menu actions by changing the shared
 * static state and calling setScreen. renderFrame rebuilds the board from cleanBuffer, redrawing
 * only the pile named by redrawPile.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas, so the soft keys reach keyPressed as negative key codes (-6 left
 * soft key, -7 right soft key, -5 select, -1..-4 for up, down, left and right) rather than being
 * taken by commands.
 */
public class SolitaireCanvas extends FullCanvas implements Runnable {
    /**
     * Index into phoneModels. Confirming entry 0 on the phone menu replaces it with
     * cGameMIDlet.detectPlatform(). Values 1..5 select controlImages[phoneModel - 1], and the
     * value 2 switches keyPressed and handleClick to the alternate key layout. It is kept in the
     * last byte of the Settings record.
     */
    static byte phoneModel;
    /**
     * Serves as the phone-model menu (menuLabels[5]). For entries 1..5 it also gives the base name
     * of the controls picture, loaded as "/" + name + ".png". Entry 0 is the don't-know choice.
     */
    static String[] phoneModels = {"Weiss es nicht/Anderes", "7650", "3650", "N-Gage", "6600", "3660"};
    /**
     * Index of the sound playSound started last, so the next call can stop it before playing
     * another. It is -1 until a sound has played.
     */
    static int currentSound = -1;
    /**
     * Set by the in-game menu's continue item (global item 5). The next paint of the game screen
     * then calls resumeGame, which redraws every pile and clears the flag.
     */
    static boolean resumeRequested = false;
    /**
     * Set when a help or high-score item (16..22) is confirmed. The next menu paint switches to
     * the matching page and clears it, so the page change happens on the paint thread and not
     * inside keyPressed.
     */
    static boolean loadPending;
    /**
     * Copy of fanCount, taken in updateFanCount and by decrementFan when the fan drops below 1.
     * animateAutoMove reads it to decide whether the cursor steps back one fan position in
     * draw-three mode.
     */
    static int fanDisplayCount;
    /**
     * Logo and splash are only used before the menu. setScreen(12) drops both references the first
     * time it runs and then calls System.gc.
     */
    static Image logoImage;
    static Image splashImage;
    /**
     * The end-screen backgrounds are loaded on first use and then kept. Each is loaded on the
     * second frame of its screen, after a frame that shows only the small loading sprite.
     */
    static Image winBkgImage;
    static Image loseBkgImage;
    static Image winBannerImage;
    static Image jackpotImage;
    static Image cooBkgImage;
    /**
     * Five slots, one for each phoneModel 1..5. Each is filled on demand by the controls page
     * (screen 21) or by drawMenu for screenId 7.
     */
    static Image[] controlImages;
    /**
     * Two sprite sheets. [0] holds the bitmap fonts, the digits, the soft-key backgrounds and the
     * win particles. [1] holds the face panel drawn by drawFaceIcon.
     */
    static Image[] uiImages;
    /**
     * Full table background. renderFrame starts from it on the first frame after a deal or resume,
     * and the pile drawers copy their own areas from it to wipe them.
     */
    static Image boardImage;
    /**
     * Two card sheets, chosen in drawCard by bit 0x10 of the sprite index. cardImages[1] also
     * holds the hand-cursor frames, which are always taken from source x 164.
     */
    static Image[] cardImages;
    static Image menuBackground;
    /**
     * Proportional font used by drawText for menu labels. The menu's blinking side markers and the
     * ends of the selection bar are also cut from it.
     */
    static Image alphabetImage;
    /**
     * Built once by drawMenu the first time a high-score table is shown. The three strip images
     * are copied from uiImages[0] and tiled as the moving border.
     */
    static Image highscoreImage;
    static Image scoreStripLeft;
    static Image scoreStripRight;
    static Image scoreStripBottom;
    static Image dealAgainImage;
    static Image handAnimImage;
    static Image idleHandImage;
    static Image frameImage;
    /**
     * Board without the cursor or any moving card. renderFrame starts each frame from it and saves
     * into it again before drawing the cursor. In the menus it holds the background and soft keys,
     * so only the items are redrawn.
     */
    static Image cleanBuffer;
    /**
     * Graphics of the back buffer that every screen draws into. paint copies frameImage to the
     * display once per frame.
     */
    static Graphics frameGraphics;
    static Graphics cleanGraphics;
    /**
     * One row per menu twinkle: x, y, current frame 0..2, ms spent in that frame, frame length in
     * ms, ms waited so far, and the wait in ms before the twinkle plays. updateTwinkles advances
     * them.
     */
    static int[][] twinkles = {{18, 20, 0, 0, 100, 0, 5000}, {20, 60, 0, 0, 100, 0, 4000},
            {109, 55, 0, 0, 100, 0, 3000}, {60, 60, 0, 0, 100, 0, 2000}, {80, 20, 0, 0, 100, 0, 1500}};
    static byte[] rowOffsets = {0, 6, 10, 16, 22, 29, 35, 41, 47, 53, 59, 65};
    /**
     * Pixel width of each menu label, indexed by the global item number 0..28. It is used to
     * centre the labels, size the selection bar and place the side markers.
     */
    static int[] labelWidths = {65, 49, 25, 65, 26, 37, 54, 28, 25, 65, 26, 80, 46, 41, 28, 40, 27, 59, 36, 98, 100,
            98, 100, 141, 27, 27, 41, 27, 27};
    /**
     * Width of the value shown after a label, indexed by getValueIndex's result. Indexes 0..5
     * stand for Vgs., Std., 3, 1, AUS/N/A and AN, and 6 + phoneModel stands for the phone name.
     */
    static int[] valueWidths = {22, 20, 6, 4, 20, 12, 100, 27, 27, 41, 27, 27};
    /**
     * Frame 0..3 of the blinking markers beside the selected menu item. It advances once per menu
     * paint.
     */
    static int blinkPhase;
    /**
     * One row per menu screenId 0..5. Items are numbered globally across the rows (0-4, 5-10,
     * 11-15, 16-20, 21-22, 23-28), so selectedItem names an item without the screen, and
     * labelWidths uses the same numbering.
     */
    static String[][] menuLabels = {{"Neues Spiel", "Optionen", "Hilfe", "Highscores", "Ende"},
            {"Weiter", "Spielende", "Ton: ", "Hilfe", "Highscores", "Ende"},
            {"Punktestand: ", "Ziehen: ", "Timer: ", "Ton: ", "Handy: "},
            {"$2ber", "Steuerung", "Regeln", "Punktestand Std.", "Punktestand Vgs."},
            {"Punktestand Std.", "Punktestand Vgs."}, phoneModels};
    /**
     * First and last global item number of each menu screenId. The row on screen is selectedItem
     * minus the first number. Up and down wrap between the two ends.
     */
    static byte[][] menuRanges = {{0, 4}, {5, 10}, {11, 15}, {16, 20}, {21, 22}, {23, 28}};
    // card codes: rank in the low nibble, bits 0x30 select the suit
    static byte[] cardCodes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
            60, 61};
    /**
     * Idle bob of the hand cursor, indexed by (frameCounter >> 2) & 7. The hand sits 1 px higher
     * for three of every eight 4-frame steps and is still while animCounter > 0.
     */
    static byte[][] shakeOffsets = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Current state, dispatched by both paint and keyPressed. setScreen is the only place that
     * changes it. The value 13 ends the frame loop in run.
     */
    static byte screenCode;
    static cGameMIDlet midlet;
    /**
     * Global menu item number under the selection bar, also the key for labelWidths.
     */
    static byte selectedItem;
    /**
     * Marks which cardCodes indexes are still undealt. animateDeal sets all 52 and pickRandomCard
     * clears them one by one.
     */
    static boolean[] cardAvailable;
    // pile slots: [0] holds flags (1 = card present, 2 = face up), [1] holds the card code
    static byte[][] stockPile;
    /**
     * Seven columns of 21 slots, using the same [flags, code] layout as stockPile. Slot 0 is the
     * bottom card and occupied slots are contiguous from 0. A column holds at most 6 face-down
     * cards plus 13 face-up ones.
     */
    static byte[][][] tableauPiles;
    /**
     * Four suit piles of 13 slots each, indexed by the suit bits (code & 0x30) >> 4. Cards are
     * added from slot 0 upward, so slot 12 occupied on all four piles means the game is won.
     */
    static byte[][][] suitPiles;
    /**
     * Cards hanging from the cursor. heldCards[0] is the card that lands first on a destination
     * (the deepest card of a run), and later indexes lie above it.
     */
    static byte[] heldCards;
    static Random random;
    /**
     * Number of true entries left in cardAvailable. pickRandomCard uses it as the range for its
     * random pick.
     */
    static byte remainingCards;
    /**
     * Counts paints. It drives the cursor bob, the blinking of the held-card marker and the
     * end-screen soft keys.
     */
    static int frameCounter;
    /**
     * Length of the current animation. Steps derive their stage or progress from animTotal -
     * animCounter, for example the loading stage, the deal step or the glide fraction.
     */
    static int animTotal;
    /**
     * Step counter of the current screen. Most paint cases run one step while it is >= 0 and leave
     * the screen when it reaches -1. Some end screens hold it in place until a key sets it to -1.
     */
    static int animCounter;
    /**
     * Frames since the last key on the game screen. From 30 on, the idle hand animation replaces
     * the cursor. Above 100 the face alternates between states 3 and 4.
     */
    static int idleCounter;
    /**
     * Card sheet (0 or 1) from which the flip and recycle animations take their half-turned card
     * frames, taken from the suit-colour bit of the card being turned.
     */
    static byte animCardSet;
    /**
     * Stock cards still to turn in the current draw: 1 in draw-one and up to 3 in draw-three.
     * Screen 5 repeats until it reaches 0.
     */
    static byte pendingTurns;
    /**
     * Set to 1 while the card at stock index 0 is being turned. drawStock then shows an empty slot
     * instead of the face-down stack.
     */
    static byte turningLastCard;
    /**
     * Set to 1 from step 5 to step 1 of the recycle animation. While it is set, drawStock draws
     * only an empty slot.
     */
    static byte stockEmpty;
    /**
     * Pile renderFrame repaints: 0..6 a tableau column, 7 the stock, 8 and above all suit piles,
     * -1 none. Callers usually set it, render, and set it back to -1.
     */
    static int redrawPile;
    /**
     * When 1, the next renderFrame starts from boardImage instead of cleanBuffer. It is set by
     * newGame and resumeGame.
     */
    static byte firstFrameFlag;
    /**
     * Set whenever the score changes and cleared by drawScoreText, which redraws the score on
     * every renderFrame.
     */
    static byte needsRedraw;
    /**
     * Set by the go-to-stock key so that, when the cursor glide ends (setScreen(3) from screen 7),
     * turnStock runs at once.
     */
    static byte deferredFlag;
    static byte showScoreFlag;
    /**
     * drawCursor draws the hand or the held cards only when this is 1. Animations clear it while
     * they draw the hand themselves.
     */
    static byte cursorVisible;
    static byte needsUpdate;
    /**
     * Face shown in the panel. 0 and 1 are reactions that revert to 2 after faceTimer runs out, 2
     * is the resting face, and 3 and 4 are the idle frames.
     */
    static byte faceState;
    /**
     * Frames left for face 0 or 1, counted down by paint case 3. When it goes below 0 the face
     * returns to 2.
     */
    static byte faceTimer;
    /**
     * Number of cards in heldCards. 0 means the hand is empty, and most move rules branch on it.
     */
    static byte heldCount;
    /**
     * Set to 1 when the column under the cursor has no face-up card left to add to the held run.
     * animateTake clears it after the next take.
     */
    static byte tableauEmptyFlag;
    /**
     * When 1, the end of a pick-up, take or return screen chains straight into the next take or
     * return, so a whole face-up run moves with one key.
     */
    static byte movingRun;
    /**
     * Pile under the cursor: 0..6 tableau, 7 stock area, (suit << 4) + 8 a suit pile. It is only
     * updated when a glide finishes.
     */
    static byte currentPile;
    /**
     * Pile the cursor is moving to, or the pile a move targets. moveCursor sets it, and
     * interpolateMove copies it into currentPile on the last step.
     */
    static byte destPile;
    /**
     * Top-left of the suit pile under the cursor, recorded by drawFoundation. Both values are also
     * kept in the Settings record.
     */
    static int highlightX;
    static int highlightY;
    static int savedY;
    static int undoFlag;
    /**
     * Tableau row of the face-down card being turned by turnOverCard and turnOverTableauCard. It
     * is re-aimed at the column's new top card after each turn.
     */
    static byte selectedRow;
    /**
     * Top-left of the hand cursor in pixels. Animations move it frame by frame, and moveCursor
     * glides it to a pile.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Bob offset applied to the cursor in drawCursor, from shakeOffsets.
     */
    static int shakeX;
    static int shakeY;
    /**
     * Start point of the cursor glide, set by moveCursor from the current cursor position.
     */
    static int originX;
    static int originY;
    /**
     * End point of the cursor glide, worked out by moveCursor from the destination pile's
     * contents.
     */
    static int targetX;
    static int targetY;
    /**
     * Pile the held cards came from, or -1 when none. applyMove uses it for scoring and treats
     * dropping back onto it as always legal.
     */
    static int sourcePile;
    /**
     * fanCount as last drawn by drawStock, which is the number of waste cards currently shown.
     * moveCursor uses it to aim at the last fanned card.
     */
    static byte fanDepth;
    /**
     * Within the stock area (pile 7): 1 when the cursor points at the face-down stock, 0 when it
     * points at the fanned waste cards.
     */
    static byte cursorOnStock;
    /**
     * Points in standard scoring, floored at 0 after a penalty. In Vegas scoring it is a dollar
     * balance that starts at -52 per deal and can go negative.
     */
    static int score;
    /**
     * Value counted up one per frame on the score screen until it reaches score.
     */
    static int shownScore;
    /**
     * Pixel width of the score's digits, 13 per digit up to four. Example: 305 gives 39.
     */
    static byte scoreDigits;
    /**
     * Seconds shown by drawTimer. It is -1 after a deal and set to 0 by the first select with the
     * timer on. paint calls midlet.tick each game frame while the timer bit is set.
     */
    static int timerSeconds;
    /**
     * Number of stock recycles so far in the current Vegas deal. turnStock allows another recycle
     * only while it is below 2.
     */
    static byte recycleCount;
    /**
     * When 1, drawMenu rebuilds the menu background and soft keys and saves them into cleanBuffer.
     */
    static byte redrawPending;
    /**
     * When 1, drawMenu redraws the menu items over cleanBuffer. paint also redraws the info-page
     * text over the frame while it is 1.
     */
    static byte repaintPending;
    // 1 = draw three, 4 = timer, 8 = Vegas scoring, 0x10 = sound
    static byte settingsBits;
    /**
     * Page shown inside the menu screens: 0..5 menus, 6..10 info pages, 11 the standard and 12 the
     * Vegas high-score table.
     */
    static byte screenId;
    /**
     * When 0, setScreen(12) starts a new game instead of showing a menu. Setting it to 1 before
     * setScreen(12) makes sure the menu appears.
     */
    static byte nextScreen;
    /**
     * Twenty names: 0..9 for the Vegas table and 10..19 for the standard table, matching
     * highScores and highScoreFlags.
     */
    static String[] playerNames;
    /**
     * Scores in descending order within each table of 10. insertHighScore keeps the order.
     */
    static int[] highScores;
    /**
     * settingsBits at the time each score was entered. drawScoreRow shows icons for the draw-three
     * bit (1) and the timer bit (4).
     */
    static byte[] highScoreFlags;
    /**
     * Row 0..9 that the latest score took in its table, or -1 when it did not place. While it is
     * >= 0 the row is highlighted and its name can be edited.
     */
    static byte highScoreSlot;
    /**
     * Letter 0..2 of the name being edited. Left and right wrap around.
     */
    static byte nameCursor;
    /**
     * When 1, the phone-model menu is shown first at start-up and the back key does nothing there.
     * Confirming a model clears it.
     */
    static byte firstStart = 0;
    /**
     * When nonzero, '#' with an empty hand adds 100 to the score and jumps to the win screen.
     */
    static byte bonusEnabled = 0;
    /**
     * Number of cards lifted by pick-ups and takes since the last drop. setScreen raises the
     * cursor 8 px for each card after the first and lowers it again on drop.
     */
    static int liftedCount = 0;
    /**
     * Selects the animation variant: 0 uses the longer stock flip and slower glides, 1 and 2 use
     * the shorter ones, and 2 turns a stock card in a single step. Read from byte 0 of the
     * Settings record.
     */
    static int animationStyle = 1;
    /**
     * Default name given to a new high score. It is loaded from the Settings record and updated
     * whenever a name is confirmed.
     */
    static char[] playerNameChars = new char[3];
    static int selectedTrack;
    /**
     * True when help or high scores were opened from the in-game menu, so the back key returns to
     * that menu and not to the main menu.
     */
    private static boolean fromGameMenu;
    static boolean gameInProgress;
    /**
     * Drawn position and width of the selection bar. paint eases them toward selectorY and
     * selectorWidth a step per frame.
     */
    static int barY;
    static int barWidth;
    static int selectorY;
    static int selectorWidth;
    /**
     * y of the first item of the current menu: 145 - (items + 1) / 2 * 13. Example: 5 items give
     * 145 - 39 = 106. Items then follow every 15 px.
     */
    static int menuTop;
    /**
     * Number of face-up waste cards fanned out: up to 3 in draw-three, 1 in draw-one, 0 after a
     * recycle.
     */
    static int fanCount;
    /**
     * True when the waste card just picked up was the only fanned one. updateFanCount then resets
     * the fan to 1 instead of growing it, and moveCursor offsets the stock target by 2 px.
     */
    static boolean fanFlag;
    /**
     * Frame 0..3 of the moving high-score border.
     */
    static int borderPhase;
    /**
     * sourcePile as it was when the last drop finished, kept because animateDrop then resets
     * sourcePile to -1.
     */
    static int lastSourcePile;
    /**
     * Direction of the bobbing arrow on the splash screen. It flips whenever animCounter leaves
     * -1..1.
     */
    static boolean flipFlag;
    /**
     * Forty win-screen particles of nine ints each: x and y in 20.12 fixed point, x and y speed in
     * pixels per second in 20.12, frame 0..4, frame timer in ms, frame length in ms, sprite
     * variant 0..2, and size type 0 (4 px) or 1 (7 px).
     */
    static int[][] winCards;
    /**
     * Set by hideNotify and cleared by showNotify. The frame loop skips repainting while it is
     * true.
     */
    static boolean hidden = false;
    /**
     * Remembers the player's timer choice, so switching back from Vegas scoring (which forces the
     * timer off) can restore it.
     */
    boolean timerChoice = true;
    /**
     * Last key code received. handleClick uses it to tell whether a run drop came from a select
     * key.
     */
    int lastKey;
    /**
     * Per-frame y step for animateDrop: up 1 px on each of the first four frames and down 1 px on
     * each of the last two.
     */
    int[] dropOffsets = {-1, -1, -1, -1, 1, 1};
    /**
     * Per-frame y step for animateReturn: 3, 3 and 6 px down as the counter goes 2, 1, 0.
     */
    int[] returnOffsets = {3, 3, 6};
    static short lineHeight = 10;
    /**
     * Height of one drawText glyph row. Lowercase letters and several symbols are cut from the row
     * that starts at this y in alphabetImage.
     */
    static short glyphHeight = 11;
    /**
     * Width of each drawText glyph: 0..25 uppercase, 26..51 lowercase, 52 ':', 53 '/', 54 '-',
     * 55..64 digits, 65 apostrophe, 66 '.'.
     */
    static short[] glyphWidths = {6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 8, 6, 10, 6, 6, 6, 7, 6, 6, 6, 7, 6, 8, 7, 8, 8, 6, 6, 6,
            6, 6, 5, 6, 6, 3, 5, 6, 2, 9, 6, 6, 6, 6, 6, 6, 4, 6, 6, 7, 6, 6, 7, 4, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 4,
            2};
    /**
     * Source x of each glyph in alphabetImage, in the same order as glyphWidths. The source row
     * comes from drawText's srcY.
     */
    static short[] glyphOffsets = {0, 6, 12, 18, 24, 30, 36, 42, 48, 52, 58, 66, 72, 82, 88, 94, 100, 107, 113, 119,
            125, 132, 138, 146, 153, 161, 0, 6, 12, 18, 24, 30, 35, 41, 47, 50, 55, 61, 63, 72, 78, 84, 90, 96, 102,
            108, 112, 118, 124, 131, 137, 143, 0, 111, 150, 118, 124, 128, 134, 140, 146, 152, 158, 164, 170, 156, 160};
    /**
     * Two-frame loading latch. On a frame where a large image must be created, the code first
     * draws a small loading sprite, clears this and returns. The next frame loads the image and
     * sets it again, so the sprite is on screen during the load.
     */
    static boolean drawFlag = true;
    /**
     * Extra offset of the card being flipped in animateStockFlip: one pixel for every 8 face-down
     * cards, so the card starts from the top of the drawn stack.
     */
    int stackOffset;
    int stockCount;
    /**
     * Frame counter for the jackpot blink on the win screens. Bit 3 toggles the sprite every 8
     * frames.
     */
    int animTick;
    /**
     * Time of the previous particle, twinkle or splash update, used to measure elapsed
     * milliseconds.
     */
    static long lastTime;
    /**
     * destPile before tryAutoMove points it at a suit pile. It is restored after a failed attempt
     * and at the end of the auto-move animation.
     */
    byte savedDestPile;
    /**
     * Start and current position of the card flying to its suit pile in animateAutoMove.
     */
    int flyStartX;
    int flyStartY;
    int flyX;
    int flyY;
    /**
     * Landing point of the flying card: the suit pile's top-left corner.
     */
    int flyTargetX;
    int flyTargetY;
    /**
     * Per-frame step of the flying card, one seventh of the distance, truncated toward zero.
     */
    int flyStepX;
    int flyStepY;
    /**
     * Frame of handAnimImage (11 px wide frames) shown during the auto-move hand gesture.
     */
    int spriteRow;
    /**
     * Set in animateAutoMove when the card left on top of the column is face down or the column is
     * empty. The hand's later moves then rise 1 px less per frame.
     */
    boolean noFaceUpLeft;
    /**
     * Column whose top card turnOverTableauCard (screen 30) turns face up.
     */
    static int currentTableau;
    /**
     * Eight tone sounds read from resources "/0".."/7" by loadSounds. A slot stays null if its
     * resource fails to load.
     */
    public static Sound[] sounds;
    /**
     * Byte length of each sound resource. loadSounds reads exactly this many bytes for each one.
     */
    static final int[] soundSizes = {24, 27, 44, 121, 130, 18, 21, 24};

    /**
     * Makes this canvas current on the midlet's display and starts the frame loop in run, where
     * all further loading happens.
     */
    SolitaireCanvas() {
        Display.getDisplay(cGameMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Called after a waste card is turned or put back. In draw-three mode, unless fanFlag is set,
     * the fan grows by one card up to three. Otherwise it restarts at one. Example: 2 becomes 3,
     * and 3 stays 3.
     */
    private final void updateFanCount() {
        if ((settingsBits & 1) == 1 && !fanFlag) {
            if (++fanCount > 3) {
                fanCount = 3;
            }
        } else {
            fanCount = 1;
        }
        // Keep the displayed copy in step with the fan.
        fanDisplayCount = fanCount;
    }

    /**
     * Called after the top waste card leaves. Example: fanCount 1 drops to 0. If a face-up card
     * still exists anywhere in stockPile, the fan is set back to 1 so the next waste card shows.
     * Otherwise it stays at 0.
     */
    private final void decrementFan() {
        if (--fanCount < 1) {
            fanDisplayCount = fanCount;
            // Search downward from the last slot for any face-up card. Reaching -1 means the waste
            // is empty, and the method returns with the fan at 0.
            int idx = 24;
            do {
                if (--idx < 0) {
                    return;
                }
            } while ((stockPile[idx][0] & 2) != 2);
            fanCount = 1;
        }
    }

    /**
     * Loads the two start-up pictures, leaving either null if loading fails, then starts the
     * 30-frame logo screen.
     */
    public final void loadLogo() {
        midlet = cGameMIDlet.instance;
        try {
            logoImage = Image.createImage("/gameloft.png");
            splashImage = Image.createImage("/splash.png");
        } catch (Exception exc) {
        }
        setScreen((byte) 1);
    }

    /**
     * Loads one resource group per call, chosen by how far animCounter is below animTotal.
     * frameImage and frameGraphics must come first, because paint draws into them right after this
     * call. uiImages and cardImages are allocated before later stages fill them.
     */
    public final void loadResources() {
        // Stage at animCounter 7, the first of eight stages (7 down to 0) set up by setScreen(24).
        // It creates the back buffer and allocates the two-slot sheet arrays that later stages
        // fill.
        if (animCounter == animTotal) {
            frameImage = Image.createImage(176, 208);
            frameGraphics = frameImage.getGraphics();
            cardImages = new Image[2];
            uiImages = new Image[2];
            try {
                menuBackground = Image.createImage("/MenuBkg.png");
                uiImages[0] = Image.createImage("/sprite-bnk0.png");
            } catch (Exception exc) {
            }
        } else if (animCounter == animTotal - 1) {
            // Four suit piles of 13 slots, one per rank.
            suitPiles = new byte[4][13][2];
            try {
                boardImage = Image.createImage("/Background.png");
            } catch (Exception exc) {
            }
        } else if (animCounter == animTotal - 2) {
            // Seven columns of 21 slots.
            tableauPiles = new byte[7][21][2];
            try {
                cardImages[0] = Image.createImage("/redcardset.png");
            } catch (Exception exc) {
            }
        } else if (animCounter == animTotal - 3) {
            // The stock holds the 24 cards left after dealing 28 to the tableau.
            stockPile = new byte[24][2];
            try {
                cardImages[1] = Image.createImage("/blackcardset.png");
            } catch (Exception exc) {
            }
        } else if (animCounter == animTotal - 4) {
            // One availability flag per cardCodes entry, and one name per high-score row in the
            // two tables of 10.
            cardAvailable = new boolean[52];
            playerNames = new String[20];
            try {
                alphabetImage = Image.createImage("/alphabet.png");
            } catch (Exception exc) {
            }
        } else if (animCounter == animTotal - 5) {
            // Score and settings arrays for both high-score tables, and room for up to 14 held
            // cards.
            highScores = new int[20];
            highScoreFlags = new byte[20];
            cGameMIDlet.charBuffer = new char[3];
            heldCards = new byte[14];
            midlet.openStore();
            try {
                handAnimImage = Image.createImage("/HandAnim.png");
                uiImages[1] = Image.createImage("/sprite-bnk1.png");
            } catch (Exception exc) {
            }
        } else if (animCounter == animTotal - 6) {
            // cleanBuffer must exist before the first renderFrame or drawMenu, which both copy it.
            frameCounter = 0;
            cleanBuffer = Image.createImage(176, 208);
            cleanGraphics = cleanBuffer.getGraphics();
            try {
                dealAgainImage = Image.createImage("/dealagain.png");
                controlImages = new Image[5];
            } catch (Exception exc) {
            }
        } else if (animCounter == animTotal - 7) {
            // Settings record layout (43 bytes): animationStyle, three name letters, draw flag,
            // then the cursor and pile state in the order read below. The heldCards bytes follow,
            // and the last byte is the phone model.
            midlet.loadState((byte) 3);
            // Keep timerChoice in step with the timer bit from the loaded state, so a later switch
            // from Vegas can restore it.
            if ((settingsBits & 4) != 0) {
                timerChoice = true;
            } else {
                timerChoice = false;
            }
            try {
                // The record store is created if it does not exist yet. An empty store gets a
                // default record, and otherwise record 1 is read. Any failure leaves the fields as
                // they were.
                RecordStore db = RecordStore.openRecordStore("Settings", true);
                byte[] blob;
                if (db.getNumRecords() == 0) {
                    // A fresh record holds animationStyle 1, the default name letters and the
                    // detected phone model in the last byte. Every other byte is 0.
                    blob = new byte[43];
                    blob[0] = 1;
                    blob[1] = 'A';
                    blob[2] = 'B';
                    blob[3] = 'C';
                    phoneModel = (byte) cGameMIDlet.detectPlatform();
                    blob[blob.length - 1] = phoneModel;
                    db.addRecord(blob, 0, blob.length);
                    currentPile = 7;
                    destPile = -1;
                    cursorOnStock = 1;
                    cursorX = 5;
                    cursorY = 7;
                } else {
                    blob = new byte[43];
                    db.getRecord(1, blob, 0);
                }
                db.closeRecordStore();
                // Fields are read in record order. Each is one signed byte, so values outside
                // -128..127 do not survive the round trip except for the two cursor coordinates
                // fixed below.
                int ptr = 0;
                animationStyle = blob[ptr++];
                playerNameChars[0] = (char) blob[ptr++];
                playerNameChars[1] = (char) blob[ptr++];
                playerNameChars[2] = (char) blob[ptr++];
                gameInProgress = blob[ptr++] == 1;
                fanCount = blob[ptr++];
                heldCount = blob[ptr++];
                tableauEmptyFlag = blob[ptr++];
                movingRun = blob[ptr++];
                currentPile = blob[ptr++];
                destPile = blob[ptr++];
                highlightX = blob[ptr++];
                highlightY = blob[ptr++];
                savedY = blob[ptr++];
                undoFlag = blob[ptr++];
                selectedRow = blob[ptr++];
                cursorX = blob[ptr++];
                // Screen x and y can exceed 127, and a byte read back turns them negative. Adding
                // 256 restores them. Example: cursorX 160 is stored as -96 and read back as 160.
                if (cursorX < 0) {
                    cursorX += 256;
                }
                cursorY = blob[ptr++];
                if (cursorY < 0) {
                    cursorY += 256;
                }
                shakeX = blob[ptr++];
                shakeY = blob[ptr++];
                originX = blob[ptr++];
                originY = blob[ptr++];
                targetX = blob[ptr++];
                targetY = blob[ptr++];
                sourcePile = blob[ptr++];
                fanDepth = blob[ptr++];
                cursorOnStock = blob[ptr++];
                liftedCount = blob[ptr++];
                // The phone model always sits in the last byte, byte 42.
                phoneModel = blob[blob.length - 1];
                // ptr is 28 at this point, so heldCards takes bytes 28..41 and the record is
                // exactly 43 bytes.
                System.arraycopy(blob, ptr, heldCards, 0, heldCards.length);
            } catch (Exception exc) {
            }
            // No new high score is pending. nextScreen 1 makes setScreen(12) show the menu instead
            // of dealing.
            highScoreSlot = -1;
            nextScreen = 1;
            loadSounds();
        }
    }

    /**
     * Dispatches on screenCode. Keys that start animations only set state and call setScreen. The
     * drawing happens in the following paint calls.
     */
    protected final void keyPressed(int key) {
        // Stored before dispatch, so handleClick can see which key caused it.
        lastKey = key;
        switch (screenCode) {
            // Any key leaves the splash screen or the days-left notice for the menu. lastTime
            // restarts the twinkle clock so the first update does not see the time spent on the
            // splash.
            case 2:
            case 26:
                setScreen((byte) 12);
                lastTime = System.currentTimeMillis();
                break;
            case 3:
                // Any key resets the idle count and restores the resting face, which ends the idle
                // hand animation.
                idleCounter = 0;
                if (faceState != 2) {
                    setFace((byte) 2);
                }
                // The layout with phoneModel 2 (phoneModels[2]) maps digits differently, for
                // example 2 and 8 stand in for arrows. The actions are the same in both branches.
                if (phoneModel != 2) {
                    switch (key) {
                        // The right soft key opens the in-game menu with continue (item 5)
                        // selected. nextScreen 1 keeps setScreen(12) from starting a new game, and
                        // the menu fields are set after setScreen because setScreen also assigns
                        // them.
                        case -7:
                            nextScreen = 1;
                            setScreen((byte) 12);
                            selectedItem = 5;
                            screenId = 1;
                            if (screenId < 5) {
                                menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                                selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                                selectorWidth = labelWidths[selectedItem];
                            }
                            break;
                        // The left soft key shows the deal-again prompt over the board (screen
                        // 28).
                        case -6:
                            setScreen((byte) 28);
                            break;
                        // Select on the face-down stock turns cards. On the waste or on any pile
                        // it picks up or drops. The first select with the timer on starts it at 0.
                        case -5:
                        case KEY_NUM5:
                            if (currentPile == 7 && cursorOnStock == 1) {
                                if ((settingsBits & 4) != 0 && timerSeconds < 0) {
                                    timerSeconds = 0;
                                }
                                turnStock();
                                break;
                            }
                            if (currentPile == 7 && cursorOnStock == 0) {
                                if ((settingsBits & 4) != 0 && timerSeconds < 0) {
                                    timerSeconds = 0;
                                }
                                handleClick();
                                break;
                            }
                            // currentPile -1 has no pile to act on, so the key is ignored there.
                            if (currentPile != -1) {
                                if ((settingsBits & 4) != 0 && timerSeconds < 0) {
                                    timerSeconds = 0;
                                }
                                handleClick();
                            }
                            break;
                        // Direction codes for moveCursor: 1 left, 2 right, 3 to column 3, 4 to
                        // column 0, 5 to column 6, 6 to the face-down stock, 7 to the suit piles,
                        // 8 to the stock area, 0 up.
                        case -4:
                        case KEY_NUM6:
                            moveCursor((short) 2);
                            break;
                        case -3:
                        case KEY_NUM4:
                            moveCursor((short) 1);
                            break;
                        case -2:
                        case KEY_NUM8:
                            moveCursor((short) 3);
                            break;
                        case -1:
                        case KEY_NUM2:
                            // Up goes to the stock area with an empty hand and to the suit piles
                            // while holding cards, since held cards can only go up to a suit pile.
                            if (heldCount == 0) {
                                moveCursor((short) 8);
                                break;
                            }
                            moveCursor((short) 7);
                            break;
                        // '#' with an empty hand tries to send the top card under the cursor to
                        // its suit pile. If that fails and bonusEnabled is set, it jumps to the
                        // win screen with 100 extra points.
                        case KEY_POUND:
                            if (heldCount != 0) {
                                return;
                            }
                            if (tryAutoMove()) {
                                return;
                            }
                            // When the first check passes heldCount is 0 and tryAutoMove returns
                            // false without picking anything up, so this branch does not run.
                            if (heldCount != 0) {
                                if (currentPile >= 0 && currentPile <= 6 && currentPile == sourcePile) {
                                    handleRun(false);
                                } else if (currentPile >= 0 && currentPile <= 6 && currentPile != sourcePile) {
                                    handleClick();
                                }
                                return;
                            }
                            if (bonusEnabled != 0) {
                                score += 100;
                                setScreen((byte) 15);
                            }
                            break;
                        // '*' on a tableau column moves whole runs. On the column the cards came
                        // from it takes one more card. With an empty hand it picks up and then,
                        // through movingRun, keeps taking every face-up card.
                        case KEY_STAR:
                            if (currentPile >= 0 && currentPile <= 6) {
                                if (currentPile == sourcePile) {
                                    handleRun(true);
                                } else if (heldCount == 0) {
                                    movingRun = 1;
                                    handleClick();
                                }
                            }
                            break;
                        // Key 0 glides to the face-down stock and, once there, turns cards
                        // (deferredFlag is checked when the glide ends).
                        case KEY_NUM0:
                            if (heldCount == 0) {
                                deferredFlag = 1;
                                moveCursor((short) 6);
                            }
                            break;
                        case KEY_NUM1:
                            moveCursor((short) 8);
                            break;
                        case KEY_NUM3:
                            moveCursor((short) 7);
                            break;
                        case KEY_NUM7:
                            moveCursor((short) 4);
                            break;
                        case KEY_NUM9:
                            moveCursor((short) 5);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Same actions as the other layout. Here 6 also selects, 9 and 2 move right
                    // and left, 0 goes to the suit piles, 4 and 7 go to the stock and turn, and 3
                    // and 8 jump to columns 0 and 6.
                    switch (key) {
                        case -7:
                            nextScreen = 1;
                            setScreen((byte) 12);
                            selectedItem = 5;
                            screenId = 1;
                            if (screenId < 5) {
                                menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                                selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                                selectorWidth = labelWidths[selectedItem];
                            }
                            break;
                        case -6:
                            setScreen((byte) 28);
                            break;
                        case -5:
                        case KEY_NUM5:
                        case KEY_NUM6:
                            if (currentPile == 7 && cursorOnStock == 1) {
                                if ((settingsBits & 4) != 0 && timerSeconds < 0) {
                                    timerSeconds = 0;
                                }
                                turnStock();
                                break;
                            }
                            if (currentPile == 7 && cursorOnStock == 0) {
                                if ((settingsBits & 4) != 0 && timerSeconds < 0) {
                                    timerSeconds = 0;
                                }
                                handleClick();
                                break;
                            }
                            if (currentPile != -1) {
                                if ((settingsBits & 4) != 0 && timerSeconds < 0) {
                                    timerSeconds = 0;
                                }
                                handleClick();
                            }
                            break;
                        case -4:
                        case KEY_NUM9:
                            moveCursor((short) 2);
                            break;
                        case -3:
                        case KEY_NUM2:
                            moveCursor((short) 1);
                            break;
                        case -2:
                            moveCursor((short) 3);
                            break;
                        case -1:
                            if (heldCount == 0) {
                                moveCursor((short) 8);
                                break;
                            }
                            moveCursor((short) 7);
                            break;
                        // Unlike the other layout, '#' reaches tryAutoMove even while holding
                        // cards. tryAutoMove then returns false, and the held run is handled
                        // below.
                        case KEY_POUND:
                            if (tryAutoMove()) {
                                return;
                            }
                            if (heldCount != 0) {
                                if (currentPile >= 0 && currentPile <= 6 && currentPile == sourcePile) {
                                    handleRun(false);
                                } else if (currentPile >= 0 && currentPile <= 6 && currentPile != sourcePile) {
                                    handleClick();
                                }
                                return;
                            }
                            if (bonusEnabled != 0) {
                                score += 100;
                                setScreen((byte) 15);
                            }
                            break;
                        case KEY_STAR:
                            if (currentPile >= 0 && currentPile <= 6) {
                                if (currentPile == sourcePile) {
                                    handleRun(true);
                                } else if (heldCount == 0) {
                                    movingRun = 1;
                                    handleClick();
                                }
                            }
                            break;
                        case KEY_NUM0:
                            moveCursor((short) 7);
                            break;
                        case KEY_NUM1:
                            moveCursor((short) 8);
                            break;
                        case KEY_NUM3:
                            moveCursor((short) 4);
                            break;
                        case KEY_NUM4:
                        case KEY_NUM7:
                            if (heldCount == 0) {
                                deferredFlag = 1;
                                moveCursor((short) 6);
                            }
                            break;
                        case KEY_NUM8:
                            moveCursor((short) 5);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Menu screens. Select or right soft key confirms, the left soft key goes back, and up
            // and down move the bar. Every branch recomputes menuTop, selectorY and selectorWidth
            // for the new item.
            case 12:
                switch (key) {
                    case -7:
                    case -5:
                        // Confirming a phone model. selectedItem 23..28 becomes model 0..5, and 0
                        // is replaced by the detected platform. On the first start this leads to
                        // the main menu, otherwise back to the options page on its phone item.
                        if (screenId == 5) {
                            phoneModel = (byte) (selectedItem - 23);
                            if (phoneModel == 0) {
                                phoneModel = (byte) cGameMIDlet.detectPlatform();
                            }
                            if (firstStart == 1) {
                                firstStart = 0;
                                screenId = 0;
                                selectedItem = 0;
                            } else {
                                redrawPending = 1;
                                selectedItem = 15;
                                screenId = 2;
                            }
                        } else {
                            // Global item numbers: 0..4 main menu, 5..10 in-game menu, 11..15
                            // options, 16..20 help, 21..22 high-score tables.
                            switch (selectedItem) {
                                case 0:
                                    // New game. nextScreen 0 also makes later setScreen(12) calls
                                    // restart a game.
                                    nextScreen = 0;
                                    newGame(true);
                                    gameInProgress = true;
                                    break;
                                case 1:
                                    // Open the options page with its first item (11) selected. The
                                    // same pattern opens help (16) and high scores (21).
                                    selectedItem = 11;
                                    screenId = 2;
                                    redrawPending = 1;
                                    break;
                                case 2:
                                    selectedItem = 16;
                                    screenId = 3;
                                    redrawPending = 1;
                                    break;
                                case 3:
                                    screenId = 4;
                                    selectedItem = 21;
                                    repaintPending = 1;
                                    break;
                                case 4:
                                    // Screen 13 stops the frame loop in run before the midlet is
                                    // destroyed.
                                    setScreen((byte) 13);
                                    midlet.destroyApp(false);
                                    break;
                                case 5:
                                    // Continue. resumeRequested makes the game screen redraw the
                                    // whole board on its first frame.
                                    resumeRequested = true;
                                    setScreen((byte) 3);
                                    break;
                                // End the game. A Vegas gain goes to the score screen, a Vegas
                                // loss to the lose screen. Standard scoring, and a Vegas balance
                                // of exactly 0, try the standard high-score table: a placed score
                                // goes to the score screen, otherwise back to the main menu.
                                case 6:
                                    gameInProgress = false;
                                    if ((settingsBits & 8) != 0 && score > 0) {
                                        setScreen((byte) 14);
                                        break;
                                    }
                                    if ((settingsBits & 8) != 0 && score < 0) {
                                        setScreen((byte) 20);
                                        break;
                                    }
                                    if ((settingsBits & 8) == 0) {
                                        insertHighScore();
                                        if (highScoreSlot >= 0) {
                                            setScreen((byte) 14);
                                            break;
                                        }
                                        selectedItem = 0;
                                        screenId = 0;
                                        redrawPending = 1;
                                        break;
                                    }
                                    // Reached only with Vegas scoring and a score of 0.
                                    insertHighScore();
                                    if (highScoreSlot >= 0) {
                                        setScreen((byte) 14);
                                        break;
                                    }
                                    selectedItem = 0;
                                    screenId = 0;
                                    redrawPending = 1;
                                    break;
                                case 7:
                                case 14:
                                    // Sound on/off, reached from the in-game menu (7) or options
                                    // (14). Turning it off stops any playing sound. The change is
                                    // saved at once.
                                    if ((settingsBits & 0x10) != 0) {
                                        settingsBits &= ~0x10;
                                    } else {
                                        settingsBits |= 0x10;
                                    }
                                    if ((settingsBits & 0x10) == 0) {
                                        stopSound();
                                    }
                                    redrawPending = 1;
                                    midlet.saveState((byte) 1);
                                    break;
                                case 8:
                                    selectedItem = 16;
                                    screenId = 3;
                                    fromGameMenu = true;
                                    redrawPending = 1;
                                    break;
                                case 9:
                                    screenId = 4;
                                    selectedItem = 21;
                                    repaintPending = 1;
                                    fromGameMenu = true;
                                    break;
                                case 10:
                                    setScreen((byte) 13);
                                    midlet.destroyApp(false);
                                    break;
                                case 11:
                                    // Switching to Vegas turns the timer off and clears bit 2.
                                    // Switching back sets bit 2 and restores the timer choice
                                    // saved in timerChoice.
                                    if ((settingsBits & 8) != 0) {
                                        // Leaving Vegas scoring.
                                        settingsBits &= ~8;
                                        settingsBits |= 2;
                                        if (timerChoice) {
                                            settingsBits |= 4;
                                        } else {
                                            settingsBits &= ~4;
                                        }
                                    } else {
                                        // Entering Vegas scoring.
                                        settingsBits |= 8;
                                        settingsBits &= ~2;
                                        settingsBits &= ~4;
                                    }
                                    repaintPending = 1;
                                    break;
                                case 12:
                                    // Toggle between draw one and draw three.
                                    if ((settingsBits & 1) != 0) {
                                        settingsBits &= ~1;
                                    } else {
                                        settingsBits |= 1;
                                    }
                                    repaintPending = 1;
                                    break;
                                case 13:
                                    // Timer toggle. It is ignored under Vegas scoring, where the
                                    // item shows N/A. timerChoice records the choice for the next
                                    // switch back from Vegas.
                                    if ((settingsBits & 8) == 0) {
                                        if ((settingsBits & 4) != 0) {
                                            settingsBits &= ~4;
                                            timerChoice = false;
                                        } else {
                                            settingsBits |= 4;
                                            timerChoice = true;
                                        }
                                        repaintPending = 1;
                                    }
                                    break;
                                case 15:
                                    // Open the phone menu with the current model selected (item 23
                                    // + phoneModel).
                                    redrawPending = 1;
                                    selectedItem = (byte) (23 + phoneModel);
                                    screenId = 5;
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                    // Help pages and high-score tables are opened by the next
                                    // paint, which checks loadPending.
                                    loadPending = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Re-aim the selection bar at the new item. Example: screen 0 has menuTop
                        // 106, so item 2 gives selectorY -3 + 106 + 2 * 15 = 133.
                        if (screenId <= 5) {
                            menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                            selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                            selectorWidth = labelWidths[selectedItem];
                        }
                        break;
                    case -6:
                        // The back key is ignored on the first-start phone menu, so a model must
                        // be chosen.
                        if (screenId == 5 && firstStart == 1) {
                            return;
                        }
                        // From a page reached through the main menu, back returns to the main
                        // menu. The in-game menu stays where it is. The settings are saved either
                        // way.
                        if (!fromGameMenu && screenId != 5) {
                            if (screenId != 1) {
                                selectedItem = 0;
                                screenId = 0;
                                redrawPending = 1;
                                menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                                selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                                selectorWidth = labelWidths[selectedItem];
                            }
                            midlet.saveState((byte) 1);
                            break;
                        }
                        // From the phone menu, back returns to the options phone item, with its
                        // width including the model name. From a page opened in-game, back returns
                        // to the in-game menu on continue.
                        if (screenId == 5) {
                            selectedItem = 15;
                            screenId = 2;
                            selectorWidth = valueWidths[phoneModel + 6] + 3;
                        } else {
                            fromGameMenu = false;
                            selectedItem = 5;
                            screenId = 1;
                            selectorWidth = 0;
                        }
                        redrawPending = 1;
                        menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                        selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                        // += because the value width may already be included from the branch
                        // above.
                        selectorWidth += labelWidths[selectedItem];
                        return;
                    // Down key: next item, wrapping from the last item of the current screen back
                    // to its first.
                    case -2:
                        if (selectedItem == menuRanges[screenId][1]) {
                            selectedItem = menuRanges[screenId][0];
                        } else {
                            selectedItem++;
                        }
                        menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                        selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                        selectorWidth = labelWidths[selectedItem];
                        repaintPending = 1;
                        break;
                    // Up key: previous item, wrapping from the first to the last.
                    case -1:
                        if (selectedItem == menuRanges[screenId][0]) {
                            selectedItem = menuRanges[screenId][1];
                        } else {
                            selectedItem--;
                        }
                        menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                        selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                        selectorWidth = labelWidths[selectedItem];
                        repaintPending = 1;
                        break;
                    default:
                        break;
                }
                // Items that show a value (such as "Ton: AN") get a wider bar. Example: draw-three
                // on item 12 gives labelWidths[12] 46 + valueWidths[2] 6 + 3 = 55.
                if (screenId >= 0 && screenId <= 5) {
                    int valueIndex = getValueIndex(selectedItem - menuRanges[screenId][0]);
                    if (valueIndex >= 0) {
                        selectorWidth = labelWidths[selectedItem] + valueWidths[valueIndex] + 3;
                    }
                }
                break;
            case 14:
            case 15:
            case 20:
                // Any key except 1 ends the score, win or lose screen by setting animCounter to
                // -1, which those screens otherwise hold in place.
                if (key != KEY_NUM1) {
                    animCounter = -1;
                }
                break;
            case 17:
            case 21:
            case 22:
            case 23:
            case 55:
                // Any key leaves a help page or high-score table for the menu. setScreen(12) picks
                // the page to return to from the current screenCode.
                setScreen((byte) 12);
                break;
            case 18:
                switch (key) {
                    // Confirm the new name. It becomes the default for the next high score, the
                    // tables are saved (saveState 2), and the menu opens.
                    case -7: {
                        int tableBase;
                        if ((settingsBits & 8) != 0) {
                            tableBase = 0;
                        } else {
                            tableBase = 10;
                        }
                        playerNames[highScoreSlot + tableBase].getChars(0, 3, playerNameChars, 0);
                        highScoreSlot = -1;
                        midlet.saveState((byte) 2);
                        screenId = 1;
                        selectedItem = 0;
                        setScreen((byte) 12);
                        if (screenId < 5) {
                            selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                            selectorWidth = labelWidths[selectedItem];
                        }
                        break;
                    }
                    // Right and left move the edited letter, wrapping between 0 and 2.
                    case -4:
                        nameCursor++;
                        if (nameCursor > 2) {
                            nameCursor = 0;
                        }
                        break;
                    case -3:
                        nameCursor--;
                        if (nameCursor < 0) {
                            nameCursor = 2;
                        }
                        break;
                    // Down steps the letter back, and up (the next case) steps it forward. Each
                    // step builds a new String for the table entry.
                    case -2: {
                        char[] nameChars = new char[3];
                        int tableBase;
                        if ((settingsBits & 8) != 0) {
                            tableBase = 0;
                        } else {
                            tableBase = 10;
                        }
                        playerNames[highScoreSlot + tableBase].getChars(0, 3, nameChars, 0);
                        // Letters step within A..Z. Stepping below 'A' wraps to 'Z', and stepping
                        // above 'Z' wraps to 'A'.
                        int charCode = nameChars[nameCursor] - 1;
                        if (charCode < 'A') {
                            charCode = 'Z';
                        }
                        nameChars[nameCursor] = (char) charCode;
                        playerNames[highScoreSlot + tableBase] = new String(nameChars);
                        break;
                    }
                    case -1: {
                        char[] nameChars = new char[3];
                        int tableBase;
                        if ((settingsBits & 8) != 0) {
                            tableBase = 0;
                        } else {
                            tableBase = 10;
                        }
                        playerNames[highScoreSlot + tableBase].getChars(0, 3, nameChars, 0);
                        int charCode = nameChars[nameCursor] + 1;
                        if (charCode > 'Z') {
                            charCode = 'A';
                        }
                        nameChars[nameCursor] = (char) charCode;
                        playerNames[highScoreSlot + tableBase] = new String(nameChars);
                        break;
                    }
                    // Digit keys hand letter entry to the midlet.
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                    case KEY_NUM9:
                        midlet.cycleLetter(key);
                        break;
                    default:
                        break;
                }
                break;
            // Vegas end screen. The right soft key ends the session and enters the Vegas table if
            // the balance placed. The left soft key deals again, carrying the balance forward.
            case 19:
                switch (key) {
                    case -7:
                        gameInProgress = false;
                        insertHighScore();
                        if (highScoreSlot >= 0) {
                            setScreen((byte) 18);
                            break;
                        }
                        // No place in the table: show the Vegas high-score table (screenId 12,
                        // item 22) anyway.
                        screenId = 12;
                        selectedItem = 22;
                        setScreen((byte) 17);
                        break;
                    case -6:
                        newGame(false);
                        break;
                    default:
                        return;
                }
                break;
            // Any key on the exit screen ends the loop and destroys the midlet.
            case 25:
                setScreen((byte) 13);
                midlet.destroyApp(true);
                return;
            // Deal-again prompt. The right soft key ends the current game the same way as the
            // menu's end-game item, but deals a new game when nothing is shown. The left soft key
            // returns to the board.
            case 28:
                switch (key) {
                    case -7:
                        if ((settingsBits & 8) != 0 && score > 0) {
                            setScreen((byte) 14);
                        } else if ((settingsBits & 8) != 0 && score < 0) {
                            setScreen((byte) 20);
                        } else if ((settingsBits & 8) == 0) {
                            insertHighScore();
                            if (highScoreSlot >= 0) {
                                setScreen((byte) 14);
                            } else {
                                newGame(false);
                            }
                        } else {
                            newGame(false);
                        }
                        break;
                    case -6:
                        setScreen((byte) 3);
                        break;
                    default:
                        break;
                }
                break;
            // Keys are ignored while a card flies to its suit pile.
            case 29:
                return;
            default:
                break;
        }
    }

    /**
     * Resets the cursor, hand and fan for a fresh deal, then starts the 40-step deal (screen 4).
     * With Vegas scoring, firstTime starts the balance at -52. Otherwise 52 is taken from the
     * running balance, so consecutive Vegas games accumulate.
     */
    private void newGame(boolean firstTime) {
        frameCounter = 0;
        animCounter = -1;
        // The cursor starts on the face-down stock at (9, 7), with nothing held.
        currentPile = 7;
        destPile = 7;
        sourcePile = -1;
        cursorX = 9;
        cursorY = 7;
        heldCount = 0;
        tableauEmptyFlag = 0;
        firstFrameFlag = 1;
        cursorOnStock = 1;
        deferredFlag = 0;
        stockEmpty = 0;
        fanCount = 0;
        liftedCount = 0;
        setFace((byte) 2);
        needsUpdate = 1;
        if ((settingsBits & 0x10) != 0) {
            playSound((byte) 4);
        }
        if ((settingsBits & 8) == 0) {
            score = 0;
        } else {
            if (firstTime) {
                score = -52;
            } else {
                score -= 52;
            }
            recycleCount = 0;
        }
        needsRedraw = 1;
        // The timer waits at -1 until the first select of the game.
        timerSeconds = -1;
        if ((settingsBits & 4) != 0) {
            showScoreFlag = 1;
        } else {
            showScoreFlag = 0;
        }
        setScreen((byte) 4);
    }

    /**
     * Redraws the whole board after the in-game menu or a hide. The first renderFrame paints
     * boardImage, and then each column, the suit piles and the stock are drawn into cleanBuffer
     * one call at a time.
     */
    private void resumeGame() {
        frameCounter = 0;
        animCounter = -1;
        firstFrameFlag = 1;
        needsRedraw = 1;
        setFace((byte) 2);
        needsUpdate = 1;
        if ((settingsBits & 4) != 0) {
            showScoreFlag = 1;
        } else {
            showScoreFlag = 0;
        }
        renderFrame();
        for (int pile = 0; pile < 7; pile++) {
            redrawPile = pile;
            renderFrame();
        }
        for (int pile = 0; pile < 4; pile++) {
            // Any value above 7 redraws all four suit piles, so each of these four calls repaints
            // the same piles.
            redrawPile = (pile << 4) + 8;
            renderFrame();
        }
        redrawPile = 7;
        renderFrame();
        redrawPile = -1;
        cursorVisible = 1;
        resumeRequested = false;
    }

    /**
     * Changes the face only when it differs from the current one. Faces 0 and 1 last 20 frames and
     * then revert to 2 in paint. Any other face has no timer.
     */
    private void setFace(byte state) {
        if (state != faceState) {
            if (state == 1) {
                faceTimer = 20;
            } else if (state == 0) {
                faceTimer = 20;
            } else {
                faceTimer = -1;
            }
            faceState = state;
            needsUpdate = 1;
        }
    }

    /**
     * Finds the row of the current table (Vegas 0..9, standard 10..19) where score belongs. Rows
     * with an equal or higher score stay above. Example: 500, 300, 200 with score 300 gives row 2.
     */
    private void insertHighScore() {
        int tableBase;
        if ((settingsBits & 8) != 0) {
            tableBase = 0;
        } else {
            tableBase = 10;
        }
        highScoreSlot = 0;
        while (highScoreSlot < 10 && score <= highScores[highScoreSlot + tableBase]) {
            highScoreSlot++;
        }
        if (highScoreSlot != 10) {
            // Shift the rows below the new slot down by one, dropping row 9, then write the score
            // with the default name and the current settings.
            for (int slot = 10; --slot > highScoreSlot; ) {
                highScores[slot + tableBase] = highScores[slot - 1 + tableBase];
                playerNames[slot + tableBase] = playerNames[slot - 1 + tableBase];
                highScoreFlags[slot + tableBase] = highScoreFlags[slot - 1 + tableBase];
            }
            highScores[highScoreSlot + tableBase] = score;
            playerNames[highScoreSlot + tableBase] = new String(playerNameChars);
            highScoreFlags[highScoreSlot + tableBase] = settingsBits;
            nameCursor = 0;
            return;
        }
        // The score did not beat any row.
        highScoreSlot = -1;
    }

    /**
     * Chooses the destination pile for a direction code and starts a glide (screen 7) to it.
     * Without cards held, empty columns and suit piles are skipped. While holding, any column can
     * be a target, and suit-pile targets become the held card's own suit pile.
     */
    private void moveCursor(short direction) {
        byte currentPileBackup = currentPile;
        destPile = currentPile;
        switch (direction) {
            // Up: from a column, to the suit piles while holding cards, otherwise to the stock
            // area.
            case 0:
                if (currentPile == -1) {
                    break;
                }
                if (currentPile < 7) {
                    if (heldCount > 0) {
                        destPile = 8;
                        break;
                    }
                    destPile = 7;
                }
                break;
            case 1:
                if (currentPile == -1) {
                    destPile = 7;
                    break;
                }
                if (currentPile < 7) {
                    // Left with an empty hand: the nearest non-empty column to the left, or the
                    // rightmost non-empty column when none is left of the cursor.
                    if (heldCount == 0) {
                        int pile;
                        for (pile = currentPile - 1; pile >= 0 && (tableauPiles[pile][0][0] & 1) == 0; pile--) {}
                        if (pile > -1) {
                            destPile = (byte) pile;
                            break;
                        }
                        int wrapPile = 7;
                        while (--wrapPile >= 0 && (tableauPiles[wrapPile][0][0] & 1) == 0) {}
                        if (wrapPile > -1) {
                            destPile = (byte) wrapPile;
                        }
                        break;
                    }
                    // Left while holding: every column, wrapping from 0 to 6, since empty columns
                    // can take a king.
                    destPile = (byte) (currentPile - 1);
                    if (destPile < 0) {
                        destPile = 6;
                    }
                    break;
                }
                // From the stock area, left only moves from the waste to the face-down stock, and
                // only with an empty hand.
                if (currentPile == 7) {
                    if (heldCount == 0) {
                        cursorOnStock = 1;
                    }
                    break;
                }
                // From a suit pile: the next non-empty suit pile to the left, else the waste.
                // While holding it always goes to the waste, and that target is later refused
                // unless the cards came from the stock.
                if (heldCount == 0) {
                    int suit;
                    for (suit = (currentPile >> 4) - 1; suit >= 0 && (suitPiles[suit][0][0] & 1) == 0; suit--) {}
                    if (suit == -1) {
                        cursorOnStock = 0;
                        destPile = 7;
                        break;
                    }
                    destPile = (byte) ((suit << 4) + 8);
                    break;
                }
                cursorOnStock = 0;
                destPile = 7;
                break;
            case 2:
                // Right from no pile: the first non-empty suit pile.
                if (currentPile == -1) {
                    if (heldCount == 0) {
                        int suit;
                        for (suit = 0; suit <= 3 && (suitPiles[suit][0][0] & 1) == 0; suit++) {}
                        if (suit < 4) {
                            destPile = (byte) ((suit << 4) + 8);
                        }
                    }
                    break;
                }
                if (currentPile < 7) {
                    if (heldCount == 0) {
                        int pile;
                        for (pile = currentPile + 1; pile <= 6 && (tableauPiles[pile][0][0] & 1) == 0; pile++) {}
                        if (pile < 7) {
                            destPile = (byte) pile;
                            break;
                        }
                        int wrapPile;
                        for (wrapPile = 0; wrapPile < 7 && (tableauPiles[wrapPile][0][0] & 1) == 0; wrapPile++) {}
                        if (wrapPile > -1) {
                            destPile = (byte) wrapPile;
                        }
                        break;
                    }
                    destPile = (byte) (currentPile + 1);
                    if (destPile > 6) {
                        destPile = 0;
                    }
                    break;
                }
                if (currentPile == 7) {
                    // Right from the face-down stock: to the waste when cards are fanned, else to
                    // the rightmost non-empty suit pile.
                    if (cursorOnStock == 1) {
                        if (fanDepth > 0) {
                            cursorOnStock = 0;
                            break;
                        }
                        int suit;
                        for (suit = 3; suit >= 0 && (suitPiles[suit][0][0] & 1) == 0; suit--) {}
                        if (suit > -1) {
                            destPile = (byte) ((suit << 4) + 8);
                        }
                        break;
                    }
                    int suit;
                    for (suit = 3; suit >= 0 && (suitPiles[suit][0][0] & 1) == 0; suit--) {}
                    if (suit > -1) {
                        destPile = (byte) ((suit << 4) + 8);
                        break;
                    }
                    // From the waste with no suit pile started, a single held card can still go
                    // right. Slot 8 is remapped to the card's own suit pile below.
                    if (heldCount == 1) {
                        destPile = 8;
                    }
                    break;
                }
                if (heldCount == 0) {
                    int suit;
                    for (suit = (currentPile >> 4) + 1; suit <= 3 && (suitPiles[suit][0][0] & 1) == 0; suit++) {}
                    if (suit < 4) {
                        destPile = (byte) ((suit << 4) + 8);
                    }
                }
                break;
            case 3:
                // Key to column 3: the first non-empty column from 3 rightward, else from 3
                // leftward. While holding, column 3 itself.
                if (heldCount == 0) {
                    int pile;
                    for (pile = 3; pile <= 6 && (tableauPiles[pile][0][0] & 1) == 0; pile++) {}
                    if (pile < 7) {
                        destPile = (byte) pile;
                        break;
                    }
                    int backPile;
                    for (backPile = 3; backPile >= 0 && (tableauPiles[backPile][0][0] & 1) == 0; backPile--) {}
                    if (backPile > -1) {
                        destPile = (byte) backPile;
                    }
                    break;
                }
                destPile = 3;
                break;
            case 4:
                if (heldCount == 0) {
                    int pile;
                    for (pile = 0; pile <= 6 && (tableauPiles[pile][0][0] & 1) == 0; pile++) {}
                    if (pile < 7) {
                        destPile = (byte) pile;
                    }
                    break;
                }
                destPile = 0;
                break;
            case 5:
                if (heldCount == 0) {
                    int pile;
                    for (pile = 6; pile >= 0 && (tableauPiles[pile][0][0] & 1) == 0; pile--) {}
                    if (pile > -1) {
                        destPile = (byte) pile;
                    }
                    break;
                }
                destPile = 6;
                break;
            // To the face-down stock. While holding, only a single card that is already over the
            // stock area moves.
            case 6:
                if (heldCount == 0) {
                    cursorOnStock = 1;
                    destPile = 7;
                    break;
                }
                if (heldCount == 1 && currentPile == 7) {
                    cursorOnStock = 1;
                    destPile = 7;
                }
                break;
            case 7: {
                if (heldCount > 0) {
                    destPile = 8;
                    break;
                }
                int suit;
                for (suit = 3; suit >= 0 && (suitPiles[suit][0][0] & 1) == 0; suit--) {}
                if (suit > -1) {
                    destPile = (byte) ((suit << 4) + 8);
                }
                break;
            }
            case 8:
                // To the stock area: the waste if it shows cards, else the face-down stock. While
                // holding one card, to the stock area.
                if (heldCount == 0) {
                    if (fanDepth != 0) {
                        cursorOnStock = 0;
                    } else {
                        cursorOnStock = 1;
                    }
                    destPile = 7;
                    break;
                }
                if (heldCount == 1 && destPile == currentPile) {
                    destPile = 7;
                }
                break;
            default:
                break;
        }
        // With nothing fanned and nothing held, the stock area can only mean the face-down stock.
        if (destPile == 7 && fanDepth == 0 && heldCount == 0) {
            cursorOnStock = 1;
        }
        // currentPile -1 rests at (5, 7).
        if (destPile == -1) {
            targetX = 5;
            targetY = 7;
        } else if (destPile < 7) {
            // Column x is 3 + 25 per column, plus 4 to sit on the card. Each face-down card adds 2
            // px and each face-up card 8 px. With an empty hand the last 8 are taken back so the
            // hand rests on the top card. Example: 2 down and 3 up gives 41 + 4 + 24 - 8 = 61.
            targetX = 3 + destPile * 25 + 4;
            targetY = 41;
            if ((tableauPiles[destPile][0][0] & 1) != 0) {
                int faceUpCount = 0;
                int idx;
                for (idx = 0; idx < 21 && (tableauPiles[destPile][idx][0] & 1) != 0; idx++) {
                    if ((tableauPiles[destPile][idx][0] & 2) == 0) {
                        targetY += 2;
                    } else {
                        targetY += 8;
                        faceUpCount++;
                    }
                }
                if (faceUpCount >= 1 && heldCount == 0) {
                    targetY -= 8;
                }
                if (heldCount != 0) {
                    targetX += 4;
                }
                if ((tableauPiles[destPile][idx + 1][0] & 2) != 0
                        || (tableauPiles[destPile][idx][0] & 2) != 0 && heldCount > 0) {
                    targetY += 28;
                }
            } else {
                targetX += 4;
            }
        } else if (destPile == 7) {
            // Only cards picked from the stock may go back to it. Otherwise destPile is restored
            // and no glide starts.
            if (heldCount != 0 && sourcePile != 7) {
                destPile = currentPileBackup;
                return;
            }
            targetX = 9;
            targetY = 7;
            // On the waste the hand moves 25 px right of the stock. In draw-three it aims at the
            // last fanned card, 7 px per card after the first. Example: fanDepth 3 gives 9 + 25 +
            // 14 = 48.
            if (cursorOnStock == 0) {
                if ((settingsBits & 1) != 0) {
                    if (fanDepth - 1 < 0) {
                        targetX += 25;
                    } else {
                        targetX += 25 + (fanDepth - 1) * 7;
                    }
                    if (heldCount == 1 && fanDepth > 0 && !fanFlag) {
                        targetX += 7;
                    }
                } else {
                    targetX += 25;
                }
            }
            if (heldCount > 0 && fanDepth == 1 && fanFlag) {
                targetX += 2;
            }
        } else {
            // A held card can only go to its own suit pile, so the target is rebuilt from its suit
            // bits: suit << 4 plus 8.
            if (heldCount > 0) {
                destPile = (byte) (((heldCards[0] & 0x30) >> 4 << 4) + 8);
            }
            // Suit piles start at x 78 and are 25 px apart. Example: suit 2 gives 78 + 50 + 8 =
            // 136 while holding, or 132 with an empty hand.
            targetX = 78 + (destPile >> 4) * 25 + 4 + 4;
            targetY = 7;
            if (heldCount == 0) {
                targetX -= 4;
            }
        }
        // Held cards hang below-left of the hand, so the hand stops 4 px right and 2 px lower.
        if (heldCount > 0) {
            targetX += 4;
            targetY += 2;
        }
        // The glide starts where the hand is now. Its length is set below, and animTotal 0 jumps
        // straight to the target on the first step.
        originX = cursorX;
        originY = cursorY;
        // The glide length is the longer axis distance in pixels divided by 8 (animationStyle 0)
        // or by 16. Example: 70 px across and 30 px down at animationStyle 1 gives 70 >> 4 = 4
        // frames.
        switch (animationStyle) {
            case 0:
                animTotal = Math.max(Math.abs(targetX - originX), Math.abs(targetY - originY)) >> 3;
                break;
            case 1:
            case 2:
                animTotal = Math.max(Math.abs(targetX - originX), Math.abs(targetY - originY)) >> 4;
                break;
            default:
                break;
        }
        setScreen((byte) 7);
    }

    /**
     * Select on a pile. With an empty hand it picks up (screen 8), turns a face-down top card over
     * (27), or blinks an error on an empty column (16). With cards held it drops a single legal
     * card (9), lays down one card of a legal run (11), or blinks the error.
     */
    private void handleClick() {
        if (heldCount == 0) {
            if (currentPile >= 0 && currentPile <= 6) {
                int idx;
                // Find the top card of the column, searching down from slot 20.
                for (idx = 20; idx >= 0 && (tableauPiles[currentPile][idx][0] & 1) == 0; idx--) {}
                if (idx < 0) {
                    setScreen((byte) 16);
                    return;
                }
                if ((tableauPiles[currentPile][idx][0] & 2) == 0) {
                    setScreen((byte) 27);
                } else {
                    setScreen((byte) 8);
                }
            } else {
                setScreen((byte) 8);
            }
        } else if (applyMove() > 0) {
            // Laying a run puts down one card per screen 11. The last card then goes down with the
            // normal drop.
            if (heldCount == 1) {
                movingRun = 0;
                setScreen((byte) 9);
            } else {
                int idx;
                // No face-up card left in the column under the cursor means there is nothing more
                // to add to the run.
                for (idx = 20; idx > -1 && (tableauPiles[currentPile][idx][0] & 2) == 0; idx--) {}
                if (idx < 0) {
                    tableauEmptyFlag = 1;
                }
                // A run continues to be laid card by card (movingRun) when it goes back onto its
                // own column or the key was a select key. Other keys lay one card per press.
                if (phoneModel != 2) {
                    if (destPile == sourcePile || lastKey == KEY_NUM5 || lastKey == -5) {
                        movingRun = 1;
                    }
                } else if (destPile == sourcePile || lastKey == KEY_NUM5 || lastKey == KEY_NUM6 || lastKey == -5) {
                    movingRun = 1;
                }
                setScreen((byte) 11);
            }
        } else {
            setScreen((byte) 16);
        }
    }

    /**
     * take true adds the next face-up card of the column to the held run, or picks up when the
     * hand is empty. take false lays one card of a held run back down, or handles a single card
     * like a select.
     */
    private void handleRun(boolean take) {
        if (take) {
            if (heldCount < 1) {
                handleClick();
            } else {
                int idx;
                // Find the highest face-up card still in the column. It lies directly under the
                // held cards.
                for (idx = 20; idx > -1 && (tableauPiles[currentPile][idx][0] & 2) == 0; idx--) {}
                if (idx >= 0) {
                    // The card being taken is the last face-up one (nothing under it, or a
                    // face-down card under it), so the run stops growing after this take.
                    if (idx == 0 || (tableauPiles[currentPile][idx - 1][0] & 2) == 0) {
                        tableauEmptyFlag = 1;
                        movingRun = 0;
                    }
                    setScreen((byte) 10);
                } else {
                    // No face-up card is left to take, so the run is complete.
                    movingRun = 0;
                    setScreen((byte) 3);
                }
            }
        } else if (heldCount > 1) {
            int idx;
            for (idx = 20; idx > -1 && (tableauPiles[currentPile][idx][0] & 2) == 0; idx--) {}
            if (idx < 0) {
                tableauEmptyFlag = 1;
            }
            movingRun = 0;
            setScreen((byte) 11);
        } else {
            handleClick();
        }
    }

    /**
     * Queues stock turns (screen 5) or a recycle (screen 6). Face-down cards occupy the low slots
     * of stockPile and face-up waste cards sit above them, so each turn flips the highest
     * face-down slot.
     */
    private void turnStock() {
        pendingTurns = 0;
        int idx;
        // Find the highest occupied slot. With an empty stock nothing happens.
        for (idx = 23; idx > -1 && (stockPile[idx][0] & 1) == 0; idx--) {}
        if (idx > -1) {
            if ((stockPile[idx][0] & 2) == 0) {
                // Queue 1 turn, or 3 in draw-three, stopping early at slot 0. Example: draw-three
                // with the highest face-down card at slot 1 queues 2 turns.
                for (int i = 0; i < 1 + (settingsBits & 1) * 2; i++) {
                    pendingTurns++;
                    if (idx - i == 0) {
                        break;
                    }
                }
                setScreen((byte) 5);
            } else {
                // The top slot is face up, so skip down past the waste to the highest face-down
                // slot.
                while ((stockPile[idx][0] & 2) != 0 && --idx >= 0) {}
                if (idx >= 0) {
                    for (int i = 0; i < 1 + (settingsBits & 1) * 2; i++) {
                        pendingTurns++;
                        if (idx - i == 0) {
                            break;
                        }
                    }
                    setScreen((byte) 5);
                } else if ((settingsBits & 2) != 0
                        || (settingsBits & 8) != 0 && (settingsBits & 1) != 0 && recycleCount < 2) {
                    // Every card is face up, so the waste goes back to the stock when unlimited
                    // recycling (bit 2) is on, or under Vegas draw-three before the second
                    // recycle. Standard scoring charges 20 points, floored at 0.
                    setScreen((byte) 6);
                    if ((settingsBits & 8) == 0) {
                        score -= 20;
                        if (score < 0) {
                            score = 0;
                        }
                        needsRedraw = 1;
                        setFace((byte) 1);
                    } else {
                        recycleCount++;
                    }
                }
            }
        }
        // A new turn never starts while the last card is marked as turning.
        turningLastCard = 0;
    }

    /**
     * Checks the held cards against destPile and applies the score. It returns heldCount when the
     * move is legal and 0 when not. Dropping back onto sourcePile is always legal and scores
     * nothing.
     */
    private byte applyMove() {
        if (destPile == sourcePile) {
            return heldCount;
        }
        byte result;
        // Tableau: an empty column accepts only a king (rank 13). Otherwise the leading held card
        // must be one rank lower than the top card and differ in bit 0x10, the colour bit.
        if (destPile < 7) {
            int idx;
            // The search starts at slot 19, one below the last, so a found top card always leaves
            // a free slot above it.
            for (idx = 19; idx > -1 && (tableauPiles[destPile][idx][0] & 1) == 0; idx--) {}
            if (idx < 0) {
                if ((heldCards[0] & 0xf) == 13) {
                    result = heldCount;
                } else {
                    result = 0;
                }
            } else if ((heldCards[0] & 0xf) == (tableauPiles[destPile][idx][1] & 0xf) - 1
                    && (heldCards[0] & 0x10) != (tableauPiles[destPile][idx][1] & 0x10)) {
                result = heldCount;
            } else {
                result = 0;
            }
            if (result > 0) {
                // From the waste standard scoring gives 5 points. From a suit pile it costs 15
                // points (floored at 0), or 5 dollars in Vegas.
                if (sourcePile == 7) {
                    if ((settingsBits & 8) == 0) {
                        score += 5;
                        setFace((byte) 0);
                    }
                } else if (sourcePile > 7) {
                    if ((settingsBits & 8) == 0) {
                        score -= 15;
                        setFace((byte) 1);
                        if (score < 0) {
                            score = 0;
                        }
                    } else {
                        score -= 5;
                        setFace((byte) 1);
                    }
                }
                needsRedraw = 1;
            }
        } else {
            // Cards cannot be moved onto the stock, and only a single card can go onto a suit
            // pile.
            if (destPile == 7) {
                return 0;
            }
            if (heldCount > 1) {
                return 0;
            }
            int suit = destPile >> 4;
            int idx;
            // The search covers slots 11 down to 0. A pile with a card in slot 11 is waiting for
            // the king, which goes into slot 12.
            for (idx = 11; idx > -1 && (suitPiles[suit][idx][0] & 1) == 0; idx--) {}
            if (idx < 0) {
                // An empty suit pile accepts only an ace (rank 1). Otherwise the held code must be
                // exactly the top code plus one, which is the same suit and the next rank, since
                // codes run consecutively within a suit.
                if ((heldCards[0] & 0xf) == 1) {
                    result = heldCount;
                } else {
                    result = 0;
                }
            } else if (heldCards[0] == suitPiles[suit][idx][1] + 1) {
                result = heldCount;
            } else {
                result = 0;
            }
            if (result > 0) {
                // A card onto a suit pile is worth 10 points in standard scoring or 5 dollars in
                // Vegas.
                if ((settingsBits & 8) == 0) {
                    score += 10;
                } else {
                    score += 5;
                }
                setFace((byte) 0);
                needsRedraw = 1;
            }
        }
        return result;
    }

    /**
     * One glide step. The hand moves the fraction (animTotal - animCounter) / animTotal of the
     * way. Example: from x 9 to 79 with animTotal 4, step 3 gives 9 + 70 / 4 = 26. The last step
     * snaps to the target and makes destPile the current pile.
     */
    private void interpolateMove() {
        if (animCounter > 0) {
            cursorX = originX + (animTotal - animCounter) * (targetX - originX) / animTotal;
            cursorY = originY + (animTotal - animCounter) * (targetY - originY) / animTotal;
        } else {
            cursorX = targetX;
            cursorY = targetY;
            currentPile = destPile;
        }
        animCounter--;
        renderFrame();
    }

    /**
     * Pick-up animation, counting down from 5. Step 3 moves the top card of the current pile into
     * heldCards[0], and the other steps only move and draw the hand.
     */
    private void animatePickUp() {
        switch (animCounter) {
            case 0:
                cursorX++;
                cursorY++;
                renderFrame();
                redrawPile = -1;
                break;
            case 1:
                cursorX++;
                cursorY++;
                renderFrame();
                break;
            case 2:
                cursorY++;
                renderFrame();
                break;
            case 3:
                // Column: take the top card and clear its slot.
                if (currentPile < 7) {
                    int idx;
                    for (idx = 20; idx >= 0 && (tableauPiles[currentPile][idx][0] & 1) == 0; idx--) {}
                    heldCards[0] = tableauPiles[currentPile][idx][1];
                    tableauPiles[currentPile][idx][0] = 0;
                    tableauPiles[currentPile][idx][1] = 0;
                } else if (currentPile > 7) {
                    int suit = (currentPile & 0x30) >> 4;
                    for (int idx = 12; idx >= 0; idx--) {
                        if ((suitPiles[suit][idx][0] & 2) != 0) {
                            heldCards[0] = suitPiles[suit][idx][1];
                            suitPiles[suit][idx][0] = 0;
                            suitPiles[suit][idx][1] = 0;
                            break;
                        }
                    }
                } else {
                    // Stock area: take the lowest face-up slot, which is the top waste card, and
                    // shift every slot above it down by one.
                    int idx;
                    for (idx = 0; idx < 24 && (stockPile[idx][0] & 2) == 0; idx++) {}
                    heldCards[0] = stockPile[idx][1];
                    for (; idx < 23; idx++) {
                        stockPile[idx][1] = stockPile[idx + 1][1];
                        stockPile[idx][0] = stockPile[idx + 1][0];
                    }
                    stockPile[23][1] = 0;
                    stockPile[23][0] = 0;
                    // Remember whether this was the only fanned card, before decrementFan shrinks
                    // the fan.
                    if (fanDepth == 1) {
                        fanFlag = true;
                    } else {
                        fanFlag = false;
                    }
                    decrementFan();
                }
                // The source pile is redrawn without the card, and from here on the cursor draws
                // the card in hand.
                sourcePile = currentPile;
                redrawPile = currentPile;
                cursorY++;
                cursorVisible = 1;
                heldCount = 1;
                renderFrame();
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 5);
                }
                break;
            case 4:
                renderFrame();
                cursorX += 3;
                cursorY--;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 46, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                cursorVisible = 0;
                renderFrame();
                cursorX += 3;
                cursorY--;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        animCounter--;
    }

    /**
     * Drop animation, counting down from 5. dropOffsets is indexed 5 - animCounter, so it sees
     * indexes 0..5 and matches the 6 entries. Case 2 writes the cards into their destination.
     */
    private void animateDrop() {
        // Move the hand one step along the drop curve before this step is drawn.
        cursorY += dropOffsets[5 - animCounter];
        switch (animCounter) {
            case 0:
                // sourcePile is cleared for the next move after saving it in lastSourcePile.
                lastSourcePile = sourcePile;
                sourcePile = -1;
                cursorX -= 3;
                renderFrame();
                redrawPile = -1;
                break;
            case 1:
                cursorVisible = 1;
                cursorX -= 3;
                renderFrame();
                break;
            case 2:
                // Column: write the held cards above the top card in order, heldCards[0] first,
                // each face up (flags 3), and clear the hand slots.
                if (destPile < 7) {
                    int idx;
                    for (idx = 19; idx > -1 && (tableauPiles[destPile][idx][0] & 1) == 0; idx--) {}
                    for (int i = 0; i < heldCount; i++) {
                        tableauPiles[destPile][idx + 1 + i][0] = 3;
                        tableauPiles[destPile][idx + 1 + i][1] = heldCards[i];
                        heldCards[i] = 0;
                    }
                } else if (destPile == 7) {
                    // Stock: shift the waste cards up by one slot and put the card into the lowest
                    // face-up slot, so it becomes the top waste card again. The loop stops at the
                    // first face-down slot below.
                    int idx;
                    for (idx = 23; idx > 0; idx--) {
                        if ((stockPile[idx - 1][0] & 1) != 0) {
                            if ((stockPile[idx - 1][0] & 2) == 0) {
                                break;
                            }
                            stockPile[idx][1] = stockPile[idx - 1][1];
                            stockPile[idx][0] = stockPile[idx - 1][0];
                        }
                    }
                    updateFanCount();
                    stockPile[idx][1] = heldCards[0];
                    stockPile[idx][0] = 3;
                } else {
                    // Suit pile: place the card on its own suit pile, above the highest occupied
                    // slot.
                    int suit = (heldCards[0] & 0x30) >> 4;
                    int idx;
                    for (idx = 11; idx > -1 && (suitPiles[suit][idx][0] & 1) == 0; idx--) {}
                    suitPiles[suit][idx + 1][0] = 3;
                    suitPiles[suit][idx + 1][1] = heldCards[0];
                    needsRedraw = 1;
                }
                // Redraw the destination with the new cards, then draw the empty hand over the
                // frame.
                redrawPile = destPile;
                heldCount = 0;
                cursorVisible = 0;
                renderFrame();
                redrawPile = -1;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                // A card landing on a suit pile from a column or the stock plays sound 7, and
                // other drops play sound 0.
                if (destPile > 7 && sourcePile <= 7) {
                    if ((settingsBits & 0x10) != 0) {
                        playSound((byte) 7);
                    }
                } else if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 0);
                }
                renderFrame();
                break;
            case 4:
                cursorX--;
                renderFrame();
                break;
            case 5:
                cursorX--;
                renderFrame();
                break;
            default:
                break;
        }
        animCounter--;
    }

    /**
     * Take animation for styles 1 and 2, counting down from 2. Step 0 moves the next card of the
     * column into the hand.
     */
    private void animateTake() {
        redrawPile = currentPile;
        switch (animCounter) {
            case 0: {
                // Shift the held cards up by one and put the new card in heldCards[0]. It lay
                // deeper in the column, so it must be the first card laid back down.
                for (int i = heldCount; i > 0; i--) {
                    heldCards[i] = heldCards[i - 1];
                }
                int idx;
                for (idx = 20; idx >= 0 && (tableauPiles[currentPile][idx][0] & 1) == 0; idx--) {}
                heldCards[0] = tableauPiles[currentPile][idx][1];
                tableauPiles[currentPile][idx][0] = 0;
                tableauPiles[currentPile][idx][1] = 0;
                heldCount++;
                cursorVisible = 1;
                redrawPile = currentPile;
                // Net move: 8 px left and 4 px down, to the position of the lengthened run.
                cursorX -= 5;
                cursorX++;
                cursorX -= 5;
                cursorY += 2;
                cursorX++;
                cursorY += 2;
                renderFrame();
                if (tableauEmptyFlag == 1) {
                    tableauEmptyFlag = 0;
                }
                break;
            }
            case 1:
                cursorX -= 5;
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX - 10 + 7, cursorY - 4, 4, 28);
                // Draw the card being taken, clipped to a 4 px sliver as it starts to slide out
                // from under the hand.
                frameGraphics.drawImage(cardImages[(heldCards[0] - 1 & 0x10) >> 4],
                        cursorX - 10 - (heldCards[0] - 1 & 7) * 20,
                        cursorY - 4 - (((heldCards[0] - 1 & 0x20) >> 4) + ((heldCards[0] - 1 & 0xf) >> 3)) * 28,
                        Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 46, Graphics.TOP | Graphics.LEFT);
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 5);
                }
                break;
            case 2:
                // Net move: 13 px right and 4 px up, lifting the hand onto the next card.
                cursorX += 5;
                cursorY--;
                cursorX += 4;
                cursorY--;
                cursorX += 4;
                cursorY--;
                cursorY--;
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX - 10 + 3, cursorY - 4, 8, 28);
                frameGraphics.drawImage(cardImages[(heldCards[0] - 1 & 0x10) >> 4],
                        cursorX - 10 - (heldCards[0] - 1 & 7) * 20,
                        cursorY - 4 - (((heldCards[0] - 1 & 0x20) >> 4) + ((heldCards[0] - 1 & 0xf) >> 3)) * 28,
                        Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 46, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        animCounter--;
    }

    /**
     * Return animation for styles 1 and 2. Step 2 lays heldCards[0] on top of the current column
     * and shifts the rest of the hand down by one.
     */
    private void animateReturn() {
        // returnOffsets is indexed 2 - animCounter, so the counter must start at 2 or less.
        cursorY += returnOffsets[2 - animCounter];
        // The counter is decremented here, as it is tested, and not at the end as in the other
        // animations.
        switch (animCounter--) {
            case 0:
                // Net move: 13 px left and 4 px down, back over the remaining held cards.
                cursorX -= 5;
                cursorX -= 4;
                cursorX -= 4;
                cursorY += 4;
                cursorVisible = 1;
                renderFrame();
                break;
            case 1:
                cursorX += 7;
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX - 10, cursorY - 6, 20, 28);
                frameGraphics.drawImage(cardImages[(heldCards[0] - 1 & 0x10) >> 4],
                        cursorX - 10 - (heldCards[0] - 1 & 7) * 20,
                        cursorY - 6 - (((heldCards[0] - 1 & 0x20) >> 4) + ((heldCards[0] - 1 & 0xf) >> 3)) * 28,
                        Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 46, Graphics.TOP | Graphics.LEFT);
                break;
            case 2: {
                cursorX--;
                cursorX--;
                cursorVisible = 1;
                int idx;
                // Place the card above the column's top card, face up.
                for (idx = 20; idx >= 0 && (tableauPiles[currentPile][idx][0] & 1) == 0; idx--) {}
                tableauPiles[currentPile][idx + 1][1] = heldCards[0];
                tableauPiles[currentPile][idx + 1][0] = 3;
                for (int i = 0; i < heldCount; i++) {
                    heldCards[i] = heldCards[i + 1];
                }
                heldCount--;
                cursorVisible = 0;
                redrawPile = currentPile;
                renderFrame();
                redrawPile = -1;
                // Draw the card just placed as it slides into position, partly covered by the
                // hand.
                cursorX += 8;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX - 10 + 8, cursorY - 6, 13, 28);
                frameGraphics.drawImage(cardImages[(heldCards[0] - 1 & 0x10) >> 4],
                        cursorX - 10 - (heldCards[0] - 1 & 7) * 20,
                        cursorY - 6 - (((heldCards[0] - 1 & 0x20) >> 4) + ((heldCards[0] - 1 & 0xf) >> 3)) * 28,
                        Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 46, Graphics.TOP | Graphics.LEFT);
                // The sounds follow the same rule as in animateDrop.
                if (destPile > 7 && sourcePile <= 7) {
                    if ((settingsBits & 0x10) != 0) {
                        playSound((byte) 7);
                    }
                    break;
                }
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Blinks the cursor: cursorVisible is 1 when bit 1 of the counter is clear. Example: counters
     * 8, 7, 6, 5 give 1, 0, 0, 1.
     */
    private void animateBlink() {
        cursorVisible = (byte) (1 - (animCounter >> 1 & 1));
        renderFrame();
        animCounter--;
    }

    /**
     * Deal animation, counting down from 40 with animTotal 40. Step 40 clears every pile and deals
     * column 0. Steps 39..13 deal the remaining tableau cards row by row, step 12 fills the stock,
     * steps 11..5 turn the last card of each column face up, and steps 4..0 redraw the stock and
     * suit piles.
     */
    private void animateDeal() {
        switch (animCounter) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Steps 3..0 give suits 0..3, for example step 3 gives (40 - 3 - 37) << 4 + 8 = 8.
                redrawPile = (animTotal - animCounter - 37 << 4) + 8;
                break;
            case 4:
                redrawPile = 7;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Steps 11..5 give column and row 0..6, so column i turns up its row i, which is
                // its last card.
                tableauPiles[animTotal - animCounter - 29][animTotal - animCounter - 29][0] |= 2;
                redrawPile = animTotal - animCounter - 29;
                break;
            case 12:
                // All 24 remaining cards go into the stock face down (flag 1 only). After this the
                // random source is no longer needed.
                for (int idx = 0; idx < 24; idx++) {
                    stockPile[idx][1] = cardCodes[pickRandomCard()];
                    stockPile[idx][0] = 1;
                }
                random = null;
                redrawPile = 8;
                break;
            case 13:
                // Each group deals one row across the columns that still need a card. For example
                // steps 39..34 give columns 1..6 row 0 (40 - step), and 33..28 give columns 1..6
                // row 1 (40 - step - 6).
                tableauPiles[6][6][0] = 1;
                tableauPiles[6][6][1] = cardCodes[pickRandomCard()];
                redrawPile = 6;
                break;
            case 14:
            case 15:
                tableauPiles[animTotal - animCounter - 20][5][0] = 1;
                tableauPiles[animTotal - animCounter - 20][5][1] = cardCodes[pickRandomCard()];
                redrawPile = animTotal - animCounter - 20;
                break;
            case 16:
            case 17:
            case 18:
                tableauPiles[animTotal - animCounter - 18][4][0] = 1;
                tableauPiles[animTotal - animCounter - 18][4][1] = cardCodes[pickRandomCard()];
                redrawPile = animTotal - animCounter - 18;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                tableauPiles[animTotal - animCounter - 15][3][0] = 1;
                tableauPiles[animTotal - animCounter - 15][3][1] = cardCodes[pickRandomCard()];
                redrawPile = animTotal - animCounter - 15;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                tableauPiles[animTotal - animCounter - 11][2][0] = 1;
                tableauPiles[animTotal - animCounter - 11][2][1] = cardCodes[pickRandomCard()];
                redrawPile = animTotal - animCounter - 11;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                tableauPiles[animTotal - animCounter - 6][1][0] = 1;
                tableauPiles[animTotal - animCounter - 6][1][1] = cardCodes[pickRandomCard()];
                redrawPile = animTotal - animCounter - 6;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                tableauPiles[animTotal - animCounter][0][0] = 1;
                tableauPiles[animTotal - animCounter][0][1] = cardCodes[pickRandomCard()];
                redrawPile = animTotal - animCounter;
                break;
            case 40:
                for (int card = 0; card < 52; card++) {
                    cardAvailable[card] = true;
                }
                // A new generator seeded from the clock is made for each deal.
                random = new Random(System.currentTimeMillis());
                remainingCards = 52;
                for (int col = 0; col < 7; col++) {
                    for (int idx = 0; idx < 21; idx++) {
                        tableauPiles[col][idx][1] = 0;
                        tableauPiles[col][idx][0] = 0;
                    }
                }
                for (int col = 0; col < 4; col++) {
                    for (int idx = 0; idx < 13; idx++) {
                        suitPiles[col][idx][1] = 0;
                        suitPiles[col][idx][0] = 0;
                    }
                }
                for (int idx = 0; idx < 24; idx++) {
                    stockPile[idx][1] = 0;
                    stockPile[idx][0] = 0;
                }
                // Column 0 gets its only card here.
                tableauPiles[0][0][0] = 1;
                tableauPiles[0][0][1] = cardCodes[pickRandomCard()];
                redrawPile = 0;
                cursorVisible = 0;
                break;
            default:
                break;
        }
        renderFrame();
        animCounter--;
    }

    /**
     * Returns a random undealt index into cardCodes and marks it dealt. It draws n below
     * remainingCards and returns the (n+1)-th available index. Example: available 5, 9 and 40 with
     * n = 1 returns 9. It returns -1 only when the counts disagree.
     */
    private int pickRandomCard() {
        int targetCount = Math.abs(random.nextInt()) % remainingCards;
        for (int cardId = 0; cardId < 52; cardId++) {
            if (cardAvailable[cardId] && --targetCount < 0) {
                cardAvailable[cardId] = false;
                remainingCards--;
                return cardId;
            }
        }
        return -1;
    }

    /**
     * Leaving the screen during play opens the in-game menu on continue and saves the state, so
     * the game can resume. Any sound is stopped.
     */
    protected final void hideNotify() {
        hidden = true;
        if (screenCode == 3) {
            nextScreen = 1;
            setScreen((byte) 12);
            selectedItem = 5;
            screenId = 1;
            if (screenId <= 5) {
                menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                selectorWidth = labelWidths[selectedItem];
            }
            midlet.saveState((byte) 1);
        }
        stopSound();
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * Runs one step of the current screen into frameImage, then copies frameImage to the display.
     * The logo and exit screens draw straight to g and return early.
     */
    public final void paint(Graphics g) {
        switch (screenCode) {
            case 0:
                // The host paints the canvas as soon as it is shown, before run sets the logo
                // screen and before frameImage exists.
                return;
            case 1:
                // Logo on white for 30 frames, then the loading screen.
                g.setColor(-1);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(logoImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                if (--animCounter < 0) {
                    setScreen((byte) 24);
                }
                return;
            case 2:
                // Splash with a small arrow bobbing between y 198 and 202 as animCounter swings
                // from -2 to 2. It waits for any key.
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 0, 176, 208);
                frameGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (flipFlag) {
                    animCounter++;
                } else {
                    animCounter--;
                }
                if (animCounter < -1 || animCounter > 1) {
                    flipFlag = !flipFlag;
                }
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(167, 200 + animCounter, 7, 20);
                frameGraphics.drawImage(uiImages[0], 147, 200 + animCounter - 78, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                // The in-game timer is advanced only while the timer option is on.
                if ((settingsBits & 4) != 0) {
                    midlet.tick();
                }
                if (resumeRequested) {
                    resumeGame();
                } else {
                    // Idle game frame: redraw the stock area and hand, which also runs the cursor
                    // bob and idle animation.
                    redrawPile = 7;
                    renderFrame();
                    redrawPile = -1;
                }
                // Count down the reaction face and return to the resting face when its time is
                // over.
                if (faceState == 1 || faceState == 0) {
                    if (faceTimer < 0) {
                        setFace((byte) 2);
                    } else {
                        faceTimer--;
                    }
                }
                break;
            case 4:
                if (animCounter >= 0) {
                    animateDeal();
                    break;
                }
                // Deal finished: the hand appears and play begins.
                System.gc();
                redrawPile = -1;
                cursorVisible = 1;
                setScreen((byte) 3);
                break;
            case 5:
                // Stock turn: after the animation, screen 5 restarts while turns remain queued,
                // and setScreen resets the counter each time.
                if (animCounter >= 0) {
                    switch (animationStyle) {
                        case 0:
                            animateStockFlip();
                            break;
                        case 1:
                            animateWasteMove();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (pendingTurns > 0) {
                    setScreen((byte) 5);
                    break;
                }
                setScreen((byte) 3);
                break;
            case 6:
                if (animCounter >= 0) {
                    animateRecycle();
                    break;
                }
                // After a recycle, turnStock runs straight away to turn the first cards from the
                // refilled stock.
                turnStock();
                break;
            case 7:
                if (animCounter >= 0) {
                    interpolateMove();
                    break;
                }
                setScreen((byte) 3);
                break;
            case 8:
                if (animCounter >= 0) {
                    animatePickUp();
                    break;
                }
                setScreen((byte) 3);
                break;
            case 9:
                if (animCounter >= 0) {
                    animateDrop();
                    break;
                }
                // After every drop the win test checks slot 12 (the king) of all four suit piles.
                if ((suitPiles[0][12][0] & 1) != 0 && (suitPiles[1][12][0] & 1) != 0
                        && (suitPiles[2][12][0] & 1) != 0 && (suitPiles[3][12][0] & 1) != 0) {
                    setScreen((byte) 15);
                    break;
                }
                setScreen((byte) 3);
                break;
            case 10:
                if (animCounter >= 0) {
                    switch (animationStyle) {
                        case 1:
                        case 2:
                            animateTake();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                setScreen((byte) 3);
                break;
            case 11:
                if (animCounter >= 0) {
                    switch (animationStyle) {
                        case 1:
                        case 2:
                            animateReturn();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                setScreen((byte) 3);
                break;
            case 12:
                // A help or table item was confirmed. Switch to its page, or to a table (screen
                // 17) whose first frame is drawn next time, and clear loadPending.
                if (loadPending) {
                    switch (selectedItem) {
                        case 16:
                            screenId = 6;
                            setScreen((byte) 55);
                            break;
                        case 17:
                            screenId = 7;
                            setScreen((byte) 21);
                            break;
                        case 18:
                            screenId = 8;
                            setScreen((byte) 22);
                            break;
                        case 19:
                            screenId = 9;
                            selectedTrack = 1;
                            setScreen((byte) 23);
                            break;
                        case 20:
                            screenId = 10;
                            selectedTrack = 0;
                            setScreen((byte) 23);
                            break;
                        case 21:
                            screenId = 11;
                            selectedTrack = 1;
                            setScreen((byte) 17);
                            loadPending = false;
                            return;
                        case 22:
                            screenId = 12;
                            selectedTrack = 0;
                            setScreen((byte) 17);
                            loadPending = false;
                            return;
                        default:
                            break;
                    }
                    loadPending = false;
                    break;
                }
                // fall through
            case 17:
            case 18: {
                // ease the selection bar towards its target position and width
                int yGap = selectorY - barY;
                // Ease the bar toward its target: larger gaps take larger steps. Example: a gap of
                // 50 closes by 16, 12, 6, 6, 4, 2, 2, 1 and 1.
                if (yGap == 0) {
                    barY = selectorY;
                } else if (Math.abs(yGap) > 44) {
                    barY += (yGap < 0 ? -1 : 1) * 16;
                } else if (Math.abs(yGap) > 33) {
                    barY += (yGap < 0 ? -1 : 1) * 12;
                } else if (Math.abs(yGap) > 22) {
                    barY += (yGap < 0 ? -1 : 1) * 8;
                } else if (Math.abs(yGap) > 11) {
                    barY += (yGap < 0 ? -1 : 1) * 6;
                } else if (Math.abs(yGap) > 6) {
                    barY += (yGap < 0 ? -1 : 1) * 4;
                } else if (Math.abs(yGap) > 2) {
                    barY += (yGap < 0 ? -1 : 1) * 2;
                } else {
                    barY += yGap < 0 ? -1 : 1;
                }
                // The width eases the same way, with steps up to 20 px.
                int widthGap = selectorWidth - barWidth;
                if (widthGap == 0) {
                    barWidth = selectorWidth;
                } else if (Math.abs(widthGap) > 40) {
                    barWidth += (widthGap < 0 ? -1 : 1) * 20;
                } else if (Math.abs(widthGap) > 30) {
                    barWidth += (widthGap < 0 ? -1 : 1) * 15;
                } else if (Math.abs(widthGap) > 20) {
                    barWidth += (widthGap < 0 ? -1 : 1) * 10;
                } else if (Math.abs(widthGap) > 10) {
                    barWidth += (widthGap < 0 ? -1 : 1) * 7;
                } else if (Math.abs(widthGap) > 6) {
                    barWidth += (widthGap < 0 ? -1 : 1) * 4;
                } else if (Math.abs(widthGap) > 2) {
                    barWidth += (widthGap < 0 ? -1 : 1) * 2;
                } else {
                    barWidth += widthGap < 0 ? -1 : 1;
                }
                if (++blinkPhase >= 4) {
                    blinkPhase = 0;
                }
                // Menus are redrawn in full every frame so the bar and markers animate.
                repaintPending = 1;
                redrawPending = 1;
                drawMenu();
                break;
            }
            case 14:
                // The score screen holds its counter above 0 until a key sets it to -1.
                if (animCounter > 0) {
                    drawScoreScreen();
                    break;
                }
                // Vegas scoring goes on to the Vegas end screen.
                if ((settingsBits & 8) != 0) {
                    setScreen((byte) 19);
                    break;
                }
                // In standard scoring the name entry follows only a score that placed.
                if (highScoreSlot < 0) {
                    setScreen((byte) 12);
                    break;
                }
                setScreen((byte) 18);
                break;
            case 15:
                // The win animation holds its counter until a key sets it to -1. Standard scoring
                // then records the score before the score screen.
                if (animCounter >= 0) {
                    startWinAnim();
                    break;
                }
                if ((settingsBits & 8) == 0) {
                    insertHighScore();
                    setScreen((byte) 14);
                } else {
                    setScreen((byte) 14);
                }
                nextScreen = 1;
                break;
            case 16:
                if (animCounter >= 0) {
                    animateBlink();
                    break;
                }
                setScreen((byte) 3);
                break;
            case 19:
                drawVegasEnd();
                break;
            case 20:
                if (animCounter >= 0) {
                    drawLoseScreen();
                    break;
                }
                setScreen((byte) 12);
                break;
            case 24:
                // One loading stage per frame. The bar grows 9 px per completed stage, up to 63 px
                // after the last.
                if (animCounter >= 0) {
                    loadResources();
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 0, 176, 208);
                    frameGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(110, 101, 66, 15);
                    frameGraphics.drawImage(uiImages[0], 110, 6, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 0, 176, 208);
                    frameGraphics.setColor(0);
                    frameGraphics.fillRect(111, 111, 9 * (animTotal - animCounter), 3);
                    animCounter--;
                    break;
                }
                setScreen((byte) 2);
                break;
            case 25:
                // The exit screen is drawn straight to the display with a single soft-key label.
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("Exit", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 26:
                // The days-left notice is drawn once into frameImage, and daysLeft is set to -1 so
                // later frames leave it as it is. Any key continues.
                if (cGameMIDlet.daysLeft >= 0) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 0, 176, 208);
                    frameGraphics.setColor(16777215);
                    frameGraphics.fillRect(0, 0, 176, 208);
                    frameGraphics.setColor(0);
                    frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    frameGraphics.drawString("Warning!", 88, 0, Graphics.TOP | Graphics.HCENTER);
                    frameGraphics.drawString("This is a time", 88, 12, Graphics.TOP | Graphics.HCENTER);
                    frameGraphics.drawString("limited version.", 88, 24, Graphics.TOP | Graphics.HCENTER);
                    frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    frameGraphics.drawString("Days Left:".concat(String.valueOf(cGameMIDlet.daysLeft)), 88, 40,
                            Graphics.TOP | Graphics.HCENTER);
                    frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    frameGraphics.drawString("Continue", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                    cGameMIDlet.daysLeft = -1;
                }
                break;
            case 27:
                if (animCounter >= 0) {
                    turnOverCard();
                    break;
                }
                setScreen((byte) 3);
                break;
            case 28:
                // Deal-again prompt drawn over the current board.
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 0, 176, 208);
                frameGraphics.drawImage(dealAgainImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 29:
                if (animCounter >= 0) {
                    animateAutoMove();
                    break;
                }
                if ((suitPiles[0][12][0] & 1) != 0 && (suitPiles[1][12][0] & 1) != 0
                        && (suitPiles[2][12][0] & 1) != 0 && (suitPiles[3][12][0] & 1) != 0) {
                    setScreen((byte) 15);
                    break;
                }
                setScreen((byte) 3);
                break;
            case 30:
                if (animCounter >= 0) {
                    turnOverTableauCard();
                    break;
                }
                setScreen((byte) 3);
                break;
            default:
                break;
        }
        frameCounter++;
        // The info pages (22, 55, 23) get a green background and soft-key sprites every frame.
        // Their text is drawn later, straight to g. The controls page (21) draws its picture here.
        if (screenCode != 22 && screenCode != 55 && screenCode != 23) {
            if (screenCode == 21) {
                // The controls picture for the chosen phone loads with the two-frame latch: a
                // loading sprite first, then the picture on the next frame.
                if (controlImages[phoneModel - 1] == null && drawFlag) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 193, 44, 15);
                    frameGraphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 198, 70, 10);
                    frameGraphics.drawImage(uiImages[0], -109, 115, Graphics.TOP | Graphics.LEFT);
                    drawFlag = false;
                    g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                drawFlag = true;
                if (controlImages[phoneModel - 1] == null) {
                    try {
                        controlImages[phoneModel - 1] = Image.createImage("/" + phoneModels[phoneModel] + ".png");
                    } catch (Exception exc) {
                    }
                }
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 0, 176, 208);
                frameGraphics.drawImage(controlImages[phoneModel - 1], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            repaintPending = 1;
            redrawPending = 1;
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
            frameGraphics.setColor(0, 113, 0);
            frameGraphics.fillRect(0, 0, 176, 208);
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 198, 176, 10);
            frameGraphics.drawImage(uiImages[0], 0, 136, Graphics.TOP | Graphics.LEFT);
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 153, 46, 55);
            frameGraphics.drawImage(uiImages[1], 0, 153, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Menu and info pages draw their text over the copied frame, so frameImage never contains
        // it.
        if ((screenCode == 12 || screenCode == 17 || screenCode == 18 || screenCode == 22 || screenCode == 55
                || screenCode == 23) && repaintPending == 1) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(0, 0, 176, 208);
            g.setColor(16777215);
            if (screenId == 6) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("STUDIO'S SOLITAIRE", 88, 20, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Version " + midlet.getAppProperty("MIDlet-Version"), 88, 40,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString("SUPPORT UND INFO", 88, 80, Graphics.HCENTER | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString("support@studio.example", 88, 100, Graphics.HCENTER | Graphics.TOP);
                g.drawString("www.studio.example", 88, 120, Graphics.HCENTER | Graphics.TOP);
            } else if (screenId == 8) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("ZIEL", 88, 17, Graphics.HCENTER | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString("Das Ziel ist ein Stapel von", 8, 35, Graphics.LEFT | Graphics.TOP);
                g.drawString("jeder Kartenfarbe von As bis", 8, 50, Graphics.LEFT | Graphics.TOP);
                g.drawString("K\u00f6nig mit allen Karten zu bilden.", 8, 65, Graphics.LEFT | Graphics.TOP);
                g.drawString("Platzier die Karten solange auf", 8, 80, Graphics.LEFT | Graphics.TOP);
                g.drawString("den unteren Stapeln,", 8, 95, Graphics.LEFT | Graphics.TOP);
                g.drawString("abwechselnd rot und schwarz", 8, 110, Graphics.LEFT | Graphics.TOP);
                g.drawString("von K\u00f6nig bis Ass, bis die", 8, 125, Graphics.LEFT | Graphics.TOP);
                g.drawString("Karten auf den oberen Stapeln", 8, 140, Graphics.LEFT | Graphics.TOP);
                g.drawString("abgelegt werden k\u00f6nnen.", 43, 155, Graphics.LEFT | Graphics.TOP);
            } else if (screenId == 9) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("PUNKTE (STANDARD)", 88, 20, Graphics.HCENTER | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString("Karte bewegen:", 8, 38, Graphics.LEFT | Graphics.TOP);
                g.drawString("Lagerst.->Kolonnenst.:", 18, 53, Graphics.LEFT | Graphics.TOP);
                g.drawString("Lagerst.->Farbstapel:", 18, 66, Graphics.LEFT | Graphics.TOP);
                g.drawString("Kolonne->Farbstapel:", 18, 79, Graphics.LEFT | Graphics.TOP);
                g.drawString("Farbst.->Kolonnenst.:", 18, 92, Graphics.LEFT | Graphics.TOP);
                g.drawString("Stapel umdrehen:", 8, 107, Graphics.LEFT | Graphics.TOP);
                g.drawString("Karte zur\u00fcck in die", 8, 122, Graphics.LEFT | Graphics.TOP);
                g.drawString("Kolonne:", 8, 135, Graphics.LEFT | Graphics.TOP);
                g.drawString("Timer:", 38, 150, Graphics.LEFT | Graphics.TOP);
                g.drawString("/10sek.", 168, 150, Graphics.RIGHT | Graphics.TOP);
                g.setColor(0);
                g.drawString("-15 Pkte", 168, 92, Graphics.RIGHT | Graphics.TOP);
                g.drawString("-20 Pkte", 168, 107, Graphics.RIGHT | Graphics.TOP);
                g.drawString("-2 Pkte", 88, 150, Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 255, 0);
                g.drawString("5 Pkte", 168, 53, Graphics.RIGHT | Graphics.TOP);
                g.drawString("5 Pkte", 168, 135, Graphics.RIGHT | Graphics.TOP);
                g.drawString("10 Pkte", 168, 66, Graphics.RIGHT | Graphics.TOP);
                g.drawString("10 Pkte", 168, 79, Graphics.RIGHT | Graphics.TOP);
            } else if (screenId == 10) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("Punkte (Vegas)", 88, 20, Graphics.HCENTER | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString("Start:", 8, 40, Graphics.LEFT | Graphics.TOP);
                g.drawString("Karte auf Farbstapel:", 8, 55, Graphics.LEFT | Graphics.TOP);
                g.drawString("Karte von Farbstapel:", 8, 70, Graphics.LEFT | Graphics.TOP);
                g.drawString("Eine Karte ziehen:", 8, 85, Graphics.LEFT | Graphics.TOP);
                g.drawString("Lagerst. einmal", 43, 100, Graphics.LEFT | Graphics.TOP);
                g.drawString("durchbl\u00e4ttern", 43, 115, Graphics.LEFT | Graphics.TOP);
                g.drawString("Drei Karten ziehen:", 8, 130, Graphics.LEFT | Graphics.TOP);
                g.drawString("Lagerst. Dreimal", 43, 145, Graphics.LEFT | Graphics.TOP);
                g.drawString("durchbl\u00e4ttern", 43, 160, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
                g.drawString("-52$", 168, 40, Graphics.RIGHT | Graphics.TOP);
                g.drawString("-5$", 168, 70, Graphics.RIGHT | Graphics.TOP);
                g.setColor(255, 255, 0);
                g.drawString("+5$", 168, 55, Graphics.RIGHT | Graphics.TOP);
            }
            repaintPending = 0;
        }
        // On screens that wait for a key, a small marker is drawn at the bottom right, except on
        // the frame of a latch load.
        if ((screenCode == 17 || screenCode == 55 || screenCode == 21 || screenCode == 22 || screenCode == 23
                || screenCode == 3 || screenCode == 20 || screenCode == 14 || screenCode == 15) && drawFlag) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(167, 202, 7, 4);
            g.drawImage(uiImages[0], 147, 124, Graphics.TOP | Graphics.LEFT);
        }
    }

    // '$' followed by a digit selects an accented glyph
    private void drawText(Graphics graphics, String text, int xPos, int yPos) {
        // Draws text in the proportional font from alphabetImage, one glyph at a time. Each glyph
        // advances its width plus 1 px and a space advances 4 px. Characters outside the known set
        // draw glyph 0.
        int drawX = xPos;
        boolean accentNext = false;
        for (int charIndex = 0; charIndex < text.length(); charIndex++) {
            char currentChar = text.charAt(charIndex);
            int raise = 0;
            if (currentChar == '$') {
                accentNext = true;
            } else {
                short srcY;
                int srcX;
                short charWidth;
                // Accented glyph: source x is 52 + 7 * digit, width 7, drawn 1 px higher with 1 px
                // more height. Example: "$1" takes x 59.
                if (accentNext) {
                    int digit = currentChar - '0';
                    srcY = 27;
                    srcX = 52 + digit * 6 + digit;
                    charWidth = 7;
                    raise = 1;
                    accentNext = false;
                } else {
                    int glyph;
                    if (currentChar >= 'A' && currentChar <= 'Z') {
                        srcY = 0;
                        glyph = currentChar - 'A';
                    } else if (currentChar == ':') {
                        srcY = 25;
                        glyph = 52;
                    } else {
                        if (currentChar == ' ') {
                            drawX += 4;
                            continue;
                        }
                        if (currentChar == '/') {
                            srcY = 27;
                            glyph = 53;
                        } else if (currentChar == '-') {
                            srcY = glyphHeight;
                            glyph = 54;
                        } else if (currentChar == '\'') {
                            srcY = glyphHeight;
                            glyph = 65;
                        } else if (currentChar == '.') {
                            srcY = glyphHeight;
                            glyph = 66;
                        } else if (currentChar >= 'a' && currentChar <= 'z') {
                            srcY = glyphHeight;
                            glyph = currentChar - 'a' + 26;
                        } else if (currentChar >= '0' && currentChar <= '9') {
                            srcY = 28;
                            glyph = 55 + currentChar - '0';
                        } else {
                            srcY = 0;
                            glyph = 0;
                        }
                    }
                    srcX = glyphOffsets[glyph];
                    charWidth = glyphWidths[glyph];
                }
                graphics.setClip(0, 0, 176, 208);
                // The clip shows one glyph, and the sheet is shifted so that glyph lands at drawX.
                graphics.clipRect(drawX, yPos - raise, charWidth, glyphHeight + raise);
                graphics.drawImage(alphabetImage, drawX - srcX, yPos - srcY - raise, Graphics.TOP | Graphics.LEFT);
                drawX += charWidth + 1;
            }
        }
    }

    /**
     * Returns the index into valueWidths of the value shown after a menu item (Vgs./Std., 3/1,
     * AN/AUS, phone model), or -1 when the item shows no value. menuIndex counts from the first
     * item of the current screen.
     */
    private int getValueIndex(int menuIndex) {
        int menuValue = -1;
        // Only the options page (screenId 2) and the in-game sound item (global 7) show values.
        // Each check turns a global item number into a row on the current screen.
        if (screenId == 2 || screenId == 1 && menuIndex == 7 - menuRanges[screenId][0]) {
            if (menuIndex == 11 - menuRanges[screenId][0]) {
                if ((settingsBits & 8) != 0) {
                    menuValue = 0;
                } else {
                    menuValue = 1;
                }
            } else if (menuIndex == 12 - menuRanges[screenId][0]) {
                if ((settingsBits & 1) != 0) {
                    menuValue = 2;
                } else {
                    menuValue = 3;
                }
            } else if (menuIndex == 13 - menuRanges[screenId][0]) {
                if ((settingsBits & 8) != 0) {
                    menuValue = 4;
                } else if ((settingsBits & 4) != 0) {
                    menuValue = 5;
                } else {
                    menuValue = 4;
                }
            } else if (menuIndex != 14 - menuRanges[screenId][0] && menuIndex != 7 - menuRanges[screenId][0]) {
                if (menuIndex == 15 - menuRanges[screenId][0]) {
                    menuValue = phoneModel + 6;
                }
            } else if ((settingsBits & 0x10) != 0) {
                menuValue = 5;
            } else {
                menuValue = 4;
            }
        }
        return menuValue;
    }

    private void drawMenu() {
        // Rebuild the menu background when asked. The high-score tables draw their own background
        // below, except during name entry (screen 18).
        if (redrawPending == 1 && (screenId != 12 && screenId != 11 || screenCode == 18)) {
            lastTime = System.currentTimeMillis();
            if (screenCode != 18) {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 0, 176, 208);
                frameGraphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // The back label is drawn on the options, help and table pages, and on the phone menu
            // after the first start. It is not drawn on the main or in-game menu.
            if (screenId != 2 && (screenId != 12 || screenCode != 17) && (screenId != 11 || screenCode != 17)
                    && (screenId != 5 || firstStart != 0)) {
                if (screenId == 3 || screenId == 4) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 193, 44, 15);
                    frameGraphics.drawImage(uiImages[0], -138, 98, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setColor(0);
                    frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    frameGraphics.drawString("Zur\u00fcck", 1, 196, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 193, 44, 15);
                frameGraphics.drawImage(uiImages[0], -138, 98, Graphics.TOP | Graphics.LEFT);
                frameGraphics.setColor(0);
                frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                frameGraphics.drawString("Zur\u00fcck", 1, 196, Graphics.TOP | Graphics.LEFT);
            }
            // The right soft key reads "Wählen" (select) on most menus. On the options page and
            // the sound item it reads "Wechseln" (change), since confirming toggles a value there.
            if (screenId != 2 && selectedItem != 7) {
                if ((screenId == 0 || screenId == 1 || screenId == 3 || screenId == 4 || screenId == 5) && drawFlag) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(130, 193, 46, 15);
                    frameGraphics.drawImage(uiImages[0], 54, 98, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setColor(0);
                    frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    frameGraphics.drawString("W\u00e4hlen", 135, 196, Graphics.TOP | Graphics.LEFT);
                    if (screenId == 0) {
                        updateTwinkles();
                    }
                }
            } else {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(117, 193, 59, 15);
                frameGraphics.drawImage(uiImages[0], 42, 98, Graphics.TOP | Graphics.LEFT);
                frameGraphics.setColor(0);
                frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                frameGraphics.drawString("Wechseln", 123, 196, Graphics.TOP | Graphics.LEFT);
            }
            // Save the background and soft keys, so item redraws start from cleanBuffer.
            cleanGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            redrawPending = 0;
            repaintPending = 1;
        }
        if (repaintPending == 1) {
            frameGraphics.setColor(0);
            frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
        }
        if (screenId <= 5) {
            if (repaintPending == 1) {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 0, 176, 208);
                frameGraphics.drawImage(cleanBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (screenId == 5) {
                    // The phone menu gets a heading and a framed strip at the bottom.
                    drawText(frameGraphics, "W$1hle dein Handy:", 35, menuTop - 17);
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(17, 179, 142, 14);
                    frameGraphics.drawImage(menuBackground, 0, 80, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(15, 178, 2, 14);
                    frameGraphics.drawImage(uiImages[0], -135, 143, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(159, 178, 2, 14);
                    frameGraphics.drawImage(uiImages[0], 7, 143, Graphics.TOP | Graphics.LEFT);
                }
                // Each label is drawn with its current value appended, centred on x 88, one row
                // every 15 px from menuTop.
                for (int item = 0; item < menuLabels[screenId].length; item++) {
                    int labelCode = getValueIndex(item);
                    int itemIndex = menuRanges[screenId][0] + item;
                    String label = menuLabels[screenId][item];
                    int labelWidth;
                    int markerWidth;
                    if (labelCode != -1) {
                        labelWidth = labelWidths[itemIndex] + valueWidths[labelCode] + 3;
                        markerWidth = labelWidth;
                    } else {
                        markerWidth = labelWidth = labelWidths[itemIndex];
                    }
                    // Each label is centred on x 88 using its width from labelWidths plus the
                    // value width.
                    int startX = 88 - labelWidth / 2;
                    int menuY = menuTop + item * 15;
                    switch (labelCode) {
                        case 0:
                            label = label + "Vgs.";
                            break;
                        case 1:
                            label = label + "Std.";
                            break;
                        case 2:
                            label = label + "3";
                            break;
                        case 3:
                            label = label + "1";
                            break;
                        case 4:
                            // The timer item shows N/A under Vegas scoring, since the timer is
                            // forced off there.
                            if ((settingsBits & 8) != 0 && itemIndex == 13) {
                                label = label + "N/A";
                                break;
                            }
                            label = label + "AUS";
                            break;
                        case 5:
                            label = label + "AN";
                            break;
                        default:
                            break;
                    }
                    if (labelCode >= 6) {
                        label = label + phoneModels[phoneModel];
                    }
                    drawText(frameGraphics, label, startX, menuY);
                    // Blinking markers 4 px outside each end of the selected label, cut from
                    // alphabetImage in 9 px frames chosen by blinkPhase.
                    if (itemIndex == selectedItem) {
                        frameGraphics.setClip(0, 0, 176, 208);
                        frameGraphics.clipRect(88 - markerWidth / 2 - 4 - 9 - 2, selectorY + 2, 9, 9);
                        frameGraphics.drawImage(alphabetImage, 88 - markerWidth / 2 - 4 - 9 - 2 - 6 - blinkPhase * 9,
                                selectorY - 26 + 2, Graphics.TOP | Graphics.LEFT);
                        frameGraphics.setClip(0, 0, 176, 208);
                        frameGraphics.clipRect(88 + markerWidth / 2 + 4 + 2, selectorY + 2, 9, 9);
                        frameGraphics.drawImage(alphabetImage, 88 + markerWidth / 2 + 4 + 2 - 6 - blinkPhase * 9,
                                selectorY - 26 + 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                int barLeft = 88 - barWidth / 2;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(barLeft - 4, barY, 4, 15);
                frameGraphics.drawImage(alphabetImage, barLeft - 43 - 4, barY - 24, Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(barLeft + barWidth, barY, 4, 15);
                frameGraphics.drawImage(alphabetImage, barLeft + barWidth - 47, barY - 24,
                        Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 0, 176, 208);
                frameGraphics.setColor(245, 246, 206);
                frameGraphics.drawLine(barLeft, barY, barLeft + barWidth, barY);
                frameGraphics.drawLine(barLeft, barY + 15 - 1, barLeft + barWidth, barY + 15 - 1);
                repaintPending = 0;
            }
        } else if (screenId != 12 && screenId != 11) {
            // The controls help page (screenId 7) loads its picture with the same latch as paint.
            if (screenId == 7 && repaintPending == 1) {
                if (controlImages[phoneModel - 1] == null) {
                    drawFlag = false;
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 198, 70, 10);
                    frameGraphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    frameGraphics.drawImage(uiImages[0], -109, 115, Graphics.TOP | Graphics.LEFT);
                    try {
                        controlImages[phoneModel - 1] = Image.createImage("/" + phoneModels[phoneModel] + ".png");
                    } catch (Exception exc) {
                    }
                } else {
                    drawFlag = true;
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 0, 176, 208);
                    frameGraphics.drawImage(controlImages[phoneModel - 1], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // The table graphics are built on first use: a loading sprite on one frame, then the
            // picture and the three border strips copied from uiImages[0].
            if (highscoreImage == null) {
                try {
                    if (drawFlag) {
                        frameGraphics.setClip(0, 0, 176, 208);
                        frameGraphics.clipRect(0, 193, 44, 15);
                        frameGraphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        frameGraphics.setClip(0, 0, 176, 208);
                        frameGraphics.clipRect(0, 198, 70, 10);
                        frameGraphics.drawImage(uiImages[0], -109, 115, Graphics.TOP | Graphics.LEFT);
                        drawFlag = false;
                        return;
                    }
                    drawFlag = true;
                    highscoreImage = Image.createImage("/Highscore.png");
                    scoreStripLeft = Image.createImage(6, 45);
                    scoreStripRight = Image.createImage(6, 45);
                    scoreStripBottom = Image.createImage(28, 9);
                } catch (Exception exc) {
                }
                Graphics stripLeftGraphics = scoreStripLeft.getGraphics();
                Graphics stripRightGraphics = scoreStripRight.getGraphics();
                Graphics stripBottomGraphics = scoreStripBottom.getGraphics();
                stripLeftGraphics.drawImage(uiImages[0], -170, 0, Graphics.TOP | Graphics.LEFT);
                stripRightGraphics.drawImage(uiImages[0], -176, 0, Graphics.TOP | Graphics.LEFT);
                stripBottomGraphics.drawImage(uiImages[0], -136, 0, Graphics.TOP | Graphics.LEFT);
            }
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
            frameGraphics.drawImage(highscoreImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Title sprite: the standard table and the Vegas table show different headers.
            if (screenId != 12) {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(59, 48, 55, 9);
                frameGraphics.drawImage(uiImages[0], -27, 18, Graphics.TOP | Graphics.LEFT);
            } else {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(59, 48, 43, 9);
                frameGraphics.drawImage(uiImages[0], -61, 39, Graphics.TOP | Graphics.LEFT);
            }
            for (int row = 0; row < 10; row++) {
                drawScoreRow(row);
            }
            if (highScoreSlot >= 0 && highScoreSlot < 10) {
                drawScoreRow(highScoreSlot);
            } else if (highScoreSlot >= 10 && highScoreSlot < 20) {
                drawScoreRow(highScoreSlot - 10);
            }
            if (repaintPending == 1) {
                repaintPending = 0;
            }
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(15, 62, 6, 124);
            // The border strips tile every 45 px vertically and 28 px horizontally. Each frame the
            // left strip moves 11 px up, the right one 11 px down and the bottom one 7 px left,
            // cycling every 4 frames.
            for (int stripY = 3 - borderPhase * 11; stripY < 124; stripY += 45) {
                frameGraphics.drawImage(scoreStripLeft, 15, stripY + 59, Graphics.TOP | Graphics.LEFT);
            }
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(155, 62, 6, 124);
            for (int stripY = -42 + borderPhase * 11; stripY < 124; stripY += 45) {
                frameGraphics.drawImage(scoreStripRight, 155, stripY + 59, Graphics.TOP | Graphics.LEFT);
            }
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(15, 183, 146, 9);
            for (int stripX = 8 - borderPhase * 7; stripX < 146; stripX += 28) {
                frameGraphics.drawImage(scoreStripBottom, stripX + 14, 183, Graphics.TOP | Graphics.LEFT);
            }
            if (++borderPhase > 3) {
                borderPhase = 0;
            }
            // During name entry an OK label marks the right soft key.
            if (screenCode == 18) {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(156, 193, 20, 15);
                frameGraphics.drawImage(uiImages[0], 81, 98, Graphics.TOP | Graphics.LEFT);
                frameGraphics.setColor(0);
                frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                frameGraphics.drawString("OK", 161, 196, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Rebuilds the board. The full background is used on the first frame and cleanBuffer after
     * that. Only redrawPile's pile is redrawn, with 8 and above redrawing all four suit piles. The
     * result is saved back to cleanBuffer before the cursor is drawn, so the cursor never ends up
     * in the saved board.
     */
    private void renderFrame() {
        // Start from the full background on the first frame after a deal or resume, and otherwise
        // from the last saved board.
        if (firstFrameFlag == 1) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
            frameGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            firstFrameFlag = 0;
        } else {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
            frameGraphics.drawImage(cleanBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawFaceIcon();
        if (redrawPile != -1) {
            if (redrawPile < 7) {
                // Columns 0..6 each redraw only their own column.
                for (int pile = 0; pile < 7; pile++) {
                    if (pile == (redrawPile & 7)) {
                        drawTableau(pile);
                        break;
                    }
                }
            } else if (redrawPile > 7) {
                for (int pile = 0; pile < 4; pile++) {
                    drawFoundation(pile);
                }
            } else if (redrawPile == 7) {
                drawStock();
            }
        }
        drawScoreText();
        drawTimer();
        cleanGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawCursor();
    }

    /**
     * Wipes the column strip from boardImage and redraws its cards. The face panel is repainted
     * for the three left columns, since the wipe can cover it. An empty column shows the
     * empty-slot sprite.
     */
    private void drawTableau(int col) {
        frameGraphics.setClip(0, 0, 176, 208);
        frameGraphics.clipRect(3 + col * 25, 35, 20, 130);
        frameGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (col < 3) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 153, 46, 55);
            frameGraphics.drawImage(uiImages[1], 0, 153, Graphics.TOP | Graphics.LEFT);
        }
        if ((tableauPiles[col][0][0] & 1) == 0) {
            drawCard((byte) 14, 3 + col * 25, 35);
            return;
        }
        int currentY = 35;
        int faceUpOffset = 0;
        // Face-down cards are drawn 2 px apart and face-up cards 8 px apart starting at the last
        // face-down offset. Drawing bottom to top leaves the top card fully visible.
        for (int cardIndex = 0; cardIndex < 21 && (tableauPiles[col][cardIndex][0] & 1) != 0; cardIndex++) {
            if ((tableauPiles[col][cardIndex][0] & 2) == 0) {
                drawCard((byte) 13, 3 + col * 25, 35 + cardIndex * 2);
                currentY += 2;
            } else {
                drawCard((byte) (tableauPiles[col][cardIndex][1] - 1), 3 + col * 25, currentY + faceUpOffset);
                faceUpOffset += 8;
            }
        }
    }

    /**
     * Wipes one suit pile and draws its highest card. When the cursor is on this pile, its corner
     * is recorded in highlightX and highlightY.
     */
    private void drawFoundation(int col) {
        frameGraphics.setClip(0, 0, 176, 208);
        frameGraphics.clipRect(78 + col * 25, 1, 20, 28);
        frameGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int cardIndex = 12; cardIndex > -1; cardIndex--) {
            if ((suitPiles[col][cardIndex][0] & 1) != 0) {
                drawCard((byte) (suitPiles[col][cardIndex][1] - 1), 78 + col * 25, 1);
                break;
            }
        }
        if (currentPile == (col << 4) + 8) {
            highlightX = 78 + col * 25;
            highlightY = 1;
        }
    }

    /**
     * Draws the fanned waste cards and the face-down stack. While stockEmpty is set, it draws only
     * an empty slot.
     */
    private void drawStock() {
        frameGraphics.setClip(0, 0, 176, 208);
        frameGraphics.clipRect(1, 1, 62, 30);
        frameGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (stockEmpty == 1) {
            drawCard((byte) 14, 1, 1);
            return;
        }
        // fanDepth records how many waste cards are shown, for moveCursor.
        fanDepth = (byte) fanCount;
        int fanEnd = 0;
        int fannedCount = 0;
        // Find the first fanDepth face-up slots. They run from the lowest face-up slot, the top
        // waste card, upward. fanEnd is one past the last of them.
        for (int cardIndex = 0; cardIndex < 24 && (fannedCount <= 0 || (stockPile[cardIndex][0] & 2) != 0);
                cardIndex++) {
            if ((stockPile[cardIndex][0] & 2) == 2) {
                fannedCount++;
            }
            if (fannedCount >= fanDepth) {
                fanEnd = cardIndex + 1;
                break;
            }
        }
        // Draw the fanned cards from the deepest to the top card at x 26, 34 and 42, so the top
        // waste card lands rightmost and on top.
        int drawnCount = 0;
        int cardIndex = fanEnd;
        while (true) {
            cardIndex--;
            if (cardIndex < fanEnd - fannedCount) {
                break;
            }
            drawCard((byte) (stockPile[cardIndex][1] - 1), 26 + drawnCount++ * 8, 1);
        }
        int firstFaceUp;
        for (firstFaceUp = 0; firstFaceUp < 24 && (stockPile[firstFaceUp][0] & 2) == 0; firstFaceUp++) {}
        // Face-down cards are present below the waste and the last one is not being turned: draw
        // the back, and a second and third layer once 8 and 16 face-down cards remain.
        if (firstFaceUp != 0 && (stockPile[0][0] & 1) != 0 && turningLastCard != 1) {
            int faceDownCount = 0;
            int idx = 24;
            while (--idx >= 0) {
                if ((stockPile[idx][0] & 2) == 0 && (stockPile[idx][0] & 1) != 0) {
                    faceDownCount++;
                }
            }
            drawCard((byte) 13, 1, 1);
            if (faceDownCount >= 8) {
                drawCard((byte) 13, 2, 2);
            }
            if (faceDownCount >= 16) {
                drawCard((byte) 13, 3, 3);
            }
        } else {
            drawCard((byte) 14, 1, 1);
            // The cross on the empty stock appears when no further recycle is allowed, using the
            // same rule as turnStock.
            if ((settingsBits & 2) == 0 && ((settingsBits & 8) == 0 || (settingsBits & 1) == 0 || recycleCount >= 2)) {
                frameGraphics.setColor(0);
                frameGraphics.drawLine(3, 3, 18, 26);
                frameGraphics.drawLine(18, 3, 3, 26);
            }
        }
    }

    /**
     * Draws one card sprite, index = card code - 1, clipped to 20x28. The sheet is bit 0x10. The
     * column is the low 3 bits and the row is (bit 0x20 >> 4) + bit 3 of the rank nibble. Example:
     * code 12 gives index 11, sheet 0, column 3, row 1, so source (60, 28).
     */
    private void drawCard(byte card, int x, int y) {
        frameGraphics.setClip(0, 0, 176, 208);
        frameGraphics.clipRect(x, y, 20, 28);
        frameGraphics.drawImage(cardImages[(card & 0x10) >> 4], x - (card & 7) * 20,
                y - (((card & 0x20) >> 4) + ((card & 0xf) >> 3)) * 28, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Turn animation for animationStyle 0, counting down from 6. Case 2 marks the next card face
     * up. Case 0 removes one pending turn, and turnStock's loop queued those.
     */
    private void animateStockFlip() {
        // The face-down count sets how far down-right the stack's top card sits, 1 px per 8 cards.
        int stockCards = countStockCards();
        switch (animCounter) {
            case 0:
                cursorX -= 4;
                cursorY--;
                cursorX -= stockCards / 8;
                cursorY -= stockCards / 8;
                stackOffset = 0;
                renderFrame();
                redrawPile = -1;
                pendingTurns--;
                turningLastCard = 0;
                break;
            case 1:
                cursorX -= 4;
                cursorY--;
                renderFrame();
                break;
            case 2: {
                int idx;
                // Find the first slot that is not a face-down card. The slot below it is the
                // highest face-down card, which is now turned.
                for (idx = 0; idx < 24 && (stockPile[idx][0] & 3) == 1; idx++) {}
                stockPile[idx - 1][0] |= 2;
                updateFanCount();
                cursorX -= 4;
                cursorY += 2;
                cursorVisible = 1;
                redrawPile = 7;
                renderFrame();
                redrawPile = -1;
                break;
            }
            case 3:
                renderFrame();
                cursorX += 7;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(12 + stackOffset, 1 + stackOffset, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -128 + stackOffset, -83 + stackOffset,
                        Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                renderFrame();
                cursorX += 6;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(7 + stackOffset, 1 + stackOffset, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -113 + stackOffset, -83 + stackOffset,
                        Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                redrawPile = 7;
                renderFrame();
                cursorX += 2;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(2 + stackOffset, 1 + stackOffset, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -98 + stackOffset, -83 + stackOffset,
                        Graphics.TOP | Graphics.LEFT);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 6: {
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 1);
                }
                cursorX += stockCards / 8;
                cursorY += stockCards / 8;
                stackOffset += stockCards / 8;
                cursorVisible = 0;
                renderFrame();
                int idx;
                // Find the top face-down card to take its colour sheet for the flip frames. Slot 0
                // means this is the last stock card, so drawStock hides the stack until the turn
                // completes.
                for (idx = 0; idx < 24 && (stockPile[idx][0] & 2) == 0; idx++) {}
                animCardSet = (byte) ((stockPile[idx - 1][1] & 0x10) >> 4);
                if (idx == 1) {
                    turningLastCard = 1;
                }
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(1 + stackOffset, 1 + stackOffset, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -139 + stackOffset, -27 + stackOffset,
                        Graphics.TOP | Graphics.LEFT);
                cursorX -= 3;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
        animCounter--;
    }

    /**
     * Recycle animation, counting down from 8. The hand sweeps the waste back. Step 5 blanks the
     * stock, step 1 clears the face-up bit of every stock card so all become face down again in
     * the same order, and the fan count drops to 0.
     */
    private void animateRecycle() {
        switch (animCounter) {
            case 0:
                cursorX += 2;
                renderFrame();
                break;
            case 1:
                for (int idx = 0; idx < 24 && (stockPile[idx][0] & 1) != 0; idx++) {
                    stockPile[idx][0] &= ~2;
                }
                redrawPile = 7;
                stockEmpty = 0;
                cursorVisible = 1;
                cursorX++;
                renderFrame();
                break;
            case 2:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(1, 1, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -139, -27, Graphics.TOP | Graphics.LEFT);
                cursorX -= 2;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(2, 1, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -98, -83, Graphics.TOP | Graphics.LEFT);
                cursorX -= 6;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(7, 1, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -113, -83, Graphics.TOP | Graphics.LEFT);
                cursorX -= 7;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                stockEmpty = 1;
                redrawPile = 7;
                renderFrame();
                redrawPile = -1;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(12, 1, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -128, -83, Graphics.TOP | Graphics.LEFT);
                cursorX -= 4;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                cursorVisible = 0;
                renderFrame();
                cursorX += 5;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                cursorX += 6;
                renderFrame();
                break;
            case 8:
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 1);
                }
                fanCount = 0;
                // The flip frames use the colour sheet of the card in slot 0.
                animCardSet = (byte) ((stockPile[0][1] & 0x10) >> 4);
                cursorX += 5;
                renderFrame();
                break;
            default:
                break;
        }
        animCounter--;
    }

    /**
     * Turn animation for animationStyle 1, counting down from 4. Case 0 turns the card and updates
     * the fan. Screen 5 repeats until pendingTurns reaches 0.
     */
    private void animateWasteMove() {
        int stockCards = countStockCards();
        // A turned card always grows the fan normally, never resets it.
        fanFlag = false;
        switch (animCounter) {
            // Turn the highest face-down card, then move the hand back from the old fan end to the
            // stock.
            case 0: {
                int idx;
                for (idx = 0; idx < 24 && (stockPile[idx][0] & 3) == 1; idx++) {}
                stockPile[idx - 1][0] |= 2;
                cursorX -= 7 * (fanCount - 1);
                updateFanCount();
                cursorX -= 4;
                cursorY += 2;
                cursorX -= 4;
                cursorY--;
                cursorX -= 4;
                cursorY--;
                pendingTurns--;
                turningLastCard = 0;
                cursorVisible = 1;
                redrawPile = 7;
                renderFrame();
                redrawPile = -1;
                break;
            }
            case 1:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(12, 1, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -128, -83, Graphics.TOP | Graphics.LEFT);
                // The hand follows the card out to the new end of the fan, 7 px per fanned card.
                cursorX += 7 * fanCount;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(7, 1, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -113, -83, Graphics.TOP | Graphics.LEFT);
                cursorX += 6;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                redrawPile = 7;
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(2, 1, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], -98, -83, Graphics.TOP | Graphics.LEFT);
                cursorX += 2;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 4: {
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 1);
                }
                cursorVisible = 0;
                stockCount = stockCards;
                renderFrame();
                int idx;
                for (idx = 0; idx < 24 && (stockPile[idx][0] & 2) == 0; idx++) {}
                animCardSet = (byte) ((stockPile[idx - 1][1] & 0x10) >> 4);
                if (idx == 1) {
                    turningLastCard = 1;
                }
                // The flipping card starts 0, 1 or 2 px down-right, matching the stack layers
                // drawStock shows for 8 and 16 face-down cards.
                int faceDownCount = 0;
                int slot = 24;
                while (--slot >= 0) {
                    if ((stockPile[slot][0] & 2) == 0 && (stockPile[slot][0] & 1) != 0) {
                        faceDownCount++;
                    }
                }
                int stackShift = 0;
                if (faceDownCount >= 8) {
                    stackShift = 1;
                }
                if (faceDownCount >= 16) {
                    stackShift = 2;
                }
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(1 + stackShift, 1 + stackShift, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], stackShift + 1 - 140, stackShift + 1 - 28,
                        Graphics.TOP | Graphics.LEFT);
                cursorX -= 3;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
        animCounter--;
    }

    /**
     * Turns a face-down top card of the current column face up, counting down from 6. Standard
     * scoring gives 5 points when it finishes.
     */
    private void turnOverCard() {
        switch (animCounter) {
            case 0:
                cursorX -= 2;
                cursorY += 3;
                cursorVisible = 1;
                if ((settingsBits & 8) == 0) {
                    score += 5;
                    setFace((byte) 0);
                    needsRedraw = 1;
                }
                renderFrame();
                break;
            case 1:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                // The card is shown face up before the last half-turn frames.
                tableauPiles[currentPile][selectedRow][0] = 3;
                redrawPile = currentPile;
                renderFrame();
                redrawPile = -1;
                cursorX += 3;
                cursorY--;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 46, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(3 + currentPile * 25, 35 + selectedRow * 2, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], 3 + currentPile * 25 - 140,
                        35 + selectedRow * 2 - 84, Graphics.TOP | Graphics.LEFT);
                cursorX--;
                cursorY--;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 46, Graphics.TOP | Graphics.LEFT);
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 1);
                }
                break;
            case 4:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(3 + currentPile * 25, 35 + selectedRow * 2, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], 3 + currentPile * 25 - 120,
                        35 + selectedRow * 2 - 84, Graphics.TOP | Graphics.LEFT);
                cursorX++;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                // The slot is briefly emptied so the half-turned frames can be drawn over the bare
                // column.
                tableauPiles[currentPile][selectedRow][0] = 0;
                redrawPile = currentPile;
                renderFrame();
                redrawPile = -1;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(3 + currentPile * 25, 35 + selectedRow * 2, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], 3 + currentPile * 25 - 100,
                        35 + selectedRow * 2 - 84, Graphics.TOP | Graphics.LEFT);
                cursorX += 2;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                cursorVisible = 0;
                renderFrame();
                // Find the column's top card and take its colour sheet for the turn frames.
                selectedRow = 20;
                while (selectedRow >= 0 && (tableauPiles[currentPile][selectedRow][0] & 1) == 0) {
                    selectedRow--;
                }
                animCardSet = (byte) ((tableauPiles[currentPile][selectedRow][1] & 0x10) >> 4);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(3 + currentPile * 25, 35 + selectedRow * 2, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], 3 + currentPile * 25 - 140,
                        35 + selectedRow * 2 - 28, Graphics.TOP | Graphics.LEFT);
                cursorX -= 3;
                cursorY--;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX - 164, cursorY - 23, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        animCounter--;
    }

    /**
     * Vegas win screen over about 1000 frames. The background loads after one placeholder frame.
     * The score then counts up by 1 per frame: animCounter is held with ++ then -- until
     * shownScore reaches score.
     */
    private void drawScoreScreen() {
        // The first 11 counter values draw the background. The first frame of all, while the image
        // is still null, shows only the loading sprite and returns before the counter moves.
        if (animCounter > animTotal - 11) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
            if (winBkgImage == null) {
                if (drawFlag) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 198, 70, 10);
                    frameGraphics.drawImage(uiImages[0], -109, 115, Graphics.TOP | Graphics.LEFT);
                    drawFlag = false;
                    return;
                }
                try {
                    winBkgImage = Image.createImage("/win-bkg.png");
                    if (jackpotImage == null) {
                        jackpotImage = Image.createImage("/jackwin.png");
                    }
                } catch (Exception exc) {
                }
            }
            drawFlag = true;
            frameGraphics.drawImage(winBkgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (animCounter == animTotal - 11) {
            // Count the score's digits, up to four.
            int remaining = Math.abs(score);
            scoreDigits = 0;
            for (int i = 0; i < 4; i++) {
                scoreDigits += 13;
                remaining = (remaining - remaining % 10) / 10;
                if (remaining == 0) {
                    break;
                }
            }
            // Save the background so each count-up frame starts clean.
            cleanGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            shownScore = 0;
        } else if (animCounter == animTotal - 12) {
            // Count-up: the counter is held with ++ and the final -- while shownScore climbs by 1
            // per frame toward score.
            if (shownScore < score) {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 0, 176, 208);
                frameGraphics.drawImage(cleanBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                if ((++animTick >> 3 & 1) == 1) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(105, 38, 59, 15);
                    frameGraphics.drawImage(jackpotImage, 105, 38, Graphics.TOP | Graphics.LEFT);
                }
                // Digits are drawn right to left, 13 px apart, from x 142. Example: 305 draws 5 at
                // 142, 0 at 129 and 3 at 116. Each digit's source is 12 px per value in
                // uiImages[0].
                int digitX = 39;
                int remaining = Math.abs(shownScore);
                for (int i = 0; i < 4; i++) {
                    digitX -= 13;
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(115 + digitX + 1, 62, 12, 15);
                    frameGraphics.drawImage(uiImages[0], 115 + digitX + 1 - (0 + 12 * (remaining % 10)), 47,
                            Graphics.TOP | Graphics.LEFT);
                    remaining = (remaining - remaining % 10) / 10;
                    if (remaining == 0) {
                        break;
                    }
                }
                shownScore++;
                animCounter++;
            } else {
                // Count finished. Save the frame, and let the counter drop below animTotal - 12.
                cleanGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (animCounter > 0) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
            frameGraphics.drawImage(winBkgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if ((++animTick >> 3 & 1) == 1) {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(105, 38, 59, 15);
                frameGraphics.drawImage(jackpotImage, 105, 38, Graphics.TOP | Graphics.LEFT);
            }
            int digitX = 39;
            int remaining = Math.abs(shownScore);
            for (int i = 0; i < 4; i++) {
                digitX -= 13;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(115 + digitX + 1, 62, 12, 15);
                frameGraphics.drawImage(uiImages[0], 115 + digitX + 1 - (0 + 12 * (remaining % 10)), 47,
                        Graphics.TOP | Graphics.LEFT);
                remaining = (remaining - remaining % 10) / 10;
                if (remaining == 0) {
                    break;
                }
            }
            animCounter++;
        } else {
            cleanGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        animCounter--;
    }

    /**
     * Lose screen: draws the background and the amount lost on a single frame after the load
     * latch, then stops counting, so the picture stays until a key ends the screen.
     */
    private void drawLoseScreen() {
        if (animCounter == animTotal) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
            if (loseBkgImage == null) {
                if (drawFlag) {
                    drawFlag = false;
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(0, 198, 70, 10);
                    frameGraphics.drawImage(uiImages[0], -109, 115, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                try {
                    loseBkgImage = Image.createImage("/lose-bkg.png");
                } catch (Exception exc) {
                }
            }
            drawFlag = true;
            frameGraphics.drawImage(loseBkgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int digitX = 39;
            int remaining = Math.abs(score);
            for (int i = 0; i < 4; i++) {
                digitX -= 13;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(105 + digitX + 1, 69, 12, 15);
                frameGraphics.drawImage(uiImages[0], 105 + digitX + 1 - (0 + 12 * (remaining % 10)), 54,
                        Graphics.TOP | Graphics.LEFT);
                remaining = (remaining - remaining % 10) / 10;
                if (remaining == 0) {
                    break;
                }
            }
            cleanGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            animCounter--;
        }
    }

    /**
     * Vegas end screen. Redrawn each frame, it alternates the two soft-key labels every 16 frames.
     */
    private void drawVegasEnd() {
        if (cooBkgImage == null) {
            if (drawFlag) {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 198, 70, 10);
                frameGraphics.drawImage(uiImages[0], -109, 115, Graphics.TOP | Graphics.LEFT);
                drawFlag = false;
                return;
            }
            try {
                cooBkgImage = Image.createImage("/cooba-bkg.png");
            } catch (Exception exc) {
            }
        }
        drawFlag = true;
        frameGraphics.setClip(0, 0, 176, 208);
        frameGraphics.clipRect(0, 0, 176, 208);
        frameGraphics.drawImage(cooBkgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if ((frameCounter >> 4 & 1) == 0) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(2, 195, 35, 11);
            frameGraphics.drawImage(uiImages[0], -48, 153, Graphics.TOP | Graphics.LEFT);
        } else {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(134, 195, 39, 11);
            frameGraphics.drawImage(uiImages[0], 134, 152, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets up the falling particles on the first step (after the load latch). Later steps move
     * them, and the counter is left at animTotal - 1 until a key.
     */
    private void startWinAnim() {
        if (animCounter == animTotal) {
            if (drawFlag) {
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(0, 198, 70, 10);
                frameGraphics.drawImage(uiImages[0], -109, 115, Graphics.TOP | Graphics.LEFT);
                drawFlag = false;
                return;
            }
            drawFlag = true;
            // Drop the old particles and generator before making new ones, so the memory can be
            // collected first.
            random = null;
            winCards = null;
            System.gc();
            try {
                if (winBannerImage == null) {
                    winBannerImage = Image.createImage("/was-bkg.png");
                }
                if (jackpotImage == null) {
                    jackpotImage = Image.createImage("/jackwin.png");
                }
            } catch (Exception exc) {
            }
            random = new Random(System.currentTimeMillis());
            winCards = new int[40][9];
            int card = 40;
            while (--card >= 0) {
                resetWinCard(card);
            }
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(0, 0, 176, 208);
            frameGraphics.drawImage(winBannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            animCounter--;
            lastTime = System.currentTimeMillis();
        } else {
            updateWinAnim();
        }
    }

    /**
     * Sets animCounter and animTotal for the new screen and performs actions that must happen on
     * entry, then stores the new screenCode. Some branches return early: a few set screenCode
     * themselves, and others chain to a different action instead.
     */
    public final void setScreen(byte newScreenCode) {
        switch (newScreenCode) {
            case 1:
                animCounter = 30;
                break;
            case 2:
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 4);
                }
                break;
            case 3:
                nextScreen = 0;
                // When a pick-up, run extension or return ends with movingRun set, the follow-up
                // click runs at once and the screen never settles on 3.
                if (screenCode == 11 && movingRun == 1) {
                    handleClick();
                    return;
                }
                // After a pick-up or take with movingRun set, the next card of the run is taken at
                // once.
                if (screenCode != 8 && screenCode != 10 || movingRun != 1) {
                    if (screenCode == 7 && deferredFlag == 1) {
                        deferredFlag = 0;
                        turnStock();
                        return;
                    }
                    break;
                }
                handleRun(true);
                return;
            case 4:
                animTotal = 40;
                animCounter = 40;
                break;
            case 5:
                // Screen 5 returns early with a frame count per animationStyle. animationStyle 2
                // uses a one-step turn.
                switch (animationStyle) {
                    case 0:
                        animCounter = 6;
                        screenCode = newScreenCode;
                        return;
                    case 1:
                        animCounter = 4;
                        screenCode = newScreenCode;
                        return;
                    case 2:
                        animCounter = 1;
                        screenCode = newScreenCode;
                        return;
                    default:
                        screenCode = newScreenCode;
                        return;
                }
            case 6:
                animCounter = 8;
                break;
            case 7:
                animCounter = animTotal;
                break;
            // liftedCount tracks how many cards hang from the cursor. The cursor rises 8 px for
            // each one after the first, and case 9 reverses that.
            case 8:
                // Pick-up starts at step 5 and counts one more lifted card.
                animCounter = 5;
                liftedCount++;
                if (liftedCount > 1) {
                    cursorY -= 8;
                }
                break;
            case 9:
                if (destPile > 7) {
                    setFace((byte) 0);
                }
                animCounter = 5;
                liftedCount--;
                if (liftedCount > 0) {
                    cursorY += 8;
                }
                break;
            case 10:
                switch (animationStyle) {
                    case 0:
                        animCounter = 7;
                        break;
                    case 1:
                        animCounter = 2;
                        break;
                    case 2:
                        animCounter = 1;
                        break;
                    default:
                        break;
                }
                liftedCount++;
                if (liftedCount > 1) {
                    cursorY -= 8;
                }
                break;
            case 11:
                switch (animationStyle) {
                    case 0:
                        animCounter = 6;
                        break;
                    case 1:
                        animCounter = 2;
                        break;
                    case 2:
                        animCounter = 1;
                        break;
                    default:
                        break;
                }
                liftedCount--;
                cursorY -= 8;
                break;
            // Free the start-up pictures and collect, then show the right menu page. nextScreen 0
            // deals directly instead.
            case 12:
                if (splashImage != null) {
                    splashImage = null;
                    logoImage = null;
                }
                System.gc();
                if (nextScreen == 0) {
                    newGame(true);
                    return;
                }
                // On the first start (firstStart 1), the phone-model list opens with the detected
                // model already selected.
                if (screenCode != 2 && screenCode != 26 || firstStart != 1) {
                    // Returning from a table goes back to the tables menu. The info pages return
                    // to help, and other screens go to the in-game menu during a game, otherwise
                    // to the main menu.
                    if (screenCode == 17) {
                        screenId = 4;
                    } else if (screenCode != 55 && screenCode != 21 && screenCode != 22 && screenCode != 23) {
                        if (gameInProgress) {
                            screenId = 1;
                            selectedItem = 5;
                        } else {
                            screenId = 0;
                            selectedItem = 0;
                        }
                    } else {
                        screenId = 3;
                    }
                    if (screenId < 5) {
                        menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                        selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                        selectorWidth = labelWidths[selectedItem];
                    }
                    redrawPending = 1;
                    break;
                }
                screenId = 5;
                // First start: open the phone menu on the detected model. Global item 23 is model
                // 0.
                selectedItem = (byte) (23 + cGameMIDlet.detectPlatform());
                menuTop = 145 - (menuLabels[screenId].length + 1) / 2 * 13;
                selectorY = -3 + menuTop + (selectedItem - menuRanges[screenId][0]) * 15;
                selectorWidth = labelWidths[selectedItem];
                screenCode = 12;
                return;
            case 14:
                // End screens run on a 1000 counter, but they hold it and wait for a key.
                animTotal = 1000;
                animCounter = 1000;
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 2);
                }
                break;
            case 15:
                if ((settingsBits & 8) == 0) {
                    // A won standard game is over. In Vegas the session continues through screen
                    // 19.
                    gameInProgress = false;
                }
                animTotal = 1000;
                animCounter = 1000;
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 2);
                }
                break;
            case 16:
                // Error blink: frown, 8 blink steps and the error sound.
                setFace((byte) 1);
                animCounter = 8;
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 6);
                }
                break;
            case 17:
                redrawPending = 1;
                drawFlag = true;
                break;
            case 18:
                // Name entry uses the table of the current scoring mode (12 Vegas, 11 standard).
                if ((settingsBits & 8) != 0) {
                    screenId = 12;
                } else {
                    screenId = 11;
                }
                redrawPending = 1;
                break;
            case 20:
                animTotal = 1000;
                animCounter = 1000;
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 3);
                }
                break;
            case 21:
            case 22:
            case 23:
            case 55:
                redrawPending = 1;
                break;
            case 24:
                animTotal = 7;
                animCounter = 7;
                break;
            case 27:
                animCounter = 6;
                break;
            // Auto-move to a suit pile runs 10 steps, with the hand animation starting at frame 0.
            case 29:
                spriteRow = 0;
                animCounter = 10;
                animTotal = 10;
                break;
            case 30:
                animCounter = 4;
                break;
            default:
                break;
        }
        screenCode = newScreenCode;
    }

    /**
     * Counts the face-down stock cards (present and not face up).
     */
    private final int countStockCards() {
        int count = 0;
        int idx = 24;
        while (--idx >= 0) {
            if ((stockPile[idx][0] & 2) == 0 && (stockPile[idx][0] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the hand or the held cards. It is called last in renderFrame, so it never ends up in
     * cleanBuffer.
     */
    private final void drawCursor() {
        if (cursorVisible == 1) {
            if (animCounter > 0) {
                shakeX = 0;
                shakeY = 0;
            } else {
                shakeX = shakeOffsets[frameCounter >> 2 & 7][0];
                shakeY = shakeOffsets[frameCounter >> 2 & 7][1];
            }
            if (heldCount == 0) {
                // Empty hand: the normal hand for 30 idle frames, then the idle hand cycling 6
                // frames every 2 paints. After 100 frames the face alternates between 3 and 4
                // every 32 frames.
                if (idleCounter < 30) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(cursorX + 3 + shakeX, cursorY + 3 + shakeY, 16, 23);
                    frameGraphics.drawImage(cardImages[1], cursorX + 3 + shakeX - 164,
                            cursorY + 3 + shakeY - 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (idleCounter > 100) {
                        if ((idleCounter - 10 >> 5 & 1) == 0) {
                            setFace((byte) 3);
                        } else {
                            setFace((byte) 4);
                        }
                    }
                    if (idleHandImage == null) {
                        try {
                            idleHandImage = Image.createImage("/idlehand.png");
                        } catch (Exception exc) {
                        }
                    }
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(cursorX, cursorY, 16, 23);
                    frameGraphics.drawImage(idleHandImage, cursorX - 16 * ((idleCounter >> 1) % 6), cursorY,
                            Graphics.TOP | Graphics.LEFT);
                }
                idleCounter++;
            } else {
                // While holding cards, outside animations, a marker under them alternates every 4
                // frames between the empty-slot sprite (14) and the same spot on the other sheet
                // (30).
                if (animCounter < 0) {
                    if ((frameCounter >> 2 & 1) == 0) {
                        drawCard((byte) 14, cursorX - 4 - 4 - 4, cursorY - 6 - 2);
                    } else {
                        drawCard((byte) 30, cursorX - 4 - 4 - 4, cursorY - 6 - 2);
                    }
                }
                // Up to two held cards are drawn, the second 2 px below the first, with the hand
                // over them.
                if (heldCount > 1) {
                    drawCard((byte) (heldCards[1] - 1), cursorX + shakeX - 10, cursorY + shakeY - 4 + 2);
                }
                drawCard((byte) (heldCards[0] - 1), cursorX + shakeX - 10, cursorY + shakeY - 4);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX + 3 + shakeX, cursorY + 3 + shakeY, 16, 23);
                frameGraphics.drawImage(cardImages[1], cursorX + 3 + shakeX - 164,
                        cursorY + 3 + shakeY - 46, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * faceState 0 and 1 select a 13 px face row, 3 and 4 a 17 px idle frame, and 2 neither.
     */
    private final void drawFaceIcon() {
        // Restore the panel first, so the previous face is erased.
        frameGraphics.setClip(0, 0, 176, 208);
        frameGraphics.clipRect(0, 153, 46, 55);
        frameGraphics.drawImage(uiImages[1], 0, 153, Graphics.TOP | Graphics.LEFT);
        if (faceState < 2 || faceState > 2) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(15, 162, 13, 13);
            frameGraphics.drawImage(uiImages[1], -31, 162 - 13 * faceState, Graphics.TOP | Graphics.LEFT);
        }
        if (faceState > 2) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(8, 178, 17, 18);
            frameGraphics.drawImage(uiImages[1], 8 - 17 * (faceState - 3), 123, Graphics.TOP | Graphics.LEFT);
        }
        needsUpdate = 0;
    }

    /**
     * Draws the score right-aligned (RIGHT | TOP). Vegas scoring uses a wider field at x 153,
     * standard a narrower one at x 158.
     */
    private final void drawScoreText() {
        frameGraphics.setClip(0, 0, 176, 208);
        frameGraphics.clipRect(0, 0, 176, 208);
        if ((settingsBits & 8) != 0) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(126, 195, 38, 13);
            frameGraphics.drawImage(uiImages[0], 71, 123, Graphics.TOP | Graphics.LEFT);
            drawBitmapText(frameGraphics, String.valueOf(score), 153, 201, 8 | 0x10, 1);
        } else {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(136, 195, 28, 13);
            frameGraphics.drawImage(uiImages[0], 22, 155, Graphics.TOP | Graphics.LEFT);
            drawBitmapText(frameGraphics, String.valueOf(score), 158, 201, 8 | 0x10, 1);
        }
        needsRedraw = 0;
    }

    /**
     * Timer field, drawn only when the timer option is on. The number is blank until the first
     * select sets timerSeconds to 0.
     */
    private final void drawTimer() {
        if ((settingsBits & 4) != 0) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(74, 195, 28, 13);
            frameGraphics.drawImage(uiImages[0], -40, 155, Graphics.TOP | Graphics.LEFT);
            if (timerSeconds >= 0) {
                drawBitmapText(frameGraphics, Integer.toString(timerSeconds), 96, 201, 24, 1);
            }
            if (showScoreFlag == 1) {
                showScoreFlag = 0;
            }
        }
    }

    /**
     * Tries to send the top card under the cursor to its suit pile without picking it up. The card
     * is placed in the hand and checked with applyMove, which also scores it. On success the
     * auto-move animation starts. Otherwise everything is restored and the face frowns.
     */
    private final boolean tryAutoMove() {
        if (heldCount != 0) {
            return false;
        }
        if (currentPile == 7) {
            if (heldCount != 0) {
                return false;
            }
            int idx;
            // The top waste card is the lowest face-up stock slot. If there is none, there is
            // nothing to send.
            for (idx = 0; idx < 24 && (stockPile[idx][0] & 2) == 0; idx++) {}
            if (idx >= 24) {
                setFace((byte) 1);
                return false;
            }
            heldCount = 1;
            heldCards[0] = stockPile[idx][1];
            int suit = (heldCards[0] & 0x30) >> 4;
            savedDestPile = destPile;
            destPile = (byte) ((suit << 4) + 8);
            if (applyMove() > 0) {
                setScreen((byte) 29);
                flyTargetX = 78 + suit * 25;
                flyTargetY = 1;
                // The stock card is removed at once by shifting the slots above it down. A column
                // card is removed later, by animateAutoMove step 6.
                for (; idx < 23; idx++) {
                    stockPile[idx][1] = stockPile[idx + 1][1];
                    stockPile[idx][0] = stockPile[idx + 1][0];
                }
                stockPile[23][1] = 0;
                stockPile[23][0] = 0;
                decrementFan();
                return true;
            }
            heldCards[0] = 0;
            destPile = savedDestPile;
            heldCount = 0;
            setFace((byte) 1);
            return false;
        }
        // Only a face-up top card of a column can be sent.
        if (currentPile >= 0 && currentPile < 7) {
            int idx;
            for (idx = 20; idx >= 0 && (tableauPiles[currentPile][idx][0] & 1) == 0; idx--) {}
            if (idx >= 0 && (tableauPiles[currentPile][idx][0] & 2) != 0) {
                heldCount = 1;
                heldCards[0] = tableauPiles[currentPile][idx][1];
                int suit = (heldCards[0] & 0x30) >> 4;
                savedDestPile = destPile;
                destPile = (byte) ((suit << 4) + 8);
                if (applyMove() > 0) {
                    setScreen((byte) 29);
                    flyTargetX = 78 + suit * 25;
                    flyTargetY = 1;
                    return true;
                }
                heldCards[0] = 0;
                destPile = savedDestPile;
                heldCount = 0;
                setFace((byte) 1);
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Auto-move animation, counting down from 10. The hand taps the pile (steps 10..6), the card
     * flies in seven equal steps, and step 0 places it on its suit pile.
     */
    private final void animateAutoMove() {
        switch (animCounter) {
            case 0: {
                cursorX--;
                cursorY -= 2;
                // Steps 5..0 lift the hand; with a face-up card left on the column each step rises
                // 1 px more.
                if (!noFaceUpLeft) {
                    cursorY--;
                }
                // Place the card above its suit pile's top card, face up, and hand control back to
                // the previous destination.
                int suit = (heldCards[0] & 0x30) >> 4;
                int idx;
                for (idx = 11; idx > -1 && (suitPiles[suit][idx][0] & 1) == 0; idx--) {}
                suitPiles[suit][idx + 1][0] = 3;
                suitPiles[suit][idx + 1][1] = heldCards[0];
                heldCards[0] = 0;
                redrawPile = destPile;
                renderFrame();
                heldCount = 0;
                flyY -= 8;
                destPile = savedDestPile;
                setFace((byte) 0);
                // On the waste, in draw-three with cards still fanned, the hand steps 7 px left
                // onto the new top card. If the fan is empty it glides back to the stock.
                if (currentPile == 7 && fanCount > 0) {
                    System.out.println("mNbFannedCards: " + fanCount + "  " + fanDisplayCount);
                    if ((settingsBits & 1) == 1 && fanDisplayCount > 0) {
                        cursorX -= 7;
                    }
                    cursorY += 2;
                }
                if (currentPile == 7 && fanCount == 0) {
                    moveCursor((short) 0);
                }
                break;
            }
            case 1:
                cursorX--;
                cursorY -= 2;
                if (!noFaceUpLeft) {
                    cursorY -= 2;
                }
                renderFrame();
                flyX += flyStepX;
                flyY += flyStepY;
                drawCard((byte) (heldCards[0] - 1), flyX, flyY);
                break;
            case 2:
                cursorX--;
                cursorY--;
                if (!noFaceUpLeft) {
                    cursorY--;
                }
                renderFrame();
                flyX += flyStepX;
                flyY += flyStepY;
                drawCard((byte) (heldCards[0] - 1), flyX, flyY);
                break;
            case 3:
                cursorX--;
                cursorY--;
                if (!noFaceUpLeft) {
                    cursorY--;
                }
                renderFrame();
                flyX += flyStepX;
                flyY += flyStepY;
                drawCard((byte) (heldCards[0] - 1), flyX, flyY);
                break;
            case 4:
                cursorX--;
                cursorY--;
                if (!noFaceUpLeft) {
                    cursorY--;
                }
                renderFrame();
                flyX += flyStepX;
                flyY += flyStepY;
                drawCard((byte) (heldCards[0] - 1), flyX, flyY);
                break;
            case 5:
                cursorVisible = 1;
                cursorX--;
                cursorY -= 2;
                flyX += flyStepX;
                flyY += flyStepY;
                renderFrame();
                flyX += flyStepX;
                flyY += flyStepY;
                drawCard((byte) (heldCards[0] - 1), flyX, flyY);
                break;
            case 6:
                renderFrame();
                cursorX--;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 11, 15);
                frameGraphics.drawImage(handAnimImage, cursorX - --spriteRow * 11, cursorY,
                        Graphics.TOP | Graphics.LEFT);
                // The card leaves the column now, so the redraws from here on show the column
                // without it.
                if (currentPile < 7) {
                    int idx;
                    for (idx = 20; idx >= 0 && (tableauPiles[currentPile][idx][0] & 1) == 0; idx--) {}
                    tableauPiles[currentPile][idx][0] = 0;
                    tableauPiles[currentPile][idx][1] = 0;
                    // noFaceUpLeft records whether the card left behind is still hidden, or none
                    // is left. The hand's later moves differ by 1 px when a face-up card is left.
                    if (idx > 0) {
                        if ((tableauPiles[currentPile][idx - 1][0] & 2) == 0) {
                            noFaceUpLeft = true;
                        } else {
                            noFaceUpLeft = false;
                        }
                    } else {
                        noFaceUpLeft = true;
                    }
                } else {
                    noFaceUpLeft = true;
                }
                flyX += flyStepX;
                flyY += flyStepY;
                drawCard((byte) (heldCards[0] - 1), flyX, flyY);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 11, 15);
                frameGraphics.drawImage(handAnimImage, cursorX - spriteRow * 11, cursorY, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                renderFrame();
                cursorX += 4;
                cursorY -= 3;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 11, 15);
                frameGraphics.drawImage(handAnimImage, cursorX - spriteRow++ * 11, cursorY,
                        Graphics.TOP | Graphics.LEFT);
                if ((settingsBits & 0x10) != 0) {
                    playSound((byte) 7);
                }
                break;
            case 8:
                renderFrame();
                cursorX += 2;
                cursorY += 6;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 11, 15);
                frameGraphics.drawImage(handAnimImage, cursorX - spriteRow++ * 11, cursorY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            case 9:
                renderFrame();
                cursorX++;
                cursorY += 4;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 11, 15);
                frameGraphics.drawImage(handAnimImage, cursorX - spriteRow++ * 11, cursorY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            case 10: {
                heldCount = 0;
                redrawPile = currentPile;
                cursorVisible = 0;
                renderFrame();
                // The card starts just above-left of the hand. Example: start (40, 90) to target
                // (103, 1) gives steps 9 and -12 px, since the division truncates.
                flyStartX = flyX = cursorX - 5;
                flyStartY = flyY = cursorY - 7;
                flyStepX = (flyTargetX - flyStartX) / 7;
                flyStepY = (flyTargetY - flyStartY) / 7;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(cursorX, cursorY, 11, 15);
                frameGraphics.drawImage(handAnimImage, cursorX - spriteRow++ * 11, cursorY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
        animCounter--;
    }

    /**
     * Draws text with sprite glyphs. The anchor takes Graphics's RIGHT, HCENTER, BOTTOM and
     * VCENTER. Offsets use the character count times the glyph size. Only A..Z,
     * 0..9, '-' and space are drawn, and other characters just advance. A space steps back 2 px,
     * so it takes charWidth - 2.
     */
    public final void drawBitmapText(Graphics graphics, String text, int x, int y, int anchor, int font) {
        char[] chars = text.toCharArray();
        int count = chars.length;
        int letterX;
        int letterY;
        int digitX;
        int digitY;
        int charWidth;
        int charHeight;
        // Font 0 has 7x9 glyphs, letters at y 53 and digits at x 66. Font 1 has 5x6 glyphs with
        // digits at y 72. In both, '-' is the slot after '9'. Example: "120" right-aligned at x
        // 158 in font 1 starts at x 143.
        if (font == 0) {
            letterX = 0;
            letterY = 53;
            digitX = 66;
            digitY = 0;
            charWidth = 7;
            charHeight = 9;
        } else {
            letterX = 0;
            letterY = 0;
            digitX = 0;
            digitY = 72;
            charWidth = 5;
            charHeight = 6;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= count * charWidth;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * charHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * (charHeight >> 1);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= count * (charWidth >> 1);
        }
        for (int i = 0; i < count; i++) {
            byte ch = (byte) chars[i];
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(x, y, charWidth, charHeight);
            if (ch >= 'A' && ch <= 'Z') {
                graphics.drawImage(uiImages[0], x - letterX - (ch - 'A') * charWidth, y - letterY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (ch >= '0' && ch <= '9') {
                graphics.drawImage(uiImages[0], x - digitX - (ch - '0') * charWidth, y - digitY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (ch == ' ') {
                x -= 2;
            } else if (ch == '-') {
                graphics.drawImage(uiImages[0], x - digitX - 10 * charWidth, y - digitY, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth;
        }
    }

    /**
     * Draws one table row, 11 px apart from y 70: rank right-aligned at x 48, name from x 59,
     * score right-aligned at x 109, then the draw-three and timer icons from the stored settings.
     */
    private final void drawScoreRow(int row) {
        int base;
        if (screenId == 12) {
            base = 0;
        } else {
            base = 10;
        }
        int rowY = 11 + row * 11 + 59;
        // The newly placed row gets a green background. The letter being edited is covered every
        // other pair of calls, since animCounter advances on each call.
        if (highScoreSlot == row) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(46, rowY - 1, 96, 11);
            frameGraphics.setColor(47, 96, 0);
            frameGraphics.fillRect(46, rowY - 1, 96, 11);
        }
        drawBitmapText(frameGraphics, Integer.toString(row + 1), 48, rowY, 24, 0);
        drawBitmapText(frameGraphics, playerNames[row + base], 59, rowY, 20, 0);
        if (highScoreSlot == row && (animCounter++ & 2) == 2) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(45 + nameCursor * 7 + 14, rowY, 7, 9);
            frameGraphics.setColor(47, 96, 0);
            frameGraphics.fillRect(45 + nameCursor * 7 + 14, rowY, 7, 9);
        }
        drawBitmapText(frameGraphics, Integer.toString(highScores[row + base]), 109, rowY, 24, 0);
        if ((highScoreFlags[row + base] & 1) == 1) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(116, rowY, 10, 9);
            frameGraphics.drawImage(uiImages[0], -4, rowY - 18, Graphics.TOP | Graphics.LEFT);
        } else {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(116, rowY, 10, 9);
            frameGraphics.drawImage(uiImages[0], -14, rowY - 18, Graphics.TOP | Graphics.LEFT);
        }
        if ((highScoreFlags[row + base] & 4) == 4) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(131, rowY, 10, 9);
            frameGraphics.drawImage(uiImages[0], -9, rowY - 18, Graphics.TOP | Graphics.LEFT);
        } else if (screenId != 12) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(131, rowY, 10, 9);
            frameGraphics.drawImage(uiImages[0], -19, rowY - 18, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Screen 30 version of the turn-over, counting down from 4, for the column in currentTableau.
     * Standard scoring gives 5 points at the end.
     */
    private final void turnOverTableauCard() {
        switch (animCounter) {
            case 0:
                if ((settingsBits & 8) == 0) {
                    score += 5;
                    setFace((byte) 0);
                }
                renderFrame();
                break;
            case 1:
                tableauPiles[currentTableau][selectedRow][0] = 3;
                redrawPile = currentTableau;
                renderFrame();
                redrawPile = -1;
                break;
            case 2:
                renderFrame();
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(3 + currentTableau * 25, 35 + selectedRow * 2, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], 3 + currentTableau * 25 - 120,
                        35 + selectedRow * 2 - 84, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                tableauPiles[currentTableau][selectedRow][0] = 0;
                redrawPile = currentTableau;
                renderFrame();
                redrawPile = -1;
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(3 + currentTableau * 25, 35 + selectedRow * 2, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], 3 + currentTableau * 25 - 100,
                        35 + selectedRow * 2 - 84, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                selectedRow = 20;
                while (selectedRow >= 0 && (tableauPiles[currentTableau][selectedRow][0] & 1) == 0) {
                    selectedRow--;
                }
                animCardSet = (byte) ((tableauPiles[currentTableau][selectedRow][1] & 0x10) >> 4);
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(3 + currentTableau * 25, 35 + selectedRow * 2, 20, 28);
                frameGraphics.drawImage(cardImages[animCardSet], 3 + currentTableau * 25 - 140,
                        35 + selectedRow * 2 - 28, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        animCounter--;
    }

    // falling cards use 20.12 fixed-point positions and speeds
    private final void updateWinAnim() {
        // Moves and draws the particles. elapsedShift is the elapsed time in 1/4096 s. Example: 40
        // ms gives 163, so a speed of 30 px/s moves 30 * 4096 * 163 >> 12 = 4890, about 1.2 px.
        long now = System.currentTimeMillis();
        int elapsedShift = ((int) (now - lastTime) << 12) / 1000;
        frameGraphics.setClip(0, 0, 176, 208);
        frameGraphics.clipRect(0, 0, 176, 208);
        frameGraphics.drawImage(winBannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if ((++animTick >> 3 & 1) == 1) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.clipRect(65, 87, 60, 39);
            frameGraphics.drawImage(jackpotImage, 65, 71, Graphics.TOP | Graphics.LEFT);
        }
        int i = 40;
        while (--i >= 0) {
            winCards[i][0] += winCards[i][2] * elapsedShift >> 12;
            winCards[i][1] += winCards[i][3] * elapsedShift >> 12;
            int[] timer = winCards[i];
            timer[5] = (int) (timer[5] + (now - lastTime));
            // Each particle changes to its next frame every 200 ms, cycling through frames 0..4.
            if (winCards[i][5] >= winCards[i][6]) {
                if (++winCards[i][4] >= 5) {
                    winCards[i][4] = 0;
                }
                winCards[i][5] -= winCards[i][6];
            }
            // The limits are the screen size in 20.12: 851968 is 208 << 12 and 720896 is 176 <<
            // 12. Particles inside are drawn from uiImages[0] in their size, variant and frame.
            if (winCards[i][1] > 0 && winCards[i][1] < 851968 && winCards[i][0] > 0
                    && winCards[i][0] < 720896) {
                int x = winCards[i][0] >> 12;
                int y = winCards[i][1] >> 12;
                if (winCards[i][8] == 0) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(x, y, 4, 4);
                    frameGraphics.drawImage(uiImages[0], x - 93 - winCards[i][7] * 20 - winCards[i][4] * 4,
                            y - 78, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                if (winCards[i][8] == 1) {
                    frameGraphics.setClip(0, 0, 176, 208);
                    frameGraphics.clipRect(x, y, 7, 7);
                    frameGraphics.drawImage(uiImages[0], x - 0 - winCards[i][7] * 35 - winCards[i][4] * 7,
                            y - 85, Graphics.TOP | Graphics.LEFT);
                }
                continue;
            }
            // Particles still above the top keep falling in, and any others outside the screen
            // start again from the top.
            if (winCards[i][1] < 0) {
                continue;
            }
            resetWinCard(i);
        }
        lastTime = now;
    }

    /**
     * Starts a particle above the screen: x is nextInt % 176, so -175..175 px; y is 0..24 px above
     * the top; x speed is -16..16 px/s; y speed is 18..42 px/s. About 60% become the 7 px type,
     * moving 1.5 times as fast.
     */
    private final void resetWinCard(int index) {
        winCards[index][0] = random.nextInt() % 176 << 12;
        winCards[index][1] = -(Math.abs(random.nextInt()) % 25) << 12;
        winCards[index][2] = random.nextInt() % 5 * 4 << 12;
        winCards[index][3] = (Math.abs(random.nextInt()) % 5 + 3) * 6 << 12;
        if (winCards[index][3] < 0) {
            winCards[index][3] = -winCards[index][3];
        }
        winCards[index][4] = Math.abs(random.nextInt()) % 5;
        winCards[index][5] = 0;
        winCards[index][6] = 200;
        winCards[index][7] = Math.abs(random.nextInt()) % 3;
        if (Math.abs(random.nextInt()) % 100 < 40) {
            winCards[index][8] = 0;
        } else {
            winCards[index][8] = 1;
            winCards[index][2] = winCards[index][2] * 3 / 2;
            winCards[index][3] = winCards[index][3] * 3 / 2;
        }
    }

    /**
     * Advances the menu twinkles. Elapsed time is capped at 200 ms so a long pause does not skip
     * through a twinkle. Each one waits its delay, then plays frames 0..2, each lasting just over
     * its frame length, and starts waiting again.
     */
    private final void updateTwinkles() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - lastTime);
        if (elapsed > 200) {
            elapsed = 200;
        }
        int i = twinkles.length;
        while (--i >= 0) {
            int[] timer = twinkles[i];
            timer[5] += elapsed;
            if (timer[5] > timer[6]) {
                timer[3] += elapsed;
                if (timer[3] > timer[4]) {
                    timer[3] = 0;
                    if (++timer[2] > 2) {
                        timer[2] = 0;
                        timer[5] = 0;
                    }
                }
                frameGraphics.setClip(0, 0, 176, 208);
                frameGraphics.clipRect(timer[0], timer[1], 9, 9);
                frameGraphics.drawImage(uiImages[0], timer[0] - 86 - timer[2] * 9, timer[1] - 39,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        lastTime = now;
    }

    /**
     * Reads each sound resource byte by byte into an array of its listed size and builds a tone
     * sound from it (format 1, Sound.FORMAT_TONE). Platforms 3 and 4 get a gain of 96. A resource
     * that fails is skipped, and its slot stays null.
     */
    public final void loadSounds() {
        sounds = new Sound[8];
        int platform = cGameMIDlet.detectPlatform();
        for (int j = 0; j < 8; j++) {
            try {
                InputStream is = getClass().getResourceAsStream("/" + j);
                byte[] soundData = new byte[soundSizes[j]];
                for (int i = 0; i < soundSizes[j]; i++) {
                    soundData[i] = (byte) is.read();
                }
                sounds[j] = new Sound(soundData, 1);
                if (platform == 3 || platform == 4) {
                    sounds[j].setGain(96);
                }
                is.close();
            } catch (Exception exc) {
            }
        }
        currentSound = -1;
        System.gc();
    }

    /**
     * Plays the sound once when it is initialised, stopping the current one first. Any exception
     * from the sound API is ignored.
     */
    public final void playSound(byte soundNumber) {
        // A playing sound is stopped first, so only one plays at a time.
        if (sounds[soundNumber].getState() != Sound.SOUND_UNINITIALIZED) {
            try {
                if (currentSound >= 0 && sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
                    sounds[currentSound].stop();
                }
                sounds[soundNumber].play(1);
                currentSound = soundNumber;
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Stops the current sound if it is playing. The exception caught here includes the one raised
     * while currentSound is still -1.
     */
    public final void stopSound() {
        try {
            if (sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
                sounds[currentSound].stop();
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Frame loop: about one frame every 40 ms, waiting by yielding until the time is up.
     * serviceRepaints makes paint finish before the next frame starts. The loop ends when
     * screenCode becomes 13.
     */
    public final void run() {
        setScreen((byte) 0);
        loadLogo();
        repaint();
        long frameTime = 40L;
        while (screenCode != 13) {
            long frameStart = System.currentTimeMillis();
            if (!hidden) {
                repaint();
                serviceRepaints();
            }
            while (System.currentTimeMillis() - frameStart < frameTime) {
                Thread.yield();
            }
        }
    }
}
