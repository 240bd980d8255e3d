/*
 * Starts god mode through icon 7 at stage 65 and clears it by shooting tile (10, 0) until state
 * 51. It then presses FIRE until play resumes, expecting stage 65 again. flickerCount must advance
 * by more than 10 within 3000 to show that play is drawn. Quitting must reach the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class LastStageTest {
    @Test
    public void afterTheLastExtraStageTheGameGoesOn() {
        Phone.toMenu();
        GameCanvas.ownedMask |= 128;
        GameCanvas.trialNoticeShown = true;
        GameCanvas.levelNumber = 65;
        GameCanvas.gameState = 21;
        Phone.frames(3);
        GameCanvas.focusIndex = 7;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(5, 3000));
        assertEquals(65, GameCanvas.levelNumber);
        Phone.launch();
        Phone.layout();
        Phone.shoot(10, 0, 0);
        assertTrue("stage 65 is cleared", Phone.waitState(51, 3000));
        // Up to 20 rounds of five frames and a FIRE press move past the screens after the clear
        // until gameState is 5.
        for (int i = 0; i < 20 && GameCanvas.gameState != 5; i++) {
            Phone.frames(5);
            Phone.press(Phone.FIRE);
        }
        assertEquals("play goes on", 5, GameCanvas.gameState);
        assertEquals("with the last stage again", 65, GameCanvas.levelNumber);
        final int flicker = GameCanvas.flickerCount;
        assertTrue("and is painted", new Phone() {
            boolean holds() {
                // Subtraction binds tighter than &, so the mask counts a wrap past 255. For
                // example, from 250 to 5 gives (5 - 250) & 0xFF = 11.
                return (GameCanvas.flickerCount - flicker & 0xFF) > 10;
            }
        }.within(3000));
        Phone.launch();
        Phone.quitToMenu();
        assertEquals("and can be left", 20, GameCanvas.gameState);
    }
}
