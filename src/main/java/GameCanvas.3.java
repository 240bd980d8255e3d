import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that keeps the game state in static fields; drawScreen runs one frame of the screen
 * selected by state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean isLoaded = false;
    static int cutsceneStep = 0;
    static boolean cheatsUsed = false;
    int drawPending = 0;
    static int spareCount = 0;
    static int menuCursor = 0;
    /**
     * One background color per gameMode (set in case 21); the first entry is also the start value
     * of backColor.
     */
    static int[] palette = {-8105324, -14064746, -15164342, -5951183, -4359375};
    static int backColor = -8105324;
    static Random random = new Random();
    static int spareIndex = 0;
    static int lastStage = 0;
    static int menuIndex2 = 0;
    static int brickCount = 0;
    int loadFrame = 0;
    static Image overlayImage = null;
    Image backdropImage = null;
    static int blinkTimer = 0;
    static Image frameImage = null;
    static boolean doubledBonus = false;
    static int spareValue = 0;
    static int spareLimit = 0;
    static boolean spareFlag = false;
    static boolean spareSwitch = false;
    boolean optionsDirty = true;
    /**
     * Starts at -1 so the first loading frame makes it 0.
     */
    static int introStep = -1;
    static int loadStepTotal = 49;
    static int[] mainMenuIds;
    static int[] secondMenuIds;
    static int[] menuButtonIds;
    /**
     * Used in the level-end walk-off as a half width in pixels, indexed by player.jumpIndex.
     */
    static int[] jumpHeights = {19, 24, 31, 35, 39};
    static int menuItemCount = 0;
    int dialogReturnState = 0;
    static int confirmReturnState = 0;
    /**
     * -1 means no answer is pending; case 40 sets 0 when it returns.
     */
    int confirmResult = -1;
    String dialogText = null;
    static boolean confirmYes = false;
    static int currentTier = 0;
    static boolean introShown;
    static boolean creditsShown;
    static boolean boostActive;
    static boolean storyActive = false;
    static int bestTierUnlocked = 0;
    static int[] bonusNameIds;
    static int bonusType;
    static int bonusAmount;
    static int missCount = 0;
    static boolean bonusStageUnlocked = false;
    static long elapsedTime;
    static long lastFrameTime;
    static long animTimer;
    static int menuAnimTick;
    static int focusIndex;
    static Sprite assets;
    static ActorSlot[] actors;
    static boolean[] eventFlags;
    static Sprite currentSheet;
    static boolean[] levelCleared;
    static boolean[] powerUpActive;
    static boolean[] tierRewardShown;
    static Image arrowImage;
    static int arrowX;
    static int arrowY;
    static Sprite cameraSprite;
    static int ballSpeed;
    static int elapsedTicks;
    static Level2 currentLevel;
    static int levelNumber;
    static GameTables player;
    static int bonusStage = 0;
    static boolean bonusPending = false;
    static int gameMode = 0;
    static int pendingTier = -1;
    static boolean atTitle = false;
    static boolean cashBonus = false;
    static Npc[] npcs;
    static int npcCount;
    static int ownedMask = 0;
    static int lives = 10;
    static long money = 100L;
    static boolean facingLeft;
    static long[] scoreTable;
    public static boolean soundEnabled = true;
    static boolean bonusActive = false;
    static int continueCount;
    /**
     * Return state after a story page run; 5 is the default.
     */
    static int pageCount = 5;
    static int cachedLevel = 0;
    static int messageX;
    static int messageY;
    static int completedCount;
    static int hintIndex;
    static boolean trialNoticeShown = false;
    static String strRight = "";
    static String strLeft = "";
    static boolean lifeLost = false;
    static int bonusNextState = 0;
    static int bonusNextFlag = 0;
    static boolean redrawOnce = true;
    Image bgPanel = null;
    static boolean needsRepaint = true;
    private int lastMenuRow = 0;
    Image babeImage = null;
    /**
     * Starts at -1 so the first frame of case 36 makes it 0.
     */
    static int loadCounter = -1;
    static String resourcePath;
    static int[] resourceOffsets;
    static int resourceBase;
    static int[] resourceSizes;
    static byte[] ourBytes = null;
    static int dataOffset = 0;
    static int dataEnd;
    boolean needsRedraw = true;
    Image backgroundImage = null;
    static int flickerCount = 0;
    static int menuTimer = 0;
    Image loadingImage = null;
    private int lastState = -1;
    static boolean gameOver = false;
    static String[] strings;
    private static int layoutMode = 0;
    /**
     * fontColors is static, so it is already set when this instance field is built, even though it
     * is declared further down.
     */
    private Image[] digitImages = new Image[fontColors.length];
    static int keysPressed = 0;
    static int keysHeld = 0;
    /**
     * Starts in state 10, the one-time setup that falls into loading.
     */
    static int state = 10;
    static int previousState = 0;
    static boolean forceRedraw = false;
    static boolean messageOpen = false;
    static final int[][] fontColors = {{-1096969, -1}, {-11897906, -16711681}, {-16777216, -1}};
    int focusOption = -1;
    int introPanelStep = 0;
    static int difficultyMul = 1;
    static int endingStage = 0;

    // Key masks: 2097152 = back, 4198416 = confirm, 4194304 = left soft key only.
    final void drawScreen(Graphics g) {
        // + binds tighter than &, so the counter wraps from 255 back to 0.
        flickerCount = flickerCount + 1 & 0xFF;
        // 0x5F5E0FF is 99,999,999; money and lives are clamped every frame before anything reads
        // them.
        if (money > 0x5F5E0FFL) money = 0x5F5E0FFL;
        if (lives > 99) lives = 99;
        // Runs once per state change: one collection pass and one log line per transition.
        if (lastState != state) {
            System.gc();
            lastState = state;
            System.out.println("state : " + state);
        }
        // elapsedTime counts 1024 units per second; a new game starts it at 184320 (3:00), and
        // 168960 is 165 s. The notice is shown once, and the return skips the clip reset and
        // footer for this frame.
        if (!trialNoticeShown && levelNumber == 1 && elapsedTime < 168960L) {
            trialNoticeShown = true;
            state = 61;
            return;
        }

        switch (state) {
            case 5:
                renderFrame(g);
                break;
            // Pause menu. ballSpeed is the cursor here and indexes menuButtonIds.
            case 7: {
                if (elapsedTicks % 10 == 0) System.gc();
                strLeft = strings[115];
                strRight = strings[120];
                confirmResult = -1;
                forceRedraw = true;
                drawThemePreview(g);
                drawBackdrop(g);
                forceRedraw = false;

                currentLevel.render(g);
                player.draw(g, false);
                for (int i = 0; i < npcCount; i++)
                    npcs[i].draw(g);

                for (int i = 0; i < actors.length; i++)
                    if (actors[i] != null && actors[i].state != -1)
                        actors[i].view.draw(g, -1, 0, 0, true, false);

                if (arrowY != -1)
                    g.drawImage(arrowImage, arrowX >> 8, arrowY >> 8, 0);

                elapsedTicks++;
                forceRedraw = true;
                drawWorld(g);
                // The sound label is refreshed while the cursor is on it, so a toggle shows on the
                // next frame.
                if (ballSpeed == 1)
                    menuButtonIds[1] = soundEnabled ? 8 : 9;
                // An out-of-range cursor is reset to the first item instead of being used as an
                // index.
                if (ballSpeed < 0 || ballSpeed > 4)
                    ballSpeed = 0;
                else {
                    setLevel(0);
                    drawLines(g, strings[menuButtonIds[ballSpeed]], 65, 94, 1);
                }

                // selector arrows pulse every two frames
                int arrowBounce = (elapsedTicks % 4 < 2) ? 3 : 0;
                // The two arrows mirror each other around x = 64 (22 + 106 = 128); arrowBounce
                // pushes both 3 px outward on alternate pairs of frames.
                g.setColor(-16218881);
                g.drawLine(22 - arrowBounce, 96, 22 - arrowBounce, 103);
                g.drawLine(106 + arrowBounce, 96, 106 + arrowBounce, 103);
                g.drawLine(21 - arrowBounce, 96, 18 - arrowBounce, 99);
                g.drawLine(21 - arrowBounce, 103, 18 - arrowBounce, 100);
                g.drawLine(107 + arrowBounce, 96, 110 + arrowBounce, 99);
                g.drawLine(107 + arrowBounce, 103, 110 + arrowBounce, 100);
                g.setColor(-1);
                // Fills the arrow heads in white, one pixel shorter at each step away from the
                // shaft.
                for (int i = 1; i < 4; i++) {
                    g.drawLine(22 - i - arrowBounce, 96 + i, 22 - i - arrowBounce, 103 - i);
                    g.drawLine(106 + i + arrowBounce, 96 + i, 106 + i + arrowBounce, 103 - i);
                }
                if (playerPressed(4)) {
                    // Back together with the press forces the cursor to item 0, so play resumes,
                    // as with the back check below.
                    if ((keysPressed & 2097152) != 0)
                        ballSpeed = 0;
                    switch (ballSpeed) {
                        case 0:
                            setPaused(false);
                            break;
                        case 1:
                            soundEnabled = !soundEnabled;
                            if (soundEnabled) SoundPlayer.playSound(5, 1);
                            break;
                        case 2:
                            state = 20;
                            needsRedraw = true;
                            ballSpeed = 0;
                            // At the title the current mode is kept in pendingTier, so the
                            // continue item in case 20 can restore it; -1 means there is nothing
                            // to restore.
                            if (atTitle)
                                pendingTier = gameMode;
                            else
                                pendingTier = -1;
                            break;
                        case 3:
                            if (confirmResult == -1) {
                                confirmYes = false;
                                state = 40;
                                // The confirm screen comes back here on No and goes to state 0 on
                                // Yes.
                                confirmReturnState = 7;
                            }
                            break;
                    }
                }
                if ((keysPressed & 2097152) != 0)
                    setPaused(false);
                break;
            }
            // Continue screen: item 0 pays and retries, item 1 frees the sprites and goes to the
            // main menu.
            case 8: {
                currentLevel.render(g);
                strRight = strings[120];
                drawThemePreview(g);
                forceRedraw = true;
                drawBackdrop(g);
                forceRedraw = false;
                drawFrame(g, 5, 28, 117, 85);
                int y1 = 34;
                long cost;
                // A retry costs 200000, or all remaining money if that is less, and nothing at the
                // title; with 150000 the cost is 150000 and money ends at 0.
                if (!atTitle) {
                    cost = 200000L;
                    if (200000L > money)
                        cost = money;
                } else
                    cost = 0L;
                g.setColor(-1);
                if (cost != 0L)
                    y1 = drawString(g, strings[156] + " $" + cost, 64, 34, 1);
                setLevel(0);
                y1 = drawLines(g, strings[42], 64, y1, 1);
                int k1 = drawString(g, strings[43], 64, y1, 1);
                if (ballSpeed == 0) {
                    setLevel(0);
                    drawLines(g, strings[44], 36, k1, 1);
                    setLevel(1);
                    drawLines(g, strings[45], 92, k1, 1);
                } else {
                    setLevel(1);
                    drawLines(g, strings[44], 36, k1, 1);
                    setLevel(0);
                    drawLines(g, strings[45], 92, k1, 1);
                }
                setLevel(0);
                // Both key groups flip between the two answers, since there are only two.
                if ((keysPressed & 2052) != 0) {
                    SoundPlayer.playSound(2, 1);
                    ballSpeed = ballSpeed == 1 ? 0 : 1;
                }
                if ((keysPressed & 8200) != 0) {
                    SoundPlayer.playSound(2, 1);
                    ballSpeed = ballSpeed == 1 ? 0 : 1;
                }
                if ((keysPressed & 4198416) != 0) {
                    SoundPlayer.playSound(5, 1);
                    if (ballSpeed == 1) {
                        state = 13;
                        if (currentSheet != null) currentSheet = null;
                        freeBuffers();
                        freeSprites();
                        clearSprites();
                        System.gc();
                        state = 20;
                    } else {
                        // A retry restores 10 lives before the cost is charged.
                        lives = 10;
                        money -= cost;
                        System.gc();
                        // At the title the level is 50 + gameMode; otherwise the current level
                        // restarts.
                        if (atTitle)
                            startLevel(50 + gameMode);
                        else
                            startLevel(levelNumber);
                        state = 5;
                    }
                }
                break;
            }
            // This case has no break: after the one-time setup it falls through into case 36 in
            // the same frame, so the first pass through 36 raises loadCounter from -1 to 0.
            case 10: {
                g.setClip(0, 0, 128, 128);
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                initCanvas();
                loadingImage = loadImage(10);
                state = 36;
                lives = 10;
            }
            case 36: {
                loadCounter++;
                drawStage(g);
                // Loading starts only when loadCounter reaches 20, the 21st frame counted from 0.
                if (loadCounter == 20) {
                    // The save tables are allocated here, before loadGame is called.
                    scoreTable = new long[10];
                    eventFlags = new boolean[23];
                    levelCleared = new boolean[50];
                    powerUpActive = new boolean[5];
                    tierRewardShown = new boolean[5];
                    loadGame();
                    System.gc();
                    loadStrings(0);
                    // Only the first two fontColors pairs get digit images at this point.
                    digitImages[0] = loadFont2(fontColors[0][0], fontColors[0][1], false);
                    digitImages[1] = loadFont2(fontColors[1][0], fontColors[1][1], false);
                    drawTitle(g, loadFrame);
                    state = 11;
                }
                break;
            }
            case 11: {
                strRight = "";
                strLeft = "";
                if (forceRedraw) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    if (loadingImage != null) g.drawImage(loadingImage, (128 - loadingImage.getWidth()) / 2, 46, 0);
                    drawTitle(g, loadFrame);
                }
                // one loading step per frame
                introStep++;
                // introStep runs from 0 to 50: steps 0 to 7 set up tables and read the sprite
                // data, 8 to 46 unpack sprites 0 to 38, 47 does nothing, and 48 to 50 load the
                // last images and leave for state 13.
                switch (introStep) {
                    case 0:
                        GameTables.topSpeed = new int[4];
                        GameTables.curSpeed = new int[4];
                        GameTables.speedLocked = new int[4];
                        GameTables.speedCapped = new int[4];
                        for (int i6 = 0; i6 < 50; i6++)
                            levelCleared[i6] = false;
                        break;
                    case 1:
                        loadGame();
                        break;
                    case 2:
                        Sprite.loadArchive("/ss");
                        break;
                    case 3:
                        overlayImage = loadImage(12);
                        frameImage = loadImage(15);
                        break;
                    case 4:
                        break;
                    case 5:
                        currentLevel = null;
                        // Creates the 39 Sprite objects that steps 8 onward load into.
                        Sprite.sprites = new Sprite[39];
                        for (int i6 = 0; i6 < 39; i6++)
                            Sprite.sprites[i6] = new Sprite(i6);
                        System.gc();
                        break;
                    case 6:
                        // Must run before step 7, which reads resourcePath, resourceOffsets,
                        // resourceBase and resourceSizes.
                        loadResourceTable("/s");
                        break;
                    case 7: {
                        // total is the size of both blocks of all 39 sprites, read into one
                        // buffer.
                        int total = 0;
                        try {
                            for (int i6 = 0; i6 < 39; i6++)
                                total += resourceSizes[2 * i6] + resourceSizes[2 * i6 + 1];

                            InputStream resourceInputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                            // Skips to resourceBase plus the first sprite's offset; every later
                            // sprite is found through dataOffset inside ourBytes.
                            resourceInputStream.skip(resourceOffsets[0] + resourceBase);
                            System.gc();
                            dataEnd = resourceSizes[0];
                            ourBytes = new byte[total];
                            resourceInputStream.read(ourBytes);
                            resourceInputStream.close();
                            System.gc();
                        } catch (Exception e) {
                            System.out.println("Error on loading spritesA: " + e.getClass() + " " + e.toString() + " " + e.getMessage());
                        }
                        break;
                    }
                    default: {
                        int spriteIndex;
                        if ((spriteIndex = introStep - 8 + 0) < 39) {
                            try {
                                // sprites 28..36 are not unpacked here
                                if (spriteIndex != 36 && (spriteIndex < 28 || spriteIndex > 35))
                                    Sprite.sprites[spriteIndex].load(ourBytes, dataOffset, dataEnd, resourceSizes[2 * spriteIndex + 0 + 1]);
                                // The offset advances past both blocks of every sprite, including
                                // the skipped ones, so later sprites still start at their own
                                // data; for sizes {100, 40, 80, 20}, sprite 0 starts at 0 with
                                // dataEnd 100, and sprite 1 starts at 140 with dataEnd 220.
                                dataOffset += resourceSizes[2 * spriteIndex + 0] + resourceSizes[2 * spriteIndex + 0 + 1];
                                dataEnd = dataOffset + resourceSizes[2 * (spriteIndex + 1) + 0];
                            } catch (Exception e) {
                                System.out.println("Error on loading spritesB: " + e.getClass() + " " + e.toString() + " " + e.getMessage());
                            }
                            break;
                        }

                        switch (spriteIndex - 39) {
                            case 1:
                                bgPanel = loadImage(11);
                                break;
                            case 2:
                                // The packed data is dropped only at step 49, after all 39 sprites
                                // are unpacked.
                                ourBytes = null;
                                Sprite.applyPose18();
                                Sprite.applyPose15();
                                Sprite.applyPose23();
                                Sprite.applyPose0();
                                Sprite.applyPose2();
                                Sprite.applyPose7();
                                Sprite.applyPose10();
                                break;
                            case 3:
                                backgroundImage = loadImage(14);
                                state = 13;
                                isLoaded = true;
                                break;
                        }
                        break;
                    }
                }

                System.gc();

                // The bar grows from x = 39 by 50 * introStep / 49; at step 24 it ends at 63, and
                // at the last step, 50, it ends at 90.
                int barEnd = 39 + 50 * introStep / loadStepTotal;
                g.setColor(-1);
                g.drawLine(38, 123, barEnd, 123);

                // The loading image is needed only while this state runs.
                if (state == 13) {
                    loadingImage = null;
                    System.gc();
                }
                break;
            }
            // Builds the string-id tables for the menus once loading is done; case 47 overwrites
            // mainMenuIds[0..2] and must put back 0, 2 and 189.
            case 13:
                strRight = "";
                strLeft = "";
                System.gc();
                loadThemeImage(0);
                mainMenuIds = new int[8];
                mainMenuIds[0] = 0;
                mainMenuIds[1] = 2;
                mainMenuIds[2] = 189;
                mainMenuIds[3] = 11;
                mainMenuIds[4] = 12;
                mainMenuIds[5] = 104;
                mainMenuIds[6] = 105;
                mainMenuIds[7] = 49;
                secondMenuIds = new int[5];
                secondMenuIds[0] = 50;
                secondMenuIds[1] = 51;
                secondMenuIds[2] = 52;
                secondMenuIds[3] = 53;
                secondMenuIds[4] = 49;
                menuButtonIds = new int[4];
                menuButtonIds[0] = 48;
                if (soundEnabled)
                    menuButtonIds[1] = 8;
                else
                    menuButtonIds[1] = 9;
                menuButtonIds[2] = 107;
                menuButtonIds[3] = 49;
                // Reset because every menu reuses ballSpeed as its cursor.
                ballSpeed = 0;
                state = 75;
                needsRedraw = true;
                break;
            // Takes two frames: the first draws the splash, the second starts the level. Keys are
            // cleared so no press carries into the level.
            case 14:
                strRight = "";
                strLeft = "";
                keysHeld = 0;
                keysPressed = 0;

                if (ballSpeed == 0) {
                    drawSplash(g);
                    ballSpeed++;
                } else {
                    assets = Sprite.sprites[23];
                    cameraSprite = Sprite.sprites[15];
                    if (atTitle)
                        startLevel(50 + gameMode);
                    else
                        startLevel(levelNumber);
                    previousState = 14;
                    state = 5;
                    ballSpeed = 0;
                }
                break;

            // Time-bonus tally after a level; lastFrameTime holds the moment this screen was
            // entered, set by case 42.
            case 15: {
                strLeft = "";
                strRight = strings[209];
                g.setClip(0, 0, 128, 128);
                drawThemePreview(g);
                currentLevel.render(g);
                if (lastFrameTime == 0L) animTimer = 0L;
                // time bonus is counted down into money, at once after 7 seconds
                if (System.currentTimeMillis() - animTimer > 2000L && System.currentTimeMillis() - lastFrameTime <= 7000L) {
                    int tickDrain = (int) (System.currentTimeMillis() - lastFrameTime);
                    if (tickDrain > 0) {
                        if (elapsedTime - 10000 >= 0L) {
                            elapsedTime -= 10000L;
                            money += 100L;
                        } else {
                            int remainder = (int) (elapsedTime >> 10);
                            money += 10 * remainder;
                            elapsedTime = 0L;
                        }
                    } else {
                        elapsedTime = 0L;
                    }
                } else if (System.currentTimeMillis() - lastFrameTime > 7000L) {
                    money += (elapsedTime >> 10) * 10L;
                    elapsedTime = 0L;
                }
                drawFrame(g, 5, 8, 117, 118);
                setLevel(0);
                int textY = drawLines(g, strings[110], 64, 12, 1);
                if (!lifeLost) textY = drawString(g, strings[112], 64, textY, 1);
                setLevel(0);
                if (bonusAmount == 0 && bonusActive) textY = drawString(g, strings[108], 64, textY, 1);
                // Only levels up to 50 show the cleared-stage hint.
                if (levelNumber <= 50) {
                    if (!levelCleared[levelNumber] || Config.godMode) {
                        if (!Config.godMode) textY = drawString(g, strings[114], 64, textY, 1);
                    } else {
                        int imageY;
                        if (layoutMode != 3) {
                            textY = drawString(g, strings[113], 64, textY, 1);
                            imageY = 2 + drawString(g, strings[hintIndex], 64, textY, 1);
                        } else {
                            imageY = drawString(g, strings[hintIndex], 64, textY, 1);
                        }
                        g.drawImage(arrowImage, 64 - arrowImage.getWidth() / 2, imageY, 0);
                        textY = imageY + arrowImage.getHeight();
                    }
                }
                // The cast applies before the shift, so the long is cut to int first; 184320 shows
                // as 3:00.
                int displayTime = (int) elapsedTime >> 10;
                g.setClip(0, 0, 128, 128);
                String s = strings[86] + " " + displayTime / 60 + ":";
                if (displayTime % 60 < 10)
                    s = s + "0" + displayTime % 60;
                else
                    s = s + displayTime % 60;
                textY = drawString(g, s, 64, textY, 1);
                if (layoutMode != 3)
                    textY = drawString(g, strings[87], 64, textY, 1);
                s = " $" + money;
                drawLines(g, s, 64, textY, 1);
                lastFrameTime += 1L;
                // Confirm pays the rest at 10 per whole second, so 30720 units give 300, and
                // clears the timer.
                if ((keysPressed & 4198416) != 0) {
                    displayTime = (int) (elapsedTime >> 10);
                    money += 10 * displayTime;
                    elapsedTime = 0L;
                    strRight = "";
                    strLeft = "";
                    drawSplash(g);
                    state = 54;
                }
                break;
            }
            // Main menu with eight items; mainMenuIds[1] is set to 1 on every frame.
            case 20: {
                confirmResult = -1;
                strLeft = "";
                strRight = strings[120];
                mainMenuIds[1] = 1;
                menuItemCount = 8;
                drawSelector(g);
                if (playerPressed(8)) {
                    menuTimer = 0;
                    // With cheatsUsed set, the continue item starts a new game instead.
                    if (ballSpeed == 1 && cheatsUsed)
                        ballSpeed = 0;
                    switch (ballSpeed) {
                        case 0:
                            needsRedraw = true;
                            System.gc();
                            ballSpeed = 0;
                            atTitle = false;
                            Config.godMode = false;
                            menuAnimTick = -1;
                            focusOption = -1;
                            // The intro panels in case 34 appear only for the first new game;
                            // later ones go straight to level select.
                            if (!introShown) {
                                bonusNextState = 102;
                                bonusNextFlag = 1;
                                state = 34;
                                introShown = true;
                            } else {
                                state = 21;
                                focusOption = -1;
                            }
                            // 184320 is 180 s at 1024 units per second, shown as 3:00.
                            elapsedTime = 184320L;
                            difficultyMul = 1;
                            break;
                        case 1:
                            needsRedraw = true;
                            System.gc();
                            loadGame();
                            cashBonus = false;
                            if (pendingTier != -1) {
                                gameMode = pendingTier;
                                pendingTier = -1;
                            }
                            // Levels above 59 run in godMode; a gameMode above 4 means bonus stage
                            // gameMode - 5.
                            if (levelNumber > 59)
                                Config.godMode = true;
                            else if (gameMode > 4) {
                                bonusStage = gameMode - 5;
                                atTitle = true;
                                cashBonus = true;
                                bonusPending = true;
                                focusIndex = 3;
                            }
                            state = 14;
                            break;
                        case 2:
                            ballSpeed = 0;
                            state = 47;
                            break;
                        case 3:
                            state = 23;
                            loadThemeImage(0);
                            drawPending = 0;
                            ballSpeed = 0;
                            break;
                        case 4:
                            loadThemeImage(0);
                            state = 24;
                            ballSpeed = 0;
                            break;
                        case 5:
                            state = 43;
                            lastMenuRow = 0;
                            break;
                        case 6:
                            loadThemeImage(0);
                            state = 61;
                            break;
                        case 7:
                            if (confirmResult == -1) {
                                confirmYes = false;
                                state = 40;
                                confirmReturnState = 20;
                            }
                            break;
                    }
                    // Clears the press so it is not handled a second time.
                    keysPressed = 0;
                }
                break;
            }
            case 21: {
                strLeft = strings[115];
                menuAnimTick++;
                // focusIndex wraps within 0 to 7.
                if (focusIndex < 0)
                    focusIndex = 7;
                else if (focusIndex > 7)
                    focusIndex = 0;
                drawMenu(g, menuAnimTick);
                drawLevelSelect(g);
                if ((keysPressed & 4198416) != 0) {
                    focusOption = -1;
                    System.gc();
                    // An entry can be chosen only when its bit in ownedMask is set.
                    if ((ownedMask & (1 << focusIndex)) != 0) {
                        if (focusIndex == 1) {
                            state = 37;
                            loadThemeImage(0);
                        } else if (focusIndex == 7) {
                            ballSpeed = 0;
                            atTitle = false;
                            Config.godMode = true;
                            System.gc();
                            Config.godMode = true;
                            Level2.originX = 0;
                            Level2.originY = 0;
                            cashBonus = false;
                            state = 14;
                        } else if (focusIndex == 3) {
                            state = 49;
                            loadThemeImage(0);
                            bonusPending = true;
                        } else {
                            SoundPlayer.playSound(5, 1);
                            bonusPending = false;
                            ballSpeed = 0;
                            cashBonus = false;
                            atTitle = false;
                            Config.godMode = false;
                            // levelNumber starts at the mode's first level, so mode 2 gives 20.
                            levelNumber = gameMode * 10;
                            state = 50;
                            backColor = palette[gameMode];
                            // The portrait is reloaded only when the mode has changed since the
                            // last load.
                            if (babeImage == null || gameMode != cachedLevel) {
                                babeImage = null;
                                babeImage = loadImage(0 + gameMode);
                                cachedLevel = gameMode;
                            }
                            loadThemeImage(gameMode);
                            // Entering level 40 the first time costs 1000000. Setting
                            // bestTierUnlocked to 40 makes the charge happen only once, and
                            // without the money the dialog returns here.
                            if (levelNumber == 40 && bestTierUnlocked < 40)
                                if (money < 1000000L) {
                                    dialogText = strings[221];
                                    dialogReturnState = 21;
                                    state = 38;
                                } else {
                                    money -= 1000000L;
                                    dialogText = strings[156] + " $1000000";
                                    dialogReturnState = 50;
                                    state = 38;
                                    bestTierUnlocked = 40;
                                }
                        }
                    }
                } else {
                    if ((keysPressed & 2565) != 0) {
                        focusOption = -1;
                        SoundPlayer.playSound(2, 1);
                        focusIndex++;
                    }
                    if ((keysPressed & 40970) != 0) {
                        focusOption = -1;
                        SoundPlayer.playSound(2, 1);
                        focusIndex--;
                    }
                    if ((keysPressed & 2097152) != 0) {
                        SoundPlayer.playSound(5, 1);
                        ballSpeed = 0;
                        System.gc();
                        state = 20;
                        needsRedraw = true;
                    }
                }
                break;
            }
            case 23: {
                // Redraws only after a key press or a forced redraw; drawPending = 1 holds the
                // current page.
                if (drawPending == 0 || forceRedraw) {
                    drawPending = 1;
                    drawThemePreview(g);
                    int n4 = 20;
                    switch (ballSpeed) {
                        case 0:
                            strLeft = strings[172];
                            strRight = strings[209];
                            setLevel(0);
                            n4 = 7 + drawLines(g, strings[10], 64, 16, 1);
                            break;
                        case 4:
                            strLeft = strings[115];
                            strRight = strings[172];
                            break;
                        default:
                            strLeft = strings[115];
                            strRight = strings[209];
                            break;
                    }
                    g.setColor(16777215);

                    drawString(g, strings[200 + ballSpeed], 63, n4, 1);
                }

                if (keysPressed != 0) {
                    if ((keysPressed & 2097152) != 0)
                        ballSpeed--;
                    if ((keysPressed & 4198416) != 0)
                        ballSpeed++;

                    drawPending = 0;

                    // Stepping past page 4 or before page 0 leaves for the main menu.
                    if (ballSpeed == 5 || ballSpeed == -1) {
                        System.gc();
                        drawPending = 0;
                        ballSpeed = 0;
                        needsRedraw = true;
                        state = 20;
                        keysPressed = 0;
                    }
                }
                break;
            }
            // Five info pages, paged like case 23.
            case 24: {
                if (drawPending == 0 || forceRedraw) {
                    drawPending = 1;
                    drawThemePreview(g);
                    setLevel(0);
                    switch (ballSpeed) {
                        case 0: {
                            strLeft = strings[172];
                            strRight = strings[209];
                            int y1 = drawLines(g, strings[121], 64, 14, 1);
                            y1 = drawString(g, strings[122], 64, y1, 1);
                            y1 = drawString(g, strings[123], 64, y1, 1);
                            y1 += 2;
                            setLevel(0);
                            y1 = drawLines(g, strings[124], 64, y1, 1);
                            // The version shown comes from the MIDlet-Version property.
                            String v2 = ((MIDlet) cMIDlet.midlet).getAppProperty("MIDlet-Version");
                            y1 = drawString(g, strings[125] + " " + v2, 64, y1, 1);
                            drawString(g, strings[126], 64, y1, 1);
                            break;
                        }
                        case 1: {
                            strLeft = strings[115];
                            strRight = strings[209];
                            int y2 = drawLines(g, strings[127], 64, 14, 1);
                            y2 = drawString(g, strings[133], 64, y2, 1);
                            y2 += 2;
                            setLevel(0);
                            y2 = drawLines(g, strings[128], 64, y2, 1);
                            drawString(g, strings[132], 64, y2, 1);
                            break;
                        }
                        case 2: {
                            strLeft = strings[115];
                            strRight = strings[209];
                            int y3 = drawLines(g, strings[129], 64, 14, 1);
                            y3 = drawString(g, strings[135], 64, y3, 1);
                            y3 += 2;
                            setLevel(0);
                            y3 = drawLines(g, strings[130], 64, y3, 1);
                            drawString(g, strings[136], 64, y3, 1);
                            break;
                        }
                        case 3: {
                            strLeft = strings[115];
                            strRight = strings[209];
                            int y4 = drawLines(g, strings[211], 63, 14, 1);
                            y4 = drawString(g, strings[134], 64, y4, 1);
                            y4 += 2;
                            setLevel(0);
                            y4 = drawLines(g, strings[131], 63, y4, 1);
                            y4 = drawString(g, strings[137], 64, y4, 1);
                            y4 += 2;
                            setLevel(0);
                            y4 = drawLines(g, strings[210], 64, y4, 1);
                            y4 = drawString(g, strings[138], 64, y4, 1);
                            y4 += 2;
                            setLevel(0);
                            y4 = drawLines(g, strings[212], 64, y4, 1);
                            drawString(g, strings[139], 64, y4, 1);
                            break;
                        }
                        case 4: {
                            strLeft = strings[115];
                            strRight = strings[172];
                            int y5 = drawLines(g, strings[213], 63, 14, 1);
                            drawString(g, strings[140], 64, y5, 1);
                            break;
                        }
                    }
                }
                if (keysPressed != 0) {
                    drawPending = 0;
                    if ((keysPressed & 2097152) != 0)
                        ballSpeed--;
                    if ((keysPressed & 4198416) != 0)
                        ballSpeed++;
                    if (ballSpeed == 5 || ballSpeed == -1) {
                        ballSpeed = 0;
                        needsRedraw = true;
                        state = 20;
                        keysPressed = 0;
                    }
                }
                break;
            }
            case 27: {
                strLeft = "";
                strRight = strings[209];
                drawThemePreview(g);
                forceRedraw = true;
                forceRedraw = false;
                setLevel(0);
                drawLines(g, strings[175], 64, 45, 1);
                // Finishing mode 4 doubles money once; doubledBonus stops it from doubling on
                // every frame, so 40000 becomes 80000 only once.
                if (gameMode == 4 && !doubledBonus) {
                    money *= 2L;
                    doubledBonus = true;
                }
                if ((keysPressed & 4198416) != 0) {
                    freeBuffers();
                    freeSprites();
                    clearSprites();
                    // bit in ownedMask for the finished tier
                    int tierBit = 2;
                    switch (gameMode) {
                        case 0:
                            tierBit = 2;
                            break;
                        case 1:
                            tierBit = 4;
                            break;
                        case 2:
                            tierBit = 5;
                            break;
                        case 3:
                            tierBit = 6;
                            break;
                        case 4:
                            tierBit = 7;
                            break;
                    }
                    // Finishing mode 1 also sets bit 3, which gates entry 3, the bonus panel, in
                    // case 21.
                    if (tierBit == 4) ownedMask |= 8;
                    // The first finish of modes 0 to 3 plays the tier story and then goes to case
                    // 28 through pageCount; mode 4 goes to the ending screen.
                    if ((ownedMask & (1 << tierBit)) == 0)
                        if (gameMode < 4) {
                            startLevel2(splitFields(strings[65 + gameMode]));
                            state = 33;
                            pageCount = 28;
                            storyActive = true;
                            ownedMask |= 1 << tierBit;
                        } else {
                            creditsShown = false;
                            state = 44;
                        }
                    else if (gameMode < 4) {
                        atTitle = false;
                        Config.godMode = false;
                        startLevel(levelNumber + 1);
                        state = 5;
                        gameMode++;
                    } else
                        state = 44;
                }
                break;
            }
            case 28: {
                strLeft = "";
                strRight = strings[209];
                drawThemePreview(g);
                currentLevel.render(g);
                drawFrame(g, 5, 27, 117, 70);
                setLevel(0);
                drawLines(g, strings[177], 64, 34, 1);
                drawLines(g, strings[30 + mapIndex(gameMode + 1)], 64, 65, 1);
                menuCursor = mapIndex(gameMode + 1);
                focusIndex = menuCursor;
                if ((keysPressed & 4198416) != 0) {
                    SoundPlayer.playSound(5, 1);
                    atTitle = false;
                    gameMode++;
                    levelNumber = gameMode * 10;
                    Config.godMode = false;
                    state = 21;
                    focusOption = -1;
                }
                break;
            }
            case 29:
                strRight = "";
                strLeft = "";
                state = 8;
                continueCount = 0;
                break;
            // Story pages: messageX counts pages up to messageY, and the screen then leaves for
            // pageCount.
            case 33: {
                strLeft = strings[155];
                strRight = strings[209];
                drawThemePreview(g);
                int i4 = levelNumber / 10;
                int k4 = 0;
                for (int i5 = 0; i5 < 5; i5++) {
                    int bit = mapIndex(i5);
                    if ((ownedMask & (1 << bit)) != 0)
                        k4 = i5;
                }
                if ((!boostActive || Config.godMode) && (k4 > i4 && bestTierUnlocked != levelNumber || k4 == i4 && bestTierUnlocked > levelNumber || Config.godMode)) {
                    // Away from a tier boundary, or in godMode, the story is skipped and the state
                    // jumps straight to pageCount.
                    if (levelNumber % 10 != 0 || Config.godMode) {
                        state = pageCount;
                        messageOpen = false;
                        pageCount = 5;
                        messageX += 2;
                        completedCount++;
                        // The return skips the clip reset and footer for this frame.
                        return;
                    }
                    String s = strings[195 + levelNumber / 10];
                    messageY = splitFields(s);
                }
                currentLevel.render(g);
                if (pageCount == 5) forceRedraw = true;
                strLeft = strings[155];
                strRight = strings[209];
                drawMessage(g);
                int skip = 0;
                // Keys are ignored while elapsedTicks is below 10. Back sets messageX to the last
                // page, so the step below finishes the story.
                if (elapsedTicks >= 10 && (keysPressed & 2097152) != 0) {
                    messageX = messageY - 1;
                    skip = 1;
                }
                if (elapsedTicks >= 10 && (keysPressed & 4198416) != 0 || skip != 0) {
                    messageX++;
                    if (messageX == messageY) {
                        completedCount++;
                        storyActive = false;
                        messageOpen = false;
                        if (k4 == i4 && levelNumber > bestTierUnlocked)
                            bestTierUnlocked = levelNumber;
                        if (boostActive)
                            boostActive = false;
                        state = pageCount;
                        // Ending a story at the title in mode 2 costs 250000, or all money if that
                        // is less.
                        if (atTitle && gameMode == 2) {
                            state = 38;
                            if (money >= 250000L) {
                                dialogText = strings[156] + " $250000!";
                                money -= 250000L;
                            } else {
                                dialogText = strings[156] + "$" + money + "!";
                                money = 0L;
                            }
                            // dialogReturnState has to take pageCount before pageCount is reset to
                            // 5 below, or the dialog would always return to state 5.
                            dialogReturnState = pageCount;
                        }
                        // 5 is the default return state for the next story.
                        pageCount = 5;
                    }
                }
                elapsedTicks++;
                break;
            }
            case 34:
                strRight = strings[209];
                strLeft = strings[115];
                drawDialog(g);
                if ((keysPressed & 4198416) != 0) {
                    // Five panels, 0 to 4: confirm past 4 opens level select, and back before 0
                    // returns to the main menu.
                    if (introPanelStep < 4)
                        introPanelStep++;
                    else {
                        introPanelStep = 0;
                        state = 21;
                        focusOption = -1;
                    }
                    needsRepaint = true;
                }
                if ((keysPressed & 2097152) != 0) {
                    if (introPanelStep > 0)
                        introPanelStep--;
                    else {
                        state = 20;
                        needsRedraw = true;
                    }
                    needsRepaint = true;
                }
                break;
            case 37:
                state = 61;
                break;
            // Callers set dialogText and dialogReturnState before switching here.
            case 38:
                drawDialogText(g, dialogText);
                strLeft = "";
                strRight = strings[209];
                if ((keysPressed & 4198416) != 0) {
                    strRight = "";
                    strLeft = "";
                    state = dialogReturnState;
                }
                break;
            // Stage shop listing all 50 stages; buying a stage sets its levelCleared entry.
            case 39: {
                strLeft = strings[115];
                strRight = strings[120];
                drawThemePreview(g);
                drawHud(g);
                setLevel(0);
                drawLines(g, strings[148], 64, 14, 1);
                g.setColor(-16218881);
                for (int i7 = 0; i7 < 4; i7++) {
                    g.drawLine(64 - i7, 28 + i7, 64 - i7, 28 + i7);
                    g.drawLine(64 + i7, 28 + i7, 64 + i7, 28 + i7);
                }
                g.drawLine(60, 32, 68, 32);
                g.setColor(-1);
                for (int i7 = 1; i7 < 4; i7++)
                    g.drawLine(64 - i7 + 1, 28 + i7, 64 + i7 - 1, 28 + i7);
                g.setColor(-16218881);
                for (int i7 = 3; i7 >= 0; i7--) {
                    g.drawLine(64 - i7, 78 - i7, 64 - i7, 78 - i7);
                    g.drawLine(64 + i7, 78 - i7, 64 + i7, 78 - i7);
                }
                g.drawLine(60, 74, 68, 74);
                g.setColor(-1);
                for (int i7 = 3; i7 >= 1; i7--)
                    g.drawLine(64 - i7 + 1, 78 - i7, 64 + i7 - 1, 78 - i7);
                // Keeps lastStage within 0 to 49; the neighbours above and below wrap, so stage 0
                // shows 49 above it.
                if (lastStage < 0 || lastStage > 49) lastStage = 0;
                int k5 = lastStage == 0 ? 49 : lastStage - 1;
                drawString(g, strings[258 + k5], 64, 31, 1);
                drawString(g, strings[258 + lastStage], 64, 45, 1);
                k5 = (lastStage == 49) ? 0 : (lastStage + 1);
                drawString(g, strings[258 + k5], 64, 59, 1);
                if (blinkTimer % 6 < 3)
                    g.setColor(-4902442);
                else
                    g.setColor(-1);
                g.drawRect(9, 45, 108, 14);
                blinkTimer++;
                g.setColor(16711925);
                g.drawRect(23, 75, 24, 22);
                g.setColor(255, 255, 255);
                g.drawRect(22, 74, 26, 24);
                g.setColor(12977379);
                g.drawRect(21, 73, 28, 26);
                g.setColor(6684792);
                g.fillRect(24, 76, 23, 21);
                k5 = lastStage / 10;
                // sprite sheet offset of each tier's pictures
                int i7 = 0;
                // Tier 0 uses sheet 2, tier 1 sheet 6, tier 2 sheet 7, tier 3 sheet 10 and tier 4
                // sheet 14.
                if (k5 == 1) i7 = 3;
                else if (k5 == 2) i7 = 3;
                else if (k5 == 3) i7 = 5;
                else if (k5 == 4) i7 = 8;
                backdropImage = Sprite.sprites[2 + k5 + i7].getImage(lastStage % 10);
                g.drawImage(backdropImage, 24 + (23 - backdropImage.getWidth()) / 2, 77 + (18 - backdropImage.getHeight()) / 2, 0);
                backdropImage = null;
                // The price is 1500 per stage number: stage 0 costs 1500 and stage 49 costs 75000.
                menuIndex2 = 1500 * (lastStage + 1);
                setLevel(0);
                drawLines(g, strings[157], 100, 72, 1);
                drawLines(g, "$" + menuIndex2, 95, 86, 1);
                brickCount = mapIndex(lastStage / 10);
                // A locked tier, a bought stage and a stage on sale each get their own line.
                if ((ownedMask & (1 << brickCount)) == 0)
                    drawLines(g, strings[158], 64, 100, 1);
                else if (levelCleared[lastStage])
                    drawLines(g, strings[159], 64, 100, 1);
                else
                    drawLines(g, strings[160], 64, 100, 1);
                if ((keysPressed & 513) != 0) {
                    SoundPlayer.playSound(2, 1);
                    System.currentTimeMillis();
                    if (lastStage > 0)
                        lastStage--;
                    else
                        lastStage = 49;
                }
                if ((keysPressed & 32770) != 0) {
                    SoundPlayer.playSound(2, 1);
                    System.currentTimeMillis();
                    if (lastStage < 49)
                        lastStage++;
                    else
                        lastStage = 0;
                }
                if ((keysPressed & 2097152) != 0) {
                    SoundPlayer.playSound(5, 1);
                    state = 37;
                    keysPressed = 0;
                }
                currentTier = lastStage / 10;
                // When case 40 returns here, confirmResult is 0 rather than -1, so the answer is
                // handled on the next frame without a second key press.
                if ((keysPressed & 4198416) != 0 || confirmResult != -1) {
                    SoundPlayer.playSound(5, 1);
                    if ((ownedMask & (1 << brickCount)) == 0) {
                        dialogText = strings[164];
                        strRight = "";
                        strLeft = "";
                        // The clip limits the preview redraw to the bottom strip, which clears the
                        // soft key labels before the dialog.
                        g.setClip(5, 120, 117, 8);
                        drawThemePreview(g);
                        dialogReturnState = 39;
                        state = 38;
                    } else if (money >= menuIndex2) {
                        if (levelCleared[lastStage]) {
                            dialogText = strings[161];
                            strRight = "";
                            strLeft = "";
                            g.setClip(5, 120, 117, 8);
                            drawThemePreview(g);
                            dialogReturnState = 39;
                            state = 38;
                        } else if (confirmResult == -1) {
                            confirmYes = false;
                            state = 40;
                            confirmReturnState = 39;
                            strRight = "";
                            strLeft = "";
                            g.setClip(5, 120, 117, 8);
                            drawThemePreview(g);
                        } else {
                            confirmResult = -1;
                            if (confirmYes) {
                                levelCleared[lastStage] = true;
                                strRight = "";
                                strLeft = "";
                                g.setClip(5, 120, 117, 8);
                                drawThemePreview(g);
                                money -= menuIndex2;
                                dialogText = strings[163];
                                SoundPlayer.playSound(5, 0);
                                dialogReturnState = 39;
                                state = 38;
                                // When all ten stages of the tier are bought, its reward is shown
                                // once: tiers 0 to 3 play a story in case 41, and tier 4 only
                                // shows a dialog.
                                boolean v3 = true;
                                for (int n7 = 0; n7 < 10; n7++)
                                    v3 &= levelCleared[n7 + currentTier * 10];
                                if (v3 && !tierRewardShown[currentTier])
                                    if (currentTier != 4) {
                                        startLevel2(splitFields(strings[80 + currentTier]));
                                        boostActive = true;
                                        state = 41;
                                        tierRewardShown[currentTier] = true;
                                        gameMode = currentTier;
                                    } else {
                                        dialogText = strings[80 + currentTier];
                                        dialogReturnState = 39;
                                        strRight = "";
                                        strLeft = "";
                                        g.setClip(5, 120, 117, 8);
                                        drawThemePreview(g);
                                        state = 38;
                                        tierRewardShown[currentTier] = true;
                                    }
                            }
                        }
                    } else {
                        dialogText = strings[152] + "!";
                        if (levelCleared[lastStage])
                            dialogText = strings[161];
                        strRight = "";
                        strLeft = "";
                        g.setClip(5, 120, 117, 8);
                        drawThemePreview(g);
                        dialogReturnState = 39;
                        state = 38;
                    }
                }
                break;
            }
            // Yes/no screen. confirmYes starts false, so No is preselected, and the chosen answer
            // is drawn with setLevel(0).
            case 40: {
                strLeft = "";
                strRight = strings[120];
                drawFrame(g, 5, 27, 117, 75);
                setLevel(0);
                if (confirmReturnState == 47) {
                    int y2 = drawLines(g, strings[143], 64, 32, 1);
                    drawString(g, strings[207], 64, y2, 1);
                } else if (confirmReturnState == 20 || confirmReturnState == 7) {
                    int y2 = drawLines(g, strings[143], 64, 32, 1);
                    drawString(g, strings[192], 64, y2, 1);
                } else
                    drawLines(g, strings[143], 64, 32, 1);
                if (confirmYes) {
                    setLevel(0);
                    drawLines(g, strings[44], 36, 80, 1);
                    setLevel(1);
                    drawLines(g, strings[45], 92, 80, 1);
                } else {
                    setLevel(1);
                    drawLines(g, strings[44], 36, 80, 1);
                    setLevel(0);
                    drawLines(g, strings[45], 92, 80, 1);
                }
                setLevel(0);
                if ((keysPressed & 10252) != 0) {
                    SoundPlayer.playSound(2, 1);
                    confirmYes = !confirmYes;
                }
                // Only the left soft key accepts. Yes from the settings menu (47) resets the game
                // through case 53; Yes from the main or pause menu goes to state 0.
                if ((keysPressed & 4194304) != 0) {
                    needsRedraw = true;
                    SoundPlayer.playSound(5, 1);
                    if (confirmReturnState == 20 || confirmReturnState == 7 || confirmReturnState == 47) {
                        if (confirmYes) {
                            if (confirmReturnState == 47) {
                                drawDialogText(g, strings[255]);
                                state = 53;
                            } else
                                state = 0;
                        } else {
                            if (confirmReturnState == 20) {
                                state = 20;
                                needsRedraw = true;
                            } else
                                state = 7;
                            if (confirmReturnState == 47) state = confirmReturnState;
                        }
                    } else
                        state = confirmReturnState;
                    // 0 marks an answer waiting in confirmYes; callers such as case 39 act on it
                    // while it is not -1 and then set it back to -1.
                    confirmResult = 0;
                }
                break;
            }
            // Paged like case 33, but the reward story returns to the shop in case 39.
            case 41: {
                strLeft = strings[155];
                strRight = strings[209];
                drawThemePreview(g);
                drawMessage(g);
                int skip = 0;
                if (elapsedTicks >= 10 && (keysPressed & 2097152) != 0) {
                    messageX = messageY - 1;
                    skip = 1;
                }
                if (elapsedTicks >= 10 && (keysPressed & 4198416) != 0 || skip != 0) {
                    messageX++;
                    if (messageX == messageY) {
                        completedCount++;
                        state = 39;
                    }
                }
                elapsedTicks++;
                break;
            }
            // Checks the level bonus: type 0 needs no life lost, type 1 needs at least 120 s left
            // (122880 units), and type 2 needs no misses.
            case 42: {
                drawThemePreview(g);
                currentLevel.render(g);
                if (bonusActive) {
                    // bonus is lost when its condition failed
                    switch (bonusType) {
                        case 0:
                            if (lifeLost)
                                bonusAmount = 0;
                            break;
                        case 1: {
                            int seconds = (int) elapsedTime >> 10;
                            if (seconds < 120) bonusAmount = 0;
                            break;
                        }
                        case 2:
                            if (missCount != 0) bonusAmount = 0;
                            break;
                    }
                    if (bonusAmount == 0) {
                        state = 15;
                        // Setting lastFrameTime here starts the 2 s and 7 s windows of case 15.
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        drawFrame(g, 5, 20, 117, 80);
                        strLeft = "";
                        strRight = strings[209];
                        setLevel(0);
                        int y2 = drawLines(g, strings[109], 64, 27, 1);
                        y2 = drawString(g, strings[bonusNameIds[bonusType]], 64, y2, 1);
                        y2 = drawString(g, strings[171], 64, y2, 1);
                        setLevel(0);
                        drawLines(g, "$" + bonusAmount, 64, y2 + 12, 1);
                        if ((keysPressed & 4198416) != 0) {
                            state = 15;
                            lastFrameTime = System.currentTimeMillis();
                            cutsceneStep = 0;
                            money += bonusAmount;
                            drawThemePreview(g);
                        }
                    }
                } else {
                    state = 15;
                    cutsceneStep = 0;
                    lastFrameTime = System.currentTimeMillis();
                }
                break;
            }
            // Two pages: back on the first page or confirm on the second returns to the main menu.
            case 43:
                if (optionsDirty || forceRedraw) {
                    if (lastMenuRow == 0) {
                        strLeft = strings[172];
                        strRight = strings[209];
                    } else {
                        strLeft = strings[115];
                        strRight = strings[172];
                    }
                    drawOptionMenu(g);
                    optionsDirty = false;
                }
                if ((keysPressed & 2097152) != 0) {
                    optionsDirty = true;
                    if (lastMenuRow == 0) {
                        needsRedraw = true;
                        state = 20;
                    } else
                        lastMenuRow = 0;
                }
                if ((keysPressed & 4198416) != 0) {
                    optionsDirty = true;
                    if (lastMenuRow == 1) {
                        needsRedraw = true;
                        state = 20;
                    } else
                        lastMenuRow = 1;
                }
                break;
            case 44:
                strRight = "";
                strLeft = "";
                if (!creditsShown)
                    drawEndScreen(g);
                strLeft = "";
                strRight = strings[209];
                // The ending is drawn only once; with creditsShown set, later visits go straight
                // to level select.
                if ((keysPressed & 4198416) != 0 || creditsShown) {
                    state = 21;
                    focusOption = -1;
                    creditsShown = true;
                    arrowImage = null;
                }
                break;
            // The settings menu reuses the first three mainMenuIds entries and must restore 0, 2
            // and 189 on every exit to the main menu.
            case 47: {
                strLeft = strings[115];
                strRight = strings[120];
                confirmResult = -1;
                if (soundEnabled)
                    mainMenuIds[0] = 8;
                else
                    mainMenuIds[0] = 9;
                mainMenuIds[1] = 190;
                mainMenuIds[2] = 188;
                menuItemCount = 3;
                drawSelector(g);
                if ((keysPressed & 2097152) != 0) {
                    state = 20;
                    needsRedraw = true;
                    mainMenuIds[0] = 0;
                    mainMenuIds[1] = 2;
                    mainMenuIds[2] = 189;
                    ballSpeed = 0;
                }
                // The cursor wraps within 0 to 2 in both directions.
                if ((keysPressed & 40962) != 0) {
                    SoundPlayer.playSound(2, 1);
                    if (ballSpeed < 2)
                        ballSpeed++;
                    else
                        ballSpeed = 0;
                }
                if ((keysPressed & 2561) != 0) {
                    SoundPlayer.playSound(2, 1);
                    if (ballSpeed > 0)
                        ballSpeed--;
                    else
                        ballSpeed = 2;
                }
                if ((keysPressed & 4198416) != 0) {
                    switch (ballSpeed) {
                        case 0:
                            soundEnabled = !soundEnabled;
                            needsRedraw = true;
                            break;
                        case 1:
                            state = 20;
                            needsRedraw = true;
                            mainMenuIds[0] = 0;
                            mainMenuIds[1] = 2;
                            mainMenuIds[2] = 189;
                            ballSpeed = 0;
                            break;
                        case 2:
                            if (confirmResult == -1) {
                                confirmYes = false;
                                strRight = "";
                                state = 40;
                                confirmReturnState = 47;
                            }
                            break;
                    }
                    SoundPlayer.playSound(5, 1);
                }
                break;
            }
            case 49:
                if (redrawOnce || forceRedraw) {
                    drawPanel(g);
                }
                strLeft = strings[115];
                if (bonusStageUnlocked)
                    strRight = strings[209];
                else
                    strRight = "";
                if ((keysPressed & 2097152) != 0) {
                    state = 21;
                    focusOption = -1;
                    ballSpeed = 0;
                    redrawOnce = true;
                }
                // Only bonus stage 0 is offered here; gameMode 5 and above marks a bonus stage.
                if ((keysPressed & 4198416) != 0 && bonusStageUnlocked) {
                    bonusStage = 0;
                    gameMode = 5 + bonusStage;
                    atTitle = true;
                    Config.godMode = false;
                    cashBonus = true;
                    state = 14;
                    redrawOnce = true;
                }
                break;
            case 50: {
                strLeft = strings[115];
                strRight = strings[209];
                drawThemePreview(g);
                if (babeImage == null) babeImage = loadImage(0 + gameMode);
                g.drawImage(babeImage, 128 - babeImage.getWidth(), 128 - babeImage.getHeight(), 0);
                setLevel(1);
                if (layoutMode == 3) {
                    g.setColor(-1);
                    drawString(g, strings[30 + mapIndex(gameMode)], 64, -1, 1);
                } else
                    drawLines(g, strings[30 + mapIndex(gameMode)], 64, -1, 1);
                g.setColor(-1303574);
                g.fillRect(13, 81, 44, 8);
                g.setColor(16777215);
                g.drawRect(13, 81, 44, 8);
                int rank = 0;
                int y6 = 0;
                // Ten cells 4 px apart in the box from x = 13 to 57: cell 0 is at x = 16 and cell
                // 9 at x = 52.
                for (int i7 = 0; i7 < 10; i7++)
                    if (levelCleared[gameMode * 10 + i7]) {
                        y6++;
                        g.setColor(16777215);
                        g.fillRect(15 + 4 * i7 + 1, 83, 3, 5);
                    } else {
                        g.setColor(11512496);
                        g.fillRect(15 + 4 * i7 + 1, 83, 3, 5);
                    }
                // Rank 3 when all ten stages are cleared; otherwise rank 2 or 1 when
                // bestTierUnlocked is more than 10 or more than 5 past the mode's first level.
                if (y6 == 10)
                    rank = 3;
                else if (bestTierUnlocked - gameMode * 10 > 10)
                    rank = 2;
                else if (bestTierUnlocked - gameMode * 10 > 5)
                    rank = 1;
                g.setColor(-16711681);
                drawString(g, strings[237 + gameMode], 13, 15, 0);
                g.setColor(-5592321);
                drawString(g, strings[243], 13, 66, 0);
                drawString(g, strings[250 + rank], 60, 78, 0);
                int y7 = drawString(g, strings[244], 13, 90, 0);
                drawString(g, strings[245 + gameMode], 13, y7, 0);
                if ((keysPressed & 4198416) != 0) {
                    System.gc();
                    state = 14;
                }
                if ((keysPressed & 2097152) != 0) {
                    System.gc();
                    state = 21;
                    focusOption = -1;
                }
                break;
            }
            // End-of-level sequence driven by animTimer: at 0 tiles are cleared, from 1 to 14 the
            // result text shows, then the player walks off, and then the next state is chosen from
            // cutsceneStep.
            case 51: {
                setLevel(0);
                drawThemePreview(g);
                forceRedraw = true;
                drawBackdrop(g);
                forceRedraw = false;
                if (lastFrameTime == 0L && animTimer == 0L) animTimer = 0L;
                if (animTimer == 0L) {
                    // remove the lowest remaining tile each frame
                    boolean searching = true;
                    // Scans from the bottom row up and takes the leftmost tile; searching stops
                    // after the first hit, so one tile goes per frame.
                    for (int row = Level2.mapHeight - 1; row >= 0; row--) {
                        if (searching)
                            for (int col = 0; col < Level2.mapWidth; col++)
                                if (currentLevel.tileGrid[col][row] != 0) {
                                    searching = false;
                                    currentLevel.tileGrid[col][row] = 0;
                                    Actor v = new Actor(Sprite.sprites[37]);
                                    // Positions carry 8 fraction bits, and a tile is 2560 by 1280.
                                    // The effect sits at the tile's center, so col 0, row 0 at
                                    // origin 0 gives (3584, 3968), which is 14 px and 15.5 px.
                                    v.setPosition((col + Level2.originX) * 2560 + 2304 + 1280, (row + Level2.originY) * 1280 + 3328 + 640);
                                    addSprite(v);
                                    break;
                                }
                    }
                    if (searching) animTimer = 1L;
                    currentLevel.render(g);
                    player.draw(g, false);
                } else if (animTimer < 15L) {
                    currentLevel.render(g);
                    // The text shows for the first 11 of these 14 frames.
                    if (animTimer < 12L)
                        switch (cutsceneStep) {
                            case 0:
                                drawLines(g, strings[254], 64, 35, 1);
                                drawLines(g, strings[110], 64, 55, 1);
                                break;
                            case 1:
                                drawLines(g, strings[175], 64, 45, 1);
                                break;
                            case 2:
                                drawLines(g, strings[254], 64, 35, 1);
                                drawLines(g, strings[111], 64, 55, 1);
                                break;
                        }
                    player.speedCap = 0;
                    player.draw(g, false);
                    animTimer += 1L;
                } else if (player.posX - 20 >= 2304 && player.posX + 20 <= 31232) {
                    currentLevel.render(g);
                    int halfWidth = jumpHeights[player.jumpIndex] << 8;
                    g.setClip(9, 115, 110, 10);
                    if (animTimer < 4L) {
                        player.setFacing(!facingLeft);
                        if (facingLeft) {
                            player.posX -= 512;
                            if (player.posX - halfWidth > 2304) {
                                player.posX = 2304 + halfWidth;
                                player.speedCap = 0;
                            }
                        } else {
                            player.posX += 512;
                            if (player.posX + halfWidth < 31232) {
                                player.posX = 31232 - halfWidth;
                                player.speedCap = 0;
                            }
                        }
                    } else if (animTimer < 10L)
                        player.setFacing(true);
                    else {
                        player.setFacing(facingLeft);
                        // 6144 is 24 px per frame.
                        if (!facingLeft)
                            player.posX -= 6144;
                        else
                            player.posX += 6144;
                    }
                    player.draw(g, false);
                } else {
                    g.setClip(0, 0, 128, 128);
                    switch (cutsceneStep) {
                        case 0:
                            state = 42;
                            break;
                        case 1:
                            // endingStage 1 draws the splash, moves endingStage on and returns to
                            // play in state 5.
                            if (endingStage == 1) {
                                drawSplash(g);
                                endingStage++;
                                state = 5;
                            } else
                                state = 27;
                            break;
                        case 2:
                            state = 21;
                            focusOption = -1;
                            SoundPlayer.playSound(5, 1);
                            break;
                    }
                    // Resetting animTimer makes the next sequence start with the tile-clearing
                    // phase.
                    animTimer = 0L;
                }
                renderFrame2(g);
                break;
            }
            // Game-over fall: actors are cleared, and a new effect is added near the player on
            // every frame.
            case 52: {
                gameOver = true;
                for (int i5 = 0; i5 < actors.length; i5++)
                    actors[i5] = null;
                drawThemePreview(g);
                currentLevel.render(g);
                player.draw(g, false);
                forceRedraw = true;
                Actor v = new Actor(Sprite.sprites[22]);
                // nextInt() can be negative, so the offset from posX - 1024 spans -2559 to 2559,
                // about -14 to +6 px around the player.
                v.setPosition(player.posX - 1024 + random.nextInt() % 2560, player.posY + random.nextInt() % 1024);
                addSprite(v);
                player.speedCap = 0;
                // The player sinks 384 (1.5 px) per frame until y reaches 30208 (118 px), then is
                // placed at x 16384 (64 px) before state 5.
                if (player.posY < 30208)
                    player.posY += 384;
                else {
                    state = 5;
                    player.posX = 16384;
                }
                renderFrame2(g);
                break;
            }
            case 53:
                resetGame();
                dialogText = strings[208];
                // Returns to the screen that asked for the reset.
                dialogReturnState = confirmReturnState;
                state = 38;
                focusIndex = 0;
                System.gc();
                break;
            case 54:
                System.gc();
                drawMessageBox(g);
                break;
            case 61: {
                drawThemePreview(g);
                strLeft = strings[172];
                strRight = strings[15];
                setLevel(0);
                int y3 = drawLines(g, strings[13], 64, 14, 1);
                drawString(g, strings[14], 64, y3, 1);
                // Back also clears trialNoticeShown and levelNumber, so the notice can fire again.
                if ((keysPressed & 2097152) != 0) {
                    state = 20;
                    needsRedraw = true;
                    levelNumber = 0;
                    trialNoticeShown = false;
                    ballSpeed = 0;
                }
                if ((keysPressed & 4198416) != 0)
                    try {
                        String s = new String(((MIDlet) cMIDlet.midlet).getAppProperty("MIDlet-FullVersion-URL"));
                        ((MIDlet) cMIDlet.midlet).platformRequest(s);
                        state = 0;
                    } catch (Exception e) {
                        System.out.println("platformRequest Exception : " + e.getMessage());
                    }
                break;
            }
            case 75: {
                drawMainMenu(g);
                // Back starts the game with sound off and confirm with sound on; isLoaded makes
                // sound 3 play only on the first pass after loading.
                if ((keysPressed & 2097152) != 0) {
                    soundEnabled = false;
                    state = 20;
                    if (isLoaded)
                        isLoaded = false;
                }
                if ((keysPressed & 4198416) != 0) {
                    soundEnabled = true;
                    state = 20;
                    if (isLoaded) {
                        isLoaded = false;
                        SoundPlayer.playSound(3, 1);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Every state ends with the full-screen clip so the footer is drawn in full, even after
        // states that narrowed the clip.
        g.setClip(0, 0, 128, 128);
        drawFooter(g);
    }
}
