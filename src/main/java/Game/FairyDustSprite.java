/*
 * Runs one of two kinds of world object, chosen by the type given to the constructor (106 or 108)
 * and later read back from animIndex. A 106 object is a companion that hovers near the player,
 * chases the player when they move off and can circle a separate target, leaving a trail of dust
 * particles. A 108 object is a pickup: it is thrown upward, falls, and gives gold or a bag item
 * when it touches the player. checkEvents moves both kinds each frame, and update draws the dust
 * and advances animation. The companion's orbit centre, angle, idle counter, target and 20-slot
 * particle pool are static, so every 106 instance shares them.
 */
package Game;

import Engine.Game.Camera.CameraController;
import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;
import Engine.Game.Object.GameObject;
import Engine.J2me.SpriteSheet;
import Engine.Tools.J2me.Screen;
import Engine.Tools.MathUtil;

public final class FairyDustSprite extends GameObject {
    SpriteSheet image;
    short frameCount = 0;
    public short itemId;
    /**
     * anchorNearPlayer does nothing while this is -1, which is its starting value.
     */
    public static int spawnFlag = -1;
    /**
     * Orbit angle in degrees, kept in 0..359 by the `%= 360` steps, and advanced by 8 per frame
     * while orbiting or chasing.
     */
    public static int angle = 0;
    /**
     * Centre of the current orbit in world units; positions are pixels scaled by 256, since
     * drawDust shifts them right by 8. For example 7680 is 30 px and 15360 is 60 px.
     */
    public static int baseX = 0;
    public static int baseY = 0;
    /**
     * Centre used by states 2 and 3 of followPlayer; it is read there but not assigned in this
     * class.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    // Each particle uses 5 ints: x, y, dx, dy, frame
    public static int[] particles = new int[100];
    /**
     * Frame counter shared by states 0 and 3. It delays the start of the idle orbit and limits how
     * long the target orbit lasts.
     */
    public static int idleCounter = 0;

    public FairyDustSprite(int type, int flags, int id, int x,
            int y, int layer) {
        super(type, flags, id, x, y, layer);
        // Only types 106 and 108 get setup here; any other type keeps a null image and zero launch
        // velocity.
        switch (type) {
            case 106:
                this.image = new SpriteSheet("/FairyDust.png", 0);
                this.anchorNearPlayer();
                return;
            case 108:
                this.image = null;
                this.launchPickup();
                return;
        }
    }

    public final void checkEvents() {
        super.checkEvents();
        switch (this.animIndex) {
            case 106:
                this.followPlayer();
                return;
            case 108:
                this.updatePickup();
        }
    }

    public final void update(int tick, boolean draw) {
        switch (this.animIndex) {
            case 106:
                // While event flag (49, 30) is 0 the companion is neither drawn nor animated,
                // because super.update is skipped, yet checkEvents still moves it.
                if (EventPlayer.getFlag(49, 30) == 0) {
                    return;
                }
                if (draw) {
                    this.drawDust();
                }
                super.update(tick, draw);
                return;
            case 108:
                this.animatePickup();
        }

    }

    private void launchPickup() {
        // Velocity is in world units per frame: a horizontal drift of up to 1024 (4 px) either way
        // and an upward kick of 4096..5120 (16..20 px).
        this.itemId = 0;
        this.velX = MathUtil.randomInRange(-1024, 1024);
        this.velY = MathUtil.randomInRange(-5120, -4096);
        this.layer = 0;
    }

