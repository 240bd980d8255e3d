/*
 * Walks the main menu cursor. It checks that moving up from the first of eight items wraps to
 * Exit, that moving down from Exit wraps back, and that confirming Help opens it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class MainMenuTest {
    @Test
    public void eightItemsWrapAroundAndConfirmSelects() {
        Phone.toMenu();
        assertEquals(8, GameCanvas.menuItemCount);
        // ballSpeed holds the cursor position here, and mainMenuIds maps it to a string index.
        assertEquals(0, GameCanvas.ballSpeed);
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to the last", 7, GameCanvas.ballSpeed);
        assertEquals("Exit", GameCanvas.strings[GameCanvas.mainMenuIds[GameCanvas.ballSpeed]]);
        Phone.press(Phone.DOWN);
        assertEquals("down from the last wraps to the first", 0, GameCanvas.ballSpeed);
        // Three steps down from item 0 reach item 3, which must read Help.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("Help", GameCanvas.strings[GameCanvas.mainMenuIds[GameCanvas.ballSpeed]]);
        Phone.press(Phone.FIRE);
        assertTrue("confirm opens help", Phone.waitState(23, 2000));
    }
}
