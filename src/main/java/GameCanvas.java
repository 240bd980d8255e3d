/*
 * Runs a paddle-and-ball brick game on a 128 by 128 pixel canvas, with its menus, world map, shop,
 * story pages and save data all held in static fields of one class. The constructor starts a
 * thread whose run loop repaints at most once per frameDelayMs. Each paint turns the key bitmasks
 * gathered by keyPressed and keyReleased into one-frame presses, then calls drawScreen, which
 * switches on gameState to draw one screen and react to keys. State 5 hands each frame to
 * renderFrame, which moves the paddle, balls, pickups and falling picture, runs the per-world
 * logic of special stages and decides when a level is cleared, a life is lost or the game is over.
 * Images, sprites, fonts and text come from packed resource files read by loadImage,
 * loadResourceIndex, loadFont and loadStrings, and loadGame and saveGame keep progress in a record
 * store in one fixed byte layout.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that keeps the game state in static fields; drawScreen runs one frame of the screen
 * selected by state.
 *
 * Game screen and game loop. Nearly all state is kept in static fields. Positions use fixed point
 * with 8 fractional bits on a 128 by 128 pixel field, so 0x4000 is pixel 64 and 0x8000 is the
 * bottom edge.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set true once the last loading step has run. The sound prompt (state 75) clears it and plays
     * the start sound only on that first answer.
     */
    static boolean isLoaded = false;
    /**
     * Chooses what state 51 shows and where it leads afterwards: 0 goes on to the bonus check
     * (42), 1 to the world-complete screen (27) or the next bonus tier, and 2 back to the world
     * map.
     */
    static int cutsceneStep = 0;
    /**
     * Set when no usable save exists or the store was deleted; the main menu then treats its
     * second entry as a new game. startLevel clears it again.
     */
    static boolean noSavedGame = false;
    /**
     * 0 makes states 23 and 24 draw their current page on the next frame; 1 means the page is
     * already on screen.
     */
    int pageDrawn = 0;
    /**
     * Per-second increase of the ramp that currentSpeed runs after a lost ball, one 25th of the
     * gap between the computed speed and the level minimum.
     */
    static int speedStep = 0;
    /**
     * Net count of speed-up minus slow-down pickups taken; currentSpeed adds 192 per unit.
     * startLevel and a lost round set it back to 0.
     */
    static int speedBoostBonus = 0;
    static int menuCursor = 0;
    static int[] palette = {-8105324, -14064746, -15164342, -5951183, -4359375};
    /**
     * Starts as the first entry of palette.
     */
    static int backColor = -8105324;
    static Random random = new Random();
    /**
     * 0, 1 or 2 from the roll on the round-start dialog; only 1 offers a bonus challenge.
     */
    static int rewardRoll = 0;
    /**
     * Stage selected in the shop (state 39), kept within 0 to 49.
     */
    static int shopStage = 0;
    /**
     * Price of shopStage: 1500 per stage counted from 1, so stage 0 costs 1500 and stage 49 costs
     * 75000.
     */
    static int stagePrice = 0;
    /**
     * Map icon of the selected stage's world, from modeIcon; the stage can be bought only while
     * that bit is set in ownedMask.
     */
    static int shopWorldIcon = 0;
    int loadFrame = 0;
    /**
     * World-map image (resource 13), drawn at y 29; loadThemeImage and drawSelector drop it so the
     * other large images can be loaded.
     */
    Image mapImage = null;
    /**
     * Small icon drawn before the lives count in the status bar (resource 12).
     */
    static Image iconImage = null;
    Image shopPicture = null;
    /**
     * Frame counter of the shop; the highlight box round the selected stage switches colour every
     * 3 frames.
     */
    static int blinkTimer = 0;
    /**
     * Icon (resource 15) drawn once per hit still needed in the top bar of special stages.
     */
    static Image frameImage = null;
    /**
     * Makes the money doubling of state 27 in world 4 happen only once; it is saved and cleared by
     * resetGame.
     */
    static boolean doubledBonus = false;
    /**
     * Last speed that currentSpeed handed out: the base of its step limit and its answer between
     * samples.
     */
    static int lastSpeed = 0;
    /**
     * Speed during the ramp after a lost ball; currentSpeed returns it while speedLocked is set.
     */
    static int rampSpeed = 0;
    /**
     * Set when the last ball is lost; currentSpeed then ramps from the level minimum for up to 25
     * seconds before unlocking itself.
     */
    static boolean speedLocked = false;
    /**
     * Set when currentSpeed cut a rise down to one step; while set, renderFrame reapplies
     * currentSpeed to the free balls on every frame.
     */
    static boolean speedCapped = false;
    /**
     * Time in milliseconds of the last speed sample or the start of the ramp; 0 means neither has
     * happened in this level yet.
     */
    static long speedSampleTime = 0L;
    /**
     * drawInfoPage runs only while this or forceRedraw is set; every key that changes the page
     * sets it again.
     */
    boolean infoPageDirty = true;
    /**
     * Loading step index. It starts at -1 and is raised before use, so the first frame of state 11
     * runs step 0.
     */
    static int introStep = -1;
    /**
     * Divisor of the loading bar: with introStep at 49 the bar ends at x 39 + 50 = 89.
     */
    static int loadStepTotal = 49;
    /**
     * Frames since the last horizontal nudge of the free balls in renderFrame.
     */
    int driftTicks;
    /**
     * String indices of the entries drawSelector lists; the options screen reuses the first three
     * slots and restores them when it is left.
     */
    static int[] mainMenuIds;
    static int[] secondMenuIds;
    /**
     * String indices of the pause menu entries; entry 1 switches between two strings with
     * soundEnabled.
     */
    static int[] menuButtonIds;
    /**
     * Used in the level-end walk-off as a half width in pixels, indexed by player.sizeIndex.
     * Paddle widths in pixels, indexed by player.sizeIndex. The game-over reset below puts the
     * index back to 2, which is 31 px.
     */
    static int[] paddleWidths = {19, 24, 31, 35, 39};
    /**
     * Top-left corners in pixels of the eight world-map icons; drawWorldMap adds 3 to each y.
     */
    static int[][] iconPositions = {{68, 26}, {24, 39}, {55, 60}, {2, 63}, {14, 100}, {71, 93}, {99, 104}, {99, 48}};
    /**
     * Top-left corner of the bouncing arrow drawn over each world-map icon.
     */
    static int[][] cursorPositions = {{81, 26}, {34, 28}, {60, 49}, {9, 53}, {26, 97}, {84, 83}, {104, 99}, {105, 45}};
    /**
     * Sprite sheets of the gameMode 1 special stage, loaded on its first frame and dropped again
     * by freeBuffers.
     */
    static Sprite mainSprite = null;
    static Sprite heroSheet = null;
    static Sprite enemySheet = null;
    // positions are 8.8 fixed point
    static int targetX;
    static int targetY;
    /**
     * Radius of the gameMode 1 target's catch circle; 0x1600 is 22 px.
     */
    static int targetRadius;
    /**
     * +1 or -1: horizontal direction of the target, flipped at the ends of its track.
     */
    static int stepDir = 1;
    /**
     * Step of the gameMode 1 and 3 special stages; 0 is the moving target, other values run hit
     * reactions and endings as read per mode in renderFrame.
     */
    static int subPhase;
    /**
     * Frame counter within the current subPhase; in gameMode 1 its low bit also picks the bobbing
     * frame of the sheet under the target.
     */
    static int animFrame;
    static boolean primed;
    /**
     * Whether the last catch of ball 0 by the gameMode 1 target counted as a hit; it selects
     * target frame 3 while the beams are drawn.
     */
    static boolean targetHit;
    /**
     * Sprite set that drawActors draws for the target.
     */
    static int targetFrame;
    /**
     * Sheets of the gameMode 3 special stage, loaded together on its first frame; drawActors draws
     * all three whenever bonusSheet is set.
     */
    static Sprite bonusSheet = null;
    static Sprite bodySprite = null;
    static Sprite cabSprite = null;
    static Sprite exhaustSprite = null;
    static Sprite doorSprite = null;
    static Sprite numberSprite = null;
    /**
     * Counts 3-frame steps while the gameMode 3 digits spin; at 8 the result is drawn and it
     * restarts at 0.
     */
    static int cycleCount;
    /**
     * Frame of numberSprite for each of the three digits, each kept in 0 to 2.
     */
    static int[] digitFrames;
    /**
     * Number of entries drawSelector wraps around: 8 on the main menu, 3 on the options screen.
     */
    static int menuItemCount = 0;
    /**
     * When set, the next run loop subtracts the last loop's duration from elapsedTime and clears
     * it. renderFrame sets it on each frame of active play, so the level timer only runs then.
     */
    static boolean resumeTimer = true;
    /**
     * True while the ball is in play rather than waiting at the launch prompt; special tiles and
     * moving targets wait for it.
     */
    static boolean inPlay = false;
    /**
     * State that the message dialog (38) goes to once it is confirmed.
     */
    int dialogReturnState = 0;
    /**
     * State that opened the yes/no screen (40); it picks the question text and where each answer
     * leads.
     */
    static int confirmReturnState = 0;
    /**
     * -1 while no yes/no answer is pending. State 40 sets 0 after an answer, so the shop acts on
     * confirmYes on the frame it returns, without another key press.
     */
    int confirmResult = -1;
    String dialogText = null;
    /**
     * Answer highlighted on the yes/no screen; true highlights strings[44].
     */
    static boolean confirmYes = false;
    /**
     * World (stage / 10) of the selected shop stage.
     */
    static int shopWorld = 0;
    /**
     * Whether the intro panels (state 34) have been shown; it is saved, so a new game shows them
     * only once.
     */
    static boolean introShown;
    /**
     * Whether the state 44 screen has been shown; once set, state 44 goes straight back to the
     * world map.
     */
    static boolean creditsShown;
    /**
     * Set while a reward story runs; it keeps state 33 from skipping the story, and startLevel
     * clears it.
     */
    static boolean rewardStory;
    static boolean storyActive = false;
    /**
     * Highest regular level started (below 50). startLevel raises it, and the world intro rank,
     * story skipping and the level 40 entry charge compare against it.
     */
    static int bestLevel = 0;
    /**
     * String indices of the three bonus conditions, indexed by bonusType and built on first use.
     */
    static int[] rewardIds;
    /**
     * Bonus condition 0 to 2 rolled at the round start; state 42 clears bonusAmount when it
     * failed.
     */
    static int bonusType;
    /**
     * Reward of the bonus challenge: 500 plus 100 per level counted across worlds.
     */
    static int bonusAmount;
    /**
     * Pickups spawned minus pickups collected in this level; bonus condition 2 needs it to be 0.
     */
    static int missCount = 0;
    static boolean bonusStageUnlocked = false;
    /**
     * Remaining level time in milliseconds, counted down by run while resumeTimer is set. It is
     * shown as elapsedTime >> 10 seconds, so the starting 184320 shows as 180, that is 3:00.
     */
    static long elapsedTime;
    /**
     * Millisecond mark of the time tally in state 15, set to 0 by the code that enters state 51.
     */
    static long lastFrameTime;
    /**
     * Mark of the tally delay in state 15 and, in state 51, the frame counter of the level-end
     * sequence.
     */
    static long animTimer;
    /**
     * World-map frame counter; its value mod 8 drives the icon blinking and the arrow bounce.
     */
    static int menuAnimTick;
    /**
     * Selected world-map icon 0 to 7, wrapped at both ends by state 21; the gameMode 4 logic and
     * continuing a bonus game also read it.
     */
    static int focusIndex;
    static Sprite pickupSprite;
    /**
     * Pickup slots; only the first pickupCount are live, and removal moves the last live one into
     * the gap.
     */
    static ActorSlot[] pickups;
    static int pickupCount = 0;
    /**
     * Whether each pickup type's name has been shown; the first catch of a type shows it as a
     * popup. Entries 0 to 13 are saved.
     */
    static boolean[] powerupSeen;
    /**
     * Effect actors drawn by updateSprites; the first spriteCount are live.
     */
    static Actor[] sprites;
    static int spriteCount;
    static Sprite currentSheet;
    static Sprite actorSprite;
    /**
     * Five actors reused by placeActor for the closing bursts of special stages.
     */
    static Actor[] cutsceneActors = new Actor[5];
    /**
     * Whether each of the 50 stage pictures has been caught in play or bought in the shop.
     */
    static boolean[] pictureFound;
    /**
     * Per world: whether the picture story has been shown.
     */
    static boolean[] pictureStoryShown;
    /**
     * Per world: whether all ten pictures were collected and the reward was given.
     */
    static boolean[] jewelWon;
    static Image pictureImage;
    /**
     * Top-left of the falling picture in 8.8; pictureY is -1 while no picture falls.
     */
    static int pictureX;
    static int pictureY;
    static Sprite paddleSprite;
    /**
     * Cursor index of whichever menu is open, a frame counter in state 14, and during play a copy
     * of player.speed; each screen resets it to 0 when entered.
     */
    static int ballSpeed;
    /**
     * Frame counter reset per level and per story; story screens ignore keys until it reaches 10.
     */
    static int elapsedTicks;
    static Level2 currentLevel;
    /**
     * Current level: 0 to 49 for regular stages and 56 to 65 for the later ones. Special stages 50
     * to 55 keep the last regular number here.
     */
    static int levelNumber;
    static GameTables player;
    /**
     * Opposing paddle of the gameMode 4 and bonus special stages; startLevel leaves it null
     * elsewhere.
     */
    static GameTables boss;
    /**
     * Boss movement per frame by difficultyTier: 896 is 3.5 px, 1024 is 4 px.
     */
    static int[] bossSpeeds = {896, 896, 896, 896, 1024};
    /**
     * Frames the boss stays still after a ball touches the player paddle, by difficultyTier.
     */
    static int[] shakeLengths = {8, 7, 7, 6, 6};
    /**
     * How far to the side of its centre the boss lines up with ball 0, by difficultyTier: 512 (2
     * px) up to 1536 (6 px).
     */
    static int[] bossOffsets = {512, 768, 1024, 1280, 1536};
    /**
     * Index into the three boss tables, 0 to 4; bonus stages also use it as their tier, with
     * gameMode = 5 + difficultyTier.
     */
    static int difficultyTier = 0;
    /**
     * Set while a bonus stage is played from the map or a continued bonus game.
     */
    static boolean bonusPlay = false;
    /**
     * Frames left before the boss may move again.
     */
    static int cooldown = 0;
    /**
     * Current world 0 to 4; values from 5 up are bonus stage tiers.
     */
    static int gameMode = 0;
    /**
     * World to restore when continuing after quitting from a special stage; -1 for none.
     */
    static int pendingTier = -1;
    /**
     * Flips each time a ball touches the player paddle and decides on which side of its centre the
     * boss lines up with ball 0.
     */
    static boolean bossFacingLeft = true;
    /**
     * Set while a special stage (50 and up in startLevel) is played; renderFrame then runs the
     * per-gameMode stage logic instead of the regular level end.
     */
    static boolean atTitle = false;
    /**
     * Money paid for winning a bonus stage: 10000 per tier counted from 1.
     */
    static int bonusPoints = 0;
    /**
     * Set for bonus stages; it changes the win path of the boss logic and keeps currentSpeed in
     * its top range.
     */
    static boolean cashBonus = false;
    /**
     * Rounds lost in a special stage; the gameMode 2 stage reuses it as the frame period of its
     * row pushes.
     */
    static int defeats = 0;
    /**
     * Hits scored in a special stage; the gameMode 2 stage counts row pushes with it.
     */
    static int hitCount = 0;
    /**
     * Balls in play, at most 6; only the first ballCount are live.
     */
    static Level[] balls;
    static int ballCount;
    /**
     * One bit per world-map icon that is open; a new game starts with bits 0 and 1.
     */
    static int ownedMask = 0;
    /**
     * True when the player paddle, not the boss, touched a ball last; updateStages grows that side
     * and shrinks the other.
     */
    static boolean playerTouched;
    /**
     * Walking actor of the gameMode 0 special stage; null outside it.
     */
    static Actor heroAnim;
    /**
     * Position of heroAnim in 8.8, moved along the tile grid by renderFrame.
     */
    static int mapX = 0;
    static int mapY = 0;
    /**
     * Step of the gameMode 0 walker: 0 waiting for play, 1 filling a cell beside it, 2 reacting to
     * a hit, 3 closing burst, 4 walking.
     */
    int phase;
    /**
     * Walking direction of heroAnim: scrollDirX 0 right, 1 left, 2 vertical; scrollDirY 0 down, 1
     * up.
     */
    int scrollDirX = 0;
    int scrollDirY = 0;
    /**
     * Lives left; drawScreen caps it at 99, and reaching 0 in play opens the continue dialog.
     */
    static int lives = 10;
    /**
     * Player money; drawScreen caps it at 99999999 (0x5F5E0FF) so it never needs more than eight
     * digits.
     */
    static long money = 100L;
    /**
     * Direction of the walk-off in state 51, set at the level end from the side of the field the
     * paddle is on.
     */
    static boolean facingLeft;
    /**
     * Ten best money totals in descending order, kept by insertScore and saved with the game.
     */
    static long[] lastTimes;
    public static boolean soundEnabled = true;
    /**
     * Entry count and values read from /levels.dat by loadLevels.
     */
    static int levelCount;
    static int[] levelData;
    /**
     * Set while the round-start dialog shows the bonus challenge instead of the level title.
     */
    static boolean rewardPending = false;
    /**
     * Whether a bonus challenge was offered in this level; state 42 checks it at the level end.
     */
    static boolean bonusActive = false;
    /**
     * Round progress in renderFrame; a new level and a lost special round set it back to 0.
     */
    static int roundStep;
    /**
     * State a finished story (33) goes to; it is reset to 5 each time a story ends.
     */
    static int storyReturnState = 5;
    /**
     * gameMode of the portrait now in babeImage, so the image is reloaded only when the world
     * changes.
     */
    static int loadedBabeLevel = 0;
    /**
     * Set on the first pass of the regular level end so that the second pass leaves the level.
     */
    static boolean levelEnding = false;
    /**
     * While set, renderFrame skips moving and drawing the balls.
     */
    static boolean ballsHalted = false;
    /**
     * Parts of a text split by splitFields; story screens show fields[storyPage].
     */
    static String[] fields = new String[10];
    static int storyPage;
    static int storyPageCount;
    static int inputTimer = 0;
    /**
     * Number of launches from the launch prompt.
     */
    static long launchCount = 0L;
    /**
     * Stories shown in this level; the per-level story triggers fire only while it is below 1 or
     * 2.
     */
    static int completedCount;
    /**
     * Frames between special tiles placed by renderFrame; it must not be 0 while
     * Level2.hasSpecialTile is set.
     */
    static int animPeriod;
    /**
     * String index of the current stage's name: 258 plus the stage number.
     */
    static int stageNameId;
    /**
     * Set by the bomb pickup: the next ball to reach 127 px bounces back once and clears it.
     */
    static boolean bombActive = false;
    /**
     * Level2.occupiedTotal seen by the last frame; a change makes renderFrame reapply ball speeds.
     */
    static int lastOccupiedTotal = 0;
    /**
     * Makes the story before the special stage reached with levelNumber 49 play only once.
     */
    static boolean bossIntroShown = false;
    /**
     * Makes the state 61 notice open once; leaving state 61 with the back key clears it and sets
     * levelNumber to 0.
     */
    static boolean trialNoticeShown = false;
    /**
     * The eight world-map icon sprites, loaded on first use by loadIcons.
     */
    static Sprite[] icons = null;
    /**
     * Soft key label texts drawn by drawSoftKeys; an empty string hides a label.
     */
    static String leftKeyLabel = "";
    static String rightKeyLabel = "";
    /**
     * Values shown in the status bar last time; drawStatus redraws the bar only when one of them
     * changes.
     */
    private int lastTopLine = 0;
    private int lastLives = 0;
    private long lastMoney = 0L;
    private int lastSeconds = 0;
    /**
     * Set when every ball was lost in this level; it cancels the 2000 clear bonus and fails bonus
     * condition 0.
     */
    static boolean lifeLost = false;
    /**
     * x of the story portrait; it slides from 102 to the right edge minus the image width.
     */
    static int babeX = 0;
    /**
     * Top of the story speech bubble; it moves down 3 px per sliding frame.
     */
    static int bubbleY = 0;
    static int[][] bandColors = {{15790320, 53488}, {15790288, 11595824}, {15790288, 15790112}, {15790288, 11595824}};
    /**
     * Columns chosen by the last gameMode 2 row push; the new tile-24 lane keeps at least 2
     * columns from the previous push's lane.
     */
    int lastLane;
    int nextLane;
    /**
     * The unlock screen (49) draws only while this or forceRedraw is set; drawUnlocks clears it
     * and leaving the screen sets it.
     */
    static boolean redrawOnce = true;
    /**
     * Header panel image (resource 11) drawn at the top of the intro panels.
     */
    Image bgPanel = null;
    static boolean needsRepaint = true;
    /**
     * Page 0 or 1 of the info screen (43); it also picks the text of drawMessageScreen.
     */
    private int infoPage = 0;
    /**
     * Current world's portrait for story and world-intro screens.
     */
    Image babeImage = null;
    int babeLevel = gameMode;
    /**
     * Intro animation frame counted from -1; drawIntro acts on 10 to 20, and 20 ends the first
     * loading stage.
     */
    static int loadCounter = -1;
    /**
     * Colours of the eight fade bands, darkest first.
     */
    static int[] gradientColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Two line ends for each of 20 rows in each of 8 bands, filled by initFadeOffsets.
     */
    static int[] fadeOffsets = new int[320];
    /**
     * Path of the packed sprite file indexed by loadResourceIndex, kept for rereading its data.
     */
    static String resourcePath;
    static int resourceCount;
    /**
     * Start of each entry in bytes, counted from the end of the header.
     */
    static int[] resourceOffsets;
    /**
     * Header size in bytes: 2 for the count and 4 per offset.
     */
    static int resourceBase;
    /**
     * Length of each entry, the gap to the next offset; the last entry has no next offset and
     * stays 0.
     */
    static int[] resourceSizes;
    /**
     * Whole sprite data while it is being unpacked; set to null afterwards to free it.
     */
    static byte[] resourceData = null;
    /**
     * Start of the current sprite's data within resourceData.
     */
    static int dataOffset = 0;
    /**
     * End of the first part of the current sprite within resourceData.
     */
    static int dataEnd;
    /**
     * Makes drawSelector redraw its background and forget the last drawn entry on its next call.
     */
    boolean needsMenuInit = true;
    Image backgroundImage = null;
    /**
     * Menu entry drawSelector drew last; -1 forces the next redraw.
     */
    static int lastDrawnIndex = -1;
    /**
     * x centre of the menu text; menuTextY ends as the y below the last entry drawSelector drew.
     */
    static int menuCenterX = 81;
    static int menuTextY = 65;
    /**
     * Frame counter wrapping from 255 to 0; the bomb band colours follow it.
     */
    static int flickerCount = 0;
    /**
     * Frames left to show the cheat message on the menu; when it reaches 0 the menu is rebuilt.
     */
    static int cheatTimer = 0;
    /**
     * Lives taken for each round lost with blocks left.
     */
    static int livesLost = 1;
    static String cheatText = "";
    Image loadingImage = null;
    /**
     * State seen by the previous frame, used to log and collect garbage on a state change.
     */
    private int lastState = -1;
    /**
     * State when the canvas was hidden or left; showNotify uses it to return from dialogs.
     */
    static int lastScreen = 0;
    /**
     * Set when the next gameMode 2 row push is due; the push then waits until ball 0 is below 90
     * px.
     */
    static boolean rowPushDue;
    static boolean refreshOnEntry = true;
    /**
     * Theme index of themeImage; -1 makes the next loadThemeImage load it.
     */
    static int currentTheme = -1;
          /**
           * Frame colours per theme as 0xRRGGBB: entry 0 for the outermost ring and the corners, 1
           * for the second ring, 2 for the third.
           */
          final static int [][] THEME_COLORS = 
          {
              {
                0xFF00DE, 0xFA65FF, 0xFFFFFF
              },
              {
                0x0030FF, 0x2B9EFF, 0xFFFFFF
              },
              {
                0x21C302, 0x64FB73, 0xFFFFFF
              },
              {
                0xEE2801, 0xFB702C, 0xFFE288
              },
              {
                0xB68B00, 0xFFCE2E, 0xFFF4BA
              }
            };
    /**
     * Framed picture behind most screens, loaded by loadThemeImage as resource 5 plus the theme.
     */
    public static Image themeImage;
    /**
     * Set when the whole play area must be redrawn; otherwise the clip box below collects only the
     * changed area.
     */
    static boolean fullRepaint = false;
    /**
     * Box of the changed area in 8.8 units, grown by updateSprites, drawPicture and held balls;
     * renderFrame resets it each frame with the low edges at 32768 and the high edges at 0, so the
     * first growth replaces both.
     */
    static int clipLeft = 128;
    static int clipRight = 0;
    static int clipTop = 138;
    static int clipBottom = 0;
    /**
     * String index shown in the top bar, and the frames left to show it; -1 for none.
     */
    static int popupString = -1;
    static int popupTimer = -1;
    /**
     * All text of the game, loaded by loadStrings and used by index throughout.
     */
    static String[] strings;
    private static int language = 0;      //1: English  2: French
    /**
     * Width in pixels of each glyph, indexed by the character code minus 32.
     */
    private byte[] charWidths;
    /**
     * x of each glyph in the font image strip.
     */
    private short[] charOffsets;
    /**
     * Height of the font image in pixels, read from the font file.
     */
    private byte fontHeight = 0;
    /**
     * CRC-32 lookup table, built on first use by initCrcTable.
     */
    static int[] crcTable;
    /**
     * Font images, one per fontColors entry; entries 0 and 1 are loaded at start, the rest by
     * drawText on first use.
     */
    private Image[] fontImages = new Image[fontColors.length];
    /**
     * Keys held at the last updateKeyState; keysPressed is the held keys missing from this set.
     */
    static int keysSeen = 0;
    /**
     * Keys that went down since the previous frame, valid for one drawScreen call; screens zero it
     * to keep the next screen from seeing the same press.
     */
    static int keysPressed = 0;
    /**
     * Keys down now, set by keyPressed and keyRepeated.
     */
    static int keysHeld = 0;
    /**
     * Releases held back until a frame has seen the press; clearReleasedKeys applies them after
     * the frame.
     */
    static int keysReleased = 0;
    /**
     * Current screen; 10 starts the loading sequence, and 0 ends the run loop, saves and exits.
     */
    static int gameState = 10;
    /**
     * State resumed when leaving the pause menu.
     */
    static int previousState = 0;
    /**
     * Makes screens that draw only on changes redraw this frame; run clears it after each frame.
     */
    static boolean forceRedraw = false;
    /**
     * Asks run to set forceRedraw on its next loop.
     */
    static boolean redrawRequested = false;
    /**
     * While set, run stops repainting; showCanvas clears it.
     */
    static boolean transitionPending = false;
    /**
     * Minimum frame length in milliseconds; 50 allows at most 20 frames per second.
     */
    static int frameDelayMs = 50;
    static boolean dialogOpen = false;
    static boolean messageShown = false;
    static boolean pausePressed = false;
    static long lastLoopTime = 0L;
    /**
     * Keeps paint from running drawScreen while an earlier call is still inside it.
     */
    static boolean painting = false;
    /**
     * Index into fontColors and fontImages chosen by setFont.
     */
    static int fontIndex;
    /**
     * Colour pairs passed to loadFont; the second of each pair is also set as the Graphics colour
     * after drawLines draws a line.
     */
    final static int[][] fontColors = { 
        { -1096969, -1 },
        { -11897906, -16711681 },
        { -16777216, -1 } };
    /**
     * Labels last stored by setLabels.
     */
    static String labelLeft = "XXX";
    static String labelRight = "XXX";
    /**
     * Velocity given to ball 0 when the gameMode 1 target throws it back.
     */
    int launchVelX = 0;
    int launchVelY = 0;
    /**
     * World-map icon whose title is on screen; -1 forces drawWorldMap to repaint everything.
     */
    int focusOption = -1;
    /**
     * Intro panel 0 to 4 shown in state 34.
     */
    int introPanelStep = 0;
    /**
     * Multiplier of pickup and picture money; a round lost in a regular level sets it back to 1.
     */
    static int difficultyMul = 1;
    /**
     * Steps of the bonus-tier ending: 1 after the win, 2 after the splash, at which renderFrame
     * starts the next tier.
     */
    static int endingStage = 0;
    /**
     * Set to 1 once the no-ball sound has played in a special stage; reset while a ball exists.
     */
    static int emptyTicks = 0;

    // Speed grows as the level's items are used up, capped at 1152.
    static final int currentSpeed() {
        try {
            // Lowest speed of this level, 5 more per level number: level 10 gives 818.
            final int min = 768 + 5 * levelNumber;
            // Special and bonus stages use the top speed, lowered by 192 per net slow-down pickup
            // and kept between min and 1152.
            if (atTitle || cashBonus) {
                int speed = 1152;
                if (speedBoostBonus != 0) {
                    // For example speedBoostBonus -1 on level 0 gives 960, while any positive
                    // value ends at 1152 again.
                    speed = 1152 + speedBoostBonus * 192;
                    if (speed < min) {
                        speed = min;
                    }
                    if (speed > 1152) {
                        speed = 1152;
                    }
                }
                return speed;
            }
            // Guards the divisions by nonEmptyCount below; a level with no items runs at the minimum
            // speed.
            if (Level2.nonEmptyCount == 0) {
                return min;
            }
            int speed;
            // speed first holds a weighted count of the items left: once some are used up, each
            // used item counts 4/5 against the items left. With 40 items and 20 left this is 20 -
            // 20 * 4 / 5 = 4.
            if ((speed = Level2.occupiedTotal) != Level2.nonEmptyCount) {
                speed = Level2.occupiedTotal - (Level2.nonEmptyCount - Level2.occupiedTotal) * 4 / 5;
            }
            // The weighted count scales the speed from min, with every item left, up to 1152.
            // Level 3 (min 783) with the count 4 of 40 gives 1152 - 369 * 4 / 40 = 1116.
            if ((speed = 1152 - (1152 - min) * speed / Level2.nonEmptyCount) > 1152) {
                speed = 1152;
            }
            // Unless ramping, a rise of more than one step above lastSpeed is cut to one step,
            // (1152 - min) / nonEmptyCount; in the example that step is 369 / 40 = 9.
            if (speed - lastSpeed > (1152 - min) / Level2.nonEmptyCount && !speedLocked) {
                speed = lastSpeed + (1152 - min) / Level2.nonEmptyCount;
                speedCapped = true;
            }
            // The ramp below adds speedStep per second, so it reaches about this speed after 25
            // seconds.
            speedStep = (speed - 768 - 5 * levelNumber) / 25;
            if (!speedLocked) {
                // While unlocked, a new speed is taken at most every 500 ms or on the first call.
                // Calls in between return the cached lastSpeed, floored at min.
                if (System.currentTimeMillis() - speedSampleTime > 500L || speedSampleTime == 0L) {
                    speedSampleTime = System.currentTimeMillis();
                    if (speedBoostBonus != 0) {
                        speed += speedBoostBonus * 192;
                        if (speed < min) {
                            speed = min;
                        }
                        if (speed > 1152) {
                            speed = 1152;
                        }
                    }
                    lastSpeed = speed;
                    return speed;
                }
                if (lastSpeed < min) {
                    lastSpeed = min;
                }
                return lastSpeed;
            } else {
                if (speedSampleTime == 0L) {
                    return min;
                }
                // Whole seconds since the ramp began, which speedSampleTime marks.
                int seconds = 1;
                if (speedSampleTime != 0L) {
                    seconds = (int)((System.currentTimeMillis() - speedSampleTime) / 1000L);
                }
                // Example: level 0 with speedStep 9 returns 768 + 9 * 10 = 858 after 10 seconds.
                if (seconds <= 25) {
                    rampSpeed = speedStep * seconds + 768 + 5 * levelNumber;
                    lastSpeed = rampSpeed;
                } else {
                    // After 25 seconds the ramp ends and normal sampling restarts from now.
                    speedLocked = false;
                    speedSampleTime = System.currentTimeMillis();
                }
                return rampSpeed;
            }
        } catch (Exception ex) {
            System.out.println("ERROR in returnSpeed() [RETURN 0]");
            // Any exception falls back to the level minimum.
            return 768 + 5 * levelNumber;
        }
    }

    /**
     * Returns 1 for zero and positive values and -1 for negative ones.
     */
    public static final int sign(final int n) {
        if (n >= 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Reads two bytes as an unsigned little-endian value: [0x34, 0x12] gives 0x1234.
     */
    public static final int readUnsignedShort(final byte[] array) {
        return (array[0] & 0xFF) | (array[1] & 0xFF) << 8;
    }

    /**
     * Reads four bytes as a little-endian int; a last byte of 0x80 or more gives a negative
     * result.
     */
    public static final int readInt(final byte[] array) {
        return (array[0] & 0xFF) | (array[1] & 0xFF) << 8 | (array[2] & 0xFF) << 16 | (array[3] & 0xFF) << 24;
    }

    /**
     * Moves the menu cursor ballSpeed by one for a press this frame and wraps it within 0 to count
     * - 1, returning true when a confirm key was pressed.
     */
    static final boolean moveSelection(final int count) {
        // Bits 0, 2, 9 and 11 are the keys keyToMask maps from codes -1, -3, 50 and 52 (digits 2
        // and 4); any of them moves the cursor back.
        if ((keysPressed & 0xA05) != 0x0) {
            Dispatcher.playSound(2, 1);
            ballSpeed--;
        }
        // Bits 1, 3, 13 and 15 (codes -2, -4, 54 and 56, digits 6 and 8) move it forward.
        if ((keysPressed & 0xA00A) != 0x0) {
            Dispatcher.playSound(2, 1);
            ballSpeed++;
        }
        // Wrap-around only works if ballSpeed starts within 0..count-1 and count is at least 1,
        // since only -1 and count are checked.
        if (ballSpeed < 0) {
            ballSpeed = count - 1;
        }
        if (ballSpeed == count) {
            ballSpeed = 0;
        }
        // Confirm is bit 4, 12 or 22: codes -5, 53 (digit 5) or -6.
        final boolean confirmed = (keysPressed & 0x401010) != 0x0;
        // No confirm sound when the previous state was play (5).
        if (confirmed && previousState != 5) {
            Dispatcher.playSound(5, 1);
        }
        return confirmed;
    }

    /**
     * Draws the 10 px top bar. In regular levels a popup string takes the bar for popupTimer
     * frames; otherwise lives, money and m:ss time are drawn, but only when one of them changed
     * since the last draw. Special stages show their score or the hits still needed instead.
     */
    private void drawStatus(final Graphics graphics) {
        if (!atTitle) {
            // The popup timer drops one per frame; when it reaches 0 it becomes -1 and lastTopLine
            // 0, so the same string can pop up again later.
            if (popupTimer > 0) {
                --popupTimer;
            }
            // The popup is painted once, on its first frame: after that lastTopLine equals
            // popupString and the branch skips the repaint.
            if (popupString == -1 || popupTimer <= 0 || lastTopLine == popupString) {
                if (popupTimer == 0) {
                    popupTimer = -1;
                    lastTopLine = 0;
                }
            } else {
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, 128, 10);
                graphics.setColor(0, 255, 255);
                drawLines(graphics, strings[popupString], 64, -1, 1);
                lastTopLine = popupString;
            }
            // While a popup shows, the stats are not drawn over it.
            if (popupTimer > 0) {
                return;
            }
            // Elapsed milliseconds divided by 1024 serve as the second count. Because the cast
            // comes first, elapsedTime is truncated to int before the shift.
            final int seconds = (int)elapsedTime >> 10;
            if (lives != lastLives || money != lastMoney || seconds != lastSeconds) {
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, 128, 10);
                graphics.setColor(0, 255, 255);
                graphics.drawImage(iconImage, 8, 2, 0);
                drawLines(graphics, "" + lives, 20, -1, 0);
                drawLines(graphics, "$" + money, 64, -1, 1);
                // Formats m:ss. For example, seconds = 125 prints "2:05".
                final int rest = seconds % 60;
                if (rest > 9) {
                    drawLines(graphics, "" + (seconds / 60) + ":" + rest, 109, -1, 1);
                }
                else {
                    drawLines(graphics, "" + (seconds / 60) + ":0" + rest, 109, -1, 1);
                }
                lastLives = lives;
                lastMoney = money;
                lastSeconds = seconds;
            }
        }
        else {
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, 128, 10);
            graphics.setColor(0, 255, 255);
            // gameMode 4 and the bonus tiers show hits : rounds lost; the gameMode 0, 1 and 3
            // stages draw one icon per hit still needed out of 10.
            if (gameMode == 4 || gameMode >= 5) {
                drawLines(graphics, "" + hitCount + " : " + defeats, 64, -1, 1);
            }
            else if (gameMode != 2) {
                for (int j = 0; j < 10 - hitCount; ++j) {
                    graphics.drawImage(frameImage, 11 + 11 * j, 0, 0);
                }
            }
        }
    }

    /**
     * Draws s centred in a framed box of one, two or three lines chosen by how many newlines it
     * has; the box grows from 21 to 39 px tall.
     */
    final void drawMessage(final Graphics graphics, final String s) {
        final int index;
        if ((index = s.indexOf("\n")) < 0) {
            drawFrame(graphics, 11, 53, 106, 21);
            graphics.setColor(-1);
            drawLines(graphics, s, 64, 59, 1);
            return;
        }
        final int index2;
        // index2 is counted within the text after the first newline.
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
        drawLines(graphics, s.substring(index + 1 + index2 + 1, s.length()), 65, 73, 1);
    }

    /**
     * Lists the five jewel names over two rows, 0 to 2 and 3 to 4, with jewels not yet won shown
     * as dots of the same length, then a count of those missing or, when none are, a closing line.
     */
    final void drawUnlocks(final Graphics graphics) {
        drawThemeBackground(graphics);
        // missing drops once per won jewel, so 0 means all five are won.
        int missing = 5;
        String string = "";
        for (int i = 0; i < 3; ++i) {
            if (jewelWon[i]) {
                string = string + strings[70 + i] + " ";
                --missing;
            }
            else {
                for (int j = 0; j < strings[70 + i].length(); ++j) {
                    string += ".";
                }
                string += " ";
            }
        }
        String string2 = "";
        for (int k = 3; k < 5; ++k) {
            if (jewelWon[k]) {
                string2 = string2 + strings[70 + k] + " ";
                --missing;
            }
            else {
                for (int l = 0; l < strings[70 + k].length(); ++l) {
                    string2 += ".";
                }
                string2 += " ";
            }
        }
        int n3;
        // missing counts levels not yet cleared. The text starts at y 16 in that case, or at y 14
        // when all five are cleared, where strings[98] is skipped.
        if (missing != 0) {
            n3 = 10 - 1;
        }
        else {
            n3 = 10 - 3;
        }
        final int n2 = n3 + 7;
        setFont(0);
        final int n4 = (missing != 0) ? drawString(graphics, strings[98], 64, n2, 1) : n2;
        final int n5 = drawString(graphics, strings[99], 64, n4, 1) + 2;
        setFont(1);
        // The substring drops the trailing space that each name adds.
        final int lineY = drawString(graphics, string.substring(0, string.length() - 1), 64, n5, 1);
        final int lineY2 = drawString(graphics, string2.substring(0, string2.length() - 1), 64, lineY, 1) + 2;
        if (missing != 0) {
            setFont(0);
            final int lineY3 = drawString(graphics, strings[100], 64, lineY2, 1);
            drawString(graphics, missing + " " + strings[101], 64, lineY3, 1);
        }
        else {
            setFont(0);
            drawString(graphics, strings[102], 64, lineY2, 1);
            // Winning all five opens the bonus stage on this screen.
            bonusStageUnlocked = true;
        }
        redrawOnce = false;
    }

    /**
     * Draws intro panel introPanelStep under the header picture while needsRepaint is set; panel 0
     * adds a title line.
     */
    final void drawIntroPanel(final Graphics graphics) {
        if (needsRepaint) {
            leftKeyLabel = strings[209];
            rightKeyLabel = strings[115];
            drawHeader(graphics);
            int textY = 42;
            switch (introPanelStep) {
                case 0: {
                    setFont(1);
                    // Language 3 skips the strings[103] line, so strings[88] starts at y 42.
                    if (language != 3) {
                        textY = drawString(graphics, strings[103], 64 - stringWidth(strings[103]) / 2, 42, 0);
                    }
                    graphics.setColor(-1);
                    drawLines(graphics, strings[88], 64, textY, 1);
                    return;
                }
                default: {
                    graphics.setColor(-1);
                    // Panels 1 to 4 use strings 89 to 92.
                    drawLines(graphics, strings[88 + introPanelStep], 64, 42, 1);
                    break;
                }
            }
        }
    }

    /**
     * Frames the whole screen and draws the header picture clipped to the 122 by 38 px panel at
     * the top.
     */
    final void drawHeader(final Graphics graphics) {
        drawFrame(graphics, 0, 0, 128, 128);
        if (bgPanel == null) {
            bgPanel = loadImage(11);
        }
        graphics.setClip(3, 3, 122, 38);
        graphics.drawImage(bgPanel, 1, 3, 0);
        graphics.setClip(0, 0, 128, 128);
    }


    /**
     * Shows message 96 or 97 according to infoPage; page 1 adds the money below it.
     */
    final void drawMessageScreen(Graphics graphics) {
        drawStatus(graphics);
        setFont(0);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        // The y that drawString returns places the money line directly below message 1.
        int nextY = drawString(graphics, strings[96 + infoPage], 64, 43, 1);
        if (infoPage == 1) {
            drawLines(graphics, new StringBuffer().append("$").append(money).toString(), 64, nextY, 1);
        }
    }

    /**
     * Shows strings[93], split at its first newline, and strings[94] followed by the money.
     */
    final void drawMoneyScreen(Graphics graphics) {
        drawStatus(graphics);
        setFont(0);
        int indexOf;
        if ((indexOf = strings[93].indexOf("\n")) < 0) {
            drawLines(graphics, strings[93], 64, 48, 1);
        } else {
            drawLines(graphics, strings[93].substring(0, indexOf), 64, 44, 1);
            drawLines(graphics, strings[93].substring(indexOf + 1, strings[93].length()), 64, 55, 1);
        }
        drawString(graphics, new StringBuffer().append(strings[94]).append("$").append(money).append(". ").toString(), 64, 58, 1);
    }

    /**
     * Draws money centred and lives beside the icon at the top, without clearing the bar first.
     */
    final void drawStatusBar(Graphics graphics) {
        graphics.setColor(-1);
        drawString(graphics, new StringBuffer().append("$").append(money).toString(), 64, -1, 1);
        graphics.drawImage(iconImage, 8, 1, 0);
        drawString(graphics, new StringBuffer().append("").append(lives).toString(), 20, -1, 0);
    }

    /**
     * Draws the world portrait sliding in from the right and a speech bubble with the current
     * story page above it; the text appears only once the portrait has arrived.
     */
    final void drawBabe(Graphics graphics) {
        try {
            // babeLevel is gameMode capped at 5 on every path, so bonus tiers above 5 share
            // portrait 5.
            babeLevel = gameMode;
            if (babeLevel > 5) {
                babeLevel = 5;
            }
            if (bonusPlay) {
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
            if (babeImage == null || babeLevel != loadedBabeLevel) {
                babeImage = loadImage(0 + babeLevel);
                loadedBabeLevel = babeLevel;
            }
            // slide the picture in from the right while the speech bubble drops down
            if (babeX > 128 - babeImage.getWidth()) {
                babeX -= 3;
                bubbleY += 3;
                if (babeX < 128 - babeImage.getWidth()) {
                    babeX = 128 - babeImage.getWidth();
                }
            }
            // Language 3 needs a taller bubble.
            int bubbleHeight = 54;
            if (language == 3) {
                bubbleHeight = 74;
            }
            // The portrait is bottom-aligned; the bubble tail below is three outline strokes and a
            // filled triangle of five rows.
            graphics.drawImage(babeImage, babeX, 128 - babeImage.getHeight(), 0);
            drawFrame(graphics, 0, bubbleY, 128, bubbleHeight);
            graphics.setColor(7812095);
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
            if (babeX <= 128 - babeImage.getWidth()) {
                graphics.setColor(-5592321);
                // Flags 4 give left-aligned text wrapped at 128 - 4 - 8 = 116 px.
                drawString(graphics, fields[storyPage], 4, bubbleY + 3, 4);
            }
            return;
        } catch (Exception e1) {
            System.out.println("ShowBabe Error (DO NOTHING)");
            return;
        }
    }

    /**
     * Fills fadeOffsets with two line ends per row: a random 0 to 49, plus 20 per band, plus the
     * square of the row's distance from row 10. Band 0, row 0 gives 100 to 149, so rows far from
     * the middle start further in and each band is shorter than the one before.
     */
    final void initFadeOffsets() {
        int pos = 0;
        for (int band = 0; band < 8; band++) {
            for (int row = 0; row < 20; row++) {
                int distance;
                if ((distance = row - 10) < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                // Math.abs of nextInt() % 50 keeps the random part within 0 to 49.
                fadeOffsets[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                fadeOffsets[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    /**
     * Draws the first bands bands of 20 rows each at y 56 to 75. Each row runs from its left
     * offset to 128 minus its right offset, both moved outward by shift * 10 px; rows whose ends
     * cross are skipped.
     */
    final void drawFadeLines(int bands, int shift, Graphics graphics) {
        int pos = 0;
        for (int band = 0; band < bands; band++) {
            graphics.setColor(gradientColors[band]);
            for (int row = 0; row < 20; row++) {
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
        setFont(2);
        drawLines(graphics, strings[5], 64, 64, 17);
        drawLines(graphics, strings[44], 4, 112, 0);
        drawLines(graphics, strings[45], 124, 112, 8);
    }

    /**
     * Plays the intro by loadCounter: 10 clears and seeds the offsets, 11 to 18 draw the fading
     * bands, and from 19 the loading image is shown.
     */
    final void drawIntro(Graphics graphics) {
        if (loadCounter == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        if (loadCounter == 10) {
            initFadeOffsets();
        }
        if (loadCounter >= 11 && loadCounter <= 19) {
            graphics.setColor(0);
            graphics.fillRect(0, 44, 128, 40);
        }
        // Counters 11 to 14 draw 2, 4, 6 and 8 bands with shift 7, 5, 3 and 1; counters 15 to 18
        // draw the same counts with shift 2, 4, 6 and 8.
        if (loadCounter >= 11 && loadCounter <= 14) {
            int bands = (loadCounter - 10) * 2;
            drawFadeLines(bands, 9 - bands, graphics);
        }
        if (loadCounter >= 15 && loadCounter <= 18) {
            int bands = (loadCounter - 14) * 2;
            drawFadeLines(bands, bands, graphics);
        }
        if (loadCounter >= 19 && loadingImage != null) {
            graphics.drawImage(loadingImage, (128 - loadingImage.getWidth()) / 2, 46, 0);
        }
    }

    // Reads a little-endian header: entry count, then one 32-bit offset per entry.
    static final boolean loadResourceIndex(String path) {
        // Kept so loading step 7 and loadIcons can reread the data later.
        resourcePath = path;
        try {
            // A missing file gives a null stream and the first read throws, which returns false.
            InputStream resourceAsStream = random.getClass().getResourceAsStream(path);
            System.gc();
            resourceCount = resourceAsStream.read() & 0xff;
            resourceCount += (resourceAsStream.read() & 0xff) << 8;
            // Offsets count from the end of the header, which is 2 bytes for the count plus 4 per
            // entry.
            resourceBase = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int index = 0; index < resourceCount; index++) {
                resourceOffsets[index] = resourceAsStream.read() & 0xff;
                resourceOffsets[index] += (resourceAsStream.read() & 0xff) << 8;
                resourceOffsets[index] += (resourceAsStream.read() & 0xff) << 16;
                resourceOffsets[index] += (resourceAsStream.read() & 0xff) << 24;
                if (index != 0) {
                    // Entry i - 1 is as long as the gap to entry i: offsets 0, 120, 300 give sizes
                    // 120 and 180.
                    resourceSizes[index - 1] = resourceOffsets[index] - resourceOffsets[index - 1];
                }
            }
            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    // Loads image number index from the packed "/i" file, whose header holds 16-bit start offsets.
    static final Image loadImage(int index) {
        byte[] data = null;
        int length = 0;
        try {
            DataInputStream resourceAsStream;
            (resourceAsStream = new DataInputStream(random.getClass().getResourceAsStream("/i"))).skipBytes(1 + index * 2);
            int start = resourceAsStream.read() + (resourceAsStream.read() << 8);
            int end = resourceAsStream.read() + (resourceAsStream.read() << 8);
            // The starts are absolute: the stream has consumed 1 + 2 * index + 4 bytes so far,
            // which are subtracted.
            resourceAsStream.skipBytes(start - (1 + index * 2) - 4);
            data = new byte[length = end - start];
            resourceAsStream.readFully(data);
            resourceAsStream.close();
        } catch (Exception e1) {}
        // A failed read leaves data null, which makes createImage throw, so the method returns
        // null for any failure.
        Image image = null;
        try {
            image = Image.createImage(data, 0, length);
        } catch (Exception e1) {}
        System.gc();
        return image;
    }

    /**
     * Draws the loading caption and the empty frame of the progress bar; state 11 fills the bar at
     * y 123.
     */
    final void drawLoadingScreen(Graphics graphics, int progress) {
        setFont(2);
        drawLines(graphics, strings[85].toUpperCase(), 64, 100, 17);
        graphics.setColor(16739121);
        graphics.drawRect(37, 122, 54, 2);
    }

    /**
     * Draws a vertical menu of menuItemCount entries: the selected one in font 0 between its
     * wrapped neighbours in font 1, with arrows above and below. After the first frame it redraws
     * only when ballSpeed changes or a redraw is forced.
     */
    final void drawSelector(Graphics graphics) {
        if (needsMenuInit) {
            // The map image and theme image are dropped before the background loads, so System.gc
            // can reclaim them first.
            mapImage = null;
            themeImage = null;
            if (backgroundImage == null) {
                System.gc();
                backgroundImage = loadImage(14);
            }
            graphics.drawImage(backgroundImage, 0, 0, 0);
            System.gc();
            lastDrawnIndex = -1;
            needsMenuInit = false;
            if (cheatTimer > 0) {
                setFont(0);
                drawLines(graphics, "CHEAT ACTIVATED", 64, 32, 1);
                drawLines(graphics, cheatText, 64, 41, 1);
            }
        } else if (ballSpeed != lastDrawnIndex || forceRedraw) {
            // On the options screen entry 0 shows one of two strings according to soundEnabled.
            if (menuItemCount == 3) {
                if (soundEnabled) {
                    mainMenuIds[0] = 8;
                } else {
                    mainMenuIds[0] = 9;
                }
            }
            graphics.drawImage(backgroundImage, 0, 0, 0);
            int previousIndex;
            // Neighbours wrap: entry 0 shows the last entry above it.
            if ((previousIndex = ballSpeed - 1) == -1) {
                previousIndex = menuItemCount - 1;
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
                menuTextY = 75;
                setFont(1);
                menuTextY = drawLines(graphics, strings[mainMenuIds[previousIndex]], menuCenterX, menuTextY, 1);
                setFont(0);
                menuTextY = drawLines(graphics, strings[mainMenuIds[ballSpeed]], menuCenterX, menuTextY, 1);
                int nextIndex;
                if ((nextIndex = ballSpeed + 1) == menuItemCount) {
                    nextIndex = 0;
                }
                setFont(1);
                menuTextY = drawLines(graphics, strings[mainMenuIds[nextIndex]], menuCenterX, menuTextY, 1);
                lastDrawnIndex = ballSpeed;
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
        if (cheatTimer > 0) {
            cheatTimer--;
            if (cheatTimer == 0) {
                needsMenuInit = true;
            }
        }
    }

    /**
     * Draws a small down-pointing arrow in three colours with its tip at (x, y), 4 px tall.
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

    /**
     * Draws the soft key labels at the bottom for the states that use them; other states show only
     * a down arrow at the left while a left label is set.
     */
    final void drawSoftKeys(Graphics graphics) {
        setFont(2);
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
            if (leftKeyLabel != "XXX" && leftKeyLabel != "") {
                drawDownArrow(graphics, 6, 123);
            }
        } else {
            drawLines(graphics, leftKeyLabel, 8, 115, 4);
            drawLines(graphics, rightKeyLabel, 118, 115, 8);
            if (gameState == 5) {
                drawDownArrow(graphics, 6, 123);
                return;
            }
        }
    }


    // Key masks: 2097152 = back, 4198416 = confirm, 4194304 = left soft key only.
    final void drawScreen(Graphics g) {
        // Runs one frame of the current screen: shared caps and the notice check first, then the
        // state's own drawing and key handling, then the soft keys.
        flickerCount = flickerCount + 1 & 0xFF;
        // Caps money and lives before anything draws them.
        if (money > 0x5F5E0FFL) money = 0x5F5E0FFL;
        if (lives > 99) lives = 99;
        // On a state change the previous screen's garbage is collected and the new state is
        // logged.
        if (lastState != gameState) {
            System.gc();
            lastState = gameState;
            System.out.println("state : " + gameState);
        }
        // Level 1 opens state 61 once, after 15 displayed seconds: 168960 >> 10 is 165 of the
        // starting 180.
        if (!trialNoticeShown && levelNumber == 1 && elapsedTime < 168960L) {
            trialNoticeShown = true;
            gameState = 61;
            return;
        }

        switch (gameState) {
            case 5:
                renderFrame(g);
                break;
            // Pause menu drawn over the frozen level: four entries of menuButtonIds chosen with
            // moveSelection.
            case 7: {
                // Garbage is collected on every tenth frame of the pause menu.
                if (elapsedTicks % 10 == 0) System.gc();
                rightKeyLabel = strings[115];
                leftKeyLabel = strings[120];
                confirmResult = -1;
                forceRedraw = true;
                drawThemeBackground(g);
                drawStatus(g);
                forceRedraw = false;

                currentLevel.draw(g);
                player.draw(g, false);
                for (int i = 0; i < ballCount; i++)
                    balls[i].draw(g);

                for (int i = 0; i < pickups.length; i++)
                    if (pickups[i] != null && pickups[i].y != -1)
                        pickups[i].animation.draw(g, -1, 0, 0, true, false);

                if (pictureY != -1)
                    g.drawImage(pictureImage, pictureX >> 8, pictureY >> 8, 0);

                elapsedTicks++;
                forceRedraw = true;
                drawActors(g);
                // Entry 1 follows soundEnabled.
                if (ballSpeed == 1)
                    menuButtonIds[1] = soundEnabled ? 8 : 9;
                if (ballSpeed < 0 || ballSpeed > 4)
                    ballSpeed = 0;
                else {
                    setFont(0);
                    drawLines(g, strings[menuButtonIds[ballSpeed]], 65, 94, 1);
                }

                // selector arrows pulse every two frames
                int arrowBounce = (elapsedTicks % 4 < 2) ? 3 : 0;
                g.setColor(-16218881);
                g.drawLine(22 - arrowBounce, 96, 22 - arrowBounce, 103);
                g.drawLine(106 + arrowBounce, 96, 106 + arrowBounce, 103);
                g.drawLine(21 - arrowBounce, 96, 18 - arrowBounce, 99);
                g.drawLine(21 - arrowBounce, 103, 18 - arrowBounce, 100);
                g.drawLine(107 + arrowBounce, 96, 110 + arrowBounce, 99);
                g.drawLine(107 + arrowBounce, 103, 110 + arrowBounce, 100);
                g.setColor(-1);
                for (int i = 1; i < 4; i++) {
                    g.drawLine(22 - i - arrowBounce, 96 + i, 22 - i - arrowBounce, 103 - i);
                    g.drawLine(106 + i + arrowBounce, 96 + i, 106 + i + arrowBounce, 103 - i);
                }
                // Confirm acts on the entry: 0 resumes, 1 toggles sound, 2 quits to the main menu
                // and 3 asks before exiting.
                if (moveSelection(4)) {
                    // Back (bit 21, code -7) together with confirm always resumes.
                    if ((keysPressed & 2097152) != 0)
                        ballSpeed = 0;
                    switch (ballSpeed) {
                        case 0:
                            setSuspended(false);
                            break;
                        case 1:
                            soundEnabled = !soundEnabled;
                            if (soundEnabled) Dispatcher.playSound(5, 1);
                            break;
                        case 2:
                            gameState = 20;
                            needsMenuInit = true;
                            ballSpeed = 0;
                            // Quitting a special stage keeps its world in pendingTier so that
                            // Continue returns to it.
                            if (atTitle)
                                pendingTier = gameMode;
                            else
                                pendingTier = -1;
                            break;
                        case 3:
                            if (confirmResult == -1) {
                                confirmYes = false;
                                gameState = 40;
                                confirmReturnState = 7;
                            }
                            break;
                    }
                }
                // Back alone also resumes.
                if ((keysPressed & 2097152) != 0)
                    setSuspended(false);
                break;
            }
            // Continue dialog after running out of lives or losing a special stage: it shows the
            // cost, min(200000, money) in regular levels and 0 in special stages, and a two-answer
            // choice.
            case 8: {
                currentLevel.draw(g);
                leftKeyLabel = strings[120];
                drawThemeBackground(g);
                forceRedraw = true;
                drawStatus(g);
                forceRedraw = false;
                drawFrame(g, 5, 28, 117, 85);
                int y1 = 34;
                long cost;
                if (!atTitle) {
                    cost = 200000L;
                    if (200000L > money)
                        cost = money;
                } else
                    cost = 0L;
                g.setColor(-1);
                if (cost != 0L)
                    y1 = drawString(g, strings[156] + " $" + cost, 64, 34, 1);
                setFont(0);
                y1 = drawLines(g, strings[42], 64, y1, 1);
                int answerY = drawString(g, strings[43], 64, y1, 1);
                if (ballSpeed == 0) {
                    setFont(0);
                    drawLines(g, strings[44], 36, answerY, 1);
                    setFont(1);
                    drawLines(g, strings[45], 92, answerY, 1);
                } else {
                    setFont(1);
                    drawLines(g, strings[44], 36, answerY, 1);
                    setFont(0);
                    drawLines(g, strings[45], 92, answerY, 1);
                }
                setFont(0);
                // Bits 2 and 11 (codes -3, 52) and bits 3 and 13 (codes -4, 54) each switch the
                // answer.
                if ((keysPressed & 2052) != 0) {
                    Dispatcher.playSound(2, 1);
                    ballSpeed = ballSpeed == 1 ? 0 : 1;
                }
                if ((keysPressed & 8200) != 0) {
                    Dispatcher.playSound(2, 1);
                    ballSpeed = ballSpeed == 1 ? 0 : 1;
                }
                if ((keysPressed & 4198416) != 0) {
                    Dispatcher.playSound(5, 1);
                    // Answer 1 leaves to the main menu after dropping the special stage sprites.
                    if (ballSpeed == 1) {
                        gameState = 13;
                        if (currentSheet != null) currentSheet = null;
                        freeBuffers();
                        freeSprites();
                        clearSprites();
                        System.gc();
                        gameState = 20;
                    } else {
                        // Answer 0 pays the cost and restarts the same level, or special stage,
                        // with 10 lives.
                        lives = 10;
                        money -= cost;
                        System.gc();
                        if (atTitle)
                            startLevel(50 + gameMode);
                        else
                            startLevel(levelNumber);
                        gameState = 5;
                    }
                }
                break;
            }
            // First frame: clears to white, reads the level table and loads the intro image, then
            // falls through into state 36 with no break.
            case 10: {
                g.setClip(0, 0, 128, 128);
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                initCanvas();
                loadingImage = loadImage(10);
                gameState = 36;
                lives = 10;
            }
            case 36: {
                // One intro frame per call; at counter 20 the save, text and first two fonts are
                // loaded and loading moves on to state 11.
                loadCounter++;
                drawIntro(g);
                if (loadCounter == 20) {
                    // These arrays must exist before loadGame fills them.
                    lastTimes = new long[10];
                    powerupSeen = new boolean[23];
                    pictureFound = new boolean[50];
                    pictureStoryShown = new boolean[5];
                    jewelWon = new boolean[5];
                    loadGame();
                    System.gc();
                    loadStrings(0);
                    fontImages[0] = loadFont(fontColors[0][0], fontColors[0][1], false);
                    fontImages[1] = loadFont(fontColors[1][0], fontColors[1][1], false);
                    drawLoadingScreen(g, loadFrame);
                    gameState = 11;
                }
                break;
            }
            case 11: {
                leftKeyLabel = "";
                rightKeyLabel = "";
                if (forceRedraw) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    if (loadingImage != null) g.drawImage(loadingImage, (128 - loadingImage.getWidth()) / 2, 46, 0);
                    drawLoadingScreen(g, loadFrame);
                }
                // one loading step per frame
                introStep++;
                // Steps: 0 speed tables, 1 save, 2 archive, 3 icons, 5 sprite objects, 6 sprite
                // index, 7 sprite data, 8 to 46 one sprite each, 48 to 50 the last images and the
                // end of loading.
                switch (introStep) {
                    case 0:
                        GameTables.topSpeed = new int[4];
                        GameTables.curSpeed = new int[4];
                        GameTables.speedLocked = new int[4];
                        GameTables.speedCapped = new int[4];
                        for (int i = 0; i < 50; i++)
                            pictureFound[i] = false;
                        break;
                    case 1:
                        loadGame();
                        break;
                    case 2:
                        Sprite.loadArchive("/ss");
                        break;
                    case 3:
                        iconImage = loadImage(12);
                        frameImage = loadImage(15);
                        break;
                    case 4:
                        break;
                    case 5:
                        currentLevel = null;
                        Sprite.sprites = new Sprite[39];
                        for (int i = 0; i < 39; i++)
                            Sprite.sprites[i] = new Sprite(i);
                        System.gc();
                        break;
                    case 6:
                        loadResourceIndex("/s");
                        break;
                    case 7: {
                        // Reads the data of all 39 sprites into one buffer; each sprite has two
                        // parts, of sizes resourceSizes[2i] and [2i + 1].
                        int total = 0;
                        try {
                            for (int i = 0; i < 39; i++)
                                total += resourceSizes[2 * i] + resourceSizes[2 * i + 1];

                            DataInputStream resourceInputStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
                            // Skips to resourceBase plus the first sprite's offset; every later
                            // sprite is found through dataOffset inside resourceData.
                            resourceInputStream.skipBytes(resourceOffsets[0] + resourceBase);
                            System.gc();
                            // dataEnd marks the end of sprite 0's first part.
                            dataEnd = resourceSizes[0];
                            resourceData = new byte[total];
                            resourceInputStream.readFully(resourceData);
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
                                    Sprite.sprites[spriteIndex].load(resourceData, dataOffset, dataEnd, resourceSizes[2 * spriteIndex + 0 + 1]);
                                // Moves past both parts of this sprite and sets dataEnd to the end
                                // of the next sprite's first part; sprites left packed still
                                // advance the offset.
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
                                // Step 49 releases the packed data before the Sprite.applyPose
                                // calls run.
                                resourceData = null;
                                Sprite.applyPose18();
                                Sprite.applyPose15();
                                Sprite.applyPose23();
                                Sprite.applyPose0();
                                Sprite.applyPose2();
                                Sprite.applyPose7();
                                Sprite.applyPose10();
                                break;
                            case 3:
                                // Step 50 loads the menu background and ends loading.
                                backgroundImage = loadImage(14);
                                gameState = 13;
                                isLoaded = true;
                                break;
                        }
                        break;
                    }
                }

                System.gc();

                // Bar length: step 25 ends at x 39 + 50 * 25 / 49 = 64.
                int barEnd = 39 + 50 * introStep / loadStepTotal;
                g.setColor(-1);
                g.drawLine(38, 123, barEnd, 123);

                if (gameState == 13) {
                    loadingImage = null;
                    System.gc();
                }
                break;
            }
            // Builds the string index lists of the menus, then asks about sound (state 75).
            case 13:
                leftKeyLabel = "";
                rightKeyLabel = "";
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
                ballSpeed = 0;
                gameState = 75;
                needsMenuInit = true;
                break;
            // Level start in two frames: ballSpeed 0 draws the splash, and the next frame starts
            // the level, so the splash stays on screen while it loads.
            case 14:
                leftKeyLabel = "";
                rightKeyLabel = "";
                keysHeld = 0;
                keysPressed = 0;

                if (ballSpeed == 0) {
                    drawSplash(g);
                    ballSpeed++;
                } else {
                    pickupSprite = Sprite.sprites[23];
                    paddleSprite = Sprite.sprites[15];
                    // Special stages are numbered 50 plus gameMode.
                    if (atTitle)
                        startLevel(50 + gameMode);
                    else
                        startLevel(levelNumber);
                    previousState = 14;
                    gameState = 5;
                    ballSpeed = 0;
                }
                break;

            // Level result: counts the remaining time into money and lists the result lines, the
            // found picture with its stage name, and the time.
            case 15: {
                rightKeyLabel = "";
                leftKeyLabel = strings[209];
                g.setClip(0, 0, 128, 128);
                drawThemeBackground(g);
                currentLevel.draw(g);
                // With lastFrameTime 0, animTimer is set to 0 as well.
                if (lastFrameTime == 0L) animTimer = 0L;
                // time bonus is counted down into money, at once after 7 seconds
                if (System.currentTimeMillis() - animTimer > 2000L && System.currentTimeMillis() - lastFrameTime <= 7000L) {
                    // Each frame moves 10000 ms of time into $100 until less is left; the rest
                    // pays 10 per 1024 ms. From 184320 ms that is 18 frames of $100 and then $40
                    // for the last 4320 ms.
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
                setFont(0);
                int textY = drawLines(g, strings[110], 64, 12, 1);
                if (!lifeLost) textY = drawString(g, strings[112], 64, textY, 1);
                setFont(0);
                if (bonusAmount == 0 && bonusActive) textY = drawString(g, strings[108], 64, textY, 1);
                // Only levels up to 50 show whether their picture was found.
                if (levelNumber <= 50) {
                    // In godMode the picture line is left out entirely.
                    if (!pictureFound[levelNumber] || Config.godMode) {
                        if (!Config.godMode) textY = drawString(g, strings[114], 64, textY, 1);
                    } else {
                        int imageY;
                        if (language != 3) {
                            textY = drawString(g, strings[113], 64, textY, 1);
                            imageY = 2 + drawString(g, strings[stageNameId], 64, textY, 1);
                        } else {
                            imageY = drawString(g, strings[stageNameId], 64, textY, 1);
                        }
                        g.drawImage(pictureImage, 64 - pictureImage.getWidth() / 2, imageY, 0);
                        textY = imageY + pictureImage.getHeight();
                    }
                }
                int displayTime = (int) elapsedTime >> 10;
                g.setClip(0, 0, 128, 128);
                String s = strings[86] + " " + displayTime / 60 + ":";
                if (displayTime % 60 < 10)
                    s = s + "0" + displayTime % 60;
                else
                    s = s + displayTime % 60;
                textY = drawString(g, s, 64, textY, 1);
                if (language != 3)
                    textY = drawString(g, strings[87], 64, textY, 1);
                s = " $" + money;
                drawLines(g, s, 64, textY, 1);
                lastFrameTime += 1L;
                // Confirm pays any remaining time at $10 per displayed second and goes on to state
                // 54 through the splash.
                if ((keysPressed & 4198416) != 0) {
                    displayTime = (int) (elapsedTime >> 10);
                    money += 10 * displayTime;
                    elapsedTime = 0L;
                    leftKeyLabel = "";
                    rightKeyLabel = "";
                    drawSplash(g);
                    gameState = 54;
                }
                break;
            }
            // Main menu of eight entries; confirm opens the entry's screen.
            case 20: {
                confirmResult = -1;
                rightKeyLabel = "";
                leftKeyLabel = strings[120];
                // Entry 1 uses string 1 here; the options screen writes other strings into the
                // same slots.
                mainMenuIds[1] = 1;
                menuItemCount = 8;
                drawSelector(g);
                if (moveSelection(8)) {
                    cheatTimer = 0;
                    // With noSavedGame set, the continue item starts a new game instead.
                    if (ballSpeed == 1 && noSavedGame)
                        ballSpeed = 0;
                    switch (ballSpeed) {
                        // New game: resets the level timer and multiplier, then shows the intro
                        // panels the first time and the world map later.
                        case 0:
                            needsMenuInit = true;
                            System.gc();
                            ballSpeed = 0;
                            atTitle = false;
                            Config.godMode = false;
                            menuAnimTick = -1;
                            focusOption = -1;
                            if (!introShown) {
                                babeX = 102;
                                bubbleY = 1;
                                gameState = 34;
                                introShown = true;
                            } else {
                                gameState = 21;
                                focusOption = -1;
                            }
                            elapsedTime = 184320L;
                            difficultyMul = 1;
                            break;
                        // Continue: reloads the save and restarts the saved level; saved worlds
                        // above 4 resume as a bonus stage tier.
                        case 1:
                            needsMenuInit = true;
                            System.gc();
                            loadGame();
                            cashBonus = false;
                            if (pendingTier != -1) {
                                gameMode = pendingTier;
                                pendingTier = -1;
                            }
                            // Levels numbered above 59 continue in godMode.
                            if (levelNumber > 59)
                                Config.godMode = true;
                            else if (gameMode > 4) {
                                difficultyTier = gameMode - 5;
                                atTitle = true;
                                cashBonus = true;
                                bonusPlay = true;
                                focusIndex = 3;
                            }
                            ballSpeed = 0;
                            gameState = 14;
                            break;
                        // Entries 2 to 6 open options (47), help pages (23), about pages (24), the
                        // info pages (43) and state 61; entry 7 asks before exiting.
                        case 2:
                            ballSpeed = 0;
                            gameState = 47;
                            break;
                        case 3:
                            gameState = 23;
                            loadThemeImage(0);
                            pageDrawn = 0;
                            ballSpeed = 0;
                            break;
                        case 4:
                            loadThemeImage(0);
                            gameState = 24;
                            ballSpeed = 0;
                            break;
                        case 5:
                            gameState = 43;
                            infoPage = 0;
                            break;
                        case 6:
                            loadThemeImage(0);
                            gameState = 61;
                            break;
                        case 7:
                            if (confirmResult == -1) {
                                confirmYes = false;
                                gameState = 40;
                                confirmReturnState = 20;
                            }
                            break;
                    }
                    // The press is used up so the new screen does not act on it too.
                    keysPressed = 0;
                }
                break;
            }
            // World map: draws the icons and the title, moves focusIndex with the keys, and opens
            // the focused icon when its bit is set in ownedMask.
            case 21: {
                rightKeyLabel = strings[115];
                menuAnimTick++;
                if (focusIndex < 0)
                    focusIndex = 7;
                else if (focusIndex > 7)
                    focusIndex = 0;
                drawWorldMap(g, menuAnimTick);
                drawLevelSelect(g);
                if ((keysPressed & 4198416) != 0) {
                    focusOption = -1;
                    System.gc();
                    // Icon 1 goes through state 37 to 61, icon 7 starts levelNumber in godMode,
                    // icon 3 opens the unlock screen, and any other icon opens its world's intro.
                    if ((ownedMask & (1 << focusIndex)) != 0) {
                        if (focusIndex == 1) {
                            gameState = 37;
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
                            gameState = 14;
                        } else if (focusIndex == 3) {
                            gameState = 49;
                            loadThemeImage(0);
                            bonusPlay = true;
                        } else {
                            Dispatcher.playSound(5, 1);
                            bonusPlay = false;
                            ballSpeed = 0;
                            cashBonus = false;
                            atTitle = false;
                            Config.godMode = false;
                            // drawTitle set gameMode from the focused icon; the world's first
                            // level is gameMode * 10.
                            levelNumber = gameMode * 10;
                            gameState = 50;
                            backColor = palette[gameMode];
                            if (babeImage == null || gameMode != loadedBabeLevel) {
                                babeImage = null;
                                babeImage = loadImage(0 + gameMode);
                                loadedBabeLevel = gameMode;
                            }
                            loadThemeImage(gameMode);
                            // Entering level 40 the first time costs 1000000. Setting
                            // bestLevel to 40 makes the charge happen only once, and
                            // without the money the dialog returns here.
                            if (levelNumber == 40 && bestLevel < 40)
                                if (money < 1000000L) {
                                    dialogText = strings[221];
                                    dialogReturnState = 21;
                                    gameState = 38;
                                } else {
                                    money -= 1000000L;
                                    dialogText = strings[156] + " $1000000";
                                    dialogReturnState = 50;
                                    gameState = 38;
                                    bestLevel = 40;
                                }
                        }
                    }
                } else {
                    // Bits 0, 2, 9, 11 (codes -1, -3, 50, 52) move to the next icon and bits 1, 3,
                    // 13, 15 (codes -2, -4, 54, 56) to the previous one.
                    if ((keysPressed & 2565) != 0) {
                        focusOption = -1;
                        Dispatcher.playSound(2, 1);
                        focusIndex++;
                    }
                    if ((keysPressed & 40970) != 0) {
                        focusOption = -1;
                        Dispatcher.playSound(2, 1);
                        focusIndex--;
                    }
                    if ((keysPressed & 2097152) != 0) {
                        Dispatcher.playSound(5, 1);
                        ballSpeed = 0;
                        System.gc();
                        gameState = 20;
                        needsMenuInit = true;
                    }
                }
                break;
            }
            // Help pages 0 to 4 with strings 200 to 204; confirm goes forward, back goes back, and
            // stepping past either end returns to the menu.
            case 23: {
                // Redraws only after a key press or a forced redraw; pageDrawn = 1 holds the
                // current page.
                if (pageDrawn == 0 || forceRedraw) {
                    pageDrawn = 1;
                    drawThemeBackground(g);
                    int textY = 20;
                    switch (ballSpeed) {
                        case 0:
                            rightKeyLabel = strings[172];
                            leftKeyLabel = strings[209];
                            setFont(0);
                            textY = 7 + drawLines(g, strings[10], 64, 16, 1);
                            break;
                        case 4:
                            rightKeyLabel = strings[115];
                            leftKeyLabel = strings[172];
                            break;
                        default:
                            rightKeyLabel = strings[115];
                            leftKeyLabel = strings[209];
                            break;
                    }
                    g.setColor(16777215);

                    drawString(g, strings[200 + ballSpeed], 63, textY, 1);
                }

                if (keysPressed != 0) {
                    if ((keysPressed & 2097152) != 0)
                        ballSpeed--;
                    if ((keysPressed & 4198416) != 0)
                        ballSpeed++;

                    pageDrawn = 0;

                    if (ballSpeed == 5 || ballSpeed == -1) {
                        System.gc();
                        pageDrawn = 0;
                        ballSpeed = 0;
                        needsMenuInit = true;
                        gameState = 20;
                        keysPressed = 0;
                    }
                }
                break;
            }
            // About pages 0 to 4, paged like state 23.
            case 24: {
                if (pageDrawn == 0 || forceRedraw) {
                    pageDrawn = 1;
                    drawThemeBackground(g);
                    setFont(0);
                    switch (ballSpeed) {
                        case 0: {
                            rightKeyLabel = strings[172];
                            leftKeyLabel = strings[209];
                            int y1 = drawLines(g, strings[121], 64, 14, 1);
                            y1 = drawString(g, strings[122], 64, y1, 1);
                            y1 = drawString(g, strings[123], 64, y1, 1);
                            y1 += 2;
                            setFont(0);
                            y1 = drawLines(g, strings[124], 64, y1, 1);
                            // The version comes from the application descriptor.
                            String version = cMIDlet.midlet.getAppProperty("MIDlet-Version");
                            y1 = drawString(g, strings[125] + " " + version, 64, y1, 1);
                            drawString(g, strings[126], 64, y1, 1);
                            break;
                        }
                        case 1: {
                            rightKeyLabel = strings[115];
                            leftKeyLabel = strings[209];
                            int y2 = drawLines(g, strings[127], 64, 14, 1);
                            y2 = drawString(g, strings[133], 64, y2, 1);
                            y2 += 2;
                            setFont(0);
                            y2 = drawLines(g, strings[128], 64, y2, 1);
                            drawString(g, strings[132], 64, y2, 1);
                            break;
                        }
                        case 2: {
                            rightKeyLabel = strings[115];
                            leftKeyLabel = strings[209];
                            int y3 = drawLines(g, strings[129], 64, 14, 1);
                            y3 = drawString(g, strings[135], 64, y3, 1);
                            y3 += 2;
                            setFont(0);
                            y3 = drawLines(g, strings[130], 64, y3, 1);
                            drawString(g, strings[136], 64, y3, 1);
                            break;
                        }
                        case 3: {
                            rightKeyLabel = strings[115];
                            leftKeyLabel = strings[209];
                            int y4 = drawLines(g, strings[211], 63, 14, 1);
                            y4 = drawString(g, strings[134], 64, y4, 1);
                            y4 += 2;
                            setFont(0);
                            y4 = drawLines(g, strings[131], 63, y4, 1);
                            y4 = drawString(g, strings[137], 64, y4, 1);
                            y4 += 2;
                            setFont(0);
                            y4 = drawLines(g, strings[210], 64, y4, 1);
                            y4 = drawString(g, strings[138], 64, y4, 1);
                            y4 += 2;
                            setFont(0);
                            y4 = drawLines(g, strings[212], 64, y4, 1);
                            drawString(g, strings[139], 64, y4, 1);
                            break;
                        }
                        case 4: {
                            rightKeyLabel = strings[115];
                            leftKeyLabel = strings[172];
                            int y5 = drawLines(g, strings[213], 63, 14, 1);
                            drawString(g, strings[140], 64, y5, 1);
                            break;
                        }
                    }
                }
                if (keysPressed != 0) {
                    pageDrawn = 0;
                    if ((keysPressed & 2097152) != 0)
                        ballSpeed--;
                    if ((keysPressed & 4198416) != 0)
                        ballSpeed++;
                    if (ballSpeed == 5 || ballSpeed == -1) {
                        ballSpeed = 0;
                        needsMenuInit = true;
                        gameState = 20;
                        keysPressed = 0;
                    }
                }
                break;
            }
            // World cleared: confirm opens the next map icon, then plays the world story, moves
            // straight on, or goes to state 44 after world 4.
            case 27: {
                rightKeyLabel = "";
                leftKeyLabel = strings[209];
                drawThemeBackground(g);
                forceRedraw = true;
                forceRedraw = false;
                setFont(0);
                drawLines(g, strings[175], 64, 45, 1);
                // World 4 doubles money once, guarded by doubledBonus.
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
                    // For worlds 0 to 3 the bit is modeIcon of the next world (2, 4, 5, 6); world
                    // 4 opens icon 7.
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
                    // Finishing world 1 also opens icon 3.
                    if (tierBit == 4) ownedMask |= 8;
                    // The first finish of modes 0 to 3 plays the tier story and then goes to case
                    // 28 through storyReturnState; mode 4 goes to the ending screen.
                    if ((ownedMask & (1 << tierBit)) == 0)
                        if (gameMode < 4) {
                            startStory(splitFields(strings[65 + gameMode]));
                            gameState = 33;
                            storyReturnState = 28;
                            storyActive = true;
                            ownedMask |= 1 << tierBit;
                        } else {
                            creditsShown = false;
                            gameState = 44;
                            ownedMask |= 1 << tierBit;
                        }
                    else if (gameMode < 4) {
                        atTitle = false;
                        Config.godMode = false;
                        startLevel(levelNumber + 1);
                        gameState = 5;
                        gameMode++;
                    } else
                        gameState = 44;
                }
                break;
            }
            // Announces the next world and focuses its map icon; confirm returns to the map with
            // gameMode and levelNumber moved on.
            case 28: {
                rightKeyLabel = "";
                leftKeyLabel = strings[209];
                drawThemeBackground(g);
                currentLevel.draw(g);
                drawFrame(g, 5, 27, 117, 70);
                setFont(0);
                drawLines(g, strings[177], 64, 34, 1);
                drawLines(g, strings[30 + modeIcon(gameMode + 1)], 64, 65, 1);
                menuCursor = modeIcon(gameMode + 1);
                focusIndex = menuCursor;
                if ((keysPressed & 4198416) != 0) {
                    Dispatcher.playSound(5, 1);
                    atTitle = false;
                    gameMode++;
                    levelNumber = gameMode * 10;
                    Config.godMode = false;
                    gameState = 21;
                    focusOption = -1;
                }
                break;
            }
            // Passes on to the continue dialog with the round counter reset.
            case 29:
                leftKeyLabel = "";
                rightKeyLabel = "";
                gameState = 8;
                roundStep = 0;
                break;
            // Story pages: storyPage counts pages up to storyPageCount, and the screen then leaves
            // for storyReturnState.
            case 33: {
                rightKeyLabel = strings[155];
                leftKeyLabel = strings[209];
                drawThemeBackground(g);
                // ownedWorld becomes the highest world whose map icon is open.
                int world = levelNumber / 10;
                int ownedWorld = 0;
                for (int i = 0; i < 5; i++) {
                    int bit = modeIcon(i);
                    if ((ownedMask & (1 << bit)) != 0)
                        ownedWorld = i;
                }
                // The story counts as seen when the player has already passed this level: a later
                // world is open and bestLevel differs from it, or this is the open world and
                // bestLevel is beyond it.
                if ((!rewardStory || Config.godMode) && (ownedWorld > world && bestLevel != levelNumber || ownedWorld == world && bestLevel > levelNumber || Config.godMode)) {
                    // Away from a tier boundary, or in godMode, the story is skipped and the state
                    // jumps straight to storyReturnState.
                    if (levelNumber % 10 != 0 || Config.godMode) {
                        gameState = storyReturnState;
                        messageShown = false;
                        storyReturnState = 5;
                        storyPage += 2;
                        completedCount++;
                        return;
                    }
                    // A world's first level replaces the story with the shorter text 195 + world.
                    String s = strings[195 + levelNumber / 10];
                    storyPageCount = splitFields(s);
                }
                currentLevel.draw(g);
                if (storyReturnState == 5) forceRedraw = true;
                rightKeyLabel = strings[155];
                leftKeyLabel = strings[209];
                drawBabe(g);
                int skip = 0;
                // Keys are ignored while elapsedTicks is below 10. Back sets storyPage to the last
                // page, so the step below finishes the story.
                if (elapsedTicks >= 10 && (keysPressed & 2097152) != 0) {
                    storyPage = storyPageCount - 1;
                    skip = 1;
                }
                if (elapsedTicks >= 10 && (keysPressed & 4198416) != 0 || skip != 0) {
                    storyPage++;
                    if (storyPage == storyPageCount) {
                        completedCount++;
                        storyActive = false;
                        messageShown = false;
                        // Finishing a story in the latest open world records this level as the
                        // best.
                        if (ownedWorld == world && levelNumber > bestLevel)
                            bestLevel = levelNumber;
                        if (rewardStory)
                            rewardStory = false;
                        gameState = storyReturnState;
                        // The gameMode 2 special stage charges $250000 after its story, or all
                        // money when there is less.
                        if (atTitle && gameMode == 2) {
                            gameState = 38;
                            if (money >= 250000L) {
                                dialogText = strings[156] + " $250000!";
                                money -= 250000L;
                            } else {
                                dialogText = strings[156] + "$" + money + "!";
                                money = 0L;
                            }
                            // dialogReturnState has to take storyReturnState before
                            // storyReturnState is reset to 5 below, or the dialog would always
                            // return to state 5.
                            dialogReturnState = storyReturnState;
                        }
                        storyReturnState = 5;
                    }
                }
                elapsedTicks++;
                break;
            }
            // Intro panels 0 to 4: confirm steps forward and after the last opens the world map;
            // back steps back or returns to the menu.
            case 34:
                leftKeyLabel = strings[209];
                rightKeyLabel = strings[115];
                drawIntroPanel(g);
                if ((keysPressed & 4198416) != 0) {
                    if (introPanelStep < 4)
                        introPanelStep++;
                    else {
                        introPanelStep = 0;
                        gameState = 21;
                        focusOption = -1;
                    }
                    needsRepaint = true;
                }
                if ((keysPressed & 2097152) != 0) {
                    if (introPanelStep > 0)
                        introPanelStep--;
                    else {
                        gameState = 20;
                        needsMenuInit = true;
                    }
                    needsRepaint = true;
                }
                break;
            case 37:
                gameState = 61;
                break;
            // Message dialog: shows dialogText until confirm, then goes to dialogReturnState.
            case 38:
                drawMessage(g, dialogText);
                rightKeyLabel = "";
                leftKeyLabel = strings[209];
                if ((keysPressed & 4198416) != 0) {
                    leftKeyLabel = "";
                    rightKeyLabel = "";
                    gameState = dialogReturnState;
                }
                break;
            // Stage shop listing all 50 stages; buying a stage sets its pictureFound entry.
            case 39: {
                rightKeyLabel = strings[115];
                leftKeyLabel = strings[120];
                drawThemeBackground(g);
                drawStatusBar(g);
                setFont(0);
                drawLines(g, strings[148], 64, 14, 1);
                g.setColor(-16218881);
                // Arrows above and below the stage list, drawn like drawSelector's.
                for (int step = 0; step < 4; step++) {
                    g.drawLine(64 - step, 28 + step, 64 - step, 28 + step);
                    g.drawLine(64 + step, 28 + step, 64 + step, 28 + step);
                }
                g.drawLine(60, 32, 68, 32);
                g.setColor(-1);
                for (int step = 1; step < 4; step++)
                    g.drawLine(64 - step + 1, 28 + step, 64 + step - 1, 28 + step);
                g.setColor(-16218881);
                for (int step = 3; step >= 0; step--) {
                    g.drawLine(64 - step, 78 - step, 64 - step, 78 - step);
                    g.drawLine(64 + step, 78 - step, 64 + step, 78 - step);
                }
                g.drawLine(60, 74, 68, 74);
                g.setColor(-1);
                for (int step = 3; step >= 1; step--)
                    g.drawLine(64 - step + 1, 78 - step, 64 + step - 1, 78 - step);
                // Keeps shopStage within 0 to 49; the neighbours above and below wrap, so stage 0
                // shows 49 above it.
                if (shopStage < 0 || shopStage > 49) shopStage = 0;
                int neighbour = shopStage == 0 ? 49 : shopStage - 1;
                drawString(g, strings[258 + neighbour], 64, 31, 1);
                drawString(g, strings[258 + shopStage], 64, 45, 1);
                neighbour = (shopStage == 49) ? 0 : (shopStage + 1);
                drawString(g, strings[258 + neighbour], 64, 59, 1);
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
                int world = shopStage / 10;
                // sprite sheet offset of each tier's pictures
                int offset = 0;
                if (world == 1) offset = 3;
                else if (world == 2) offset = 3;
                else if (world == 3) offset = 5;
                else if (world == 4) offset = 8;
                // Each world's pictures sit in sheet 2 + world + offset, which is 2, 6, 7, 10 and
                // 14 for worlds 0 to 4, one frame per stage.
                shopPicture = Sprite.sprites[2 + world + offset].getImage(shopStage % 10);
                g.drawImage(shopPicture, 24 + (23 - shopPicture.getWidth()) / 2, 77 + (18 - shopPicture.getHeight()) / 2, 0);
                shopPicture = null;
                stagePrice = 1500 * (shopStage + 1);
                setFont(0);
                drawLines(g, strings[157], 100, 72, 1);
                drawLines(g, "$" + stagePrice, 95, 86, 1);
                shopWorldIcon = modeIcon(shopStage / 10);
                // Status line: world locked, picture already bought, or still available.
                if ((ownedMask & (1 << shopWorldIcon)) == 0)
                    drawLines(g, strings[158], 64, 100, 1);
                else if (pictureFound[shopStage])
                    drawLines(g, strings[159], 64, 100, 1);
                else
                    drawLines(g, strings[160], 64, 100, 1);
                // Bits 0 and 9 (codes -1, 50) select the previous stage and bits 1 and 15 (codes
                // -2, 56) the next, wrapping at 0 and 49.
                if ((keysPressed & 513) != 0) {
                    Dispatcher.playSound(2, 1);
                    System.currentTimeMillis();
                    if (shopStage > 0)
                        shopStage--;
                    else
                        shopStage = 49;
                }
                if ((keysPressed & 32770) != 0) {
                    Dispatcher.playSound(2, 1);
                    System.currentTimeMillis();
                    if (shopStage < 49)
                        shopStage++;
                    else
                        shopStage = 0;
                }
                if ((keysPressed & 2097152) != 0) {
                    Dispatcher.playSound(5, 1);
                    gameState = 37;
                    keysPressed = 0;
                }
                shopWorld = shopStage / 10;
                // confirmResult != -1 runs this on the frame back from the yes/no screen, without
                // a key press.
                if ((keysPressed & 4198416) != 0 || confirmResult != -1) {
                    Dispatcher.playSound(5, 1);
                    if ((ownedMask & (1 << shopWorldIcon)) == 0) {
                        dialogText = strings[164];
                        leftKeyLabel = "";
                        rightKeyLabel = "";
                        // The clip limits the background redraw to the bottom strip, which clears
                        // the soft key labels before the dialog.
                        g.setClip(5, 120, 117, 8);
                        drawThemeBackground(g);
                        dialogReturnState = 39;
                        gameState = 38;
                    } else if (money >= stagePrice) {
                        if (pictureFound[shopStage]) {
                            dialogText = strings[161];
                            leftKeyLabel = "";
                            rightKeyLabel = "";
                            g.setClip(5, 120, 117, 8);
                            drawThemeBackground(g);
                            dialogReturnState = 39;
                            gameState = 38;
                        } else if (confirmResult == -1) {
                            confirmYes = false;
                            gameState = 40;
                            confirmReturnState = 39;
                            leftKeyLabel = "";
                            rightKeyLabel = "";
                            g.setClip(5, 120, 117, 8);
                            drawThemeBackground(g);
                        } else {
                            confirmResult = -1;
                            if (confirmYes) {
                                pictureFound[shopStage] = true;
                                leftKeyLabel = "";
                                rightKeyLabel = "";
                                g.setClip(5, 120, 117, 8);
                                drawThemeBackground(g);
                                money -= stagePrice;
                                dialogText = strings[163];
                                Dispatcher.playSound(5, 0);
                                dialogReturnState = 39;
                                gameState = 38;
                                // Buying the last picture of a world gives its jewel: worlds 0 to
                                // 3 play a story (state 41), world 4 shows a message.
                                boolean allBought = true;
                                for (int i = 0; i < 10; i++)
                                    allBought &= pictureFound[i + shopWorld * 10];
                                if (allBought && !jewelWon[shopWorld])
                                    if (shopWorld != 4) {
                                        startStory(splitFields(strings[80 + shopWorld]));
                                        rewardStory = true;
                                        gameState = 41;
                                        jewelWon[shopWorld] = true;
                                        gameMode = shopWorld;
                                    } else {
                                        dialogText = strings[80 + shopWorld];
                                        dialogReturnState = 39;
                                        leftKeyLabel = "";
                                        rightKeyLabel = "";
                                        g.setClip(5, 120, 117, 8);
                                        drawThemeBackground(g);
                                        gameState = 38;
                                        jewelWon[shopWorld] = true;
                                    }
                            }
                        }
                    } else {
                        dialogText = strings[152] + "!";
                        if (pictureFound[shopStage])
                            dialogText = strings[161];
                        leftKeyLabel = "";
                        rightKeyLabel = "";
                        g.setClip(5, 120, 117, 8);
                        drawThemeBackground(g);
                        dialogReturnState = 39;
                        gameState = 38;
                    }
                }
                break;
            }
            // Yes/no screen. confirmYes starts false, so No is preselected, and the chosen answer
            // is drawn with setFont(0).
            case 40: {
                rightKeyLabel = "";
                leftKeyLabel = strings[120];
                drawFrame(g, 5, 27, 117, 75);
                setFont(0);
                // The question gets a second line for the reset, exit and quit cases.
                if (confirmReturnState == 47) {
                    int y2 = drawLines(g, strings[143], 64, 32, 1);
                    drawString(g, strings[207], 64, y2, 1);
                } else if (confirmReturnState == 20 || confirmReturnState == 7) {
                    int y2 = drawLines(g, strings[143], 64, 32, 1);
                    drawString(g, strings[192], 64, y2, 1);
                } else
                    drawLines(g, strings[143], 64, 32, 1);
                if (confirmYes) {
                    setFont(0);
                    drawLines(g, strings[44], 36, 80, 1);
                    setFont(1);
                    drawLines(g, strings[45], 92, 80, 1);
                } else {
                    setFont(1);
                    drawLines(g, strings[44], 36, 80, 1);
                    setFont(0);
                    drawLines(g, strings[45], 92, 80, 1);
                }
                setFont(0);
                // Bits 2, 3, 11 and 13 (codes -3, -4, 52, 54) switch the answer.
                if ((keysPressed & 10252) != 0) {
                    Dispatcher.playSound(2, 1);
                    confirmYes = !confirmYes;
                }
                // Only bit 22 (code -6) answers here.
                if ((keysPressed & 4194304) != 0) {
                    needsMenuInit = true;
                    Dispatcher.playSound(5, 1);
                    // Yes from the options screen resets the save (53); yes from the menu or the
                    // pause menu ends the game with state 0, which saves and exits. No goes back
                    // where it came from.
                    if (confirmReturnState == 20 || confirmReturnState == 7 || confirmReturnState == 47) {
                        if (confirmYes) {
                            if (confirmReturnState == 47) {
                                drawMessage(g, strings[255]);
                                gameState = 53;
                            } else
                                gameState = 0;
                        } else {
                            if (confirmReturnState == 20) {
                                gameState = 20;
                                needsMenuInit = true;
                            } else
                                gameState = 7;
                            if (confirmReturnState == 47) gameState = confirmReturnState;
                        }
                    } else
                        gameState = confirmReturnState;
                    // Marks the answer as given for screens that wait on confirmResult.
                    confirmResult = 0;
                }
                break;
            }
            // Reward story opened from the shop; it pages like state 33 but returns to the shop.
            case 41: {
                rightKeyLabel = strings[155];
                leftKeyLabel = strings[209];
                drawThemeBackground(g);
                drawBabe(g);
                int skip = 0;
                if (elapsedTicks >= 10 && (keysPressed & 2097152) != 0) {
                    storyPage = storyPageCount - 1;
                    skip = 1;
                }
                if (elapsedTicks >= 10 && (keysPressed & 4198416) != 0 || skip != 0) {
                    storyPage++;
                    if (storyPage == storyPageCount) {
                        completedCount++;
                        gameState = 39;
                    }
                }
                elapsedTicks++;
                break;
            }
            // Level end: checks the offered bonus against its condition and pays it on confirm,
            // then goes to the result screen (15).
            case 42: {
                drawThemeBackground(g);
                currentLevel.draw(g);
                if (bonusActive) {
                    // bonus is lost when its condition failed
                    switch (bonusType) {
                        case 0:
                            if (lifeLost)
                                bonusAmount = 0;
                            break;
                        case 1: {
                            // Condition 1 needs at least 120 displayed seconds left.
                            int seconds = (int) elapsedTime >> 10;
                            if (seconds < 120) bonusAmount = 0;
                            break;
                        }
                        case 2:
                            if (missCount != 0) bonusAmount = 0;
                            break;
                    }
                    if (bonusAmount == 0) {
                        gameState = 15;
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        drawFrame(g, 5, 20, 117, 80);
                        rightKeyLabel = "";
                        leftKeyLabel = strings[209];
                        setFont(0);
                        int y2 = drawLines(g, strings[109], 64, 27, 1);
                        y2 = drawString(g, strings[rewardIds[bonusType]], 64, y2, 1);
                        y2 = drawString(g, strings[171], 64, y2, 1);
                        setFont(0);
                        drawLines(g, "$" + bonusAmount, 64, y2 + 12, 1);
                        if ((keysPressed & 4198416) != 0) {
                            gameState = 15;
                            lastFrameTime = System.currentTimeMillis();
                            cutsceneStep = 0;
                            money += bonusAmount;
                            drawThemeBackground(g);
                        }
                    }
                } else {
                    gameState = 15;
                    cutsceneStep = 0;
                    lastFrameTime = System.currentTimeMillis();
                }
                break;
            }
            // Info screen of two pages: back from page 0 and confirm from page 1 return to the
            // menu.
            case 43:
                if (infoPageDirty || forceRedraw) {
                    if (infoPage == 0) {
                        rightKeyLabel = strings[172];
                        leftKeyLabel = strings[209];
                    } else {
                        rightKeyLabel = strings[115];
                        leftKeyLabel = strings[172];
                    }
                    drawInfoPage(g);
                    infoPageDirty = false;
                }
                if ((keysPressed & 2097152) != 0) {
                    infoPageDirty = true;
                    if (infoPage == 0) {
                        needsMenuInit = true;
                        gameState = 20;
                    } else
                        infoPage = 0;
                }
                if ((keysPressed & 4198416) != 0) {
                    infoPageDirty = true;
                    if (infoPage == 1) {
                        needsMenuInit = true;
                        gameState = 20;
                    } else
                        infoPage = 1;
                }
                break;
            // Shown once after the last world: the first time it waits for confirm, later it is
            // passed straight through.
            case 44:
                leftKeyLabel = "";
                rightKeyLabel = "";
                if (!creditsShown)
                    drawMoneyScreen(g);
                rightKeyLabel = "";
                leftKeyLabel = strings[209];
                if ((keysPressed & 4198416) != 0 || creditsShown) {
                    gameState = 21;
                    focusOption = -1;
                    creditsShown = true;
                    pictureImage = null;
                }
                break;
            // Options: three entries; back returns to the menu and restores the main menu ids this
            // screen overwrote.
            case 47: {
                rightKeyLabel = strings[115];
                leftKeyLabel = strings[120];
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
                    gameState = 20;
                    needsMenuInit = true;
                    mainMenuIds[0] = 0;
                    mainMenuIds[1] = 2;
                    mainMenuIds[2] = 189;
                    ballSpeed = 0;
                }
                // Bits 1, 13, 15 (codes -2, 54, 56) go forward and bits 0, 9, 11 (codes -1, 50,
                // 52) back, wrapping over the three entries.
                if ((keysPressed & 40962) != 0) {
                    Dispatcher.playSound(2, 1);
                    if (ballSpeed < 2)
                        ballSpeed++;
                    else
                        ballSpeed = 0;
                }
                if ((keysPressed & 2561) != 0) {
                    Dispatcher.playSound(2, 1);
                    if (ballSpeed > 0)
                        ballSpeed--;
                    else
                        ballSpeed = 2;
                }
                if ((keysPressed & 4198416) != 0) {
                    // Entry 0 toggles sound, 1 leaves, 2 asks before resetting the save.
                    switch (ballSpeed) {
                        case 0:
                            soundEnabled = !soundEnabled;
                            needsMenuInit = true;
                            break;
                        case 1:
                            gameState = 20;
                            needsMenuInit = true;
                            mainMenuIds[0] = 0;
                            mainMenuIds[1] = 2;
                            mainMenuIds[2] = 189;
                            ballSpeed = 0;
                            break;
                        case 2:
                            if (confirmResult == -1) {
                                confirmYes = false;
                                leftKeyLabel = "";
                                gameState = 40;
                                confirmReturnState = 47;
                            }
                            break;
                    }
                    Dispatcher.playSound(5, 1);
                }
                break;
            }
            // Unlock list; confirm starts the first bonus tier once all jewels are won.
            case 49:
                if (redrawOnce || forceRedraw) {
                    drawUnlocks(g);
                }
                rightKeyLabel = strings[115];
                if (bonusStageUnlocked)
                    leftKeyLabel = strings[209];
                else
                    leftKeyLabel = "";
                if ((keysPressed & 2097152) != 0) {
                    gameState = 21;
                    focusOption = -1;
                    ballSpeed = 0;
                    redrawOnce = true;
                }
                if ((keysPressed & 4198416) != 0 && bonusStageUnlocked) {
                    difficultyTier = 0;
                    gameMode = 5 + difficultyTier;
                    atTitle = true;
                    Config.godMode = false;
                    cashBonus = true;
                    gameState = 14;
                    redrawOnce = true;
                }
                break;
            // World intro: portrait, name, ten cells for the pictures found, a rank text and a
            // description; confirm starts the level.
            case 50: {
                rightKeyLabel = strings[115];
                leftKeyLabel = strings[209];
                drawThemeBackground(g);
                if (babeImage == null) babeImage = loadImage(0 + gameMode);
                g.drawImage(babeImage, 128 - babeImage.getWidth(), 128 - babeImage.getHeight(), 0);
                setFont(1);
                if (language == 3) {
                    g.setColor(-1);
                    drawString(g, strings[30 + modeIcon(gameMode)], 64, -1, 1);
                } else
                    drawLines(g, strings[30 + modeIcon(gameMode)], 64, -1, 1);
                g.setColor(-1303574);
                g.fillRect(13, 81, 44, 8);
                g.setColor(16777215);
                g.drawRect(13, 81, 44, 8);
                int rank = 0;
                int found = 0;
                // Cell n of 10 is white when picture gameMode * 10 + n was found.
                for (int cell = 0; cell < 10; cell++)
                    if (pictureFound[gameMode * 10 + cell]) {
                        found++;
                        g.setColor(16777215);
                        g.fillRect(15 + 4 * cell + 1, 83, 3, 5);
                    } else {
                        g.setColor(11512496);
                        g.fillRect(15 + 4 * cell + 1, 83, 3, 5);
                    }
                // Rank 3 when all ten stages are cleared; otherwise rank 2 or 1 when
                // bestLevel is more than 10 or more than 5 past the mode's first level.
                if (found == 10)
                    rank = 3;
                else if (bestLevel - gameMode * 10 > 10)
                    rank = 2;
                else if (bestLevel - gameMode * 10 > 5)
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
                    gameState = 14;
                }
                if ((keysPressed & 2097152) != 0) {
                    System.gc();
                    gameState = 21;
                    focusOption = -1;
                }
                break;
            }
            // Level-end sequence driven by animTimer as a frame counter: clear the tiles, show the
            // message, walk the paddle off, then leave according to cutsceneStep.
            case 51: {
                setFont(0);
                drawThemeBackground(g);
                forceRedraw = true;
                drawStatus(g);
                forceRedraw = false;
                if (lastFrameTime == 0L && animTimer == 0L) animTimer = 0L;
                if (animTimer == 0L) {
                    // remove the lowest remaining tile each frame
                    boolean searching = true;
                    // Scans rows from the bottom and clears the first occupied cell found, leaving
                    // a burst at the cell's centre; cells are 10 px wide (2560) and 5 px tall
                    // (1280), offset by 9 and 13 px.
                    for (int row = Level2.mapHeight - 1; row >= 0; row--) {
                        if (searching)
                            for (int col = 0; col < Level2.mapWidth; col++)
                                if (currentLevel.tileGrid[col][row] != 0) {
                                    searching = false;
                                    currentLevel.tileGrid[col][row] = 0;
                                    Actor v = new Actor(Sprite.sprites[37]);
                                    v.setPosition((col + Level2.originX) * 2560 + 2304 + 1280, (row + Level2.originY) * 1280 + 3328 + 640);
                                    addSprite(v);
                                    break;
                                }
                    }
                    // Once no cells are left the message frames begin.
                    if (searching) animTimer = 1L;
                    currentLevel.draw(g);
                    player.draw(g, false);
                } else if (animTimer < 15L) {
                    currentLevel.draw(g);
                    // Text shows on frames 1 to 11, then the bare level for 3 more.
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
                } else if (player.x - 20 >= Level.LEFT_WALL && player.x + 20 <= 31232) {
                    currentLevel.draw(g);
                    int halfWidth = paddleWidths[player.sizeIndex] << 8;
                    g.setClip(9, 115, 110, 10);
                    if (animTimer < 4L) {
                        player.setFacing(!facingLeft);
                        if (facingLeft) {
                            player.x -= 512;
                            if (player.x - halfWidth > Level.LEFT_WALL) {
                                player.x = Level.LEFT_WALL + halfWidth;
                                player.speedCap = 0;
                            }
                        } else {
                            player.x += 512;
                            if (player.x + halfWidth < 31232) {
                                player.x = 31232 - halfWidth;
                                player.speedCap = 0;
                            }
                        }
                    } else if (animTimer < 10L)
                        player.setFacing(true);
                    else {
                        player.setFacing(facingLeft);
                        if (!facingLeft)
                            player.x -= 6144;
                        else
                            player.x += 6144;
                    }
                    player.draw(g, false);
                } else {
                    g.setClip(0, 0, 128, 128);
                    // cutsceneStep 0 goes to the bonus check, 1 to the world screen or, after a
                    // bonus tier win, back into play for the next tier, 2 to the world map.
                    switch (cutsceneStep) {
                        case 0:
                            gameState = 42;
                            break;
                        case 1:
                            if (endingStage == 1) {
                                drawSplash(g);
                                endingStage++;
                                gameState = 5;
                            } else
                                gameState = 27;
                            break;
                        case 2:
                            gameState = 21;
                            focusOption = -1;
                            Dispatcher.playSound(5, 1);
                            break;
                    }
                    animTimer = 0L;
                }
                updateSprites(g);
                break;
            }
            // Game-over fall: pickups are cleared, and a new effect is added near the player on
            // every frame.
            case 52: {
                fullRepaint = true;
                for (int i = 0; i < pickups.length; i++)
                    pickups[i] = null;
                drawThemeBackground(g);
                currentLevel.draw(g);
                player.draw(g, false);
                forceRedraw = true;
                Actor v = new Actor(Sprite.sprites[22]);
                // nextInt() can be negative, so the offset from x - 1024 spans -2559 to 2559,
                // about -14 to +6 px around the player.
                v.setPosition(player.x - 1024 + random.nextInt() % 2560, player.y + random.nextInt() % 1024);
                addSprite(v);
                player.speedCap = 0;
                // The paddle falls 1.5 px (384) per frame until 118 px (30208), then play resumes
                // with it centred at 64 px.
                if (player.y < 30208)
                    player.y += 384;
                else {
                    gameState = 5;
                    player.x = 16384;
                }
                updateSprites(g);
                break;
            }
            // Deletes the save and resets progress, then confirms with a message that returns to
            // the screen that asked.
            case 53:
                resetGame();
                dialogText = strings[208];
                dialogReturnState = confirmReturnState;
                gameState = 38;
                focusIndex = 0;
                System.gc();
                break;
            // Message after the result; confirm moves to the next level.
            case 54:
                System.gc();
                drawMessageBox(g);
                break;
            // Notice screen: back returns to the menu and resets the notice check; confirm passes
            // an application property value to platformRequest and ends the game.
            case 61: {
                drawThemeBackground(g);
                rightKeyLabel = strings[172];
                leftKeyLabel = strings[15];
                setFont(0);
                int y3 = drawLines(g, strings[13], 64, 14, 1);
                drawString(g, strings[14], 64, y3, 1);
                if ((keysPressed & 2097152) != 0) {
                    gameState = 20;
                    needsMenuInit = true;
                    levelNumber = 0;
                    trialNoticeShown = false;
                    ballSpeed = 0;
                }
                if ((keysPressed & 4198416) != 0)
                    try {
                        String s = new String(((MIDlet) cMIDlet.midlet).getAppProperty("MIDlet-FullVersion-URL"));
                        ((MIDlet) cMIDlet.midlet).platformRequest(s);
                        gameState = 0;
                    } catch (Exception e) {
                        System.out.println("platformRequest Exception : " + e.getMessage());
                    }
                break;
            }
            // Sound prompt: back turns sound off, confirm turns it on; both open the main menu.
            case 75: {
                drawPromptScreen(g);
                if ((keysPressed & 2097152) != 0) {
                    soundEnabled = false;
                    gameState = 20;
                    if (isLoaded)
                        isLoaded = false;
                }
                if ((keysPressed & 4198416) != 0) {
                    soundEnabled = true;
                    gameState = 20;
                    if (isLoaded) {
                        isLoaded = false;
                        Dispatcher.playSound(3, 1);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Soft keys are drawn last, over the full screen.
        g.setClip(0, 0, 128, 128);
        drawSoftKeys(g);
    }

	/**
	 * Indices of 50 and up leave stageNameId unchanged.
	 */
	final void selectStageName( int i )
	{
		// Stage names are strings 258 to 307 for stages 0 to 49.
		if ( i < 50 )
		{
			stageNameId = 258 + i;
		}
	}

    /**
     * true pauses into the pause menu (7), remembering the state; false returns to the remembered
     * state and forces a full repaint.
     */
    static final void setSuspended( boolean suspend )
    {
      if ( suspend )
      {
        previousState = gameState;
        gameState = 7;
        ballSpeed = 0;
        return;
      }
      gameState = previousState;
      // When the remembered state was the pause menu itself, the next resume is pointed at play
      // (5).
      if ( previousState == 7 )
      {
        previousState = 5;
      }
      leftKeyLabel = "";
      rightKeyLabel = "";
      fullRepaint = true;
    }

    /**
     * When the canvas is hidden during play the game pauses; the hidden state is kept for
     * showNotify.
     */
    protected final void hideNotify()
    {
      lastScreen = gameState;
      if ( gameState == 5 )
      {
        setSuspended( true );
        gameState = 7;
      }
    }

    /**
     * On return: drops stale keys, restarts the timing marks so the hidden time is not counted,
     * and reopens the screen the player left from a dialog.
     */
    protected final void showNotify()
    {
      keysHeld = 0;
      keysPressed = 0;
      redrawRequested = true;
      forceRedraw = true;
      focusOption = -1;
      GameTables.lastTick = System.currentTimeMillis();
      speedSampleTime = System.currentTimeMillis();
      lastFrameTime = System.currentTimeMillis();
      lastLoopTime = System.currentTimeMillis();
      if ( previousState == 7 )
      {
        previousState = 5;
      }
      if ( lastScreen == 38 )
      {
        gameState = dialogReturnState;
      }
      if ( lastScreen == 40 )
      {
        gameState = confirmReturnState;
        if ( gameState == 7 )
        {
          previousState = 5;
        }
        // Leaving the yes/no screen this way feeds one press of the back key (bit 21), which the
        // next frame sees and then releases.
        keysHeld |= 0x200000;
        keysReleased |= 0x200000;
      }
      if ( lastScreen == 20 )
      {
        Dispatcher.playSound( 3, 1 );
      }
    }

    /**
     * Sets up a level: clears the last level's state, picks colours and theme, loads the grid,
     * creates the paddle with a held ball, and for gameMode 4 and later special stages the boss.
     */
    protected final void startLevel( int level )
    {
      resetLevelData();
      resetLevelObjects();
      resetLevelTimers();
      boss = null;
      refreshOnEntry = true;
      // Special stages take palette level % 5, regular levels the palette of their world.
      if ( level >= 50 )
      {
        backColor = palette[ level % 5 ];
      }
      else
      {
        backColor = palette[ level / 10 ];
      }
      noSavedGame = false;
      if ( sprites != null )
      {
        for ( int i = 0; i < spriteCount; i++ )
        {
          sprites[ i ] = null;
        }
      }
      spriteCount = 0;
      heroAnim = null;
      speedLocked = false;
      rewardStory = false;
      ballsHalted = false;
      speedBoostBonus = 0;
      rowPushDue = false;
      if ( level > bestLevel && level < 50 )
      {
        bestLevel = level;
      }
      // Levels 50 to 55 and above 66 go on only in special play; otherwise only the resets above
      // happen.
      if ( level >= 50 && !atTitle && ( level < 56 || level > 66 ) )
      {
        return;
      }
      // A change of world, or a stage from 56 to 65, switches straight to play.
      if ( levelNumber != -1 && levelNumber / 10 != level / 10 || level >= 56 && level < 66 )
      {
        gameState = 5;
      }
      completedCount = 0;
      GameTables.piercing = false;
      popupString = -1;
      pickupCount = 0;
      ballCount = 0;
      bombActive = false;
      // Three displayed minutes: 184320 >> 10 = 180.
      elapsedTime = 184320L;
      lifeLost = false;
      missCount = 0;
      // levelNumber keeps the last regular level during special stages 50 to 55.
      if ( level < 50 || level >= 56 && level < 66 )
      {
        levelNumber = level;
      }
      if ( atTitle )
      {
        // The bonus stage entered from icon 3 loads level 55 + tier with theme tier.
        if ( focusIndex == 3 )
        {
          loadThemeImage( difficultyTier );
          level = 55 + difficultyTier;
        }
        else
        {
          loadThemeImage( level - 50 );
        }
        defeats = 0;
        hitCount = 0;
      }
      else if ( level >= 56 && level < 66 )
      {
        loadThemeImage( 0 );
      }
      else
      {
        loadThemeImage( level / 10 );
      }
      currentLevel = new Level2();
      backgroundImage = null;
      mapImage = null;
      currentLevel.loadLevel( level );
      player = new GameTables();
      balls = new Level[ 6 ];
      sprites = new Actor[ 200 ];
      pickups = new ActorSlot[ 30 ];
      // The first ball starts at y 113 px (28928) carried by the paddle, given currentSpeed() / 3
      // and currentSpeed().
      balls[ ballCount ] = new Level( player.x, 28928, currentSpeed() / 3, currentSpeed() );
      player.heldBall = balls[ ballCount++ ];
      roundStep = 0;
      elapsedTicks = 0;
      if ( atTitle && ( gameMode == 4 || gameMode > 4 ) )
      {
        if ( boss == null )
        {
          boss = new GameTables();
        }
        boss.kind = 2;
        // The boss starts at y 19 px (4864), the height renderFrame checks ball 0 against.
        boss.y = 4864;
        boss.addFlag( 1 );
      }
      pictureY = -1;
      int i = 0;
      int world;
      if ( level >= 56 && level < 66 )
      {
        world = 0;
      }
      else
      {
        world = levelNumber / 10;
      }
      int offset = 0;
      if ( world == 1 )
      {
        offset = 3;
      }
      else if ( world == 2 )
      {
        offset = 3;
      }
      else if ( world == 3 )
      {
        offset = 5;
      }
      else if ( world == 4 )
      {
        offset = 8;
      }
      // Same sheet lookup as the shop: sheets 2, 6, 7, 10, 14 by world, frame levelNumber % 10.
      pictureImage = Sprite.sprites[ 2 + world + offset ].getImage( levelNumber % 10 );
      if ( level >= 56 && level < 66 )
      {
        selectStageName( 0 );
      }
      else
      {
        selectStageName( level );
      }
      Dispatcher.playSound( 0, 1 );
      keysHeld = 0;
      keysPressed = 0;
    }
    
    /**
     * Loads theme i's framed picture (resource 5 + i) unless it is already loaded, after dropping
     * the other large images; with Config.isDemo theme 0 is used.
     */
    public final void loadThemeImage(int i)
    {
      backgroundImage = null;
      mapImage = null;
      if (Config.isDemo) {
    	  i = 0;
    	  backColor = palette[i];
      }
      if ( currentTheme != i || themeImage == null )
      {
        themeImage = null;
        System.gc();
        themeImage = loadImage(5+i);
      }
      currentTheme = i;
   }
    
    /**
     * Clears to backColor and draws the theme picture in its frame at (9, 14).
     */
    public static final void drawThemeBackground(Graphics g)
    {
      g.setClip( 0, 0, 128, 128 );
      clearScreen( g );
      g.drawImage( themeImage, 9, 14, 0 );
      drawThemeFrame( g, 9, 14 );
      
    }
    /**
     * Draws four rings round the 110 by 115 px picture at (x, y), a backColor strip below it and
     * two 2 by 2 px patches that round the top corners.
     */
    public static final void drawThemeFrame(Graphics g, int x, int y)
    {
      g.setColor( 0x000000 );
      g.drawRect( x - 1, y - 1, 110, 115 );
      g.setColor( THEME_COLORS[currentTheme][1] );
      g.drawRect( x - 2, y - 2, 112, 116 );
      g.setColor( THEME_COLORS[currentTheme][2] );
      g.drawRect( x - 3, y - 3, 114, 118 );
      g.setColor( backColor );
      g.fillRect( 0, y + 115, 128, 4 );
      g.setColor( THEME_COLORS[currentTheme][0] );
      g.drawRect( x - 4, y - 4, 116, 121 );
      int corner[] = {
          backColor,
          backColor,
          backColor,
          THEME_COLORS[currentTheme][0] };
        // drawRGB with scan length 2 paints the four values as a 2 by 2 block.
        g.drawRGB( corner, 0, 2, x - 4, y - 4, 2, 2, false );

        corner = new int[] {
          backColor,
          backColor,
          THEME_COLORS[currentTheme][0],
          backColor };
        g.drawRGB( corner, 0, 2, 111 + x, y - 4, 2, 2, false );
    }
    
    /**
     * Outside demo, after the tenth level of each decade (9, 19, …) play goes to title level
     * 50+gameMode. Demo replays the same level, and levels from 56 up count up to the last, 65,
     * which then repeats.
     */
    final void advanceLevel(Graphics g)
    {      if ( levelNumber < 56 )
      {
        // Example: leaving level 19 opens special stage 50 + gameMode, while leaving level 13
        // starts 14.
        if ( !Config.isDemo && ( levelNumber + 1 ) % 10 == 0 )
        {
          atTitle = true;
          startLevel( 50 + gameMode );
        }
        else
        {
          startLevel( ( levelNumber + ( Config.isDemo ? 0 : 1 ) ) % 50 );
        }
      }
      else
      {
        startLevel( Math.min( levelNumber + 1, 65 ) );
      }
      gameState = 5;
    }
    
    /**
     * Marks the actor active and stores it; calls made with more than 50 actors stored are
     * ignored, so at most 51 are kept.
     */
    static final void addSprite(Actor sprite)
    {
      if ( spriteCount > 50 )
      {
        return;
      }
      sprite.active = true;
      sprites[ spriteCount++ ] = sprite;
    }				

	/**
	 * Removes finished actors by moving the last one into the gap and revisiting the index, grows
	 * the repaint box round each remaining one, and draws it.
	 */
	final void updateSprites(Graphics g)
	{
		for (int i = 0; i < spriteCount; i++)
		{
			if (sprites[ i ].removed)
	          {
	            if ( --spriteCount <= 0 )
	            {
	              return;
	            }
	            sprites[ i ] = sprites[ spriteCount ];
	            sprites[ spriteCount ] = null;
	            i--;
	          }
	          else if ( sprites[ i ] != null )
	          {
	            // grow the area to repaint around the sprite
	            if ( spriteCount < 5 && !fullRepaint && !atTitle )
	            {
	              // Box edges in 8.8: half size plus 2 px to the left and 3 px above; the width
	              // and height add both halves and 18 px (4608).
	              int left = sprites[ i ].x - ( sprites[ i ].getHalfWidth() + 2 << 8 );
	              int right = left + ( sprites[ i ].getHalfWidth() << 9 ) + 4608;
	              int top = sprites[ i ].y - ( sprites[ i ].getHalfHeight() + 3 << 8 );
	              int bottom = top + ( sprites[ i ].getHalfHeight() << 9 ) + 4608;
	              if ( clipLeft > left )
	              {
	                clipLeft = left;
	              }
	              if ( clipRight < right )
	              {
	                clipRight = right;
	              }
	              if ( clipTop > top )
	              {
	                clipTop = top;
	              }
	              if ( clipBottom < bottom )
	              {
	                clipBottom = bottom;
	              }
	            }
	            else
	            {
	              // With five or more sprites, with a full repaint, or at the title, the box is
	              // not grown and fullRepaint is set instead.
	              fullRepaint = true;
	            }

				sprites[i].draw(g, 0, 0, 0, true, false);

			}

		}
	}

	/**
	 * Types 0, 21 and 30 and up are ignored. Type 29 only places the falling picture. Other types
	 * become pickups stored as type-1, and type 20 draws a random stored type from 1 to 13.
	 */
	static final void spawnPickup(int type, int x, int y)
	{
		if (type == 0 || type >= 30 || type == 21)
		{

			return;
		}
		// keep x inside the playfield (8-bit fixed point)
		if (x - 1280 < Level.LEFT_WALL)
		{
			x = Level.LEFT_WALL;
		}
		// x is pulled in to 107 px (27392) when 10 px to its right would reach 118 px.
		if (x + 2560 >= 30208)
		{
			x = 27392;
		}
		if (type == 29)
		{
			pictureX = x;
			pictureY = y;
			return;
		}
		// At most 29 live pickups in the 30-slot array. missCount counts spawned pickups and
		// drops again when one is collected.
		if (pickupCount >= 29)
		{
			return;
		}
		ActorSlot pickup = new ActorSlot(pickupSprite);
		if(type != 20)
		{
			pickup.type = type - 1;
		} else
		{
			// Type 20 draws a stored type from 1 to 13 from the low 12 bits of a random int modulo
			// 13.
			pickup.type = 1+ (random.nextInt() & 0x0FFF) % 13;
		}
		// The animation frame equals the stored type.
		pickup.animation.setFrame(pickup.type);
		pickup.x = x;
		pickup.y = y;
		pickups[pickupCount++] = pickup;
		missCount++;
	}
	/**
	 * Moves the falling picture 2 px down, adds its area to the repaint box, lets the paddle catch
	 * it, and draws it while it stays on screen.
	 */
	final void drawPicture(Graphics g)
	{

		if (pictureY > -1)
		{
			if (clipLeft > pictureX - ((pictureImage.getWidth() - 4) << 8))
			{
				clipLeft = pictureX - ((pictureImage.getWidth() - 4) << 8);
			}
			if (clipRight < pictureX + ((pictureImage.getWidth() + 4) << 8))
			{
				clipRight = pictureX
						+ ((pictureImage.getWidth() + 4) << 8);
			}
			if (clipTop > pictureY - ((pictureImage.getHeight() - 1) << 8))
			{
				clipTop = pictureY - ((pictureImage.getHeight() - 1) << 8);
			}
			if (clipBottom < pictureY
					+ ((pictureImage.getHeight() + 1) << 8))
			{
				clipBottom = pictureY
						+ ((pictureImage.getHeight() + 1) << 8);
			}
			// The picture falls 2 px per call. It is dropped when the flag 0x2000 is set on the
			// player, when it passes the player's bottom, or when it would leave the 128 px
			// screen.
			pictureY += 512;
			// Overlap compares the picture's top-left and size with the paddle's edges.
			if ( ( player.flags & 0x2000 ) == 0 && pictureY < player.getBottom() )
			{
				int w = pictureImage.getWidth();
				int h = pictureImage.getHeight();
				if ( pictureX < player.getRight() && pictureX + ( w << 8 ) > player.getLeft() && pictureY + ( h << 8 ) > player.getTop() )
				{
					Dispatcher.playSound( 9, 1 );

					if ( levelNumber < 50 )
					{
						// Stages numbered 50 and up record nothing.
						pictureFound[ levelNumber ] = true;
					}
					pictureY = -1;
					popupString = stageNameId;
					popupTimer = 50;
					// Catching the picture marks it found, shows the stage name popup for 50
					// ticks and pays 1500 times difficultyMul.
					money += 1500 * difficultyMul;
				}
			}
			else
			{
				pictureY = -1;
			}
		}
		if (pictureY > -1)
		{
			// The picture is dropped once its bottom reaches 128 px.
			if ((pictureY >> 8) + pictureImage.getHeight() < 128)
			{
				g.drawImage(pictureImage, pictureX >> 8, pictureY >> 8, 0);
			}
			else
			{
				pictureY = -1;
			}
		}

	}
	/**
	 * Updates each live pickup: one below the screen is removed, one touching a paddle that can
	 * collect applies its effect and is removed, and the rest are drawn. Removal moves the last
	 * live pickup into the gap and revisits the index.
	 */
	final void updatePickups (Graphics g, boolean flag)
	{

		for ( int i = 0; i < pickupCount; i++ )
		{
			// A pickup more than 8 px below the 128 px bottom is lost.
			if ( pickups[i].y - 2048 > 32768 )
			{

				pickups[i].y = -1;
				
				if ( --pickupCount <= 0 )
				{
					return;
				}
				pickups[i] = pickups[pickupCount];
				pickups[pickupCount] = null;
				i--;
			} else if ( ( player.flags & 0x2000 ) == 0
			&& pickups[i].collidesWith( player ) && pickups[i].y < 32768)
			{
				
				pickups[i].y = -1;
				Dispatcher.playSound( 9, 1 );
				// The first catch of each type shows its name (string 16 + type) for 50 frames.
				if (!powerupSeen[ pickups[i].type ])
				{
					popupString = 16 + pickups[i].type;
					popupTimer = 50;
					powerupSeen[ pickups[i].type ] = true;
				}
				// Every catch pays 300 times difficultyMul.
				money += 300 * difficultyMul; 
				missCount--;
				switch ( pickups[ i ].type )
				{
				// Type 0 adds a life, up to 99.
				case 0:
					if (lives < 99)
					{
						lives++;
					}
					break;

				case 1:

					for ( int j = 0; j < ballCount; j++ )
					{
						// Types 1 and 2 mirror each other: every ball's speed changes by 192 and
						// speedBoostBonus by 1.
						balls[j].speed += 192;
						balls[ j ].updateVelocity();
					}
					speedBoostBonus+=1;
					break;

				case 2:

					for ( int j = 0; j < ballCount; j++ )
					{
						balls[j].speed -= 192;
						balls[ j ].updateVelocity();
					}
					speedBoostBonus-=1;
					break;

				// Type 3 sets flag 2, which renderFrame needs for catching balls.
				case 3:
					player.addFlag( 2 );
					break;

				case 4:
					lowerStage(player);
					break;
				case 5:
					// Type 5 releases a held ball first, then adds up to two balls with
					// spawnCopies.
					if ( player.heldBall != null )
					{
						player.releaseBall();
					}
					spawnCopies(2, false);
					break;
				case 6:
					raiseStage(player);
					break;
				case 7:
					// Types 7 and 12 give every ball a behaviour value with a behaviorTimer of
					// 1280.
					for ( int j = 0; j < ballCount; j++ )
					{
						balls[j].behavior = 2560;
						balls[j].behaviorTimer = 1280;
					}
					break;
				case 8:
					// Type 8 sets flag 16 and the piercing switch.
					player.addFlag( 16 );
					GameTables.piercing = true;
					break;
				case 9:
					// Type 9 arms the bomb bounce; type 11 has no case here.
					bombActive = true;
					break;
				case 10:
					player.addFlag( 16384 );
					break;
				case 12:
					for ( int j = 0; j < ballCount; j++ )
					{
						balls[j].behavior = 2561;
						balls[j].behaviorTimer = 1280;
					}
					break;
				case 13:
					player.addFlag( 8 );
					break;
				}
				if (pickupCount > 0)
				{
					pickups[i] = pickups[--pickupCount];
					pickups[pickupCount] = null;
					i--;
				}
			} else
			{
					pickups[i].draw(g, flag);

			}
		}
		
	}
	
	/**
	 * Chooses the language and loads its text file into strings. With languageId 0 the locale is
	 * read, and each of its branches sets language 1.
	 */
	private void loadStrings( int languageId )
	{
		  if (languageId == 0) // Language config id
	      {        // OS/Phone language id
	        String locale = System.getProperty( "microedition.locale" ).substring( 0, 2 );
	        if ( locale.compareTo( "en" ) == 0 )
	        {
	          language = 1;
	        }
	        else if ( locale.compareTo( "fr" ) == 0 )
	        {
	          language = 1;
	        }
	        else
	          language = 1;
	      }
	      else
	      {
	        language = languageId;
	      }
	      forceRedraw = true;
	      redrawRequested = true;
	      String resourceid = "";
	      switch ( language )
	      {
	        case 0: // Default
	          resourceid = "/none";
	          break;
	        case 1: // English
	          resourceid = "/Text.English.bin";
	          break;
	        case 2: // French
	          resourceid = "/Text.French.bin";
	          break;
	      }
	      try{
	          // string count, then each string's end offset, then the UTF-8 text
	          InputStream s = "".getClass().getResourceAsStream(resourceid);
	          InputStreamReader in = new InputStreamReader(s, "UTF8");
	          int i = 0;
	          int count = s.read() & 0xFF;
	          count += (s.read() & 0xFF) << 8;
	          count += (s.read() & 0xFF) << 16;
	          count += (s.read() & 0xFF) << 24;
	          int ends[] = new int[count + 1];
	          ends[0] = 0;
	          for(i = 0; i < count; ++i) {
	              int n = 0;
	              n += (s.read() & 0xFF);
	              n += (s.read() & 0xFF) << 8;
	              n += (s.read() & 0xFF) << 16;
	              n += (s.read() & 0xFF) << 24;
	              ends[i + 1] = n;
	          }
	          char text[] = new char[ends[ends.length - 1]];
	          // read may return fewer characters than asked for, so the loop repeats until the
	          // array is full or the stream ends.
	          for (int read = 0, n; read < text.length && (n = in.read(text, read, text.length - read)) > 0; read += n) {
	          }
	          in.close();
	          strings = new String[count];
	          for(i = 0; i < count; ++i) {
	              // Example: ends 0, 5, 12 make strings[0] the first 5 characters and strings[1]
	              // the next 7.
	              strings[i] = new String(text, ends[i], ends[i + 1] - ends[i]);
	          }
	      }catch (Exception e) {
	          System.out.println("LoadString() error : " + e);
	      }
	}


	/**
	 * Reads /font.bin: a height byte, a glyph count, one width byte per glyph and a
	 * length-prefixed image. Widths are read only on the first call; later calls skip them and
	 * just build another coloured copy of the image.
	 */
	private Image loadFont(int titleColor, int bodyColor, boolean isHighlight) 
	{
		try 
		{
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/font.bin"));
			fontHeight = (byte)(stream.read() & 0xFF);
			int charCount = (stream.read() & 0xFF) 
				| ((stream.read() & 0xFF) << 8)
					| ((stream.read() & 0xFF) << 16) 
					| ((stream.read() & 0xFF) << 24);
			
			if (charWidths == null) 
			{
				charWidths = new byte[charCount];
				charOffsets = new short[charCount];
				stream.readFully(charWidths);
				short xPos = 0;
				
				// Glyphs sit in one strip with a 2 px gap after each non-empty glyph: widths 3, 0,
				// 4 give offsets 0, 5, 5.
				for (int i = 0; i < charCount; i++) 
				{
					charOffsets[i] = xPos;
					xPos += charWidths[i];
					
					if (charWidths[i] != 0) 
						xPos += 2;
				}
			} 
			else
				stream.skipBytes(charCount);
			
			// The image length is little-endian like the count.
			byte[] png = new byte[(stream.read() & 0xFF) 
			                     | ((stream.read() & 0xFF) << 8)
			                         | ((stream.read() & 0xFF) << 16) 
			                             | ((stream.read() & 0xFF) << 24)];
			stream.readFully(png);
			stream.close();
			// recolour the embedded font image and set its transparent entries
			patchImageHeader(png, 37, titleColor, bodyColor);
			
			// isHighlight decides whether patchChunkFlag zeroes 2 leading bytes instead of 1.
			if (isHighlight)
				patchChunkFlag(png, 58, 2);
			else
				patchChunkFlag(png, 58, 1);
			
			return Image.createImage(png, 0, png.length);
		} 
		catch (Exception e) 
		{
			System.out.println(new StringBuffer().append("loadFont() error : ").append(e).toString());
			return null;
		}
	}
	/**
	 * Treats startPos as a 4-byte chunk type followed by nine data bytes and a CRC over those 13
	 * bytes, as PNG chunks are laid out. The low 24 bits of width go big-endian into data bytes 3
	 * to 5, those of height into bytes 6 to 8, and the CRC is recomputed.
	 */
	private void patchImageHeader(byte[] data, int startPos, int width, int height) 
	{
		data[startPos + 4 + 3 + 0] = (byte)(width  >> 16);
		data[startPos + 4 + 3 + 1] = (byte)(width  >> 8);
		data[startPos + 4 + 3 + 2] = (byte)(width  >> 0);
		data[startPos + 4 + 6 + 0] = (byte)(height >> 16);
		data[startPos + 4 + 6 + 1] = (byte)(height >> 8);
		data[startPos + 4 + 6 + 2] = (byte)(height >> 0);
		int offset = startPos + 4 + 9 + 4;
		int checksum = crc32(0xFFFFFFFF, data, startPos, 13);
		data[offset - 4] = (byte)(checksum >> 24);
		data[offset - 3] = (byte)(checksum >> 16);
		data[offset - 2] = (byte)(checksum >>  8);
		data[offset - 1] = (byte)(checksum >>  0);
	}
	/**
	 * Same layout with three data bytes: the first bitDepth of them become 0x00 and the rest 0xFF,
	 * then the CRC over type and data is rewritten.
	 */
	private void patchChunkFlag(byte[] data, int startPos, int bitDepth) 
	{
		for (int i = 0; i < 3; i++) 
		{
			if (i < bitDepth)
				data[startPos + 4 + i] = 0x00;
			else
				data[startPos + 4 + i] = (byte)0xFF;
		}
		int offset = startPos + 4 + 3 + 4;
		int checksum = crc32(0xFFFFFFFF, data, startPos, 7);
		data[offset - 4] = (byte)(checksum >> 24);
		data[offset - 3] = (byte)(checksum >> 16);
		data[offset - 2] = (byte)(checksum >>  8);
		data[offset - 1] = (byte)(checksum >>  0);
	}
	
	/**
	 * Builds the usual CRC-32 table for the reflected polynomial 0xEDB88320, once.
	 */
	private static final void initCrcTable() 
	{
		if (crcTable != null)
			return;
		crcTable = new int[256];
		
		for (int crc = 0; crc < 256; crc++) 
		{
			int tmp = crc;
			
			for (int i = 0; i < 8; i++) 
			{
				// When tmp >> 1 is negative, xor with 0x80000000 clears its sign bit, so both
				// branches shift as tmp >>> 1 would.
				if ((tmp & 0x01) != 0)
					tmp = 0xEDB88320 ^ ((tmp >> 1) >= 0 ? (tmp >> 1) : ((tmp >> 1) ^ 0x80000000));
				else
					tmp = ((tmp >> 1) >= 0 ? (tmp >> 1) : ((tmp >> 1) ^ 0x80000000));
			}
			crcTable[crc] = tmp;
		}
	}
	
	/**
	 * Table-driven CRC-32 that starts from crc (0xFFFFFFFF at every call here) and returns the
	 * complement, the usual CRC-32 of the bytes.
	 */
	private static final int crc32(int crc, byte[] buf, int off, int len) 
	{
		int tmp = crc;
		initCrcTable();
		
		for (int i = 0; i < len; i++) 
		{
			int tmp2 = tmp;
			
			// Both branches compute tmp2 >>> 8 without the unsigned operator.
			if (tmp2 >= 0)
				tmp2 >>= 8;
			else
				tmp2 = (tmp2 ^ 0x80000000) >> 8 | 0x800000;
			tmp = tmp2 ^ crcTable[(tmp ^ (int) buf[off + i]) & 0xFF];
		}
		return ~tmp;
	}
	
	/**
	 * Text starting with a character above 255 is sized as 17 px for the device font; other text
	 * uses the bitmap font height less 2.
	 */
	private int stringHeight(String text) {
		if (text.length() > 0) {
			if (text.charAt(0) > 255) return 17;
		}
		return (fontHeight - 2);
	}

	/**
	 * Bitmap width: glyph width plus 1 px per character, skipping characters below 32 or past the
	 * table. "AB" with widths 5 and 6 measures 13.
	 */
	private int stringWidth(String text) 
	{
		if (text.length() > 0 && text.charAt(0) > 255)
			return Font.getDefaultFont().stringWidth(text);
		else 
		{
			int retval = 0;
			for (int i = 0; i < text.length(); i++) 
			{
				int charIndex;
				if ((charIndex = text.charAt(i) - 32) >= 0 && charIndex < charWidths.length)
					retval += charWidths[charIndex] + 1;
			}
			return retval;
		}
	}

	/**
	 * Draws one glyph by narrowing the clip to its box and drawing the whole strip shifted left by
	 * the glyph's offset, then restores the caller's clip.
	 */
	private void drawGlyph(Graphics g, Image charbase, int charIndex, int x, int y) 
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y - 1, charWidths[charIndex] + 2, fontHeight);
		g.drawImage(charbase, x - charOffsets[charIndex], y - 1, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Lays text out from cx with 1 px between glyphs, centred with mode bit 1 or right-aligned
	 * with bit 8; drawLines passes 0 because it aligns each line itself.
	 */
	private void drawText(Graphics g, String text, int cx, int cy, int mode, boolean drawit) {
		try {
			int xal = 0;
			if ((mode & 1) > 0)
				cx -= (stringWidth(text) >> 1);
			if ((mode & 8) > 0)
				cx -= stringWidth(text);
			for (int i = 0; i < text.length(); i++) {
				int charIndex;
				if ((charIndex = text.charAt(i) - 32) < 0 || charIndex >= charWidths.length)
					continue;
				if (drawit) {
					if (fontImages[fontIndex] == null)
						fontImages[fontIndex] = loadFont(fontColors[fontIndex][0], fontColors[fontIndex][1], false);
					// cy + 2 here and y - 1 in drawGlyph put the glyph top 1 px below cy.
					drawGlyph(g, fontImages[fontIndex], charIndex, cx + xal, cy + 2);
				}
				xal += charWidths[charIndex] + 1;
			}
		} 
		catch (Exception e) 
		{
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Puts money into the descending top ten if it beats the last entry: it replaces entry 9 and
	 * moves up while larger. With the last two entries 300 and 200, money 250 replaces 200 and
	 * stays below 300.
	 */
	static final void insertScore() 
	{
		if (money <= lastTimes[9]) 
			return; 
		
		boolean swapped  = true;
		int j = 9;
		lastTimes[9] = money;
		
		// One pass from the bottom that stops at the first pair already in order is enough, since
		// only the new entry can be out of place.
		for (; swapped && j > 0; j--) 
		{
			swapped = false;
			
			if (lastTimes[j-1] < lastTimes[j]) 
			{
				long temp = lastTimes[j-1];
				lastTimes[j-1] = lastTimes[j];
				lastTimes[j] = temp; 
				swapped = true;
			}
		}
	}
	
	/**
	 * Deletes the save and puts progress back to a new game with $100, 10 lives and map icons 0
	 * and 1 open.
	 */
	static final void resetGame() 
	{
		try 
		{
			// If deleting the store throws, only noSavedGame has been set and every other field keeps
			// its value.
			noSavedGame = true;
			RecordStore.deleteRecordStore("BlockBreaker");
			levelNumber = 0;
			soundEnabled = true;
			ownedMask = 0;
			ownedMask |= 0x01;
			ownedMask |= 0x02;
			money = 100L;
			ballSpeed = 0;
			gameMode = 0;
			atTitle = false;

			Config.godMode = false;
			doubledBonus = false;
			lives = 10;
			for (int i = 0; i <= 13; i++)
				powerupSeen[i] = false;
			for (int i = 0; i < 50; i++)
				pictureFound[i] = false;
			
			for (int i = 0; i < 5; i++) 
				pictureStoryShown[i] = jewelWon[i] = false;
			
			bonusStageUnlocked = false;
			introShown = false;
			creditsShown = false;
			bestLevel = 0;
			levelNumber = 0;
		} 
		catch (Exception e) 
		{
			System.out.println(new StringBuffer().append("")
				.append(e).append(": can't delete record").toString());
		}
	}

	/**
	 * Reads record 1 of the store into the fields in the order saveGame writes them; a version
	 * other than 1 resets the game. No record, bestLevel 0 or an empty ownedMask mark the save as
	 * absent.
	 */
	static final void loadGame() 
	{
		byte[] record = new byte[500];
		try
		{
			RecordStore rs;

			if ((rs = RecordStore.openRecordStore("BlockBreaker", true)).getNumRecords() > 0) 
			{
				rs.getRecord(1, record, 0);
				int dataPtr = 0; // byte position in buffer
				int version = record[dataPtr++];
				
				if (version != 1) 
				{
					rs.closeRecordStore();
					resetGame();
					return;
				}
				// Layout: 0 version, 1 levelNumber, 3 sound, 5 to 8 ownedMask and 9 to 12 money
				// little-endian, 13 to 26 pickups seen, 27 to 66 ten scores big-endian, 67 to 116
				// pictures, 118 to 127 story and jewel pairs, 128 to 130 flags, 131 to 134
				// bestLevel, 135 to 138 flags and lives, 139 to 142 gameMode; bytes 2, 4 and 117
				// are skipped.
				levelNumber = record[dataPtr++];
				dataPtr++;
				soundEnabled = (record[dataPtr++] != 0);
				dataPtr++;
				int i = 0; 
				// the four-byte values below are put together bit by bit, so they start from 0
				money = 0L;
				bestLevel = gameMode = 0;
				// ownedMask is OR-ed onto its current value rather than replaced.
				for (; i < 4; i++)
					ownedMask |= (record[dataPtr++] & 0xff) << (8*i);
				
				for(i = 0; i < 4; i++)
					money |= (record[dataPtr++] & 0xff)<<(8*i);
				
				for (i = 0; i <= 13; i++) 
					powerupSeen[i] = (record[dataPtr++] != 0);
				for (i = 0; i < 10; i++)
					lastTimes[i] = 0L;
				
				for (i = 0; i < 10; i++)
				{
					for(int j = 0; j < 4; j++)
					{
						lastTimes[i] <<= 8;
						lastTimes[i] |= record[dataPtr++] & 0xff;
					}
				}
				
				for(i = 0; i < 50; i++) 
					pictureFound[i] =(record[dataPtr++] != 0);
				
				dataPtr++;
				
				for (i = 0; i < 5; i++) 
				{
					pictureStoryShown[i] = record[dataPtr++] != 0;
					jewelWon[i] = record[dataPtr++] != 0;
				}
				
				bonusStageUnlocked = record[dataPtr++] != 0;
				introShown = record[dataPtr++] != 0;
				creditsShown = record[dataPtr++] != 0;
				

				for (i = 0; i < 4; i++)
					bestLevel |= (record[dataPtr++] & 0xff) << (8*i);
				
				atTitle = record[dataPtr++] != 0;
				Config.godMode = record[dataPtr++] != 0;
				doubledBonus = record[dataPtr++] != 0;
				lives = record[dataPtr++];
				
				for (i = 0; i < 4; i++)
					gameMode |= (record[dataPtr++] & 0xff) << (8*i);
			} 
			else 
				noSavedGame = true;
			
			if (bestLevel == 0)
				noSavedGame = true;
			
			rs.closeRecordStore();
		} 
		catch (Exception e) 
		{
			System.out.println(new StringBuffer().append("")
				.append(e).append(": loading failed").toString());
		}
		// Without any map bits the first two icons are opened and the save counts as absent.
		if (ownedMask == 0) 
		{
			noSavedGame = true;
			ownedMask |= 0x01;
			ownedMask |= 0x02;
		}
	}
	
	// integer square root by Newton's iteration
	public static final int isqrt(int n) 
	{
		// 1 + n >> 1 is (1 + n) / 2. For n 50 the guesses are 25, 13, 8, 7, stopping when a step
		// changes by 1, and the while loop below confirms 7.
		int root = 1 + n >> 1;
		int prev;
		for (prev = 1; Math.abs(root - prev) > 1; prev = root, root = root + n / prev >> 1)
			;
		// The last Newton step may overshoot by one, so root is lowered until its square fits.
		while (root * root > n)
			root--;
		return root;
	}

	/**
	 * Starts the game loop thread as soon as the canvas exists.
	 */
	GameCanvas() 
	{
		new Thread(this).start();
	}

	/**
	 * Key events only update bitmasks; paint reads them once per frame.
	 */
	protected final void keyPressed(int keyCode) 
	{
		keysHeld |= keyToMask(keyCode);
	}

	protected final void keyRepeated(int keyCode) 
	{
		keysHeld |= keyToMask(keyCode);
	}

	/**
	 * A release of a key the last frame already saw clears it now; otherwise the release waits in
	 * keysReleased, so a short tap between frames still counts as one press. Any release also
	 * clears GameTables.hudIcon.
	 */
	protected final void keyReleased(int keyCode) 
	{
		GameTables.hudIcon = false;
		if ((keysSeen & keyToMask(keyCode)) != 0) { 
			keysHeld &= ~keyToMask(keyCode);return; 
		} else {
			keysReleased |= keyToMask(keyCode);
		}
	}

	/**
	 * Maps key codes to bits: the MIDP digit codes 48 to 57 to bits 17 and 8 to 16, 42 (star) to
	 * 18, 35 (pound) to 19, and negative codes to bits 0 to 4, 21 and 22. Other codes give 0.
	 */
	private int keyToMask(int keyCode) 
	{
		switch (keyCode) {
			case -7: return 1 << 21;
			case -6: return 1 << 22;
			case -5: return 1 << 4;
			case -4: return 1 << 3;
			case -3: return 1 << 2;
			case -2: return 1 << 1;
			case -1: return 1 << 0;
			case 35: return 1 << 19;
			case 42: return 1 << 18;
			case 48: return 1 << 17;
			case 49: return 1 << 8;
			case 50: return 1 << 9;
			case 51: return 1 << 10;
			case 52: return 1 << 11;
			case 53: return 1 << 12;
			case 54: return 1 << 13;
			case 55: return 1 << 14;
			case 56: return 1 << 15;
			case 57: return 1 << 16;
			default: return 0;
		}
	}

	private void updateKeyState() 
	{
		// Pressed keys are those held now but not held at the previous frame.
		keysPressed = ~keysSeen & keysHeld;keysSeen = keysHeld;
	}

	private void clearReleasedKeys() 
	{
		// Applies the held-back releases after the frame.
		keysHeld &= ~keysReleased;keysReleased = 0;
	}

	/**
	 * Reads /levels.dat: an unsigned 16-bit little-endian count, then one little-endian int per
	 * level. Failures are ignored, leaving levelData as it was.
	 */
	public final void loadLevels() {
		try {
			DataInputStream is = new DataInputStream(random.getClass().getResourceAsStream("/levels.dat"));
			byte[] tmpbuf = new byte[2];
			is.readFully(tmpbuf);
			levelCount = readUnsignedShort(tmpbuf);
			levelData = new int[levelCount];
			tmpbuf = new byte[4];
			for (int i = 0; i < levelCount; i++) {
				is.readFully(tmpbuf);
				levelData[i] = readInt(tmpbuf);
			}
			is.close();
		}
		catch(Exception e){}
	}

	/**
	 * Shows this canvas; after enterState it also resets the menu and map redraw flags.
	 */
	public final void showCanvas() 
	{
		if(transitionPending) {
			transitionPending = false;
			focusOption = -1;
			needsMenuInit = true;
			Display.getDisplay(cMIDlet.midlet).setCurrent(this);
		}
		Display.getDisplay(cMIDlet.midlet).setCurrent(this);
	}

	/**
	 * Prepares to leave the canvas: clears all keys, remembers the state for showNotify, stops
	 * repainting and pauses play.
	 */
	public final void enterState() 
	{
		keysSeen = 0;keysPressed = 0;keysHeld = 0;keysReleased = 0;
		previousState = gameState;
		transitionPending = true;lastScreen = gameState;
		if (gameState == 5) {
			setSuspended(true);
			gameState = 7;
		}
	}

	/**
	 * Frame loop: until the state is 0 it counts down the level time, repaints synchronously,
	 * passes the soft key labels, then waits out frameDelayMs except in the loading states 11, 13
	 * and 14.
	 */
	public final void run()
	{
		while (gameState != 0) {
			Thread.yield();
			if (redrawRequested) {
				forceRedraw = true;
				redrawRequested = false;
			}
			long currentTime = System.currentTimeMillis();
			// elapsedTime drops by the duration of the last loop only after a frame that set
			// resumeTimer; the very first loop counts 0.
			long frameStart = currentTime;if (resumeTimer) {
				int deltaMs = (int)(frameStart - lastLoopTime);
				if (lastLoopTime == 0L) {
					deltaMs = 0;
					lastLoopTime = frameStart;
				}
				elapsedTime -= (long)deltaMs;
				if (elapsedTime < 0L)
					elapsedTime = 0;
				resumeTimer = false;
			}
			lastLoopTime = currentTime;
			if (!transitionPending) {
				// Garbage is collected when less than 128 KB (0x20000) is free.
				if (Runtime.getRuntime().freeMemory() < 0x20000L) 
					Runtime.getRuntime().gc();
				repaint();
				serviceRepaints();
				setLabels(leftKeyLabel, rightKeyLabel);
			}
			forceRedraw = false;while (System.currentTimeMillis() - frameStart < (long) frameDelayMs
				&& gameState != 11 && gameState != 14 && gameState != 13)
				Thread.yield();
		}
		// Leaving the loop with state 0 saves and closes the application.
		if (gameState == 0) 
		{
			saveGame();
			try 
			{
				Display.getDisplay(cMIDlet.midlet).setCurrent(null);
				cMIDlet.midlet.notifyDestroyed();
			} 
			catch (Exception e) 
			{
				System.err.println("error closing,.,,,");
			}
		}
		
		System.gc();
	}

	/**
	 * Runs one frame under a reentry guard: updates key edges, notes the key on bit 22, draws the
	 * screen, applies releases and blanks the area below the 128 px field.
	 */
	public final void paint(Graphics g) 
	{
		Dispatcher.start();
		if(!painting && !transitionPending) 
		{
			painting = true;
			// Once a round has begun, the left soft key label is hidden during play.
			if (roundStep >= 1 && gameState == 5) 
				leftKeyLabel = "";
			updateKeyState();
			
			// While bit 22 (code -6) is held, bit 21 (code -7) is released after each frame.
			if((keysSeen & (1 << 22)) != 0) 
				pausePressed = true;
			else 
				pausePressed = false;
			
			drawScreen(g);
			if(pausePressed) 
				keysReleased |= (1 << 21);
			clearReleasedKeys();
			painting = false;
			// The strip below y 128 is filled white under a wider clip.
			g.setClip(0, 0, 150, 160);
			g.setColor(255,255,255);
			g.fillRect(0,128,128,50);
		}
	}



  public static final void setFont(int index) {
    fontIndex = index;
  }

  /**
   * Draws text one newline-separated line at a time from y, centring each line on x with flag 1 or
   * ending it at x with flag 8, and returns the y below the last line.
   */
  private int drawLines(Graphics graphics, String text, int x, int y, int flags) {

    int top = 0;
    int bottom;

    if ((bottom = text.indexOf('\n')) == -1) {
      bottom = text.length();
    }

    while (true) {
      String line = text.substring(top, bottom);

      int lineX = x;

      if (((flags) & 1) > 0) {
        lineX -= (stringWidth(line) >> 1);
      }

      if (((flags) & 8) > 0) {
        lineX -= stringWidth(line);
      }

      drawText(graphics, line, lineX, y, 0, true);
      graphics.setColor(fontColors[fontIndex][1]);
      // Line height comes from the whole text's first character: three lines at fontHeight 12
      // advance y by 30.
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

  /**
   * Stores the labels only when either differs from the last pair.
   */
  final public void setLabels(String left, String right) {
    if (labelLeft.compareTo(left) != 0 || labelRight.compareTo(right) != 0) {
      labelLeft = left;
      labelRight = right;
    }
  }

  /**
   * Compares squared distances, so no square root is needed: (3, 4) lies inside a radius-5 circle
   * round the origin.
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
   * focusOption -1 forces a full redraw of the bands and map image. Afterwards, the title is
   * repainted only when the focus has changed since the last call.
   */
  final void drawWorldMap(Graphics graphics, int tick) {
    if (focusOption == -1) {
      backgroundImage = themeImage = null;

      loadIcons();

      if (mapImage == null) {
        System.gc();

        mapImage = loadImage(13);
      }

      // The bands above and below the map strip are filled and the map image is drawn at y 29.
      graphics.setColor(-13358494);
      graphics.fillRect(0, 0, 128, 29);
      graphics.fillRect(0, 99, 128, 29);

      graphics.drawImage(mapImage, 0, 29, 0);
    }

    // Icon set per slot: 2 when locked, 0 when open, and 1 for the focused open icon during the
    // first 4 of every 8 ticks.
    for (int idx = 0; idx < 8; ++idx) {

      int icon = ((ownedMask & (1 << idx)) != 0)
          ? (focusIndex == (idx) && (tick % 8) < 4 ? 1 : 0)
          : 2;

      icons[idx].setSet(icon);
      graphics.drawImage(icons[idx].getImage(0), iconPositions[idx][0], iconPositions[idx][1]
          + 3, 0);
    }

    // When the focus moved, the title is redrawn, and the previously focused icon, if locked, is
    // drawn again with set 3.
    if (focusOption != focusIndex) {
      graphics.setColor(-13358494);
      graphics.fillRect(0, 0, 128, 23);

      drawTitle(graphics);

      if (focusOption != -1 && (ownedMask & (1 << focusOption)) == 0) {
        icons[focusOption].setSet(3);

        graphics.drawImage(icons[focusOption].getImage(0), iconPositions[focusOption][0], iconPositions[focusOption][1] + 3, 0);
      }

      focusOption = focusIndex;
    }

    if ((ownedMask & (1 << focusIndex)) != 0) {
      int dx = 0;

      // Clears the arrow's area by redrawing the map image there before the arrow is drawn 0 or 2
      // px lower.
      graphics.setClip(cursorPositions[focusIndex][0], cursorPositions[focusIndex][1] + dx, 9, 15);
      graphics.drawImage(mapImage, 0, 29, 0);

      icons[focusIndex].setSet(0);

      graphics.drawImage(icons[focusIndex].getImage(0), iconPositions[focusIndex][0], iconPositions[focusIndex][1] + 3, 0);
      dx = (tick % 8) < 4 ? 0 : 2;

      // bouncing arrow above the selected icon
      graphics.setColor(16250673);
      graphics.drawLine(cursorPositions[focusIndex][0] + 1, cursorPositions[focusIndex][1] + dx + 3 + 1, cursorPositions[focusIndex][0] + 6, cursorPositions[focusIndex][1] + dx + 3 + 1);
      graphics.drawLine(cursorPositions[focusIndex][0] + 2, cursorPositions[focusIndex][1] + dx + 3 + 2, cursorPositions[focusIndex][0] + 5, cursorPositions[focusIndex][1] + dx + 3 + 2);
      graphics.drawLine(cursorPositions[focusIndex][0] + 3, cursorPositions[focusIndex][1] + dx + 3 + 3, cursorPositions[focusIndex][0] + 4, cursorPositions[focusIndex][1] + dx + 3 + 3);

      graphics.setColor(0x0);
      graphics.drawLine(cursorPositions[focusIndex][0], cursorPositions[focusIndex][1] + dx + 3, cursorPositions[focusIndex][0] + 8, cursorPositions[focusIndex][1] + dx + 3);
      graphics.drawLine(cursorPositions[focusIndex][0], cursorPositions[focusIndex][1] + dx + 3, cursorPositions[focusIndex][0] + 4, cursorPositions[focusIndex][1] + dx + 3 + 4);
      graphics.drawLine(cursorPositions[focusIndex][0] + 4, cursorPositions[focusIndex][1] + dx + 3 + 4, cursorPositions[focusIndex][0] + 8, cursorPositions[focusIndex][1] + dx + 3);
    } else if ((tick % 8) < 4) {

      icons[focusIndex].setSet(3);

      graphics.drawImage(icons[focusIndex].getImage(0), iconPositions[focusIndex][0], iconPositions[focusIndex][1] + 3, 0);
    } else {

      graphics.setClip(iconPositions[focusIndex][0], iconPositions[focusIndex][1] + 3, icons[focusIndex].getImage(0).getWidth(), icons[focusIndex].getImage(0).getHeight());

      graphics.drawImage(mapImage, 0, 29, 0);
    }
  }

  /**
   * Starts a story of pages pages from the fields splitFields filled, with the portrait off to the
   * right and keys ignored for 10 ticks.
   */
  final void startStory(int pages) {
    elapsedTicks = 0;
    storyPage = 0;
    storyPageCount = pages;

    babeX = 102;
    bubbleY = 1;

    gameState = 33;
  }

  /**
   * Maps worlds 0 to 4 to world-map icons 0, 2, 4, 5 and 6; iconMode goes the other way.
   */
  final int modeIcon(int index) {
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
   * Draws a diagonal band of three doubled strands from (x1, y1) to (x2, y2) relative to the
   * target; x is the sideways step per strand, +1 or -1.
   */
  final void drawTrack(Graphics graphics, int x1, int y1, int x2, int y2, int x) {
    for (int i = 0; i < 3; ++i) {
      graphics.drawLine((targetX >> 8) + x1 + i * x, (targetY >> 8) + y1 + i, (targetX >> 8) + x2 + i * x, (targetY >> 8) + y2 + i);
      graphics.drawLine((targetX >> 8) + x1 + i * x, (targetY >> 8) + y1 + i + 1, (targetX >> 8) + x2 + i * x, (targetY >> 8) + y2 + i + 1);
    }
  }

  /**
   * Drops the old burst actors and makes five new ones from sprite 22.
   */
  final void initSprites() {
    clearSprites();

    actorSprite = Sprite.sprites[22];

    for (int idx = 0; idx < 5; ++idx) {
      cutsceneActors[idx] = new Actor(actorSprite);
    }
  }

  /**
   * Places burst actor pose with its own offset: 0 is 6 px left, 1 is 7 px up, 2 is 5 px right and
   * down, others at the point. Each call adds the actor to sprites again.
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

    cutsceneActors[pose].pose = 0;
    cutsceneActors[pose].setAnimation(0);
    cutsceneActors[pose].setPosition(dx, dy);

    addSprite(cutsceneActors[pose]);
  }

  /**
   * Drops the gameMode 1 stage sheets so they can be collected.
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

  /**
   * Drops the gameMode 3 stage sheets and the other stage sprites so they can be collected.
   */
  final void freeSprites() {
    if (bonusSheet != null) {
      bonusSheet = null;
    }

    if (bodySprite != null) {
      bodySprite = null;
    }

    if (cabSprite != null) {
      cabSprite = null;
    }

    if (exhaustSprite != null) {
      exhaustSprite = null;
    }

    if (doorSprite != null) {
      doorSprite = null;
    }

    if (numberSprite != null) {
      numberSprite = null;
    }

    System.gc();
  }

  /**
   * Drops the burst actors and their sprite.
   */
  final void clearSprites() {
    if (actorSprite != null) {
      actorSprite = null;
    }

    if (cutsceneActors != null) {
      for (int idx = 0; idx < 5; ++idx) {
        cutsceneActors[idx] = null;
      }
    }
  }

  /**
   * Loads the eight map icons once: rereads all sprite data, walks past the first 28 sprites and
   * unpacks sprites 28 to 35. loadResourceIndex must have run before.
   */
  final void loadIcons() {

    if (icons == null) {

      icons = new Sprite[8];

      int dataSize = 0;

      try {

        for (int idx = 0; idx < 39; ++idx) {
          dataSize += resourceSizes[2 * idx] + resourceSizes[2 * idx + 1];
        }

        DataInputStream source = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
        source.skipBytes(resourceOffsets[0] + resourceBase);

        System.gc();

        dataEnd = resourceSizes[0];
        resourceData = new byte[dataSize];

        source.readFully(resourceData);
        source.close();

        System.gc();
      } catch (Exception e) {
        System.out.println("Error on loading sprites" + "A" + ": " + e.getClass() + " " + e.toString() + " " + e.getMessage());

      }

      // skip the first 28 entries; entries 28..35 hold the menu icons
      dataOffset = 0;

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

      resourceData = null;

    }

  }

  /**
   * Maps map icons back to worlds: icons 0, 2, 4, 5, 6 give 0 to 4; icons 1, 3, 7 and others give
   * 5, 6, 7 and 5.
   */
  final int iconMode(int index) {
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
   * Side effect: sets gameMode for the focused slot. pictureFound holds 10 entries per mode, and
   * the label shows how many of them are open.
   */
  final void drawTitle(Graphics graphics) {
    if ((ownedMask & (1 << focusIndex)) != 0) {
      leftKeyLabel = strings[120];
      setFont(0);
      drawLines(graphics, strings[30 + focusIndex], 64, 0, 1);

      // Open icons 1, 3 and 7 show money or a fixed line; other open icons count their world's
      // found pictures.
      if (focusIndex == 1) {
        drawString(graphics, " $" + money, 64, 16, 1);
        return;
      }

      if (focusIndex == 3) {
        drawString(graphics, strings[215], 64, 16, 1);
        return;
      }

      if (focusIndex == 7) {
        drawString(graphics, strings[214], 64, 16, 1);
        return;
      }

      int count = 0;
      gameMode = iconMode(focusIndex);

      for (int idx = 0; idx < 10; idx++) {
        count += pictureFound[idx + gameMode * 10] ? 1 : 0;
      }

      drawString(graphics, strings[183] + count, 64, 16, 1);
      return;
    }

    // Locked icons show a locked title and a second line that differs for icons 3 and 7.
    leftKeyLabel = "";
    setFont(0);
    drawLines(graphics, strings[185], 66, 0, 1);

    if (focusIndex != 7 && focusIndex != 3) {
      drawString(graphics, strings[39], 64, 16, 1);
      return;
    }

    if (focusIndex == 7) {
      drawString(graphics, strings[218], 64, 16, 1);
      return;
    }

    drawString(graphics, strings[217], 64, 16, 1);
  }

  /**
   * Drops three pickups below the target: 20 px left and 31 px down, 23 px down, and 15 px right
   * and 38 px down.
   */
  final void spawnGroup(int type) {
    spawnPickup(type, targetX - 5120, targetY + 5888 + 2048);
    spawnPickup(type, targetX, targetY + 5888);
    spawnPickup(type, targetX + 3840, targetY + 5888 + 3840);
  }

  /**
   * Hits when the player's span covers targetX or one of two slanted lines. At dy 0 those lines sit
   * 26 px (6656) either side of targetX, and they close in on targetX as dy grows. A hit resets
   * ballCount, so spawnCopies starts over from zero.
   */
  final void checkHit() {
    int dy, right, left;

    right = targetX + 6656;
    left = targetX - 6656;
    dy = (targetY + 5120) - player.y;

    if (player.getRight() >= targetX && player.getLeft() <= targetX
    || player.getRight() >= left + dy && player.getLeft() <= left + dy
    || player.getRight() >= right - dy && player.getLeft() <= right - dy) {

      // Flag 0x2000 takes the paddle out of play until its timer runs out.
      player.addFlag(8192);
      ballCount = 0;
      animFrame = 0;
      subPhase = 3;
    }
  }

  /**
   * Adds up to count copies of balls[0], stopping once six exist. Each copy's x is taken from a
   * random ball among those that existed before this call (ballCount - idx stays fixed), so
   * ballCount must be at least 1 and spread() above zero, or the modulo divides by zero.
   */
  static final void spawnCopies(int count, boolean marked) {

    for (int idx = 0; idx < count; idx++) {
      if (ballCount >= 6) {
        return;
      }

      balls[ballCount] = new Level(balls[0], 0);
      balls[ballCount].x = balls[(random.nextInt() & 0xFFF) % (ballCount - idx)].x + (spread() - (random.nextInt() & 0xFFF) % (spread() * 2));
      balls[ballCount].y = -Math.abs(balls[0].y);
      balls[ballCount].reset();
      balls[ballCount].marked = marked;

      ballCount++;
    }
  }

  /**
   * sizeIndex is clamped to 0..4, and the force for the resulting size is applied on every call,
   * even when already at 4.
   */
  static final void raiseStage(GameTables target) {
    if (target.sizeIndex < 4) {
      target.sizeIndex++;
    }

    switch (target.sizeIndex) {
    case 1:
      target.addFlag(4096);
      return;
    case 2:
      target.addFlag(128);
      return;
    case 3:
      target.addFlag(1024);
      return;
    case 4:
      target.addFlag(512);
      break;
    default:
      break;
    }
  }

  /**
   * sizeIndex is clamped at 0. At size 0, the force 32 is applied again on every call.
   */
  static final void lowerStage(GameTables target) {
    if (target.sizeIndex > 0) {
      target.sizeIndex--;
    }

    switch (target.sizeIndex) {
    case 0:
      target.addFlag(32);
      break;
    case 1:
      target.addFlag(64);
      return;
    case 2:
      target.addFlag(2048);
      return;
    case 3:
      target.addFlag(256);
      return;
    default:
      break;
    }
  }

  /**
   * The side that last touched a ball grows one size and the other shrinks one.
   */
  static final void updateStages() {
    if (playerTouched) {
      raiseStage(player);
      lowerStage(boss);
      return;
    }

    raiseStage(boss);
    lowerStage(player);
  }

  // splits text at '*' into fields and returns the number of parts
  static final int splitFields(String text) {
    // Example: "a * b" fills fields[0] with "a" and fields[1] with "b" and returns 2; text without
    // '*' gives 1.
    int indexOf = text.indexOf("*");
    int start = 0;
    int count = 0;

    for (; indexOf >= 0; indexOf = text.indexOf("*", start)) {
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
   * Dialog box: an interior filled 3 px in from three outline rings.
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
    graphics.setColor(backColor);
    graphics.fillRect(0, 0, 128, 128);
  }

  /**
   * Draws the boss, the gameMode 0 walker and the gameMode 3 and 1 targets, whichever exist.
   */
  static final void drawActors(Graphics graphics) {
    if (boss != null) {
      boss.draw(graphics, true);
    }

    if (heroAnim != null) {
      // The walker is drawn 9 px right of and 11 px below mapX, mapY.
      heroAnim.setPosition(mapX + 2304, mapY + 3328 - 512);
      heroAnim.draw(graphics, 0, 0, 0, true, false);
    }

    // Anchor 3 centres each image on its point. exhaustSprite and numberSprite must be loaded
    // whenever bonusSheet is. The three digit frames are drawn at -6, 0 and +6 px.
    if (bonusSheet != null) {
      bonusSheet.setSet(targetFrame);
      graphics.drawImage(bonusSheet.getImage(0), targetX >> 8, targetY >> 8, 3);
      graphics.drawImage(exhaustSprite.getImage(cycleCount / 2), (targetX >> 8) + 16, (targetY >> 8) - 5, 3);
      graphics.drawImage(numberSprite.getImage(digitFrames[0]), (targetX >> 8) - 6, (targetY >> 8) + 4, 3);
      graphics.drawImage(numberSprite.getImage(digitFrames[1]), (targetX >> 8) - 0, (targetY >> 8) + 4, 3);
      graphics.drawImage(numberSprite.getImage(digitFrames[2]), (targetX >> 8) + 6, (targetY >> 8) + 4, 3);
    }

    if (mainSprite != null) {
      int y = (targetY >> 8) + 24;
      int frame = 0;

      // On even animFrame values the sheet below the target sits 2 px lower and the beam frame is
      // 1.
      if ((animFrame & 1) == 0) {
        y += 2;
        frame++;
      }

      graphics.drawImage(heroSheet.getImage(0), targetX >> 8, y, 3);
      mainSprite.setSet(targetFrame);
      graphics.drawImage(mainSprite.getImage(0), targetX >> 8, targetY >> 8, 3);

      if (subPhase == 1 && animFrame > 10) {
        graphics.drawImage(enemySheet.getImage(frame), targetX >> 8, (targetY >> 8) + 25, 3);
      }
    }
  }

  /**
   * Full-screen caption shown while a level loads.
   */
  private void drawSplash(Graphics graphics) {
    graphics.setColor(-12439173);
    graphics.fillRect(0, 0, 128, 128);
    setFont(1);
    drawLines(graphics, strings[85], 64, 59, 1);
  }


    /**
     * Runs one frame of play: adjusts ball speeds, shows the round-start dialog or the launch
     * prompt, handles steering and firing, moves and collides the balls, runs the special stage
     * logic, and decides level clear, lost balls and game over.
     */
    private void renderFrame(final Graphics g) {
        if (endingStage == 2) {
            // The next bonus tier starts after a 2-second sleep of the frame thread.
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
            driftTicks++;
            // driftTicks resets after reaching 129, so every 129 frames each free ball gains 64
            // (a quarter pixel per frame) of horizontal speed. This does not run while gameMode is
            // 1 at the title.
            if (driftTicks > 128) {
                for (int i = 0; i < ballCount; i++) {
                    if (player != null && balls[i] != player.heldBall) {
                        balls[i].vx += 64;
                    }
                }
                driftTicks = 0;
            }
        }

        // Speeds are reapplied to the free balls whenever the items left changed or the ramp or
        // step limit is active.
        if (lastOccupiedTotal != Level2.occupiedTotal || speedLocked || speedCapped) {
            lastOccupiedTotal = Level2.occupiedTotal;
            // Keeps nonEmptyCount at least occupiedTotal, so currentSpeed's weighted count stays
            // within its range.
            if (Level2.occupiedTotal > Level2.nonEmptyCount) {
                Level2.nonEmptyCount = Level2.occupiedTotal;
            }
            for (int i = 0; i < ballCount; i++) {
                if (balls[i] != player.heldBall && !balls[i].frozen) {
                    if (balls[i] != null) {
                        balls[i].scale = currentSpeed();
                    }
                }
            }
        }
        elapsedTicks++;
        // roundStep steps through the round. At 0 the intro or result dialog is drawn and the
        // frame returns. At 1 the start prompt waits for fire. Above 1, play runs and holding fire
        // can shoot.
        if (roundStep == 0) {
            System.gc();
            fullRepaint = true;
            // gameMode is capped at 4 on dialog frames unless bonusPlay is set.
            if (gameMode > 4 && !bonusPlay) {
                gameMode = 4;
            }
            leftKeyLabel = "";

            if (!atTitle) {
                leftKeyLabel = strings[209];
            } else {
                leftKeyLabel = "";
            }
        }

        // The frame's repaint box starts empty: low edges at 32768 and high edges at 0.
        clipLeft = 32768;
        clipTop = 32768;
        clipRight = 0;
        clipBottom = 0;
        currentLevel.draw(g);
        drawStatus(g);

        // The first regular level of each world opens its world story before play.
        if ((levelNumber < 56) && !atTitle && ((levelNumber % 10) == 0) && (completedCount < 1)) {
            startStory(splitFields(strings[55 + gameMode]));
            messageShown = true;
            gameState = 33;
            messageShown = true;
        }
        if (Level2.hasSpecialTile && roundStep > 1 && (elapsedTicks % animPeriod == 0) && inPlay) {
            currentLevel.placeRandomTile(17);
        }
        if (Level2.bonusReady) {
            currentLevel.updateBonus();
        }
        if (roundStep == 0 && !messageShown) {
            leftKeyLabel = "";
            if (!atTitle) {
                leftKeyLabel = strings[209];
            }
            if (atTitle) {
                if (gameMode > 4) {
                    inPlay = false;
                    rightKeyLabel = "";
                    leftKeyLabel = strings[209];
                    drawSoftKeys(g);
                    // Bonus stages announce their prize: tier 0 pays 10000.
                    bonusPoints = (difficultyTier + 1) * 10000;
                    bonusActive = false;
                    drawFrame(g, 5, 27, 117, 57);
                    setFont(0);
                    drawLines(g, strings[193], 64, 38, 1);
                    drawLines(g, strings[194] + "$" + bonusPoints, 64, 58, 1);
                    if (keysPressed != 0) {
                        roundStep++;
                        rewardPending = false;
                    }
                } else {
                    roundStep++;
                }
            } else {
                rightKeyLabel = "";
                leftKeyLabel = strings[209];
                drawSoftKeys(g);
                dialogOpen = true;
                int textY = 0;

                if (!rewardPending) {
                    bonusActive = false;
                    drawFrame(g, 5, 30, 117, 70);
                    setFont(0);
                    int tier = 0;

                    if (!Config.compactLayout) {
                        if (levelNumber < 10) {
                            tier = 0;
                        } else {
                            if (levelNumber < 20) {
                                tier = 2;
                            } else {
                                tier = levelNumber / 10 + 2;
                            }
                        }
                    } else {
                        tier = 7;
                    }

                    if (!Config.compactLayout) {
                        textY = drawLines(g, strings[30 + tier], 64, 34, 1);
                    } else {
                        textY = drawLines(g, strings[216], 64, 34, 1);
                    }
                    if (!Config.compactLayout)
                        textY = drawString(g, strings[40] + " " + ((levelNumber % 10) + 1), 64, textY, 1);
                    setFont(0);
                    textY = drawString(g, strings[87], 64, textY, 1);
                    drawLines(g, "$" + money, 64, textY, 1);

                    if (keysPressed != 0) {
                        if (!atTitle) {
                            // The % can be negative and abs folds it, so rewardRoll is 0, 1 or 2.
                            // Only 1 offers a reward, which is one chance in three per confirm.
                            rewardRoll = Math.abs(random.nextInt() % 3);
                            if (rewardRoll == 1) {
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
                                roundStep++;
                            }
                        } else {
                            roundStep++;
                        }
                    }
                } else {
                    drawFrame(g, 5, 26, 117, 96);
                    setFont(0);
                    textY = drawLines(g, strings[170], 64, 30, 1);
                    setFont(1);
                    // Example: level 13 in world 1 pays 500 + 100 * 23 = 2800.
                    bonusAmount = 500 + 100 * (levelNumber + gameMode * 10);
                    textY = drawString(g, strings[rewardIds[bonusType]], 64, textY, 1);
                    textY = drawString(g, strings[171], 64, textY, 1);
                    setFont(0);
                    drawLines(g, "$" + bonusAmount, 64, textY, 1);
                    if (keysPressed != 0) {
                        roundStep++;
                        rewardPending = false;
                    }
                }
            }
            dialogOpen = true;
            drawStatus(g);
            dialogOpen = false;
            return;
        } else if (roundStep == 1) {
            rightKeyLabel = "";
            fullRepaint = true;

            g.setColor(0xFFAAAAFF);
            drawString(g, strings[41], 64, 82, 1);
            inPlay = false;
            if ((keysPressed & 0x401010) != 0) {
                launchCount++;
                inPlay = true;
                roundStep++;
                // Replaces the press with bit 12 alone, which still counts as fire below, so the
                // same frame launches the ball now that roundStep is above 1.
                keysPressed = 0x1000;
            }
            dialogOpen = true;
            drawStatus(g);
            dialogOpen = false;
        }

        if (inPlay) {
            resumeTimer = true;
        } else {
            rightKeyLabel = "";
        }
        // Queued grid events are processed with a sound.
        if (currentLevel.queueHead != currentLevel.queueTail) {
            currentLevel.processQueue();

            Dispatcher.playSound(6, 1);
        }

        // Without flag 0x2000 the paddle steers and fires; with it, the paddle waits for its timer
        // and then gets a new held ball.
        if ((player.flags & 0x2000) == 0) {
            // Bits 2 and 11 (codes -3, 52) steer one way and bits 3 and 13 (codes -4, 54) the
            // other; the first wins when both are held.
            if ((keysHeld & 0x804) != 0) {
                player.steer(false);
            } else {
                if ((keysHeld & 0x2008) != 0) {
                    player.steer(true);
                }
            }
            if ((keysPressed & 0x401010) != 0) {
                // The first fire of a level starts the speed sampling clock.
                if (speedSampleTime == 0) {
                    speedSampleTime = System.currentTimeMillis();
                }

                inPlay = true;
                GameTables.fireHeld = true;
                player.fire();

                if (player.heldBall != null && roundStep > 1) {
                    playerTouched = true;
                    player.releaseBall();
                }
            }
        } else {
            if (player.timer == 0) {
                System.gc();
                if ((player.flags & 0x2000) != 0) {
                    // A new ball appears at pixel (64, 108) and is attached to the paddle. balls
                    // must have room for one more entry.
                    balls[ballCount] = new Level(0x4000, 0x6C00, currentSpeed() / 3, currentSpeed());
                    player.heldBall = balls[ballCount++];
                }
                // Back in play: both flag words reset to 1 and the paddle is centred at 64 px.
                player.flags = 1;
                player.flags2 = 1;
                player.x = 0x4000;
            }
        }

        ballSpeed = player.speed;
        player.update();
        g.setClip(0, 0, 128, 128);
        updatePickups(g, true);
        drawPicture(g);
        updateSprites(g);
        g.setClip(0, 0, 128, 128);
        currentLevel.updateActiveItem();
        currentLevel.updateSpawners();
        if (!ballsHalted) {
            for (int i = 0; i < ballCount; i++) {
                if (balls[i] != player.heldBall && !balls[i].frozen) {
                    // Each free ball is moved and collided against the grid twice per frame.
                    balls[i].step();
                    balls[i].integrate();
                    currentLevel.collideWithGrid(balls[i]);
                    balls[i].integrate();

                    currentLevel.collideWithGrid(balls[i]);
                    // bounced records that the ball's bottom went below the paddle top, so a side
                    // hit is handled only once.
                    balls[i].bounced |= balls[i].y + balls[i].height > player.y;

                    if (balls[i].collidesWith(player)) {

                        bossFacingLeft = !bossFacingLeft;
                        cooldown = shakeLengths[difficultyTier];
                        if (balls[i].y - balls[i].radius > player.y) {
                            if (!balls[i].bounced && balls[i].vy > 0) {
                                balls[i].bounced = true;
                                balls[i].vx = -balls[i].vx;
                            }
                        } else {
                            // Catching needs flag 0x2, no ball already held, and keysSeen bit
                            // 0x1000 clear. Catching records the horizontal offset from the paddle
                            // in vx instead of a speed.
                            if ((player.flags & 0x2) != 0 && player.heldBall == null && (keysSeen & 0x1000) == 0) {
                                player.hitFlag = true;
                                player.hitCooldown = -3;
                                player.hitDir = 1;
                                player.heldBall = balls[i];
                                balls[i].vx = balls[i].x - player.x;
                                balls[i].vy = 0;
                            } else {
                                balls[i].bounced = false;
                                // The deflection grows with the distance from the paddle centre:
                                // twice the offset, times the ball's scale, divided by the
                                // paddle's width.
                                if (balls[i].push((balls[i].x - player.x << 1) * balls[i].scale / player.width, ballSpeed >> 1, true)) {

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
                    if (balls[i] != null) {
                        balls[i].draw(g);
                    }
                    if (bombActive && balls[i].y + balls[i].height > 0x7F00) {
                        bombActive = false;
                        balls[i].vy = -balls[i].vy;
                        balls[i].y = 0x7F00 - balls[i].height;
                    }

                    if (atTitle && i != 0 && balls[i].y - balls[i].height <= Level.TOP_WALL) {
                        if (--ballCount > 0) {
                            balls[i] = balls[ballCount];
                            balls[ballCount] = null;
                            i--;
                        }
                    }
                    if (balls[i].y - balls[i].height > 0x8000) {

                        if (atTitle && (i == 0)) {
                            for (int j = 1; j < ballCount; j++) {
                                balls[j] = null;
                            }
                            ballCount = 0;
                            defeats++;

                            return;
                        }
                        if (--ballCount <= 0) {
                            if (Level2.occupiedCount > 0) {
                                money -= 1000;
                            }
                            if (money < 0) {
                                money = 0;
                            }
                            break;
                        }
                        balls[i] = balls[ballCount];
                        balls[ballCount] = null;
                        i--;
                    }
                } else {
                    if (balls[i].frozen) {
                        balls[i].draw(g);
                    } else {
                        // Keep the held ball within the paddle's width
                        int left = player.x - (paddleWidths[player.sizeIndex] >> 1 << 8);
                        int right = player.x + (paddleWidths[player.sizeIndex] >> 1 << 8);
                        if (left > balls[i].x) {
                            balls[i].x = left;
                        }
                        if (right < balls[i].x) {
                            balls[i].x = right;
                        }

                        // The box grows to cover the held ball with a 256 (1 px) margin. Only held
                        // balls add to it, and only without a full repaint and outside the title.
                        if (!fullRepaint && !atTitle) {
                            if (clipLeft > balls[i].x - balls[i].radius - 256) {
                                clipLeft = balls[i].x - balls[i].radius - 256;
                            }
                            if (clipRight < balls[i].x + balls[i].radius + 256) {
                                clipRight = balls[i].x + balls[i].radius + 256;
                            }
                            if (clipTop > balls[i].y - balls[i].radius - 256) {
                                clipTop =
                                        balls[i].y - balls[i].radius - 256;
                            }
                            if (clipBottom < balls[i].y + balls[i].radius + 256) {
                                clipBottom =
                                        balls[i].y + balls[i].radius + 256;
                            }
                        }
                        balls[i].draw(g);
                    }
                }
            }
        }

        stageLogic:
        {
            if (atTitle) {
                if (levelNumber == 49 && !bossIntroShown && !bonusPlay) {
                    bossIntroShown = true;
                    startStory(splitFields(strings[69]));
                    gameState = 33;
                    storyReturnState = 5;
                    storyActive = true;
                }

                switch (gameMode) {

                    case 0: {
                        if (currentSheet == null) {
                            System.gc();
                            currentSheet = Sprite.loadSprite(0);
                        }

                        if (heroAnim == null) {
                            heroAnim = new Actor(currentSheet);
                            heroAnim.setAnimation(0);
                            mapX = 0xD00;
                            mapY = 0x1400;
                            scrollDirX = 0;
                            scrollDirY = 0;
                            phase = 0;
                        }

                        if (phase != 3) {
                            drawActors(g);
                        }

                        int tileX = mapX / 2560;
                        int tileY = mapY / 1280;
                        switch (phase) {
                            case 0:
                                if (inPlay) {
                                    phase = 4;
                                }
                                break;
                            case 1:
                                heroAnim.setAnimation(1);
                                if (elapsedTicks >= 10) {
                                    if (tileX - 1 >= 0) {
                                        currentLevel.tileGrid[tileX - 1][tileY - 4] = 1;
                                    } else {
                                        mapX += 1024;
                                    }
                                    phase = 4;
                                }
                                break;
                            case 2:
                                heroAnim.setAnimation(2);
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
                                                Dispatcher.playSound(1, 1);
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
                                    Dispatcher.playSound(4, 1);
                                    ballSpeed = 0;
                                    heroAnim = null;
                                    currentSheet = null;
                                    gameState = 29;
                                    return;
                                }

                                heroAnim.setAnimation(0);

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

                                if (ballCount == 0) {
                                    player.addFlag(0x2000);
                                }
                                break;
                        }
                        if (currentLevel.collideInRect(balls[0], mapX - 0xD80, mapY - 0x1B00, 0x1B00, 0x1B00)) {
                            if (phase != 2 && phase != 3) {
                                hitCount++;
                                if (hitCount >= 10) {
                                    phase = 3;
                                    currentSheet = null;
                                    System.gc();
                                    initSprites();
                                    placeActor(0, mapX + 0x900, mapY + 0xD00);
                                } else {
                                    phase = 2;
                                }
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
                        // primed skips drawActors on the first frame after this mode starts.
                        // Subphase 2 clears it again.
                        if (primed) {
                            drawActors(g);
                        } else {
                            primed = true;
                        }
                        animFrame++;
                        switch (subPhase) {
                            case 0:
                                if (!inPlay) {
                                    break;
                                }
                                if ((animFrame & 1) == 0) {
                                    targetFrame = 0;
                                } else {
                                    targetFrame = 1;
                                }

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

                                if (ballCount == 0) {
                                    player.addFlag(0x2000);
                                    animFrame = 0;
                                    subPhase = 3;
                                    freeBuffers();
                                    ballSpeed = 0;
                                    gameState = 29;
                                }

                                if (balls[0] != player.heldBall) {
                                    if (isInCircle(targetX, targetY, balls[0].x + 0x300, balls[0].y + 0x300, targetRadius)) {
                                        if (!balls[0].frozen) {
                                            targetFrame = 2;
                                            balls[0].vx = 0;
                                            balls[0].vy = 0;
                                            balls[0].frozen = true;
                                            balls[0].scale = 0;
                                            animFrame = 0;
                                            hitCount++;
                                            targetHit = true;
                                            if (hitCount >= 10) {
                                                player.heldBall = balls[0];
                                                subPhase = 2;
                                                initSprites();
                                                placeActor(0, targetX, targetY);
                                            } else {
                                                subPhase = 1;
                                            }
                                        }
                                    } else {
                                        if (isInCircle(targetX, targetY, balls[0].x + 0x300, balls[0].y + 0x300, targetRadius)) {
                                            if (!balls[0].frozen) {
                                                balls[0].vx = 0;
                                                balls[0].vy = 0;
                                                balls[0].frozen = true;
                                                animFrame = 0;
                                                targetHit = false;
                                                subPhase = 1;
                                            }
                                        } else {
                                            balls[0].frozen = false;
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if (animFrame >= 2 && animFrame < 10) {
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
                                    g.setColor(animFrame % 2 == 0 ? 0xFFFFFF : 0xFF0000);
                                    g.setClip(9, 14, 110, 115);
                                    drawTrack(g, -18, 11, -112, 105, 1);
                                    g.fillRect((targetX >> 8) - 3, (targetY >> 8) + 20, 6, 120);
                                    drawTrack(g, 17, 11, 111, 105, -1);
                                    g.setClip(0, 0, 128, 128);
                                    checkHit();
                                }

                                if (animFrame == 1) {
                                    switch ((int) Math.abs(random.nextLong() % 3)) {
                                        case 0:
                                            balls[0].x = targetX - 0x1000;
                                            balls[0].y = targetY + 0xB00;
                                            launchVelX = -1086;
                                            launchVelY = 1086;
                                            break;
                                        case 1:
                                            balls[0].x = targetX - 0x100;
                                            balls[0].y = targetY + 0x1000;
                                            launchVelX = 0;
                                            launchVelY = 1535;
                                            break;
                                        case 2:
                                            balls[0].x = targetX + 0x1000;
                                            balls[0].y = targetY + 0xB00;
                                            launchVelX = 1086;
                                            launchVelY = 1086;
                                            break;
                                    }
                                }

                                if (animFrame >= 40) {
                                    balls[0].vx = launchVelX * 3 / 4;
                                    balls[0].vy = launchVelY * 3 / 4;
                                    subPhase = 0;
                                    balls[0].scale = 0x480;
                                    balls[0].frozen = false;
                                }
                                balls[0].draw(g);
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
                                                Dispatcher.playSound(1, 1);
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
                                    roundStep = 0;
                                }
                                break;
                        }
                        break stageLogic;

                    case 2:
                        if (defeats == 0) {
                            defeats = 120;
                        }

                        if (!rowPushDue) {
                            rowPushDue = (((elapsedTicks + 2) % defeats == 0) && inPlay) || elapsedTicks == 2;
                        }

                        if (rowPushDue && balls[0].y > 0x5A00) {

                            hitCount++;
                            rowPushDue = false;
                            defeats -= 3;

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
                                if (hitCount % 4 == 0) {
                                    currentLevel.tileGrid[lastLane][0] = 9;
                                    currentLevel.itemGrid[lastLane][0] = 4;
                                }

                                nextLane = lastLane;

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

                        if (ballCount == 0 || currentLevel.tileGrid[0][Level2.mapHeight - 1] != 0) {
                            player.addFlag(0x2000);
                            Dispatcher.playSound(4, 1);
                            ballSpeed = 0;
                            gameState = 8;
                        }

                        if (hitCount >= 20 && Level2.occupiedCount == 0 && pickupCount == 0 && pictureY == -1) {
                            Dispatcher.playSound(1, 1);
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
                            drawActors(g);
                        }

                        animFrame++;
                        switch (subPhase) {
                            case 0:
                                if (!inPlay) {
                                    break;
                                }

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
                                if (animFrame % 3 == 0) {
                                    cycleCount++;
                                }

                                if (cycleCount > 2 && cycleCount < 8) {
                                    for (int i = 0; i < 3; i++) {
                                        digitFrames[i] = (digitFrames[i] + i + 1) % 3;
                                    }
                                } else {
                                    if (cycleCount == 8) {
                                        int i;
                                        if ((i = Math.abs(random.nextInt() % 100)) < 10) {
                                            digitFrames[0] = 2;
                                            digitFrames[1] = 0;
                                            digitFrames[2] = 2;
                                            spawnGroup(7);
                                        } else {
                                            if (i < 25) {
                                                digitFrames[0] = 2;
                                                digitFrames[1] = 2;
                                                digitFrames[2] = 2;
                                                spawnGroup(9);
                                            } else {
                                                if (i < 50) {
                                                    digitFrames[0] = 0;
                                                    digitFrames[1] = 0;
                                                    digitFrames[2] = 0;
                                                    spawnGroup(11);
                                                } else {
                                                    if (i < 75) {
                                                        digitFrames[0] = 0;
                                                        digitFrames[1] = 0;
                                                        digitFrames[2] = 2;
                                                        spawnGroup(5);
                                                    } else {
                                                        digitFrames[0] = 0;
                                                        digitFrames[1] = 2;
                                                        digitFrames[2] = 0;
                                                        spawnGroup(2);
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
                                    spawnGroup(12);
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
                                                Dispatcher.playSound(1, 1);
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

                        if (subPhase != 3 && currentLevel.collideInRect(balls[0], targetX - 0x1080 - 0x900, targetY - 0x1700 - 0xD00, 0x2100, 0x2E00)) {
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

                        if (ballCount == 0 && subPhase != 3) {
                            ballSpeed = 0;
                            roundStep = 0;
                            freeSprites();
                            gameState = 29;
                        }

                        break stageLogic;

                    case 4:
                        // Picks the tier from hitCount: tier 2, tier 3 for 1 or 2 hits, and tier 4
                        // above 2. A roundStep of 1 forces tier 3.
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

                        if (roundStep == 1) {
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

                    default:
                        break stageLogic;
                }

                if (boss != null) {
                    if (boss.timer == 0 && boss.flags == 0x2000) {
                        balls[ballCount] = new Level(0x4000, 0x6C00, currentSpeed() / 3, currentSpeed());

                        player.heldBall = balls[ballCount++];
                        boss.flags2 = 1;
                        boss.flags = 1;
                        boss.x = 0x4000;
                    }

                    boss.update();
                    if (cooldown <= 0) {
                        if (boss.flags != 0x2000) {
                            if (bossFacingLeft ? boss.x - bossOffsets[difficultyTier] > balls[0].x + 0x200 : boss.x + bossOffsets[difficultyTier] > balls[0].x + 0x200) {
                                boss.x += -bossSpeeds[difficultyTier];
                                boss.speed = -1;
                            } else {
                                if (bossFacingLeft ? boss.x - bossOffsets[difficultyTier] < balls[0].x - 0x200 : boss.x + bossOffsets[difficultyTier] < balls[0].x - 0x200) {
                                    boss.x += bossSpeeds[difficultyTier];
                                    boss.speed = 1;
                                }
                            }

                            if (boss.x - (boss.width >> 1) < Level.LEFT_WALL) {
                                boss.x = Level.LEFT_WALL + (boss.width >> 1);
                                boss.speed = 0;
                            } else if (boss.x + (boss.width >> 1) > 0x7A00) {
                                boss.x = 0x7A00 - (boss.width >> 1);
                                boss.speed = 0;
                            }
                        }
                    } else {
                        cooldown--;
                    }
                    drawActors(g);

                    for (int i = 0; i < ballCount; i++) {
                        if (ballCount > 0) {
                            if (balls[i].vy < 0) {
                                if (balls[i].collidesWith(boss)) {
                                    if (balls[i].push((balls[i].x - boss.x << 1) * balls[i].scale / boss.width, ballSpeed >> 1, false)) {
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
                if (ballCount > 0 && balls[0].y - balls[0].height < 3072 + 1792) {
                    for (int i = 1; i < ballCount; i++) {
                        balls[i] = null;
                    }
                    ballCount = 0;
                    hitCount++;
                    boss.addFlag(0x2000);
                    return;
                }
                if (ballCount == 0) {
                    if (boss.flags2 == 0x2000) {
                        player.x = 0x4000;
                    } else {
                        player.addFlag(0x2000);
                    }
                    if (emptyTicks == 0) {
                        Dispatcher.playSound(4, 1);
                        emptyTicks = 1;
                    }
                } else {
                    emptyTicks = 0;
                }

                if (hitCount >= 5) {
                    Dispatcher.playSound(1, 1);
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
                    if (defeats >= 5) {
                        Dispatcher.playSound(4, 1);
                        ballSpeed = 0;
                        gameState = 29;
                    }
                }
            }
        }

        player.draw(g, false);

        if (bombActive) {
            // The band row changes every two flickerCount steps and cycles through the four rows.
            int band = flickerCount >> 1 & 3;
            g.setColor(bandColors[band][0]);
            g.drawLine(9, 126, 117, 126);
            g.setColor(bandColors[band][1]);
            g.drawLine(9, 127, 117, 127);
        }

        // The level is cleared when no blocks, pickups or picture remain and activeItemKind
        // is negative. Levels ending in 2, 4, 6 or 8 first show their own text while
        // completedCount is below 1.
        if (Level2.occupiedCount == 0 && pickupCount == 0 && pictureY == -1 && !atTitle && Level2.activeItemKind < 0) {
            if (levelNumber % 10 == 4 && completedCount < 1) {
                startStory(splitFields(strings[60 + gameMode]));
                gameState = 33;
            } else {
                if (levelNumber % 10 == 2 && completedCount < 1) {
                    startStory(splitFields(strings[222 + gameMode * 3]));
                    gameState = 33;
                } else {
                    if (levelNumber % 10 == 6 && completedCount < 1) {
                        startStory(splitFields(strings[222 + gameMode * 3 + 1]));
                        gameState = 33;
                    } else {
                        if (levelNumber % 10 == 8 && completedCount < 1) {
                            startStory(splitFields(strings[222 + gameMode * 3 + 2]));
                            gameState = 33;
                        } else {
                            // The level end takes two passes. The first pass sets levelEnding and
                            // ballsHalted, which stops ball updates, and may show the batch
                            // message. A later pass with levelEnding set, or any pass with
                            // levelNumber 50 or above, takes the else branch and leaves the level.
                            if (levelNumber < 50 && !levelEnding) {
                                ballsHalted = true;
                                levelEnding = true;
                                if (!atTitle) {
                                    if (pictureFound[levelNumber] && completedCount < 2) {
                                        boolean batchComplete = true;
                                        for (int i = 0; i < 10; i++) {
                                            batchComplete &= pictureFound[i + gameMode * 10];
                                        }
                                        rewardStory = true;
                                        if (batchComplete) {
                                            if (!jewelWon[gameMode]) {
                                                if (gameMode != 4) {
                                                    startStory(splitFields(strings[80 + gameMode]));
                                                    gameState = 33;
                                                    rewardStory = true;
                                                    jewelWon[gameMode] = true;
                                                } else {
                                                    dialogText = strings[80 + gameMode];
                                                    dialogReturnState = 5;
                                                    gameState = 38;
                                                    jewelWon[gameMode] = true;
                                                }
                                            }
                                        } else {
                                            if (!pictureStoryShown[gameMode]) {
                                                startStory(splitFields(strings[75 + gameMode]));
                                                gameState = 33;
                                                rewardStory = true;
                                                pictureStoryShown[gameMode] = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                System.gc();
                                levelEnding = false;
                                lastFrameTime = 0;
                                Dispatcher.playSound(1, 1);
                                // The 2000 is paid only while lifeLost is unset. Losing every
                                // ball sets it.
                                if (!lifeLost) {
                                    money += 2000;
                                }
                                cutsceneStep = 0;
                                gameState = 51;
                                if (player.x > 0x5800) {
                                    facingLeft = false;
                                } else {
                                    facingLeft = true;
                                }

                                for (int i = 0; i < 4; i++) {
                                    GameTables.shotX[i] = -1;
                                    GameTables.shotY[i] = -1;
                                }
                                lastFrameTime = 0;

                                leftKeyLabel = "";
                                rightKeyLabel = "";
                            }
                        }
                    }
                }
            }
        }

        if (ballCount == 0 && (player.flags & 0x2000) == 0) {
            Dispatcher.playSound(4, 1);
            pickupCount = 0;
            pictureY = -1;
            if (!atTitle) {
                if (Level2.occupiedCount != 0) {
                    lives -= livesLost;
                    speedBoostBonus = 0;
                    lastSpeed = currentSpeed();
                    speedLocked = true;
                    rampSpeed = 768;
                    speedSampleTime = 0;
                }
                popupString = -1;
                GameTables.running = false;
                player.sizeIndex = 2;
                difficultyMul = 1;
                lifeLost = true;
                for (int i = 0; i < 4; ++i) {
                    GameTables.shotX[i] = -1;
                    GameTables.shotY[i] = -1;
                }
                player.flags &= -3;
                player.flags &= -9;
                player.flags2 &= -3;
                player.flags2 &= -9;
                player.addFlag(0x2000);
                gameState = 52;
                inPlay = false;
            }
        }

        if (lives == 0) {
            Dispatcher.playSound(4, 1);
            ballSpeed = 0;
            gameState = 8;
            insertScore();
        }

        if ((keysPressed & 0x400000) != 0) {
            setSuspended(true);
        }
    }

    /**
     * Draws s at (x, y) with the alignment flags of drawLines (1 centres on x, 8 ends at x, 0 or 4
     * starts there), breaking lines at spaces where they would run off the 128 px screen. Returns
     * the y below the last line.
     */
    final int drawString(Graphics g, String s, int x, int y, int flags) {
        int width = (flags & 1) != 0 ? 2 * Math.min(x, 128 - x) - 20 : ((flags & 8) != 0 ? x : 128 - x) - 8;
        StringBuffer text = new StringBuffer();
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end == -1) {
                end = s.length();
            }
            String line = s.substring(start, end);
            int cut;
            while (stringWidth(line) > width && (cut = line.lastIndexOf(' ')) > 0) {
                while (cut > 0 && stringWidth(line.substring(0, cut)) > width) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    break;
                }
                text.append(line.substring(0, cut)).append('\n');
                line = line.substring(cut + 1);
            }
            text.append(line);
            if (end == s.length()) {
                break;
            }
            text.append('\n');
            start = end + 1;
        }
        return drawLines(g, text.toString(), x, y, flags);
    }

    /**
     * Once, before the intro: the canvas takes the whole screen and the level table is read.
     */
    final void initCanvas() {
        setFullScreenMode(true);
        loadLevels();
    }

    /**
     * Clears the soft key strip of the world map, so that the label drawSoftKeys puts there
     * follows the focused icon.
     */
    final void drawLevelSelect(Graphics g) {
        g.setColor(-13358494);
        g.fillRect(0, 117, 64, 11);
    }

    /**
     * The two information pages of the main menu, page infoPage.
     */
    final void drawInfoPage(Graphics g) {
        loadThemeImage(0);
        drawThemeBackground(g);
        setFont(0);
        int y = drawLines(g, strings[104], 64, 14, 1) + 2;
        setFont(1);
        drawString(g, strings[146 + infoPage], 64, y, 1);
    }

    /**
     * State 54: the message after the time tally; confirm goes on to the next stage.
     */
    final void drawMessageBox(Graphics g) {
        leftKeyLabel = strings[209];
        drawMessageScreen(g);
        if ((keysPressed & 4198416) != 0) {
            leftKeyLabel = "";
            advanceLevel(g);
        }
    }

    /**
     * A new stage starts without the last one's dialog and popup state.
     */
    final void resetLevelData() {
        levelEnding = false;
        messageShown = false;
        rewardPending = false;
        bonusActive = false;
        popupString = -1;
        popupTimer = -1;
    }

    /**
     * A new stage starts without the last one's paddle powers.
     */
    final void resetLevelObjects() {
        GameTables.powerTime = 0;
        GameTables.running = false;
        GameTables.piercing = false;
    }

    /**
     * A new stage starts its ball speed ramp (currentSpeed) and frame counters afresh.
     */
    final void resetLevelTimers() {
        lastSpeed = 0;
        rampSpeed = 0;
        speedLocked = false;
        speedCapped = false;
        speedSampleTime = 0L;
        driftTicks = 0;
        lastOccupiedTotal = 0;
        emptyTicks = 0;
        cooldown = 0;
    }

    /**
     * How far (8.8) beside an existing ball spawnCopies may put a new one: the paddle's width.
     */
    static final int spread() {
        return player.width;
    }

    /**
     * Writes the game to record 1 of the store "BlockBreaker" in the layout that loadGame reads.
     */
    static final void saveGame() {
        try {
            byte[] data = new byte[143];
            int p = 0;
            data[p++] = 1;
            data[p++] = (byte) levelNumber;
            p++;
            data[p++] = (byte) (soundEnabled ? 1 : 0);
            p++;
            for (int i = 0; i < 4; i++) {
                data[p++] = (byte) (ownedMask >> 8 * i);
            }
            for (int i = 0; i < 4; i++) {
                data[p++] = (byte) (money >> 8 * i);
            }
            for (int i = 0; i <= 13; i++) {
                data[p++] = (byte) (powerupSeen[i] ? 1 : 0);
            }
            for (int i = 0; i < 10; i++) {
                for (int j = 3; j >= 0; j--) {
                    data[p++] = (byte) (lastTimes[i] >> 8 * j);
                }
            }
            for (int i = 0; i < 50; i++) {
                data[p++] = (byte) (pictureFound[i] ? 1 : 0);
            }
            p++;
            for (int i = 0; i < 5; i++) {
                data[p++] = (byte) (pictureStoryShown[i] ? 1 : 0);
                data[p++] = (byte) (jewelWon[i] ? 1 : 0);
            }
            data[p++] = (byte) (bonusStageUnlocked ? 1 : 0);
            data[p++] = (byte) (introShown ? 1 : 0);
            data[p++] = (byte) (creditsShown ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                data[p++] = (byte) (bestLevel >> 8 * i);
            }
            data[p++] = (byte) (atTitle ? 1 : 0);
            data[p++] = (byte) (Config.godMode ? 1 : 0);
            data[p++] = (byte) (doubledBonus ? 1 : 0);
            data[p++] = (byte) lives;
            for (int i = 0; i < 4; i++) {
                data[p++] = (byte) (gameMode >> 8 * i);
            }
            RecordStore rs = RecordStore.openRecordStore("BlockBreaker", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, p);
            } else {
                rs.addRecord(data, 0, p);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e + ": saving failed");
        }
    }
}
