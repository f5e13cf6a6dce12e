/*
 * Data-driven menu screens. load reads /UI.db into per-level tables of text strings, cell
 * rectangles with colors, animations, text settings and per-cell scripts. Each frame updateLevel
 * tests the current level's scripts against KeyState and runs the commands of any that fire; these
 * switch levels, show, hide or select cells, and call into GameCore and ScreenController. It then
 * moves a selector toward the current cell. drawAll paints every active level in index order with
 * the selector last. All state is static and shared with ScreenController and KeyState, and load
 * must complete before anything else here is used.
 */
package Engine.Game.UI;

import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.GameConstants;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.J2me.GameCanvas;
import Engine.J2me.Midlet;
import Engine.Tools.StreamReader;
import Engine.Tools.MathUtil;
import Engine.Tools.J2me.BitmapFont;
import Engine.Tools.J2me.Platform;
import Engine.Tools.J2me.Screen;

import Game.ItemMenu;
import Game.ScreenController;

import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;

public final class GameMap
    implements GameConstants
{
    /**
     * Cell coordinates are stored relative to this screen center and offset by it when drawn or
     * hit-tested.
     */
    public static int centerX = Screen.width / 2;
    public static int centerY = Screen.height / 2;
    public static short currentCell = 0;
    /**
     * Per level and cell, eleven shorts read from the file: [0] and [1] position, [2] and [3]
     * width and height, [4] packed color, [5]/[6] and [7]/[8] two animation id and variant pairs,
     * [9] bit flags, and [10] text index, or 9999 for no text.
     */
    public static short [][][] cellData = null;
    public static AnimationPlayer [][][] animations = null;
    public static String [] texts = null;
    public static short currentLevel;
    /**
     * Per cell: [0] is 1 when the cell is selected, [1] is 1 when it is visible, and [2] holds the
     * current text scroll offset.
     */
    public static short[][][] cellFlags = null;
    /**
     * [i][0] is 1 while drawAll draws level i.
     */
    public static short[][] levelActive = null;
    /**
     * Indexed by level, cell and trigger index; each block pairs up to three trigger codes with
     * its command list.
     */
    private static CommandBlock [][][] scriptBlocks = null;
    public static AnimationPlayer selectorAnim = new AnimationPlayer(14, 63);
    /**
     * Selector position relative to centerX and centerY; the velocities keep the last step for the
     * trail in drawSelector.
     */
    private static short selectorX = 120;
    private static short selectorY = 160;
    private static short selectorVelX = 0;
    private static short selectorVelY = 0;

    public static void load()
    {
        try
        {

            DataInputStream stream = StreamReader.openResource("/UI.db");
            // File layout: a text count, then the strings; a level count; per level a cell count;
            // per cell eleven shorts and a block count; per block a command count, that many
            // byte/short pairs, and three trigger bytes.
            texts = new String[StreamReader.readUnsignedShort(stream)];
            for (int i = 0; i < texts.length; ++i)
                texts[i] = StreamReader.readString(stream);

            final int levelCount = StreamReader.readUnsignedShort(stream);
            cellData = new short[levelCount][][];
            animations = new AnimationPlayer[levelCount][][];
            levelActive = new short [levelCount][2];
            cellFlags = new short[levelCount][][];
            scriptBlocks = new CommandBlock[levelCount][][];
            for (int i = 0; i < levelCount; ++i)
            {
                final int cellCount = StreamReader.readUnsignedShort(stream);
                cellData[i] = new short[cellCount][11];
                animations[i] = new AnimationPlayer[cellCount][2];
                cellFlags[i] = new short[cellCount][3];
                scriptBlocks[i] = new CommandBlock[cellCount][];

                for (int j = 0; j < cellCount; ++j)
                {
                    for (int k = 0; k < 11; ++k)
                        cellData[i][j][k] = (short)StreamReader.readUnsignedShort(stream);

                    if (cellData[i][j][5] >= 0)
                        animations[i][j][0] = new AnimationPlayer(cellData[i][j][5], cellData[i][j][6]);

                    if (cellData[i][j][7] >= 0)
                        animations[i][j][1] = new AnimationPlayer(cellData[i][j][7], cellData[i][j][8]);

                    cellFlags[i][j][0] = 0;
                    // Bit 10 of the flags word gives the cell's initial visibility.
                    cellFlags[i][j][1] = (short)((cellData[i][j][9] >> 10) & 0x0001);
                    // Mode 1 text starts scrolling from half the cell width; every other mode
                    // starts from half the height.
                    cellFlags[i][j][2] = ((cellData[i][j][9] >> 8) & 0x03) == 0x01 ? (short)(cellData[i][j][2] / 2) : (short)(cellData[i][j][3] / 2);
                    final short blockCount = (short)StreamReader.readUnsignedShort(stream);
                    scriptBlocks[i][j] = new CommandBlock[blockCount];
                    for (int l = 0; l < blockCount; ++l)
                    {
                        final short commandCount = (short)StreamReader.readUnsignedShort(stream);
                        scriptBlocks[i][j][l] = new CommandBlock();
                        scriptBlocks[i][j][l].commandCodes = new byte[3];
                        scriptBlocks[i][j][l].commandArgs = new short[commandCount * 2];
                        for (int k = 0; k < commandCount; ++k)
                        {
                            scriptBlocks[i][j][l].commandArgs[k * 2] = (short)StreamReader.readUnsignedByte(stream);
                            scriptBlocks[i][j][l].commandArgs[k * 2 + 1] = (short)StreamReader.readUnsignedShort(stream);
                        }
                        for (int c = 0; c < 3; ++c)
                            scriptBlocks[i][j][l].commandCodes[c] = (byte)StreamReader.readUnsignedByte(stream);
                    }
                }
                levelActive[i][0] = 0;
            }

            // Needs at least 38 levels. Any read or index error lands in the catch below and
            // leaves the tables partly built.
            initStartLevel();
            stream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Starts on level 37 with cell 1 selected; after load this is the only active level.
     */
    private static void initStartLevel()
    {
        cellFlags[37][1][0] = 1;
        levelActive[37][0] = 1;
        currentLevel = 37;
        currentCell = 1;
    }

    // Widens the packed 4-bit color channels of a cell into a 32-bit color
    private static int expandNibbles(short value)
    {
        // Each 4-bit channel lands in the high nibble of its byte, and the top nibble fills the
        // whole top byte; for example 0xF84C gives 0xFF8040C0.
        int result = 0;
        result |= ((value & 0xf000) << 16);
        result |= ((value & 0xf000) << 12);
        result |= ((value & 0xf00) << 12);
        result |= ((value & 0xf0) << 8);
        result |= ((value & 0xf) << 4);
        return result;
    }

    private static void drawLevel(int levelIndex, int offsetX, int offsetY)
    {

       // ScreenController draws first, then may skip any cell by returning false from onDrawCell.
       ScreenController.drawScreenOverlay(levelIndex);
        for (int i = 0; i < cellData[levelIndex].length; ++i)
        {
            if (cellFlags[levelIndex][i][1] == 0)
                continue;

            if(!ScreenController.onDrawCell(levelIndex, offsetX, offsetY, i)){
                continue;
            }

            // Cells without text get a filled background unless their color field is 0xff0f. The
            // clip is widened to the full screen first so an earlier clip cannot cut the fill.
            if(cellData[levelIndex][i][4] != (short)0xff0f && cellData[levelIndex][i][10]==9999)
            {//背景色处理
        Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
        Screen.fillRect(expandNibbles(cellData[levelIndex][i][4]), offsetX + cellData[levelIndex][i][0], offsetY + cellData[levelIndex][i][1], cellData[levelIndex][i][2], cellData[levelIndex][i][3]);
            }

            // Unselected cells show animation slot 0 and selected ones slot 1, each centered in
            // the cell and flipped by bits 3 and 2 of the flags word.
            if (cellFlags[levelIndex][i][0] == 0)
            {
                if (animations[levelIndex][i][0] != null)
                {
                    animations[levelIndex][i][0].setOffset(offsetX + cellData[levelIndex][i][0] + (cellData[levelIndex][i][2] / 2), offsetY + cellData[levelIndex][i][1] + (cellData[levelIndex][i][3] / 2));
                     
                    final short imgFlip = (short)((cellData[levelIndex][i][9]) & 0x000c);
                    animations[levelIndex][i][0].setFlipX((imgFlip & 0x08) != 0);
                    animations[levelIndex][i][0].setFlipY((imgFlip & 0x04) != 0);
                    animations[levelIndex][i][0].update();
                }
            }
            else if (animations[levelIndex][i][1] != null)
            {
                animations[levelIndex][i][1].setOffset(offsetX + cellData[levelIndex][i][0] + (cellData[levelIndex][i][2] / 2), offsetY + cellData[levelIndex][i][1] + (cellData[levelIndex][i][3] / 2));
                final short imgFlip = (short)((cellData[levelIndex][i][9]) & 0x000c);
                animations[levelIndex][i][1].setFlipX((imgFlip & 0x08) != 0);
                animations[levelIndex][i][1].setFlipY((imgFlip & 0x04) != 0);
                animations[levelIndex][i][1].update();
            }
 
            if(cellData[levelIndex][i][10]!=9999)
            {//文本渲染
            // Bits 8 and 9 of the flags word choose how the text is drawn; the value from bit 11
            // up is passed to the font calls as is.
            final int textMode = (cellData[levelIndex][i][9] >> 8) & 0x03;

                switch (textMode)
                {
                    case 1: // 不换行
                    {
                        final int result = BitmapFont.drawSystemFont(texts[cellData[levelIndex][i][10]], (offsetX + cellData[levelIndex][i][0]), (offsetY + cellData[levelIndex][i][1]), cellData[levelIndex][i][2], cellData[levelIndex][i][3], cellFlags[levelIndex][i][2], (int)(cellData[levelIndex][i][9] >> 11), expandNibbles(cellData[levelIndex][i][4]));
                        // Single-line text moves 4 pixels left per draw. Once the offset passes
                        // -(result + 2), it restarts at the cell width plus 2; with width 80 and
                        // result 100 it steps from 40 down to -104, then restarts at 82.
                        cellFlags[levelIndex][i][2] = (short)(cellFlags[levelIndex][i][2] - 4);

                        if (-cellFlags[levelIndex][i][2] > result + 2)
                            cellFlags[levelIndex][i][2] = (short)(cellData[levelIndex][i][2] + 2);

                    }
                    break;

                    case 2: // 滚动文本
                    case 3:
                    {
                        final int result = BitmapFont.drawSystemWrapped(texts[cellData[levelIndex][i][10]], (offsetX + cellData[levelIndex][i][0]), (offsetY + cellData[levelIndex][i][1]), cellData[levelIndex][i][2], cellData[levelIndex][i][3], cellFlags[levelIndex][i][2], (int)(cellData[levelIndex][i][9] >> 11), expandNibbles(cellData[levelIndex][i][4]));
                        // Wrapped text moves 2 pixels up per draw and restarts at the cell height
                        // plus 2 once the offset passes -(result + 32).
                        cellFlags[levelIndex][i][2] = (short)(cellFlags[levelIndex][i][2] - 2);

                        if (-cellFlags[levelIndex][i][2] > result + 32)
                            cellFlags[levelIndex][i][2] = (short)(cellData[levelIndex][i][3] + 2);

                    }
                    break;

                    case 0: // 无滚动文本
                    {
                        // For color 0xffff or 0xfff0, the same text is first drawn one pixel lower
                        // in color 0xf000, then the main copy on top. These calls take the raw
                        // color, not the expandNibbles value.
                        if ((cellData[levelIndex][i][4] == (short)0xffff) || (cellData[levelIndex][i][4] == (short)0xfff0))
                            BitmapFont.drawWrapped(texts[cellData[levelIndex][i][10]], (offsetX + cellData[levelIndex][i][0]), (offsetY + cellData[levelIndex][i][1] + 1), cellData[levelIndex][i][2], cellData[levelIndex][i][3], 0, (int)(cellData[levelIndex][i][9] >> 11), (short)0xf000);

                        BitmapFont.drawWrapped(texts[cellData[levelIndex][i][10]], offsetX + cellData[levelIndex][i][0], offsetY + cellData[levelIndex][i][1], cellData[levelIndex][i][2], cellData[levelIndex][i][3], 0, (int)(cellData[levelIndex][i][9] >> 11), cellData[levelIndex][i][4]);
                    }
                    break;
                }
            }
        }
    }


    public static void setCellMode(short levelIndex, short cellIndex, int mode) {
        // Clears bits 8 and 9 of the flags word and puts the low two bits of mode there; mode 2
        // sets 0x200.
        cellData[levelIndex][cellIndex][9] = (short)(cellData[levelIndex][cellIndex][9] & 0xfcff);
        cellData[levelIndex][cellIndex][9] = (short)(cellData[levelIndex][cellIndex][9] | ((mode << 8) & 0x300));
    }
    private static boolean checkTrigger(int levelIndex, int cellIndex, int triggerIndex)
    {
    
        // Any one of the three codes is enough to fire the block.
        for (int i = 0; i < 3; ++i)
        {
            switch (scriptBlocks[levelIndex][cellIndex][triggerIndex].commandCodes[i])
            {
                case -1: // null
                    break;

                case 99: // on cursor press, cell not selected
                    // Tap tests use the cell rectangle offset by the screen center; code 99 needs
                    // the cell unselected and 100 needs it selected.
                    if (cellFlags[levelIndex][cellIndex][0] == 0 && KeyState.isPointerInside(centerX + cellData[levelIndex][cellIndex][0], centerY + cellData[levelIndex][cellIndex][1], centerX + cellData[levelIndex][cellIndex][0] + cellData[levelIndex][cellIndex][2], centerY + cellData[levelIndex][cellIndex][1] + cellData[levelIndex][cellIndex][3]))
                        return true;
                    break;

                case 100: // on cursor press, cell selected
                    if (cellFlags[levelIndex][cellIndex][0] == 1 && KeyState.isPointerInside(centerX + cellData[levelIndex][cellIndex][0], centerY + cellData[levelIndex][cellIndex][1], centerX + cellData[levelIndex][cellIndex][0] + cellData[levelIndex][cellIndex][2], centerY + cellData[levelIndex][cellIndex][1] + cellData[levelIndex][cellIndex][3]))
                        return true;
                    break;

                case 101: // any key press
                    if (cellFlags[levelIndex][cellIndex][0] == 1 && KeyState.isAnyKeyPressed())
                        return true;
                    break;

                default: // 0->max = key

                    byte alternateKey = 0;

                    if (cellFlags[levelIndex][cellIndex][0] == 1)
                    {
                        // Codes 13 to 17 also accept slots 5, 7, 3, 9 and 6, the same pairs
                        // KeyState uses for up, down, left, right and fire. Other codes check
                        // their own slot twice.
                        switch (scriptBlocks[levelIndex][cellIndex][triggerIndex].commandCodes[i])
                        {
                            case 13:
                                alternateKey = 5;
                                break;

                            case 14:
                                alternateKey = 7;
                                break;

                            case 15:
                                alternateKey = 3;
                                break;

                            case 16:
                                alternateKey = 9;
                                break;

                            case 17:
                                alternateKey = 6;
                                break;

                            default:
                                alternateKey = scriptBlocks[levelIndex][cellIndex][triggerIndex].commandCodes[i];
                        }
                    }

                    // Key triggers need the cell to be selected; for unselected cells alternateKey
                    // stays 0 and is never checked.
                    if (cellFlags[levelIndex][cellIndex][0] == 1)
                        if (KeyState.isKeyPressed(scriptBlocks[levelIndex][cellIndex][triggerIndex].commandCodes[i]) || KeyState.isKeyPressed(alternateKey))
                            return true;
                    break;

            }
        }

        return false;
    }

    private static void runScript(int levelIndex, int cellIndex, int scriptIndex)
    {
        
        // Commands run in order as (command, argument) pairs; codes not listed do nothing.
        for (int i = 0; i < scriptBlocks[levelIndex][cellIndex][scriptIndex].commandArgs.length / 2; ++i)
        {
            final short command = scriptBlocks[levelIndex][cellIndex][scriptIndex].commandArgs[i * 2];
            final short arg = scriptBlocks[levelIndex][cellIndex][scriptIndex].commandArgs[i * 2 + 1];
            switch (command)
            {
                case 0: // link level
                    // Later show, hide and select commands in this script act on the new
                    // currentLevel, not on levelIndex.
                    currentLevel = arg;
                    break;

                case 1: // open level
                    levelActive[arg][0] = 1;
                    break;

                case 2: // close level
                    levelActive[arg][0] = 0;
                    break;

                case 3: // show cell
                    // Show, hide, select and deselect also make arg the current cell.
                    cellFlags[currentLevel][arg][1] = 1;
                    currentCell = arg;
                    break;

                case 4: // hide cell
                    cellFlags[currentLevel][arg][1] = 0;
                    currentCell = arg;
                    break;

                case 5: // enable cell
                    cellFlags[currentLevel][arg][0] = 1;
                    currentCell = arg;
                    break;

                case 6: // disable cell
                    cellFlags[currentLevel][arg][0] = 0;
                    currentCell = arg;
                    break;

                
                 case 7:
                 GameCore.requestState(34);
                    break;

                case 8:
                  GameCore.requestState(30);
                    break;

                case 9:
                    ScreenController.logColor(levelIndex, cellIndex, scriptIndex);
                    break;

                case 10:
                    GameCore.requestState(32);
                    break;

                case 11:
                    try
                    {
                        // A failed platform request is ignored.
                        Midlet.instance.platformRequest(Platform.platformInfo.getGameCenterUrl());
                    }
                    catch (ConnectionNotFoundException e)
                    {
                        break;
                    }
                    break;


                case 12: 
                 GameCanvas.stopped=true;
                 break;
                 
                 case 13:
                  GameCore.requestState(33);
                    break;

                case 14:
                 // Commands 14 to 16 load save slot 1, 2 or 3, or start a fresh game if loading
                 // fails, and remember that slot. They then deactivate this level, deselect the
                 // triggering cell and move to level 3 with cell 1 selected.
                 if(!GameCore.loadGame(1))
                  	 GameCore.resetGame();
                 GameCore.currentSaveSlot=1;
                 levelActive[levelIndex][0] = 0;
                 levelActive[3][0] = 1;
                 cellFlags[currentLevel][cellIndex][0] = 0;
                 currentLevel=3;
                 cellFlags[currentLevel][1][0] = 1;
                 currentCell=1;
                 Screen.color=0xff000000;
                 GameCore.requestState(32); 
                    break;

                case 15:
                     
                 if(!GameCore.loadGame(2))
                  	 GameCore.resetGame();
                 
                 GameCore.currentSaveSlot=2;
  
                 levelActive[levelIndex][0] = 0;
                 levelActive[3][0] = 1;
                 cellFlags[currentLevel][cellIndex][0] = 0;
                 currentLevel=3;
                 cellFlags[currentLevel][1][0] = 1;
                 currentCell=1;
                 Screen.color=0xff000000;
                 GameCore.requestState(32); 
                       break;

                case 16:
                if(!GameCore.loadGame(3))
                  	 GameCore.resetGame();
                GameCore.currentSaveSlot=3; 
                 levelActive[levelIndex][0] = 0;
                 levelActive[3][0] = 1;
                 cellFlags[currentLevel][cellIndex][0] = 0;
                 currentLevel=3;
                 cellFlags[currentLevel][1][0] = 1;
                 currentCell=1;
                 Screen.color=0xff000000;
                 GameCore.requestState(32); 
                       break;


                case 18:
                    GameCore.loadGame(0);
                    break;
                    
                case 19:// 声音启用 
                 GameCore.setMusicEnabled(true);
                 GameCore.setSfxEnabled(true);
                    break;
                    
                case 20:// 声音禁用 
                 GameCore.setMusicEnabled(false);
                 GameCore.setSfxEnabled(false);
                    break;
                    
                case 21:// 切换音效开关 
                 GameCore.toggleSfx();
                 break;
                 
                case 22: // 切换音乐开关
                 GameCore.toggleMusic();
                 break;
                 
                case 23: // 删除  1 存档
                    // Each deletion is followed by saveGame(0).
                    GameCore.deleteSlot(1);
                    GameCore.saveGame(0);
                    break;
                    
                case 24: // 删除 2 存档
                    GameCore.deleteSlot(2);
                    GameCore.saveGame(0);
                    break;
                case 25: // 删除 3 存档
                    GameCore.deleteSlot(3);
                    GameCore.saveGame(0);
                    break;
                default: // unsupported command
                    break;
            }
        }
    }

    private static void runCell(int levelIndex)
    {
        
        // Every cell's blocks are tested, visible or not. After a script runs, KeyState.reset
        // clears keys and pointer, so later blocks in the same pass cannot fire on the same input.
        for (int i = 0; i < cellData[levelIndex].length; ++i)
            for (int j = 0; j < scriptBlocks[levelIndex][i].length; ++j)
                if (checkTrigger(levelIndex, i, j))
                {
                    runScript(levelIndex, i, j);
                    KeyState.reset();
                }
    }

    /**
     * Order per frame: scripts first, then ScreenController, then selector movement.
     */
    public static void updateLevel()
    {
        runCell(currentLevel);
        ScreenController.updateScreen(currentLevel);
        updateSelector();
    }

    private static boolean isTrackedLevel(int levelId)
    {
        switch (levelId)
        {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
            case 17:
            case 21:
            case 25:
                return true;
        }

        return false;
    }

    private static void updateSelector()
    {
        // Only the levels listed in isTrackedLevel show the selector; on any other level it is
        // hidden through ended.
        if (!isTrackedLevel(currentLevel))
        {
            selectorAnim.ended = true;
            return;
        }

        int targetX = cellData[currentLevel][currentCell][0] + (cellData[currentLevel][currentCell][2] / 2);
        int targetY = cellData[currentLevel][currentCell][1] + (cellData[currentLevel][currentCell][3] / 2);
        // Selector covers a quarter of the gap each frame and snaps within 4 pixels, e.g. a
        // 100-pixel gap moves 25.
        selectorVelX = (short)((targetX - selectorX) / 4);
        selectorVelY = (short)((targetY - selectorY) / 4);

        if (MathUtil.abs(targetX - selectorX) < 4)
            selectorX = (short)targetX;
        else
            selectorX += selectorVelX;

        if (MathUtil.abs(targetY - selectorY) < 4)
            selectorY = (short)targetY;
        else
            selectorY += selectorVelY;

        selectorAnim.ended = false;
    }

    public static void drawAll()
    {
        // Levels draw in index order, so a higher index paints over a lower one. The ItemMenu page
        // is drawn again while busy, and the selector goes last.
        for (int i = 0; i < cellData.length; i++)
            if (levelActive[i][0] == 1)
                drawLevel(i, centerX, centerY);

        if (ItemMenu.busy)
            drawLevel(ItemMenu.pageIndex, centerX, centerY);

        drawSelector(true, centerX, centerY);
    }

    private static void drawSelector(boolean interpolated, int offsetX, int offsetY)
    {
        if (selectorAnim.ended)
            return;

        // Six copies run from frame 5 at the current position back to frame 0 one full velocity
        // step behind; velocity 25 puts them 0, 5, 10, 15, 20 and 25 pixels back.
        if (interpolated)
            for (int i = 0; i <= 5; ++i)
            {
                selectorAnim.setFrameIndex(5 - i, false);
                selectorAnim.setOffset(selectorX - (selectorVelX * i / 5) + offsetX, selectorY - (selectorVelY * i / 5) + offsetY);
                selectorAnim.drawFrame();
            }
        else
        {
            selectorAnim.setOffset(selectorX + offsetX, selectorY + offsetY);
            selectorAnim.drawFrame();
        }
    }

    public static short[][][] getCellData()
    {
        return cellData;
    }


    public static void moveToCell(short targetIndex)
    {
        // Works only within currentLevel: the old cell loses its selected flag before the new one
        // gains it.
        cellFlags[currentLevel][currentCell][0] = 0;
        currentCell = targetIndex;
        cellFlags[currentLevel][currentCell][0] = 1;
    }

    public static void changeLevel(short targetLevel, short targetCell, boolean keepSourceActive, boolean enterLevel)
    {
        // Order matters: the source cell is deselected while currentLevel still names the old
        // level.
        levelActive[currentLevel][0] = keepSourceActive ? (short)1 : (short)0;
        levelActive[targetLevel][0] = 1;
        cellFlags[currentLevel][currentCell][0] = 0;
        currentLevel = targetLevel;
        cellFlags[currentLevel][targetCell][0] = 1;
        currentCell = targetCell;

        if (enterLevel)
            enterLevel(currentLevel);

        // Clears the input that caused the change so it does not also fire in the new level.
        KeyState.reset();
    }

    public static void deactivateLevel(short levelIndex)
    {
        levelActive[levelIndex][0] = 0;
    }

    public static void changeLevelSimple(short targetLevel)
    {
        // Goes to cell 0, drops the source level from drawing and skips onEnterLevel.
        changeLevel(targetLevel, (short)0, false, false);
    }

    private static void enterLevel(short levelIndex)
    {
        ScreenController.onEnterLevel(levelIndex);
    }
 
 
//----------------------------------------------------------------------------------------------------------------------------
//   getters 
//----------------------------------------------------------------------------------------------------------------------------
    public static short getCellX(int level, int cell)
    {
        return cellData[level][cell][0];
    }

    public static short getCellY(int level, int cell)
    {
        return cellData[level][cell][1];
    }

    public static short getCellCenterX(int level, int cell)
    {
        // Returns screen coordinates, unlike getCellX and getCellY, which stay relative to the
        // center.
        return (short)(GameMap.centerX + cellData[level][cell][0] + (cellData[level][cell][2] / 2));
    }

    public static short getCellCenterY(int level, int cell)
    {
        return (short)(GameMap.centerY + cellData[level][cell][1] + (cellData[level][cell][3] / 2));
    }

    public static short getCellHeight(int level, int cell)
    {
        return cellData[level][cell][3];
    }

    public static short getCellWidth(int level, int cell)
    {
        return cellData[level][cell][2];
    }

    public static boolean isCellVisible(int level, int cell)
    {
        if (cellFlags[level][cell][1] == 1)
            return true;
        return false;
    }

    public static void setCellVisible(int level, int cell, boolean visible)
    {
        cellFlags[level][cell][1] = visible ? (short)1 : 0;
    }
}
