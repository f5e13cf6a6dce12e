package Engine;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import Engine.Game.Animation.AnimationData;
import Engine.Game.Constants.GameDataTables;
import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.UI.GameMap;
import Engine.J2me.GameCanvas;
import Engine.Tools.J2me.BitmapFont;
import Engine.Tools.J2me.Screen;
import Game.LoadingScene;

/**
 * Test helper: sets up MicroEmulator's device, record stores and current MIDlet once, with no
 * window; then boots the game's data and drives its frames and keys as the canvas does.
 */
public final class Emulator
{
    /**
     * Non-null once setUp has run, so the device and MIDlet are set up only once per JVM.
     */
    private static MemoryRecordStoreManager stores;

    /** Sets up the emulator once; every call then starts from a fresh install (freshInstall). */
    public static synchronized void init()
    {
        if (stores == null)
        {
            setUp();
        }
        freshInstall();
    }

    /** What a new player has: no record stores, and record 0's kept flags and slot summaries at 0. */
    private static void freshInstall()
    {
        // Every init drops all record stores, so no test sees saves written by an earlier one.
        stores.deleteStores();
        for (int i = 0; i < 50; i++)
        {
            // Flags 0 to 49 are cleared, as record 0 holds them for a new player.
            EventPlayer.flags[i] = 0;
        }
        // Three save slots of four summary values each, all 0.
        GameCore.saveSlots = new int[3][4];
    }

    private static void setUp()
    {
        try
        {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            // One-element holders let the anonymous context return objects created after it;
            // J2SEDeviceDisplay itself needs the context.
            final EmulatorContext[] self = new EmulatorContext[1];
            final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
            self[0] = new EmulatorContext()
            {
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Names without a leading slash are made absolute, so Class.getResourceAsStream
                // looks them up from the class-path root.
                public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name); }
                public boolean platformRequest(String url) { return false; }
            };
            deviceDisplay[0] = new J2SEDeviceDisplay(self[0]);
            DeviceFactory.setDevice(DeviceImpl.create(self[0], Emulator.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            stores = new MemoryRecordStoreManager();
            MicroEmulator emulator = new MicroEmulator()
            {
                public RecordStoreManager getRecordStoreManager() { return stores; }
                public Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return null; }
                public InputStream getResourceAsStream(String name) { return self[0].getResourceAsStream(name); }
                public void notifyDestroyed(org.microemu.MIDletContext context) { }
                public void destroyMIDletContext(org.microemu.MIDletContext context) { }
                public int checkPermission(String permission) { return 1; }
                public boolean platformRequest(String url) { return false; }
            };
            stores.init(emulator);
            MIDletBridge.setMicroEmulator(emulator);
            // A MIDlet with empty lifecycle methods, so code that asks MIDletBridge for the
            // current MIDlet gets one.
            MIDletBridge.setCurrentMIDlet(new MIDlet()
            {
                protected void startApp() { }
                protected void pauseApp() { }
                protected void destroyApp(boolean unconditional) { }
            });
        }
        catch (Exception e)
        {
            // Wrapped unchecked so that init keeps a plain signature. stores stays null, so the
            // next init tries again.
            throw new RuntimeException(e);
        }
    }

    /** init, a screen to draw on, what GameCanvas() loads, and the scene. */
    public static void boot()
    {
        init();
        // The game draws into an off-screen image of the screen's size instead of a display.
        Screen.setGraphics(Image.createImage(Screen.width, Screen.height).getGraphics());
        BitmapFont.load("/font.bin");
        AnimationData.load(null, true);
        GameDataTables.loadData();
        GameMap.load();
        // An existing scene is kept across boots, so tests share one LoadingScene.
        if (GameCanvas.game == null)
        {
            GameCanvas.game = new LoadingScene();
        }
    }

    /** A new game as the save-slot screen starts it (from the title's state), loaded up to stage 6's first events. */
    public static void newGame()
    {
        boot();
        GameCore.requestState(34);
        frames(1);
        GameCore.resetGame();
        GameMap.changeLevel((short) 3, (short) 1, false, true);
        GameCore.requestState(32);
        frames(110);
    }

    /** Answers the events' dialogs with fire until the game is back in play. */
    public static void answerEvents()
    {
        // Each press runs 4 frames. The loop is capped at 60 presses, so it ends even if state 30
        // never comes.
        for (int i = 0; i < 60 && GameCore.state != 30; i++)
        {
            press(-5, 3);
        }
    }

    public static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            GameCanvas.game.runFrame();
        }
    }

    /** Presses a key for one frame, then lets n frames run. */
    public static void press(int keyCode, int n)
    {
        // The key is down for exactly one frame, as a tap.
        KeyState.pressKey(keyCode);
        frames(1);
        KeyState.releaseKey(keyCode);
        frames(n);
    }

    public static void press(int keyCode)
    {
        press(keyCode, 2);
    }
}
