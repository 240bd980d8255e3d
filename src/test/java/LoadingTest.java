/*
 * Checks that the game loads and reaches the main menu, using Phone against the MIDlet that
 * OnPhone starts. It waits for the loading state and then the sound prompt, and checks the loaded
 * strings, the level count and the sprite frames. It then confirms the prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class LoadingTest {
    @Test
    public void theGameLoadsItsResourcesAndReachesTheMainMenu() {
        assertTrue("loading bar", Phone.waitState(11, 10000));
        assertTrue("the sound prompt after loading", Phone.waitState(75, 20000));
        assertEquals("Play with sound?", GameCanvas.strings[5]);
        assertEquals(66, GameCanvas.levelCount);
        for (int i = 0; i < 39; i++) {
            // Slots 28 to 36 are skipped, so 30 of the 39 sprites (0–27 and 37–38) must have a
            // first frame.
            if (i < 28 || i > 36) {
                assertNotNull("sprite " + i, Sprite.sprites[i].getImage(0));
            }
        }
        Phone.press(Phone.FIRE);
        assertTrue("the main menu", Phone.waitState(20, 5000));
    }
}
