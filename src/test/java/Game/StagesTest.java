package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Engine.Emulator;
import Engine.Game.Animation.AnimationData;
import Engine.Game.Constants.GameDataTables;
import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.UI.GameMap;
import Engine.J2me.GameCanvas;
import Engine.Tools.J2me.BitmapFont;
import Engine.Tools.J2me.Screen;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Plays the stages that tools/Stages.java writes, through the game's own loading and frames. */
public class StagesTest
{
    /** The floor's surface in the stages (tools/Stages.java FLOOR_Y). */
    private static final int FLOOR_Y = 272;

    @Before
    public void newGame()
    {
        Emulator.init();
        Screen.setGraphics(Image.createImage(Screen.width, Screen.height).getGraphics());
        // What GameCanvas() loads, then a new game as the save-slot screen starts it.
        BitmapFont.load("/font.bin");
        AnimationData.load(null, true);
        GameDataTables.loadData();
        GameMap.load();
        if (GameCanvas.game == null)
        {
            GameCanvas.game = new LoadingScene();
        }
        // leave the last test's stage for the title's state before the reset
        GameCore.requestState(34);
        frames(1);
        GameCore.resetGame();
        GameMap.changeLevel((short) 3, (short) 1, false, true);
        GameCore.requestState(32);
        frames(110);
    }

    private static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            GameCanvas.game.runFrame();
        }
    }

    /** Presses and releases a key, and lets a few frames run. */
    private static void press(int keyCode)
    {
        KeyState.pressKey(keyCode);
        frames(2);
        KeyState.releaseKey(keyCode);
        frames(3);
    }

    /** Answers the events' dialogs until the game is back in play. */
    private static void playEvents()
    {
        for (int i = 0; i < 60 && GameCore.state != 30; i++)
        {
            press(-5);
        }
    }

    @Test
    public void aNewGameStartsOnStage6WithThePlayerOnTheFloor()
    {
        assertEquals(6, GameCore.currentStage);
        playEvents();
        assertEquals(30, GameCore.state);
        Player2 player = GameCore.currentPanel;
        assertSame(player, GameCore.objectPool[player.uid]);
        frames(20);
        assertEquals(FLOOR_Y, player.yPos >> 8);
        int x = player.xPos;
        KeyState.pressKey(-4);
        frames(20);
        KeyState.releaseKey(-4);
        frames(10);
        assertTrue(player.xPos > x);
        assertEquals(FLOOR_Y, player.yPos >> 8);
    }

    @Test
    public void stage6sExitEventOpensTheMapNodeAndTakesThePlayerToTheWorldMap()
    {
        playEvents();
        // stage 6's last event: touching the east end sets map node 1 (stage 7) visited, then
        // fades and teleports to the world map, stage 23
        GameCore.currentPanel.xPos = (100 * 16 - 40) << 8;
        frames(2);
        assertEquals(31, GameCore.state);
        playEvents();
        frames(150);
        assertEquals(23, GameCore.currentStage);
        assertEquals(LevelSelect.NODE_VISITED, LevelSelect.nodeStates[LevelSelect.indexOfStage((short) 7)]);
        // the map stage's own event shows the world map (UI level 23)
        assertEquals(23, GameMap.currentLevel);
    }
}
