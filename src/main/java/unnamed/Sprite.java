package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One sprite of a pack (see GameUtil): width and height are the strip's, frames are square. */
public final class Sprite {
    public int width;
    public int height;
    public int frameWidth;
    public int frameHeight;
    private Image image;

    public Sprite(GameUtil util, String pack, int index) {
        image = GameUtil.loadImage(pack + index + ".png");
        width = image.getWidth();
        height = image.getHeight();
        frameWidth = height;
        frameHeight = height;
    }

    public final void draw(Graphics graphics, int x, int y, int frame, boolean flip) {
        // transform 2 is TRANS_MIRROR, 0 TRANS_NONE; anchor 20 is TOP|LEFT
        graphics.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, flip ? 2 : 0, x, y, 20);
    }
}
