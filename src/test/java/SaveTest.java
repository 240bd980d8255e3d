/*
 * Checks that destroyApp(false) writes one record to the BlockBreaker record store. It then
 * overwrites the game's fields and checks that Continue on the main menu restores the saved stage,
 * money, lives and pictures.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class SaveTest {
    @Test
    public void leavingSavesTheGameAndContinueResumesIt() throws Exception {
        Phone.toMenu();
        Phone.stage(3);
        Phone.launch();
        GameCanvas.money = 123456;
        GameCanvas.lives = 7;
        GameCanvas.pictureFound[2] = true;
        // Leaving the MIDlet is what writes the save; exactly one record must exist.
        cMIDlet.midlet.destroyApp(false);
        RecordStore store = RecordStore.openRecordStore("BlockBreaker", false);
        assertEquals("the game is saved as it is left", 1, store.getNumRecords());
        store.closeRecordStore();

        Phone.quitToMenu();
        assertEquals(20, GameCanvas.gameState);
        // These values differ from the saved ones, so only a real load can bring back 3, 123456, 7
        // and true.
        GameCanvas.money = 100;
        GameCanvas.lives = 10;
        GameCanvas.levelNumber = 0;
        GameCanvas.pictureFound[2] = false;
        // Cursor 0 is the first item, and one step down reaches Continue.
        GameCanvas.ballSpeed = 0;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("continue starts the saved stage", Phone.waitState(5, 3000));
        assertEquals(3, GameCanvas.levelNumber);
        assertEquals(123456L, GameCanvas.money);
        assertEquals(7, GameCanvas.lives);
        assertTrue(GameCanvas.pictureFound[2]);
    }
}
