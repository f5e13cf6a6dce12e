package Engine.J2me;

import static Engine.Emulator.frames;
import static Engine.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import Engine.Emulator;
import Engine.Game.GameCore;
import Engine.Game.UI.GameMap;
import Game.GameStrings;

/** The shell around play, driven by keys from the splash: first screens, exit, pause, save slots, sound switches. */
public class LifecycleTest
{
    /**
     * These are key codes as the canvas receives them: negative values for the arrows, fire and
     * the soft keys. Digits arrive as their characters.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private GameCanvas canvas;

    private static String label(int level, int cell)
    {
        // Column 10 of a cell holds its label's index into texts.
        return GameMap.texts[GameMap.cellData[level][cell][10]];
    }

    private static Midlet midlet()
    {
        return Midlet.instance != null ? Midlet.instance : new Midlet();
    }

    /** A new canvas, as the MIDlet's first start makes it, at frame 0 of the splash. */
    private void start()
    {
        Emulator.boot();
        canvas = new GameCanvas();
        // Frame counting starts at 0, so the splash's move at frame 100 falls within the 110
        // frames the tests run.
        GameCore.frameCounter = 0;
    }

    /** Boots the canvas, answers the sound question with yes and shows the title's menu. */
    private void toTitleMenu()
    {
        start();
        frames(110);
        press(SOFT1);
        press(FIRE);
        assertEquals(0, GameMap.currentLevel);
        assertEquals(2, GameMap.currentCell);
    }

