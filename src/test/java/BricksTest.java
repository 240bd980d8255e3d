import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class BricksTest {
    static byte tile(int col, int row) {
        return GameCanvas.currentLevel.tileGrid[col][row];
    }

    @Test
    public void everyKindOfBrickActsOnAHit() {
        Phone.toMenu();
        Phone.stage(0);
        Phone.launch();

        // plain: one hit, 300
        Phone.layout(2, 4, 1);
        long money = GameCanvas.money;
        Phone.shoot(2, 4, 0);
        assertTrue(Phone.changes(2, 4, 20));
        assertEquals(0, tile(2, 4));
        assertEquals(money + 300, GameCanvas.money);

        // two colours: 2 wears to 6, then breaks
        Phone.layout(4, 4, 2);
        Phone.shoot(4, 4, 0);
        assertTrue(Phone.changes(4, 4, 20));
        assertEquals(6, tile(4, 4));
        Phone.shoot(4, 4, 0);
        assertTrue(Phone.changes(4, 4, 20));
        assertEquals(0, tile(4, 4));

        // three colours: 23, 11, 6, gone
        Phone.layout(5, 4, 23);
        int[] wear = {11, 6, 0};
        for (int w : wear) {
            Phone.shoot(5, 4, 0);
            assertTrue(Phone.changes(5, 4, 20));
            assertEquals(w, tile(5, 4));
        }

        // hard: it takes 25 hits
        Phone.layout(3, 4, 4);
        for (int i = 0; i < 24; i++) {
            Level2.hitPoints[3][4] = 2;
            Phone.shoot(3, 4, 0);
            Phone.frames(3);
            assertEquals(4, tile(3, 4));
        }
        Phone.shoot(3, 4, 0);
        Level2.hitPoints[3][4] = 1;
        assertTrue(Phone.changes(3, 4, 20));

        // bombs blow up their neighbours, and other bombs, through the event queue
        Phone.layout(3, 4, 3, 4, 4, 3, 5, 4, 1, 5, 3, 3, 6, 2, 1);
        Phone.shoot(3, 4, 0);
        assertTrue(Phone.changes(6, 2, 40));
        assertEquals(0, tile(3, 4) + tile(4, 4) + tile(5, 4) + tile(5, 3));

        // a brick with an arrow breaks only from its open side: 15 from below, not 14
        Phone.layout(2, 4, 14, 6, 4, 15);
        Phone.shoot(2, 4, 0);
        Phone.frames(8);
        assertEquals(14, tile(2, 4));
        Phone.shoot(6, 4, 0);
        assertTrue(Phone.changes(6, 4, 20));
        assertEquals(0, tile(6, 4));
    }
}
