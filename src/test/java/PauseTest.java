/*
 * Checks the pause menu, opened with the left soft key during play. It resumes, toggles the sound,
 * and cancels and then accepts the exit question. It then leaves for the main menu and finally
 * answers Yes to end the game (state 0).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class PauseTest {
    @Test
    public void resumeSoundMenuAndExit() {
        Phone.toMenu();
        Phone.stage(0);
        Phone.launch();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the left soft key pauses", 7, GameCanvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals("resume", 5, GameCanvas.gameState);

        Phone.press(Phone.LEFT_SOFT);
        // The cursor starts on Resume each time, so one step down reaches the sound switch.
        Phone.press(Phone.DOWN);
        boolean sound = GameCanvas.soundEnabled;
        Phone.press(Phone.FIRE);
        assertEquals("sound on or off", !sound, GameCanvas.soundEnabled);
        assertEquals(7, GameCanvas.gameState);

        // From the sound item, two steps down reach Exit, which asks first (state 40).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("exit asks", 40, GameCanvas.gameState);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("No returns to the pause", 7, GameCanvas.gameState);

        // From Exit, one step up is Main menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("the main menu", 20, GameCanvas.gameState);

        Phone.stage(0);
        Phone.launch();
        Phone.press(Phone.LEFT_SOFT);
        // Up from the first pause item reaches Exit. Left moves the question to Yes, and left soft
        // confirms it.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("Yes ends the game", Phone.waitState(0, 2000));
    }
}