    @After
    public void leaveRunning()
    {
        // These statics outlive a test, so they are restored to keep each test apart from the one
        // before.
        GameCanvas.stopped = false;
        GameCore.musicEnabled = true;
        GameCore.sfxEnabled = true;
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet()
    {
        toTitleMenu();
        // The loop's end destroys Midlet.instance, so there must be one.
        midlet();
        // Left from the first entry wraps to the last, Exit; the right soft key answers no.
        press(LEFT);
        press(FIRE);
        press(SOFT2);
        assertFalse(GameCanvas.stopped);
        assertEquals(0, GameMap.currentLevel);
        press(FIRE);
        press(SOFT1);
        assertTrue(GameCanvas.stopped);
        press(RIGHT);
        // The loop ends at once, destroys the MIDlet and drops the scene.
        canvas.run();
        assertNull(GameCanvas.game);
    }

    @Test
    public void thePlatformsPauseAndResumeGoOnWithTheSameSceneAfterAKey()
    {
        toTitleMenu();
        press(FIRE);
        GameCore scene = GameCanvas.game;
        Midlet midlet = midlet();
        // The MIDlet is given this canvas so that its pause and resume act on the scene under
        // test.
        midlet.gameCanvas = canvas;
        // The host pauses, then resumes with startApp.
        midlet.pauseApp();
        midlet.startApp();
        frames(10);
        assertSame(scene, GameCanvas.game);
        // Frames alone leave the resumed scene waiting in state 3.
        assertEquals(3, GameCore.state);
        // Any key goes back to the paused screen, and that key does not act on it.
        press('5');
        assertEquals(34, GameCore.state);
        assertEquals(21, GameMap.currentLevel);
        press(SOFT2);
    }

    @Test
    public void aSavedSlotIsDeletedOnlyAfterYes()
    {
        toTitleMenu();
        press(FIRE);
        press(DOWN);
        press(DOWN);
        // Fire on the empty third slot starts a new game in it.
        press(FIRE);
        frames(110);
        // Fire answers the opening events until play starts (state 30), at most 60 presses.
        for (int i = 0; i < 60 && GameCore.state != 30; i++)
        {
            press(FIRE);
        }
        assertEquals(3, GameCore.currentSaveSlot);
        assertEquals(GameCore.defaultStage, GameCore.currentStage);
        // Saved as a save point does, then quit to the title from the options.
        GameCore.saveGame(3);
        GameCore.saveGame(0);
        press(SOFT2);
        press(DOWN);
        press(FIRE);
        press(SOFT1);
        // Waits up to 300 frames for the title, state 34 on level 0, to be shown.
        for (int i = 0; i < 300 && (GameCore.state != 34 || GameMap.currentLevel != 0); i++)
        {
            frames(1);
        }
        press(FIRE);
        press(DOWN);
        press(DOWN);
        assertEquals(GameStrings.statusLabels[0] + GameCore.saveSlots[2][0], label(21, 18));
        // '0' asks first; no keeps the slot, yes empties it and rewrites record 0.
        press('0');
        press(SOFT2);
        assertNotEquals(0, GameCore.saveSlots[2][0]);
        press('0');
        press(SOFT1);
        assertEquals(GameStrings.statusLabels[2], label(21, 22));
        // Slot 3's record is gone, while record 0 still loads and now holds 0 for the third slot.
        assertFalse(GameCore.loadGame(3));
        assertTrue(GameCore.loadGame(0));
        assertEquals(0, GameCore.saveSlots[2][0]);
        press(SOFT2);
    }

    @Test
    public void theSystemPageSwitchesEffectsAndMusicApart() throws Exception
    {
        toTitleMenu();
        // Effect 1 is replaced by a player whose state the test can read; the previous player is
        // put back at the end.
        Player effect = Manager.createPlayer(getClass().getResourceAsStream("/Forrest.mid"), "audio/midi");
        Player before = SoundManager.effectPlayers[1];
        SoundManager.effectPlayers[1] = effect;
        // A stage's music, started as an event starts it.
        SoundManager.playSound("Forrest.mid");
        SoundManager.startPlayer(-1);
        Field field = SoundManager.class.getDeclaredField("currentPlayer");
        field.setAccessible(true);
        Player music = (Player) field.get(null);
        assertEquals(Player.STARTED, music.getState());
        // Cell 15 of level 9 is the effects row of the system page, and cell 16 below it is the
        // music row.
        GameMap.changeLevel((short) 9, (short) 15, false, true);
        frames(2);
        // Fire on the effects row: effects off, the music plays on.
        press(FIRE);
        assertEquals(GameStrings.promptMessages[14] + " " + GameStrings.promptMessages[17], label(9, 15));
        SoundManager.playEffect(1);
        assertNotEquals(Player.STARTED, effect.getState());
        assertEquals(Player.STARTED, music.getState());
        // Fire on the music row stops the music, and a new track stays silent.
        press(DOWN);
        press(FIRE);
        assertEquals(GameStrings.promptMessages[15] + " " + GameStrings.promptMessages[17], label(9, 16));
        // Stopping leaves the music prefetched rather than closed, which lets it start again
        // below.
        assertEquals(Player.PREFETCHED, music.getState());
        SoundManager.startPlayer(-1);
        assertEquals(Player.PREFETCHED, music.getState());
        // Both back on: the music starts again and effects play.
        press(FIRE);
        assertEquals(Player.STARTED, music.getState());
        press(UP);
        press(FIRE);
        SoundManager.playEffect(1);
        assertEquals(Player.STARTED, effect.getState());
        // This stops the music and restores effect 1 for the tests that follow.
        SoundManager.stopPlayer(0);
        SoundManager.effectPlayers[1] = before;
    }

    @Test
    public void anEventsTrackWithLoopCountZeroStarts() throws Exception
    {
        // A track as playSound leaves it, prefetched, whose setLoopCount(0) throws as MMAPI says.
        final boolean[] started = new boolean[1];
        Player track = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                // Only a loop count of 0 throws. Every other call records whether it was start and
                // returns null.
                if (method.getName().equals("setLoopCount") && ((Integer) args[0]).intValue() == 0)
                {
                    throw new IllegalArgumentException();
                }
                started[0] |= method.getName().equals("start");
                // getState answers prefetched, so the track looks ready to start.
                return method.getName().equals("getState") ? Integer.valueOf(Player.PREFETCHED) : null;
            }
        });
        Field field = SoundManager.class.getDeclaredField("currentPlayer");
        field.setAccessible(true);
        field.set(null, track);
        // The test passes only if startPlayer(0) gets past the throw and still calls start.
        SoundManager.startPlayer(0);
        // Clearing currentPlayer keeps the proxy out of later tests.
        field.set(null, null);
        assertTrue(started[0]);
    }

    @Test
    public void splashLeadsToTheTitleAndItsFirstEntryToTheSaveSlots()
    {
        // The splash (level 37) moves on at frame 100 of a fresh start.
        start();
        frames(110);
        assertEquals(22, GameMap.currentLevel);
        // It leaves none of its cells selected.
        assertEquals(0, GameMap.cellFlags[37][1][0]);
        // Left soft key answers the sound question with yes and opens the title.
        press(-6);
        assertEquals(0, GameMap.currentLevel);
        assertEquals(0, GameMap.currentCell);
        // Any key shows the menu, fire on its first entry opens the save slots.
        press(-5);
        assertEquals(2, GameMap.currentCell);
        press(-5);
        assertEquals(21, GameMap.currentLevel);
        assertEquals(5, GameMap.currentCell);
        // A new player's slot 1 shows the empty-slot text.
        assertEquals(GameStrings.statusLabels[2], label(21, 12));
        // Down moves to the second slot; the right soft key goes back to the title's menu.
        press(-2);
        assertEquals(6, GameMap.currentCell);
        press(-7);
        assertEquals(0, GameMap.currentLevel);
        assertEquals(2, GameMap.currentCell);
    }
}
