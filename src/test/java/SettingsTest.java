/*
 * Checks the settings screen. It toggles the sound and its label, refuses the reset question and
 * then accepts it. After Yes it checks the confirmation dialog, that money is back to 100 and that
 * no record store remains. It then backs out to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class SettingsTest {
    @Test
    public void soundTogglesAndResetAsksFirst() throws Exception {
        Phone.toMenu();
        // Menu item 2 opens the settings (state 47), whose first item reads the sound setting.
        Phone.select(2);
        assertEquals(47, GameCanvas.gameState);
        assertEquals("Sound: on", GameCanvas.strings[GameCanvas.mainMenuIds[0]]);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals("Sound: off", GameCanvas.strings[GameCanvas.mainMenuIds[0]]);

        // A store is created first, so that the check after the reset shows that reset deleted it.
        RecordStore.openRecordStore("BlockBreaker", true).closeRecordStore();
        GameCanvas.money = 5000;
        // Two steps down from the sound item reach reset, which asks first (state 40).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("reset asks", 40, GameCanvas.gameState);
        // Left soft answers No, so the money must still be 5000.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("No returns to the settings", 47, GameCanvas.gameState);
        assertEquals(5000, GameCanvas.money);

        // Fire asks again, left moves to Yes, and left soft confirms.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("Yes says the game is reset", Phone.waitState(38, 2000));
        assertEquals(GameCanvas.strings[208], Phone.canvas().dialogText);
        assertEquals(100, GameCanvas.money);
        // listRecordStores may return null when no store exists, and null counts as 0 here.
        assertEquals("the saved game is gone", 0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        Phone.press(Phone.FIRE);
        assertEquals(47, GameCanvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, GameCanvas.gameState);
    }
}
