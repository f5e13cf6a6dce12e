package Engine.Tools.J2me;

import static Engine.Emulator.answerEvents;
import static Engine.Emulator.frames;
import static Engine.Emulator.newGame;
import static Engine.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Engine.Emulator;
import Engine.Game.Event.EventLoader;
import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;
import Engine.Game.UI.GameMap;

/** The purchase page (UI level 27) and what each answer does, through the game's own frames. */
public class PurchaseTest
{
    /** Runs frames until the page is shown, then closes it with fire. */
    private static void closePage()
    {
        // Five frames let the page open before its level is checked.
        frames(5);
        assertEquals(27, GameMap.currentLevel);
        press(-5);
    }

    @Test
    public void unpaidReviveEndsInGameOver()
    {
        newGame();
        answerEvents();
        assertEquals(30, GameCore.state);
        // Flag 49 + 1 above 3: death is no longer forgiven. A hit takes all the health.
        EventPlayer.flags[50] = 4;
        GameCore.currentPanel.active = true;
        // Pending damage equal to the current health takes all of it.
        GameCore.currentPanel.pendingDamage = GameCore.currentPanel.values[0];
        frames(2);
        closePage();
        // Closing the page unpaid moves to state 40, and the game-over screen, level 28, follows
        // within 100 frames.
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
        Emulator.boot();
        GameCore.requestState(34);
        frames(1);
        EventLoader.eventHeaders = new short[][] {{0}};
        EventLoader.eventSteps = new short[][][] {{}};
        EventLoader.eventActions = new short[][][] {{{54}}};
        assertTrue(EventPlayer.startEvent(0, 0));
        EventPlayer.update();
        // Paid is set before the page closes, so closing it counts as a purchase.
        Platform.paid = true;
        closePage();
        assertEquals(10, EventPlayer.flags[0]);
        // Clearing the flag and reloading record 0 shows the unlock was saved and not only set.
        EventPlayer.flags[0] = 0;
        assertTrue(GameCore.loadGame(0));
        assertEquals(10, EventPlayer.flags[0]);
    }
}
