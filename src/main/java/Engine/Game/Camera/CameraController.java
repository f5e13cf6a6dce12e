/*
 * Keeps up to four camera positions in static arrays and moves them each frame to follow a game
 * object. follow works out a goal top-left corner from the object's fixed-point position and
 * per-camera offsets, and clamps it to the tile map. It then either snaps to that corner or eases
 * toward it, and finally runs clampToLimits, which clamps to the map again and to an optional
 * per-camera rectangle set by setLimits. Every method takes a camera index from 0 to 3, and limits
 * holds four ints per camera. CameraEffects reads and writes positions through getCameraX,
 * getCameraY and setCameraPos.
 */
package Engine.Game.Camera;

import Engine.Game.GameConstants;
import Engine.Game.GameCore;
import Engine.Game.BackgroundMap.TileMap;
import Engine.Game.Object.GameObject;
import Engine.Tools.J2me.Screen;

public final class CameraController implements GameConstants {

    private CameraController() {}

    // ═══════ 静态字段 ═══════

    /** 当前跟随的对象 */
    public static GameObject target = null;
    /** 为 true 时相机不跟随 */
    public static boolean frozen = false;
    /**
     * Viewport size in pixels per camera, used for the clip rectangle and for keeping the view
     * inside the map and the limits.
     */
    public static short[] viewWidths = {Screen.width, Screen.width, Screen.width, Screen.width};
    public static short[] viewHeights = {Screen.height, Screen.height, Screen.height, Screen.height};
    private static int[] cameraXs = new int[4];
    private static int[] cameraYs = new int[4];
    /** 视口在屏幕上的位置 */
    public static int[] screenX = new int[4];
    public static int[] screenY = new int[4];
    /**
     * 每个相机的限制区域 {x1, y1, x2, y2}，x1 为 -1 表示不限制
     */
    public static int[] limits = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    // ═══════ 内部状态 ═══════

    /**
     * 每个相机跟随的对象索引
     */
    private static short[] targetIds = {-1, -1, -1, -1};
    /**
     * Horizontal distance in pixels from the view's left edge to the target. follow uses the
     * Sliding row when checkBlocked reports true and the Normal row otherwise, unless centre mode
     * is on.
     */
    public static final short[] offsetXNormal = {90, 40, 40, 40};
    public static final short[] offsetXSliding = {150, 40, 40, 40};
    /**
     * Vertical distance from the view's top to the target. The Sliding row applies when the
     * target's animIndex is 0; for camera 0 both rows are 240.
     */
    public static final short[] offsetYNormal = {240, 160, 160, 160};
    public static final short[] offsetYSliding = {240, 160, 160, 160};
    /**
     * 为 true 时水平居中跟随
     */
    private static boolean centerOnly;

    public static short getTarget(int cameraIndex) {
        return targetIds[cameraIndex];
    }

    public static void setTarget(int cameraIndex, int objectIndex) {
        targetIds[cameraIndex] = (short) objectIndex;
        // follow reads this single shared target, so the last setTarget call decides what every
        // camera follows.
        target = GameCore.objectPool[targetIds[cameraIndex]];
    }

    public static void setCameraPos(int cameraIndex, int camX, int camY) {
        cameraXs[cameraIndex] = camX;
        cameraYs[cameraIndex] = camY;
    }

    /** 设置该相机的裁剪区域 */
    public static void drawCamera(int cameraIndex) {
        Screen.setClipRect(screenX[cameraIndex], screenY[cameraIndex], viewWidths[cameraIndex], viewHeights[cameraIndex]);
    }

    public static int getCameraX(int cameraIndex) {
        return cameraXs[cameraIndex];
    }

    public static int getCameraY(int cameraIndex) {
        return cameraYs[cameraIndex];
    }

    public static void setCenter(boolean center) {
        centerOnly = center;
    }

