/*
 * Plays stage 6 of a new game frame by frame and checks how its enemies, drops, chests, lever
 * platform, save point and fairy behave, along with level-ups. find returns the first pooled
 * object whose animIndex matches the type. strike places an enemy on the player's sword box and
 * calls its checkEvents until its health changes. Each test starts in play, state 30, and several
 * write statics such as values[13], cooldownTicks, hitCombo or stageData columns to make a result
 * certain.
 */
package Game;

import static Engine.Emulator.answerEvents;
import static Engine.Emulator.frames;
import static Engine.Emulator.newGame;
import static Engine.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Engine.Game.Bag.BagItem;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.Object.GameObject;

import org.junit.Before;
import org.junit.Test;

/** Enemies, drops and chests of stage 6 (tools/Stages.java), through the game's own frames. */
public class ObjectsTest
{
    private Player2 player;

    @Before
    public void newGameInPlay()
    {
        newGame();
        answerEvents();
        assertEquals(30, GameCore.state);
        player = GameCore.currentPanel;
    }

    private static GameObject find(int type)
    {
        // The scan goes in slot order, so with several objects of one type the lowest slot wins.
        // It returns null when none matches.
        for (int i = 0; i < GameCore.objectPool.length; i++)
        {
            if (GameCore.objectPool[i] != null && GameCore.objectPool[i].animIndex == type)
            {
                return GameCore.objectPool[i];
            }
        }
        return null;
    }

    /**
     * Puts the enemy under the player's sword (attack variant 16, frame 1: box 1) and runs the
     * enemy's updates until a hit lands; returns the health it lost.
     */
    private int strike(Boss enemy)
    {
        player.animation.setVariant(16);
        player.animation.setFrameIndex(1, true);
        // Positions are fixed point with 8 fraction bits, hence the << 8. The enemy goes to the
        // midpoint of box indices 0 and 2, at the player's height.
        short[] sword = player.getBounds(1, new short[4]);
        int before = enemy.health;
        // There are at most five tries. If no hit lands, the result is 0.
        for (int i = 0; i < 5 && enemy.health == before; i++)
        {
            enemy.xPos = (sword[0] + sword[2]) / 2 << 8;
            enemy.yPos = player.yPos;
            player.delayFrames = 0;
            enemy.checkEvents();
        }
        return before - enemy.health;
    }

    @Test
    public void hitsTakeTheDefenceOffTripleOnACriticalAndCountACombo()
    {
        Boss enemy = (Boss) find(6);
        // hitCombo is static, so it is zeroed before counting the three hits.
        Player2.hitCombo = 0;
        int attack = Player2.getWeaponAttack();
        assertTrue(attack > enemy.defense);
        // values[13] is the critical chance in percent; -1 never wins the 0..100 roll
        player.values[13] = -1;
        // 30 ticks exceeds the more-than-20 gap a critical needs, so the second strike can be
        // critical.
        Boss.cooldownTicks = 30;
        assertEquals(attack - enemy.defense, strike(enemy));
        assertNull(enemy.damagePopup);
        // a sure critical, once more than 20 ticks have passed since the last one
        player.values[13] = 100;
        // Health is raised so the tripled hit cannot kill. For example, attack 12 against defence
        // 4 takes 8, and a critical takes 24.
        enemy.health = 1000;
        assertEquals(3 * (attack - enemy.defense), strike(enemy));
        // the third hit in a row shows the combo count (popup frames from 20)
        player.values[13] = -1;
        assertEquals(attack - enemy.defense, strike(enemy));
        assertEquals(3, Player2.hitCombo);
        assertNotNull(enemy.damagePopup);
        assertEquals(20, enemy.damagePopup.baseFrame);
        // The popup is itself a pooled object, stored at its own uid.
        assertTrue(GameCore.objectPool[enemy.damagePopup.uid] == enemy.damagePopup);
    }

    @Test
    public void anEnemyTurnsToFaceThePlayerBeforeItHops()
    {
        Boss enemy = (Boss) find(6);
        player.setInvulnTimer(1000);
        enemy.xPos = player.xPos + (60 << 8);
        enemy.faceToward(player);
        assertTrue(enemy.isFacing(player));
        // The enemy is turned to face the player and then toggled away, so reaching state 3 while
        // facing the player shows that it turned back first.
        enemy.toggleFacing();
        enemy.setState((short) 0);
        for (int i = 0; i < 100 && enemy.getState() != 3; i++)
        {
            frames(1);
        }
        assertEquals(3, enemy.getState());
        assertTrue(enemy.isFacing(player));
    }

