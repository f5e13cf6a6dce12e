/*
 * Draws the loading screen once per frame and creates level objects for GameCore. The first
 * updateLogic call builds four animation players and loads their frames. Each later frame draws a
 * frame image, a progress bar that widens to full over 100 frames, the wrapped hint text and a
 * shadowed loading label whose trailing dots cycle. createPlayer keeps a single Player2 in
 * currentPanel and reuses it for every level. initLevel installs ObjectTypes.typeTable as the
 * spawn table.
 */
package Game;

import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.GameCore;
import Engine.Tools.J2me.BitmapFont;
import Engine.Tools.J2me.Screen;

/**
 * Loading screen scene. It also creates level objects into objectPool[freeHead], one subclass per
 * create* method.
 */
public final class LoadingScene extends GameCore {
    /**
     * Null until the first updateLogic call. It also serves as the "not yet initialised" test for
     * all four players.
     */
    public static AnimationPlayer loadingAnim = null;
    private static AnimationPlayer progressAnim = null;
    private static AnimationPlayer backgroundAnim = null;
    private static AnimationPlayer dotAnim = null;
    /**
     * Indices into AnimationPlayer.sprites returned by loadFrameImages.
     */
    private static int loadingFrame = 0;
    private static int progressFrame = 0;
    public static int hintIndex = 0;  // 提示索引
    /**
     * Read once when the class initialises. Later changes to hintIndex do not update it.
     */
    public static String hintText = GameStrings.quotes[LoadingScene.hintIndex];
    public static String loadingText = "\u8f7d\u5165\u4e2d";  // "载入中" in Chinese
    public static int dotCounter = 0;
    /**
     * Starts at half the height of the hint wrapped to width 100, and is decremented every frame
     * with no lower limit.
     */
    public static int countdown = 0;

    public final void createPlayer(int type, int id, int x, int y,
            int layer) {
        // The first call creates the player. Later calls put the same object into the new slot and
        // move it to the spawn point.
        if (currentPanel == null) {
            objectPool[freeHead] = new Player2(type, 0, id, x, y,
                    layer);
            currentPanel = (Player2) objectPool[freeHead];
        } else {
            objectPool[freeHead] = currentPanel;
            objectPool[freeHead].xPos = x;
            objectPool[freeHead].yPos = y;
            objectPool[freeHead].layer = layer;
        }
        // A pending position is applied only when savedPlayerX is positive. Both saved values are
        // then reset to -1 so the position is used once.
        if (savedPlayerX > 0) {
            currentPanel.xPos = savedPlayerX;
            currentPanel.yPos = savedPlayerY;
            savedPlayerY = -1;
            savedPlayerX = -1;
        }
        // Clearing flag 4 also decides the side for FairyDustSprite, which checks the player's
        // flag 4; here that puts the companion to the right.
        currentPanel.clearFlag(4);
        // A pending saved state is loaded once, after placement, and the flag is cleared so it is
        // not loaded again.
        if (Player2.restorePending) {
            currentPanel.loadState();
            Player2.restorePending = false;
        }
    }

    public final void createMonster(int type, int flags, int id, int x,
            int y, int layer) {
        objectPool[freeHead] = new Monster(type, flags, id, x, y,
                layer);
    }

    public final void createBoss(int type, int flags, int id, int x,
            int y, int layer) {
        objectPool[freeHead] = new Boss(type, flags, id, x, y,
                layer);
    }

    public final void createDamageNumber(int type, int flags, int id, int x,
            int y, int layer) {
        objectPool[freeHead] = new DamageNumber(type, flags, id, x,
                y, layer);
    }

    public final void createFairyDust(int type, int flags, int id, int x,
            int y, int layer) {
        objectPool[freeHead] = new FairyDustSprite(type, flags, id, x,
                y, layer);
    }

    public final void createMachine(int type, int flags, int id, int x,
            int y, int layer) {
        objectPool[freeHead] = new Machine(type, flags, id, x, y,
                layer);
    }

    protected final void updateLogic() {
        if (loadingAnim == null) {
            loadingAnim = new AnimationPlayer(5, 0);
            progressAnim = new AnimationPlayer(6, 0);
            backgroundAnim = new AnimationPlayer(7, 0);
            dotAnim = new AnimationPlayer(14, 51);
            backgroundAnim.setOffset(40, 285);
            loadingFrame = loadingAnim.loadFrameImages(true);
            progressFrame = progressAnim.loadFrameImages(true);
            backgroundAnim.loadFrameImages(true);
            dotAnim.loadFrameImages(true);
            countdown = BitmapFont.measureHeight(hintText, 100) / 2;
            // Resetting this makes the progress bar start empty.
            fadeCounter = 0;
        }
        --countdown;
        dotAnim.setOffset(Screen.width / 2, Screen.height / 2 - 16);
        Screen.drawImage(AnimationPlayer.sprites[loadingFrame], 0, 0, 0,
                AnimationPlayer.sprites[loadingFrame].getWidth(),
                AnimationPlayer.sprites[loadingFrame].getHeight(), 0,
                Screen.width / 2 + 100
                        - AnimationPlayer.sprites[loadingFrame].getWidth(),
                Screen.height - 20
                        - AnimationPlayer.sprites[loadingFrame].getHeight(),
                0);
        // Only a fraction of the frame is drawn: width × fadeCounter / 100. For example an 80 px
        // frame at fadeCounter 50 shows 40 px. It uses the loading frame's size for its position,
        // so the bar sits on that frame.
        Screen.drawImage(AnimationPlayer.sprites[progressFrame], 0, 0, 0,
                AnimationPlayer.sprites[progressFrame].getWidth() * fadeCounter
                        / 100,
                AnimationPlayer.sprites[progressFrame].getHeight(), 0,
                Screen.width / 2 + 100
                        - AnimationPlayer.sprites[loadingFrame].getWidth(),
                Screen.height - 20
                        - AnimationPlayer.sprites[loadingFrame].getHeight(),
                0);
        backgroundAnim.update();
        dotAnim.update();
        BitmapFont.drawSystemWrapped(hintText, 40, 80, 160, 140, countdown, 4,
                -1);

        // Draw loading text with shadow
        BitmapFont.drawString(loadingText, 70, 49, 4, (short) -4096);
        BitmapFont.drawString(loadingText, 71, 49, 4, (short) -4096);
        BitmapFont.drawString(loadingText, 71, 48, 4, (short) -4096);
        BitmapFont.drawString(loadingText, 70, 48, 4, (short) -1);
        // The label is drawn before a dot is added. Over 7 frames it shows 0 through 6 dots, and
        // when dotCounter reaches 7 it resets to the bare text.
        ++dotCounter;
        loadingText = loadingText + ".";
        if (dotCounter % 7 == 0) {
            loadingText = "\u8f7d\u5165\u4e2d";  // "载入中"
        }
        dotCounter %= 7;
        // Clamped at 100 so the bar stops at full width.
        ++fadeCounter;
        if (fadeCounter > 100) {
            fadeCounter = 100;
        }
    }

    public final void initLevel() {
        spawnTable = ObjectTypes.typeTable;
        setPlayerIndex(4);
    }
}
