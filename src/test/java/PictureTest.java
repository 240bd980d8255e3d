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
        GameCanvas.currentLevel.itemGrid[5][4] = 29;
        Phone.shoot(5, 4, 0);
        assertTrue("the picture falls", new Phone() {
            boolean holds() {
                return GameCanvas.arrowY >= 0;
            }
        }.within(2000));
        final long money = GameCanvas.money;
        assertTrue("the paddle catches it", new Phone() {
            boolean holds() {
                if (GameCanvas.arrowY >= 0) {
                    GameCanvas.player.x = GameCanvas.arrowX + (GameCanvas.arrowImage.getWidth() << 7);
                }
                return GameCanvas.levelCleared[3];
            }
        }.within(4000));
        assertEquals(-1, GameCanvas.arrowY);
        assertEquals("its name pops up", "Lime", GameCanvas.strings[GameCanvas.activeLane]);
        assertEquals(money + 1500, GameCanvas.money);
    }
}
