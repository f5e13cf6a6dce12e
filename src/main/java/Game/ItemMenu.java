/*
 * Shows and runs the modal UI screens: one-, two- and three-line dialogs, a count prompt, an item
 * detail page and a scrolling item list. Each show or open method pushes the current level, cell
 * and a code onto UiStack, switches GameMap to the screen and fills its labels. handleInput is
 * then called with the screen id and routes to a key handler. The handlers record a result pair
 * with UiStack.setResult and call restoreState, which pops the stack, returns to the saved screen
 * and copies the popped values into ScreenController.dialogResult. Each push therefore needs one
 * matching restoreState.
 */
package Game;

import Engine.Game.Bag.BagItem;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.UI.GameMap;
import Engine.Game.UI.CursorList;

public final class ItemMenu {
    public static boolean busy = false;
    public static short pageIndex = 0;
    /**
     * Bag slot ids of the open item list. It is filled by openItemList and set back to null when
     * the list closes; handleItemSelect indexes it without a null check.
     */
    private static short[] selectedIds = null;
    /**
     * Current value of the count picker. It is reset to 1 on first entry and shown on label 3 of
     * screen 19.
     */
    private static short count = -1;
    /**
     * The upper bound is replaced by showPrompt through a short cast, so a maxValue above 32767
     * wraps around.
     */
    private static short maxCount = 99;
    private static short minCount = 1;

    public static void showDialog(String message, short screenId) {
        // Leaving level 3 first requests game state 34; showTwoLineDialog requests 35 instead, and
        // restoreState requests 30 when it returns to level 3.
        if (GameMap.currentLevel == 3) {
            GameCore.requestState(34);
        }
        // The third value pushed is 2 here, 1 in showTwoLineDialog and showItemInfo, and 10 for
        // the item list.
        UiStack.push(GameMap.currentLevel, GameMap.currentCell, (short) 2);
        GameMap.changeLevel(screenId, (short) 0, true, true);
        ScreenController.setLabel(screenId, 1, message);
        KeyState.reset();
    }

    public static void showThreeLineDialog(String line1, String line2,
            String line3) {
        if (GameMap.currentLevel == 3) {
            GameCore.requestState(34);
        }
        UiStack.push(GameMap.currentLevel, GameMap.currentCell, (short) 2);
        // Always uses screen 18, with the three lines on labels 1, 2 and 3.
        GameMap.changeLevel((short) 18, (short) 0, true, true);
        ScreenController.setLabel(18, 1, line1);
        ScreenController.setLabel(18, 2, line2);
        ScreenController.setLabel(18, 3, line3);
        KeyState.reset();
    }

    /**
     * 显示双行对话框
     * 
     * 此方法用于在游戏中显示一个包含两行文本的对话框它会根据当前的游戏状态和地图层级切换到相应的对话框界面
     * 
     * @param firstLine  对话框的第一行文本
     * @param secondLine 对话框的第二行文本
     * @param screenId   要切换到的界面ID
     */
    public static void showTwoLineDialog(String firstLine, String secondLine,
            short screenId) {
        // Unlike the other dialogs, this one requests state 35 and pushes code 1.
        if (GameMap.currentLevel == 3) {
            GameCore.requestState(35);
        }
        UiStack.push(GameMap.currentLevel, GameMap.currentCell, (short) 1);
        GameMap.changeLevel(screenId, (short) 0, true, true);
        ScreenController.setLabel(screenId, 1, firstLine);
        ScreenController.setLabel(screenId, 2, secondLine);
        KeyState.reset();
    }

    /**
     * 显示提示信息
     *
     * 此方法用于在游戏中弹出一个提示窗口，显示特定的提示信息
     * 它通过修改游戏的显示状态来实现这一功能
     *
     * @param prompt 要显示的提示内容
     * @param maxValue 可输入的最大值
     */
    public static void showPrompt(String prompt, int maxValue) {
        // 压入当前状态以便在关闭提示窗口后能够恢复
        UiStack.push(GameMap.currentLevel, GameMap.currentCell, (short) 2);
        // 改变当前游戏层级为19，以显示提示信息
        GameMap.changeLevel((short) 19, (short) 0, true, true);
        // 设置标签为prompt，显示提示内容
        ScreenController.setLabel(19, 4, prompt);
        // 重置按键状态
        KeyState.reset();
        // 设置可输入的最大值
        maxCount = (short) maxValue;
    }

