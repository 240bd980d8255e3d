/*
 * Checks the sound prompt. Confirming it turns the sound on and leaves Dispatcher's player for
 * sound 3 started. Raising the prompt again and answering with right soft goes to the main menu
 * with the sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class SoundPromptTest {
    static Player player(int sound) throws Exception {
        // Reflection reads Dispatcher's static players array, indexed by sound number.
        Field players = Dispatcher.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[sound];
    }

    @Test
    public void confirmPlaysTheTitleMusicAndBackTurnsSoundOff() throws Exception {
        Phone.toMenu();
        assertTrue(GameCanvas.soundEnabled);
        assertTrue("the title music (sound 3) plays", new Phone() {
            boolean holds() {
                try {
                    // The player stays null until it is created, and STARTED means it is playing.
                    // A reflection failure ends the wait with an AssertionError.
                    return player(3) != null && player(3).getState() == Player.STARTED;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }.within(5000));

        // The prompt state is set again by hand, so the second answer can be tested after the menu
        // has been reached.
        GameCanvas.gameState = 75;
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, GameCanvas.gameState);
        assertFalse(GameCanvas.soundEnabled);
    }
}
