package Engine.J2me;

import Engine.Game.Animation.AnimationData;
import Engine.Game.Constants.GameDataTables;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.UI.GameMap;
import Engine.Tools.J2me.BitmapFont;
import Engine.Tools.J2me.Screen;

import Game.LoadingScene;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/** Full-screen canvas handling rendering, input, and main loop. */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /** Stop flag for gracefully ending the game thread. */
    public static boolean stopped;
    /** Current active scene. */
    public static GameCore game;
    private static long frameStartTime;
    /** Play time held by the loaded save (ms); the time since startTime adds to it. */
    public static long savedPlayTime = 0;
    public static long loadedPlayTime = 0;
    public static long startTime = 0;

    /** Initialize game data tables and switch to loading scene. */
    public GameCanvas()
    {
        // Load game fonts.
        BitmapFont.load("/font.bin");
        AnimationData.load(null, true);
        GameDataTables.loadData();
        GameMap.load();
        // Start with loading scene.
        GameCore.requestState(33);
        // State 33 is requested before the scene exists, so the loading scene starts up in that
        // state.
        game = new LoadingScene();
        startTime = System.currentTimeMillis();
    }

    /** Handle full repaint from platform; clear screen and run active scene. */
    protected final void paint(Graphics graphics)
    {
        try
        {
            // The first Graphics from paint is kept and reused for later frames.
            if (Screen.currentGraphics == null)
            {
                Screen.setGraphics(graphics);
            }
            Screen.clearScreen();
            game.runFrame();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Main loop: repaint, then yield until 70 ms have passed (about 14 frames per second).
     */
    public final void run()
    {
        try
        {
            while (!stopped)
            {
                frameStartTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                do
                {
                    Thread.yield();
                }
                // The second test stops the wait if the clock goes backwards, so a clock reset
                // cannot hang the loop.
                while (System.currentTimeMillis() < frameStartTime + 70
                        && System.currentTimeMillis() >= frameStartTime);
            }
            // Setting stopped ends the loop; the scene is cleared only after the platform has been
            // told to destroy the app.
            Midlet.instance.destroyApp(true);
            Midlet.instance.notifyDestroyed();
            game = null;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** Request the pause state unless the current state excludes it, then stop sound and reset keys. */
    public final void hideNotify()
    {
        // Pause is not requested on level 27 or 0, or while the state is 3, 32, 33 or 38; sound
        // stop and key reset happen every time.
        if (GameMap.currentLevel != 27 && GameMap.currentLevel != 0
            && GameCore.state != 3 && GameCore.state != 32
            && GameCore.state != 33 && GameCore.state != 38)
        {
            GameCore.requestState(3);
        }
        SoundManager.stopPlayer(1);
        KeyState.reset();
    }

    protected final void showNotify()
    {
    }

    /** Forward key code to input handler. */
    protected final void keyPressed(int keyCode)
    {
        KeyState.pressKey(keyCode);
    }

    /** Forward key release to input handler. */
    protected final void keyReleased(int keyCode)
    {
        KeyState.releaseKey(keyCode);
    }

    /** Forward touch to input handler. */
    protected final void pointerPressed(int x, int y)
    {
        KeyState.setPointer(x, y);
    }

    /** Notify input handler of pointer release. */
    protected final void pointerReleased(int x, int y)
    {
        KeyState.clearPointer();
    }
}
