package unnamed;

import javax.microedition.lcdui.Graphics;

/** The first screen: loading while MainCanvas.init runs, then the question whether to turn sound on. */
public final class LaunchScreen {
    private static LaunchScreen instance;
    public boolean showing = true;
    public boolean ready;
    private MainCanvas canvas;
    private int width;
    private int height;
    private int ticks;

    public LaunchScreen(MainCanvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        instance = this;
    }

    public final void draw(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        graphics.setFont(Fonts.MAIN);
        if (!ready) {
            graphics.drawString("载入中" + "...".substring(0, ticks % 4), width / 2, height / 2, 17);
            return;
        }
        graphics.drawString("是否开启音效？", width / 2, height / 2, 17);
        graphics.drawString("是", 2, height - 2, 36);
        graphics.drawString("否", width - 2, height - 2, 40);
    }

    public final void update() {
        ticks++;
    }

    // once loaded, the left soft key turns sound on and the right one leaves it off
    public static void handleKey(int key) {
        if (instance.ready && (key == -6 || key == -7)) {
            instance.canvas.setSoundEnabled(key == -6);
            instance.showing = false;
        }
    }
}