    public static void showItemInfo(BagItem item) {
        UiStack.push(GameMap.currentLevel, GameMap.currentCell, (short) 1); // 添加上一个页面，并且这个页面还会显示				
        GameMap.changeLevel((short) 16, (short) 0, true, true); // 切换到物品详情底板
        ScreenController.setLabel(16, 5,
                BagItem.descriptionOf(item) + "|" + BagItem.extraOf(item)); // 设置物品描述——分行显示
        ScreenController.setLabel(16, 4,
                BagItem.nameOf(item)); // 设置物品名
        ScreenController.setLabel(16, 3, GameStrings.promptMessages[1]); // 设置提示文本
        GameMap.animations[16][6][0].setVariant(item.getIconVariant()); // 设置物品的图标
        KeyState.reset();
    }

    /**
     * Only category 1 is handled; any other category does nothing. An empty match shows screen 29
     * with prompt 40 plus the category name indexed by subtype. Otherwise screen 15 opens at cell
     * 16 with a cursor over the matches, four rows visible at a time.
     */
    public static void openItemList(short category, short subtype) {
        short itemCount;
        if (category == 1) {
            if ((itemCount = ((LoadingScene.currentPanel).bag)
                    .countOf(category, subtype)) == 0) {
                showDialog(GameStrings.promptMessages[40]
                        + GameStrings.itemCategories[subtype], (short) 29);
            } else {
                UiStack.push(GameMap.currentLevel, GameMap.currentCell,
                        (short) 10);
                GameMap.changeLevel((short) 15, (short) 16, true, true);
                selectedIds = new short[itemCount];
                (LoadingScene.currentPanel.bag).findSlots(selectedIds, category, subtype);
                CursorList.setupCursor(selectedIds.length, 4, (short) 16);
                KeyState.reset();

                // All four rows are blanked first (label " ", icon variant 79), so rows past the
                // end of a short list stay empty. Then up to four rows are filled from the
                // cursor's scroll offset.
                for (itemCount = 0; itemCount < 4; ++itemCount) {
                    ScreenController.setLabel(GameMap.currentLevel, 16 + itemCount, " ");
                    GameMap.animations[GameMap.currentLevel][12 + itemCount][0]
                            .setVariant(79);
                }

                for (itemCount = 0; itemCount < 4
                        && itemCount < selectedIds.length; ++itemCount) {
                    ScreenController.setLabel(GameMap.currentLevel, 16 + itemCount,
                            (LoadingScene.currentPanel.bag)
                                    .getItem(selectedIds[CursorList
                                            .getPositionOffset() + itemCount])
                                    .getName());
                    GameMap.animations[GameMap.currentLevel][12 + itemCount][0]
                            .setVariant((LoadingScene.currentPanel.bag)
                                    .getItem(selectedIds[CursorList
                                            .getPositionOffset() + itemCount])
                                    .getIconVariant());
                }
            }
        }

    }

    /**
     * A popped entry holds the level, cell and two more values. The screen is switched back with
     * both flags false, where opening uses true.
     */
    private static void restoreState() {
        short[] state;
        GameMap.changeLevel((state = UiStack.pop())[0], state[1], false, false);
        if (state[0] == 3) {
            LoadingScene.requestState(30);
        }

        ScreenController.dialogResult[0] = state[2];
        ScreenController.dialogResult[1] = state[3];
        ScreenController.dialogResult[2] = state[0];
    }

    /**
     * Screens 18, 29, 31 and 33 close on any key. 15 is the item list, 16 the item detail page, 19
     * the count picker, and 30, 32 and 34 two-way choices. Other ids are ignored.
     */
    public static void handleInput(int screenId) {
        switch (screenId) {
            case 18:
            case 29:
            case 31:
            case 33:
                handleCancelKey();
                return;
            case 15:
                handleItemSelect();
                return;
            case 16:
                handleTradeInput();
                return;
            case 19:
                handleCountInput();
                return;
            case 30:
            case 32:
            case 34:
                handleDualChoice();
            default:
        }
    }