    /**
     * 让相机跟随目标；simple 为 true 时直接到位，否则逐步靠近
     */
    public static void follow(int index, boolean simple) {

        if (target == null) {
            return;
        }

        if (frozen) {
            return;
        }

        // Object positions carry 8 fractional bits, and shifting by 8 drops them to whole pixels.
        int centerX = target.xPos >> 8;
        int centerY = target.yPos >> 8;
        boolean onWall = target.checkBlocked();

        int left = centerOnly ? centerX - (Screen.width >> 1) : centerX - (onWall ? offsetXSliding[index] : offsetXNormal[index]);
        int top = target.animIndex == 0 ? centerY - offsetYSliding[index] : centerY - offsetYNormal[index];

        // The near edges are clamped to 0 before the far-edge clamp, so on a map smaller than the
        // view the far-edge clamp wins and the result is negative.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }

        if (left + viewWidths[index] > TileMap.mapWidth * 16) {
            left = TileMap.mapWidth * 16 - viewWidths[index];
        }
        if (top + viewHeights[index] > TileMap.mapHeight * 16) {
            top = TileMap.mapHeight * 16 - viewHeights[index];
        }

        if (simple) {
            cameraXs[index] = left;
            cameraYs[index] = top;
        } else {
            // Each frame closes a third of the gap, truncated toward zero. From 0 toward 90 the
            // camera goes 30, 50, 63, 72 and so on, and it stays at 88 because a remaining gap of
            // 2 gives 2/3 = 0.
            cameraXs[index] += (left - cameraXs[index]) / 3;
            cameraYs[index] += (top - cameraYs[index]) / 3;
        }

        // Runs in the easing case too, so the area limits apply to the eased position and not only
        // to the goal.
        clampToLimits(index);
    }

    public static void followWrapper(int index, boolean simple) {
        follow(index, simple);
    }

    /**
     * 设置相机的限制区域
     */
    public static void setLimits(int cameraIndex, int x1, int y1, int x2, int y2) {
        // Only x1 is tested for -1, so -1 there switches off the whole rectangle for this camera.
        // x2 and y2 are far edges, not sizes.
        limits[cameraIndex * 4 + 0] = x1;
        limits[cameraIndex * 4 + 1] = y1;
        limits[cameraIndex * 4 + 2] = x2;
        limits[cameraIndex * 4 + 3] = y2;
    }

    /** 清除所有相机的限制区域 */
    public static void resetLimits() {
        for (int cam = 0; cam < 4; cam++) {
            for (int j = 0; j < 4; j++) {
                limits[cam * 4 + j] = -1;
            }
        }
    }

    // ═══════ 内部方法 ═══════

    /**
     * 先限制在地图内，再限制在设定的区域内
     */
    private static void clampToLimits(int cameraIndex) {

        if (cameraXs[cameraIndex] < 0) {
            cameraXs[cameraIndex] = 0;
        }
        if (cameraYs[cameraIndex] < 0) {
            cameraYs[cameraIndex] = 0;
        }

        if (cameraXs[cameraIndex] + viewWidths[cameraIndex] > TileMap.mapWidth * 16) {
            cameraXs[cameraIndex] = TileMap.mapWidth * 16 - viewWidths[cameraIndex];
        }
        if (cameraYs[cameraIndex] + viewHeights[cameraIndex] > TileMap.mapHeight * 16) {
            cameraYs[cameraIndex] = TileMap.mapHeight * 16 - viewHeights[cameraIndex];
        }

        // Map clamping comes first and the area clamp second, so when the two disagree the area
        // wins. For example, x1=100 and x2=400 with a 240-pixel view keep x between 100 and 160.
        if (limits[cameraIndex * 4 + 0] == -1) {
            return;
        }

        if (cameraXs[cameraIndex] < limits[cameraIndex * 4 + 0]) {
            cameraXs[cameraIndex] = limits[cameraIndex * 4 + 0];
        }
        if (cameraYs[cameraIndex] < limits[cameraIndex * 4 + 1]) {
            cameraYs[cameraIndex] = limits[cameraIndex * 4 + 1];
        }

        if (cameraXs[cameraIndex] + viewWidths[cameraIndex] > limits[cameraIndex * 4 + 2]) {
            cameraXs[cameraIndex] = limits[cameraIndex * 4 + 2] - viewWidths[cameraIndex];
        }
        if (cameraYs[cameraIndex] + viewHeights[cameraIndex] > limits[cameraIndex * 4 + 3]) {
            cameraYs[cameraIndex] = limits[cameraIndex * 4 + 3] - viewHeights[cameraIndex];
        }
    }
}
