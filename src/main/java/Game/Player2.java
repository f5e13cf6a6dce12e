/*
 * Runs the player character as a per-tick state machine: checkEvents applies timers and pending
 * damage in updateTimers, dispatches on the state number to one update method, then steps the
 * object and polls the quest log. Each update method reads KeyState, moves between states with
 * setState and setVariant, and sets velocities in 8.8 fixed point. Stats, equipment, upgrade
 * levels, state flags, quests and kill counts are static fields, so every instance shares them.
 * The fields recalcStats derives (attackNormal, defenseTotal and the rest) must be recomputed
 * after any change to values, equipSlots or the bonus fields. saveState and loadState serialize
 * the same data in a fixed order through saveData.
 */
package Game;

import Engine.Game.Bag.Bag;
import Engine.Game.Bag.BagItem;
import Engine.Game.Camera.CameraController;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.Constants.GameDataTables;
import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Game.Object.GameObject;
import Engine.Game.UI.GameMap;
import Engine.J2me.SoundManager;
import Engine.Tools.J2me.Platform;
import Engine.Tools.MathUtil;
import Engine.Tools.StreamBuffer;

public final class Player2 extends GameObject {

   /**
    * Replaced with a new StreamBuffer on every saveState and loadState call, so it holds only the
    * most recent save or load.
    */
   public static StreamBuffer saveStream;

   /**
    * Bytes written by saveState and read back by loadState; loadState parses whatever this array
    * holds at the time of the call.
    */
   public static byte[] saveData;

   public static boolean restorePending = false;

   public static int playerUid = 0;

   /**
    * Holds the same value as animIdle. updateJump compares it with animation.getSequence(), not
    * the variant, so there it means sequence 0.
    */
   public static short animNone = 0;

   public static short animIdle = 0;

   public static short animRun = 1;

   public static short animSkid = 2;

   /**
    * Variant ids for setVariant. A jump plays takeoff, rise, peak and fall in that order. Hurt
    * states move from knockback start through knockback to knockback end.
    */
   public static short animTakeoff = 3;

   public static short animJumpRise = 4;

   public static short animJumpPeak = 5;

   public static short animFall = 6;

   public static short animAirJump = 7;

   public static short animLand = 8;

   public static short animHit = 9;

   public static short animKnockbackStart = 10;

   public static short animKnockback = 11;

   public static short animKnockbackEnd = 12;

   /**
    * Levels of skills 0, 1 and 2. tryUpgrade raises them, and updateUpgradeLevels overwrites all
    * three from the current stage. getSkillCost scales the cost of every skill by this first
    * level.
    */
   public static byte upgradeLevel1 = 1;

   public static byte upgradeLevel2 = 0;

   public static byte upgradeLevel3 = 0;

   /**
    * Flat bonuses that applyItemBonuses accumulates and recalcStats adds on top of the equipment
    * totals. saveState stores them at the end of the record.
    */
   public static short bonusAttack = 0;

   public static short bonusDefense = 0;

   public static short bonusCritical = 0;

   /**
    * Incremented once per tick in updateTimers. Reaching 60 clears hitCombo.
    */
   public short ticksSinceHit = 0;

   /**
    * One item id per slot, where -1 means empty, indexed by the item subtype as equipItem shows.
    * recalcStats reads slots 0, 1 and 2 for the three weapon attacks, slot 3 for defense, and slot
    * 4 for attack, defense and critical together. Key 12 consumes the item in slot 5.
    */
   public static short[] equipSlots = new short[]{-1, -1, -1, -1, -1, -1};

   /**
    * tryAddItem spends from this balance or from gems, and refundItem adds to it.
    */
   public int goldCoins = 1000;

   public int gems = 100;

   /**
    * Each pickup of item id 78 adds one point, and each successful tryUpgrade spends one.
    */
   public int skillPoints = 0;

   /**
    * The most recent damage popup, replaced each time updateTimers applies a hit.
    */
   DamageNumber damageNumber = null;

   /**
    * Count of used entries in questLog, which is also the index addQuest writes next.
    */
   public static int questCount = 0;

   public static Task[] questLog = new Task[50];

   /**
    * Ability bitmask read through hasStateFlag. In the shown code, 4 allows attacks, 8 and 16
    * unlock weapons 1 and 2, and 32, 64 and 128 allow skills 0, 1 and 2. Bits 1, 2, 256 and 512
    * gate the form changes, 1024 allows jumping, and 2048 allows the air jump checked first in
    * updateJump.
    */
   public static int stateFlags = 0;

   /**
    * Written only by recalcStats, so assigning these directly lasts only until the next
    * recalculation.
    */
   public static int attackNormal = 0;

   public static int attackFast = 0;

   public static int attackHeavy = 0;

   public static int defenseTotal = 0;

   public static int criticalRate = 0;

   /**
    * Nineteen counters saved and loaded as shorts in this order; changing the length changes the
    * save layout.
    */
   public static short[] killCounts = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

   /**
    * -1 means no pending completion. completeQuest sets it, checkEvents reacts to it when idle,
    * and updateShowMessage reads it and resets it.
    */
   public static int completedQuestIndex = -1;

   /**
    * Holds the counter value when a run starts. updateRun overwrites it with the elapsed tick
    * count when the run ends.
    */
   private int lastStateTick = 0;

   /**
    * checkEvents clears it after each state update. While it is true, updateGroundState does not
    * start an attack.
    */
   public boolean actionTaken = false;

   /**
    * Horizontal speed in 8.8 applied when takeoff ends, at the peak and on falling: 2048, -2048 or
    * 0.
    */
   protected int jumpSpeedX = 0;

   /**
    * Allows one air jump per airborne period. updateJump restores it and canFire on landing.
    */
   protected boolean canJump = true;

   /**
    * Allows one aerial attack per jump.
    */
   protected boolean canFire = true;

   /**
    * Pixel row of the bar the player hangs from, or -1. While it is not -1, form changes are
    * ignored and the fall check in updateTimers is skipped.
    */
   public static int barY = -1;

   /**
    * Counts down by one per tick. A hit is applied only when it is 0, and each applied hit sets it
    * to 30.
    */
   private int invulnTimer = 0;

   public static int hitCombo = 0;

   /**
    * Set when attack is held during the last two frames of an attack variant. updateAttack then
    * advances to the next variant instead of returning to idle.
    */
   private boolean comboQueued = false;

   /**
    * Damage waiting to be applied. updateTimers subtracts it from values[0] once per accepted hit
    * and then zeroes it.
    */
   public int pendingDamage = 0;

   /**
    * Current weapon, 0 to 2, changed only by cycleWeapon. It chooses attack variants, sounds and
    * the skill.
    */
   private static short weaponType = 0;

   /**
    * Sequence held before the last change to sequence 2 or 3. transformToHuman returns to sequence
    * 1 only when this is 1.
    */
   public int savedForm = 0;

   /**
    * Set by tryUseSkill and read by updateSpecial to choose the variant, dash and ending of the
    * special move.
    */
   public static short selectedSkill = 0;

   /**
    * Phase of updateSpecial: 0 starts the move, 1 waits for the slash effect to finish, and 2 runs
    * the skill. It goes back to 0 at the end.
    */
   public static byte specialPhase = 0;

   private Monster slashEffect = null;

   private Monster chargeEffect = null;

   public static Monster projectileRef = null;

   /**
    * Added to 3 to pick the effectTable row for each contact during skill 2. It is reset in phase
    * 0.
    */
   private static int comboIndex = 0;

   public static int saveLength = 0;

   private Monster shotEffect;

   public static void addQuest(byte type) {
      // No bounds check: more than 50 quests overflows the array.
      questLog[questCount] = new Task(type);
      ++questCount;
   }

   /**
    * All matching quests move to stage 5; only the last match's index stays in
    * completedQuestIndex.
    */
   public static void completeQuest(byte type) {
      for(int i = 0; i < questCount; ++i) {
         if(questLog[i].index == type) {
            questLog[i].setStage((byte)5);
            completedQuestIndex = i;
         }
      }

   }

   /**
    * flag may carry several bits. For example, stateFlags 36 with setStateFlag(32, false) leaves
    * 4.
    */
   public static void setStateFlag(int flag, boolean set) {
      if(set) {
         stateFlags |= flag;
      } else {
         stateFlags &= ~flag;
      }

   }

