/*
 * Runs the menu and overlay screens of the game, one map level per screen. updateScreen picks an
 * input handler by level number, onEnterLevel fills a level once when it is entered, and
 * onDrawCell and drawScreenOverlay paint gauges, digit sprites and bars while cells are drawn.
 * Handlers share state through static fields, above all dialogResult, which dialogs fill and a
 * handler reads and clears on a later update. The status, bag, equipment, skills, quest and
 * options screens form a ring that up and down step through from their tab cell 12. Most exits go
 * back to level 3 with GameCore.requestState(30).
 */
package Game;

import Engine.Game.GameConstants;
import Engine.Game.GameCore;
import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.Bag.BagItem;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.Key.KeyState;
import Engine.Game.UI.CursorList;
import Engine.Game.UI.GameMap;
import Engine.J2me.GameCanvas;
import Engine.J2me.Midlet;
import Engine.Tools.J2me.BitmapFont;
import Engine.Tools.J2me.Platform;
import Engine.Tools.J2me.Screen;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Holds only static members. Screens keep their state in these fields between updates, so values
 * such as titleMenuIndex, downloadIndex and shopNow stay as they are when a screen is left and
 * entered again.
 */
public final class ScreenController implements GameConstants{
    /**
     * Filled outside this class and read by the handlers here. Element 0 is the kind of answer:
     * handlers treat 1 as a yes/no dialog and 2 as an amount prompt, and -1 means cleared. Element
     * 1 holds the answer, where 1 counts as yes, or the amount. Element 2 is the level the answer
     * belongs to, compared with the current level by isOnActiveScreen.
     */
    public static short[] dialogResult = {0, 0, 0, 0};
    /**
     * Index of the newest entry in noticeQueue; -1 means the queue is empty, so the highest valid
     * value is noticeQueue.length - 1.
     */
    public static int lastNoticeIndex = -1;
    /**
     * Pickup notices shown on level 3. A slot holds an item id, or -2 or -3 for the two
     * fixed-amount notices drawn in updateNotices, or -1 when it is unused.
     */
    public static short[] noticeQueue = {-1, -1, -1};
    /**
     * Frame counter for updateNotices; it goes back to 0 whenever the queue is empty.
     */
    private static int noticeTimer = 0;
    /**
     * Save slot 1, 2 or 3, set from the focused cell 5, 6 or 7 on level 21; it stays 0 until one
     * of those cells has been handled.
     */
    private static byte saveID = 0;
    /**
     * Pixel height of rankingText as measured for ranking cell 7. It is set by refreshRankingText
     * and compared with the cell height to bound scrolling.
     */
    private static int rankingTextHeight = 0;
    /**
     * Vertical offset handed to the ranking text drawer. Every refresh resets it to 5, and each
     * left or right press moves it by 4 pixels. Left never takes it above 0, and right never takes
     * it below the cell height minus the text height.
     */
    private static int rankingScrollY = 5;
    /**
     * Last ranking text fetched from Platform. Each ranking update compares it with the current
     * text, so a change triggers a refetch and a new measurement.
     */
    public static String rankingText = " ";
    /**
     * Set once the one-time setup in updateStatusScreen has run, and cleared whenever that screen
     * is left.
     */
    private static boolean statusSetupDone = false;
    /**
     * Focused equipment slot, 0 to 4. It moves only together with the focused cell, so it equals
     * the cell number minus 31 while a slot cell is focused.
     */
    private static short equipSlotIndex = 0;
    /**
     * Chooses between listing shopNow's goods and the player's bag on shop level 17. Every path
     * that leaves the shop in this class sets it back to false.
     */
    public static boolean isSelling = false;
    /**
     * Shop whose name, goods, prices and special flag level 17 uses while buying.
     */
    public static Shop shopNow = Shop.shopFirst;
    /**
     * Variants shown for each title-menu entry, indexed by titleMenuIndex. Its length sets how many
     * entries titleMenuIndex cycles through.
     */
    private static final short[] titleMenuFrames={44,45,67, 46, 64, 48};
    /**
     * Selected title-menu entry, always kept in 0..titleMenuFrames.length-1.
     */
    private static byte titleMenuIndex = 0;
    /**
     * Characters collected on the title menu from keys 12 ('#'), 11 ('*') and 1 (' '). It is
     * emptied when the sequence matches or when the download screen is opened.
     */
    static String typedKeys="";
    /**
     * Selected entry on download level 38. It indexes the download names, descriptions and
     * DOWNLOAD_IDS, and is kept within 0 to 2.
     */
    static short downloadIndex;
    /**
     * Clip width in pixels of the last HUD gauge drawn. It is set back to 0 at the start of every
     * drawHudCell call.
     */
    static int gaugeValue=0;
    /**
     * Writes a text into the string table slot that field 10 of the cell points at. 9999 in that
     * field means the cell has no text slot, so nothing is written. A null text blanks the slot to
     * a single space. The result is true only when the given text was stored.
     */
    public static boolean setLabel(int level, int cell, String str) {
        if (GameMap.cellData[level][cell][10] == 9999) {
            return false;
        } else if (str != null) {
            GameMap.texts[GameMap.cellData[level][cell][10]] = str;
            return true;
        }
        GameMap.texts[GameMap.cellData[level][cell][10]] = " ";
        return false;
    }

    /**
     * Maps anchor code c to a horizontal position on the cell, from field 0 (x) and field 2
     * (width). The codes 0 to 8 form a 3 by 3 grid read row by row, so c % 3 picks the left edge,
     * centre or right edge. Example: x 10, width 40 and code 4 give 10 + 40 / 2 = 30. Any other
     * code gives -1.
     */
    private static short getAnchorX(int level, int cell, byte c) {
        switch (c) {
            case 0:
            case 3:
            case 6:
                return GameMap.cellData[level][cell][0];
            case 1:
            case 4:
            case 7:
                return (short) (GameMap.cellData[level][cell][0] + GameMap.cellData[level][cell][2] / 2);
            case 2:
            case 5:
            case 8:
                return (short) (GameMap.cellData[level][cell][0] + GameMap.cellData[level][cell][2]);
        }
        return -1;
    }

    /**
     * Uses the same 3 by 3 grid as getAnchorX for the vertical, from field 1 (y) and field 3
     * (height); c / 3 picks the top edge, centre or bottom edge. Example: y 100, height 30 and
     * code 4 give 115. Any other code gives -1.
     */
    private static short getAnchorY(int level, int cell, byte c) {
        switch (c) {
            case 0:
            case 1:
            case 2:
                return GameMap.cellData[level][cell][1];
            case 3:
            case 4:
            case 5:
                return (short) (GameMap.cellData[level][cell][1] + GameMap.cellData[level][cell][3] / 2);
            case 6:
            case 7:
            case 8:
                return (short) (GameMap.cellData[level][cell][1] + GameMap.cellData[level][cell][3]);
        }
        return -1;
    }

    // Element 0 holds the digit count, the digits follow from the most significant one.
    private static int[] intToArr(int n) {
        // Zero and negative numbers come back as a single 0 digit, so drawNumber still draws one 0
        // glyph for them.
        if (n <= 0) {
            int[] nn = new int[2];
            nn[0] = 0;
            nn[1] = 0;
            return nn;
        }
        int i = 0;
        // Ten places are enough, because the largest int has ten decimal digits.
        int[] arr = new int[10];

        // Digits come out least significant first. For 305 the loop stores 5, 0 and 3 and ends
        // with i = 3.
        while (n > 0) {
            arr[i] = n % 10;
            n = n / 10;
            i++;
        }

        // The digits are reversed after the count, so 305 becomes {3, 3, 0, 5}.
        int[] nn = new int[i + 1];
        nn[0] = i;
        for (int j = 1; j < i + 1; j++) {
            nn[j] = arr[i - j];
        }
        return nn;
    }

    /**
     * Draws n with the digit frames of the given player. The last digit is drawn at originX and
     * the earlier digits go further left. Type 0 uses frames from 1 and type 1 frames from 33, so
     * digit d shows frame start + d. Type 2 ignores n and draws frame 22 once at the origin.
     */
    private static void drawNumber(AnimationPlayer player, int type, int n,
                                   int originX, int originY) {
        int numberFrameStart = 0;
        int xPosition = originX;
        int[] digits = intToArr(n);
        short[] bounds = new short[4];
        switch (type) {
            case 0:
                numberFrameStart = 1;
                // bounds receives hitbox 0 of the player. Its width, bounds[2] - bounds[0], sets
                // the step between digits.
                player.getHitBox(0, bounds);
                // Only a one-digit value is shifted, because the array also holds the digit count
                // and so has length 2. It moves left by bounds[2].
                if (digits.length <= 2) {
                    xPosition -= bounds[2];
                }
                break;
            case 1:
                numberFrameStart = 33;
                player.getHitBox(0, bounds);
                break;
            case 2:
                numberFrameStart = 22;
                break;
        }
        if (type == 2) {
            player.setVariant(numberFrameStart);
            player.setOffset(xPosition, originY);
            player.drawFrame();
        } else {
            // Digits are drawn from right to left.
            for (int i = digits.length - 1; i >= 1; --i) {
                player.setVariant(digits[i] + numberFrameStart);
                player.setOffset(xPosition, originY);
                player.drawFrame();
                // Example with type 1 and n = 305: frame 38 is drawn at originX, frame 33 at
                // originX - w and frame 36 at originX - 2w, where w is the hitbox width.
                xPosition -= bounds[2] - bounds[0];
            }
        }
    }

    /**
     * One-time setup for a level when it is entered. Levels 1, 4 and 7, and any level not listed,
     * need nothing here. The status screen does its own setup on its first update.
     */
    public static void onEnterLevel(short level) {
        switch (level) {
            case 1:
                break;
            case 0:
                initTitleScreen();
                break;
            case 2:
                drawItemList();
                break;
            case 5:
                updateSoundToggles();
                break;
            case 6:
                refreshEquipment();
                break;
            case 17:
                updateShopView();
                break;
            case 9:
                showSoundLabels();
                break;
            case 8:
                initQuestLog();
                break;
            case 4:
                break;
            case 7:
                break;
            case 27:
                initRankingScreen();
                break;
            case 28:
                initRestartScreen();
                break;
        }
    }

    /**
     * Runs the input handler for the given level. Most cases return after their own handler. The
     * title menu (0) and levels 15, 16, 18, 19 and 29 to 34 fall through to ItemMenu.handleInput.
     * Level 25 and unlisted levels do nothing.
     */
    public static void updateScreen(int levelNum) {
        switch (levelNum) {
            case 23:
                // The area select screen only relabels cell 2 with the name of the area under the
                // LevelSelect cursor.
                setLabel(levelNum, 2, GameStrings.areaNames[LevelSelect.stageAtCursor()]);
                return;
            case 12:
                CameraEffects.updateScene();
                // Keeps scene 6 loaded on this screen, reloading it whenever another scene type is
                // active.
                if (CameraEffects.sceneType != 6) {
                    CameraEffects.loadScene((byte) 6);
                }
                // Any key leaves for gameplay: scene 1, level 3 at cell 1 and state 30. Keys are
                // reset so the same press does not act again.
                if (KeyState.isAnyKeyPressed()) {
                    CameraEffects.loadScene((byte) 1);
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                    KeyState.reset();
                    return;
                }
                return;
            case 38:
                downloadSelectUpdate();
                return;
            case 8:
                updateQuestLog();
                return;
            case 17:
                buyScreenHandle();
                return;
            case 0:
                updateTitleMenu();
                break;
            case 7:
                updateSkillsScreen();
                return;
            case 1:
                updateStatusScreen();
                return;
            case 27:
                updateRankingScreen();
                return;
            case 6:
                updateEquipmentScreen();
                return;
            case 3:
                updateNotices();
                return;
            case 2:
                bagSelectRefresh();
                return;
            case 28:
                selectRestartUpdate();
                return;
            case 11:
                returnToMenuUpdate();
                return;
            case 21:
                updateSaveSlots();
                return;
            case 5:
                updateSoundSettings();
                return;
            case 39:
                updateResumeQuitMenu();
                return;
            case 37:
                scrollFadeHandle();
                return;
            case 9:
            case 10:
                updateOptions();
                return;
            case 25:
                return;
            case 15:
            case 16:
            case 18:
            case 19:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                break;
            default:
                return;
        }
        ItemMenu.handleInput(levelNum);
    }

