import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  static boolean paused = false;

  int drawPending = 0;

  static int[] backgroundColors = { -8105324, -14064746, -15164342, -5951183, -4359375 };
  static int backgroundColor = -8105324;

  static Random random = new Random();

  static int score = 0;
  static int coins = 0;
  static int distance = 0;
  static int lives = 0;

  int cursor = 0;

  Image backBuffer = null;
  static Image cachedImage = null;
  Image backdropImage = null;
  static int blinkTimer = 0;

  static boolean doubledBonus = false;

  static int[][] iconPositions = { { 68, 26 }, { 24, 39 }, { 55, 60 }, { 2, 63 }, { 14, 100 }, { 71, 93 }, { 99, 104 }, { 99, 48 } };
  static int[][] cursorPositions = { { 81, 26 }, { 34, 28 }, { 60, 49 }, { 9, 53 }, { 26, 97 }, { 84, 83 }, { 104, 99 }, { 105, 45 } };

  static Sprite mainSprite = null;
  static Sprite heroSheet = null;
  static Sprite enemySheet = null;

  // positions are 8.8 fixed point
  static int pitX;
  static int pitY;

  static int hitState;
  static int stateTicks;
  static int spriteSet;

  static Sprite wheelSprite = null;
  static Sprite engineSprite = null;
  static Sprite skySprite = null;
  static Sprite groundSprite = null;
  static Sprite roofSprite = null;
  static Sprite shadowSprite = null;

  static int animFrame;
  static int[] digitFrames;

  static int focusIndex;

  static Sprite arrowSprite;
  static Actor[] actors2 = new Actor[5];

  static boolean[] laneOpen;

  static int elapsedTicks;

  static GameTables player;
  static GameTables boss;

  static int gameMode = 0;

  static Level[] levels;

  static int levelCount;
  static int ownedMask = 0;
  static boolean playerLeads;

  static Actor heroAnim;
  static int mapX = 0;
  static int mapY = 0;

  static long price = 100L;

  static String[] fields = new String[10];

  static int messageX;
  static int messageY;

  static Sprite[] icons = null;

  static String statusText = "";
  static int bonusNextState = 0;
  static int bonusNextFlag = 0;

  static String resourcePath;
  static int[] resourceOffsets;
  static int resourceBase;
  static int[] resourceSizes;
  static byte[] resourceData = null;
  static int dataOffset = 0;
  static int dataEnd;

  Image backgroundImage = null;
  public static Image overlayImage;

  static String[] strings;

  static int gameState = 10;

  static int fontIndex;
  static final int[][] fontColors = { { -1096969, -1 }, { -11897906, -16711681 }, { -16777216, -1 } };

  static String labelLeft = "XXX";
  static String labelRight = "XXX";

  int focusOption = -1;


  public static final void setHintIndex(int index) {
    fontIndex = index;
  }

  /**
   * Flag 1 centres each line on x, and flag 8 right-aligns it, as with Graphics.HCENTER and RIGHT.
   * Returns the y below the last line. Empty text still draws one empty line.
   */
  private int drawLines(Graphics graphics, String text, int x, int y, int i) {

    int top = 0;
    int bottom;

    if ((bottom = text.indexOf('\n')) == -1) {
      bottom = text.length();
    }

    while (true) {
      String txt = text.substring(top, bottom);

      int pac = x;

      if (((i) & 1) > 0) {
        pac -= (stringWidth2(txt) >> 1);
      }

      if (((i) & 8) > 0) {
        pac -= stringWidth2(txt);
      }

      drawText(graphics, txt, pac, y, 0, true);
      graphics.setColor(fontColors[fontIndex][1]);
      // Advances by the height measured on the whole text, not on the current line.
      y += stringHeight(text);

      if (bottom == text.length()) {
        break;
      }

      top = bottom + 1;
      if ((bottom = text.indexOf('\n', top)) == -1) {
        bottom = text.length();
      }
    }

    return y;
  }

  final public void setLabels(String left, String right) {
    // compareTo needs non-null arguments. Fields are only rewritten when one of them changes.
    if (labelLeft.compareTo(left) != 0 || labelRight.compareTo(right) != 0) {
      labelLeft = left;
      labelRight = right;
    }
  }

  /**
   * The boundary counts as inside. Squares overflow int once a difference passes about 46340.
   */
  final boolean isInCircle(int x, int y, int centerX, int centerY, int radius) {
    int dx = x - centerX;
    int dy = y - centerY;

    if (dx*dx + dy*dy <= radius*radius) {
      return true;
    }

    return false;
  }

  /**
   * focusOption -1 forces a full redraw of the bands and backdrop. Afterwards, the title is
   * repainted only when the focus has changed since the last call.
   */
  final void drawMenu(Graphics graphics, int i) {
    if (focusOption == -1) {
      backgroundImage = overlayImage = null;

      loadSprites();

      if (backBuffer == null) {
        System.gc();

        backBuffer = loadImage(13);
      }

      graphics.setColor(-13358494);
      graphics.fillRect(0, 0, 128, 29);
      graphics.fillRect(0, 99, 128, 29);

      graphics.drawImage(backBuffer, 0, 29, 0);
    }

    for (int idx = 0; idx < 8; ++idx) {

      // Owned icons blink while focused, 4 ticks of set 1 and 4 of set 0 out of every 8. Icons not
      // yet owned use set 2.
      int icon = ((ownedMask & (1 << idx)) != 0)
          ? (focusIndex == (idx) && (i % 8) < 4 ? 1 : 0)
          : 2;

      icons[idx].setSet(icon);
      graphics.drawImage(icons[idx].getImage(0), iconPositions[idx][0], iconPositions[idx][1]
          + ((0x03)), 0);
    }

    if (focusOption != focusIndex) {
      graphics.setColor(-13358494);
      graphics.fillRect(0, 0, 128, 23);

      drawTitle(graphics);

      if (focusOption != -1 && (ownedMask & (1 << focusOption)) == 0) {
        icons[focusOption].setSet(3);

        graphics.drawImage(icons[focusOption].getImage(0), iconPositions[focusOption][0], iconPositions[focusOption][1] + ((0x03)), 0);
      }

      focusOption = focusIndex;
    }

    if ((ownedMask & (1 << focusIndex)) != 0) {
      int dx = 0;

      // Clears the arrow's area by redrawing the backdrop there before the arrow is drawn 0 or 2
      // px lower.
      graphics.setClip(cursorPositions[focusIndex][0], cursorPositions[focusIndex][1] + dx, 9, 15);
      graphics.drawImage(backBuffer, 0, 29, 0);

      icons[focusIndex].setSet(0);

      graphics.drawImage(icons[focusIndex].getImage(0), iconPositions[focusIndex][0], iconPositions[focusIndex][1] + ((0x03)), 0);
      dx = (i % 8) < 4 ? 0 : 2;

      // bouncing arrow above the selected icon
      graphics.setColor(16250673);
      graphics.drawLine(cursorPositions[focusIndex][0] + 1, cursorPositions[focusIndex][1] + dx + ((0x03)) + 1, cursorPositions[focusIndex][0] + 6, cursorPositions[focusIndex][1] + dx + ((0x03)) + 1);
      graphics.drawLine(cursorPositions[focusIndex][0] + 2, cursorPositions[focusIndex][1] + dx + ((0x03)) + 2, cursorPositions[focusIndex][0] + 5, cursorPositions[focusIndex][1] + dx + ((0x03)) + 2);
      graphics.drawLine(cursorPositions[focusIndex][0] + 3, cursorPositions[focusIndex][1] + dx + ((0x03)) + 3, cursorPositions[focusIndex][0] + 4, cursorPositions[focusIndex][1] + dx + ((0x03)) + 3);

      graphics.setColor(0x0);
      graphics.drawLine(cursorPositions[focusIndex][0], cursorPositions[focusIndex][1] + dx + ((0x03)), cursorPositions[focusIndex][0] + 8, cursorPositions[focusIndex][1] + dx + ((0x03)));
      graphics.drawLine(cursorPositions[focusIndex][0], cursorPositions[focusIndex][1] + dx + ((0x03)), cursorPositions[focusIndex][0] + 4, cursorPositions[focusIndex][1] + dx + ((0x03)) + 4);
      graphics.drawLine(cursorPositions[focusIndex][0] + 4, cursorPositions[focusIndex][1] + dx + ((0x03)) + 4, cursorPositions[focusIndex][0] + 8, cursorPositions[focusIndex][1] + dx + ((0x03)));
    } else if ((i % 8) < 4) {

      icons[focusIndex].setSet(3);

      graphics.drawImage(icons[focusIndex].getImage(0), iconPositions[focusIndex][0], iconPositions[focusIndex][1] + ((0x03)), 0);
    } else {

      graphics.setClip(iconPositions[focusIndex][0], iconPositions[focusIndex][1] + ((0x03)), icons[focusIndex].getImage(0).getWidth(), icons[focusIndex].getImage(0).getHeight());

      graphics.drawImage(backBuffer, 0, 29, 0);
    }
  }

  final void startLevel2(int y) {
    elapsedTicks = 0;
    messageX = 0;
    messageY = (y);

    bonusNextState = 102;
    bonusNextFlag = (1);

    gameState = 33;
  }

  final int mapIndex(int index) {
    switch (index) {
    case 0:
      return 0;
    case 1:
      return 2;
    case 2:
      return 4;
    case 3:
      return 5;
    case 4:
      return 6;
    default:
      return 0;
    }
  }

  /**
   * Draws three strands, each 2 px thick. Each strand is shifted x px sideways and 1 px down from
   * the previous one, relative to the pit in pixels.
   */
  final void drawTrack(Graphics graphics, int x1, int y1, int x2, int y2, int x) {
    for (int i = 0; i < 3; ++i) {
      graphics.drawLine((pitX >> 8) + (x1) + (i) * (x), (pitY >> 8) + (y1) + (i), (pitX >> 8) + (x2) + (i) * (x), (pitY >> 8) + (y2) + (i));
      graphics.drawLine((pitX >> 8) + (x1) + (i) * (x), (pitY >> 8) + (y1) + (i) + 1, (pitX >> 8) + (x2) + (i) * (x), (pitY >> 8) + (y2) + (i) + 1);
    }
  }

  final void initSprites() {
    clearSprites();

    arrowSprite = Sprite.sprites[22];

    for (int idx = 0; idx < 5; ++idx) {
      actors2[idx] = new Actor(arrowSprite);
    }
  }

  /**
   * pose also picks the actor slot, so only 0..4 are valid. initSprites must have run first, since
   * clearSprites nulls every slot. Offsets are 8.8, so 1536 is 6 px, 1792 is 7 px and 1280 is 5
   * px.
   */
  final void placeActor(int pose, int dx, int dy) {
    switch (pose) {
    case 0:
      dx -= 1536;
      break;

    case 1:
      dy -= 1792;
      break;

    case 2:
      dx += 1280;
      dy += 1280;
      break;

    default:
      break;
    }

    actors2[pose].pose = 0;
    actors2[pose].setPose(0);
    actors2[pose].moveTo(dx, dy);

    addSprite(actors2[pose]);
  }

  /**
   * Dropping the references lets System.gc reclaim the sheets. Callers must reload them before
   * drawActors uses them.
   */
  final void freeBuffers() {

    if (mainSprite != null) {
      mainSprite = null;
    }

    if (heroSheet != null) {
      heroSheet = null;
    }

    if (enemySheet != null) {
      enemySheet = null;
    }

    System.gc();
  }

  final void freeSprites() {
    if (wheelSprite != null) {
      wheelSprite = null;
    }

    if (engineSprite != null) {
      engineSprite = null;
    }

    if (skySprite != null) {
      skySprite = null;
    }

    if (groundSprite != null) {
      groundSprite = null;
    }

    if (roofSprite != null) {
      roofSprite = null;
    }

    if (shadowSprite != null) {
      shadowSprite = null;
    }

    System.gc();
  }

  final void clearSprites() {
    if (arrowSprite != null) {
      arrowSprite = null;
    }

    if (actors2 != null) {
      for (int idx = 0; idx < 5; ++idx) {
        actors2[idx] = null;
      }
    }
  }

  /**
   * Loads the icons only once, guarded by icons being null. resourceSizes holds two sizes per
   * entry. The buffer covers the first 39 entries, read from resourceOffsets[0] + resourceBase.
   */
  final void loadSprites() {

    if (icons == null) {

      icons = new Sprite[8];

      int dataSize = 0;

      try {

        for (int idx = 0; idx < 39; ++idx) {
          dataSize += resourceSizes[2 * idx] + resourceSizes[2 * idx + 1];
        }

        InputStream source = resourcePath.getClass().getResourceAsStream(resourcePath);
        source.skip(resourceOffsets[0] + resourceBase);

        System.gc();

        dataEnd = resourceSizes[0];
        resourceData = new byte[dataSize];

        source.read(resourceData);
        source.close();

        System.gc();
      } catch (Exception e) {
        System.out.println("Error on loading sprites" + "A" + ": " + e.getClass() + " " + e.toString() + " " + e.getMessage());

      }

      // skip the first 28 entries; entries 28..35 hold the menu icons
      dataOffset = 0;

      // Walks past entries 0..27. dataEnd always marks the end of the first size block of the next
      // entry.
      for (int idx = 0; idx < 28; ++idx) {
        dataOffset += resourceSizes[2 * idx] + resourceSizes[2 * idx + 1];
        dataEnd = dataOffset + resourceSizes[2 * (idx + 1)];
      }

      for (int id = 28; id <= 35; ++id) {

        icons[id - 28] = new Sprite(id - 28);
        icons[id - 28].load(resourceData, dataOffset, dataEnd, resourceSizes[2 * id + 1]);

        dataOffset += resourceSizes[2 * id] + resourceSizes[2 * id + 1];
        dataEnd = dataOffset + resourceSizes[2 * (id + 1)];
      }

      // Drops the raw buffer once the icons have their data, so it can be reclaimed.
      resourceData = null;

    }

  }

  /**
   * Maps a menu slot to a mode. Unlisted slots fall back to 5.
   */
  final int levelIndex(int index) {
    switch (index) {
    case 0:
      return 0;
    case 1:
      return 5;
    case 2:
      return 1;
    case 3:
      return 6;
    case 4:
      return 2;
    case 5:
      return 3;
    case 6:
      return 4;
    case 7:
      return 7;
    default:
      return 5;
    }
  }

  /**
   * Side effect: sets gameMode for the focused slot. laneOpen holds 10 entries per mode, and the
   * label shows how many of them are open.
   */
  final void drawTitle(Graphics graphics) {
    if ((ownedMask & (1 << focusIndex)) != 0) {
      statusText = strings[120];
      setHintIndex(0);
      drawLines(graphics, strings[30 + focusIndex], 64, 0, 1);

      if (focusIndex == 1) {
        drawLabel(graphics, " $" + price, 64, 16, 1);
        return;
      }

      if (focusIndex == 3) {
        drawLabel(graphics, strings[215], 64, 16, 1);
        return;
      }

      if (focusIndex == 7) {
        drawLabel(graphics, strings[214], 64, 16, 1);
        return;
      }

      int count = 0;
      gameMode = levelIndex(focusIndex);

      for (int idx = 0; idx < 10; idx++) {
        count += laneOpen[idx + gameMode * 10] ? 1 : 0;
      }

      drawLabel(graphics, strings[183] + count, 64, 16, 1);
      return;
    }

    statusText = "";
    setHintIndex(0);
    drawLines(graphics, strings[185], 66, 0, 1);

    if (focusIndex != 7 && focusIndex != 3) {
      drawLabel(graphics, strings[39], 64, 16, 1);
      return;
    }

    if (focusIndex == 7) {
      drawLabel(graphics, strings[218], 64, 16, 1);
      return;
    }

    drawLabel(graphics, strings[217], 64, 16, 1);
  }

  /**
   * In pixels, the three copies land at (-20, +31), (0, +23) and (+15, +38) from the pit.
   */
  final void drawGroup(int sprite) {
    spawnAt(sprite, pitX - 5120, pitY + 5888 + 2048);
    spawnAt(sprite, pitX, pitY + 5888);
    spawnAt(sprite, pitX + 3840, pitY + 5888 + 3840);
  }

  /**
   * Hits when the player's span covers pitX or one of two slanted lines. At dy 0 those lines sit
   * 26 px (6656) either side of pitX, and they close in on pitX as dy grows. A hit resets
   * levelCount, so spawnCopies starts over from zero.
   */
  final void checkHit() {
    int dy, right, left;

    right = pitX + 6656;
    left = pitX - 6656;
    dy = (pitY + 5120) - player.posY;

    if (((player.rightEdge()) >= (pitX)) && ((player.leftEdge()) <= (pitX))
    || ((player.rightEdge()) >= (left + dy)) && ((player.leftEdge()) <= (left + dy))
    || ((player.rightEdge()) >= (right - dy)) && ((player.leftEdge()) <= (right - dy))) {

      player.addForce(8192);
      levelCount = 0;
      stateTicks = 0;
      hitState = 3;
    }
  }

  /**
   * Adds up to count copies of levels[0], stopping once six exist. Each copy's x is taken from a
   * random level among those that existed before this call (levelCount - idx stays fixed), so
   * levelCount must be at least 1 and spread() above zero, or the modulo divides by zero.
   */
  static final void spawnCopies(int count, boolean marked) {

    for (int idx = 0; idx < count; idx++) {
      if (levelCount >= 6) {
        return;
      }

      levels[levelCount] = new Level(levels[0], 0);
      // Masking with 0xFFF keeps the random value in 0..4095, so the modulo never goes negative.
      // The x offset lies in spread()-2*spread()+1 .. spread(); for example, a spread() of 3 gives
      // -2..3.
      levels[levelCount].x = levels[(random.nextInt() & 0xFFF) % (levelCount - idx)].x + (spread() - (random.nextInt() & 0xFFF) % (spread() * 2));
      levels[levelCount].y = -Math.abs(levels[0].y);
      levels[levelCount].reset();
      levels[levelCount].marked = marked;

      levelCount++;
    }
  }

  /**
   * stage is clamped to 0..4, and the force for the resulting stage is applied on every call, even
   * when already at 4.
   */
  static final void raiseStage(GameTables target) {
    if (target.stage < 4) {
      target.stage++;
    }

    switch (target.stage) {
    case 1:
      target.addForce(4096);
      return;
    case 2:
      target.addForce(128);
      return;
    case 3:
      target.addForce(1024);
      return;
    case 4:
      target.addForce(512);
      break;
    default:
      break;
    }
  }

  /**
   * stage is clamped at 0. At stage 0, the force 32 is applied again on every call.
   */
  static final void lowerStage(GameTables target) {
    if (target.stage > 0) {
      target.stage--;
    }

    switch (target.stage) {
    case 0:
      target.addForce(32);
      break;
    case 1:
      target.addForce(64);
      return;
    case 2:
      target.addForce(2048);
      return;
    case 3:
      target.addForce(256);
      return;
    default:
      break;
    }
  }

  static final void updateStages() {
    if (playerLeads) {
      raiseStage(player);
      lowerStage(boss);
      return;
    }

    raiseStage(boss);
    lowerStage(player);
  }

  // splits text at '*' into fields and returns the number of parts
  static final int splitFields(String text) {
    int indexOf = text.indexOf("*");
    int start = 0;
    int count = 0;

    for (; indexOf > 0; indexOf = text.indexOf("*", start)) {
      String part = text.substring(start, indexOf).trim();
      fields[count] = part;
      count++;
      start = indexOf + 1;
    }

    String part = text.substring(start, text.length()).trim();
    fields[count] = part;

    return count + 1;
  }

  /**
   * width and height must be at least 6, or the fill gets a negative size. Three borders are each
   * inset by 1 px, with the fill inset by 3.
   */
  static final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(4338043);
    graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    graphics.setColor(8073727);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.setColor(3792639);
    graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    graphics.setColor(2710271);
    graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
  }

  public static final void clearScreen(Graphics graphics) {
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, 128, 128);
  }

  static final void drawActors(Graphics graphics) {
    if (boss != null) {
      boss.draw(graphics, true);
    }

    if (heroAnim != null) {
      heroAnim.moveTo(mapX + 2304, mapY + 3328 - 512);
      heroAnim.draw(graphics, 0, 0, 0, true, false);
    }

    // Anchor 3 centres each image on its point. groundSprite and shadowSprite must be loaded
    // whenever wheelSprite is. The three digit frames are drawn at -6, 0 and +6 px.
    if (wheelSprite != null) {
      wheelSprite.setSet(spriteSet);
      graphics.drawImage(wheelSprite.getImage(0), pitX >> 8, pitY >> 8, 3);
      graphics.drawImage(groundSprite.getImage(animFrame / 2), (pitX >> 8) + 16, (pitY >> 8) - 5, 3);
      graphics.drawImage(shadowSprite.getImage(digitFrames[0]), (pitX >> 8) - 6, (pitY >> 8) + 4, 3);
      graphics.drawImage(shadowSprite.getImage(digitFrames[1]), (pitX >> 8) - 0, (pitY >> 8) + 4, 3);
      graphics.drawImage(shadowSprite.getImage(digitFrames[2]), (pitX >> 8) + 6, (pitY >> 8) + 4, 3);
    }

    if (mainSprite != null) {
      int y = (pitY >> 8) + 24;
      int frame = 0;

      // On even ticks, the shadow drops 2 px and its enemy frame switches to 1, giving a two-tick
      // bob.
      if ((stateTicks & 1) == 0) {
        y += 2;
        frame++;
      }

      graphics.drawImage(heroSheet.getImage(0), pitX >> 8, y, 3);
      mainSprite.setSet(spriteSet);
      graphics.drawImage(mainSprite.getImage(0), pitX >> 8, pitY >> 8, 3);

      if (hitState == 1 && stateTicks > 10) {
        graphics.drawImage(enemySheet.getImage(frame), pitX >> 8, (pitY >> 8) + 25, 3);
      }
    }
  }

  private void drawSplash(Graphics graphics) {
    graphics.setColor(-12439173);
    graphics.fillRect(0, 0, 128, 128);
    setHintIndex(1);
    drawLines(graphics, strings[85], 64, 59, 1);
  }
}
