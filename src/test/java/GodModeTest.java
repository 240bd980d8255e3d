/*
 * Picks icon 7 in state 21 to start god mode at a world's first stage, and expects ten frames to
 * pass with no story screen. It then saves at stage 60 with bestLevel 49 and relaunches. Continue
 * must then resume at stage 60 with Config.godMode set again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class GodModeTest {
    @Test
    public void iconSevenPlaysWithoutStoriesAndContinueKeepsItAboveStage59() throws Exception {
        Phone.toMenu();
        GameCanvas.ownedMask |= 128;
        GameCanvas.trialNoticeShown = true;
        GameCanvas.gameState = 21;
        Phone.frames(3);
        Phone.press(Phone.RIGHT);
        assertEquals(7, GameCanvas.focusIndex);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(5, 3000));
        assertTrue(Config.godMode);
        assertEquals("a world's first stage", 0, GameCanvas.levelNumber % 10);
        Phone.frames(10);
        assertEquals("tells no story", 5, GameCanvas.gameState);

        // godMode is cleared before the save and levelNumber after it. That way only the Continue
        // path can bring back stage 60 and god mode.
        Config.godMode = false;
        GameCanvas.levelNumber = 60;
        GameCanvas.bestLevel = 49;
        cMIDlet.midlet.destroyApp(false);
        GameCanvas.levelNumber = 0;
        Phone.launch();
        Phone.quitToMenu();
        assertEquals(20, GameCanvas.gameState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(5, 3000));
        assertEquals(60, GameCanvas.levelNumber);
        assertTrue("continued above stage 59: god mode", Config.godMode);
    }
}
