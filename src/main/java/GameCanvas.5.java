import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable 
{	
	static boolean paused = false;
	int drawPending = 0;
	static int currentLevel2 = 0;
	static int[] palette = { -8105324, -14064746, -15164342, -5951183, -4359375 };
	static Random random = new Random();
	static int lastStage = 0;
	static int brickCount = 0;
	Image backBuffer = null;
	static Image backImage = null;
	Image backdropImage = null;
	static boolean doubledBonus = false;
	static boolean resumeTimer = true;
	static boolean introShown;
	static boolean creditsShown;
	static int bestTierUnlocked = 0;
	static boolean canContinue = false;
	static long elapsedTime;
	static boolean[] powerupSeen;
	static boolean[] levelCleared;
	static boolean[] powerUpActive;
	static boolean[] clearedLevels;
	static int ballSpeed;
	static int levelNumber;
	static int gameMode = 0;
	static boolean atTitle = false;
	static int ownedMask = 0;
	static int lives = 10;
	static long money = 100L;
	static long[] lastTimes;
	public static boolean soundEnabled = true;
	static int levelCount;
	static int[] levelData;
	static int comboCount;
	static String statusText = "";
	static String bottomText = "";
	boolean needsMenuInit = true;
	static int lastScreen = 0;
	private byte[] charWidths;
	private short[] charOffsets;
	private byte fontHeight = 0;
	static int[] crcTable;
	private Image[] digitImages = new Image[fontColors.length];
	static int itemFlags = 0;
	static int keysPressed = 0;
	static int keysHeld2 = 0;
	static int keysReleased = 0;
	static int gameState = 10;
	static int previousState = 0;
	static boolean forceRedraw = false;
	static boolean needsRedraw2 = false;
	static boolean transitionPending = false;
	static int frameDelayMs = 50;
	static boolean pausePressed = false;
	static long lastFrameTime2 = 0L;
	static boolean painting = false;
	static int fontIndex;
	
	final static int[][] fontColors = { 
		{ -1096969, -1 },
		{ -11897906, -16711681 },
		{ -16777216, -1 } };
	int focusOption = -1;

	private Image loadFont2(int titleColor, int bodyColor, boolean isHighlight) 
	{
		try 
		{
			InputStream stream = "".getClass().getResourceAsStream("/font.bin");
			// Layout: height byte, little-endian glyph count, one width per glyph, little-endian
			// image length, image bytes.
			fontHeight = (byte)(stream.read() & 0xFF);
			int charCount = (stream.read() & 0xFF) 
				| ((stream.read() & 0xFF) << 8)
					| ((stream.read() & 0xFF) << 16) 
					| ((stream.read() & 0xFF) << 24);
			
			// Widths and offsets are built only on the first load; later colour variants skip over
			// them.
			if (charWidths == null) 
			{
				charWidths = new byte[charCount];
				charOffsets = new short[charCount];
				stream.read(charWidths);
				short xPos = 0;
				
				for (int i = 0; i < charCount; i++) 
				{
					// Each non-empty glyph is followed by a 2 px gap in the strip: widths 3, 0, 4
					// give offsets 0, 5, 5.
					charOffsets[i] = xPos;
					xPos += charWidths[i];
					
					if (charWidths[i] != 0) 
						xPos += 2;
				}
			} 
			else
				stream.skip(charCount);
			
			byte[] tmpbuf = new byte[(stream.read() & 0xFF) 
			                     | ((stream.read() & 0xFF) << 8)
			                         | ((stream.read() & 0xFF) << 16) 
			                             | ((stream.read() & 0xFF) << 24)];
			stream.read(tmpbuf);
			stream.close();
			// recolour the embedded font image and set its transparent entries
			patchImageHeader(tmpbuf, 37, titleColor, bodyColor);
			
			if (isHighlight)
				patchChunkFlag(tmpbuf, 58, 2);
			else
				patchChunkFlag(tmpbuf, 58, 1);
			
			return Image.createImage(tmpbuf, 0, tmpbuf.length);
		} 
		catch (Exception e) 
		{
			System.out.println(new StringBuffer().append("loadFont() error : ").append(e).toString());
			return null;
		}
	}
	/**
	 * Puts the low 24 bits of width into bytes startPos+7..9 and of height into startPos+10..12,
	 * then stores the big-endian CRC-32 of the 13 bytes from startPos right after them so the
	 * checksum matches the patched bytes.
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
	 * Sets the three bytes at startPos+4..6: the first bitDepth become 0x00 and the rest 0xFF (1
	 * gives 00 FF FF, 2 gives 00 00 FF), then rewrites the CRC of those 7 bytes.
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
				// The ternaries emulate an unsigned shift: clearing the sign bit after >> gives
				// the same result as >>>, building the reflected CRC-32 table for polynomial
				// 0xEDB88320.
				if ((tmp & 0x01) != 0)
					tmp = 0xEDB88320 ^ ((tmp >> 1) >= 0 ? (tmp >> 1) : ((tmp >> 1) ^ 0x80000000));
				else
					tmp = ((tmp >> 1) >= 0 ? (tmp >> 1) : ((tmp >> 1) ^ 0x80000000));
			}
			crcTable[crc] = tmp;
		}
	}
	
	private static final int crc32(int crc, byte[] buf, int off, int len) 
	{
		int tmp = crc;
		initCrcTable();
		
		for (int i = 0; i < len; i++) 
		{
			int tmp2 = tmp;
			
			// Same unsigned shift by 8 done with signed operators; callers pass 0xFFFFFFFF as the
			// start value and the result is inverted on return.
			if (tmp2 >= 0)
				tmp2 >>= 8;
			else
				tmp2 = (tmp2 ^ 0x80000000) >> 8 | 0x800000;
			tmp = tmp2 ^ crcTable[(tmp ^ (int) buf[off + i]) & 0xFF];
		}
		return ~tmp;
	}
	
	/**
	 * Only the first character is tested: above 255 means the system font and a height of 17.
	 */
	private int stringHeight(String e) {
		if (e.length() > 0) {
			if (e.charAt(0) > 255) return 17;
		}
		return (fontHeight - 2);
	}

	private int stringWidth2(String e) 
	{
		if (e.length() > 0 && e.charAt(0) > 255)
			return Font.getDefaultFont().stringWidth(e);
		else 
		{
			int retval = 0;
			for (int i = 0; i < e.length(); i++) 
			{
				int charIndex;
				// Characters below 32 or past the table add nothing; each glyph advances its width
				// plus 1, so widths 5 and 6 give 13.
				if ((charIndex = (int) (e.charAt(i) - 32)) >= 0 && charIndex < charWidths.length)
					retval += charWidths[charIndex] + 1;
			}
			return retval;
		}
	}

	private void drawGlyph(Graphics g, Image charbase, int charIndex, int x, int y) 
	{
		// The clip is saved and restored so drawing one glyph does not narrow the clip for later
		// drawing.
		int cSize = g.getClipX();
		int cSize2 = g.getClipY();
		int cSize3 = g.getClipWidth();
		int cSize4 = g.getClipHeight();
		g.clipRect(x, y - 1, charWidths[charIndex] + 2, fontHeight);
		g.drawImage(charbase, x - charOffsets[charIndex], y - 1, 0);
		g.setClip(cSize, cSize2, cSize3, cSize4);
	}

	private void drawText(Graphics g, String text, int cx, int cy, int mode, boolean drawit) {
		try {
			int xal = 0;
			// Bit 1 centres on cx and bit 8 right-aligns; with both set the text moves left by one
			// and a half widths.
			if ((mode & 1) > 0)
				cx -= (stringWidth2(text) >> 1);
			if ((mode & 8) > 0)
				cx -= stringWidth2(text);
			for (int i = 0; i < text.length(); i++) {
				int charIndex;
				if ((charIndex = (int) (text.charAt(i) - 32)) < 0 || charIndex >= charWidths.length)
					continue;
				if (drawit) {
					// Each fontIndex colour image is loaded on first use and then kept.
					if (digitImages[fontIndex] == null)
						digitImages[fontIndex] = loadFont2(fontColors[fontIndex][0], fontColors[fontIndex][1], false);
					drawGlyph(g, digitImages[fontIndex], charIndex, cx + xal, cy + 2);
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

	static final void insertScore() 
	{
		// lastTimes holds 10 values in descending order; a value not above the lowest is dropped,
		// otherwise it replaces the last slot and bubbles up until a swap fails.
		if (money <= lastTimes[9]) 
			return; 
		
		boolean swapped  = true;
		int j = 9;
		lastTimes[9] = money;
		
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
	
	static final void resetGame() 
	{
		try 
		{
			// If deleting the store throws, only paused has been set and every other field keeps
			// its value.
			paused = true;
			RecordStore.deleteRecordStore("BlockBreaker");
			levelNumber = 0;
			soundEnabled = true;
			ownedMask = 0;
			// Bits 0 and 1 of ownedMask are always owned after a reset.
			ownedMask |= 0x01;
			ownedMask |= 0x02;
			money = 100L;
			ballSpeed = 0;
			gameMode = 0;
			atTitle = false;

			Config.enabled = false;
			doubledBonus = false;
			lives = 10;
			for (int i = 0; i <= 13; i++)
				powerupSeen[i] = false;
			for (int i = 0; i < 50; i++)
				levelCleared[i] = false;
			
			for (int i = 0; i < 5; i++) 
				powerUpActive[i] = clearedLevels[i] = false;
			
			canContinue = false;
			introShown = false;
			creditsShown = false;
			bestTierUnlocked = 0;
			levelNumber = 0;
		} 
		catch (Exception e) 
		{
			System.out.println(new StringBuffer().append("")
				.append(e).append(": can't delete record").toString());
		}
	}

	static final void loadGame() 
	{
		byte[] updateInfoData = new byte[500];
		try
		{
			RecordStore rs;

			if ((rs = RecordStore.openRecordStore("BlockBreaker", true)).getNumRecords() > 0) 
			{
				rs.getRecord(1, updateInfoData, 0);
				int dataPtr = 0; // byte position in buffer
				// Record 1 must start with version 1, otherwise everything is reset; this layout
				// reads 143 bytes of the 500-byte buffer.
				int version = updateInfoData[dataPtr++];
				
				if (version != 1) 
				{
					rs.closeRecordStore();
					resetGame();
					return;
				}
				levelNumber = updateInfoData[dataPtr++];
				dataPtr++;
				soundEnabled = (updateInfoData[dataPtr++] != 0);
				dataPtr++;
				int i = 0; 
				
				for (; i < 4; i++)
					ownedMask |= (updateInfoData[dataPtr++] & 0xff) << (8*i);
				
				for(i = 0; i < 4; i++)
					money |= (updateInfoData[dataPtr++] & 0xff)<<(8*i);
				
				for (i = 0; i <= 13; i++) 
					powerupSeen[i] = (updateInfoData[dataPtr++] != 0);
				for (i = 0; i < 10; i++)
					lastTimes[i] = 0L;
				
				for (i = 0; i < 10; i++)
				{
					for(int j = 0; j < 4; j++)
					{
						lastTimes[i] <<= 8;
						lastTimes[i] |= (long)(updateInfoData[dataPtr++] & 0xff);
					}
				}
				
				for(i = 0; i < 50; i++) 
					levelCleared[i] =(updateInfoData[dataPtr++] != 0);
				
				dataPtr++;
				
				for (i = 0; i < 5; i++) 
				{
					powerUpActive[i] = updateInfoData[dataPtr++] != 0;
					clearedLevels[i] = updateInfoData[dataPtr++] != 0;
				}
				
				canContinue = updateInfoData[dataPtr++] != 0;
				introShown = updateInfoData[dataPtr++] != 0;
				creditsShown = updateInfoData[dataPtr++] != 0;
				

				for (i = 0; i < 4; i++)
					bestTierUnlocked |= (updateInfoData[dataPtr++] & 0xff) << (8*i);
				
				atTitle = updateInfoData[dataPtr++] != 0;
				Config.enabled = updateInfoData[dataPtr++] != 0;
				doubledBonus = updateInfoData[dataPtr++] != 0;
				lives = updateInfoData[dataPtr++];
				
				for (i = 0; i < 4; i++)
					gameMode |= (updateInfoData[dataPtr++] & 0xff) << (8*i);
			} 
			else 
				paused = true;
			
			if (bestTierUnlocked == 0)
				paused = true;
			
			rs.closeRecordStore();
		} 
		catch (Exception e) 
		{
			System.out.println(new StringBuffer().append("")
				.append(e).append(": loading failed").toString());
		}
		// Runs even after a load failure, so ownedMask never leaves here as 0.
		if (ownedMask == 0) 
		{
			paused = true;
			ownedMask |= 0x01;
			ownedMask |= 0x02;
		}
	}
	
	// integer square root by Newton's iteration
	public static final int isqrt(int n) 
	{
		// Precedence makes this (1 + n) >> 1; for n = 10 the roots go 5, 3, 3, and the final loop
		// lowers any overshoot so root * root <= n, giving 3.
		int root = 1 + n / 1 >> 1;
		int prev;
		for (prev = 1; Math.abs(root - prev) > 1; prev = root, root = root + n / prev >> 1)
			;
		while (root * root > n)
			root--;
		return root;
	}

	GameCanvas() 
	{
		// The game loop thread starts as soon as the canvas is constructed.
		new Thread(this).start();
	}

	protected final void keyPressed(int keyCode) 
	{
		keysHeld2 |= keyToMask(keyCode);
	}

	protected final void keyRepeated(int keyCode) 
	{
		keysHeld2 |= keyToMask(keyCode);
	}

	protected final void keyReleased(int keyCode) 
	{
		// A key already seen by a frame is cleared at once; a key pressed and released between two
		// frames is only queued, so it still counts as pressed for one frame before
		// clearReleasedKeys drops it.
		GameTables.hudIcon = false;
		if ((itemFlags & keyToMask(keyCode)) != 0) { 
			keysHeld2 &= ~keyToMask(keyCode);return; 
		} else {
			keysReleased |= keyToMask(keyCode);
		}
	}

	/**
	 * Unknown codes map to 0 and leave every mask unchanged; 35, 42 and 48..57 are the MIDP codes
	 * for '#', '*' and '0'..'9'.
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
		keysPressed = ~itemFlags & keysHeld2;itemFlags = keysHeld2;
	}

	private void clearReleasedKeys() 
	{
		keysHeld2 &= ~keysReleased;keysReleased = 0;
	}

	public final void loadLevels() {
		try {
			InputStream is = random.getClass().getResourceAsStream("/levels.dat");
			byte[] tmpbuf = new byte[2];
			is.read(tmpbuf);
			levelCount = readShort(tmpbuf);
			levelData = new int[levelCount];
			tmpbuf = new byte[4];
			for (int i = 0; i < levelCount; i++) {
				is.read(tmpbuf);
				levelData[i] = readInt(tmpbuf);
			}
			is.close();
		}
		catch(Exception e){}
	}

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

	public final void enterState() 
	{
		// All key masks are cleared so keys held on the previous screen do not act on the next
		// one.
		itemFlags = 0;keysPressed = 0;keysHeld2 = 0;keysReleased = 0;
		previousState = gameState;
		transitionPending = true;lastScreen = gameState;
		if (gameState == 5) {
			setPaused(true);
			gameState = 7;
		}
	}

	public final void run()
	{
		while (gameState != 0) {
			Thread.yield();
			if (needsRedraw2) {
				forceRedraw = true;
				needsRedraw2 = false;
			}
			long currentTime = System.currentTimeMillis();
			// Time spent away is subtracted from elapsedTime once, clamped at 0; on the very first
			// frame the delta is 0.
			long frameStart = currentTime;if (resumeTimer) {
				int deltaMs = (int)(frameStart - lastFrameTime2);
				if (lastFrameTime2 == 0L) {
					deltaMs = 0;
					lastFrameTime2 = frameStart;
				}
				elapsedTime -= (long)deltaMs;
				if (elapsedTime < 0L)
					elapsedTime = 0;
				resumeTimer = false;
			}
			lastFrameTime2 = currentTime;
			if (!transitionPending) {
				// Collect garbage when less than 0x20000 bytes (128 KiB) are free.
				if (Runtime.getRuntime().freeMemory() < 0x20000L) 
					Runtime.getRuntime().gc();
				repaint();
				serviceRepaints();
				setLabels(statusText, bottomText);
			}
			// Waits out the rest of a frameDelayMs frame (50 ms gives at most 20 frames per
			// second); states 11, 13 and 14 run without this wait.
			forceRedraw = false;while (System.currentTimeMillis() - frameStart < (long) frameDelayMs
				&& gameState != 11 && gameState != 14 && gameState != 13)
				Thread.yield();
		}
		if (gameState == 0) 
		{
			try 
			{
				Display.getDisplay(cMIDlet.midlet).setCurrent(null);
				((MIDlet) cMIDlet.midlet).notifyDestroyed();
			} 
			catch (Exception e) 
			{
				System.err.println("error closing,.,,,");
			}
		}
		
		System.gc();
	}

	public final void paint(Graphics g) 
	{
		Dispatcher.update();
		// The painting flag stops a nested paint from consuming key edges twice.
		if(!painting && !transitionPending) 
		{
			painting = true;
			if (comboCount >= 1 && gameState == 5) 
				statusText = "";
			updateKeyState();
			
			// While bit 22 is held, bit 21 is queued for release at the end of this frame, so it
			// cannot stay held.
			if((itemFlags & (1 << 22)) != 0) 
				pausePressed = true;
			else 
				pausePressed = false;
			
			drawScreen(g);
			if(pausePressed) 
				keysReleased |= (1 << 21);
			clearReleasedKeys();
			painting = false;
			g.setClip(0, 0, 150, 160);
			g.setColor(255,255,255);
			g.fillRect(0,128,128,50);
		}
	}
}
