/*
 * Builds a random stage in grid, an 11-wide, 19-row board stored row by row at index 11*y+x, with
 * tags as a parallel array. generate seeds the shared Random and picks one of seven shapes. It
 * sets the static weights and threshold, plus three centres for the treble shape, then fills each
 * board cell with 0 or 1 from shapeAt. Later steps reshape that board in a fixed order: an
 * optional markBottoms, then placeMysteries writes 9s and tags them, colorTiles recolours cells
 * still holding 1, and placeBlocks writes three-cell blocks. The static fields carry state between
 * these calls, so shapeAt and insideEllipse only make sense after generate has set them.
 */
import java.util.Random;

public final class Config {
    static boolean ready = false;
    /**
     * Build switches, off in this build: godMode is set by the game for its extra stages (and
     * saved with it), isDemo replays one theme and stage, compactLayout shortens the stage intro
     * and generatedLevels makes Level2 build each stage with generate().
     */
    static boolean godMode, isDemo, compactLayout, generatedLevels;
    /**
     * Holds 361 entries, and generate fills the first 209 (11 by 19). 0 is empty, 1 is a shaped
     * but uncoloured cell and 9 is a mystery. The other values are tile and block values written
     * by the later steps.
     */
    public int grid[];
    /**
     * Pairs of {tile id, weight}. The weights add up to 101, and pickTile draws 0..100 against
     * their running total.
     */
    private int tilePool[][] = {{0, 2}, {1, 4}, {2, 4}, {3, 8}, {4, 4}, {5, 25}, {6, 5}, {7, 10}, {8, 5}, {9, 1}, {10, 5}, {11, 2}, {12, 3}, {13, 13}, {20, 10}};
    /**
     * Values colorTiles draws from. Repeats weight the draw, so 2 and 23 each come up three times
     * in eight.
     */
    public int tileTypes[] = {2, 2, 2, 23, 23, 23, 16, 25};
    /**
     * Per-cell tag. A mystery gets its pickTile id plus one, and markBottoms resets it to 0.
     */
    public int tags[];
    /**
     * Every randomInt call shares this generator. generate reseeds it from the clock, so two
     * boards generated in the same millisecond come out equal.
     */
    static Random random = new Random();
    /**
     * Base of the per-cell limit in insideEllipse. A lower value makes insideEllipse return 1 for
     * more cells.
     */
    static int threshold;
    static int shape;
    /**
     * weightX, weightY and weightLimit scale the x term, the y term and the limit in
     * insideEllipse. Shapes 1 to 3 use 3, 2 and 2, and the others use 1, 1 and 1.
     */
    static int weightX;
    static int weightY;
    static int weightLimit;
    /**
     * fx, fy and the four fields after them are the treble shape's centres, set only in that
     * branch of generate.
     */
    static int fx;
    static int fy;
    static int fx0;
    static int fy0;
    static int fx1;
    static int fy1;
    /**
     * Set when placeBlocks writes a typed block (12 to 15) or when generate adds its final
     * mystery. generate clears it first.
     */
    static boolean typedBlockPlaced = false;

