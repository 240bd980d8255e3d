import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a Sprite at (x, y), 8.8 fixed point. pose is the sprite's sequence and
 * frame the cell in it; a cell with a duration of 0 is held. An actor handed to
 * GameCanvas.addSprite is a one-shot effect: at the end of its sequence it is removed.
 */
final class Actor {
    Sprite sprite;
    int pose, frame, x, y;
    boolean active, removed;
    private int ticks;

    Actor(Sprite sprite) {
        this.sprite = sprite;
    }

    final void setAnimation(int pose) {
        this.pose = pose;
        frame = 0;
        ticks = 0;
    }

    final void setFrame(int frame) {
        this.frame = frame;
        ticks = 0;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    private int cell() {
        return sprite.sequenceTable[pose << 1 | 1] + frame << 2;
    }

    final int getHalfWidth() {
        return (sprite.frameInfo[(sprite.cells[cell()] & 255) * 6] & 255) >> 1;
    }

    final int getHalfHeight() {
        return (sprite.frameInfo[(sprite.cells[cell()] & 255) * 6 + 1] & 255) >> 1;
    }

    /**
     * Draws the current cell at (x, y) in pixels less (offX, offY), in palette set, and with
     * animate steps the sequence on. flipped is accepted for the callers; the sheets hold their
     * own mirrored cells.
     */
    final void draw(Graphics g, int offX, int offY, int set, boolean animate, boolean flipped) {
        if (removed || sprite == null) {
            return;
        }
        sprite.setSet(set);
        sprite.setState(pose, frame);
        sprite.draw(g, 0, (x >> 8) - offX, (y >> 8) - offY);
        int duration = sprite.cells[cell() + 1] & 255;
        if (animate && duration > 0 && ++ticks >= duration) {
            ticks = 0;
            if (++frame >= sprite.sequenceTable[pose << 1]) {
                frame = 0;
                removed = active;
            }
        }
    }
}
