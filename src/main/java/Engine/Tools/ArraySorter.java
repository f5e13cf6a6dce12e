package Engine.Tools;

// Utility for sorting small arrays.
public final class ArraySorter
{
    /** Bubble sort for arrays of shorts (ascending order). */
    public static void sortShorts(short[] array)
    {
        for (int pass = 0; pass < array.length; pass++)
        {
            // After each pass the largest remaining element is in its final place, so the inner
            // bound shrinks by one.
            for (int j = 0; j < array.length - 1 - pass; j++)
            {
                if (array[j] > array[j + 1])
                {
                    short tmp = array[j];
                    array[j] = array[j + 1];
                    array[j + 1] = tmp;
                }
            }
        }
    }
}
