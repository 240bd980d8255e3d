/*
 * Checks the top bar: the three-minute clock holds until launch and then counts down, and the
 * lives, money and seconds the canvas last drew follow the game's values, with a popup taking the
 * bar until its timer runs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class TopBarTest {
    /**
     * Reads a private field of the canvas instance by reflection, where the bar keeps the values
     * it last drew.
     */
    static Object shown(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(Phone.canvas());
    }

    @Test
    public void livesMoneyAndAClockFromThreeMinutes() throws Exception {
        Phone.toMenu();
        Phone.stage(0);
        // 184320 is 180 × 1024, three minutes in the clock's units.
        assertEquals("3:00", 184320L, GameCanvas.elapsedTime);
        Phone.frames(10);
        assertEquals("the clock waits for the start", 184320L, GameCanvas.elapsedTime);
        Phone.launch();
        Phone.frames(30);
        assertTrue("and then counts down", GameCanvas.elapsedTime < 184320L - 1000);
        assertEquals(GameCanvas.lives, shown("lastLives"));
        assertEquals(GameCanvas.money, shown("lastMoney"));
        // The delta of 1 lets the drawn seconds differ by one from the clock.
        assertEquals((int) GameCanvas.elapsedTime >> 10, ((Integer) shown("lastSeconds")).intValue(), 1);

        GameCanvas.money += 1234;
        Phone.frames(2);
        assertEquals("a change is shown", GameCanvas.money, shown("lastMoney"));

        GameCanvas.popupString = 27;
        GameCanvas.popupTimer = 10;
        Phone.frames(3);
        assertEquals("a popup takes the bar", 27, shown("lastTopLine"));
        assertTrue(new Phone() {
            boolean holds() {
                return GameCanvas.popupTimer == -1;
            }
        }.within(2000));
    }
}
