/*
 * Runs three full-screen camera effects, fade, shake and flash, each switched on by a bit in flags
 * and stepped once per frame by update. It also drives 20 CameraSprite particles for scene
 * transitions. The start methods set a flag and the effect's state, and each step method clears
 * its own flag when done. Shake works on a CameraController camera, reading its position and
 * writing it back through setCameraPos. loadScene must run before updateScene or drawSprites,
 * because it creates the sprites and sets the static ranges they spawn from. updateScene
 * periodically swaps those ranges for a burst and later restores a saved copy.
 */
package Engine.Game.Camera;

import Engine.Tools.J2me.Screen;

public final class CameraEffects {

    // ====== 效果开关标志位 ======
    private static int flags = 0;
    private static final int FADE = 1 << 0;
    private static final int SHAKE = 1 << 2;
    private static final int FLASH = 1 << 3;

    // ===== 渐变 =====
    private static int fadeStep = 0;
    private static int fadeAlpha = 0;
    private static int fadeColor = 0;
    private static int fadeBaseColor = 0;
    private static int fadeDuration = 0;
    private static boolean fadeIn;

    // 场景状态标志
    public static boolean flashHold = false;  // 为 true 时闪屏不会结束
    public static boolean scenePaused = false;
    public static boolean sceneReady = false;
    public static boolean sceneVisible = true;
    public static boolean sceneLoaded = false;

    // ===== 震动 =====

    private static int shakeStep = 0;
    private static int shakeCamera = 0;
    private static int shakeAmplitude = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int shakeOffsetX = 0;
    public static int shakeOffsetY = 0;
    /** 震动方向表，x、y 成对，取值 -1 或 1 */
    private static int[] shakeDirections = {-1, -1, -1, 1, 1, -1, 1, 1};

    // ===== 闪屏 =====
    private static int flashColor = 0;
    private static int flashTimer = 0;

    // ===== 场景过渡粒子 =====
    public static byte sceneType = 0;
    public static CameraSprite[] sprites = new CameraSprite[20];
    private static int frame = 0;
    private static int savedVelXMin, savedVelXMax, savedVelYMin, savedVelYMax, savedAccelXMin, savedAccelXMax, savedAccelYMin, savedAccelYMax;

    // ═══════════════════════════════════════════
    // 每帧更新
    // ═══════════════════════════════════════════

    /** 返回 true 表示渐变在本帧结束 */
    public static boolean update() {
        boolean skipGameLogic = false;

        // Fade draws first and flash last, so a flash frame covers the fade rectangle when both
        // run.
        if ((flags & FADE) != 0) {
            skipGameLogic = stepFade();
        }
        if ((flags & SHAKE) != 0) {
            applyShake();
        }
        if ((flags & FLASH) != 0) {
            stepFlash();
        }

        return skipGameLogic;
    }

    // ═══════════════════════════════════════════
    // 渐变
    // ═══════════════════════════════════════════

    public static void startFade(int color, int duration, boolean fadeIn) {
        flags |= FADE;
        fadeBaseColor = color;
        CameraEffects.fadeIn = fadeIn;
        // A fade-out starts drawing the given colour at once. A fade-in starts from colour 0 and
        // its alpha climbs.
        if (!fadeIn) {
            fadeColor = color;
        } else {
            fadeColor = 0;
        }
        // The top byte of color is the alpha to fade from or to. The final & 0xFF undoes the sign
        // extension of >> on colours whose high bit is set, keeping the value in 0 to 255.
        fadeAlpha = ((color & (0xFF << 24)) >> 24) & 0xFF;
        fadeStep = 0;
        fadeDuration = duration;
    }