    /**
     * Adds a notice to the back of the queue. When all three slots are full, the oldest is shifted
     * out and the new one takes the last slot, so lastNoticeIndex stays at 2.
     */
    public static void pushItem(short itemId) {
        if (lastNoticeIndex < noticeQueue.length - 1) {
            lastNoticeIndex++;
            noticeQueue[lastNoticeIndex] = itemId;
        } else {
            // Example with a full queue: {5, 7, 9} at index 2, pushing 4, gives {7, 9, 4}.
            for (int i = 0; i < noticeQueue.length - 1; i++) {
                noticeQueue[i] = noticeQueue[i + 1];
            }
            noticeQueue[lastNoticeIndex] = itemId;
        }
    }

    /**
     * Empty only while lastNoticeIndex is -1.
     */
    private static boolean isQueueEmpty() {
        if (lastNoticeIndex == -1) {
            return true;
        }
        return false;
    }

    /**
     * Removes the front entry by shifting the others left, then blanks the old last slot. The
     * caller must check that the queue is not empty; with lastNoticeIndex at -1 the index would be -1.
     */
    private static void popItem() {
        if (lastNoticeIndex >= 0) {
            for (int i = 0; i < noticeQueue.length - 1; i++) {
                noticeQueue[i] = noticeQueue[i + 1];
            }
        }

        // Example: {5, 7, 9} at index 2 shifts to {7, 9, 9}, this line blanks the last slot to
        // give {7, 9, -1}, and the index drops to 1.
        noticeQueue[lastNoticeIndex] = -1;
        lastNoticeIndex--;
    }

    /**
     * Ages the pickup notices on level 3 and redraws them. The timer counts updates while the
     * queue holds entries, and the front entry is dropped when the count reaches 29, 59, 89 and so
     * on. Each notice after the first therefore shows for 30 updates. Once the queue is empty the
     * timer returns to 0, so the next notice gets a fresh period.
     */
    private static void updateNotices() {
        if (isQueueEmpty()) {
            noticeTimer = 0;
            return;
        }
        noticeTimer++;
        if (noticeTimer % 30 == 29) {
            popItem();
        }

        // All three rows are rewritten on every update, into label cells 23, 25 and 27 and icon
        // cells 22, 24 and 26. Slots holding -1 also go through the item-id branch.
        for (int i = 0; i < 3; i++) {
            if (noticeQueue[i] == -2) {
                // -2 and -3 show the fixed amounts 2 and 10 between two prompt strings, each with
                // its own icon variant. Any other value is treated as an item id, shown by name
                // with its stat 17 as the icon variant.
                setLabel(3, 23 + i * 2, GameStrings.promptMessages[24] + "2" + GameStrings.promptMessages[22]);
                GameMap.animations[3][22 + i * 2][0].setVariant(6);
            } else if (noticeQueue[i] == -3) {
                setLabel(3, 23 + i * 2, GameStrings.promptMessages[24] + "10" + GameStrings.promptMessages[22]);
                GameMap.animations[3][22 + i * 2][0].setVariant(15);
            } else {
                setLabel(3, 23 + i * 2, BagItem.nameOfId(noticeQueue[i]));
                GameMap.animations[3][22 + i * 2][0].setVariant(BagItem.getStatOf(noticeQueue[i], (byte) 17));
            }
        }
    }

    /**
     * Hides cells 1 and 2 of level 28, so the first key press on the restart screen can reveal
     * them.
     */
    private static void initRestartScreen() {
        GameMap.animations[GameMap.currentLevel][0][0].setFlags(12);
        GameMap.setCellVisible(28, 1, false);
        GameMap.setCellVisible(28, 2, false);
    }

    /**
     * Restart screen in two stages. The first key press shows cells 1 and 2. The next press goes
     * to title level 0, marks the common animation sequences, sets the screen colour to opaque
     * black and requests state 38.
     */
    private static void selectRestartUpdate() {
        if (!GameMap.isCellVisible(28, 1)) {
            if (KeyState.isAnyKeyPressed()) {
                GameMap.setCellVisible(28, 1, true);
                GameMap.setCellVisible(28, 2, true);
            }
        } else {
            if (KeyState.isAnyKeyPressed()) {
                GameMap.changeLevelSimple((short) 0);
                AnimationPlayer.markCommonSequences();
                Screen.color=0xff000000;
                GameCore.requestState(38);
            }
        }
        // Keys are reset on every update, so a single press is seen by only one of the two stages.
        KeyState.reset();
    }

    /**
     * Save slot picker on level 21. When a yes answer arrives for this level, the slot in saveID
     * is deleted and GameCore.saveGame(0) is called. Key 1 opens the two-line dialog that leads to
     * that answer. Cells 5, 6 and 7 stand for slots 1 to 3. Loading a slot that cannot be loaded
     * resets the game, and play starts in that slot either way.
     */
    private static void updateSaveSlots() {
        if (isOnActiveScreen() && dialogResult[0] == 1) {
            if (dialogResult[1] == 1) {
                GameCore.deleteSlot(saveID);
                GameCore.saveGame(0);
            }
            clearAction();
        }
        // Pointer cells 2, 3 and 4 belong to slots 1, 2 and 3. Tapping another slot's cell moves
        // the focus there, and tapping the focused slot's own cell loads it. Arrow keys move only
        // between neighbouring slots.
        switch (GameMap.currentCell) {
            case 5:
                saveID = 1;
                if (KeyState.isRightPressed() || KeyState.isPointerInCellOfLevel(3)) {
                    GameMap.moveToCell((short) 6);
                }
                if (KeyState.isPointerInCellOfLevel(4)) {
                    GameMap.moveToCell((short) 7);
                }
                if (KeyState.isPointerInCellOfLevel(2)) {
                    // Loading order: a failed load resets the game, the slot becomes
                    // GameCore.currentSaveSlot, and play starts on level 3 under state 32 with a
                    // black screen colour.
                    if (!GameCore.loadGame(saveID)) {
                        GameCore.resetGame();
                    }
                    GameCore.currentSaveSlot = saveID;
                    GameMap.changeLevel((short) 3, (short) 1, false, true);
                    Screen.color=0xff000000;
                    GameCore.requestState(32);
                }
                break;
            case 6:
            	saveID = 2;
                if (KeyState.isLeftPressed() || KeyState.isPointerInCellOfLevel(2)) {
                    GameMap.moveToCell((short) 5);
                }
                if (KeyState.isRightPressed() || KeyState.isPointerInCellOfLevel(4)) {
                    GameMap.moveToCell((short) 7);
                }
                if (KeyState.isPointerInCellOfLevel(3)) {
                    if (!GameCore.loadGame(saveID)) {
                        GameCore.resetGame();
                    }
                    GameCore.currentSaveSlot = saveID;
                    GameMap.changeLevel((short) 3, (short) 1, false, true);
                    Screen.color=0xff000000;
                    GameCore.requestState(32);
                }
                break;
            case 7:
            	saveID = 3;
                if (KeyState.isLeftPressed() || KeyState.isPointerInCellOfLevel(3)) {
                    GameMap.moveToCell((short) 6);
                }
                if (KeyState.isPointerInCellOfLevel(2)) {
                    GameMap.moveToCell((short) 5);
                }
                if (KeyState.isPointerInCellOfLevel(4)) {
                    if (!GameCore.loadGame(saveID)) {
                        GameCore.resetGame();
                    }
                    GameCore.currentSaveSlot = saveID;
                    GameMap.changeLevel((short) 3, (short) 1, false, true);
                    Screen.color=0xff000000;
                    GameCore.requestState(32);
                }
                break;
        }
        if (KeyState.isKeyPressed(1)) {
            ItemMenu.showTwoLineDialog(" ", GameStrings.promptMessages[36], (short) 30);
        }
        // Fire or pointer cell 27 loads whichever slot saveID holds. saveID is set in the cell
        // cases above during the same update, so it follows the cell that was focused when the
        // update began.
        if (KeyState.isFirePressed() || KeyState.isPointerInCellOfLevel(27)) {
            if (!GameCore.loadGame(saveID)) {
                GameCore.resetGame();
            }
            GameCore.currentSaveSlot = saveID;
            GameMap.changeLevel((short) 3, (short) 1, false, true);
            Screen.color=0xff000000;
            GameCore.requestState(32);
        }
        // Select or pointer cell 28 goes back to the title menu at its entry cell 2.
        if (KeyState.isSelectPressed() || KeyState.isPointerInCellOfLevel(28)) {
            GameMap.changeLevel((short) 0, (short) 2, false, false);
        }
        // Each slot owns five label cells starting at 8 + 5i, so slots 0, 1 and 2 use cells 8, 13
        // and 18 onwards. A nonzero first saved value fills the first three cells with the two
        // status values and the area name. Otherwise only the fifth cell shows statusLabels[2].
        for (int i = 0; i < 3; i++) {
            int cellIndex = 8 + i * 5;
                        if (GameCore.saveSlots[i][0] != 0) {
                            setLabel(21, cellIndex, GameStrings.statusLabels[0] + GameCore.saveSlots[i][0]);
                            setLabel(21, cellIndex + 1, GameStrings.statusLabels[1] + GameCore.saveSlots[i][1]);
                            setLabel(21, cellIndex + 2, " " + GameStrings.areaNames[GameCore.saveSlots[i][2]]);
			    setLabel(21, cellIndex + 3, " ");
			    setLabel(21, cellIndex + 4, " ");
			} else {
                            setLabel(21, cellIndex, " ");
			    setLabel(21, cellIndex + 1, " ");
			    setLabel(21, cellIndex + 2, " ");
			    setLabel(21, cellIndex + 3, " ");
			    setLabel(21, cellIndex + 4, GameStrings.statusLabels[2]);		
			}
        }
        KeyState.reset();
    }

    /**
     * Fetches the ranking text again, measures its height against cell 7 of level 27, and puts the
     * scroll offset back to its start value.
     */
    public static void refreshRankingText() {
        rankingText = Platform.getRankingText();
        rankingTextHeight = BitmapFont.measureHeight(Platform.getRankingText(),
            GameMap.getCellHeight(27, 7));
        rankingScrollY = 5;

    }
    
