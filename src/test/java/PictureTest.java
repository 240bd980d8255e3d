/*
 * Checks the stage picture. It breaks a brick that holds item 29 in stage 3 and keeps the paddle
 * under the falling picture until it is marked found. It then checks that the picture is gone,
 * that its name pops up and that 1500 is paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class PictureTest {
    @Test
    public void theStagePictureFallsFromItsBrickAndIsCaught() {
        Phone.toMenu();
        Phone.stage(3);
        Phone.launch();
        Phone.layout(5, 4, 1);
        // Item 29 in the brick's cell is what releases the picture; pictureY stays negative until
        // it falls.
        GameCanvas.currentLevel.itemGrid[5][4] = 29;
        Phone.shoot(5, 4, 0);
        assertTrue("the picture falls", new Phone() {
            boolean holds() {
                return GameCanvas.pictureY >= 0;
            }
        }.within(2000));
        final long money = GameCanvas.money;
        assertTrue("the paddle catches it", new Phone() {
            boolean holds() {
                if (GameCanvas.pictureY >= 0) {
                    // The paddle is put at pictureX plus the image width times 128, which keeps it
                    // under the picture as it falls.
                    GameCanvas.player.x = GameCanvas.pictureX + (GameCanvas.pictureImage.getWidth() << 7);
                }
                return GameCanvas.pictureFound[3];
            }
        }.within(4000));
        // A caught picture sets pictureY back to -1.
        assertEquals(-1, GameCanvas.pictureY);
        assertEquals("its name pops up", "Lime", GameCanvas.strings[GameCanvas.popupString]);
        assertEquals(money + 1500, GameCanvas.money);
    }
}