    /**
     * Checks a run of three cells from (sx, sy) rightwards. sx + 2 < 11 keeps the run in the row,
     * so of placeBlocks' columns 2..10 only 2..8 can pass.
     */
    private boolean canPlaceHorizontalBlock(int sy, int sx) {
        // A block needs three filled cells below 9 within the row, which excludes mysteries and
        // blocks. No cell in the row beneath them may hold a value above 9.
        if ((sx + 2 < 11) && (grid[(11 * sy) + sx] != 0) && (grid[(11 * sy) + sx + 1] != 0) && (grid[(11 * sy) + sx + 2] != 0) && (grid[(11 * sy) + sx] < 9) && (grid[(11 * sy) + sx + 1] < 9) && (grid[(11 * sy) + sx + 2] < 9)) {
            if (sy + 1 < 19 && grid[(11 * (sy + 1)) + sx] > 9) {
                return false;
            }
            if (grid[(11 * (sy + 1)) + sx + 1] > 9) {
                return false;
            }
            if (grid[(11 * (sy + 1)) + sx + 2] > 9) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks cells sy, sy-1 and sy-2 in column sx, so sy must be at least 2, which placeBlocks'
     * rows 2..18 give. The column to the right is checked only when it is on the board.
     */
    private boolean canPlaceVerticalBlock(int sy, int sx) {
        if ((grid[(11 * sy) + sx] != 0) && (grid[(11 * (sy - 1)) + sx] != 0) && (grid[(11 * (sy - 2)) + sx] != 0) && (grid[(11 * sy) + sx] < 9) && (grid[(11 * (sy - 1)) + sx] < 9) && (grid[(11 * (sy - 2)) + sx] < 9)) {
            if (sx + 1 < 11) {
                if (grid[(11 * sy) + sx + 1] > 9) {
                    return false;
                }
                if (grid[(11 * (sy - 1)) + sx + 1] > 9) {
                    return false;
                }
                if (grid[(11 * (sy - 2)) + sx + 1] > 9) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Overwrites the three cells. Callers check them first with canPlaceHorizontalBlock.
     */
    private void placeHorizontalBlock(int sy, int sx, int tileType) {
        grid[(11 * sy) + sx] = tileType;
        grid[(11 * sy) + sx + 1] = tileType;
        grid[(11 * sy) + sx + 2] = tileType;
    }

    /**
     * Writes upwards from sy, matching the cells canPlaceVerticalBlock checked.
     */
    private void placeVerticalBlock(int sy, int sx, int tileType) {
        grid[(11 * sy) + sx] = tileType;
        grid[(11 * (sy - 1)) + sx] = tileType;
        grid[(11 * (sy - 2)) + sx] = tileType;
    }

    /**
     * i counts plain blocks (3 or 18) and placed counts typed ones. The loop stops once either
     * count reaches limit (2..6) or 100 attempts are spent. Typed horizontal blocks are 12 in rows
     * past 9 and 13 otherwise. Typed vertical ones are 14 in columns past 5 and 15 otherwise.
     */
    private void placeBlocks() {
        int i = 0;
        int j = 100;
        int limit = Config.randomInt(2, 6);
        int placed = 0;

        // --j sits in the condition, so skipped and rejected cells still use up an attempt.
        while ((i < limit) && (placed < limit) && (--j >= 0)) {
            int row = Config.randomInt(2, 18);
            int col = Config.randomInt(2, 10);

            // A 3 is below 9 and nonzero, so the placement checks would accept it. Skipping it
            // here keeps a new block from starting on a plain block.
            if (grid[(11 * row) + col] == 3) {
                continue;
            }

            if (Config.randomInt(0, 1) == 0) {
                if (canPlaceHorizontalBlock(row, col)) {
                    int type = (row > 9) ? 12 : 13;
                    if (Config.randomInt(0, 1) == 0) {
                        int tile = (Config.randomInt(0, 1) == 0) ? 3 : 18;
                        placeHorizontalBlock(row, col, tile);
                        ++i;
                    } else {
                        placeHorizontalBlock(row, col, type);
                        ++placed;
                        typedBlockPlaced = true;
                    }
                }
            } else {
                if (canPlaceVerticalBlock(row, col)) {
                    int type = (col > 5) ? 14 : 15;
                    if (Config.randomInt(0, 1) == 0) {
                        int tile = (Config.randomInt(0, 1) == 0) ? 3 : 18;
                        placeVerticalBlock(row, col, tile);
                        ++i;
                    } else {
                        placeVerticalBlock(row, col, type);
                        ++placed;
                        typedBlockPlaced = true;
                    }
                }
            }
        }
    }

    /**
     * Cells more than 5 columns or 9 rows from the centre always give 0.
     */
    private int insideEllipse(int x, int y, int cx, int cy) {
        if (Math.abs(x - cx) > 5) {
            return 0;
        }
        if (Math.abs(y - cy) > 9) {
            return 0;
        }
        // The random 0..49 added per call roughens the edge, so a border cell can come out
        // differently each time.
        int tcx = threshold + Config.randomInt(0, 49);
        // Maps the offset -5..5 to 2..22 and folds values above 11 back, making the term largest
        // near the centre. Offset 0 gives 12, folded to 10, while offset 5 gives 22, folded to 0.
        // cy1 does the same over -9..9.
        int cx1 = (x - cx + 5) * 2 + 2;
        int cy1 = (y - cy + 9) * 2 + 2;
        if (cx1 > 11) {
            cx1 = 22 - cx1;
        }
        if (cy1 > 19) {
            cy1 = 38 - cy1;
        }

        // For the circle with threshold 100, a centre cell scores 10*10 + 18*18 = 424. That exceeds
        // any tcx of 100..149, so the cell is 1. A cell whose two terms are both 0 is never 1.
        if (((weightX * cx1 * cx1) + (weightY * cy1 * cy1)) > (weightLimit * tcx)) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads the shape, weights, threshold and centres that generate set. A shape outside 0..6
     * gives 0.
     */
    private int shapeAt(int x, int y) {
        // Shapes OR several ellipses together, and drop inverts the circle. Shapes 1 and 2 always
        // give 0 when x is 5.
        switch (shape) {
            case 0: // circle
                return insideEllipse(x, y, 5, 9);
            case 1: // horizontals
                if (x == 5) {
                    return 0;
                }
                return insideEllipse(x, y, 0, 9) | insideEllipse(x, y, 11, 9);
            case 2: // verticals
                if (x == 5) {
                    return 0;
                }
                return insideEllipse(x, y, 0, 14) | insideEllipse(x, y, 11, 14);
            case 3: // bottom
                return insideEllipse(x, y, 2, 14);
            case 4: // split
                return insideEllipse(x, y, 5, 15) | insideEllipse(x, y, 5, 0);
            case 5: // drop
                return 1 - insideEllipse(x, y, 5, 9);
            case 6: // treble
                return insideEllipse(x, y, fx, fy) | insideEllipse(x, y, fx0, fy0) | insideEllipse(x, y, fx1, fy1);
        }
        return 0;
    }

    /**
     * A cell qualifies when it is filled and no 9 lies within two cells left, right, above or
     * below. Diagonals are not checked, so mysteries can touch diagonally.
     */
    private boolean placable(int y, int x) {
        if (grid[(11 * y) + x] == 0) {
            return false;
        }
        if ((x + 1 < 11) && (grid[(11 * y) + x + 1] == 9) || (x + 2 < 11) && (grid[(11 * y) + x + 2] == 9) || (x - 2 >= 0) && (grid[(11 * y) + x - 2] == 9) || (x - 1 >= 0) && (grid[(11 * y) + x - 1] == 9) || (y + 1 < 19) && (grid[(11 * (y + 1)) + x] == 9) || (y + 2 < 19) && (grid[(11 * (y + 2)) + x] == 9) || (y - 2 >= 0) && (grid[(11 * (y - 2)) + x] == 9) || (y - 1 >= 0) && (grid[(11 * (y - 1)) + x] == 9)) {
            return false;
        }
        return true;
    }

    /**
     * Places 15 to 22 mysteries. When no acceptable cell is found in either direction from the
     * drawn index, the method returns with fewer placed.
     */
    private void placeMysteries() {
        int maxLimit = Config.randomInt(0, 7) + 15;
        int h = 0;
        int limit = 0;

        while (limit < maxLimit) {
            int i = Config.randomInt(0, 360);
            int j = i;
            // search backwards from the random cell, then forwards
            while (i >= 0) {
                if (grid[i] != 9 && grid[i] != 0) {
                    int y = i / 11;
                    if (placable(y, i - (y * 11))) {
                        break;
                    }
                }
                --i;
            }

            if (i < 0) {
                while (j < 361) {
                    if (grid[j] != 9 && grid[j] != 0) {
                        int y = j / 11;
                        if (placable(y, j - (y * 11))) {
                            break;
                        }
                    }
                    ++j;
                }
                if (j >= 361) {
                    return;
                }
                i = j;
            }
            ++limit;
            int id;
            // Redraws while the tile is 20 and four 20s are already placed, so at most four
            // mysteries get tag 21.
            while ((id = pickTile()) == 20 && h > 3) {
            }
            if (id == 20) {
                h++;
            }
            grid[i] = 9;
            // id 0 gives tag 1, and a pickTile result of -1 gives tag 0.
            tags[i] = id + 1;
        }
    }

    /**
     * Returns x to y inclusive. For example, randomInt(2, 6) is 2 plus a remainder mod 5, so 2..6.
     */
    static final int randomInt(int x, int y) {
        return x + Math.abs(random.nextInt()) % (y - x + 1);
    }

    /**
     * Returns the entry whose range in the running total holds chance. Chance 1 or 2 gives 0, 3..6
     * gives 1, and 92..100 gives 20. Chance 0 lies in no range and gives -1.
     */
    private int pickTile() {
        int currentCell = 0;
        int chance = Config.randomInt(0, 100);

        for (int i = 0; i < tilePool.length; ++i) {
            if (chance > currentCell && chance <= currentCell + tilePool[i][1]) {
                return tilePool[i][0];
            }
            currentCell += tilePool[i][1];
        }

        return -1;
    }

    /**
     * Colours the cell and those of its four neighbours that still hold 1, so earlier colours and
     * mysteries stay.
     */
    private void propagateHorizontal(int y, int x, int id) {
        grid[(11 * y) + x] = id;
        int tx = x;
        int ty = y;

        if (((ty - 1) > 0) && (grid[(11 * (ty - 1)) + x] == 1)) {
            grid[(11 * (ty - 1)) + x] = id;
        }
        if (((ty + 1) < 19) && (grid[(11 * (ty + 1)) + x] == 1)) {
            grid[(11 * (ty + 1)) + x] = id;
        }
        if (((tx - 1) > 0) && (grid[(11 * y) + (tx - 1)] == 1)) {
            grid[(11 * y) + (tx - 1)] = id;
        }
        if (((tx + 1) < 11) && (grid[(11 * y) + (tx + 1)] == 1)) {
            grid[(11 * y) + (tx + 1)] = id;
        }
    }

    /**
     * Colours the cell, the one above it and the two diagonal cells below it, again only where
     * they hold 1.
     */
    private void propagateVertical(int y, int x, int id) {
        grid[(11 * y) + x] = id;
        int tx = x;
        int ty = y;

        if (((ty - 1) > 0) && (grid[(11 * (ty - 1)) + x] == 1)) {
            grid[(11 * (ty - 1)) + x] = id;
        }
        if (((ty + 1) < 19)) {
            if (((tx - 1) > 0) && (grid[(11 * (ty + 1)) + (tx - 1)] == 1)) {
                grid[(11 * (ty + 1)) + (tx - 1)] = id;
            }
            if (((tx + 1) < 11) && (grid[(11 * (ty + 1)) + (tx + 1)] == 1)) {
                grid[(11 * (ty + 1)) + (tx + 1)] = id;
            }
        }
    }

    /**
     * Each cell still holding 1 has a one-in-four chance of being picked. A picked cell takes a
     * drawn value and spreads it with one of the two propagate patterns at even odds. Cells
     * already recoloured by a neighbour no longer hold 1 and are not picked again.
     */
    private void colorTiles() {
        for (int y = 0; y < 19; ++y) {
            for (int x = 0; x < 11; ++x) {
                if (Config.randomInt(0, 3) == 0 && grid[(11 * y) + x] == 1) {
                    int id = tileTypes[Config.randomInt(0, tileTypes.length - 1)];
                    if (id == 6 && Config.randomInt(0, 2) == 0) {
                        id = Config.randomInt(0, tileTypes.length - 1);
                    }
                    if (Config.randomInt(0, 1) == 0) {
                        propagateVertical(y, x, id);
                    } else {
                        propagateHorizontal(y, x, id);
                    }
                }
            }
        }
    }

    /**
     * In each row, scans from the right and turns the rightmost filled cell into 2 with its tag
     * cleared. A row with no filled cell is left as it is.
     */
    public final void markBottoms() {
        for (int y = 0; y < 19; ++y) {
            for (int x = 11 - 1; x >= 0; --x) {
                if (grid[(11 * y) + x] != 0) {
                    grid[(11 * y) + x] = 2;
                    tags[(11 * y) + x] = 0;
                    break;
                }
            }
        }
    }

    /**
     * The steps must stay in this order. Mysteries need the shaped cells, colouring skips them
     * because they hold 9, and blocks go last on filled cells below 9.
     */
    public final void generate() {
        random.setSeed(System.currentTimeMillis());
        typedBlockPlaced = false;
        // Each case sets the weights and a threshold range for insideEllipse.
        shape = Config.randomInt(0, 6);

        switch (shape) {
            case 0: // circular
                weightX = weightY = weightLimit = 1;
                threshold = Config.randomInt(80, 134);
                break;
            case 1: // horizontals
                weightX = 3;
                weightY = weightLimit = 2;
                threshold = Config.randomInt(85, 134);
                break;
            case 2: // verticals
                weightX = 3;
                weightY = weightLimit = 2;
                threshold = Config.randomInt(65, 134);
                break;
            case 3: // bottom
                weightX = 3;
                weightY = weightLimit = 2;
                threshold = Config.randomInt(55, 109);
                break;
            case 4: // split
                weightX = weightY = weightLimit = 1;
                threshold = Config.randomInt(65, 114);
                break;
            case 5: // drop
                weightX = weightY = weightLimit = 1;
                threshold = Config.randomInt(95, 149);
                break;
            case 6: // treble
                weightX = weightY = weightLimit = 1;
                threshold = Config.randomInt(100, 119);
                boolean searching = true;
                // pick three centres whose squared distances are all within (90, 135)
                while (searching) {
                    fx = Config.randomInt(0, 10);
                    fy = Config.randomInt(0, 18);
                    fx0 = Config.randomInt(0, 10);
                    fy0 = Config.randomInt(0, 18);
                    fx1 = Config.randomInt(0, 10);
                    fy1 = Config.randomInt(0, 18);
                    int t0 = ((fx0 - fx) * (fx0 - fx)) + ((fy0 - fy) * (fy0 - fy));
                    int t1 = ((fx1 - fx) * (fx1 - fx)) + ((fy1 - fy) * (fy1 - fy));
                    int t2 = ((fx1 - fx0) * (fx1 - fx0)) + ((fy1 - fy0) * (fy1 - fy0));
                    if (t0 > 90 && t1 > 90 && t2 > 90 && t0 < 135 && t1 < 135 && t2 < 135) {
                        searching = false;
                    }
                }
                break;
        }

        // Writes only the 209 board cells.
        for (int y = 0; y < 19; ++y) {
            for (int x = 0; x < 11; ++x) {
                grid[(11 * y) + x] = shapeAt(x, y);
            }
        }

        // Shapes 2, 3 and 5 get markBottoms when randomInt(0, 9) is 5..9, which is half the time.
        if ((shape == 2 || shape == 3 || shape == 5) && Config.randomInt(0, 9) > 4) {
            markBottoms();
        }

        placeMysteries();
        colorTiles();
        placeBlocks();

        int start = 28;
        // shape is reused as the attempt counter
        shape = 0;
        // The body sets typedBlockPlaced, so it runs at most once. It adds one mystery tagged 8 or
        // 13 when no typed block was placed and cell 28 is not 1.
        while ((typedBlockPlaced == false) && (grid[start] != 1) && (shape < 0xfe)) {
            start = Config.randomInt(0, 208);
            ++shape;
            grid[start] = 9; // mysteries!
            tags[start] = Config.randomInt(0, 1) == 0 ? 8 : 13;
            typedBlockPlaced = true;
        }
    }

    /**
     * Both arrays start at all 0 until generate fills them.
     */
    public Config() {
        grid = new int[361];
        tags = new int[361];
    }
}
