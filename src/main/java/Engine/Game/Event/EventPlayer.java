/*
 * Runs scripted events one action at a time. startEvent checks an event's trigger and condition
 * rows, then appends one four-int record per action to a shared static queue. update is called
 * once per frame. When nothing is waiting, it executes queued actions in order until one sets
 * waiting or ends the sequence. When waiting, it drives that action's per-frame handler (dialog,
 * choice, move, countdown, text box or EventPlayer2) until the handler reports done, then moves to
 * the next entry. When the queue runs out, it requests a follow-up game state and resets both
 * queue indices to -1, so all playback state is held in static fields shared by every event.
 */
package Engine.Game.Event;

import Engine.Game.GameCore;
import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.BackgroundMap.TileMap;
import Engine.Game.Camera.CameraController;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.Key.KeyState;
import Engine.Game.Object.GameObject;
import Engine.Game.UI.GameMap;
import Engine.J2me.GameCanvas;
import Engine.J2me.SoundManager;
import Engine.Tools.EventActions;
import Engine.Tools.MathUtil;
import Engine.Tools.J2me.BitmapFont;
import Engine.Tools.J2me.Platform;
import Engine.Tools.J2me.Screen;

import Game.GameStrings;
import Game.LoadingScene;
import Game.ObjectTypes;
import Game.ScreenController;
import Game.Shop;
import Game.ItemMenu;
import Game.Player2;
import Game.LevelSelect;

// Plays an event's actions one at a time from a queue, after checking the event's trigger and conditions.
public final class EventPlayer {

    /**
     * Script variables. Condition type 0 reads them, action 3 and choice selection write them,
     * clearTempFlags zeroes indices 200 to 249, and showScene writes index 200.
     */
    public static byte[] flags = new byte[300];
    /**
     * Four ints per entry (source id, event index, step index, action code), so 204 ints hold 51
     * entries; entry i occupies indices i*4 to i*4+3.
     */
    private static int[] queue = new int[204];
    /**
     * Index of the entry being played; -1 when idle. The waiting branch of update reads the action
     * code at queuePos*4+3.
     */
    private static int queuePos = -1;
    /**
     * Index of the last filled entry, -1 when empty; startEvent pre-increments it, so the first
     * append lands at entry 0.
     */
    private static int queueEnd = -1;
    /**
     * Object spawned by action 48; at the start of the next non-waiting pass it gets
     * notifyWorld(false) and is then cleared, so this happens once per spawn.
     */
    private static GameObject pendingObject = null;
    /**
     * Chooses the branch in update: true while the current entry needs per-frame handling, false
     * while actions run straight through.
     */
    private static boolean waiting;
    /**
     * Frame count for actions 12, 48 and 50, decremented to zero; move actions reset it to 0 and
     * updateMove counts it up to steps.
     */
    private static int counter;
    /**
     * Frame counts for the fading text box of action 52; advanceText runs fade-in, then hold, then
     * fade-out, and ends after their sum.
     */
    public static byte fadeInFrames = 0;
    public static byte fadeOutFrames = 0;
    public static byte holdFrames = 0;
    // x, y, w, h
    public static short[] bounds = new short[]{0, 0, 0, 0};
    /**
     * Anchor flags passed to drawSystemWrapped; initTextBox maps script values 0, 1, 2 to 4, 1, 8.
     */
    public static int alignment = 0;
    public static String text = null;
    public static int textColor = 0;
    /**
     * Vertical offset for tickTextBox. It starts at the box height and drops by the step each
     * frame until it passes below minus the wrapped text height.
     */
    private static int remaining;
    /**
     * Frames since the current text box started; advanceText increments it before comparing.
     */
    private static short elapsed = 0;

    // 0: opening animation playing, 1: text shown
    private static byte phase;
    /**
     * Dialog frame animation. Its hit boxes give the text area (box 0), where secondAnim is drawn
     * (box 1) and the choice list origin (box 2).
     */
    private static AnimationPlayer actorAnim;
    /**
     * Second animation drawn each frame of phase 1 at the position of actorAnim's hit box 1.
     */
    private static AnimationPlayer secondAnim;
    /**
     * Object the dialog frame follows. When null, actorX and actorY are fixed screen coordinates.
     */
    private static GameObject actor;
    /**
     * Offset added to the actor's screen position each frame, or an absolute position when actor
     * is null.
     */
    private static short actorX;
    private static short actorY;
    private static String dialogText;
    /**
     * First character of the current dialog page; the drawing loop starts here.
     */
    private static int charIndex;
    /**
     * Last revealed character; it grows by one per frame, jumps over whole markup tags, and is
     * kept at most length-1 while waiting for a key.
     */
    private static int charEnd;
    /**
     * Index where the current page stops, computed by findLineBreak from the text box size.
     */
    private static int nextBreak;
    /**
     * Colour in effect at the start of the page. It is copied from currentColor on a page turn, so
     * a colour tag that spans pages carries over, and it is reset to 61440 when the dialog ends.
     */
    private static int defaultColor = 61440;
    /**
     * Running colour while characters are drawn; each frame it restarts from defaultColor and
     * changes at "[c" and "[/c" tags.
     */
    private static int currentColor = 61440;
    /**
     * Inline icon from an "[a" tag. It is created the first time such a tag is drawn, reused for
     * later tags, and set to null when the dialog finishes.
     */
    private static AnimationPlayer iconAnim;
    // x1, y1, x2, y2
    private static short[] iconBounds = new short[]{0, 0, 0, 0};
    /**
     * Choice labels parsed from the choice string; the text after each "[nnn]" tag is added to
     * that choice.
     */
    private static String[] choices;
    /**
     * Flag index each choice sets to 1 when confirmed, parsed from the three digits in its tag.
     */
    private static short[] choiceVars;
    /**
     * Highlighted choice; it wraps at both ends in updateChoice.
     */
    private static short selected;
    /**
     * Pool index of the object moved by actions 4 and 5.
     */
    private static int actorIndex;
    /**
     * Move target and start positions in fixed point with 8 fractional bits, as the "<< 8" in
     * actions 4 and 5 shows.
     */
    private static int targetX;
    private static int targetY;
    private static int startX;
    private static int startY;
    /**
     * Number of frames the move lasts; updateMove divides by it, so it must be nonzero.
     */
    private static int steps;
    /**
     * Selects updateMove's branch: true sets velX and calls step() on the object, false adds the x
     * and y deltas to its position directly.
     */
    private static boolean absolute;

    /**
     * Zeroes flags 200 to 249, 50 entries, leaving the lower flags intact.
     */
    public static void clearTempFlags() {
        for (int i = 200; i < 250; i++) {
            flags[i] = 0;
        }
    }

    /**
     * Reads flags[baseIndex + offset] with no range check beyond the array's own.
     */
    public static byte getFlag(int baseIndex, int offset) {
        return flags[baseIndex + offset];
    }