    /** 渐变结束时返回 true */
    private static boolean stepFade() {
        // The colour drawn here was computed on the previous call, so a fade draws duration + 1
        // frames. A fade-in with alpha 255 and duration 4 draws alpha 0, 63, 127, 191 and 255,
        // then returns true on the fifth call.
        Screen.fillRect(fadeColor, 0, 0, Screen.width, Screen.height);
        fadeStep++;
        // The end test comes before the divisions, so a duration of 0 ends after one frame without
        // dividing by zero.
        if (fadeStep > fadeDuration) {
            flags &= ~FADE;
            return true;
        }

        int alpha = 0;
        if (!fadeIn) {
            alpha = (fadeAlpha * (fadeDuration - fadeStep)) / fadeDuration;
        } else {
            alpha = (fadeAlpha * fadeStep) / fadeDuration;
        }
        // Only the alpha byte changes; the RGB of the base colour is kept.
        fadeColor = (fadeBaseColor & 0xFFFFFF) | (alpha << 24);
        return false;
    }

    // ═══════════════════════════════════════════
    // 震动
    // ═══════════════════════════════════════════

    public static void startShake(int camera, int amplitude, int time) {
        flags |= SHAKE;
        shakeCamera = camera;
        // Only a positive time counts down to exactly 0 in applyShake, which is what ends the
        // shake.
        shakeStep = time;
        shakeAmplitude = amplitude;
        // Records the camera's unshaken position, though applyShake recomputes it from the camera
        // on every frame.
        cameraX = CameraController.getCameraX(shakeCamera);
        cameraY = CameraController.getCameraY(shakeCamera);
    }

    /** 使用默认参数快速启动震动 */
    public static void startDefaultShake() {
        startShake(0, 2, 4);
    }

    private static void applyShake() {
        // Removing last frame's offset recovers the unshaken position, so camera movement made
        // elsewhere between frames is kept rather than overwritten.
        cameraX = CameraController.getCameraX(shakeCamera) - shakeOffsetX;
        cameraY = CameraController.getCameraY(shakeCamera) - shakeOffsetY;
        // The direction pair is chosen by shakeStep % 4. With amplitude 2 and time 4 the offsets
        // are (-2,-2), (2,2) and (2,-2). On the fourth call the computed (-2,2) is replaced in the
        // same call by the base position, so three shaken frames are seen.
        shakeOffsetX = shakeDirections[(shakeStep % 4) * 2] * shakeAmplitude;
        shakeOffsetY = shakeDirections[(shakeStep % 4) * 2 + 1] * shakeAmplitude;
        CameraController.setCameraPos(shakeCamera, cameraX + shakeOffsetX, cameraY + shakeOffsetY);
        shakeStep--;
        if (shakeStep == 0) {
            CameraController.setCameraPos(shakeCamera, cameraX, cameraY);
            shakeOffsetX = shakeOffsetY = 0;
            flags &= ~SHAKE;
        }
    }

    // ═══════════════════════════════════════════
    // 闪屏
    // ═══════════════════════════════════════════

    public static void startFlash(int color, int time) {
        flags |= FLASH;
        flashColor = color;
        flashTimer = time;
    }

    private static void stepFlash() {
        Screen.fillRect(flashColor, 0, 0, Screen.width, Screen.height);
        // The timer keeps falling while flashHold is set. A flash held past its time therefore
        // ends on the first call after flashHold clears, and that call still draws it once.
        flashTimer--;
        if (flashHold) {
            return;
        }
        // Ending below zero rather than at zero draws time + 1 frames.
        if (flashTimer < 0) {
            flags &= ~FLASH;
        }
    }

    /** 以颜色 -1 闪屏一帧 */
    public static void stopFlash() {
        // Overwrites the colour and timer of any running flash.
        startFlash(-1, 0);
    }

    // ═══════════════════════════════════════════
    // 场景过渡粒子
    // ═══════════════════════════════════════════

