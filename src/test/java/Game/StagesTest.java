package Game;

import static Engine.Emulator.answerEvents;
import static Engine.Emulator.frames;
import static Engine.Emulator.newGame;
import static Engine.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Engine.Game.BackgroundMap.TileMap;
import Engine.Game.Camera.CameraController;
import Engine.Game.Event.EventLoader;
import Engine.Game.Event.EventPlayer;
import Engine.Game.Event.EventPlayer2;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.Object.GameObject;
import Engine.Game.UI.GameMap;
import Engine.Tools.J2me.Platform;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Plays the stages that tools/Stages.java writes, through the game's own loading and frames. */
public class StagesTest
{
    /** The floor's surface in the stages (tools/Stages.java FLOOR_Y). */
    private static final int FLOOR_Y = 272;

    @Before
    public void newGameInPlay()
    {
        newGame();
    }

    @Test
    public void aNewGameStartsOnStage6WithThePlayerOnTheFloor()
    {
        assertEquals(6, GameCore.currentStage);
        answerEvents();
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
        answerEvents();
        // stage 6's last event: touching the east end sets map node 1 (stage 7) visited, then
        // fades and teleports to the world map, stage 23
        GameCore.currentPanel.xPos = (100 * 16 - 40) << 8;
        frames(2);
        assertEquals(31, GameCore.state);
        answerEvents();
        frames(150);
        assertEquals(23, GameCore.currentStage);
        assertEquals(LevelSelect.NODE_VISITED, LevelSelect.nodeStates[LevelSelect.indexOfStage((short) 7)]);
        // the map stage's own event shows the world map (UI level 23)
        assertEquals(23, GameMap.currentLevel);
    }

    /** Loads a stage as the world map and teleports do, and lets its opening events run. */
    private static void loadStage(int stage)
    {
        // The saved position is set to -1 in both axes before the load state 32 is requested. The
        // 150 frames cover the load and the opening events.
        GameCore.currentStage = (short) stage;
        GameCore.savedPlayerX = -1;
        GameCore.savedPlayerY = -1;
        GameCore.requestState(32);
        frames(150);
    }

    @Test
    public void theEldersChoiceSetsTheChosenFlagAndOnlyYesGivesTheKillQuest()
    {
        answerEvents();
        int quests = Player2.questCount;
        GameCore.currentPanel.xPos = 200 << 8;
        // talk, then answer with the second choice ("no")
        press(-5);
        // Key -2 moves the choice down before each fire, for at most 30 rounds, until play
        // resumes.
        for (int i = 0; i < 30 && GameCore.state != 30; i++)
        {
            press(-2);
            press(-5);
        }
        assertEquals(quests, Player2.questCount);
        assertEquals(0, EventPlayer.flags[103]);
        // talk again and take the first choice ("yes"): the elder steps aside and gives quest 2
        press(-5);
        answerEvents();
        assertEquals(1, EventPlayer.flags[103]);
        assertEquals(quests + 1, Player2.questCount);
        assertEquals(2, Player2.questLog[quests].index);
        // The elder, stage object 3, has moved past x 220.
        assertTrue(GameCore.objectPool[GameCore.getStageObjectId(3)].xPos >> 8 > 220);
    }

    @Test
    public void theElderTakesTheHerbOfTheCollectQuestOnlyOnceItIsInTheBag()
    {
        answerEvents();
        Player2 player = GameCore.currentPanel;
        // as after quest 2's reward (flag 104), the elder asks for the chest's herb: quest 3
        EventPlayer.flags[104] = 1;
        player.xPos = 200 << 8;
        press(-5);
        answerEvents();
        assertTrue(EventPlayer.flags[249 + 3] > 0);
        // without the herb the elder only tells where it is
        int gold = player.goldCoins;
        press(-5);
        answerEvents();
        assertEquals(gold, player.goldCoins);
        // the herb in the bag completes the quest (its dialog), and the elder takes it
        player.bag.addItem(25, 1);
        // A few frames let the quest notice the herb in the bag.
        frames(5);
        answerEvents();
        assertEquals(5, EventPlayer.flags[249 + 3]);
        press(-5);
        answerEvents();
        assertEquals(0, player.bag.countById(25));
        assertEquals(gold + 200, player.goldCoins);
    }