    private void updatePickup() {
        ++this.frameCount;
        // Gravity of 1024 is added each frame by step(). Once the object is falling at 1024 or
        // more, its sideways drift is zeroed so it drops straight down.
        this.accelY = 1024;
        if (this.velY >= 1024) {
            this.velX = 0;
        }

        this.step();
        // currentPanel is the player. LoadingScene.currentPanel, used below, is the same static
        // field inherited from GameCore.
        GameCore.currentPanel.getBounds(0, this.bounds);
        this.getBounds(0, this.otherBounds);
        if (MathUtil.rectsOverlap(this.bounds, this.otherBounds)) {
            // Variant 6 is worth 2 gold and variant 15 is worth 10 gold, each with its own
            // negative id passed to pushItem. Any other variant puts itemId into the bag.
            switch (this.animation.getVariant()) {
                case 6:
                    LoadingScene.currentPanel.goldCoins += 2;
                    ScreenController.pushItem((short) -2);
                    break;
                case 15:
                    LoadingScene.currentPanel.goldCoins += 10;
                    ScreenController.pushItem((short) -3);
                    break;
                default:
                    (LoadingScene.currentPanel.bag).addItem(this.itemId, 1);
                    ScreenController.pushItem(this.itemId);
            }

            // Spawns object type 69 at the player and retires this pickup through
            // notifyWorld(false).
            LoadingScene.spawnRelative(69, 0, LoadingScene.currentPanel,
                    0, 0, -1);
            this.notifyWorld(false);
        }

        // Lifetime cap: frameCount grows once per checkEvents, so the pickup is retired after 125
        // frames even if it is never collected.
        if (this.frameCount >= 125) {
            this.notifyWorld(false);
        }

    }

    private void animatePickup() {
        // For the first 100 frames the animation advances on every update; after that it advances
        // only when frameCount is even, which halves the rate.
        if (this.frameCount >= 100) {
            if (this.frameCount % 2 == 0) {
                super.tick();
            }
        } else {
            super.tick();
        }
    }

    private void anchorNearPlayer() {
        if (spawnFlag != -1) {
            // The orbit centre sits 30 px beside this object, to the left when flag 4 is set and
            // to the right otherwise, and 60 px above it. The object is then placed at angle 0 on
            // a radius of 1536 around that centre.
            baseX = this.xPos + (this.hasFlag(4) ? -7680 : 7680);
            baseY = this.yPos - 15360;
            angle = 0;
            idleCounter = 0;
            this.xPos = baseX + MathUtil.mulCos(1536, angle);
            this.yPos = baseY + MathUtil.mulSin(1536, angle);

            // An x of -1 marks a slot as free. Both spawn loops test this value, so this frees all
            // 20 slots.
            for (int i = 0; i < 20; ++i) {
                particles[i * 5] = -1;
                particles[i * 5 + 1] = -1;
            }

        }
    }