    /** 按场景类型设置过渡粒子的出生区域、运动范围和动画 */
    public static void loadScene(byte sceneType) {
        // Case 0 and unknown types leave the previous static bounds, ranges and animations
        // untouched, but the sprites are still recreated below.
        CameraEffects.sceneType = sceneType;
        frame = 0;

        switch (CameraEffects.sceneType) {
        case 0:
            break;
        case 1:
            // Bounds are in pixels, while speeds and accelerations are in the sprites' 1/256-pixel
            // units. So -1536 to -768 means 6 to 3 pixels per frame leftward.
            CameraSprite.setBounds(Screen.width, Screen.height / 2, Screen.width / 2, Screen.height / 2);
            CameraSprite.velXMin = -1536;
            CameraSprite.velXMax = -768;
            CameraSprite.velYMin = -768;
            CameraSprite.velYMax = 512;

            CameraSprite.accelXMin = 0;
            CameraSprite.accelXMax = 0;
            CameraSprite.accelYMin = -16;
            CameraSprite.accelYMax = 16;

            CameraSprite.setAnimation(0, 33, 0);
            CameraSprite.setAnimation(1, 33, 0);
            CameraSprite.setAnimation(2, 33, 0);
            CameraSprite.setAnimation(3, 33, 0);
            break;
        case 2:
            CameraSprite.setBounds(60, -Screen.height / 2, Screen.width, Screen.height / 2);
            CameraSprite.velXMin = -768;
            CameraSprite.velXMax = -256;
            CameraSprite.velYMin = 1024;
            CameraSprite.velYMax = 2048;
            CameraSprite.accelXMin = -32;
            CameraSprite.accelXMax = 0;
            CameraSprite.accelYMin = 0;
            CameraSprite.accelYMax = 16;

            CameraSprite.setAnimation(0, 127, 0);
            CameraSprite.setAnimation(1, 127, 1);
            CameraSprite.setAnimation(2, 127, 2);
            CameraSprite.setAnimation(3, 127, 3);
            break;
        case 3:
            CameraSprite.setBounds(0, -Screen.height / 4, Screen.width, Screen.height / 4);
            CameraSprite.velXMin = -768;
            CameraSprite.velXMax = 768;
            CameraSprite.velYMin = 768;
            CameraSprite.velYMax = 2048;
            CameraSprite.accelXMin = -16;
            CameraSprite.accelXMax = 16;
            CameraSprite.accelYMin = -16;
            CameraSprite.accelYMax = 64;

            CameraSprite.setAnimation(0, 59, 0);
            CameraSprite.setAnimation(1, 59, 1);
            CameraSprite.setAnimation(2, 59, 0);
            CameraSprite.setAnimation(3, 59, 1);
            break;
        case 4:
            CameraSprite.setBounds(0, Screen.height, Screen.width, Screen.height / 2);
            CameraSprite.velXMin = -256;
            CameraSprite.velXMax = 256;
            CameraSprite.velYMin = -768;
            CameraSprite.velYMax = -2048;
            CameraSprite.accelXMin = -16;
            CameraSprite.accelXMax = 16;
            CameraSprite.accelYMin = -32;
            CameraSprite.accelYMax = 0;

            CameraSprite.setAnimation(0, 62, 0);
            CameraSprite.setAnimation(1, 62, 0);
            CameraSprite.setAnimation(2, 62, 0);
            CameraSprite.setAnimation(3, 62, 0);
            break;
        case 5:
            CameraSprite.setBounds(Screen.width / 2 - 30, Screen.height * 3 / 2, 60, 60);
            CameraSprite.velXMin = -2048;
            CameraSprite.velXMax = 2048;
            CameraSprite.velYMin = -4096;
            CameraSprite.velYMax = -2048;
            CameraSprite.accelXMin = -16;
            CameraSprite.accelXMax = 16;
            CameraSprite.accelYMin = 0;
            CameraSprite.accelYMax = 0;

            CameraSprite.setAnimation(0, 61, 0);
            CameraSprite.setAnimation(1, 61, 0);
            CameraSprite.setAnimation(2, 61, 0);
            CameraSprite.setAnimation(3, 61, 0);
            break;
        case 6:
            CameraSprite.setBounds(107, 207, 26, 26);
            CameraSprite.velXMin = -2048;
            CameraSprite.velXMax = 2048;
            CameraSprite.velYMin = -4096;
            CameraSprite.velYMax = -2048;
            CameraSprite.accelXMin = -16;
            CameraSprite.accelXMax = 16;
            CameraSprite.accelYMin = 0;
            CameraSprite.accelYMax = 0;

            CameraSprite.setAnimation(0, 130, 2);
            CameraSprite.setAnimation(1, 130, 3);
            CameraSprite.setAnimation(2, 130, 4);
            CameraSprite.setAnimation(3, 130, 0);
            break;
        default:

        }

        // Fresh sprites start in state 0, so on its first update each one picks a position and
        // motion from the ranges set above.
        for (int i = 0; i < 20; i++) {
            sprites[i] = new CameraSprite();
        }

        // restoreSprites returns to this snapshot, so for scene types without a burst the restore
        // changes nothing.
        saveSprites();
    }