    /**
     * Entering the ranking level loads and measures the text, clears the session's scroll-end
     * flag, and fills the user, area, score and top-score labels from Platform.
     */
    private static void initRankingScreen() {
		refreshRankingText();
		rankingTextHeight = BitmapFont.measureHeight(Platform.getRankingText(),
				GameMap.getCellHeight(27, 7));
		rankingScrollY = 5;
		Platform.session.scrollEnd = false;
		setLabel(27,1,Platform.getUserId());
		setLabel(27,2,Platform.getArea());
		setLabel(27,8,Platform.getScore());
		setLabel(27,4,Platform.getTopScore());
				
	}

    /**
     * Leaves as soon as the platform session is no longer active. It goes back to level 3 and
     * requests LoadingScene.returnState, with 31 turned into 30 first. Otherwise it refetches the
     * text when it changed, scrolls on left and right, and rewrites the labels.
     */
    private static void updateRankingScreen() {
        if (!Platform.session.isActive()) {

            GameMap.changeLevel((short) 3, (short) 1, false, false);
            if (LoadingScene.returnState == 31) {
                LoadingScene.returnState = 30;
            }
            GameCore.requestState(LoadingScene.returnState);
            return;
        }
        if (!rankingText.equals(Platform.getRankingText())) {
            refreshRankingText();
        }
        // Right moves the text up. Text shorter than the cell is pinned at offset 0. Taller text
        // stops at the cell height minus the text height: with a cell of 100 and text of 200, an
        // offset of -98 plus one press gives -102, which is raised to -100. Both stops set
        // scrollEnd on the session.
        if (KeyState.isRightPressed()) {
            rankingScrollY -= 4;
            if ((GameMap.getCellHeight(27, 7) - rankingTextHeight) > 0) {
                rankingScrollY = 0;
                Platform.session.scrollEnd = true;
            } else if (rankingScrollY < (GameMap.getCellHeight(27, 7) - rankingTextHeight)) {
                rankingScrollY = GameMap.getCellHeight(27, 7) - rankingTextHeight;
                Platform.session.scrollEnd = true;
            }
            System.out.println("===" + rankingTextHeight + "  " + rankingScrollY + "=="
                + GameMap.getCellHeight(27, 7));
        }
        // Left moves the text back down, never past offset 0.
        if (KeyState.isLeftPressed()) {
            rankingScrollY += 4;
            if (rankingScrollY > 0) {
                rankingScrollY = 0;
            }
            System.out.println("===" + rankingTextHeight + "  " + rankingScrollY);
        }

        // The labels are rewritten from Platform on every update, so their changes show without
        // leaving the screen.
        setLabel(27, 1, Platform.getUserId());
        setLabel(27, 2, Platform.getArea());
        setLabel(27, 8, Platform.getScore());
        setLabel(27, 4, Platform.getTopScore());
        // Moves the scroll bar thumb in proportion to the text offset.
        if ((GameMap.getCellHeight(27, 7) - rankingTextHeight) < 0) {
            // Only for text taller than the cell. Both rankingScrollY and the divisor are at most 0, so
            // the ratio runs from 0 to 1 and the thumb moves from -56 to 32. Example: cell 100,
            // text 200, offset -50 gives -56 + 88*(-50)/(-100) = -12.
            GameMap.cellData[27][6][1] = (short) (-56 + 88 * rankingScrollY
                / (GameMap.getCellHeight(27, 7) - rankingTextHeight));
        }
    }

    /**
     * Rebuilds the bag list on level 2. All four rows are first blanked to a space with icon
     * variant 79, then filled from the first bag entries. After that the list cursor is set up for
     * the bag's item count, with four visible rows starting at cell 26. Name cells are 26, 28, 30
     * and 32, count cells 27 to 33 odd, and icon cells 37 to 40.
     */
    private static void drawItemList() {
        for (int i = 0; i < 4; i++) {
            setLabel(2, 26 + i * 2, " ");
            setLabel(2, 27 + i * 2, " ");
            GameMap.animations[2][37 + i][0].setVariant(79);
        }
        for (int i = 0; i < 4 && i < GameCore.currentPanel.bag.getCount(); i++) {
            setLabel(2, 26 + i * 2, GameCore.currentPanel.bag.getName(i));
            setLabel(2, 27 + i * 2, "" + GameCore.currentPanel.bag.getQuantity(i));
            GameMap.animations[2][37 + i][0].setVariant(GameCore.currentPanel.bag.getIconVariant(i, (short) 79));
            GameMap.cellData[2][26 + i][4] = -1;
        }
        CursorList.setupCursorItems(GameCore.currentPanel.bag.getCount(), 4, (short) 26, 2, false);
    }

    /**
     * True when the stored dialog answer belongs to the level now shown, so an answer given on one
     * screen is not acted on by another.
     */
    public static boolean isOnActiveScreen() {
        if (dialogResult[2] == GameMap.currentLevel) {
            return true;
        }
        return false;
    }

    /**
     * Resets the dialog result. Level 0 is also a real level, so the title screen must check
     * dialogResult[0] as well.
     */
    public static void clearAction() {
        dialogResult[0] = -1;
        dialogResult[1] = -1;
        dialogResult[2] = 0;
    }

    /**
     * Bag screen on level 2. Tab cell 12 steps to the status screen above and equipment below.
     * List cells 26 to 32 move a scrolling cursor, and fire acts on the item according to its
     * state. Afterwards the visible rows, the selected icon and the info text are redrawn from the
     * bag at the cursor's scroll offset.
     */
    private static void bagSelectRefresh() {
        // A yes answer for this level uses the item at the cursor, rebuilds the list and focuses
        // the first row. Any answer for this level is then cleared.
        if (isOnActiveScreen() && dialogResult[0] == 1) {
            if (dialogResult[1] == 1) {
                GameCore.currentPanel.bag.useItem(CursorList.getCursorIndex());
                drawItemList();
                GameMap.moveToCell((short) 26);
            }
            clearAction();
        }
        // An empty bag shows the first empty hint and forces the focus back to the tab cell.
        if (GameCore.currentPanel.bag.getItem(0) == null) {
            setLabel(GameMap.currentLevel, 15, GameStrings.emptyHints[0]);
            GameMap.moveToCell((short) 12);
        }
        switch (GameMap.currentCell) {
            case 12:
                setLabel(GameMap.currentLevel, 42, GameStrings.controlHelp[0] + "  " + GameStrings.controlHelp[1]);
                if (KeyState.isUpPressed()) {
                    GameMap.changeLevel((short) 1, (short) 12, false, true);
                    return;
                }
                if (KeyState.isDownPressed()) {
                    GameMap.changeLevel((short) 6, (short) 12, false, true);
                    return;
                }
                // The list can be entered only while the bag holds at least one item.
                if (KeyState.isFirePressed() || KeyState.isRightPressed()) {
                	if(GameCore.currentPanel.bag.getItem(0)==null || GameCore.currentPanel.bag.getCount()==0){
                		return;
                	}
                    GameMap.moveToCell((short) 26);
                    KeyState.reset();
                }
                // Select leaves the menus for gameplay on level 3 under state 30.
                if (KeyState.isSelectPressed()) {
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                    return;
                }
                return;
            case 30:
            case 28:
            case 32:
            case 26:
                setLabel(2, 42, GameStrings.controlHelp[2]);
                if (KeyState.isRightPressed()) {
                    CursorList.moveForward();
                    GameMap.moveToCell(CursorList.getCursorCell());
                }
                if (KeyState.isLeftPressed()) {
                    // Left on the top row goes back to the tab and resets the cursor instead of
                    // scrolling.
                    if (CursorList.isCursorAtTop()) {
                        CursorList.resetCursorPosition();
                        GameMap.moveToCell((short) 12);
                        KeyState.reset();
                        return;
                    }
                    CursorList.moveBackward();
                    GameMap.moveToCell(CursorList.getCursorCell());
                }
                if (KeyState.isSelectPressed()) {
                    CursorList.resetCursorPosition();
                    GameMap.moveToCell((short) 12);
                    KeyState.reset();
                    return;
                }
                // Key 12 on an item whose state is 1 to 4 shows a dialog with its name and stores
                // its id in equipment slot 5. HUD cell 9 draws whatever that slot holds.
                if (KeyState.isKeyPressed(12)) {
                    switch (GameCore.currentPanel.getItemState(CursorList.getCursorIndex())) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            ItemMenu.showDialog(GameStrings.usageHints[0] + " " + GameCore.currentPanel.bag.getName(CursorList.getCursorIndex()), (short) 33);
                            Player2.equipSlots[5] = GameCore.currentPanel.bag.getItemId(CursorList.getCursorIndex());
                            return;
                    }
                }
                // Fire alone acts by item state. State 1 uses the item, state 6 opens its info,
                // and states 0, 2, 3, 4, 5 and 7 show a message. Any other state does nothing, but
                // keys are still reset.
                if (KeyState.isFireOnly()) {
                    switch (GameCore.currentPanel.getItemState(CursorList.getCursorIndex())) {
                        case 0:
                        case 5:
                            ItemMenu.showDialog(GameStrings.promptMessages[7], (short) 29);
                            break;
                        case 2:
                            ItemMenu.showDialog(GameStrings.promptMessages[4], (short) 29);
                            break;
                        case 3:
                            ItemMenu.showDialog(GameStrings.promptMessages[5], (short) 29);
                            break;
                        case 4:
                            ItemMenu.showDialog(GameStrings.promptMessages[6], (short) 29);
                            break;
                        case 1:
                            // A copy keeps the amount and name from before useItem. An amount of 1
                            // or less means the row empties, so the list is rebuilt and the focus
                            // goes to the tab if the bag is now empty, else to the first row.
                            BagItem tmp = new BagItem(GameCore.currentPanel.bag.getItem(CursorList.getCursorIndex()));
                            GameCore.currentPanel.bag.useItem(CursorList.getCursorIndex());

                            if (tmp.getAmount() <= 1) {
                                drawItemList();
                                if (GameCore.currentPanel.bag.getCount() == 0) {
                                    GameMap.moveToCell((short) 12);
                                } else {
                                    GameMap.moveToCell((short) 26);
                                }
                            }
                            ItemMenu.showDialog(GameStrings.usageHints[1] + tmp.getName(), (short) 29);
                            break;
                        case 7:
                            ItemMenu.showDialog(GameStrings.promptMessages[33], (short) 29);
                            break;
                        case 6:
                            ItemMenu.showItemInfo(GameCore.currentPanel.bag.getItem(CursorList.getCursorIndex()));
                            break;
                    }
                    KeyState.reset();
                    return;
                }
                break;
            default:
                break;
        }
        // Rows show bag entries from CursorList.getPositionOffset(). With six items at offset 2,
        // the four rows show entries 2 to 5.
        for (int i = 0; i < 4 && i < GameCore.currentPanel.bag.getCount(); i++) {
            setLabel(GameMap.currentLevel, 26 + i * 2, GameCore.currentPanel.bag.getItem(CursorList.getPositionOffset() + i).getName());
            setLabel(GameMap.currentLevel, 27 + i * 2, "" + GameCore.currentPanel.bag.getItem(CursorList.getPositionOffset() + i).getAmount());
            GameMap.animations[GameMap.currentLevel][37 + i][0].setVariant(GameCore.currentPanel.bag.getItem(CursorList.getPositionOffset() + i).getIconVariant());
            GameMap.cellData[GameMap.currentLevel][26 + i][4] = -1;
        }

