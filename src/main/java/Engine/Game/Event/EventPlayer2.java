/*
 * Loads keyframed object tracks for scripted events and plays one event frame by frame. load fills
 * the shared static tables once; start picks an event, resets playback state and spawns each
 * track's stage object; update is then called once per tick until it returns true. Track 0 also
 * carries one camera entry per keyframe, applied as its keyframes trigger, and that entry's wait
 * count can hold playback still for several update calls. Between keyframes an object moves by its
 * own step, by velocity and acceleration, or by linear interpolation.
 */
package Engine.Game.Event;

import Engine.Game.Camera.CameraController;
import Engine.Game.Camera.CameraEffects;
import Engine.Game.GameCore;
import Engine.Game.Object.GameObject;
import Engine.Tools.StreamReader;

import java.io.DataInputStream;

public final class EventPlayer2 {
    private static short[][] eventInfo;
    /**
     * Per track, slot 0 is the value passed to GameCore.spawnStageObject and getStageObjectId, and
     * slot 1 is the keyframe count.
     */
    private static short[][][] eventTracks;
    /**
     * Track 0 only, one five-short entry per keyframe: wait count, effect kind, two values for
     * EventPlayer.getFlag, and a last value passed to the effect.
     */
    private static short[][][] cameraTracks;
    /**
     * Flattened keyframes, six shorts each: frame, x, y, layer, animation variant and flags, so
     * keyframe n starts at index n*6.
     */
    private static short[][][] keyframes;
    private static short currentEvent;
    private static short frame;
    private static short waitFrames;
    private static short[] triggerIndex;

    public static void load(DataInputStream dis) {
        int eventCount;
        eventInfo = new short[eventCount = StreamReader.readUnsignedShort(dis)][2];
        eventTracks = new short[eventCount][][];
        keyframes = new short[eventCount][][];
        cameraTracks = new short[eventCount][][];
        for (int j = 0; j < eventCount; ++j) {
            short trackCount = (short)StreamReader.readUnsignedShort(dis);
            short lastFrame = (short)StreamReader.readUnsignedShort(dis);
            EventPlayer2.eventInfo[j][0] = trackCount;
            EventPlayer2.eventInfo[j][1] = lastFrame;
            eventTracks[j] = new short[trackCount][2];
            keyframes[j] = new short[trackCount][];
            for (int k = 0; k < trackCount; ++k) {
                EventPlayer2.eventTracks[j][k][0] = (short)StreamReader.readUnsignedShort(dis);
                EventPlayer2.eventTracks[j][k][1] = (short)StreamReader.readUnsignedShort(dis);
                keyframes[j][k] = new short[EventPlayer2.eventTracks[j][k][1] * 6];
                if (k == 0) {
                    cameraTracks[j] = new short[EventPlayer2.eventTracks[j][k][1]][5];
                }
                for (int l = 0; l < 6 * EventPlayer2.eventTracks[j][k][1]; ++l) {
                    EventPlayer2.keyframes[j][k][l] = (short)StreamReader.readUnsignedShort(dis);
                    // Camera data is interleaved in track 0 only: after a keyframe's sixth short,
                    // five camera shorts follow. Reading index 17 (17 % 6 == 5) sends the next
                    // five to cameraTracks[j][2], the entry for keyframe 2.
                    if (k != 0 || l % 6 != 5) continue;
                    for (int value = 0; value < 5; ++value) {
                        EventPlayer2.cameraTracks[j][l / 6][value] = (short)StreamReader.readUnsignedShort(dis);
                    }
                }
            }
        }
    }

    public static void start(short eventIndex) {
        currentEvent = eventIndex;
        // Starting at -1 lets the first update advance to frame 0, so keyframes placed at frame 0
        // trigger.
        frame = -1;
        waitFrames = 0;
        triggerIndex = new short[eventTracks[eventIndex].length];
        for (int i = 0; i < eventTracks[eventIndex].length; ++i) {
            EventPlayer2.triggerIndex[i] = -1;
        }
        for (int i = 0; i < eventTracks[eventIndex].length; ++i) {
            GameCore.spawnStageObject(EventPlayer2.eventTracks[eventIndex][i][0]);
        }
    }

    private static void applyCamera(int keyframe) {
        // The next that many update calls return false without advancing frame; effect kinds other
        // than 1, 2 or 3 only set this wait.
        waitFrames = EventPlayer2.cameraTracks[currentEvent][keyframe][0];
        switch (EventPlayer2.cameraTracks[currentEvent][keyframe][1]) {
            case 1: {
                CameraEffects.startFade(EventPlayer.getFlag(EventPlayer2.cameraTracks[currentEvent][keyframe][2], EventPlayer2.cameraTracks[currentEvent][keyframe][3]), EventPlayer2.cameraTracks[currentEvent][keyframe][4], true);
                break;
            }
            case 2: {
                CameraEffects.startFade(EventPlayer.getFlag(EventPlayer2.cameraTracks[currentEvent][keyframe][2], EventPlayer2.cameraTracks[currentEvent][keyframe][3]), EventPlayer2.cameraTracks[currentEvent][keyframe][4], false);
                break;
            }
            case 3: {
                CameraEffects.startFlash(EventPlayer.getFlag(EventPlayer2.cameraTracks[currentEvent][keyframe][2], EventPlayer2.cameraTracks[currentEvent][keyframe][3]), EventPlayer2.cameraTracks[currentEvent][keyframe][4]);
            }
        }
    }