    /**
     * First checks what a child screen left in dialogResult. When both values are 1, the selected
     * item is used, the list closes, and the five equip slot icons on level 6 (cells 31..35,
     * layers 0 and 1) are refreshed from stat 17. Any other result is cleared.
     */
    private static void handleItemSelect() {
        int i;
        if (ScreenController.isOnActiveScreen()
                && ScreenController.dialogResult[0] == 1) {
            if (ScreenController.dialogResult[1] == 1) {
                (LoadingScene.currentPanel.bag)
                        .useItem(selectedIds[CursorList.getCursorIndex()]);
                UiStack.setResult((short) -1, (short) -1);
                restoreState();
                selectedIds = null;
                KeyState.reset();

                for (i = 0; i < 5; ++i) {
                    GameMap.animations[6][31 + i][0]
                            .setVariant(BagItem.getStatOf(Player2
                                    .getEquipSlot((byte) i),
                                    (byte) 17));
                    GameMap.animations[6][31 + i][1]
                            .setVariant(BagItem.getStatOf(Player2
                                    .getEquipSlot((byte) i),
                                    (byte) 17));
                }

                return;
            }

            ScreenController.clearAction();
        }

        if (KeyState.isLeftPressed()) {
            CursorList.moveBackward();
            GameMap.moveToCell(CursorList.getCursorCell());
        }

        if (KeyState.isRightPressed()) {
            CursorList.moveForward();
            GameMap.moveToCell(CursorList.getCursorCell());
        }

        // Item state 6 opens the detail page for the item under the cursor, and 7 shows a fixed
        // message on screen 29. Other states only clear the keys.
        if (KeyState.isFirePressed()) {
            switch (LoadingScene.currentPanel.getItemState(selectedIds[CursorList.getCursorIndex()])) {
                case 6:
                    showItemInfo(LoadingScene.currentPanel.bag
                            .getItem(selectedIds[CursorList.getCursorIndex()]));
                    break;
                case 7:
                    showDialog("\u7b49\u7ea7\u4e0d\u8db3\uff0c\u65e0\u6cd5\u88c5\u5907",
                            (short) 29);
                default:
            }

            KeyState.reset();
        } else if (KeyState.isSelectPressed()) {
            UiStack.setResult((short) -1, (short) -1);
            restoreState();
            selectedIds = null;
            KeyState.reset();
        } else {
            // With no fire or select, the visible rows are redrawn each frame, so scrolling from
            // left or right is shown.
            for (i = 0; i < 4 && i < selectedIds.length; ++i) {
                ScreenController
                        .setLabel(GameMap.currentLevel, 16 + i,
                                LoadingScene.currentPanel.bag
                                        .getItem(selectedIds[CursorList.getPositionOffset() + i])
                                        .getName());
                GameMap.animations[GameMap.currentLevel][12 + i][0]
                        .setVariant(LoadingScene.currentPanel.bag
                                .getItem(selectedIds[CursorList
                                        .getPositionOffset() + i])
                                .getIconVariant());
            }

            i = CursorList.mapIndex(-34, 17);
            GameMap.cellData[GameMap.currentLevel][7][1] = (short) i;
            KeyState.reset();
        }
    }

    /**
     * On the item detail page fire returns (1, 1) and select returns (1, 0); keys are cleared
     * every frame.
     */
    private static void handleTradeInput() {
        if (KeyState.isFirePressed()) {
            UiStack.setResult((short) 1, (short) 1);
            restoreState();
        }

        if (KeyState.isSelectPressed()) {
            UiStack.setResult((short) 1, (short) 0);
            restoreState();
        }

        KeyState.reset();
    }

    /**
     * Same results as the detail page, but keys are cleared only when fire or select closes the
     * choice.
     */
    private static void handleDualChoice() {
        if (KeyState.isFirePressed()) {
            UiStack.setResult((short) 1, (short) 1);
            restoreState();
            KeyState.reset();
        }

        if (KeyState.isSelectPressed()) {
            UiStack.setResult((short) 1, (short) 0);
            restoreState();
            KeyState.reset();
        }

    }

    /**
     * Any key dismisses the screen with (-1, -1). Keys are cleared even when nothing was pressed.
     */
    private static void handleCancelKey() {
        if (KeyState.isAnyKeyPressed()) {
            UiStack.setResult((short) -1, (short) -1);
            restoreState();
        }

        KeyState.reset();
    }

    /**
     * Count picker. On first entry (cell 0) it moves to cell 3 and starts at 1, then falls into
     * the same key handling. Left raises the count and right lowers it, kept within
     * minCount..maxCount. Fire returns (2, count); key 19 cancels with (-1, -1).
     */
    private static void handleCountInput() {
        // A cell other than 0 or 3 ignores keys, but the label below is still refreshed.
        switch (GameMap.currentCell) {
            case 0:
                GameMap.moveToCell((short) 3);
                count = 1;
                // 首次进入时初始化数量，然后继续按输入处理
            case 3:
                if (KeyState.isLeftPressed() && count < maxCount) {
                    ++count;
                }

                if (KeyState.isRightPressed() && count > minCount) {
                    --count;
                }

                if (KeyState.isFirePressed()) {
                    UiStack.setResult((short) 2, count);
                    restoreState();
                }

                if (KeyState.isKeyPressed(19)) {
                    UiStack.setResult((short) -1, (short) -1);
                    restoreState();
                }
                break;
            default:
                break;
        }

        // Rewritten on every call, even on the frame the picker closes.
        ScreenController.setLabel(19, 3, " " + count);
        KeyState.reset();
    }
}
