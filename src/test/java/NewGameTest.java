/*
 * Follows a first new game from the main menu. It pages through the intro panels to the world map
 * and checks that the focus wraps and that a locked icon cannot be picked. It opens world 1's mode
 * card, backs out of it, opens it again, and waits until play or the world's story begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class NewGameTest {
    @Test
    public void introPanelsWorldMapModeCardSplashPlay() {
        Phone.toMenu();
        Phone.select(0);
        assertEquals("the intro panels of the first new game", 34, GameCanvas.gameState);
        Phone.press(Phone.FIRE);
        // Fire moves the intro forward one panel and right soft moves it back one, as the step
        // counts show.
        assertEquals(1, Phone.canvas().introPanelStep);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.canvas().introPanelStep);
        // Five more confirms finish the panels and land on the world map (state 21).
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("the world map", 21, GameCanvas.gameState);

        assertEquals(0, GameCanvas.focusIndex);
        // Mask 3 sets bits 0 and 1, one for world 1 and one for the shop.
        assertEquals("owned: world 1 and the shop", 3, GameCanvas.ownedMask);
        assertEquals("World 1", GameCanvas.strings[30 + GameCanvas.focusIndex]);
        assertEquals("Select", GameCanvas.leftKeyLabel);
        // From focus 0, right wraps to index 7, whose icon is locked, so the left key label is
        // empty.
        Phone.press(Phone.RIGHT);
        assertEquals("the focus wraps", 7, GameCanvas.focusIndex);
        assertEquals("a locked icon offers nothing", "", GameCanvas.leftKeyLabel);
        // Fire on a locked icon leaves the game on the world map.
        Phone.press(Phone.FIRE);
        assertEquals(21, GameCanvas.gameState);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.focusIndex);

        Phone.press(Phone.FIRE);
        assertEquals("the mode card", 50, GameCanvas.gameState);
        assertEquals(0, GameCanvas.levelNumber);
        // Right soft on the mode card goes back to the map, and fire opens the card again.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(21, GameCanvas.gameState);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(50, 2000));
        Phone.press(Phone.FIRE);
        // Play may begin with the world's story (state 33) or go straight to play (state 5), so
        // either state passes.
        assertTrue("the splash, then play, which starts with the world's story", new Phone() {
            boolean holds() {
                return GameCanvas.gameState == 5 || GameCanvas.gameState == 33;
            }
        }.within(3000));
        // Once the stage starts, the background colour must be the palette's first entry.
        assertEquals(GameCanvas.palette[0], GameCanvas.backColor);
        assertEquals(0, GameCanvas.levelNumber);
    }
}