    private void followPlayer() {
        // Flag 4 follows the sign of the horizontal velocity; a zero velocity leaves it unchanged.
        if (this.velX > 0) {
            this.clearFlag(4);
        } else if (this.velX < 0) {
            this.setFlag(4);
        }

        // If the companion strays 240 px horizontally or 320 px vertically from the player, it
        // jumps to the camera origin. The camera position is in pixels, so it is scaled up by 256.
        if (MathUtil.abs(this.xPos
                - LoadingScene.currentPanel.xPos) >= 61440
                || MathUtil.abs(this.yPos
                        - LoadingScene.currentPanel.yPos) >= 81920) {
            this.xPos = CameraController.getCameraX(0) << 8;
            this.yPos = CameraController.getCameraY(0) << 8;
        }

        // States: 0 circles baseX/baseY, 1 chases a point beside the player, 2 flies to a circle
        // around targetX/targetY, and 3 circles that target for a while before going back to 1.
        if (this.state == 0) {
            this.velX = 0;
            this.velY = 0;
            // The post-increment compare means the orbit starts on the 7th idle frame: counter
            // values 0..5 fail and 6 passes.
            if (idleCounter++ > 5) {
                this.xPos = baseX + MathUtil.mulCos(1536, angle);
                this.yPos = baseY + MathUtil.mulSin(1536, angle);
                angle += 8;
                angle %= 360;
            }

            // The point tested is the same spot beside the player that anchorNearPlayer uses, so
            // the facing flag of the player decides which side the companion returns to.
            if (MathUtil.distanceSquared(this.xPos, this.yPos,
                    GameCore.currentPanel.xPos + (GameCore.currentPanel.hasFlag(4) ? -7680 : 7680),
                    (GameCore.currentPanel).yPos - 15360) > 102400) {
                this.state = 1;
                this.setVariant(1);
            }
        } else if (this.state == 1) {
            // The destination includes the orbit offset at the current angle, so the companion
            // arrives on its circle rather than at its centre.
            int destX = GameCore.currentPanel.xPos
                    + (GameCore.currentPanel.hasFlag(4) ? -7680 : 7680)
                    + MathUtil.mulCos(1536, angle);
            int destY = GameCore.currentPanel.yPos - 15360
                    + MathUtil.mulSin(1536, angle);
            int dx = destX - this.xPos;
            int dy = destY - this.yPos;
            int distance;
            // Close enough: the velocity is set to exactly the remaining gap, so adding it below
            // lands on destX/destY. The orbit is then re-centred on the player's current side
            // point.
            if ((distance = MathUtil.distanceSquared(this.xPos,
                    this.yPos, destX, destY)) < 4096) {
                this.velX = dx;
                this.velY = dy;
                this.state = 0;
                this.setVariant(0);
                baseX = GameCore.currentPanel.xPos
                        + (GameCore.currentPanel.hasFlag(4) ? -7680 : 7680);
                baseY = GameCore.currentPanel.yPos - 15360;
                idleCounter = 0;
            } else {
                // Speed is 1280 when the squared distance is under 1638400 and 2304 when farther.
                // A cosine wobble of amplitude 512 is then added to one axis, chosen by comparing
                // the signed velocity components.
                int[] velocity = MathUtil.normalizeVector(dx, dy,
                        distance < 1638400 ? 1280 : 2304);
                this.velX = velocity[0];
                this.velY = velocity[1];
                if (this.velX > this.velY) {
                    this.velY += MathUtil.mulCos(512, angle);
                } else {
                    this.velX += MathUtil.mulCos(512, angle);
                }

                angle += 8;
                angle %= 360;
            }
        } else if (this.state == 2) {
            // Same approach as state 1, but the radius is 5120 (20 px) around the shared target
            // and the speed is fixed at 2304. Arriving moves the orbit centre to the target and
            // enters state 3.
            int destX = targetX + MathUtil.mulCos(5120, angle);
            int destY = targetY + MathUtil.mulSin(5120, angle);
            int dx = destX - this.xPos;
            int dy = destY - this.yPos;
            int distance;
            if ((distance = MathUtil.distanceSquared(this.xPos,
                    this.yPos, destX, destY)) < 4096) {
                this.velX = dx;
                this.velY = dy;
                this.state = 3;
                this.setVariant(0);
                baseX = targetX;
                baseY = targetY;
                idleCounter = 0;
            } else {
                int[] velocity = MathUtil.normalizeVector(dx, dy, 2304);
                this.velX = velocity[0];
                this.velY = velocity[1];
                if (this.velX > this.velY) {
                    this.velY += MathUtil.mulCos(512, angle);
                } else {
                    this.velX += MathUtil.mulCos(512, angle);
                }

                angle += 8;
                angle %= 360;
            }
        } else if (this.state == 3) {
            // Position is set directly on the 5120 circle, with no velocity. Because of the
            // post-increment, the switch back to chasing happens on the 34th frame (counter value
            // 33).
            this.velX = 0;
            this.velY = 0;
            this.xPos = baseX + MathUtil.mulCos(5120, angle);
            this.yPos = baseY + MathUtil.mulSin(5120, angle);
            angle += 8;
            angle %= 360;
            if (idleCounter++ >= 33) {
                this.state = 1;
                this.setVariant(1);
                idleCounter = 0;
            }
        }

        // Velocity is applied once here, after whichever state ran. In the idle states it is zero,
        // since those set position directly.
        this.xPos += this.velX;
        this.yPos += this.velY;
        int spawned = 0;

        // Fills at most 3 free slots per frame, since the loop breaks when spawned passes 2.
        // Before negation, dx is in -512..512 and dy in -768..256. The vector is capped at length
        // 768 (589824 = 768²), then negated and scaled by 100..200 percent. The starting frame is
        // 0 or 7, which picks one of two 7-frame rows.
        for (int i = 0; i < 20; ++i) {
            if (particles[i * 5] == -1) {
                particles[i * 5] = this.xPos;
                particles[i * 5 + 1] = this.yPos;
                int dx = MathUtil.randomInRange(0, 1024) - 512;
                int dy = MathUtil.randomInRange(0, 1024) - 768;
                if (dx * dx + dy * dy > 589824) {
                    int[] limited;
                    dx = (limited = MathUtil.normalizeVector(dx, dy, 768))[0];
                    dy = limited[1];
                }

                particles[i * 5 + 2] = -dx
                        * MathUtil.randomInRange(100, 200) / 100;
                particles[i * 5 + 3] = -dy
                        * MathUtil.randomInRange(100, 200) / 100;
                particles[i * 5 + 4] = MathUtil.randomInRange(0, 1) == 1 ? 0 : 7;
                if (++spawned > 2) {
                    break;
                }
            }
        }

    }

