import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static boolean musicOn = false;
    static int soundId = 0;
    static boolean pauseRequested = false;
    int tickCount = 0;
    static int lastSpeedTime = 0;
    static int speedBoostBonus = 0;
    static int scrollStep = 0;
    static int[] backColors = {-8105324, -14064746, -15164342, -5951183, -4359375};
    /**
     * Starts as the first entry of backColors.
     */
    static int backColor = -8105324;
    static Random random = new Random();
    static int animStep = 0;
    static int offsetX = 0;
    static int offsetY = 0;
    static int shakeAmount = 0;
    int blinkTick = 0;
    Image backdropImage = null;
    static Image iconImage = null;
    Image offscreenImage = null;
    static int bonusTimer = 0;
    static Image cheatsUsedImage = null;
    static boolean speedUpActive = false;
    static int speedBoost = 0;
    static int curSpeed = 0;
    static boolean speedLocked = false;
    static boolean speedCapped = false;
    static long lastSpeedTime2 = 0L;
    boolean firstPaint = true;
    static int selectedIndex = -1;
    static int groundY = 49;
    int frameTicks2;
    static int[] mainMenuIds;
    static int[] secondMenuIds;
    static int[] menuButtonIds;
    static int[] jumpHeights = {19, 24, 31, 35, 39};
    /**
     * Eight pairs, matched by index with cursorPositions.
     */
    static int[][] iconPositions = {{68, 26}, {24, 39}, {55, 60}, {2, 63}, {14, 100}, {71, 93}, {99, 104}, {99, 48}};
    static int[][] cursorPositions = {{81, 26}, {34, 28}, {60, 49}, {9, 53}, {26, 97}, {84, 83}, {104, 99}, {105, 45}};
    static Sprite mainSprite = null;
    static Sprite heroSheet = null;
    static Sprite enemySheet = null;
    static int spawnX;
    static int spawnY;
    static int spawnKind;
    static int direction = 1;
    static int cameraX;
    static int cameraY;
    static boolean leftPressed;
    static boolean rightPressed;
    static int laneOffset;
    static Sprite bonusSheet = null;
    static Sprite bodySprite = null;
    static Sprite cabSprite = null;
    static Sprite exhaustSprite = null;
    static Sprite doorSprite = null;
    static Sprite numberSprite = null;
    static int spriteFrame;
    static int[] digitFrames;
    static int activeItemCount = 0;
    static boolean musicOnFlag = true;
    static boolean inputHeld = false;
    int dialogReturnState = 0;
    static int nextScreen = 0;
    int selectedAction = -1;
    String dialogText = null;
    static boolean confirmYes = false;
    static int currentTier = 0;
    static boolean soundOption;
    static boolean vibrationOption;
    static boolean lightOption;
    static boolean levelLoaded = false;
    static int bestTierUnlocked = 0;
    static int[] rewardIds;
    static int mapWidth;
    static int mapHeight;
    static int scoreTotal = 0;
    static boolean bestTimeShown = false;
    static long startTime;
    static long elapsedTime;
    static long lastFrameTime;
    static int menuAnimTick;
    static int focusIndex;
    static Sprite assets;
    static ActorSlot[] actors;
    static int actorCount = 0;
    static boolean[] powerupSeen;
    static Actor[] sprites;
    static int spriteTotal;
    static Sprite currentSheet;
    static Sprite actorSprite;
    static Actor[] actors2 = new Actor[5];
    static boolean[] levelCleared;
    static boolean[] powerUpActive;
    static boolean[] clearedLevels;
    static Image mapImage;
    static int arrowX;
    static int arrowY;
    static Sprite cameraSprite;
    static int menuIndex2;
    static int menuCount;
    static Level2 currentLevel;
    static int levelNumber;
    static GameTables player;
    static GameTables boss;
    static int[] bossStepSize = {896, 896, 896, 896, 1024};
    static int[] shakeLengths = {8, 7, 7, 6, 6};
    static int[] bossRange = {512, 768, 1024, 1280, 1536};
    static int stageIndex = 0;
    static boolean cheatsUsed = false;
    static int cooldown = 0;
    static int gameMode = 0;
    static int pendingTier = -1;
    static boolean bossFacingLeft = true;
    static boolean atTitle = false;
    static int bonusPoints = 0;
    static boolean cashBonus = false;
    static int defeats = 0;
    static int hitCount = 0;
    static Level[] npcs;
    static int npcCount;
    static int ownedMask = 0;
    static boolean heroTargeted;
    static Actor heroAnim;
    static int mapX = 0;
    static int mapY = 0;
    int phase;
    int scrollDirX = 0;
    int scrollDirY = 0;
    static int lives2 = 10;
    static long money = 100L;
    static boolean facingLeft;
    static long[] lastTimes;
    public static boolean soundEnabled = true;
    static int levelCount;
    static int[] levelData;
    static boolean rewardPending = false;
    static boolean bonusActive = false;
    static int comboCount;
    static int cachedLevel = 5;
    static int hintCounter = 0;
    static boolean messageActive = false;
    static boolean keysHeld = false;
    static String[] fields = new String[10];
    static int menuState;
    static int menuParam;
    static int inputTimer = 0;
    static long lastInputMs = 0L;
    static int completedCount;
    static int animPeriod;
    static int hintIndex;
    static boolean bombActive = false;
    static int lastCameraRow = 0;
    static boolean bossIntroShown = false;
    static boolean introCompleted = false;
    static Sprite[] icons = null;
    static String statusText = "";
    static String bottomText = "";
    private int lastTopLine = 0;
    private int lastCreditCount = 0;
    private long lastCreditAmount = 0L;
    private int lastMinutes = 0;
    static boolean firstRunDone = false;
    static int bonusNextState = 0;
    static int bonusNextFlag = 0;
    static int[][] bandColors = {{15790320, 53488}, {15790288, 11595824}, {15790288, 15790112}, {15790288, 11595824}};
    int lastLane;
    int nextLane;
    static boolean redrawNeeded = true;
    Image cheatTextImage = null;
    static boolean needsRepaint = true;
    private int menuIndex = 0;
    Image babeImage = null;
    /**
     * Copies gameMode once at construction; later changes to gameMode are not reflected.
     */
    int babeLevel = gameMode;
    static int loadCounter = -1;
    static int[] gradientColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static int[] starPositions = new int[320];
    static String saveName;
    static int saveSize;
    static int[] saveData;
    static int recordCount;
    static int[] recordIds;
    static byte[] resourceData = null;
    static int dataOffset = 0;
    static int dataLength;
    boolean needsMenuInit = true;
    Image backgroundImage = null;
    static int lastDrawnIndex = -1;
    static int cursorX = 81;
    static int cursorY = 65;
    static int scrollX = 0;
    static int scrollY = 0;
    static int pageCount = 1;
    static String inputText = "";
    Image loadingImage = null;
    private int lastState = -1;
    static int lastScreen = 0;
    static boolean repaintNeeded;
    static boolean refreshOnEntry = true;
    static int currentTheme = -1;
    static final int[][] THEME_COLORS = {{16711902, 16410111, 16777215}, {12543, 2858751, 16777215}, {2212610, 6617971, 16777215},
            {15607809, 16478252, 16769672}, {11963136, 16764462, 16774330}};
    public static Image overlayImage;
    static boolean loadingScreen = false;
    static int clipLeft = 128;
    static int clipRight = 0;
    static int clipTop = 138;
    static int clipBottom = 0;
    static int activeLane = -1;
    static int popupTimer = -1;
    static String[] strings;
    private static int lastInputMode = 0;
    private byte[] saveBuffer;
    private short[] saveShorts;
    private byte saveFlag = 0;
    static int[] crcTable;
    /**
     * fontColors is static and is set up when the class loads, before this instance field, so the
     * forward reference is valid.
     */
    private Image[] digitImages = new Image[fontColors.length];
    static int itemFlags = 0;
    static int keysPressed = 0;
    static int keysHeld2 = 0;
    static int keysReleased = 0;
    static int nextState = 10;
    static int gameState = 0;
    static boolean forceRedraw = false;
    static boolean needsRedraw2 = false;
    static boolean transitionPending = false;
    static int frameDelay = 50;
    static boolean dialogOpen = false;
    static boolean pausePressed = false;
    static long lastFrameTime2 = 0L;
    static boolean painting = false;
    static int textLevel;
    static final int[][] fontColors = {{-1096969, -1}, {-11897906, -16711681}, {-16777216, -1}};
    static String nameEntry = "XXX";
    static String bestName = "XXX";
    int velX = 0;
    int velY = 0;
    int focusOption = -1;
    int introPanelStep = 0;
    static int difficultyMul = 1;
    static int endingStage = 0;
    static int emptyTicks = 0;

    // Speed grows as the level's items are used up, capped at 1152.
    static final int currentSpeed() {
        try {
            // The minimum speed rises by 5 per level. Every path below keeps the result between
            // this value and 1152.
            final int min = 768 + 5 * levelNumber;
            if (atTitle || cashBonus) {
                int n2 = 1152;
                if (speedBoostBonus != 0) {
                    // Each bonus unit shifts the speed by 192 and is then clamped into [min,
                    // 1152].
                    n2 = 1152 + speedBoostBonus * 192;
                    if (n2 < min) {
                        n2 = min;
                    }
                    if (n2 > 1152) {
                        n2 = 1152;
                    }
                }
                return n2;
            }
            // Guards the divisions by itemTotal below; a level with no items runs at the minimum
            // speed.
            if (Level2.itemTotal == 0) {
                return min;
            }
            int n3;
            if ((n3 = Level2.itemsLeft) != Level2.itemTotal) {
                // Used items count 4/5 extra against the remainder. With 10 items and 5 left, this
                // gives 5 - 4 = 1, so the speed at level 0 is 1152 - 384*1/10 = 1114.
                n3 = Level2.itemsLeft - (Level2.itemTotal - Level2.itemsLeft) * 4 / 5;
            }
            // The item-based value can drop below zero once most items are gone, which pushes this
            // sum above 1152, hence the cap. For example, at level 0 with 10 items, 8 used: 2 -
            // 8*4/5 = -4, giving 1152 + 153 = 1305, capped to 1152.
            if ((n3 = 1152 - (1152 - min) * n3 / Level2.itemTotal) > 1152) {
                n3 = 1152;
            }
            // Unless locked, speed may rise at most one item's share above the last returned speed
            // per update; at level 0 with 10 items that share is 384/10 = 38.
            if (n3 - speedBoost > (1152 - min) / Level2.itemTotal && !speedLocked) {
                n3 = speedBoost + (1152 - min) / Level2.itemTotal;
                speedCapped = true;
            }
            // Per-second step used by the locked ramp below.
            lastSpeedTime = (n3 - 768 + 5 * levelNumber) / 25;
            if (!speedLocked) {
                // While unlocked, a new speed is taken at most every 500 ms or on the first call.
                // Calls in between return the cached speedBoost, floored at min.
                if (System.currentTimeMillis() - lastSpeedTime2 > 500L || lastSpeedTime2 == 0L) {
                    lastSpeedTime2 = System.currentTimeMillis();
                    if (speedBoostBonus != 0) {
                        n3 += speedBoostBonus * 192;
                        if (n3 < min) {
                            n3 = min;
                        }
                        if (n3 > 1152) {
                            n3 = 1152;
                        }
                    }
                    speedBoost = n3;
                    return n3;
                }
                if (speedBoost < min) {
                    speedBoost = min;
                }
                return speedBoost;
            } else {
                if (lastSpeedTime2 == 0L) {
                    return min;
                }
                int diffMs = 1;
                if (lastSpeedTime2 != 0L) {
                    diffMs = (int)((System.currentTimeMillis() - lastSpeedTime2) / 1000L);
                }
                // The elapsed count here is in whole seconds. The locked ramp climbs from min for
                // up to 25 seconds. After that it unlocks and restarts the 500 ms timer, while
                // this call still returns the last ramp value.
                if (diffMs <= 25) {
                    curSpeed = lastSpeedTime * diffMs + 768 + 5 * levelNumber;
                    speedBoost = curSpeed;
                } else {
                    speedLocked = false;
                    lastSpeedTime2 = System.currentTimeMillis();
                }
                return curSpeed;
            }
        } catch (Exception ex) {
            System.out.println("ERROR in returnSpeed() [RETURN 0]");
            return 768 + 5 * levelNumber;
        }
    }

    /**
     * Zero counts as positive.
     */
    public static final int sign(final int n) {
        if (n >= 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Little-endian. Bytes {0x34, 0x12} give 0x1234. The result is always 0..65535.
     */
    public static final int readUnsignedShort(final byte[] array) {
        return (array[0] & 0xFF) | (array[1] & 0xFF) << 8;
    }

    /**
     * Little-endian. The top byte lands in the sign bit, so values at or above 0x80000000 come
     * back negative.
     */
    public static final int readInt(final byte[] array) {
        return (array[0] & 0xFF) | (array[1] & 0xFF) << 8 | (array[2] & 0xFF) << 16 | (array[3] & 0xFF) << 24;
    }

    static final boolean moveSelection(final int a2) {
        // Both masks can match in one frame; the two moves then cancel out.
        if ((keysPressed & 0xA05) != 0x0) {
            Dispatcher.trigger(2, 1);
            menuIndex2--;
        }
        if ((keysPressed & 0xA00A) != 0x0) {
            Dispatcher.trigger(2, 1);
            menuIndex2++;
        }
        // Wrap-around only works if menuIndex2 starts within 0..a2-1 and a2 is at least 1, since
        // only -1 and a2 are checked.
        if (menuIndex2 < 0) {
            menuIndex2 = a2 - 1;
        }
        if (menuIndex2 == a2) {
            menuIndex2 = 0;
        }
        final boolean b = (keysPressed & 0x401010) != 0x0;
        // Returns the confirm state even in state 5, where only the trigger is skipped.
        if (b && gameState != 5) {
            Dispatcher.trigger(5, 1);
        }
        return b;
    }

    private void drawStatus(final Graphics graphics) {
        if (!atTitle) {
            if (popupTimer > 0) {
                --popupTimer;
            }
            // Popup text is drawn only when its entry differs from the one already shown.
            if (activeLane == -1 || popupTimer <= 0 || lastTopLine == activeLane) {
                if (popupTimer == 0) {
                    popupTimer = -1;
                    lastTopLine = 0;
                }
            } else {
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, 128, 10);
                graphics.setColor(0, 255, 255);
                drawLines(graphics, strings[activeLane], 64, -1, 1);
                lastTopLine = activeLane;
            }
            // While a popup is counting down it owns the top bar, so the counters are not drawn
            // over it.
            if (popupTimer > 0) {
                return;
            }
            // Elapsed milliseconds divided by 1024 serve as the second count. Because the cast
            // comes first, startTime is truncated to int before the shift.
            final int n = (int)startTime >> 10;
            // The bar is redrawn only when lives, money or the shown second change, so unchanged
            // frames leave it untouched.
            if (lives2 != lastCreditCount || money != lastCreditAmount || n != lastMinutes) {
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, 128, 10);
                graphics.setColor(0, 255, 255);
                graphics.drawImage(iconImage, 8, 2, 0);
                drawLines(graphics, "" + lives2, 20, -1, 0);
                drawLines(graphics, "$" + money, 64, -1, 1);
                // Formats m:ss. For example, n = 125 prints "2:05".
                final int n2 = n % 60;
                if (n2 > 9) {
                    drawLines(graphics, "" + (n / 60) + ":" + n2, 109, -1, 1);
                }
                else {
                    drawLines(graphics, "" + (n / 60) + ":0" + n2, 109, -1, 1);
                }
                lastCreditCount = lives2;
                lastCreditAmount = money;
                lastMinutes = n;
            }
        }
        else {
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, 128, 10);
            graphics.setColor(0, 255, 255);
            if (gameMode == 4 || gameMode >= 5) {
                drawLines(graphics, "" + hitCount + " : " + defeats, 64, -1, 1);
            }
            else if (gameMode != 2) {
                // One icon for each of the remaining 10 - hitCount, spaced 11 px apart from x =
                // 11. Nothing is drawn when hitCount is 10 or more.
                for (int j = 0; j < 10 - hitCount; ++j) {
                    graphics.drawImage(cheatsUsedImage, 11 + 11 * j, 0, 0);
                }
            }
        }
    }

    private int drawLines(final Graphics graphics, final String s, final int n, final int n2, final int font) {
        int index = 0;
        int n3;
        // Splits on '\n'. An empty string still draws one empty line, and a trailing newline adds
        // an empty last line.
        if ((n3 = s.indexOf(10)) == -1) {
            n3 = s.length();
        }
        int i = n2;
        do {
            final String substring = s.substring(index, n3);
            int j = n;
            // Flag bit 1 centres each line on n, and bit 8 right-aligns it. If both bits are set,
            // both shifts apply.
            if ((font & 0x1) > 0) {
                j -= stringWidth2(substring) >> 1;
            }
            if ((font & 0x8) > 0) {
                j -= stringWidth2(substring);
            }
            setLevel(2);
            drawText(graphics, substring, j, i, 0);
            // Each line advances by the height of the whole string s, not of the line.
            i += stringHeight(s);
            if (n3 == s.length()) {
                break;
            }
            index = n3 + 1;
            if ((n3 = s.indexOf(10, index)) == -1) {
                n3 = s.length();
            }
        } while (true);
        // Returns the y just below the last line, so callers can stack text.
        return i;
    }

    final void drawMessage(final Graphics graphics, final String s) {
        final int index;
        // The frame size depends on the line count: one line, two lines, or three and more.
        if ((index = s.indexOf("\n")) < 0) {
            drawFrame(graphics, 11, 53, 106, 21);
            graphics.setColor(-1);
            drawLines(graphics, s, 64, 59, 1);
            return;
        }
        final int index2;
        if ((index2 = s.substring(index + 1, s.length()).indexOf("\n")) < 0) {
            drawFrame(graphics, 4, 49, 120, 30);
            graphics.setColor(-1);
            drawLines(graphics, s.substring(0, index), 65, 55, 1);
            drawLines(graphics, s.substring(index + 1, s.length()), 65, 64, 1);
            return;
        }
        drawFrame(graphics, 14, 49, 100, 39);
        graphics.setColor(-1);
        drawLines(graphics, s.substring(0, index), 65, 55, 1);
        drawLines(graphics, s.substring(index + 1, index + 1 + index2), 65, 64, 1);
        // Everything after the second break goes to the last call, which splits any further lines
        // itself inside the same frame.
        drawLines(graphics, s.substring(index + 1 + index2 + 1, s.length()), 65, 73, 1);
    }

    final void drawUnlocks(final Graphics graphics) {
        drawThemePreview(graphics);
        int n = 5;
        String string = "";
        for (int i = 0; i < 3; ++i) {
            if (clearedLevels[i]) {
                string = string + strings[70 + i] + " ";
                --n;
            }
            else {
                // A level that is not cleared shows dots of the same length as its name, so the
                // line width stays the same.
                for (int j = 0; j < strings[70 + i].length(); ++j) {
                    string += ".";
                }
                string += " ";
            }
        }
        String string2 = "";
        for (int k = 3; k < 5; ++k) {
            if (clearedLevels[k]) {
                string2 = string2 + strings[70 + k] + " ";
                --n;
            }
            else {
                for (int l = 0; l < strings[70 + k].length(); ++l) {
                    string2 += ".";
                }
                string2 += " ";
            }
        }
        int n3;
        // n counts levels not yet cleared. The text starts at y 16 in that case, or at y 14 when
        // all five are cleared, where strings[98] is skipped.
        if (n != 0) {
            n3 = 10 - 1;
        }
        else {
            n3 = 10 - 3;
        }
        final int n2 = n3 + 7;
        setLevel(0);
        final int n4 = (n != 0) ? drawText(graphics, strings[98], 64, n2, 1) : n2;
        final int n5 = drawText(graphics, strings[99], 64, n4, 1) + 2;
        setLevel(1);
        // Each entry ends with a space, so the string is never empty and this drops only the final
        // space.
        final int lineY = drawText(graphics, string.substring(0, string.length() - 1), 64, n5, 1);
        final int lineY2 = drawText(graphics, string2.substring(0, string2.length() - 1), 64, lineY, 1) + 2;
        if (n != 0) {
            setLevel(0);
            final int lineY3 = drawText(graphics, strings[100], 64, lineY2, 1);
            drawText(graphics, n + " " + strings[101], 64, lineY3, 1);
        }
        else {
            setLevel(0);
            drawText(graphics, strings[102], 64, lineY2, 1);
            bestTimeShown = true;
        }
        redrawNeeded = false;
    }

    final void drawDialog(final Graphics graphics) {
        if (needsRepaint) {
            statusText = strings[209];
            bottomText = strings[115];
            drawHeader(graphics);
            int n = 42;
            switch (introPanelStep) {
                case 0: {
                    setLevel(1);
                    // Input mode 3 skips the strings[103] line, so strings[88] starts at y 42.
                    if (lastInputMode != 3) {
                        n = drawText(graphics, strings[103], 64 - stringWidth2(strings[103]) / 2, 42, 0);
                    }
                    graphics.setColor(-1);
                    drawLines(graphics, strings[88], 64, n, 1);
                    return;
                }
                default: {
                    graphics.setColor(-1);
                    drawLines(graphics, strings[88 + introPanelStep], 64, 42, 1);
                    break;
                }
            }
        }
    }

    final void drawHeader(final Graphics graphics) {
        drawFrame(graphics, 0, 0, 128, 128);
        // The image is loaded once and kept for later frames.
        if (cheatTextImage == null) {
            cheatTextImage = loadImage(11);
        }
        // Clips the image to the band inside the frame, then restores the full 128x128 clip for
        // later drawing.
        graphics.setClip(3, 3, 122, 38);
        graphics.drawImage(cheatTextImage, 1, 3, 0);
        graphics.setClip(0, 0, 128, 128);
    }
}
