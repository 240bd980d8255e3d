/*
 * Plays the four champion stages, gameMode 1 to 4, each from stage mode*10+9. The win or loss is
 * forced by setting counters and moving the ball, and gameState 51 is read as a win. Beating the
 * last champion must lead to state 27 with money doubled, then the ending (44), then state 21 with
 * creditsShown set and icon 7 owned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class ChampionsTest {
    static void champion(int mode) {
        // The loop repeats while three frames leave gameState other than 20, so each champion
        // stage is opened from the menu state.
        do {
            GameCanvas.gameState = 20;
            Phone.frames(3);
        } while (GameCanvas.gameState != 20);
        // levelNumber mode*10 + 9 is the tenth stage of the world that starts at mode*10; mode 1
        // gives 19.
        GameCanvas.levelNumber = mode * 10 + 9;
        GameCanvas.gameMode = mode;
        GameCanvas.atTitle = true;
        Phone.open();
        Phone.launch();
    }

    static boolean wins(final int x, final int y) {
        return new Phone() {
            boolean holds() {
                // An x of 0 leaves the ball alone. Otherwise each poll puts the ball at (x, y)
                // until state 51 is reached.
                if (GameCanvas.ballCount > 0 && x != 0) {
                    GameCanvas.balls[0].x = x;
                    GameCanvas.balls[0].y = y;
                }
                return GameCanvas.gameState == 51;
            }
        }.within(5000);
    }

    @Test
    public void eachChampionCanBeBeatenAndTheLastOneEndsTheGame() {
        Phone.toMenu();
        GameCanvas.trialNoticeShown = true;

        champion(1);
        // hitCount 9 makes the next hit the tenth. The ball goes 0x300 (3 px) up and left of
        // targetX, targetY.
        GameCanvas.hitCount = 9;
        assertTrue("the tenth hit on the target", wins(GameCanvas.targetX - 0x300, GameCanvas.targetY - 0x300));

        champion(2);
        final int rows = GameCanvas.hitCount;
        // In mode 2, defeats holds the period between pushed rows, and elapsedTicks starts 8 short
        // of it. Once a row is pushed, defeats must be 3 less.
        int period = GameCanvas.defeats;
        GameCanvas.elapsedTicks = period - 8;
        assertTrue("a row is pushed in", new Phone() {
            boolean holds() {
                Phone.follow();
                return GameCanvas.hitCount > rows;
            }
        }.within(5000));
        Phone.frames(2);
        assertEquals("and the next comes sooner", period - 3, GameCanvas.defeats);
        // With hitCount 20 and the top-right tile of the layout cleared, wins(0, 0) expects the
        // win without moving the ball.
        GameCanvas.hitCount = 20;
        Phone.layout();
        GameCanvas.currentLevel.tileGrid[Level2.mapWidth - 1][0] = 0;
        assertTrue("twenty rows, none left", wins(0, 0));

        champion(3);
        GameCanvas.hitCount = 9;
        // The added 2304 and 3328 equal LEFT_WALL and TOP_WALL. They are added to the target after
        // 0x900 and 0xD00 are subtracted.
        assertTrue("the tenth hit on the reels", wins(GameCanvas.targetX - 0x900 + 2304, GameCanvas.targetY - 0xD00 + 3328));

        champion(4);
        // Mode 4 must first set bossIntroShown and then reach state 33, whose pages Phone.pages()
        // steps through.
        assertTrue("the last champion's story", new Phone() {
            boolean holds() {
                return GameCanvas.bossIntroShown;
            }
        }.within(2000));
        Phone.waitState(33, 500);
        Phone.pages();
        // defeats 4 makes the next point against the fifth. Each poll parks the paddle at x 0x7000
        // (28672), near RIGHT_WALL 30464, until play leaves state 5.
        GameCanvas.defeats = 4;
        assertTrue("the fifth point against loses", new Phone() {
            boolean holds() {
                GameCanvas.player.x = 0x7000;
                return GameCanvas.gameState != 5;
            }
        }.within(10000));
        // State 8 must follow the loss, and FIRE there must go straight back to play, state 5.
        assertTrue(Phone.waitState(8, 2000));
        Phone.press(Phone.FIRE);
        assertEquals("a retry at the title is free", 5, GameCanvas.gameState);
        Phone.launch();
        // hitCount 4 again makes the next point the fifth. The money read before the win must be
        // doubled once state 27 is reached.
        GameCanvas.hitCount = 4;
        long money = GameCanvas.money;
        assertTrue("the fifth point wins", wins(0x4000, 4000));
        assertTrue(Phone.waitState(27, 5000));
        Phone.frames(2);
        assertEquals("the last world doubles the money", 2 * money, GameCanvas.money);
        Phone.press(Phone.FIRE);
        assertEquals("the ending", 44, GameCanvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(21, GameCanvas.gameState);
        assertTrue(GameCanvas.creditsShown);
        assertTrue("icon 7 is owned on the map", (GameCanvas.ownedMask & 128) != 0);
    }
}
