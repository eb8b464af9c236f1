/*
 * Checks the rules of play, the scoring, the high-score tables, name entry and saving through
 * whole key sequences on boards laid out with GameHost. Red cards are suits 0 and 2 and black
 * cards suits 1 and 3, as the card codes in these tests use them. Standard scores are ranked in
 * high-score slots 10 to 19, and the name being entered is kept in playerNames. Each test starts
 * on empty record stores except where GameHost.start(false) restarts the MIDlet on the stores
 * already written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {
    private static final int SELECT = GameHost.SELECT, UP = GameHost.UP, DOWN = GameHost.DOWN;
    private static final int LEFT = GameHost.LEFT, RIGHT = GameHost.RIGHT;

    /**
     * The name stored in one high-score slot; the standard table uses slots 10 to 19.
     */
    private static String name(int slot) {
        return SolitaireCanvas.playerNames[slot];
    }

    @Test
    public void dropsFollowRankColourAndSuit() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        GameHost.layout(() -> {
            GameHost.clearBoard();
            GameHost.tableau(0, 1, GameHost.card(0, 7));
            GameHost.tableau(1, 1, GameHost.card(1, 8));
            GameHost.tableau(2, 1, GameHost.card(2, 8));
            GameHost.tableau(3, 1, GameHost.card(3, 9));
            GameHost.tableau(5, 1, GameHost.card(1, 13));
            // Pile 4 is left empty, and pile 6 holds a face-down red 3 under a red ace.
            GameHost.tableau(6, 2, GameHost.card(0, 3), GameHost.card(0, 1));
        });
        GameHost.play('7', SELECT);
        // Each row is cloned, since the game changes the pile arrays in place and a bare reference
        // would follow those changes.
        byte[][][] before = new byte[7][][];
        for (int pile = 0; pile < 7; pile++) {
            before[pile] = new byte[21][];
            for (int i = 0; i < 21; i++) {
                before[pile][i] = SolitaireCanvas.tableauPiles[pile][i].clone();
            }
        }
        // The red 7 is refused by a red 8, a black 9, an empty pile and an empty suit pile.
        GameHost.play(RIGHT, RIGHT, SELECT, RIGHT, SELECT, RIGHT, SELECT, UP, SELECT);
        assertEquals(1, SolitaireCanvas.heldCount);
        assertEquals(0, SolitaireCanvas.suitPiles[0][0][0]);
        for (int pile = 0; pile < 7; pile++) {
            assertArrayEquals(before[pile], SolitaireCanvas.tableauPiles[pile]);
        }
        // ... and taken by the black 8.
        GameHost.play('7', RIGHT, SELECT);
        assertEquals(GameHost.card(0, 7), GameHost.top(1));
        // A king goes on the empty pile.
        GameHost.play('9', LEFT, SELECT, LEFT, SELECT);
        assertEquals(GameHost.card(1, 13), GameHost.top(4));
        assertEquals(0, GameHost.count(5));
        // A suit pile takes its ace, then not the three.
        GameHost.play('9', SELECT, UP, SELECT);
        assertEquals(GameHost.card(0, 1), SolitaireCanvas.suitPiles[0][0][1]);
        // The red 3 is now the top of pile 6 and can be taken, but suit pile 0 refuses it after
        // the ace, and '9' SELECT lays it back.
        GameHost.play('9', SELECT, UP, SELECT);
        assertEquals(1, SolitaireCanvas.heldCount);
        assertEquals(0, SolitaireCanvas.suitPiles[0][1][0]);
        GameHost.play('9', SELECT);
        assertEquals(GameHost.card(0, 3), GameHost.top(6));
        // A run is refused by a suit pile.
        GameHost.play('7', GameHost.STAR, UP, SELECT);
        assertEquals(2, SolitaireCanvas.heldCount);
        assertEquals(0, SolitaireCanvas.suitPiles[1][0][0]);
    }

    @Test
    public void movesScoreInStandardAndVegas() throws Exception {
        // Runs once with standard scoring and once with Vegas, each time from a fresh start, so
        // the Vegas score begins at -52.
        for (boolean vegas : new boolean[] {false, true}) {
            GameHost.startToMenu();
            if (!vegas) {
                GameHost.standardScoring();
            }
            GameHost.newGame();
            GameHost.layout(() -> {
                GameHost.clearBoard();
                GameHost.tableau(0, 0, GameHost.card(2, 5));
                GameHost.tableau(1, 1, GameHost.card(1, 8));
                GameHost.tableau(2, 1, GameHost.card(2, 1));
                GameHost.tableau(3, 1, GameHost.card(0, 3));
                // Suit pile 3 holds the ace and 2, and the waste has the red ace on top of the red
                // 7.
                GameHost.suitPile(3, GameHost.card(3, 1), GameHost.card(3, 2));
                GameHost.waste(GameHost.card(0, 1), GameHost.card(0, 7));
            });
            // Suit pile to tableau: -15 floored at 0, or -5.
            GameHost.play('3', SELECT, DOWN, SELECT);
            assertEquals(GameHost.card(3, 2), GameHost.top(3));
            assertEquals(vegas ? -57 : 0, SolitaireCanvas.score);
            // Turning a card: +5, or nothing.
            GameHost.play('7', SELECT);
            assertEquals(vegas ? -57 : 5, SolitaireCanvas.score);
            // Waste to a suit pile: +10, or +5.
            GameHost.play('1', SELECT, UP, SELECT);
            assertEquals(GameHost.card(0, 1), SolitaireCanvas.suitPiles[0][0][1]);
            // The red ace from the waste to suit pile 0: standard 5 + 10 = 15, Vegas -57 + 5 =
            // -52.
            assertEquals(vegas ? -52 : 15, SolitaireCanvas.score);
            // Waste to tableau: +5, or nothing.
            GameHost.play('1', SELECT, '7', RIGHT, SELECT);
            assertEquals(GameHost.card(0, 7), GameHost.top(1));
            assertEquals(vegas ? -52 : 20, SolitaireCanvas.score);
            // Tableau to a suit pile: +10, or +5.
            GameHost.play(RIGHT, SELECT, UP, SELECT);
            assertEquals(GameHost.card(2, 1), SolitaireCanvas.suitPiles[2][0][1]);
            // RIGHT from pile 1 reaches the ace on pile 2: standard 20 + 10 = 30, Vegas -52 + 5 =
            // -47.
            assertEquals(vegas ? -47 : 30, SolitaireCanvas.score);
        }
    }

    @Test
    public void wasteTurnsBackAsScoringAllows() throws Exception {
        GameHost.startToMenu();
        GameHost.standardScoring();
        GameHost.newGame();
        GameHost.layout(() -> {
            GameHost.clearBoard();
            // A stock of one card, so the second SELECT already finds the stock empty and turns
            // the waste back.
            GameHost.stock(GameHost.card(0, 5));
            SolitaireCanvas.score = 25;
        });
        GameHost.play(SELECT);
        assertEquals(3, SolitaireCanvas.stockPile[0][0]);
        // Standard: always, for 20 points, floored at 0.
        GameHost.press(SELECT);
        // Screen code 6 is shown while the waste is turned back; the one card is face up again
        // once it is over.
        assertEquals(6, SolitaireCanvas.screenCode);
        GameHost.settle();
        assertEquals(5, SolitaireCanvas.score);
        assertEquals(3, SolitaireCanvas.stockPile[0][0]);
        GameHost.press(SELECT);
        GameHost.settle();
        // The second turn back costs 20 of the remaining 5 and stops at 0.
        assertEquals(0, SolitaireCanvas.score);

        GameHost.startToMenu();
        GameHost.newGame();
        GameHost.layout(() -> {
            GameHost.clearBoard();
            GameHost.stock(GameHost.card(0, 5));
        });
        GameHost.play(SELECT);
        // Vegas, drawing one: never.
        GameHost.press(SELECT);
        // Under Vegas scoring drawing one, SELECT on the empty stock leaves the screen code at 3:
        // no turn back.
        assertEquals(3, SolitaireCanvas.screenCode);
        // Vegas, drawing three: twice, for nothing.
        GameHost.layout(() -> SolitaireCanvas.settingsBits |= 1);
        for (int i = 0; i < 2; i++) {
            GameHost.press(SELECT);
            assertEquals(6, SolitaireCanvas.screenCode);
            GameHost.settle();
        }
        GameHost.press(SELECT);
        assertEquals(3, SolitaireCanvas.screenCode);
        assertEquals(-52, SolitaireCanvas.score);
        assertEquals(3, SolitaireCanvas.stockPile[0][0]);
    }

    @Test
    public void highScoreTableRanksBelowEqualScoresAndDropsItsLastRow() throws Exception {
        GameHost.startToMenu();
        GameHost.standardScoring();
        GameHost.newGame();
        // Scores in falling order with two equal 50s; the names XYA to XYJ follow the rows, so the
        // shift can be traced.
        int[] table = {90, 50, 50, 20, 10, 9, 8, 7, 6, 5};
        GameHost.layout(() -> {
            for (int row = 0; row < 10; row++) {
                SolitaireCanvas.highScores[10 + row] = table[row];
                SolitaireCanvas.playerNames[10 + row] = "XY" + (char) ('A' + row);
            }
            SolitaireCanvas.score = 4;
        });
        // 4 does not place: back to the main menu, the table as it was.
        GameHost.press(GameHost.SOFT_RIGHT, DOWN, SELECT);
        assertEquals(12, SolitaireCanvas.screenCode);
        assertEquals(0, SolitaireCanvas.screenId);
        assertEquals(-1, SolitaireCanvas.highScoreSlot);
        assertEquals(5, SolitaireCanvas.highScores[19]);

        GameHost.newGame();
        GameHost.layout(() -> SolitaireCanvas.score = 50);
        GameHost.press(GameHost.SOFT_RIGHT, DOWN, SELECT);
        assertEquals(14, SolitaireCanvas.screenCode);
        // A score of 50 ranks below the two 50s already in rows 1 and 2, so it takes row 3.
        assertEquals(3, SolitaireCanvas.highScoreSlot);
        int[] ranked = new int[10];
        System.arraycopy(SolitaireCanvas.highScores, 10, ranked, 0, 10);
        // Rows 3 to 8 move down one row and the last row, 5, drops out.
        assertArrayEquals(new int[] {90, 50, 50, 50, 20, 10, 9, 8, 7, 6}, ranked);
        assertEquals("XYC", name(12));
        // The new row gets the default name ABC; the old row 3 (XYD) moves to slot 14, and XYJ
        // leaves the table, so slot 19 holds XYI.
        assertEquals("ABC", name(13));
        assertEquals("XYD", name(14));
        assertEquals("XYI", name(19));
    }

    @Test
    public void nameEntryStepsThroughTheLettersAndCyclesTheKeypad() throws Exception {
        GameHost.startToMenu();
        GameHost.standardScoring();
        GameHost.newGame();
        GameHost.layout(() -> SolitaireCanvas.score = 5);
        // The ranking screen's SELECT opens name entry in row 0, slot 10, since the table is empty
        // after a fresh start.
        GameHost.press(GameHost.SOFT_RIGHT, DOWN, SELECT, SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 18);
        assertEquals("ABC", name(10));
        GameHost.press(DOWN);
        // DOWN from A wraps to Z, and UP steps from Z back to A, then to B.
        assertEquals("ZBC", name(10));
        GameHost.press(UP);
        assertEquals("ABC", name(10));
        GameHost.press(UP);
        assertEquals("BBC", name(10));
        GameHost.press(LEFT);
        // LEFT from position 0 wraps to 2 in the three-letter name, and RIGHT twice goes 2 to 0 to
        // 1.
        assertEquals(2, SolitaireCanvas.nameCursor);
        GameHost.press(RIGHT, RIGHT);
        assertEquals(1, SolitaireCanvas.nameCursor);
        GameHost.press(LEFT);
        // Keys 2..9 start at their first letter and cycle through their own.
        String cycles = "2C2A3D3E3F3D4G5J6M7P7Q7R7S7P8T8U9W9X9Y9Z9W";
        for (int i = 0; i < cycles.length(); i += 2) {
            GameHost.press(cycles.charAt(i));
            assertEquals(cycles.charAt(i + 1), name(10).charAt(0));
        }
        // The keypad changes only the letter at the cursor, position 0.
        assertEquals("BC", name(10).substring(1));
    }

    @Test
    public void recordsComeBackAsTheyWereWritten() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        // A Vegas win writes the high-score record ...
        GameHost.layout(() -> SolitaireCanvas.score = 30);
        // Vegas is the default; ending reaches screen 19, and from there SOFT_RIGHT, '2',
        // SOFT_RIGHT set the first letter from A to B and save the tables.
        GameHost.press(GameHost.SOFT_RIGHT, DOWN, SELECT, SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 19);
        GameHost.press(GameHost.SOFT_RIGHT, '2', GameHost.SOFT_RIGHT);
        assertEquals(0, SolitaireCanvas.screenId);
        // ... and "Ende" in a new deal the game and the settings.
        GameHost.newGame();
        // The snapshot follows a stock turn and '7', so the saved stock and cursor differ from a
        // bare deal.
        GameHost.play(SELECT, '7');
        int[] scores = SolitaireCanvas.highScores.clone();
        String[] names = SolitaireCanvas.playerNames.clone();
        byte[] flags = SolitaireCanvas.highScoreFlags.clone();
        byte[][][] tableau = SolitaireCanvas.tableauPiles;
        byte[][] stock = SolitaireCanvas.stockPile;
        byte phoneModel = SolitaireCanvas.phoneModel;
        int cursorX = SolitaireCanvas.cursorX;
        // Ende from the in-game menu: UP from item 5 to item 10.
        GameHost.press(GameHost.SOFT_RIGHT, UP, SELECT);

        GameHost.start(false);
        // In Vegas a stock turn scores nothing, so the restored score is still the deal's -52.
        assertEquals(-52, SolitaireCanvas.score);
        assertEquals(true, SolitaireCanvas.gameInProgress);
        assertArrayEquals(stock, SolitaireCanvas.stockPile);
        for (int pile = 0; pile < 7; pile++) {
            assertArrayEquals(tableau[pile], SolitaireCanvas.tableauPiles[pile]);
        }
        assertArrayEquals(scores, SolitaireCanvas.highScores);
        assertArrayEquals(names, SolitaireCanvas.playerNames);
        assertArrayEquals(flags, SolitaireCanvas.highScoreFlags);
        assertEquals(phoneModel, SolitaireCanvas.phoneModel);
        assertEquals(0, SolitaireCanvas.currentPile);
        assertEquals(cursorX, SolitaireCanvas.cursorX);
        // The name typed before, BBC, comes back as the name being entered.
        assertEquals("BBC", new String(SolitaireCanvas.playerNameChars));
    }
}