   /**
    * True if any bit of flag is set, so a combined mask such as 8|16 tests for either bit.
    */
   public static boolean hasStateFlag(int flag) {
      return (flag & stateFlags) != 0;
   }

   /**
    * Restores level 1 stats from formula row 18, allows attacks, removes skill 0 and form flag 2,
    * and equips fixed items in slots 0 and 3 while emptying slots 1 and 2. Slots 4 and 5 are kept.
    * initInventory replaces the bag, so carried items are dropped. recalcStats runs last because
    * it reads the new slots.
    */
   public final void resetToEventLoadout() {
      this.applyLevelStats(1, (short)0, (short)18);
      setStateFlag(4, true);
      setStateFlag(32, false);
      setStateFlag(2, false);
      equipSlots[1] = -1;
      equipSlots[2] = -1;
      equipSlots[0] = 28;
      equipSlots[3] = 53;
      this.updateUpgradeLevels();
      this.initInventory();
      this.recalcStats();
   }

   /**
    * Clearing stateFlags to 0 removes every ability, including jumping (1024) and attacking (4),
    * until flags are set again. Slots 1, 2, 4 and 5 keep their items.
    */
   public final void resetToBasicLoadout() {
      stateFlags = 0;
      equipSlots[0] = 37;
      equipSlots[3] = 54;
      this.initInventory();
      this.updateUpgradeLevels();
      this.recalcStats();
   }

   /**
    * Chooses the recalculated attack for the current weapon; any type outside 0 to 2 gives 0.
    */
   public static int getWeaponAttack() {
      switch(getWeaponType()) {
      case 0:
         return attackNormal;
      case 1:
         return attackFast;
      case 2:
         return attackHeavy;
      default:
         return 0;
      }
   }

   /**
    * No range check, so slot must be 0 to 5.
    */
   public static short getEquipSlot(byte slot) {
      return equipSlots[slot];
   }

   /**
    * Builds a new BagItem on each call, or returns null for an empty slot.
    */
   private static BagItem getEquipItem(byte slot) {
      return equipSlots[slot] == -1?null:new BagItem(equipSlots[slot]);
   }

   /**
    * Stage 6 fixes skill 0 at level 5, and every other stage sets all three levels to 0. Any call
    * therefore discards levels gained through tryUpgrade.
    */
   private static void updateUpgradeLevels() {
      if(GameCore.currentStage == 6) {
         upgradeLevel1 = 5;
         upgradeLevel2 = 0;
         upgradeLevel3 = 0;
      } else {
         upgradeLevel1 = 0;
         upgradeLevel2 = 0;
         upgradeLevel3 = 0;
      }

   }

   /**
    * Sums the base value and one stat from each of two equipped slots. For example, values[4] of
    * 10, with 5 from slot 0 and 2 from slot 4, gives 17.
    */
   private int computeStatWithBonus(byte index, byte slotA, byte slotB, byte statId) {
      return this.values[index] + BagItem.getStatOf(getEquipSlot(slotA), statId) + BagItem.getStatOf(getEquipSlot(slotB), statId);
   }

   private int computeStat(byte index, byte slot, byte statId) {
      return this.values[index] + BagItem.getStatOf(getEquipSlot(slot), statId);
   }

   /**
    * The three attacks share base values[4] and slot 4 and differ only in the weapon slot. For
    * example, values[4] 12, weapon stat 6, slot 4 stat 2 and bonusAttack 3 give attackNormal 23.
    * Defense uses values[5] with slots 3 and 4. Critical uses values[13] with slot 4 alone.
    */
   private void recalcStats() {
      attackNormal = this.computeStatWithBonus((byte)4, (byte)0, (byte)4, (byte)10) + bonusAttack;
      attackFast = this.computeStatWithBonus((byte)4, (byte)1, (byte)4, (byte)10) + bonusAttack;
      attackHeavy = this.computeStatWithBonus((byte)4, (byte)2, (byte)4, (byte)10) + bonusAttack;
      defenseTotal = this.computeStatWithBonus((byte)5, (byte)3, (byte)4, (byte)12) + bonusDefense;
      criticalRate = this.computeStat((byte)13, (byte)4, (byte)14) + bonusCritical;
   }

   /**
    * The bag is created before the stats because the later steps work on the object's own state.
    * The attr fields are set before any item is applied, since applyItemBonuses skips each stat
    * whose attr is -1. recalcStats must run last so the derived fields see both the level stats
    * and the equipment.
    */
   public Player2(int animId, int variant, int typeId, int x, int y, int layer) {
      super(animId, variant, typeId, x, y, layer);
      this.setPushSequence(3);
      this.initInventory();
      this.clearFlag(4);
      this.clearFlag(1);
      this.stepFalling();
      this.attr4 = 0;
      this.attr5 = 1;
      this.attr12 = 2;
      this.attr1 = 3;
      this.attr0 = 3;
      this.attr3 = 4;
      this.attr2 = 4;
      this.attr9 = 5;
      this.applyLevelStats(1, (short)0, this.getTypeValue(0));
      this.updateUpgradeLevels();
      this.recalcStats();
   }

   /**
    * Replaces the bag outright, so every item held before is lost.
    */
   private void initInventory() {
      this.bag = new Bag(this);
   }

   /**
    * Stats are recalculated on every pickup, not only for item 78.
    */
   public final void onItemPickup(BagItem item) {
      if(item.getId() == 78) {
         ++this.skillPoints;
      }

      this.recalcStats();
   }

   /**
    * Runs only while flag 64 is set and no game state change is pending. updateTimers runs before
    * the state handler, so damage and forced falls apply first. step then moves the object with
    * the velocities the handler set.
    */
   public final void checkEvents() {
      super.checkEvents();
      if(this.hasFlag(64)) {
         if(!GameCore.stateChangeRequested) {
            this.updateTimers();
            switch(this.state) {
            case 0:
               this.updateGroundState();
               break;
            case 2:
               this.updateRun();
               break;
            case 3:
               this.updateJump();
               break;
            case 4:
               this.updateAttack();
               break;
            case 5:
               this.updateSpecial();
               break;
            case 10:
               this.updateHurt();
               break;
            case 11:
               this.updatePush();
               break;
            case 12:
               this.updateHang();
               break;
            case 14:
               this.updateShowMessage();
               break;
            case 15:
               this.updateWait();
               break;
            case 16:
               this.updateEnterLevel();
               break;
            case 18:
               this.updateSkid();
               break;
            case 19:
               this.updateLanding();
            }

            this.actionTaken = false;
            this.step();
            ++this.counter;

            for(int i = 0; i < questCount; ++i) {
               questLog[i].checkCompletion();
            }

            // The completion dialog waits for the idle variant so it never cuts into a running
            // action; state 14 shows it on the next tick.
            if(completedQuestIndex != -1 && this.animation.getVariant() == animIdle) {
               this.setState((short)14);
               this.setVariant(animIdle);
            }

         }
      }
   }

   private void updateLanding() {
      if(this.animation.loopEnded) {
         this.setVariant(animIdle);
         this.setState((short)0);
      }

   }

   /**
    * Acts once vertical speed is no longer negative. It stops all motion and fades the camera but
    * does not change the state.
    */
   private void updateEnterLevel() {
      if(this.velY >= 0) {
         this.setVariant(13);
         this.velX = 0;
         this.velY = 0;
         this.accelX = 0;
         this.accelY = 0;
         CameraEffects.stopFlash();
         CameraEffects.startFade(-16777216, 10, true);
      }

   }

   private void updateWait() {
      if(!this.isMoving()) {
         this.setVariant(animIdle);
         this.setState((short)0);
      }

   }

   /**
    * The state goes back to 0 before the dialog is shown, so the message appears once per
    * completion.
    */
   private void updateShowMessage() {
      this.setState((short)0);
      // Needs completedQuestIndex to be set; checkEvents switches to this state only then.
      ItemMenu.showDialog(GameStrings.promptMessages[31] + questLog[completedQuestIndex].getDisplayName(false) + GameStrings.promptMessages[32], (short)29);
      completedQuestIndex = -1;
   }

   private void updateSkid() {
      if(this.animation.loopEnded) {
         this.setVariant(animIdle);
         this.setState((short)0);
      }

   }

