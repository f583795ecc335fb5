import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the PokerCanvas and sets it going, and ends the
 * application when the game quits or the platform destroys it.
 */
public class cGameMIDlet extends MIDlet {
    /** Set by PokerCanvas.initScreen on its first run; never reset. */
    public static boolean started;
    public static cGameMIDlet midletInstance;
    private PokerCanvas canvas;
    private boolean destroyed;

    public cGameMIDlet() {
        midletInstance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            // The constructor starts the game thread, which idles until initScreen clears firstFrame.
            canvas = new PokerCanvas(this);
            canvas.initScreen();
        } else {
            // A resume: initScreen would return at once, so show the canvas again.
            Display.getDisplay(this).setCurrent(canvas);
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        // Idles run() so no music starts; PokerCanvas.paint calls this directly, so it must not block.
        PokerCanvas.firstFrame = true;
        PokerCanvas.stopMusic();
    }

    public void destroyApp(boolean unconditional) {
        // run() calls this again after a platform destroy has ended its loop.
        if (destroyed) {
            return;
        }
        destroyed = true;
        PokerCanvas.quitRequested = true;
        PokerCanvas.stopMusic();
        notifyDestroyed();
    }
}