    public static void updateScene() {

        frame++;
        // Counting from loadScene, the burst starts at frame 2 of each 125-frame cycle and the
        // ranges are restored at frame 45. Sprites read the ranges only when they respawn in state
        // 0, so only sprites respawning during those 43 frames get the burst motion.
        if (frame % 125 == 2) {
            switch (sceneType) {
            case 1:
                scaleSprites();
                break;
            case 2:
                resetSprites();
                break;
            default:
                break;

            }

        } else if (frame % 125 == 45) {
            restoreSprites();
        }

        for (int i = 0; i < 20; i++) {
            sprites[i].update();
        }
    }

    private static void restoreSprites() {
        CameraSprite.velXMin = savedVelXMin;
        CameraSprite.velXMax = savedVelXMax;
        CameraSprite.velYMin = savedVelYMin;
        CameraSprite.velYMax = savedVelYMax;
        CameraSprite.accelXMin = savedAccelXMin;
        CameraSprite.accelXMax = savedAccelXMax;
        CameraSprite.accelYMin = savedAccelYMin;
        CameraSprite.accelYMax = savedAccelYMax;
    }

    private static void scaleSprites() {
        // Saving first lets restoreSprites undo the change. For scene 1 the x range becomes -4608
        // to -2304 and the y range -2048 to 0.
        saveSprites();
        CameraSprite.velXMin *= 3;
        CameraSprite.velXMax *= 3;
        CameraSprite.velYMin -= 1280;
        CameraSprite.velYMax -= 512;
    }

    private static void resetSprites() {
        // Pins horizontal speed to 0 and replaces the vertical and acceleration ranges until
        // restoreSprites runs.
        saveSprites();
        CameraSprite.velXMin = 0;
        CameraSprite.velXMax = 0;
        CameraSprite.velYMin = 1024;
        CameraSprite.velYMax = 2048;
        CameraSprite.accelXMin = 64;
        CameraSprite.accelXMax = 16;
        CameraSprite.accelYMin = 128;
        CameraSprite.accelYMax = 32;
    }

    private static void saveSprites() {
        savedVelXMin = CameraSprite.velXMin;
        savedVelXMax = CameraSprite.velXMax;
        savedVelYMin = CameraSprite.velYMin;
        savedVelYMax = CameraSprite.velYMax;
        savedAccelXMin = CameraSprite.accelXMin;
        savedAccelXMax = CameraSprite.accelXMax;
        savedAccelYMin = CameraSprite.accelYMin;
        savedAccelYMax = CameraSprite.accelYMax;
    }

    public static void drawSprites() {

        for (int i = 0; i < 20; i++) {
            // Sprites share the four animation slots by i % 4, so five sprites use each slot.
            sprites[i].draw(i % 4);
        }
    }

    /**
     * Package-level so CameraSprite can step its animation frames with the scene frame counter.
     */
    static int getFrame() {
        return frame;
    }

}
