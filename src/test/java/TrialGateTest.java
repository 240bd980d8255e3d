/*
 * Plays stage 1 past 15 seconds of the clock, expects the buy notice, and checks that back leads
 * to state 20 at stage 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class TrialGateTest {
    @Test
    public void theSecondStageStopsAfterFifteenSecondsWithTheBuyNotice() {
        Phone.toMenu();
        Phone.stage(1);
        GameCanvas.trialNoticeShown = false;
        Phone.launch();
        Phone.frames(10);
        assertEquals("the first seconds play", 5, GameCanvas.gameState);
        // 168960 is 165 × 1024, so this leaves the clock 100 units short of 15 seconds played.
        GameCanvas.elapsedTime = 168960L - 100;
        assertTrue("then the notice", Phone.waitState(61, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, GameCanvas.gameState);
        assertEquals("back to the start", 0, GameCanvas.levelNumber);
    }
}