    public static boolean update() {
        short keyFlags;
        short fromX;
        if (waitFrames > 0) {
            --waitFrames;
            return false;
        }
        ++frame;
        // With a last frame of 100, frames 0 to 100 are processed and the update that reaches 101
        // returns true.
        if (frame >= eventInfo[currentEvent][1] + 1) {
            return true;
        }
        for (int i = 0; i < eventTracks[currentEvent].length; ++i) {
            // A track is checked only while it has a next keyframe, so a track with zero keyframes
            // (triggerIndex -1 equals count minus one) is never touched. At most one keyframe per
            // track triggers per update.
            if (triggerIndex[i] == eventTracks[currentEvent][i][1] - 1 || frame != keyframes[currentEvent][i][(triggerIndex[i] + 1) * 6]) continue;
            ++triggerIndex[i];
            GameObject gameObject = GameCore.objectPool[GameCore.getStageObjectId(eventTracks[currentEvent][i][0])];
            gameObject.xPos = keyframes[currentEvent][i][triggerIndex[i] * 6 + 1] << 8;
            gameObject.yPos = keyframes[currentEvent][i][triggerIndex[i] * 6 + 2] << 8;
            gameObject.layer = keyframes[currentEvent][i][triggerIndex[i] * 6 + 3] << 8;
            if (gameObject.animation.getVariant() != keyframes[currentEvent][i][triggerIndex[i] * 6 + 4]) {
                gameObject.animation.setVariant(keyframes[currentEvent][i][triggerIndex[i] * 6 + 4]);
            }
            if (i == 0) {
                EventPlayer2.applyCamera(triggerIndex[i]);
            }
            // Bit 4 is inverted: when set it clears object flag 1, otherwise flag 1 is set. Bits 8
            // and 0x10 map directly to flags 2 and 4.
            if (((keyFlags = keyframes[currentEvent][i][triggerIndex[i] * 6 + 5]) & 4) != 0) {
                gameObject.clearFlag(1);
            } else {
                gameObject.setFlag(1);
            }
            if ((keyFlags & 8) != 0) {
                gameObject.setFlag(2);
            } else {
                gameObject.clearFlag(2);
            }
            if ((keyFlags & 0x10) != 0) {
                gameObject.setFlag(4);
            } else {
                gameObject.clearFlag(4);
            }
            // Bit 1 reapplies the current variant and reloads frame offsets, and the same bit
            // selects velocity motion in the loop below.
            if ((keyFlags & 1) == 0) continue;
            gameObject.setVariant(gameObject.animation.getVariant());
            gameObject.loadFrameOffsets();
        }
        if (frame == 0) {
            // Camera targeting runs after the frame-0 keyframes are applied and assumes the event
            // has at least one track.
            CameraController.setTarget(0, GameCore.getStageObjectId(eventTracks[currentEvent][0][0]));
            CameraController.setCenter(true);
        }
        for (int i = 0; i < eventTracks[currentEvent].length; ++i) {
            GameObject gameObject = GameCore.objectPool[GameCore.getStageObjectId(eventTracks[currentEvent][i][0])];
            // A track on its last keyframe keeps its position and is not animated further, and one
            // before its first keyframe is not moved yet.
            if (triggerIndex[i] == eventTracks[currentEvent][i][1] - 1 || triggerIndex[i] < 0) continue;
            // Bit 2 is tested before bit 1, so the object's own step wins when both are set.
            if ((keyframes[currentEvent][i][triggerIndex[i] * 6 + 5] & 2) != 0) {
                gameObject.loadFrameOffsets();
                gameObject.step();
                continue;
            }
            if ((keyframes[currentEvent][i][triggerIndex[i] * 6 + 5] & 1) != 0) {
                gameObject.loadFrameOffsets();
                // Position moves before velocity changes, so acceleration added now first shows on
                // the next update.
                gameObject.xPos += gameObject.velX;
                gameObject.yPos += gameObject.velY;
                gameObject.velX += gameObject.accelX;
                gameObject.velY += gameObject.accelY;
                continue;
            }
            // Linear interpolation between the current and next keyframe (8.8 fixed point)
            fromX = keyframes[currentEvent][i][triggerIndex[i] * 6 + 1];
            short fromY = keyframes[currentEvent][i][triggerIndex[i] * 6 + 2];
            short toX = keyframes[currentEvent][i][(triggerIndex[i] + 1) * 6 + 1];
            short toY = keyframes[currentEvent][i][(triggerIndex[i] + 1) * 6 + 2];
            // Subtraction binds tighter than the shift, so this is (toX - fromX) << 8.
            int distX = toX - fromX << 8;
            int distY = toY - fromY << 8;
            int frames = keyframes[currentEvent][i][(triggerIndex[i] + 1) * 6] - keyframes[currentEvent][i][triggerIndex[i] * 6];
            // From x 10 at frame 20 to x 30 at frame 30, frame 25 gives 2560 + 5120 * 5 / 10 =
            // 5120, that is 20 after the shift. Consecutive keyframes of a track need different
            // frames, since their difference is the divisor.
            gameObject.xPos = (fromX << 8) + distX * (frame - keyframes[currentEvent][i][triggerIndex[i] * 6]) / frames;
            gameObject.yPos = (fromY << 8) + distY * (frame - keyframes[currentEvent][i][triggerIndex[i] * 6]) / frames;
        }
        return false;
    }
}