   /**
    * Checks run in priority order. Keys 7 and 14 start a run facing right, and keys 5 and 13 a run
    * facing left. KeyState.isRightPressed on solid ground drops through the floor. Then come jump
    * input, push, weapon change, attack, form change and skill, and the first match wins.
    */
   private void updateGroundState() {
      // Lets a non-idle animation finish its loop before idle resumes.
      if(this.animation.getVariant() != animIdle && this.animation.loopEnded) {
         this.setVariant(animIdle);
      }

      if(!KeyState.isKeyPressed(7) && !KeyState.isKeyPressed(14) && !KeyState.isKeyHeld(7) && !KeyState.isKeyHeld(14)) {
         if(!KeyState.isKeyPressed(5) && !KeyState.isKeyPressed(13) && !KeyState.isKeyHeld(5) && !KeyState.isKeyHeld(13)) {
            if(KeyState.isRightPressed() && this.isStandingOnSolid()) {
               // Moves 2 pixels down in 8.8 so the fall starts below the surface.
               this.yPos += 512;
               this.jumpSpeedX = 0;
               this.setVariant(animFall);
               this.setState((short)3);
            } else {
               switch(this.readJumpInput()) {
               case -1:
                  this.setFlag(4);
                  this.setVariant(animTakeoff);
                  this.setState((short)3);
                  return;
               case 0:
                  this.setVariant(animTakeoff);
                  this.setState((short)3);
                  return;
               case 1:
                  this.clearFlag(4);
                  this.setVariant(animTakeoff);
                  this.setState((short)3);
                  return;
               default:
                  // startPush can set state 11, but the remaining checks still run in this same
                  // tick.
                  this.startPush();
                  // Pressing key 11 without flag 8 or 16 returns here, so no attack starts that
                  // tick.
                  if(KeyState.isKeyPressed(11)) {
                     if(!hasStateFlag(8) && !hasStateFlag(16)) {
                        return;
                     }

                     // 5120 places the spawned object 20 pixels above the player.
                     GameCore.spawnObject(87, 0, -1, this.xPos, this.yPos - 5120, this.layer - 1);
                     this.cycleWeapon();
                     SoundManager.playEffect(3);
                  }

                  if(KeyState.isFireOnly() || KeyState.isKeyHeld(6) || KeyState.isKeyHeld(17)) {
                     if(!hasStateFlag(4)) {
                        return;
                     }

                     if(this.actionTaken) {
                        return;
                     }

                     // In sequences 3 and 2 the attack always starts with variant 16 whatever the
                     // weapon, and no sound is played.
                     if(this.animation.getSequence() == 3) {
                        this.setVariant(16);
                        this.setState((short)4);
                        return;
                     }

                     if(this.animation.getSequence() == 2) {
                        this.setVariant(16);
                        this.setState((short)4);
                        return;
                     }

                     switch(weaponType) {
                     case 0:
                        this.setVariant(16);
                        break;
                     case 1:
                        this.setVariant(24);
                        break;
                     case 2:
                        this.setVariant(32);
                     }

                     // The attack sound plays only in sequence 0.
                     if(this.animation.getSequence() == 0) {
                        SoundManager.playEffect(0);
                     }

                     this.setState((short)4);
                     return;
                  }

                  // Key 8 switches sequences 0, 1 and 2 to sequence 3 when flag 1 is set, and key
                  // 8 in sequence 3 returns with flag 256. Key 10 does the same for sequence 2
                  // with flags 2 and 512.
                  if(KeyState.isKeyPressed(8) && (this.animation.getSequence() == 0 || this.animation.getSequence() == 1 || this.animation.getSequence() == 2)) {
                     if(this.hasStateFlag(1)) {
                        this.transformToBear();
                     }
                     break;
                  }

                  if(KeyState.isKeyPressed(8) && this.animation.getSequence() == 3) {
                     if(this.hasStateFlag(256)) {
                        this.transformToHuman();
                     }
                     break;
                  }

                  if(KeyState.isKeyPressed(10) && (this.animation.getSequence() == 0 || this.animation.getSequence() == 1 || this.animation.getSequence() == 3)) {
                     if(this.hasStateFlag(2)) {
                        this.transformToFox();
                     }
                     break;
                  }

                  if(KeyState.isKeyPressed(10) && this.animation.getSequence() == 2) {
                     if(this.hasStateFlag(512)) {
                        this.transformToHuman();
                     }
                     break;
                  }

                  // Any skill flag lets the check pass here; tryUseSkill then requires the flag
                  // that matches the current weapon.
                  if((this.animation.getSequence() == 0 || this.animation.getSequence() == 1) && KeyState.isKeyPressed(1) && (this.hasStateFlag(32) || this.hasStateFlag(128) || this.hasStateFlag(64))) {
                     this.tryUseSkill();
                  }
               }

            }
         } else {
            // blocked copies the facing flag at the start of each run.
            this.setFlag(4);
            this.blocked = this.hasFlag(4);
            this.setVariant(animRun);
            this.setState((short)2);
            this.lastStateTick = this.counter;
         }
      } else {
         this.clearFlag(4);
         this.blocked = this.hasFlag(4);
         this.setVariant(animRun);
         this.setState((short)2);
         this.lastStateTick = this.counter;
      }
   }

   /**
    * When the held direction is released, the run length is the counter minus the start tick. For
    * example, a start at 100 and a release at 120 gives 20, which is at least 16, so the player
    * skids and leaves dust unless in sequence 2 or 3. Shorter runs go straight to idle. A left
    * skid also reverses accelX.
    */
   private void updateRun() {
      if(!this.hasFlag(4) && !KeyState.isKeyHeld(7) && !KeyState.isKeyHeld(14)) {
         // From here lastStateTick holds the elapsed ticks, not a start tick.
         this.lastStateTick = this.counter - this.lastStateTick;
         if(this.lastStateTick >= 16 && this.animation.getSequence() != 2 && this.animation.getSequence() != 3) {
            this.setVariant(animSkid);
            GameCore.spawnObject(31, 0, -1, this.xPos, this.yPos, this.layer - 1);
            this.setState((short)18);
         } else {
            this.setVariant(animIdle);
            this.setState((short)0);
         }
      } else if(this.hasFlag(4) && !KeyState.isKeyHeld(5) && !KeyState.isKeyHeld(13)) {
         this.lastStateTick = this.counter - this.lastStateTick;
         if(this.lastStateTick >= 16 && this.animation.getSequence() != 2 && this.animation.getSequence() != 3) {
            this.setVariant(animSkid);
            GameCore.spawnObject(31, 0, -1, this.xPos, this.yPos, this.layer - 1);
            this.accelX = -this.accelX;
            this.setState((short)18);
         } else {
            this.setVariant(animIdle);
            this.setState((short)0);
         }
      } else {
         switch(this.readJumpInput()) {
         case -1:
            this.setFlag(4);
            this.setVariant(animTakeoff);
            this.setState((short)3);
            return;
         case 0:
            this.setVariant(animTakeoff);
            this.setState((short)3);
            return;
         case 1:
            this.clearFlag(4);
            this.setVariant(animTakeoff);
            this.setState((short)3);
            return;
         default:
            this.startPush();
            // In sequence 2, frames 0 and 1 of the run leave a trail object with a random 8.8
            // offset and one of frames 0, 3 or 6.
            if(this.animation.getSequence() == 2 && (this.animation.getFrameIndex() == 0 || this.animation.getFrameIndex() == 1)) {
               int spread = MathUtil.randomInRange(0, 8) << 8;
               int frame = 0;
               switch(MathUtil.randomInRange(0, 2)) {
               case 0:
                  frame = 0;
                  break;
               case 1:
                  frame = 3;
                  break;
               case 2:
                  frame = 6;
               }

               // The offset is applied behind the player: subtracted when facing right and added
               // when facing left.
               GameCore.spawnObject(107, frame, -1, this.xPos - (this.hasFlag(4)?-spread:spread), this.yPos + spread, this.layer - 2);
            }
         }
      }
   }

   // Returns -1, 0 or 1 for a jump to the left, straight up or to the right, -2 for no jump.
   private int readJumpInput() {
      // Jumping needs flag 1024; jumpSpeedX is set only when a direction is chosen, and 2048 is 8
      // pixels per tick in 8.8.
      if(!hasStateFlag(1024)) {
         // Keys 3 and 15 are checked before 2 and 4, so they win when pressed together with a
         // direction.
         return -2;
      } else if(!KeyState.isKeyPressed(3) && !KeyState.isKeyPressed(15) && !KeyState.isKeyHeld(3) && !KeyState.isKeyHeld(15)) {
         if(!KeyState.isKeyPressed(2) && !KeyState.isKeyHeld(2)) {
            if(!KeyState.isKeyPressed(4) && !KeyState.isKeyHeld(4)) {
               return -2;
            } else {
               this.jumpSpeedX = 2048;
               return 1;
            }
         } else {
            this.jumpSpeedX = -2048;
            return -1;
         }
      } else {
         this.jumpSpeedX = 0;
         return 0;
      }
   }

