import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the one game canvas and runs its loop.
 */
public class GameMIDlet extends MIDlet {
    HorrorGameCanvas canvas;

    /**
     * A resumed MIDlet keeps its canvas and its running loop.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new HorrorGameCanvas(this);
            canvas.startThread();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }

    public void exitGame() {
        // The platform doesn't call destroyApp after notifyDestroyed, so the game is stopped here
        // first.
        destroyApp(true);
        notifyDestroyed();
    }
}