    @Test
    public void aKillGivesItsExperienceOnceAndDropsGoldThatIsPickedUp()
    {
        Boss enemy = (Boss) find(6);
        player.values[13] = -1;
        // values[10] is the experience threshold. A high value keeps the kill from causing a
        // level-up, which would rewrite values[9].
        player.values[10] = 10000;
        int experience = player.values[9];
        int gold = player.goldCoins;
        int kills = Player2.killCounts[0];
        // The enemy counts as dying once its health is below zero. It stays pooled while dying.
        while (enemy.health >= 0)
        {
            strike(enemy);
        }
        // hits on the dying enemy give nothing more
        assertTrue(GameCore.objectPool[enemy.uid] == enemy);
        strike(enemy);
        assertEquals(experience + enemy.experience, player.values[9]);
        // the dying enemy leaves; at level 1 it always drops one small coin (variant 6)
        player.xPos = enemy.xPos;
        frames(60);
        assertTrue(GameCore.objectPool[enemy.uid] != enemy);
        assertEquals(gold + 2, player.goldCoins);
        // the kill counts for quests (Task kind 0 reads killCounts)
        assertEquals(kills + 1, Player2.killCounts[0]);
    }

    @Test
    public void theThrowersShotFliesAtThePlayerAndHurts()
    {
        // the other enemies' entries are switched off, so only the shot can hurt
        for (int i = 0; i < GameCore.stageData.length; i++)
        {
            if (GameCore.stageData[i][0] == 6 || GameCore.stageData[i][0] == 7)
            {
                // Column 0 holds the entry's type. Zeroing column 9 of types 6 and 7 switches
                // those entries off.
                GameCore.stageData[i][9] = 0;
            }
        }
        Boss thrower = (Boss) find(113);
        player.xPos = thrower.xPos - (100 << 8);
        int health = player.values[0];
        GameObject shot = null;
        for (int i = 0; i < 300 && shot == null; i++)
        {
            frames(1);
            shot = find(121);
        }
        // The player must still be unhurt when the shot first appears.
        assertEquals(health, player.values[0]);
        // The test waits until the shot leaves the pool, then gives two more frames for the damage
        // to show.
        while (GameCore.objectPool[shot.uid] == shot)
        {
            frames(1);
        }
        frames(2);
        assertTrue(player.values[0] < health);
    }

    @Test
    public void theLeverRetractsThePlatformThatBlocksTheWay()
    {
        Machine platform = (Machine) find(134);
        player.setInvulnTimer(1000);
        player.xPos = 980 << 8;
        // -4 walks right. At 980 pixels the platform still blocks, so the player stays left of it.
        KeyState.pressKey(-4);
        frames(20);
        KeyState.releaseKey(-4);
        assertTrue(player.xPos < platform.xPos);
        // the lever at x 960, hit from the left
        player.xPos = 940 << 8;
        // The player waits at 940 pixels, left of the lever, before fire hits it. Platform state 4
        // then lets the walk pass more than 30 pixels beyond it.
        frames(30);
        press(-5);
        frames(40);
        assertEquals(4, platform.getState());
        KeyState.pressKey(-4);
        frames(40);
        KeyState.releaseKey(-4);
        assertTrue(player.xPos > platform.xPos + (30 << 8));
    }

    @Test
    public void theSavePointSavesTheSlotWithTheOpenedChest()
    {
        Machine chest = (Machine) find(70);
        player.xPos = chest.xPos;
        frames(2);
        press(-5);
        frames(30);
        assertTrue(Machine.collected[0]);
        // Fire is repeated until the reward messages close and play resumes.
        for (int i = 0; i < 5 && GameCore.state != 30; i++)
        {
            press(-5);
        }
        GameCore.currentSaveSlot = 3;
        // Standing on the save point (type 54) saves to slot 3 and opens state 34.
        player.xPos = find(54).xPos;
        frames(40);
        assertEquals(34, GameCore.state);
        for (int i = 0; i < 5 && GameCore.state != 30; i++)
        {
            press(-5);
        }
        GameCore.requestState(34);
        frames(1);
        // resetGame clears collected, so loading slot 3 can only restore it from the save.
        GameCore.resetGame();
        assertFalse(Machine.collected[0]);
        assertTrue(GameCore.loadGame(3));
        assertTrue(Machine.collected[0]);
    }

    @Test
    public void theFairyFollowsThePlayer()
    {
        GameObject fairy = find(106);
        int x = fairy.xPos;
        player.setInvulnTimer(1000);
        KeyState.pressKey(-4);
        frames(40);
        KeyState.releaseKey(-4);
        frames(40);
        // The fairy must have moved over 60 pixels and stay within 60 pixels of the player.
        assertTrue(fairy.xPos > x + (60 << 8));
        assertTrue(Math.abs(fairy.xPos - player.xPos) < 60 << 8);
    }

    @Test
    public void experiencePastTheThresholdLevelsUpOnceAndKeepsTheRest()
    {
        Boss enemy = (Boss) find(6);
        int level = player.values[8];
        int threshold = player.values[10];
        // One point short of the threshold. For example, with threshold 100 and a kill worth 5: 99
        // + 5 = 104, one level is gained and 4 points remain, which is 5 - 1.
        player.values[9] = threshold - 1;
        assertTrue(player.accumulateXp(enemy));
        assertEquals(level + 1, player.values[8]);
        assertEquals(enemy.experience - 1, player.values[9]);
        // the level-up effect pauses the scene's effects, and its end resumes them
        assertTrue(CameraEffects.scenePaused);
        frames(60);
        assertFalse(CameraEffects.scenePaused);
    }

