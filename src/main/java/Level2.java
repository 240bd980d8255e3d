/*
 * Holds the brick grid of one playfield and everything that changes it: ball collision, the rules
 * for each tile hit, delayed chain explosions, spreading reveal effects, spawner tiles, a
 * gold-bonus payout and a cached drawing of the grid. Positions are in world units of 1/256 pixel,
 * where a cell is 2560 by 1280 units (10 by 5 pixels) and the grid is shifted by 2304 and 3328.
 * Cell arguments are world cells; array indexes are those cells minus originX and originY.
 * loadLevel must run first, since it builds the grids, spawn slots and renderedTiles that the
 * other methods index. Collision calls reach interactTile, which may feed the explosion queue, the
 * spawn slots or the active item; processQueue, updateSpawners and updateActiveItem advance those
 * on later calls, and draw raises bonusReady for updateBonus.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Level2
{
	/**
	 * Counts updateBonus calls since the bonus began; it is reset to 0 when the bonus pays out or
	 * a level loads.
	 */
	static int phaseTimer;

	/**
	 * Cell offset of the loaded map within the world cell grid, read from the level header and
	 * subtracted from world cells before indexing the arrays.
	 */
	static int originX;
	static int originY;
	/**
	 * Map size in cells; every grid is indexed [column][row] within these bounds.
	 */
	static int mapWidth;
	static int mapHeight;

	/**
	 * Corner bits from the last collision test: 8 top-left, 4 top-right, 2 bottom-left, 1
	 * bottom-right; 15 means all four probes overlap.
	 */
	byte collisionMask;
	/**
	 * Frame last painted for each cell into levelImage; draw repaints a cell only when this
	 * differs from its tile id.
	 */
	byte[][] renderedTiles;
	/**
	 * Hits left per cell; only tile 4 starts with a count (25).
	 */
	static byte[][] hitPoints;
	byte[][] tileGrid;
	/**
	 * Per-cell value handed to spawnPickup when the cell is cleared; updateActiveItem also reads
	 * values of 30 and up as hidden tiles.
	 */
	byte[][] itemGrid;

	/**
	 * Up to 20 spawner slots, each holding the local column and row of a hit tile 25 to 27.
	 */
	int[][] spawnCells;
	/**
	 * Tick count per spawner slot; -1 marks a free slot and 0 a slot just claimed by interactTile.
	 */
	int[] spawnTimers;

	/**
	 * Ring of 3-byte entries (x, y, countdown) in world cells, indexed modulo 256; an entry with x
	 * of -1 closes a batch. The 259-byte length gives an entry starting at index 255 room for its
	 * y and countdown.
	 */
	byte[] eventQueue;
	int queueHead, queueTail;

	/**
	 * Frames left before tile 28 can fire again; draw lowers it once per call.
	 */
	static int cooldown;

	/**
	 * hasSpecialTile is set when the item layer holds value 21; bonusReady is set by draw once
	 * every gold tile has been struck.
	 */
	static boolean hasSpecialTile, bonusReady;

	Sprite tileSprite;

	/**
	 * Number of non-zero tile cells plus non-zero item cells in a level read from file.
	 */
	static int nonEmptyCount = 0;

	Actor tileRenderer;

	/**
	 * The spreading effect started by tiles 20 to 22 or 24: kind is the tile id minus 20 (-1 when
	 * idle), X and Y are local cells, and the radius grows on each updateActiveItem call.
	 */
	static byte activeItemKind, activeItemX, activeItemY;
	static byte activeItemRadius;

	/**
	 * Both are set by draw to the number of non-empty cells other than tiles 4, 16 and 17.
	 */
	static int occupiedCount, occupiedTotal;

	/**
	 * Scratch space for collideWithGrid: the tile, column and row under each of the ball's four
	 * probes, in the order of mask bits 8, 4, 2, 1.
	 */
	byte[] cornerTiles;
	int[] cornerX, cornerY;

	/**
	 * Off-screen copy of the grid, shared by all instances and created by the first constructor.
	 */
	private static Image levelImage;
	private static Graphics levelGraphics;

	/**
	 * Returns the quarter around (px, py) where (xp, yp) lies: bit 1 is set when the point is to
	 * the right, bit 2 when it is below, so 0 is upper left and 3 lower right; points on a center
	 * line count as left or above.
	 */
	static final int quadrant(int xp, int yp, int px, int py)
	{
		int result = 0;
		if (yp > py) result += 2;
		if (xp > px) result += 1;
		return result;
	}

	/**
	 * Tests four probe points of the ball against a box given in the frame shifted by 2304 and
	 * 3328. The probes sit 256 units (one pixel) in from the left and top and at size from them.
	 * On any partial overlap it bounces the ball and returns true.
	 */
	final boolean collideInRect(Level ball, int boxX, int boxY, int boxWidth, int boxHeight)
	{
		int leftX = ball.x - ball.radius - 2304;
		int topY = ball.y - ball.radius - 3328;
		final int nearOffset = 256;
		boolean collision = false;
		// Rejects at once when the probe span cannot reach the box.
		if (leftX + ball.size >= boxX && leftX + nearOffset < boxX + boxWidth)
		{
			if (topY + nearOffset + ball.size >= boxY && topY < (boxY + boxHeight))
			{
				boolean insideX = (leftX + nearOffset >= boxX && leftX + nearOffset <= boxX + boxWidth);
				boolean insideY = (topY + nearOffset >= boxY && topY + nearOffset <= boxY + boxHeight);
				// Each probe sets its bit when it lies in the box, edges included.
				collisionMask = (byte) ((insideX && insideY ? 8 : 0));
				insideX = (leftX + ball.size >= boxX && leftX + ball.size <= boxX + boxWidth);
				insideY = (topY + nearOffset >= boxY && topY + nearOffset <= boxY + boxHeight);
				if (insideX && insideY) collisionMask |= 4;
				insideX = (leftX + nearOffset >= boxX && leftX + nearOffset <= boxX + boxWidth);
				insideY = (topY + ball.size >= boxY && topY + ball.size <= boxY + boxHeight);
				if (insideX && insideY) collisionMask |= 2;
				insideX = (leftX + ball.size >= boxX && leftX + ball.size <= boxX + boxWidth);
				insideY = (topY + ball.size >= boxY && topY + ball.size <= boxY + boxHeight);
				if (insideX && insideY) collisionMask |= 1;
				if (collisionMask == 0)
				{
					collision = false;
				}
				else if (collisionMask == 15)
				{
					// fully inside: step back along the velocity and test again
					int distance = GameCanvas.isqrt(ball.vx * ball.vx + ball.vy * ball.vy);
					// Scales the velocity to a length of 256 (one pixel): for vx 300 and vy 400
					// the length is 500, so the ball steps back 153 and 204 units; the recursion
					// repeats until some probe is outside.
					int normalizedX = (int) ((long) (ball.vx << 8) / distance);
					int normalizedY = (int) ((long) (ball.vy << 8) / distance);
					ball.x -= normalizedX;
					ball.y -= normalizedY;
					collideInRect(ball, boxX, boxY, boxWidth, boxHeight);
					return true;
				}
				else
				{
					// A partial overlap bounces according to which corners are inside, using the
					// box size.
					ball.bounce(collisionMask, boxWidth, boxHeight);
					return true;
				}
			}
		}
		return collision;
	}

	/**
	 * Probes the same four corners against grid cells, hits each distinct non-empty cell found,
	 * bounces the ball once with the combined mask and returns true on any contact.
	 */
	final boolean collideWithGrid(Level ball)
	{
		int[] directions = new int[4];
		int leftX = ball.x - ball.radius - 2304;
		int topY = ball.y - ball.radius - 3328;
		// Runs only when the probe span reaches the map's cell range; columns are 2560 units wide
		// and rows 1280 high.
		if ((leftX + ball.size) / 2560 >= (originX) && (leftX + 256) / 2560 < ((originX) + mapWidth) &&
				(topY + 256 + ball.size) / 1280 >= originY && topY / 1280 < ((originY) + mapHeight))
		{
			cornerX[0] = (leftX + 256) / 2560;
			cornerY[0] = (topY + 256) / 1280;
			cornerTiles[0] = tileAt(cornerX[0], cornerY[0]);
			collisionMask = (byte) ((cornerTiles[0] != 0 ? 8 : 0));
			if (cornerTiles[0] != 0)
			{
				// Records from which side of the cell center the corner came, using its position
				// one step earlier (position minus velocity); interactTile uses this for the
				// one-sided tiles 12 to 15.
				directions[0] = quadrant(leftX - ball.vx + 256, topY - ball.vy + 256, cornerX[0] * 2560 + 1280, cornerY[0] * 1280 + 640);
			}
			cornerX[1] = (leftX + ball.size) / 2560;
			cornerY[1] = (topY + 256) / 1280;
			cornerTiles[1] = tileAt(cornerX[1], cornerY[1]);
			collisionMask |= (byte) ((cornerTiles[1] != 0 ? 4 : 0));
			if (cornerTiles[1] != 0)
			{
				directions[1] = quadrant(leftX - ball.vx + ball.size, topY - ball.vy + 256, cornerX[1] * 2560 + 1280, cornerY[1] * 1280 + 640);
			}
			cornerX[2] = (leftX + 256) / 2560;
			cornerY[2] = (topY + ball.size) / 1280;
			cornerTiles[2] = tileAt(cornerX[2], cornerY[2]);
			collisionMask |= (byte) ((cornerTiles[2] != 0 ? 2 : 0));
			if (cornerTiles[2] != 0)
			{
				directions[2] = quadrant(leftX - ball.vx + 256, topY - ball.vy + ball.size, cornerX[2] * 2560 + 1280, cornerY[2] * 1280 + 640);
			}
			cornerX[3] = (leftX + ball.size) / 2560;
			cornerY[3] = (topY + ball.size) / 1280;
			cornerTiles[3] = tileAt(cornerX[3], cornerY[3]);
			collisionMask |= (byte) ((cornerTiles[3] != 0 ? 1 : 0));
			if (cornerTiles[3] != 0)
			{
				directions[3] = quadrant(leftX - ball.vx + ball.size, topY - ball.vy + ball.size, cornerX[3] * 2560 + 1280, cornerY[3] * 1280 + 640);
			}
			if (collisionMask == 0)
			{
				return false;
			}
			// A ball of size exactly 2561 skips the step-back and goes straight to the hits.
			if (collisionMask == 15 && ball.size != 2561)
			{
				// fully inside: step back along the velocity and test again
				int distance = GameCanvas.isqrt(ball.vx * ball.vx + ball.vy * ball.vy);
				int normalizedX = (int) ((long) (ball.vx << 8) / distance);
				int normalizedY = (int) ((long) (ball.vy << 8) / distance);
				ball.x -= normalizedX;
				ball.y -= normalizedY;
				collideWithGrid(ball);
				return true;
			}
			// Probes on the same cell are handled once: corner 1 is skipped when it shares corner
			// 0's cell, corner 2 likewise, and corner 3 when it shares the cell of corner 1 or 2.
			// Only positive ids are hit, though the mask counts any non-zero id. A size of 2560 or
			// more counts as a hit from above.
			if (cornerTiles[0] > 0) ball.hits += interactTile(cornerX[0], cornerY[0], ball.size >= 2560, directions[0], ball.bullet, true);
			if (cornerTiles[1] > 0 &&
					(cornerX[0] != cornerX[1] || cornerY[0] != cornerY[1]))
			{
				ball.hits += interactTile(cornerX[1], cornerY[1], ball.size >= 2560, directions[1], ball.bullet, true);
			}
			if (cornerTiles[2] > 0 &&
					(cornerX[0] != cornerX[2] || cornerY[0] != cornerY[2]))
			{
				ball.hits += interactTile(cornerX[2], cornerY[2], ball.size >= 2560, directions[2], ball.bullet, true);
			}
			if (
				(cornerTiles[3] > 0 &&
					(cornerX[1] != cornerX[3] || cornerY[1] != cornerY[3])
				) && (
					cornerX[2] != cornerX[3] || cornerY[2] != cornerY[3]
				))
			{
				ball.hits += interactTile(cornerX[3], cornerY[3], ball.size >= 2560, directions[3], ball.bullet, true);
			}
			// The bounce uses one cell's size as the box size.
			ball.bounce(collisionMask, 2560, 1280);
			return true;
		}
		return false;
	}

	/**
	 * Returns the tile at a world cell, or 0 off the map, so probes outside count as empty.
	 */
	final byte tileAt(int x, int y)
	{
		int localX = x - originX;
		int localY = y - originY;
		if (localX >= 0 && localX < mapWidth && localY >= 0 && localY < mapHeight)
		{
			return tileGrid[localX][localY];
		}
		return 0;
	}

	/**
	 * Applies one hit to the tile at world cell (x, y), which must lie on the map, and returns a
	 * weight the caller adds to the ball's hits: 1 for ordinary hits, 4 for tile 4 and for a
	 * blocked one-sided tile, 0 for most special tiles. dir is a quadrant value, and bullet hits
	 * do not trigger tiles 28 and 29.
	 */
	final int interactTile(int x, int y, boolean above, int dir, boolean bullet, boolean byBall)
	{
		// With byBall set, a hit also counts as "above" when ball 0 has size 2560 or more or
		// power time is running, unless power is blocked.
		if (byBall) above = (above || (GameCanvas.balls[0].size >= 2560 || GameTables.powerTime > 0) && !GameTables.powerBlocked);
		int hits = 0;

		switch (tileGrid[x - originX][y - originY])
		{
			// Tile 6 pays 600 times the multiplier and then falls through to the shared branch,
			// which adds 300 more; with difficultyMul 2 it pays 1200 + 600 = 1800.
			case 6:
				GameCanvas.money += (600 * GameCanvas.difficultyMul);
			case 1:
			case 9:
			case 16:
			case 17:
				if (tileGrid[x - originX][y - originY] == 16)
				{
					// The new tile is placed while this cell is still occupied, so it cannot land
					// on the same cell.
					placeRandomTile(16);
					if (!GameCanvas.bonusPlay) GameCanvas.money += 15;
				}
				else if (tileGrid[x - originX][y - originY] == 17)
				{
					if (!GameCanvas.bonusPlay) GameCanvas.money += 15;
				}
				else
				{
					GameCanvas.money += (300 * GameCanvas.difficultyMul);
				}

				// Pickups appear at the cell's bottom center: half a cell right of its left edge,
				// at the top edge of the next row.
				GameCanvas.spawnPickup(itemGrid[x - originX][y - originY], x * 2560 + 2304 + 1280, (y + 1) * 1280 + 3328);
				tileGrid[x - originX][y - originY] = 0;
				itemGrid[x - originX][y - originY] = 0;

				{
					Actor p = new Actor(Sprite.sprites[37]);
					p.setAnimation(0);
					p.setPosition(x * 2560 + 1280 + 2304, y * 1280 + 640 + 3328);
					GameCanvas.addSprite(p);
				}

				hits++;
				Dispatcher.playSound(7, 1);
				break;
			case 4:
				// Every hit costs one of the 25 points. The tile breaks when the hit counts as
				// from above, or outside the title screen once the points reach 0, and then pays
				// 900 times the multiplier.
				hitPoints[x - originX][y - originY]--;
				if (above || hitPoints[x - originX][y - originY] <= 0 && !GameCanvas.atTitle)
				{
					GameCanvas.spawnPickup(itemGrid[x - originX][y - originY], x * 2560 + 2304 + 1280, (y + 1) * 1280 + 3328);
					Actor p = new Actor(Sprite.sprites[37]);
					p.setAnimation(0);
					p.setPosition(x * 2560 + 1280 + 2304, y * 1280 + 640 + 3328);
					GameCanvas.addSprite(p);
					tileGrid[x - originX][y - originY] = 0;
					itemGrid[x - originX][y - originY] = 0;
					GameCanvas.money += (900 * GameCanvas.difficultyMul);
				}
				else
				{
					// A surviving tile shows animation 6 of the tile sprite at its top-left
					// corner.
					Actor p = new Actor(tileSprite);
					p.setAnimation(6);
					p.setPosition(x * 2560 + 2304, y * 1280 + 3328);
					GameCanvas.addSprite(p);
				}
				Dispatcher.playSound(8, 1);
				return 4;
			case 2:
				// A hit from above destroys tile 2 for 600 times the multiplier; a plain hit turns
				// it into tile 6.
				if (above)
				{
					GameCanvas.money += (600 * GameCanvas.difficultyMul);
					GameCanvas.spawnPickup(itemGrid[x - originX][y - originY], x * 2560 + 2304 + 1280, (y + 1) * 1280 + 3328);
					itemGrid[x - originX][y - originY] = 0;
					tileGrid[x - originX][y - originY] = 0;
					{
						Actor p;
						(p = new Actor(Sprite.sprites[37])).setAnimation(0);
						p.setPosition(x * 2560 + 1280 + 2304, y * 1280 + 640 + 3328);
						GameCanvas.addSprite(p);
					}
					hits++;
					Dispatcher.playSound(7, 1);
				}
				else
				{
					if (tileGrid[x - originX][y - originY] == 23)
					{
						tileGrid[x - originX][y - originY] = 11;
					}
					else
					{
						tileGrid[x - originX][y - originY] = 6;
					}
					++hits;
					Dispatcher.playSound(7, 1);
				}
				break;
			case 3:
				// Tile 3 starts its own batch of one explosion, closed by the -1 terminator so
				// that processQueue handles it on its next call.
				queueExplosion(x, y);
				queueExplosion(-1, -1);
				return 1;
			case 11:
			case 23:
				// A hit from above destroys tile 23 or 11 for 900 times the multiplier. Plain hits
				// step them down, 23 to 11 and 11 to 6, so a 23 hit plainly goes on the third hit
				// and pays tile 6's 900.
				if (above)
				{
					if (tileGrid[x - originX][y - originY] == 2)
					{
						GameCanvas.money += (600 * GameCanvas.difficultyMul);
					}
					else
					{
						GameCanvas.money += (900 * GameCanvas.difficultyMul);
					}
					GameCanvas.spawnPickup(itemGrid[x - originX][y - originY], x * 2560 + 2304 + 1280, (y + 1) * 1280 + 3328);
					itemGrid[x - originX][y - originY] = 0;
					tileGrid[x - originX][y - originY] = 0;
					{
						Actor p;
						(p = new Actor(Sprite.sprites[37])).setAnimation(0);
						p.setPosition(x * 2560 + 1280 + 2304, y * 1280 + 640 + 3328);
						GameCanvas.addSprite(p);
					}

					hits++;
					Dispatcher.playSound(7, 1);
				}
				else
				{
					if (tileGrid[x - originX][y - originY] == 23)
					{
						tileGrid[x - originX][y - originY] = 11;
					}
					else
					{
						tileGrid[x - originX][y - originY] = 6;
					}
					++hits;
					Dispatcher.playSound(7, 1);
				}
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				// One-sided tiles break on a hit from above or when the corner came from their
				// side: 12 from the left, 13 from the right, 14 from above (dir 0 or 1), 15 from
				// below (dir 2 or 3). Otherwise they only add 4 to the hits.
				if (above || (tileGrid[x - originX][y - originY] == 12 && (dir & 1) == 0) || (tileGrid[x - originX][y - originY] == 13 && (dir & 1) != 0) || (tileGrid[x - originX][y - originY] == 14 && dir < 2) || (tileGrid[x - originX][y - originY] == 15 && dir > 1))
				{
					GameCanvas.spawnPickup(itemGrid[x - originX][y - originY], x * 2560 + 2304 + 1280, (y + 1) * 1280 + 3328);
					{
						Actor p;
						(p = new Actor(Sprite.sprites[37])).setAnimation(0);
						p.setPosition(x * 2560 + 1280 + 2304, y * 1280 + 640 + 3328);
						GameCanvas.addSprite(p);
					}
					tileGrid[x - originX][y - originY] = 0;
					itemGrid[x - originX][y - originY] = 0;
					GameCanvas.money += (750 * GameCanvas.difficultyMul);
				}
				else
				{
					hits += 4;
				}
				Dispatcher.playSound(7, 1);
				break;
			case 18:
				// Gold tile 18 becomes struck gold 19, which stays until the bonus pays it out.
				tileGrid[x - originX][y - originY] = 19;
				Dispatcher.playSound(7, 1);
				break;
			case 20:
			case 21:
			case 22:
			case 24:
				// Starts the spreading effect from this cell; tile 24 gives kind 4, which
				// updateActiveItem treats as a row sweep. A newer tile of this group replaces any
				// effect still running.
				activeItemKind = (byte) (tileGrid[x - originX][y - originY] - 20);
				activeItemX = (byte) (x - originX);
				activeItemY = (byte) (y - originY);
				activeItemRadius = 1;

				System.out.println("_item[x - _x][y - _y] = " + itemGrid[x - originX][y - originY]);

				GameCanvas.spawnPickup(itemGrid[x - originX][y - originY], x * 2560 + 2304 + 1280, (y + 1) * 1280 + 3328);
				tileGrid[x - originX][y - originY] = 0;

				{
					Actor p;
					(p = new Actor(Sprite.sprites[37])).setAnimation(0);
					p.setPosition(x * 2560 + 1280 + 2304, y * 1280 + 640 + 3328);
					GameCanvas.addSprite(p);
				}

				tileGrid[x - originX][y - originY] = 0;
				itemGrid[x - originX][y - originY] = 0;

				Dispatcher.playSound(11, 1);
				GameCanvas.money += (300 * GameCanvas.difficultyMul);
				break;
			case 25:
			case 26:
			case 27:
				// Spawner tiles stay in place: a cell already held by an active slot is ignored,
				// otherwise the first free slot is claimed with tick 0. With all 20 slots busy the
				// hit does nothing.
				for (int i = 0; i < 20; i++)
				{
					if (spawnTimers[i] >= 0 && spawnCells[i][0] == x - originX && spawnCells[i][1] == y - originY)
					{
						return 0;
					}
				}
				for (int i = 0; i < 20; i++)
				{
					if (spawnTimers[i] < 0)
					{
						spawnTimers[i] = 0;
						spawnCells[i][0] = x - originX;
						spawnCells[i][1] = y - originY;
						return 0;
					}
				}
				break;
			case 28:
				// Tile 28 copies balls only on non-bullet hits and then stays off for 10 draw
				// calls.
				if (cooldown == 0 && !bullet)
				{
					GameCanvas.spawnCopies(3, true);
					cooldown = 10;
				}
				break;
			case 29:
				if (!bullet) GameCanvas.updateStages();
				break;
		}
		return hits;
	}

	/**
	 * Advances the spreading effect by one step per call and ends it, setting kind back to -1,
	 * once the radius exceeds both map dimensions.
	 */
	final void updateActiveItem()
	{
		if (activeItemKind < 0)
		{
			return;
		}
		Dispatcher.playSound(11, 1);

		// Kind 4 clears the cells at distances radius and radius + 1 on each side of its row, with
		// no pickups or money, then moves out by 2. From column 5 the first call clears 3, 4, 6
		// and 7, and the next clears 1, 2, 8 and 9.
		if (activeItemKind == 4)
		{
			if (activeItemX - activeItemRadius >= 0)
			{
				tileGrid[activeItemX - activeItemRadius][activeItemY] = 0;
			}
			if (activeItemX - activeItemRadius - 1 >= 0)
			{
				tileGrid[activeItemX - activeItemRadius - 1][activeItemY] = 0;
			}
			if (activeItemX + activeItemRadius < mapWidth)
			{
				tileGrid[activeItemX + activeItemRadius][activeItemY] = 0;
			}
			if (activeItemX + activeItemRadius + 1 < mapWidth)
			{
				tileGrid[activeItemX + activeItemRadius + 1][activeItemY] = 0;
			}
			activeItemRadius += 2;
		}

		else
		{

			GameCanvas.fullRepaint = true;
			// Other kinds rescan the whole square within radius on each call. Hidden values 30 +
			// 10 * kind through 38 + 10 * kind become tiles (offsets 0 to 8 give 1, 2, 23, 3, 12,
			// 13, 14, 15, 0) and are cleared so later passes skip them. For kind 1, an item of 43
			// turns into tile 3.
			for (int ny = 0; ny < mapHeight; ny++)
			{
				for (int nx = 0; nx < mapWidth; nx++)
				{
					if (Math.abs(activeItemX - nx) <= activeItemRadius && Math.abs(activeItemY - ny) <= activeItemRadius)
					{
						if (itemGrid[nx][ny] >= 30 + 10 * activeItemKind && itemGrid[nx][ny] < 30 + 10 * (activeItemKind + 1))
						{
							switch (itemGrid[nx][ny] - (30 + 10 * activeItemKind))
							{
								case 0:
									tileGrid[nx][ny] = 1;
									break;
								case 1:
									tileGrid[nx][ny] = 2;
									break;
								case 2:
									tileGrid[nx][ny] = 23;
									break;
								case 3:
									tileGrid[nx][ny] = 3;
									break;
								case 4:
									tileGrid[nx][ny] = 12;
									break;
								case 5:
									tileGrid[nx][ny] = 13;
									break;
								case 6:
									tileGrid[nx][ny] = 14;
									break;
								case 7:
									tileGrid[nx][ny] = 15;
									break;
								case 8:
									tileGrid[nx][ny] = 0;
									break;
							}
							itemGrid[nx][ny] = 0;
						}
						else if (itemGrid[nx][ny] >= 60 + 10 * activeItemKind && itemGrid[nx][ny] < 60 + 10 * (activeItemKind + 1))
						{
							switch (itemGrid[nx][ny] - (60 + 10 * activeItemKind))
							{
								case 0:
									tileGrid[nx][ny] = 9;
									itemGrid[nx][ny] = 14;
									break;
								case 1:
									tileGrid[nx][ny] = 9;
									itemGrid[nx][ny] = 13;
									break;
								case 2:
									tileGrid[nx][ny] = 9;
									itemGrid[nx][ny] = 8;
									break;
								case 3:
									tileGrid[nx][ny] = 9;
									itemGrid[nx][ny] = 6;
									break;
							}
						}
					}
				}
			}
			activeItemRadius++;
		}
		if (activeItemRadius > mapWidth && activeItemRadius > mapHeight)
		{
			activeItemKind = -1;
		}
	}

	/**
	 * Queues every non-empty cell within radius of world cell (x, y), except tile 4 and cells off
	 * the map, and returns true if at least one of them was not already waiting.
	 */
	final boolean chainExplode(int x, int y, int radius)
	{
		boolean exploded = false;
		int localX = x - originX;
		int localY = y - originY;
		for (int dy = -radius; dy <= radius; dy++)
		{
			for (int dx = -radius; dx <= radius; dx++)
			{
				if (localX + dx >= 0 && localX + dx < mapWidth && localY + dy >= 0 && localY + dy < mapHeight && tileGrid[localX + dx][localY + dy] != 0 && tileGrid[localX + dx][localY + dy] != 4)
				{
					exploded |= queueExplosion(localX + dx + originX, localY + dy + originY);
				}
			}
		}
		return exploded;
	}

	/**
	 * Appends a world cell to the explosion ring and returns true, or returns false when that cell
	 * is already waiting between head and tail. A call with x of -1 always appends a batch
	 * terminator. Coordinates are stored as bytes.
	 */
	final boolean queueExplosion(int x, int y)
	{
		if (x != -1 && queueHead != queueTail)
		{
			// Without wrap, the waiting entries run straight from head to tail; with wrap, the
			// scan runs past 255 and masks each index.
			if (queueHead < queueTail)
			{
				for (int i = queueHead; i < queueTail; i += 3)
				{
					if (eventQueue[i] == x && eventQueue[i + 1] == y)
					{
						return false;
					}
				}
			}
			else
			{
				for (int i = queueHead; i <= 255 + queueTail; i += 3)
				{
					if (eventQueue[i & 255] == x && eventQueue[(i & 255) + 1] == y)
					{
						return false;
					}
				}
			}
		}
		// each entry is x, y and a countdown
		eventQueue[queueTail] = (byte) x;
		eventQueue[queueTail + 1] = (byte) y;
		eventQueue[queueTail + 2] = 2;
		queueTail = (queueTail + 3) & 255;
		return true;
	}

	/**
	 * Explodes the oldest batch, from head up to its -1 terminator, then moves head past it. Cells
	 * queued along the way land after that terminator and get their own terminator, so each chain
	 * step happens one call later. The walk stops only at an x of -1, so every batch must be
	 * closed with queueExplosion(-1, -1).
	 */
	final void processQueue()
	{
		int n = queueHead;
		boolean chained = false;
		for (; eventQueue[n] != -1; n = (n + 3) & 255)
		{
			// An entry explodes only while its countdown still holds the 2 that queueExplosion
			// wrote.
			if (eventQueue[n + 2] == 2)
			{
				byte cellX = eventQueue[n];
				byte cellY = eventQueue[n + 1];
				// For tile 3 the 3x3 scan always finds the cell itself, so chainExplode runs at
				// least once and queues the nearby cells; repeat calls return false for cells
				// already waiting.
				if (tileGrid[cellX - originX][cellY - originY] == 3)
				{
					for (int j = -1; j <= 1; j++)
					{
						for (int k = -1; k <= 1; k++)
						{
							if (cellX + k - originX >= 0 && cellX + k - originX < mapWidth && cellY + j - originY >= 0 && cellY + j - originY < mapHeight && tileGrid[cellX + k - originX][cellY + j - originY] == 3)
							{
								chained |= chainExplode(cellX, cellY, 1);
							}
						}
					}
				}
				// Tiles 20 to 22 caught in a blast start their spreading effect as if hit; tile 24
				// does not.
				if (tileGrid[cellX - originX][cellY - originY] == 20 || tileGrid[cellX - originX][cellY - originY] == 21 || tileGrid[cellX - originX][cellY - originY] == 22)
				{
					activeItemKind = (byte) (tileGrid[cellX - originX][cellY - originY] - 20);
					activeItemX = (byte) (cellX - originX);
					activeItemY = (byte) (cellY - originY);
					activeItemRadius = 1;
				}
				tileGrid[cellX - originX][cellY - originY] = 0;
				GameCanvas.spawnPickup(itemGrid[cellX - originX][cellY - originY], cellX * 2560 + 2304 + 1280, (cellY + 1) * 1280 + 3328);
				Actor p;
				(p = new Actor(Sprite.sprites[22])).setPosition(cellX * 2560 + 2304, cellY * 1280 + 3328);
				GameCanvas.addSprite(p);
				// Each exploded cell pays 150 times the multiplier and places an effect sprite at
				// its top-left corner.
				GameCanvas.money += (150 * GameCanvas.difficultyMul);
				itemGrid[cellX - originX][cellY - originY] = 0;
			}
			eventQueue[n + 2]--;
		}
		queueHead = (n + 3) & 255;
		if (chained) queueExplosion(-1, -1);
	}

	/**
	 * Sets up per-instance scratch space and the tile sprite used for drawing; the 110 by 95
	 * off-screen image is static and is made only on the first construction.
	 */
	Level2()
	{
		cornerTiles = new byte[4];
		cornerX = new int[4];
		cornerY = new int[4];
		tileSprite = Sprite.sprites[18];
		tileRenderer = new Actor(tileSprite);
		if (levelImage == null)
		{
			levelImage = Image.createImage(110, 95);
			levelGraphics = levelImage.getGraphics();
		}
		eventQueue = new byte[259];
	}

	/**
	 * Resets per-level state and builds the grids for level idx, from the levels.dat resource or
	 * from Config's generator, then allocates renderedTiles. It paints the theme image into the
	 * off-screen image first so that empty cells show the background.
	 */
	final void loadLevel(int idx)
	{
		System.out.println("loadLevel");
		levelGraphics.setClip(0, 0, 110, 115);
		levelGraphics.drawImage(GameCanvas.themeImage, 0, 0, 0);
		int i;
		for (i = 0; i < 4; i++)
		{
			GameTables.shotX[i] = GameTables.shotY[i] = -1;
		}
		occupiedCount = 1;
		activeItemKind = -1;
		hasSpecialTile = false;
		bonusReady = false;
		phaseTimer = 0;
		if (renderedTiles == null)
		{
			renderedTiles = null;
		}
		tileGrid = null;
		hitPoints = null;
		System.gc();
		spawnCells = new int[20][2];
		spawnTimers = new int[20];
		GameCanvas.animPeriod = 100;
		for (i = 0; i < 20; i++)
		{
			spawnTimers[i] = -1;
		}
		nonEmptyCount = 0;
		if (!Config.generatedLevels)
		{
			DataInputStream stream;
			try
			{
				stream = new DataInputStream(GameCanvas.random.getClass().getResourceAsStream("/levels.dat"));
				// Skips a 2-byte prefix, 4 bytes per level, and then this level's offset from
				// levelData to reach its header.
				stream.skipBytes(2 + GameCanvas.levelCount * 4 + GameCanvas.levelData[idx]);
				byte[] header = new byte[5];
				stream.readFully(header);
				// Header bytes are read unsigned: origin column, origin row, width, height.
				originX = header[0] & 255;
				originY = header[1] & 255;
				mapWidth = header[2] & 255;
				mapHeight = header[3] & 255;
				byte[] data = new byte[mapWidth * mapHeight];
				stream.readFully(data);
				tileGrid = new byte[mapWidth][mapHeight];
				hitPoints = new byte[mapWidth][mapHeight];
				for (int j = 0; j < mapHeight; j++)
				{
					for (int k = 0; k < mapWidth; k++)
					{
						// File data is row-major with one byte per cell and is transposed into
						// [column][row]; tile 4 gets 25 (0x19) hit points.
						tileGrid[k][j] = data[k + j * mapWidth];
						if (tileGrid[k][j] != 0) nonEmptyCount++;
						if (tileGrid[k][j] == 4)
							hitPoints[k][j] = 0x19;
						else
							hitPoints[k][j] = 0;
					}
				}
				// The item layer follows at the same size and reuses the buffer.
				stream.readFully(data);
				itemGrid = new byte[mapWidth][mapHeight];
				for (int j2 = 0; j2 < mapHeight; j2++)
				{
					for (int l = 0; l < mapWidth; l++)
					{
						itemGrid[l][j2] = data[l + j2 * mapWidth];
						if (itemGrid[l][j2] != 0) nonEmptyCount++;
						if (itemGrid[l][j2] == 21)
						{
							hasSpecialTile = true;
							// Each item value 21 lowers animPeriod by 10, from 100 down to no less
							// than 20; eight such cells reach 20.
							if (GameCanvas.animPeriod > 20) GameCanvas.animPeriod -= 10;
						}
					}
				}
				stream.close();
			}
			catch (Exception e)
			{
				// On any read error the grids are left null.
				tileGrid = null;
				hitPoints = null;
				System.out.println(e + ": error while loading level " + idx);
			}
		}
		else
		{
			// Generated layouts are 11 by 19 cells in 19 by 19 arrays; Config's tags and grid are
			// row-major with 11 values per row.
			Config config = new Config();
			mapWidth = 11;
			mapHeight = 19;
			tileGrid = new byte[19][19];
			itemGrid = new byte[19][19];
			short filled = 0;
			// regenerate until the layout has at least 30 tiles
			while (filled < 30)
			{
				filled = 0;
				hasSpecialTile = false;
				GameCanvas.animPeriod = 100;
				config.generate();
				for (i = 0; i < mapHeight; i++)
				{
					for (int j = 0; j < mapWidth; j++)
					{
						if ((itemGrid[j][i] = (byte) config.tags[j + i * 11]) == 21)
						{
							hasSpecialTile = true;
							if (GameCanvas.animPeriod > 20) GameCanvas.animPeriod -= 10;
						}
					}
				}
				for (i = 0; i < mapHeight; i++)
				{
					for (int j = 0; j < mapWidth; j++)
					{
						tileGrid[j][i] = (byte) config.grid[j + i * 11];
						if (tileGrid[j][i] > 0)
						{
							filled++;
						}
					}
				}
			}
		}
		System.gc();
		// A fresh all-zero renderedTiles makes the next draw paint every non-empty cell.
		renderedTiles = new byte[mapWidth][mapHeight];
	}

	/**
	 * Puts the tile on an empty cell near a random start. The search square grows by one cell per
	 * round, from radius 0 up to the smaller map dimension minus 1, and the first empty cell in
	 * row-major order wins. If no empty cell turns up, nothing is placed.
	 */
	final void placeRandomTile(int tile)
	{
		// Math.abs of the remainder keeps each start coordinate within 0 to size - 1.
		int startX = Math.abs(GameCanvas.random.nextInt() % mapWidth);
		int startY = Math.abs(GameCanvas.random.nextInt() % mapHeight);
		for (int i = 0; i < Math.min(mapHeight, mapWidth); i++)
		{
			for (int row = 0; row < mapHeight; row++)
			{
				for (int col = 0; col < mapWidth; col++)
				{
					if (Math.abs(startX - col) <= i && Math.abs(startY - row) <= i && tileGrid[col][row] == 0)
					{
						tileGrid[col][row] = (byte) tile;
						return;
					}
				}
			}
		}
	}

	/**
	 * Recounts the grid on each call and repaints changed cells into the off-screen image. It then
	 * composes the 128 by 128 screen: clears below y 10, draws the grid image at (9, 14), repaints
	 * the theme over the strip from y 105 down and adds the frame.
	 */
	final void draw(Graphics g)
	{
		int tile = 0;
		int goldStruck = 0;
		int goldLeft = 0;
		if (cooldown > 0) --cooldown;
		// Pixel offset of the map within the image: 10 pixels per column and 5 per row.
		int xoffs = originX * 10;
		int yoffs = originY * 5;
		occupiedCount = 0;
		occupiedTotal = 0;
		for (int row = 0; row < mapHeight; row++)
		{
			for (int col = 0; col < mapWidth; col++)
			{
				tile = tileGrid[col][row] & 255;

				if (tile == 19) goldStruck++;
				else if (tile == 18) goldLeft++;
				// Tiles 4, 16 and 17 do not count toward the occupied totals.
				if (tile > 0 && tile != 4 && tile != 17 && tile != 16)
				{
					occupiedCount++;
					occupiedTotal++;
				}
				// Maps tile ids to drawing frames: 20 to 22 and 24 draw as 10, 23 as 2, 25 to 27
				// as 20 to 22, and 28 and 29 as 9. The frame drawn is tile - 1.
				if (tile == 20 || tile == 21 || tile == 22 || tile == 24)
				{
					tile = 10;
				}
				else if (tile == 23)
				{
					tile = 2;
				}
				else if (tile == 25 || tile == 26 || tile == 27)
				{
					tile -= 5;
				}
				else if (tile == 28 || tile == 29)
				{
					tile = 9;
				}
				// renderedTiles keeps the mapped frame but is compared with the raw id, so cells
				// holding tiles 20 to 29 always differ and are repainted on every call.
				if (renderedTiles[col][row] != tileGrid[col][row])
				{
					renderedTiles[col][row] = (byte) tile;
					if (tile > 0 || tile == 9 || tile == 10 || tile == 11)
					{
						levelGraphics.setClip(0, 0, 110, 115);
						tileRenderer.setAnimation(tile - 1);
						// Draws frame tile - 1 at the cell's pixel position in the image.
						tileRenderer.draw(levelGraphics, -col * 10 - xoffs, -row * 5 - yoffs, 0, false, false);
					}
					else
					{
						// Empty cells are erased by redrawing the theme image clipped to
						// that one cell.
						levelGraphics.setClip(col * 10 + xoffs, row * 5 + yoffs, 10, 6);
						levelGraphics.drawImage(GameCanvas.themeImage, 0, 0, 0);
					}
				}
			}
		}
		g.setClip(0, 10, 128, 128 - 10);
		GameCanvas.clearScreen(g);
		g.setClip(0, 0, 128, 128);
		g.drawImage(levelImage, 9, 14, 0);
		g.setClip(0, 105, 128, 128 - 105);
		g.drawImage(GameCanvas.themeImage, 9, 14, 0);
		g.setClip(0, 0, 128, 128);
		GameCanvas.drawThemeFrame(g, 9, 14);
		// The bonus becomes ready once some gold has been struck (19) and none is left unstruck
		// (18).
		if (goldStruck > 0 && goldLeft == 0)
		{
			bonusReady = true;
		}
	}

	/**
	 * Runs the gold payout over 18 calls. The first call marks each struck gold cell with
	 * animation 22 of the tile sprite, calls 2 to 17 only count, and the 18th clears every 19 with
	 * its pickup, pays a flat 300 each, then resets bonusReady and the timer.
	 */
	final void updateBonus()
	{
		phaseTimer++;
		if (phaseTimer == 1)
		{
			for (int row = 0; row < mapHeight; row++)
			{
				for (int col = 0; col < mapWidth; col++)
				{
					if (tileGrid[col][row] == 19)
					{
						Actor p0 = new Actor(tileSprite);
						p0.setAnimation(22);
						p0.setPosition((col + originX) * 2560 + 2304, (row + originY) * 1280 + 3328);
						GameCanvas.addSprite(p0);
					}
				}
			}
		}
		else if (phaseTimer >= 18)
		{
			for (int row = 0; row < mapHeight; row++)
			{
				for (int col = 0; col < mapWidth; col++)
				{
					if (tileGrid[col][row] == 19)
					{
						GameCanvas.spawnPickup(itemGrid[col][row], (col + originX) * 2560 + 2304 + 1280, (row + originY + 1) * 1280 + 3328);
						itemGrid[col][row] = 0;
						tileGrid[col][row] = 0;
						Actor p0 = new Actor(Sprite.sprites[22]);
						p0.setPosition((col + originX) * 2560 + 2304, (row + originY) * 1280 + 3328);
						GameCanvas.addSprite(p0);
						GameCanvas.money += 300;
					}
				}
			}
			bonusReady = false;
			phaseTimer = 0;
		}
	}

	/**
	 * Ticks each active spawner slot once per call. Its tile changes every 2 ticks below 20, every
	 * 4 below 40, every 6 below 60 and every 10 below 80. At tick 80 the slot is freed, and a tile
	 * that is then 27 is destroyed for 1500.
	 */
	final void updateSpawners()
	{
		for (int index = 0; index < 20; index++)
		{
			if (spawnTimers[index] >= 0)
			{
				spawnTimers[index]++;
				if (spawnTimers[index] < 20)
				{
					cycleSpawner(index, 2);
				}
				else if (spawnTimers[index] >= 20 && spawnTimers[index] < 40)
				{
					cycleSpawner(index, 4);
				}
				else if (spawnTimers[index] >= 40 && spawnTimers[index] < 60)
				{
					cycleSpawner(index, 6);
				}
				else if (spawnTimers[index] >= 60 && spawnTimers[index] < 80)
				{
					cycleSpawner(index, 10);
				}
				else
				{
					spawnTimers[index] = -1;
					if (tileGrid[spawnCells[index][0]][spawnCells[index][1]] == 27)
					{
						GameCanvas.spawnPickup(itemGrid[spawnCells[index][0]][spawnCells[index][1]], (spawnCells[index][0] + originX) * 2560 + 2304 + 1280, (spawnCells[index][1] + originY + 1) * 1280 + 3328);
						tileGrid[spawnCells[index][0]][spawnCells[index][1]] = 0;
						itemGrid[spawnCells[index][0]][spawnCells[index][1]] = 0;
						Actor p0 = new Actor(Sprite.sprites[22]);
						p0.setPosition((spawnCells[index][0] + originX) * 2560 + 2304, (spawnCells[index][1] + originY) * 1280 + 3328);
						GameCanvas.addSprite(p0);
						GameCanvas.money += 1500;
					}
				}
			}
		}
	}

	/**
	 * On ticks that are a multiple of period, sets the spawner cell to a random tile from 25 to
	 * 27. When the roll matches a current tile in that range, it moves to the next id with wrap,
	 * so rolling 27 on a 27 gives 25.
	 */
	final void cycleSpawner(int index, int period)
	{
		if (spawnTimers[index] % period == 0)
		{
			byte current = tileGrid[spawnCells[index][0]][spawnCells[index][1]];
			int next = 25 + Math.abs(GameCanvas.random.nextInt() % 3);
			if (next == current)
			{
				next = 25 + Math.abs((next - 25 + 1) % 3);
			}
			tileGrid[spawnCells[index][0]][spawnCells[index][1]] = (byte) next;
		}
	}

}