        GameMap.cellData[GameMap.currentLevel][25][1] = (short) CursorList.mapIndex(-55, -4);
        GameMap.animations[GameMap.currentLevel][41][0].setVariant(GameCore.currentPanel.bag.getIconVariant(CursorList.getCursorIndex(), (short) 79));
        // The info text, like the icon on cell 41, follows the cursor's absolute index rather than
        // its visible row.
        setLabel(GameMap.currentLevel, 15, GameCore.currentPanel.bag.getInfo(CursorList.getCursorIndex()));
        KeyState.reset();
    }

    /**
     * Status screen on level 1. On the first update after entering, cells 27 to 35 are shown only
     * for the state flags the player has, and the form sequence for cell 15 is chosen. Later
     * updates handle only the tab keys on cell 12.
     */
    private static void updateStatusScreen() {
        if (!statusSetupDone) {
            GameMap.setCellVisible(GameMap.currentLevel, 27, Player2.hasStateFlag(2));
            GameMap.setCellVisible(GameMap.currentLevel, 29, Player2.hasStateFlag(1));
            GameMap.setCellVisible(GameMap.currentLevel, 31, Player2.hasStateFlag(4));
            GameMap.setCellVisible(GameMap.currentLevel, 33, Player2.hasStateFlag(8));
            GameMap.setCellVisible(GameMap.currentLevel, 35, Player2.hasStateFlag(16));

            // Form 1 uses sequence 13 and any other form uses 12, the same rule as HUD cell 5.
            GameMap.animations[1][15][0].setSequence(GameCore.currentPanel.savedForm == 1 ? 13 : 12);
            statusSetupDone = true;
        }

        switch (GameMap.currentCell) {
            case 12:
                setLabel(GameMap.currentLevel, 60, GameStrings.controlHelp[0]);
                if (KeyState.isUpPressed()) {
                    GameMap.changeLevel((short) 9, (short) 12, false, true);
                    // Every exit clears the setup flag, so the next visit reads the flags again.
                    statusSetupDone = false;
                    return;
                }
                if (KeyState.isDownPressed()) {
                    GameMap.changeLevel((short) 2, (short) 12, false, true);
                    statusSetupDone = false;
                    return;
                }
                if (KeyState.isSelectPressed()) {
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                    statusSetupDone = false;
                    return;
                }
                break;
        }
        KeyState.reset();
    }

    /**
     * Entering equipment level 6 clears the list cursor. It sets both layers of slot cells 31 to
     * 35 to each equipped item's stat 17, and cell 36's second layer to the current form's
     * sequence.
     */
    private static void refreshEquipment() {
        CursorList.clearCursor();
        for (int i = 0; i < 5; i++) {
            GameMap.animations[6][31 + i][0].setVariant(BagItem.getStatOf(Player2.getEquipSlot((byte) i), (byte) 17));
            GameMap.animations[6][31 + i][1].setVariant(BagItem.getStatOf(Player2.getEquipSlot((byte) i), (byte) 17));
        }
        GameMap.animations[6][36][1].setSequence(GameCore.currentPanel.savedForm);
    }


    /**
     * Title screen on level 0. Cell 0 waits for any key or a tap anywhere, then turns on the flags
     * of cells 1 to 4 and 12 and moves to cell 2. On cell 2, up and down cycle titleMenuIndex, and
     * fire or a tap on cell 2 acts on the chosen entry.
     */
    private static void updateTitleMenu() {
        GameMap.cellFlags[0][6][1] = 0;
        // Once the animation on cell 0 layer 1 ends, it is switched to variant 1.
        if (GameMap.animations[0][0][1].ended) {
            GameMap.animations[0][0][1].setVariant(1);
        }
        switch (GameMap.currentCell) {
            case 0:
                if (!KeyState.isAnyKeyPressed() && !KeyState.isPointerInside(0, 0, Screen.width, Screen.height)) {
                    break;
                }
                GameMap.cellFlags[0][5][1] = 0;
                GameMap.moveToCell((short) 2);
                GameMap.cellFlags[0][3][1] = 1;
                GameMap.cellFlags[0][4][1] = 1;
                GameMap.cellFlags[0][1][1] = 1;
                GameMap.cellFlags[0][2][1] = 1;
                GameMap.cellFlags[0][12][1] = 1;
                break;
            case 2:
                // Only entry 5's confirm dialog can end here: a yes answer sets GameCanvas.stopped
                // and clears the answer.
                if (isOnActiveScreen() && dialogResult[0] == 1 && dialogResult[1] == 1 && titleMenuIndex == 5) {
                    GameCanvas.stopped = true;
                    clearAction();
                    return;
                }
                if (KeyState.isFirePressed() || KeyState.isPointerInCell(GameMap.currentLevel, GameMap.currentCell)) {
                    // Entry 0 loads save 0 and opens the slot picker, entries 1 and 3 show a fixed
                    // text on level 4, and entry 2 opens the platform's game-center page. Entry 4
                    // opens the sound settings on level 5, and entry 5 asks a two-line confirm.
                    switch (titleMenuIndex) {
                        case 0:
                            GameCore.loadGame(0);
                            GameMap.changeLevel((short) 21, (short) 5, false, false);
                            break;
                        case 1:
                            setLabel(4, 4, "按4、6键或方向键左右行走|按5键攻击|按1、2、3键可以向不同方向跳跃|按9键变身为火狐|按7键变身为冰熊|按*键切换武器");
                            GameMap.changeLevel((short) 4, (short) 4, false, false);
                            GameMap.setCellMode((short) 4, (short) 4, 3);
                            GameMap.animations[4][3][0].setVariant(titleMenuFrames[titleMenuIndex]);
                            break;
                        case 2:
                            // A failed platform request is swallowed, so the menu simply stays
                            // where it is.
                            try {
                                Midlet.instance.platformRequest(Platform.sdk.getGameCenterUrl());
                            } catch (ConnectionNotFoundException e) {
                            }
                            break;
                        case 3:
                            setLabel(4, 4, "游戏名称：|神兽与斩魔剑||开发商|示例工作室|客服电话：|000-00000000|客服邮箱：|support@studio.example|版权信息：|示例工作室|版权所有(c)2012");
                            GameMap.changeLevel((short) 4, (short) 4, true, false);
                            GameMap.setCellMode((short) 4, (short) 4, 3);
                            GameMap.animations[4][3][0].setVariant(titleMenuFrames[titleMenuIndex]);
                            break;
                        case 4:
                            GameMap.changeLevel((short) 5, (short) 7, true, true);
                            break;
                        case 5:
                            ItemMenu.showTwoLineDialog(" ", GameStrings.promptMessages[43], (short) 30);
                            break;
                        default:
                            break;
                    }
                }
                // Select or pointer cell 12 opens download level 38 and starts the key sequence
                // afresh.
                if (KeyState.isSelectPressed() || KeyState.isPointerInCellOfLevel(12)) {
                    GameMap.changeLevel((short) 38, (short) 7, false, false);
                    typedKeys = "";
                }
                if (KeyState.isUpPressed() || KeyState.isPointerInCell(GameMap.currentLevel, 3)) {
                    // Up wraps from the first entry to the last and down wraps from the last to
                    // the first, over the titleMenuFrames.length entries.
                    titleMenuIndex--;
                    if (titleMenuIndex == -1) {
                        titleMenuIndex = (byte) (titleMenuFrames.length - 1);
                    }
                    GameMap.animations[0][2][1].setVariant(titleMenuFrames[titleMenuIndex]);
                    GameMap.animations[0][2][0].setVariant(titleMenuFrames[titleMenuIndex]);
                }
                if (KeyState.isDownPressed() || KeyState.isPointerInCell(GameMap.currentLevel, 4)) {
                    titleMenuIndex++;
                    titleMenuIndex %= titleMenuFrames.length;
                    GameMap.animations[0][2][1].setVariant(titleMenuFrames[titleMenuIndex]);
                    GameMap.animations[0][2][0].setVariant(titleMenuFrames[titleMenuIndex]);
                }
                // A hidden key sequence typed with '#', '*' and ' ' opens the credits.
                if (KeyState.isKeyPressed(12)) {
                    typedKeys = typedKeys + "#";
                }
                if (KeyState.isKeyPressed(11)) {
                    typedKeys = typedKeys + "*";
                }
                if (KeyState.isKeyPressed(1)) {
                    typedKeys = typedKeys + " ";
                }
                if (typedKeys.equals("#** *# *#* #*# #*** *#* * *# #*# * *#*")) {
                    setLabel(4, 4, "策划：|  成员甲||美术：|  成员乙    成员丙   |  成员丁    成员戊    成员己||程序：|  成员甲||测试：|  成员庚||移植：|  成员甲|    成员辛|    成员壬|工具支持：|    成员癸|引擎支持：|    成员子||音乐：|    成员丑||特别感谢：|    成员子|    成员己|    成员寅|    成员丁|    成员戊|    成员卯|    成员辰|    成员巳|    成员午|    成员未|    成员申|以及|    发现这个秘密的你|||");
                    GameMap.changeLevel((short) 4, (short) 4, true, false);
                    GameMap.setCellMode((short) 4, (short) 4, 3);
                    GameMap.animations[4][3][0].setVariant(46);
                    typedKeys = "";
                }
                break;
            default:
                break;
        }
        KeyState.reset();
    }

    /**
     * Equipment screen. Cells 31 to 35 are the five slots, and equipSlotIndex tracks which slot (0 to 4) is
     * focused.
     */
    private static void updateEquipmentScreen() {
        // Default help text for the slot row. The tab cell case below overwrites it with the tab
        // help.
        setLabel(GameMap.currentLevel, 43, GameStrings.controlHelp[3]);
        switch (GameMap.currentCell) {
            case 12:
                setLabel(GameMap.currentLevel, 43, GameStrings.controlHelp[0] + "  " + GameStrings.controlHelp[1]);
                if (KeyState.isUpPressed()) {

                    GameMap.changeLevel((short) 2, (short) 12, false, true);
                    KeyState.reset();

                    return;
                }
                if (KeyState.isDownPressed()) {
                    GameMap.changeLevel((short) 7, (short) 12, false, true);
                    KeyState.reset();

                    return;
                }
                if (KeyState.isFirePressed() || KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 31);
                    // Entering the slot row always starts at slot 0, so equipSlotIndex matches cell 31.
                    equipSlotIndex = 0;
                }
                if (KeyState.isSelectPressed()) {
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                    KeyState.reset();
                    return;
                }

                break;
            case 31:
                if (KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 32);
                    equipSlotIndex++;
                }
                // Fire on a slot opens the item list for slot number 0 to 4. It returns before the
                // panel redraw and the key reset.
                if (KeyState.isFirePressed()) {
                    ItemMenu.openItemList((short) 1, (short) 0);
                    return;
                }
                // Only slot 0 treats left as leaving for the tab. The other slots move one slot to
                // the left.
                if (KeyState.isLeftPressed() || KeyState.isSelectPressed()) {
                    CursorList.resetCursorPosition();
                    GameMap.moveToCell((short) 12);
                    KeyState.reset();
                    return;
                }
                break;
            case 32:
                if (KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 33);
                    equipSlotIndex++;
                }
                if (KeyState.isFirePressed()) {
                    ItemMenu.openItemList((short) 1, (short) 1);
                    return;
                }
                if (KeyState.isSelectPressed()) {
                    CursorList.resetCursorPosition();
                    GameMap.moveToCell((short) 12);
                    KeyState.reset();
                    return;
                }
                if (KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 31);
                    equipSlotIndex--;
                }
                break;
            case 33:
                if (KeyState.isUpPressed() || KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 34);
                    equipSlotIndex++;
                }
                if (KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 32);
                    equipSlotIndex--;
                }
                if (KeyState.isFirePressed()) {
                    ItemMenu.openItemList((short) 1, (short) 2);
                    return;
                }
                if (KeyState.isSelectPressed()) {
                    CursorList.resetCursorPosition();
                    GameMap.moveToCell((short) 12);
                    KeyState.reset();
                    return;
                }
                break;
            case 34:
                if (KeyState.isUpPressed() || KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 35);
                    equipSlotIndex++;
                }
                if (KeyState.isDownPressed() || KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 33);
                    equipSlotIndex--;
                }
                if (KeyState.isFirePressed()) {
                    ItemMenu.openItemList((short) 1, (short) 3);
                    return;
                }
                if (KeyState.isSelectPressed()) {
                    CursorList.resetCursorPosition();
                    GameMap.moveToCell((short) 12);
                    KeyState.reset();
                    return;
                }

                break;
            case 35:
                if (KeyState.isDownPressed() || KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 34);
                    equipSlotIndex--;
                }
                if (KeyState.isSelectPressed()) {
                    CursorList.resetCursorPosition();
                    GameMap.moveToCell((short) 12);
                    KeyState.reset();
                    return;
                }
                if (KeyState.isFirePressed()) {
                    ItemMenu.openItemList((short) 1, (short) 4);
                    return;
                }
                break;
        }
        // The bottom panel follows equipSlotIndex. It shows the item's icon, its name or the
        // empty-slot message when the slot holds -1, and its description and extra text joined by
        // '|'.
        GameMap.animations[6][41][0].setVariant(BagItem.getStatOf(Player2.getEquipSlot((byte) equipSlotIndex), (byte) 17));
        if (Player2.getEquipSlot((byte) equipSlotIndex) == -1) {
            setLabel(6, 42, GameStrings.promptMessages[41]);
        } else {
            setLabel(6, 42, BagItem.nameOfId(Player2.getEquipSlot((byte) equipSlotIndex)));
        }

        setLabel(6, 30, BagItem.descriptionOfId(Player2.getEquipSlot((byte) equipSlotIndex)) + "|" + BagItem.extraOfId(Player2.getEquipSlot((byte) equipSlotIndex)));

        KeyState.reset();
    }


    /**
     * Shows sound effects and music as on or off on options level 9, read from the GameCore flags.
     */
    private static void showSoundLabels() {
        setLabel(9, 15, GameStrings.promptMessages[14] + " " + (GameCore.sfxEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
        setLabel(9, 16, GameStrings.promptMessages[15] + " " + (GameCore.musicEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
    }

    /**
     * Options screens, levels 9 and 10. Tab cell 12 steps to quests above and status below. Cell
     * 18 asks to quit, and a yes answer for this level goes to title level 0 with state 38 and a
     * black screen colour.
     */
    private static void updateOptions() {
        setLabel(9, 15, GameStrings.promptMessages[14] + " " + (GameCore.sfxEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
        setLabel(9, 16, GameStrings.promptMessages[15] + " " + (GameCore.musicEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
        switch (GameMap.currentCell) {
            case 12:
                setLabel(GameMap.currentLevel, 22, GameStrings.controlHelp[0] + "  " + GameStrings.controlHelp[1]);
                if (KeyState.isUpPressed()) {
                    GameMap.changeLevel((short) 8, (short) 12, false, true);
                    return;
                }
                if (KeyState.isDownPressed()) {
                    GameMap.changeLevel((short) 1, (short) 12, false, true);
                    return;
                }
                if (KeyState.isFirePressed() || KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 15);
                }
                if (KeyState.isSelectPressed()) {
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                    return;
                }
                break;
            case 18:
                if (isOnActiveScreen() && dialogResult[0] == 1) {
                    if (dialogResult[1] == 1) {
                    	  GameMap.changeLevelSimple((short)0);
			  AnimationPlayer.markCommonSequences();
			  Screen.color=0xff000000;
                        GameCore.requestState(38);
                    }
                    clearAction();
                }
      // Fire opens the quit confirm. Its answer is read at the top of this case on a later update.
      if (KeyState.isFirePressed()) {
          ItemMenu.showTwoLineDialog(" ", GameStrings.promptMessages[13], (short) 30);
      }

      break;

        }
        KeyState.reset();
    }


    /**
     * Runs on entering quest level 8, with the quest count as the list length.
     */
    private static void initQuestLog() {
        // Sets up the list cursor over the quests, four rows starting at cell 15.
        CursorList.setupCursorItems(Player2.questCount, 4, (short) 15, 1, false);
    }

    /**
     * Quest log, with the same tab-and-list layout as the bag.
     */
    private static void updateQuestLog() {
        switch (GameMap.currentCell) {
            case 12:
                setLabel(GameMap.currentLevel, 14, GameStrings.controlHelp[0] + "  " + GameStrings.controlHelp[1]);
                if (KeyState.isUpPressed()) {
                    GameMap.changeLevel((short) 7, (short) 12, false, false);
                    CursorList.clearCursor();
                    KeyState.reset();
                    return;
                }
		if (KeyState.isDownPressed()) {
                    GameMap.changeLevel((short) 9, (short) 12, false, true);
                    CursorList.clearCursor();
                    KeyState.reset();
                    return;
                }

                // Key 19 leaves for gameplay here, as on the skills and shop screens, and the list
                // cursor is cleared first.
                if (KeyState.isKeyPressed(19)) {
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                    CursorList.clearCursor();
                    KeyState.reset();
                    return;
                }
                if (KeyState.isRightPressed() || KeyState.isFirePressed()) {
                    // The list can only be entered while at least one quest exists.
                    if (Player2.questCount != 0) {
                        CursorList.resetCursorPosition();
                        GameMap.moveToCell((short) 15);
                    }
                }
                break;

            case 15:
            case 16:
            case 17:
            case 18:
                setLabel(GameMap.currentLevel, 14, GameStrings.controlHelp[5]);
                if (KeyState.isRightPressed()) {
                    CursorList.moveForward();
                    GameMap.moveToCell(CursorList.getCursorCell());
                }
                if (KeyState.isLeftPressed()) {
                    if (CursorList.isCursorAtTop()) {
                        CursorList.resetCursorPosition();
                        GameMap.moveToCell((short) 12);
                        KeyState.reset();
                        return;
                    }
                    CursorList.moveBackward();
                    GameMap.moveToCell(CursorList.getCursorCell());
                }
                if (KeyState.isSelectPressed()) {
                    CursorList.resetCursorPosition();
                    GameMap.moveToCell((short) 12);
                    KeyState.reset();
                    return;
                }
                // Fire alone opens a three-line dialog with a heading, the quest's full name and
                // its info line.
                if (KeyState.isFireOnly()) {
                    ItemMenu.showThreeLineDialog(GameStrings.promptMessages[30], Player2.questLog[CursorList.getCursorIndex()].getDisplayName(false), Player2.questLog[CursorList.getCursorIndex()].getInfoLine());
                    KeyState.reset();
                    return;
                }
                break;
        }

        // Rows 15 to 18 show quests from the scroll offset, in their short display form.
        for (int i = 0; i < 4; i++) {
            // Rows with no quest are blanked (a new game's shorter list showed the last game's).
            if (Player2.questLog[CursorList.getPositionOffset() + i] != null) {
                setLabel(GameMap.currentLevel, 15 + i, Player2.questLog[CursorList.getPositionOffset() + i].getDisplayName(true));
                GameMap.cellData[GameMap.currentLevel][15 + i][4] = -1;
            } else {
                setLabel(GameMap.currentLevel, 15 + i, " ");
            }
        }

        // Every listed row gets -1 in field 4 and the focused cell gets -3715, so only the focused
        // cell differs.
        GameMap.cellData[GameMap.currentLevel][GameMap.currentCell][4] = -3715;
        GameMap.cellData[GameMap.currentLevel][20][1] = (short) CursorList.mapIndex(-54, -3);
        // A first quest that is not null means the log has entries, so the description of the
        // quest under the cursor is shown. Otherwise the second empty hint is shown.
        if (Player2.questLog[0] != null) {
            setLabel(GameMap.currentLevel, 22, Player2.questLog[CursorList.getCursorIndex()].description);
        } else {
            setLabel(GameMap.currentLevel, 22, GameStrings.emptyHints[1]);
        }

        KeyState.reset();
    }

    /**
     * Skills screen on level 7. Skill points, the three skill names and their upgrade levels are
     * relabelled on every update. Cells 15, 17 and 19 stand for skills 0, 1 and 2 and show that
     * skill's description in cell 30. Fire calls tryUpgrade and shows the success or failure
     * message based on its result.
     */
    private static void updateSkillsScreen() {
        setLabel(7, 26, GameStrings.promptMessages[18] + GameCore.currentPanel.skillPoints);
        setLabel(7, 20, GameStrings.skillTable[0][0]);
        setLabel(7, 22, GameStrings.skillTable[1][0]);
        setLabel(7, 24, GameStrings.skillTable[2][0]);

        setLabel(7, 21, Player2.upgradeLevel1 + GameStrings.promptMessages[19]);
        setLabel(7, 23, Player2.upgradeLevel2 + GameStrings.promptMessages[19]);
        setLabel(7, 25, Player2.upgradeLevel3 + GameStrings.promptMessages[19]);


        switch (GameMap.currentCell) {
            case 12:
                setLabel(GameMap.currentLevel, 35, GameStrings.controlHelp[0] + "  " + GameStrings.controlHelp[1]);
                // Up and down are not returned from, so the tab move, the exit and the list entry
                // below are all still checked in the same update.
                if (KeyState.isUpPressed()) {

                    GameMap.changeLevel((short) 6, (short) 12, false, true);
                }
                if (KeyState.isDownPressed()) {
                    GameMap.changeLevel((short) 8, (short) 12, false, true);
                }
                if (KeyState.isKeyPressed(19)) {
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                }
                if (KeyState.isRightPressed() || KeyState.isFirePressed()) {
                    GameMap.moveToCell((short) 15);
                }
                break;
            case 15:
                setLabel(GameMap.currentLevel, 35, GameStrings.controlHelp[4]);
                setLabel(7, 30, GameStrings.skillTable[0][1]);
                if (KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 17);
                }
                if (KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 12);
                }
                if (KeyState.isFirePressed()) {
                    if (GameCore.currentPanel.tryUpgrade((short) 0)) {
                        ItemMenu.showDialog(GameStrings.promptMessages[37], (short) 29);
                    } else {
                        ItemMenu.showDialog(GameStrings.promptMessages[38], (short) 29);
                    }
                }
                if (KeyState.isSelectPressed()) {
                    GameMap.moveToCell((short) 12);
                }

                break;
            case 17:
                setLabel(GameMap.currentLevel, 35, GameStrings.controlHelp[4]);
                setLabel(7, 30, GameStrings.skillTable[1][1]);
                if (KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 19);
                }
                if (KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 15);
                }
                if (KeyState.isFirePressed()) {
                    if (GameCore.currentPanel.tryUpgrade((short) 1)) {
                        ItemMenu.showDialog(GameStrings.promptMessages[37], (short) 29);
                    } else {
                        ItemMenu.showDialog(GameStrings.promptMessages[38], (short) 29);
                    }
                }

                if (KeyState.isSelectPressed()) {
                    GameMap.moveToCell((short) 12);
                }

                break;
            case 19:
                setLabel(GameMap.currentLevel, 35, GameStrings.controlHelp[4]);
                setLabel(7, 30, GameStrings.skillTable[2][1]);
                if (KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 17);
                }
                if (KeyState.isFirePressed()) {
                    if (GameCore.currentPanel.tryUpgrade((short) 2)) {
                        ItemMenu.showDialog(GameStrings.promptMessages[37], (short) 29);
                    } else {
                        ItemMenu.showDialog(GameStrings.promptMessages[38], (short) 29);
                    }
                }

                if (KeyState.isSelectPressed()) {
                    GameMap.moveToCell((short) 12);
                }
                break;
        }

        KeyState.reset();
    }

    /**
     * Blanks the four shop rows: labels 16 to 19 to a space, icons 22 to 25 to variant 79, and
     * field 4 to -1. Rows past the end of a short bag then show nothing while selling.
     */
    private static void clearItemSlots() {
        for (int i = 0; i < 4; i++) {
            setLabel(17, 16 + i, " ");
            GameMap.animations[17][22 + i][0].setVariant(79);
            GameMap.cellData[17][16 + i][4] = -1;
        }
    }

    /**
     * Entering shop level 17 sets the cursor over the bag's items when selling, or over the shop's
     * lastItemIndex + 1 goods when buying. It then focuses cell 0 and shows the money line.
     */
    private static void updateShopView() {
        if (isSelling) {
            CursorList.setupCursor(GameCore.currentPanel.bag.getCount(), 4, (short) 3);
            setLabel(GameMap.currentLevel, 1, GameStrings.shopNames[4]);
        } else {
            setLabel(GameMap.currentLevel, 1, shopNow.shopName);
            CursorList.setupCursor(shopNow.lastItemIndex + 1, 4, (short) 3);
        }
        GameMap.moveToCell((short) 0);
        // Gems are shown only when buying in a special shop. Gold is shown in every other case,
        // selling included.
        setLabel(GameMap.currentLevel, 2, (shopNow.isSpecial && !isSelling ? (GameStrings.promptMessages[21] + GameCore.currentPanel.gems)
            : (GameStrings.promptMessages[20] + GameCore.currentPanel.goldCoins)));
    }

    /**
     * Shop input. When isSelling is true, the player's own items are listed and sold.
     */
    private static void buyScreenHandle() {
        // dialogResult[0] == 2 means an amount was confirmed in the prompt, dialogResult[1] holds it.
        if (dialogResult[0] == 2 && dialogResult[1] != -1) {
            if (isSelling) {
                // The total is read before selling, because selling the last of a stack moves the
                // next item into this row.
                int gain = GameCore.currentPanel.bag.getRawValue(CursorList.getCursorIndex(), dialogResult[1]);
                // A successful sale shows the gain computed above and resizes the cursor to the
                // bag's new count.
                if (GameCore.currentPanel.refundItem(CursorList.getCursorIndex(), dialogResult[1])) {
                    ItemMenu.showDialog(GameStrings.promptMessages[24] + gain + GameStrings.promptMessages[22],
                        (short) 31);
                    CursorList.setupCursor(GameCore.currentPanel.bag.getCount(), 4, (short) 3);
                }
            } else {
                // The buy passes the amount, its total price and the special flag. For example, 3
                // of an item priced 50 costs 150.
                if (!GameCore.currentPanel.tryAddItem(shopNow.itemIds[CursorList.getCursorIndex()],
                    dialogResult[1], dialogResult[1] * shopNow.getPrice(CursorList.getCursorIndex()),
                    shopNow.isSpecial)) {

                    // When a special shop cannot complete the buy, platform page 2 opens on
                    // ranking level 27. The shop is left with the cursor cleared, selling mode off
                    // and the answer cleared.
                    if (shopNow.isSpecial) {
                        Platform.session.showPage((byte) 2);
                        GameMap.changeLevel((short) 27, (short) 3, false, true);
                        CursorList.clearCursor();
                        isSelling = false;
                        dialogResult[0] = -1;
                        dialogResult[1] = -1;
                        return;
                    }

                    // A normal shop shows a message picked by isSpecial, and the answer stays as
                    // it is until the next update clears it.
                    ItemMenu.showDialog(shopNow.isSpecial ? "水晶不足" : "金钱不足", (short) 31);
                    return;
                }
                ItemMenu.showDialog(GameStrings.promptMessages[25] + dialogResult[1] + GameStrings.promptMessages[26]
                    + shopNow.getItemName(CursorList.getCursorIndex()), (short) 31);
            }
            setLabel(17, 2, shopNow.isSpecial && !isSelling ? (GameStrings.promptMessages[21] + GameCore.currentPanel.gems)
                : (GameStrings.promptMessages[20] + GameCore.currentPanel.goldCoins));
            dialogResult[0] = -1;
            dialogResult[1] = -1;
            return;
        }
        // Any other answer is discarded here, so a stale value cannot trigger a purchase later.
        dialogResult[0] = -1;
        dialogResult[1] = -1;

        switch (GameMap.currentCell) {
            case 0:
                // Cell 0 is only the entry point; the focus moves to the first row at once.
                GameMap.moveToCell((short) 3);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                setLabel(GameMap.currentLevel, 14, isSelling ? GameStrings.controlHelp[7] : GameStrings.controlHelp[6]);

                if (KeyState.isRightPressed()) {
                    CursorList.moveForward();
                    GameMap.moveToCell(CursorList.getCursorCell());
                }
                if (KeyState.isLeftPressed()) {
                    CursorList.moveBackward();
                    GameMap.moveToCell(CursorList.getCursorCell());
                }
                // Key 19 leaves the shop for gameplay and turns selling mode off.
                if (KeyState.isKeyPressed(19)) {
                    CursorList.clearCursor();
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    isSelling = false;
                    GameCore.requestState(30);
                    return;
                }
                if (KeyState.isFireOnly()) {
                    if (isSelling) {
                        // Items whose price is 0 cannot be sold. For the rest, the prompt's limit
                        // is the amount owned; buying allows up to 9.
                        if (GameCore.currentPanel.bag.getRawValue(CursorList.getCursorIndex(), 1) == 0) {
                            // An item whose value for one unit is 0 cannot be sold. Otherwise the
                            // prompt's upper limit is the amount owned, while buying allows up to
                            // 9.
                            ItemMenu.showDialog(GameStrings.promptMessages[42], (short) 29);
                        } else {
                            ItemMenu.showPrompt(GameStrings.promptMessages[27], GameCore.currentPanel.bag.getItem(CursorList.getCursorIndex()).getAmount());
                        }
                    } else {
                        ItemMenu.showPrompt(GameStrings.promptMessages[28], 9);
                    }
                    return;
                }
                break;
        }

        // When selling, the rows show bag items at the scroll offset and are cleared first,
        // because the bag may hold fewer than four. When buying, four rows are always filled from
        // the shop.
        if (isSelling) {
            clearItemSlots();
            for (int i = 0; i < 4 && i < GameCore.currentPanel.bag.getCount(); i++) {
                setLabel(GameMap.currentLevel, 16 + i, GameCore.currentPanel.bag.getItem(CursorList.getPositionOffset() + i).getLabel());
                GameMap.animations[GameMap.currentLevel][22 + i][0].setVariant(GameCore.currentPanel.bag.getItem(CursorList.getPositionOffset() + i).getIconVariant());
                GameMap.cellData[GameMap.currentLevel][16 + i][4] = -1;
            }
            GameMap.animations[GameMap.currentLevel][14][0].setVariant(
                BagItem.getStatOf(GameCore.currentPanel.bag.getItem(
                    CursorList.getCursorIndex()).getId(),
                    (byte) 17));
            setLabel(GameMap.currentLevel, 15, GameCore.currentPanel.bag.getItem(CursorList.getCursorIndex()).getDescription()
                + "|" + GameCore.currentPanel.bag.getItem(CursorList.getCursorIndex()).getExtra());
            // When selling, the price line shows the item's stat 2. When buying, it shows
            // shopNow.getPrice for the cursor.
            setLabel(GameMap.currentLevel, 26, GameStrings.promptMessages[29] + BagItem.getStatOf(GameCore.currentPanel.bag.getItem(CursorList.getCursorIndex()).getId(), (byte) 2));
        } else {
            for (int i = 0; i < 4; i++) {
                setLabel(GameMap.currentLevel, 16 + i, shopNow.getItemName(CursorList.getPositionOffset() + i));
                GameMap.animations[GameMap.currentLevel][22 + i][0].setVariant(
                    BagItem.getStatOf(shopNow.itemIds[CursorList.getPositionOffset() + i],
                        (byte) 17));
                GameMap.cellData[GameMap.currentLevel][16 + i][4] = -1;
            }
            GameMap.animations[GameMap.currentLevel][14][0].setVariant(
                BagItem.getStatOf(shopNow.itemIds[
                    CursorList.getCursorIndex()], (byte) 17));
            setLabel(GameMap.currentLevel, 15, BagItem.descriptionOfId(shopNow.itemIds[CursorList.getCursorIndex()])
                + "||" + BagItem.extraOfId(shopNow.itemIds[CursorList.getCursorIndex()]));
            setLabel(GameMap.currentLevel, 26, GameStrings.promptMessages[29] + shopNow.getPrice(CursorList.getCursorIndex()));
        }

        // Row cells are 3 to 6 and their labels 16 to 19, so 13 plus the cursor cell picks the
        // focused row's label. For example, cell 4 gives label 17.
        GameMap.cellData[GameMap.currentLevel][13 + CursorList.getCursorCell()][4] = -3715;
        GameMap.cellData[GameMap.currentLevel][8][1] = (short) CursorList.mapIndex(-60, -9);

        KeyState.reset();
    }
    /**
     * Drawn over a whole level. The listed menu levels get the two bars, and level 28 starts an
     * opaque black flash.
     */
    public static void drawScreenOverlay(int level) {
        switch (level) {
            case 27:
            case 11:
            case 10:
            case 9:
            case 8:
            case 7:
            case 6:
            case 2:
            case 1:
                drawTopBars();
                break;
            case 28:
                CameraEffects.startFlash(0xFF000000,2);
                break;
            default:
                break;
        }
    }
    /**
     * Per-cell drawing for the listed levels, given the world offset and cell index. It returns
     * false only on level 37 cell 0, after a full-screen fill, while cell 1's second layer shows
     * variant 1. Every other call returns true.
     */
    public static boolean onDrawCell(int level, int worldX, int worldY, int index) {
        switch (level) {
            case 37:
                if (index == 0) {
                    if (GameMap.animations[37][1][1].getVariant() == 1) {
                        Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
                        Screen.fillRect(0xFFFF9000,0,0,240,320);
                        return false;
                    }
                }
                break;
            case 4:
            case 5:
            case 21:
                // Levels 4, 5 and 21 draw the bars at cell 1, and levels 13 and 14 at cell 2, so
                // the bars sit at a fixed point in each level's drawing order.
                if (index == 1) {
                    drawTopBars();
                }
                break;
            case 14:
            case 13:
                if (index == 2) {
                    drawTopBars();
                }
                break;
            case 12:
                if (index == 3) {
                    CameraEffects.drawSprites();
                }
                break;
            case 3:
                drawHudCell(level, worldX, worldY, index);
                break;

            case 6:
                drawEquipmentCell(level, worldX, worldY, index);
                break;
            case 1:
                drawStatusCell(level, worldX, worldY, index);
                break;
            case 27:
                drawRankingText(level, worldX, worldY, index);
                break;
        }
        return true;
    }

    /**
     * Paints two 48-pixel bands in one colour across the top and bottom of the screen.
     */
    private static void drawTopBars() {
    	Screen.fillRect(0xFF241145, 0, 0, Screen.width, 48);
        Screen.fillRect(0xFF241145, 0, Screen.height-48, Screen.width, 48);
    }

    /**
     * Draws the ranking text shifted by rankingScrollY inside cell 7, so scrolling changes only the
     * offset.
     */
    private static void drawRankingText(int level, int worldX, int worldY, int index) {
        switch (index) {
            case 7:
                BitmapFont.drawSystemWrapped(rankingText, worldX +
                    GameMap.getCellX(level, index),
                    worldY + GameMap.getCellY(level, index),
                    GameMap.getCellWidth(level, index),
                    GameMap.getCellHeight(level, index), rankingScrollY, 4,
                    GameMap.cellData[level][index][4]);
                break;
        }
    }

    public static void logColor(int r, int g, int b) {
        int fg = (r << 16) + (g << 8) + b;
        if (g == 0 && g == 2 && b == 0) System.out.println(fg);
    }

    /**
     * Cells of status level 1. Cells 19, 21 and 23 draw a bar clipped to 55 pixels times current
     * over maximum, for the value pairs 0/1, 2/3 and 9/10. For example, 30 of 120 gives 1650 / 120
     * = 13 pixels. The other listed cells draw numbers from panel values or Player2's combat
     * stats, with cell 25 using digit type 0 and the rest type 1.
     */
    private static void drawStatusCell(int level, int worldX, int worldY, int index) {
        switch (index) {
            case 19:
                Screen.setClipRect(141, 94, GameCore.currentPanel.getValue(
                    0) * 55 / GameCore.currentPanel.getValue(
                    1), 8);

                GameMap.animations[level][index][1].setOffset(worldX +
                    GameMap.getCellData()[level][index][0] +
                    GameMap.getCellData()[level][index][2] / 2,
                    worldY + GameMap.getCellData()[level][index][1] +
                    GameMap.getCellData()[level][index][3] / 2);
                GameMap.animations[level][index][1].drawFrame();
                Screen.resetClip();
                break;
            case 21:
                Screen.setClipRect(141, 116, GameCore.currentPanel.getValue(2) *
                    55 / GameCore.currentPanel.getValue(3), 8);
                GameMap.animations[level][index][1].setOffset(worldX +
                    GameMap.getCellData()[level][index][0] +
                    GameMap.getCellData()[level][index][2] / 2,
                    worldY + GameMap.getCellData()[level][index][1] +
                    GameMap.getCellData()[level][index][3] / 2);
                GameMap.animations[level][index][1].drawFrame();
                Screen.resetClip();
                break;
            case 23:
                Screen.setClipRect(141, 135, GameCore.currentPanel.getValue(
                    9) * 55 / GameCore.currentPanel.getValue(
                    10), 8);
                GameMap.animations[level][index][1].setOffset(worldX +
                    GameMap.getCellData()[level][index][0] +
                    GameMap.getCellData()[level][index][2] / 2,
                    worldY + GameMap.getCellData()[level][index][1] +
                    GameMap.getCellData()[level][index][3] / 2);
                GameMap.animations[level][index][1].drawFrame();
                Screen.resetClip();
                break;
            case 25:
                // Cell 25 uses digit type 0, so a single digit is moved left by the hitbox edge.
                drawNumber(GameMap.animations[level][index][1], 0, GameCore.currentPanel.getValue(8), worldX + GameMap.getCellData()[level][index][0]
                    + GameMap.getCellData()[level][index][2] / 2 + 5, worldY + GameMap.getCellData()[level][index][1]
                    + GameMap.getCellData()[level][index][3] / 2);
                break;
            case 54:
                drawNumber(GameMap.animations[level][index][1], 1,
                    GameCore.currentPanel.getValue(3), worldX
                        + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2] / 2 + 5, worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                break;
            case 53:
                drawNumber(GameMap.animations[level][index][1], 1,
                    GameCore.currentPanel.getValue(2), worldX
                        + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2] / 2 + 5, worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                break;
            case 52:
                drawNumber(GameMap.animations[level][index][1], 1,
                    GameCore.currentPanel.getValue(1), worldX
                        + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2] / 2 + 5, worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                break;
            case 50:
                drawNumber(GameMap.animations[level][index][1], 1,
                    GameCore.currentPanel.getValue(0), worldX
                        + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2] / 2 + 5, worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                break;
            case 56:
                // Cell 56 places its last digit at the cell's right edge instead of its centre.
                drawNumber(GameMap.animations[level][index][1], 1,
                    GameCore.currentPanel.getValue(9), worldX
                        + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2], worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                break;
            case 46:
                drawNumber(GameMap.animations[level][index][1],
                    1,
                    Player2.criticalRate,
                    worldX
                        + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2] / 2,
                    worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                break;
            case 40:
            	drawNumber(GameMap.animations[level][index][1], 1, Player2.attackFast, worldX + GameMap.getCellData()[level][index][0]
            	      + GameMap.getCellData()[level][index][2] / 2, worldY + GameMap.getCellData()[level][index][1]
            	      + GameMap.getCellData()[level][index][3] / 2);
            	
                break;
            case 42:
                drawNumber(GameMap.animations[level][index][1],
                    1, Player2.attackHeavy, worldX
                        + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2] / 2, worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                break;
            case 44:
            	drawNumber(GameMap.animations[level][index][1], 1, Player2.defenseTotal, worldX + GameMap.getCellData()[level][index][0]
                      + GameMap.getCellData()[level][index][2] / 2, worldY + GameMap.getCellData()[level][index][1]
                      + GameMap.getCellData()[level][index][3] / 2);	
            	
                break;
            case 38:
            	drawNumber(GameMap.animations[level][index][1], 1, Player2.attackNormal, worldX +
                        GameMap.getCellData()[level][index][0] +
                        GameMap.getCellData()[level][index][2] / 2, worldY +
                        GameMap.getCellData()[level][index][1] +
                        GameMap.getCellData()[level][index][3] / 2);
                break;
            default:
                break;
        }
    }

    /**
     * Gameplay HUD on level 3. Cells 3 and 4 draw bars clipped to 70 pixels times value over
     * maximum, for pairs 0/1 and 2/3. Cells 13 to 18 draw numbers at fixed screen positions. Cells
     * 5 to 10 set up and draw sprites that depend on the player's state, most of them only when a
     * state flag is set.
     */
    private static void drawHudCell(int level, int worldX, int worldY, int index) {
        gaugeValue = 0;
        switch (index) {
            case 3:
                // Example: 45 of 90 gives 45 * 70 / 90 = 35 pixels of the bar.
                gaugeValue = GameCore.currentPanel.getValue(0) * 70 / GameCore.currentPanel.getValue(1);
            	Screen.setClipRect(50, 16, gaugeValue, 10);
                GameMap.animations[level][index][1].setOffset(
                		worldX + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2] / 2, worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                	GameMap.animations[level][index][1].drawFrame();
                    Screen.resetClip();
            	break;
            case 4:
                gaugeValue = GameCore.currentPanel.getValue(2) * 70 / GameCore.currentPanel.getValue(3);
            	Screen.setClipRect(50, 30, gaugeValue, 10);
                GameMap.animations[level][index][1].setOffset(
                		worldX + GameMap.getCellData()[level][index][0]
                        + GameMap.getCellData()[level][index][2] / 2, worldY
                        + GameMap.getCellData()[level][index][1]
                        + GameMap.getCellData()[level][index][3] / 2);
                	GameMap.animations[level][index][1].drawFrame();
                    Screen.resetClip();
            	break;
            case 13:
            	 drawNumber(GameMap.animations[level][index][1], 0, GameCore.currentPanel.getValue(
            	            8), 52, 58);
            	break;
           case 14:
            	 drawNumber(GameMap.animations[level][index][1], 1,
             	        GameCore.currentPanel.getValue(0), 85, 15);

            	break;
            case 15:
            	 drawNumber(GameMap.animations[level][index][1], 1,GameCore.currentPanel.getValue(1), 123, 15);
            	 break;
            case 17:
                drawNumber(GameMap.animations[level][index][1], 1, GameCore.currentPanel.getValue(2), 82, 31);
			
                break;
            case 18:
                drawNumber(GameMap.animations[level][index][1], 1, GameCore.currentPanel.getValue(3), 125, 31);
			
                break;
            case 11:
                break;
            case 5:
                if (GameCore.currentPanel.savedForm == 1) {
                    GameMap.animations[level][index][0].setSequence(13);
                } else {
                    GameMap.animations[level][index][0].setSequence(12);
                }

                break;
            case 6:
                // Cells 6 and 7 appear only with state flags 2 and 1, centred through anchor code
                // 4.
                if (Player2.hasStateFlag(2)) {
                    GameMap.animations[level][index][1].setOffset(
                        worldX + getAnchorX(level, index, (byte) 4), worldY +
                        getAnchorY(level, index, (byte) 4));
                    GameMap.animations[level][index][1].update();
                }
                break;
            case 7:
                if (Player2.hasStateFlag(1)) {
                    GameMap.animations[level][index][1].setOffset(
                        worldX + getAnchorX(level, index, (byte) 4), worldY +
                        getAnchorY(level, index, (byte) 4));
                    GameMap.animations[level][index][1].update();
                }
                break;
            case 9:
                // Cell 9 shows the item in equipment slot 5, using its stat 17 as the variant, and
                // draws nothing when the slot holds -1.
                if (Player2.getEquipSlot((byte) 5) == -1) {
                    return;
                }
                GameMap.animations[level][index][1].setVariant(
                    BagItem.getStatOf(
                        Player2.getEquipSlot((byte) 5),
                        (byte) 17));
                GameMap.animations[level][index][1].setOffset(
                    worldX + getAnchorX(level, index, (byte) 4), worldY +
                    getAnchorY(level, index, (byte) 4));
                GameMap.animations[level][index][1].update();
                break;
            case 8:
                // Weapon 0, 1 or 2 picks frame 0, 1 or 2, but only when the bit for that
                // weapon's skill (32, 64 or 128) is set; any other weapon draws nothing.
                switch (Player2.getWeaponType()) {
                    case 0:
                        if (!Player2.hasStateFlag(32)) {
                            return;
                        }
                        GameMap.animations[level][index][1].setVariant(0);
                        break;
                    case 1:
                        if (!Player2.hasStateFlag(64)) {
                            return;
                        }
                        GameMap.animations[level][index][1].setVariant(1);
                        break;
                    case 2:
                        if (!Player2.hasStateFlag(128)) {
                            return;
                        }
                        GameMap.animations[level][index][1].setVariant(2);
                        break;
                    default:
                        return;
                }

                GameMap.animations[level][index][1].setOffset(
                    worldX +
                    getAnchorX(level, index, (byte) 4),
                    worldY +
                    getAnchorY(level, index, (byte) 4));
                GameMap.animations[level][index][1].update();
                break;
            case 10:
                if (!Player2.hasStateFlag(4)) {
                    return;
                }
                // Cell 10 appears only with flag 4 and uses sequence 31 with variant 36, 37 or 38
                // for weapon 0, 1 or 2. Any other weapon keeps the variant set earlier.
                GameMap.animations[level][index][1].setSequence(31);
                switch (Player2.getWeaponType()) {
                    case 0:
                        GameMap.animations[level][index][1].setVariant(36);
                        break;
                    case 1:
                        GameMap.animations[level][index][1].setVariant(37);
                        break;
                    case 2:
                        GameMap.animations[level][index][1].setVariant(38);
                        break;
                    default:
                        break;
                }

                GameMap.animations[level][index][1].setOffset(
                    worldX +
                    GameMap.getCellData()[level][index][0] +
                    GameMap.getCellData()[level][index][2] / 2,
                    worldY +
                    GameMap.getCellData()[level][index][1] +
                    GameMap.getCellData()[level][index][3] / 2);
                GameMap.animations[level][index][1].update();
                break;
        }
    }

    /**
     * Equipment level 6. Cell 36 draws the form sprite at the cell's top-left position. Cells 25
     * to 29 draw the combat stats as type 1 digits at their cell centres.
     */
    private static void drawEquipmentCell(int level, int worldX, int worldY,
                                         int index) {
        switch (index) {
            case 36:
                GameMap.animations[level][index][1].setOffset(worldX +
                    GameMap.getCellData()[level][index][0],
                    worldY +
                    GameMap.getCellData()[level][index][1]);
                GameMap.animations[level][index][1].update();
                break;
            case 29:
                drawNumber(GameMap.animations[level][index][1], 1,
                    Player2.attackHeavy, GameMap.getCellCenterX(level,
                    index),
                    GameMap.getCellCenterY(level, index));
                break;
            case 28:
                drawNumber(GameMap.animations[level][index][1], 1,
                    Player2.attackFast, GameMap.getCellCenterX(level,
                    index),
                    GameMap.getCellCenterY(level, index));
                break;
            case 26:
                drawNumber(GameMap.animations[level][index][1], 1,
                    Player2.defenseTotal, GameMap.getCellCenterX(level,
                    index),
                    GameMap.getCellCenterY(level, index));
                break;
            case 25:
                drawNumber(GameMap.animations[level][index][1], 1,
                    Player2.criticalRate, GameMap.getCellCenterX(level,
                    index),
                    GameMap.getCellCenterY(level, index));
                break;
            case 27:
                drawNumber(GameMap.animations[level][index][1], 1,
                    Player2.attackNormal, GameMap.getCellCenterX(level,
                    index),
                    GameMap.getCellCenterY(level, index));
                break;
        }
    }

    /**
     * Restarts the title animation at variant 0, shows the current entry's frame on the level 4
     * text screen, and clears the flag of cell 6.
     */
    private static void initTitleScreen() {
        GameMap.animations[0][0][1].setVariant(0);
        GameMap.animations[4][3][0].setVariant(titleMenuFrames[titleMenuIndex]);
        GameMap.cellFlags[0][6][1] = 0;
    }

    /**
     * Sound settings level 5 shows LoadingScene's flags, while the in-game options screens show
     * GameCore's.
     */
    private static void updateSoundToggles() {
        setLabel(5, 7, GameStrings.promptMessages[14] + "  " + (LoadingScene.sfxEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
        setLabel(5, 9, GameStrings.promptMessages[15] + "  " + (LoadingScene.musicEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
    }

    /**
     * Cell 7 toggles sound effects and cell 9 toggles music on fire, up, down, a tap on the
     * current cell or a tap on cell 2. Right or cell 8 moves to music, and left or cell 6 moves
     * back. Select or cell 5 returns to the title menu.
     */
    private static void updateSoundSettings() {
        switch (GameMap.currentCell) {
            case 7:
                if (KeyState.isFirePressed() || KeyState.isUpPressed() || KeyState.isDownPressed() || KeyState.isPointerOnCurrentCell()
                        || KeyState.isPointerInCell(GameMap.currentLevel, 2)) {
                    // Both labels are rewritten after either toggle, so they always match the two
                    // flags.
                    LoadingScene.sfxEnabled = !LoadingScene.sfxEnabled;
                    setLabel(5, 7, GameStrings.promptMessages[14] + "  " + (LoadingScene.sfxEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
                    setLabel(5, 9, GameStrings.promptMessages[15] + "  " + (LoadingScene.musicEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
                }
                if (!KeyState.isRightPressed() && !KeyState.isPointerInCell(GameMap.currentLevel, 8)) {
                    break;
                }
                GameMap.moveToCell((short) 9);
                break;
            case 9:
                if (KeyState.isFirePressed() || KeyState.isUpPressed() || KeyState.isDownPressed() || KeyState.isPointerOnCurrentCell()
                        || KeyState.isPointerInCell(GameMap.currentLevel, 2)) {
                    LoadingScene.musicEnabled = !LoadingScene.musicEnabled;
                    setLabel(5, 7, GameStrings.promptMessages[14] + "  " + (LoadingScene.sfxEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
                    setLabel(5, 9, GameStrings.promptMessages[15] + "  " + (LoadingScene.musicEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
                }
                if (!KeyState.isLeftPressed() && !KeyState.isPointerInCell(GameMap.currentLevel, 6)) {
                    break;
                }
                GameMap.moveToCell((short) 7);
                break;
            default:
                break;
        }
        if (KeyState.isSelectPressed() || KeyState.isPointerInCell(GameMap.currentLevel, 5)) {
            GameMap.changeLevel((short) 0, (short) 2, false, false);
        }
        KeyState.reset();
    }

    /**
     * Pause menu on level 11. Select, or fire on cell 5, resumes gameplay. Cell 8 asks to quit,
     * and a yes answer goes to the title, deactivates level 3 and requests state 38.
     */
    private static void returnToMenuUpdate() {
        setLabel(11, 6, GameStrings.promptMessages[14] + " " + (GameCore.sfxEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
        setLabel(11, 7, GameStrings.promptMessages[15] + " " + (GameCore.musicEnabled ? GameStrings.promptMessages[16] : GameStrings.promptMessages[17]));
        if (KeyState.isSelectPressed()) {
            GameMap.changeLevel((short) 3, (short) 1, false, false);
            GameCore.requestState(30);
        }
        switch (GameMap.currentCell) {
            case 5:
                if (KeyState.isFirePressed()) {
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                }
                if (KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 8);
                }
                break;
            case 8:
                if (isOnActiveScreen() && dialogResult[0] == 1) {
                    if (dialogResult[1] == 1) {
                        GameMap.changeLevel((short) 0, (short) 2, false, true);
                        GameMap.deactivateLevel((short) 3);
                        AnimationPlayer.markCommonSequences();
                        Screen.color=0xff000000;
                        GameCore.requestState(38);
                    }
                    clearAction();
                }
                if (KeyState.isFirePressed()) {
                    ItemMenu.showTwoLineDialog(" ", GameStrings.promptMessages[13], (short) 30);
                }
                if (KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 5);
                }
                break;
            default:
                break;
        }
        KeyState.reset();
    }

    /**
     * Level 39 follows the same rules as the level 11 pause menu, without rewriting the sound
     * labels.
     */
    private static void updateResumeQuitMenu() {
        if (KeyState.isSelectPressed()) {
            GameMap.changeLevel((short) 3, (short) 1, false, false);
            GameCore.requestState(30);
        }
        switch (GameMap.currentCell) {
            case 5:
                if (KeyState.isFirePressed()) {
                    GameMap.changeLevel((short) 3, (short) 1, false, false);
                    GameCore.requestState(30);
                }
                if (KeyState.isRightPressed()) {
                    GameMap.moveToCell((short) 8);
                }
                break;
            case 8:
                if (isOnActiveScreen() && dialogResult[0] == 1) {
                    if (dialogResult[1] == 1) {
                        GameMap.changeLevel((short) 0, (short) 2, false, true);
                        GameMap.deactivateLevel((short) 3);
                        AnimationPlayer.markCommonSequences();
                        Screen.color=0xff000000;
                        GameCore.requestState(38);
                    }
                    clearAction();
                }
                if (KeyState.isFirePressed()) {
                    ItemMenu.showTwoLineDialog(" ", GameStrings.promptMessages[13], (short) 30);
                }
                if (KeyState.isLeftPressed()) {
                    GameMap.moveToCell((short) 5);
                }
                break;
            default:
                break;
        }
        KeyState.reset();
    }

    /**
     * Timed by GameCore.frameCounter: at 50 the level-37 overlay switches off, and at 100 the game moves
     * to level 22.
     */
    private static void scrollFadeHandle() {
        if (GameCore.frameCounter == 50) {
            GameMap.cellData[37][0][4] = -4096;
            GameMap.animations[37][1][1].setVariant(0);
            return;
        }
        if (GameCore.frameCounter == 100) {
            GameMap.changeLevel((short) 22, (short) 4, false, false);
        }
    }

    /**
     * Download screen on level 38. Cells 3 to 5 are set to variant 6 each update and the selected
     * one is then set to 5. Up and down, or taps on cells 9 and 10, move the choice and update
     * cell 0's image and the name and description labels.
     */
    private static void downloadSelectUpdate() {
        GameMap.animations[GameMap.currentLevel][3][0].setVariant(6);
        GameMap.animations[GameMap.currentLevel][4][0].setVariant(6);
        GameMap.animations[GameMap.currentLevel][5][0].setVariant(6);
        if (KeyState.isUpPressed() || KeyState.isPointerInCellOfLevel(9)) {
            downloadIndex--;
            // downloadIndex is clamped to the range 0 to 2, so presses at either end do not wrap.
            if (downloadIndex <= 0) {
                downloadIndex = 0;
            }
            GameMap.animations[GameMap.currentLevel][0][0].setVariant(1 + downloadIndex);
            setLabel(38, 1, GameStrings.downloadNames[downloadIndex]);
            setLabel(38, 2, GameStrings.downloadDescriptions[downloadIndex]);
        }
        if (KeyState.isDownPressed() || KeyState.isPointerInCellOfLevel(10)) {
            downloadIndex++;
            if (downloadIndex >= 2) {
                downloadIndex = 2;
            }
            GameMap.animations[GameMap.currentLevel][0][0].setVariant(1 + downloadIndex);
            setLabel(38, 1, GameStrings.downloadNames[downloadIndex]);
            setLabel(38, 2, GameStrings.downloadDescriptions[downloadIndex]);
        }
        GameMap.animations[GameMap.currentLevel][3 + downloadIndex][0].setVariant(5);
        // Fire or a tap on cell 7 asks the platform to open a page built from this entry of
        // DOWNLOAD_IDS, from GameConstants, and Platform.sdk.getTerm(). GameCanvas.stopped is set
        // only when no exception was thrown.
        if (KeyState.isFirePressed() || KeyState.isPointerInCellOfLevel(7)) {
            try {
                Midlet.instance.platformRequest("http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="
                        + DOWNLOAD_IDS[downloadIndex] + "&chargeMethod=S&feeType=F&brand=Nokia&series="
                        + Platform.sdk.getTerm());
                GameCanvas.stopped = true;
            } catch (Exception e) {
            }
        }
        // Select or a tap on cell 8 returns to the title menu at its entry cell 2.
        if (KeyState.isSelectPressed() || KeyState.isPointerInCellOfLevel(8)) {
            GameMap.changeLevel((short) 0, (short) 2, false, false);
        }
        KeyState.reset();
    }
}
