import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class StartTest {
    @Test
    public void theMidletStartsTheGameLoopIntoTheIntro() {
        assertTrue("the game loop leaves state 10 for the intro", Phone.waitState(36, 10000));
        final int counter = GameCanvas.loadCounter;
        assertTrue("the intro is painted frame after frame", new Phone() {
            boolean holds() {
                return GameCanvas.loadCounter > counter + 3;
            }
        }.within(5000));
    }
}
