package game;

import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The game's MIDlet: creates MainCanvas once, shows it and lets it load its resources behind the
 * launch screen.
 */
public class Midlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
            canvas.show(this);
            canvas.init();
        }
    }

    protected void pauseApp() {
    }

    // public, as MainCanvas.exit calls it before notifyDestroyed
    public void destroyApp(boolean unconditional) {
    }
}
