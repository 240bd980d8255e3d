import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class SpecialBricksTest {
    static byte tile(int col, int row) {
        return GameCanvas.currentLevel.tileGrid[col][row];
    }

    static int count(int kind) {
        int n = 0;
        for (int x = 0; x < Level2.mapWidth; x++) {
            for (int y = 0; y < Level2.mapHeight; y++) {
                n += tile(x, y) == kind ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void bonusWaveSpawnerAndBallBricks() {
        Phone.toMenu();
        Phone.stage(0);
        Phone.launch();

        // gold bricks turn when hit and go all together once none is left unturned
        Phone.layout(2, 4, 18, 6, 4, 18);
        GameCanvas.currentLevel.itemGrid[6][4] = 2; // a pickup
        Phone.shoot(2, 4, 0);
        assertTrue(Phone.changes(2, 4, 20));
        assertEquals(19, tile(2, 4));
        assertEquals(18, tile(6, 4));
        long money = GameCanvas.money;
        Phone.shoot(6, 4, 0);
        assertTrue(Phone.changes(2, 4, 40));
        assertEquals(0, tile(6, 4));
        assertTrue(GameCanvas.money >= money + 600);
        ActorSlot pickup = GameCanvas.pickups[GameCanvas.pickupCount - 1];
        assertTrue("the pickup drops from the brick's row", pickup.y >= (4 + Level2.originY + 1) * 1280 + 3328);

        // a wave brick reveals the bricks hidden in its wave's items; 24 clears its row
        Phone.layout(4, 4, 20, 7, 4, 1);
        GameCanvas.currentLevel.itemGrid[1][2] = 30; // a plain brick
        GameCanvas.currentLevel.itemGrid[8][1] = 32; // a three-colour brick
        Phone.shoot(4, 4, 0);
        assertTrue(Phone.changes(8, 1, 40));
        assertEquals(1, tile(1, 2));
        assertEquals(23, tile(8, 1));
        assertEquals(1, tile(7, 4));
        Phone.layout(4, 4, 24, 8, 4, 1, 1, 4, 2, 1, 3, 1);
        Phone.shoot(4, 4, 0);
        assertTrue(Phone.changes(8, 4, 40));
        assertEquals(0, tile(1, 4));
        assertEquals("other rows stay", 1, tile(1, 3));

        // a spinning brick changes until it stops; it goes (and pays 1500) only if it stops on 27
        Phone.layout(5, 4, 25);
        Phone.shoot(5, 4, 0);
        assertTrue(Phone.changes(5, 4, 20));
        GameCanvas.player.heldBall = GameCanvas.balls[0];
        GameCanvas.balls[0].vx = 0;
        money = GameCanvas.money;
        Phone.frames(90);
        byte end = tile(5, 4);
        assertTrue(end == 0 && GameCanvas.money >= money + 1500 || end == 25 || end == 26);

        // silver grows back elsewhere, pink goes, both for 15
        Phone.layout(3, 4, 16);
        Phone.shoot(3, 4, 0);
        assertTrue(Phone.changes(3, 4, 20));
        assertEquals(1, count(16));
        Phone.layout(3, 4, 17);
        Phone.shoot(3, 4, 0);
        assertTrue(Phone.changes(3, 4, 20));
        // with a special mark in the stage, pink bricks appear now and then
        Level2.hasSpecialTile = true;
        GameCanvas.animPeriod = 20;
        assertTrue(new Phone() {
            boolean holds() {
                Phone.follow();
                return count(17) > 0;
            }
        }.within(3000));
        Level2.hasSpecialTile = false;

        // purple brings three more balls
        Phone.layout(6, 4, 28);
        int balls = GameCanvas.ballCount;
        Phone.shoot(6, 4, 0);
        assertTrue(new Phone() {
            boolean holds() {
                return GameCanvas.ballCount > 1;
            }
        }.within(1000));
        assertEquals(Math.min(6, balls + 3), GameCanvas.ballCount);
        assertTrue(GameCanvas.balls[GameCanvas.ballCount - 1].marked);
    }
}
