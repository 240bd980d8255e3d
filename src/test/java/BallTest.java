/*
 * Plays stage 0 with one ball to check steering while the ball is held, the launch, the speed ramp
 * as bricks are cleared, the wall bounces, the side the paddle sends the ball and a catching
 * paddle. Positions are 8.8 fixed point, so 2048 is 8 pixels. The helpers place the ball on the
 * live game fields, and bounced() waits up to 2000 through Phone.within for vy to turn negative.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class BallTest {
    static Level ball() {
        return GameCanvas.balls[0];
    }

    /**
     * The ball falls onto the paddle, dx from its centre.
     */
    static void dropOnPaddle(int dx) {
        GameTables paddle = GameCanvas.player;
        ball().x = paddle.x + dx;
        // The ball starts 3000 units (about 11.7 px) above the paddle's y and falls straight at
        // 700 per frame. That is less than NORMAL_SIZE (1536), so no frame can carry the ball past
        // the paddle's top line.
        ball().y = paddle.y - 3000;
        ball().vx = 0;
        ball().vy = 700;
    }

    static boolean bounced() {
        return new Phone() {
            boolean holds() {
                return ball().vy < 0;
            }
        }.within(2000);
    }

    @Test
    public void steerLaunchBounceAndCatch() {
        Phone.toMenu();
        Phone.stage(0);
        // FIRE is pressed until roundStep reaches 1. The checks below then expect the ball to sit
        // on the paddle and move with it.
        while (GameCanvas.roundStep < 1) {
            Phone.press(Phone.FIRE);
        }
        int x = GameCanvas.player.x;
        Phone.hold(Phone.RIGHT, 8);
        assertTrue("steers right", GameCanvas.player.x > x + 2048);
        // While the ball is held, its x is the paddle's x plus vx, so vx holds the ball's offset
        // along the paddle.
        assertEquals("the held ball goes along", GameCanvas.player.x + ball().vx, ball().x);
        x = GameCanvas.player.x;
        Phone.hold(Phone.LEFT, 8);
        assertTrue("steers left", GameCanvas.player.x < x - 2048);
        Phone.press(Phone.FIRE);
        assertNull(GameCanvas.player.heldBall);
        assertTrue("launched upward", ball().vy < 0);

        // Clearing rows 1 to 4 in all 11 columns removes bricks. The poll then expects scale, the
        // speed a paddle hit gives, to rise more than 10 above its value before.
        int start = ball().scale;
        for (int col = 0; col < 11; col++) {
            for (int row = 1; row < 5; row++) {
                GameCanvas.currentLevel.tileGrid[col][row] = 0;
            }
        }
        assertTrue("the speed ramps up as the bricks go", new Phone() {
            boolean holds() {
                Phone.follow();
                return ball().scale > start + 10;
            }
        }.within(4000));

        Phone.layout();
        // Worked case: x starts at 2304 + 1000 = 3304, and the first half-step of -300 gives 3004.
        // Its left edge, 3004 - 768 = 2236, is past LEFT_WALL, so integrate puts the ball back at
        // the wall and makes vx positive.
        ball().x = Level.LEFT_WALL + 1000;
        ball().y = 0x4000;
        ball().vx = -600;
        ball().vy = -300;
        Phone.frames(4);
        assertTrue("off the left wall", ball().vx > 0);
        ball().x = 0x3000;
        // Worked case: y starts at 4328, and the first half-step of -300 gives 4028. Its top, 4028
        // - 768 = 3260, is above TOP_WALL 3328, so vy turns positive.
        ball().y = Level.TOP_WALL + 1000;
        ball().vy = -600;
        Phone.frames(4);
        assertTrue("off the top wall", ball().vy > 0);

        // An offset of 3/8 of the paddle's width lies right of centre. The hit must send the ball
        // up and to the right, and push sets speed to scale.
        dropOnPaddle(GameCanvas.player.width * 3 / 8);
        assertTrue(bounced());
        assertTrue("up and right off the paddle's right part", ball().vx > 0);
        assertEquals("at the ramped speed", ball().scale, ball().speed);
        dropOnPaddle(-GameCanvas.player.width * 3 / 8);
        assertTrue(bounced());
        assertTrue("up and left off its left part", ball().vx < 0);

        // After addFlag(2), the paddle is expected to catch: six frames later heldBall is this
        // ball, and FIRE lets it go upward.
        GameCanvas.player.addFlag(2);
        dropOnPaddle(512);
        Phone.frames(6);
        assertSame("a catching paddle holds the ball", ball(), GameCanvas.player.heldBall);
        Phone.press(Phone.FIRE);
        assertNull(GameCanvas.player.heldBall);
        assertTrue(ball().vy < 0);
    }
}
