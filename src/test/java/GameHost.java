import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cGameMIDlet in MicroEmulator as its host does, on a record store kept under user.home,
 * presses the phone's keys and waits for the game's own state.
 */
class GameHost {
    /**
     * Arrow, fire and soft keys have negative codes. Digit keys are pressed as their chars, whose
     * codes are the key codes, and STAR and HASH are '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, HASH = 35;
    private static Display display;

    /** Starts the MIDlet and waits for the splash; a fresh start begins on empty record stores. */
    static SolitaireCanvas start(boolean freshStore) throws Exception {
        // The old game loop must be gone before its static fields are reset below.
        stop();
        // A phone starts each MIDlet in a new VM: these fields take their first values again there.
        SolitaireCanvas.resumeRequested = false;
        SolitaireCanvas.loadPending = false;
        SolitaireCanvas.hidden = false;
        SolitaireCanvas.drawFlag = true;
        SolitaireCanvas.firstStart = 0;
        // fromGameMenu is private, so it is reset through reflection.
        Field fromGameMenu = SolitaireCanvas.class.getDeclaredField("fromGameMenu");
        fromGameMenu.setAccessible(true);
        fromGameMenu.set(null, false);
        if (freshStore) {
            // With --rms file the record stores live under this folder; removing it leaves them
            // empty.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // The system class loader makes the MIDlet use the same SolitaireCanvas class whose static
        // fields the tests read. The manifest serves as the JAD, which gives getAppProperty its
        // values.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "cGameMIDlet",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        await(() -> SolitaireCanvas.screenCode == 2);
        // The display is kept for the callSerially and setCurrent calls that follow.
        display = Display.getDisplay(cGameMIDlet.instance);
        return (SolitaireCanvas) display.getCurrent();
    }

    /** Starts on empty stores and takes the first start through the model list to the main menu. */
    static SolitaireCanvas startToMenu() throws Exception {
        SolitaireCanvas canvas = start(true);
        // On a fresh store the first key leads to the model list (screenId 5), and the next to the
        // main menu.
        press(SELECT);
        await(() -> SolitaireCanvas.screenId == 5);
        press(SELECT);
        await(() -> SolitaireCanvas.screenId == 0);
        return canvas;
    }

    /** From the main menu: switches the scoring to standard in the options and comes back. */
    static void standardScoring() throws Exception {
        // Precondition: the scoring is Vegas, as on a fresh store. The second SELECT toggles it,
        // so on Std. it would turn back to Vegas and the await would time out.
        press(DOWN, SELECT, SELECT, SOFT_LEFT);
        await(() -> SolitaireCanvas.screenId == 0 && (SolitaireCanvas.settingsBits & 8) == 0);
    }

    /** From the main menu: "Neues Spiel", waiting until the deal is over. */
    static void newGame() throws Exception {
        press(SELECT);
        settle();
    }

    /** Sends each key through the host's display, waiting until the game has taken it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            // The empty task runs only after the key has been handled, so the next key meets the
            // new state.
            serially(() -> {});
        }
    }

    /** Presses each key in play and waits until its animation is over. */
    static void play(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
            settle();
        }
    }

