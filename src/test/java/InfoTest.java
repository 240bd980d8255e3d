/*
 * Opens menu entry 5 (state 43), a two-page screen told apart by leftKeyLabel: Next on the first
 * page, Menu on the second. RIGHT_SOFT pages back, or leaves from the first page. FIRE on the
 * second page returns to state 20.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class InfoTest {
    @Test
    public void twoPagesThenTheMenu() {
        Phone.toMenu();
        Phone.select(5);
        assertEquals(43, GameCanvas.gameState);
        assertEquals("first page: confirm goes on", "Next", GameCanvas.leftKeyLabel);
        Phone.press(Phone.FIRE);
        assertEquals("second page: confirm returns", "Menu", GameCanvas.leftKeyLabel);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the first page", "Next", GameCanvas.leftKeyLabel);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back on the first page returns to the menu", 20, GameCanvas.gameState);
        Phone.select(5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("confirm on the second page returns to the menu", 20, GameCanvas.gameState);
    }
}
