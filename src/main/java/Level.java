import javax.microedition.lcdui.Graphics;

/**
 * A ball. Positions and velocities are 8.8 fixed point (256 units per pixel); x and y are the
 * centre. The walls are the playfield's left, right and top edges; the bottom is open.
 */
final class Level {
    static final int LEFT_WALL = 2304;
    static final int RIGHT_WALL = 30464;
    static final int TOP_WALL = 3328;
    /**
     * Diameter of a normal ball (6 px). The paddle meets a falling ball while it overlaps the
     * paddle's top line, so a ball must not move further in a frame than it is high.
     */
    static final int NORMAL_SIZE = 1536;

    int x, y, vx, vy;
    int radius, size, height;
    /**
     * speed is the length of the velocity; scale is the speed a paddle hit gives the ball, taken
     * from GameCanvas.currentSpeed() as the stage goes on.
     */
    int speed, scale;
    boolean frozen, bounced, marked, bullet;
    int hits;
    /**
     * A pickup's size for the ball (2560 or 2561) while behaviorTimer counts down.
     */
    int behavior, behaviorTimer;

    Level(int x, int y, int vx, int vy) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        speed = GameCanvas.isqrt(vx * vx + vy * vy);
        scale = speed;
        size = NORMAL_SIZE;
        radius = height = size >> 1;
    }

    /**
     * A copy of another ball, turned sideways by turn (added to vx at the same speed).
     */
    Level(Level ball, int turn) {
        this(ball.x, ball.y, ball.vx + turn, ball.vy);
        speed = ball.speed;
        scale = ball.scale;
        behavior = ball.behavior;
        behaviorTimer = ball.behaviorTimer;
        size = ball.size;
        radius = ball.radius;
        height = ball.height;
        updateVelocity();
    }

    /**
     * Scales vx and vy to the length speed, keeping their direction.
     */
    final void updateVelocity() {
        if (speed < 256) {
            speed = 256;
        }
        int length = GameCanvas.isqrt(vx * vx + vy * vy);
        if (length == 0) {
            vy = -speed;
            return;
        }
        vx = (int) ((long) vx * speed / length);
        vy = (int) ((long) vy * speed / length);
    }

    /**
     * Clears what the ball carried from its last flight: a new ball is free, unmarked and has hit
     * nothing yet. One placed above the field comes in at the top wall on its next move.
     */
    final void reset() {
        frozen = false;
        bounced = false;
        hits = 0;
        if (y < TOP_WALL + height) {
            vy = Math.abs(vy);
        }
    }

    /**
     * Once per frame: a size pickup lasts behaviorTimer frames, then the ball is normal again.
     */
    final void step() {
        if (behaviorTimer > 0) {
            behaviorTimer--;
            size = behavior;
        } else {
            size = NORMAL_SIZE;
        }
        radius = height = size >> 1;
    }

    /**
     * Moves half of the velocity (a frame runs two of these with a grid test after each) and
     * bounces off the walls.
     */
    final void integrate() {
        x += vx >> 1;
        y += vy >> 1;
        if (x - radius < LEFT_WALL) {
            x = LEFT_WALL + radius;
            vx = Math.abs(vx);
        } else if (x + radius > RIGHT_WALL) {
            x = RIGHT_WALL - radius;
            vx = -Math.abs(vx);
        }
        if (y - height < TOP_WALL) {
            y = TOP_WALL + height;
            vy = Math.abs(vy);
        }
    }

    /**
     * A paddle hit: dx is the sideways speed from where the ball met the paddle, drift half the
     * paddle's own speed. The ball leaves upward (up) or downward at the speed scale. Returns
     * false when the ball is already leaving that way.
     */
    final boolean push(int dx, int drift, boolean up) {
        if (up ? vy < 0 : vy > 0) {
            return false;
        }
        if (scale > 0) {
            speed = scale;
        }
        vx = dx + drift;
        int max = speed * 7 / 8;
        if (vx > max) {
            vx = max;
        } else if (vx < -max) {
            vx = -max;
        }
        vy = GameCanvas.isqrt(speed * speed - vx * vx);
        if (up) {
            vy = -vy;
        }
        return true;
    }

    final boolean collidesWith(GameTables paddle) {
        return x + radius > paddle.getLeft() && x - radius < paddle.getRight()
                && y + height > paddle.getTop() && y - height < paddle.getBottom();
    }

    /**
     * mask has a bit for each corner of the ball that lies in a tile or box: 8 top left, 4 top
     * right, 2 bottom left, 1 bottom right. A side with both corners in turns the ball away from
     * it; a lone corner turns the axis the ball moves along into it, the vertical one first when
     * the blocks are wider (w) than high (h).
     */
    final void bounce(int mask, int w, int h) {
        boolean top = (mask & 12) == 12, bottom = (mask & 3) == 3;
        boolean left = (mask & 10) == 10, right = (mask & 5) == 5;
        if (top || bottom || left || right) {
            if (top && !bottom) {
                vy = Math.abs(vy);
            } else if (bottom && !top) {
                vy = -Math.abs(vy);
            }
            if (left && !right) {
                vx = Math.abs(vx);
            } else if (right && !left) {
                vx = -Math.abs(vx);
            }
            return;
        }
        boolean intoX = (mask & 10) != 0 ? vx < 0 : vx > 0;
        boolean intoY = (mask & 12) != 0 ? vy < 0 : vy > 0;
        if (intoY && (w >= h || !intoX)) {
            vy = -vy;
        } else if (intoX) {
            vx = -vx;
        }
    }

    final void draw(Graphics g) {
        g.setColor(marked ? 0xFFD040 : 0xFFFFFF);
        g.fillArc((x - radius) >> 8, (y - height) >> 8, size >> 8, size >> 8, 0, 360);
    }
}