    static void settle() throws Exception {
        // Screen 3 comes back when an animation is over; one more frame then shows its result.
        await(() -> SolitaireCanvas.screenCode == 3);
        frame();
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Twenty seconds at most, polled every 5 ms; on a timeout the error names the screen code
        // the game stopped on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + SolitaireCanvas.screenCode);
            }
            Thread.sleep(5);
        }
    }

    /** Runs a change of the game's state between two of its frames, then waits for a frame. */
    static void layout(Runnable change) throws Exception {
        // Running on the event thread keeps the change from landing in the middle of a frame or a
        // key.
        serially(change);
        frame();
    }

    /** Runs code after every key and event the host had queued before it, and waits for it. */
    static void serially(Runnable code) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the task behind the keys and events already waiting.
        display.callSerially(() -> {
            code.run();
            done.countDown();
        });
        // A MIDlet that has ended runs nothing more.
        await(() -> done.getCount() == 0 || !(MIDletBridge.getCurrentMIDlet() instanceof cGameMIDlet));
    }

    /** Waits until the game has painted one more frame, as a player sees it before the next key. */
    static void frame() throws Exception {
        int frame = SolitaireCanvas.frameCounter;
        await(() -> SolitaireCanvas.frameCounter != frame);
    }

    /** Hides the canvas behind another screen, as an incoming call does, or shows it again. */
    static void hide(SolitaireCanvas canvas, boolean hidden) throws Exception {
        // An empty Form covers the canvas; showing the canvas again undoes it.
        display.setCurrent(hidden ? new Form("") : (Displayable) canvas);
        await(() -> SolitaireCanvas.hidden == hidden);
        // Lets the game's own reaction to the change finish before returning.
        serially(() -> {});
    }

    /** Reads a record of the MIDlet's record stores. */
    static byte[] record(String store, int id) throws Exception {
        // false: the store must already exist, or opening throws.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            // Every open is matched by a close, so this read leaves the store's open count as it
            // was.
            rs.closeRecordStore();
        }
    }

    /** Empties every pile, the hand and the fan, as before a deal. */
    static void clearBoard() {
        // 7 piles of 21 slots, 4 suit piles of 13, and 24 stock slots: 52 less the 28 = 1 + 2 +
        // ... + 7 cards dealt to the tableau.
        SolitaireCanvas.tableauPiles = new byte[7][21][2];
        SolitaireCanvas.suitPiles = new byte[4][13][2];
        SolitaireCanvas.stockPile = new byte[24][2];
        SolitaireCanvas.fanCount = 0;
    }

    /** Lays cards on a tableau pile, bottom first; the last faceUp of them lie face up. */
    static void tableau(int pile, int faceUp, int... cards) {
        for (int i = 0; i < cards.length; i++) {
            // Flag 3 is face up and 1 face down; bit 1 marks a card as present, which top and
            // count look for.
            SolitaireCanvas.tableauPiles[pile][i][0] = (byte) (i >= cards.length - faceUp ? 3 : 1);
            SolitaireCanvas.tableauPiles[pile][i][1] = (byte) cards[i];
        }
    }

    /** Lays cards on a suit pile, ace first. */
    static void suitPile(int suit, int... cards) {
        for (int i = 0; i < cards.length; i++) {
            SolitaireCanvas.suitPiles[suit][i][0] = 3;
            SolitaireCanvas.suitPiles[suit][i][1] = (byte) cards[i];
        }
    }

    /** Lays face-down cards on the stock, the first to be turned last. */
    static void stock(int... cards) {
        for (int i = 0; i < cards.length; i++) {
            SolitaireCanvas.stockPile[i][0] = 1;
            SolitaireCanvas.stockPile[i][1] = (byte) cards[i];
        }
    }

    /** Lays face-up cards on the waste, its top card first. */
    static void waste(int... cards) {
        for (int i = 0; i < cards.length; i++) {
            SolitaireCanvas.stockPile[i][0] = 3;
            SolitaireCanvas.stockPile[i][1] = (byte) cards[i];
        }
        SolitaireCanvas.fanCount = cards.length;
    }

    /** A card code: rank 1..13 in the low nibble, suit 0..3 in bits 0x30 (bit 0x10 is the colour). */
    static int card(int suit, int rank) {
        // For example, card(3, 13) = 48 + 13 = 61, the highest code, and card(1, 9) = 25 has bit
        // 0x10 set.
        return (suit << 4) + rank;
    }

    static int top(int pile) {
        // Scans down from the top slot, 20. An empty pile gives 0, which is no card code, since
        // ranks start at 1.
        int idx = 20;
        while (idx >= 0 && (SolitaireCanvas.tableauPiles[pile][idx][0] & 1) == 0) {
            idx--;
        }
        return idx < 0 ? 0 : SolitaireCanvas.tableauPiles[pile][idx][1];
    }

    static int count(int pile) {
        int n = 0;
        // Counts from slot 0 up to the first empty slot, so the cards must lie without gaps.
        while (n < 21 && (SolitaireCanvas.tableauPiles[pile][n][0] & 1) != 0) {
            n++;
        }
        return n;
    }

    /** Ends an earlier start: its game loop, as screen 13 does, then the MIDlet, as the host does. */
    static void stop() throws Exception {
        // Setting screen 13 from outside ends the running loop.
        SolitaireCanvas.screenCode = 13;
        // Waits until no thread is inside SolitaireCanvas.run, so the old loop cannot write into
        // the fields of the next start.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("SolitaireCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
            return false;
        }));
        // Ende may already have ended the MIDlet, so destroyApp runs only while it is still
        // current.
        if (MIDletBridge.getCurrentMIDlet() instanceof cGameMIDlet) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    private static void delete(File file) {
        // Children go first, since a directory is deleted only once it is empty; listFiles gives
        // null for a plain or missing file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
