package unnamed;

import javax.microedition.lcdui.Graphics;

/** Scrolls a text up through an area {x, y, width, height}; '|' breaks its lines. */
public final class TextScroller {
    private String[] lines;
    private int[] area;
    private boolean loop;
    private int offset;

    public final void setText(String text, int[] area, boolean loop) {
        this.area = area;
        this.loop = loop;
        lines = GameUtil.splitText(text, Fonts.MAIN, '|', area[2]);
        offset = area[3];
    }

    public final void draw(Graphics graphics) {
        graphics.setClip(area[0], area[1], area[2], area[3]);
        graphics.setFont(Fonts.MAIN);
        graphics.setColor(16777215);
        for (int n = 0; n < lines.length; n++) {
            graphics.drawString(lines[n], area[0], area[1] + offset + n * Fonts.MAIN.getHeight(), 20);
        }
        graphics.setClip(0, 0, 360, 360);
    }

    // once the last line has left the top, a looping text comes in again from the bottom
    public final void update() {
        offset -= 2;
        if (loop && offset < -lines.length * Fonts.MAIN.getHeight()) {
            offset = area[3];
        }
    }
}
