package Engine.Game.Animation;

import Engine.Game.GameCore;
import Engine.Tools.StreamReader;

import java.io.DataInputStream;

/**
 * The animation data of every sequence, read from /anim.db (little-endian, StreamReader), which
 * tools/Animations.java writes. Layout:
 * <pre>
 * u16 typeCount, typeCount x u16     GameCore.typeSequenceIds (object type to sequence id)
 * u16 sequenceCount, then per sequence:
 *   u16 group, u16 bank (/Image/NNN.SCD), u16 variantCount, u16 listed
 *   listed x variant: u16 index (0xFFFF: the default, shared by every variant not listed),
 *     u16 flags, u16 frameCount, then per frame:
 *       8 x u16 (module, offX, offY, duration, velX, velY, accelX, accelY; 9999 keeps),
 *       u16 boxCount, boxCount x 4 u16 (left, top, right, bottom; left 9999: no box)
 * </pre>
 * Frame data is small and is all kept; the groups choose which image banks are preloaded.
 */
public final class AnimationData
{
    /**
     * Opened through StreamReader.openResource, so the name is a class-path resource path from the
     * root.
     */
    public static final String PATH = "/anim.db";

    /** Sequence id to group id; group 0 holds the common and UI sequences. */
    public static short[] sequenceGroups;
    /** Sequence id to image bank number. */
    public static short[] sequenceBanks;
    /** [sequence][variant][frame * 8 + k]: k 0 module, 1-2 offset, 3 duration, 4-7 velocity and acceleration (9999 keeps). */
    public static short[][][] frames;
    /** [sequence][variant][frame]: 4 values a box (left, top, right, bottom) relative to the anchor. */
    public static short[][][][] boxes;
    /** [sequence][variant]: the play mode a variant has unless AnimationPlayer.setFlags overrides it. */
    public static short[][] variantFlags;
    /** The groups the current stage uses, as load(groups, false) last gave them. */
    public static boolean[] stageGroups = new boolean[300];

    private AnimationData()
    {
    }

    /**
     * With common set, reads the data file (every sequence, and GameCore.typeSequenceIds); otherwise
     * records the stage's groups (a sorted list where 300 marks a repeat) for preloading.
     */
    public static void load(int[] groups, boolean common)
    {
        if (common)
        {
            read();
        }
        if (groups == null)
        {
            return;
        }
        // A new table each call: groups from an earlier stage are dropped. A null list returns
        // before this, which keeps the previous stage's groups.
        stageGroups = new boolean[300];
        for (int i = 0; i < groups.length; i++)
        {
            // The repeat marker 300 and any value outside 0..299 are skipped, so they mark no
            // group.
            if (groups[i] >= 0 && groups[i] < 300)
            {
                stageGroups[groups[i]] = true;
            }
        }
    }

    private static void read()
    {
        try
        {
            DataInputStream in = StreamReader.openResource(PATH);
            int typeCount = StreamReader.readUnsignedShort(in);
            // Replaced on every read, so GameCore.typeSequenceIds always matches the sequence ids
            // of this file.
            GameCore.typeSequenceIds = new int[typeCount];
            for (int i = 0; i < typeCount; i++)
            {
                GameCore.typeSequenceIds[i] = StreamReader.readUnsignedShort(in);
            }
            int count = StreamReader.readUnsignedShort(in);
            sequenceGroups = new short[count];
            sequenceBanks = new short[count];
            frames = new short[count][][];
            boxes = new short[count][][][];
            variantFlags = new short[count][];
            for (int s = 0; s < count; s++)
            {
                // Stored as short: a u16 above 32767 reads back negative.
                sequenceGroups[s] = (short)StreamReader.readUnsignedShort(in);
                sequenceBanks[s] = (short)StreamReader.readUnsignedShort(in);
                int variants = StreamReader.readUnsignedShort(in);
                frames[s] = new short[variants][];
                boxes[s] = new short[variants][][];
                variantFlags[s] = new short[variants];
                int listed = StreamReader.readUnsignedShort(in);
                for (int n = 0; n < listed; n++)
                {
                    int v = StreamReader.readUnsignedShort(in);
                    short flags = (short)StreamReader.readUnsignedShort(in);
                    int frameCount = StreamReader.readUnsignedShort(in);
                    // A frameCount of 0 gives an empty variant, and getFrameCount then returns 0.
                    short[] values = new short[frameCount * 8];
                    short[][] frameBoxes = new short[frameCount][];
                    for (int f = 0; f < frameCount; f++)
                    {
                        for (int k = 0; k < 8; k++)
                        {
                            // 0xFFFF reads back as -1, which drawFrame takes as a frame with no
                            // image.
                            values[f * 8 + k] = (short)StreamReader.readUnsignedShort(in);
                        }
                        frameBoxes[f] = new short[StreamReader.readUnsignedShort(in) * 4];
                        for (int k = 0; k < frameBoxes[f].length; k++)
                        {
                            frameBoxes[f][k] = (short)StreamReader.readUnsignedShort(in);
                        }
                    }
                    // A listed index fills only its own variant. 0xFFFF fills only variants still
                    // null, so a variant's own entry wins whether it comes before or after the
                    // default. An index at or above variantCount is read and dropped. A variant
                    // that no entry covers stays null.
                    for (int i = 0; i < variants; i++)
                    {
                        if (i == v || (v == 0xFFFF && frames[s][i] == null))
                        {
                            frames[s][i] = values;
                            boxes[s][i] = frameBoxes;
                            variantFlags[s][i] = flags;
                        }
                    }
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            // On any read failure the stack trace is printed and the tables keep what was built so
            // far. The stream is then left open.
            e.printStackTrace();
        }
    }
}
