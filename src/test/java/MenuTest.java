/*
 * Steps through the main menu and its submenus by key and checks the highlighted item, the screen
 * and what is written to the record stores. The main menu holds items 0 to 4, the in-game menu
 * items 5 to 10, the options 11 to 15 and help 16 to 20, and the phone-model list is numbered from
 * 23 on. selectedItem is one shared counter, and each screen keeps it in its own range. Each test
 * starts from the main menu on empty stores through GameHost.startToMenu, so the settings begin at
 * their defaults: Vegas scoring, drawing one, the timer off and the sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    private static final int SELECT = GameHost.SELECT, UP = GameHost.UP, DOWN = GameHost.DOWN;

    @Test
    public void barWrapsAndSoftKeysOpenAndGoBack() throws Exception {
        GameHost.startToMenu();
        GameHost.press(UP);
        // UP from the first item wraps to the last one, 4, and DOWN from 4 wraps back to 0.
        assertEquals(4, SolitaireCanvas.selectedItem);
        GameHost.press(DOWN);
        assertEquals(0, SolitaireCanvas.selectedItem);
        // SOFT_RIGHT opens the highlighted item, here the options (item 1), whose list starts at
        // item 11.
        GameHost.press(DOWN, GameHost.SOFT_RIGHT);
        assertEquals(2, SolitaireCanvas.screenId);
        assertEquals(11, SolitaireCanvas.selectedItem);
        GameHost.press(UP);
        // UP from 11 wraps to 15, the last of the five options.
        assertEquals(15, SolitaireCanvas.selectedItem);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(0, SolitaireCanvas.screenId);
        // The two DOWNs reach help (item 2) only if going back reset the highlight to item 0.
        GameHost.press(DOWN, DOWN, SELECT);
        assertEquals(3, SolitaireCanvas.screenId);
        assertEquals(16, SolitaireCanvas.selectedItem);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(0, SolitaireCanvas.screenId);
    }

    @Test
    public void inGameMenuOffersItsItems() throws Exception {
        GameHost.startToMenu();
        GameHost.newGame();
        GameHost.press(GameHost.SOFT_RIGHT);
        // SOFT_RIGHT during play opens the in-game menu, highlighted on its first item, 5; UP from
        // there wraps to 10.
        assertEquals(12, SolitaireCanvas.screenCode);
        assertEquals(1, SolitaireCanvas.screenId);
        assertEquals(5, SolitaireCanvas.selectedItem);
        GameHost.press(UP);
        assertEquals(10, SolitaireCanvas.selectedItem);
        // Hilfe and Highscores go back to this menu.
        GameHost.press(UP, UP, SELECT);
        assertEquals(3, SolitaireCanvas.screenId);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(1, SolitaireCanvas.screenId);
        // Four DOWNs from item 5 reach the high-score tables at item 9, which again go back to
        // item 5.
        GameHost.press(DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals(4, SolitaireCanvas.screenId);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(1, SolitaireCanvas.screenId);
        assertEquals(5, SolitaireCanvas.selectedItem);
        // Weiter goes on with the same deal.
        int top = GameHost.top(6);
        GameHost.press(SELECT);
        GameHost.settle();
        assertEquals(top, GameHost.top(6));
        assertEquals(7, GameHost.count(6));
    }

    @Test
    public void optionsToggleAndAreSavedOnTheWayBack() throws Exception {
        GameHost.startToMenu();
        GameHost.press(DOWN, SELECT);
        // Scoring Vgs. -> Std., Ziehen 1 -> 3, Timer AUS -> AN, Ton AN -> AUS
        GameHost.press(SELECT, DOWN, SELECT, DOWN, SELECT, DOWN, SELECT);
        // After the four toggles bits 1, 2 and 4 are set and 8 and 0x10 are clear; 8 is clear in
        // standard scoring, and 0x10 clear is sound off, as PlayTest checks.
        assertEquals(1 | 2 | 4, SolitaireCanvas.settingsBits & 0x1f);
        // Handy: the model list opens on the current model and returns here.
        GameHost.press(DOWN, SELECT);
        assertEquals(5, SolitaireCanvas.screenId);
        // The list opens on 23 plus the current model, 1 after a fresh start; one DOWN and SELECT
        // choose item 25 and so set phoneModel 2.
        assertEquals(23 + 1, SolitaireCanvas.selectedItem);
        GameHost.press(DOWN, SELECT);
        assertEquals(2, SolitaireCanvas.phoneModel);
        assertEquals(2, SolitaireCanvas.screenId);
        // In Vegas the timer is N/A; back in Std. it comes back on.
        GameHost.press(UP, UP, UP, UP, SELECT);
        assertEquals(8 | 1, SolitaireCanvas.settingsBits & 0x1f);
        GameHost.press(DOWN, DOWN, SELECT);
        // Toggling the timer under Vegas leaves the bits as they were.
        assertEquals(8 | 1, SolitaireCanvas.settingsBits & 0x1f);
        GameHost.press(UP, UP, SELECT, GameHost.SOFT_LEFT);
        assertEquals(0, SolitaireCanvas.screenId);
        // Back in standard scoring the timer bit 4 and bit 2 are set again, as before the switch
        // to Vegas.
        assertEquals(1 | 2 | 4, SolitaireCanvas.settingsBits & 0x1f);
        // Byte 0 of record 1 of Solitaire.sav holds the settings bits written when the options
        // were left.
        assertEquals(SolitaireCanvas.settingsBits, GameHost.record("Solitaire.sav", 1)[0]);
    }

    @Test
    public void helpScreensShowAndAnyKeyReturns() throws Exception {
        GameHost.startToMenu();
        GameHost.press(DOWN, DOWN, SELECT);
        // The screen code each help item shows; items 3 and 4 both show code 23.
        int[] screens = {55, 21, 22, 23, 23};
        for (int item = 0; item < 5; item++) {
            int screen = screens[item];
            GameHost.press(SELECT);
            GameHost.await(() -> SolitaireCanvas.screenCode == screen);
            // Each help item i opens screen id 6 + i.
            assertEquals(6 + item, SolitaireCanvas.screenId);
            if (item == 0) {
                assertEquals("1.0.0", cGameMIDlet.instance.getAppProperty("MIDlet-Version"));
            }
            if (item == 1) {
                // The control picture for the current model loads after the screen is shown, so
                // the test waits for it instead of checking it at once.
                GameHost.await(() -> SolitaireCanvas.controlImages[SolitaireCanvas.phoneModel - 1] != null);
            }
            // '5' is an ordinary key, so any key leaves the help page; the list comes back
            // highlighted on the item just shown, and DOWN moves to the next.
            GameHost.press('5');
            assertEquals(12, SolitaireCanvas.screenCode);
            assertEquals(3, SolitaireCanvas.screenId);
            assertEquals(16 + item, SolitaireCanvas.selectedItem);
            GameHost.press(DOWN);
        }
    }

    @Test
    public void highScoreTablesShowFromTheMenu() throws Exception {
        GameHost.startToMenu();
        // DOWN three times reaches the high-score entry (item 3) of the main menu.
        GameHost.press(DOWN, DOWN, DOWN, SELECT);
        assertEquals(4, SolitaireCanvas.screenId);
        GameHost.press(SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 17);
        // The first table shows as screen id 11 and the second as 12; SELECT goes back to the list
        // of tables on 4.
        assertEquals(11, SolitaireCanvas.screenId);
        GameHost.press(SELECT);
        assertEquals(4, SolitaireCanvas.screenId);
        GameHost.press(DOWN, SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 17);
        assertEquals(12, SolitaireCanvas.screenId);
        // The table picture is loaded after the screen appears, hence the wait.
        GameHost.await(() -> SolitaireCanvas.highscoreImage != null);
    }

    @Test
    public void endeEndsTheMidletThroughDestroyApp() throws Exception {
        GameHost.startToMenu();
        // The sound of the menu screen is loaded before Ende is chosen.
        assertNotNull(SolitaireCanvas.sounds[SolitaireCanvas.currentSound]);
        GameHost.press(UP, SELECT);
        // UP from item 0 reaches Ende (item 4); screen code 13 also stops the game loop in
        // GameHost.stop.
        assertEquals(13, SolitaireCanvas.screenCode);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof cGameMIDlet);
        // Ending sets the current sound to state 1, which the sound test also shows after a sound
        // is stopped.
        assertEquals(1, SolitaireCanvas.sounds[SolitaireCanvas.currentSound].getState());
        // The settings were written on the way out.
        assertEquals(SolitaireCanvas.phoneModel, GameHost.record("Settings", 1)[42]);
    }
}
