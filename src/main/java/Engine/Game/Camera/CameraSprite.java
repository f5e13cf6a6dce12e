/*
 * Moves one scene-transition particle in 8-bit fixed point through a small state machine. The
 * spawn area, the speed ranges and four animation players are static fields shared by all
 * instances. State 0 picks a random position and motion, and state 1 moves the sprite until it is
 * within the screen plus a 32-pixel margin. State 2 moves and draws it until it leaves, and state
 * 3 sends it back to state 0 on the next call. CameraEffects sets the statics, calls update each
 * frame and calls draw through drawSprites.
 */
package Engine.Game.Camera;

import Engine.Game.Animation.AnimationPlayer;
import Engine.Tools.J2me.Screen;
import Engine.Tools.MathUtil;

public final class CameraSprite {
    public static AnimationPlayer[] animations = new AnimationPlayer[4];

    /**
     * 矩形x/y/width/height映射到左右上下定点数
     */
    public static int boundLeft = 0;
    /**
     * 矩形x/y/width/height映射到左右上下定点数
     */
    public static int boundRight = 0;
    /**
     * 矩形x/y/width/height映射到左右上下定点数
     */
    public static int boundTop = 0;
    /**
     * 矩形x/y/width/height映射到左右上下定点数
     */
    public static int boundBottom = 0;

    /**
     * 速度与加速度的随机取值范围，每两项为一对上下限：
     * velX、velY、accelX、accelY
     */
    public static int velXMin = 0;
    public static int velXMax = 0;
    public static int velYMin = 0;
    public static int velYMax = 0;
    public static int accelXMin = 0;
    public static int accelXMax = 0;
    public static int accelYMin = 0;
    public static int accelYMax = 0;

    // ═══════════════════════════════════════════
    // 实例字段
    // ═══════════════════════════════════════════

    /** 当前坐标（低 8 位为小数） */
    public int posX = 0;
    public int posY = 0;
    /** 速度 */
    public int velX = 0;
    public int velY = 0;
    /** 加速度 */
    public int accelX = 0;
    public int accelY = 0;

    /** 在屏幕外停留的帧数 */
    public short timer = 0;
    /** 状态：0 初始化，1 进入屏幕，2 屏内，3 重置 */
    public byte state = 0;

    public CameraSprite() {
        state = 0;
    }

    public static void setAnimation(int index, int sequence, int variant) {
        animations[index] = new AnimationPlayer(sequence, variant);
    }

    public static void setBounds(int x, int y, int w, int h) {
        // Edges are converted to the sprites' fixed-point units, so x = 60 becomes 15360 and spawn
        // points can fall between pixels.
        boundLeft = x << 8;
        boundRight = (x + w) << 8;
        boundTop = y << 8;
        boundBottom = (y + h) << 8;
    }

    /** 设置速度与加速度 */
    private void setMotion(int velX, int velY, int accelX, int accelY) {
        this.velX = velX;
        this.velY = velY;
        this.accelX = accelX;
        this.accelY = accelY;
    }

    public final void update() {

        // The off-screen count is cleared only at spawn, so a sprite that spends 200 frames
        // outside in total is forced to respawn. This includes one that never drifts onto the
        // screen in state 1.
        if (isOutside(32)) {
            timer++;
            if (timer >= 200) {
                state = 3;
                timer = 0;
                return;
            }
        }

        switch (state) {
        case 0:
            setMotion(MathUtil.randomInRange(velXMin, velXMax), MathUtil.randomInRange(velYMin, velYMax), MathUtil.randomInRange(accelXMin, accelXMax), MathUtil.randomInRange(accelYMin, accelYMax));
            posX = MathUtil.randomInRange(boundLeft, boundRight);
            posY = MathUtil.randomInRange(boundTop, boundBottom);
            timer = 0;
            state = 1;
            break;

        case 1:
            posX += velX;
            posY += velY;
            velX += accelX;
            velY += accelY;

            if (!isOutside(32)) {
                state = 2;
            }
            break;

        case 2:
            posX += velX;
            posY += velY;
            velX += accelX;
            velY += accelY;

            if (isOutside(32)) {
                state = 3;
            }
            break;

        // Respawning takes two calls: this one moves the sprite to state 0, and the next one picks
        // the new motion.
        case 3:
            state = 0;
            break;
        }
    }

    /**
     * Compares whole pixels (the fraction is dropped) with the screen grown by margin on each side.
     */
    private boolean isOutside(int margin) {
        // With a 240-pixel-wide screen, x counts as outside below -32 or above 272 pixels.
        if (posX >> 8 < 0 - margin || posY >> 8 < 0 - margin || posX >> 8 > Screen.width + margin || posY >> 8 > Screen.height + margin) {
            return true;
        } else {
            return false;
        }
    }

    /** 仅在屏内状态时绘制 */
    public final void draw(int index) {

        if (state != 2) {
            return;
        }

        // One shared player per slot is moved to each sprite before update, so every sprite in a
        // slot shows the same frame. Adding index puts the four slots out of phase.
        animations[index].setOffset(posX >> 8, posY >> 8);
        animations[index].setFrameIndex((CameraEffects.getFrame() + index) % animations[index].getFrameCount(), true);
        animations[index].update();
    }

}
