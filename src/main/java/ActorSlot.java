import javax.microedition.lcdui.Graphics;

/**
 * A falling pickup of kind type at (x, y), 8.8 fixed point; y is -1 once it is caught or gone.
 */
final class ActorSlot {
    int type, x, y;
    Actor animation;

    ActorSlot(Sprite sprite) {
        animation = new Actor(sprite);
    }

    final boolean collidesWith(GameTables paddle) {
        return x > paddle.getLeft() - 1024 && x < paddle.getRight() + 1024
                && y + 1024 > paddle.getTop() && y - 1024 < paddle.getBottom();
    }

    /**
     * Draws the pickup; with fall it first drops 1.5 px.
     */
    final void draw(Graphics g, boolean fall) {
        if (fall) {
            y += 384;
        }
        animation.setPosition(x, y);
        animation.draw(g, 0, 0, 0, true, false);
    }
}
