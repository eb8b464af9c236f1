/*
 * Plays single moves on boards laid out through GameHost and checks the piles, the cursor, the
 * score, the timer and the sounds afterwards. Each board is an array of [state, card] pairs: state
 * 1 is a face-down card, 3 a face-up one and 0 an empty slot. A card code is the suit shifted left
 * by four plus the rank. Keys '1' to '9' jump the cursor to a pile, SELECT picks up, drops or
 * turns a card, STAR takes a face-up run and HASH sends a card to its suit pile. The tests use
 * GameHost.play so that each key's animation has ended and a frame has been painted before they
 * check anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    private static final int SELECT = GameHost.SELECT;

    /**
     * Counts stock slots whose state has both low bits set, that is the face-up cards of the
     * waste; face-down stock cards have state 1.
     */
    private static int faceUpInStock() {
        int n = 0;
        for (int i = 0; i < 24; i++) {
            if ((SolitaireCanvas.stockPile[i][0] & 3) == 3) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void newGameDealsTheTableauAndTheStock() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        // Indexed by card code; the highest code, suit 3 with rank 13, is 48 + 13 = 61, so 64
        // entries are enough.
        boolean[] seen = new boolean[64];
        for (int pile = 0; pile < 7; pile++) {
            // Pile p holds p + 1 cards with only the top one face up, 28 cards in all, and the
            // other 24 lie face down in the stock.
            assertEquals(pile + 1, GameHost.count(pile));
            for (int i = 0; i <= pile; i++) {
                assertEquals(i == pile ? 3 : 1, SolitaireCanvas.tableauPiles[pile][i][0]);
                seen[SolitaireCanvas.tableauPiles[pile][i][1]] = true;
            }
        }
        for (int i = 0; i < 24; i++) {
            assertEquals(1, SolitaireCanvas.stockPile[i][0]);
            seen[SolitaireCanvas.stockPile[i][1]] = true;
        }
        // Every code in cardCodes turns up among the 28 + 24 dealt cards, so none is missing.
        for (byte code : SolitaireCanvas.cardCodes) {
            assertTrue("card " + code + " dealt", seen[code]);
        }
        // Vegas scoring, the default, charges 52 for the deal.
        assertEquals(-52, SolitaireCanvas.score);
    }

    @Test
    public void cursorMovesBetweenThePilesAndSkipsEmptyOnes() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        // Pile 1 is emptied and suit pile 1 is given its ace, so the cursor has an empty pile to
        // skip and a filled suit pile to land on.
        GameHost.layout(() -> {
            SolitaireCanvas.tableauPiles[1] = new byte[21][2];
            GameHost.suitPile(1, GameHost.card(1, 1));
        });
        GameHost.play('7');
        assertEquals(0, SolitaireCanvas.currentPile);
        GameHost.play(GameHost.RIGHT);
        // RIGHT from pile 0 jumps over the empty pile 1 to pile 2, and LEFT from pile 0 wraps to
        // pile 6.
        assertEquals(2, SolitaireCanvas.currentPile);
        GameHost.play(GameHost.LEFT);
        assertEquals(0, SolitaireCanvas.currentPile);
        GameHost.play(GameHost.LEFT);
        assertEquals(6, SolitaireCanvas.currentPile);
        GameHost.play(GameHost.DOWN);
        assertEquals(3, SolitaireCanvas.currentPile);
        GameHost.play('3');
        // '3' lands on suit pile 1, the only filled one, whose cursor value is (1 << 4) + 8 = 24.
        assertEquals((1 << 4) + 8, SolitaireCanvas.currentPile);
        GameHost.play('9');
        assertEquals(6, SolitaireCanvas.currentPile);
        GameHost.play(GameHost.UP);
        assertEquals(7, SolitaireCanvas.currentPile);
    }

    @Test
    public void stockTurnsOneCardOrThree() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        // Setting bit 1 draws three cards a turn.
        GameHost.layout(() -> SolitaireCanvas.settingsBits |= 1);
        GameHost.play(SELECT);
        assertEquals(3, faceUpInStock());
        // Cards are turned from the end of the stock array: the first three taken fill slots 21 to
        // 23, and the next turn of one face-up card fills slot 17.
        assertEquals(3, SolitaireCanvas.stockPile[21][0]);
        GameHost.play(SELECT);
        assertEquals(6, faceUpInStock());
        GameHost.layout(() -> SolitaireCanvas.settingsBits &= ~1);
        GameHost.play(SELECT);
        assertEquals(7, faceUpInStock());
        assertEquals(3, SolitaireCanvas.stockPile[17][0]);
    }

    @Test
    public void selectPicksUpACardAndDropsIt() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        GameHost.layout(() -> {
            GameHost.clearBoard();
            // A black 8 (suit 1) on pile 0 and a red 7 (suit 0) on pile 1, each alone and face up.
            GameHost.tableau(0, 1, GameHost.card(1, 8));
            GameHost.tableau(1, 1, GameHost.card(0, 7));
        });
        GameHost.play('7', GameHost.RIGHT, SELECT);
        // Picking up moves the card into heldCards and empties its slot, so pile 1 counts 0 while
        // the card is held.
        assertEquals(1, SolitaireCanvas.heldCount);
        assertEquals(GameHost.card(0, 7), SolitaireCanvas.heldCards[0]);
        assertEquals(0, GameHost.count(1));
        GameHost.play(GameHost.LEFT, SELECT);
        assertEquals(0, SolitaireCanvas.heldCount);
        assertEquals(2, GameHost.count(0));
        assertEquals(GameHost.card(0, 7), GameHost.top(0));
        // The dropped card lies face up on top of the 8.
        assertEquals(3, SolitaireCanvas.tableauPiles[0][1][0]);
    }

    @Test
    public void starTakesTheFaceUpRunWhichIsLaidDownOrPutBack() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        int black9 = GameHost.card(1, 9), red8 = GameHost.card(0, 8), red10 = GameHost.card(2, 10);
        GameHost.layout(() -> {
            GameHost.clearBoard();
            // A face-down 4 under a face-up black 9 and red 8; STAR takes only the face-up part,
            // leaving the 4.
            GameHost.tableau(0, 2, GameHost.card(3, 4), black9, red8);
            GameHost.tableau(1, 1, red10);
        });
        GameHost.play('7', GameHost.STAR);
        assertEquals(2, SolitaireCanvas.heldCount);
        assertEquals(1, GameHost.count(0));
        GameHost.play(GameHost.RIGHT, SELECT);
        assertEquals(0, SolitaireCanvas.heldCount);
        assertEquals(3, GameHost.count(1));
        // The run keeps its order on the red 10, the 9 under the 8.
        assertEquals(black9, SolitaireCanvas.tableauPiles[1][1][1]);
        assertEquals(red8, SolitaireCanvas.tableauPiles[1][2][1]);

        // The whole face-up run goes back on the pile it came from.
        GameHost.play(GameHost.STAR);
        assertEquals(3, SolitaireCanvas.heldCount);
        assertEquals(0, GameHost.count(1));
        GameHost.play(SELECT);
        assertEquals(0, SolitaireCanvas.heldCount);
        assertEquals(3, GameHost.count(1));
        assertEquals(red8, GameHost.top(1));
        assertEquals(1, GameHost.count(0));
    }

    @Test
    public void selectOnAFaceDownTopTurnsIt() throws Exception {
        GameHost.startToMenu();
        GameHost.standardScoring();
        GameHost.newGame();
        GameHost.layout(() -> {
            GameHost.clearBoard();
            // A single face-down five; standard scoring is on, so turning it earns 5.
            GameHost.tableau(0, 0, GameHost.card(2, 5));
        });
        GameHost.play('7', SELECT);
        assertEquals(3, SolitaireCanvas.tableauPiles[0][0][0]);
        assertEquals(GameHost.card(2, 5), GameHost.top(0));
        assertEquals(5, SolitaireCanvas.score);
    }

    @Test
    public void hashSendsACardHomeWhenLegal() throws Exception {
        SolitaireCanvas canvas = GameHost.startToMenu();
        GameHost.newGame();
        GameHost.layout(() -> {
            GameHost.clearBoard();
            GameHost.tableau(0, 1, GameHost.card(2, 1));
            GameHost.tableau(1, 1, GameHost.card(2, 3));
            // The ace of suit 3 lies on the waste; with no cursor move yet, HASH sends that card.
            GameHost.waste(GameHost.card(3, 1));
        });
        GameHost.play(GameHost.HASH);
        assertEquals(GameHost.card(3, 1), SolitaireCanvas.suitPiles[3][0][1]);
        assertEquals(0, SolitaireCanvas.stockPile[0][0]);
        // The card flies to its own suit pile.
        assertEquals(78 + 3 * 25, canvas.flyTargetX);

        GameHost.play('7', GameHost.HASH);
        assertEquals(GameHost.card(2, 1), SolitaireCanvas.suitPiles[2][0][1]);
        assertEquals(0, GameHost.count(0));
        // The three of the same suit cannot follow the ace.
        GameHost.play('7', GameHost.HASH);
        assertEquals(1, SolitaireCanvas.currentPile);
        assertEquals(GameHost.card(2, 3), GameHost.top(1));
        assertEquals(0, SolitaireCanvas.suitPiles[2][1][0]);
    }

    @Test
    public void leftSoftKeyOffersANewDeal() throws Exception {
        GameHost.startToMenu();
        GameHost.standardScoring();
        GameHost.newGame();
        GameHost.press(GameHost.SOFT_LEFT);
        // SOFT_LEFT during play asks first (screen code 28); a second SOFT_LEFT cancels, and
        // SOFT_LEFT then SOFT_RIGHT confirms.
        assertEquals(28, SolitaireCanvas.screenCode);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(3, SolitaireCanvas.screenCode);
        // Clearing the board makes the seven cards on pile 6 afterwards proof of a new deal.
        GameHost.layout(() -> GameHost.clearBoard());
        GameHost.press(GameHost.SOFT_LEFT, GameHost.SOFT_RIGHT);
        GameHost.settle();
        assertEquals(7, GameHost.count(6));
        // A standard deal starts at 0, unlike the 52 charged in Vegas.
        assertEquals(0, SolitaireCanvas.score);
    }

    @Test
    public void timerStartsAtTheFirstMoveAndCostsTwoPointsEveryTenSeconds() throws Exception {
        GameHost.startToMenu();
        GameHost.press(GameHost.DOWN, SELECT, SELECT, GameHost.DOWN, GameHost.DOWN, SELECT, GameHost.SOFT_LEFT);
        // The key presses switch to standard scoring and turn the timer on: bit 4 set, bit 8
        // clear.
        assertEquals(4, SolitaireCanvas.settingsBits & 0xc);
        GameHost.newGame();
        // The clock stays at -1 until the first move starts it.
        assertEquals(-1, SolitaireCanvas.timerSeconds);
        GameHost.play(SELECT);
        GameHost.await(() -> SolitaireCanvas.timerSeconds >= 1);
        GameHost.layout(() -> {
            SolitaireCanvas.score = 10;
            // The next tick after 999 leaves the clock at 0 and takes 2 from the score of 10, so
            // 8.
            SolitaireCanvas.timerSeconds = 999;
        });
        GameHost.await(() -> SolitaireCanvas.timerSeconds < 999);
        assertEquals(0, SolitaireCanvas.timerSeconds);
        assertEquals(8, SolitaireCanvas.score);
    }

    @Test
    public void soundsPlayOneAtATimeAndStop() throws Exception {
        SolitaireCanvas canvas = GameHost.startToMenu();
        for (int i = 0; i < 8; i++) {
            // After startToMenu none of the eight sounds is in state 3.
            assertNotEquals(3, SolitaireCanvas.sounds[i].getState());
        }
        GameHost.newGame();
        // The deal plays sound 4, and the first move plays sound 1 and stops sound 4, so one sound
        // plays at a time.
        assertEquals(4, SolitaireCanvas.currentSound);
        assertEquals(0, SolitaireCanvas.sounds[4].getState());
        GameHost.play(SELECT);
        assertEquals(1, SolitaireCanvas.currentSound);
        assertEquals(0, SolitaireCanvas.sounds[1].getState());
        assertEquals(1, SolitaireCanvas.sounds[4].getState());
        GameHost.hide(canvas, true);
        // Hiding the canvas stops the sound that is playing.
        assertEquals(1, SolitaireCanvas.sounds[1].getState());
        GameHost.hide(canvas, false);

        // "Ton" in the in-game menu turns the sound off, and nothing plays after that.
        GameHost.press(SELECT);
        GameHost.play(SELECT);
        assertEquals(0, SolitaireCanvas.sounds[1].getState());
        // From item 5 two DOWNs reach Ton (item 7), which clears bit 0x10 and stops the playing
        // sound.
        GameHost.press(GameHost.SOFT_RIGHT, GameHost.DOWN, GameHost.DOWN, SELECT);
        assertEquals(0, SolitaireCanvas.settingsBits & 0x10);
        assertEquals(1, SolitaireCanvas.sounds[1].getState());
        // Back to Weiter; the next move starts no sound, so sound 1 stays in state 1.
        GameHost.press(GameHost.UP, GameHost.UP, SELECT);
        GameHost.play(SELECT);
        assertEquals(1, SolitaireCanvas.sounds[1].getState());
    }
}
