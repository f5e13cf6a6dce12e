package Engine.Game.Animation;

import Engine.J2me.SpriteSheet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays one variant of a sequence from AnimationData: a frame shows its image module (from the
 * sequence's /Image/NNN.SCD bank) at its offset from the anchor for its duration in ticks, and
 * carries hit boxes and the velocity values GameObject reads.
 */
public final class AnimationPlayer
{
    /** Play modes (AnimationData.variantFlags, or setFlags): stop on the last frame. */
    public static final int STOP_AT_END = 4;
    /** Stop at the end and set ended, which hides the animation. */
    public static final int END_AT_END = 64;

    /** Loaded image banks, indexed by bank number. */
    public static SpriteSheet[] sprites = new SpriteSheet[1000];
    /**
     * Indexed by sequence id, not bank number, unlike sprites.
     */
    private static boolean[] excluded = new boolean[1000];
    private static boolean[] used = new boolean[1000];

    /** Set when a variant that ends at its end has ended; an ended animation is not drawn by update. */
    public boolean ended;
    /** Set on the tick the last frame's time ran out, and kept while the animation is stopped. */
    public boolean loopEnded;
    /**
     * Set only on the tick the variant's last frame ran out (Boss ends a state when its animation
     * has played, then checks frame indexes such as 4 on the way).
     */
    public boolean frameChanged;
    /** Number of times the variant has run to its end. */
    public int loopCount;
    /** Advances on every second tick only. */
    public boolean halfRate;

    private int sequence;
    private int variant;
    private int frameIndex;
    private int frameTime;
    private int delay;
    private int flags;
    private boolean stopped;
    private boolean skipTick;
    private boolean flipX;
    private boolean flipY;
    private int offsetX;
    private int offsetY;
    private int baseX;
    private int baseY;

    public AnimationPlayer(int sequence, int variant)
    {
        this.sequence = sequence;
        setVariant(variant);
    }

    /** Drops the image banks that no marked sequence uses, then clears the marks. */
    public static void releaseUnused()
    {
        // Indexed by bank, so one kept sequence keeps a bank that other sequences share.
        boolean[] keep = new boolean[sprites.length];
        for (int s = 0; s < AnimationData.sequenceBanks.length; s++)
        {
            if (used[s])
            {
                keep[AnimationData.sequenceBanks[s]] = true;
            }
            // Marks are cleared while reading them, so each releaseUnused needs fresh
            // markSequenceUsed or markCommonSequences calls.
            used[s] = false;
        }
        for (int b = 0; b < sprites.length; b++)
        {
            if (!keep[b])
            {
                sprites[b] = null;
            }
        }
    }

    /** Loads the banks of the common sequences and of the stage's groups, except excluded ones. */
    public static void preloadImages()
    {
        for (int s = 0; s < AnimationData.sequenceGroups.length; s++)
        {
            int group = AnimationData.sequenceGroups[s];
            // Group 0 is always loaded. Other groups load only if the last load(groups, false)
            // listed them.
            if (!excluded[s] && (group == 0 || AnimationData.stageGroups[group]))
            {
                loadBank(AnimationData.sequenceBanks[s]);
            }
        }
    }

    public static void clearExcluded()
    {
        excluded = new boolean[1000];
    }

    /** A sequence left out of preloading; its bank loads when it is first drawn. */
    public static void addExcluded(int sequence)
    {
        excluded[sequence] = true;
    }

    /** Marks every common (group 0) sequence as kept by the next releaseUnused. */
    public static void markCommonSequences()
    {
        for (int s = 0; s < AnimationData.sequenceGroups.length; s++)
        {
            if (AnimationData.sequenceGroups[s] == 0)
            {
                used[s] = true;
            }
        }
    }

    public static void markSequenceUsed(int sequence)
    {
        used[sequence] = true;
    }

    private static int loadBank(int bank)
    {
        if (sprites[bank] == null)
        {
            // The number is padded to three digits: bank 7 gives "007.SCD", bank 42 gives
            // "042.SCD", bank 123 gives "123.SCD".
            String name = "00" + bank;
            sprites[bank] = new SpriteSheet("/Image/" + name.substring(name.length() - 3) + ".SCD", 1);
        }
        return bank;
    }

    /** Loads this sequence's bank and returns its index in sprites; keep marks it for releaseUnused. */
    public int loadFrameImages(boolean keep)
    {
        if (keep)
        {
            used[sequence] = true;
        }
        return loadBank(AnimationData.sequenceBanks[sequence]);
    }

    /** Draws the current frame (unless ended), then advances. */
    public void update()
    {
        if (!ended)
        {
            drawFrame();
        }
        advanceFrame();
    }

    /** Draws the current frame's module at the offset, mirrored by the flips. */
    public void drawFrame()
    {
        short[] frame = AnimationData.frames[sequence][variant];
        // Drawing loads the bank on demand, which is how an excluded sequence gets its images.
        SpriteSheet sheet = sprites[loadBank(AnimationData.sequenceBanks[sequence])];
        int module = frame[frameIndex * 8];
        // Module -1 is a frame with no image.
        if (module < 0 || sheet.frames == null || module >= sheet.frames.length)
        {
            return;
        }
        int x = frame[frameIndex * 8 + 1];
        int y = frame[frameIndex * 8 + 2];
        if (flipX)
        {
            // Mirrors the span about the anchor. With x 5 and sheet.frames[module][2] 20, x
            // becomes -25.
            x = -x - sheet.frames[module][2];
        }
        if (flipY)
        {
            y = -y - sheet.frames[module][3];
        }
        // Sprite transforms: 2 mirrors, 1 mirrors and turns by 180 (a vertical flip), 3 turns by 180.
        sheet.drawFrame(0, module, offsetX + x, offsetY + y, (flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE) | (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE), Graphics.TOP | Graphics.LEFT);
    }

    /** Counts the frame's time down and moves to the next frame, looping or stopping at the end. */
    public void advanceFrame()
    {
        // Cleared on every call, even while stopped, so frameChanged is true for one tick only.
        frameChanged = false;
        if (stopped)
        {
            return;
        }
        // Not reached while stopped, so loopEnded stays true after a stop at the end.
        loopEnded = false;
        if (halfRate)
        {
            // The first call after halfRate is set skips; after that, every other call advances.
            skipTick = !skipTick;
            if (skipTick)
            {
                return;
            }
        }
        // The delay is spent before frameTime counts. Under halfRate each delay tick takes two
        // calls.
        if (delay > 0)
        {
            delay--;
            return;
        }
        short[] frame = AnimationData.frames[sequence][variant];
        // Counted before the compare. A duration of 3 moves on at the third call, and a duration
        // of 0 or 1 moves on at every call.
        if (++frameTime < frame[frameIndex * 8 + 3])
        {
            return;
        }
        frameTime = 0;
        if (++frameIndex < frame.length / 8)
        {
            return;
        }
        frameChanged = true;
        loopCount++;
        loopEnded = true;
        // A nonzero override replaces the data's mode entirely. Flags 12 include STOP_AT_END (4)
        // but not END_AT_END (64).
        int mode = flags != 0 ? flags : AnimationData.variantFlags[sequence][variant];
        if ((mode & (STOP_AT_END | END_AT_END)) != 0)
        {
            // The index went one past the end, so it is set back to the last frame.
            frameIndex = frame.length / 8 - 1;
            stopped = true;
            ended = (mode & END_AT_END) != 0;
        }
        else
        {
            frameIndex = 0;
        }
    }

    /** The anchor on screen; frames and boxes are placed relative to it. */
    public void setOffset(int x, int y)
    {
        // Also sets the base that resetPosition returns to.
        offsetX = baseX = x;
        offsetY = baseY = y;
    }

    /** Moves the anchor by dx until resetPosition. */
    public void moveX(int dx)
    {
        offsetX += dx;
    }

    /** Puts the anchor back where setOffset placed it. */
    public void resetPosition()
    {
        offsetX = baseX;
        offsetY = baseY;
    }

    public void setFlipX(boolean flip)
    {
        flipX = flip;
    }

    public void setFlipY(boolean flip)
    {
        flipY = flip;
    }

    public boolean isFlipX()
    {
        return flipX;
    }

    public boolean isFlipY()
    {
        return flipY;
    }

    /** Overrides the variants' play mode (STOP_AT_END, END_AT_END; 0 goes back to the data's). */
    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public int getSequence()
    {
        return sequence;
    }

    /** Changes the sequence, keeping the variant, and restarts it. */
    public void setSequence(int sequence)
    {
        this.sequence = sequence;
        // The variant index is kept, so the new sequence needs that variant.
        setVariant(variant);
    }

    public int getVariant()
    {
        return variant;
    }

    /** Starts a variant from its first frame. */
    public void setVariant(int variant)
    {
        // Delay, skipTick, the flags override, the flips and the anchor are not reset here.
        this.variant = variant;
        frameIndex = 0;
        frameTime = 0;
        loopCount = 0;
        stopped = false;
        ended = false;
        loopEnded = false;
        frameChanged = false;
    }

    public int getFrameIndex()
    {
        return frameIndex;
    }

    /** Shows a frame; restart also starts its time from 0. */
    public void setFrameIndex(int index, boolean restart)
    {
        // The index is not checked against getFrameCount. With restart false, the time already
        // counted carries over to the new frame.
        frameIndex = index;
        if (restart)
        {
            frameTime = 0;
        }
    }

    public int getFrameCount()
    {
        return AnimationData.frames[sequence][variant].length / 8;
    }

    /** Holds the current frame for that many more ticks before advancing. */
    public void setFrameDelay(int ticks)
    {
        delay = ticks;
    }

    /** Box n of the current frame (left, top, right, bottom from the anchor, flipped with it); out[0] 9999 if none. */
    public void getHitBox(int n, short[] out)
    {
        short[][] frameBoxes = AnimationData.boxes[sequence][variant];
        // A frame past the stored box lists has no boxes.
        short[] b = frameIndex < frameBoxes.length ? frameBoxes[frameIndex] : null;
        if (b == null || n * 4 + 3 >= b.length || b[n * 4] == 9999)
        {
            // out needs at least 4 elements. All four are set to 9999 so callers can test out[0]
            // alone.
            out[0] = out[1] = out[2] = out[3] = 9999;
            return;
        }
        // Flipping negates and swaps the edges, so left 4 and right 28 become left -28 and right
        // -4.
        out[0] = flipX ? (short)-b[n * 4 + 2] : b[n * 4];
        out[2] = flipX ? (short)-b[n * 4] : b[n * 4 + 2];
        out[1] = flipY ? (short)-b[n * 4 + 3] : b[n * 4 + 1];
        out[3] = flipY ? (short)-b[n * 4 + 1] : b[n * 4 + 3];
    }

    /** getHitBox placed at the anchor. */
    public void getWorldHitBox(int n, short[] out)
    {
        getHitBox(n, out);
        // A missing box stays at 9999 rather than being shifted.
        if (out[0] != 9999)
        {
            out[0] += offsetX;
            out[1] += offsetY;
            out[2] += offsetX;
            out[3] += offsetY;
        }
    }
}
