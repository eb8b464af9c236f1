import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartPassesTheModelListAndLaterStartsGoStraightToTheMenu() throws Exception {
        // Only the start with true passes the model list; the start(false) below reaches screenId
        // 0 on one SELECT.
        GameHost.start(true);
        assertEquals(2, SolitaireCanvas.screenCode);
        GameHost.press(GameHost.SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 12);
        assertEquals(5, SolitaireCanvas.screenId);
        // Checking against detectPlatform() lets the test hold for whatever platform property the
        // host reports.
        assertEquals(23 + cGameMIDlet.detectPlatform(), SolitaireCanvas.selectedItem);
        GameHost.press(GameHost.SELECT);
        assertEquals(0, SolitaireCanvas.screenId);
        assertEquals(0, SolitaireCanvas.selectedItem);

        SolitaireCanvas canvas = GameHost.start(false);
        GameHost.press(GameHost.SELECT);
        assertEquals(12, SolitaireCanvas.screenCode);
        assertEquals(0, SolitaireCanvas.screenId);

        // The host may paint the canvas as it is shown, before the game loop has set the logo
        // screen and made the frame image.
        GameHost.stop();
        SolitaireCanvas.screenCode = 0;
        SolitaireCanvas.frameImage = null;
        canvas.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void phoneModelIsDetectedAndPicksTheKeyLayout() throws Exception {
        // detectPlatform reads this property, and the finally block clears it so later tests run
        // without it.
        System.setProperty("microedition.platform", "Nokia3650/1.0");
        try {
            GameHost.start(true);
            GameHost.press(GameHost.SELECT);
            GameHost.await(() -> SolitaireCanvas.screenId == 5);
            // The 3650 has no vibra: the probe fails, and the model is the 3650.
            assertEquals(23 + 2, SolitaireCanvas.selectedItem);
            // "Weiss es nicht/Anderes" stands for the detected model.
            GameHost.press(GameHost.UP, GameHost.UP, GameHost.SELECT);
            // The chosen entry gives the detected model, 2, not a model of its own.
            assertEquals(2, SolitaireCanvas.phoneModel);
            GameHost.newGame();
            // On the 3650 key 4 goes to the stock and turns a card; elsewhere it moves left.
            GameHost.play('4');
            GameHost.settle();
            assertEquals(7, SolitaireCanvas.currentPile);
            assertEquals(3, SolitaireCanvas.stockPile[23][0]);

            // Each call reads the property anew, so one run can check several models.
            System.setProperty("microedition.platform", "NokiaN-Gage");
            assertEquals(3, cGameMIDlet.detectPlatform());
            System.setProperty("microedition.platform", "Nokia6600");
            assertEquals(4, cGameMIDlet.detectPlatform());
            System.setProperty("microedition.platform", "Nokia3660");
            assertEquals(5, cGameMIDlet.detectPlatform());
            System.setProperty("microedition.platform", "SonyEricssonK750");
            assertEquals(1, cGameMIDlet.detectPlatform());
        } finally {
            System.clearProperty("microedition.platform");
        }
    }
}
