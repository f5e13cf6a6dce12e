/*
 * Controls every boss and enemy kind. The constructor runs a per-type init method, which fills
 * stats from formula tables and type values and picks a dropTable row. Each frame checkEvents
 * lowers hitCooldown, dispatches on animIndex to that kind's update state machine, and then raises
 * the static cooldownTicks. The update methods share three helpers: checkHitOnPlayer writes damage
 * into the player, checkHitByPlayer tests the player and its owned objects against this object and
 * passes damage to takeHit, and spawnDrops rolls loot on death. Static fields (cooldownTicks,
 * idleLoops, lastShotTime and the leftHand, rightHand and ownerBoss links) are shared by all
 * instances, and the core and hand kinds drive each other through them. update draws the object,
 * or a row of tiles for animIndex 51, with an optional health bar.
 */
package Game;

import Engine.Game.Object.GameObject;

/**
 * Fields left at their defaults change how the shared helpers treat kinds that never set them.
 * With maxHealth at 0, drawHealthBar draws nothing. With dropRow at 0, spawnDrops uses the first
 * dropTable row.
 */
public final class Boss extends GameObject {

    /**
     * Patrol limits in fixed point (pixels << 8), measured from getStartX(): the boss may walk
     * from getStartX() - leftRange to getStartX() + rightRange. initCharge, initFlash, initRush,
     * initPounce and initSpin load both from type values 3 and 4; other kinds leave them at 0.
     */
    private int leftRange = 0;
    private int rightRange = 0;
    /**
     * Pixel height from the top of box 0 down to yPos, measured once in the constructor. update
     * subtracts it so the health bar sits 32 pixels above the box top. Example: yPos at pixel 200
     * and a box top of 168 give an offset of 32, and the bar is drawn at 200 - 32 - 32 = 136,
     * which is 168 - 32.
     */
    public int healthBarOffset = 0;
    /**
     * Row of dropTable read by spawnDrops. Each value the constructor sets equals the killCounts
     * index the same kind's update code increments, except type 105: it drops from row 6 but
     * counts its kills under index 5, because it runs updateCharge.
     */
    private int dropRow = 0;

    // 公开的BOSS属性（短整数）
    public short health = 0;       // 血量
    /**
     * Zero for kinds that set no stats, and drawHealthBar returns early on zero rather than divide
     * by it. The shoot, dash and lunge kinds set it on the type 6 objects they leave behind,
     * taking the value from their own values[1].
     */
    public short maxHealth = 0;    // 血量上限
    public short attackPower = 0;  // 攻击力
    public short defense = 0;      // 防御力
    /**
     * Set to the scaled health by setStats, to a share of type value 3 by setStatsFour, and from
     * values[9] by initBurst and initPhase.
     */
    public short experience = 0;

    // 掉落表 - {类型, 概率}
    public static final int[][] dropTable = {
        {0, 10},
        {0, 15},
        {20, 20},
        {0, 25},
        {2, 10},
        {17, 20},
        {17, 20},
        {1, 10},
        {1, 15},
        {21, 20},
        {16, 20},
        {14, 20},
        {15, 20},
        {21, 20},
        {23, 1}
    };

    /**
     * Effect object (type 88, variant 0) shown next to the combo counter. From the third combo hit
     * on, takeHit removes the previous one with notifyWorld(false) and spawns a fresh one on every
     * accepted hit, so this field holds at most one per boss.
     */
    Monster hpEffect = null;
    /**
     * Combo counter popup (type 89, variant 20). It is replaced the same way as hpEffect and shows
     * Player2.hitCombo.
     */
    DamageNumber damagePopup = null;
    /**
     * Static frame counter shared by every boss. Each checkEvents call adds one after its update
     * runs, so with several bosses alive it rises by one per boss per frame. takeHit allows a
     * critical hit only above 20, and the critical branch sets it back to 0.
     */
    public static int cooldownTicks = 0;
    private int hitCooldown = 0;      // 当前攻击冷却计时器
    private int hitCooldownMax = 3;   // 攻击冷却上限

    /**
     * When true, update draws the health bar. In this class only setStatsFour sets it, so only the
     * guard, roll, death and core kinds (types 126, 128, 124 and 132) show a bar.
     */
    public boolean showHealthBar = false;

    /**
     * Variant numbers the launcher (type 15) plays in its states 1, 2 and 3, set to 2, 5 and 8 by
     * initLauncher. hitState also selects the effect spawned in state 2.
     */
    private int startState = 0;
    private int hitState = 0;
    private int endState = 0;
    /**
     * Variant numbers updateCharge plays in each of its states. The defaults match what initCharge
     * sets; initFlash (type 105) sets them to 0 through 5 in order.
     */
    public short idleState = 0;
    public short walkState = 1;
    public short chaseState = 3;
    public short attackState = 5;
    public short hurtState = 7;
    public short deathState = 9;
    /**
     * Number of animation loops updateCharge idles in states 0 and 2 before walking; initCharge
     * writes 3 and initFlash writes 2.
     */
    public static int idleLoops = 0;

    /**
     * Counted up on each frame updateSpawn spends in state 0, and zeroed when it leaves for state
     * 3.
     */
    int waitCounter = 0;
    /**
     * When true, takeHit uses half-damage mode 2 and spawns an extra effect (type 64, variant 3)
     * at the hit point. In this class only updateDash sets it.
     */
    boolean isGuarding = false;
    /**
     * Number of loops updateWait's state 0 waits before jumping, taken from formula column 8 of
     * the stats row. initProjectile also computes it.
     */
    int waitLoops = 0;
    /**
     * Top pixel line of box 0 for the bar kind (type 51). The player is caught only when its pixel
     * y is greater than this line, and in the sequence 3 case it is placed at barY + 1.
     */
    private int barY = 0;
    /**
     * Width in pixels of this bar's stage rectangle, rounded down to a multiple of 16: a 150-pixel
     * rectangle gives 150 - 6 = 144.
     */
    private int barWidth = 0;
    /**
     * Width of box 0, which is the width of one drawn copy. animate draws barWidth / barTileWidth
     * copies, so 144 / 16 gives 9. It must not be 0, or that division throws ArithmeticException.
     */
    private int barTileWidth = 0;
    /**
     * Frames updateBurst has spent in state 4; set back to 0 when it leaves that state.
     */
    private short idleTicks = 0;
    int patrolStarts = 0;
    /**
     * Time from MathUtil.currentTime() at which a phase boss last fired. Because it is static, a
     * shot from any phase boss restarts the wait that every phase boss in state 3 checks.
     */
    public static int lastShotTime = 0;
    /**
     * Per-instance cycle counter. The guard kind reads it modulo 2 and the roll and death kinds
     * modulo 4 to pick their next attack. Hands count their own slams in it. The core's counter,
     * reached through ownerBoss, is raised by the hands and by core state 6.
     */
    private short attackCount = 0;
    /**
     * Index into EventPlayer.flags that this boss writes to. It writes 1 when built or first
     * updated, 2 once health falls under half of values[1] (roll kind only), and 3 on death.
     */
    private short eventSlot = 0;
    /**
     * Hands store their spawn position and layer here and snap back to them in states 0 and 6.
     * updateRoll uses homeX differently: it stores xPos just before step(), so on the next frame
     * it can tell whether that step moved the boss.
     */
    int homeX = 0;
    int homeY = 0;
    int homeLayer = 0;
    /**
     * Helper object owned by the roll kind (type 130) and the death kind (type 125). It is spawned
     * only while this field is null, and it is removed and the field reset to null when its phase
     * or the boss ends, so at most one is alive per boss.
     */
    Monster linkedEffect = null;
    /**
     * Keeps updateRoll's first-frame event handling to a single run.
     */
    private boolean introPlayed = false;
    /**
     * Set at init from event flag (49, 1). When true, the guard, roll and death kinds call
     * notifyWorld(false) in their update.
     */
    private boolean eventUnlocked = false;
    /**
     * Links between the core (type 132) and its two hands (type 133), set when the core runs state
     * -1. Because they are static, a later core's state -1 replaces them for every instance.
     */
    private static Boss leftHand = null;
    private static Boss rightHand = null;
    private static Boss ownerBoss = null;
    /**
     * Set on both hands by the core when it enters state 4. A hand in state 2 reacts by retreating
     * through state 7, which clears the flag.
     */
    private boolean enraged = false;

    /**
     * getBounds must run before the switch, because healthBarOffset depends on box 0 at spawn.
     * Types without a case keep every default, including dropRow 0 and maxHealth 0.
     */
    public Boss(int type, int variant, int ownerId, int posX, int posY, int layer) {
        super(type, variant, ownerId, posX, posY, layer);
        getBounds(0, bounds);
        healthBarOffset = (yPos >> 8) - bounds[1];

        // 根据类型初始化不同的BOSS行为
        switch (type) {
            // Types 2 and 3 never roll drops, because updateBasic has no death path.
            case 2: case 3:
                initBasic();
                return;

            case 6:
                initSpawn();
                dropRow = 0;
                return;

            case 7:
                initShoot();
                dropRow = 1;
                return;

            case 8:
                initDash();
                dropRow = 2;
                return;

            case 9:
                initLunge();
                dropRow = 3;
                return;

            case 14:
                initWait();
                dropRow = 4;
                return;

            case 15:
                initLauncher();
                return;

            case 22:
                initCharge();
                dropRow = 5;
                return;

            case 30:
                initFly();
                return;

            case 51:
                initBar();
                return;

            // Type 67 has no init here; updateChain does its setup on the first frame in which
            // visible is still true.
            case 67:
                return;

            case 68:
                initBurst();
                return;

            case 100:
                initRush();
                dropRow = 7;
                return;

            case 101:
                initPounce();
                dropRow = 9;
                return;

            case 102:
                initSpin();
                dropRow = 8;
                return;

            case 103:
                initPhase();
                dropRow = 10;
                return;

            case 105:
                initFlash();
                dropRow = 6;
                return;

            case 113:
                // For the four projectile-thrower types, dropRow is set before initProjectile.
                // Rows 11 to 14 are not in type order: type 116 uses row 14 and type 118 uses row
                // 13.
                dropRow = 11;
                initProjectile();
                return;

            case 115:
                dropRow = 12;
                initProjectile();
                return;

            case 116:
                dropRow = 14;
                initProjectile();
                return;

            case 118:
                dropRow = 13;
                initProjectile();
                return;

            case 124:
                initDeath();
                return;

            case 126:
                initGuard();
                return;

            case 128:
                initRoll();
                return;

            case 132:
                initCore();
                return;

            case 133:
                initHand();
                return;
        }
    }

    /**
     * 根据与玩家的等级差计算掉落数量
     *
     * @param level 等级
     * @return 掉落数量
     */
    private static int dropAmount(int level) {
        // Drop amount is (20 + level*4 + random 0..|level - player level|) / 10. For example,
        // level 5 against player level 3 gives (40 + 0..2) / 10 = 4, and level 30 against 30 gives
        // 140 / 10 = 14. firstDropCount and secondDropCount then split this result.
        return (20 + level * 4 + Engine.Tools.MathUtil.randomInRange(0, Engine.Tools.MathUtil.abs(level - Engine.Game.GameCore.currentPanel.values[8]))) / 10;
    }

    /**
     * 取十位，作为第一类掉落物的个数
     *
     * @param value 掉落数量
     * @return 第一类掉落物个数
     */
    private static final int firstDropCount(int value) {
        // Example: an amount of 14 gives 14 / 10 = 1 object of the first kind (type 108, variant
        // 15).
        return value / 10;
    }

    /**
     * 取个位的一半，作为第二类掉落物的个数
     *
     * @param value 掉落数量
     * @return 第二类掉落物个数
     */
    private static final int secondDropCount(int value) {
        // Example: an amount of 14 gives 4 / 2 = 2 objects of the second kind (type 108, variant
        // 6). Amounts of 10 or 11 give none, because the halving uses integer division.
        return value % 10 / 2;
    }

    /**
     * 根据掉落概率与等级差判定是否掉落物品
     *
     * @param index 掉落表索引
     * @param current 当前等级
     * @param reference 参考等级
     * @return 是否掉落
     */
    private static final boolean rollsDrop(int index, int current, int reference) {
        // The chance is the row's percentage plus 2 for each level the boss is above the reference
        // level. Example: row 0 (10) for a level-12 boss against a level-10 player needs a roll
        // below 14. A boss 5 levels below the player lowers row 0's threshold to 0.
        if (Engine.Tools.MathUtil.randomInRange(0, 100) < dropTable[index][1] + 2 * (current - reference)) {
            return true;
        }
        return false;
    }

    /**
     * 获取掉落物类型
     *
     * @param index 索引
     * @return 掉落物类型
     */
    private static final int getDropType(int index) {
        // Column 0 holds the item id that spawnDrops passes to BagItem.getStatOf and stores in
        // itemId.
        return dropTable[index][0];
    }

    /**
     * 生成掉落物
     */
    private void spawnDrops() {
        // dropRow picks the dropTable row. Types whose constructor case never sets
        // dropRow keep row 0.
        if (rollsDrop(dropRow, this.values[8], Engine.Game.GameCore.currentPanel.values[8])) {
            ((FairyDustSprite) Engine.Game.GameCore.spawnObject(108, Engine.Game.Bag.BagItem.getStatOf((short)getDropType(dropRow), (byte)17), -1, this.xPos, this.yPos, 512)).itemId = (short)getDropType(dropRow);
        }
        // Computed after the item roll and independent of it, so the common drops spawn whether or
        // not that roll succeeded.
        int amount = dropAmount(this.values[8]);

        int index;
        // Both counts are re-evaluated on every pass, but amount does not change, so
        // each loop runs a fixed number of times.
        for(index = 0; index < firstDropCount(amount); ++index) {
            // Every drop spawns at the boss's position on layer 512.
            Engine.Game.GameCore.spawnObject(108, 15, -1, this.xPos, this.yPos, 512);
        }

        for(index = 0; index < secondDropCount(amount); ++index) {
            Engine.Game.GameCore.spawnObject(108, 6, -1, this.xPos, this.yPos, 512);
        }

    }

    /**
     * 计算整数的十进制位数
     *
     * @param value 整数
     * @return 十进制位数
     */
    private static int digitCount(int value) {
        // Works on the absolute value, so -45 and 45 both give 2. Zero is counted as one digit
        // because the loop below would not run for it.
        int remaining = Engine.Tools.MathUtil.abs(value);
        int count = 0;
        if (remaining == 0) {
            count = 1;
        }

        // Each pass removes one digit: 125 becomes 12, then 1, then 0, giving a count of 3.
        for(; remaining > 0; ++count) {
            remaining /= 10;
        }

        return count;
    }