   /**
    * The takeoff variant plays out before the rise gives velX the stored jumpSpeedX. Once the
    * object stops moving the jump ends in landing state 19 with dust, and both the air jump and
    * the aerial attack become available again. In the air, direction keys turn the player and set
    * speed 2048 either way.
    */
   private void updateJump() {
      if(this.animation.getVariant() == animTakeoff) {
         if(this.animation.loopEnded) {
            this.setVariant(animJumpRise);
            this.velX = this.jumpSpeedX;
         }

      } else if(!this.isMoving()) {
         this.setState((short)19);
         this.setVariant(animLand);
         GameCore.spawnObject(31, 1, -1, this.xPos, this.yPos, this.layer - 1);
         this.canJump = true;
         this.canFire = true;
      } else {
         if(KeyState.isKeyPressed(7) || KeyState.isKeyPressed(14)) {
            this.clearFlag(4);
            this.velX = 2048;
            this.jumpSpeedX = 2048;
         }

         if(KeyState.isKeyPressed(5) || KeyState.isKeyPressed(13)) {
            this.setFlag(4);
            this.velX = -2048;
            this.jumpSpeedX = -2048;
         }

         // This first air jump needs flag 2048 and sequence 0. The later one in the else branch
         // also accepts sequence 1 and checks no flag.
         if(this.canJump && this.animation.getSequence() == animNone && this.hasStateFlag(2048)) {
            if(KeyState.isLeftPressed()) {
               this.setVariant(animAirJump);
               this.canJump = false;
               this.velX = 0;
            } else if(KeyState.isKeyPressed(4)) {
               this.clearFlag(4);
               this.setVariant(animAirJump);
               this.canJump = false;
               this.jumpSpeedX = 2048;
               this.velX = this.jumpSpeedX;
            } else if(KeyState.isKeyPressed(2)) {
               this.setFlag(4);
               this.setVariant(animAirJump);
               this.canJump = false;
               this.jumpSpeedX = -2048;
               this.velX = -2048;
            }
         }

         // The rise ends when velY turns non-negative; the peak variant also restores the
         // horizontal speed.
         if((this.animation.getVariant() == animJumpRise || this.animation.getVariant() == animAirJump) && this.velY >= 0) {
            this.setVariant(animJumpPeak);
            this.velX = this.jumpSpeedX;
         }

         if(this.animation.getVariant() == animJumpPeak && this.animation.loopEnded) {
            this.setVariant(animFall);
            this.velX = this.jumpSpeedX;
         }

         // Caps falling speed at 4096, which is 16 pixels per tick in 8.8.
         if(this.velY >= 4096) {
            this.velY = 4096;
         }

         // Aerial attack variant 51 turns into ground attack variant 21 in state 4 once moveState
         // reads 2.
         if(this.animation.getVariant() == 51) {
            if(this.moveState == 2) {
               this.setVariant(21);
               this.setState((short)4);
            }

         } else {
            if(this.animation.getVariant() == 52 || this.animation.getVariant() == 53) {
               if(this.animation.loopEnded) {
                  this.setVariant(animFall);
                  return;
               }

               if(this.animation.getVariant() == 53) {
                  this.getBounds(1, this.otherBounds);
                  // An effect is spawned at the point in otherBounds unless its first entry is
                  // 9999.
                  if(this.otherBounds[0] != 9999) {
                     this.spawnEffect(1);
                  }
               }
            }

            // canFire allows one aerial attack per jump; it needs flag 4 and sequence 0 or 1.
            if(KeyState.isFireOnly() && this.hasStateFlag(4) && this.canFire && (this.animation.getSequence() == 0 || this.animation.getSequence() == 1)) {
               int nextAnim = 0;
               switch(weaponType) {
               case 0:
                  nextAnim = 51;
                  if(this.animation.getSequence() == 0) {
                     SoundManager.playEffect(1);
                  }
                  break;
               case 1:
                  nextAnim = 52;
                  if(this.animation.getSequence() == 0) {
                     SoundManager.playEffect(0);
                  }
                  break;
               case 2:
                  nextAnim = 53;
                  if(this.animation.getSequence() == 0) {
                     SoundManager.playEffect(0);
                  }
               }

               if(this.animation.getVariant() != nextAnim) {
                  this.setVariant(nextAnim);
               }

               this.canFire = false;
            } else if(this.canJump && (this.animation.getSequence() == 0 || this.animation.getSequence() == 1)) {
               if(KeyState.isLeftPressed()) {
                  this.setVariant(animAirJump);
                  this.canJump = false;
                  this.jumpSpeedX = 0;
                  this.velX = 0;
               } else if(KeyState.isKeyPressed(4)) {
                  this.clearFlag(4);
                  this.setVariant(animAirJump);
                  this.canJump = false;
                  this.jumpSpeedX = 2048;
                  this.velX = this.jumpSpeedX;
               } else if(KeyState.isKeyPressed(2)) {
                  this.setFlag(4);
                  this.setVariant(animAirJump);
                  this.canJump = false;
                  this.jumpSpeedX = -2048;
                  this.velX = -2048;
               }
            }

         }
      }
   }

   /**
    * The hit variant lasts one loop. Knockback start lasts one loop, knockback lasts until motion
    * stops, and knockback end lasts one loop, after which the player returns to idle.
    */
   private void updateHurt() {
      if(this.animation.getVariant() == animHit) {
         if(this.isLoopCountAtLeast(1)) {
            this.setState((short)0);
            this.setVariant(animIdle);
         }

      } else if(this.animation.getVariant() == animKnockbackStart) {
         if(this.isLoopCountAtLeast(1)) {
            this.setVariant(animKnockback);
         }

      } else {
         if(this.animation.getVariant() == animKnockback) {
            if(!this.isMoving()) {
               this.setVariant(animKnockbackEnd);
            }
         } else if(this.animation.getVariant() == animKnockbackEnd && this.isLoopCountAtLeast(1)) {
            this.setState((short)0);
            this.setVariant(animIdle);
         }

      }
   }

   private void updateHang() {
      if(this.velY < 0) {
         // Stop rising once the hanging position under the bar is reached.
         int nextY = this.yPos + this.velY;
         // barY is a pixel row: the top stop is 25 pixels below it, converted to 8.8
         // with the shift.
         if(nextY < (barY + 25) << 8) {
            this.velY = 0;
            this.accelY = 0;
            this.yPos = (barY + 25) << 8;
         }

         this.jumpSpeedX = 0;
      }

      // Along the bar the player moves 768, which is 3 pixels per tick, and the facing flag
      // follows the direction.
      if(KeyState.isDownHeldLong()) {
         this.clearFlag(4);
         this.velX = 768;
      } else if(KeyState.isUpHeldLong()) {
         this.setFlag(4);
         this.velX = -768;
      } else {
         this.velX = 0;
      }

      // A new jump can start from the bar only once vertical motion has stopped.
      if(this.velY == 0) {
         // A jump from the bar skips the takeoff variant and starts rising at once. canJump is
         // cleared, so no air jump follows.
         switch(this.readJumpInput()) {
         case -1:
            this.setFlag(4);
            this.setVariant(animJumpRise);
            this.setState((short)3);
            this.velX = this.jumpSpeedX;
            this.canJump = false;
            return;
         case 0:
            this.setVariant(animJumpRise);
            this.setState((short)3);
            this.velX = this.jumpSpeedX;
            this.canJump = false;
            return;
         case 1:
            this.clearFlag(4);
            this.setVariant(animJumpRise);
            this.setState((short)3);
            this.velX = this.jumpSpeedX;
            this.canJump = false;
            return;
         default:
            break;
         }
      }

   }

   public final void setInvulnTimer(int invulnTimer) {
      this.invulnTimer = invulnTimer;
   }

