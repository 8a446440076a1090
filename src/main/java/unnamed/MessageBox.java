package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A box over the screen; '|' breaks its lines. Type 1 is a confirm box that runs its action. */
public final class MessageBox {
    public static final Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static MessageBox instance = new MessageBox();
    public boolean visible;
    private String[] lines;
    private int type;
    private Runnable action;

    // any key closes it
    public final void show(String text) {
        show(text, 0, null);
    }

    public final void show(String text, int type, Runnable action) {
        lines = GameUtil.splitText(text, Fonts.MAIN, '|', 300);
        this.type = type;
        this.action = action;
        visible = true;
    }

    // a confirm box waits for a soft key: the left one runs the action, the right one cancels
    public final void handleKey(int key) {
        if (type == 1 && key != -6 && key != -7) {
            return;
        }
        visible = false;
        if (type == 1 && key == -6) {
            action.run();
        }
    }

    public final void draw(Graphics graphics) {
        int height = lines.length * 22 + 20;
        int top = (360 - height) / 2;
        graphics.setColor(0);
        graphics.fillRect(20, top, 320, height);
        graphics.setColor(16776960);
        graphics.drawRect(20, top, 319, height - 1);
        graphics.setFont(Fonts.MAIN);
        graphics.setColor(16777215);
        for (int n = 0; n < lines.length; n++) {
            graphics.drawString(lines[n], 180, top + 10 + n * 22, 17);
        }
        if (type == 1) {
            graphics.drawString("确认", 2, 358, 36);
            graphics.drawString("取消", 358, 358, 40);
        }
    }
}
