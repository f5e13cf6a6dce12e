/*
 * Each test starts a new game through the emulator, lets its opening events play out, takes the
 * player from GameCore.currentPanel and clears Player2.stateFlags, so every move starts locked.
 * Tests then unlock single moves by flag, press keys for a number of frames, and check the
 * player's position, state, animation, weapon, energy, quest stage or a saved slot. Positions are
 * fixed point with 8 fractional bits, so `>> 8` gives pixels.
 */
package Game;

import static Engine.Emulator.answerEvents;
import static Engine.Emulator.frames;
import static Engine.Emulator.newGame;
import static Engine.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.Object.GameObject;

import org.junit.Before;
import org.junit.Test;

/** The player's moves, a quest and a saved slot, on stage 6 through the game's own frames. */
public class PlayerTest
{
    /**
     * The floor's surface in pixels; a player standing on it has yPos >> 8 == 272.
     */
    private static final int FLOOR_Y = 272;
    private Player2 player;

    @Before
    public void newGameInPlay()
    {
        newGame();
        answerEvents();
        player = GameCore.currentPanel;
        // The flags are static, so clearing them here keeps a move unlocked in one test from
        // carrying into the next.
        Player2.stateFlags = 0;
    }

    @Test
    public void jumpNeedsItsFlagAndLandsBackOnTheFloor()
    {
        // With flag 1024 clear, key -1 leaves the player on the floor; once it is set, the same
        // press gives state 3 and lifts the player above 272 - 20 = 252.
        press(-1, 5);
        assertEquals(FLOOR_Y, player.yPos >> 8);
        Player2.setStateFlag(1024, true);
        press(-1, 5);
        assertEquals(3, player.getState());
        assertTrue(player.yPos >> 8 < FLOOR_Y - 20);
        // Sixty frames are enough for the jump to end in state 0 back on the floor.
        frames(60);
        assertEquals(0, player.getState());
        assertEquals(FLOOR_Y, player.yPos >> 8);
    }

    @Test
    public void anAirJumpReachesTheLedgeAndDownDropsThroughIt()
    {
        // stage 6's ledge: tiles 28..33 of row 13, a surface at y 208 that the player stands on
        player.setInvulnTimer(1000);
        player.xPos = 490 << 8;
        Player2.setStateFlag(1024, true);
        press(-1, 48);
        assertEquals(FLOOR_Y, player.yPos >> 8);
        // The second press comes in the air, and the jump it adds lands on the ledge at y 208.
        press(-1, 8);
        press(-1, 40);
        assertEquals(208, player.yPos >> 8);
        press(-2, 30);
        assertEquals(FLOOR_Y, player.yPos >> 8);
    }

    @Test
    public void form3GrabsTheCrateThatBlocksTheWayAndPushesIt()
    {
        GameObject crate = null;
        for (int i = 0; i < GameCore.objectPool.length; i++)
        {
            if (GameCore.objectPool[i] != null && GameCore.objectPool[i].animIndex == 2)
            {
                crate = GameCore.objectPool[i];
            }
        }
        int x = crate.xPos;
        player.setInvulnTimer(1000);
        // Starts the player 40 pixels west of the crate.
        player.xPos = x - (40 << 8);
        KeyState.pressKey(-4);
        frames(20);
        KeyState.releaseKey(-4);
        frames(30);
        // Walking east in the starting form leaves the crate where it was and stops the player
        // more than 16 pixels short of it.
        assertEquals(x, crate.xPos);
        assertTrue(player.xPos < x - (16 << 8));
        Player2.setStateFlag(1, true);
        // Key 55 with flag 1 set switches to the form that pushes the crate.
        press(55, 3);
        KeyState.pressKey(-4);
        frames(30);
        KeyState.releaseKey(-4);
        assertTrue(crate.xPos > x + (30 << 8));
        assertTrue(player.xPos < crate.xPos);
    }

