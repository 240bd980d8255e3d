/*
 * Follows the first world's end: from the state after stage 9's tally, FIRE leads to the walker's
 * field, a tenth hit wins, and the world-done screen, story and next-world screen lead to stage 10
 * in mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class WorldEndTest {
    @Test
    public void theTenthStageLeadsToTheWalkerAndAWinToTheNextWorld() {
        Phone.toMenu();
        Phone.stage(9);
        // Jumping straight to state 54 skips playing stage 9 through.
        GameCanvas.gameState = 54;
        Phone.press(Phone.FIRE);
        assertTrue("after the tenth stage the world's champion", new Phone() {
            boolean holds() {
                return GameCanvas.gameState == 5 && GameCanvas.atTitle;
            }
        }.within(3000));
        assertEquals("level 50: the walker's field", 16, Level2.mapHeight);
        Phone.launch();
        // With nine hits already counted, the next one is the tenth.
        GameCanvas.hitCount = 9;
        assertTrue("the tenth hit on the walker wins", new Phone() {
            boolean holds() {
                Level ball = GameCanvas.balls[0];
                // The ball is put back at the same spot on every poll, so it keeps striking the
                // walker until the win.
                ball.x = GameCanvas.mapX + 2304;
                ball.y = GameCanvas.mapY - 0xD80 + 3328;
                return GameCanvas.gameState == 51;
            }
        }.within(3000));
        assertTrue("world done", Phone.waitState(27, 5000));
        Phone.press(Phone.FIRE);
        assertEquals("its story", 33, GameCanvas.gameState);
        assertTrue("world 2 is open", (GameCanvas.ownedMask & 4) != 0);
        Phone.pages();
        assertEquals("the next world", 28, GameCanvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(21, GameCanvas.gameState);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(10, GameCanvas.levelNumber);
    }
}
