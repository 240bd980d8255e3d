/*
 * Checks the story pages at stages 10 and 20: at stage 10 the first FIRE turns to the second of
 * two pages and the second returns to play in state 5, while at stage 20 the back key skips
 * straight to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class StoryTest {
    @Test
    public void aWorldsFirstStageTellsItsStoryPageByPage() {
        Phone.toMenu();
        Phone.stage(10);
        GameCanvas.completedCount = 0;
        assertTrue("the story of world 2", Phone.waitState(33, 2000));
        assertEquals(2, GameCanvas.storyPageCount);
        assertEquals("World 2 begins.", GameCanvas.fields[0]);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        assertEquals("confirm turns the page", 1, GameCanvas.storyPage);
        Phone.press(Phone.FIRE);
        // This second FIRE lands on the last of the two pages.
        assertEquals("and after the last page play goes on", 5, GameCanvas.gameState);

        Phone.stage(20);
        GameCanvas.completedCount = 0;
        assertTrue(Phone.waitState(33, 2000));
        Phone.frames(10);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back skips the story", 5, GameCanvas.gameState);
    }
}