    @Test
    public void attackUsesTheWeaponThatStarCyclesTo()
    {
        Player2.setStateFlag(4 | 8 | 16, true);
        press(-5, 1);
        assertEquals(4, player.getState());
        // Weapon 0's attack shows variant 16, and weapon 1's shows variant 24.
        assertEquals(16, player.animation.getVariant());
        frames(40);
        assertEquals(0, player.getState());
        press(42, 1);
        assertEquals(1, Player2.getWeaponType());
        press(-5, 1);
        assertEquals(24, player.animation.getVariant());
        frames(40);
        press(42, 1);
        // Two more presses go 1 to 2 and then wrap to 0.
        press(42, 1);
        assertEquals(0, Player2.getWeaponType());
        // with weapon 2 locked, star goes to weapon 1 and back to 0
        Player2.setStateFlag(16, false);
        press(42, 1);
        assertEquals(1, Player2.getWeaponType());
        press(42, 1);
        assertEquals(0, Player2.getWeaponType());
    }

    @Test
    public void skillSpendsItsCostOnlyWhenTheEnergyCoversIt()
    {
        Player2.setStateFlag(4 | 32, true);
        int energy = player.getValue(2);
        press(48, 1);
        assertEquals(5, player.getState());
        // skill 0 costs 10 + 4 per level of upgradeLevel1, which stage 6 sets to 5
        assertEquals(energy - 30, player.getValue(2));
        frames(60);
        assertEquals(0, player.getState());
        press(48, 1);
        // The second press is expected to be refused, leaving the state at 0 and the energy
        // unchanged.
        assertEquals(0, player.getState());
        assertEquals(energy - 30, player.getValue(2));
    }

    @Test
    public void bothTransformationsSwitchTheFormAndBack()
    {
        // Without its flags, key 55 leaves animation sequence 0.
        press(55, 3);
        assertEquals(0, player.animation.getSequence());
        Player2.setStateFlag(1 | 2 | 256 | 512, true);
        press(55, 3);
        assertEquals(3, player.animation.getSequence());
        press(55, 3);
        assertEquals(0, player.animation.getSequence());
        press(57, 3);
        assertEquals(2, player.animation.getSequence());
        press(57, 3);
        assertEquals(0, player.animation.getSequence());
    }

    @Test
    public void aKillQuestCompletesFromItsStartingCount()
    {
        // The quest counts kills from the count it starts with: 4 + 2 leaves stage 2, and one more
        // kill gives stage 5.
        Player2.killCounts[0] = 4;
        Player2.addQuest((byte) 2);
        Task hunt = Player2.questLog[Player2.questCount - 1];
        // The quest's stage is mirrored in EventPlayer.flags[249 + index], which is flags[251] for
        // quest 2.
        assertEquals(2, EventPlayer.flags[2 + 249]);
        Player2.killCounts[0] += 2;
        // Two frames let the quest check run after the kill count changes.
        frames(2);
        assertEquals(2, hunt.stage);
        Player2.killCounts[0] += 1;
        frames(2);
        assertEquals(5, hunt.stage);
        assertEquals(5, EventPlayer.flags[2 + 249]);
        // the completion message opens as a UI dialog
        assertEquals(34, GameCore.state);
    }

    @Test
    public void aSavedSlotLoadsBack()
    {
        player.bag.addItem(0, 3);
        player.bag.addItem(62, 1);
        player.goldCoins = 777;
        player.xPos = 300 << 8;
        frames(30);
        Player2.addQuest((byte) 2);
        Player2.questLog[Player2.questCount - 1].setStage((byte) 5);
        GameCore.currentSaveSlot = 1;
        GameCore.saveGame(1);

        // The game is reset and slot 1 is loaded back; 110 frames then let state 32 load the saved
        // stage.
        GameCore.requestState(34);
        frames(1);
        GameCore.resetGame();
        assertTrue(GameCore.loadGame(1));
        GameCore.requestState(32);
        frames(110);
        answerEvents();
        Player2 loaded = GameCore.currentPanel;
        assertEquals(6, GameCore.currentStage);
        assertEquals(300, loaded.xPos >> 8);
        assertEquals(777, loaded.goldCoins);
        assertEquals(3, loaded.bag.countById(0));
        assertEquals(1, loaded.bag.countById(62));
        assertEquals(5, Player2.questLog[Player2.questCount - 1].stage);
        assertEquals(5, EventPlayer.flags[2 + 249]);
        // Slot 1's summary is read from row 0, and its column 1 holds the gold.
        assertEquals(777, GameCore.saveSlots[0][1]);
    }
}