    /**
     * Spawns particles with the same rules as followPlayer, then draws and ages every live slot,
     * so dust can be added twice in a frame when both run.
     */
    private void drawDust() {
        int spawned = 0;

        for (int i = 0; i < 20; ++i) {
            if (particles[i * 5] == -1) {
                particles[i * 5] = this.xPos;
                particles[i * 5 + 1] = this.yPos;
                int dx = MathUtil.randomInRange(0, 1024) - 512;
                int dy = MathUtil.randomInRange(0, 1024) - 768;
                if (dx * dx + dy * dy > 589824) {
                    int[] limited;
                    dx = (limited = MathUtil.normalizeVector(dx, dy, 768))[0];
                    dy = limited[1];
                }

                particles[i * 5 + 2] = -dx
                        * MathUtil.randomInRange(100, 200) / 100;
                particles[i * 5 + 3] = -dy
                        * MathUtil.randomInRange(100, 200) / 100;
                particles[i * 5 + 4] = MathUtil.randomInRange(0, 1) == 1 ? 0 : 7;
                if (++spawned > 2) {
                    break;
                }
            }
        }

        // Each particle is a 4x4 cell of the sheet: column frame%7*4 and row frame/7*4. For
        // example frame 9 draws from (8, 4). A particle started at 0 is freed on reaching 7, and
        // one started at 7 is freed on reaching 14, so each lasts 7 draws.
        for (int i = 0; i < 20; ++i) {
            if (particles[i * 5] != -1) {
                int screenX = (particles[i * 5] >> 8)
                        - CameraController.getCameraX(0);
                int screenY = (particles[i * 5 + 1] >> 8)
                        - CameraController.getCameraY(0);
                Screen.drawImage(this.image, 0, particles[i * 5 + 4]
                        % 7 * 4, particles[i * 5 + 4] / 7 * 4, 4, 4,
                        0, screenX, screenY, 0);
                particles[i * 5] += particles[i * 5 + 2];
                particles[i * 5 + 1] += particles[i * 5 + 3];
                particles[i * 5 + 4]++;
                if (particles[i * 5 + 4] == 7
                        || particles[i * 5 + 4] == 14) {
                    particles[i * 5] = -1;
                    particles[i * 5 + 1] = -1;
                }
            }
        }

    }

    /**
     * For the companion, every notification re-anchors the orbit around its own current position
     * and resets the shared particle pool.
     */
    public final void notifyWorld(boolean active) {
        super.notifyWorld(active);
        if (this.animIndex == 106) {
            this.anchorNearPlayer();
        }

    }
}
