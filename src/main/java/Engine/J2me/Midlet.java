package Engine.J2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point; creates the canvas, starts the game loop, and handles lifecycle events.
public class Midlet extends MIDlet
{
    /** Game canvas instance. */
    GameCanvas gameCanvas;

    // Static reference to the current MIDlet instance for lifecycle calls.
    public static Midlet instance;

    /** Initialize and register the singleton MIDlet instance. */
    public Midlet()
    {
        // The static reference lets the game thread reach destroyApp and notifyDestroyed when the
        // loop ends.
        instance = this;
    }

    /**
     * Called by the platform to start or resume the application.
     * The first call creates a GameCanvas, sets it as current display, and launches the game thread.
     */
    public final void startApp()
    {
        // A resume after pauseApp calls startApp again: show the running canvas, whose loop goes on.
        if (gameCanvas != null)
        {
            Display.getDisplay(this).setCurrent(gameCanvas);
            return;
        }
        gameCanvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameCanvas);
        // The canvas runs its own loop on this thread.
        new Thread(gameCanvas).start();
    }

    /** Pause the app by notifying the game that it has been hidden. */
    public final void pauseApp()
    {
        // The check is on the static scene, but the call goes to this instance's canvas, which is
        // set only by startApp.
        if (GameCanvas.game != null)
        {
            gameCanvas.hideNotify();
        }
    }

    /**
     * Destroy the application, notifying the platform immediately.
     */
    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
