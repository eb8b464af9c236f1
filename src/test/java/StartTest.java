import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartPassesTheModelListAndLaterStartsGoStraightToTheMenu() throws Exception {
        GameHost.start(true);
        assertEquals(2, SolitaireCanvas.screenCode);
        GameHost.press(GameHost.SELECT);
        GameHost.await(() -> SolitaireCanvas.screenCode == 12);
        assertEquals(5, SolitaireCanvas.screenId);
        assertEquals(23 + cGameMIDlet.detectPlatform(), SolitaireCanvas.selectedItem);
        GameHost.press(GameHost.SELECT);
        assertEquals(0, SolitaireCanvas.screenId);
        assertEquals(0, SolitaireCanvas.selectedItem);

        GameHost.start(false);
        GameHost.press(GameHost.SELECT);
        assertEquals(12, SolitaireCanvas.screenCode);
        assertEquals(0, SolitaireCanvas.screenId);
    }
}