    @Test
    public void stage3sCutsceneWalksTheGuideInAndTheCameraReturnsToThePlayer()
    {
        answerEvents();
        loadStage(3);
        GameObject guide = null;
        for (int i = 0; i < 400 && guide == null; i++)
        {
            frames(1);
            int id = GameCore.getStageObjectId(2);
            // getStageObjectId is negative until the guide is spawned. The guide counts only once
            // it stands at x 140.
            if (id >= 0 && GameCore.objectPool[id] != null && GameCore.objectPool[id].xPos >> 8 == 140)
            {
                guide = GameCore.objectPool[id];
            }
        }
        assertNotNull(guide);
        answerEvents();
        assertSame(GameCore.currentPanel, CameraController.target);
    }

    @Test
    public void theWorldMapEntersAVisitedNodeAndRefusesALockedOne()
    {
        answerEvents();
        loadStage(23);
        assertEquals(23, GameMap.currentLevel);
        // node 1 (stage 7) is locked in a new game: fire shows a message and the map stays
        press(-2);
        press(-5);
        assertEquals(29, GameMap.currentLevel);
        press(-5);
        assertEquals(23, GameMap.currentLevel);
        assertEquals(23, GameCore.currentStage);
        // back to node 0, visited from the start: fire loads its stage
        press(-1);
        press(-5);
        frames(150);
        assertEquals(3, GameCore.currentStage);
        answerEvents();
        assertEquals(30, GameCore.state);
    }

    @Test
    public void aNewGameKeepsNoGearOrGroundBandOfTheLastGame()
    {
        // the last game's accessory and quick-slot item, and stage 7's lava band
        Player2.equipSlots[4] = 62;
        Player2.equipSlots[5] = 0;
        // A band and gear are left from the previous game before newGame runs.
        TileMap.setClip(0xFF812839, (short) 0, (short) 230, (short) 240, (short) 90);
        answerEvents();
        newGame();
        answerEvents();
        assertEquals(-1, Player2.equipSlots[4]);
        assertEquals(-1, Player2.equipSlots[5]);
        assertEquals(-1, TileMap.clipBounds[0]);
    }

    /** A label of the game-centre page (the text slot that ScreenController.setLabel writes). */
    private static String pageLabel(int cell)
    {
        // The label's text index is word 10 of the page's cell in level 27.
        return GameMap.texts[GameMap.cellData[27][cell][10]];
    }

    @Test
    public void theTreasuryKeeperOpensTheGameCentrePageWhichAnswersUnpaid()
    {
        answerEvents();
        loadStage(3);
        answerEvents();
        GameCore.currentPanel.xPos = 820 << 8;
        frames(2);
        for (int i = 0; i < 30 && GameMap.currentLevel != 27; i++)
        {
            press(-5);
        }
        assertEquals(27, GameMap.currentLevel);
        assertEquals(Platform.getUserId(), pageLabel(1));
        assertEquals(Platform.getArea(), pageLabel(2));
        assertEquals(String.valueOf(GameCore.currentPanel.getValue(8)), pageLabel(8));
        assertEquals(Platform.getTopScore(), pageLabel(4));
        assertTrue(ScreenController.rankingText.startsWith("1. " + Platform.getUserId()));
        assertTrue(ScreenController.rankingText.indexOf("未付费") > 0);
        // the short ranking fits its box: scrolling down reaches the end at once
        press(-2);
        // One press down reaches the end because the ranking fits its box.
        assertTrue(Platform.session.scrollEnd);
        press(-5);
        assertEquals(3, GameMap.currentLevel);
        assertEquals(30, GameCore.state);
        assertEquals(0, EventPlayer.flags[0]);
    }

