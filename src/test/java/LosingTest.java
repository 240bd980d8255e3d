/*
 * Plays a stage and loses balls on purpose. It checks that a lost ball costs a life and that
 * running out of lives brings the continue screen. It then checks that Yes pays to replay the
 * stage and No returns to the main menu. miss() does the losing and reports the state that follows
 * play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class LosingTest {
    /**
     * Moves the paddle away from the ball until it is lost; returns the state that follows.
     */
    static int miss() {
        // The one-element array lets the anonymous condition hand back the last state it saw,
        // since a captured local must be final.
        final int[] next = {5};
        assertTrue("the ball is lost", new Phone() {
            boolean holds() {
                if (GameCanvas.ballCount > 0 && GameCanvas.gameState == 5) {
                    // Only while play runs (state 5) is the paddle moved opposite the first ball.
                    // A ball at x 0x3000 is left of 0x4000, so the paddle goes to 0x7000.
                    GameCanvas.player.x = GameCanvas.balls[0].x < 0x4000 ? 0x7000 : 0x1800;
                }
                next[0] = GameCanvas.gameState;
                return next[0] != 5;
            }
        }.within(15000));
        return next[0];
    }

    @Test
    public void aLifeForALostBallThenTheContinueScreen() {
        Phone.toMenu();
        Phone.stage(41);
        Phone.launch();
        GameCanvas.lives = 2;
        // With lives set to 2, one lost ball leads to state 52 and leaves 1 life.
        assertEquals("the paddle falls", 52, miss());
        assertEquals(1, GameCanvas.lives);
        assertTrue(Phone.waitState(5, 3000));
        assertTrue("a new ball is served", new Phone() {
            boolean holds() {
                return GameCanvas.player.heldBall != null;
            }
        }.within(3000));
        Phone.press(Phone.FIRE);
        // Moving the speed sample time 25000 back makes the elapsed time look longer. After two
        // frames, the ball's scale must still be at most 1152.
        GameCanvas.speedSampleTime -= 25000;
        Phone.frames(2);
        assertTrue("its speed ramps up to the cap at most", GameCanvas.balls[0].scale <= 1152);
        // With no cells, only the corner brick remains, so the stage cannot end while balls are
        // being missed.
        Phone.layout();
        // Starting from 250000 leaves enough money for the 200000 fee even after the lost ball's
        // cost.
        GameCanvas.money = 250000;
        miss();
        assertTrue("no lives: continue?", Phone.waitState(8, 3000));
        long money = GameCanvas.money;
        assertTrue("the lost ball cost 1000", money < 250000L);
        assertEquals("the score table takes the money", money, GameCanvas.lastTimes[0]);

        Phone.press(Phone.FIRE);
        assertEquals("Yes pays and plays the stage again", 5, GameCanvas.gameState);
        assertEquals(10, GameCanvas.lives);
        // Yes takes 200000 from what was left after the loss and restores 10 lives, with a ball
        // held on the paddle.
        assertEquals(money - 200000L, GameCanvas.money);
        assertNotNull(GameCanvas.player.heldBall);

        Phone.launch();
        GameCanvas.lives = 1;
        miss();
        assertTrue(Phone.waitState(8, 3000));
        // Right moves the choice from Yes to No before the confirm.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("No goes to the main menu", 20, GameCanvas.gameState);
        assertNull(GameCanvas.mainSprite);
    }
}
