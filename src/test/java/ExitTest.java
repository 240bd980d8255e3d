/*
 * Goes UP and FIRE from the menu to the exit question (state 40) and answers No with LEFT_SOFT,
 * which returns to state 20. It then asks again and answers after RIGHT. That must give state 0,
 * the MIDlet destroyed by the game thread within 3000, and exactly one record in the BlockBreaker
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("exit asks", 40, GameCanvas.gameState);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("No returns to the menu", 20, GameCanvas.gameState);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameCanvas.gameState);
        assertTrue("the game thread ends the MIDlet", new Phone() {
            boolean holds() {
                return OnPhone.destroyed(cMIDlet.midlet);
            }
        }.within(3000));
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("BlockBreaker", false);
        assertEquals("and is saved on the way out", 1, store.getNumRecords());
    }
}
