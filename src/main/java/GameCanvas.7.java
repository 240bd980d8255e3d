import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and game loop. Nearly all state is kept in static fields. Positions use fixed point
 * with 8 fractional bits on a 128 by 128 pixel field, so 0x4000 is pixel 64 and 0x8000 is the
 * bottom edge.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean gameRunning = false;
    static int cutsceneStep = 0;
    static boolean initialized = false;
    int cursor = 0;
    static int menuIndex = 0;
    static int respawnTicks = 0;
    static int[] palette = {-8105324, -14064746, -15164342, -5951183, -4359375};
    static int backColor = -8105324;
    static Random random = new Random();
    static int coins = 0;
    static int pickIndex = 0;
    static int spawnDelay = 0;
    int drawPending = 0;
    Image backBuffer = null;
    static Image backImage = null;
    Image backdropImage = null;
    static int hitStreak = 0;
    static Image iconImage = null;
    static boolean titleShown = false;
    static int velX = 0;
    static int velY = 0;
    static boolean gameOver = false;
    static boolean reviveOffered = false;
    static long startTime = 0L;
    boolean fullRedraw = true;
    int frameTicks2;
    /**
     * Paddle widths in pixels, indexed by player.laneIndex. The game-over reset below puts the
     * index back to 2, which is 31 px.
     */
    static int[] jumpHeights = {19, 24, 31, 35, 39};
    static Sprite mainSprite = null;
    static Sprite heroSheet = null;
    static Sprite enemySheet = null;
    static int targetX;
    static int targetY;
    static int targetRadius;
    static int stepDir = 1;
    static int subPhase;
    static int animFrame;
    static boolean primed;
    static boolean targetHit;
    static int targetFrame;
    static Sprite bonusSheet = null;
    static Sprite numberSprite = null;
    static Sprite exhaustSprite = null;
    static int cycleCount;
    static int[] digitFrames;
    static boolean musicOn = true;
    static boolean messageActive = false;
    int dialogReturnState = 0;
    String dialogText = null;
    static boolean boostActive;
    static boolean lastStageIntro = false;
    static int[] rewardIds;
    static int bonusType;
    static int bonusAmount;
    static long lastFrameTime;
    static int blockFlags = 0;
    static Sprite currentSheet;
    static boolean[] levelCleared;
    static boolean[] powerUpActive;
    static boolean[] clearedLevels;
    static int arrowY;
    static int ballSpeed;
    static int elapsedTicks;
    static Level2 currentLevel;
    static int levelNumber;
    static GameTables player;
    static GameTables boss;
    /**
     * bossSpeeds, shakeLengths and bossOffsets are indexed by difficultyTier and have five
     * entries, so the tier has to stay in 0..4.
     */
    static int[] bossSpeeds = {896, 896, 896, 896, 1024};
    static int[] shakeLengths = {8, 7, 7, 6, 6};
    static int[] bossOffsets = {512, 768, 1024, 1280, 1536};
    static int difficultyTier = 0;
    static boolean cheatsUsed = false;
    static int cooldown = 0;
    static int gameMode = 0;
    static boolean bossFacingLeft = true;
    static boolean atTitle = false;
    static int bonusPoints = 0;
    static boolean cashBonus = false;
    static int defeats = 0;
    static int hitCount = 0;
    static Level[] npcs;
    static int npcCount;
    static boolean playerTouched;
    static Actor heroAnim;
    static int mapX = 0;
    static int mapY = 0;
    int phase;
    int scrollDirX = 0;
    int scrollDirY = 0;
    static int lives = 10;
    static long money = 100L;
    static boolean facingLeft;
    static boolean rewardPending = false;
    static boolean bonusActive = false;
    static int comboCount;
    static int pageCount = 5;
    static boolean levelEnding = false;
    static boolean isLoaded = false;
    static long lastInputMs = 0L;
    static int completedCount;
    static int animPeriod;
    static boolean bombActive = false;
    static int lastCameraRow = 0;
    static boolean bossIntroShown = false;
    static String statusText = "";
    static String bottomText = "";
    static boolean firstRunDone = false;
    static int[][] bandColors = {{15790320, 53488}, {15790288, 11595824}, {15790288, 15790112}, {15790288, 11595824}};
    int lastLane;
    int nextLane;
    static int flashPhase = 0;
    static int livesLost = 1;
    static boolean repaintNeeded;
    static boolean loadingScreen = false;
    static int clipLeft = 128;
    static int clipRight = 0;
    static int clipTop = 138;
    static int clipBottom = 0;
    static int currentLevel2 = -1;
    static String[] strings;
    static int itemFlags = 0;
    static int keysPressed = 0;
    static int keysHeld2 = 0;
    static int gameState = 10;
    static boolean dialogOpen = false;
    static boolean messageShown = false;
    int launchVelX = 0;
    int launchVelY = 0;
    static int difficultyMul = 1;
    static int endingStage = 0;
    static int emptyTicks = 0;

    /**
     * Runs one frame in this order: a pending mode advance, ball timers, the intro dialog or start
     * prompt, paddle input, ball physics, the per-mode stage logic, and then the checks for level
     * end, ball loss, lives and pause. Several branches return early and skip everything after
     * them.
     */
    private void renderFrame(final Graphics g) {
        // endingStage 2 advances to the next mode. This blocks the calling thread for 2 s, then
        // starts level 50 + gameMode with the new mode. For example, mode 2 becomes 3 and starts
        // level 53.
        if (endingStage == 2) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ignored) {
            }
            gameMode++;
            difficultyTier++;
            startLevel(50 + gameMode);
            endingStage = 0;
            gameState = 5;
            endingStage = 0;
        }

        if (gameMode != 1 || !atTitle) {
            frameTicks2++;
            // frameTicks2 resets after reaching 129, so every 129 frames each free ball gains 64
            // (a quarter pixel per frame) of horizontal speed. This does not run while gameMode is
            // 1 at the title.
            if (frameTicks2 > 128) {
                for (int i = 0; i < npcCount; i++) {
                    if (player != null && npcs[i] != player.target) {
                        npcs[i].vx += 64;
                    }
                }
                frameTicks2 = 0;
            }
        }

        // Whenever Level2.occupiedTotal changes, and on every frame during game over or revive,
        // free balls that are not frozen get a new random scale. nonEmptyCount keeps the largest
        // total seen.
        if (lastCameraRow != Level2.occupiedTotal || gameOver || reviveOffered) {
            lastCameraRow = Level2.occupiedTotal;
            if (Level2.occupiedTotal > Level2.nonEmptyCount) {
                Level2.nonEmptyCount = Level2.occupiedTotal;
            }
            for (int i = 0; i < npcCount; i++) {
                if (npcs[i] != player.target && !npcs[i].frozen) {
                    if (npcs[i] != null) {
                        npcs[i].scale = randomValue();
                    }
                }
            }
        }
        elapsedTicks++;
        // comboCount steps through the round. At 0 the intro or result dialog is drawn and the
        // frame returns. At 1 the start prompt waits for fire. Above 1, play runs and holding fire
        // can shoot.
        if (comboCount == 0) {
            System.gc();
            loadingScreen = true;
            // gameMode is capped at 4 on dialog frames unless cheatsUsed is set.
            if (gameMode > 4 && !cheatsUsed) {
                gameMode = 4;
            }
            statusText = "";

            if (!atTitle) {
                statusText = strings[209];
            } else {
                statusText = "";
            }
        }

        // Resets the dirty bounds to an empty box, with the left and top at 32768 and the right
        // and bottom at 0. The first held ball that is tested below then always widens it.
        clipLeft = 32768;
        clipTop = 32768;
        clipRight = 0;
        clipBottom = 0;
        currentLevel.render(g);
        drawOverlay(g);

        // Every tenth level below 56 shows the mode's text until something is completed.
        if ((levelNumber < 56) && !atTitle && ((levelNumber % 10) == 0) && (completedCount < 1)) {
            startLevel2(splitFields(strings[55 + gameMode]));
            messageShown = true;
            gameState = 33;
            messageShown = true;
        }
        // This needs a non-zero animPeriod. A special tile is placed every animPeriod frames once
        // play has started.
        if (Level2.hasSpecialTile && comboCount > 1 && (elapsedTicks % animPeriod == 0) && messageActive) {
            currentLevel.placeRandomTile(17);
        }
        if (Level2.bonusReady) {
            currentLevel.updatePhase();
        }
        if (comboCount == 0 && !messageShown) {
            statusText = "";
            if (!atTitle) {
                statusText = strings[209];
            }
            if (atTitle) {
                if (gameMode > 4) {
                    messageActive = false;
                    bottomText = "";
                    statusText = strings[209];
                    drawFooter(g);
                    // The payout grows with the tier. Tier 0 gives 10000 and tier 2 gives 30000.
                    // It is added to money only on the cash-bonus win path below.
                    bonusPoints = (difficultyTier + 1) * 10000;
                    bonusActive = false;
                    drawFrame(g, 5, 27, 117, 57);
                    setLevel(0);
                    drawLines(g, strings[193], 64, 38, 1);
                    drawLines(g, strings[194] + "$" + bonusPoints, 64, 58, 1);
                    if (keysPressed != 0) {
                        comboCount++;
                        rewardPending = false;
                    }
                } else {
                    comboCount++;
                }
            } else {
                bottomText = "";
                statusText = strings[209];
                drawFooter(g);
                dialogOpen = true;
                int v1 = 0;

                if (!rewardPending) {
                    bonusActive = false;
                    drawFrame(g, 5, 30, 117, 70);
                    setLevel(0);
                    int tier = 0;

                    if (!Config.compactLayout) {
                        if (levelNumber < 10) {
                            tier = 0;
                        } else {
                            if (levelNumber < 20) {
                                tier = 2;
                            } else {
                                // Chooses the text index by level. Levels 0 to 9 give tier 0 and
                                // levels 10 to 19 give tier 2. From 20 it is levelNumber / 10 + 2,
                                // so level 35 gives 5 and strings[35]. The compact layout always
                                // uses 7.
                                tier = levelNumber / 10 + 2;
                            }
                        }
                    } else {
                        tier = 7;
                    }

                    if (!Config.compactLayout) {
                        v1 = drawLines(g, strings[30 + tier], 64, 34, 1);
                    } else {
                        v1 = drawLines(g, strings[216], 64, 34, 1);
                    }
                    if (!Config.compactLayout)
                        v1 = drawLabel(g, strings[40] + " " + ((levelNumber % 10) + 1), 64, v1, 1);
                    setLevel(0);
                    v1 = drawLabel(g, strings[87], 64, v1, 1);
                    drawLines(g, "$" + money, 64, v1, 1);

                    if (keysPressed != 0) {
                        if (!atTitle) {
                            // The % can be negative and abs folds it, so coins is 0, 1 or 2. Only
                            // 1 offers a reward, which is one chance in three per confirm.
                            coins = Math.abs(random.nextInt() % 3);
                            if (coins == 1) {
                                rewardPending = true;
                                bonusActive = true;
                                if (rewardIds == null) {
                                    rewardIds = new int[3];
                                    rewardIds[0] = 167;
                                    rewardIds[1] = 168;
                                    rewardIds[2] = 169;
                                }
                                bonusType = Math.abs(random.nextInt() % 3);
                            } else {
                                comboCount++;
                            }
                        } else {
                            comboCount++;
                        }
                    }
                } else {
                    drawFrame(g, 5, 26, 117, 96);
                    setLevel(0);
                    v1 = drawLines(g, strings[170], 64, 30, 1);
                    setLevel(1);
                    // Example: levelNumber 12 in gameMode 1 gives 500 + 100 * (12 + 10) = 2700.
                    bonusAmount = 500 + 100 * (levelNumber + gameMode * 10);
                    v1 = drawLabel(g, strings[rewardIds[bonusType]], 64, v1, 1);
                    v1 = drawLabel(g, strings[171], 64, v1, 1);
                    setLevel(0);
                    drawLines(g, "$" + bonusAmount, 64, v1, 1);
                    if (keysPressed != 0) {
                        comboCount++;
                        rewardPending = false;
                    }
                }
            }
            // dialogOpen is set only around this overlay draw. The return skips paddle input and
            // ball physics while the dialog is shown.
            dialogOpen = true;
            drawOverlay(g);
            dialogOpen = false;
            return;
        } else if (comboCount == 1) {
            bottomText = "";
            loadingScreen = true;

            g.setColor(0xFFAAAAFF);
            drawLabel(g, strings[41], 64, 82, 1);
            messageActive = false;
            if ((keysPressed & 0x401010) != 0) {
                lastInputMs++;
                messageActive = true;
                comboCount++;
                // Keeps only the 0x1000 bit of this frame's keys. The fire test further down still
                // passes, so the start press also launches. The 0x400000 bit that pauses at the
                // end of the frame is dropped.
                keysPressed = 0x1000;
            }
            dialogOpen = true;
            drawOverlay(g);
            dialogOpen = false;
        }

        if (messageActive) {
            musicOn = true;
        } else {
            bottomText = "";
        }
        if (currentLevel.queueHead != currentLevel.queueTail) {
            currentLevel.processQueue();

            Dispatcher.play(6, 1);
        }

        // The 0x2000 flag means the paddle is waiting for a new ball. While it is set, steering
        // and firing are ignored until player.timer reaches 0.
        if ((player.flags & 0x2000) == 0) {
            if ((keysHeld2 & 0x804) != 0) {
                player.steer(false);
            } else {
                if ((keysHeld2 & 0x2008) != 0) {
                    player.steer(true);
                }
            }
            if ((keysPressed & 0x401010) != 0) {
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }

                messageActive = true;
                GameTables.fireHeld = true;
                player.accelerate();

                // Shooting is allowed only with a ball held and only after the start prompt has
                // passed.
                if (player.target != null && comboCount > 1) {
                    playerTouched = true;
                    player.shoot();
                }
            }
        } else {
            if (player.timer == 0) {
                System.gc();
                if ((player.flags & 0x2000) != 0) {
                    // A new ball appears at pixel (64, 108) and is attached to the paddle. npcs
                    // must have room for one more entry.
                    npcs[npcCount] = new Level(0x4000, 0x6C00, randomValue() / 3, randomValue());
                    player.target = npcs[npcCount++];
                }
                // Setting flags to 1 clears 0x2000, so normal control resumes next frame.
                player.flags = 1;
                player.flags2 = 1;
                player.x = 0x4000;
            }
        }

        // The speed is captured before player.update(). The pushes below use half of this value.
        ballSpeed = player.speed;
        player.update();
        g.setClip(0, 0, 128, 128);
        updateEnemies(g, true);
        drawArrow(g);
        drawStage(g);
        g.setClip(0, 0, 128, 128);
        currentLevel.stepAnimations();
        currentLevel.updateSpawns();
        if (!isLoaded) {
            for (int i = 0; i < npcCount; i++) {
                if (npcs[i] != player.target && !npcs[i].frozen) {
                    npcs[i].step();
                    npcs[i].integrate();
                    currentLevel.collideWithGrid(npcs[i]);
                    npcs[i].integrate();

                    currentLevel.collideWithGrid(npcs[i]);
                    // bounced becomes true once any part of the ball is below the paddle's y. This
                    // blocks the single reflection below until it is cleared.
                    npcs[i].bounced |= npcs[i].y + npcs[i].height > player.y;

                    if (npcs[i].collidesWith(player)) {

                        bossFacingLeft = !bossFacingLeft;
                        // Each paddle contact flips the boss's aiming side and freezes it for
                        // shakeLengths frames. The boss section counts this down only while a boss
                        // exists.
                        cooldown = shakeLengths[difficultyTier];
                        // If the ball hits from below the paddle line, its horizontal speed is
                        // reversed once, and only while it is falling.
                        if (npcs[i].y - npcs[i].radius > player.y) {
                            if (!npcs[i].bounced && npcs[i].vy > 0) {
                                npcs[i].bounced = true;
                                npcs[i].vx = -npcs[i].vx;
                            }
                        } else {
                            // Catching needs flag 0x2, no ball already held, and itemFlags bit
                            // 0x1000 clear. Catching records the horizontal offset from the paddle
                            // in vx instead of a speed.
                            if ((player.flags & 0x2) != 0 && player.target == null && (itemFlags & 0x1000) == 0) {
                                player.hitFlag = true;
                                player.hitCooldown = -3;
                                player.hitDir = 1;
                                player.target = npcs[i];
                                npcs[i].vx = npcs[i].x - player.x;
                                npcs[i].vy = 0;
                            } else {
                                npcs[i].bounced = false;
                                // The deflection grows with the distance from the paddle centre:
                                // twice the offset, times the ball's scale, divided by the
                                // paddle's half width.
                                if (npcs[i].push((npcs[i].x - player.x << 1) * npcs[i].scale / player.halfWidth, ballSpeed >> 1, true)) {

                                    player.hitFlag = true;
                                    if (i == 0) {
                                        playerTouched = true;
                                    }
                                    player.hitCooldown = -3;
                                    player.hitDir = 1;
                                }
                            }
                        }
                    }
                    if (npcs[i] != null) {
                        npcs[i].draw(g);
                    }
                    // The bomb floor at y 0x7F00 (127 px) saves one ball. It reverses vy and is
                    // used up.
                    if (bombActive && npcs[i].y + npcs[i].height > 0x7F00) {
                        bombActive = false;
                        npcs[i].vy = -npcs[i].vy;
                        npcs[i].y = 0x7F00 + npcs[i].height;
                    }

                    // In title mode, extra balls are removed once they rise near the top. The last
                    // ball swaps into slot i, and i-- makes the loop check that slot again.
                    if (atTitle && i != 0 && npcs[i].y - npcs[i].height <= 3328) {
                        if (--npcCount > 0) {
                            npcs[i] = npcs[npcCount];
                            npcs[npcCount] = null;
                            i--;
                        }
                    }
                    // A ball is lost when its top passes 0x8000, the bottom edge.
                    if (npcs[i].y - npcs[i].height > 0x8000) {

                        // In title mode, losing the first ball ends the round. All balls are
                        // cleared, a defeat is counted, and the rest of the frame is skipped.
                        if (atTitle && (i == 0)) {
                            for (int j = 1; j < npcCount; j++) {
                                npcs[j] = null;
                            }
                            npcCount = 0;
                            defeats++;

                            return;
                        }
                        // Lost balls are removed by swapping in the last one. When the last ball
                        // goes, 1000 is charged if blocks remain, and money never goes below 0.
                        if (--npcCount <= 0) {
                            if (Level2.occupiedCount > 0) {
                                money -= 1000;
                            }
                            if (money < 0) {
                                money = 0;
                            }
                            break;
                        }
                        npcs[i] = npcs[npcCount];
                        npcs[npcCount] = null;
                        i--;
                    }
                } else {
                    if (npcs[i].frozen) {
                        npcs[i].draw(g);
                    } else {
                        // Keep the held ball within the paddle's width
                        int v1 = player.x - (jumpHeights[player.laneIndex] >> 1 << 8);
                        int v2 = player.x + (jumpHeights[player.laneIndex] >> 1 << 8);
                        if (v1 > npcs[i].x) {
                            npcs[i].x = v1;
                        }
                        if (v2 < npcs[i].x) {
                            npcs[i].x = v2;
                        }

                        // The box grows to cover the held ball with a 256 (1 px) margin. Only held
                        // balls outside loading and title screens add to it.
                        if (!loadingScreen && !atTitle) {
                            if (clipLeft > npcs[i].x - npcs[i].radius - 256) {
                                clipLeft = npcs[i].x - npcs[i].radius - 256;
                            }
                            if (clipRight < npcs[i].x + npcs[i].radius + 256) {
                                clipRight = npcs[i].x + npcs[i].radius + 256;
                            }
                            if (clipTop > npcs[i].y - npcs[i].radius - 256) {
                                clipTop =
                                        npcs[i].y - npcs[i].radius - 256;
                            }
                            if (clipBottom < npcs[i].y + npcs[i].radius + 256) {
                                clipBottom =
                                        npcs[i].y + npcs[i].radius + 256;
                            }
                        }
                        npcs[i].draw(g);
                    }
                }
            }
        }

        stageLogic:
        {
            if (atTitle) {
                if (levelNumber == 49 && !bossIntroShown && !cheatsUsed) {
                    bossIntroShown = true;
                    startLevel2(splitFields(strings[69]));
                    gameState = 33;
                    pageCount = 5;
                    lastStageIntro = true;
                }

                switch (gameMode) {

                    case 0: {
                        if (currentSheet == null) {
                            System.gc();
                            currentSheet = Sprite.loadSprite(0);
                        }

                        if (heroAnim == null) {
                            heroAnim = new Actor(currentSheet);
                            heroAnim.setPose(0);
                            mapX = 0xD00;
                            mapY = 0x1400;
                            scrollDirX = 0;
                            scrollDirY = 0;
                            phase = 0;
                        }

                        if (phase != 3) {
                            drawWorld(g);
                        }

                        // Tiles are 2560 (10 px) wide and 1280 (5 px) tall. The start point 0xD00,
                        // 0x1400 is column 1, row 4.
                        int tileX = mapX / 2560;
                        int tileY = mapY / 1280;
                        switch (phase) {
                            case 0:
                                if (messageActive) {
                                    phase = 4;
                                }
                                break;
                            case 1:
                                heroAnim.setPose(1);
                                if (elapsedTicks >= 10) {
                                    if (tileX - 1 >= 0) {
                                        // Writing to row tileY - 4 needs tileY of at least 4. The
                                        // patrol below turns around at row 4, which keeps this in
                                        // range.
                                        currentLevel.tileGrid[tileX - 1][tileY - 4] = 1;
                                    } else {
                                        mapX += 1024;
                                    }
                                    phase = 4;
                                }
                                break;
                            case 2:
                                heroAnim.setPose(2);
                                if (elapsedTicks >= 20) {
                                    phase = 4;
                                }
                                break;
                            case 3:
                                if (elapsedTicks == 4) {
                                    placeActor(0, mapX + 0x900, mapY + 0xD00);
                                } else {
                                    if (elapsedTicks == 6) {
                                        placeActor(1, mapX + 0x900, mapY + 0xD00);
                                    } else {
                                        if (elapsedTicks == 8) {
                                            placeActor(2, mapX + 0x900, mapY + 0xD00);
                                        } else {
                                            if (elapsedTicks == 10) {
                                                placeActor(3, mapX + 0x900, mapY + 0xD00);
                                            } else if (elapsedTicks >= 30) {
                                                Dispatcher.play(1, 1);
                                                ballSpeed = 0;
                                                if (!cashBonus) {
                                                    money += 0;
                                                }
                                                heroAnim = null;
                                                clearSprites();
                                                lastFrameTime = 0;
                                                cutsceneStep = 1;
                                                gameState = 51;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (defeats > 0) {
                                    Dispatcher.play(4, 1);
                                    ballSpeed = 0;
                                    heroAnim = null;
                                    currentSheet = null;
                                    gameState = 29;
                                    return;
                                }

                                heroAnim.setPose(0);

                                // scrollDirX 0 moves right and 1 moves left by 512 (2 px) per
                                // frame. With scrollDirX 2 the hero moves vertically, and
                                // scrollDirY 0 moves down and 1 moves up.
                                if (scrollDirX == 0) {
                                    mapX += 512;
                                } else {
                                    if (scrollDirX == 1) {
                                        mapX -= 512;
                                    } else {
                                        if (scrollDirY == 0) {
                                            mapY += 512;
                                        } else {
                                            if (scrollDirY == 1) {
                                                mapY -= 512;
                                            }
                                        }
                                    }
                                }

                                // The next six tests turn the patrol. Rows run from 4 down to 19
                                // and back, and columns from 1 to 9. When a vertical leg ends on a
                                // row boundary, the next horizontal direction is chosen by the
                                // column.
                                if (scrollDirX == 2 && scrollDirY == 1 && mapY == tileY * 1280) {
                                    scrollDirX = tileX == 1 ? 0 : 1;
                                }
                                if (scrollDirX == 0 && tileX >= 9) {
                                    scrollDirX = 2;
                                }
                                if (scrollDirX == 1 && tileX < 1) {
                                    tileX++;
                                    mapX += 1024;
                                    scrollDirX = 2;
                                }
                                if (scrollDirX == 2 && scrollDirY == 0 && tileY != mapY / 1280) {
                                    scrollDirX = tileX == 1 ? 0 : 1;
                                }
                                if (scrollDirY == 0 && tileY + 1 >= 20) {
                                    scrollDirY = 1;
                                }
                                if (scrollDirX < 2 && scrollDirY == 1 && tileY == 4) {
                                    scrollDirY = 0;
                                }

                                byte cell;
                                if ((cell = currentLevel.tileAt(tileX, tileY)) == 0) {
                                    phase = 1;
                                    elapsedTicks = 0;
                                }

                                if (npcCount == 0) {
                                    player.addFlag(0x2000);
                                }
                                break;
                        }
                        if (currentLevel.collideInRect(npcs[0], mapX - 0xD80, mapY - 0x1B00, 0x1B00, 0x1B00)) {
                            if (phase != 2 && phase != 3) {
                                hitCount++;
                                // Ten hits start the phase 3 cutscene. Actor frames 0 to 3 are
                                // placed on ticks 4, 6, 8 and 10, and the mode is left at tick 30.
                                if (hitCount >= 10) {
                                    phase = 3;
                                    currentSheet = null;
                                    System.gc();
                                    initSprites();
                                    placeActor(0, mapX + 0x900, mapY + 0xD00);
                                } else {
                                    phase = 2;
                                }
                                // Set to 2 so the increment below makes it 3, just before the
                                // cutscene's first placement at tick 4.
                                elapsedTicks = 2;
                            }
                        }
                        elapsedTicks++;
                        break stageLogic;
                    }
                    case 1:
                        if (mainSprite == null) {
                            if (mainSprite == null) {
                                mainSprite = Sprite.loadSprite(1);
                            }
                            if (heroSheet == null) {
                                heroSheet = Sprite.loadSprite(3);
                            }

                            if (enemySheet == null) {
                                enemySheet = Sprite.loadSprite(2);
                            }

                            targetX = 0x1E00;
                            targetY = 0x2800;
                            targetRadius = 0x1600;
                            stepDir = 1;
                            subPhase = 0;
                            scrollDirY = 1;
                            hitCount = 0;
                            targetHit = false;
                        }
                        // primed skips drawWorld on the first frame after this mode starts.
                        // Subphase 2 clears it again.
                        if (primed) {
                            drawWorld(g);
                        } else {
                            primed = true;
                        }
                        animFrame++;
                        switch (subPhase) {
                            case 0:
                                if (!messageActive) {
                                    break;
                                }
                                if ((animFrame & 1) == 0) {
                                    targetFrame = 0;
                                } else {
                                    targetFrame = 1;
                                }

                                // The target bounces between x 0x2300 and 0x5500 in steps of 0x80,
                                // and between y 0x2800 and 0x3C00 in steps of 0x100.
                                targetX += 0x80 * stepDir;
                                targetY += 0x100 * scrollDirY;
                                if (stepDir == 1 && targetX >= 0x5500) {
                                    stepDir = -1;
                                } else {
                                    if (stepDir == -1 && targetX <= 0x2300) {
                                        stepDir = 1;
                                    }
                                }

                                if (scrollDirY == 1 && targetY >= 0x3C00) {
                                    scrollDirY = -1;
                                } else {
                                    if (scrollDirY == -1 && targetY <= 0x2800) {
                                        scrollDirY = 1;
                                    }
                                }

                                if (npcCount == 0) {
                                    player.addFlag(0x2000);
                                    animFrame = 0;
                                    subPhase = 3;
                                    freeBuffers();
                                    ballSpeed = 0;
                                    gameState = 29;
                                }

                                if (npcs[0] != player.target) {
                                    // The ball's test point is 0x300 (3 px) right of and below its
                                    // position.
                                    if (isInCircle(targetX, targetY, npcs[0].x + 0x300, npcs[0].y + 0x300, targetRadius)) {
                                        if (!npcs[0].frozen) {
                                            targetFrame = 2;
                                            npcs[0].vx = 0;
                                            npcs[0].vy = 0;
                                            npcs[0].frozen = true;
                                            npcs[0].scale = 0;
                                            animFrame = 0;
                                            hitCount++;
                                            targetHit = true;
                                            if (hitCount >= 10) {
                                                player.target = npcs[0];
                                                subPhase = 2;
                                                initSprites();
                                                placeActor(0, targetX, targetY);
                                            } else {
                                                subPhase = 1;
                                            }
                                        }
                                    } else {
                                        if (isInCircle(targetX, targetY, npcs[0].x + 0x300, npcs[0].y + 0x300, targetRadius)) {
                                            if (!npcs[0].frozen) {
                                                npcs[0].vx = 0;
                                                npcs[0].vy = 0;
                                                npcs[0].frozen = true;
                                                animFrame = 0;
                                                targetHit = false;
                                                subPhase = 1;
                                            }
                                        } else {
                                            npcs[0].frozen = false;
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if (animFrame >= 2 && animFrame < 10) {
                                    // Frames 2 to 9 fade from red toward white. Green and blue are
                                    // 50 to 225.
                                    g.setColor(255, animFrame * 25, animFrame * 25);
                                    g.fillRect((targetX >> 8) - 3, (targetY >> 8) + 18, 6, 4);
                                    for (int i = 0; i < 3; i++) {
                                        g.drawLine((targetX >> 8) - 18 + i, (targetY >> 8) + 13 - i, (targetX >> 8) - 15 + i, (targetY >> 8) + 16 - i);
                                        g.drawLine((targetX >> 8) - 18 + i, (targetY >> 8) + 13 - i - 1, (targetX >> 8) - 15 + i, (targetY >> 8) + 16 - i - 1);
                                    }

                                    for (int i = 0; i < 3; i++) {
                                        g.drawLine((targetX >> 8) + 18 - i, (targetY >> 8) + 13 - i, (targetX >> 8) + 15 - i, (targetY >> 8) + 16 - i);
                                        g.drawLine((targetX >> 8) + 18 - i, (targetY >> 8) + 13 - i - 1, (targetX >> 8) + 15 - i, (targetY >> 8) + 16 - i - 1);
                                    }
                                }
                                if (animFrame >= 10 && animFrame < 20) {
                                    if (targetHit) {
                                        targetFrame = 3;
                                    }
                                    g.setColor((animFrame - 10) * 25, 255, (animFrame - 10) * 25);
                                    g.setClip(9, 14, 110, 115);
                                    drawTrack(g, -18, 11, -112, 105, 1);
                                    g.fillRect((targetX >> 8) - 3, (targetY >> 8) + 20, 6, 120);
                                    drawTrack(g, 17, 11, 111, 105, -1);
                                    g.setClip(0, 0, 128, 128);
                                }
                                if (animFrame >= 20 && animFrame < 30) {
                                    // For frames 20 to 29 the color alternates white and red each
                                    // frame, and checkHit runs on every one of these frames.
                                    g.setColor(animFrame % 2 == 0 ? 0xFFFFFF : 0xFF0000);
                                    g.setClip(9, 14, 110, 115);
                                    drawTrack(g, -18, 11, -112, 105, 1);
                                    g.fillRect((targetX >> 8) - 3, (targetY >> 8) + 20, 6, 120);
                                    drawTrack(g, 17, 11, 111, 105, -1);
                                    g.setClip(0, 0, 128, 128);
                                    checkHit();
                                }

                                if (animFrame == 1) {
                                    // On the first frame one of three exits is picked at random.
                                    // Each stores a launch velocity of speed about 1536, straight
                                    // down or diagonal at 1086 per axis.
                                    switch ((int) Math.abs(random.nextLong() % 3)) {
                                        case 0:
                                            npcs[0].x = targetX - 0x1000;
                                            npcs[0].y = targetY + 0xB00;
                                            launchVelX = -1086;
                                            launchVelY = 1086;
                                            break;
                                        case 1:
                                            npcs[0].x = targetX - 0x100;
                                            npcs[0].y = targetY + 0x1000;
                                            launchVelX = 0;
                                            launchVelY = 1535;
                                            break;
                                        case 2:
                                            npcs[0].x = targetX + 0x1000;
                                            npcs[0].y = targetY + 0xB00;
                                            launchVelX = 1086;
                                            launchVelY = 1086;
                                            break;
                                    }
                                }

                                // At frame 40 the ball launches at three quarters of the stored
                                // velocity. For example, -1086 * 3 / 4 truncates to -814 and 1535
                                // * 3 / 4 gives 1151.
                                if (animFrame >= 40) {
                                    npcs[0].vx = launchVelX * 3 / 4;
                                    npcs[0].vy = launchVelY * 3 / 4;
                                    subPhase = 0;
                                    npcs[0].scale = 0x480;
                                    npcs[0].frozen = false;
                                }
                                npcs[0].draw(g);
                                break;
                            case 2:
                                primed = false;

                                if (animFrame == 3) {
                                    placeActor(0, targetX, targetY);
                                } else {
                                    if (animFrame == 3) {
                                        placeActor(1, targetX, targetY);
                                    } else {
                                        if (animFrame == 5) {
                                            placeActor(2, targetX, targetY);
                                        } else {
                                            if (animFrame == 7) {
                                                placeActor(3, targetX, targetY);
                                            } else if (animFrame >= 15) {
                                                freeBuffers();
                                                clearSprites();
                                                cutsceneStep = 1;
                                                lastFrameTime = 0;
                                                Dispatcher.play(1, 1);
                                                gameState = 51;
                                            }
                                        }
                                    }
                                }
                                break;

                            case 3:
                                if (animFrame == 5) {
                                    freeBuffers();
                                    ballSpeed = 0;
                                    gameState = 29;
                                    comboCount = 0;
                                }
                                break;
                        }
                        break stageLogic;

                    case 2:
                        if (comboCount <= 2) {
                            defeats = 120;
                        }

                        if (!repaintNeeded) {
                            // defeats is reused in this mode as the period in frames between row
                            // pushes. It starts at 120 and drops by 3 per push (120, 117, 114 and
                            // so on), so rows arrive faster. elapsedTicks == 2 forces one push
                            // early in the round.
                            repaintNeeded = (((elapsedTicks + 2) % defeats == 0) && messageActive) || elapsedTicks == 2;
                        }

                        // A push happens only when it is due and the first ball is below y 0x5A00
                        // (90 px).
                        if (repaintNeeded && npcs[0].y > 0x5A00) {

                            hitCount++;
                            repaintNeeded = false;
                            defeats -= 3;

                            // Rows are copied from the bottom upward, so each row is read before
                            // it is overwritten. Row 0 is then refilled below, and the bottom row
                            // is lost.
                            for (int row = Level2.mapHeight - 1; row > 0; --row) {
                                for (int col = 0; col < Level2.mapWidth; col++) {
                                    currentLevel.tileGrid[col][row] = currentLevel.tileGrid[col][row - 1];
                                    currentLevel.itemGrid[col][row] = currentLevel.itemGrid[col][row - 1];
                                }
                            }
                            ++Level2.activeItemY;
                            if (hitCount < 20) {
                                for (int col = 0; col < Level2.mapWidth; col++) {
                                    currentLevel.tileGrid[col][0] = 4;
                                    currentLevel.itemGrid[col][0] = 0;
                                }

                                int previousLane = lastLane;
                                lastLane = (int) Math.abs(random.nextLong() % Level2.mapWidth);
                                // Every fourth push puts tile 9 with item 4 in the random lane.
                                // Another lane away from it gets tile 24.
                                if (hitCount % 4 == 0) {
                                    currentLevel.tileGrid[lastLane][0] = 9;
                                    currentLevel.itemGrid[lastLane][0] = 4;
                                }

                                nextLane = lastLane;

                                // The loop ends only when it finds a column that differs from
                                // lastLane and is at least two columns away from the previous
                                // lastLane. mapWidth has to leave such a column free.
                                while (nextLane == lastLane || Math.abs(nextLane - previousLane) < 2) {
                                    nextLane = (int) Math.abs(random.nextLong() % Level2.mapWidth);
                                }

                                currentLevel.tileGrid[nextLane][0] = 24;
                            } else {
                                for (int col = 0; col < Level2.mapWidth; col++) {
                                    currentLevel.tileGrid[col][0] = 0;
                                    currentLevel.itemGrid[col][0] = 0;
                                }
                            }
                        }

                        // The round is lost when no balls remain or when any tile reaches the
                        // bottom-left cell.
                        if (npcCount == 0 || currentLevel.tileGrid[0][Level2.mapHeight - 1] != 0) {
                            player.addFlag(0x2000);
                            Dispatcher.play(4, 1);
                            ballSpeed = 0;
                            gameState = 8;
                        }

                        if (hitCount >= 20 && Level2.occupiedCount == 0 && blockFlags == 0 && arrowY == -1) {
                            Dispatcher.play(1, 1);
                            money += 0;
                            ballSpeed = 0;
                            lastFrameTime = 0;
                            cutsceneStep = 1;
                            gameState = 51;
                        }

                        break stageLogic;

                    case 3:
                        if (bonusSheet == null) {
                            if (bonusSheet == null) {
                                bonusSheet = Sprite.loadSprite(4);
                            }
                            if (numberSprite == null) {
                                numberSprite = Sprite.loadSprite(5);
                            }

                            if (exhaustSprite == null) {
                                exhaustSprite = Sprite.loadSprite(6);
                            }

                            hitCount = 0;
                            targetX = 0x1E00;
                            targetY = 0x3000;
                            subPhase = 0;
                            stepDir = 1;
                            targetFrame = 0;
                            cycleCount = 0;
                            digitFrames = new int[3];
                            digitFrames[0] = digitFrames[1] = digitFrames[2] = 2;
                        }
                        if (subPhase < 3) {
                            drawWorld(g);
                        }

                        animFrame++;
                        switch (subPhase) {
                            case 0:
                                if (!messageActive) {
                                    break;
                                }

                                // The target slides between x 0x1E00 and 0x5A00 in steps of 0x100
                                // (1 px).
                                targetX += 0x100 * stepDir;

                                if (stepDir == 1 && targetX >= 0x5A00) {
                                    stepDir = -1;
                                } else {
                                    if (stepDir == -1 && targetX <= 0x1E00) {
                                        stepDir = 1;
                                    }
                                }
                                break;
                            case 1:
                                // cycleCount rises every third frame. The reels spin while it is 3
                                // to 7 and stop at 8.
                                if (animFrame % 3 == 0) {
                                    cycleCount++;
                                }

                                if (cycleCount > 2 && cycleCount < 8) {
                                    for (int i = 0; i < 3; i++) {
                                        // Each reel steps by its index plus one, modulo 3, so
                                        // every entry stays in 0..2.
                                        digitFrames[i] = (digitFrames[i] + i + 1) % 3;
                                    }
                                } else {
                                    if (cycleCount == 8) {
                                        int i;
                                        // i is 0..99. The five outcomes have chances of 10%, 15%,
                                        // 25%, 25% and 25%.
                                        if ((i = Math.abs(random.nextInt() % 100)) < 10) {
                                            digitFrames[0] = 2;
                                            digitFrames[1] = 0;
                                            digitFrames[2] = 2;
                                            drawGroup(7);
                                        } else {
                                            if (i < 25) {
                                                digitFrames[0] = 2;
                                                digitFrames[1] = 2;
                                                digitFrames[2] = 2;
                                                drawGroup(9);
                                            } else {
                                                if (i < 50) {
                                                    digitFrames[0] = 0;
                                                    digitFrames[1] = 0;
                                                    digitFrames[2] = 0;
                                                    drawGroup(11);
                                                } else {
                                                    if (i < 75) {
                                                        digitFrames[0] = 0;
                                                        digitFrames[1] = 0;
                                                        digitFrames[2] = 2;
                                                        drawGroup(5);
                                                    } else {
                                                        digitFrames[0] = 0;
                                                        digitFrames[1] = 2;
                                                        digitFrames[2] = 0;
                                                        drawGroup(2);
                                                    }
                                                }
                                            }
                                        }
                                        cycleCount = 0;
                                        subPhase = 0;
                                    }
                                }
                                break;
                            case 2:
                                if (animFrame == 1) {
                                    drawGroup(12);
                                }

                                if (animFrame % 4 < 2) {
                                    targetFrame = 0;
                                } else {
                                    targetFrame = 1;
                                }

                                if (animFrame > 20) {
                                    targetFrame = 0;
                                    subPhase = 0;
                                }
                                break;
                            case 3:
                                if (animFrame == 3) {
                                    placeActor(0, targetX, targetY);
                                } else {
                                    if (animFrame == 4) {
                                        placeActor(1, targetX, targetY);
                                    } else {
                                        if (animFrame == 5) {
                                            placeActor(2, targetX, targetY);
                                        } else {
                                            if (animFrame == 6) {
                                                placeActor(3, targetX, targetY);
                                            } else if (animFrame > 15) {
                                                Dispatcher.play(1, 1);
                                                ballSpeed = 0;
                                                freeSprites();
                                                clearSprites();
                                                if (!cashBonus) {
                                                    money += 0;
                                                }
                                                cutsceneStep = 1;
                                                lastFrameTime = 0;
                                                gameState = 51;
                                            }
                                        }
                                    }
                                }
                                break;
                        }

                        // The hit box is 0x2100 by 0x2E00 (33 by 46 px) and starts 0x1980 left of
                        // and 0x2400 above the target. Hits made while the reels spin are not
                        // counted.
                        if (subPhase != 3 && currentLevel.collideInRect(npcs[0], targetX - 0x1080 - 0x900, targetY - 0x1700 - 0xD00, 0x2100, 0x2E00)) {
                            if (subPhase != 1) {
                                hitCount++;
                            }

                            if (hitCount >= 10) {
                                subPhase = 3;
                                animFrame = 0;
                                initSprites();
                            } else {
                                subPhase = 1;
                            }
                        }

                        if (npcCount == 0 && subPhase != 3) {
                            ballSpeed = 0;
                            comboCount = 0;
                            freeSprites();
                            gameState = 29;
                        }

                        break stageLogic;

                    case 4:
                        // Picks the tier from hitCount: tier 2, tier 3 for 1 or 2 hits, and tier 4
                        // above 2. A comboCount of 1 forces tier 3.
                        if (hitCount > defeats) {
                            difficultyTier = 2;

                            if (hitCount > 0 && hitCount < 3) {
                                difficultyTier = 3;
                            }

                            if (hitCount > 2) {
                                difficultyTier = 4;
                            }

                            if (difficultyTier > 4) {
                                difficultyTier = 4;
                            }
                        }

                        if (comboCount == 1) {
                            difficultyTier = 3;
                        }
                        break;

                    case 5:
                        break;

                    case 6:
                        break;

                    case 7:
                        break;

                    case 8:
                        break;

                    case 9:
                        break;

                    // Modes 0 to 3 and any unlisted value leave stageLogic here. Only modes 4 to 9
                    // reach the boss section after the switch.
                    default:
                        break stageLogic;
                }

                if (boss != null) {
                    // The exact value 0x2000 is required, with no other flag bits. The new ball is
                    // attached to the player paddle.
                    if (boss.timer == 0 && boss.flags == 0x2000) {
                        npcs[npcCount] = new Level(0x4000, 0x6C00, randomValue() / 3, randomValue());

                        player.target = npcs[npcCount++];
                        boss.flags2 = 1;
                        boss.flags = 1;
                        boss.x = 0x4000;
                    }

                    boss.update();
                    if (cooldown <= 0) {
                        if (boss.flags != 0x2000) {
                            int v2 = 0;

                            // The boss aims at the first ball's x, shifted by bossOffsets to the
                            // side chosen by bossFacingLeft, with a dead zone of ±0x200 (2 px). At
                            // tier 0 it moves 896 per frame (3.5 px) toward a point 512 (2 px)
                            // away.
                            if (bossFacingLeft ? boss.x - bossOffsets[difficultyTier] > npcs[0].x + 0x200 : boss.x + bossOffsets[difficultyTier] > npcs[0].x + 0x200) {
                                boss.x += -bossSpeeds[difficultyTier];
                                boss.speed = -1;
                            } else {
                                if (bossFacingLeft ? boss.x - bossOffsets[difficultyTier] < npcs[0].x - 0x200 : boss.x + bossOffsets[difficultyTier] < npcs[0].x - 0x200) {
                                    boss.x += bossSpeeds[difficultyTier];
                                    boss.speed = 1;
                                }
                            }

                            // The boss is kept between x 2304 (9 px) and 0x7A00 (122 px), and its
                            // speed is zeroed at either wall.
                            if (boss.x - (boss.halfWidth >> 1) < 2304) {
                                boss.x = 2304 + (boss.halfWidth >> 1);
                                boss.speed = 0;
                            } else if (boss.x + (boss.halfWidth >> 1) > 0x7A00) {
                                boss.x = 0x7A00 - (boss.halfWidth >> 1);
                                boss.speed = 0;
                            }
                        }
                    } else {
                        cooldown--;
                    }
                    drawWorld(g);

                    for (int i = 0; i < npcCount; i++) {
                        if (npcCount > 0) {
                            // Only rising balls can hit the boss.
                            if (npcs[i].vy < 0) {
                                if (npcs[i].collidesWith(boss)) {
                                    if (npcs[i].push((npcs[i].x - boss.x << 1) * npcs[i].scale / player.halfWidth, ballSpeed >> 1, false)) {
                                        playerTouched = false;
                                        boss.hitFlag = true;
                                        boss.hitCooldown = 3;
                                        boss.hitDir = -1;
                                    }
                                }
                            }
                        }
                    }
                }
                // The top of the first ball passing 4864 (19 px) scores a point. The balls are
                // cleared and the boss is flagged for a new serve.
                if (npcCount > 0 && npcs[0].y - npcs[0].height < 3072 + 1792) {
                    for (int i = 1; i < npcCount; i++) {
                        npcs[i] = null;
                    }
                    npcCount = 0;
                    hitCount++;
                    boss.addFlag(0x2000);
                    return;
                }
                if (npcCount == 0) {
                    if (boss.flags2 == 0x2000) {
                        player.x = 0x4000;
                    } else {
                        player.addFlag(0x2000);
                    }
                    // emptyTicks makes the sound play once per stretch without balls.
                    if (emptyTicks == 0) {
                        Dispatcher.play(4, 1);
                        emptyTicks = 1;
                    }
                } else {
                    emptyTicks = 0;
                }

                // Five points win. Without cashBonus the cutscene follows. With it, modes below 9
                // set endingStage 1 on the way to the mode advance, and mode 9 ends with cutscene
                // step 2. In both cash cases bonusPoints is paid.
                if (hitCount >= 5) {
                    Dispatcher.play(1, 1);
                    ballSpeed = 0;
                    if (!cashBonus) {
                        lastFrameTime = 0;
                        cutsceneStep = 1;
                        gameState = 51;
                    } else {
                        if (gameMode < 9) {
                            drawLines(g, strings[175], 64, 45, 1);
                            endingStage = 1;
                            cutsceneStep = 1;
                            gameState = 51;
                        } else {
                            cutsceneStep = 2;
                            lastFrameTime = 0;
                            gameState = 51;
                        }
                        money += bonusPoints;
                    }
                } else {
                    // Five defeats lose the match.
                    if (defeats >= 5) {
                        Dispatcher.play(4, 1);
                        ballSpeed = 0;
                        gameState = 29;
                    }
                }
            }
        }

        player.draw(g, false);

        if (bombActive) {
            // The band row changes every two flashPhase steps and cycles through the four rows.
            int v1 = flashPhase >> 1 & 3;
            g.setColor(bandColors[v1][0]);
            g.drawLine(9, 126, 117, 126);
            g.setColor(bandColors[v1][1]);
            g.drawLine(9, 127, 117, 127);
        }

        // The level is cleared when no blocks, block flags or arrow remain and the default effect
        // is negative. Levels ending in 2, 4, 6 or 8 first show their own text while
        // completedCount is below 1.
        if (Level2.occupiedCount == 0 && blockFlags == 0 && arrowY == -1 && !atTitle && Level2.defaultEffect < 0) {
            if (levelNumber % 10 == 4 && completedCount < 1) {
                startLevel2(splitFields(strings[60 + gameMode]));
                gameState = 33;
            } else {
                if (levelNumber % 10 == 2 && completedCount < 1) {
                    startLevel2(splitFields(strings[222 + gameMode * 3]));
                    gameState = 33;
                } else {
                    if (levelNumber % 10 == 6 && completedCount < 1) {
                        startLevel2(splitFields(strings[222 + gameMode * 3 + 1]));
                        gameState = 33;
                    } else {
                        if (levelNumber % 10 == 8 && completedCount < 1) {
                            startLevel2(splitFields(strings[222 + gameMode * 3 + 2]));
                            gameState = 33;
                        } else {
                            // The level end takes two passes. The first pass sets levelEnding and
                            // isLoaded, which stops ball updates, and may show the batch message.
                            // A later pass with levelEnding set, or any pass with levelNumber 50
                            // or above, takes the else branch and leaves the level.
                            if (levelNumber < 50 && !levelEnding) {
                                isLoaded = true;
                                levelEnding = true;
                                if (!atTitle) {
                                    if (levelCleared[levelNumber] && completedCount < 2) {
                                        boolean batchComplete = true;
                                        for (int i = 0; i < 10; i++) {
                                            // A batch is the ten levels gameMode * 10 to gameMode
                                            // * 10 + 9. The batch message is shown once per mode,
                                            // and the partial message is also shown once per mode.
                                            batchComplete &= levelCleared[i + gameMode * 10];
                                        }
                                        boostActive = true;
                                        if (batchComplete) {
                                            if (!clearedLevels[gameMode]) {
                                                if (gameMode != 4) {
                                                    startLevel2(splitFields(strings[80 + gameMode]));
                                                    gameState = 33;
                                                    boostActive = true;
                                                    clearedLevels[gameMode] = true;
                                                } else {
                                                    dialogText = strings[80 + gameMode];
                                                    dialogReturnState = 5;
                                                    gameState = 38;
                                                    clearedLevels[gameMode] = true;
                                                }
                                            }
                                        } else {
                                            if (!powerUpActive[gameMode]) {
                                                startLevel2(splitFields(strings[75 + gameMode]));
                                                gameState = 33;
                                                boostActive = true;
                                                powerUpActive[gameMode] = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                System.gc();
                                levelEnding = false;
                                lastFrameTime = 0;
                                Dispatcher.play(1, 1);
                                // The 2000 is paid only while firstRunDone is unset. Losing every
                                // ball sets it.
                                if (!firstRunDone) {
                                    money += 2000;
                                }
                                cutsceneStep = 0;
                                gameState = 51;
                                // The new facing depends on whether the paddle is right of x
                                // 0x5800 (88 px).
                                if (player.x > 0x5800) {
                                    facingLeft = false;
                                } else {
                                    facingLeft = true;
                                }

                                for (int i = 0; i < 4; i++) {
                                    GameTables.laneSlots[i] = -1;
                                    GameTables.laneStamps[i] = -1;
                                }
                                lastFrameTime = 0;

                                statusText = "";
                                bottomText = "";
                            }
                        }
                    }
                }
            }
        }

        // A life is lost only if blocks remain. The paddle is then reset to lane 2 and marked as
        // waiting with 0x2000.
        if (npcCount == 0 && (player.flags & 0x2000) == 0) {
            Dispatcher.play(4, 1);
            blockFlags = 0;
            arrowY = -1;
            if (!atTitle) {
                if (Level2.occupiedCount != 0) {
                    lives -= livesLost;
                    respawnTicks = 0;
                    velX = randomValue();
                    gameOver = true;
                    velY = 768;
                    startTime = 0;
                }
                currentLevel2 = -1;
                GameTables.running = false;
                player.laneIndex = 2;
                difficultyMul = 1;
                firstRunDone = true;
                for (int i = 0; i < 4; ++i) {
                    GameTables.laneSlots[i] = -1;
                    GameTables.laneStamps[i] = -1;
                }
                // -3 clears bit 0x2 and -9 clears bit 0x8 in both flag words.
                player.flags &= -3;
                player.flags &= -9;
                player.flags2 &= -3;
                player.flags2 &= -9;
                player.addFlag(0x2000);
                gameState = 52;
                messageActive = false;
            }
        }

        if (lives == 0) {
            Dispatcher.play(4, 1);
            ballSpeed = 0;
            gameState = 8;
            insertScore();
        }

        if ((keysPressed & 0x400000) != 0) {
            setPaused(true);
        }
    }
}
