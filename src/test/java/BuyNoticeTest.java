/*
 * Opens menu entry 6 (state 61) while the MIDlet has no MIDlet-FullVersion-URL property. LEFT_SOFT
 * then buys nothing and the notice stays. RIGHT_SOFT returns to the menu, state 20, with ballSpeed
 * back at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class BuyNoticeTest {
    @Test
    public void theNoticeBuysNothingWithoutAnAddressAndBackLeaves() {
        Phone.toMenu();
        Phone.select(6);
        assertEquals(61, GameCanvas.gameState);
        assertNull(cMIDlet.midlet.getAppProperty("MIDlet-FullVersion-URL"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.frames(3);
        assertEquals("nothing is bought, the notice stays", 61, GameCanvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, GameCanvas.gameState);
        assertEquals(0, GameCanvas.ballSpeed);
    }
}
