/*
 * Checks the MIDlet-Version property from the menu, then a paged screen reached with select(4). It
 * stays in state 24 while each FIRE press steps ballSpeed, used here as the page index, from 1 to
 * 4, and one more FIRE returns to state 20.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class AboutTest {
    @Test
    public void fivePagesWithTheVersionOfTheMidlet() {
        Phone.toMenu();
        assertEquals("the start gives the JAD's version", "1.0.0", cMIDlet.midlet.getAppProperty("MIDlet-Version"));
        Phone.select(4);
        assertEquals(24, GameCanvas.gameState);
        for (int page = 1; page < 5; page++) {
            Phone.press(Phone.FIRE);
            assertEquals(page, GameCanvas.ballSpeed);
            assertEquals(24, GameCanvas.gameState);
        }
        Phone.press(Phone.FIRE);
        assertEquals(20, GameCanvas.gameState);
    }
}