    /**
     * 检测玩家及其攻击物是否击中BOSS
     *
     * @return 是否被击中
     */
    private boolean checkHitByPlayer() {
        // The player's box 1 goes into bounds and this boss's box 0 into otherBounds. takeHit
        // later reads otherBounds to place its effects, so otherBounds must still hold box 0 when
        // takeHit runs.
        Engine.Game.GameCore.currentPanel.getBounds(1, bounds);
        this.getBounds(0, otherBounds);
        // The player's own overlap is tried first. When it lands, the method returns true at once
        // and objects owned by the player are not checked in the same call.
        if (Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds) && Engine.Game.GameCore.currentPanel.delayFrames == 0) {
            // In player state 5 the damage comes from getSkillDamage(1) instead of the normal
            // getWeaponAttack value.
            if (Engine.Game.GameCore.currentPanel.getState() == 5) {
                takeHit(Engine.Game.GameCore.currentPanel.getSkillDamage((short)1));
            } else {
                takeHit(Player2.getWeaponAttack());
            }

            return true;
        } else {
            // Scans pool slots 0 to 148 for objects of lookup type 5 owned by the current player;
            // only the first one that overlaps is handled.
            for(int index = 0; index < 149; ++index) {
                if (Engine.Game.GameCore.objectPool[index] != null && ObjectTypes.lookupType(Engine.Game.GameCore.objectPool[index].animIndex) == 5 && ((Monster)Engine.Game.GameCore.objectPool[index]).owner == Engine.Game.GameCore.currentPanel) {
                    Engine.Game.GameCore.objectPool[index].getBounds(1, bounds);
                    // An object whose box 1 reports 9999 as its left edge is skipped. The
                    // delayFrames test is repeated for each object.
                    if (bounds[0] != 9999 && Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds) && Engine.Game.GameCore.currentPanel.delayFrames == 0) {
                        // The damage source depends on the object's animIndex. 34 uses the weapon
                        // attack and removes the object; 66 and 98 use skill damage 0 and 2. Any
                        // other animIndex that overlaps still makes the method return true but
                        // deals no damage.
                        switch(Engine.Game.GameCore.objectPool[index].animIndex) {
                            case 34:
                                this.takeHit(Player2.getWeaponAttack());
                                Engine.Game.GameCore.objectPool[index].notifyWorld(false);
                                break;
                            case 66:
                                this.takeHit(Engine.Game.GameCore.currentPanel.getSkillDamage((short)0));
                                break;
                            case 98:
                                this.takeHit(Engine.Game.GameCore.currentPanel.getSkillDamage((short)2));
                        }

                        return true;
                    }
                }
            }

