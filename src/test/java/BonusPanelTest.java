/*
 * Picks icon 3 in state 21 to open the bonus panel (state 49), which stays locked until all five
 * jewelWon flags are set. It then plays two cash stages for their 10000 and 20000 payouts. Last,
 * it saves, relaunches and uses Continue to get back into the second cash stage. Game fields are
 * set directly to skip ahead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class BonusPanelTest {
    @Test
    public void fiveJewelsOpenTheCashStagesWhichPayAndGoOn() {
        Phone.toMenu();
        // Bit 8 of ownedMask matches icon 3, just as bit 128 matches icon 7 elsewhere. The three
        // LEFT presses must leave focusIndex at 3.
        GameCanvas.ownedMask |= 8;
        GameCanvas.gameState = 21;
        Phone.frames(3);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(3, GameCanvas.focusIndex);
        Phone.press(Phone.FIRE);
        assertEquals("the bonus panel", 49, GameCanvas.gameState);
        Phone.frames(2);
        assertFalse("no jewels, no cash stage", GameCanvas.bonusStageUnlocked);
        // While the stage is locked, FIRE keeps the panel in state 49, and RIGHT_SOFT goes back to
        // state 21.
        Phone.press(Phone.FIRE);
        assertEquals(49, GameCanvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(21, GameCanvas.gameState);

        for (int i = 0; i < 5; i++) {
            GameCanvas.jewelWon[i] = true;
        }
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue("five jewels open the cash stages", GameCanvas.bonusStageUnlocked);
        Phone.press(Phone.FIRE);
        // Starting the cash stage must reach play state 5 with cashBonus and atTitle set, in
        // gameMode 5. After three frames bonusPoints must be 10000.
        assertTrue(Phone.waitState(5, 3000));
        assertTrue(GameCanvas.cashBonus && GameCanvas.atTitle);
        assertEquals(5, GameCanvas.gameMode);
        Phone.frames(3);
        assertEquals("the first pays 10000", 10000, GameCanvas.bonusPoints);
        Phone.launch();
        long money = GameCanvas.money;
        // hitCount 4 makes the next point the fifth. Each poll puts balls[0] at x 0x4000, which is
        // 16384, the midpoint of LEFT_WALL 2304 and RIGHT_WALL 30464, and at y 4000, just below
        // TOP_WALL 3328. Polling goes on until money has grown by 10000.
        GameCanvas.hitCount = 4;
        assertTrue("the fifth point wins", new Phone() {
            boolean holds() {
                if (GameCanvas.ballCount > 0 && GameCanvas.gameState == 5) {
                    GameCanvas.balls[0].x = 0x4000;
                    GameCanvas.balls[0].y = 4000;
                }
                return GameCanvas.money >= money + 10000;
            }
        }.within(5000));
        // The stage after it must be gameMode 6 paying 20000.
        assertTrue("the next cash stage", new Phone() {
            boolean holds() {
                return GameCanvas.gameMode == 6 && GameCanvas.gameState == 5;
            }
        }.within(8000));
        Phone.frames(3);
        assertEquals(20000, GameCanvas.bonusPoints);

        // destroyApp saves the game. Clearing gameMode and cashBonus before Continue (DOWN, then
        // FIRE) means the values checked afterwards can't be the ones left in memory: gameMode 6,
        // cashBonus and difficultyTier 1.
        cMIDlet.midlet.destroyApp(false);
        Phone.launch();
        Phone.quitToMenu();
        assertEquals(20, GameCanvas.gameState);
        GameCanvas.gameMode = 0;
        GameCanvas.cashBonus = false;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("Continue goes back to the cash stage", Phone.waitState(5, 3000));
        assertTrue(GameCanvas.cashBonus);
        assertEquals(6, GameCanvas.gameMode);
        assertEquals(1, GameCanvas.difficultyTier);
    }
}
