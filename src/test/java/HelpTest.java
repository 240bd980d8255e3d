/*
 * Opens menu entry 3 (state 23), where ballSpeed is the page index from 0 to 4 and the left soft
 * key reads Next. RIGHT_SOFT goes back a page, or to the menu from page 0. FIRE past page 4
 * returns to state 20.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class HelpTest {
    @Test
    public void fivePagesForwardAndBackThenTheMenu() {
        Phone.toMenu();
        Phone.select(3);
        assertEquals(23, GameCanvas.gameState);
        assertEquals("first page", 0, GameCanvas.ballSpeed);
        assertEquals("Next", GameCanvas.leftKeyLabel);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back before the first page returns to the menu", 20, GameCanvas.gameState);

        Phone.select(3);
        for (int page = 1; page < 5; page++) {
            Phone.press(Phone.FIRE);
            assertEquals(page, GameCanvas.ballSpeed);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back pages back", 3, GameCanvas.ballSpeed);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("confirm past the last page returns to the menu", 20, GameCanvas.gameState);
    }
}
