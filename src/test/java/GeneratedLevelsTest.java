/*
 * With Config.generatedLevels on, stage 3 must come out as an 11 by 19 grid holding at least 30
 * bricks. A hundred more Config.generate() runs check that each row holds a multiple of three
 * cells of value 12 or 13. Finally, play must earn money from the generated stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class GeneratedLevelsTest {
    @Test
    public void withTheSwitchOnAStageIsGeneratedAndPlays() {
        Phone.toMenu();
        Config.generatedLevels = true;
        Phone.stage(3);
        assertEquals(11, Level2.mapWidth);
        assertEquals("the generator's 19 rows, not the stored stage's 6", 19, Level2.mapHeight);
        int bricks = 0;
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 19; y++) {
                bricks += GameCanvas.currentLevel.tileGrid[x][y] != 0 ? 1 : 0;
            }
        }
        assertTrue("at least 30 bricks", bricks >= 30);
        Config config = new Config();
        for (int n = 0; n < 100; n++) {
            Phone.sleep(2);
            config.generate();
            for (int y = 0; y < 19; y++) {
                int typed = 0;
                for (int x = 0; x < 11; x++) {
                    // grid is row-major with 11 columns: cell (x, y) is at 11*y + x.
                    typed += config.grid[11 * y + x] == 12 || config.grid[11 * y + x] == 13 ? 1 : 0;
                }
                assertEquals("a row's wide blocks are three bricks each", 0, typed % 3);
            }
        }
        Phone.launch();
        final long money = GameCanvas.money;
        assertTrue("and the ball breaks them", new Phone() {
            boolean holds() {
                Phone.follow();
                return GameCanvas.money > money;
            }
        }.within(10000));
    }
}
