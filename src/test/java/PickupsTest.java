/*
 * Checks pickups during play. It breaks a brick that holds an extra life and catches what falls.
 * It then drops each other kind straight onto the paddle with catchPickup and checks its effect on
 * the lives, the ball's speed and size, the paddle, the money and the shots. reach() measures the
 * paddle's travel before and after the fast paddle pickup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class PickupsTest {
    /**
     * Drops pickup kind onto the paddle and waits until it is caught.
     */
    static void catchPickup(int kind) {
        // spawnPickup takes the kind plus one. The pickup appears 1536 above the paddle, so it
        // lands on the paddle without the paddle moving.
        GameCanvas.spawnPickup(kind + 1, GameCanvas.player.x, GameCanvas.player.y - 1536);
        assertTrue("pickup " + kind + " is caught", new Phone() {
            boolean holds() {
                // A pickup count of 0 means the dropped pickup has gone, which here means it was
                // caught.
                return GameCanvas.pickupCount == 0;
            }
        }.within(2000));
    }

    /**
     * How far the paddle goes from the left of the field while right is held for six frames.
     */
    static int reach() {
        // Starts at 8192, holds right for six frames, then waits four more frames so the movement
        // settles before the distance is read.
        GameCanvas.player.x = 8192;
        Phone.hold(Phone.RIGHT, 6);
        Phone.frames(4);
        return GameCanvas.player.x - 8192;
    }

    @Test
    public void aBrokenBrickDropsItsPickupAndEachKindActs() {
        Phone.toMenu();
        Phone.stage(0);
        Phone.launch();

        // The field is left with one plain brick at (5, 4) whose item cell is 1, plus the corner
        // brick.
        Phone.layout(5, 4, 1);
        GameCanvas.currentLevel.itemGrid[5][4] = 1;
        int lives = GameCanvas.lives;
        Phone.shoot(5, 4, 0);
        assertTrue("the extra life falls and is caught", new Phone() {
            boolean holds() {
                if (GameCanvas.pickupCount > 0) {
                    // The paddle follows the first falling pickup so that it is caught.
                    GameCanvas.player.x = GameCanvas.pickups[0].x;
                }
                return GameCanvas.lives > lives;
            }
        }.within(4000));
        assertEquals("its popup, the first time", 16, GameCanvas.popupString);
        // Clearing the popup shows that a second extra life brings no popup. The lives end two
        // above the start, one for each extra life caught.
        GameCanvas.popupString = -1;
        catchPickup(0);
        assertEquals("no popup the second time", -1, GameCanvas.popupString);
        assertEquals(lives + 2, GameCanvas.lives);

        Level ball = GameCanvas.balls[0];
        int speed = ball.speed;
        catchPickup(1);
        // Faster adds 192 to the ball's speed, and slower takes it back to the starting value.
        assertEquals("faster", speed + 192, ball.speed);
        assertEquals(1, GameCanvas.speedBoostBonus);
        catchPickup(2);
        assertEquals("slower", speed, ball.speed);
        catchPickup(3);
        assertTrue("catch", (GameCanvas.player.flags & 2) != 0);
        catchPickup(4);
        assertEquals("shrink", 1, GameCanvas.player.sizeIndex);
        catchPickup(6);
        assertEquals("grow", 2, GameCanvas.player.sizeIndex);
        int balls = GameCanvas.ballCount;
        catchPickup(5);
        assertEquals("extra balls", balls + 2, GameCanvas.ballCount);
        catchPickup(7);
        assertEquals("giant ball", 2560, GameCanvas.balls[0].behavior);
        catchPickup(12);
        assertEquals("heavy giant ball", 2561, GameCanvas.balls[0].behavior);
        // Two frames let the ball's size follow its new behaviour.
        Phone.frames(2);
        assertEquals(2561, GameCanvas.balls[0].size);
        catchPickup(8);
        Phone.frames(2);
        assertTrue("piercing", GameTables.powerTime > 0 && GameTables.piercing);
        catchPickup(9);
        assertTrue("the bomb floor", GameCanvas.bombActive);
        // The reach is measured before the fast paddle pickup, so the two distances can be
        // compared.
        int reach = reach();
        catchPickup(10);
        Phone.frames(2);
        assertTrue("the fast paddle goes further", reach() > reach);
        long money = GameCanvas.money;
        catchPickup(11);
        assertEquals("money", money + 300, GameCanvas.money);
        catchPickup(13);
        // Releasing the held ball makes fire go to the shooter. The check passes once either of
        // the first two shot slots has an x that is not negative.
        GameCanvas.player.heldBall = null;
        Phone.press(Phone.FIRE);
        assertFalse("the shooter fires", GameTables.shotX[0] < 0 && GameTables.shotX[1] < 0);
    }
}
