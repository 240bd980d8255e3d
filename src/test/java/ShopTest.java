/*
 * Checks the world map's shop icon and the shop list. The shop state (39) is forced directly, with
 * money set. The test checks that the list wraps and buys stage 1 for 3000. It then finds the
 * other pictures of stage 0's tier of ten, buys stage 2 to complete the tier, and checks that the
 * tier's reward is announced before the shop returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class ShopTest {
    @Test
    public void theShopSellsStagesAndATiersLastOneTellsItsReward() {
        Phone.toMenu();
        // The world map state is set directly, with three frames for it to draw. Left then moves
        // the focus from 0 to 1.
        GameCanvas.gameState = 21;
        Phone.frames(3);
        Phone.press(Phone.LEFT);
        assertEquals(1, GameCanvas.focusIndex);
        Phone.press(Phone.FIRE);
        assertEquals("in this build the shop's place is the buy notice", 61, GameCanvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);

        // The theme image is loaded before the shop state is forced, since the map's path to the
        // shop is not taken here.
        Phone.canvas().loadThemeImage(0);
        GameCanvas.money = 100000;
        GameCanvas.shopStage = 0;
        GameCanvas.gameState = 39;
        Phone.frames(3);
        // Up from stage 0 wraps to stage 49, the last stage in the list.
        Phone.press(Phone.UP);
        assertEquals("the list wraps", 49, GameCanvas.shopStage);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.shopStage);
        // Stage 1 costs 1500 × (1 + 1) = 3000, so buying it leaves 100000 − 3000 = 97000.
        assertEquals("1500 a stage number", 3000, GameCanvas.stagePrice);
        Phone.press(Phone.FIRE);
        assertEquals("buying asks", 40, GameCanvas.gameState);
        // Left moves the question to Yes, and left soft confirms the purchase.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitState(38, 2000));
        assertTrue(GameCanvas.pictureFound[1]);
        assertEquals(97000, GameCanvas.money);
        Phone.press(Phone.FIRE);
        assertEquals(39, GameCanvas.gameState);

        // Every picture of stages 0 to 9 is marked found except stage 2, so buying stage 2
        // completes the tier.
        for (int i = 0; i < 10; i++) {
            GameCanvas.pictureFound[i] = i != 2;
        }
        // One step down moves the list from stage 1 to stage 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the tier's tenth stage tells its reward", Phone.waitState(41, 2000));
        assertTrue(GameCanvas.jewelWon[0]);
        // Ten frames pass before right soft, which returns to the shop.
        Phone.frames(10);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the shop", 39, GameCanvas.gameState);
    }
}
