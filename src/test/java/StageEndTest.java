/*
 * Drives stage 3 to its end: it repeats the start dialog until a bonus is offered, clears the
 * field with one shot, then follows the states through the offered bonus and the time tally,
 * checking the money paid at each step, until stage 4 starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class StageEndTest {
    @Test
    public void theLastBrickLeadsThroughTheTallyToTheNextStage() {
        Phone.toMenu();
        Phone.stage(3);
        // Setting roundStep back to 0 reopens the dialog, so each pass is a fresh chance of an
        // offer, and the loop gives up after 40 tries.
        for (int i = 0; i < 40 && !GameCanvas.rewardPending; i++) {
            GameCanvas.roundStep = 0;
            Phone.frames(2);
            Phone.press(Phone.FIRE);
        }
        assertTrue("a bonus is offered", GameCanvas.rewardPending);
        GameCanvas.bonusType = 0;
        Phone.launch();
        Phone.layout();
        long money = GameCanvas.money;
        Phone.shoot(10, 0, 0);
        assertTrue("the stage is cleared", new Phone() {
            boolean holds() {
                return GameCanvas.gameState == 51;
            }
        }.within(3000));
        assertEquals("2000 for no life lost", money + 300 + 2000, GameCanvas.money);
        assertTrue("the offered bonus", Phone.waitState(42, 5000));
        assertEquals(800, GameCanvas.bonusAmount);
        money = GameCanvas.money;
        // elapsedTime counts 1024 units per second, so the shift gives the whole seconds left.
        long seconds = GameCanvas.elapsedTime >> 10;
        Phone.press(Phone.FIRE);
        assertTrue("the time tally", Phone.waitState(15, 2000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(54, 2000));
        assertEquals("no time is left", 0, GameCanvas.elapsedTime);
        assertTrue("the bonus is paid (no life was lost) and the time left turns into money",
            GameCanvas.money >= money + 800 + 9 * seconds);
        Phone.press(Phone.FIRE);
        assertTrue("the next stage", new Phone() {
            boolean holds() {
                return GameCanvas.gameState == 5 && GameCanvas.levelNumber == 4;
            }
        }.within(3000));
    }
}
