package unnamed;

import javax.microedition.lcdui.Image;

/** The two pages of the exit dialog, which MainCanvas draws and answers: 0 asks, 1 shows the portal. */
public final class ExitDialog {
    public boolean visible;
    public int page;
    public Image image;
    public MainCanvas canvas;

    public ExitDialog(MainCanvas canvas) {
        this.canvas = canvas;
    }
}