    @Test
    public void aFallingType30ShowsItsLandingFrame()
    {
        // The rock is spawned 60 pixels right of the player at y 20 pixels. Once moveState reaches
        // 2, one more frame is needed before the animation shows variant 2.
        Boss rock = (Boss) GameCore.spawnObject(30, 0, -1, player.xPos + (60 << 8), 20 << 8, 512);
        for (int i = 0; i < 60 && rock.moveState != 2; i++)
        {
            frames(1);
        }
        frames(1);
        assertEquals(2, rock.animation.getVariant());
    }

    @Test
    public void theCoresHandDropsToTheCoreBeforeItBounces() throws Exception
    {
        // a core (type 132) takes its hands from its stage entry; an enemy stands in for it
        Boss core = (Boss) find(6);
        Boss hand = (Boss) GameCore.spawnObject(133, 0, -1, core.xPos, core.yPos, 512);
        java.lang.reflect.Field owner = Boss.class.getDeclaredField("ownerBoss");
        owner.setAccessible(true);
        owner.set(null, core);
        hand.setState((short) 10);
        int ticks = 0;
        while (ticks < 60 && hand.getState() != 14)
        {
            frames(1);
            ticks++;
        }
        // 100 pixels at 4 a tick
        assertEquals(14, hand.getState());
        // More than 20 ticks shows that the hand travelled down rather than reaching state 14 at
        // once.
        assertTrue(ticks > 20);
    }

    @Test
    public void aDyingRiserSplitsOffOneEnemyThatPlaysOn()
    {
        Boss riser = (Boss) find(7);
        player.values[13] = -1;
        // At health 0, one strike pushes the riser below zero, which the test treats as dying.
        riser.health = 0;
        strike(riser);
        GameObject split = null;
        for (int i = 0; i < 30 && split == null; i++)
        {
            frames(1);
            for (int j = 0; j < GameCore.objectPool.length; j++)
            {
                // The split-off enemy is recognised as a type-6 object at exactly the riser's x.
                if (GameCore.objectPool[j] != null && GameCore.objectPool[j].animIndex == 6 && GameCore.objectPool[j].xPos == riser.xPos)
                {
                    split = GameCore.objectPool[j];
                }
            }
        }
        assertNotNull(split);
        // its animation goes on from the frame it took over (it stood still when that frame was missing)
        int variant = split.animation.getVariant(), frame = split.animation.getFrameIndex();
        boolean moved = false;
        for (int i = 0; i < 40 && !moved; i++)
        {
            frames(1);
            // Up to 40 frames are watched for any change of variant or frame index.
            moved = split.animation.getVariant() != variant || split.animation.getFrameIndex() != frame;
        }
        assertTrue(moved);
        assertTrue(GameCore.objectPool[riser.uid] != riser);
    }

    @Test
    public void anItemDropIsPickedUpIntoTheBag()
    {
        int count = player.bag.countById(25);
        // The drop is type 108, 8 pixels above the player, spawned with item 25's stat 17. Its
        // itemId is set after the spawn.
        FairyDustSprite drop = (FairyDustSprite) GameCore.spawnObject(108, BagItem.getStatOf((short) 25, (byte) 17), -1,
                player.xPos, player.yPos - (8 << 8), 512);
        drop.itemId = 25;
        frames(2);
        assertEquals(count + 1, player.bag.countById(25));
        assertTrue(GameCore.objectPool[drop.uid] != drop);
    }

    @Test
    public void aChestGivesItsRewardOnce()
    {
        Machine chest = (Machine) find(70);
        int count = player.bag.countById(25);
        player.xPos = chest.xPos;
        frames(2);
        press(-5);
        frames(30);
        assertEquals(count + 1, player.bag.countById(25));
        assertTrue(Machine.collected[0]);
        for (int i = 0; i < 5 && GameCore.state != 30; i++)
        {
            press(-5);
        }
        // A second fire on the opened chest must add nothing.
        press(-5);
        frames(30);
        assertEquals(count + 1, player.bag.countById(25));
        // the chest built again (another visit) starts open and gives nothing
        int index = 0;
        // This finds the stage entry whose spawned object is the chest.
        while (GameCore.getStageObjectId(index) != chest.uid)
        {
            index++;
        }
        GameCore.removeObject(chest.uid);
        // Column 10 holds the entry's spawned id, so -1 lets spawnStageObject build it again.
        // Because collected[0] is set, the new chest starts in state 3.
        GameCore.stageData[index][10] = -1;
        GameCore.spawnStageObject(index);
        Machine again = (Machine) GameCore.objectPool[GameCore.getStageObjectId(index)];
        assertEquals(3, again.getState());
        frames(2);
        press(-5);
        frames(30);
        assertEquals(count + 1, player.bag.countById(25));
    }
}