   /**
    * In sequence 2 the attack is one variant, 16, that can spawn contact effect 2 and ends when
    * its animation ends. In sequences 0 and 1 each weapon has a chain of variants from comboAnim
    * to endAnim. The first variant always advances to the next, later ones only when comboQueued
    * is set, and endAnim returns to idle.
    */
   private void updateAttack() {
      if(this.animation.getFrameIndex() >= this.animation.getFrameCount() - 2 && (KeyState.isKeyHeld(6) || KeyState.isKeyHeld(17) || KeyState.isFireOnly())) {
         this.comboQueued = true;
      }

      int comboAnim = 0;
      int endAnim = 0;
      if(this.animation.getSequence() == 2) {
         comboAnim = 16;
         endAnim = 16;
         this.getBounds(1, this.otherBounds);
         if(this.otherBounds[0] != 9999) {
            this.spawnEffect(2);
         }

         if(this.animation.ended) {
            this.setVariant(animIdle);
            this.setState((short)0);
            this.comboQueued = false;
         }
      }

      if(this.animation.getSequence() == 0 || this.animation.getSequence() == 1) {
         switch(weaponType) {
         case 0:
            comboAnim = 16;
            endAnim = 22;
            break;
         case 1:
            comboAnim = 24;
            endAnim = 29;
            break;
         case 2:
            comboAnim = 32;
            endAnim = 44;
         }
      }

      // Variant 20 ends when motion stops, while every other variant ends at the end of its loop.
      if(this.animation.getVariant() == 20 && !this.isMoving() || this.animation.getVariant() != 20 && this.animation.loopEnded) {
         if(this.animation.getVariant() != endAnim) {
            // Sequence 3 leaves comboAnim and endAnim at 0, so each of its attacks ends after one
            // variant.
            if(this.animation.getSequence() == 3) {
               this.setVariant(animIdle);
               this.setState((short)0);
            } else if(!this.comboQueued && this.animation.getVariant() != comboAnim) {
               this.setVariant(animIdle);
               this.setState((short)0);
            } else {
               this.comboQueued = false;
               this.setVariant(this.animation.getVariant() + 1);
            }
         } else {
            this.setVariant(animIdle);
            this.setState((short)0);
            this.comboQueued = false;
         }
      }

      if((this.animation.getVariant() == 20 || this.animation.getVariant() == 28 || this.animation.getVariant() == 43) && this.animation.getFrameIndex() == 1 && this.animation.getSequence() == 0) {
         SoundManager.playEffect(1);
      }

      // At frame 4 of variant 27 an object spawns 24 pixels ahead (6144) and 2 pixels lower
      // (adding 512), with a screen shake and a sound.
      if(this.animation.getVariant() == 27 && this.animation.getFrameIndex() == 4) {
         GameCore.spawnObject(64, 0, -1, this.xPos + (this.hasFlag(4)?-6144:6144), this.yPos - -512, this.layer - 2);
         CameraEffects.startDefaultShake();
         SoundManager.playEffect(4);
      }

      // Variants 36, 38 and 40 spawn effect 0 and variant 44 spawns effect 1 on contact. With no
      // contact the method returns here and skips the skill and facing checks below.
      switch(this.animation.getVariant()) {
      case 36:
      case 38:
      case 40:
         this.getBounds(1, this.otherBounds);
         if(this.otherBounds[0] == 9999) {
            return;
         }

         this.spawnEffect(0);
         break;
      case 44:
         this.getBounds(1, this.otherBounds);
         if(this.otherBounds[0] == 9999) {
            return;
         }

         this.spawnEffect(1);
      }

      // A skill can start from an attack only in sequence 0 with flag 32 and while standing still.
      if(this.animation.getSequence() == 0 && KeyState.isKeyPressed(1) && this.hasStateFlag(32) && !this.isMoving()) {
         this.tryUseSkill();
      }

      // The facing flag can change during an attack, which flips where later effects spawn.
      if(KeyState.isKeyPressed(5) || KeyState.isKeyPressed(13)) {
         this.setFlag(4);
      }

      if(KeyState.isKeyPressed(7) || KeyState.isKeyPressed(14)) {
         this.clearFlag(4);
      }

   }

   private void updateTimers() {
      // The bar row lives only while hanging (state 12) or in form 3; every other state
      // clears it to -1.
      if(this.state != 12 && this.animation.getSequence() != 3) {
         barY = -1;
      }

      // Key 12 uses the item in slot 5 only if the bag could discard one. The slot's id picks the
      // spawned variant: ids 0 and 2 give 5, ids 1 and 3 give 6, and id 4 gives 7.
      if(KeyState.isKeyPressed(12) && this.bag.discardItem(getEquipItem((byte)5))) {
         if(getEquipSlot((byte)5) == 0 || getEquipSlot((byte)5) == 2) {
            GameCore.spawnRelative(69, 5, this, 0, 0, -2);
         } else if(getEquipSlot((byte)5) != 1 && getEquipSlot((byte)5) != 3) {
            if(getEquipSlot((byte)5) == 4) {
               GameCore.spawnRelative(69, 7, this, 0, 0, -2);
            }
         } else {
            GameCore.spawnRelative(69, 6, this, 0, 0, -2);
         }
      }

      ++this.ticksSinceHit;
      // ticksSinceHit is never reset here, so once it reaches 60 hitCombo is cleared on every
      // later tick.
      if(this.ticksSinceHit >= 60) {
         hitCombo = 0;
      }

      if(this.invulnTimer > 0) {
         --this.invulnTimer;
      }

      // Any motion that is not vertical and not on a bar forces the jump state with frame 6; attack
      // subtype 44 is excluded so its move is kept.
      if(this.isMoving() && this.velY == 0 && this.accelY == 0 && this.state != 3 && this.animation.getVariant() != 44 && barY == -1) {
         this.setVariant(animFall);
         this.setState((short)3);
      }

      // A hit flagged through active is applied only when invulnTimer is 0. Otherwise active is
      // just cleared, so hits during the 30 invulnerable ticks are dropped. For example,
      // pendingDamage 12 against values[0] of 30 leaves 18 and shows a popup 64 pixels above
      // (16384).
      if(this.active && this.invulnTimer == 0) {
         // States 10 and 5 keep their state, so a hit never interrupts a special move or restarts
         // a hurt animation.
         if(this.state != 10 && this.state != 5) {
            this.setState((short)10);
            if(this.isMoving() && (this.animation.getSequence() == 0 || this.animation.getSequence() == 1)) {
               this.setVariant(animKnockbackStart);
            } else {
               this.setVariant(animHit);
            }
         }

         this.active = false;
         this.setInvulnTimer(30);
         GameCore.spawnObject(104, 0, -1, 0, 0, this.layer - 1);
         this.damageNumber = (DamageNumber)GameCore.spawnObject(89, 30, -1, this.xPos, this.yPos - 16384, this.layer - 2);
         this.damageNumber.setValue(this.pendingDamage);
         this.damageNumber.baseFrame = 30;
         this.values[0] -= this.pendingDamage;
         if(this.values[0] <= 0) {
            this.onDeath();
         }

         this.pendingDamage = 0;
      } else {
         this.active = false;
      }

      // State 100 is handled here and not by the switch in checkEvents. updateLaunched steps the
      // object itself, and checkEvents steps it again in the same tick.
      if(this.state == 100) {
         this.updateLaunched();
      }

   }

   /**
    * Death is decided by EventPlayer.getFlag(49, 1). At 3 or below the player survives with
    * values[0] set to 1. Otherwise the platform is reset, level 27 is loaded and game state 34 is
    * requested.
    */
   private void onDeath() {
      if(EventPlayer.getFlag(49, 1) <= 3) {
         this.values[0] = 1;
      } else {
         Platform.instance.reset((byte)1);
         GameMap.changeLevel((short)27, (short)3, false, true);
         GameCore.requestState(34);
      }
   }

   /**
    * Maps weaponType to a value from 0 to 2, or -1 for anything else.
    */
   public static short getWeaponType() {
      switch(weaponType) {
      case 0:
         return 0;
      case 1:
         return 1;
      case 2:
         return 2;
      default:
         return -1;
      }
   }

   /**
    * savedForm is recorded even when a bar blocks the change. The effect spawns 20 pixels above
    * (5120).
    */
   private void transformToBear() {
      this.savedForm = this.animation.getSequence();
      if(barY == -1) {
         this.animation.setSequence(3);
         GameCore.spawnObject(21, 0, -1, this.xPos, this.yPos - 5120, this.layer - 1);
         if(this.animation.getSequence() == 0) {
            SoundManager.playEffect(1);
         }
      }

   }

