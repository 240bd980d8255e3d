import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean paused = false;
    int drawPending = 0;
    static int currentLevel = 0;
    static int[] palette = {-8105324, -14064746, -15164342, -5951183, -4359375};
    static Random random = new Random();
    static int pickIndex = 0;
    Image backBuffer = null;
    static Image livesIcon = null;
    static int[] mainMenuIds;
    static int activeItemCount = 0;
    static boolean bonusPending = false;
    static int selectedItem;
    static int gameMode = 0;
    static int lives = 10;
    static long money = 100L;
    public static boolean soundEnabled = true;
    static int cachedLevel = 0;
    static String[] babeLines = new String[10];
    static int babeLineIndex;
    static String leftKeyLabel = "";
    static String rightKeyLabel = "";
    static int babeX = 0;
    static int bubbleY = 0;
    private int messageIndex = 0;
    Image babeImage = null;
    int babeLevel = gameMode;
    static int introFrame = -1;
    /**
     * One colour per fade band, so drawFadeLines can draw at most 8 bands.
     */
    static int[] gradientColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Holds 8 bands x 20 rows x one left and one right offset, filled by initFadeOffsets.
     */
    static int[] fadeOffsets = new int[320];
    static String resourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    static int resourceBase;
    static int[] resourceSizes;
    boolean needsMenuInit = true;
    Image menuBackground = null;
    static int lastDrawnIndex = -1;
    static int menuCenterX = 81;
    static int menuTextY = 65;
    static int cheatTimer = 0;
    static String cheatText = "";
    Image logoImage = null;
    public static Image overlayImage;
    static String[] strings;
    private static int bubbleStyle = 0;
    static int gameState = 10;
    static boolean forceRedraw = false;

    final void drawMessageScreen(Graphics graphics) {
        drawBackdrop(graphics);
        setLevel(0);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        // The y that drawTextAt returns places the money line directly below message 1.
        int nextY = drawTextAt(graphics, strings[96 + messageIndex], 64, 43, 1);
        if (messageIndex == 1) {
            drawLines(graphics, new StringBuffer().append("$").append(money).toString(), 64, nextY, 1);
        }
    }

    final void drawMoneyScreen(Graphics graphics) {
        drawBackdrop(graphics);
        setLevel(0);
        int indexOf;
        // A newline in string 93 splits it over rows at y 44 and 55. Otherwise it takes one row at
        // y 48.
        if ((indexOf = strings[93].indexOf("\n")) < 0) {
            drawLines(graphics, strings[93], 64, 48, 1);
        } else {
            drawLines(graphics, strings[93].substring(0, indexOf), 64, 44, 1);
            drawLines(graphics, strings[93].substring(indexOf + 1, strings[93].length()), 64, 55, 1);
        }
        drawTextAt(graphics, new StringBuffer().append(strings[94]).append("$").append(money).append(". ").toString(), 64, 58, 1);
    }

    final void drawStatusBar(Graphics graphics) {
        graphics.setColor(-1);
        drawTextAt(graphics, new StringBuffer().append("$").append(money).toString(), 64, -1, 1);
        graphics.drawImage(livesIcon, 8, 1, 0);
        drawTextAt(graphics, new StringBuffer().append("").append(lives).toString(), 20, -1, 0);
    }

    final void drawBabe(Graphics graphics) {
        try {
            babeLevel = gameMode;
            // Picture indices are capped at 5, so every mode above 5 shows picture 5.
            if (babeLevel > 5) {
                babeLevel = 5;
            }
            if (bonusPending) {
                babeLevel = gameMode;
                if (babeLevel > 5) {
                    babeLevel = 5;
                }
            } else {
                babeLevel = gameMode;
                if (babeLevel > 5) {
                    babeLevel = 5;
                }
            }
            // The picture is reloaded only when the capped level changes.
            if (babeImage == null || babeLevel != cachedLevel) {
                babeImage = loadImage(0 + babeLevel);
                cachedLevel = babeLevel;
            }
            // slide the picture in from the right while the speech bubble drops down
            if (babeX > 128 - babeImage.getWidth()) {
                // babeX falls by 3 per frame until the picture's right edge meets the screen's,
                // and bubbleY grows by the same amount.
                babeX -= 3;
                bubbleY += 3;
                if (babeX < 128 - babeImage.getWidth()) {
                    babeX = 128 - babeImage.getWidth();
                }
            }
            // Style 3 needs a taller bubble.
            int bubbleHeight = 54;
            if (bubbleStyle == 3) {
                bubbleHeight = 74;
            }
            graphics.drawImage(babeImage, babeX, 128 - babeImage.getHeight(), 0);
            drawBubble(graphics, 0, bubbleY, 128, bubbleHeight);
            graphics.setColor(7812095);
            // The tail under the bubble is three outlined V shapes, then a filled triangle five
            // rows deep.
            graphics.drawLine(90, bubbleY + bubbleHeight, 94, bubbleY + 4 + bubbleHeight);
            graphics.drawLine(98, bubbleY + bubbleHeight, 94, bubbleY + 4 + bubbleHeight);
            graphics.setColor(3399167);
            graphics.drawLine(90, bubbleY + bubbleHeight - 1, 94, bubbleY + 4 + bubbleHeight - 1);
            graphics.drawLine(98, bubbleY + bubbleHeight - 1, 94, bubbleY + 4 + bubbleHeight - 1);
            graphics.setColor(2250239);
            graphics.drawLine(90, bubbleY + bubbleHeight - 2, 94, bubbleY + 4 + bubbleHeight - 2);
            graphics.drawLine(98, bubbleY + bubbleHeight - 2, 94, bubbleY + 4 + bubbleHeight - 2);
            graphics.setColor(4469623);
            for (int step = 0; step <= 4; step++) {
                graphics.drawLine(90 + step, bubbleY + bubbleHeight - 3 + step, 98 - step, bubbleY + bubbleHeight - 3 + step);
            }
            // The text appears only once the slide has finished.
            if (babeX <= 128 - babeImage.getWidth()) {
                graphics.setColor(-5592321);
                drawTextAt(graphics, babeLines[babeLineIndex], 4, bubbleY + 3, 4);
            }
            return;
        } catch (Exception e1) {
            System.out.println("ShowBabe Error (DO NOTHING)");
            return;
        }
    }

    final void initFadeOffsets() {
        int pos = 0;
        // Fills exactly the 320 slots of fadeOffsets: 8 bands of 20 rows, two offsets per row.
        for (int band = 0; band < 8; band++) {
            for (int row = 0; row < 20; row++) {
                int distance;
                if ((distance = row - 10) < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                // Each offset is a random 0..49, plus 20 per band, plus (row-10)^2, so rows near a
                // band's middle reach furthest in. Band 2, row 3 gives 89..138.
                fadeOffsets[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                fadeOffsets[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    /**
     * bands must not exceed 8, and initFadeOffsets must have run first.
     */
    final void drawFadeLines(int bands, int shift, Graphics graphics) {
        int pos = 0;
        for (int band = 0; band < bands; band++) {
            graphics.setColor(gradientColors[band]);
            for (int row = 0; row < 20; row++) {
                // shift*10 pushes both ends outward, and a row is drawn only while its ends have
                // not crossed. Shift 7 moves each end 70 pixels out.
                int left = fadeOffsets[pos++] - shift * 10;
                int right = 128 - fadeOffsets[pos++] + shift * 10;
                if (left < right) {
                    graphics.drawLine(left, 56 + row, right, 56 + row);
                }
            }
        }
    }

    final void drawPromptScreen(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 128, 128);
        setLevel(2);
        drawLines(graphics, strings[5], 64, 64, 17);
        drawLines(graphics, strings[44], 4, 112, 0);
        drawLines(graphics, strings[45], 124, 112, 8);
    }

    final void drawIntro(Graphics graphics) {
        // Frame 10 clears the screen and seeds the offsets that frames 11 to 18 read.
        if (introFrame == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        if (introFrame == 10) {
            initFadeOffsets();
        }
        // Frames 11 to 19 erase rows 44 to 83, so each frame's lines replace the last ones instead
        // of piling up.
        if (introFrame >= 11 && introFrame <= 19) {
            graphics.setColor(0);
            graphics.fillRect(0, 44, 128, 40);
        }
        if (introFrame >= 11 && introFrame <= 14) {
            // Frames 11 to 14 draw 2, 4, 6, 8 bands with shift 7, 5, 3, 1.
            int bands = (introFrame - 10) * 2;
            drawFadeLines(bands, 9 - bands, graphics);
        }
        if (introFrame >= 15 && introFrame <= 18) {
            // Frames 15 to 18 draw 2, 4, 6, 8 bands with shift 2, 4, 6, 8.
            int bands = (introFrame - 14) * 2;
            drawFadeLines(bands, bands, graphics);
        }
        if (introFrame >= 19 && logoImage != null) {
            graphics.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, 46, 0);
        }
    }

    // Reads a little-endian header: entry count, then one 32-bit offset per entry.
    static final boolean loadResourceIndex(String path) {
        resourcePath = path;
        try {
            InputStream resourceAsStream = random.getClass().getResourceAsStream(path);
            System.gc();
            resourceCount = resourceAsStream.read() & 0xff;
            resourceCount += (resourceAsStream.read() & 0xff) << 8;
            // The header is 2 count bytes plus 4 bytes per offset, so 3 entries give a base of 14.
            resourceBase = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int index = 0; index < resourceCount; index++) {
                resourceOffsets[index] = resourceAsStream.read() & 0xff;
                resourceOffsets[index] += (resourceAsStream.read() & 0xff) << 8;
                resourceOffsets[index] += (resourceAsStream.read() & 0xff) << 16;
                resourceOffsets[index] += (resourceAsStream.read() & 0xff) << 24;
                if (index != 0) {
                    // Each size is the gap to the next offset, so the last entry keeps size 0.
                    resourceSizes[index - 1] = resourceOffsets[index] - resourceOffsets[index - 1];
                }
            }
            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception e1) {
            // A missing resource or a read error returns false, and the index fields may then be
            // only partly set.
            return false;
        }
    }

    // Loads image number index from the packed "/i" file, whose header holds 16-bit start offsets.
    static final Image loadImage(int index) {
        byte[] data = null;
        int length = 0;
        try {
            InputStream resourceAsStream;
            (resourceAsStream = random.getClass().getResourceAsStream("/i")).skip(1 + index * 2);
            int start = resourceAsStream.read() + (resourceAsStream.read() << 8);
            int end = resourceAsStream.read() + (resourceAsStream.read() << 8);
            // The header reads leave the stream at byte 1 + index*2 + 4, so this skip lands on
            // start, which is an absolute file offset. For index 3 the stream sits at byte 11 and
            // skips start - 11.
            resourceAsStream.skip(start - (1 + index * 2) - 4);
            // An unreadable file leaves data null, createImage then throws, and the method returns
            // null.
            data = new byte[length = end - start];
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e1) {}
        Image image = null;
        try {
            image = Image.createImage(data, 0, length);
        } catch (Exception e1) {}
        System.gc();
        return image;
    }

    final void drawLoadingScreen(Graphics graphics, int progress) {
        setLevel(2);
        drawLines(graphics, strings[85].toUpperCase(), 64, 100, 17);
        graphics.setColor(16739121);
        graphics.drawRect(37, 122, 54, 2);
    }

    final void drawMenu(Graphics graphics) {
        if (needsMenuInit) {
            // The back buffer and overlay are dropped before the background loads, so System.gc
            // can reclaim them first.
            backBuffer = null;
            overlayImage = null;
            if (menuBackground == null) {
                System.gc();
                menuBackground = loadImage(14);
            }
            graphics.drawImage(menuBackground, 0, 0, 0);
            System.gc();
            lastDrawnIndex = -1;
            needsMenuInit = false;
            if (cheatTimer > 0) {
                setLevel(0);
                drawLines(graphics, "CHEAT ACTIVATED", 64, 32, 1);
                drawLines(graphics, cheatText, 64, 41, 1);
            }
        } else if (selectedItem != lastDrawnIndex || forceRedraw) {
            // With three items, slot 0 names string 8 or 9 to reflect the sound setting.
            if (activeItemCount == 3) {
                if (soundEnabled) {
                    mainMenuIds[0] = 8;
                } else {
                    mainMenuIds[0] = 9;
                }
            }
            graphics.drawImage(menuBackground, 0, 0, 0);
            int previousIndex;
            // The previous and next items wrap around, so the list reads as a loop.
            if ((previousIndex = selectedItem - 1) == -1) {
                previousIndex = activeItemCount - 1;
            }
            int arrowX = menuCenterX;
            // upper arrow
            graphics.setColor(-16218881);
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(arrowX - step, 70 + step, arrowX - step, 70 + step);
                graphics.drawLine(arrowX + step, 70 + step, arrowX + step, 70 + step);
            }
            graphics.drawLine(arrowX - 4, 74, arrowX + 4, 74);
            graphics.setColor(-1);
            for (int step = 1; step < 4; step++) {
                graphics.drawLine(arrowX - step + 1, 70 + step, arrowX + step - 1, 70 + step);
            }
            try {
                // Each drawLines call returns the y for the next line, stacking the three items
                // below the upper arrow.
                menuTextY = 75;
                setLevel(1);
                menuTextY = drawLines(graphics, strings[mainMenuIds[previousIndex]], menuCenterX, menuTextY, 1);
                setLevel(0);
                menuTextY = drawLines(graphics, strings[mainMenuIds[selectedItem]], menuCenterX, menuTextY, 1);
                int nextIndex;
                if ((nextIndex = selectedItem + 1) == activeItemCount) {
                    nextIndex = 0;
                }
                setLevel(1);
                menuTextY = drawLines(graphics, strings[mainMenuIds[nextIndex]], menuCenterX, menuTextY, 1);
                // This is set only after all three lines are drawn, so an exception leaves it
                // stale and the next frame retries.
                lastDrawnIndex = selectedItem;
            } catch (Exception e1) {}
            // lower arrow
            int arrowY = menuTextY + 5;
            graphics.setColor(-16218881);
            for (int step = 3; step >= 0; step--) {
                graphics.drawLine(arrowX - step, arrowY - step, arrowX - step, arrowY - step);
                graphics.drawLine(arrowX + step, arrowY - step, arrowX + step, arrowY - step);
            }
            graphics.drawLine(arrowX - 4, arrowY - 4, arrowX + 4, arrowY - 4);
            graphics.setColor(-1);
            for (int step = 3; step >= 1; step--) {
                graphics.drawLine(arrowX - step + 1, arrowY - step, arrowX + step - 1, arrowY - step);
            }
        }
        // The cheat message counts down once per call. At zero the menu does a full redraw, which
        // erases it.
        if (cheatTimer > 0) {
            cheatTimer--;
            if (cheatTimer == 0) {
                needsMenuInit = true;
            }
        }
    }

    /**
     * The tip is at (x, y) and the base lies 4 to 5 pixels above it.
     */
    final void drawDownArrow(Graphics graphics, int x, int y) {
        graphics.setColor(-16776961);
        graphics.drawLine(x, y, x - 4, y - 4);
        graphics.drawLine(x + 1, y - 1, x + 4, y - 4);
        graphics.drawLine(x - 4, y - 4 - 1, x + 4, y - 4 - 1);
        graphics.setColor(-16711681);
        graphics.drawLine(x, y - 1, x - 4 + 2, y - 4 + 1);
        graphics.drawLine(x + 1, y - 2, x + 4 - 2, y - 4 + 1);
        graphics.drawLine(x - 4 + 1, y - 4, x + 4 - 1, y - 4);
        graphics.setColor(-1);
        for (int step = 1; step < 3; step++) {
            graphics.drawLine(x - step + 1, y - step - 1, x + step - 1, y - step - 1);
        }
    }

    final void drawSoftKeys(Graphics graphics) {
        setLevel(2);
        // States 43, 39, 37, 61, 49 and those in the list below show both labels. States 21 and 50
        // show the left label with a down arrow on the right.
        if (gameState == 43) {
            drawLines(graphics, leftKeyLabel, 8, 115, 4);
            drawLines(graphics, rightKeyLabel, 118, 115, 8);
            return;
        }
        if (gameState != 23 && gameState != 24 && gameState != 34 && gameState != 15 && gameState != 42 && gameState != 5) {
            if (gameState == 39) {
                drawLines(graphics, leftKeyLabel, 8, 115, 4);
                drawLines(graphics, rightKeyLabel, 118, 115, 8);
                return;
            }
            if (gameState == 37 || gameState == 61) {
                drawLines(graphics, leftKeyLabel, 8, 115, 4);
                drawLines(graphics, rightKeyLabel, 118, 115, 8);
                return;
            }
            if (gameState == 49) {
                drawLines(graphics, leftKeyLabel, 8, 115, 4);
                drawLines(graphics, rightKeyLabel, 118, 115, 8);
                return;
            }
            if (gameState == 21) {
                drawLines(graphics, leftKeyLabel, 8, 115, 4);
                drawDownArrow(graphics, 121, 123);
                return;
            }
            if (gameState == 50) {
                drawLines(graphics, leftKeyLabel, 8, 115, 4);
                drawDownArrow(graphics, 121, 123);
                return;
            }
            // Any other state shows only a left-hand arrow, and only when the left label is
            // neither empty nor "XXX".
            if (leftKeyLabel != "XXX" && leftKeyLabel != "") {
                drawDownArrow(graphics, 6, 123);
            }
        } else {
            drawLines(graphics, leftKeyLabel, 8, 115, 4);
            drawLines(graphics, rightKeyLabel, 118, 115, 8);
            // State 5 adds the left-hand arrow next to both labels.
            if (gameState == 5) {
                drawDownArrow(graphics, 6, 123);
                return;
            }
        }
    }
}
