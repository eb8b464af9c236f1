/*
 * Plays games of the solitaire MIDlet to their ends through GameHost and checks where each end
 * leads, reading the game's state straight from SolitaireCanvas's static fields. Each test first
 * calls startToMenu, which starts on empty record stores, so the high-score tables and settings
 * begin at their defaults. Board changes go through GameHost.layout, which runs them between two
 * frames of the game. The tests check a Vegas win and a new deal from its end screen, a standard
 * win that does not place, ending a game from the in-game menu, and pausing and saving when the
 * canvas is hidden.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndTest {
    /**
     * Short aliases for the host's key codes, which are negative for the phone's navigation and
     * soft keys.
     */
    private static final int SELECT = GameHost.SELECT, UP = GameHost.UP, DOWN = GameHost.DOWN;

    @Test
    public void lastCardHomeWinsAndVegasDealsAgainFromItsEndScreen() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        // Replaces the fresh deal with a board that one move wins; Vegas scoring is still the
        // default here.
        GameHost.layout(EndTest::oneCardFromAWin);
        // '7' puts the cursor on tableau pile 0, where the last king lies, and HASH sends it to
        // its suit pile.
        GameHost.play('7');
        GameHost.press(GameHost.HASH);
        GameHost.await(() -> SolitaireCanvas.screenCode == 15);
        // The Vegas deal costs 52, and a tableau card sent to a suit pile earns 5, so the score is
        // -47.
        assertEquals(-52 + 5, SolitaireCanvas.score);
        GameHost.press(SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 14);
        GameHost.press(SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 19);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.settle();
        // The new deal's 52 is taken from the -47 carried over, giving -99, so a Vegas total is
        // not reset between deals.
        assertEquals(-52 + 5 - 52, SolitaireCanvas.score);
        // Seven cards on pile 6 show that a full new deal was laid out.
        assertEquals(7, GameHost.count(6));

        // A standard win that does not place goes from the score screen to the menu.
        GameHost.layout(() -> {
            oneCardFromAWin();
            // Clearing bit 8 selects standard scoring, the same bit that standardScoring waits on.
            SolitaireCanvas.settingsBits &= ~8;
            SolitaireCanvas.score = 0;
            // Every row of the standard table, slots 10 to 19, holds 100, so a score counted up
            // from 0 over this one move does not reach the table.
            java.util.Arrays.fill(SolitaireCanvas.highScores, 10, 20, 100);
        });
        GameHost.play('7');
        GameHost.press(GameHost.HASH);
        GameHost.await(() -> SolitaireCanvas.screenCode == 15);
        GameHost.press(SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 14);
        GameHost.press(SELECT);
        // Waits only until screen 14 is left, so the assertions below see the first screen that
        // follows it.
        GameHost.await(() -> SolitaireCanvas.screenCode != 14);
        assertEquals(12, SolitaireCanvas.screenCode);
        assertEquals(0, SolitaireCanvas.screenId);
    }

    /** Every card on its suit pile but the king of the last suit, which lies on tableau pile 0. */
    private static void oneCardFromAWin() {
        GameHost.clearBoard();
        for (int suit = 0; suit < 4; suit++) {
            // Suit 3 gets ace to queen only, keeping its king for the winning move.
            int[] cards = new int[suit == 3 ? 12 : 13];
            for (int rank = 1; rank <= cards.length; rank++) {
                cards[rank - 1] = GameHost.card(suit, rank);
            }
            GameHost.suitPile(suit, cards);
        }
        // One face-up card on pile 0, the king of suit 3, as the card code puts the suit in the
        // high nibble.
        GameHost.tableau(0, 1, GameHost.card(3, 13));
    }

    @Test
    public void spielendeRanksAStandardScoreAndShowsAVegasLoss() throws Exception {
        GameHost.startToMenu();
        GameHost.standardScoring();
        GameHost.newGame();
        // A single face-down nine on pile 0; turning it earns 5 under standard scoring.
        GameHost.layout(() -> GameHost.tableau(0, 0, GameHost.card(0, 9)));
        GameHost.play('7', SELECT);
        assertEquals(5, SolitaireCanvas.score);
        // SOFT_RIGHT opens the in-game menu on item 5, and DOWN then SELECT ends the game; the
        // standard tables are empty after a fresh start, so 5 ranks in row 0.
        GameHost.press(GameHost.SOFT_RIGHT, DOWN, SELECT);
        assertEquals(14, SolitaireCanvas.screenCode);
        assertEquals(0, SolitaireCanvas.highScoreSlot);
        GameHost.press(SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 18);
        assertEquals(11, SolitaireCanvas.screenId);
        // The right soft key confirms the name and saves the tables.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(0, SolitaireCanvas.screenId);
        // Record 2 of Solitaire.sav holds the tables; the six bytes from offset 60 carry score 5
        // as the bytes 5 and 0, the default name ABC and the settings byte.
        byte[] scores = GameHost.record("Solitaire.sav", 2);
        assertArrayEquals(new byte[] {5, 0, 'A', 'B', 'C', SolitaireCanvas.settingsBits},
                java.util.Arrays.copyOfRange(scores, 60, 66));

        // Options, toggle scoring back to Vegas, back to the menu and start a new game, which
        // costs the Vegas 52.
        GameHost.press(DOWN, SELECT, SELECT, GameHost.SOFT_LEFT, SELECT);
        GameHost.settle();
        assertEquals(-52, SolitaireCanvas.score);
        GameHost.press(GameHost.SOFT_RIGHT, DOWN, SELECT);
        // Ending a Vegas game leads to screen code 20, not to the ranking screen 14 that a
        // standard game reaches.
        assertEquals(20, SolitaireCanvas.screenCode);
        GameHost.press(SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 12);
        assertEquals(0, SolitaireCanvas.screenId);
    }

    @Test
    public void hidingPausesAndEndeKeepsTheGameForWeiter() throws Exception {
        SolitaireCanvas canvas = GameHost.startToMenu();
        // The same keys as in the timer test of PlayTest: they switch to standard scoring and turn
        // the timer on, so the clock has a value to keep.
        GameHost.press(DOWN, SELECT, SELECT, DOWN, DOWN, SELECT, GameHost.SOFT_LEFT);
        GameHost.newGame();
        GameHost.play(SELECT);
        GameHost.layout(() -> SolitaireCanvas.score = 35);
        // A nonzero clock makes the later check that the clock is restored meaningful.
        GameHost.await(() -> SolitaireCanvas.timerSeconds >= 2);
        GameHost.hide(canvas, true);
        assertEquals(12, SolitaireCanvas.screenCode);
        assertEquals(1, SolitaireCanvas.screenId);
        // Hiding opens the in-game menu and writes the game, so byte 1 of record 1 already holds
        // the score 35 that layout set.
        assertEquals(35, GameHost.record("Solitaire.sav", 1)[1]);
        GameHost.hide(canvas, false);

        byte[][][] tableau = SolitaireCanvas.tableauPiles;
        byte[][] stock = SolitaireCanvas.stockPile;
        int clock = SolitaireCanvas.timerSeconds;
        // UP from item 5 of the in-game menu reaches item 10, which ends the MIDlet; start(false)
        // then starts it again on the same stores.
        GameHost.press(UP, SELECT);
        GameHost.start(false);
        GameHost.press(SELECT);
        // After the splash the game offers the in-game menu on Weiter, which shows that the stored
        // game was loaded.
        assertEquals(1, SolitaireCanvas.screenId);
        assertEquals(5, SolitaireCanvas.selectedItem);
        assertEquals(clock, SolitaireCanvas.timerSeconds);
        GameHost.press(SELECT);
        GameHost.settle();
        assertEquals(35, SolitaireCanvas.score);
        assertArrayEquals(stock, SolitaireCanvas.stockPile);
        for (int pile = 0; pile < 7; pile++) {
            assertArrayEquals(tableau[pile], SolitaireCanvas.tableauPiles[pile]);
        }
        // The clock runs again after Weiter, starting from the restored value.
        GameHost.await(() -> SolitaireCanvas.timerSeconds > clock);
    }
}