    @Test
    public void stage7sBossFiresOneShotPerRangedAttackAndTheShotHurts()
    {
        answerEvents();
        loadStage(7);
        answerEvents();
        Player2 player = GameCore.currentPanel;
        Boss boss = (Boss) GameCore.objectPool[GameCore.getStageObjectId(4)];
        assertEquals(126, boss.animIndex);
        // west of the boss, which faces west, out of its swing's reach
        player.xPos = 640 << 8;
        int health = player.values[0];
        for (int i = 0; i < 200 && boss.getState() != 22; i++)
        {
            frames(1);
        }
        // state 22 (the ranged attack) spawns its shot, type 127, on one frame of its animation
        Set<GameObject> shots = new HashSet<GameObject>();
        // Shots are gathered in a set across every frame of state 22. Exactly one distinct object
        // shows that one attack spawns one shot, whatever frame it first appears on.
        for (int i = 0; i < 100 && boss.getState() == 22; i++)
        {
            frames(1);
            for (GameObject o : GameCore.objectPool)
            {
                if (o != null && o.animIndex == 127)
                {
                    shots.add(o);
                }
            }
        }
        assertEquals(1, shots.size());
        GameObject shot = shots.iterator().next();
        for (int i = 0; i < 60 && GameCore.objectPool[shot.uid] == shot; i++)
        {
            frames(1);
        }
        assertTrue(player.values[0] < health);
    }
    @Test
    public void cameraOneFollowsTheTargetAndCameraZeroStays()
    {
        answerEvents();
        int x = CameraController.getCameraX(0);
        // Camera 1 is put at the origin, so following the target must move it while camera 0
        // stays.
        CameraController.setCameraPos(1, 0, 0);
        CameraController.follow(1, false);
        assertEquals(x, CameraController.getCameraX(0));
        assertTrue(CameraController.getCameraX(1) > 0);
    }

    @Test
    public void aCutsceneTrackStandsUntilItsFirstKeyframe()
    {
        answerEvents();
        // one cutscene of 4 frames: the elder (stage object 3) keyed at frames 2 and 4, each
        // keyframe (frame, x, y, layer, variant, flags) with five camera words after it
        short[] data = {1, 1, 4, 3, 2, 2, 300, FLOOR_Y, 3, 0, 0, 0, 0, 0, 0, 0, 4, 320, FLOOR_Y, 3, 0, 0, 0, 0, 0, 0, 0};
        // Each short is written low byte first. For example, 300 becomes 0x2C, 0x01.
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++)
        {
            bytes[i * 2] = (byte) data[i];
            bytes[i * 2 + 1] = (byte) (data[i] >> 8);
        }
        EventPlayer2.load(new DataInputStream(new ByteArrayInputStream(bytes)));
        EventPlayer2.start((short) 0);
        // Four updates, none of which ends the cutscene. The elder's x of 310 is halfway between
        // 300 at frame 2 and 320 at frame 4.
        for (int i = 0; i < 4; i++)
        {
            assertFalse(EventPlayer2.update());
        }
        assertEquals(310, GameCore.objectPool[GameCore.getStageObjectId(3)].xPos >> 8);
    }

    @Test
    public void tilesOfTheThirdLayerAreDrawn() throws Exception
    {
        answerEvents();
        // mapData is a private static field, read through reflection.
        Field field = TileMap.class.getDeclaredField("mapData");
        field.setAccessible(true);
        int[] map = (int[]) field.get(null);
        for (int i = 0; i < map.length; i++)
        {
            // layer C's tile 0 in every cell
            map[i] &= ~(127 << 9);
        }
        TileMap.draw();
    }

    @Test
    public void aDialogEndingInATagLeavesNoIconToTheNext() throws Exception
    {
        // the intro's first line gets an icon and ends in a colour tag
        for (int i = 0; i < EventLoader.strings.length; i++)
        {
            if (EventLoader.strings[i].equals("醒醒！你终于醒了。"))
            {
                // The line is replaced by one that sets an icon and ends in a closing tag.
                EventLoader.strings[i] = "[a1410000]醒[/c]";
            }
        }
        Field icon = EventPlayer.class.getDeclaredField("iconAnim");
        Field text = EventPlayer.class.getDeclaredField("dialogText");
        icon.setAccessible(true);
        text.setAccessible(true);
        // a key on every frame ends it as the reveal skips the tag; then the player's line starts
        for (int i = 0; i < 300 && !"这里是哪里？".equals(text.get(null)); i++)
        {
            press(-5, 0);
        }
        assertEquals("这里是哪里？", text.get(null));
        // The icon of the tagged line is gone once the next line shows.
        assertNull(icon.get(null));
        answerEvents();
    }
}
