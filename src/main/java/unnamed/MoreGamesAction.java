package unnamed;

/** The confirm action of the 更多游戏 box: opens the portal page, which ends the MIDlet. */
public final class MoreGamesAction implements Runnable {
    private MainCanvas canvas;

    public MoreGamesAction(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.openMoreGames(true);
    }
}
