import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Indices of 50 and up leave hintIndex unchanged.
	 */
	final void selectHint( int i )
	{
		if ( i < 50 )
		{
			hintIndex = 258 + i;
		}
	}

	static boolean started            = false;
	static boolean paused             = false;

	int            drawPending        = 0;
	static int     currentLevel2      = 0;

	static int     spawnDelay         = 0;
	static int[]   palette            = { -8105324, -14064746, -15164342, -5951183, -4359375 };
	static int     backColor          = palette[ 0 ];
	static Random  random             = new Random();
	static int     pickIndex          = 0;
	static int     lastStage          = 0;
	static int     menuIndex2         = 0;
	static int     brickCount         = 0;
	int            cursor             = 0;
	Image          backBuffer         = null;
	static Image   backImage          = null;
	Image          backdropImage      = null;
	static boolean doubledBonus       = false;

	static boolean gameOver           = false;
	static long    startTime          = 0;
	int            dialogReturnState  = 0;
	static int     nextScreen         = 0;
	static boolean boostActive        = false;
	static int     bestTierUnlocked   = 0;
	static int     bonusCount         = 0;
	static long    elapsedTime        = 0;
	static long    lastFrameTime      = 0;
	static int     focusIndex         = 0;
	static Sprite  assets             = null;
	static ActorSlot[]   actors               = null;
	static int     blockFlags         = 0;
	static boolean[] powerupSeen;
	static Actor[] sprites;
	static int     spriteCount        = 0;
	static boolean[] levelCleared;
	static Image   arrowImage         = null;
	static int     arrowX, arrowY;
	static int     ballSpeed          = 0;
	static int     elapsedTicks       = 0;
	static Level2        currentLevel       = null;
	static int     levelNumber;
	static GameTables    player;
	static GameTables    boss;
	static int     difficultyTier		  = 0;
	static int     gameMode		      = 0;
	public static Image overlayImage		  = null;
	static boolean atTitle			 	  = false;
	static int 	   defeats		          = 0;
	static int		hitCount		       = 0;
	static Level[] npcs		              = null;
	static int     npcCount 		      = 0;
	static Actor   heroAnim 				  = null; 
	static int     lives			      = 10;
	static long money				  = 100L;
	static int     comboCount                = 0;
	static boolean keysHeld 				  = false;
	static int completedCount  = 0;
	static int hintIndex 		 		  = 0;
	static boolean bombActive 		  = false;
	static String statusText					= "";
	static String  bottomText		    = "";
	static boolean firstRunDone			   = false;
	
	
	Image backgroundImage                	= null;
	static int     lastScreen    	    = 0;
	static boolean repaintNeeded;
	static boolean   refreshOnEntry   		= true;
	static int     currentTheme    		    = -1;
	
	static boolean loadingScreen   			 = false;
	static int     clipLeft = 128, clipRight = 0, clipTop = 138, clipBottom = 0;
	static int     activeLane = -1;
	static int     popupTimer = -1;
		  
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
    
    static String[]      strings; 
    private static int           difficulty = 0;      //1: English  2: French

    /**
     * Saves the state and enters 7. On resume a saved 7 is replaced by 5, so a later resume cannot
     * return into the suspended state.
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
      if ( previousState == 7 )
      {
        previousState = 5;
      }
      statusText = "";
      bottomText = "";
      loadingScreen = true;
    }

    /**
     * Only play state 5 is suspended. lastScreen records where the canvas was hidden for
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

    protected final void showNotify()
    {
      // Clears input and restarts all frame clocks at now, so time spent hidden is not counted as
      // one long frame.
      keysHeld2 = 0;
      keysPressed = 0;
      needsRedraw2 = true;
      forceRedraw = true;
      focusOption = -1;
      GameTables.lastTick = System.currentTimeMillis();
      startTime = System.currentTimeMillis();
      lastFrameTime = System.currentTimeMillis();
      lastFrameTime2 = System.currentTimeMillis();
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
        gameState = nextScreen;
        if ( gameState == 7 )
        {
          previousState = 5;
        }
        // Returning from screen 40 injects key bit 0x200000 as both held and released.
        keysHeld2 |= 0x200000;
        keysReleased |= 0x200000;
      }
      if ( lastScreen == 20 )
      {
        Dispatcher.play( 3, 1 );
      }
    }

    /**
     * Resets per-level state. Levels 0-49 are normal play in decades of ten, and 56-65 form their
     * own range that uses theme 0. Other values of 50 and up return early unless atTitle is set.
     */
    protected final void startLevel( int level )
    {
      resetLevelData();
      resetLevelObjects();
      resetLevelTimers();
      boss = null;
      refreshOnEntry = true;
      if ( level >= 50 )
      {
        // Example: level 37 gives palette[3] and level 52 gives palette[2]. Levels below 50 must
        // stay under 50 or the index leaves the 5-entry palette.
        backColor = palette[ level % 5 ];
      }
      else
      {
        backColor = palette[ level / 10 ];
      }
      paused = false;
      if ( sprites != null )
      {
        for ( int i = 0; i < spriteCount; i++ )
        {
          sprites[ i ] = null;
        }
      }
      spriteCount = 0;
      heroAnim = null;
      gameOver = false;
      boostActive = false;
      keysHeld = false;
      spawnDelay = 0;
      repaintNeeded = false;
      if ( level > bestTierUnlocked && level < 50 )
      {
        bestTierUnlocked = level;
      }
      if ( level >= 50 && !atTitle && ( level < 56 || level > 66 ) )
      {
        return;
      }
      // Play state 5 is entered only when the decade changes or for levels 56-65.
      if ( levelNumber != -1 && levelNumber / 10 != level / 10 || level >= 56 && level < 66 )
      {
        gameState = 5;
      }
      completedCount = 0;
      GameTables.piercing = false;
      activeLane = -1;
      blockFlags = 0;
      npcCount = 0;
      bombActive = false;
      elapsedTime = 184320L;
      firstRunDone = false;
      bonusCount = 0;
      if ( level < 50 || level >= 56 && level < 66 )
      {
        // levelNumber keeps only normal or 56-65 levels, so the title levels leave it at the last
        // played one.
        levelNumber = level;
      }
      if ( atTitle )
      {
        if ( focusIndex == 3 )
        {
          loadThemeImage( difficultyTier );
          // When focus is on entry 3, the title level becomes 55 plus difficultyTier.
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
      backBuffer = null;
      currentLevel.load( level );
      player = new GameTables();
      npcs = new Level[ 6 ];
      sprites = new Actor[ 200 ];
      actors = new ActorSlot[ 30 ];
      // The first ball starts at y=28928 (113 px) and is held by the player.
      npcs[ npcCount ] = new Level( player.x, 28928, ballStartSpeed() / 3, ballStartSpeed() );
      player.heldBall = npcs[ npcCount++ ];
      comboCount = 0;
      elapsedTicks = 0;
      if ( atTitle && ( gameMode == 4 || gameMode > 4 ) )
      {
        if ( boss == null )
        {
          boss = new GameTables();
        }
        boss.kind = 2;
        boss.y = 4864;
        boss.addEffect( 1 );
      }
      arrowY = -1;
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
      // Image set per world: 0→2, 1→6, 2→7, 3→10, 4→14. The frame is levelNumber % 10.
      arrowImage = Sprite.imageSets[ 2 + world + offset ].getFrame( levelNumber % 10 );
      if ( level >= 56 && level < 66 )
      {
        selectHint( 0 );
      }
      else
      {
        selectHint( level );
      }
      Dispatcher.play( 0, 1 );
      keysHeld2 = 0;
      keysPressed = 0;
    }
    
    public final void loadThemeImage(int i)
    {
      backgroundImage = null;
      backBuffer = null;
      if (Config.isDemo) {
    	  i = 0;
    	  backColor = palette[i];
      }
      // Reloads only when the theme changes or no image is loaded. The old image is dropped and
      // gc() run before loading, so both are not held at once.
      if ( currentTheme != i || overlayImage == null )
      {
        overlayImage = null;
        System.gc();
        overlayImage = loadImage(5+i);
      }
      currentTheme = i;
   }
    
    public static final void drawThemePreview(Graphics g)
    {
      int i = 0;
      int j = 0;
      g.setClip( 0, 0, 128, 128 );
      drawBackground( g );
      g.drawImage( overlayImage, 9 + i, 14 + j, 0 );
      draw128x128Rectangle( g, 9 + i, 14 + j );
      
    }
    public static final void draw128x128Rectangle(Graphics g, int x, int y)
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
      int NewBuff[] = {
          backColor,
          backColor,
          backColor,
          THEME_COLORS[currentTheme][0] };
        // Each 2x2 buffer rounds a corner: only the inner pixel gets the outer frame color, and
        // the other three match the background.
        g.drawRGB( NewBuff, 0, 2, x - 4, y - 4, 2, 2, false );

        NewBuff = (new int[] {
          backColor,
          backColor,
          THEME_COLORS[currentTheme][0],
          backColor });
        g.drawRGB( NewBuff, 0, 2, 111 + x, y - 4, 2, 2, false );
    }
    
    /**
     * Outside demo, after the tenth level of each decade (9, 19, …) play goes to title level
     * 50+gameMode. Demo replays the same level, and levels from 56 up just count up.
     */
    final void advanceLevel(Graphics g)
    {      if ( levelNumber < 56 )
      {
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
        startLevel( levelNumber + 1 );
      }
      gameState = 5;
    }
    
    static final void addSprite(Actor sprite)
    {
    	int j = 0, k = 0;
      // Accepts sprites while the count is at most 50, so no more than 51 of the 200 slots are
      // used.
      if ( spriteCount > 50 )
      {
        return;
      }
      sprite.active = true;
      sprites[ spriteCount++ ] = sprite;
    }				

	/**
	 * Removal swaps the last sprite into the freed slot and steps i back so the moved sprite is
	 * also handled this pass. Draw order is therefore not kept.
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
	            if ( spriteCount < 5 && !loadingScreen && !atTitle )
	            {
	              // Positions are 8-bit fixed point, 256 units per pixel. Example: half width 4 at
	              // x=10240 (40 px) gives left 8704 (34 px) and right 8704+2048+4608=15360 (60
	              // px).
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
	              // With five or more sprites, while loading, or at the title, the box is not
	              // grown and loadingScreen is set instead.
	              loadingScreen = true;
	            }

				sprites[i].draw(g, 0, 0, 0, true, false);

			}

		}
	}

	/**
	 * Types 0, 21 and 30 and up are ignored. Type 29 only places the falling arrow. Other types
	 * become pickups stored as type-1, and type 20 draws a random stored type from 1 to 13.
	 */
	static final void spawnEnemy(int type, int x, int y)
	{
		if (type == 0 || type >= 30 || type == 21)
		{

			return;
		}
		// keep x inside the playfield (8-bit fixed point)
		if (x - 1280 < 2304)
		{
			x = 2304;
		}
		if (x + 2560 >= 30208)
		{
			x = 27392;
		}
		if (type == 29)
		{
			arrowX = x;
			arrowY = y;
			return;
		}
		// At most 29 live pickups in the 30-slot array. bonusCount counts spawned pickups and
		// drops again when one is collected.
		if (blockFlags >= 29)
		{
			return;
		}
		ActorSlot wasp = new ActorSlot(assets);
		if(type != 20)
		{
			wasp.type = type - 1;
		} else
		{
			wasp.type = 1+ (random.nextInt() & 0x0FFF) % 13;
		}
		wasp.animation.setFrame(wasp.type);
		wasp.x = x;
		wasp.y = y;
		actors[blockFlags++] = wasp;
		bonusCount++;
	}
	final void drawArrow(Graphics g)
	{

		if (arrowY > -1)
		{
			if (clipLeft > arrowX - ((arrowImage.getWidth() - 4) << 8))
			{
				clipLeft = arrowX - ((arrowImage.getWidth() - 4) << 8);
			}
			if (clipRight < arrowX + ((arrowImage.getWidth() + 4) << 8))
			{
				clipRight = arrowX
						+ ((arrowImage.getWidth() + 4) << 8);
			}
			if (clipTop > arrowY - ((arrowImage.getHeight() - 1) << 8))
			{
				clipTop = arrowY - ((arrowImage.getHeight() - 1) << 8);
			}
			if (clipBottom < arrowY
					+ ((arrowImage.getHeight() + 1) << 8))
			{
				clipBottom = arrowY
						+ ((arrowImage.getHeight() + 1) << 8);
			}
			// The arrow falls 2 px per call. It is dropped when the flag 0x2000 is set on the
			// player, when it passes the player's bottom, or when it would leave the 128 px
			// screen.
			arrowY += 512;
			if ( ( player.flags & 0x2000 ) == 0 && arrowY < player.getBottom() )
			{
				int w = arrowImage.getWidth();
				int h = arrowImage.getHeight();
				if ( arrowX < player.getRight() && arrowX + ( w << 8 ) > player.getLeft() && arrowY + ( h << 8 ) > player.getTop() )
				{
					Dispatcher.play( 9, 1 );

					if ( levelNumber < 50 )
					{
						levelCleared[ levelNumber ] = true;
					}
					arrowY = -1;
					activeLane = hintIndex;
					popupTimer = 50;
					// Catching the arrow marks the level cleared, shows the hint popup for 50
					// ticks and pays 1500 times difficultyMul.
					money += 1500 * difficultyMul;
				}
			}
			else
			{
				arrowY = -1;
			}
		}
		if (arrowY > -1)
		{
			if ((arrowY >> 8) + arrowImage.getHeight() < 128)
			{
				g.drawImage(arrowImage, arrowX >> 8, arrowY >> 8, 0);
			}
			else
			{
				arrowY = -1;
			}
		}

	}
	final void updateEnemies (Graphics g, boolean flag)
	{

		for ( int i = 0; i < blockFlags; i++ )
		{
			// Pickups more than 8 px below the 128 px screen (32768) are removed by the same
			// swap-with-last step as sprites.
			if ( actors[i].y - 2048 > 32768 )
			{

				actors[i].y = -1;
				
				if ( --blockFlags <= 0 )
				{
					return;
				}
				actors[i] = actors[blockFlags];
				actors[blockFlags] = null;
				i--;
			} else if ( ( player.flags & 0x2000 ) == 0
			&& actors[i].collidesWith( player ) && actors[i].y < 32768)
			{
				
				actors[i].y = -1;
				Dispatcher.play( 9, 1 );
				if (!powerupSeen[ actors[i].type ])
				{
					activeLane = 16 + actors[i].type;
					popupTimer = 50;
				}
				// Every pickup pays 300 times difficultyMul. The popup shows only while
				// powerupSeen is false for that type, and type 11 has no further effect.
				money += 300 * difficultyMul; 
				bonusCount--;
				switch ( actors[ i ].type )
				{
				case 0:
					// Lives are capped at 99.
					if (lives < 99)
					{
						lives++;
					}
					break;

				case 1:

					for ( int j = 0; j < npcCount; j++ )
					{
						// Types 1 and 2 mirror each other: every ball's speed changes by 192 and
						// spawnDelay by 1.
						npcs[j].speed += 192;
						npcs[ j ].updateVelocity();
					}
					spawnDelay+=1;
					break;

				case 2:

					for ( int j = 0; j < npcCount; j++ )
					{
						npcs[j].speed -= 192;
						npcs[ j ].updateVelocity();
					}
					spawnDelay-=1;
					break;

				case 3:
					player.addEffect( 2 );
					break;

				case 4:
					downgradeGauge(player);
					break;
				case 5:
					if ( player.heldBall != null )
					{
						player.releaseBall();
					}
					spawnParticles(2, false);
					break;
				case 6:
					upgradeGauge(player);
					break;
				case 7:
					for ( int j = 0; j < npcCount; j++ )
					{
						npcs[j].behavior = 2560;
						npcs[j].behaviorTimer = 1280;
					}
					break;
				case 8:
					player.addEffect( 16 );
					GameTables.piercing = true;
					break;
				case 9:
					bombActive = true;
					break;
				case 10:
					player.addEffect( 16384 );
					break;
				case 12:
					for ( int j = 0; j < npcCount; j++ )
					{
						npcs[j].behavior = 2561;
						npcs[j].behaviorTimer = 1280;
					}
					break;
				case 13:
					player.addEffect( 8 );
					break;
				}
				if (blockFlags > 0)
				{
					actors[i] = actors[--blockFlags];
					actors[blockFlags] = null;
					i--;
				}
			} else
			{
					actors[i].draw(g, flag);

			}
		}
		
	}
	
	/**
	 * Picks and reads the text table. An id of 0 takes the two-letter prefix of the device locale,
	 * and every branch of that path then selects language 1. Any other id is used as given.
	 */
	private void loadStrings( int lang_id )
	{
		  if (lang_id == 0) // Language config id
	      {        // OS/Phone language id
	        String locale = System.getProperty( "microedition.locale" ).substring( 0, 2 );
	        if ( locale.compareTo( "en" ) == 0 )
	        {
	          difficulty = 1;
	        }
	        else if ( locale.compareTo( "fr" ) == 0 )
	        {
	          difficulty = 1;
	        }
	        else
	          difficulty = 1;
	      }
	      else
	      {
	        difficulty = lang_id;
	      }
	      forceRedraw = true;
	      needsRedraw2 = true;
	      String resourceid = "";
	      switch ( difficulty )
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
	          int m = s.read() & 0xFF;
	          m += (s.read() & 0xFF) << 8;
	          m += (s.read() & 0xFF) << 16;
	          m += (s.read() & 0xFF) << 24;
	          int str[] = new int[m + 1];
	          str[0] = 0;
	          for(i = 0; i < m; ++i) {
	              int n = 0;
	              n += (s.read() & 0xFF);
	              n += (s.read() & 0xFF) << 8;
	              n += (s.read() & 0xFF) << 16;
	              n += (s.read() & 0xFF) << 24;
	              str[i + 1] = n;
	          }
	          char ch[] = new char[str[str.length - 1]];
	          in.read(ch);
	          in.close();
	          strings = new String[m];
	          for(i = 0; i < m; ++i) {
	              strings[i] = new String(ch, str[i], str[i + 1] - str[i]);
	          }
	      }catch (Exception e) {
	          System.out.println("LoadString() error : " + e);
	      }
	}
	static int         keysPressed    = 0;
	  static int         keysHeld2 = 0;
	  static int         keysReleased   = 0;
	  static int         gameState        = 10;
	  static int         previousState     = 0;
	  static boolean        forceRedraw         = false;
	  static boolean        needsRedraw2         = false;
	  static long        lastFrameTime2            = 0;
	  int              focusOption        = -1;
	  static int/* byte */difficultyMul 	= 1;
}
