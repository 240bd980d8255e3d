/*
 * Checks the start of stage 12: the dialog with a Next key, a bonus offered on some of 30 tries at
 * that dialog, then the prompt where FIRE launches the ball held on the paddle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class StageStartTest {
    @Test
    public void theDialogSometimesOffersABonusThenFireStartsPlay() {
        Phone.toMenu();
        Phone.stage(12);
        assertEquals("the stage's dialog", 0, GameCanvas.roundStep);
        assertEquals("Next", GameCanvas.leftKeyLabel);
        int offers = 0;
        for (int i = 0; i < 30; i++) {
            GameCanvas.roundStep = 0;
            GameCanvas.rewardPending = false;
            Phone.frames(2);
            Phone.press(Phone.FIRE);
            if (GameCanvas.rewardPending) {
                offers++;
                assertTrue(GameCanvas.bonusActive);
                Phone.press(Phone.FIRE);
                // For stage 12 this is 500 + 100 × 22 = 2700.
                assertEquals("the offer pays by the stage", 500 + 100 * (12 + 10), GameCanvas.bonusAmount);
            }
            assertEquals("then the start prompt", 1, GameCanvas.roundStep);
        }
        // Over 30 tries the count must fall strictly between 1 and 20, loose bounds around the
        // one-in-three rate the message gives.
        assertTrue("an offer one time in three: " + offers, offers > 1 && offers < 20);

        assertNotNull("the ball waits on the paddle", GameCanvas.player.heldBall);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.roundStep);
        assertNull("fire launches it", GameCanvas.player.heldBall);
        assertTrue(GameCanvas.balls[0].vy < 0);
    }
}
