import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsTheGameLoopIntoTheIntro() {
        Phone.start();
        assertTrue("the game loop leaves state 10 for the intro", Phone.waitState(36, 10000));
        int counter = GameCanvas.loadCounter;
        assertTrue("the intro is painted frame after frame",
            Phone.waitFor(() -> GameCanvas.loadCounter > counter + 3, 5000));
    }
}