            // Returns false when neither the player nor any owned object overlaps; active is left
            // untouched in that case.
            return false;
        }
    }

    /**
     * 伤害计算，用于实际造成伤害
     *
     * @param value 伤害值
     * @param reference 参考值
     * @param mode 伤害计算模式
     * @return 最终伤害值
     */
    public static int scaleByMode(int value, int reference, byte mode) {
        // Example with value 50 and reference 20: mode 0 gives 30, mode 1 gives 90, mode 2 gives
        // 15 and mode 3 gives 0. With value 10 and reference 20, modes 0 to 2 give 1, 3 and 1,
        // because each difference is raised to at least 1 before any tripling.
        switch(mode) {
            case 0:
                return maxOf(value - reference, 1);
            case 1:
                return 3 * maxOf(value - reference, 1);
            case 2:
                // Subtraction binds tighter than >>, so the difference is halved: (50 - 20) >> 1
                // is 15. A negative difference such as -10 becomes -5, which is then raised to 1.
                return maxOf(value - reference >> 1, 1);
            case 3:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * 返回两个整数中较大的一个
     *
     * @param first 第一个整数
     * @param second 第二个整数
     * @return 较大的一个
     */
    private static int maxOf(int first, int second) {
        return first > second ? first : second;
    }

    /**
     * 使BOSS受到伤害
     *
     * @param amount 伤害值
     */
    private void takeHit(int amount) {
        // A hit is taken only while hitCooldown is below zero. checkEvents lowers it by one
        // each frame, so after it is reset to 3 the next hit can land on the fourth frame after:
        // 3, 2, 1, 0, then -1. If the gate is closed, active is cleared instead.
        if (Engine.Game.GameCore.currentPanel.delayFrames <= 1 && hitCooldown < 0) {
            // 重置攻击冷却计时器
            hitCooldown = hitCooldownMax;

            // A getWeaponType result of 0 or 1 sets the player's delayFrames to 2 or 3. Any other
            // result leaves delayFrames unchanged.
            switch(Player2.getWeaponType()) {
                // Weapon type 0 holds the player for 2 frames and type 1 for 3, which also keeps
                // checkHitByPlayer from reaching takeHit until delayFrames is back to 0.
                case 0:
                    Engine.Game.GameCore.currentPanel.delayFrames = 2;
                    break;
                case 1:
                    Engine.Game.GameCore.currentPanel.delayFrames = 3;
                    break;
            }

            // active is the hit flag the update methods read to enter their hurt state. The else
            // branch at the end clears it when the gate is closed.
            this.active = true;

            // 计算攻击中心点
            int effectX = (this.otherBounds[2] << 8) - this.xPos - (this.otherBounds[2] - this.otherBounds[0] << 8) / 2 + this.xPos;
            int effectY = (this.otherBounds[3] << 8) - this.yPos - (this.otherBounds[3] - this.otherBounds[1] << 8) / 2 + this.yPos;
            //控制命中特效显示的地方
            switch(Player2.getWeaponType()) {
                // Weapon types 0 and 2 pick one of two spark effects at random and shift it by up
                // to 4 pixels in each direction.
                case 0:
                case 2:
                    if (Engine.Tools.MathUtil.randomInRange(0, 1) == 0) {
                        Engine.Game.GameCore.spawnObject(64, 2, -1, effectX + (Engine.Tools.MathUtil.randomInRange(-4, 4) << 8), effectY + (Engine.Tools.MathUtil.randomInRange(-4, 4) << 8), layer - 2);
                    } else {
                        Engine.Game.GameCore.spawnObject(64, 6, -1, effectX + (Engine.Tools.MathUtil.randomInRange(-4, 4) << 8), effectY + (Engine.Tools.MathUtil.randomInRange(-4, 4) << 8), layer - 2);
                    }

                    Engine.J2me.SoundManager.playEffect(5);
                    break;
                // Weapon type 1 spawns its effect and plays its sound only when the player's
                // animation variant is 27 or higher.
                case 1:
                    if (Engine.Game.GameCore.currentPanel.animation.getVariant() >= 27) {
                        Engine.Game.GameCore.spawnObject(140, 0, -1, effectX, effectY, layer - 2);
                        Engine.J2me.SoundManager.playEffect(4);
                    }
                    break;
            }

            // Player2.hitCombo counts consecutive hits, and ticksSinceHit is reset on every
            // accepted hit. The combo display starts at the third hit.
            ++Player2.hitCombo;
            Engine.Game.GameCore.currentPanel.ticksSinceHit = 0;

            // 连击数达到3时显示连击
            if (Player2.hitCombo >= 3) {
                int digits = digitCount(Player2.hitCombo);
                // 100 pixels left of the screen's right edge, in world coordinates. The popup is
                // moved 10 more pixels left per digit, so combo 12 starts 20 pixels left of this
                // point.
                int popupX = Engine.Tools.J2me.Screen.width - 100 + Engine.Game.Camera.CameraController.getCameraX(0);

                if (damagePopup == null) {
                    // The first popup sits Screen.width - 140 below the camera top. Later ones use a
                    // fixed 90, so the first and later popups can differ in height.
                    damagePopup = (DamageNumber)Engine.Game.GameCore.spawnObject(89, 20, -1, popupX - digits * 10 << 8, Engine.Tools.J2me.Screen.width - 140 + Engine.Game.Camera.CameraController.getCameraY(0) << 8, layer);
                } else {
                    // The old popup is removed before its replacement is spawned, so each boss
                    // shows one counter at a time.
                    damagePopup.notifyWorld(false);
                    damagePopup = (DamageNumber)Engine.Game.GameCore.spawnObject(89, 20, -1, popupX - digits * 10 << 8, 90 + Engine.Game.Camera.CameraController.getCameraY(0) << 8, layer);
                }

                damagePopup.baseFrame = 20;
                damagePopup.setValue(Player2.hitCombo);

                // Placed 60 pixels left of the right edge and 77 pixels below the camera top, on
                // layer 0.
                if (hpEffect == null) {
                    hpEffect = (Monster)Engine.Game.GameCore.spawnObject(88, 0, -1, Engine.Tools.J2me.Screen.width - 60 + Engine.Game.Camera.CameraController.getCameraX(0) << 8, Engine.Game.Camera.CameraController.getCameraY(0) + 77 << 8, 0);
                } else {
                    hpEffect.notifyWorld(false);
                    hpEffect = (Monster)Engine.Game.GameCore.spawnObject(88, 0, -1, Engine.Tools.J2me.Screen.width - 60 + Engine.Game.Camera.CameraController.getCameraX(0) << 8, Engine.Game.Camera.CameraController.getCameraY(0) + 77 << 8, 0);
                }
            }

            // popup is spawned on every accepted hit, but it is given a number only when the
            // damage display condition further down holds.
            boolean isCriticalHit;
            int finalDamage;
            DamageNumber popup;

            // The player's value 13 is the critical chance in percent. A roll from 0 to 100 at or
            // below it counts as a critical.
            isCriticalHit = Engine.Tools.MathUtil.randomInRange(0, 100) <= Engine.Game.GameCore.currentPanel.getValue(13);

            // A critical needs both the roll and more than 20 cooldownTicks since the last reset.
            // The screen shake, the centre-screen effects and popup variant 10 happen only in this
            // branch.
            if (isCriticalHit && cooldownTicks > 20) {
                popup = (DamageNumber)Engine.Game.GameCore.spawnObject(89, 10, -1, effectX, effectY, layer);
                Engine.Game.GameCore.spawnObject(88, 3, -1, Engine.Game.Camera.CameraController.getCameraX(0) + Engine.Tools.J2me.Screen.width / 2 << 8, Engine.Game.Camera.CameraController.getCameraY(0) + Engine.Tools.J2me.Screen.height / 2 << 8, layer - 1);
                Engine.Game.Camera.CameraEffects.startDefaultShake();
                Engine.Game.GameCore.spawnObject(141, 0, -1, Engine.Game.Camera.CameraController.getCameraX(0) + Engine.Tools.J2me.Screen.width / 2 << 8, Engine.Game.Camera.CameraController.getCameraY(0) + Engine.Tools.J2me.Screen.height / 2 << 8, layer - 1);
                Engine.Game.GameCore.spawnObject(140, 0, -1, effectX, effectY, layer - 2);

                popup.baseFrame = 10;
                // Resetting to 0 here makes the cooldownTicks == 0 test below pick triple damage
                // (mode 1) for this same hit, unless isGuarding takes priority.
                cooldownTicks = 0;
            } else {
                // A normal hit uses popup variant 0.
                popup = (DamageNumber)Engine.Game.GameCore.spawnObject(89, 0, -1, effectX, effectY, layer);
                popup.baseFrame = 0;
            }

            // isGuarding 时伤害减半
            if (isGuarding) {
                // Guarding is tested first, so a critical hit against a guarding boss still deals
                // half damage.
                finalDamage = scaleByMode(amount, defense, (byte)2);
                Engine.Game.GameCore.spawnObject(64, 3, -1, effectX, effectY, layer - 2);
            } else if (cooldownTicks == 0) {
                // Reached when cooldownTicks is 0, as it is right after the critical branch above
                // resets it.
                finalDamage = scaleByMode(amount, defense, (byte)1);
            } else {
                finalDamage = scaleByMode(amount, defense, (byte)0);
            }

            // 应用计算后的伤害
            health -= finalDamage;

            // 显示伤害数字
            if (behaviourMode > 0 && finalDamage > 0) {
                // The shown number is scaled from the real damage, finalDamage * 25 plus 0..15.
                // For example, 4 damage shows a number from 100 to 115. Nothing is shown when
                // behaviourMode is 0 or less, or when damage is 0.
                popup.setValue(finalDamage * 25 + Engine.Tools.MathUtil.randomInRange(0, 15));
            }

            // The player gains this boss's experience on the hit that takes health below
            // zero, once. The boss's own update code still runs its death states afterwards.
            if (health < 0 && health + finalDamage >= 0) {
                Engine.Game.GameCore.currentPanel.accumulateXp(this);
            }
        } else {
            // A rejected hit clears active, so an update method that reads active right after
            // checkHitByPlayer sees no hit this frame.
            this.active = false;
        }
    }

    /**
     * 检测BOSS攻击判定是否命中玩家，命中时记录玩家待受伤害
     */
    private boolean checkHitOnPlayer() {
        // Compares the player's box 0 with this boss's box 1.
        Engine.Game.GameCore.currentPanel.getBounds(0, bounds);
        this.getBounds(1, otherBounds);
        // While the player is in state 5 nothing is recorded.
        if (Engine.Game.GameCore.currentPanel.getState() == 5) {
            return false;
        }
        if (Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds)) {
            Engine.Game.GameCore.currentPanel.active = true;
            // On overlap the player is flagged active and given damage equal to attackPower minus
            // Player2.defenseTotal, at least 1. Nothing else changes, and every call returns
            // false.
            Engine.Game.GameCore.currentPanel.pendingDamage = scaleByMode(attackPower, Player2.defenseTotal, (byte)0);
        }
        return false;
    }

    /**
     * 每帧更新BOSS行为
     */
    public final void checkEvents() {
        // 每帧减少攻击冷却时间
        hitCooldown--;

        // Dispatch uses animIndex, not the constructor's type argument. Type 105 runs
        // updateCharge, and types 113, 115, 116 and 118 share updateProjectile. hitCooldown was
        // lowered just above, so a hit accepted in this frame's update sets it to 3 and the
        // countdown starts on the next call.
        switch (this.animIndex) {
            case 2:
            case 3:
                this.updateBasic();
                break;
            case 6:
                this.updateSpawn();
                break;
            case 7:
                this.updateShoot();
                break;
            case 8:
                this.updateDash();
                break;
            case 9:
                this.updateLunge();
                break;
            case 14:
                this.updateWait();
                break;
            case 15:
                this.updateLauncher();
                break;
            case 22:
            case 105:
                this.updateCharge();
                break;
            case 30:
                this.updateFly();
                break;
            case 51:
                this.updateBar();
                break;
            case 67:
                this.updateChain();
                break;
            case 68:
                this.updateBurst();
                break;
            case 100:
                this.updateRush();
                break;
            case 101:
                this.updatePounce();
                break;
            case 102:
                this.updateSpin();
                break;
            case 103:
                this.updatePhase();
                break;
            case 113:
            case 115:
            case 116:
            case 118:
                this.updateProjectile();
                break;
            case 124:
                this.updateDeath();
                break;
            case 126:
                this.updateGuard();
                break;
            case 128:
                this.updateRoll();
                break;
            case 132:
                this.updateCore();
                break;
            case 133:
                this.updateHand();
                break;
        }

        // Raised after the update, so a critical hit in this frame's update reads 0 when picking
        // its damage mode, and the next call sees 1.
        cooldownTicks++;
    }

    /**
     * Draws three screen rectangles starting 25 pixels left of drawX: a 52 by 4 frame, a 50 by 2
     * strip one pixel inside it, and a fill of width health * 50 / maxHealth, floored at 0.
     * Example: 300 of 1200 health fills 12 pixels; negative health draws no fill.
     */
    private void drawHealthBar(int drawX, int drawY) {
        if (maxHealth == 0) {
            return;
        }
        Engine.Tools.J2me.Screen.fillRect(-13167872, drawX - 25, drawY, 52, 4);
        Engine.Tools.J2me.Screen.fillRect(-11316397, drawX - 25 + 1, drawY + 1, 50, 2);
        Engine.Tools.J2me.Screen.fillRect(-389112, drawX - 25 + 1, drawY + 1, maxOf(health * 50 / maxHealth, 0), 2);
    }

    /**
     * The bar kind (animIndex 51) is drawn by animate as repeated tiles and gets no extra
     * animation and no health bar.
     */
    public final void update(int delta, boolean redraw) {
        if (this.animIndex == 51) {
            this.animate(delta, redraw);
        } else {
            if (this.altAnimation != null) {
                // altAnimation is positioned in screen pixels: the object's position minus the
                // camera, raised by 3 pixels.
                this.altAnimation.setOffset(this.xPos - (Engine.Game.Camera.CameraController.getCameraX(0) << 8) >> 8, (this.yPos - (Engine.Game.Camera.CameraController.getCameraY(0) << 8) >> 8) - 3);
                this.altAnimation.update();
            }

            super.update(delta, redraw);
            if (showHealthBar) {
                // drawX is the object's screen x. drawY is 32 pixels above the top of box 0 as
                // measured at spawn.
                drawHealthBar((this.xPos >> 8) - Engine.Game.Camera.CameraController.getCameraX(0), (this.yPos >> 8) - 32 - healthBarOffset - Engine.Game.Camera.CameraController.getCameraY(0));
            }

        }
    }

    /**
     * Sets the variants for states 1, 2 and 3 and starts idle in state 0. Stats and dropRow keep
     * their defaults.
     */
    private void initLauncher() {
        this.startState = 2;
        this.hitState = 5;
        this.endState = 8;
        this.state = 0;
    }

    private void updateLauncher() {
        switch (this.state) {
            case 0:
                this.getBounds(0, bounds);
                Engine.Game.GameCore.currentPanel.getBounds(0, otherBounds);
                // Triggers only while the player's animation sequence is 2, the bodies overlap and
                // the player is moving down (velY > 0). The launcher moves one layer behind the
                // player and sets the player's flag 1, which state 2 clears.
                if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 2 && Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds) && Engine.Game.GameCore.currentPanel.velY > 0) {
                    this.layer = Engine.Game.GameCore.currentPanel.layer - 1;
                    Engine.Game.GameCore.currentPanel.setFlag(1);
                    this.setVariant(this.startState);
                    this.setState((short)1);
                }
                break;
            case 1:
                if (this.animation.loopEnded) {
                    this.setVariant(this.hitState);
                    this.setState((short)2);
                }
                break;
            case 2:
                // Box 2 reports 9999 as its left edge on frames where it is absent. On every frame
                // it is present, the player is placed at its top-left corner and given state 100,
                // this launcher's flags, and velocities and accelerations from type values 1 to 4.
                this.getBounds(2, bounds);
                if (bounds[0] != 9999) {
                    Engine.Game.GameCore.currentPanel.xPos = bounds[0] << 8;
                    Engine.Game.GameCore.currentPanel.yPos = bounds[1] << 8;
                    Engine.Game.GameCore.currentPanel.setState((short)100);
                    Engine.Game.GameCore.currentPanel.flags = this.flags;
                    Engine.Game.GameCore.currentPanel.velX = this.getTypeValue(1) << 8;
                    Engine.Game.GameCore.currentPanel.velY = this.getTypeValue(2) << 8;
                    Engine.Game.GameCore.currentPanel.accelX = this.getTypeValue(3) << 8;
                    Engine.Game.GameCore.currentPanel.accelY = this.getTypeValue(4) << 8;
                    // An accelY of 0 from type value 4 is replaced with 64, so the thrown player
                    // still falls.
                    if (Engine.Game.GameCore.currentPanel.accelY == 0) {
                        Engine.Game.GameCore.currentPanel.accelY = 64;
                    }

                    // initLauncher always sets hitState to 5, so this effect (type 31, variant 9)
                    // is spawned on every frame box 2 is present, with flag 4 copied from this
                    // launcher.
                    switch (this.hitState) {
                        case 5:
                            if (this.hasFlag(4)) {
                                Engine.Game.GameCore.spawnObject(31, 9, -1, Engine.Game.GameCore.currentPanel.xPos, Engine.Game.GameCore.currentPanel.yPos, 0).setFlag(4);
                            } else {
                                Engine.Game.GameCore.spawnObject(31, 9, -1, Engine.Game.GameCore.currentPanel.xPos, Engine.Game.GameCore.currentPanel.yPos, 0).clearFlag(4);
                            }
                    }

                    // After release the launcher is drawn one layer in front of the player.
                    this.layer = Engine.Game.GameCore.currentPanel.layer + 1;
                    Engine.Game.GameCore.currentPanel.clearFlag(1);
                }

                if (this.animation.loopEnded) {
                    this.setVariant(this.endState);
                    this.setState((short)3);
                }
                break;
            // After the end animation loops once, the launcher returns to variant 0 and state 0
            // and can fire again.
            case 3:
                if (this.animation.loopEnded) {
                    this.setVariant(0);
                    this.setState((short)0);
                }
        }

    }

    /**
     * Used by type 22. Sets the patrol limits and stats (200% health, 120% attack, 80% defence)
     * and the variant numbers that updateCharge plays.
     */
    private void initCharge() {
        this.stepFalling();
        this.leftRange = this.getTypeValue(3) << 8;
        this.rightRange = this.getTypeValue(4) << 8;
        this.state = 0;
        this.values[8] = this.getTypeValue(0);
        this.setStats((short)200, (short)120, (short)80);
        this.idleState = 0;
        this.walkState = 1;
        this.chaseState = 3;
        this.attackState = 5;
        this.hurtState = 7;
        this.deathState = 9;
        // idleLoops is static, so the last charge-type boss built (types 22 and 105) sets it for
        // all of them.
        idleLoops = 3;
    }

    /**
     * Gravity (accelY 1024) is reapplied every frame. A hit moves the boss into hurt state 4
     * unless it is already hurt or dying, and active is cleared here so that later code does not
     * react to the same hit.
     */
    private void updateCharge() {
        this.accelY = 1024;
        if (this.active && this.state != 4 && this.state != 5) {
            this.setState((short)4);
            this.setVariant(this.hurtState);
            this.active = false;
        }

        // The state machine runs only when behaviourMode equals 20. For other values only hit
        // detection and movement below still run.
        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    // State 0 idles for idleLoops animation loops, then turns toward the player
                    // and starts walking.
                    case 0:
                        if (this.isLoopCountAtLeast(idleLoops)) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.setState((short)1);
                            this.setVariant(this.walkState);
                        }
                        break;
                    case 1:
                        // Tested only when the animation reports frameChanged. Leaving the patrol
                        // range returns the boss to idle, and coming within 90 pixels of the
                        // player starts the attack. The distance test runs second, so it wins when
                        // both apply.
                        if (this.animation.frameChanged) {
                            if (this.xPos <= this.getStartX() - this.leftRange || this.xPos >= this.getStartX() + this.rightRange) {
                                this.setState((short)0);
                                this.setVariant(this.idleState);
                            }

                            if (Engine.Tools.MathUtil.abs((this.xPos >> 8) - (Engine.Game.GameCore.currentPanel.xPos >> 8)) <= 90) {
                                this.setState((short)3);
                                this.setVariant(this.attackState);
                            }
                        }
                        break;
                    case 2:
                        if (this.isLoopCountAtLeast(idleLoops)) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.setState((short)1);
                            this.setVariant(this.walkState);
                        }
                        break;
                    case 3:
                        // The attack box (box 1) is tested against the player on every frame of
                        // state 3.
                        this.checkHitOnPlayer();
                        if (this.animation.frameChanged) {
                            this.setState((short)2);
                            this.setVariant(this.chaseState);
                        }
                        break;
                    // After the hurt animation, a boss with health below 0 dies; otherwise it
                    // counter-attacks at once. Health of exactly 0 counts as alive here.
                    case 4:
                        if (this.animation.frameChanged) {
                            if (this.health < 0) {
                                this.setState((short)5);
                                this.setVariant(this.deathState);
                            } else {
                                this.setState((short)3);
                                this.setVariant(this.attackState);
                            }
                        }
                        break;
                    // State 5 spawns the explosion effect (type 31, variant 5) one layer behind,
                    // removes the boss, rolls drops and adds a kill under index 5. Type 105 goes
                    // through the same path.
                    case 5:
                        if (this.animation.frameChanged) {
                            Engine.Game.GameCore.spawnObject(31, 5, -1, this.xPos, this.yPos, this.layer - 1);
                            this.notifyWorld(false);
                            // spawnDrops runs after notifyWorld, so drops still spawn at this
                            // object's last position.
                            this.spawnDrops();
                            ++Player2.killCounts[5];
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    /**
     * Type 105 runs updateCharge, so it uses the same patrol and timing logic with its own stats
     * (250% health, 150% attack, 90% defence).
     */
    private void initFlash() {
        this.stepFalling();
        this.leftRange = this.getTypeValue(3) << 8;
        this.rightRange = this.getTypeValue(4) << 8;
        this.values[8] = this.getTypeValue(0);
        this.setStats((short)250, (short)150, (short)90);
        this.idleState = 0;
        this.walkState = 1;
        this.chaseState = 2;
        this.attackState = 3;
        this.hurtState = 4;
        this.deathState = 5;
        idleLoops = 2;
    }

    /**
     * The level comes from type value 0 and the formula row from type value 1, with -1 mapped to
     * row 1. Column 4 gives health (stored in both values[0] and values[1]), column 2 attack,
     * column 3 defence and column 9 values[9]. The >> 8 drops the low eight bits of each formula
     * result.
     */
    private void setStats(short healthPct, short attackPct, short defensePct) {
        this.values[8] = this.getTypeValue(0);
        short row;
        if ((row = this.getTypeValue(1)) == -1) {
            row = 1;
        }

        this.values[0] = this.values[1] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[row][4], this.values[8]) >> 8);
        this.values[4] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[row][2], this.values[8]) >> 8);
        this.values[5] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[row][3], this.values[8]) >> 8);
        this.values[9] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[row][9], this.values[8]) >> 8);
        // behaviourMode comes from type value 2. The update methods run their state machines only
        // for 20, or for 21 and 22 in the kinds that use setStatsFour.
        this.behaviourMode = this.getTypeValue(2);
        // The percentages scale the base values. Example: base health 400 at 200% gives 800, and
        // base attack 60 at 120% gives 72. Each product is computed as int and then cast to short,
        // so results above 32767 wrap.
        this.maxHealth = this.health = (short)(this.values[0] * healthPct / 100);
        this.attackPower = (short)(this.values[4] * attackPct / 100);
        this.defense = (short)(this.values[5] * defensePct / 100);
        // experience starts equal to the scaled health.
        this.experience = this.health;
    }

    /**
     * A positive typeIndex takes its stats from setStats at 50/80/60 percent. Otherwise the object
     * gets fixed values, state 4, flag 64 and behaviourMode 20, but no health or maxHealth. The
     * shoot, dash and lunge kinds that spawn type 6 objects set those two fields right after
     * spawning.
     */
    private void initSpawn() {
        if (this.typeIndex > 0) {
            this.setStats((short)50, (short)80, (short)60);
            Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][8], this.values[8]);
        } else {
            this.setState((short)4);
            this.setFlag(64);
            this.values[8] = 1;
            this.values[0] = 20;
            this.values[4] = 15;
            this.values[5] = 0;
            this.values[9] = 10;
            this.behaviourMode = 20;
        }

    }

    /**
     * Unlike most kinds, the hit reaction has no state guard, so every accepted hit restarts the
     * hurt animation in state 1 (variant 6 when moving, 1 when still).
     */
    private void updateSpawn() {
        this.checkHitOnPlayer();
        if (this.active) {
            this.active = false;
            if (this.isMoving()) {
                this.setVariant(6);
            } else {
                this.setVariant(1);
            }

            this.setState((short)1);
        }

        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        ++this.waitCounter;
                        // Leaves state 0 only when the animation reports frameChanged and the boss
                        // is on screen.
                        if (this.animation.frameChanged && !this.isOffScreen(0)) {
                            // The boss turns to face the player before starting state 3.
                            if (!this.isFacing(Engine.Game.GameCore.currentPanel)) {
                                this.toggleFacing();
                            }

                            this.setState((short)3);
                            this.setVariant(3);
                            this.waitCounter = 0;
                        }
                        break;
                    case 1:
                        if (this.animation.frameChanged) {
                            if (this.isMoving()) {
                                this.setState((short)4);
                                this.setVariant(4);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                                this.faceToward(Engine.Game.GameCore.currentPanel);
                            }

                            // If the player is in animation sequence 3, the boss vanishes with its
                            // own effects (types 64 and 30). It then returns before hit testing
                            // and movement, with no drops and no kill counted. Otherwise, health
                            // below 0 leads to death state 2.
                            if (this.health < 0 || Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
                                if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
                                    Engine.Game.GameCore.spawnObject(64, 1, -1, this.xPos, this.yPos, this.layer - 3);
                                    Engine.Game.GameCore.spawnObject(30, 0, -1, this.xPos, this.yPos, this.layer - 2).setFlag(88);
                                    this.notifyWorld(false);
                                    return;
                                }

                                this.setState((short)2);
                                this.setVariant(2);
                            }
                        }
                        break;
                    case 2:
                        if (this.animation.frameChanged) {
                            Engine.Game.GameCore.spawnObject(31, 5, -1, this.xPos, this.yPos, this.layer - 1);
                            this.notifyWorld(false);
                            ++Player2.killCounts[0];
                            this.spawnDrops();
                        }
                        break;
                    case 3:
                        // State 3 moves on to state 4 once isMoving() is true and either velY is 0
                        // or the animation reports frameChanged.
                        if (this.isMoving() && (this.velY == 0 || this.animation.frameChanged)) {
                            this.setState((short)4);
                            this.setVariant(4);
                        }
                        break;
                    case 4:
                        // State 4 waits for moveState 2 and clears ignoreBlock before the state 5
                        // animation plays.
                        if (this.moveState == 2) {
                            this.setState((short)5);
                            this.setVariant(5);
                            this.ignoreBlock = false;
                        }
                        break;
                    case 5:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initShoot() {
        this.values[8] = this.getTypeValue(0);
        this.setStats((short)100, (short)100, (short)80);
        Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][8], this.values[8]);
    }

    /**
     * While hurt (state 1) or dying (state 7) the boss does not react to new hits. A hit landed
     * while the player is in animation sequence 3 sets health to 0.
     */
    private void updateShoot() {
        this.checkHitOnPlayer();
        if (this.active && this.state != 1 && this.state != 7) {
            this.active = false;
            if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
                this.health = 0;
            }

            if (this.isMoving()) {
                this.setVariant(6);
            } else {
                this.setVariant(1);
            }

            this.setState((short)1);
        }

        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        if (this.isLoopCountAtLeast(1) && !this.isOffScreen(0)) {
                            if (!this.isFacing(Engine.Game.GameCore.currentPanel)) {
                                this.toggleFacing();
                            }

                            this.setState((short)3);
                            this.setVariant(3);
                        }
                        break;
                    case 1:
                        if (this.animation.frameChanged) {
                            if (this.isMoving()) {
                                this.setState((short)4);
                                this.setVariant(4);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                                this.faceToward(Engine.Game.GameCore.currentPanel);
                            }

                            // Health set to 0 by a sequence 3 hit is not below 0, so the sequence
                            // test on this line is what sends that case to state 7.
                            if (this.health < 0 || Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
                                this.setState((short)7);
                                this.setVariant(7);
                            }
                        }
                        break;
                    case 3:
                        if (this.isMoving() && (this.velY == 0 || this.animation.frameChanged)) {
                            this.setState((short)4);
                            this.setVariant(4);
                        }
                        break;
                    case 4:
                        if (!this.isMoving()) {
                            this.setState((short)5);
                            this.setVariant(5);
                            this.ignoreBlock = false;
                        }
                        break;
                    case 5:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 7:
                        // On animation frame 1 the dying boss leaves a type 6 object copied from
                        // itself. The new object is in hurt state 1, with health and maxHealth set
                        // from base health values[1], flag 64 and the same frame index. Drops are
                        // rolled at the same moment.
                        if (this.animation.getFrameIndex() == 1) {
                            Boss spawned;
                            (spawned = (Boss)Engine.Game.GameCore.spawnObject(6, 0, -1, this.xPos, this.yPos, this.layer)).copyFrom(this);
                            spawned.setState((short)1);
                            spawned.maxHealth = spawned.health = (short)this.values[1];
                            spawned.setFlag(64);
                            spawned.animation.setFrameIndex(this.animation.getFrameIndex(), false);
                            this.spawnDrops();
                        }

                        // The boss itself is removed when the death animation reports
                        // frameChanged, and the kill is counted under index 1.
                        if (this.animation.frameChanged) {
                            this.notifyWorld(false);
                            ++Player2.killCounts[1];
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initDash() {
        this.values[8] = this.getTypeValue(0);
        this.setStats((short)150, (short)120, (short)90);
        Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][8], this.values[8]);
        this.behaviourMode = this.getTypeValue(2);
    }

    /**
     * Hit handling is the same as in updateShoot: states 1 and 7 ignore new hits, and a sequence 3
     * hit sets health to 0.
     */
    private void updateDash() {
        this.checkHitOnPlayer();
        if (this.active && this.state != 7 && this.state != 1) {
            this.active = false;
            if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
                this.health = 0;
            }

            if (this.isMoving()) {
                this.setVariant(6);
            } else {
                this.setVariant(1);
            }

            this.setState((short)1);
        }

        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        if (this.isLoopCountAtLeast(1) && !this.isOffScreen(0)) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.setState((short)3);
                            this.setVariant(3);
                        }
                        break;
                    case 1:
                        if (this.animation.frameChanged) {
                            if (this.isMoving()) {
                                this.setState((short)4);
                                this.setVariant(4);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                            }

                            // Health below 0 selects state 7 ahead of the guard roll below, and a
                            // dying boss is never sent to the guard states because they need
                            // health above 0.
                            if (this.health < 0) {
                                this.setState((short)7);
                                this.setVariant(7);
                                // startHitTimer(4) is set on both routes into state 7.
                                this.startHitTimer(4);
                            }

                            // Unless the player is using move type 1 or is in sequence 3, there is
                            // a 31-in-101 chance (roll 0..30) of starting to guard. Once set,
                            // isGuarding is never cleared in this class, so the boss keeps taking
                            // half damage from then on.
                            if (Player2.getWeaponType() != 1 && Engine.Game.GameCore.currentPanel.animation.getSequence() != 3) {
                                if (Engine.Tools.MathUtil.randomInRange(0, 100) <= 30) {
                                    this.isGuarding = true;
                                }

                                // Guarding sends a boss with health above 0 into the state 8 and
                                // state 9 guard animation, replacing the state chosen above.
                                if (this.health > 0 && this.isGuarding) {
                                    this.setState((short)8);
                                    this.setVariant(8);
                                }
                            } else {
                                // Weapon type 1 or player sequence 3 sends the boss to state 7
                                // whatever its health.
                                this.setState((short)7);
                                this.setVariant(7);
                                this.startHitTimer(4);
                            }
                        }
                        break;
                    case 3:
                        // Unlike the other jumping kinds, state 3 moves on only when isMoving() is
                        // true and velY is exactly 0.
                        if (this.isMoving() && this.velY == 0) {
                            this.setState((short)4);
                            this.setVariant(4);
                        }
                        break;
                    case 4:
                        if (!this.isMoving()) {
                            this.setState((short)5);
                            this.setVariant(5);
                            this.ignoreBlock = false;
                        }
                        break;
                    case 5:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 7:
                        if (this.animation.getFrameIndex() == 1) {
                            // The dash kind also spawns a centre-screen effect (type 88, variant
                            // 2) when it leaves its type 6 object.
                            Engine.Game.GameCore.spawnObject(88, 2, -1, Engine.Game.Camera.CameraController.getCameraX(0) + Engine.Tools.J2me.Screen.width / 2 << 8, Engine.Game.Camera.CameraController.getCameraY(0) + Engine.Tools.J2me.Screen.height / 2 << 8, this.layer);
                            Boss spawned;
                            (spawned = (Boss)Engine.Game.GameCore.spawnObject(6, 0, -1, this.xPos, this.yPos, this.layer)).copyFrom(this);
                            spawned.setState((short)1);
                            spawned.maxHealth = spawned.health = (short)this.values[1];
                            spawned.setFlag(64);
                            spawned.animation.setFrameIndex(this.animation.getFrameIndex(), false);
                            this.spawnDrops();
                        }

                        if (this.animation.frameChanged) {
                            this.notifyWorld(false);
                            ++Player2.killCounts[2];
                        }
                        break;
                    case 8:
                        if (this.animation.frameChanged) {
                            this.setState((short)9);
                            this.setVariant(9);
                        }
                        break;
                    case 9:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initLunge() {
        this.values[8] = this.getTypeValue(0);
        this.setStats((short)200, (short)150, (short)120);
        Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][8], this.values[8]);
        this.behaviourMode = this.getTypeValue(2);
    }

    /**
     * Only dying state 7 ignores new hits, so a hit during the close attack (state 8) still
     * switches to the hurt state.
     */
    private void updateLunge() {
        this.checkHitOnPlayer();
        if (this.active && this.state != 7) {
            this.active = false;
            if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
                this.health = 0;
            }

            if (this.isMoving()) {
                this.setVariant(6);
            } else {
                this.setVariant(1);
            }

            this.setState((short)1);
        }

        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        if (this.isLoopCountAtLeast(1) && !this.isOffScreen(0)) {
                            if (!this.isFacing(Engine.Game.GameCore.currentPanel)) {
                                this.toggleFacing();
                            }

                            // The player's body (box 0) is tested against this boss's attack box
                            // (box 1). Overlap starts the close attack in state 8; otherwise the
                            // boss jumps from state 3.
                            Engine.Game.GameCore.currentPanel.getBounds(0, bounds);
                            this.getBounds(1, otherBounds);
                            if (Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds)) {
                                this.setState((short)8);
                                this.setVariant(8);
                            } else {
                                this.setState((short)3);
                                this.setVariant(3);
                            }
                        }
                        break;
                    case 1:
                        if (this.animation.frameChanged) {
                            if (this.isMoving()) {
                                this.setState((short)4);
                                this.setVariant(4);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                                this.faceToward(Engine.Game.GameCore.currentPanel);
                            }

                            if (this.health < 0 || Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
                                this.setState((short)7);
                                this.setVariant(7);
                            }
                        }
                        break;
                    case 3:
                        if (this.isMoving() && (this.velY == 0 || this.animation.frameChanged)) {
                            this.setState((short)4);
                            this.setVariant(4);
                        }
                        break;
                    case 4:
                        if (!this.isMoving()) {
                            this.setState((short)5);
                            this.setVariant(5);
                            this.ignoreBlock = false;
                        }
                        break;
                    case 5:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 7:
                        if (this.animation.getFrameIndex() == 1) {
                            Boss spawned;
                            (spawned = (Boss)Engine.Game.GameCore.spawnObject(6, 0, -1, this.xPos, this.yPos, this.layer)).copyFrom(this);
                            spawned.setState((short)1);
                            // setValueFromPercent(50) is called on the new object before its
                            // health is set from this boss's values[1].
                            spawned.setValueFromPercent(50);
                            spawned.maxHealth = spawned.health = (short)this.values[1];
                            spawned.setFlag(64);
                            spawned.animation.setFrameIndex(this.animation.getFrameIndex(), false);
                            this.spawnDrops();
                        }

                        if (this.animation.frameChanged) {
                            this.notifyWorld(false);
                            ++Player2.killCounts[3];
                        }
                        break;
                    case 8:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initWait() {
        this.values[8] = this.getTypeValue(0);
        this.setStats((short)200, (short)120, (short)90);
        // waitLoops is the formula result with 8 fraction bits dropped. It is used as the frame
        // count to wait before acting.
        this.waitLoops = Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][8], this.values[8]) >> 8;
        this.behaviourMode = this.getTypeValue(2);
    }

    /**
     * The hit reaction has no state guard, so a hit in any state, including death state 2,
     * restarts hurt state 1.
     */
    private void updateWait() {
        this.checkHitOnPlayer();
        if (this.active) {
            this.active = false;
            if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
                this.health = 0;
            }

            if (this.isMoving()) {
                this.setVariant(6);
            } else {
                this.setVariant(1);
            }

            this.setState((short)1);
        }

        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        if (this.isLoopCountAtLeast(this.waitLoops) && !this.isOffScreen(0)) {
                            if (!this.isFacing(Engine.Game.GameCore.currentPanel)) {
                                this.toggleFacing();
                            }

                            this.setState((short)3);
                            this.setVariant(3);
                        }
                        break;
                    case 1:
                        if (this.animation.frameChanged) {
                            if (this.isMoving()) {
                                this.setState((short)4);
                                this.setVariant(4);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                                this.faceToward(Engine.Game.GameCore.currentPanel);
                            }

                            // Health below 0 after the hurt animation leads to state 2, where the
                            // boss splits.
                            if (this.health < 0) {
                                this.setState((short)2);
                                this.setVariant(2);
                            }
                        }
                        break;
                    // On death this kind leaves two type 6 objects. The first is placed 1000
                    // fixed-point units (just under 4 pixels) to the right on the same layer. The
                    // second copies the first, sits two layers behind and is turned the other way.
                    // Both start in jump state 3 with flag 64, and no explosion effect is spawned.
                    case 2:
                        if (this.animation.frameChanged) {
                            GameObject first = Engine.Game.GameCore.spawnObject(6, 0, -1, this.xPos + 1000, this.yPos, this.layer);
                            GameObject second = Engine.Game.GameCore.spawnObject(6, 0, -1, this.xPos, this.yPos, this.layer - 2);
                            first.toggleFacing();
                            first.copyFrom(this);
                            first.setState((short)3);
                            first.setVariant(3);
                            first.setValueFromPercent(50);
                            first.setFlag(64);
                            second.copyFrom(first);
                            second.toggleFacing();
                            second.setState((short)3);
                            second.setVariant(3);
                            second.setValueFromPercent(100);
                            second.setFlag(64);
                            // The boss is removed before its drops are rolled, and the kill is
                            // counted last, under index 4.
                            this.notifyWorld(false);
                            this.spawnDrops();
                            ++Player2.killCounts[4];
                        }
                        break;
                    case 3:
                        if (this.isMoving() && (this.velY == 0 || this.animation.frameChanged)) {
                            this.setState((short)4);
                            this.setVariant(4);
                        }
                        break;
                    case 4:
                        if (!this.isMoving()) {
                            this.setState((short)5);
                            this.setVariant(5);
                            this.ignoreBlock = false;
                        }
                        break;
                    case 5:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initFly() {
        // Only a typeIndex of -1 gets the extra animation (18, 5). update positions it 3 pixels
        // above the object each frame, and a hit in variant 1 drops it.
        if (this.typeIndex == -1) {
            this.altAnimation = new Engine.Game.Animation.AnimationPlayer(18, 5);
            this.altAnimation.setFlags(20);
        }

        this.ignoreBlock = false;
        this.stepFalling();
    }

    private void updateFly() {
        // counter cycles through 0 to 4.
        ++this.counter;
        this.counter %= 5;
        // Here ignoreBlock marks a drop in progress. The first frame with moveState 1 zeroes
        // vertical speed, sets gravity and sets the flag. While it is set, the object steps every
        // frame until moveState 2 ends the drop and switches it to variant 2 (unless it is in
        // variant 1).
        if (this.moveState == 1 && !this.ignoreBlock) {
            this.velY = 0;
            this.accelY = 1024;
            this.ignoreBlock = true;
        } else {
            if (this.ignoreBlock) {
                if (this.moveState == 2) {
                    if (this.animation.getVariant() != 1) {
                        this.setVariant(2);
                    }

                    this.ignoreBlock = false;
                } else {
                    this.step();
                }
            } else {
                // Outside a drop, behaviour follows the animation variant. Variant 0 becomes 1
                // after frameChanged. Variant 1 moves and reacts to a hit by going to variant 2.
                // Variants 2, 3 and 5 remove the object after frameChanged.
                switch (this.animation.getVariant()) {
                    case 0:
                        if (this.animation.frameChanged) {
                            this.setVariant(1);
                        }
                        break;
                    case 1:
                        if (this.active) {
                            this.active = false;
                            this.setVariant(2);
                            this.altAnimation = null;
                        }

                        this.step();
                        break;
                    case 2:
                        if (this.animation.frameChanged) {
                            this.notifyWorld(false);
                        }
                        break;
                    case 3:
                    case 5:
                        if (this.animation.frameChanged) {
                            this.notifyWorld(false);
                        }
                }

                // Objects in variants 4 and 5 cannot be hit.
                if (this.animation.getVariant() != 4 && this.animation.getVariant() != 5) {
                    this.checkHitByPlayer();
                }

            }
        }
    }

    private void initBar() {
        this.getBounds(0, bounds);
        // Box 0 gives the width of one tile and the top line of the bar. The stage rectangle for
        // this typeIndex gives the full length.
        this.barTileWidth = bounds[2] - bounds[0];
        this.barY = bounds[1];
        Engine.Game.GameCore.getStageRect(this.typeIndex, bounds);
        int rawWidth;
        this.barWidth = (rawWidth = bounds[2] - bounds[0]) - rawWidth % 16;
    }

    /**
     * The catch area runs from the left edge of box 0 to barWidth pixels to the right of it, and
     * vertically from just below barY down to the bottom of box 0.
     */
    private void updateBar() {
        this.getBounds(0, bounds);
        short left = bounds[0];
        int right = bounds[0] + this.barWidth;
        // Without flag 64 the bar does nothing, and it also leaves Player2.barY unchanged.
        if (!this.hasFlag(64)) {
            return;
        }

        if (Engine.Game.GameCore.currentPanel.xPos >> 8 >= left && Engine.Game.GameCore.currentPanel.xPos >> 8 <= right && Engine.Game.GameCore.currentPanel.yPos >> 8 > this.barY && Engine.Game.GameCore.currentPanel.yPos >> 8 <= bounds[3]) {
            int savedX = Engine.Game.GameCore.currentPanel.xPos;
            int barPixelY = this.barY << 8;
            // In sequence 0 the player is caught only if it is not already in state 12 and is not
            // moving up.
            if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 0) {
                if (Engine.Game.GameCore.currentPanel.getState() != 12 && Engine.Game.GameCore.currentPanel.velY >= 0) {
                    Engine.Game.GameCore.currentPanel.setAnimationVariant(15);
                    Engine.Game.GameCore.currentPanel.setState((short)12);
                    Engine.Game.GameCore.currentPanel.accelY = -1024;
                    // Player2.barY holds barY while the player is held on the bar, barY + 1 after
                    // the sequence-3 case, and -1 after leaving the area. The sequence-3 branch
                    // acts only when Player2.barY is -1.
                    Player2.barY = this.barY;
                    Engine.Game.GameCore.spawnObject(31, 4, -1, savedX, barPixelY, 5);
                }
            } else if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 2) {
                // Sequence 2 is first reset to sequence 0, then caught without further tests, and
                // an extra effect (type 21) is spawned.
                Engine.Game.GameCore.currentPanel.animation.setSequence(0);
                Engine.Game.GameCore.spawnObject(21, 0, -1, Engine.Game.GameCore.currentPanel.xPos, Engine.Game.GameCore.currentPanel.yPos, Engine.Game.GameCore.currentPanel.layer - 1);
                Engine.Game.GameCore.currentPanel.setAnimationVariant(15);
                Engine.Game.GameCore.currentPanel.setState((short)12);
                Engine.Game.GameCore.currentPanel.accelY = -1024;
                Player2.barY = this.barY;
                Engine.Game.GameCore.spawnObject(31, 4, -1, savedX, barPixelY, 5);
            } else if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 3 && Player2.barY == -1) {
                Engine.Game.GameCore.currentPanel.setVariant(0);
                Engine.Game.GameCore.currentPanel.setState((short)0);
                // In sequence 3 the player is placed one pixel below barY. Writing barY + 1 into
                // Player2.barY stops this branch from repeating while the player stays in the
                // area.
                Engine.Game.GameCore.currentPanel.yPos = this.barY + 1 << 8;
                Player2.barY = this.barY + 1;
            }

        } else {
            Player2.barY = -1;
        }
    }

    /**
     * Draws one copy of the animation per tile, moving xPos right by barTileWidth after each copy.
     * It then advances the shared animation once and restores xPos. Example: with barWidth 144 and
     * 16-pixel tiles, nine copies are drawn at pixel offsets 0 to 128.
     */
    private void animate(int frameIndex, boolean redraw) {
        int savedX = this.xPos;

        for(int step = 0; step < this.barWidth / this.barTileWidth; ++step) {
            // Flag bit 1 is tested on every pass. Nothing in the loop changes flags, so when the
            // bit is set the method returns on the first pass, before any move, and the animation
            // does not advance that frame.
            if ((this.flags & 1) != 0) {
                return;
            }

            this.syncAnimation(frameIndex);
            if (redraw) {
                this.animation.drawFrame();
            }

            // Frame offsets are reloaded for each tile while the frame index is non-zero and the
            // first loop has not completed.
            if (this.animation.getFrameIndex() != 0 && !this.isLoopCountAtLeast(1)) {
                this.loadFrameOffsets();
            }

            this.xPos += this.barTileWidth << 8;
        }

        this.animation.advanceFrame();
        this.xPos = savedX;
    }

    private void updateChain() {
        // visible is true only on the first call. The link then hides itself, sets flag 1 and,
        // when its typeIndex is positive, spawns the other links.
        if (this.visible) {
            this.visible = false;
            this.setFlag(1);
            this.setVariant(0);
            if (this.typeIndex > 0) {
                Engine.Game.GameCore.getStageRect(this.typeIndex, bounds);
                int width = bounds[2] - bounds[0];
                this.getBounds(0, otherBounds);
                int segWidth = otherBounds[2] - otherBounds[0];
                // The chain length is the stage rectangle's width divided by one link's box width,
                // rounded down. Width 100 with 20-pixel links gives 5, so 4 links are spawned at
                // offsets 20, 40, 60 and 80 and their uids stored in spriteData. The rectangle
                // must be at least one link wide, or the array size is negative; a link width of 0
                // throws ArithmeticException.
                int segCount = width / segWidth;
                this.spriteData = new short[segCount - 1];

                for(int index = 1; index < segCount; ++index) {
                    GameObject link = Engine.Game.GameCore.spawnRelative(67, 0, this, segWidth * index, 0, 0);
                    this.spriteData[index - 1] = link.uid;
                }
            }
        }

        // The link reacts only while the player is in animation sequence 3, tracking overlap
        // between the player's box 0 and its own box 0.
        if (Engine.Game.GameCore.currentPanel.animation.getSequence() == 3) {
            Engine.Game.GameCore.currentPanel.getBounds(0, bounds);
            this.getBounds(0, otherBounds);
            switch (this.animation.getVariant()) {
                case 0:
                    // Flag 1 marks a link waiting to be touched. Overlap clears the flag, and on a
                    // later frameChanged the link moves to variant 1.
                    if (this.hasFlag(1)) {
                        if (Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds)) {
                            this.clearFlag(1);
                        }
                        return;
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(1);
                        return;
                    }
                    break;
                // Variant 1 holds while the player overlaps and changes to variant 2 when contact
                // ends. Variant 2 then returns to variant 0 and sets flag 1 again.
                case 1:
                    if (!Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds)) {
                        this.setVariant(2);
                        return;
                    }
                    break;
                case 2:
                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setFlag(1);
                    }
            }
        }
    }

    private void initBasic() {
        this.values[8] = this.getTypeValue(0);
        // Only attack is loaded here. Health, defence and behaviourMode use their defaults except
        // behaviourMode, so these types are never damaged by takeHit paths.
        this.values[4] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][2], this.values[8]) >> 8);
        this.behaviourMode = this.getTypeValue(2);
    }

    /**
     * A fixed four-state cycle using variants 3, 0, 1 and 2. State 1 waits type value 4 loops and
     * state 3 waits type value 3 loops. Only states 2 and 3 test the attack box against the
     * player, and this kind has no hit test against itself and no step() call.
     */
    private void updateBasic() {
        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        if (this.animation.frameChanged) {
                            this.setState((short)1);
                            this.setVariant(3);
                        }
                        break;
                    case 1:
                        if (this.isLoopCountAtLeast(this.getTypeValue(4))) {
                            this.setState((short)2);
                            this.setVariant(0);
                        }
                        break;
                    case 2:
                        this.checkHitOnPlayer();
                        if (this.animation.frameChanged) {
                            this.setState((short)3);
                            this.setVariant(1);
                        }
                        break;
                    case 3:
                        this.checkHitOnPlayer();
                        if (this.isLoopCountAtLeast(this.getTypeValue(3))) {
                            this.setState((short)0);
                            this.setVariant(2);
                        }
                }
        }

    }

    private void initBurst() {
        this.values[8] = this.getTypeValue(0);
        // maxHealth stays 0, so no health bar is drawn. Damage is the attack minus a defence of 1,
        // at least 1, so a hit dealing exactly 1 leaves health at 0, which updateBurst treats as
        // alive.
        this.values[0] = 1;
        this.values[4] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][2], this.values[8]) >> 8);
        this.values[5] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][3], this.values[8]) >> 8);
        this.values[9] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][5], this.values[8]) >> 8);
        this.health = 1;
        // Attack is triple the table value, and experience is 10% of the formula-5 value.
        this.attackPower = (short)(this.values[4] * 300 / 100);
        this.defense = 1;
        this.experience = (short)(this.values[9] * 10 / 100);
        this.behaviourMode = this.getTypeValue(2);
    }

    /**
     * Nothing in this class restores health, so after its first death the object keeps cycling.
     * State 4 waits 40 ticks, because health is still below 0, and then returns to state 0. Any
     * later hit sends it straight back to state 3. accumulateXp is not called again, because
     * health was already below zero before that hit.
     */
    private void updateBurst() {
        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        if (this.animation.frameChanged) {
                            this.setState((short)1);
                            this.setVariant(0);
                        }
                        break;
                    // State 1 is the only state that touches the player and can be hit. The hit is
                    // read in the same frame it is found.
                    case 1:
                        this.checkHitOnPlayer();
                        this.checkHitByPlayer();
                        if (this.active) {
                            this.setState((short)2);
                            this.setVariant(1);
                            this.active = false;
                        }
                        break;
                    case 2:
                        if (this.animation.frameChanged) {
                            if (this.health < 0) {
                                this.setState((short)3);
                                this.setVariant(2);
                            } else {
                                this.setState((short)1);
                                this.setVariant(0);
                            }
                        }
                        break;
                    case 3:
                        if (this.animation.frameChanged) {
                            this.setState((short)4);
                            this.setVariant(3);
                        }
                        break;
                    case 4:
                        ++this.idleTicks;
                        // An object that is still alive leaves state 4 at once; a dead one leaves
                        // after 40 frames.
                        if (this.health > 0 || this.idleTicks >= 40) {
                            this.idleTicks = 0;
                            this.setState((short)0);
                            this.setVariant(4);
                        }
                }
        }

    }

    private void initRush() {
        // Stats and patrol limits are set only for a positive typeIndex; otherwise they keep their
        // defaults. updatePounce's state 7 spawns a type 100 object and then copies itself into
        // it.
        if (this.typeIndex > 0) {
            this.leftRange = this.getTypeValue(3) << 8;
            this.rightRange = this.getTypeValue(4) << 8;
            this.values[8] = this.getTypeValue(0);
            this.setStats((short)150, (short)150, (short)90);
        }

    }

    private void updateRush() {
        this.accelY = 1024;
        this.checkHitOnPlayer();
        // Hurt state 5 and death state 6 are the only states that ignore a new hit.
        if (this.active && this.state != 5 && this.state != 6) {
            this.setState((short)5);
            this.setVariant(5);
            this.active = false;
        }

        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        Engine.Game.GameCore.currentPanel.getBounds(0, otherBounds);
                        this.getBounds(2, bounds);
                        int playerNear;
                        // This compares raw fixed-point xPos values, so 32 is one-eighth of a
                        // pixel. In practice playerNear is 1 only when the player is almost exactly
                        // on top of the boss.
                        if ((playerNear = Engine.Tools.MathUtil.abs(Engine.Game.GameCore.currentPanel.xPos - this.xPos)) < 32) {
                            playerNear = 1;
                        } else {
                            playerNear = 0;
                        }

                        // Decisions are made only on frameChanged while the player's body overlaps
                        // box 2. A player almost on top of the boss makes it attack (state 3)
                        // inside its patrol range, or walk back to its start (state 7) outside it.
                        // Otherwise the boss starts a patrol (state 4) if it stands between the
                        // left limit and its start, and attacks if not.
                        if (this.animation.frameChanged && Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds)) {
                            if (playerNear != 0) {
                                if (this.xPos >= this.getStartX() - this.leftRange && this.xPos <= this.getStartX() + this.rightRange) {
                                    this.setState((short)3);
                                    this.setVariant(3);
                                } else {
                                    this.setState((short)7);
                                    this.setVariant(7);
                                }
                            } else if (this.xPos >= this.getStartX() - this.leftRange && this.xPos <= this.getStartX()) {
                                this.setState((short)4);
                                this.setVariant(4);
                            } else {
                                this.setState((short)3);
                                this.setVariant(3);
                            }
                        }
                        break;
                    // State 1 walks until the boss reaches or passes either patrol limit.
                    case 1:
                        if (this.xPos <= this.getStartX() - this.leftRange || this.xPos >= this.getStartX() + this.rightRange) {
                            this.setState((short)2);
                            this.setVariant(2);
                        }
                        break;
                    case 2:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 3:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 4:
                        if (this.animation.frameChanged) {
                            this.setState((short)1);
                            this.setVariant(1);
                        }
                        break;
                    case 5:
                        if (this.animation.frameChanged) {
                            if (this.health < 0) {
                                this.setState((short)6);
                                this.setVariant(6);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                            }
                        }
                        break;
                    case 6:
                        if (this.animation.frameChanged) {
                            this.notifyWorld(false);
                            ++Player2.killCounts[7];
                            Engine.Game.GameCore.spawnObject(31, 5, -1, this.xPos, this.yPos, this.layer - 1);
                            Engine.Game.GameCore.currentPanel.copyFrom(this);
                            this.spawnDrops();
                        }
                        break;
                    case 7:
                        // State 7 holds until xPos equals getStartX() exactly, in fixed point.
                        if (this.xPos == this.getStartX()) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initPounce() {
        this.leftRange = this.getTypeValue(3) << 8;
        this.rightRange = this.getTypeValue(4) << 8;
        this.values[8] = this.getTypeValue(0);
        this.setStats((short)200, (short)200, (short)120);
    }

    /**
     * Works like updateRush, except that the near test uses <= 32, a near player outside the range
     * leads to state 8, and death goes through state 7.
     */
    private void updatePounce() {
        this.accelY = 1024;
        this.checkHitOnPlayer();
        if (this.active && this.state != 5 && this.state != 6) {
            this.setState((short)5);
            this.setVariant(5);
            this.active = false;
        }

        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        Engine.Game.GameCore.currentPanel.getBounds(0, otherBounds);
                        this.getBounds(2, bounds);
                        int playerNear;
                        if ((playerNear = Engine.Tools.MathUtil.abs(Engine.Game.GameCore.currentPanel.xPos - this.xPos)) <= 32) {
                            playerNear = 1;
                        } else {
                            playerNear = 0;
                        }

                        if (this.animation.frameChanged && Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds)) {
                            if (playerNear != 0) {
                                if (this.xPos >= this.getStartX() - this.leftRange && this.xPos <= this.getStartX() + this.rightRange) {
                                    this.setState((short)3);
                                    this.setVariant(3);
                                } else {
                                    this.setState((short)8);
                                    this.setVariant(8);
                                }
                            } else if (this.xPos >= this.getStartX() - this.leftRange && this.xPos <= this.getStartX()) {
                                this.setState((short)4);
                                this.setVariant(4);
                            } else {
                                this.setState((short)3);
                                this.setVariant(3);
                            }
                        }
                        break;
                    case 1:
                        if (this.xPos <= this.getStartX() - this.leftRange || this.xPos >= this.getStartX() + this.rightRange) {
                            this.setState((short)2);
                            this.setVariant(2);
                        }
                        break;
                    case 2:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 3:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 4:
                        if (this.animation.frameChanged) {
                            this.setState((short)1);
                            this.setVariant(1);
                        }
                        break;
                    case 5:
                        if (this.animation.frameChanged) {
                            if (this.health < 0) {
                                this.setState((short)7);
                                this.setVariant(7);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                            }
                        }
                        break;
                    case 6:
                        if (this.animation.frameChanged) {
                            this.notifyWorld(false);
                            Engine.Game.GameCore.spawnObject(31, 5, -1, this.xPos, this.yPos, this.layer - 1);
                            ++Player2.killCounts[9];
                            this.spawnDrops();
                        }
                        break;
                    // Instead of dying here, the boss becomes a type 100 object copied from
                    // itself, started in state 5 with setValueFromPercent(50) and flag 64. It then
                    // removes itself with no drops and no kill counted. updateRush's state 5 sends
                    // that object to state 6 if its health is below 0, or to state 0 otherwise.
                    case 7:
                        if (this.animation.frameChanged) {
                            GameObject spawned;
                            (spawned = Engine.Game.GameCore.spawnObject(100, 0, -1, this.xPos, this.yPos, this.layer)).copyFrom(this);
                            spawned.setState((short)5);
                            spawned.setValueFromPercent(50);
                            spawned.setFlag(64);
                            this.notifyWorld(false);
                        }
                        break;
                    case 8:
                        if (this.xPos == this.getStartX()) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initSpin() {
        this.leftRange = this.getTypeValue(3) << 8;
        this.rightRange = this.getTypeValue(4) << 8;
        this.values[8] = this.getTypeValue(0);
        this.setStats((short)100, (short)120, (short)80);
    }

    /**
     * Follows updateRush's structure, with patrolStarts changing what happens when the player is
     * not near.
     */
    private void updateSpin() {
        this.accelY = 1024;
        this.checkHitOnPlayer();
        if (this.active && this.state != 5 && this.state != 6) {
            this.setState((short)5);
            this.setVariant(5);
            this.active = false;
        }

        switch (this.behaviourMode) {
            case 20:
                switch (this.state) {
                    case 0:
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        Engine.Game.GameCore.currentPanel.getBounds(0, otherBounds);
                        this.getBounds(2, bounds);
                        int playerNear;
                        if ((playerNear = Engine.Tools.MathUtil.abs(Engine.Game.GameCore.currentPanel.xPos - this.xPos)) <= 32) {
                            playerNear = 1;
                        } else {
                            playerNear = 0;
                        }

                        if (this.animation.frameChanged && Engine.Tools.MathUtil.rectsOverlap(bounds, otherBounds)) {
                            if (playerNear != 0) {
                                if (this.xPos >= this.getStartX() - this.leftRange && this.xPos <= this.getStartX() + this.rightRange) {
                                    this.setState((short)3);
                                    this.setVariant(3);
                                }

                                // The two range tests are separate ifs. Exactly on a patrol limit
                                // both hold, and state 8 (walk back) wins because it is set
                                // second.
                                if (this.xPos <= this.getStartX() - this.leftRange || this.xPos >= this.getStartX() + this.rightRange) {
                                    this.setState((short)8);
                                    this.setVariant(8);
                                }
                            } else if (this.xPos >= this.getStartX() - this.leftRange && this.xPos <= this.getStartX()) {
                                this.setState((short)4);
                                this.setVariant(4);
                                // patrolStarts counts patrol starts. Once it is non-zero,
                                // far-from-player idles go to attack or walk instead of the state
                                // 7 to 9 sequence.
                                ++this.patrolStarts;
                            } else if (this.patrolStarts != 0) {
                                // After the first patrol, a boss to the right of its start attacks
                                // and one to the left of it walks.
                                if (this.xPos > this.getStartX()) {
                                    this.setState((short)3);
                                    this.setVariant(3);
                                } else {
                                    this.setState((short)1);
                                    this.setVariant(1);
                                }
                            } else {
                                // Before any patrol, the boss plays the state 7 and state 9
                                // animations and then goes back to idle.
                                this.setState((short)7);
                                this.setVariant(7);
                            }
                        }
                        break;
                    case 1:
                        if (this.xPos <= this.getStartX() - this.leftRange || this.xPos >= this.getStartX() + this.rightRange) {
                            this.setState((short)2);
                            this.setVariant(2);
                        }
                        break;
                    case 2:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 3:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 4:
                        if (this.animation.frameChanged) {
                            this.setState((short)1);
                            this.setVariant(1);
                        }
                        break;
                    case 5:
                        if (this.animation.frameChanged) {
                            if (this.health < 0) {
                                this.setState((short)6);
                                this.setVariant(6);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                            }
                        }
                        break;
                    case 6:
                        if (this.animation.frameChanged) {
                            this.notifyWorld(false);
                            Engine.Game.GameCore.spawnObject(31, 5, -1, this.xPos, this.yPos, this.layer - 1);
                            ++Player2.killCounts[8];
                            this.spawnDrops();
                        }
                        break;
                    case 7:
                        if (this.animation.frameChanged) {
                            this.setState((short)9);
                            this.setVariant(9);
                        }
                        break;
                    case 8:
                        if (this.xPos == this.getStartX()) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                        break;
                    case 9:
                        if (this.animation.frameChanged) {
                            this.setState((short)0);
                            this.setVariant(0);
                        }
                }
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initPhase() {
        this.values[8] = this.getTypeValue(0);
        this.values[1] = 1;
        this.values[0] = 1;
        this.values[4] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][2], this.values[8]) >> 8);
        this.values[9] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][3], this.values[8]) >> 8);
        this.behaviourMode = this.getTypeValue(2);
        // values[0] is 1, so health = 1 * 1 / 100 = 0 and maxHealth is 0: the boss starts at 0
        // health and shows no bar.
        this.maxHealth = this.health = (short)(this.values[0] * 1 / 100);
        this.attackPower = (short)(this.values[4] * 300 / 100);
        // Experience is half the column 3 value; for example, 80 gives 40.
        this.experience = (short)(this.values[9] * 50 / 100);
        // The sprite faces the other way, as for event actor 52.
        this.facingRight = false;
        this.state = 0;
    }

    /**
     * checkHitByPlayer and step() run for every behaviourMode; only the state machine needs 20.
     * Any accepted hit sends the boss to state 4 with variant 6, whatever its health.
     */
    private void updatePhase() {
        switch (this.behaviourMode) {
            case 20:
                this.checkHitOnPlayer();
                if (this.active) {
                    this.setState((short)4);
                    this.setVariant(6);
                    this.active = false;
                }

                switch (this.state) {
                    case 0:
                        // Back from state 3 (prevState 3) the boss waits 20 ticks and then resets the counter.
                        if (this.prevState == 3) {
                            ++this.counter;
                            if (this.counter >= 20) {
                                this.setState((short)0);
                                this.counter = 0;
                            }
                            break;
                        }

                        // 61440 is 240 << 8. Within that distanceTo(null) the boss turns and
                        // starts approaching in state 1.
                        if (this.distanceTo(null) <= 61440) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.setState((short)1);
                            this.setVariant(0);
                        }
                        break;
                    case 1:
                        // The boss stops to shoot at 16384 (64 << 8) or closer, and reverses velX
                        // at 61440 or farther.
                        if (this.distanceTo(null) <= 16384) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.setState((short)2);
                            this.setVariant(1);
                        }

                        if (this.distanceTo(null) >= 61440) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.velX = -this.velX;
                        }
                        break;
                    case 2:
                        // Within 80 pixels vertically (20480 = 80 << 8), or after 8 frames, the
                        // boss fires. lastShotTime is static, so the 15-unit hasElapsed wait is
                        // shared by all of these bosses.
                        if (Engine.Tools.MathUtil.abs(this.yPos - Engine.Game.GameCore.currentPanel.yPos) > 20480 && !this.isLoopCountAtLeast(8)) {
                            break;
                        }

                        // Firing records the shared lastShotTime and spawns a type 120 object
                        // owned by this boss, two layers behind it.
                        this.setState((short)3);
                        this.setVariant(3);
                        lastShotTime = Engine.Tools.MathUtil.currentTime();
                        ((Monster)Engine.Game.GameCore.spawnObject(120, 4, -1, this.xPos, this.yPos, this.layer - 2)).owner = this;
                        break;
                    case 3:
                        // State 3 waits until the boss is off screen or 15 time units have passed
                        // since lastShotTime. It then turns to the player and goes back to state
                        // 0.
                        if (!this.isOffScreen(0) && !Engine.Tools.MathUtil.hasElapsed(lastShotTime, 15)) {
                            break;
                        }

                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        this.setState((short)0);
                        this.setVariant(0);
                        break;
                    case 4:
                        // Death waits for moveState 2 before the explosion, the drops and the kill
                        // under index 10.
                        if (this.moveState == 2) {
                            Engine.Game.GameCore.spawnObject(31, 5, -1, this.xPos, this.yPos, this.layer - 1);
                            this.notifyWorld(false);
                            this.spawnDrops();
                            ++Player2.killCounts[10];
                        }
                        break;
                }
                break;
        }

        this.checkHitByPlayer();
        this.step();
    }

    private void initProjectile() {
        this.values[8] = this.getTypeValue(0);
        // Stats differ by kind: 113 and 115 use 50/100/80 percent, 116 uses 100/200/80 and 118
        // uses 30/400/10. dropRow was already set by the constructor.
        switch (this.animIndex) {
            case 113:
                this.setStats((short)50, (short)100, (short)80);
                break;
            case 115:
                this.setStats((short)50, (short)100, (short)80);
                break;
            case 116:
                this.setStats((short)100, (short)200, (short)80);
                break;
            case 118:
                this.setStats((short)30, (short)400, (short)10);
        }

        this.waitLoops = Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][8], this.values[8]) >> 8;
        this.behaviourMode = this.getTypeValue(2);
    }

    /**
     * State 0 waits 4 loops, 1 closes in, 2 teleports next to the player, 3 and 4 wind up and
     * fire, 5 recovers, 7 is hurt and 8 is death.
     */
    private void updateProjectile() {
        switch (this.behaviourMode) {
            case 20:
                // A hit moves the boss to hurt state 7 from any state except death state 8.
                if (this.active && this.state != 8) {
                    this.setState((short)7);
                    this.setVariant(7);
                    this.active = false;
                }

                this.checkHitOnPlayer();
                switch (this.state) {
                    case 0:
                        if (this.isLoopCountAtLeast(4)) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.setVariant(1);
                            this.setState((short)1);
                        }
                        break;
                    case 1:
                        // 30720 is 120 << 8. Within that horizontal distance the boss starts its
                        // teleport animation.
                        if (Engine.Tools.MathUtil.abs(this.xPos - Engine.Game.GameCore.currentPanel.xPos) <= 30720) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.setVariant(3);
                            this.setState((short)2);
                        }
                        break;
                    case 2:
                        if (this.animation.frameChanged) {
                            if (this.animIndex == 118) {
                                // The new x is offset from the player on the side given by the
                                // player's flag 4: 8192 (32 << 8) for type 118 and 16384 (64 << 8)
                                // for the others, plus a random shift of up to 8192 either way.
                                // The new y is 8192 above the player. Example for type 113 with
                                // flag 4 clear and the player at 256000: 256000 - 16384 = 239616,
                                // then anything from 231424 to 247808.
                                this.xPos = Engine.Game.GameCore.currentPanel.xPos - (Engine.Game.GameCore.currentPanel.hasFlag(4) ? -8192 : 8192);
                            } else {
                                this.xPos = Engine.Game.GameCore.currentPanel.xPos - (Engine.Game.GameCore.currentPanel.hasFlag(4) ? -16384 : 16384);
                            }

                            this.xPos += Engine.Tools.MathUtil.randomInRange(-8192, 8192);
                            this.yPos = Engine.Game.GameCore.currentPanel.yPos - 8192;
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            this.setVariant(4);
                            this.setState((short)3);
                        }
                        break;
                    case 3:
                        if (this.animation.frameChanged) {
                            this.setVariant(5);
                            this.setState((short)4);
                        }
                        break;
                    case 4:
                        if (this.isLoopCountAtLeast(4)) {
                            this.setVariant(6);
                            this.setState((short)5);
                            // Types 113, 115 and 116 each fire their own object (121, 122 or 123),
                            // owned by this boss and offset 32, 24 or 16 pixels to the side given
                            // by this boss's flag 4. Type 118 fires nothing.
                            switch (this.animIndex) {
                                case 113:
                                    ((Monster)Engine.Game.GameCore.spawnRelative(121, 9, this, this.hasFlag(4) ? -32 : 32, 0, -2)).owner = this;
                                    break;
                                case 115:
                                    ((Monster)Engine.Game.GameCore.spawnRelative(122, 9, this, this.hasFlag(4) ? -24 : 24, 0, -2)).owner = this;
                                    break;
                                case 116:
                                    ((Monster)Engine.Game.GameCore.spawnRelative(123, 9, this, this.hasFlag(4) ? -16 : 16, -3, -2)).owner = this;
                            }
                        }
                        break;
                    case 5:
                        // Type 118 removes itself after this animation, with no drops and no kill
                        // counted. The other kinds wait 4 loops and return to state 0.
                        if (this.animIndex == 118 && this.animation.frameChanged) {
                            this.notifyWorld(false);
                            break;
                        }

                        if (this.isLoopCountAtLeast(4)) {
                            this.setVariant(0);
                            this.setState((short)0);
                        }
                        break;
                    case 6:
                        if (this.isLoopCountAtLeast(3)) {
                            this.setVariant(0);
                            this.setState((short)0);
                        }
                        break;
                    case 7:
                        if (this.animation.frameChanged) {
                            if (this.health < 0) {
                                this.setState((short)8);
                                this.setVariant(8);
                            } else {
                                this.setState((short)0);
                                this.setVariant(0);
                            }
                        }
                        break;
                    case 8:
                        if (this.animation.frameChanged) {
                            Engine.Game.GameCore.spawnObject(31, 5, -1, this.xPos, this.yPos, this.layer - 1);
                            this.notifyWorld(false);
                            // The kill index for each kind equals its dropRow: 113 uses 11, 115
                            // uses 12, 116 uses 14 and 118 uses 13.
                            switch (this.animIndex) {
                                case 113:
                                    ++Player2.killCounts[11];
                                    break;
                                case 115:
                                    ++Player2.killCounts[12];
                                    break;
                                case 116:
                                    ++Player2.killCounts[14];
                                    break;
                                case 118:
                                    ++Player2.killCounts[13];
                            }

                            this.spawnDrops();
                        }
                }

                // Hit detection and movement run only when behaviourMode is 20. updateProjectile does
                // nothing at all for other values.
                this.checkHitByPlayer();
                this.step();
        }

    }

    /**
     * Like setStats, but it always uses row getTypeValue(1) with no -1 fallback. It takes experience
     * from type value 3, resets state and frame, and turns on the health bar.
     */
    private void setStatsFour(short healthPct, short attackPct, short defensePct, short experiencePct) {
        this.state = 0;
        this.setVariant(0);
        this.values[8] = this.getTypeValue(0);
        this.values[0] = this.values[1] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][4], this.values[8]) >> 8);
        this.values[4] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][2], this.values[8]) >> 8);
        this.values[5] = (short)(Engine.Game.Constants.GameDataTables.evaluateFormula(Engine.Game.Constants.GameDataTables.formulaRows[this.getTypeValue(1)][3], this.values[8]) >> 8);
        this.values[9] = this.getTypeValue(3);
        this.behaviourMode = this.getTypeValue(2);
        // Example: base health 400 at 1000% gives 4000. Products above 32767 wrap when cast to
        // short; base 1200 at 3000% is 36000, which becomes -29536.
        this.maxHealth = this.health = (short)(this.values[0] * healthPct / 100);
        this.attackPower = (short)(this.values[4] * attackPct / 100);
        this.defense = (short)(this.values[5] * defensePct / 100);
        // Example: type value 3 of 50 at 2000% gives 1000.
        this.experience = (short)(this.values[9] * experiencePct / 100);
        this.showHealthBar = true;
    }

    private void initGuard() {
        // Health 1000%, attack 300%, defence 150% of base, and experience 100% of type value 3.
        this.setStatsFour((short)1000, (short)300, (short)150, (short)100);
        // Event slot 60 is set to 1 when the guard is built.
        this.eventSlot = 60;
        Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 1;
        // getFlag(49, 1) above 5 sets eventUnlocked, which makes updateGuard call
        // notifyWorld(false).
        if (Engine.Game.Event.EventPlayer.getFlag(49, 1) > 5) {
            this.eventUnlocked = true;
        } else {
            this.eventUnlocked = false;
        }

    }

    private void updateGuard() {
        // Only behaviourMode 21 runs the guard logic.
        if (this.behaviourMode == 21) {
            // notifyWorld(false) does not end this call; the rest of the update still runs this
            // frame.
            if (this.eventUnlocked) {
                this.notifyWorld(false);
            }

            this.checkHitOnPlayer();
            // Health below 0 switches the boss to death state 80 from any state.
            if (this.health < 0 && this.state != 80) {
                this.setVariant(11);
                this.setState((short)80);
            }

            switch (this.state) {
                case 0:
                    if (this.isLoopCountAtLeast(2)) {
                        // On an even attackCount, with the boss's y less than the player's y plus
                        // 80 pixels (20480), the boss runs states 10, 20, 11 and 21. Otherwise it
                        // runs states 12 and 22, which fire a projectile.
                        if (this.attackCount % 2 != 1 && this.yPos < Engine.Game.GameCore.currentPanel.yPos + 20480) {
                            this.setVariant(3);
                            this.setState((short)10);
                        } else {
                            this.setVariant(3);
                            this.setState((short)12);
                        }
                    }
                    break;
                case 10:
                    if (this.animation.frameChanged) {
                        this.setVariant(1);
                        this.setState((short)20);
                    }
                    break;
                case 11:
                    if (this.animation.frameChanged) {
                        this.setVariant(2);
                        this.setState((short)21);
                    }
                    break;
                case 12:
                    if (this.animation.frameChanged) {
                        this.setVariant(4);
                        this.setState((short)22);
                    }
                    break;
                case 20:
                    if (this.animation.frameChanged) {
                        this.setVariant(3);
                        this.setState((short)11);
                    }
                    break;
                case 21:
                    // Only state 21 reacts to a hit, entering the stagger chain 30, 40, 50 and 70,
                    // which returns to 21 with attackCount reset. If the animation also reports
                    // frameChanged in the same frame, the move to state 0 below replaces that
                    // choice.
                    if (this.active) {
                        this.setState((short)30);
                        this.setVariant(5);
                        this.active = false;
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setState((short)0);
                        ++this.attackCount;
                    }
                    break;
                case 22:
                    // On frame 4 a type 127 object owned by this boss spawns at the centre of box
                    // 1. (left + right) << 7 is their average in fixed point, so edges 100 and 140
                    // give 30720, which is 120 << 8.
                    if (this.animation.getFrameIndex() == 4) {
                        this.getBounds(1, otherBounds);
                        ((Monster)Engine.Game.GameCore.spawnObject(127, 10, -1, otherBounds[0] + otherBounds[2] << 7, otherBounds[1] + otherBounds[3] << 7, this.layer - 2)).owner = this;
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setState((short)0);
                        ++this.attackCount;
                    }
                    break;
                case 30:
                    if (this.animation.frameChanged) {
                        this.setVariant(6);
                        this.setState((short)40);
                    }
                    break;
                case 40:
                    if (this.isLoopCountAtLeast(2)) {
                        this.setVariant(8);
                        this.setState((short)50);
                    }
                    break;
                // State 50 holds for 12 loops before moving to state 70.
                case 50:
                    if (this.isLoopCountAtLeast(12)) {
                        this.setVariant(10);
                        this.setState((short)70);
                    }

                    if (this.active && this.health < 0) {
                        this.setVariant(11);
                        this.setState((short)80);
                    }
                    break;
                case 70:
                    if (this.animation.frameChanged) {
                        this.setVariant(2);
                        this.setState((short)21);
                        this.attackCount = 0;
                    }
                    break;
                // Death sets event slot 60 to 3 and counts a kill under index 15; no drops are
                // rolled.
                case 80:
                    if (this.animation.frameChanged) {
                        this.notifyWorld(false);
                        ++Player2.killCounts[15];
                        Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 3;
                    }
            }

            // active is cleared before this frame's hit test, so a hit found by checkHitByPlayer
            // is seen by states 21 and 50 on the next frame.
            this.active = false;
            this.checkHitByPlayer();
            // This kind moves with move() rather than step().
            this.move();
        }
    }

    private void initRoll() {
        // Health 1500%, attack 180%, defence 90%, and experience 2000% of type value 3. The start state
        // is -1, so the first update moves to state 0.
        this.setStatsFour((short)1500, (short)180, (short)90, (short)2000);
        this.setState((short)-1);
        this.eventSlot = 61;
        // The boss counts as unlocked when event flag (49, 1) is above 8 and not exactly 14.
        if (Engine.Game.Event.EventPlayer.getFlag(49, 1) > 8 && Engine.Game.Event.EventPlayer.getFlag(49, 1) != 14) {
            this.eventUnlocked = true;
        } else {
            this.eventUnlocked = false;
        }

    }

    private void updateRoll() {
        // On the first update, an unlocked boss calls notifyWorld(false); otherwise event slot 61
        // is set to 1. In both cases the rest of the update still runs that frame.
        if (!this.introPlayed) {
            if (this.eventUnlocked) {
                this.notifyWorld(false);
            } else {
                Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 1;
            }

            this.introPlayed = true;
        }

        int dist;
        if (this.behaviourMode == 21) {
            // values[1] is base health, not the scaled maxHealth. With base 400 the boss starts at
            // 6000 and reports 2 only below 200.
            if (this.health < this.values[1] / 2) {
                Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 2;
            }

            this.checkHitOnPlayer();
            switch (this.state) {
                case -1:
                    this.setState((short)0);
                    break;
                // State 0 checks for death first, but a hit in the same frame replaces that with
                // the state 12 and 13 reaction. That reaction passes through state 2 back to state
                // 0, where death is checked again.
                case 0:
                    this.faceToward(Engine.Game.GameCore.currentPanel);
                    this.checkHitByPlayer();
                    if (this.health < 0) {
                        this.setVariant(13);
                        this.setState((short)14);
                    }

                    // When no hit landed, every fourth cycle (attackCount % 4 == 3) starts the
                    // charge in states 4 to 8. That charge ends in the state 9 to 11 sequence with
                    // attackCount reset. Otherwise the boss advances in state 1 after 2 loops.
                    if (this.active) {
                        this.setVariant(3);
                        this.setState((short)12);
                        this.active = false;
                    } else if (this.attackCount % 4 == 3) {
                        this.setVariant(7);
                        this.setState((short)4);
                    } else if (this.isLoopCountAtLeast(2)) {
                        this.setVariant(0);
                        this.setState((short)1);
                    }
                    break;
                // State 1 lasts at most 100 frames before the state 9 to 11 sequence. The camera
                // shakes on each frame in which variant 1 or 2 has zero horizontal speed.
                case 1:
                    ++this.counter;
                    this.checkHitByPlayer();
                    if (this.health < 0) {
                        this.setVariant(13);
                        this.setState((short)14);
                    }

                    if ((this.animation.getVariant() == 1 || this.animation.getVariant() == 2) && this.velX == 0) {
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                    }

                    if (this.counter >= 100) {
                        this.setVariant(5);
                        this.setState((short)9);
                        this.counter = 0;
                    } else if (this.animation.frameChanged) {
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        // Within 32 pixels: frame 2.
                        // 32 to 79 pixels: attack, with every fourth cycle using the longer one.
                        // 80 to 159: walk frame. 160 or more: the longer attack.
                        if ((dist = Engine.Tools.MathUtil.abs((this.xPos >> 8) - (Engine.Game.GameCore.currentPanel.xPos >> 8))) <= 32) {
                            this.setVariant(2);
                        } else if (32 <= dist && dist < 80) {
                            if (this.attackCount % 4 == 2) {
                                this.setVariant(6);
                                this.setState((short)3);
                            } else {
                                this.setVariant(5);
                                this.setState((short)2);
                            }

                            this.counter = 0;
                        } else if (80 <= dist && dist < 160) {
                            this.setVariant(1);
                        } else {
                            this.setVariant(6);
                            this.setState((short)3);
                            this.counter = 0;
                        }
                    }
                    break;
                case 2:
                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setState((short)0);
                        ++this.attackCount;
                    }
                    break;
                case 3:
                    // On frame 2 a type 131 object spawns 40 pixels to the side and 96 above. On
                    // frame 4 the camera shakes and a type 129 object owned by the boss spawns at
                    // the centre of box 1.
                    if (this.animation.getFrameIndex() == 2) {
                        Engine.Game.GameCore.spawnRelative(131, 1, this, this.hasFlag(4) ? 40 : -40, -96, -2);
                    }

                    if (this.animation.getFrameIndex() == 4) {
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                        this.getBounds(1, otherBounds);
                        ((Monster)Engine.Game.GameCore.spawnObject(129, 0, -1, otherBounds[0] + otherBounds[2] << 7, otherBounds[1] + otherBounds[3] << 7, this.layer - 2)).owner = this;
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setState((short)0);
                        ++this.attackCount;
                    }
                    break;
                case 4:
                    this.checkHitByPlayer();
                    if (this.health < 0) {
                        this.setVariant(13);
                        this.setState((short)14);
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(8);
                        this.setState((short)5);
                    }
                    break;
                case 5:
                    // homeX holds xPos from before the last step(), so this waits for a frame in
                    // which the boss did not move.
                    if (this.homeX == this.xPos) {
                        this.setVariant(9);
                        this.setState((short)6);
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                    }
                    break;
                case 6:
                    if (this.animation.frameChanged) {
                        this.setVariant(10);
                        this.setState((short)7);
                    }
                    break;
                case 7:
                    this.checkHitByPlayer();
                    if (this.health < 0) {
                        this.setVariant(13);
                        this.setState((short)14);
                    }

                    if (this.isLoopCountAtLeast(3)) {
                        this.setVariant(11);
                        this.setState((short)8);
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                    }
                    break;
                case 8:
                    if (this.animation.frameChanged) {
                        this.setVariant(5);
                        this.setState((short)9);
                        this.attackCount = 0;
                    }
                    break;
                case 9:
                    // The linked type 130 object is spawned once per sequence. Facing is toggled
                    // on entering state 10 and toggled back on entering state 11.
                    if (this.linkedEffect == null) {
                        this.linkedEffect = (Monster)Engine.Game.GameCore.spawnObject(130, 0, -1, this.xPos, this.yPos, this.layer - 2);
                        this.linkedEffect.owner = this;
                    }

                    if (this.animation.frameChanged) {
                        this.toggleFacing();
                        this.setVariant(5);
                        this.setState((short)10);
                    }
                    break;
                case 10:
                    if (this.isLoopCountAtLeast(2)) {
                        this.toggleFacing();
                        this.setVariant(6);
                        this.setState((short)11);
                    }
                    break;
                case 11:
                    if (this.animation.getFrameIndex() == 4) {
                        this.getBounds(1, otherBounds);
                        ((Monster)Engine.Game.GameCore.spawnObject(129, 0, -1, otherBounds[0] + otherBounds[2] << 7, otherBounds[1] + otherBounds[3] << 7, this.layer - 2)).owner = this;
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setState((short)0);
                        if (this.linkedEffect != null) {
                            this.linkedEffect.notifyWorld(false);
                            this.linkedEffect = null;
                        }
                    }
                    break;
                case 12:
                    if (this.animation.frameChanged) {
                        this.setVariant(4);
                        this.setState((short)13);
                    }
                    break;
                case 13:
                    if (this.isLoopCountAtLeast(3)) {
                        this.setVariant(5);
                        this.setState((short)2);
                    }
                    break;
                // Death removes the linked object, sets event slot 61 to 3 and counts a kill under
                // index 16, with no drops.
                case 14:
                    if (this.linkedEffect != null) {
                        this.linkedEffect.notifyWorld(false);
                        this.linkedEffect = null;
                    }

                    if (this.animation.frameChanged) {
                        Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 3;
                        this.notifyWorld(false);
                        ++Player2.killCounts[16];
                    }
            }

            // Stored just before step(), so that state 5 on the next frame can compare against it.
            this.homeX = this.xPos;
            this.step();
        } else if (this.behaviourMode == 22) {
            // Mode 22 repeats mode 21 without the hit reaction and the charge check in state 0,
            // and sets velY to 1024 before every step.
            if (this.health < this.values[1] / 2) {
                Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 2;
            }

            this.checkHitOnPlayer();
            switch (this.state) {
                case -1:
                    this.setState((short)0);
                    break;
                case 0:
                    this.faceToward(Engine.Game.GameCore.currentPanel);
                    this.checkHitByPlayer();
                    if (this.health < 0) {
                        this.setVariant(13);
                        this.setState((short)14);
                    }

                    if (this.isLoopCountAtLeast(2)) {
                        this.setVariant(0);
                        this.setState((short)1);
                    }
                    break;
                case 1:
                    ++this.counter;
                    this.checkHitByPlayer();
                    if (this.health < 0) {
                        this.setVariant(13);
                        this.setState((short)14);
                    }

                    if ((this.animation.getVariant() == 1 || this.animation.getVariant() == 2) && this.velX == 0) {
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                    }

                    if (this.counter >= 100) {
                        this.setVariant(5);
                        this.setState((short)9);
                        this.counter = 0;
                    } else if (this.animation.frameChanged) {
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        if ((dist = Engine.Tools.MathUtil.abs((this.xPos >> 8) - (Engine.Game.GameCore.currentPanel.xPos >> 8))) <= 32) {
                            this.setVariant(2);
                        } else if (32 <= dist && dist < 80) {
                            if (this.attackCount % 4 == 2) {
                                this.setVariant(6);
                                this.setState((short)3);
                            } else {
                                this.setVariant(5);
                                this.setState((short)2);
                            }

                            this.counter = 0;
                        } else if (80 <= dist && dist < 160) {
                            this.setVariant(1);
                        } else {
                            this.setVariant(6);
                            this.setState((short)3);
                            this.counter = 0;
                        }
                    }
                    break;
                case 2:
                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setState((short)0);
                        ++this.attackCount;
                    }
                    break;
                case 3:
                    if (this.animation.getFrameIndex() == 2) {
                        Engine.Game.GameCore.spawnRelative(131, 1, this, this.hasFlag(4) ? 40 : -40, -96, -2);
                    }

                    if (this.animation.getFrameIndex() == 4) {
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                        this.getBounds(1, otherBounds);
                        ((Monster)Engine.Game.GameCore.spawnObject(129, 0, -1, otherBounds[0] + otherBounds[2] << 7, otherBounds[1] + otherBounds[3] << 7, this.layer - 2)).owner = this;
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setState((short)0);
                        ++this.attackCount;
                    }
                    break;
                case 4:
                    this.checkHitByPlayer();
                    if (this.health < 0) {
                        this.setVariant(13);
                        this.setState((short)14);
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(8);
                        this.setState((short)5);
                    }
                    break;
                case 5:
                    if (this.homeX == this.xPos) {
                        this.setVariant(9);
                        this.setState((short)6);
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                    }
                    break;
                case 6:
                    if (this.animation.frameChanged) {
                        this.setVariant(10);
                        this.setState((short)7);
                    }
                    break;
                case 7:
                    this.checkHitByPlayer();
                    if (this.health < 0) {
                        this.setVariant(13);
                        this.setState((short)14);
                    }

                    if (this.isLoopCountAtLeast(3)) {
                        this.setVariant(11);
                        this.setState((short)8);
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                    }
                    break;
                case 8:
                    if (this.animation.frameChanged) {
                        this.setVariant(5);
                        this.setState((short)9);
                        this.attackCount = 0;
                    }
                    break;
                case 9:
                    if (this.linkedEffect == null) {
                        this.linkedEffect = (Monster)Engine.Game.GameCore.spawnObject(130, 0, -1, this.xPos, this.yPos, this.layer - 2);
                        this.linkedEffect.owner = this;
                    }

                    if (this.animation.frameChanged) {
                        this.toggleFacing();
                        this.setVariant(5);
                        this.setState((short)10);
                    }
                    break;
                case 10:
                    if (this.isLoopCountAtLeast(2)) {
                        this.toggleFacing();
                        this.setVariant(6);
                        this.setState((short)11);
                    }
                    break;
                case 11:
                    if (this.animation.getFrameIndex() == 4) {
                        this.getBounds(1, otherBounds);
                        ((Monster)Engine.Game.GameCore.spawnObject(129, 0, -1, otherBounds[0] + otherBounds[2] << 7, otherBounds[1] + otherBounds[3] << 7, this.layer - 2)).owner = this;
                    }

                    if (this.animation.frameChanged) {
                        this.setVariant(0);
                        this.setState((short)0);
                        if (this.linkedEffect != null) {
                            this.linkedEffect.notifyWorld(false);
                            this.linkedEffect = null;
                        }
                    }
                    break;
                case 12:
                    if (this.animation.frameChanged) {
                        this.setVariant(4);
                        this.setState((short)13);
                    }
                    break;
                case 13:
                    if (this.isLoopCountAtLeast(3)) {
                        this.setVariant(5);
                        this.setState((short)2);
                    }
                    break;
                case 14:
                    if (this.linkedEffect != null) {
                        this.linkedEffect.notifyWorld(false);
                        this.linkedEffect = null;
                    }

                    if (this.animation.frameChanged) {
                        Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 3;
                        this.notifyWorld(false);
                        ++Player2.killCounts[16];
                    }
            }

            this.homeX = this.xPos;
            this.velY = 1024;
            this.step();
        }

    }

    private void initDeath() {
        // Health 2000%, attack 200%, defence 90%, experience 2000%. Event slot 62 is used.
        this.setStatsFour((short) 2000, (short) 200, (short) 90, (short) 2000);
        this.setState((short) -1);
        this.eventSlot = 62;
        Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 1;
        // getFlag(49, 1) above 11 sets eventUnlocked, and updateDeath then removes the boss and
        // returns at once.
        if (Engine.Game.Event.EventPlayer.getFlag(49, 1) > 11) {
            this.eventUnlocked = true;
        } else {
            this.eventUnlocked = false;
        }
    }

    /**
     * The hit test runs before the switch and active is cleared after step(), so a hit found this
     * frame is read by this frame's states 0 and 1. Death is checked only in states 8 and 9, so a
     * boss whose health falls below 0 during a jump finishes that jump first.
     */
    private void updateDeath() {
        if (behaviourMode == 21) {
            int horizDist;

            if (this.eventUnlocked) {
                this.notifyWorld(false);
                return;
            }

            this.checkHitOnPlayer();
            // Death state 10 takes no further hits.
            if (this.state != 10) {
                this.checkHitByPlayer();
            }
            switch (this.state) {
                case -1:
                    if (this.linkedEffect == null) {
                        // The linked type 125 object sits one layer in front of the boss and lives
                        // until state 10.
                        this.linkedEffect = (Monster) Engine.Game.GameCore.spawnObject(125, 0, -1, xPos, yPos, layer + 1);
                        this.linkedEffect.owner = this;
                    }
                    this.setVariant(0);
                    this.setState((short) 0);
                    break;
                case 0:
                    if (this.active) {
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        this.setState((short) 9);
                        this.setVariant(9);
                        this.active = false;
                        break;
                    }
                    horizDist = Engine.Tools.MathUtil.abs((this.xPos >> 8) - (Engine.Game.GameCore.currentPanel.xPos >> 8));
                    // After 3 loops in state 0, a boss within 64 pixels jumps at the player (state
                    // 2), or leaps in state 5 on every fourth attack (attackCount % 4 == 3).
                    // Farther away it walks in state 1.
                    if (this.isLoopCountAtLeast(3)) {
                        if (horizDist <= 64) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            if (this.attackCount % 4 == 3) {
                                this.setVariant(5);
                                this.setState((short) 5);
                                break;
                            }
                            this.animation.setFrameDelay(12);
                            this.setVariant(2);
                            this.setState((short) 2);
                            break;
                        }
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        this.setVariant(1);
                        this.setState((short) 1);
                    }
                    break;
                case 1:
                    if (this.active && this.state != 8) {
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        this.setState((short) 9);
                        this.setVariant(9);
                        this.active = false;
                        break;
                    }
                    horizDist = Engine.Tools.MathUtil.abs((this.xPos >> 8) - (Engine.Game.GameCore.currentPanel.xPos >> 8));
                    if (this.animation.frameChanged) {
                        if (horizDist <= 64) {
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                            if (this.attackCount % 4 != 3) {
                                this.animation.setFrameDelay(12);
                                this.setVariant(2);
                                this.setState((short) 2);
                                break;
                            }
                            this.setVariant(5);
                            this.setState((short) 5);
                            break;
                        }
                        this.faceToward(Engine.Game.GameCore.currentPanel);
                        this.setVariant(1);
                    }
                    break;
                case 2:
                    // A jump moves to the landing state once vertical speed turns positive, and
                    // attackCount is counted here.
                    if (this.velY > 0) {
                        this.setVariant(3);
                        this.setState((short) 3);
                        this.attackCount++;
                    }
                    break;
                case 3:
                    // moveState 2 ends the fall with a camera shake; state 4 returns to idle when
                    // the landing animation loops.
                    if (this.moveState == 2) {
                        this.animation.setFlags(10);
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                        this.setVariant(4);
                        this.setState((short) 4);
                    }
                    break;
                case 4:
                    if (this.animation.loopEnded) {
                        this.setVariant(0);
                        this.setState((short) 0);
                    }
                    break;
                case 5:
                    if (this.animation.frameChanged) {
                        // velX is the horizontal gap shifted right by 6: a gap of 64 pixels
                        // (16384) gives 256.
                        this.velX = Engine.Game.GameCore.currentPanel.xPos - this.xPos >> 6;
                        this.animation.setFlags(12);
                        this.setVariant(6);
                        this.setState((short) 6);
                        this.attackCount++;
                    }
                    break;
                case 6:
                    if (this.velY > 0) {
                        // While descending, the boss steers toward the player at 1536. A gap of 16
                        // fixed-point units or less either way stops horizontal movement.
                        if (Engine.Game.GameCore.currentPanel.xPos - this.xPos > 16) {
                            this.velX = 1536;
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                        } else if (Engine.Game.GameCore.currentPanel.xPos - this.xPos < -16) {
                            this.velX = -1536;
                            this.faceToward(Engine.Game.GameCore.currentPanel);
                        } else {
                            this.velX = 0;
                        }
                    }
                    if (this.moveState == 2) {
                        this.animation.setFlags(10);
                        Engine.Game.Camera.CameraEffects.startDefaultShake();
                        this.setVariant(7);
                        this.setState((short) 7);
                    }
                    break;
                case 7:
                    if (this.animation.frameChanged) {
                        this.setVariant(8);
                        this.setState((short) 8);
                    }
                    break;
                case 8:
                    // State 8 rests for 32 loops and is one of the two places death is checked.
                    if (this.isLoopCountAtLeast(32)) {
                        if (this.health < 0) {
                            this.setVariant(10);
                            this.setState((short) 10);
                            break;
                        }
                        this.setVariant(0);
                        this.setState((short) 0);
                    }
                    break;
                // After a hit reaction, a boss that is still alive counter-attacks with a jump.
                case 9:
                    if (this.animation.frameChanged) {
                        if (this.health < 0) {
                            this.setVariant(10);
                            this.setState((short) 10);
                            break;
                        }
                        this.animation.setFrameDelay(12);
                        this.setVariant(2);
                        this.setState((short) 2);
                    }
                    break;
                case 10:
                    // After 16 loops the boss is removed, the kill counted under 17 and event slot
                    // 62 set to 3. An explosion effect (type 31, variant 5) is spawned on it, and
                    // the linked object is removed.
                    if (this.isLoopCountAtLeast(16)) {
                        this.notifyWorld(false);
                        Player2.killCounts[17]++;
                        Engine.Game.Event.EventPlayer.flags[this.eventSlot] = 3;
                        Engine.Game.GameCore.spawnRelative(31, 5, this, 0, 0, -2);
                        if (this.linkedEffect != null) {
                            this.linkedEffect.notifyWorld(false);
                            this.linkedEffect = null;
                        }
                    }
                    break;
            }
            this.step();
            this.active = false;
        }
    }

    private void initCore() {
        // Health 3000%, attack 300%, defence 130%, experience 0. Event slot 63 is used.
        setStatsFour((short) 3000, (short) 300, (short) 130, (short) 0);
        setState((short) -1);
        eventSlot = 63;
        // Event slot 63 is set to 1 when the core is built.
        Engine.Game.Event.EventPlayer.flags[eventSlot] = 1;
    }


    private void updateCore() {
        // While both hand links are set, the states of the core and hands and the hands' positions
        // are written into GameCore.messages slots 0 and 1 every frame.
        if (leftHand != null && rightHand != null) {
            Engine.Game.GameCore.messages[0] = "状态：" + state + "," + leftHand.state + "," + rightHand.state + "\n";
            Engine.Game.GameCore.messages[1] = "左手位置:" + leftHand.positionString() + "右手位置:" + rightHand.positionString();
        }

        if (behaviourMode == 21) {
            checkHitOnPlayer();
            // The core dies at health 0 or below, but only on a frame where checkHitByPlayer
            // reports a hit.
            if (checkHitByPlayer() && health <= 0) {
                setState((short) 8);
            }

            switch (state) {
                case -1:
                    setVariant(13);
                    setState((short) 0);
                    // The hands are looked up from stage object ids in type values 4 and 5 and
                    // cast to Boss. They must already be in the pool, because state 3 uses both
                    // links.
                    leftHand = (Boss) Engine.Game.GameCore.objectPool[Engine.Game.GameCore.getStageObjectId(getTypeValue(4))];
                    rightHand = (Boss) Engine.Game.GameCore.objectPool[Engine.Game.GameCore.getStageObjectId(getTypeValue(5))];
                    ownerBoss = this;
                    break;
                // States 0 to 2 play the opening: 25 idle loops, then variants 8 and 0, stopping
                // the camera flash on frame 1 and on odd frames 1 to 7.
                case 0:
                    if (isLoopCountAtLeast(25)) {
                        setVariant(8);
                        setState((short) 1);
                    }
                    break;
                case 1:
                    if (animation.getFrameIndex() == 1) {
                        Engine.Game.Camera.CameraEffects.stopFlash();
                    }

                    if (animation.frameChanged) {
                        setVariant(0);
                        setState((short) 2);
                    }
                    break;
                case 2:
                    switch (animation.getFrameIndex()) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                            Engine.Game.Camera.CameraEffects.stopFlash();
                            break;
                    }

                    if (animation.frameChanged) {
                        setVariant(1);
                        setState((short) 3);
                    }
                    break;
                case 3:
                    // The hands are started on specific core loop counts: both reset on loop 1, left
                    // launched on 3, right on 8. Their speeds mirror each other, 3840 with -128
                    // deceleration.
                    switch (getLoopCount()) {
                        case 1:
                            leftHand.setState((short) 0);
                            leftHand.setVariant(1);
                            rightHand.setState((short) 0);
                            rightHand.setVariant(1);
                            break;
                        case 3:
                            leftHand.setState((short) 1);
                            leftHand.setVariant(1);
                            leftHand.velX = 3840;
                            leftHand.accelX = -128;
                            break;
                        case 8:
                            rightHand.setState((short) 1);
                            rightHand.setVariant(1);
                            rightHand.velX = -3840;
                            rightHand.accelX = 128;
                            break;
                    }

                    // While the core is in state 3 and ownerBoss.attackCount % 7 == 6, it switches
                    // to state 4 and marks both hands enraged. The count rises when a hand
                    // finishes a swipe (hand state 6) and when core state 6 ends.
                    if (ownerBoss.attackCount % 7 == 6) {
                        setState((short) 4);
                        setVariant(9);
                        leftHand.enraged = true;
                        rightHand.enraged = true;
                    }
                    break;
                case 4:
                    if (animation.frameChanged) {
                        setVariant(10);
                        setState((short) 5);
                    }
                    break;
                case 5:
                    // isLoopCount(18) matches only loop 18 of the state 5 animation, when the left
                    // hand starts the slam sequence at hand state 10; the right hand never slams.
                    if (isLoopCount(18)) {
                        leftHand.setState((short) 10);
                        leftHand.setVariant(1);
                    }
                    break;
                // Entered from hand state 16 after the last slam. When the animation loops, the
                // core returns to state 3 and counts an attack.
                case 6:
                    if (animation.loopEnded) {
                        setVariant(1);
                        setState((short) 3);
                        attackCount++;
                    }
                    break;
                case 8:
                    switch (animation.getFrameIndex()) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                            Engine.Game.Camera.CameraEffects.stopFlash();
                            break;
                    }

                    // On death the core and both hands are removed together, with the kill counted
                    // under index 18 and event slot 63 set to 3; no drops are rolled.
                    if (animation.frameChanged) {
                        notifyWorld(false);
                        Player2.killCounts[18]++;
                        Engine.Game.Event.EventPlayer.flags[eventSlot] = 3;
                        leftHand.notifyWorld(false);
                        rightHand.notifyWorld(false);
                    }
                    break;
            }

            move();
        }
    }

    private void initHand() {
        // Starts in state -1, which no case handles, so a hand stays still until the core sets its
        // state. States 0 and 6 put it back at this position and layer.
        state = -1;
        setVariant(1);
        homeX = xPos;
        homeY = yPos;
        homeLayer = layer;
    }

    /**
     * The core drives the hand's state. State 0 rests at home, 1 to 6 swipe across, 7 retreats
     * when enraged, and 10 to 16 slam down near the player. checkHitOnPlayer runs in every state,
     * but the hand is never hit-tested here, so it takes no damage.
     */
    private void updateHand() {
        switch (state) {
            case 0:
                xPos = homeX;
                yPos = homeY;
                layer = homeLayer;
                stop();
                break;
            case 1:
                // 25600 is 100 << 8. The hand stops once distanceTo(ownerBoss) is that or less;
                // until then setVelX(768) is called every frame.
                if (distanceTo(ownerBoss) <= 25600) {
                    velX = 0;
                    accelX = 0;
                    setState((short) 2);
                } else {
                    setVelX(768);
                }
                break;
            case 2:
                // An enraged hand leaves at once; otherwise, after 8 loops, it starts the swipe
                // from state 3.
                if (enraged) {
                    setVelX(-1024);
                    setState((short) 7);
                } else if (isLoopCountAtLeast(8)) {
                    setState((short) 3);
                    setVariant(3);
                }

                stepFalling();
                break;
            case 3:
                if (animation.frameChanged) {
                    setVariant(6);
                    setState((short) 4);
                    // The swipe moves the hand one layer lower and sends it off with velX -1792
                    // and accelX 256; state 5 then waits until it is off screen.
                    layer--;
                    setVelX(-1792);
                    setAccelX(256);
                }
                break;
            case 4:
                if (isLoopCountAtLeast(7)) {
                    setState((short) 5);
                }
                break;
            case 5:
                if (isOffScreen(0)) {
                    setState((short) 6);
                    setVariant(19);
                }
                break;
            case 6:
                if (animation.frameChanged) {
                    setVelX(3072);
                    setAccelX(-128);
                    // The hand is put back at its home position and layer and relaunched in state
                    // 1 with velX 3072 and accelX -128, and the core's attackCount rises by one.
                    xPos = homeX;
                    yPos = homeY;
                    layer = homeLayer;
                    setVariant(0);
                    setState((short) 1);
                    ownerBoss.attackCount++;
                }
                break;
            case 7:
                if (isOffScreen(0)) {
                    setState((short) 0);
                    setVariant(2);
                    enraged = false;
                }
                break;
            case 10:
                xPos = ownerBoss.xPos;
                // The slam starts 25600 (100 pixels) above the core and falls at velY 1024. Once
                // level with the core, the hand bounces up at -4096 with gravity 512 and, at the
                // top of the bounce, starts falling in state 12.
                yPos = ownerBoss.yPos - 25600;
                setState((short) 11);
                setVariant(8);
                velY = 1024;
                break;
            case 11:
                if (yPos >= ownerBoss.yPos) {
                    velY = -4096;
                    accelY = 512;
                    setState((short) 14);
                    setVariant(18);
                }
                break;
            case 12:
                // While falling in state 12 the hand steers toward the player as updateDeath does
                // in state 6, until it reaches homeY and stops in state 13.
                if (Engine.Game.GameCore.currentPanel.xPos - xPos > 16) {
                    velX = 1536;
                    faceToward(Engine.Game.GameCore.currentPanel);
                } else if (Engine.Game.GameCore.currentPanel.xPos - xPos < -16) {
                    velX = -1536;
                    faceToward(Engine.Game.GameCore.currentPanel);
                } else {
                    velX = 0;
                }

                if (yPos >= homeY) {
                    setState((short) 13);
                    setVariant(12);
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                }
                break;
            // After the landing animation the hand rises at -2048 and counts the slam in its own
            // attackCount.
            case 13:
                if (animation.frameChanged) {
                    velY = -2048;
                    setState((short) 16);
                    setVariant(18);
                    attackCount++;
                }
                break;
            case 14:
                if (velY >= 0) {
                    setState((short) 12);
                    setVariant(11);
                }
                break;
            case 16:
                if (isOffScreen(0)) {
                    // Once off screen, when attackCount % 3 == 2, the hand returns to rest and
                    // sends the core to state 6; otherwise it falls again from state 12. Example:
                    // the first sequence slams twice (counts 1 and 2) and the next three times (3,
                    // 4 and 5).
                    if (attackCount % 3 == 2) {
                        setState((short) 0);
                        setVariant(0);
                        ownerBoss.setVariant(11);
                        ownerBoss.setState((short) 6);
                    } else {
                        accelY = 512;
                        setState((short) 12);
                        setVariant(11);
                    }
                }
                break;
        }

        checkHitOnPlayer();
        // Hands move with move() after the contact test, as the core does.
        move();
    }

}
