/*
 * Runs the solitaire game as a MIDlet: it starts the canvas, keeps the saved game and the
 * high-score table in a record store, drives the per-second game clock, edits high-score names
 * from the keypad and picks a platform code from the device name. openStore must run before
 * saveState or loadState, because it allocates saveBuffer and highScoreBuffer and opens
 * recordStore, which both methods use. Nearly all game state lives in static fields of
 * SolitaireCanvas; saveState packs those fields into the two buffers byte by byte, and loadState
 * unpacks them in the same order. destroyApp saves the game through saveState before closing the
 * store, then writes a second block of canvas fields to a separate "Settings" store.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class cGameMIDlet
    extends MIDlet
{
    
    final static String RECORD_STORE_NAME = "Solitaire.sav";    // Record store name

    private SolitaireCanvas canvas = null;
    private Display display = null;
    /**
     * Set by the constructor, so static code can reach the running MIDlet.
     */
    static cGameMIDlet instance = null;

    /**
     * Opened by openStore and closed in destroyApp; it stays null until openStore succeeds.
     */
    private static RecordStore recordStore = null;

    /**
     * These IDs rely on the store giving 1 and 2 to the first two records added, which openStore
     * does in that order on a fresh store.
     */
    private static final byte SETTINGS_RECORD_ID    = 1;        // Settings and score records
    private static final byte HIGHSCORE_RECORD_ID   = 2;

    /**
     * Holds the three name letters while cycleLetter edits them; it must already hold at least
     * three chars when cycleLetter is called.
     */
    public static char[] charBuffer;
    /**
     * Game record layout: byte 0 settings bits, 1-2 score, 3 sign, 4-5 timer, 6 recycle count,
     * 7-258 tableau (7 piles x 18 cards x 2 bytes), 259-362 suit piles (4 x 13 x 2), 363-410 stock
     * (24 x 2) and 411 the in-progress flag, 412 bytes in all.
     */
    public static byte[] saveBuffer;
    /**
     * High-score layout: 20 entries of 6 bytes (two base-100 score digits, three name bytes, one
     * flag byte), then the phone-model byte at index 120.
     */
    private static byte[] highScoreBuffer;

    public static int platform;
    public static int daysLeft;

    private static long lastTickTime;
    /**
     * lastTickMillis is when the clock last advanced; it starts at 0, so the first tick after
     * launch advances the clock at once.
     */
    private static long lastTickMillis;

    public static long checksumSeed = 537071624;


    public cGameMIDlet()
    {
        super();
        instance = this;
        return;
    }

    /**
     * The host makes this MIDlet current before it calls startApp, and the canvas's game loop
     * loads its images through it, so the canvas starts here, once.
     */
    public final void startApp()
    {
        // The host calls startApp again when it resumes the MIDlet, and the null check keeps that
        // from building a second canvas.
        if (canvas == null)
            canvas = new SolitaireCanvas();
        return;
    }

    protected final void pauseApp()
    {
        // Nothing is saved on pause, so state carries over a pause only in memory.
        notifyPaused();
        return;
    }

    /**
     * Saves the game only while gameInProgress is set, then writes the "Settings" store. That
     * store is opened without create, so if it does not exist the exception is caught and nothing
     * is written.
     */
    protected final void destroyApp(boolean unconditional)
    {
        // Save the current game state
        if (SolitaireCanvas.gameInProgress)
            saveState((byte) 1);

        // close the record store before we finish
        try { recordStore.closeRecordStore(); }
        catch (Exception e) {}

        // Save some game settings
        try
        {
            // Record 1 must already exist in this store for setRecord to succeed; if it does not,
            // the RecordStoreException skips the write.
            RecordStore rs = RecordStore.openRecordStore("Settings",false);
            if (rs != null)
            {
                // The array is 43 bytes: canvas fields at offsets 0-27, zeros at 28-41 and
                // phoneModel at 42. Each narrowing cast keeps only the low 8 bits, so values
                // outside -128..127 wrap, and held cards longer than 14 bytes reach phoneModel's
                // slot.
                byte[] rst = new byte[]
                {
                    (byte)SolitaireCanvas.animationStyle,(byte)SolitaireCanvas.playerNameChars[0],(byte)SolitaireCanvas.playerNameChars[1],(byte)SolitaireCanvas.playerNameChars[2],(SolitaireCanvas.gameInProgress?(byte)1:(byte)0),
                    (byte)SolitaireCanvas.fanCount,SolitaireCanvas.heldCount,SolitaireCanvas.tableauEmptyFlag,SolitaireCanvas.movingRun,SolitaireCanvas.currentPile,
                    SolitaireCanvas.destPile,(byte)SolitaireCanvas.highlightX,(byte)SolitaireCanvas.highlightY,(byte)SolitaireCanvas.savedY,(byte)SolitaireCanvas.undoFlag,SolitaireCanvas.selectedRow,
                    (byte)SolitaireCanvas.cursorX,(byte)SolitaireCanvas.cursorY,(byte)SolitaireCanvas.shakeX,(byte)SolitaireCanvas.shakeY,(byte)SolitaireCanvas.originX,
                    (byte)SolitaireCanvas.originY,(byte)SolitaireCanvas.targetX,(byte)SolitaireCanvas.targetY,(byte)SolitaireCanvas.sourcePile,SolitaireCanvas.fanDepth,
                    SolitaireCanvas.cursorOnStock,(byte)SolitaireCanvas.liftedCount,0,0,0,0,
                    0,0,0,0,0,0,
                    0,0,0,0,SolitaireCanvas.phoneModel
                };
                // The held cards overwrite the bytes from offset 28 onwards
                System.arraycopy(SolitaireCanvas.heldCards,0,rst,28,SolitaireCanvas.heldCards.length);
                rs.setRecord(SETTINGS_RECORD_ID,rst,0,rst.length);
                rs.closeRecordStore();
            }

        }
        catch(RecordStoreException err) {}
        // Sound stops only after both stores have been written.
        canvas.stopSound();
        notifyDestroyed();
        return;
    }

    public final void openStore()
    {
        // Create the buffers to store game data.
        // Save Buffer.
        saveBuffer = new byte[412];

        // 121 bytes hold 20 six-byte entries plus the phone-model byte.
        highScoreBuffer = new byte[121];

        // Any exception in this block is caught and ignored, so setup stops at the failing step
        // and the caller is not told.
        try
        {
            // Passing true creates the store on first run. An existing store opens as it is, and
            // the new buffers stay zero until loadState fills them.
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME,true);
            // Only an empty store gets default records; a store that already holds a record is
            // left untouched.
            if (recordStore.getNumRecords() == 0)
            {
                // There are no records of save game data, so create them and initialise
                // them.
                recordStore.addRecord(saveBuffer,0,saveBuffer.length);
                for (int i = 0; i < saveBuffer.length; i++)
                    saveBuffer[i] = 0;

                // 56 is 0x38, which has bit 0x08 set, so once loadState copies it into
                // settingsBits, cycleLetter edits names in slots 0-9.
                saveBuffer[0] = 56; // Default settings bits
                
                recordStore.setRecord(SETTINGS_RECORD_ID,saveBuffer,0,saveBuffer.length);

                // With this false, destroyApp skips saveState until a game sets it again.
                SolitaireCanvas.gameInProgress = false;

                // And now the high Scores
                recordStore.addRecord(highScoreBuffer,0,highScoreBuffer.length);

                // Fill the buffer with initial data.
                for (int i = 0; i<20; ++i)
                {
                    // Scores start at zero. Entries 0-9 get flag 8 and entries 10-19 get flag 7,
                    // while the phone-model byte at 120 stays 0.
                    highScoreBuffer[(i * 6) + 0] = 0;
                    highScoreBuffer[(i * 6) + 1] = 0;

                    // The default name "AAA" gives the three name bytes each entry needs.
                    SolitaireCanvas.playerNames[i] = "AAA";
                    byte[] nameBytes = SolitaireCanvas.playerNames[i].getBytes();
                    highScoreBuffer[(i*6)+2] = nameBytes[0];
                    highScoreBuffer[(i*6)+3] = nameBytes[1];
                    highScoreBuffer[(i*6)+4] = nameBytes[2];
                    if (i < 10)
                        highScoreBuffer[(i*6)+5] = 8;
                    else
                        highScoreBuffer[(i*6)+5] = 7;
                }

                recordStore.setRecord(HIGHSCORE_RECORD_ID,highScoreBuffer,0,highScoreBuffer.length);

                // firstStart is set only when the store has just been created.
                SolitaireCanvas.firstStart = 1;
            }
        }
        catch(Exception ex)
        {
        }
        return;
    }

    /**
     * state is a bit mask: bit 1 writes the game record and bit 2 the high-score record, so 3
     * writes both. Each write replaces the whole record in place.
     */
    public final void saveState(byte state)
    {
            // Save Game Score
        if ((state & 1) != 0)
        {
            saveBuffer[0] = SolitaireCanvas.settingsBits;

            // The score is stored as two base-100 digits plus a sign byte, so magnitudes up to
            // 9999 survive. For example, -1234 gives byte 1 = 34, byte 2 = 12 and byte 3 = -1,
            // while 12345 would come back as 2345.
            saveBuffer[1] = (byte)(Math.abs(SolitaireCanvas.score)%100);
            saveBuffer[2] = (byte)(((Math.abs(SolitaireCanvas.score) - (Math.abs(SolitaireCanvas.score)%100))/100)%100);
            if (SolitaireCanvas.score < 0)
                saveBuffer[3] = -1;
            else
                saveBuffer[3] = 1;

            // timerSeconds has no sign byte, so only its magnitude is kept.
            saveBuffer[4] = (byte)(Math.abs(SolitaireCanvas.timerSeconds)%100);
            saveBuffer[5] = (byte)(((Math.abs(SolitaireCanvas.timerSeconds) - (Math.abs(SolitaireCanvas.timerSeconds)%100))/100)%100);
            saveBuffer[6] = SolitaireCanvas.recycleCount;

            // Cards follow from offset 7, two bytes each, with element [1] written before [0];
            // loadState reads them back in the same order.
            int byteCount = 7;

            // Save the tableau piles.
            for (int i = 0; i<7; ++i)
            {
                for (int j = 0; j<18; ++j)
                {
                    saveBuffer[byteCount++] = SolitaireCanvas.tableauPiles[i][j][1];
                    saveBuffer[byteCount++] = SolitaireCanvas.tableauPiles[i][j][0];
                }
            }

            // Save the suit piles.
            for (int i = 0; i<4; ++i)
            {
                for (int j = 0; j<13; ++j)
                {
                    saveBuffer[byteCount++] = SolitaireCanvas.suitPiles[i][j][1];
                    saveBuffer[byteCount++] = SolitaireCanvas.suitPiles[i][j][0];
                }
            }

            // Save the stock.
            for (int i = 0; i<24; ++i)
            {
                saveBuffer[byteCount++] = SolitaireCanvas.stockPile[i][1];
                saveBuffer[byteCount++] = SolitaireCanvas.stockPile[i][0];
            }

            // byteCount is 411 here, the last byte of the 412-byte buffer.
            saveBuffer[byteCount] = (SolitaireCanvas.gameInProgress)?(byte)1:(byte)0;

            try
            {
                // A failed write is ignored, and the game in memory stays as it was.
                recordStore.setRecord(SETTINGS_RECORD_ID,saveBuffer,0,saveBuffer.length);
            }
            catch(Exception ex) {
            }
        }

        // Save High Scores
        if ((state & 2) != 0)
        {
            for (int i = 0; i<20; ++i)
            {
                // High scores have no sign byte, so a negative score is saved as its magnitude.
                highScoreBuffer[(i * 6) + 0] = (byte)(Math.abs(SolitaireCanvas.highScores[i])%100);
                highScoreBuffer[(i * 6) + 1] = (byte)(((Math.abs(SolitaireCanvas.highScores[i]) - (Math.abs(SolitaireCanvas.highScores[i])%100))/100)%100);

                // Each name must encode to at least three bytes, or indexing nameBytes fails.
                byte[] nameBytes = SolitaireCanvas.playerNames[i].getBytes();
                highScoreBuffer[(i*6)+2] = nameBytes[0];
                highScoreBuffer[(i*6)+3] = nameBytes[1];
                highScoreBuffer[(i*6)+4] = nameBytes[2];
                highScoreBuffer[(i*6)+5] = SolitaireCanvas.highScoreFlags[i];
            }
            // The byte after the 20 entries holds the phone model.
            highScoreBuffer[highScoreBuffer.length-1] = SolitaireCanvas.phoneModel;
            try
            {
                recordStore.setRecord(HIGHSCORE_RECORD_ID,highScoreBuffer,0,highScoreBuffer.length);
            }
            catch(Exception ex) {
            }
        }
        return;
    }

    /**
     * Uses the same bit mask as saveState. The store must have been opened by openStore, and every
     * read assumes the record has the layout saveState writes.
     */
    public final void loadState(byte state)
    {
        // Load Game Score
        if ((state & 1) != 0)
        {
            try
            {
                // If getRecord throws, the earlier contents of saveBuffer are unpacked instead.
                saveBuffer = recordStore.getRecord(SETTINGS_RECORD_ID);
            }
            catch(Exception ex) {
            }

            SolitaireCanvas.settingsBits = saveBuffer[0];
            // The score is rebuilt as low digit plus high digit times 100, then multiplied by the
            // sign byte: 34 + 12*100 = 1234, and times -1 gives -1234. A sign byte of 0, as in a
            // freshly created record, makes the score 0.
            SolitaireCanvas.score = saveBuffer[1];
            SolitaireCanvas.score += (saveBuffer[2] * 100);

            SolitaireCanvas.score *= saveBuffer[3];

            // The timer always comes back non-negative, so a clock paused by a negative value runs
            // again after a load.
            SolitaireCanvas.timerSeconds = saveBuffer[4];
            SolitaireCanvas.timerSeconds += (saveBuffer[5] * 100);
            SolitaireCanvas.recycleCount = saveBuffer[6];

            int byteCount = 7;

            // Load the tableau piles.
            for (int i = 0; i<7; ++i)
            {
                for (int j = 0; j<18; ++j)
                {
                    SolitaireCanvas.tableauPiles[i][j][1] = saveBuffer[byteCount++];
                    SolitaireCanvas.tableauPiles[i][j][0] = saveBuffer[byteCount++];
                }
            }

            // Load the suit piles.
            for (int i = 0; i<4; ++i)
            {
                for (int j = 0; j<13; ++j)
                {
                    SolitaireCanvas.suitPiles[i][j][1] = saveBuffer[byteCount++];
                    SolitaireCanvas.suitPiles[i][j][0] = saveBuffer[byteCount++];
                }
            }

            // Load the stock.
            for (int i = 0; i<24; ++i)
            {
                SolitaireCanvas.stockPile[i][1] = saveBuffer[byteCount++];
                SolitaireCanvas.stockPile[i][0] = saveBuffer[byteCount++];
            }

            // Only a stored 1 counts as a game in progress.
            SolitaireCanvas.gameInProgress = (saveBuffer[byteCount] == 1);
        }

        // Load High Scores
        if ((state & 2) != 0)
        {
            try
            {
                // If getRecord throws, the earlier highScoreBuffer is decoded instead.
                highScoreBuffer = recordStore.getRecord(HIGHSCORE_RECORD_ID);
            }
            catch(Exception ex) {
            }
            for (int i = 0; i<20; ++i)
            {
                SolitaireCanvas.highScores[i] = highScoreBuffer[(i * 6) + 0];
                SolitaireCanvas.highScores[i] += (highScoreBuffer[(i * 6) + 1] * 100);

                // The three name bytes are decoded with the platform's default encoding, which is
                // the same one getBytes used when saving.
                SolitaireCanvas.playerNames[i] = new String(highScoreBuffer,(i*6)+2,3);
                SolitaireCanvas.highScoreFlags[i] = highScoreBuffer[(i*6)+5];
            }
            SolitaireCanvas.phoneModel = highScoreBuffer[highScoreBuffer.length-1];
        }
        return;
    }

    /**
     * Advances the game clock at most once per second, and only while timerSeconds is
     * non-negative; a negative value pauses it. The clock wraps from 999 to 0.
     */
    public final void tick()
    {
        if (SolitaireCanvas.timerSeconds >= 0)
        {
            lastTickTime = System.currentTimeMillis();
            // More than 1000 ms must pass. Because lastTickMillis is reset to the current time,
            // one call advances the clock by at most one second, however long the gap.
            if (lastTickTime > (lastTickMillis + 1000))
            {
                ++SolitaireCanvas.timerSeconds;
                if (SolitaireCanvas.timerSeconds > 999)
                    SolitaireCanvas.timerSeconds = 0;

                // Lower the user's score every 10 seconds.
                if ((SolitaireCanvas.timerSeconds%10) == 0)
                {
                    // For example, going from 9 to 10 seconds turns a score of 15 into 13, or a
                    // score of 1 into 0. The wrap to 0 also counts as a multiple of ten.
                    SolitaireCanvas.score -= 2;
                    if (SolitaireCanvas.score < 0)
                        SolitaireCanvas.score = 0;
                    // needsRedraw is raised only when the score changes; showScoreFlag is raised
                    // on every advance.
                    SolitaireCanvas.needsRedraw = 1;
                }
                SolitaireCanvas.showScoreFlag = 1;

                lastTickMillis = lastTickTime;
            }
        }
        return;
    }

    /**
     * Cycles the letter under nameCursor through the letters on the pressed number key, as in
     * phone text entry. nameCursor must be 0-2 and the slot plus offset must index playerNames.
     */
    public final void cycleLetter(int key)
    {
        // The Name String
        int off = (SolitaireCanvas.settingsBits&0x08)!=0?0:10;
        // Bit 0x08 of settingsBits selects names 0-9; otherwise names 10-19 are used. The name's
        // first three chars are copied into charBuffer.
        SolitaireCanvas.playerNames[(SolitaireCanvas.highScoreSlot) + off].getChars(0,3,charBuffer,0);

        // Key 2 turns A into B, B into C, and anything else, including C, into A. Keys 7 and 9
        // cycle four letters.
        switch (key)
        {
            case Canvas.KEY_NUM2:
            {
                if (charBuffer[SolitaireCanvas.nameCursor] == 'A')
                    charBuffer[SolitaireCanvas.nameCursor] = 'B';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'B')
                    charBuffer[SolitaireCanvas.nameCursor] = 'C';
                else
                    charBuffer[SolitaireCanvas.nameCursor] = 'A';
                break;
            }
            case Canvas.KEY_NUM3:
            {
                if (charBuffer[SolitaireCanvas.nameCursor] == 'D')
                    charBuffer[SolitaireCanvas.nameCursor] = 'E';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'E')
                    charBuffer[SolitaireCanvas.nameCursor] = 'F';
                else
                    charBuffer[SolitaireCanvas.nameCursor] = 'D';
                break;
            }
            case Canvas.KEY_NUM4:
            {
                if (charBuffer[SolitaireCanvas.nameCursor] == 'G')
                    charBuffer[SolitaireCanvas.nameCursor] = 'H';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'H')
                    charBuffer[SolitaireCanvas.nameCursor] = 'I';
                else
                    charBuffer[SolitaireCanvas.nameCursor] = 'G';
                break;
            }
            case Canvas.KEY_NUM5:
            {
                if (charBuffer[SolitaireCanvas.nameCursor] == 'J')
                    charBuffer[SolitaireCanvas.nameCursor] = 'K';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'K')
                    charBuffer[SolitaireCanvas.nameCursor] = 'L';
                else
                    charBuffer[SolitaireCanvas.nameCursor] = 'J';
                break;
            }
            case Canvas.KEY_NUM6:
            {
                if (charBuffer[SolitaireCanvas.nameCursor] == 'M')
                    charBuffer[SolitaireCanvas.nameCursor] = 'N';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'N')
                    charBuffer[SolitaireCanvas.nameCursor] = 'O';
                else
                    charBuffer[SolitaireCanvas.nameCursor] = 'M';
                break;
            }
            case Canvas.KEY_NUM7:
            {
                if (charBuffer[SolitaireCanvas.nameCursor] == 'P')
                    charBuffer[SolitaireCanvas.nameCursor] = 'Q';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'Q')
                    charBuffer[SolitaireCanvas.nameCursor] = 'R';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'R')
                    charBuffer[SolitaireCanvas.nameCursor] = 'S';
                else
                    charBuffer[SolitaireCanvas.nameCursor] = 'P';
                break;
            }
            case Canvas.KEY_NUM8:
            {
                if (charBuffer[SolitaireCanvas.nameCursor] == 'T')
                    charBuffer[SolitaireCanvas.nameCursor] = 'U';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'U')
                    charBuffer[SolitaireCanvas.nameCursor] = 'V';
                else
                    charBuffer[SolitaireCanvas.nameCursor] = 'T';
                break;
            }
            case Canvas.KEY_NUM9:
            {
                if (charBuffer[SolitaireCanvas.nameCursor] == 'W')
                    charBuffer[SolitaireCanvas.nameCursor] = 'X';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'X')
                    charBuffer[SolitaireCanvas.nameCursor] = 'Y';
                else if (charBuffer[SolitaireCanvas.nameCursor] == 'Y')
                    charBuffer[SolitaireCanvas.nameCursor] = 'Z';
                else
                    charBuffer[SolitaireCanvas.nameCursor] = 'W';
                break;
            }
        }
        // The new name takes all of charBuffer, so it stays three letters only while charBuffer is
        // three chars long. A key outside 2-9 stores the name unchanged.
        SolitaireCanvas.playerNames[(SolitaireCanvas.highScoreSlot) + off] = new String(charBuffer);
        return;
    }

    /**
     * Maps the prefix of microedition.platform to a code: 1 for a 7650, a null property or any
     * unmatched name; 3 for an N-Gage; 4 for a 6600; 5 for a 3660; and 2 or 3 for a 3650.
     */
    public static final int detectPlatform()
    {
        String platformname = System.getProperty("microedition.platform");
        if (platformname != null)
        {
            if (platformname.startsWith("Nokia7650"))      // Nokia 7650
                return 1;
            else if (platformname.startsWith("NokiaN-Gage"))     // Nokia N-Gage
                return 3;
            else if (platformname.startsWith("Nokia3650"))      // Nokia 3650
            {
                try
                {
                    // A 3650 is told apart by trying to start vibration with zero values. An
                    // IllegalStateException gives 2, and success or any other exception gives 3.
                    DeviceControl.startVibra(0,0);
                    return 3;
                }
                catch (IllegalStateException err) { return 2; }
                catch (Exception err) { return 3; }
            }
            else if (platformname.startsWith("Nokia6600"))      // Nokia 6600
                return 4;
            else if (platformname.startsWith("Nokia3660"))
            {
                return 5;                                   // Nokia 3660
            }
        }
        return 1;
    }
}