    /**
     * The event header's first value picks the trigger. 0 always fires. 1 fires when the player's
     * bounds overlap the rectangle x, y, w, h from header values 1 to 4, converted to corner form.
     * For example, 10, 20, 30, 40 becomes box 10, 20, 40, 60. 2 needs that overlap and the fire
     * key alone. Any other type never fires.
     */
    private static boolean checkTrigger(int triggerIndex) {
        short[] playerBox = new short[4];
        short[] triggerBox = new short[4];
        switch (EventLoader.eventHeaders[triggerIndex][0]) {
            case 0:
                return true;
            case 1:
                GameCore.currentPanel.getBounds(0, playerBox);
                triggerBox[0] = EventLoader.eventHeaders[triggerIndex][1];
                triggerBox[1] = EventLoader.eventHeaders[triggerIndex][2];
                triggerBox[2] = (short) (EventLoader.eventHeaders[triggerIndex][3] + triggerBox[0]);
                triggerBox[3] = (short) (EventLoader.eventHeaders[triggerIndex][4] + triggerBox[1]);
                if (MathUtil.rectsOverlap(playerBox, triggerBox)) {
                    return true;
                } else {
                    return false;
                }
            // Same area test as case 1, but the event only starts on the frame the fire key alone
            // is pressed inside the area.
            case 2:
                GameCore.currentPanel.getBounds(0, playerBox);
                triggerBox[0] = EventLoader.eventHeaders[triggerIndex][1];
                triggerBox[1] = EventLoader.eventHeaders[triggerIndex][2];
                triggerBox[2] = (short) (EventLoader.eventHeaders[triggerIndex][3] + triggerBox[0]);
                triggerBox[3] = (short) (EventLoader.eventHeaders[triggerIndex][4] + triggerBox[1]);
                if (MathUtil.rectsOverlap(playerBox, triggerBox) && KeyState.isFireOnly()) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Every condition row must pass (logical AND), and an event with no rows passes. Each row is
     * type, operand, operator, value. The actual value goes on the left of compareValues, so row
     * {0, 5, 3, 2} passes when flags[5] >= 2. Rows of unknown type are ignored and count as
     * passed.
     */
    private static boolean checkConditions(int eventIndex) {
        for (int step = 0; step < EventLoader.eventSteps[eventIndex].length; step++) {
            switch (EventLoader.eventSteps[eventIndex][step][0]) {
                case 0:
                    if (!compareValues(flags[EventLoader.eventSteps[eventIndex][step][1]], EventLoader.eventSteps[eventIndex][step][3], EventLoader.eventSteps[eventIndex][step][2])) {
                        return false;
                    }
                    break;
                // Object check: compares the object's animation variant with the value for
                // equality only; the operator field is not used.
                case 1:
                    int objIndex = GameCore.getStageObjectId(EventLoader.eventSteps[eventIndex][step][1]);
                    if (GameCore.objectPool[objIndex].animation.getVariant() != EventLoader.eventSteps[eventIndex][step][3]) {
                        return false;
                    }
                    break;
                // Random check: draws MathUtil.randomInRange(0, operand) each time the conditions
                // are tested, so the result can differ between calls.
                case 2:
                    if (!compareValues(MathUtil.randomInRange(0, EventLoader.eventSteps[eventIndex][step][1]), EventLoader.eventSteps[eventIndex][step][3], EventLoader.eventSteps[eventIndex][step][2])) {
                        return false;
                    }
                    break;
                // Inventory check: compares the player's bag count of item id operand with the
                // value.
                case 3:
                    if (!compareValues(GameCore.currentPanel.bag.countById(EventLoader.eventSteps[eventIndex][step][1]), EventLoader.eventSteps[eventIndex][step][3], EventLoader.eventSteps[eventIndex][step][2])) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Returns false and queues nothing when the trigger or conditions fail. Otherwise it appends
     * one entry per action row and returns true. queuePos is set to 0, so playback starts or
     * restarts from the first entry in the queue, including entries already there.
     */
    public static boolean startEvent(int sourceId, int eventIndex) {
        if (!(checkTrigger(eventIndex) && checkConditions(eventIndex))) {
            return false;
        }
        for (int step = 0; step < EventLoader.eventActions[eventIndex].length; step++) {
            queueEnd++;
            queue[queueEnd * 4 + 0] = sourceId;
            queue[queueEnd * 4 + 1] = eventIndex;
            queue[queueEnd * 4 + 2] = step;
            queue[queueEnd * 4 + 3] = EventLoader.eventActions[eventIndex][step][0];
        }
        queuePos = 0;
        return true;
    }

    /**
     * Called every frame. Waiting handlers return true when finished; the waiting branch then
     * clears waiting and advances queuePos, and the following call runs the next actions through
     * the other branch.
     */
    public static void update() {
        if (waiting) {
            // While an action waits, a player whose state is not 0 is forced into state 15 with
            // the fall variant and no horizontal speed; setState only runs when it is not already
            // 15, and checkEvents still runs for any non-zero state.
            if (GameCore.currentPanel.getState() != 0) {
                if (GameCore.currentPanel.getState() != 15) {
                    GameCore.currentPanel.setVariant(Player2.animFall);
                    GameCore.currentPanel.velX = 0;
                    GameCore.currentPanel.accelX = 0;
                    GameCore.currentPanel.setState((short) 15);
                }
                GameCore.currentPanel.checkEvents();
            }
            // Skill effects are removed every waiting frame, not once, so any created during the
            // wait are also cleared.
            GameCore.currentPanel.removeSkillEffects();

            // Each waiting frame, objects of type 3 and objects with animIndex 104 get
            // notifyWorld(false); empty pool slots are skipped.
            for (int objIndex = 0; objIndex < GameCore.objectPool.length; objIndex++) {
                if (GameCore.objectPool[objIndex] == null) {
                    continue;
                }
                if (ObjectTypes.lookupType(GameCore.objectPool[objIndex].animIndex) == 3 || GameCore.objectPool[objIndex].animIndex == 104) {
                    GameCore.objectPool[objIndex].notifyWorld(false);
                }
            }

            // Dispatches on the current entry's action code to the handler that the starting
            // action chose.
            switch (queue[queuePos * 4 + 3]) {
                case 0:
                case 43:
                    // KeyState.reset after a dialog or choice ends keeps the key press that closed
                    // it from reaching the next action or the game.
                    if (updateDialog()) {
                        waiting = false;
                        queuePos++;
                        KeyState.reset();
                        break;
                    }
                    break;
                case 1:
                    if (updateChoice()) {
                        waiting = false;
                        queuePos++;
                        KeyState.reset();
                        break;
                    }
                    break;
                case 4:
                case 5:
                    if (updateMove()) {
                        waiting = false;
                        queuePos++;
                        break;
                    }
                    break;
                // Countdown for action 12 and for showScene, which sets counter to 10; a positive
                // start of n ends the wait after n frames.
                case 12:
                case 50:
                    counter--;
                    if (counter == 0) {
                        waiting = false;
                        queuePos++;
                        break;
                    }
                    break;
                case 20:
                    if (EventPlayer2.update()) {
                        waiting = false;
                        queuePos++;
                        break;
                    }
                    break;
                case 41:
                    waiting = false;
                    queuePos = -1;
                    queueEnd = -1;
                    GameCore.requestState(30);
                    break;
                // Countdown for the spawned object of action 48, using the frame count from its
                // row.
                case 48:
                    counter--;
                    if (counter == 0) {
                        waiting = false;
                        queuePos++;
                        break;
                    }
                    break;
                case 52:
                    if (advanceText()) {
                        waiting = false;
                        queuePos++;
                        break;
                    }
                    break;
                // Scrolling text box advances 4 pixels per frame until the text has left the box.
                case 53:
                    if (tickTextBox(4)) {
                        waiting = false;
                        queuePos++;
                        break;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Cleared on every non-waiting pass; initActorDialog sets it, so the camera stays
            // frozen only while an actor dialog waits.
            CameraController.frozen = false;

            // Runs immediate actions in the same frame until one sets waiting or a scene-changing
            // action returns early.
            while (queuePos <= queueEnd) {
                if (pendingObject != null) {
                    pendingObject.notifyWorld(false);
                    pendingObject = null;
                }

                int eventId = queue[queuePos * 4 + 1];
                int stepIndex = queue[queuePos * 4 + 2];
                switch (queue[queuePos * 4 + 3]) {
                    case 0:
                        initDialog(eventId, stepIndex, false);
                        break;
                    case 1:
                        initDialog(eventId, stepIndex, true);
                        break;
                    case 2:
                        // Row is object id, bit number, mode: mode 1 sets the bit and any other
                        // value clears it. Bit 3 gives mask 8.
                        if (EventLoader.eventActions[eventId][stepIndex][3] == 1) {
                            GameCore.objectPool[GameCore.getStageObjectId(EventLoader.eventActions[eventId][stepIndex][1])].setFlag(1 << EventLoader.eventActions[eventId][stepIndex][2]);
                        } else {
                            GameCore.objectPool[GameCore.getStageObjectId(EventLoader.eventActions[eventId][stepIndex][1])].clearFlag(1 << EventLoader.eventActions[eventId][stepIndex][2]);
                        }
                        break;
                    case 3:
                        // Operation 0 assigns, 1 adds, 2 subtracts. Compound assignment on a byte
                        // wraps, so 120 plus 10 stores -126. Other operation codes change nothing.
                        switch (EventLoader.eventActions[eventId][stepIndex][2]) {
                            case 0:
                                EventPlayer.flags[EventLoader.eventActions[eventId][stepIndex][1]] = (byte) EventLoader.eventActions[eventId][stepIndex][3];
                                break;
                            case 1:
                                EventPlayer.flags[EventLoader.eventActions[eventId][stepIndex][1]] += EventLoader.eventActions[eventId][stepIndex][3];
                                break;
                            case 2:
                                EventPlayer.flags[EventLoader.eventActions[eventId][stepIndex][1]] -= EventLoader.eventActions[eventId][stepIndex][3];
                                break;
                        }
                        break;
                    // Move to absolute pixel coordinates, converted to fixed point: a target of
                    // 100 becomes 25600. counter restarts at 0 because updateMove counts up to
                    // steps.
                    case 4:
                        short targetId = EventLoader.eventActions[eventId][stepIndex][1];
                        GameCore.objectPool[GameCore.getStageObjectId(targetId)].setAnimationVariant(EventLoader.eventActions[eventId][stepIndex][2]);
                        startX = GameCore.objectPool[GameCore.getStageObjectId(targetId)].xPos;
                        startY = GameCore.objectPool[GameCore.getStageObjectId(targetId)].yPos;
                        targetX = EventLoader.eventActions[eventId][stepIndex][3] << 8;
                        targetY = EventLoader.eventActions[eventId][stepIndex][4] << 8;
                        steps = EventLoader.eventActions[eventId][stepIndex][5];
                        absolute = EventLoader.eventActions[eventId][stepIndex][6] == 1;
                        actorIndex = GameCore.getStageObjectId(targetId);
                        counter = 0;
                        waiting = true;
                        break;
                    // Like action 4, but the target is another object's current position plus a
                    // pixel offset, read once when the action starts, not followed during the
                    // move.
                    case 5:
                        targetId = EventLoader.eventActions[eventId][stepIndex][1];
                        GameCore.objectPool[GameCore.getStageObjectId(targetId)].setAnimationVariant(EventLoader.eventActions[eventId][stepIndex][2]);
                        short relativeId = EventLoader.eventActions[eventId][stepIndex][3];
                        startX = GameCore.objectPool[GameCore.getStageObjectId(targetId)].xPos;
                        startY = GameCore.objectPool[GameCore.getStageObjectId(targetId)].yPos;
                        targetX = GameCore.objectPool[GameCore.getStageObjectId(relativeId)].xPos + (EventLoader.eventActions[eventId][stepIndex][4] << 8);
                        targetY = GameCore.objectPool[GameCore.getStageObjectId(relativeId)].yPos + (EventLoader.eventActions[eventId][stepIndex][5] << 8);
                        steps = EventLoader.eventActions[eventId][stepIndex][6];
                        absolute = EventLoader.eventActions[eventId][stepIndex][7] == 1;
                        actorIndex = GameCore.getStageObjectId(targetId);
                        counter = 0;
                        waiting = true;
                        break;
                    case 6:
                        GameCore.objectPool[GameCore.getStageObjectId(EventLoader.eventActions[eventId][stepIndex][1])].setVariant(EventLoader.eventActions[eventId][stepIndex][2]);
                        break;
                    // Teleport. If the stage is the same, only the panel position changes.
                    // Otherwise the stage is switched, the position is kept in savedPlayerX and
                    // savedPlayerY, and state 32 is stored to resume after loading.
                    case 7:
                        // The background is set to black and the shared sequences are marked
                        // before either branch, so a same-stage jump also gets them.
                        Screen.color = -16777216;
                        AnimationPlayer.markCommonSequences();

                        if (EventLoader.eventActions[eventId][stepIndex][1] == GameCore.currentStage) {
                            GameCore.currentPanel.xPos = EventLoader.eventActions[eventId][stepIndex][2] << 8;
                            GameCore.currentPanel.yPos = EventLoader.eventActions[eventId][stepIndex][3] << 8;
                        } else {
                            GameCore.currentStage = EventLoader.eventActions[eventId][stepIndex][1];
                            GameCore.lastState = 32;
                            GameCore.savedPlayerX = EventLoader.eventActions[eventId][stepIndex][2] << 8;
                            GameCore.savedPlayerY = EventLoader.eventActions[eventId][stepIndex][3] << 8;
                            GameCore.currentPanel.resetHealth();
                            CameraEffects.loadScene((byte) 0);
                            SoundManager.stopPlayer(0);
                        }
                        break;
                    // The sign of the fourth value picks the axis. Non-negative sets x exactly and
                    // builds y from the second value shifted by 8, plus the current y shifted down
                    // by 8, minus the fourth value. Negative sets y exactly and builds x the same
                    // way, adding the fourth value.
                    case 8:
                        if (EventLoader.eventActions[eventId][stepIndex][3] >= 0) {
                            GameCore.currentPanel.xPos = EventLoader.eventActions[eventId][stepIndex][1] << 8;
                            GameCore.currentPanel.yPos = (EventLoader.eventActions[eventId][stepIndex][2] << 8) + (GameCore.currentPanel.yPos >> 8) - EventLoader.eventActions[eventId][stepIndex][3];
                        } else {
                            GameCore.currentPanel.yPos = EventLoader.eventActions[eventId][stepIndex][2] << 8;
                            GameCore.currentPanel.xPos = (EventLoader.eventActions[eventId][stepIndex][1] << 8) + (GameCore.currentPanel.xPos >> 8) + EventLoader.eventActions[eventId][stepIndex][3];
                        }
                        break;
                    case 9:
                        // Script gives the limits rectangle as x, y, w, h; it is passed as
                        // corners, so 10, 20, 30, 40 becomes 20, 30, 50, 70 for limit set 10.
                        CameraController.setLimits(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2], EventLoader.eventActions[eventId][stepIndex][3],
                                EventLoader.eventActions[eventId][stepIndex][2] + EventLoader.eventActions[eventId][stepIndex][4], EventLoader.eventActions[eventId][stepIndex][3] + EventLoader.eventActions[eventId][stepIndex][5]);
                        break;
                    case 10:
                        // Camera 0 targets the stage object; centring is switched off only when
                        // the resolved target is the player panel.
                        CameraController.setTarget(0, GameCore.getStageObjectId(EventLoader.eventActions[eventId][stepIndex][2]));

                        if (CameraController.target == LoadingScene.currentPanel) {
                            CameraController.setCenter(false);
                        } else {
                            CameraController.setCenter(true);
                        }
                        break;
                    case 11:
                        CameraController.followWrapper(EventLoader.eventActions[eventId][stepIndex][1], true);
                        break;
                    case 12:
                        waiting = true;
                        counter = EventLoader.eventActions[eventId][stepIndex][1];
                        break;
                    // Item id -1 changes gold by the amount. Otherwise a negative amount removes
                    // its absolute value and a positive one adds, so id 5 with -2 removes two of
                    // item 5.
                    case 13:
                        if (EventLoader.eventActions[eventId][stepIndex][1] == -1) {
                            LoadingScene.currentPanel.goldCoins += EventLoader.eventActions[eventId][stepIndex][2];
                        } else if (EventLoader.eventActions[eventId][stepIndex][2] < 0) {
                            GameCore.currentPanel.bag.removeItem(EventLoader.eventActions[eventId][stepIndex][1], -EventLoader.eventActions[eventId][stepIndex][2]);
                        } else {
                            GameCore.currentPanel.bag.addItem(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2]);
                        }
                        break;
                    case 14:
                        // The second value is an object type index, looked up in
                        // GameCore.typeSequenceIds before being passed to the tile map.
                        TileMap.setAnimation(EventLoader.eventActions[eventId][stepIndex][1], GameCore.typeSequenceIds[EventLoader.eventActions[eventId][stepIndex][2]], EventLoader.eventActions[eventId][stepIndex][3],
                                EventLoader.eventActions[eventId][stepIndex][4], EventLoader.eventActions[eventId][stepIndex][5], EventLoader.eventActions[eventId][stepIndex][6], EventLoader.eventActions[eventId][stepIndex][7], EventLoader.eventActions[eventId][stepIndex][8]);
                        break;
                    case 15:
                        TileMap.clearAnimation(EventLoader.eventActions[eventId][stepIndex][1]);
                        break;
                    case 16:
                        CameraEffects.startShake(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2], EventLoader.eventActions[eventId][stepIndex][3]);
                        break;
                    // Actions 17 and 18 differ only in the boolean passed to startFade; 19 flashes
                    // instead. All three first clear flashHold and set sceneVisible.
                    case 17:
                        CameraEffects.sceneVisible = true;
                        CameraEffects.flashHold = false;
                        CameraEffects.startFade(packColor(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2]), EventLoader.eventActions[eventId][stepIndex][3], true);
                        break;
                    case 18:
                        CameraEffects.sceneVisible = true;
                        CameraEffects.flashHold = false;
                        CameraEffects.startFade(packColor(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2]), EventLoader.eventActions[eventId][stepIndex][3], false);
                        break;
                    case 19:
                        CameraEffects.sceneVisible = true;
                        CameraEffects.flashHold = false;
                        CameraEffects.startFlash(packColor(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2]), EventLoader.eventActions[eventId][stepIndex][3]);
                        break;
                    case 20:
                        // Hands control to EventPlayer2 and waits until its update returns true.
                        EventPlayer2.start(EventLoader.eventActions[eventId][stepIndex][1]);
                        waiting = true;
                        break;
                    case 24:
                        // Forms 3 and 0 also store savedForm and set the map icon's sequence; any
                        // other form only calls selectForm.
                        if (EventLoader.eventActions[eventId][stepIndex][1] == 3) {
                            LoadingScene.currentPanel.savedForm = 3;
                            GameMap.animations[1][15][0].setSequence(13);
                        }
                        if (EventLoader.eventActions[eventId][stepIndex][1] == 0) {
                            LoadingScene.currentPanel.savedForm = 0;
                            GameMap.animations[1][15][0].setSequence(12);
                        }
                        GameCore.currentPanel.selectForm(EventLoader.eventActions[eventId][stepIndex][1]);
                        break;
                    case 28:
                        AnimationPlayer.markSequenceUsed(EventLoader.eventActions[eventId][stepIndex][1]);
                        break;
                    case 29:
                        short level = EventLoader.eventActions[eventId][stepIndex][1];
                        short cell = EventLoader.eventActions[eventId][stepIndex][2];
                        boolean keepState = EventLoader.eventActions[eventId][stepIndex][3] == 1;
                        // Cell -1 is read as cell 0.
                        if (cell == -1) {
                            cell = 0;
                        }
                        GameMap.changeLevel(level, cell, keepState, true);
                        GameCore.requestState(34);
                        // Level change ends the whole sequence: the queue is cleared and return
                        // skips the end-of-queue state request, so state 34 set here stands.
                        queuePos = -1;
                        queueEnd = -1;
                        return;
                    case 30:
                        // Stops player 0, loads the sound named by the string index, and starts it
                        // with the row's second value.
                        SoundManager.stopPlayer(0);
                        SoundManager.playSound(EventLoader.strings[EventLoader.eventActions[eventId][stepIndex][1]]);
                        SoundManager.startPlayer(EventLoader.eventActions[eventId][stepIndex][2]);
                        break;
                    case 31:
                        // All five scene flags are cleared, then mode 1 to 4 sets exactly one (any
                        // other mode sets none). The flash then runs with flashHold set, so action
                        // 32 is what clears the hold.
                        CameraEffects.flashHold = false;
                        CameraEffects.scenePaused = false;
                        CameraEffects.sceneReady = false;
                        CameraEffects.sceneVisible = false;
                        CameraEffects.sceneLoaded = false;
                        switch (EventLoader.eventActions[eventId][stepIndex][3]) {
                            case 1:
                                CameraEffects.sceneReady = true;
                                break;
                            case 2:
                                CameraEffects.scenePaused = true;
                                break;
                            case 3:
                                CameraEffects.sceneVisible = true;
                                break;
                            case 4:
                                CameraEffects.sceneLoaded = true;
                                break;
                        }
                        CameraEffects.flashHold = true;
                        CameraEffects.startFlash(packColor(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2]), 10);
                        break;
                    case 32:
                        // Releases a hold from action 31, leaving only sceneVisible set.
                        CameraEffects.flashHold = false;
                        CameraEffects.sceneReady = false;
                        CameraEffects.scenePaused = false;
                        CameraEffects.sceneVisible = true;
                        CameraEffects.sceneLoaded = false;
                        break;
                    case 34:
                        Screen.color = packColor(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2]);
                        break;
                    case 35:
                        // Actions 35 and 36 set or clear the Player2 state bit 1 << n; n = 2 gives
                        // mask 4.
                        Player2.setStateFlag(1 << EventLoader.eventActions[eventId][stepIndex][1], true);
                        break;
                    case 36:
                        Player2.setStateFlag(1 << EventLoader.eventActions[eventId][stepIndex][1], false);
                        break;
                    case 39:
                        // Value 1 makes level 23 active in place of level 3, with a fixed
                        // background colour and no clip band; any other value restores level 3.
                        // showScene type 0 uses the same switch.
                        if (EventLoader.eventActions[eventId][stepIndex][1] == 1) {
                            GameMap.levelActive[3][0] = 0;
                            GameMap.levelActive[23][0] = 1;
                            GameMap.currentLevel = 23;
                            Screen.color = -16492922;
                            TileMap.setClip(-16777216, (short) -1, (short) -1, (short) -1, (short) -1);
                        } else {
                            GameMap.levelActive[23][0] = 0;
                            GameMap.levelActive[3][0] = 1;
                            GameMap.currentLevel = 3;
                        }
                        break;
                    case 40:
                        int levelIndex;
                        // Stages not found by LevelSelect.indexOfStage (-1) are ignored. Mode 0
                        // sets node state 2 and selects the node, mode 1 sets 1, mode 2 sets 0.
                        if ((levelIndex = LevelSelect.indexOfStage(EventLoader.eventActions[eventId][stepIndex][1])) != -1) {
                            switch (EventLoader.eventActions[eventId][stepIndex][2]) {
                                case 0:
                                    LevelSelect.nodeStates[levelIndex] = 2;
                                    LevelSelect.selected = (byte) levelIndex;
                                    break;
                                case 1:
                                    LevelSelect.nodeStates[levelIndex] = 1;
                                    break;
                                case 2:
                                    LevelSelect.nodeStates[levelIndex] = 0;
                                    break;
                            }
                        }
                        break;
                    case 41:
                        // The action value is offset by 249 to get the effect type. The dialog
                        // reads the most recently added effect, at questCount - 1.
                        Player2.addQuest((byte) (EventLoader.eventActions[eventId][stepIndex][1] - 249));
                        ItemMenu.showThreeLineDialog(GameStrings.promptMessages[30], Player2.questLog[Player2.questCount - 1].label, Player2.questLog[Player2.questCount - 1].detail);
                        // Like level changes, showing the new entry ends the sequence, and later
                        // actions in the queue are dropped.
                        GameCore.requestState(34);
                        queuePos = -1;
                        queueEnd = -1;
                        return;
                    case 42:
                        // Uses the same 249 offset as action 41.
                        Player2.completeQuest((byte) (EventLoader.eventActions[eventId][stepIndex][1] - 249));
                        break;
                    case 43:
                        initActorDialog(eventId, stepIndex);
                        break;
                    case 45:
                        // Every mode ends the sequence. Mode 0 switches to level 0 with state 38;
                        // modes 1 and 2 both set GameCanvas.stopped.
                        switch (EventLoader.eventActions[eventId][stepIndex][1]) {
                            case 0:
                                GameMap.changeLevelSimple((short) 0);
                                AnimationPlayer.markCommonSequences();
                                Screen.color = -16777216;
                                GameCore.requestState(38);
                                break;
                            case 1:
                                GameCanvas.stopped = true;
                                break;
                            case 2:
                                GameCanvas.stopped = true;
                                break;
                        }
                        queuePos = -1;
                        queueEnd = -1;
                        return;
                    case 46:
                        // Adds the item id to one of four shops; any other shop number does
                        // nothing.
                        switch (EventLoader.eventActions[eventId][stepIndex][1]) {
                            case 0:
                                Shop.shopFirst.addItem(EventLoader.eventActions[eventId][stepIndex][2]);
                                break;
                            case 1:
                                Shop.shopSecond.addItem(EventLoader.eventActions[eventId][stepIndex][2]);
                                break;
                            case 2:
                                Shop.shopSpecial.addItem(EventLoader.eventActions[eventId][stepIndex][2]);
                                break;
                            case 3:
                                Shop.shopThird.addItem(EventLoader.eventActions[eventId][stepIndex][2]);
                                break;
                        }
                        break;
                    case 47:
                        // Shops 0 to 3 set shopNow. Mode 4 only sets isSelling and leaves shopNow
                        // as it was. In every case level 17 is loaded and the sequence ends.
                        switch (EventLoader.eventActions[eventId][stepIndex][1]) {
                            case 0:
                                ScreenController.shopNow = Shop.shopFirst;
                                break;
                            case 1:
                                ScreenController.shopNow = Shop.shopSecond;
                                break;
                            case 2:
                                ScreenController.shopNow = Shop.shopSpecial;
                                break;
                            case 3:
                                ScreenController.shopNow = Shop.shopThird;
                                break;
                            case 4:
                                ScreenController.isSelling = true;
                                break;
                        }
                        GameMap.changeLevel((short) 17, (short) 0, false, true);
                        GameCore.requestState(34);
                        queuePos = -1;
                        queueEnd = -1;
                        return;
                    case 48:
                        // Spawn position is the camera origin plus a pixel offset, shifted into
                        // fixed point. The wait lasts the sixth value's frames, and the object is
                        // notified on the next non-waiting pass.
                        pendingObject = GameCore.spawnObject(EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2], -1, (CameraController.getCameraX(0) + EventLoader.eventActions[eventId][stepIndex][3]) << 8, (CameraController.getCameraY(0) + EventLoader.eventActions[eventId][stepIndex][4]) << 8, -1);
                        waiting = true;
                        counter = EventLoader.eventActions[eventId][stepIndex][5];
                        break;
                    case 49:
                        CameraEffects.loadScene((byte) EventLoader.eventActions[eventId][stepIndex][1]);
                        break;
                    case 50:
                        // showScene sets waiting itself, with a 10-frame countdown handled as
                        // action 50.
                        showScene((byte) EventLoader.eventActions[eventId][stepIndex][1], EventLoader.eventActions[eventId][stepIndex][2], EventLoader.eventActions[eventId][stepIndex][3], EventLoader.eventActions[eventId][stepIndex][4], EventLoader.eventActions[eventId][stepIndex][5]);
                        break;
                    case 52:
                        // Fading text box. Its arguments are fade-in, fade-out and hold frames,
                        // the box x, y, w, h, alignment, colour from two shorts, and the string
                        // index; advanceText plays it out.
                        initTextBox((byte)
                                        EventLoader.eventActions[eventId][stepIndex][1], (byte)
                                        EventLoader.eventActions[eventId][stepIndex][2], (byte)
                                        EventLoader.eventActions[eventId][stepIndex][3],
                                EventLoader.eventActions[eventId][stepIndex][4],
                                EventLoader.eventActions[eventId][stepIndex][5],
                                EventLoader.eventActions[eventId][stepIndex][6],
                                EventLoader.eventActions[eventId][stepIndex][7], (byte)
                                        EventLoader.eventActions[eventId][stepIndex][8],
                                packColor(EventLoader.eventActions[eventId][stepIndex][9],
                                        EventLoader.eventActions[eventId][stepIndex][10]),
                                EventLoader.strings[EventLoader.eventActions[eventId][stepIndex][11]]);
                        waiting = true;
                        break;
                    case 53:
                        // Scrolling text box without fades; tickTextBox moves it 4 pixels per
                        // frame.
                        initTextBoxDefault(EventLoader.eventActions[eventId][stepIndex][1],
                                EventLoader.eventActions[eventId][stepIndex][2],
                                EventLoader.eventActions[eventId][stepIndex][3],
                                EventLoader.eventActions[eventId][stepIndex][4], (byte)
                                        EventLoader.eventActions[eventId][stepIndex][5],
                                packColor(EventLoader.eventActions[eventId][stepIndex][6],
                                        EventLoader.eventActions[eventId][stepIndex][7]),
                                EventLoader.strings[EventLoader.eventActions[eventId][stepIndex][8]]);
                        waiting = true;
                        break;
                    case 54:
                        // Sets the EventActions fields and writes one zero byte to
                        // Platform.stream, then clears the queue before loading level 27 cell 3
                        // and requesting state 34.
                        EventActions.eventIndex = 0;
                        EventActions.eventValue = 10;
                        Platform.stream.writeByte((byte) 0);
                        queuePos = -1;
                        queueEnd = -1;
                        GameMap.changeLevel((short) 27, (short) 3, false, true);
                        GameCore.requestState(34);
                        return;
                    case 55:
                        // Value 0 resets to the event loadout and 1 to the basic one; other values
                        // do nothing.
                        if (EventLoader.eventActions[eventId][stepIndex][1] == 0) {
                            LoadingScene.currentPanel.resetToEventLoadout();
                        } else if (EventLoader.eventActions[eventId][stepIndex][1] == 1) {
                            LoadingScene.currentPanel.resetToBasicLoadout();
                        }
                        break;
                    default:
                        break;
                }
                // queuePos stays on a waiting action, so the waiting branch reads its code next
                // frame.
                if (waiting) {
                    break;
                } else {
                    queuePos++;
                }
            }
            // When the queue runs out, a stored lastState (such as 32 from a stage teleport) is
            // requested once and cleared; otherwise state 30 is requested.
            if (queuePos > queueEnd) {
                if (GameCore.lastState != -1) {
                    GameCore.requestState(GameCore.lastState);
                    GameCore.lastState = -1;
                } else {
                    GameCore.requestState(30);
                }
                queuePos = -1;
                queueEnd = -1;
            }
        }
    }

    /**
     * Stores the box for advanceText or tickTextBox. Alignments other than 0 to 2 keep the
     * previous alignment. elapsed restarts at 0 and remaining at the box height.
     */
    private static void initTextBox(byte fadeIn, byte fadeOut, byte hold, short left, short top, short width, short height, byte align, int color, String message) {
        EventPlayer.fadeInFrames = fadeIn;
        EventPlayer.fadeOutFrames = fadeOut;
        EventPlayer.holdFrames = hold;
        EventPlayer.bounds[0] = left;
        EventPlayer.bounds[1] = top;
        EventPlayer.bounds[2] = width;
        EventPlayer.bounds[3] = height;
        switch (align) {
            case 0:
                EventPlayer.alignment = 4;
                break;
            case 1:
                EventPlayer.alignment = 1;
                break;
            case 2:
                EventPlayer.alignment = 8;
                break;
        }
        EventPlayer.text = message;
        EventPlayer.textColor = color;
        EventPlayer.elapsed = 0;
        EventPlayer.remaining = EventPlayer.bounds[3];
    }

    /**
     * Zero fade and hold frames; used by action 53, whose tickTextBox ignores them.
     */
    private static void initTextBoxDefault(short left, short top, short width, short height, byte align, int color, String message) {
        initTextBox((byte) 0, (byte) 0, (byte) 0, left, top, width, height, align, color, message);
    }

    /**
     * Called once per frame and returns true when the box is done. With fade-in 5, hold 10 and
     * fade-out 5, elapsed 1 to 4 fade in, 5 to 14 draw at full colour, 15 to 19 fade out, and 20
     * returns true without drawing. With all three at zero, the first call ends it.
     */
    private static boolean advanceText() {
        int color = textColor & 0xffffff;
        elapsed++;

        if (elapsed < fadeInFrames) {
            color = MathUtil.fadeColor(textColor, elapsed, fadeInFrames, true);
        } else if (elapsed < (fadeInFrames + holdFrames)) {
            color = textColor;
        } else if (elapsed < (fadeInFrames + holdFrames + fadeOutFrames)) {
            color = MathUtil.fadeColor(textColor, elapsed - (fadeInFrames + holdFrames), fadeOutFrames, false);
        } else if (elapsed >= (fadeInFrames + holdFrames + fadeOutFrames)) {
            return true;
        }

        BitmapFont.drawSystemWrapped(text, bounds[0], bounds[1], bounds[2], bounds[3], 0, alignment, color);
        return false;
    }

    /**
     * Draws at the current offset, then moves up by step. With box height 40, text height 30 and
     * step 4, remaining goes 40, 36, ..., and the 18th call brings it to -32, below -30, and
     * returns true.
     */
    private static boolean tickTextBox(int step) {
        BitmapFont.drawSystemWrapped(text, bounds[0], bounds[1], bounds[2], bounds[3], remaining, alignment, textColor);
        remaining -= step;
        if (remaining < -BitmapFont.measureHeight(text, bounds[2])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets up a fixed scene: camera 0 limited to the rectangle and following the player, idle
     * pose, level 3 active and no clip band. A type from 0 to 5 then adds its own background,
     * music and layers. Finally it fades in from black over 10 frames and waits 10 frames, with
     * flags[200] set to 10.
     */
    private static void showScene(byte type, short left, short top, short width, short height) {
        SoundManager.stopPlayer(0);
        CameraEffects.sceneVisible = true;
        CameraEffects.flashHold = false;
        CameraEffects.startFlash(-16777216, 5);
        CameraController.setLimits(0, left, top, left + width, top + height);
        CameraController.followWrapper(0, true);
        CameraController.setTarget(0, Player2.playerUid);
        LoadingScene.currentPanel.setVariant(Player2.animIdle);
        CameraController.setCenter(false);
        GameMap.levelActive[23][0] = 0;
        GameMap.levelActive[3][0] = 1;
        GameMap.currentLevel = 3;
        // no ground band unless the scene sets its own (the last stage's stayed otherwise)
        TileMap.setClip(-16777216, (short) -1, (short) -1, (short) -1, (short) -1);
        switch (type) {
            // Type 0 makes level 23 active in place of level 3, as action 39 does, with no music
            // or layers.
            case 0:
                Screen.color = -16777216;
                GameMap.levelActive[3][0] = 0;
                GameMap.levelActive[23][0] = 1;
                GameMap.currentLevel = 23;
                Screen.color = -16492922;

                break;
            case 1:
                CameraEffects.loadScene((byte) 1);
                SoundManager.playSound("Forrest.mid");
                SoundManager.startPlayer(-1);
                Screen.color = -9385985;

                TileMap.setAnimation(0, 89, 0, 90, left, top, width, height);
                TileMap.setAnimation(1, 29, 0, 70, left, top, width, height);

                break;
            case 2:
                CameraEffects.loadScene((byte) 4);
                SoundManager.playSound("Volcano.mid");
                SoundManager.startPlayer(-1);

                TileMap.setAnimation(0, 109, 0, 98, left, top, width, height);
                TileMap.setAnimation(1, 45, 0, 80, left, top, width, height);
                Screen.color = -4505047;
                // Types 2 and 5 add a coloured band from y 230 to the bottom of the screen.
                TileMap.setClip(-8312775, (short) 0, (short) 230, Screen.width, (short) (Screen.height - 230));
                break;
            case 3:
                CameraEffects.loadScene((byte) 2);
                SoundManager.playSound("Snow.mid");
                SoundManager.startPlayer(-1);

                TileMap.setAnimation(0, 96, 0, 100, left, top, width, height);
                TileMap.setAnimation(1, 96, 1, 80, left, top, width, height);
                Screen.color = -16777216;

                break;
            case 4:
                CameraEffects.loadScene((byte) 5);
                SoundManager.playSound("Tower.mid");
                SoundManager.startPlayer(-1);

                TileMap.setAnimation(0, 123, 0, 100, left, top, width, height);
                TileMap.setAnimation(1, 123, 1, 80, left, top, width, height);
                Screen.color = -16777216;

                break;
            case 5:
                CameraEffects.loadScene((byte) 5);
                SoundManager.playSound("Tower.mid");
                SoundManager.startPlayer(-1);

                TileMap.setAnimation(0, 123, 0, 100, left, top, width, height);
                TileMap.setAnimation(1, 123, 2, 80, left, top, width, height);
                Screen.color = -16777216;
                TileMap.setClip(-16775373, (short) 0, (short) 230, Screen.width, (short) (Screen.height - 230));
                break;
        }
        CameraEffects.startFade(-16777216, 10, false);
        waiting = true;
        counter = 10;
        flags[200] = 10;
    }

    /**
     * Row layout: x, y, frame type (negative means flipped), frame variant, actor id or -1, second
     * type (negative means flipped), second variant, text string index, choice string index. The
     * type's absolute value indexes GameCore.typeSequenceIds. Playback starts in phase 0 with
     * characters 0 and 1 revealed.
     */
    private static void initDialog(int eventIndex, int stepIndex, boolean hasChoices) {
        phase = 0;
        actorAnim = new AnimationPlayer(GameCore.typeSequenceIds[MathUtil.abs(EventLoader.eventActions[eventIndex][stepIndex][3])], EventLoader.eventActions[eventIndex][stepIndex][4]);

        if (EventLoader.eventActions[eventIndex][stepIndex][3] < 0) {
            actorAnim.setFlipX(true);
        }
        secondAnim = new AnimationPlayer(GameCore.typeSequenceIds[MathUtil.abs(EventLoader.eventActions[eventIndex][stepIndex][6])], EventLoader.eventActions[eventIndex][stepIndex][7]);

        if (EventLoader.eventActions[eventIndex][stepIndex][6] < 0) {
            secondAnim.setFlipX(true);
        }
        if (EventLoader.eventActions[eventIndex][stepIndex][5] == -1) {
            actor = null;
            actorX = EventLoader.eventActions[eventIndex][stepIndex][1];
            actorY = EventLoader.eventActions[eventIndex][stepIndex][2];
            actorAnim.setOffset(actorX, actorY);
        } else {
            actor = GameCore.objectPool[GameCore.getStageObjectId(EventLoader.eventActions[eventIndex][stepIndex][5])];
            actorX = EventLoader.eventActions[eventIndex][stepIndex][1];
            actorY = EventLoader.eventActions[eventIndex][stepIndex][2];
            actorAnim.setOffset(actor.screenX(0) + actorX, actor.screenY(0) + actorY);
        }
        actorAnim.setFlags(12);
        dialogText = EventLoader.strings[EventLoader.eventActions[eventIndex][stepIndex][8]];
        waiting = true;
        charIndex = 0;
        charEnd = 1;

        if (hasChoices) {
            String choiceText;
            // count choices
            int choiceCount = 0;
            // Choice text uses five-character tags "[nnn]" followed by the label. Only '[' is
            // counted, so "[012]Yes[013]No" gives two choices.
            int length = (choiceText = EventLoader.strings[EventLoader.eventActions[eventIndex][stepIndex][9]]).length();
            for (int k = 0; k < length; k++) {
                if (choiceText.charAt(k) == '[') {
                    choiceCount++;
                }
            }
            choices = new String[choiceCount];
            for (int k = 0; k < choiceCount; k++) {
                choices[k] = "";
            }
            choiceVars = new short[choiceCount];
            // parse choices; store the flag each one sets
            int choice = 0;
            // Each tag reads three digits as a decimal flag index and skips five characters in
            // total. "[012]Yes[013]No" gives labels "Yes" and "No" with flags 12 and 13. Text
            // before the first tag goes into choice 0.
            for (int pos = 0; pos < length; pos++) {
                if (choiceText.charAt(pos) == '[') {
                    choiceVars[choice] = (short) MathUtil.hexDigitValue(choiceText.charAt(pos + 1));
                    choiceVars[choice] *= 10;
                    choiceVars[choice] += (short) MathUtil.hexDigitValue(choiceText.charAt(pos + 2));
                    choiceVars[choice] *= 10;
                    choiceVars[choice] += (short) MathUtil.hexDigitValue(choiceText.charAt(pos + 3));
                    pos += 4;
                    choice++;
                    continue;
                }

                choices[choice] = choices[choice] + choiceText.charAt(pos);
            }
            selected = 0;
        }
    }

    /**
     * Maps an object's animIndex to the type index of the second animation in an actor dialog;
     * unlisted objects get 43, the same as 4 and 106.
     */
    private static short getAnimIndex(GameObject obj) {
        switch (obj.animIndex) {
            case 4:
                return 43;
            case 37:
                return 58;
            case 44:
                return 83;
            case 45:
                return 138;
            case 46:
                return 57;
            case 52:
                return 42;
            case 59:
                return 82;
            case 62:
                return 60;
            case 77:
                return 80;
            case 79:
                return 84;
            case 90:
                return 81;
            case 106:
                return 43;
            default:
                return 43;
        }
    }

    /**
     * Row layout: actor id or -1, second variant, frame variant, text string index. With no actor,
     * the frame sits at screen position 124, 160 and the second animation uses type 43 variant 6.
     * With an actor, the frame sits 80 pixels above it, both face each other and the camera is
     * frozen.
     */
    private static void initActorDialog(int eventIndex, int stepIndex) {
        phase = 0;
        actorAnim = new AnimationPlayer(GameCore.typeSequenceIds[41], EventLoader.eventActions[eventIndex][stepIndex][3]);

        if (EventLoader.eventActions[eventIndex][stepIndex][1] == -1) {
            actor = null;
            actorX = 124;
            actorY = 160;
            actorAnim.setOffset(actorX, actorY);
            secondAnim = new AnimationPlayer(GameCore.typeSequenceIds[43], 6);
        } else {
            actor = GameCore.objectPool[GameCore.getStageObjectId(EventLoader.eventActions[eventIndex][stepIndex][1])];
            actorX = 0;
            actorY = -80;
            actorAnim.setOffset(actor.screenX(0) + actorX, actor.screenY(0) + actorY);
            secondAnim = new AnimationPlayer(GameCore.typeSequenceIds[getAnimIndex(actor)], EventLoader.eventActions[eventIndex][stepIndex][2]);

            // The frame is flipped when the actor is on the right half of the screen.
            if (actor.screenX(0) > Screen.width >> 1) {
                actorAnim.setFlipX(true);
            }
            switch (actor.animIndex) {
                case 52:
                    actor.facingRight = false;
                    break;
                case 106:
                    // This changes actorY after setOffset; updateDialog recomputes the offset
                    // every frame, so the -8 takes effect from the first update.
                    actorY = -8;
                    break;
            }
            GameCore.currentPanel.faceToward(actor);
            CameraController.frozen = true;
            actor.faceToward(GameCore.currentPanel);

            // The second animation is flipped when the actor faces right, and object flag 4
            // inverts that choice.
            if (!actor.hasFlag(4)) {
                if (actor.facingRight) {
                    secondAnim.setFlipX(true);
                } else {
                    secondAnim.setFlipX(false);
                }
            } else if (actor.facingRight) {
                secondAnim.setFlipX(false);
            } else {
                secondAnim.setFlipX(true);
            }
            // When the second animation is sequence 12 variant 6, the frame variant is moved up by
            // 5.
            if (secondAnim.getSequence() == 12 && secondAnim.getVariant() == 6) {
                actorAnim.setVariant(actorAnim.getVariant() + 5);
            }
        }
        actorAnim.setFlags(12);
        dialogText = EventLoader.strings[EventLoader.eventActions[eventIndex][stepIndex][4]];
        waiting = true;
        charIndex = 0;
        charEnd = 1;
    }

    /**
     * Returns true once the whole text is shown and a key is pressed. Phase 0 plays the frame's
     * opening loop, then computes where the first page ends. Phase 1 redraws the page from
     * charIndex to charEnd every frame, reveals one more character, waits for a key at the page
     * end, and then starts the next page at the break.
     */
    private static boolean updateDialog() {
        short[] hitBox = new short[4];
        short[] worldBox = new short[4];
        // The offset is refreshed every frame so the frame follows a moving actor.
        if (actor != null) {
            actorAnim.setOffset(actor.screenX(0) + actorX, actor.screenY(0) + actorY);
        } else {
            actorAnim.setOffset(actorX, actorY);
        }

        switch (phase) {
            case 0:
                actorAnim.update();
                if (actorAnim.loopEnded) {
                    phase = 1;
                    actorAnim.getHitBox(0, hitBox);
                    nextBreak = findLineBreak(dialogText, hitBox, 0);
                }
                break;
            case 1:
                actorAnim.getWorldHitBox(0, hitBox);
                actorAnim.getWorldHitBox(1, worldBox);
                int penX = hitBox[0];
                int penY = hitBox[1];

                actorAnim.drawFrame();
                secondAnim.setOffset(worldBox[0], worldBox[1]);
                secondAnim.update();

                currentColor = defaultColor;
                // Markup: "[c" plus four hex digits and a closing character (7 in all) sets a
                // 16-bit colour, so "[c0F00]" gives 3840. "[/c]" (4) restores 61440. "[a" plus a
                // three-digit set, a three-digit frame, a flip digit and a closing character (10)
                // draws an icon.
                for (int idx = charIndex; idx <= charEnd; idx++) {
                    if (dialogText.charAt(idx) == '[') {
                        if (dialogText.charAt(idx + 1) == 'c') {
                            currentColor = (MathUtil.hexDigitValue(dialogText.charAt(idx + 2)) << 12)
                                    + (MathUtil.hexDigitValue(dialogText.charAt(idx + 3)) << 8)
                                    + (MathUtil.hexDigitValue(dialogText.charAt(idx + 4)) << 4)
                                    + MathUtil.hexDigitValue(dialogText.charAt(idx + 5));
                            idx += 6;
                            continue;
                        } else if (dialogText.charAt(idx + 1) == '/' && dialogText.charAt(idx + 2) == 'c') {
                            currentColor = 61440;
                            idx += 3;
                            continue;
                        } else if (dialogText.charAt(idx + 1) == 'a') {
                            if (iconAnim == null) {
                                int animSet = (dialogText.charAt(idx + 2) - '0') * 100
                                        + (dialogText.charAt(idx + 3) - '0') * 10
                                        + (dialogText.charAt(idx + 4) - '0');
                                int animFrame = (dialogText.charAt(idx + 5) - '0') * 100
                                        + (dialogText.charAt(idx + 6) - '0') * 10
                                        + (dialogText.charAt(idx + 7) - '0');
                                // Bit 1 of the flip digit flips the icon horizontally and bit 2
                                // vertically.
                                int flipBits = dialogText.charAt(idx + 8) - '0';
                                iconAnim = new AnimationPlayer(animSet, animFrame);
                                if ((flipBits & 1) != 0) {
                                    iconAnim.setFlipX(true);
                                }
                                if ((flipBits & 2) != 0) {
                                    iconAnim.setFlipY(true);
                                }
                                iconAnim.getHitBox(5, iconBounds);
                            }
                            iconAnim.setOffset(penX + (iconBounds[2] - iconBounds[0]) / 2, penY + BitmapFont.getHeight());
                            iconAnim.update();

                            // Wrapping matches findLineBreak: a new line starts when the pen plus
                            // 13 passes the right edge, and lines are font height plus 2 apart.
                            if ((penX += iconBounds[2] - iconBounds[0]) + 13 > hitBox[2]) {
                                penX = hitBox[0];
                                penY += BitmapFont.getHeight() + 2;
                            }
                            idx += 9;

                            continue;
                        }
                    } else {
                        BitmapFont.drawString(dialogText.substring(idx, idx + 1), penX, penY, 0, (short) currentColor);

                        if ((penX += BitmapFont.getCharWidth(dialogText.charAt(idx))) + 13 > hitBox[2]) {
                            penX = hitBox[0];
                            penY += BitmapFont.getHeight() + 2;
                        }
                    }
                }
                // One character is revealed per frame.
                charEnd++;
                if (charEnd == dialogText.length()) {
                    // At the end of the text it waits for any key. charEnd is stepped back so the
                    // next frame draws the same characters and grows back to the end.
                    if (KeyState.isAnyKeyPressed()) {
                        defaultColor = 61440;
                        iconAnim = null;
                        CameraController.followWrapper(0, true);
                        return true;
                    } else {
                        charEnd--;
                        break;
                    }
                }

                // A tag is revealed all at once by jumping over its full length, so a partial tag
                // is never drawn.
                if (dialogText.charAt(charEnd) == '[') {
                    if (dialogText.charAt(charEnd + 1) == 'c') {
                        charEnd += 7;
                    } else if (dialogText.charAt(charEnd + 1) == '/' && dialogText.charAt(charEnd + 2) == 'c') {
                        charEnd += 4;
                    } else if (dialogText.charAt(charEnd + 1) == 'a') {
                        charEnd += 9;
                    }
                }
                if (charEnd == dialogText.length()) {
                    if (KeyState.isAnyKeyPressed()) {
                        defaultColor = 61440;
                        iconAnim = null;
                        CameraController.followWrapper(0, true);
                        return true;
                    } else {
                        charEnd--;
                        break;
                    }
                }
                // Key 1 reveals the rest of the page at once. The keys are reset so the same press
                // does not also turn the page.
                if (KeyState.isKeyPressed(1) && charEnd != nextBreak) {
                    charEnd = nextBreak;
                    KeyState.reset();
                }

                // At the page end, a key press starts the next page at the break and carries the
                // current colour over. Without a key, charEnd is stepped back and is incremented
                // to the break again next frame.
                if (charEnd == nextBreak) {
                    if (KeyState.isAnyKeyPressed()) {
                        charIndex = charEnd;
                        charEnd++;
                        nextBreak = findLineBreak(dialogText, hitBox, charIndex);
                        if (charEnd == dialogText.length()) {
                            charEnd--;
                        }
                        defaultColor = currentColor;
                        break;
                    } else {
                        charEnd--;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Phase 0 plays the frame's opening loop. Phase 1 draws the prompt at hit box 0, the second
     * animation at box 1 and the choices one per line from box 2, with the selected one in the
     * highlight colour. Right and left move the selection and wrap, so with 3 choices, right from
     * 2 goes to 0. Fire sets the chosen flag to 1 and returns true.
     */
    private static boolean updateChoice() {
        short[] box0 = new short[4];
        short[] box1 = new short[4];
        short[] box2 = new short[4];
        actorAnim.getWorldHitBox(0, box0);
        actorAnim.getWorldHitBox(1, box1);
        actorAnim.getWorldHitBox(2, box2);
        short choiceX = box2[0];
        int choiceY = box2[1];

        switch (phase) {
            case 0:
                actorAnim.update();
                if (actorAnim.loopEnded) {
                    phase = 1;
                }
                break;
            case 1:
                actorAnim.update();
                secondAnim.setOffset(box1[0], box1[1]);
                secondAnim.update();
                BitmapFont.drawString(dialogText, box0[0], box0[1], 0, (short) -4096);

                for (int i = 0; i < choices.length; i++) {
                    BitmapFont.drawString(choices[i], choiceX, choiceY, 0, (i == selected) ? ((short) -256) : ((short) -4096));
                    choiceY += BitmapFont.getHeight();
                }
                if (KeyState.isRightPressed()) {
                    selected++;
                }
                if (KeyState.isLeftPressed()) {
                    selected--;
                }
                if (selected == choices.length) {
                    selected = 0;
                }
                if (selected < 0) {
                    selected = (short) (choices.length - 1);
                }
                if (KeyState.isFireOnly()) {
                    flags[choiceVars[selected]] = 1;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Lays out text from fromIndex like updateDialog, without drawing. It returns the index of the
     * first character that would start a line reaching the box bottom, or the text length if
     * everything fits. Tags are skipped by the same lengths, and only an icon tag moves the pen.
     */
    private static int findLineBreak(String text, short[] box, int fromIndex) {
        int penX = box[0];
        int penY = box[1];
        int length = text.length();

        int pos;
        for (pos = fromIndex; pos < length; pos++) {
            if (text.charAt(pos) == '[') {
                switch (text.charAt(pos + 1)) {
                    case 'a':
                        int animSet = (text.charAt(pos + 2) - '0') * 100
                                + (text.charAt(pos + 3) - '0') * 10
                                + (text.charAt(pos + 4) - '0');
                        int animFrame = (text.charAt(pos + 5) - '0') * 100
                                + (text.charAt(pos + 6) - '0') * 10
                                + (text.charAt(pos + 7) - '0');
                        AnimationPlayer anim = new AnimationPlayer(animSet, animFrame);
                        // Reads the icon size into the shared iconBounds array that updateDialog
                        // also uses.
                        anim.getHitBox(5, iconBounds);

                        if ((penX += iconBounds[2] - iconBounds[0]) + 13 > box[2]) {
                            penX = box[0];
                            penY += BitmapFont.getHeight() + 2;
                            // An icon that wraps onto a line at or past the bottom returns the
                            // index just after its '['.
                            if (penY >= box[3]) {
                                return pos + 1;
                            }
                        }
                        pos += 9;
                        break;
                    case 'c':
                        pos += 6;
                        break;
                    case '/':
                        switch (text.charAt(pos + 2)) {
                            case 'c':
                                pos += 3;
                                break;
                        }
                        break;
                }
                continue;
            }

            // Checked before each character is placed, so the break falls where the next line
            // would no longer fit.
            if (penY + BitmapFont.getHeight() + 2 >= box[3]) {
                return pos;
            }

            if ((penX += BitmapFont.getCharWidth(text.charAt(pos))) + 13 > box[2]) {
                penX = box[0];
                penY += BitmapFont.getHeight() + 2;
            }
        }
        return pos;
    }

    /**
     * Moves the actor one step per frame and returns true after steps frames. The step is the
     * total distance divided by steps, with the remainder dropped: from 0 to 25600 in 3 steps
     * moves 8533 each and stops at 25599.
     */
    private static boolean updateMove() {
        int stepX;
        int stepY;
        if (absolute) {
            // This branch moves along x only, by setting velX and letting the object's step()
            // apply it.
            stepX = (targetX - startX) / steps;
            GameCore.objectPool[actorIndex].velX = stepX;
            GameCore.objectPool[actorIndex].step();

            counter++;
            if (counter == steps) {
                return true;
            }
        } else {
            stepX = (targetX - startX) / steps;
            stepY = (targetY - startY) / steps;
            GameCore.objectPool[actorIndex].xPos += stepX;
            GameCore.objectPool[actorIndex].yPos += stepY;

            counter++;
            if (counter == steps) {
                return true;
            }
        }
        return false;
    }

    /**
     * Operator codes 0 to 5 are ==, !=, >, >=, <, <=; any other code returns false.
     */
    private static boolean compareValues(int left, int right, int op) {
        switch (op) {
            case 0:
                if (left == right) {
                    return true;
                } else {
                    return false;
                }
            case 1:
                if (left != right) {
                    return true;
                } else {
                    return false;
                }
            case 2:
                if (left > right) {
                    return true;
                } else {
                    return false;
                }
            case 3:
                if (left >= right) {
                    return true;
                } else {
                    return false;
                }
            case 4:
                if (left < right) {
                    return true;
                } else {
                    return false;
                }
            case 5:
                if (left <= right) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    // Builds a 32-bit color: high supplies the top two bytes, low the bottom two.
    public static int packColor(short low, short high) {
        // Each short is masked to 16 bits, so sign extension has no effect: high 0x1122 and low
        // 0x3344 give 0x11223344, and high -1 sets the top two bytes to 0xFF.
        return (high >> 8 & 0xff) << 24 | (high & 0xff) << 16 | (low >> 8 & 0xff) << 8 | low & 0xff;
    }
}
