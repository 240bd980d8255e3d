import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A paddle: the player's at the bottom, or the boss's (kind 2) at the top. x is the centre and y
 * the top edge, 8.8 fixed point. flags holds the paddle's state and pickups: 1 plain, 2 catches
 * the ball, 8 shoots (fire sends up to four shots), 16 piercing, 0x20..0x1000 a size change,
 * 0x2000 waiting for a new ball (timer frames; it drops every other flag), 0x4000 runs faster.
 */
final class GameTables {
    /**
     * The four shots of the shooting paddle: x and y of each, -1 when free.
     */
    static int[] shotX = new int[4];
    static int[] shotY = new int[4];
    static int[] topSpeed, curSpeed, speedLocked, speedCapped;
    static long lastTick;
    static boolean fireHeld, hudIcon, piercing, powerBlocked, running;
    /**
     * Frames left in which any ball breaks what it hits.
     */
    static int powerTime;

    int x = 0x4000, y = 29440;
    int flags = 1, flags2 = 1;
    Level heldBall;
    int timer;
    /**
     * Sideways speed per frame, at most speedCap either way.
     */
    int speed, speedCap = 1024;
    /**
     * The paddle's full width (8.8); sizeIndex picks it from GameCanvas.paddleWidths.
     */
    int width;
    int sizeIndex = 2;
    /**
     * A hit makes the paddle recoil by hitCooldown pixels, which steps back to 0 by hitDir.
     */
    boolean hitFlag;
    int hitCooldown, hitDir;
    int kind;
    private boolean facingLeft;

    GameTables() {
        width = GameCanvas.paddleWidths[sizeIndex] << 8;
    }

    final void addFlag(int flag) {
        if ((flag & ~flags & 0x2000) != 0) {
            timer = 20;
        }
        flags |= flag;
    }

    final void steer(boolean right) {
        speed += right ? speedCap / 2 : -speedCap / 2;
    }

    /**
     * The fire key: a shooting paddle sends a shot from a free slot.
     */
    final void fire() {
        if ((flags & 8) == 0) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (shotX[i] < 0) {
                shotX[i] = x;
                shotY[i] = y;
                return;
            }
        }
    }

    /**
     * Lets the held ball go, turned by where it sits on the paddle.
     */
    final void releaseBall() {
        Level ball = heldBall;
        heldBall = null;
        ball.vy = Math.max(ball.vy, 0);
        ball.push((ball.x - x << 1) * ball.scale / width, speed >> 1, kind != 2);
    }

    final void setFacing(boolean left) {
        facingLeft = left;
    }

    final int getLeft() {
        return x - (width >> 1);
    }

    final int getRight() {
        return x + (width >> 1);
    }

    final int getTop() {
        return y;
    }

    final int getBottom() {
        return y + 1024;
    }

    final void update() {
        if ((flags & 0x2000) != 0) {
            flags = 0x2000;
            if (timer > 0) {
                timer--;
            }
        }
        flags2 = flags;
        if (kind != 2) {
            running = (flags & 0x4000) != 0;
            if ((flags & 16) != 0) {
                flags &= ~16;
                powerTime = 400;
            }
            if (powerTime > 0 && --powerTime == 0) {
                piercing = false;
            }
            updateShots();
        }
        // a size change has been made by GameCanvas.raiseStage or lowerStage
        flags &= ~0x1FE0;
        width = GameCanvas.paddleWidths[sizeIndex] << 8;
        if (speed > speedCap) {
            speed = speedCap;
        } else if (speed < -speedCap) {
            speed = -speedCap;
        }
        x += speed;
        speed /= 2;
        speedCap = running ? 1536 : 1024;
        if (getLeft() < Level.LEFT_WALL) {
            x = Level.LEFT_WALL + (width >> 1);
        } else if (getRight() > Level.RIGHT_WALL) {
            x = Level.RIGHT_WALL - (width >> 1);
        }
        int home = kind == 2 ? 4864 : 29440;
        if (y > home) {
            y = Math.max(home, y - 256);
        }
        if (hitFlag) {
            hitCooldown += hitDir;
            hitFlag = hitCooldown != 0;
        }
        if (heldBall != null) {
            heldBall.x = x + heldBall.vx;
            heldBall.y = y - heldBall.height;
        }
    }

    private void updateShots() {
        for (int i = 0; i < 4; i++) {
            if (shotX[i] < 0) {
                continue;
            }
            shotY[i] -= 1024;
            int col = (shotX[i] - Level.LEFT_WALL) / 2560;
            int row = (shotY[i] - Level.TOP_WALL) / 1280;
            Level2 level = GameCanvas.currentLevel;
            if (shotY[i] < Level.TOP_WALL) {
                shotX[i] = shotY[i] = -1;
            } else if (level.tileAt(col, row) != 0) {
                level.interactTile(col, row, false, 2, true, false);
                shotX[i] = shotY[i] = -1;
            }
        }
    }

    /**
     * Draws the paddle from GameCanvas.paddleSprite: frames 0-4 are the player's sizes, 5-9 the
     * boss's (boss) and 10-14 the player's facing left.
     */
    final void draw(Graphics g, boolean boss) {
        int frame = sizeIndex + (boss ? 5 : facingLeft ? 10 : 0);
        Image image = GameCanvas.paddleSprite.getImage(frame);
        g.drawImage(image, (x >> 8) - image.getWidth() / 2, (y >> 8) - hitCooldown, 0);
        g.setColor(0xFF4040);
        for (int i = 0; i < 4 && !boss; i++) {
            if (shotX[i] >= 0) {
                g.fillRect(shotX[i] >> 8, shotY[i] >> 8, 1, 3);
            }
        }
    }
}
