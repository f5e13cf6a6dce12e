package Engine.Tools.J2me;

import static Engine.Emulator.frames;
import static Engine.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Engine.Emulator;
import Engine.Game.Event.EventLoader;
import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;
import Engine.Game.UI.GameMap;
import Engine.J2me.GameCanvas;

/** The purchase page (UI level 27) and what each answer does, through the game's own frames. */
public class PurchaseTest
{
    @BeforeClass
    public static void startGame()
    {
        Emulator.init();
        Screen.setGraphics(Image.createImage(Screen.width, Screen.height).getGraphics());
        new GameCanvas();
    }

    /** Runs frames until the page is shown, then closes it with fire. */
    private static void closePage()
    {
        frames(5);
        assertEquals(27, GameMap.currentLevel);
        press(-5);
    }

    @Test
    public void unpaidReviveEndsInGameOver()
    {
        // A new game in slot 1, as the save-slot screen starts it; fire answers its first events.
        GameCore.requestState(34);
        frames(1);
        GameCore.currentSaveSlot = 1;
        GameCore.resetGame();
        GameMap.changeLevel((short) 3, (short) 1, false, true);
        GameCore.requestState(32);
        frames(110);
        for (int i = 0; i < 60 && GameCore.state != 30; i++)
        {
            press(-5);
        }
        assertEquals(30, GameCore.state);
        // Flag 49 + 1 above 3: death is no longer forgiven. A hit takes all the health.
        EventPlayer.flags[50] = 4;
        GameCore.currentPanel.active = true;
        GameCore.currentPanel.pendingDamage = GameCore.currentPanel.values[0];
        frames(2);
        closePage();
        assertEquals(40, GameCore.state);
        for (int i = 0; i < 100 && GameMap.currentLevel != 28; i++)
        {
            frames(1);
        }
        assertEquals(28, GameMap.currentLevel);
    }

    @Test
    public void paidUnlockSetsAndSavesFlag()
    {
        // Out of play, so no stage object runs its events; then one event whose only action is 54.
        GameCore.requestState(34);
        frames(1);
        EventLoader.eventHeaders = new short[][] {{0}};
        EventLoader.eventSteps = new short[][][] {{}};
        EventLoader.eventActions = new short[][][] {{{54}}};
        EventPlayer.flags[0] = 0;
        assertTrue(EventPlayer.startEvent(0, 0));
        EventPlayer.update();
        Platform.paid = true;
        closePage();
        assertEquals(10, EventPlayer.flags[0]);
        EventPlayer.flags[0] = 0;
        assertTrue(GameCore.hasSaveSlot(0));
        assertEquals(10, EventPlayer.flags[0]);
    }
}