   private void transformToFox() {
      this.savedForm = this.animation.getSequence();
      if(barY == -1) {
         this.animation.setSequence(2);
         GameCore.spawnObject(21, 0, -1, this.xPos, this.yPos - 5120, this.layer - 1);
         if(this.animation.getSequence() == 0) {
            SoundManager.playEffect(1);
         }
      }

   }

   /**
    * Returns to sequence 1 only when savedForm is 1, and to sequence 0 in every other case.
    */
   private void transformToHuman() {
      if(barY == -1) {
         if(this.savedForm == 1) {
            this.animation.setSequence(1);
         } else {
            this.animation.setSequence(0);
         }

         GameCore.spawnObject(21, 0, -1, this.xPos, this.yPos - 5120, this.layer - 1);
         SoundManager.playEffect(0);
      }

   }

   private void startPush() {
      // A push starts only while blocked by a pushable object in form 3 and holding the key of the
      // facing direction: up held long when facing left, down held long otherwise.
      if(this.animation.getSequence() == 3 && pushedById != -1 && (this.hasFlag(4) && KeyState.isUpHeldLong() || !this.hasFlag(4) && KeyState.isDownHeldLong())) {
         this.setVariant(54);
         this.state = 11;
      }

   }

   /**
    * The push ends once pushedById is -1 or its pool entry is null. Variant 54 plays once before
    * variant 55. In variant 55, releasing both keys of the facing direction ends the push, though
    * the object still moves for this tick.
    */
   private void updatePush() {
      if(pushedById == -1) {
         this.setVariant(animIdle);
         this.setState((short)0);
      } else if(GameCore.objectPool[pushedById] == null) {
         this.setVariant(animIdle);
         this.setState((short)0);
      } else {
         if(this.animation.getVariant() == 54) {
            if(this.animation.ended) {
               this.setVariant(55);
            }
         } else {
            if(!KeyState.isKeyHeld(this.getPushKey(true, true)) && !KeyState.isKeyHeld(this.getPushKey(true, false))) {
               this.setVariant(animIdle);
               this.setState((short)0);
            }

            // While the player moves, the pushed object trails 256 (one pixel in 8.8) behind the
            // player's speed on the facing side.
            if(this.velX == 0) {
               GameCore.objectPool[pushedById].velX = 0;
            } else {
               GameCore.objectPool[pushedById].velX = this.velX - (this.hasFlag(4)?-256:256);
            }

            // Dust is spawned when the pushed object's counter is 4, and it faces left if the
            // player moves left.
            if(GameCore.objectPool[pushedById].counter == 4) {
               GameObject dust = GameCore.spawnRelative(31, 6, GameCore.objectPool[pushedById], 0, 0, -1);
               if(this.velX < 0) {
                  dust.setFlag(4);
               }
            }

            GameCore.objectPool[pushedById].step();
            if(GameCore.objectPool[pushedById].altAnimation != null) {
               // The alternate animation is placed in screen pixels: object x minus camera x in
               // 8.8, shifted down. For example, x 25600 with camera 40 gives (25600 - 10240) >> 8
               // = 60.
               GameCore.objectPool[pushedById].altAnimation.setOffset(GameCore.objectPool[pushedById].xPos - (CameraController.getCameraX(0) << 8) >> 8, GameCore.objectPool[pushedById].yPos - (CameraController.getCameraY(0) << 8) >> 8);
            }

            GameCore.objectPool[pushedById].velX = 0;
            // The push ends after one tick of this branch, so the object gets one step with
            // the carried speed and then has velX cleared.
            pushedById = -1;
         }

      }
   }

   /**
    * primary chooses the keys of the facing direction, and non-primary the opposite pair.
    * alternate picks the second key of the pair. For example, facing left with primary and
    * alternate gives 13.
    */
   private int getPushKey(boolean primary, boolean alternate) {
      if(primary) {
         if(this.hasFlag(4)) {
            if(alternate) {
               return 13;
            } else {
               return 5;
            }
         } else if(alternate) {
            return 14;
         } else {
            return 7;
         }
      } else if(this.hasFlag(4)) {
         if(alternate) {
            return 14;
         } else {
            return 7;
         }
      } else if(alternate) {
         return 13;
      } else {
         return 5;
      }
   }

   /**
    * Picks one of five variants from velY against the absolute velX. For example, velX 512 with
    * velY 1500 gives 55 (above 1024), and velY 600 gives 56 (above 256). The facing flag is set
    * when moving left and never cleared here. The launch ends when moveState reads 2.
    */
   private void updateLaunched() {
      if(this.velX < 0) {
         this.setFlag(4);
      }

      int on = 0;
      int anim;
      if(this.velY > MathUtil.abs(this.velX) << 1) {
         anim = 55;
      } else if(this.velY > MathUtil.abs(this.velX) >> 1) {
         anim = 56;
      } else if(this.velY > -(MathUtil.abs(this.velX) >> 1)) {
         anim = 57;
      } else if(this.velY > -(MathUtil.abs(this.velX) << 1)) {
         anim = 58;
      } else {
         anim = 59;
      }

      if(anim != this.animation.getVariant()) {
         this.setAnimationVariant(anim);
      }

      this.step();
      // The launch ends when the shared land state reads 2.
      if(this.moveState == 2) {
         this.setVariant(animIdle);
         this.setState((short)0);
      }

   }

