package Engine.Tools;

import Engine.Game.GameCore;

import java.util.Random;

// Generic math, color, vector, and collision utilities.
public final class MathUtil
{
    /** Shared pseudo-RNG used by random helpers. */
    private static final Random random = new Random();
    /** Fixed-point sine lookup table (0..90 degrees). */
    private static final short[] sineTable = new short[]
    {
        0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060,
        1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
        2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793,
        2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434,
        3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872,
        3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080,
        4086, 4090, 4093, 4095, 4096
    };

    /**
     * Fade a color toward black by a proportional factor.
     * @param originalColor RGB color to scale
     * @param time elapsed time or frame
     * @param duration total duration
     * @param fadeIn true for fade-in, false for fade-out
     */
    public static final int fadeColor(int originalColor, int time, int duration, boolean fadeIn)
    {
        int r = (originalColor >> 16) & 0xFF;
        int g = (originalColor >> 8) & 0xFF;
        int b = originalColor & 0xFF;
        // The factor runs 0 to 255 and the >>8 divides by 256, so full brightness gives 254/255 of
        // each channel; a duration of 0 throws.
        int factor = fadeIn ? 255 * time / duration : 255 * (duration - time) / duration;
        return ((r * factor >> 8) << 16) + ((g * factor >> 8) << 8) + (b * factor >> 8);
    }

    /**
     * Implement boolean exclusive OR for two values.
     * Returns true only when the inputs differ.
     */
    public static final boolean isXor(boolean a, boolean b)
    {
        return (!a && b) || (a && !b);
    }

    /** Generate a random int in [min, max]. */
    public static final int randomInRange(int min, int max)
    {
        // For Integer.MIN_VALUE abs stays negative, so the result can fall below min; for a range
        // wider than int it overflows.
        int mod = abs(random.nextInt()) % (max - min + 1);
        return min + mod;
    }

    /** Return the current frame counter. */
    public static final int currentTime()
    {
        return GameCore.frameCounter;
    }

    /** Check whether at least the given number of frames have passed since start. */
    public static final boolean hasElapsed(int startTime, int duration)
    {
        return GameCore.frameCounter - startTime >= duration;
    }

    /** Convert a hex digit character into its numeric value. */
    public static final int hexDigitValue(char c)
    {
        switch (c)
        {
            case '0': return 0;
            case '1': return 1;
            case '2': return 2;
            case '3': return 3;
            case '4': return 4;
            case '5': return 5;
            case '6': return 6;
            case '7': return 7;
            case '8': return 8;
            case '9': return 9;
            case 'A': case 'a': return 10;
            case 'B': case 'b': return 11;
            case 'C': case 'c': return 12;
            case 'D': case 'd': return 13;
            case 'E': case 'e': return 14;
            case 'F': case 'f': return 15;
        }
        return -1;
    }

    /** Return the absolute value of an integer. */
    public static final int abs(int x)
    {
        return x < 0 ? -x : x;
    }

    /**
     * Test whether two arrays represent overlapping rectangles.
     * Each array is [left,top,right,bottom]; 9999 in the first slot marks an empty one.
     */
    public static final boolean rectsOverlap(short[] rect1, short[] rect2)
    {
        if (rect1[0] == 9999 || rect2[0] == 9999)
        {
            return false;
        }
        if (rect1[0] == rect1[2] || rect2[0] == rect2[2])
        {
            return false;
        }
        // Edges are exclusive, so rectangles that only touch do not overlap.
        return rect1[0] < rect2[2]
            && rect1[2] > rect2[0]
            && rect1[1] < rect2[3]
            && rect1[3] > rect2[1];
    }

    /** Fixed-point sine lookup using the precomputed table. */
    private static final int sin(int angle)
    {
        // Angles must be whole degrees from 0 to 360; the table is scaled so 4096 is 1.0, for
        // example sin(30) is 2048.
        if (angle <= 90)
        {
            return sineTable[angle];
        }
        if (angle <= 180)
        {
            return sineTable[180 - angle];
        }
        if (angle <= 270)
        {
            return -sineTable[angle - 180];
        }
        return -sineTable[360 - angle];
    }

    /** Fixed-point cosine evaluated via shifted sine table. */
    private static final int cos(int angle)
    {
        if (angle <= 90)
        {
            return sineTable[90 - angle];
        }
        if (angle <= 180)
        {
            return -sineTable[angle - 90];
        }
        if (angle <= 270)
        {
            return -sineTable[270 - angle];
        }
        return sineTable[angle - 270];
    }

    /**
     * Multiply a fixed-point value by sine of an angle with scaling.
     * Large values are shifted first to avoid overflow.
     */
    public static final int mulSin(int scalar, int angle)
    {
        // From 524288 (2^19) on, the scalar times 4096 would overflow int, so 4 bits are shifted
        // out before and 8 after, 12 in total.
        if (scalar >= 524288)
        {
            return (scalar >> 4) * sin(angle) >> 8;
        }
        return scalar * sin(angle) >> 12;
    }

    /**
     * Multiply a fixed-point value by cosine of an angle with scaling.
     * Large values are shifted first to avoid overflow.
     */
    public static final int mulCos(int scalar, int angle)
    {
        if (scalar >= 524288)
        {
            return (scalar >> 4) * cos(angle) >> 8;
        }
        return scalar * cos(angle) >> 12;
    }

    /** Integer square root using bit-by-bit method. */
    private static int isqrt(int value)
    {
        int result = 0;
        for (int shift = 15; shift >= 0; shift--)
        {
            int candidate = result | (1 << shift);
            // The root is at most 65535, so the candidate's square can overflow int for inputs
            // near the top of the range.
            if (candidate * candidate <= value)
            {
                result = candidate;
            }
        }
        return result;
    }

    /** Compute squared distance in fixed-point (pixels scaled by 16). */
    public static final int distanceSquared(int x1, int y1, int x2, int y2)
    {
        // Coordinates are in 1/16 pixels, so the result is in whole pixels squared and the
        // fraction is dropped.
        int px1 = x1 >> 4;
        int py1 = y1 >> 4;
        int px2 = x2 >> 4;
        int py2 = y2 >> 4;
        return (px1 - px2) * (px1 - px2) + (py1 - py2) * (py1 - py2);
    }

    /** Normalize a vector to a desired fixed-point length. */
    public static final int[] normalizeVector(int x, int y, int length)
    {
        int[] result = new int[] { 0, 0 };
        int ux = x >> 4;
        int uy = y >> 4;
        int dist = isqrt(ux * ux + uy * uy);
        // The length is found in whole pixels and scaled back to 1/16 units; vectors below 16
        // units on both axes return zero.
        int scale = dist << 4;
        if (scale == 0)
        {
            return result;
        }
        // The result has the requested length, for example (160,0) with length 32 gives (32,0).
        result[0] = x * length / scale;
        result[1] = y * length / scale;
        return result;
    }
}