   /**
    * One call gains at most one level, even when the added experience passes more than one
    * threshold.
    */
   public final boolean accumulateXp(Boss enemy) {
      this.values[9] += enemy.experience;
      if(this.values[9] >= this.values[10]) {
         this.levelUp();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Leftover experience is kept. For example, 130 against a threshold of 100 leaves 30 at the new
    * level. The new threshold comes from the formula row for attr9 + 2 at the new level, shifted
    * right by 8. The scene then pauses with a flash, and an object spawns 80 pixels above (20480).
    */
   private void levelUp() {
      this.values[8]++;
      // The experience past the old threshold in values[10] is kept; the new threshold is computed
      // only after this line.
      this.values[9] = (short)(this.values[9] - this.values[10]);
      this.values[10] = (short)(GameDataTables.evaluateFormula(GameDataTables.formulaRows[this.formulaRow][this.attr9 + 2], this.values[8]) >> 8);
      this.applyLevelStats(this.values[8], this.behaviourMode, this.formulaRow);
      this.recalcStats();
      CameraEffects.scenePaused = true;
      CameraEffects.sceneVisible = false;
      CameraEffects.startFlash(-16777216, 24);
      CameraController.setCenter(true);
      GameCore.spawnObject(88, 1, -1, this.xPos, this.yPos - 20480, 1);
   }

   /**
    * Integer division applies before the level multiplier. For example, a base of 40 at level 3
    * gives 40 + 10*3 = 70, and a base of 7 gains only 1 per level.
    */
   public final short getSkillDamage(short skill) {
      switch(skill) {
      case 0:
         return (short)(getWeaponAttack() + getWeaponAttack() / 4 * upgradeLevel1);
      case 1:
         return (short)(getWeaponAttack() + getWeaponAttack() / 4 * upgradeLevel2);
      case 2:
         // The third skill gains half the base per level instead of a quarter: a base of 30 at
         // level 2 gives 30 + 15*2 = 60.
         return (short)(getWeaponAttack() + getWeaponAttack() / 2 * upgradeLevel3);
      default:
         return -1;
      }
   }

   /**
    * For example, upgradeLevel1 of 2 gives costs 18, 25 and 11 for skills 0, 1 and 2.
    */
   private static short getSkillCost(short skill) {
      switch(skill) {
      case 0:
         return (short)(10 + 4 * upgradeLevel1);
      case 1:
         return (short)(15 + 5 * upgradeLevel1);
      case 2:
         return (short)(5 + 3 * upgradeLevel1);
      default:
         return 0;
      }
   }

   /**
    * Spends nothing unless the whole cost is available; equal amounts are enough.
    */
   private boolean trySpendEnergy(short cost) {
      if(this.getValue(2) >= cost) {
         this.values[2] -= cost;
         return true;
      } else {
         return false;
      }
   }

   /**
    * The weapon chooses the skill, which needs a level above 0 and its own state flag before
    * energy is spent. On success the player enters state 5 with specialPhase still at its previous
    * value.
    */
   private boolean tryUseSkill() {
      switch(weaponType) {
      case 0:
         if(upgradeLevel1 > 0 && this.hasStateFlag(32)) {
            selectedSkill = 0;
         } else {
            return false;
         }
         break;
      case 1:
         if(upgradeLevel2 > 0 && this.hasStateFlag(64)) {
            selectedSkill = 1;
         } else {
            return false;
         }
         break;
      case 2:
         if(upgradeLevel3 > 0 && this.hasStateFlag(128)) {
            selectedSkill = 2;
         } else {
            return false;
         }
      }

      if(this.trySpendEnergy(getSkillCost(selectedSkill))) {
         this.setState((short)5);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Phase 0 pauses and flashes the scene, shakes the camera and spawns the slash effect 48 pixels
    * above (12288). Phase 1 waits for that effect's animation to end, resumes the scene and starts
    * the skill variant. Skill 1 also gets a 1280 dash, 5 pixels per tick, and a charge effect.
    */
   private void updateSpecial() {
      switch(specialPhase) {
      case 0:
         CameraEffects.scenePaused = true;
         CameraEffects.sceneVisible = false;
         CameraEffects.startFlash(-16777216, 10);
         CameraEffects.startShake(0, 3, 5);
         this.slashEffect = (Monster)GameCore.spawnObject(65, 0, -1, this.xPos, this.yPos - 12288, 0);
         specialPhase = 1;
         comboIndex = 0;

         for(int i = 0; i <= 3; ++i) {
            projectileRef = null;
         }

         return;
      case 1:
         if(this.slashEffect.animation.ended) {
            CameraEffects.scenePaused = false;
            CameraEffects.sceneVisible = true;
            switch(selectedSkill) {
            case 0:
               this.setVariant(23);
               break;
            case 1:
               this.setVariant(31);
               this.velX = this.hasFlag(4)?-1280:1280;
               this.chargeEffect = (Monster)GameCore.spawnObject(97, 0, -1, this.xPos, this.yPos, this.layer - 1);
               break;
            case 2:
               this.setVariant(46);
            }

            specialPhase = 2;
            return;
         }
         break;
      case 2:
         switch(selectedSkill) {
         case 0:
            if(this.animation.loopEnded) {
               // Levels 10 and above give count 3; lower levels give level / 3. For example, level
               // 5 gives 1, so three projectiles spawn through the fallthrough.
               this.spawnProjectiles(upgradeLevel1 > 9?3:upgradeLevel1 / 3);
               this.setVariant(animIdle);
               this.setState((short)0);
               specialPhase = 0;
               return;
            }

            return;
         case 1:
            // The dash lasts 3 + 2 * level loops, so level 2 gives 7. The direction keys can
            // reverse it at any time.
            if(this.isLoopCountAtLeast(3 + 2 * upgradeLevel2)) {
               this.chargeEffect.notifyWorld(false);
               this.setVariant(animIdle);
               this.setState((short)0);
               specialPhase = 0;
            }

            if(KeyState.isKeyPressed(7) || KeyState.isKeyPressed(14)) {
               this.clearFlag(4);
               this.blocked = this.hasFlag(4);
               this.velX = 1280;
            }

            if(!KeyState.isKeyPressed(5) && !KeyState.isKeyPressed(13)) {
               return;
            }

            this.setFlag(4);
            this.blocked = this.hasFlag(4);
            this.velX = -1280;
            return;
         case 2:
            this.getBounds(1, this.otherBounds);
            if(this.otherBounds[0] != 9999) {
               this.spawnEffect(3 + comboIndex);
               ++comboIndex;
            }

            if(this.animation.loopEnded) {
               // Skill 2 chains variants 46, 47 and 48, each spawning a new effect row on every
               // tick with contact.
               if(this.animation.getVariant() < 48 && this.animation.getVariant() >= 46) {
                  this.setVariant(this.animation.getVariant() + 1);
               } else {
                  this.setVariant(animIdle);
                  this.setState((short)0);
                  specialPhase = 0;
               }
            }
         default:
            return;
         }
      default:
      }
   }

   // Higher counts fall through and also spawn every smaller ring of projectiles.
   private void spawnProjectiles(int count) {
      // Offsets are in pixels, shifted into 8.8, and 32 pixels apart. Count 3 spawns all five
      // positions from 160 down to 32, and count 0 spawns only 64 and 32. projectileRef ends on
      // the last one spawned.
      switch(count) {
      case 3:
         int offset = this.hasFlag(4)?-160:160;
         projectileRef = (Monster)GameCore.spawnObject(66, 7, -1, this.xPos + (offset << 8), this.yPos, 0);
         projectileRef.owner = this;
      case 2:
         offset = this.hasFlag(4)?-128:128;
         projectileRef = (Monster)GameCore.spawnObject(66, 4, -1, this.xPos + (offset << 8), this.yPos, 0);
         projectileRef.owner = this;
      case 1:
         offset = this.hasFlag(4)?-96:96;
         projectileRef = (Monster)GameCore.spawnObject(66, 3, -1, this.xPos + (offset << 8), this.yPos, 0);
         projectileRef.owner = this;
      case 0:
         offset = this.hasFlag(4)?-64:64;
         projectileRef = (Monster)GameCore.spawnObject(66, 2, -1, this.xPos + (offset << 8), this.yPos, 0);
         projectileRef.owner = this;
         offset = this.hasFlag(4)?-32:32;
         projectileRef = (Monster)GameCore.spawnObject(66, 1, -1, this.xPos + (offset << 8), this.yPos, 0);
         projectileRef.owner = this;
      }

   }

   /**
    * Notifies only the last object held in each field; the fields keep their references
    * afterwards.
    */
   public final void removeSkillEffects() {
      if(this.slashEffect != null) {
         this.slashEffect.notifyWorld(false);
      }

      if(this.chargeEffect != null) {
         this.chargeEffect.notifyWorld(false);
      }

      if(this.shotEffect != null) {
         this.shotEffect.notifyWorld(false);
      }

   }

   /**
    * Setting the skill's state flag lets tryUseSkill accept that skill from now on.
    */
   public final boolean tryUpgrade(short type) {
      // Uses one skill point per upgrade; an unknown type still uses the point.
      if(this.skillPoints <= 0) {
         return false;
      } else {
         --this.skillPoints;
         switch(type) {
         case 0:
            ++upgradeLevel1;
            setStateFlag(32, true);
            break;
         case 1:
            ++upgradeLevel2;
            setStateFlag(64, true);
            break;
         case 2:
            ++upgradeLevel3;
            setStateFlag(128, true);
         }

         return true;
      }
   }

   /**
    * Cost is compared with >=, so an exact balance can be spent. For example, 1000 gold and a cost
    * of 1000 leave 0. The item is added before the currency is taken.
    */
   public final boolean tryAddItem(short itemId, int count, int cost, boolean useGems) {
      if(useGems) {
         if(this.gems >= cost) {
            this.bag.addItem(itemId, count);
            this.gems -= cost;
            return true;
         } else {
            return false;
         }
      } else if(this.goldCoins >= cost) {
         this.bag.addItem(itemId, count);
         this.goldCoins -= cost;
         return true;
      } else {
         return false;
      }
   }

   /**
    * sellItems returns -1 on failure; any other result is added to goldCoins as the refund.
    */
   public final boolean refundItem(int index, short amount) {
      int refund;
      if((refund = this.bag.sellItems(index, amount)) != -1) {
         this.goldCoins += refund;
         return true;
      } else {
         return false;
      }
   }

   /**
    * For type 0 items, subtype 0 returns 2 for ids 0 and 2 when values[0] equals values[1], 3 for
    * ids 1 and 3 when values[2] equals values[3], 4 for id 4 when both pairs are equal, and 1
    * otherwise. Subtypes 1 to 3 return 5 and any other subtype returns 0. Other types return 6
    * when values[8] reaches stat 0, else 7.
    */
   public final int getItemState(int index) {
      BagItem item;
      if((item = this.bag.getItem(index)).getType() == 0) {
         switch(item.getSubtype()) {
         case 0:
            if(item.getId() != 0 && item.getId() != 2 || this.values[0] != this.values[1]) {
               if(item.getId() != 1 && item.getId() != 3 || this.values[2] != this.values[3]) {
                  return item.getId() == 4 && this.values[2] == this.values[3] && this.values[0] == this.values[1]?4:1;
               }

               return 3;
            }

            return 2;
         case 1:
            return 5;
         case 2:
            return 5;
         case 3:
            return 5;
         default:
            return 0;
         }
      } else if(this.values[8] >= item.getStat(0)) {
         return 6;
      }

      return 7;
   }

   /**
    * Item 5 first refills both pools with resetHealth and falls through to the general case. Stat
    * bonuses apply only when raw stat 4 is 0, and each one is skipped when its attr is -1. The
    * clamp below then keeps values[0] within 1 and values[1]; for example, 90 plus 25 with a cap
    * of 100 becomes 100. values[2] is clamped the same way.
    */
   public final void applyItemBonuses(BagItem item) {
      switch(item.getId()) {
      case 5:
         this.resetHealth();
      default:
         if(item.getRawStat(4) == 0) {
            if(this.attr0 != -1) {
               this.values[0] += item.getStat(6);
            }

            if(this.attr1 != -1) {
               this.values[1] += item.getStat(8);
            }

            if(this.attr2 != -1) {
               this.values[2] += item.getStat(7);
            }

            if(this.attr3 != -1) {
               this.values[3] += item.getStat(9);
            }

            if(this.attr4 != -1) {
               bonusAttack += item.getStat(10);
            }

            if(this.attr5 != -1) {
               bonusDefense += item.getStat(12);
            }

            if(this.attr6 != -1) {
               this.values[6] += item.getStat(11);
            }

            if(this.attr7 != -1) {
               this.values[7] += item.getStat(13);
            }

            if(this.attr8 != -1) {
               this.values[9] += item.getStat(15);
            }

            if(this.attr12 != -1) {
               bonusCritical += item.getStat(14);
            }
         }

         if(this.values[0] >= this.values[1]) {
            this.values[0] = this.values[1];
         } else if(this.values[0] < 1) {
            this.values[0] = 1;
         }

         if(this.values[2] >= this.values[3]) {
            this.values[2] = this.values[3];
         } else if(this.values[2] < 1) {
            this.values[2] = 1;
         }

         this.recalcStats();
      }
   }

   private void cycleWeapon() {
      // Goes to the next weapon, stepping past weapon 1 while flag 8 is clear and weapon 2 while
      // flag 16 is clear, then wraps mod 3. Example: from 0 with only flag 8 set, 0 goes to 1, and
      // from 1 on to 2, past it to 3, and 3 % 3 = 0.
      ++weaponType;
      if(weaponType == 1 && !hasStateFlag(8)) {
         ++weaponType;
      }

      if(weaponType == 2 && !hasStateFlag(16)) {
         ++weaponType;
      }

      weaponType = (short)(weaponType % 3);
   }

   /**
    * Each effectTable row is used as object type, variant, trigger frame, end frame, x speed and y
    * speed. The x speed is negated when facing left. The spawn point is otherBounds converted to
    * 8.8, so getBounds must fill it first. Rows 2 and 4 get downward acceleration 1024, row 5 gets
    * -1024, and motionMode records the row.
    */
   private void spawnEffect(int index) {
      if(this.hasFlag(4)) {
         this.shotEffect = (Monster)GameCore.spawnObject(effectTable[index][0], effectTable[index][1], -1, this.otherBounds[0] << 8, this.otherBounds[1] << 8, this.layer - 2);
         this.shotEffect.setFlag(4);
         this.shotEffect.velX = -effectTable[index][4];
      } else {
         this.shotEffect = (Monster)GameCore.spawnObject(effectTable[index][0], effectTable[index][1], -1, this.otherBounds[0] << 8, this.otherBounds[1] << 8, this.layer - 2);
         this.shotEffect.velX = effectTable[index][4];
      }

      this.shotEffect.owner = this;
      this.shotEffect.triggerFrame = effectTable[index][2];
      this.shotEffect.endFrame = effectTable[index][3];
      this.shotEffect.velY = effectTable[index][5];
      if(index == 2) {
         this.shotEffect.accelY = 1024;
      }

      if(index == 4) {
         this.shotEffect.accelY = 1024;
      }

      if(index == 5) {
         this.shotEffect.accelY = -1024;
      }

      this.shotEffect.motionMode = index;
   }

   /**
    * Form numbers differ from sequence numbers: 0 gives 0, 1 gives 2, 2 gives 3 and 3 gives 1.
    * Only forms 0 and 3 update savedForm.
    */
   public final void selectForm(short form) {
      switch(form) {
      case 0:
         this.animation.setSequence(0);
         this.savedForm = 0;
         return;
      case 1:
         this.animation.setSequence(2);
         return;
      case 2:
         this.animation.setSequence(3);
         return;
      case 3:
         this.animation.setSequence(1);
         this.savedForm = 1;
         break;
      default:
         break;
      }
   }

   // Writes stats, upgrades, currency, items and equipment into saveData.
   public final void saveState() {
      // Layout order is part of the format: values as shorts, three upgrade bytes, gold, gems and
      // skill points as ints, killCounts as shorts, bag size, bag id/amount pairs, six equip slots,
      // then the three bonuses. loadState reads in the same order, so any change here needs the
      // same change there.
      try {
         saveStream = new StreamBuffer();

         int i;
         for(i = 0; i < this.values.length; ++i) {
            saveStream.writeShort((short)this.values[i]);
         }

         saveStream.writeByte(upgradeLevel1);
         saveStream.writeByte(upgradeLevel2);
         saveStream.writeByte(upgradeLevel3);
         saveStream.writeInt(this.goldCoins);
         saveStream.writeInt(this.gems);
         saveStream.writeInt(this.skillPoints);

         for(i = 0; i < killCounts.length; ++i) {
            saveStream.writeShort(killCounts[i]);
         }

         saveStream.writeShort(this.bag.getCount());

         for(i = 0; i < this.bag.getCount(); ++i) {
            saveStream.writeShort(this.bag.getItem(i).getId());
            saveStream.writeShort(this.bag.getItem(i).getAmount());
         }

         for(i = 0; i < equipSlots.length; ++i) {
            saveStream.writeShort(getEquipSlot((byte)i));
         }

         saveStream.writeShort(bonusAttack);
         saveStream.writeShort(bonusDefense);
         saveStream.writeShort(bonusCritical);
         // saveData and saveLength change only after every field has been written; on an exception
         // they keep the previous save.
         saveData = saveStream.getBuffer();
         saveLength = saveData.length;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Items are added to the current bag, so it must be new or empty beforehand or the saved items
    * stack on top. values and killCounts must have the same lengths as when the data was saved. An
    * exception leaves the fields read so far in place and skips recalcStats.
    */
   public final void loadState() {
      try {
         saveStream = new StreamBuffer(saveData);

         int i;
         for(i = 0; i < this.values.length; ++i) {
            this.values[i] = saveStream.readShort();
         }

         upgradeLevel1 = saveStream.readByte();
         upgradeLevel2 = saveStream.readByte();
         upgradeLevel3 = saveStream.readByte();
         this.goldCoins = saveStream.readInt();
         this.gems = saveStream.readInt();
         this.skillPoints = saveStream.readInt();

         for(i = 0; i < killCounts.length; ++i) {
            killCounts[i] = saveStream.readShort();
         }

         short itemCount = saveStream.readShort();

         for(i = 0; i < itemCount; ++i) {
            this.bag.addItem(saveStream.readShort(), saveStream.readShort());
         }

         for(i = 0; i < equipSlots.length; ++i) {
            equipSlots[i] = saveStream.readShort();
         }

         bonusAttack = saveStream.readShort();
         bonusDefense = saveStream.readShort();
         bonusCritical = saveStream.readShort();
         this.recalcStats();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Refills values[0] and values[2] to their caps in values[1] and values[3].
    */
   public final void resetHealth() {
      this.values[0] = this.values[1];
      this.values[2] = this.values[3];
   }

   /**
    * The item already in the target slot goes back to the bag, and the new item is not removed
    * from the bag here. Filling slot 1 or 2 sets weapon flag 8 or 16; emptying a slot never clears
    * them.
    */
   public final void equipItem(BagItem item) {
      if(getEquipSlot((byte)item.getSubtype()) != -1) {
         this.bag.addItem(getEquipSlot((byte)item.getSubtype()), 1);
      }

      equipSlots[item.getSubtype()] = item.getId();
      this.recalcStats();
      if(getEquipSlot((byte)1) != -1) {
         setStateFlag(8, true);
      }

      if(getEquipSlot((byte)2) != -1) {
         setStateFlag(16, true);
      }

   }
}
